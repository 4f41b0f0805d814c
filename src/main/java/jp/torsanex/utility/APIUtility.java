/*
 * Wraps the blog service's AtomPub calls. Every public method builds a GET, POST, PUT or DELETE
 * and passes it to execute, which does four things: it adds the User-Agent and a fresh WSSE token,
 * applies 30-second timeouts, turns any non-2xx status into BadResponseCodeException, and returns
 * the body bytes. login fills the endpoint URLs (entryPost, entryFeed, themePost, themeFeed,
 * imageUpload) from the endpoint document and stores them with the account. The other methods read
 * those URLs back from the BeanAccount they are given. Fetched feeds are written to fixed file
 * names in the account's directory. No state is kept between calls: each request gets its own
 * client and nonce.
 */
package jp.torsanex.utility;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import jp.torsanex.db.AccountDao;
import jp.torsanex.db.BeanAccount;
import jp.torsanex.exception.BadResponseCodeException;
import jp.torsanex.xml.XmlEndPointParser;
import jp.torsanex.xml.XmlImageUploadParser;
import jp.torsanex.xml.XmlNewEntryParser;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.io.FileUtils;

/**
 * ブログAPI (AtomPub) の呼び出し.<br/>
 * 全てのリクエストにアプリのUser-AgentとWSSE認証ヘッダを付け、2xx以外のステータスは
 * BadResponseCodeExceptionにして返す.
 */
public class APIUtility {
	private static final String TAG = APIUtility.class.getSimpleName();

	/** エンドポイント一覧を返すAPIのルート */
	private static final String ENDPOINT_URL = "http://atomblog.torsanex.jp/atom/blog";

	private static final String CONTENT_TYPE_ATOM = "application/atom+xml";

	/**
	 * File names under the account directory; AccountsTest expects alice/event_feed.xml to be gone
	 * after the account is deleted.
	 */
	private static final String ENTRY_FEED_FILE = "event_feed.xml";
	private static final String THEME_FEED_FILE = "theme_feed.xml";

	private APIUtility() {
	}

	/**
	 * エンドポイントを取得してアカウントを保存し、ログイン状態にする.<br/>
	 * 記事フィードとテーマフィードも保存する.
	 */
	public static void login(Context context, String amebaId, String password) throws Exception {
		// The bean is only persisted after the endpoint request succeeds, so a rejected id or
		// password throws from execute before the database is touched.
		BeanAccount bean = new BeanAccount();
		bean.amebaId = amebaId;
		bean.password = password;
		bean.passwordDisp = password;

		// This first request is already signed with the new credentials, so it also serves as the
		// credential check.
		byte[] data = execute(bean, context, new GetMethod(ENDPOINT_URL));
		Map<String, String> endPoints = XmlEndPointParser.parse(new ByteArrayInputStream(data));
		// A key missing from the parsed map leaves its field null, and later calls would then be
		// built on a null URL.
		bean.entryPost = endPoints.get("event_post");
		bean.entryFeed = endPoints.get("event_feed");
		bean.themePost = endPoints.get("theme_post");
		bean.themeFeed = endPoints.get("theme_feed");
		bean.imageUpload = endPoints.get("image_upload");

		// ログイン中のアカウントは常にひとつ
		AccountDao accountDao = new AccountDao(context);
		// Logging everyone out before the insert keeps a single logged-in account; AccountsTest
		// expects alice's flag to drop to 0 once bob logs in.
		accountDao.logoutAll();
		accountDao.insertOrUpdateAccount(bean);

		// The feeds are fetched after the account is saved, so if either fetch throws, the account
		// stays stored and logged in.
		getAndSaveEntryXML(bean, context);
		getAndSaveThemeXML(bean, context);
	}

	/**
	 * 記事フィードを取得してアカウントのディレクトリに保存
	 */
	public static void getAndSaveEntryXML(BeanAccount account, Context context) throws Exception {
		// Overwrites any earlier copy of the feed file.
		saveFile(context, account, ENTRY_FEED_FILE, execute(account, context, new GetMethod(account.entryFeed)));
	}

	/**
	 * テーマフィードを取得してアカウントのディレクトリに保存
	 */
	public static void getAndSaveThemeXML(BeanAccount account, Context context) throws Exception {
		saveFile(context, account, THEME_FEED_FILE, execute(account, context, new GetMethod(account.themeFeed)));
	}

	/**
	 * 記事一覧のページを取得
	 * @return レスポンスのXML
	 */
	public static byte[] getBlogListAPI(BeanAccount account, Context context, String url) throws Exception {
		return execute(account, context, new GetMethod(url));
	}

	/**
	 * 記事を投稿する. entryEditがあればその記事を編集する.
	 * @return 記事のURL
	 */
	public static String postEntryAPI(BeanAccount account, Context context, byte[] xml, String entryEdit, String alternate) throws Exception {
		// A null or empty entryEdit means a new entry: it is POSTed to entryPost and its URL is
		// parsed from the reply. Otherwise the XML is PUT to the edit URL, and the caller's
		// alternate is returned unchanged because the reply is not parsed.
		if (TextUtils.isEmpty(entryEdit)) {
			byte[] data = execute(account, context, withBody(new PostMethod(account.entryPost), xml));
			return XmlNewEntryParser.parse(new ByteArrayInputStream(data));
		}
		execute(account, context, withBody(new PutMethod(entryEdit), xml));
		return alternate;
	}

	/**
	 * 画像をアップロード
	 * @return 画像のURL
	 */
	public static String postImageAPI(BeanAccount account, Context context, byte[] xml) throws Exception {
		byte[] data = execute(account, context, withBody(new PostMethod(account.imageUpload), xml));
		String url = XmlImageUploadParser.parse(new ByteArrayInputStream(data));
		// A null or empty parsed URL becomes an IOException, so callers never receive an empty
		// image URL.
		if (TextUtils.isEmpty(url)) {
			throw new IOException("image url not found");
		}
		return url;
	}

	/**
	 * テーマを追加
	 */
	public static void postThemeAPI(BeanAccount account, Context context, byte[] xml) throws Exception {
		execute(account, context, withBody(new PostMethod(account.themePost), xml));
	}

	/**
	 * 記事を削除
	 */
	public static void deleteFeedAPI(BeanAccount account, Context context, String url) throws Exception {
		execute(account, context, new DeleteMethod(url));
	}

	/**
	 * Attaches the XML as the body with the Atom content type and returns the same method object,
	 * so it can be passed straight to execute.
	 */
	private static HttpMethod withBody(EntityEnclosingMethod method, byte[] xml) {
		method.setRequestEntity(new ByteArrayRequestEntity(xml, CONTENT_TYPE_ATOM));
		return method;
	}

	private static void saveFile(Context context, BeanAccount account, String fileName, byte[] data) throws IOException {
		// commons-io creates missing parent directories, so the account directory need not exist
		// beforehand.
		FileUtils.writeByteArrayToFile(new File(AmebaUtility.getAccountDirectory(context, account.amebaId), fileName), data);
	}

	private static byte[] execute(BeanAccount account, Context context, HttpMethod method) throws Exception {
		try {
			HttpClient client = new HttpClient();
			// 30,000 ms for both the connect timeout and the socket read timeout.
			client.getParams().setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 30 * 1000);
			client.getParams().setIntParameter(HttpMethodParams.SO_TIMEOUT, 30 * 1000);

			method.setRequestHeader("User-Agent", AmebaUtility.getUserAgent(context));
			// Authorization names the WSSE UsernameToken profile, and X-WSSE carries the token,
			// which is rebuilt for every request.
			method.setRequestHeader("Authorization", "WSSE profile=\"UsernameToken\"");
			method.setRequestHeader("X-WSSE", createWsseHeader(account.amebaId, account.password));

			int status = client.executeMethod(method);
			Log.d(TAG, method.getName() + " " + method.getURI() + " responseCode=" + status);
			// Only 200 to 299 passes. For example, 204 returns an empty body, while 302 or 401
			// throws with the status attached.
			if (status < 200 || status >= 300) {
				throw new BadResponseCodeException("responseCode=" + status, status);
			}
			byte[] body = method.getResponseBody();
			// A missing body becomes an empty array, so parsers and saveFile never receive null.
			return body == null ? new byte[0] : body;
		} finally {
			// Runs on both success and failure; the body has already been copied into memory by
			// then.
			method.releaseConnection();
		}
	}

	/**
	 * WSSEのUsernameTokenを作成. ダイジェストにはパスワードのMD5を使う.
	 */
	private static String createWsseHeader(String amebaId, String password) throws NoSuchAlgorithmException {
		// A 16-byte random nonce, new for each header.
		byte[] nonce = new byte[16];
		new SecureRandom().nextBytes(nonce);

		// Created is a UTC timestamp such as 2030-01-05T00:05:00Z. Locale.US keeps the digits
		// ASCII whatever the device locale.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		String created = format.format(new Date());

		// PasswordDigest = Base64(SHA-1(raw nonce + Created + MD5 string of the password)). The
		// server must rebuild the same bytes in the same order, so neither the order nor the
		// encoding of the inputs can change.
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		sha1.update(nonce);
		sha1.update(created.getBytes());
		sha1.update(AmebaUtility.getMD5DigestString(password).getBytes());
		String digest = new String(Base64.encodeBase64(sha1.digest()));

		// The raw nonce went into the digest, while the header carries it Base64-encoded next to
		// the same Created string.
		return "UsernameToken Username=\"" + amebaId + "\", PasswordDigest=\"" + digest
				+ "\", Nonce=\"" + new String(Base64.encodeBase64(nonce)) + "\", Created=\"" + created + "\"";
	}
}
