/*
 * Supplies error-page resources straight from the classpath under basePackagePath + "errors", with
 * public requests routed to that same folder and private ones to "src". Only compileList goes
 * through JreDebuggableStaticFile, using the "src" directory relative to the working directory as
 * its design-mode source.
 */
package eu.prideno.wwwsrv.impl.jre;

import eu.prideno.common.utils.StringUtils;
import eu.prideno.wwwsrv.BaseErrorHandler;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class JreErrorHandler extends BaseErrorHandler
{

    String basePackagePath;

    String srcPath = "src";

    String compiledPath = "compile";

    String errPath = "errors";

    private final File srcDebugDir = new File("src");

    public JreErrorHandler(String basePackagePath)
    {
        this.basePackagePath = basePackagePath;
    }

    @Override
    protected InputStream getErrStream(String innerPath)
    {
        innerPath = StringUtils.ensureStartsWith(innerPath, "/");
        // Unlike the dynamic handler, a missing resource comes back as null rather than an
        // exception, and no in-memory cache is used.
        return getClass()
                .getResourceAsStream(basePackagePath + errPath + innerPath);
    }

    @Override
    public InputStream getSrcStream(String innerPath)
    {
        innerPath = StringUtils.ensureStartsWith(innerPath, "/");
        return getClass()
                .getResourceAsStream(basePackagePath + srcPath + innerPath);
    }

    @Override
    public InputStream getPubStream(String innerPath)
    {
        return getErrStream(innerPath);
    }

    @Override
    public List<String> compileList(String resource)
    {
        ArrayList<String> list = new ArrayList<>();
        resource = StringUtils.ensureStartsWith(resource, "/");
        String path = basePackagePath + compiledPath + resource;
        JreDebuggableStaticFile.listFiles(srcDebugDir, list, path);
        return list;
    }
}
