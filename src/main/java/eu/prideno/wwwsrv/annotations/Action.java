package eu.prideno.wwwsrv.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Behavior of actions
 * 
 * <ul>
 * <li><b>Direct actions</b> will be called when used in a URL like
 * /module/action or /module/action/pars</li>
 *
 * <li><b>Nested actions</b> will be called when used in a URL like
 * /action/others... or /action/others)... for nested modules, in which case
 * this method has to return an object to serve the request.</li>
 *
 * <li><b>Fragment request</b> behavior is the same as nested actions but they
 * will be called when the query sent to the server was
 * /module@fragment-name</li>
 
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Action
{

    /**
     * Retained at runtime so the annotated method can be found by reflection. The value is
     * optional and defaults to an empty string.
     */
    String value() default "";

}
