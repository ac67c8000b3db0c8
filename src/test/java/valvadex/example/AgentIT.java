/*
 * Integration tests that start the example servers on free ports, send HTTP requests, and check
 * the transaction lines the agent prints. Each test swaps System.out for a buffer after its server
 * starts, so startup output is left out. It then polls that buffer for lines beginning "[VALVADEX]
 * tx " and reads the txid as the third space-separated word.
 */
package valvadex.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Runs in a JVM started with the agent jar as -javaagent and weaving=spring-boot-3.x.
 */
class AgentIT {
	static final HttpClient client = HttpClient.newHttpClient();

	static HttpResponse<String> get(int port, String path) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + path)).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	/** Waits for the count of transaction lines printed since out was set. */
	static List<String> lines(ByteArrayOutputStream out, int count) throws InterruptedException {
		List<String> lines = null;
		// Polls up to 50 times, 100 ms apart, about five seconds at most. It returns what it has
		// even when there are fewer than count lines, so the caller's size assert can report them.
		for (int i = 0; i < 50; i++) {
			lines = out.toString().lines().filter(l -> l.startsWith("[VALVADEX] tx ")).collect(Collectors.toList());
			if (lines.size() >= count) {
				break;
			}
			Thread.sleep(100);
		}
		return lines;
	}

	static ByteArrayOutputStream captureOut() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Replaces standard output for the rest of the JVM, so the Logger lines land in this
		// buffer.
		System.setOut(new PrintStream(out, true));
		return out;
	}

	static String txid(String line) {
		// In "[VALVADEX] tx 123 GET /hello ...", index 2 is "123", the txid.
		return line.split(" ")[2];
	}

	@Test
	void tomcatRequestIsOneTransaction() throws Exception {
		// Port 0 asks for any free port, and the connector reports the one it bound.
		int port = ExampleApp.startTomcat(0).getConnector().getLocalPort();
		ByteArrayOutputStream out = captureOut();
		assertEquals("hello", get(port, "/hello").body());
		get(port, "/hello");
		// /fail throws ServletException, which shows as status 500 here and as the error on the
		// third line.
		assertEquals(500, get(port, "/fail").statusCode());
		assertEquals(404, get(port, "/missing").statusCode());
		List<String> lines = lines(out, 4);
		assertEquals(4, lines.size(), lines.toString());
		assertTrue(lines.get(0).contains(" GET /hello status=200 "), lines.get(0));
		// Two requests to the same path must be two transactions with different txids.
		assertNotEquals(txid(lines.get(0)), txid(lines.get(1)));
		assertTrue(lines.get(2).contains(" GET /fail ") && lines.get(2).contains("error=jakarta.servlet.ServletException: boom"), lines.get(2));
		assertTrue(lines.get(3).contains(" GET /missing status=404 "), lines.get(3));
	}

	@Test
	void nettyRequestIsOneTransactionWithTheTxidItSaw() throws Exception {
		int port = ExampleApp.startNetty(0).port();
		ByteArrayOutputStream out = captureOut();
		// /delay answers with its valvadex_ctx_trace_id request header, so each body must equal
		// the txid on its own line.
		String first = get(port, "/delay").body();
		String second = get(port, "/delay").body();
		assertEquals(500, get(port, "/error").statusCode());
		List<String> lines = lines(out, 3);
		assertEquals(3, lines.size(), lines.toString());
		assertEquals(first, txid(lines.get(0)));
		assertEquals(second, txid(lines.get(1)));
		assertTrue(lines.get(1).contains(" GET /delay status=200 "), lines.get(1));
		assertTrue(lines.get(2).contains(" GET /error ") && lines.get(2).contains("error=java.lang.IllegalStateException: boom"), lines.get(2));
	}

	@Test
	void reactorOperatorsSeeTheTransaction() throws Exception {
		int port = ExampleApp.startNetty(0).port();
		ByteArrayOutputStream out = captureOut();
		// One "true" for each of the two items mapped on a boundedElastic thread that still saw
		// the request's transaction.
		assertEquals("true true ", get(port, "/mono").body());
		assertEquals("true true ", get(port, "/flux").body());
		assertEquals(500, get(port, "/mono-error").statusCode());
		List<String> lines = lines(out, 3);
		assertEquals(3, lines.size(), lines.toString());
		assertTrue(lines.get(0).contains(" GET /mono status=200 "), lines.get(0));
		// /mono-error's failure must appear as the third line's error.
		assertTrue(lines.get(2).contains(" GET /mono-error ") && lines.get(2).contains("error=java.lang.IllegalStateException: failed"), lines.get(2));
	}
}
