package eu.prideno.wwwsrv;

import eu.prideno.common.files.StringList;
import eu.prideno.common.logging.Log;
import eu.prideno.wwwsrv.sessions.BaseSession;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

/**
 * Implements both a flat file static and dynamic (templated) file handler with
 * compiled asset delivery
 * 
 */
public abstract class BaseDynamicFileHandler extends ResourceHandler implements DocumentStreamProvider
{
	/* Extension of dynamic template files */
	public static final String DYNAMIC_FILE_EXTENSION = ".gx";
	public static final String HTML_FILE_EXTENSION = ".html";
	public static final boolean LOG_FAVICON = false;

	public static final String DEFAULT_DOCUMENT = "index" + DYNAMIC_FILE_EXTENSION;

	/* path prefix of compiled resources */
	private static final String COMPILED_RESOURCES_PATH = "compile/";
	private static final String FAVICON_ICO_PATH = "favicon.ico";

	/* a registry of sql file positions */
	HashMap<String, HashMap<String, String>> sqlFilePositions;

	/* reference to the server */
	BaseWebServer webServer;

	/**
	 * Creates a dynamic file handler for the given http context
	 * 
	 * @param httpContext
	 *            the onward path
	 */
	public BaseDynamicFileHandler(String httpContext)
	{
		super(httpContext);
	}

	/**
	 * Get the public (delivery) stream for dynamic file source
	 * 
	 * @param path
	 *            the requested path
	 * @return the stream or null
	 */
	@Override
	public abstract InputStream getPubStream(String path);

	/**
	 * Get a source stream for dynamic file source - completely uncompressed
	 * (case-sensitive!)
	 * 
	 * @param path
	 *            the requested path
	 * @return the stream or null
	 */
	@Override
	public abstract InputStream getSrcStream(String path);

	@Override
	public DocumentStreamProvider getCompatibleStreamProvider(String path)
	{
		if (compatiblePathMap == null)
			return null;

		GenericHandler handler = compatiblePathMap.findStarting(path);
		if ((handler != null) && (handler instanceof DocumentStreamProvider))
			return (DocumentStreamProvider) handler;

		return null;
	}

	/**
	 * Get a compression-optimized asset stream for compiled assets
	 * 
	 * @param path
	 *            the requested path
	 * @return the stream or null
	 */
	public abstract InputStream getCompiledStream(String path);

	/**
	 * Handle incoming document request with .gx (dynamic) or .html (static)
	 * content
	 * 
	 * @param he
	 *            the HTTP http exchange
	 * @throws IOException
	 */
	@Override
	public void handle(BaseHttpExchange he) throws IOException
	{
		try
		{
			String path = he.getRequestURI().getPath();

			// strip the address base
			path = path.replaceFirst(webServer.getAddrBase(), "");

			// Removing the cache crumb lets cache-busting URLs resolve to the same file as the
			// plain URL.
			if (path.contains(webServer.getCacheCrumb()))
				path = path.replace(webServer.getCacheCrumb(), "");

			// replace unsupported characters in the file path with underscores
			path = path.replaceAll("[^\\w\\.\\-\\/]", "_");

			// An empty path means the context root. It is defaulted before the .gx check, so the
			// index document is always rendered as a template.
			if (path.isEmpty())
				path = DEFAULT_DOCUMENT;

			// do some logging
			if (!(!LOG_FAVICON && path.equalsIgnoreCase(FAVICON_ICO_PATH)) && webServer.isLoggingRequests())
				Log.debug("Dynamic content request " + he.getMethod() + " " + he.getDocument() + " " + he
						.getRemoteAddress()
						.toString()
						.split(":")[0]);

			// does it end in a dynamic template extension -> then change it to
			// .html (always)
			boolean isGx = path.endsWith(DYNAMIC_FILE_EXTENSION);

			// A .gx request is rendered from the .html file of the same name, so "shop/list.gx"
			// reads "shop/list.html".
			if (isGx)
				path = path.substring(0, path.length() - DYNAMIC_FILE_EXTENSION.length()) + HTML_FILE_EXTENSION;
			else if (path.endsWith(HTML_FILE_EXTENSION) && webServer.isRedirectingHtmlToGx())
			{
				// The redirect target is built from the raw request path, which still has the
				// address base and cache crumb, not from the sanitized path. For example,
				// "/app/page.html" redirects to "/app/page.gx".
				path = he.getRequestURI().getPath();
				path = path.substring(0, path.length() - HTML_FILE_EXTENSION.length()) + DYNAMIC_FILE_EXTENSION;
				he.getResponseHeaders().put("Location", path);
				// The redirect is thrown so it goes through the shared ErrorResult handling below,
				// which sends the status and the Location header.
				throw new ErrorResult(301,
						"Cannot access html-extended files directly");
			}

			// Compiled assets and cached SQL actions are matched before the public stream is
			// opened, because their paths do not name public files.
			if (compiledResponse(path, he))
				return;

			if (sqlActionProcess(path, he))
				return;

			// load the content as first stage
			try (InputStream is = getPubStream(path))
			{
				// A .gx request whose .html source is missing falls through to the static branch
				// and ends in the 404 below.
				if (isGx && is != null)
				{
					// process GX
					StringList source = new FileBasedStringList();
					source.loadFromStream(is);
					processGxContent(he, source, path);
				} else
				{
					// process static content

					String contentType = MimeTab.getMime(path);

					// scan for known files / extensions
					if (knownResponse(path, he))
						return;

					if (is == null)
						throw new ErrorResult(404, "File not found: " + path);

					he.getResponseHeaders().put("content-type", contentType);

					// send the file
					long size;

					// A ReadyInputStream reports its own length. Other streams are measured by
					// reading them once, and the result is cached per path.
					if (is instanceof ReadyInputStream)
						size = ((ReadyInputStream) is).getLength();
					else
						size = getStreamLength(path, false);

					he.sendResponseHeaders(200, size);
					try (OutputStream os = he.getResponseBody())
					{
						byte[] data = new byte[1024];
						int br;
						// Copying stops after size bytes or at end of stream, whichever comes
						// first.
						for (long cd = 0; cd < size; cd += br)
						{
							br = is.read(data, 0, data.length);
							if (br < 0)
								break;
							os.write(data, 0, br);
						}
					}
				}
			}
		} catch (ErrorResult ex)
		{
			// Depending on the flag, an ErrorResult is either rendered as an error page or sent as
			// a bare status with an empty body.
			if (ex.isShowError())
				webServer.getErrorHandlerIntf().handle(he, ex, ex.getCode(), ex.getStatus());
			else
			{
				he.sendResponseHeaders(ex.getCode(), ex.getStatus(), 0L);
				he.getResponseBody().close();
			}
		} catch (Exception ex)
		{
			// Any other failure is rendered as a 500 error page.
			webServer.getErrorHandlerIntf()
					.handle(he, ex, 500,
							"Internal server error");
		}
	}

	/**
	 * The whole page is rendered into memory first so that Content-Length is known. Nothing is
	 * sent if the processor has already answered the exchange.
	 */
	private void processGxContent(BaseHttpExchange he, StringList source, String path) throws IOException, Exception
	{
		he.getResponseHeaders().put("content-type", "text/html");

		// content to be delivered to the user
		StringList output = new StringList();

		BaseSession session = BaseSession.getSession(he);

		DataValues data = new DataValues(session, he);

		provideStarterData(session, he, data);

		// process GX
		try
		{
			new GxProcessor(data, he, session, path, webServer.designMode).setDocumentNameForLogging(he.getDocument())
					.setDatabase(webServer.getDB())
					.setStreamProvider(this)
					.process(source, output);
		} catch (Exception ex)
		{
			Log.warning("Gx content error", ex);
			throw ex;
		}

		// This is reached only after processing succeeds, so the session's message dialog is
		// cleared only once a page has been rendered.
		if (session != null)
			session.resetMessageDialog();

		if (!he.isSent())
		{
			// send the file
			try (ByteArrayOutputStream baos = new ByteArrayOutputStream())
			{
				output.saveToStream(baos);

				he.sendResponseHeaders(200, baos.size());
				try (OutputStream os = he.getResponseBody())
				{
					os.write(baos.toByteArray());
				}
			}
		}
	}

	private boolean knownResponse(String path, BaseHttpExchange he) throws IOException
	{
		if (path.equalsIgnoreCase(FAVICON_ICO_PATH))
		{
			// cache icon forever
			he.getResponseHeaders().put("Cache-Control",
					"public, max-age=31536000");

			try (InputStream is = getPubStream(path))
			{
				he.sendResponse(200,
						"OK",
						"image/vnd.microsoft.icon",
						getResourceSize(is, path, this::getPubStream),
						is, false);
			}

			return true;
		}

		return false;
	}

	/**
	 * The request path had the address base stripped, so the base is added back before comparing
	 * against the resolved context. For example, base "/app/" and path "compile/x.js" give
	 * "/app/compile/x.js", and the asset path is "x.js".
	 */
	private boolean compiledResponse(String path, BaseHttpExchange he) throws IOException
	{
		String compiledResourcePath = getHttpContext() + COMPILED_RESOURCES_PATH;
		String fullPath = webServer.getAddrBase() + path;

		if (fullPath.startsWith(compiledResourcePath))
		{
			// it is a compiled file
			path = fullPath.substring(compiledResourcePath.length());

			String contentType = MimeTab.getMime(path);

			// Compiled assets with an unknown MIME type are served as text/plain instead of the
			// generic binary type.
			if (contentType.equals("application/x-octet-stream"))
				contentType = "text/plain";

			// cache these forever
			he.getResponseHeaders().put("Cache-Control",
					"public, max-age=31536000");

			try (InputStream is = getCompiledStream(path))
			{
				if (is == null)
				{
					he.sendResponse(404, "Resource not found");
					return true;
				}

				if (is instanceof ReadyInputStream)
				{
					// A precompressed stream names its own encoding, so the body is sent exactly
					// as stored.
					String contentEncoding = ((ReadyInputStream) is).getContentEncoding();
					he.getResponseHeaders().put("Content-Encoding", contentEncoding);
				}

				he.sendResponse(200,
						"OK",
						contentType,
						getResourceSize(is, path, this::getCompiledStream),
						is, false);
			}

			return true;
		}

		return false;
	}

	private void provideStarterData(BaseSession session, BaseHttpExchange he, DataValues data)
	{
		// In design mode the template debug counter starts at zero.
		if (webServer.designMode)
			data.put("debug-values:$$count", "0");

		data.put("http:server:cachecrumb", he.getWebServer().getCacheCrumb());
		data.put("http:document", he.getDocument());
		data.put("http:method", he.getMethod());
		data.put("http:protocol", he.getProtocol());

		if (session != null)
			data.put("http:session:class", session.getClass().getSimpleName());

		he.requestHeaders.forEach((k, v) -> {
			if (k != null && !k.isEmpty())
				data.put("http:request:" + k, v);
		});

		// Each query parameter becomes "http:url:<key>". A parameter without "=" gets an empty
		// value, and only the value is URL-decoded. For example, "a=x%20y&b" gives a="x y" and
		// b="".
		String query = he.getRequestURI().getRawQuery();
		if (query != null)
		{
			data.put("http:query", query);
			String[] params = query.split("&");

			// parse for client parameters
			for (String param : params)
			{
				int eq = param.indexOf("=");
				if (eq == -1)
					data.put("http:url:" + param, "");
				else
				{
					String key = param.substring(0, eq);
					String value = param.substring(eq + 1, param.length());

					try
					{
						// UTF-8 is a charset every Java platform must support, so this exception
						// cannot occur here.
						value = URLDecoder.decode(value, "UTF-8");
					} catch (UnsupportedEncodingException ex)
					{
					}

					data.put("http:url:" + key, value);
				}
			}
		}
	}

	/**
	 * Set the current WebServer environment for this handler
	 * 
	 * @param server
	 *            - WebServer instance using this handler
	 */
	@Override
	public void setServer(BaseWebServer server)
	{
		this.webServer = server;
		this.httpContext = httpContext.replaceFirst("~/", webServer.getAddrBase());
	}

	/**
	 * Lengths are cached by path, and access is synchronized on the map itself. Two threads may
	 * measure the same path at once; the later put just overwrites an equal value.
	 */
	final HashMap<String, Long> sizes = new HashMap<>();

	/**
	 * Measures the length by reading the public or source stream to its end.
	 */
	private long getStreamLength(String path, boolean src) throws IOException
	{
		Long l;
		synchronized (sizes)
		{
			l = sizes.get(path);
		}
		if (l == null)
			try (InputStream is = src ? getSrcStream(path) : getPubStream(path))
			{
				byte[] dummyArray = new byte[1024];
				long s = 0;
				int r = 0;

				do
				{
					r = is.read(dummyArray, 0, dummyArray.length);
					if (r > 0)
						s += r;
				} while (r > 0);

				l = s;

				synchronized (sizes)
				{
					sizes.put(path, l);
				}
			}

		return l;
	}

	private boolean sqlActionProcess(String path, BaseHttpExchange he) throws Exception
	{
		if (!path.startsWith("__saction/"))
			return false;

		// of form
		// /actionhash
		String actionHash = path.substring(10);

		CachedAction cachedAction = webServer.getCachedAction(actionHash);

		if (cachedAction == null)
		{
			he.sendResponse(404, "Action not found");
			return true;
		}

		// A cached action is rendered from its stored code rather than from a file.
		processGxContent(he, cachedAction.getCode(), path);

		return true;
	}
}
