/*
 * 代役 (stand-in): ブログサービスの代わり。バージョンファイルと AtomPub の API
 * (エンドポイント一覧、記事フィードとページ送り、記事の投稿・編集・削除、テーマフィードとテーマ追加、
 * 画像のアップロードと配信) を、起動時に登録したユーザーについてメモリ上の状態で返す。
 * 認証は WSSE の UsernameToken (ダイジェストはパスワードの MD5 から) で、合わなければ 401。
 */
package jp.torsanex.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BlogService implements HttpHandler {

	public static final String VERSION_HOST = "stat.ameba.jp";
	public static final String VERSION_PATH = "/ranking/txt/ver_android/ver.txt";
	public static final String API_HOST = "atomblog.torsanex.jp";
	public static final String BLOG_HOST = "s.torsanex.jp";
	private static final String API_ROOT = "/atom/blog";
	private static final String ATOM = "application/atom+xml; charset=UTF-8";

	private static final Pattern WSSE_FIELD = Pattern.compile("(\\w+)=\"([^\"]*)\"");
	private static final Pattern USER_PATH = Pattern.compile(API_ROOT + "/([^/]+)/(entries|entry|themes|theme|image)(?:/(\\d+))?");
	private static final Pattern IMAGE_PATH = Pattern.compile("/img/([^/]+)/(\\d+)\\.(\\w+)");

	/** 記事 */
	public static class Entry {
		public int number;
		public String title;
		public String published;
		public String publishFlg;
		public String themeId;
		public String content;
	}

	/** ユーザーとそのブログ */
	public static class User {
		final String password;
		final String blogTitle;
		public final List<Entry> entries = new ArrayList<Entry>();
		public final Map<String, String> themes = new LinkedHashMap<String, String>();
		public final Map<Integer, byte[]> images = new HashMap<Integer, byte[]>();
		int lastNumber;

		User(String password, String blogTitle) {
			this.password = password;
			this.blogTitle = blogTitle;
		}
	}

	private final Map<String, User> users = new HashMap<String, User>();
	private volatile String version;
	private int pageSize = 20;

	public BlogService(String version) {
		this.version = version;
	}

	public void register(StandInServer server) {
		server.register(VERSION_HOST, this);
		server.register(API_HOST, this);
	}

	/** バージョンファイルの中身 */
	public void setVersion(String version) {
		this.version = version;
	}

	/** 記事フィードの1ページの件数 */
	public synchronized void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public synchronized User addUser(String amebaId, String password, String blogTitle, String... themeNames) {
		User user = new User(password, blogTitle);
		for (String name : themeNames) {
			user.themes.put(Integer.toString(10001 + user.themes.size()), name);
		}
		users.put(amebaId, user);
		return user;
	}

	public synchronized User getUser(String amebaId) {
		return users.get(amebaId);
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		if (VERSION_PATH.equals(path)) {
			StandInServer.respond(exchange, 200, "text/plain", version);
			return;
		}
		Matcher image = IMAGE_PATH.matcher(path);
		if (image.matches() && users.containsKey(image.group(1))) {
			byte[] data = users.get(image.group(1)).images.get(Integer.valueOf(image.group(2)));
			if (data != null) {
				StandInServer.respond(exchange, 200, "image/" + image.group(3), data);
				return;
			}
		}
		String amebaId = authenticate(exchange.getRequestHeaders().getFirst("X-WSSE"));
		if (amebaId == null) {
			StandInServer.respond(exchange, 401, "text/plain", "Unauthorized");
			return;
		}
		User user = users.get(amebaId);
		if (path.equals(API_ROOT) && "GET".equals(method)) {
			StandInServer.respond(exchange, 200, ATOM, endPoints(amebaId));
			return;
		}
		Matcher m = USER_PATH.matcher(path);
		if (!m.matches()) {
			StandInServer.respond(exchange, 404, "text/plain", "Not Found");
			return;
		}
		if (!m.group(1).equals(amebaId)) {
			StandInServer.respond(exchange, 403, "text/plain", "Forbidden");
			return;
		}
		String kind = m.group(2) + " " + method;
		Entry entry = m.group(3) == null ? null : findEntry(user, Integer.parseInt(m.group(3)));
		String body = new String(StandInServer.readBody(exchange), StandardCharsets.UTF_8);
		if ("entries GET".equals(kind)) {
			String page = StandInServer.parseForm(exchange.getRequestURI().getRawQuery()).get("page");
			StandInServer.respond(exchange, 200, ATOM, entryFeed(amebaId, user, page == null ? 1 : Integer.parseInt(page)));
		} else if ("entry POST".equals(kind) && m.group(3) == null) {
			entry = new Entry();
			entry.number = ++user.lastNumber;
			readEntry(entry, body);
			user.entries.add(0, entry);
			StandInServer.respond(exchange, 201, ATOM, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<entry xmlns=\"http://purl.org/atom/ns#\">"
					+ "<link rel=\"alternate\" type=\"text/html\" href=\"" + alternate(amebaId, entry) + "\"/></entry>");
		} else if ("entry PUT".equals(kind) && entry != null) {
			readEntry(entry, body);
			StandInServer.respond(exchange, 200, ATOM, "");
		} else if ("entry DELETE".equals(kind) && entry != null) {
			user.entries.remove(entry);
			StandInServer.respond(exchange, 200, ATOM, "");
		} else if ("themes GET".equals(kind)) {
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<feed>");
			for (Map.Entry<String, String> theme : user.themes.entrySet()) {
				xml.append("<theme><id>").append(theme.getKey()).append("</id><name>").append(escape(theme.getValue())).append("</name></theme>");
			}
			StandInServer.respond(exchange, 200, ATOM, xml.append("</feed>").toString());
		} else if ("theme POST".equals(kind) && m.group(3) == null) {
			String name = element(body, "name");
			if (name == null || name.trim().isEmpty() || user.themes.containsValue(name.trim())) {
				StandInServer.respond(exchange, 400, "text/plain", "Bad Request");
				return;
			}
			user.themes.put(Integer.toString(10001 + user.themes.size()), name.trim());
			StandInServer.respond(exchange, 201, ATOM, "");
		} else if ("image POST".equals(kind) && m.group(3) == null) {
			Matcher content = Pattern.compile("<content type=\"image/(\\w+)\"[^>]*>([^<]*)</content>").matcher(body);
			if (!content.find()) {
				StandInServer.respond(exchange, 400, "text/plain", "Bad Request");
				return;
			}
			int number = ++user.lastNumber;
			user.images.put(number, Base64.getDecoder().decode(content.group(2).trim()));
			String ext = "png".equals(content.group(1)) ? "png" : "jpeg";
			StandInServer.respond(exchange, 201, ATOM, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<entry xmlns=\"http://purl.org/atom/ns#\">"
					+ "<link rel=\"alternate\" type=\"image/" + ext + "\" href=\"http://" + API_HOST + "/img/" + amebaId + "/" + number + "." + ext + "\"/></entry>");
		} else {
			StandInServer.respond(exchange, 404, "text/plain", "Not Found");
		}
	}

	/** WSSE の UsernameToken を確かめ、正しければそのユーザーIDを返す */
	private String authenticate(String wsse) {
		if (wsse == null) {
			return null;
		}
		Map<String, String> fields = new HashMap<String, String>();
		Matcher m = WSSE_FIELD.matcher(wsse);
		while (m.find()) {
			fields.put(m.group(1), m.group(2));
		}
		User user = users.get(fields.get("Username"));
		if (user == null || fields.get("Nonce") == null || fields.get("Created") == null) {
			return null;
		}
		try {
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			sha1.update(Base64.getDecoder().decode(fields.get("Nonce")));
			sha1.update(fields.get("Created").getBytes(StandardCharsets.UTF_8));
			sha1.update(md5Hex(user.password).getBytes(StandardCharsets.UTF_8));
			String expected = Base64.getEncoder().encodeToString(sha1.digest());
			return expected.equals(fields.get("PasswordDigest")) ? fields.get("Username") : null;
		} catch (Exception e) {
			return null;
		}
	}

	private static String md5Hex(String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	private static String endPoints(String amebaId) {
		String base = "http://" + API_HOST + API_ROOT + "/" + amebaId;
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<feed xmlns=\"http://purl.org/atom/ns#\">"
				+ "<link rel=\"entry.post\" href=\"" + base + "/entry\"/>"
				+ "<link rel=\"entry.feed\" href=\"" + base + "/entries\"/>"
				+ "<link rel=\"theme.post\" href=\"" + base + "/theme\"/>"
				+ "<link rel=\"theme.feed\" href=\"" + base + "/themes\"/>"
				+ "<link rel=\"image.upload\" href=\"" + base + "/image\"/></feed>";
	}

	private String entryFeed(String amebaId, User user, int page) {
		String base = "http://" + API_HOST + API_ROOT + "/" + amebaId;
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<feed xmlns=\"http://purl.org/atom/ns#\">");
		xml.append("<title>").append(escape(user.blogTitle)).append("</title>");
		int from = (page - 1) * pageSize;
		if (from + pageSize < user.entries.size()) {
			xml.append("<link rel=\"entry.next\" href=\"").append(base).append("/entries?page=").append(page + 1).append("\"/>");
		}
		for (int i = from; i < Math.min(from + pageSize, user.entries.size()); i++) {
			Entry entry = user.entries.get(i);
			String edit = base + "/entry/" + entry.number;
			xml.append("<entry><title>").append(escape(entry.title)).append("</title>")
					.append("<link rel=\"alternate\" type=\"text/html\" href=\"").append(alternate(amebaId, entry)).append("\"/>")
					.append("<link rel=\"entry.edit\" href=\"").append(edit).append("\"/>")
					.append("<link rel=\"entry.delete\" href=\"").append(edit).append("\"/>")
					.append("<published>").append(escape(entry.published)).append("</published>")
					.append("<publishFlg>").append(escape(entry.publishFlg)).append("</publishFlg>")
					.append("<themeId>").append(escape(entry.themeId)).append("</themeId>")
					.append("<themeName>").append(escape(user.themes.get(entry.themeId))).append("</themeName>")
					.append("<content type=\"text/html\" mode=\"escaped\">").append(escape(entry.content)).append("</content></entry>");
		}
		return xml.append("</feed>").toString();
	}

	private static String alternate(String amebaId, Entry entry) {
		return "http://" + BLOG_HOST + "/" + amebaId + "/entry-" + entry.number + ".html";
	}

	private static Entry findEntry(User user, int number) {
		for (Entry entry : user.entries) {
			if (entry.number == number) {
				return entry;
			}
		}
		return null;
	}

	private static void readEntry(Entry entry, String xml) {
		entry.title = element(xml, "title");
		entry.published = element(xml, "published");
		entry.publishFlg = element(xml, "publishFlg");
		entry.themeId = element(xml, "themeId");
		entry.content = element(xml, "content");
	}

	/** 要素の文字列 (エスケープを戻したもの) */
	private static String element(String xml, String name) {
		Matcher m = Pattern.compile("<" + name + "(?:\\s[^>]*)?>(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
		if (!m.find()) {
			return null;
		}
		return m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&");
	}

	private static String escape(String text) {
		if (text == null) {
			return "";
		}
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
