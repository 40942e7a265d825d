/*
 * Maps file extensions to MIME types for served files, ignoring case, and falls back to a generic
 * binary type for unknown extensions.
 */
package eu.prideno.wwwsrv;

import java.util.TreeMap;

/** MIME types of served files, by file extension. */
public class MimeTab {
	/**
	 * Keys compare without regard to case, so "PNG" and "png" find the same entry.
	 */
	private static final TreeMap<String, String> TYPES = new TreeMap<>(String::compareToIgnoreCase);

	static {
		TYPES.put("html", "text/html");
		TYPES.put("htm", "text/html");
		TYPES.put("css", "text/css");
		TYPES.put("js", "text/javascript");
		TYPES.put("json", "application/json");
		TYPES.put("map", "application/json");
		TYPES.put("txt", "text/plain");
		TYPES.put("csv", "text/csv");
		TYPES.put("xml", "application/xml");
		TYPES.put("png", "image/png");
		TYPES.put("jpg", "image/jpeg");
		TYPES.put("jpeg", "image/jpeg");
		TYPES.put("gif", "image/gif");
		TYPES.put("svg", "image/svg+xml");
		TYPES.put("webp", "image/webp");
		TYPES.put("ico", "image/vnd.microsoft.icon");
		TYPES.put("woff", "font/woff");
		TYPES.put("woff2", "font/woff2");
		TYPES.put("ttf", "font/ttf");
		TYPES.put("otf", "font/otf");
		TYPES.put("eot", "application/vnd.ms-fontobject");
		TYPES.put("pdf", "application/pdf");
		TYPES.put("zip", "application/zip");
		TYPES.put("mp3", "audio/mpeg");
		TYPES.put("mp4", "video/mp4");
	}

	/** Returns the MIME type for the path's extension, application/x-octet-stream when unknown. */
	public static String getMime(String path) {
		int dot = path.lastIndexOf('.');
		// Only a dot in the last path segment counts: "/a.b/file" has a '/' after its dot and so
		// has no extension, and "x.tar.gz" looks up "gz", which is not listed.
		String type = dot < 0 || path.indexOf('/', dot) >= 0 ? null : TYPES.get(path.substring(dot + 1));
		return type == null ? "application/x-octet-stream" : type;
	}
}
