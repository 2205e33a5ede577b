// Stand-in for Capacitor's Android library (com.getcapacitor), which needs AndroidX from a registry
// this project can't reach: only the members that the app's files use.
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface CapacitorPlugin {
    String name() default "";

    Permission[] permissions() default {};
}
