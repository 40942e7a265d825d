/*
 * Routes requests to named JSON methods. The first path segment after "/" picks a registered
 * runner, and a body-taking runner gets the request JSON parsed into its class. The result is
 * written back as pretty-printed JSON or, for an image, as JPEG. Body-taking runners are looked up
 * first, so a name registered in both maps reaches the body-taking one. Any exception becomes a
 * JSON error reply with a code and status.
 */
package eu.prideno.wwwsrv.impl.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import eu.prideno.common.files.StreamUtils;
import eu.prideno.common.logging.Log;
import eu.prideno.wwwsrv.BaseHttpExchange;
import eu.prideno.wwwsrv.BaseWebServer;
import eu.prideno.wwwsrv.ErrorResult;
import eu.prideno.wwwsrv.GenericHandler;
import eu.prideno.wwwsrv.PathMap;

import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class BasicJsonApiHandler implements GenericHandler
{
	private static final String CONTEXT = "/";
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	BaseWebServer server;
	private PathMap compatiblePathMap;


	@Override
	public String getHttpContext()
	{
		return CONTEXT;
	}

	@Override
	public void setServer(BaseWebServer server)
	{
		this.server = server;
	}

	@Override
	public void setCompatibleContexts(PathMap handlerPathMap)
	{
		this.compatiblePathMap = handlerPathMap;
	}

	@SuppressWarnings(
	{ "rawtypes", "unchecked" })
	@Override
	public void handle(BaseHttpExchange he) throws IOException
	{
		try
		{
			String path = he.getRequestURI().getPath();
			// Remove leading context
			if (path.startsWith(CONTEXT))
				path = path.substring(CONTEXT.length());

			// First part
			final String method = path.split("[/\\?]", 2)[0];

			// Find handler
			final HandlerStub handler = runnersPost.get(method);
			if (handler == null)
			{
				final BasicJsonApiGetRunner runner = runnersGet.get(method);
				if (runner == null)
				{
					Log.debug("Basic JSON server handler " + method + " not found. Sending 404");
					throw new ErrorResult(404, "Method not found");
				}
				// NO PARAMETER
				final Object response = runner.run();
				// Send back
				sendResponse(he, response);
				return;
			}
			// The body is read as text up to 64 MB and parsed by Gson into the class registered
			// with the runner.
			try (java.io.InputStream is = he.getRequestBody())
			{
				// Request body is limited to 64 MB
				final String json = StreamUtils.readToStringUpTo(he.getRequestBody(), 67108864);
				// Process request
				final Object response = handler.runner.run(GSON.fromJson(json, handler.clazz));
				// Send back
				sendResponse(he, response);
			}
		}
		catch (Exception ex)
		{
			Log.warning("Error while processing JSON Basic Api Handler", ex);
			// An ErrorResult, such as the 404 for an unknown name, keeps its own code and status;
			// anything else, including unparsable JSON, is reported as 500.
			if (ex instanceof ErrorResult)
			{
				ErrorResult er = (ErrorResult) ex;
				he.sendResponse(er.getCode(), er.getStatus(), "application/json", GSON.toJson(Map.of("code", er.getCode(), "status", er.getStatus())));
			}
			else
				he.sendResponse(500, "Exception", "application/json", GSON.toJson(Map.of("code", 500, "status", "Exception")));
		}
	}

	/**
	 * A null result is sent as the JSON text null; an image is first encoded to JPEG in memory so
	 * the reply can state its byte length.
	 */
	private void sendResponse(BaseHttpExchange he, Object response) throws IOException
	{
		// No response
		if (response == null)
		{
			he.sendResponse(200, "OK", "application/json", GSON.toJson(response));
			return;
		}

		// Is image? Then JPEG
		if (response instanceof RenderedImage)
		{
			RenderedImage image = (RenderedImage) response;
			byte[] data;
			try (java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream())
			{
				ImageIO.write(image, "jpeg", baos);
				data = baos.toByteArray();
			}
			try (java.io.ByteArrayInputStream bais = new java.io.ByteArrayInputStream(data))
			{
				he.sendResponse(200, "OK", "image/JPEG", data.length, bais, false);
			}
			return;
		}

		// Default response
		he.sendResponse(200, "OK", "application/json", GSON.toJson(response));
	}

	/**
	 * Pairs a body-taking runner with the class its JSON body is parsed into.
	 */
	class HandlerStub<T>
	{
		BasicJsonApiGetPostRunner<T> runner;
		Class<T> clazz;
	}

	/**
	 * Adding a name again replaces the earlier runner in the same map.
	 */
	HashMap<String, HandlerStub> runnersPost = new HashMap<String, HandlerStub>();
	HashMap<String, BasicJsonApiGetRunner> runnersGet = new HashMap<String, BasicJsonApiGetRunner>();

	// No response
	public <T> void add(final String name, Class<T> clazz, BasicJsonApiPostRunner<T> runner)
	{
		// The wrapper returns null, so the caller receives the JSON text null.
		HandlerStub<T> hs = new HandlerStub<T>();
		hs.runner = (x) ->
		{
			runner.run(x);
			return null;
		};
		hs.clazz = clazz;
		this.runnersPost.put(name, hs);
	}

	public <T> void add(final String name, Class<T> clazz, BasicJsonApiGetPostRunner<T> runner)
	{
		HandlerStub<T> hs = new HandlerStub<T>();
		hs.runner = runner;
		hs.clazz = clazz;
		this.runnersPost.put(name, hs);
	}

	public <T> void add(final String name, BasicJsonApiGetRunner<T> runner)
	{
		this.runnersGet.put(name, runner);
	}

}
