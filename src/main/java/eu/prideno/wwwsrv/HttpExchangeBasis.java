/*
 * Read-only request details: the method, protocol, both socket addresses, headers and URI.
 */
package eu.prideno.wwwsrv;

import java.net.InetSocketAddress;
import java.net.URI;

public interface HttpExchangeBasis {
	public String getMethod();
	public String getProtocol();
	public InetSocketAddress getRemoteAddress();
	public InetSocketAddress getLocalAddress();
	public Headers getRequestHeaders();
	public URI getRequestURI();
}
