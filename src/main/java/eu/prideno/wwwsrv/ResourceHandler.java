package eu.prideno.wwwsrv;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.function.Function;

/** Obsługiwacz zasobów.
 */
public abstract class ResourceHandler implements GenericHandler
{
  public ResourceHandler(String httpContext)
  {
    this.httpContext = httpContext;
  }
  
  protected BaseWebServer webServer;
  protected String httpContext;
  protected PathMap compatiblePathMap;
  
  @SuppressWarnings("unused")
  @Override
  public String getHttpContext()
  {
    return httpContext;
  }

  @SuppressWarnings("unused")
  @Override
  public void setServer(BaseWebServer server)
  {
    webServer = server;
    // Replaces "~/" with the server's address base, so the server must be set before the context
    // is read.
    httpContext = httpContext.replace("~/", webServer.getAddrBase());
  }

  @SuppressWarnings("unused")
  @Override
  public void handle(BaseHttpExchange he) throws IOException
  {
  }

  @Override
  public void setCompatibleContexts(PathMap handlerPathMap)
  {
    this.compatiblePathMap = handlerPathMap;
  }

  /** Dictionary of resources sizes */
  final HashMap<String, Long> sizes = new HashMap<>();
  
  /** Returns the size of resource in specified stream or file. */
  protected long getResourceSize(InputStream stream, String path, Function<String, InputStream> getFileAction) throws IOException
  {
    // If stream is a ready input stream, we can use this size directly.
    if (stream instanceof ReadyInputStream)
    {
      return ((ReadyInputStream)stream).getLength(); 
    }

    // If not, it could be quite slow to read the whole file, but we shall do this just one time per file.
    Long l;
    // Only the map access is locked, so files are counted outside the lock. Two threads may count
    // the same file at once; both store the same size.
    synchronized(sizes)
    {
      l = sizes.get(path);
    }
    if (l == null)
    {
      try (InputStream is = getFileAction.apply(path))
      {
        byte[] dummyArray = new byte[1024];
        long s = 0;
        int r = 1;
        // Counts the bytes by reading the stream to its end, stopping when read returns 0 or -1.
        do
        {
          r = is.read(dummyArray, 0, 1024);
          if (r > 0) s += r;
        }
        while (r > 0);
        l = s;
        synchronized (sizes)
        {
          sizes.put(path, l);
        }
      }
    }
    return l;
  }
}
