/*
 * Stand-in server part (see StubServer): not written yet.
 */
package stubserver;

import java.io.IOException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class StatisticsStub implements HttpHandler {

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		StubServer.reply(exchange, 404, "text/plain", "not written yet");
	}
}
