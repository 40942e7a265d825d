package eu.prideno.wwwsrv;

import java.io.IOException;

public interface Server extends AutoCloseable
{
	/** Starts the HTTP server.
	 * @throws IOException 
	 */
	void start() throws IOException;

  void stop() throws IOException;

  /**
   * Registers the handler for requests under the given context path.
   */
  void createContext(String context, GenericHandler handler);

}
