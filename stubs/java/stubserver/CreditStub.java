/*
 * Stand-in for the offer wall and credits service (cw.offerwall.example, credits.example), unpaid:
 * each user (the device identity, DATA.MTYPE, that every packet sends) has a balance that starts at 0
 * and changes only by award.json (DATA.AWS) and spend.json (DATA.SPS, refused with RC 1 when short).
 * The other service calls answer RC 0 and RMS, the balance; banner.json the offered app of
 * stubs/data/offer.json; /doc/wap/index.html a page that lists it; its URL a file of FLEN bytes
 * (byte i is i & 0xff), whole or by Range (206).
 */
package stubserver;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class CreditStub implements HttpHandler {

	private static final String JSON = "application/json; charset=utf-8";
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
	private static final Map<String, Integer> BALANCES = new HashMap<String, Integer>();
	private static final Map<String, Integer> CALLS = new HashMap<String, Integer>();

	/** The balance of a user (0 for one never seen). */
	public static synchronized int balance(String user) {
		Integer b = BALANCES.get(user);
		return b == null ? 0 : b;
	}

	/** How many times a service (e.g. "init.json") was asked. */
	public static synchronized int calls(String name) {
		Integer n = CALLS.get(name);
		return n == null ? 0 : n;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		try {
			JSONObject offer = new JSONObject(StubServer.data("offer.json"));
			if (path.startsWith("/doc/service/")) {
				service(exchange, path.substring(path.lastIndexOf('/') + 1), offer);
			} else if (path.equals("/doc/wap/index.html")) {
				StubServer.reply(exchange, 200, "text/html; charset=utf-8", "<html><head><meta charset=\"utf-8\"><script>"
						+ "var app = " + offer + ";function toRefresh(size, percent) {"
						+ "document.getElementById('p').innerHTML = percent + '%';}</script></head><body><ul><li>"
						+ offer.getString("NAME") + " (" + offer.getInt("SCORE") + ") <span id=\"p\"></span>"
						+ " <button onclick=\"clientInterface.download(JSON.stringify(app))\">下载</button></li></ul></body></html>");
			} else if (path.equals(new java.net.URI(offer.getString("URL")).getPath())) {
				file(exchange, offer.getInt("FLEN"));
			} else {
				StubServer.reply(exchange, 404, "text/plain", "no such path");
			}
		} catch (Exception e) {
			StubServer.reply(exchange, 500, "text/plain", String.valueOf(e));
		}
	}

	private void service(HttpExchange exchange, String name, JSONObject offer) throws Exception {
		String body = StubServer.readBody(exchange);
		JSONObject data = body.length() == 0 ? new JSONObject() : new JSONObject(body).optJSONObject("DATA");
		String user = data == null ? "" : data.optString("MTYPE");
		JSONObject answer = new JSONObject();
		int rc = 0;
		synchronized (CreditStub.class) {
			CALLS.put(name, calls(name) + 1);
			int balance = balance(user);
			if (name.equals("award.json") || name.equals("spend.json")) {
				boolean award = name.equals("award.json");
				int points = data == null ? 0 : data.optInt(award ? "AWS" : "SPS");
				if (points <= 0 || !award && points > balance) {
					rc = 1;
				} else {
					balance += award ? points : -points;
					BALANCES.put(user, balance);
				}
			} else if (name.equals("banner.json")) {
				answer.put("APPINFO", offer);
			} else if (!name.matches("(credit|init|installedRecord|appDownRecord)\\.json")) {
				StubServer.reply(exchange, 404, "text/plain", "no such service");
				return;
			}
			answer.put("RC", rc).put("RMS", balance);
		}
		StubServer.reply(exchange, 200, JSON, answer.toString());
	}

	private void file(HttpExchange exchange, int length) throws IOException {
		byte[] content = new byte[length];
		for (int i = 0; i < length; i++) {
			content[i] = (byte) i;
		}
		String range = exchange.getRequestHeaders().getFirst("Range");
		Matcher m = range == null ? null : RANGE.matcher(range);
		if (m == null || !m.matches()) {
			StubServer.reply(exchange, 200, "application/vnd.android.package-archive", content);
			return;
		}
		long start = Long.parseLong(m.group(1));
		long end = m.group(2).isEmpty() ? length - 1 : Math.min(Long.parseLong(m.group(2)), length - 1);
		if (start >= length || start > end) {
			exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
			StubServer.reply(exchange, 416, "text/plain", "");
			return;
		}
		byte[] part = java.util.Arrays.copyOfRange(content, (int) start, (int) end + 1);
		exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
		StubServer.reply(exchange, 206, "application/vnd.android.package-archive", part);
	}
}
