package eu.prideno.wwwsrv.annotations;

import eu.prideno.wwwsrv.sessions.BaseSession;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares the session class required to obtain the annotated module
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SessionRequired
{

    /**
     * Must name BaseSession or a subclass of it; the compiler rejects any other class here.
     */
    Class<? extends BaseSession> value();

}
