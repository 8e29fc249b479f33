/*
 * Declares a method annotation that is kept at runtime, so reflection can read its string value,
 * list flag and view.
 */
package com.ibm.fci.rest.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = ElementType.METHOD)
@Retention(value = RetentionPolicy.RUNTIME)
public @interface InputClass {

    /**
     * Has no default, so every use of the annotation must set it.
     */
    String value();

    boolean list() default false;

    // a java.lang.String marshalled containing the JSON view class
    String view() default "";

}
