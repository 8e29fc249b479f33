package com.ibm.security.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
* TrustedData annotation marks a parameter, field, type or local variable as trusted data.
* <p>
* The TrustedData annotation takes no parameters.
*/

@Target({ElementType.PARAMETER, ElementType.FIELD, ElementType.TYPE, ElementType.LOCAL_VARIABLE})
@Retention(RetentionPolicy.CLASS)
public @interface TrustedData{}
