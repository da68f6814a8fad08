package com.branovik.demo;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Example host: a web application outside com.branovik.apiscan, so the /api-scan endpoints come
 * only from the auto-configuration that the apiscan jar registers.
 */
@SpringBootApplication
public class DemoApplication {
    public static void main(String[] args) {
        SpringApplication.run(DemoApplication.class, args);
    }
}
