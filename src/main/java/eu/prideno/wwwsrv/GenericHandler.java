/*
 * Contract for a request handler: its HTTP context, server binding, exchange handling and
 * compatible path map.
 */
package eu.prideno.wwwsrv;

import java.io.IOException;

public interface GenericHandler
{

    public String getHttpContext();

    public void setServer(BaseWebServer server);

    public void handle(BaseHttpExchange exchange) throws IOException;

    public void setCompatibleContexts(PathMap handlerPathMap);

}
