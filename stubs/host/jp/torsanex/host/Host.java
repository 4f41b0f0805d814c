/*
 * 代役 (stand-in): 端末とネットワークの側。アプリの HTTP (commons-httpclient の http と https) を全て
 * ループバックの StandInServer に向け、twitter4j (HttpURLConnection) は twitter4j.* のシステムプロパティで
 * Twitter の代役へ向け (xAuth は https なので TLS の口へ)、外部ストレージをマウント済み・空きありにし、メディアスキャナの
 * 問い合わせには待機中の端末と同じく答える。起動 (StartApp) とテストが共に使う。
 */
package jp.torsanex.host;

import android.content.ContentProvider;
import android.content.Context;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import jp.torsanex.utility.AmebaUtility;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

public class Host {

	private static StandInServer server;
	private static EmojiService emoji;
	private static TwitterService twitter;

	private Host() {
	}

	public static synchronized StandInServer getServer() throws IOException {
		if (server == null) {
			server = new StandInServer();
		}
		return server;
	}

	/** setUp で用意したみんなの絵文字の代役 (ブログサービスと同じユーザー) */
	public static EmojiService getEmoji() {
		return emoji;
	}

	/** 直近の setUp で用意した Twitter の代役 */
	public static TwitterService getTwitter() {
		return twitter;
	}

	/**
	 * ネットワークと端末を用意し、新しい状態のブログサービスを返す. テストごとに最初に呼ぶ.
	 */
	public static BlogService setUp(Context context) throws IOException {
		final StandInServer server = getServer();
		ProtocolSocketFactory loopback = new ProtocolSocketFactory() {
			@Override
			public Socket createSocket(String host, int port) throws IOException {
				return new Socket(InetAddress.getLoopbackAddress(), server.getPort());
			}

			@Override
			public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
				return createSocket(host, port);
			}

			@Override
			public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params) throws IOException {
				Socket socket = new Socket();
				socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), server.getPort()), params.getConnectionTimeout());
				return socket;
			}
		};
		Protocol.registerProtocol("http", new Protocol("http", loopback, 80));
		Protocol.registerProtocol("https", new Protocol("https", loopback, 443));
		System.setProperty("twitter4j.oauth.accessTokenURL", "https://" + TwitterService.HOST + ":" + server.getTlsPort() + TwitterService.ACCESS_TOKEN_PATH);
		System.setProperty("twitter4j.restBaseURL", "http://" + TwitterService.HOST + ":" + server.getPort() + TwitterService.REST_ROOT);

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 10000, 10000, 10000);
		ContentProvider media = ShadowContentResolver.getProvider(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		if (!(media instanceof IdleMediaProvider)) {
			ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new IdleMediaProvider(media));
		}

		BlogService blog = new BlogService(AmebaUtility.getVersionName(context));
		blog.register(server);
		emoji = new EmojiService(blog);
		emoji.register(server);
		twitter = new TwitterService();
		twitter.register(server);
		new ShortenerService().register(server);
		return blog;
	}
}
