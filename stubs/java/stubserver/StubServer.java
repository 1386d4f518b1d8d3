/*
 * Stand-in server: one HTTP server on 127.0.0.1:80 for the hosts that the code names (stubs/hosts points
 * them at this machine). It keeps its state in memory and hands each request to the handler of its Host.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class StubServer {

	private static HttpServer server;
	private static final Map<String, HttpHandler> HANDLERS = new HashMap<String, HttpHandler>();

	static {
		HttpHandler credit = new CreditStub();
		HANDLERS.put("cw.offerwall.example", credit);
		HANDLERS.put("credits.example", credit);
		HttpHandler ad = new AdStub();
		HANDLERS.put("advertapi.example", ad);
		HANDLERS.put("ads.example", ad);
		HANDLERS.put("file.ads.example", ad);
		HANDLERS.put("file.adhost.example", ad);
		HANDLERS.put("statistics.example", new StatisticsStub());
	}

	private StubServer() {
	}

	/** Starts the server once; later calls do nothing while it runs. */
	public static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String host = exchange.getRequestHeaders().getFirst("Host");
				HttpHandler handler = host == null ? null : HANDLERS.get(host.replaceFirst(":\\d+$", ""));
				try {
					if (handler == null) {
						reply(exchange, 404, "text/plain", "no such host");
					} else {
						handler.handle(exchange);
					}
				} catch (RuntimeException e) {
					reply(exchange, 500, "text/plain", String.valueOf(e));
				}
			}
		});
		server.start();
	}

	/** Stops the server: the hosts are out of reach until start() again. */
	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	public static String readBody(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	public static void reply(HttpExchange exchange, int code, String type, String body) throws IOException {
		reply(exchange, code, type, body.getBytes(StandardCharsets.UTF_8));
	}

	public static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** A data file of stubs/data. */
	public static String data(String name) throws IOException {
		return new String(Files.readAllBytes(Paths.get("stubs", "data", name)), StandardCharsets.UTF_8);
	}

	/** Runs the server alone until the process is ended. */
	public static void main(String[] args) throws IOException {
		start();
		System.out.println("stand-in server on 127.0.0.1:80");
	}
}
