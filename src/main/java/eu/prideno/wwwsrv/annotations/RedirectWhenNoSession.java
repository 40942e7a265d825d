package eu.prideno.wwwsrv.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation causes the website to redirect to the indicated URL when this module is tried to be obtained but no
 * suitable session is supplied
 * 
 * @deprecated
 */
@Deprecated
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RedirectWhenNoSession
{
    /**
     * Relative URL to generate the redirection to
     */
    String value();

}
