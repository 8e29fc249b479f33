package com.ibm.security.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
* ValidatorMethod annotation marks a method as a validator method.
* <p>
* It is retained in class files but not at runtime.
*/

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.CLASS)
public @interface ValidatorMethod {
	/**
	 * Empty by default; with CLASS retention these names reach class-file readers only, not
	 * runtime reflection.
	 */
	public String[] argumentNames() default {};
}
