package com.ibm.fci.rest.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Allowed only on methods; RUNTIME retention keeps these values readable through reflection at run
 * time.
 */
@Target(value = ElementType.METHOD)
@Retention(value = RetentionPolicy.RUNTIME)
public @interface OutputClass {
    // the java class name being unmarshalled
    String value();

    boolean list() default false;

    // a java.lang.String marshalled containing the JSON view class
    String view() default "";
}
