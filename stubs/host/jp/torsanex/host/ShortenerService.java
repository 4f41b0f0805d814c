/*
 * 代役 (stand-in): 短縮URLサービス (bit.ly の v3/shorten、format=txt) の代わり。longUrl ごとに
 * 自前の短いURLを出し (同じ長いURLには同じ短いURL)、改行なしの text/plain で返す。
 * longUrl がなければ 500 で MISSING_ARG_LONGURL を返す。
 */
package jp.torsanex.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ShortenerService implements HttpHandler {

	public static final String HOST = "api.bit.ly";
	private static final String SHORTEN_PATH = "/v3/shorten";
	private static final String SHORT_BASE = "http://bit.ly/";

	private final Map<String, String> shortUrls = new HashMap<String, String>();

	public void register(StandInServer server) {
		server.register(HOST, this);
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		if (!SHORTEN_PATH.equals(exchange.getRequestURI().getPath())) {
			StandInServer.respond(exchange, 404, "text/plain", "NOT_FOUND");
			return;
		}
		// Login, apiKey and access_token are ignored here, while bit.ly's v3 API refuses a request
		// without valid credentials.
		String longUrl = StandInServer.parseForm(exchange.getRequestURI().getRawQuery()).get("longUrl");
		if (longUrl == null || longUrl.isEmpty()) {
			StandInServer.respond(exchange, 500, "text/plain", "MISSING_ARG_LONGURL");
			return;
		}
		String shortUrl = shortUrls.get(longUrl);
		if (shortUrl == null) {
			shortUrl = SHORT_BASE + Integer.toString(46656 + shortUrls.size(), 36);
			shortUrls.put(longUrl, shortUrl);
		}
		StandInServer.respond(exchange, 200, "text/plain", shortUrl);
	}
}
