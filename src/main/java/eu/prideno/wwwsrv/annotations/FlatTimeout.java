package eu.prideno.wwwsrv.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation is used to set the time inactivity limit of a JSON call, after which the call is implicitly aborted
 * 
 * <p>This annotation can only be used on {@link eu.prideno.wwwsrv.annotations.JsonApiCall} methods as this causes the
 * semantic of the JSON call to chage totally: the object returned by the action is passed as the first argument of this
 * method and remains in progress waiting for action calls that are routed to it.</p>
 * 
 * @see eu.prideno.wwwsrv.annotations.JsonApiCall
 * 
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface FlatTimeout
{

    /**
     * Time limit in milliseconds
     */
    int value();

}
