/*
 * Runtime method annotation that marks a handler for the scanner's listing. ApiScanner reads
 * value() as the entry's API name.
 */
package com.branovik.apiscan.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ApiScan {
    String value() default "";      // 名称
    String desc() default "";       // 描述
    String module() default "";   // 服务模块
}
