/*
 * Starts the WinConnectorStandIn stub on a free local port in a background thread and drives it
 * through WinConnectorApiClient. It first waits until a "ping" call can connect, then checks that
 * an "echo" call returns the request object field by field. Last, it checks that an unknown
 * command comes back as a WinConnectorApiError carrying the server's exception name, message and
 * stack trace.
 */
package eu.prideno.csharpapi;

import static org.junit.jupiter.api.Assertions.*;

import eu.prideno.csharpapi.stub.WinConnectorStandIn;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.util.List;
import org.junit.jupiter.api.Test;

class WinConnectorApiClientTest {

	/**
	 * Used as both the echo request and the reply type, so each field can be compared after the
	 * round trip, including non-ASCII text and a list entry holding a space.
	 */
	static class Answer {
		String name;
		int count;
		List<String> tags;
	}

	@Test
	void callsTheService() throws Exception {
		int port;
		// Binding port 0 makes the system pick a free port; the socket is closed at once so the
		// stub can bind that port itself.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Thread server = new Thread(() -> {
			try {
				// Exceptions from the stub are dropped here, so a stub that fails to start only
				// shows up as the connect loop below running out.
				WinConnectorStandIn.main(new String[] {"" + port});
			} catch (Exception ex) {
			}
		});
		// A daemon thread does not keep the JVM alive once the tests end.
		server.setDaemon(true);
		server.start();

		WinConnectorApiClient client = new WinConnectorApiClient(port);
		// Up to 51 attempts (i from 0 to 50), 100 ms apart, so about 5 s pass before the last
		// ConnectException is rethrown; any other exception ends the test at once.
		for (int i = 0;; i++) {
			try {
				client.call("ping");
				break;
			} catch (ConnectException ex) {
				if (i == 50)
					throw ex;
				Thread.sleep(100);
			}
		}

		Answer request = new Answer();
		request.name = "zażółć gęślą";
		request.count = 3;
		request.tags = List.of("a", "b c");
		Answer answer = client.call("echo", request, Answer.class);
		assertEquals(request.name, answer.name);
		assertEquals(3, answer.count);
		assertEquals(request.tags, answer.tags);

		// 1 << 20 gives a name of 1,048,576 characters, so the error path is taken with a large
		// request body.
		request.name = "x".repeat(1 << 20);
		WinConnectorApiError e = assertThrows(WinConnectorApiError.class, () -> client.call("reboot", request));
		assertEquals("java.lang.UnsupportedOperationException", e.getExceptionName());
		assertEquals("Unknown command: reboot", e.getExceptionText());
		// The trace is the server's own, in the "\n\tat" line form of a Java stack trace, naming
		// the stub class.
		assertTrue(e.getExceptionStackTrace().contains("\n\tat eu.prideno.csharpapi.stub.WinConnectorStandIn"));
	}
}
