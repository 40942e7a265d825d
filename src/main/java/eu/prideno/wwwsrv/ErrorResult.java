/*
 * Unchecked exception carrying an HTTP status code, status text and a flag for whether the error
 * is shown. Every constructor funnels into the four-argument one, which builds the message as HTTP
 * code status, defaults showError to true, and logs the status with the cause whenever one is
 * given.
 */
package eu.prideno.wwwsrv;

import eu.prideno.common.logging.Log;

public class ErrorResult extends RuntimeException
{
    private final int code;
    private final String status;
    private final boolean showError;

    public int getCode() { return code; }
    public boolean isShowError() { return showError; }
    public String getStatus() { return status; }
    
    public ErrorResult(int code, String status)
    {
        this(code, status, true, null);
    }
    public ErrorResult(int code, String status, Exception causedBy)
    {
        this(code, status, true, causedBy);
    }
    public ErrorResult(int code, String status, boolean showError)
    {
        this(code, status, showError, null);
    }
    public ErrorResult(int code, String status, boolean showError, Exception causedBy)
    {
        super("HTTP " + code + " " + status, causedBy);
        if (causedBy != null) Log.error(status, causedBy);
        this.code = code;
        this.status = status;
        this.showError = showError;
    }
}
