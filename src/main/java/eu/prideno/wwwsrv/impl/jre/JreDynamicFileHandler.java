/*
 * Resolves a web context's public, private and compiled resources to classpath paths built from a
 * base package path plus a fixed folder name. It loads them through JreDebuggableStaticFile, so
 * design mode can serve them from srcDebugDir. Requests named compiled-<name>.<ext> get one
 * gzip-compressed bundle: every file listed under the compile folder for that name, concatenated
 * with a header before each, compressed once and then held in compiledResources. Missing public
 * files raise a 404 ErrorResult, and missing private or compiled ones raise a plain
 * RuntimeException, except source maps, which yield null.
 */
package eu.prideno.wwwsrv.impl.jre;

import eu.prideno.common.files.StreamUtils;
import eu.prideno.common.logging.Log;
import eu.prideno.common.utils.StringUtils;
import eu.prideno.wwwsrv.BaseDynamicFileHandler;
import eu.prideno.wwwsrv.ErrorResult;
import eu.prideno.wwwsrv.ReadyInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;
import java.util.zip.GZIPOutputStream;

public class JreDynamicFileHandler extends BaseDynamicFileHandler
{

    /**
     * Prefix for pub and compile resources, prepended directly to the folder name with no
     * separator added.
     */
    String basePublicPackagePath;

    /**
     * Prefix for src resources; the three-argument constructor sets it equal to the public prefix.
     */
    String baseSrcPackagePath;

    String srcPath = "src";

    String compiledPath = "compile";

    String pubPath = "pub";

    File srcDebugDir;

    public JreDynamicFileHandler(File srcDebugDir, String basePackagePath, String httpContext)
    {
        super(httpContext);
        this.basePublicPackagePath = basePackagePath;
        this.baseSrcPackagePath = basePackagePath;
        this.srcDebugDir = srcDebugDir;
    }

    public JreDynamicFileHandler(File srcDebugDir, String basePublicPackagePath, String baseSrcPackagePath, String httpContext)
    {
        super(httpContext);
        this.basePublicPackagePath = basePublicPackagePath;
        this.baseSrcPackagePath = baseSrcPackagePath;
        this.srcDebugDir = srcDebugDir;
    }

    @Override
    public InputStream getPubStream(String innerPath)
    {
        innerPath = StringUtils.ensureStartsWith(innerPath, "/");
        String path = basePublicPackagePath + pubPath + innerPath;

        InputStream is = JreDebuggableStaticFile.openFileStream(srcDebugDir,
                path);
        // Only public resources turn a miss into a 404 result for the client.
        if (is == null) throw new ErrorResult(404, "Public resource '" + pubPath + innerPath + "' not found.");
        return is;
    }

    @Override
    public InputStream getSrcStream(String innerPath)
    {
        innerPath = StringUtils.ensureStartsWith(innerPath, "/");
        String path = baseSrcPackagePath + srcPath + innerPath;
        InputStream is = JreDebuggableStaticFile.openFileStream(srcDebugDir, path);
        if (is == null) throw new RuntimeException("Private resource '"
                + srcPath + innerPath + "' not found.");
        return is;
    }

    @Override
    public InputStream getCompiledStream(String innerPath)
    {
        String prefix = "compiled-";
        if (innerPath.startsWith(prefix))
        {
            // Keeps the text between the prefix and the first dot: "compiled-app.min.js" gives
            // "app".
            String resource = innerPath.substring(prefix.length()).split("\\.", 2)[0];
            // The stored bytes are wrapped in a new stream on every call; on a miss,
            // getCompiledFile builds the bundle.
            return getCompiledResource(readyStream(compiledResources.get(resource)),
                    () -> getCompiledFile(resource));
        }
        innerPath = StringUtils.ensureStartsWith(innerPath, "/");
        String path = basePublicPackagePath + compiledPath + innerPath;

        InputStream is = JreDebuggableStaticFile.openFileStream(srcDebugDir, path);
        if (is == null)
        {
            // Missing source maps are tolerated and logged, returning null instead of failing the
            // request.
            if (innerPath.endsWith(".map"))
            {
                Log.info("Requested map file \"" + innerPath + "\" not found.");
                return null;
            }
            else throw new RuntimeException("Private resource '"
                    + compiledPath + innerPath + "' not found.");
        }
        return is;
    }

    @Override
    public List<String> compileList(String resource)
    {
        ArrayList<String> list = new ArrayList<>();
        resource = StringUtils.ensureStartsWith(resource, "/");
        String path = basePublicPackagePath + compiledPath + resource;

        // Its boolean result is ignored; the list is filled either from the disk scan or from the
        // packaged .list file.
        JreDebuggableStaticFile.listFiles(srcDebugDir, list, path);

        return list;

    }

    public String getBasePublicPackagePath()
    {
        return basePublicPackagePath;
    }

    public String getBaseSrcPackagePath()
    {
        return baseSrcPackagePath;
    }

    public String getSrcPath()
    {
        return srcPath;
    }

    public String getPubPath()
    {
        return pubPath;
    }

    /**
     * Bundle generation runs inside the cs lock, so only one build runs at a time; whatever the
     * supplier gives is returned, including null when the build fails.
     */
    private InputStream getCompiledResource(ReadyInputStream cached, Supplier<ReadyInputStream> supplier)
    {
        if (cached == null)
        {
            synchronized (cs)
            {
                if (cached == null)
                {
                    cached = supplier.get();
                }
                return cached;
            }
        }
        else
        {
            return cached;
        }
    }

    final Object cs = new Object();

    /**
     * Gzip bytes of each built bundle, keyed by resource name without regard to case; entries are
     * kept for the handler's lifetime, so design-time edits to bundled files do not change an
     * already built bundle.
     */
    Map<String, byte[]> compiledResources = Collections.synchronizedMap(new TreeMap<>(String::compareToIgnoreCase));

    private ReadyInputStream getCompiledFile(String resource)
    {
        Log.info("Generating compiled \"" + resource + "\" resources file");
        StringBuilder sb = new StringBuilder();
        // Each file is read back through getCompiledStream as resource + "/" + name, in listing
        // order.
        List<String> list = compileList(resource);
        String lastFileName = "";
        try
        {
            for (String fileName : list)
            {
                lastFileName = fileName;
                // A header comment naming each file marks where its section starts within the
                // bundle.
                sb.append("\n/* --- ").append(fileName).append(" --- */\n\n")
                        .append(StreamUtils.readToStringUpTo(getCompiledStream(resource + "/" + fileName), Integer.MAX_VALUE))
                        .append("\n");
            }
        }
        catch (IOException ex)
        {
            // On a read failure nothing is stored and null is returned, so the next request tries
            // again.
            Log.error("Could not pack resource file " + lastFileName, ex);
            return null;
        }
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
                GZIPOutputStream gos = new GZIPOutputStream(baos))
        {
            gos.write(sb.toString().getBytes(StandardCharsets.UTF_8));
            // Closing the gzip stream before toByteArray flushes the remaining deflate data and
            // writes the GZIP trailer; without it the stored bytes would be incomplete.
            gos.close();
            baos.flush();
            byte[] data = baos.toByteArray();
            compiledResources.put(resource, data);
            return readyStream(data);

        }
        catch (Exception ex)
        {
            Log.error("Could not compress \"" + resource + "\" resources", ex);
            return null;
        }
    }

    private static ReadyInputStream readyStream(byte[] data)
    {
        if (data == null) return null;
        // Wraps the stored bytes with their exact length and the "gzip" label; null input gives
        // null, so a missing entry reads as a cache miss.
        return new ReadyInputStream(new ByteArrayInputStream(data), data.length, "gzip");
    }

    @Override
    public String toString()
    {
        return "Dynamic handler for " + httpContext;
    }

}
