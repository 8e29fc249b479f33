package com.ibm.security.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
* SanitizedData annotation marks a parameter, field, type or local variable as sanitized data.
* <p>
* The SanitizedData annotation takes no parameters.
*/

@Target({ElementType.PARAMETER, ElementType.FIELD, ElementType.TYPE, ElementType.LOCAL_VARIABLE})
@Retention(RetentionPolicy.CLASS)
public @interface SanitizedData{}
