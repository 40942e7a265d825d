package eu.prideno.wwwsrv.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Behavior of data function invocation
 * 
 * <p>Only data functions will be accessed by ajax to obtain directly data to be processed
 * on client side.</p>
 * 
 * <p>Data methods are like nested actions that returns an output stream, or it writes something to the
 * output stream.</p>
 * 
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Data
{

    /**
     * Retained at runtime for reflective lookup. The value is optional and defaults to an empty
     * string.
     */
    String value() default "";

}
