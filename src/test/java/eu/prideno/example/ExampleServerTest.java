/*
 * Starts ExampleServer on a free port and fetches index.gx with name=Ann over HTTP/1.1, checking
 * for a 200 status, the layout's title, a greeting built from the query parameter, and an action
 * link.
 */
package eu.prideno.example;

import org.junit.jupiter.api.Test;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import static org.junit.jupiter.api.Assertions.*;

class ExampleServerTest {

	@Test
	void homePageComesWithItsLayoutFragmentAndValue() throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// main has to return while the server keeps running, since the request follows on this
		// thread.
		ExampleServer.main(new String[] { String.valueOf(port) });

		HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
		HttpResponse<String> page = client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/index.gx?name=Ann")).build(),
				HttpResponse.BodyHandlers.ofString());
		assertEquals(200, page.statusCode());
		assertTrue(page.body().contains("<title>prideno example</title>"), page.body());
		assertTrue(page.body().contains("<h1>Hello, Ann!</h1>"), page.body());
		assertTrue(page.body().contains("/action/greeting/hello/you"), page.body());
	}
}
