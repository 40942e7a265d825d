package eu.prideno.wwwsrv;

import eu.prideno.common.logging.Log;
import eu.prideno.wwwsrv.sessions.BaseSession;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 * A HTML callback action handler that forwards action requests to the web
 * server
 * 
 */
public class ActionHandler implements GenericHandler
{
	/**
	 * Return the current http context
	 * 
	 * @return the current http context
	 */
	@Override
	public String getHttpContext()
	{
		return httpContext;
	}

	/* reference to the web server */
	BaseWebServer webServer;

	/* UTF-8 encoding */
	Charset utf8 = Charset.forName("utf-8");

	String httpContext;

	private PathMap compatiblePathMap;

	/**
	 * Initialize an action handler in the given http context e.g. /action/log/
	 * 
	 * @param httpContext
	 *            - the output http context
	 */
	public ActionHandler(String httpContext)
	{
		this.httpContext = httpContext;
	}

	/**
	 * Set contexts which are compatible with this handler to help
	 * DynamicFileHandlers fetch correct streams from the correct sources
	 * 
	 * @param handlerPathMap
	 */
	@Override
	public void setCompatibleContexts(PathMap handlerPathMap)
	{
		this.compatiblePathMap = handlerPathMap;
	}

	/**
	 * Handle an incoming action request
	 * 
	 * @param he
	 *            - the HTTP http exchange
	 * @throws IOException
	 */
	@Override
	public void handle(BaseHttpExchange he) throws IOException
	{
		String path = he.getRequestURI().getPath();

		// webServer is only assigned in setServer, so setServer must run before the first request
		// reaches this handler.
		if (webServer.isLoggingRequests())
			Log.debug(
					"Action request \u001B[34m" + he.getMethod() + " /" + path + "\u001B[0m "
							+ he.getRemoteAddress().toString().split(":")[0]);

		// actual action running
		webServer.runActionHandler(path, he, BaseSession.getSession(he));

	}

	/**
	 * Binds this handler to its server and resolves the context against that server's address
	 * base.
	 */
	@Override
	public void setServer(BaseWebServer server)
	{
		this.webServer = server;
		// A leading "~/" in the context is replaced by the server's address base, so matching by
		// context is only valid after setServer. For example, "~/action/" with base "/app/"
		// becomes "/app/action/".
		this.httpContext = httpContext.replaceFirst("~/", webServer.getAddrBase());
	}
}
