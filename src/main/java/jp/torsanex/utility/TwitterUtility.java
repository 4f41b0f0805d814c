/*
 * Wraps twitter4j for a single account. getAccessTokentByXAuth exchanges a user name and password
 * for an OAuth token pair, and tweet posts a status using a stored pair. Three methods save, read
 * and remove that pair in one private SharedPreferences file. Every Twitter instance comes from
 * createTwitterFactory, which sets the consumer key and secret on a fresh configuration each time
 * it is called. TwitterAcount is the plain holder passed between these steps.
 */
package jp.torsanex.utility;

import android.content.Context;
import android.content.SharedPreferences;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;
import twitter4j.http.AccessToken;

/**
 * Twitterユーティリティクラス.
 */
public class TwitterUtility {

	/**
	 * コンストラクタ.
	 */
	private TwitterUtility() {

	}

	/**
	 * XAuthでアクセストークンを取得.
	 * @param userName ユーザー名
	 * @param password パスワード
	 * @return 取得したアクセストークン
	 * @throws Exception 指定したユーザの認証に失敗した場合など
	 */
	public static TwitterAcount getAccessTokentByXAuth(final String userName, final String password) throws Exception {
		TwitterFactory factory = createTwitterFactory();
		// Given a user name and password, getOAuthAccessToken obtains the token with those
		// credentials. The password is not kept in the returned account; only the user name and
		// token pair are.
		Twitter twitter = factory.getInstance(userName, password);
		AccessToken accessToken = twitter.getOAuthAccessToken();

		return new TwitterAcount(userName, accessToken.getToken(), accessToken.getTokenSecret());
	}

	/**
	 * ツイートします.
	 * @param tweetStr ツイートする文字列
	 * @param acount TwitterAcountオブジェクト
	 * @throws Exception 例外
	 */
	public static void tweet(final String tweetStr, final TwitterAcount acount) throws Exception {
		TwitterFactory factory = createTwitterFactory();
		// Only the token and secret are needed to post; userName is not used.
		AccessToken accessToken = new AccessToken(acount.token, acount.tokenSecret);
		Twitter twitter = factory.getInstance(accessToken);
		twitter.updateStatus(tweetStr);
	}

	/**
	 * Twitterアカウントを保存する.
	 * <p>
	 * SharedPreferencesに保存します。
	 * </p>
	 * @param context コンテキスト
	 * @param acount TwitterAcountオブジェクト
	 */
	public static void saveTwitterAccount(Context context, TwitterAcount acount) {
		// All three preference methods use this file name and the same three keys, so renaming any
		// key means changing the save, read and remove methods together.
		SharedPreferences preferences = context.getSharedPreferences("jp.torsanex.Settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("twitter_account_username", acount.userName);
		editor.putString("twitter_account_token", acount.token);
		editor.putString("twitter_account_token_secret", acount.tokenSecret);
		// commit writes all three values in one step before returning.
		editor.commit();
	}

	/**
	 * 保存されているTwitterアカウント情報を取得する.
	 * @param context コンテキスト
	 * @return TwitterAcountオブジェクト
	 */
	public static TwitterAcount getSavedTwitterAccount(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("jp.torsanex.Settings", Context.MODE_PRIVATE);
		String userName = preferences.getString("twitter_account_username", null);
		String token = preferences.getString("twitter_account_token", null);
		String tokenSecret = preferences.getString("twitter_account_token_secret", null);

		TwitterAcount acount;
		// An account is returned only when all three values are present. If any one is missing, as
		// after removeSavedTwitterAccount, the result is null, and callers must handle that.
		if (userName != null && token != null && tokenSecret != null) {
			acount = new TwitterAcount(userName, token, tokenSecret);
		} else {
			acount = null;
		}

		return acount;
	}

	/**
	 * 保存されているTwitterアカウント情報を削除する.
	 * @param context コンテキスト
	 */
	public static void removeSavedTwitterAccount(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("jp.torsanex.Settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove("twitter_account_username");
		editor.remove("twitter_account_token");
		editor.remove("twitter_account_token_secret");
		editor.commit();
	}

	/**
	 * TwitterFactory作成.
	 * @return TwitterFactory
	 */
	private static TwitterFactory createTwitterFactory() {
		// Each call builds a new configuration and factory, so every token request and every tweet
		// gets its own factory.
		ConfigurationBuilder builder = new ConfigurationBuilder();
		builder.setOAuthConsumerKey("YOUR_TWITTER_CONSUMER_KEY");
		builder.setOAuthConsumerSecret("YOUR_TWITTER_CONSUMER_SECRET");

		TwitterFactory factory = new TwitterFactory(builder.build());
		return factory;
	}

	/**
	 * Twitterアカウント.
	 */
	public static class TwitterAcount {

		/** ユーザー名. */
		public String userName;

		/** トークン. */
		public String token;

		/** トークンシークレット. */
		public String tokenSecret;

		/**
		 * コンストラクタ.
		 * @param userName ユーザー名
		 * @param token ユーザートークン
		 * @param tokenSecret ユーザートークンシークレット
		 */
		public TwitterAcount(String userName, String token, String tokenSecret) {
			this.userName = userName;
			this.token = token;
			this.tokenSecret = tokenSecret;
		}
	}

}
