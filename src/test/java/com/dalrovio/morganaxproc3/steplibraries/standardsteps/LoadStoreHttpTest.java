/*
 * Runs small XProc pipelines through Pipelines.runSteps and checks what comes out. The first test
 * writes one file of each kind into a JUnit temporary folder, loads and stores them, and
 * round-trips a form encoding. The second test starts two JDK HttpServer instances on the loopback
 * address and drives p:http-request against handlers for GET, echoing POST, basic auth, two
 * redirects and a multipart reply. Port contents become text through the Describe for-each snippet
 * and are read back by values, one document per line. The servers are stopped in a finally block,
 * so a failed assertion still releases their ports.
 */
package com.dalrovio.morganaxproc3.steplibraries.standardsteps;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrovio.morganaxproc3.Pipelines;
import com.dalrovio.morganaxproc3.XProcOutput;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * p:load, p:store, the www-form steps and p:http-request, on files in a temporary folder and a
 * server on the loopback address.
 */
class LoadStoreHttpTest {

	/** Each document on the port as "content-type|value", with XML serialized by fn:serialize. */
	static final String Describe = "<p:for-each><p:identity><p:with-input><p:inline content-type='text/plain'>"
			+ "{p:document-property(., 'content-type')}|{if (. instance of map(*) or . instance of array(*)) then serialize(., map{'method':'json'})"
			+ " else if (. instance of node()) then serialize(., map{'omit-xml-declaration':true()}) else ()}</p:inline></p:with-input></p:identity></p:for-each>";

	/**
	 * Appends Pipelines.value for each document on the port, each followed by a newline, so an
	 * empty port gives an empty string and the order of documents on the port is kept.
	 */
	static String values(XProcOutput output, String port) throws Exception {
		StringBuilder all = new StringBuilder();
		for (int i = 0; i < output.getResults(port).getDocuments().size(); i++)
			all.append(Pipelines.value(output, port, i)).append('\n');
		return all.toString();
	}

	@Test
	void loadAndStoreEachKindAndTheWwwFormSteps(@TempDir File dir) throws Exception {
		Files.writeString(dir.toPath().resolve("d.xml"), "<doc><a>1</a></doc>");
		Files.writeString(dir.toPath().resolve("t.txt"), "plain\n");
		Files.writeString(dir.toPath().resolve("j.json"), "{\"k\":[1,2],\"n\":null}");
		Files.writeString(dir.toPath().resolve("h.html"), "<html><body><p>one<p>two<br></body></html>");
		// Kept so that the stored copy out/s3.bin can be compared with the original byte for byte.
		byte[] bytes = {0, 1, 2, (byte) 0xff};
		Files.write(dir.toPath().resolve("b.bin"), bytes);
		// Every href is relative, and the URI of p.xpl inside dir is passed as the base, so loads
		// read the files above and stores create dir/out. j2 loads the same JSON file with
		// content-type text/plain, so its text is kept as it is. The for-each named all fixes the
		// order x, t, j, h, b, j2 on the loaded port.
		XProcOutput output = Pipelines.runSteps("<p:output port='loaded' sequence='true' pipe='result@all'/>"
				+ "<p:output port='form' sequence='true' pipe='result@e result@v'/>"
				+ "<p:load href='d.xml' name='x'/><p:load href='t.txt' name='t'/><p:load href='j.json' name='j'/>"
				+ "<p:load href='h.html' name='h'/><p:load href='b.bin' name='b'/><p:load href='j.json' content-type='text/plain' name='j2'/>"
				+ "<p:store href='out/s1.xml' serialization=\"map{'indent':true(),'omit-xml-declaration':true()}\"><p:with-input pipe='result@x'/></p:store>"
				+ "<p:store href='out/s2.json' serialization=\"map{'method':'json','indent':true()}\"><p:with-input pipe='result@j'/></p:store>"
				+ "<p:store href='out/s3.bin'><p:with-input pipe='result@b'/></p:store>"
				+ "<p:store href='out/s4.txt' serialization=\"map{'method':'text'}\"><p:with-input pipe='result@x'/></p:store>"
				+ "<p:store href='out/s5.html'><p:with-input pipe='result@h'/></p:store>"
				+ "<p:for-each name='all'><p:with-input pipe='result@x result@t result@j result@h result@b result@j2'/><p:output port='result' sequence='true'/>" + Describe + "</p:for-each>"
				+ "<p:www-form-urlencode name='e' parameters=\"map{'a':'x y&amp;z', 'b':('1','2'), 'c':'ä/='}\"/>"
				+ "<p:www-form-urldecode name='d' value='a=x+y%26z&amp;b=1&amp;b=2&amp;c=%C3%A4%2F%3D'/>"
				+ "<p:variable name='m' select='.' pipe='result@d'/>"
				+ "<p:identity name='v'><p:with-input><p:inline content-type='text/plain'>{$m?a}|{string-join($m?b, ',')}|{$m?c}</p:inline></p:with-input></p:identity>",
				new File(dir, "p.xpl").toURI());
		// The supplier serializes the error document only when the assertion fails.
		assertTrue(output.wasSuccessful(), () -> output.getErrorDocumentSerialized(false));
		String loaded = values(output, "loaded");
		// t.txt ends in a newline, so its text line is followed by a second newline from values.
		assertTrue(loaded.startsWith("application/xml|<doc><a>1</a></doc>\ntext/plain|plain\n\napplication/json|{\"k\":[1,2],\"n\":null}\n"), loaded);
		// HTML goes through the HTML parser into XHTML; the binary file has no XDM value.
		assertTrue(loaded.contains("text/html|<html xmlns=\"http://www.w3.org/1999/xhtml\"><head/><body><p>one</p><p>two<br/>"), loaded);
		// b has nothing after the bar, and j2 shows the JSON text unparsed with type text/plain.
		assertTrue(loaded.endsWith("application/octet-stream|\ntext/plain|{\"k\":[1,2],\"n\":null}\n"), loaded);
		// indent uses three spaces here; trim drops the trailing newline the serializer adds.
		assertEquals("<doc>\n   <a>1</a>\n</doc>", Files.readString(dir.toPath().resolve("out/s1.xml")).trim());
		assertEquals("{\n   \"k\" : [\n      1,\n      2\n   ],\n   \"n\" : null\n}", Files.readString(dir.toPath().resolve("out/s2.json")).trim());
		assertArrayEquals(bytes, Files.readAllBytes(dir.toPath().resolve("out/s3.bin")));
		// The text method writes only the string value of <doc><a>1</a></doc>, which is "1".
		assertEquals("1", Files.readString(dir.toPath().resolve("out/s4.txt")));
		// s5.html has no serialization map, yet the written HTML carries a charset meta element.
		assertTrue(Files.readString(dir.toPath().resolve("out/s5.html")).contains("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">"));
		// Line one is the encoder's output: the space becomes +, & becomes %26, the two values of
		// b become two pairs, and ä becomes its UTF-8 bytes %C3%A4. Line two is the decoded map
		// read back through $m.
		assertEquals("a=x+y%26z&b=1&b=2&c=%C3%A4%2F%3D\nx y&z|1,2|ä/=\n", values(output, "form"));
	}

	/**
	 * The length is taken from the UTF-8 bytes, not from the string, so non-ASCII bodies are
	 * framed correctly. Content-Type must be added before sendResponseHeaders, and close ends the
	 * exchange.
	 */
	static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", contentType);
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	@Test
	void httpRequestGetPostBasicAuthAndMultipart() throws Exception {
		// Port 0 asks the system for a free port, and backlog 0 uses the default.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Echoes the query string into the q attribute, so each request shows which URI it
		// reached.
		server.createContext("/get", x -> send(x, 200, "application/xml", "<ok q='" + x.getRequestURI().getQuery() + "'/>"));
		// Replies with the method, the request's Content-Type (null when none was sent) and the
		// body, separated by spaces.
		server.createContext("/echo", x -> send(x, 200, "text/plain", x.getRequestMethod() + " " + x.getRequestHeaders().getFirst("Content-Type")
				+ " " + new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		// The only Authorization value auth accepts: Basic followed by the Base64 of "user:pw".
		String expected = "Basic " + Base64.getEncoder().encodeToString("user:pw".getBytes(StandardCharsets.UTF_8));
		// Shared by both servers. Without the exact header it replies 401 with a Basic challenge
		// and the body "no".
		HttpHandler auth = x -> {
			if (expected.equals(x.getRequestHeaders().getFirst("Authorization")))
				send(x, 200, "text/plain", "welcome");
			else {
				x.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"test\"");
				send(x, 401, "text/plain", "no");
			}
		};
		server.createContext("/auth", auth);
		// Credentials must not follow a redirect to another host or port.
		HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		other.createContext("/auth", auth);
		// Redirects to the other server's /auth; length -1 sends the 302 with no body.
		server.createContext("/away", x -> {
			x.getResponseHeaders().add("Location", "http://127.0.0.1:" + other.getAddress().getPort() + "/auth");
			x.sendResponseHeaders(302, -1);
			x.close();
		});
		// A relative Location; resolved against /dir/moved it points to /get?n=1, so the result
		// shows q="n=1".
		server.createContext("/dir/moved", x -> {
			x.getResponseHeaders().add("Location", "../get?n=1");
			x.sendResponseHeaders(302, -1);
			x.close();
		});
		// A two-part body with CRLF line ends and a closing --XYZ-- delimiter.
		server.createContext("/multi", x -> send(x, 200, "multipart/mixed; boundary=XYZ", "--XYZ\r\nContent-Type: text/plain\r\n\r\npart one\r\n"
				+ "--XYZ\r\nContent-Type: application/json\r\n\r\n{\"n\":2}\r\n--XYZ--\r\n"));
		server.start();
		other.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			// The file URI is only a base; every request uses absolute hrefs. The report port
			// takes the report of denied, which sends no credentials.
			XProcOutput output = Pipelines.runSteps("<p:output port='result' primary='true' sequence='true'/><p:output port='report' pipe='report@denied'/>"
					+ "<p:http-request href='" + base + "/get?x=1' name='get'><p:with-input><p:empty/></p:with-input></p:http-request>"
					+ "<p:http-request href='" + base + "/echo' method='POST' name='post'><p:with-input><p:inline content-type='text/plain'>a body</p:inline></p:with-input></p:http-request>"
					+ "<p:http-request href='" + base + "/auth' name='auth' auth=\"map{'username':'user','password':'pw','auth-method':'basic'}\"><p:with-input><p:empty/></p:with-input></p:http-request>"
					+ "<p:http-request href='" + base + "/away' name='away' assert='true()' auth=\"map{'username':'user','password':'pw','auth-method':'basic','send-authorization':true()}\"><p:with-input><p:empty/></p:with-input></p:http-request>"
					+ "<p:http-request href='" + base + "/auth' name='denied' assert='true()'><p:with-input><p:empty/></p:with-input></p:http-request>"
					+ "<p:http-request href='" + base + "/dir/moved' name='moved'><p:with-input><p:empty/></p:with-input></p:http-request>"
					+ "<p:http-request href='" + base + "/echo' method='POST' name='bodiless'><p:with-input><p:empty/></p:with-input></p:http-request>"
					+ "<p:http-request href='" + base + "/multi' name='multi'><p:with-input><p:empty/></p:with-input></p:http-request>"
					+ "<p:load href='" + base + "/get?y=2' name='load'/>"
					+ "<p:for-each><p:with-input pipe='result@get result@post result@moved result@bodiless result@auth result@away result@multi result@load'/>" + Describe + "</p:for-each>",
					new java.net.URI("file:/tmp/http.xpl"));
			assertTrue(output.wasSuccessful(), () -> output.getErrorDocumentSerialized(false));
			// The order follows the for-each's pipe list, not the order of the steps. "POST null "
			// shows that the bodiless POST sent no Content-Type and an empty body. away yields
			// "no" because the credentials were not sent to the other port. multi gives two
			// documents, one per part.
			assertEquals("application/xml|<ok q=\"x=1\"/>\ntext/plain|POST text/plain a body\napplication/xml|<ok q=\"n=1\"/>\n"
					+ "text/plain|POST null \ntext/plain|welcome\ntext/plain|no\n"
					+ "text/plain|part one\napplication/json|{\"n\":2}\napplication/xml|<ok q=\"y=2\"/>\n", values(output, "result"));
			// The report of the denied request is a map starting with the 401 status code.
			assertTrue(Pipelines.value(output, "report", 0).startsWith("{\"status-code\":401,"), Pipelines.value(output, "report", 0));
		} finally {
			// stop(0) does not wait for exchanges in progress.
			server.stop(0);
			other.stop(0);
		}
	}
}
