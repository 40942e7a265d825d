package eu.prideno.wwwsrv;

import eu.prideno.common.files.StringList;
import eu.prideno.common.files.StringOutputStream;
import eu.prideno.common.logging.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;

/**
 * An HTML error handler - to be supplied to and called by data handlers
 * 
 */
public abstract class BaseErrorHandler implements ErrorHandlerIntf, DocumentStreamProvider
{
	final Charset utf8 = Charset.forName("utf-8");

	String errorPath = "errors/";
	String sourcePath = "src/";

	protected PathMap compatiblePathMap;

	BaseWebServer webServer;

	/**
	 * Set contexts which are compatible with this handler
	 * 
	 * @param handlerPathMap
	 */
	public void setCompatibleContexts(PathMap handlerPathMap)
	{
		this.compatiblePathMap = handlerPathMap;
	}

	/**
	 * Return a template stream
	 * 
	 * @param path
	 *            the template path
	 * @return the stream or null
	 */
	protected abstract InputStream getErrStream(String path);

	/**
	 * Return a source stream
	 * 
	 * @param path
	 *            the source path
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
	 * Generic HTTP error handler
	 * 
	 * @param he
	 *            - the HTTP http exchange
	 * @param ex
	 *            - exception preceeding the error
	 * @param code
	 *            - error code for the http status error code
	 * @param status
	 *            - a status message
	 */
	@Override
	public void handle(BaseHttpExchange he, Exception ex, int code, String status)
			throws IOException
	{
		// Every error goes through "error.html". The code and status are joined here and split
		// apart again in intError.
		intError(ex, "error.html", he, code + " " + status, code, status);
	}

	/**
	 * Fragments come from "fragment/" under the source location, or from the error templates.
	 * Nested fragments are rendered ahead of the line that references them, and the tag line
	 * itself is still added.
	 */
	private void intRenderFragment(GxProcessor gxp, String path, StringList output, DataValues data, boolean useSrcLocation)
			throws IOException
	{
		// This removes the span from the first "__" to the last "__". For example,
		// "card__v2__.html" becomes "card.html".
		if (path.contains("__"))
			path = path.replaceFirst("__.*__", "");

		StringList source = new StringList();
		try (InputStream is = useSrcLocation ? getSrcStream("fragment/" + path) : getErrStream(path))
		{
			if (is == null)
				throw new IOException(
						"Fragment \"" + (useSrcLocation ? "fragment/" + path : path) + "\" does not exist");

			source.loadFromStream(is);
		}

		// parse and possibly add lines
		int lineIndex = 0;
		for (String line : source)
		{
			// fill in all local values
			if (line.contains("@{") && line.contains("}"))
				line = gxp.renderData(line, data, path, lineIndex++, CharsetRestrictions.HTML);

			// replace template fragment values
			if (line.contains("@fragment:"))
			{
				// handle subfragments
				intRenderFragmentTag(gxp, line, output, data);
			}

			output.add(line);
		}
	}

	private void intError(Exception ex, String errorhtml, BaseHttpExchange he, String errCode, int httpCode,
			String httpStatus) throws IOException
	{
		byte[] respData = null;

		try
		{
			// provide the error log and send the error
			Throwable cause = ex.getCause();
			// For an ActionError, the wrapped cause is logged instead of the wrapper.
			if (ex instanceof ActionError && cause instanceof Exception)
				Log.error("Can't provide " + he.getDocument() + "(ActionError)", (Exception) cause);
			else
				Log.error("Can't provide " + he.getDocument(), ex);

			// content to be delivered to the user
			StringList output = new StringList();

			DataValues data = new DataValues(null, he);

			// The first space separates the code from the status, so "404 Not Found" gives "404"
			// and "Not Found".
			String[] codes = errCode.split(" ", 2);
			String code = codes[0];
			String status = "";
			if (codes.length > 0)
				status = codes[1];

			// 403 and 404 keep their own groups and any other "40x" maps to "400". Everything
			// else, such as "302" or "503", falls back to "500".
			String group = "500"; // default

			// check for the group of the code
			if (code.startsWith("403"))
				group = "403";
			else if (code.startsWith("404"))
				group = "404";
			else if (code.startsWith("40"))
				group = "400";

			data.put("error:code", code);
			data.put("error:group", group);
			data.put("error:status", status);
			data.put("error:class", ex.getClass().getName());

			String msg = ex.getMessage();
			data.put("error:msg", msg == null ? "No detailed exception message" : msg);

			StringList sl = new StringList();
			sl.setBreakLine("\n");

			try (StringOutputStream sos = new StringOutputStream(); PrintStream ps = new PrintStream(sos))
			{
				ex.printStackTrace(ps);
				ps.flush();
				sl.setText(sos.getString());
			}

			// highlight own stack frames and indent for HTML
			for (int i = 0; i < sl.count(); i++)
			{
				String ln = sl.get(i);

				String trimmed = ln.trim();

				// Escaping happens before the strong tags are added, so the tags remain markup.
				// The prefix test uses the unescaped trimmed line.
				ln = escapeHtml(ln);

				if (trimmed.startsWith("eu.prideno")
						|| trimmed.startsWith("bluem.")
						|| trimmed.startsWith("dgs."))
					ln = "<strong>" + ln + "</strong>";

				ln = ln.replace("\t", "&nbsp;&nbsp;&nbsp;");

				sl.set(i, ln);
			}

			data.put("error:text", sl.getText().replace("\n", "<br/>"));

			StringList source = new FileBasedStringList();

			try (InputStream is = getErrStream(errorhtml))
			{
				source.loadFromStream(is);
			}

			new GxProcessor(data, he, null, "errorhtml", false).setDatabase(webServer.getDB())
					.setStreamProvider(this)
					.setDocumentNameForLogging("error-message")
					.process(source, output);

			respData = output.getText().getBytes(utf8);

			he.getResponseHeaders().put("content-type", "text/html");

		} catch (Exception e2)
		{
			// If rendering the error page itself fails, a plain 501 is sent instead of the
			// original code.
			Log.error(e2);
			he.sendResponse(501,
					"Internal server error experienced while delivering a formatted error message. See server logs for details");
			return;
		}

		// respData is set here, because every failure path above returns early.
		he.sendResponseHeaders(httpCode, httpStatus, respData.length);
		try (OutputStream os = he.getResponseBody())
		{
			os.write(respData);
		}
	}

	private static String escapeHtml(String text)
	{
		// "&" must be replaced first, or the entities added afterwards would be escaped again.
		return text.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				.replace("\"", "&quot;")
				.replace("'", "&#39;");
	}

	private void intRenderFragmentTag(GxProcessor gxp, String line, StringList output, DataValues data)
			throws IOException
	{
		int ih = line.indexOf("@fragment:");
		int ie = line.indexOf(";", ih);

		String text = line.substring(ih, ie);

		String[] parts = text.split(":");

		String file = parts[1];

		intRenderFragment(gxp, file, output, data, true);
	}

	/**
	 * Link to the server
	 * 
	 * @param server
	 *            - the owning server
	 */
	@Override
	public void setServer(BaseWebServer server)
	{
		this.webServer = server;
	}
}
