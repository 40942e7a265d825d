/*
 * Contract for rendering an error response from an exception, status code and message, given its
 * server.
 */
package eu.prideno.wwwsrv;

import java.io.IOException;

public interface ErrorHandlerIntf
{
    public void handle(BaseHttpExchange exchange, Exception exception, int code, String message) throws IOException;

    public void setServer(BaseWebServer webServer);
}
