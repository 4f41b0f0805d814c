/*
 * 代役 (stand-in): アプリが呼ぶ外部のサーバ (ブログサービス、みんなの絵文字、短縮URL、Twitter) の代わりに、
 * このマシンのループバックで動く HTTP サーバ。Host ヘッダでサービスを振り分ける。
 * アプリの URL はそのままで、Host が全てのホストへの接続をこのポートに向ける。
 * TLS の口 (getTlsPort) も同じ振り分けで受ける。鍵は javax.net.ssl.keyStore (ビルド時に keytool で作る)。
 */
package jp.torsanex.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

public class StandInServer {

	private final HttpServer server;
	private HttpsServer tls;
	private final Map<String, HttpHandler> services = new ConcurrentHashMap<String, HttpHandler>();
	private final HttpHandler dispatcher;

	public StandInServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		dispatcher = new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String host = exchange.getRequestHeaders().getFirst("Host");
				HttpHandler service = host == null ? null : services.get(host.replaceFirst(":\\d+$", "").toLowerCase());
				try {
					if (service == null) {
						respond(exchange, 404, "text/plain", "unknown host " + host);
					} else {
						service.handle(exchange);
					}
				} catch (RuntimeException e) {
					respond(exchange, 500, "text/plain", e.toString());
				} finally {
					exchange.close();
				}
			}
		};
		start(server);
	}

	private void start(HttpServer listener) {
		listener.createContext("/", dispatcher);
		listener.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stand-in-server");
			t.setDaemon(true);
			return t;
		}));
		listener.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** TLS の口のポート (初めて呼ばれたときに開く) */
	public synchronized int getTlsPort() throws IOException {
		if (tls == null) {
			tls = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			try {
				tls.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
			} catch (GeneralSecurityException e) {
				throw new IOException(e);
			}
			start(tls);
		}
		return tls.getAddress().getPort();
	}

	/** host (ポートなし) に来たリクエストを service に渡す */
	public void register(String host, HttpHandler service) {
		services.put(host, service);
	}

	public static byte[] readBody(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	/** クエリ文字列、またはフォームの本文を名前と値にする */
	public static Map<String, String> parseForm(String form) {
		Map<String, String> map = new HashMap<String, String>();
		if (form == null || form.isEmpty()) {
			return map;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return map;
	}

	public static void respond(HttpExchange exchange, int status, String contentType, String body) throws IOException {
		respond(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
	}

	public static void respond(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
	}
}
