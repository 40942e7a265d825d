/*
 * Serves one HTTP request per socket connection. processRequest parses the request line and
 * headers from the raw stream, looks up the handler for the path and runs it. When a request
 * filter is given, the handler runs only if the filter accepts; otherwise the filter rejects the
 * request with a status or drops the connection. The parsed request, the response headers and the
 * per-request view objects stay on the instance, where handlers read and fill them. Handlers write
 * the status line and headers through sendResponseHeaders, then write the body to the socket's
 * output stream. After dispatch the socket is closed unless a handler called setLeaveOpen(true).
 */
package eu.prideno.wwwsrv;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/** One HTTP request and its response on a socket (one request per connection). */
public abstract class BaseHttpExchange implements HttpExchange {

	public BaseHttpExchange(BaseWebServer webServer, Socket socket) {
		this.webServer = webServer;
		this.socket = socket;
	}

	protected final BaseWebServer webServer;
	protected final Socket socket;
	protected String method;
	protected String protocol;
	protected URI requestUri;
	protected String document;
	protected Headers requestHeaders = new Headers();
	protected Headers responseHeaders = new Headers();
	protected HttpInputStream inputStream;
	protected OutputStream outputStream;
	/**
	 * Becomes true once the status line and headers have been written.
	 */
	protected boolean sent = false;
	/**
	 * When true, dispatch leaves the socket open and the handler must close it.
	 */
	protected boolean leaveOpen = false;
	/**
	 * Takes the place of the standard reason phrase in the three-argument sendResponseHeaders.
	 */
	private String statusText = null;
	private GenericHandler handler = null;
	/**
	 * View names are matched without regard to case, so "Title" and "title" name the same entry.
	 */
	private final TreeMap<String, Object> viewObjects = new TreeMap<>(String::compareToIgnoreCase);

	/** Reads the request line and headers, then passes the exchange to the handler of the matching context. */
	public void processRequest(PathMap pathMap, RequestFilter requestFilter) throws IOException {
		try {
			// Taken first so that every later path, including a rejection or a 404, can write a
			// response.
			outputStream = socket.getOutputStream();
			InputStream in = socket.getInputStream();
			String line = readLine(in);
			// A connection that ends at once or sends a blank first line gets no response.
			if (line == null || line.isEmpty()) {
				close();
				return;
			}
			// Splits "GET /a?x=1 HTTP/1.1" into method, target and protocol; a line without a
			// space makes parts[1] throw, and the catch below closes the socket.
			String[] parts = line.split(" ");
			method = parts[0];
			requestUri = URI.create(parts[1]);
			// A request line without a protocol is treated as HTTP/1.0.
			protocol = parts.length > 2 ? parts[2] : "HTTP/1.0";
			// URI.getPath gives the decoded path without the query, and it selects the handler.
			document = requestUri.getPath();
			while ((line = readLine(in)) != null && !line.isEmpty()) {
				int colon = line.indexOf(':');
				// A line without a colon, or one that starts with a colon, is skipped; the headers
				// end at the first empty line or at the end of the stream.
				if (colon > 0) requestHeaders.add(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
			}
			// Content-Length becomes the body's data length, or zero when the header is absent; a
			// non-numeric value throws NumberFormatException, which the catch handles.
			inputStream = new HttpInputStream(in);
			String contentLength = requestHeaders.get("Content-Length");
			inputStream.setDataLength(contentLength == null ? 0 : Long.parseLong(contentLength.trim()));
		} catch (IOException | RuntimeException ex) {
			close();
			throw ex;
		}

		// A null handler means no context matched, and dispatch answers 404.
		handler = pathMap.get(document);
		if (requestFilter == null) {
			dispatch();
			return;
		}
		// The filter decides through callbacks: accept runs dispatch, rejectWithStatus answers and
		// closes, and disconnect just closes; callback IOExceptions are wrapped as unchecked
		// because the callback methods declare none.
		requestFilter.filterRequest(this, new RequestFilterAction() {
			@Override
			public void accept() {
				try {
					dispatch();
				} catch (IOException ex) {
					throw new UncheckedIOException(ex);
				}
			}

			@Override
			public void rejectWithStatus(int code, String content) {
				try {
					sendResponse(code, content);
				} catch (IOException ex) {
					throw new UncheckedIOException(ex);
				} finally {
					close();
				}
			}

			@Override
			public void disconnect() {
				close();
			}
		});
	}

	private void dispatch() throws IOException {
		try {
			if (handler == null) sendResponse(404, "Not Found");
			else handler.handle(this);
		} finally {
			// Runs even when the handler throws, so the connection is closed unless it was left
			// open.
			if (!leaveOpen) close();
		}
	}

	/**
	 * Reads one byte at a time and maps each byte to one char, so nothing past the headers is
	 * consumed; returns null only when the stream ends before any byte, and drops a trailing CR.
	 */
	private static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) != '\n') {
			if (c < 0) {
				if (sb.length() == 0) return null;
				break;
			}
			sb.append((char) c);
		}
		if (sb.length() > 0 && sb.charAt(sb.length() - 1) == '\r') sb.setLength(sb.length() - 1);
		return sb.toString();
	}

	public void sendResponseHeaders(int code, long length) throws IOException {
		// Uses the text from setStatus when one is set, else the standard reason phrase for the
		// code.
		sendResponseHeaders(code, statusText != null ? statusText : reason(code), length);
	}

	public void sendResponseHeaders(int code, String status, long length) throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append("HTTP/1.1 ").append(code).append(' ').append(status).append("\r\n");
		// Headers with null values are skipped, and trailing '&' characters are removed from
		// names, so the keys "Set-Cookie" and "Set-Cookie&" both go out as Set-Cookie.
		for (Map.Entry<String, String> header : responseHeaders.entrySet()) {
			if (header.getValue() == null) continue;
			String name = header.getKey();
			while (name.endsWith("&")) name = name.substring(0, name.length() - 1);
			sb.append(name).append(": ").append(header.getValue()).append("\r\n");
		}
		// Content-Length and Connection: close are always written, so the body is never chunked
		// and the connection ends after the response.
		sb.append("Content-Length: ").append(length).append("\r\n");
		sb.append("Connection: close\r\n\r\n");
		outputStream.write(sb.toString().getBytes(StandardCharsets.UTF_8));
		outputStream.flush();
		sent = true;
	}

	private static String reason(int code) {
		switch (code) {
			case 200: return "OK";
			case 206: return "Partial Content";
			case 301: return "Moved Permanently";
			case 302: return "Found";
			case 400: return "Bad Request";
			case 403: return "Forbidden";
			case 404: return "Not Found";
			case 500: return "Internal Server Error";
			// Codes not listed here get a generic phrase; for example, 418 gives "Status 418".
			default: return "Status " + code;
		}
	}

	@Override
	public void sendResponse(int code, String status) throws IOException {
		// The second argument is the status phrase, and the response has no body because
		// Content-Length is 0.
		sendResponseHeaders(code, status, 0);
	}

	@Override
	public void close() {
		try {
			// Errors are ignored, so close can safely be called from several paths on the same
			// exchange.
			socket.close();
		} catch (IOException ex) {
			// already closed
		}
	}

	public void setLeaveOpen(boolean leaveOpen) {
		this.leaveOpen = leaveOpen;
	}

	@Override
	public BaseWebServer getWebServer() {
		return webServer;
	}

	@Override
	public InputStream getRequestBody() {
		return inputStream;
	}

	@Override
	public OutputStream getResponseBody() {
		return outputStream;
	}

	@Override
	public boolean isSent() {
		return sent;
	}

	@Override
	public String getRequestContentType() {
		return requestHeaders.get("Content-Type");
	}

	@Override
	public Path getHttpContext() {
		// Built anew on each call; it is null when no handler matched the path.
		return handler == null ? null : new Path(handler.getHttpContext(), handler);
	}

	@Override
	public Headers getResponseHeaders() {
		return responseHeaders;
	}

	@Override
	public void setStatus(String statusText) {
		this.statusText = statusText;
	}

	@Override
	public void setViewObject(String name, Object object) {
		viewObjects.put(name, object);
	}

	@Override
	public Object getViewObject(String name) {
		return viewObjects.get(name);
	}

	@Override
	public String getPeerInfo() {
		InetSocketAddress remote = getRemoteAddress();
		// Needs a connected socket, because an unconnected socket has a null remote address.
		return remote.getAddress().getHostAddress() + ":" + remote.getPort();
	}

	@Override
	public String getDocument() {
		return document;
	}

	@Override
	public String getMethod() {
		return method;
	}

	@Override
	public String getProtocol() {
		return protocol;
	}

	@Override
	public InetSocketAddress getRemoteAddress() {
		return (InetSocketAddress) socket.getRemoteSocketAddress();
	}

	@Override
	public InetSocketAddress getLocalAddress() {
		return (InetSocketAddress) socket.getLocalSocketAddress();
	}

	@Override
	public Headers getRequestHeaders() {
		return requestHeaders;
	}

	@Override
	public URI getRequestURI() {
		return requestUri;
	}
}
