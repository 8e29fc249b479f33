package com.ibm.security.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
* CallbackMethod annotation marks a method as a callback method.
* It is retained in class files but not at runtime.
*/

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.CLASS)
public @interface CallbackMethod {
	public String[] argumentNames() default {};
}
