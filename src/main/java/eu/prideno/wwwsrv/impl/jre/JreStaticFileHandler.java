/*
 * Serves static files from a subfolder of a package resource root. Each path is built as root plus
 * subfolder plus requested inner path, and any path with a ".." segment is refused.
 */
package eu.prideno.wwwsrv.impl.jre;

import eu.prideno.wwwsrv.BaseStaticFileHandler;

import java.io.File;
import java.io.InputStream;

public class JreStaticFileHandler extends BaseStaticFileHandler
{
	private final String basePackagePath;
	private String packagePath;
	// Debug path
	private final java.io.File srcDebugDir = new java.io.File("src");

	public JreStaticFileHandler(String basePackagePath, String packagePath, String httpContext)
	{
		// Defaults to a one-day cache lifetime, not immutable.
		this(basePackagePath, packagePath, httpContext, 1 * 24 * 60 * 60, false);
	}

	public JreStaticFileHandler(String basePackagePath, String packagePath, String httpContext, int maxAgeSeconds, boolean immutable)
	{
		super(httpContext, maxAgeSeconds, immutable);
		this.basePackagePath = basePackagePath;
		this.packagePath = packagePath;
	}

	@Override
	protected InputStream getStream(String innerPath)
	{
		if (innerPath != null && hasParentSegment(innerPath))
			return null;
		final String path = basePackagePath + packagePath + innerPath;
		return JreDebuggableStaticFile.openFileStream(srcDebugDir, path);
	}

	/**
	 * Splits on both slash kinds and trims, so "img/../x" and "img\ ..\x" are rejected while a
	 * name like "a..b" passes.
	 */
	private static boolean hasParentSegment(String innerPath)
	{
		for (String segment : innerPath.split("[/\\\\]"))
			if (segment.trim().equals(".."))
				return true;
		return false;
	}

}
