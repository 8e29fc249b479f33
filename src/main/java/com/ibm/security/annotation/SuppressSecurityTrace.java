package com.ibm.security.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
* SuppressSecurityTrace annotation marks a method whose security trace is suppressed.
* <p>
* The SuppressSecurityTrace annotation takes no parameters.
*/

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.CLASS)
public @interface SuppressSecurityTrace {}
