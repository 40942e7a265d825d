package eu.prideno.common.net;

import javax.net.ssl.SSLServerSocket;

// TLS settings applied to a server socket; the key comes from the standard javax.net.ssl.keyStore properties
public class SSLContext {

	private final String[] protocols;

	private SSLContext(String... protocols) {
		this.protocols = protocols;
	}

	public static SSLContext getDefault() {
		// Enables TLS 1.3 and TLS 1.2 only.
		return new SSLContext("TLSv1.3", "TLSv1.2");
	}

	/**
	 * Only the protocols are set here; cipher suites and client authentication keep the socket's
	 * defaults.
	 */
	public static void configure(SSLServerSocket socket, SSLContext context) {
		socket.setEnabledProtocols(context.protocols);
	}
}
