package eu.prideno.wwwsrv;

import java.io.IOException;
import java.io.InputStream;

/** Serves the files under its context, with their MIME type, caching headers and byte ranges. */
public abstract class BaseStaticFileHandler extends ResourceHandler {
	private final int maxAgeSeconds;
	private final boolean immutable;

	public BaseStaticFileHandler(String httpContext, int maxAgeSeconds, boolean immutable) {
		super(httpContext);
		this.maxAgeSeconds = maxAgeSeconds;
		this.immutable = immutable;
	}

	/** Returns the stream of the file at the path inside the context, null when there is none. */
	protected abstract InputStream getStream(String innerPath);

	@Override
	public void handle(BaseHttpExchange he) throws IOException {
		String path = he.getRequestURI().getPath();
		// Strips the context prefix; a path shorter than the context gives an empty inner path
		// instead of throwing.
		String innerPath = path.substring(Math.min(httpContext.length(), path.length()));
		// The stream is closed after the response, including on the 404 path.
		try (InputStream is = getStream(innerPath)) {
			if (is == null) {
				he.sendResponse(404, "Not Found");
				return;
			}
			// e.g. 3600 with immutable gives "public, max-age=3600, immutable".
			he.getResponseHeaders().put("Cache-Control", "public, max-age=" + maxAgeSeconds + (immutable ? ", immutable" : ""));
			he.sendResponse(200, "OK", MimeTab.getMime(innerPath), getResourceSize(is, innerPath, this::getStream), is, false);
		}
	}
}
