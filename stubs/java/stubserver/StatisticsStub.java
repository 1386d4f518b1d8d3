/*
 * Stand-in for the statistics server (statistics.example): the agent's report keeps the records received in
 * memory and answers RC, with report_interval_time where a test set one; /statistics/score/ goes to ScoreStub.
 */
package stubserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class StatisticsStub implements HttpHandler {

	private static final List<JSONObject> RECORDS = new ArrayList<JSONObject>();
	private static Integer reportInterval = null;
	private final HttpHandler score = new ScoreStub();

	/** The interval that the report answers with; null answers none. */
	public static synchronized void setReportInterval(Integer seconds) {
		reportInterval = seconds;
	}

	/** The records received so far, oldest first. */
	public static synchronized List<JSONObject> records() {
		return new ArrayList<JSONObject>(RECORDS);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.startsWith("/statistics/score/")) {
			score.handle(exchange);
		} else if (!path.equals("/statistics/agent/report.json")) {
			StubServer.reply(exchange, 404, "text/plain", "no such path");
		} else {
			String answer;
			try {
				JSONArray records = new JSONObject(StubServer.readBody(exchange)).getJSONArray("records");
				synchronized (StatisticsStub.class) {
					for (int i = 0; i < records.length(); i++) {
						RECORDS.add(records.getJSONObject(i));
					}
					answer = "{\"RC\":0" + (reportInterval == null ? "" : ",\"report_interval_time\":" + reportInterval) + "}";
				}
			} catch (JSONException e) {
				answer = "{\"RC\":1}";
			}
			StubServer.reply(exchange, 200, "application/json", answer);
		}
	}
}
