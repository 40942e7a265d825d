/*
 * Starts a JSON API server with four methods on a free port and calls it over HTTP/1.1. The calls
 * cover a no-argument GET, a POST whose JSON body binds to Sum, a method returning an image, an
 * unknown name, and a method that throws. Whitespace is stripped before comparing JSON, so only
 * content, not layout, is checked.
 */
package eu.prideno.wwwsrv.impl.json;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.net.*;
import java.net.http.*;
import java.net.http.HttpResponse.BodyHandlers;
import java.util.Map;
import org.junit.jupiter.api.Test;

class BasicJsonApiServerTest {
	/**
	 * a and b are filled from the posted JSON fields of the same names.
	 */
	static class Sum { int a, b; }

	@Test
	void getPostImageAndUnknownMethod() throws Exception {
		int port;
		try (ServerSocket ss = new ServerSocket(0)) { port = ss.getLocalPort(); }
		BasicJsonApiServer s = new BasicJsonApiServer();
		s.addMethod("hello", () -> Map.of("hi", "there"));
		s.addMethod("sum", Sum.class, (Sum r) -> Map.of("sum", r.a + r.b));
		s.addMethod("boom", () -> { throw new IllegalStateException("inner detail"); });
		s.addMethod("img", () -> new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB));
		s.startHttp(new InetSocketAddress("127.0.0.1", port));

		HttpClient c = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
		String base = "http://127.0.0.1:" + port + "/";
		HttpResponse<String> r = c.send(HttpRequest.newBuilder(URI.create(base + "hello")).build(), BodyHandlers.ofString());
		assertEquals("{\"hi\":\"there\"}", r.body().replaceAll("\\s", ""));
		assertEquals("application/json", r.headers().firstValue("Content-Type").get());

		r = c.send(HttpRequest.newBuilder(URI.create(base + "sum"))
				.POST(HttpRequest.BodyPublishers.ofString("{\"a\":2,\"b\":40}")).build(), BodyHandlers.ofString());
		// The posted {"a":2,"b":40} binds to Sum, giving 2 + 40 = 42.
		assertEquals("{\"sum\":42}", r.body().replaceAll("\\s", ""));

		HttpResponse<byte[]> img = c.send(HttpRequest.newBuilder(URI.create(base + "img")).build(), BodyHandlers.ofByteArray());
		// An image result is sent as JPEG; its first bytes FF D8 are the JPEG start-of-image
		// marker.
		assertEquals("image/JPEG", img.headers().firstValue("Content-Type").get());
		assertEquals((byte) 0xFF, img.body()[0]);
		assertEquals((byte) 0xD8, img.body()[1]);

		r = c.send(HttpRequest.newBuilder(URI.create(base + "nope")).build(), BodyHandlers.ofString());
		assertEquals(404, r.statusCode());
		// An unknown method name answers 404 with a JSON status field.
		assertTrue(r.body().contains("\"status\": \"Method not found\""), r.body());

		r = c.send(HttpRequest.newBuilder(URI.create(base + "boom")).build(), BodyHandlers.ofString());
		// An exception thrown inside a method gives a 500 response.
		assertEquals(500, r.statusCode());
		assertFalse(r.body().contains("inner detail"), r.body()); // the exception stays on the server
	}
}
