/*
 * Stand-in server part for statistics.example's score service (HttpUtilScore): POST
 * /statistics/score/add.json and /statistics/score/reduce.json with a JSON body
 * {"IMSI", "APK_NAME", "SCORE", "SOURCE", "COMMENT"[, "DOWN_APK_NAME"]}.
 *
 * It keeps a score for each IMSI in memory, starting at 0. The answer is {"RC": n, "SCORE": balance}
 * in the way HttpUtilScore reads it: checkResult counts an RC other than 0 as done, so
 *   RC 1 - done: add raised the balance by SCORE, or reduce took SCORE off a balance that held it;
 *   RC 0 - refused: reduce asked for more than the balance (the balance stays), or the request had
 *          no IMSI or no positive SCORE.
 * The gate of HardwareAccelerateActivity is the same: the 100 points are taken only when they are there.
 */
package stubserver;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class ScoreStub implements HttpHandler {

	public static final String ADD = "/statistics/score/add.json";
	public static final String REDUCE = "/statistics/score/reduce.json";

	public static final int RC_DONE = 1;
	public static final int RC_REFUSED = 0;

	private static final Pattern IMSI = Pattern.compile("\"IMSI\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
	private static final Pattern SCORE = Pattern.compile("\"SCORE\"\\s*:\\s*\"?(-?\\d+)\"?");

	private static final Map<String, Integer> SCORES = new HashMap<String, Integer>();

	/** Whether this part answers the path (StubServer or the statistics part hand it on). */
	public static boolean handles(String path) {
		return ADD.equals(path) || REDUCE.equals(path);
	}

	/** The balance kept for an IMSI (0 for one never seen). */
	public static synchronized int balance(String imsi) {
		Integer score = SCORES.get(imsi);
		return score == null ? 0 : score;
	}

	/** Forgets every balance. */
	public static synchronized void reset() {
		SCORES.clear();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (!handles(path)) {
			StubServer.reply(exchange, 404, "text/plain", "no such path");
			return;
		}
		if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
			StubServer.reply(exchange, 405, "text/plain", "POST only");
			return;
		}
		String body = StubServer.readBody(exchange);
		Matcher imsiMatcher = IMSI.matcher(body);
		Matcher scoreMatcher = SCORE.matcher(body);
		String imsi = imsiMatcher.find() ? imsiMatcher.group(1) : "";
		int score = 0;
		if (scoreMatcher.find()) {
			try {
				score = Integer.parseInt(scoreMatcher.group(1));
			} catch (NumberFormatException e) {
				score = 0;
			}
		}
		int rc;
		int balance;
		String msg;
		synchronized (ScoreStub.class) {
			balance = balance(imsi);
			if (imsi.length() == 0 || score <= 0) {
				rc = RC_REFUSED;
				msg = "IMSI and a positive SCORE are needed";
			} else if (ADD.equals(path)) {
				balance += score;
				SCORES.put(imsi, balance);
				rc = RC_DONE;
				msg = "added";
			} else if (balance >= score) {
				balance -= score;
				SCORES.put(imsi, balance);
				rc = RC_DONE;
				msg = "reduced";
			} else {
				rc = RC_REFUSED;
				msg = "score too low";
			}
		}
		StubServer.reply(exchange, 200, "application/json; charset=utf-8",
				"{\"RC\":" + rc + ",\"SCORE\":" + balance + ",\"MSG\":\"" + msg + "\"}");
	}
}
