/*
 * Runs a JSON-only server. Methods registered with addMethod all go to one BasicJsonApiHandler
 * mounted at "/". Errors the server reports are answered with a JSON object holding the code and
 * status. Connections are served through JreHttpExchange, and no handler classes are listed.
 */
package eu.prideno.wwwsrv.impl.json;

import com.google.gson.Gson;

import eu.prideno.wwwsrv.AddContext;
import eu.prideno.wwwsrv.BaseHttpExchange;
import eu.prideno.wwwsrv.BaseWebServer;
import eu.prideno.wwwsrv.ErrorHandlerIntf;
import eu.prideno.wwwsrv.HandlerClassRepository;
import eu.prideno.wwwsrv.impl.jre.JreHttpExchange;

import java.io.IOException;
import java.net.Socket;
import java.util.Map;

public class BasicJsonApiServer extends BaseWebServer
{
	// Gson static field
	private static final Gson GSON = new Gson();
	/**
	 * One handler holds every registered method name across all overloads.
	 */
	private final BasicJsonApiHandler handler = new BasicJsonApiHandler();

	public <T> void addMethod(String name, Class<T> requestClass, BasicJsonApiPostRunner<T> runner)
	{
		this.handler.add(name, requestClass, runner);
	}

	public <T> void addMethod(String name, Class<T> requestClass, BasicJsonApiGetPostRunner<T> runner)
	{
		this.handler.add(name, requestClass, runner);
	}

	public <T> void addMethod(String name, BasicJsonApiGetRunner<T> runner)
	{
		this.handler.add(name, runner);
	}

	@Override
	protected void defineRoutes(AddContext ac)
	{
		ac.add(this.handler);
	}

	@Override
	protected ErrorHandlerIntf defineErrorHandler()
	{
		// Gives server-level errors the same code and status JSON shape that the handler uses for
		// its own errors.
		return new ErrorHandlerIntf()
		{
			@Override
			public void handle(BaseHttpExchange he, Exception ex, int code, String status) throws IOException
			{
				he.sendResponse(code, status, "application/json", GSON.toJson(Map.of("code", code, "status", status)));
			}

			@Override
			public void setServer(BaseWebServer server)
			{
			}
		};
	}

	@Override
	protected BaseHttpExchange createHttpExchange(Socket socket)
	{
		return new JreHttpExchange(this, socket);
	}

	@Override
	protected void listClasses(HandlerClassRepository classes) throws Exception
	{

	}

}
