package eu.prideno.wwwsrv;

/**
 * An error of an action, the error handler logs its cause
 */
public class ActionError extends Exception
{
    /**
     * ActionError is checked, so callers of actions must catch or declare it.
     */
    public ActionError(String message, Throwable cause)
    {
        super(message, cause);
    }
}
