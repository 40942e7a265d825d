/*
 * IOException holding the exception name, message and stack-trace text that WinConnectorApiClient
 * decodes from a failed call. The standard message combines the name and text; the stack trace is
 * available only through its getter.
 */
package eu.prideno.csharpapi;

import java.io.IOException;

public class WinConnectorApiError extends IOException {
    private final String exceptionName;
    private final String exceptionText;
    private final String exceptionStackTrace;

    public WinConnectorApiError(String exceptionName, String exceptionText, String exceptionStackTrace) {
        super("C# exception " + exceptionName + " with message: " + exceptionText);
        this.exceptionName = exceptionName;
        this.exceptionText = exceptionText;
        this.exceptionStackTrace = exceptionStackTrace;
    }

    public String getExceptionName() {
        return exceptionName;
    }

    public String getExceptionText() {
        return exceptionText;
    }

    public String getExceptionStackTrace() {
        return exceptionStackTrace;
    }
}
