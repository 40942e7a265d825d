/*
 * Starts a JSON API server over TLS in a child JVM and calls it with an HTTPS client that trusts
 * only a freshly generated key. The test generates a PKCS12 key pair with keytool and picks a free
 * port. It launches main in a new java process, passing the keystore as system properties. It then
 * polls the port until it accepts, sends one request, and checks the body and the negotiated
 * protocol. The child is destroyed in finally, so a failed assertion does not leave it running.
 */
package eu.prideno.wwwsrv;

import static org.junit.jupiter.api.Assertions.*;

import eu.prideno.common.net.SSLContext;
import eu.prideno.wwwsrv.impl.json.BasicJsonApiServer;
import java.io.*;
import java.net.*;
import java.net.http.*;
import java.security.KeyStore;
import javax.net.ssl.TrustManagerFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HttpsStartTest {
	// the server runs in its own JVM: the key comes from the javax.net.ssl.keyStore properties given at its start
	public static void main(String[] args) throws Exception {
		// The method returns a plain string, which the JSON response carries in quotes.
		BasicJsonApiServer s = new BasicJsonApiServer();
		s.addMethod("hello", () -> "secure");
		s.startHttps(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), SSLContext.getDefault());
		// Blocks until standard input yields a byte or ends; exit then stops the JVM even though
		// server threads are still running.
		System.in.read();
		System.exit(0);
	}

	@Test
	void servesOverTls(@TempDir File dir) throws Exception {
		String ks = new File(dir, "ks.p12").getPath(), bin = System.getProperty("java.home") + "/bin/";
		assertEquals(0, new ProcessBuilder(bin + "keytool", "-genkeypair", "-keyalg", "RSA", "-alias", "srv", "-dname", "CN=127.0.0.1",
				"-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", ks, "-storepass", "secret1").start().waitFor());
		int port;
		// Binding port 0 gets a free port from the OS; the socket closes at once so the child can
		// bind that port.
		try (ServerSocket ss = new ServerSocket(0)) { port = ss.getLocalPort(); }
		Process p = new ProcessBuilder(bin + "java", "-Djavax.net.ssl.keyStore=" + ks, "-Djavax.net.ssl.keyStorePassword=secret1",
				"-cp", System.getProperty("java.class.path"), HttpsStartTest.class.getName(), "" + port)
				.redirectErrorStream(true).redirectOutput(new File(dir, "log")).start();
		try {
			for (int i = 0; ; i++) {
				// Retries about a hundred times at 200 ms, roughly 20 seconds, then rethrows the
				// last connect failure.
				try (Socket s = new Socket("127.0.0.1", port)) { break; } catch (IOException ex) { if (i > 100) throw ex; Thread.sleep(200); }
			}
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
			// The trust store is the server's own keystore, so only its self-signed certificate is
			// accepted.
			tmf.init(KeyStore.getInstance(new File(ks), "secret1".toCharArray()));
			javax.net.ssl.SSLContext trusting = javax.net.ssl.SSLContext.getInstance("TLS");
			trusting.init(null, tmf.getTrustManagers(), null);
			HttpClient c = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).sslContext(trusting).build();
			HttpResponse<String> r = c.send(HttpRequest.newBuilder(URI.create("https://127.0.0.1:" + port + "/hello")).build(),
					HttpResponse.BodyHandlers.ofString());
			assertEquals("\"secure\"", r.body());
			assertEquals("TLSv1.3", r.sslSession().get().getProtocol());
		} finally {
			p.destroy();
		}
	}
}
