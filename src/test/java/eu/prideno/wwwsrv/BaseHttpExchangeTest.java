/*
 * Starts one JrePreparedWebServer on a free loopback port for all tests, with three handler
 * classes mounted under the "action" scope, so routes take the form /action/<route>/<action>.
 * Requests go through an HTTP/1.1 HttpClient, or through raw sockets where exact bytes matter. The
 * tests cover path parameters, JSON calls and errors, session cookies and session rules,
 * url-encoded and multipart forms, request bodies, static files with byte ranges, and downloads.
 * byteRangeRules tests ByteRangeRequest directly, without the server.
 */
package eu.prideno.wwwsrv;

import static org.junit.jupiter.api.Assertions.*;

import eu.prideno.wwwsrv.annotations.*;
import eu.prideno.wwwsrv.impl.jre.JrePreparedWebServer;
import eu.prideno.wwwsrv.sessions.BaseSession;
import java.io.*;
import java.net.*;
import java.net.http.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import org.junit.jupiter.api.*;

class BaseHttpExchangeTest {
	static int port;
	static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

	/**
	 * Serves as the JSON body of sum and as the form object in fileForm.
	 */
	public static class Sum { public int a, b; }

	@Route("t")
	public static class Api extends BaseCodeHandler {
		/**
		 * Path segments are converted to the parameter types in order; the test sends 9000000000,
		 * which is beyond int range, for the long, and s arrives decoded from "%20".
		 */
		@Action("echo/{i}/{l}/{s}")
		public void echo(int i, long l, String s) throws IOException {
			sendResponse(200, "OK", "text/plain", (i + 1) + "," + (l + 1) + "," + s);
		}

		@JsonApiCall @JsonErrors @FlatTimeout(300)
		public Sum sum(Sum in) {
			if (in.a < 0) throw new ErrorResult(409, "Negative");
			in.a += in.b;
			return in;
		}

		@Action
		public void login() throws IOException {
			// Registers a new session and sets two cookies: the session cookie and "lang".
			BaseSession s = new BaseSession();
			s.register();
			sendSessionCookie(s.getId());
			sendCookie("lang", "en");
			sendResponse(200, "OK", "text/plain", s.getId());
		}

		@Action
		public void urlForm() throws IOException {
			// The url-encoded body is decoded, so "1+2" becomes "1 2" and "%26" becomes "&".
			Map<String, String> f = readInputForm();
			sendResponse(200, "OK", "text/plain", f.get("a") + "|" + f.get("b"));
		}

		@Action
		public void fileForm() throws IOException {
			// Field "a" fills Sum through getFormObject; the attachment keeps the client's file
			// name and stores its content in a file.
			Form f = getForm();
			FormAttachmentFile file = f.getFile("f");
			sendResponse(200, "OK", "text/plain", getFormObject(Sum.class).a + "|" + file.getFormFileName() + "|"
					+ Files.readString(file.getFile().toPath()));
		}

		@Action
		public void multipart() throws IOException {
			// Text fields come back as strings and file fields as byte arrays, hence the cast.
			Map<String, Object> m = readInputMultipartForm();
			sendResponse(200, "OK", "text/plain", m.get("a") + "|" + new String((byte[]) m.get("f"), StandardCharsets.UTF_8));
		}

		@Action
		public void body() throws IOException {
			sendResponse(200, "OK", "text/plain", readRequestBodyAsString().toUpperCase());
		}

		@Action
		public void download() throws IOException {
			// serveFile sends the file as an attachment whose name starts with "dload".
			File file = File.createTempFile("dload", ".bin");
			file.deleteOnExit();
			Files.writeString(file.toPath(), "payload");
			serveFile(file);
		}
	}

	/**
	 * Without a session, these actions answer 403.
	 */
	@Route("p") @SessionRequired(BaseSession.class)
	public static class Private extends BaseCodeHandler {
		@Action
		public void who() throws IOException {
			sendResponse(200, "OK", "text/plain", getSession().getId());
		}

		@Action
		public void logout() {
			forgetSession();
		}
	}

	/**
	 * Without a session, the answer is a 302 to "/login.gx", with "~" resolved to the site root.
	 */
	@Route("r") @RedirectWhenNoSession("~/login.gx")
	public static class Redirecting extends BaseCodeHandler {
		@Action
		public void go() {
		}
	}

	static class Server extends JrePreparedWebServer {
		Server() {
			super("/core/www/");
		}

		@Override
		protected void listClasses(HandlerClassRepository rep) {
			// The scope is set before the classes are added, so all three are mounted under
			// /action.
			rep.setCurrentScope("action");
			rep.add(Api.class);
			rep.add(Private.class);
			rep.add(Redirecting.class);
		}
	}

	@BeforeAll
	static void start() throws IOException {
		try (ServerSocket ss = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
			port = ss.getLocalPort();
		}
		// The server is never stopped; it serves every test in the class.
		new Server().startHttp(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
	}

	/**
	 * A null body sends no body at all; headers are name/value pairs, so their count must be even.
	 */
	static HttpResponse<String> send(String path, String method, String body, String... headers) throws Exception {
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		if (headers.length > 0) b.headers(headers);
		return CLIENT.send(b.build(), HttpResponse.BodyHandlers.ofString());
	}

	static HttpResponse<String> get(String path, String... headers) throws Exception {
		return send(path, "GET", null, headers);
	}

	@Test
	void routesWithParametersAndUnknownRoute() throws Exception {
		// 41 + 1 = 42, 9000000000 + 1 = 9000000001, and "x%20y" becomes "x y".
		HttpResponse<String> r = get("/action/t/echo/41/9000000000/x%20y");
		assertEquals(200, r.statusCode());
		assertEquals("42,9000000001,x y", r.body());
		assertEquals(404, get("/action/t/nothing").statusCode());
		// A missing path segment answers 404, the same as an unknown action.
		assertEquals(404, get("/action/t/echo/1/2").statusCode());
	}

	@Test
	void jsonCallAnswersJsonAndJsonErrorsAfterFlatTimeout() throws Exception {
		HttpResponse<String> r = send("/action/t/sum", "POST", "{\"a\":2,\"b\":3}");
		assertEquals(200, r.statusCode());
		assertEquals("application/json", r.headers().firstValue("Content-Type").orElse(""));
		assertTrue(r.body().replaceAll("\\s", "").contains("\"a\":5"), r.body());

		long start = System.currentTimeMillis();
		r = send("/action/t/sum", "POST", "{\"a\":-1}");
		// The measured time includes the 300 ms flat timeout on the error path.
		assertTrue(System.currentTimeMillis() - start >= 300);
		assertEquals(409, r.statusCode());
		assertTrue(r.body().replaceAll("\\s", "").contains("\"code\":409"), r.body());
	}

	@Test
	void sessionCookieIsFoundRequiredAndForgotten() throws Exception {
		assertEquals(403, get("/action/p/who").statusCode());
		HttpResponse<String> r = get("/action/r/go");
		assertEquals(302, r.statusCode());
		assertEquals("/login.gx", r.headers().firstValue("Location").orElse(""));

		r = get("/action/t/login");
		// The session cookie comes first and lang second, which the get(1) below depends on.
		assertEquals(2, r.headers().allValues("Set-Cookie").size());
		String id = r.body();
		// The session cookie's name includes the server port.
		String cookie = "session_id_" + port + "=" + id;
		assertTrue(r.headers().allValues("Set-Cookie").contains(cookie + "; Path=/"));
		assertTrue(HttpCookie.parse(r.headers().allValues("Set-Cookie").get(1)).get(0).getMaxAge() > 0); // lang outlives the browser

		// The session is found even with another cookie ahead of it in the header.
		r = get("/action/p/who", "Cookie", "lang=en; " + cookie);
		assertEquals(200, r.statusCode());
		assertEquals(id, r.body());
		assertEquals(200, get("/action/r/go", "Cookie", cookie).statusCode());
		// logout answers 200 without sending anything itself; after it, the session no longer gets
		// through.
		assertEquals(200, get("/action/p/logout", "Cookie", cookie).statusCode());
		assertEquals(403, get("/action/p/who", "Cookie", cookie).statusCode());
	}

	@Test
	void urlEncodedAndMultipartFormsWithAttachment() throws Exception {
		String[] form = { "Content-Type", "application/x-www-form-urlencoded" };
		assertEquals("1 2|&", send("/action/t/urlForm", "POST", "a=1+2&b=%26", form).body());

		// The file part holds "BIN\r\ndata", so a CRLF inside the content must not end the part;
		// only "\r\n--XX" does.
		String multipart = "--XX\r\nContent-Disposition: form-data; name=\"a\"\r\n\r\n7\r\n"
				+ "--XX\r\nContent-Disposition: form-data; name=\"f\"; filename=\"n.bin\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\nBIN\r\ndata\r\n--XX--\r\n";
		String[] mp = { "Content-Type", "multipart/form-data; boundary=XX" };
		assertEquals("7|n.bin|BIN\r\ndata", send("/action/t/fileForm", "POST", multipart, mp).body());
		assertEquals("7|BIN\r\ndata", send("/action/t/multipart", "POST", multipart, mp).body());
		assertEquals("ABC", send("/action/t/body", "POST", "abc").body());
		// "ł" takes two bytes in UTF-8, so the field has 1101 characters in 1102 bytes, and it
		// comes back intact.
		String text = "\u0142" + "x".repeat(1100); // a long UTF-8 text field
		assertEquals(text + "|BIN\r\ndata", send("/action/t/multipart", "POST", multipart.replace("\r\n7\r\n", "\r\n" + text + "\r\n"), mp).body());
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) { // a second request sent right behind the body
			// Only the 3 bytes given by Content-Length form the body, so the stream ends with
			// "ABC" and not with the GET line behind it; readAllBytes returns once the server
			// closes the connection.
			s.getOutputStream().write("POST /action/t/body HTTP/1.1\r\nContent-Length: 3\r\n\r\nabcGET / HTTP/1.1\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			assertTrue(new String(s.getInputStream().readAllBytes(), StandardCharsets.US_ASCII).endsWith("\r\n\r\nABC"));
		}
	}

	@Test
	void staticFilesWithTypeCacheRangesAndDownloads() throws Exception {
		HttpResponse<String> r = get("/gfx/a.txt");
		assertEquals(200, r.statusCode());
		assertEquals("0123456789", r.body());
		assertEquals("text/plain", r.headers().firstValue("Content-Type").orElse(""));
		// 86400 s is one day.
		assertEquals("public, max-age=86400", r.headers().firstValue("Cache-Control").orElse(""));

		// Range ends are inclusive: 2-4 is three bytes, "234".
		r = get("/gfx/a.txt", "Range", "bytes=2-4");
		assertEquals(206, r.statusCode());
		assertEquals("234", r.body());
		assertEquals("bytes 2-4/10", r.headers().firstValue("Content-Range").orElse(""));
		// A suffix range gives the last three bytes.
		assertEquals("789", get("/gfx/a.txt", "Range", "bytes=-3").body());

		assertEquals(404, get("/gfx/missing.txt").statusCode());
		// A raw socket lets the ".." segment reach the server exactly as written; it answers 404
		// even though the path would resolve to an existing file.
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
			s.getOutputStream().write("GET /gfx/../gfx/a.txt HTTP/1.1\r\nHost: x\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			String answer = new String(s.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
			assertTrue(answer.startsWith("HTTP/1.1 404 "), answer);
		}

		r = get("/action/t/download");
		assertEquals("payload", r.body());
		assertTrue(r.headers().firstValue("Content-Disposition").orElse("").startsWith("attachment; filename=\"dload"));
	}

	@Test
	void byteRangeRules() {
		// With a length of 10, the second range 5-20 is clipped to 5-9, so the reported length is
		// 2 + 5 = 7.
		ByteRangeRequest r = ByteRangeRequest.prepare("GET", 10, "bytes=0-1,5-20", null);
		assertEquals(2, r.getRangeCount());
		assertEquals(9, r.getTo(1));
		assertEquals(7, r.getContentLengthToReport());
		// A suffix longer than the file covers all of it, 0-9.
		assertEquals("bytes 0-9/10", ByteRangeRequest.prepare("GET", 10, "bytes=-30", null).getContentRange());
		// Null is returned for HEAD, for a unit other than bytes, for a start past the end (12 of
		// 10), and for ranges out of ascending order (4-5 before 0-1).
		assertNull(ByteRangeRequest.prepare("HEAD", 10, "bytes=0-1", null));
		assertNull(ByteRangeRequest.prepare("GET", 10, "items=0-1", null));
		assertNull(ByteRangeRequest.prepare("GET", 10, "bytes=12-", null));
		assertNull(ByteRangeRequest.prepare("GET", 10, "bytes=4-5,0-1", null));
	}
}
