/*
 * Spring Boot auto-configuration for the scanner. The component scan of com.branovik.apiscan
 * registers ApiScanMetaController, and the two bean methods supply the ClassParser and ApiScanner
 * that it depends on. apiScanner is created only when a ClassParser bean is present. It receives
 * the application context so it can look up controller beans each time it is called.
 */
package com.branovik.apiscan.autoconfigure;

import com.branovik.apiscan.service.ApiScanner;
import com.branovik.apiscan.service.ClassParser;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;

@ComponentScan(basePackages = "com.branovik.apiscan")
@AutoConfiguration
public class ApiScanAutoConfigure {
    public void ApiScanAutoConfigure() {
        System.out.println("ApiScanAutoConfigure >>> ");
    }

    @Bean
    public ClassParser classParser() {
        return new ClassParser();
    }

    @Bean
    @ConditionalOnBean(ClassParser.class)
    public ApiScanner apiScanner(@Autowired ApplicationContext context, @Autowired ClassParser classParser) {
        return new ApiScanner(context, classParser);
    }
}
