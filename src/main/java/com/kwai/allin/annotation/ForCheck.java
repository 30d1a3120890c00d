package com.kwai.allin.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a step of an SDK flow: the module, the function, the current step, the steps that may
 * follow and the ones expected.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface ForCheck {
    String current();

    String model();

    String function();

    String[] next() default {};

    String[] expect();
}
