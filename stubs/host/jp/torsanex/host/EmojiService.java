/*
 * 代役 (stand-in): みんなの絵文字の代わり。サイトのログイン (https://www.ameba.jp/login.do)、
 * 絵文字の一覧 API (https://ucs-emoji.ameba.jp/api/{latest|ranking|favorite|emoji}/list/xml) と
 * 絵文字の画像 (http://emoji.ameba.jp + path) を、ブログサービスのユーザーとメモリ上の絵文字について返す。
 * ログインが合えば 302 と .ameba.jp のクッキーを返し、お気に入りはそのクッキーがあるときだけ返す。
 * 画像はこの代役が自分で描く小さな PNG。
 */
package jp.torsanex.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class EmojiService implements HttpHandler {

	public static final String LOGIN_HOST = "www.ameba.jp";
	public static final String API_HOST = "ucs-emoji.ameba.jp";
	public static final String IMAGE_HOST = "emoji.ameba.jp";
	/** 画像の一辺 (px) */
	public static final int IMAGE_SIZE = 40;

	private static final String COOKIE_NAME = "emoji_session";
	private static final Pattern LIST_PATH = Pattern.compile("/api/(latest|ranking|favorite|emoji)/list/xml");
	private static final Pattern SESSION = Pattern.compile(COOKIE_NAME + "=([\\w-]+)");

	/** みんなの絵文字 */
	public static class Emoji {
		public final String id;
		public final String owner;
		public final String path;
		public final String title;
		/** 画像の色 */
		public final int rgb;
		/** 使われた回数 (人気順の並び) */
		public int uses;
		final List<String> favoredBy = new ArrayList<String>();

		Emoji(String id, String owner, String title) {
			this.id = id;
			this.owner = owner;
			this.path = "/img/" + id + ".png";
			this.title = title;
			this.rgb = Color.HSBtoRGB((Integer.parseInt(id) % 36) / 36f, 0.6f, 0.9f);
		}

		/** アプリが本文に入れるタグと同じ URL */
		public String url() {
			return "http://" + IMAGE_HOST + path;
		}
	}

	private final BlogService blog;
	/** 新しい順 */
	private final List<Emoji> emoji = new ArrayList<Emoji>();
	/** セッションのクッキー値からユーザーID */
	private final Map<String, String> sessions = new HashMap<String, String>();

	/** ログインはブログサービスのユーザーで確かめる */
	public EmojiService(BlogService blog) {
		this.blog = blog;
	}

	public void register(StandInServer server) {
		server.register(LOGIN_HOST, this);
		server.register(API_HOST, this);
		server.register(IMAGE_HOST, this);
	}

	/** owner が作った絵文字を新着の先頭に加える */
	public synchronized Emoji add(String owner, String title) {
		Emoji e = new Emoji(Integer.toString(1001 + emoji.size()), owner, title);
		emoji.add(0, e);
		return e;
	}

	/** amebaId のお気に入りに加える */
	public synchronized void favor(String amebaId, Emoji e) {
		e.favoredBy.add(amebaId);
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "").toLowerCase();
		String path = exchange.getRequestURI().getPath();
		if (LOGIN_HOST.equals(host) && "/login.do".equals(path) && "POST".equals(exchange.getRequestMethod())) {
			Map<String, String> form = StandInServer.parseForm(new String(StandInServer.readBody(exchange), StandardCharsets.ISO_8859_1));
			String amebaId = form.get("amebaId");
			BlogService.User user = amebaId == null ? null : blog.getUser(amebaId);
			if (user == null || !user.password.equals(form.get("password"))) {
				StandInServer.respond(exchange, 200, "text/html; charset=UTF-8", "<html><body>ログインできませんでした</body></html>");
				return;
			}
			String session = UUID.randomUUID().toString();
			sessions.put(session, amebaId);
			exchange.getResponseHeaders().add("Set-Cookie", COOKIE_NAME + "=" + session + "; Domain=.ameba.jp; Path=/");
			exchange.getResponseHeaders().set("Location", "http://" + LOGIN_HOST + "/");
			StandInServer.respond(exchange, 302, "text/plain", "");
		} else if (API_HOST.equals(host) && LIST_PATH.matcher(path).matches()) {
			list(exchange, LIST_PATH.matcher(path).replaceFirst("$1"));
		} else if (IMAGE_HOST.equals(host) && find(path) != null) {
			StandInServer.respond(exchange, 200, "image/png", image(find(path)));
		} else {
			StandInServer.respond(exchange, 404, "text/plain", "Not Found");
		}
	}

	private void list(HttpExchange exchange, String category) throws IOException {
		Map<String, String> query = StandInServer.parseForm(exchange.getRequestURI().getRawQuery());
		int size = Integer.parseInt(query.get("size"));
		int page = Integer.parseInt(query.get("page"));
		String amebaId = query.get("amebaId");
		List<Emoji> items = new ArrayList<Emoji>();
		if ("favorite".equals(category)) {
			String cookie = exchange.getRequestHeaders().getFirst("Cookie");
			Matcher m = cookie == null ? null : SESSION.matcher(cookie);
			if (m == null || !m.find() || !sessions.containsKey(m.group(1)) || !sessions.get(m.group(1)).equals(amebaId)) {
				StandInServer.respond(exchange, 403, "text/plain", "Forbidden");
				return;
			}
		}
		for (Emoji e : emoji) {
			if ("latest".equals(category) || "ranking".equals(category)
					|| ("favorite".equals(category) && e.favoredBy.contains(amebaId))
					|| ("emoji".equals(category) && e.owner.equals(amebaId))) {
				items.add(e);
			}
		}
		if ("ranking".equals(category)) {
			items.sort(Comparator.comparingInt((Emoji e) -> e.uses).reversed());
		}
		// 次のページがあることを示すため、size より1件多く返す
		int from = Math.min((page - 1) * size, items.size());
		int to = Math.min(from + size + 1, items.size());
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<result>");
		for (Emoji e : items.subList(from, to)) {
			xml.append("<data id=\"").append(e.id).append("\" amebaId=\"").append(escape(e.owner)).append("\" path=\"").append(e.path)
					.append("\"><title>").append(escape(e.title)).append("</title></data>");
		}
		StandInServer.respond(exchange, 200, "text/xml; charset=UTF-8", xml.append("</result>").toString());
	}

	private Emoji find(String path) {
		for (Emoji e : emoji) {
			if (e.path.equals(path)) {
				return e;
			}
		}
		return null;
	}

	/** 絵文字ごとに色の違う四角の PNG */
	private static byte[] image(Emoji e) throws IOException {
		BufferedImage image = new BufferedImage(IMAGE_SIZE, IMAGE_SIZE, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < IMAGE_SIZE; x++) {
			for (int y = 0; y < IMAGE_SIZE; y++) {
				image.setRGB(x, y, e.rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
