package eu.prideno.wwwsrv;

import java.io.InputStream;
import java.util.List;

/**
 * Supplies documents as streams by file name: src files through getSrcStream, public files through
 * getPubStream.
 */
public interface DocumentStreamProvider 
{
    public InputStream getSrcStream(String fileName);
    public InputStream getPubStream(String fileName);
    public List<String> compileList(String path);

    /**
     * @param context The server context
     * @return A compatible DSP
     */
    public DocumentStreamProvider getCompatibleStreamProvider(String context);
}
