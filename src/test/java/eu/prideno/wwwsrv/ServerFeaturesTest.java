/*
 * Runs one JRE-based web server on a free port for all tests and talks to it over raw sockets or
 * the JDK HTTP and WebSocket clients. The server routes three annotated handler classes under the
 * "~/api/" action context. A request filter that runs before routing rejects or drops paths by
 * their suffix. A static quality-of-service queue is used both by the qos action and by direct
 * tryEnter calls, and its state carries across test methods. For that reason each test uses its
 * own keys.
 */
package eu.prideno.wwwsrv;

import static org.junit.jupiter.api.Assertions.*;

import eu.prideno.wwwsrv.LocalQualityOfServiceQueue.QOSDenialException;
import eu.prideno.wwwsrv.annotations.*;
import eu.prideno.wwwsrv.impl.jre.JreWebServer;
import java.io.*;
import java.net.*;
import java.net.http.*;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.*;
import org.junit.jupiter.api.*;

class ServerFeaturesTest {
	static final String TOKEN = "0123456789abcdefXY";
	static final LocalQualityOfServiceQueue QOS = new LocalQualityOfServiceQueue(60000, 2, 100, 1);
	static int port;

	@Route("tok")
	public static class TokenApi extends TokenAuthenticatedAPI {
		protected boolean isEnabled() { return true; }
		protected String getToken() { return TOKEN; }
		@Action public void hello() throws IOException { sendResponse(200, "OK", "text/plain", "hello"); }
	}

	@Route("x")
	public static class Api extends BaseCodeHandler {
		@Action public void echo() throws Exception {
			// The action upgrades its own request; closing the conversation ends the socket only
			// after the client's last message has been read.
			try (WebSocketConversation ws = switchToWebSocket()) {
				ws.send("h\u00e9llo");
				ws.send("echo " + ws.recvString() + ws.recvString());
				ws.recvString(); // the client's last word: a socket closed right behind a frame can trip the JDK client
			}
		}

		@Action public void qos() throws Exception {
			// the answer goes out once the lock is released: the exchange closes the socket as it sends
			sendResponse(200, "OK", "text/plain", QOS.execute(getUrlParam("k"), false, () -> "in"));
		}
	}

	@Route("")
	public static class Root extends BaseCodeHandler {
		@Action("/") public void root() throws IOException { sendResponse(200, "OK", "text/plain", "root"); }
	}

	static class Server extends JreWebServer {
		protected void defineRoutes(AddContext add) { add.add(new ActionHandler("~/api/")); }
		protected void listClasses(HandlerClassRepository rep) { rep.add(TokenApi.class); rep.add(Api.class); rep.add(Root.class); }
		protected ErrorHandlerIntf defineErrorHandler() {
			return new ErrorHandlerIntf() {
				// Errors go out as the status code and reason phrase, which is why refusals show
				// as "403 Valid API access token required" or "503" in the raw status line.
				public void handle(BaseHttpExchange he, Exception ex, int code, String msg) throws IOException { he.sendResponse(code, msg); }
				public void setServer(BaseWebServer s) {}
			};
		}
	}

	@BeforeAll
	static void start() throws IOException {
		try (ServerSocket ss = new ServerSocket(0)) { port = ss.getLocalPort(); }
		Server s = new Server();
		// Paths ending in /deny get a 429 with the given reason, paths ending in /drop have their
		// connection closed with no answer, and all others pass on to routing.
		s.setRequestFilter((req, c) -> {
			String p = req.getRequestURI().getPath();
			if (p.endsWith("/deny")) c.rejectWithStatus(429, "Slow down");
			else if (p.endsWith("/drop")) c.disconnect();
			else c.accept();
		});
		s.startHttp(port);
	}

	static String get(String path, String... headers) throws IOException {
		try (Socket s = new Socket("127.0.0.1", port)) {
			// Each extra header string must already end in CRLF; the final CRLF closes the header
			// block.
			s.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: x\r\n" + String.join("", headers) + "\r\n").getBytes());
			// Reads until the server closes, so the result holds the status line, headers and
			// body; an empty string means the connection closed with no response.
			return new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	void requestFilterAcceptsRejectsAndDisconnects() throws IOException {
		assertTrue(get("/api/x/qos?k=f").startsWith("HTTP/1.1 200"));
		assertTrue(get("/api/deny").startsWith("HTTP/1.1 429 Slow down\r\n"));
		// The dropped connection yields no bytes at all.
		assertEquals("", get("/api/drop"));
		assertTrue(get("/api").endsWith("\r\n\r\nroot")); // the context path itself, without its slash
	}

	@Test
	void tokenFromQueryOrHeaderElse403() throws IOException {
		// The token is accepted either as the token query parameter or as the Access-Token header;
		// a wrong or missing token gives 403.
		assertTrue(get("/api/tok/hello?token=" + TOKEN).endsWith("\r\n\r\nhello"));
		assertTrue(get("/api/tok/hello", "Access-Token: " + TOKEN + "\r\n").endsWith("\r\n\r\nhello"));
		// a repeated header line keeps the first value under its name
		assertTrue(get("/api/tok/hello", "Access-Token: " + TOKEN + "\r\n", "Access-Token: wrong\r\n").endsWith("\r\n\r\nhello"));
		assertTrue(get("/api/tok/hello?token=wrong").startsWith("HTTP/1.1 403 Valid API access token required"));
		assertTrue(get("/api/tok/hello").startsWith("HTTP/1.1 403"));
	}

	@Test
	void webSocketEchoesText() throws Exception {
		CompletableFuture<String> got = new CompletableFuture<>();
		HttpClient.newHttpClient().newWebSocketBuilder()
				.buildAsync(URI.create("ws://127.0.0.1:" + port + "/api/x/echo"), new WebSocket.Listener() {
					public CompletionStage<?> onText(WebSocket w, CharSequence data, boolean last) {
						String text = data.toString();
						if (text.startsWith("echo")) {
							got.complete(text);
							// "bye" is the message the server's third recvString waits for before
							// it closes.
							w.sendText("bye", true);
						} else w.sendText("", true).thenCompose(x -> x.sendText(text, true)); // an empty message first
						// Asks for the next message; without this request the listener receives no
						// more.
						w.request(1);
						return null;
					}
				}).get(5, TimeUnit.SECONDS);
		assertEquals("echo h\u00e9llo", got.get(5, TimeUnit.SECONDS));
	}

	@Test
	void qosRefusesPastRetriesAndSimultaneousCap() throws Exception {
		// Within the queue's window the third call for the same key is refused with 503, while a
		// new key still passes.
		assertTrue(get("/api/x/qos?k=a").startsWith("HTTP/1.1 200"));
		assertTrue(get("/api/x/qos?k=a").startsWith("HTTP/1.1 200"));
		assertTrue(get("/api/x/qos?k=a").startsWith("HTTP/1.1 503"));
		assertTrue(get("/api/x/qos?k=b").startsWith("HTTP/1.1 200"));
		// For key a, tryEnter with true still returns a lock, but a second entry while that lock
		// is held is refused.
		try (LocalQualityOfServiceQueue.EntryLock past = QOS.tryEnter("a", true)) {
			// past the time cap, but it still counts as running
			assertThrows(QOSDenialException.class, () -> QOS.tryEnter("a", true));
		}

		LocalQualityOfServiceQueue.EntryLock held = QOS.tryEnter("s", false);
		// While s is held, a simultaneous second entry is refused with code 503.
		assertEquals(503, assertThrows(QOSDenialException.class, () -> QOS.tryEnter("s", false)).getCode());
		held.close();

		try (LocalQualityOfServiceQueue.EntryLock running = QOS.tryEnter("e", false)) {
			// 150 other keys enter and leave while e is held, yet e is still refused a second
			// entry.
			for (int i = 0; i < 150; i++) QOS.tryEnter("e" + i, false).close(); // past maxEntries: the oldest go, not a running one
			assertThrows(QOSDenialException.class, () -> QOS.tryEnter("e", false));
		}
		// Once its lock is closed, s runs again and execute returns the callable's result.
		assertEquals("done", QOS.execute("s", false, () -> "done"));
	}
}
