/*
 * Uploads a blog entry in the background while a status-bar notification is shown.
 * executeBackground first discards any stored copy of an already-posted feed. It then uploads each
 * local image matched in the content and rewrites each match into a linked image tag that uses the
 * returned URL. Next it serializes the feed to XML, posts it, and refreshes the entry and theme
 * XML. On a bad response code it logs in again as the current login account before rethrowing.
 * onSuccess posts a completion notification and may open the tweet screen; onFailure saves the
 * feed back to the database and posts an error notification.
 */
package jp.torsanex.task;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.torsanex.R;
import jp.torsanex.activity.PublishActivity;
import jp.torsanex.activity.TwitterActivity;
import jp.torsanex.db.AccountDao;
import jp.torsanex.db.BeanAccount;
import jp.torsanex.db.FeedsDao;
import jp.torsanex.exception.BadResponseCodeException;
import jp.torsanex.utility.APIUtility;
import jp.torsanex.utility.AmebaSettings;
import jp.torsanex.utility.ContentImageUtility;
import jp.torsanex.xml.BeanEntryFeed;
import jp.torsanex.xml.XmlEntryFeedSerializer;
import jp.torsanex.xml.XmlImageUploadSerializer;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;

public class BlogUploadAsyncTask extends NotificationAsyncTask {
	private static final String TAG = BlogUploadAsyncTask.class.getSimpleName();
	
	private static final GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
	
	private static final String TRACKER_CATEGORY = "BlogUpload";
	
	/** 投稿に時間を要している旨のメッセージ表示までのウエイト時間（ミリ秒） */
	private static final int POST_SLOW_MESSAGE_WAIT = 1 * 60 * 1000;
	
	/**
	 * Volatile because the slow-message thread reads it while onSuccess or onFailure sets it on
	 * the UI thread.
	 */
	private volatile boolean isFinish = false;
	/**
	 * Set at the start of executeBackground and read by both callbacks to report the elapsed
	 * milliseconds.
	 */
	private long startTime = 0;
	
	private final BeanEntryFeed feed;
	private final boolean isTwitter;
	private final BeanAccount account;
	
	public BlogUploadAsyncTask(Context context, BeanEntryFeed feed, boolean isTwitter, BeanAccount account) {
		// The progress notification uses the system upload icon and the first status bar message.
		super(context, android.R.drawable.stat_sys_upload, context.getString(R.string.statusbar_message1));
		this.feed = feed;
		this.isTwitter = isTwitter;
		this.account = account;
	}

	@Override
	protected Object executeBackground() throws Throwable {
		startTime = SystemClock.elapsedRealtime();
		// Started before any network work so the one-minute timer covers the whole upload; the
		// thread only sleeps, then checks isFinish.
		new Thread(new PostSlowMessageDisplayTask()).start();
		
		// 既に投稿されたことのあるFeedの場合は破棄する
		if (!TextUtils.isEmpty(feed.id)) {
			// The stored row is deleted and the id cleared, so the feed no longer refers to the
			// earlier post.
			new FeedsDao(context).deleteById(feed.id);
			feed.id = null;
		}
		
		try {
			// １．コンテンツ内の画像をアップロードします
			
			// アップロード済みの画像のsrc属性を返されたURLへ置換します
			Matcher matcher = AmebaSettings.LOCAL_PHOTO_PATTERN.matcher(feed.content);
			// The matcher walks the content string as it was when matching began; Java strings are
			// immutable, so the replacements below don't shift its positions. Duplicate identical
			// tags are each uploaded again, and each replaceFirst hits the next remaining
			// occurrence in order.
			while(matcher.find()) {
				// Groups 1 to 4 supply the align, src, width and height used in the new tag below.
				String align = matcher.group(1);
				String src = matcher.group(2);
				String width = matcher.group(3);
				String height = matcher.group(4);
				
				// Each image is uploaded before the next match is searched; any failure aborts the
				// whole post.
				String imgUrl = postImageData(src);
				
				String newImgTag = "<div align=\"" + align + "\"><a href=\"" + imgUrl + "\"><img src=\"" + imgUrl + "\" width=\"" + width + "\" height=\"" + height + "\" /></a></div>";
				
	    		// Pattern.quote and Matcher.quoteReplacement stop regex characters in the old tag,
	    		// and '$' or '\' in the URL, from being interpreted.
	    		feed.content = feed.content.replaceFirst(Pattern.quote(matcher.group(0)), Matcher.quoteReplacement(newImgTag));
	    	}
			
			// ２．編集済みのRSSをPOSTします
			byte[] postXMLByteArray = XmlEntryFeedSerializer.write(feed);
			
			// Its string result becomes finishUrl in onSuccess.
			String result = APIUtility.postEntryAPI(account, context, postXMLByteArray, feed.entryEdit, feed.alternate);
			
			// Refresh failures are only logged, so a post that succeeded is still reported as a
			// success.
			try {
				// ３．最新のentry.xmlを取得します
				APIUtility.getAndSaveEntryXML(account, context);
				
				// ４．最新のtheme.xmlを取得します
				APIUtility.getAndSaveThemeXML(account, context);
			} catch (Exception e) {
				Log.d(TAG, "get latest XML failure...", e);
			}
			
			return result;

		} catch (BadResponseCodeException e) {
			Log.d(TAG, "bad response code...", e);
			// Logs in again only when the failing account is the current login account. The
			// original exception is then rethrown so onFailure still runs; if the login itself
			// throws, that exception replaces the original.
			BeanAccount loginUserInfo = new AccountDao(context).getLoginUserAccount();
			if (loginUserInfo != null && loginUserInfo.amebaId.equals(account.amebaId)) {
				Log.d(TAG, "再ログインしてアカウント情報の復旧を試みます");
				APIUtility.login(context, account.amebaId, account.passwordDisp);
				Log.d(TAG, "再ログインに成功しました");
			}
			throw e;
		}
	}
	
	@Override
	protected void onSuccess(Object result) {
		
		// Elapsed milliseconds since executeBackground started, sent as the event label.
		tracker.trackEvent(TRACKER_CATEGORY, "success", Long.toString(SystemClock.elapsedRealtime() - startTime), 1);
		
		// Stops the slow-message thread from showing its toast if it wakes later.
		isFinish = true;
		
		String finishUrl = (String)result;
		
		boolean isFutureTweetCancel = false;
		
		// A publish time later than now means a scheduled post, so the automatic tweet is skipped
		// for it.
		if (isTwitter && feed.published > System.currentTimeMillis()) {
			// 予約投稿の場合は、自動ツイートの機能は使用できない
			isFutureTweetCancel = true;
		}
		
		// For example, the title "Trip" replaces every "__title__" in the message template.
		String message = context.getString(R.string.statusbar_message2).replace("__title__", feed.title);
		// A fresh id, different from the progress notificationID, so this notification stays after
		// the base class cancels the progress one.
		int notificationID = UNIQUE_ID_SOURCE.incrementAndGet();
		
		/* Notificationの生成、表示 */
		Notification notification = new Notification(R.drawable.icon, message, System.currentTimeMillis());
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
		Intent intent = new Intent(context, PublishActivity.class);
		intent.putExtra(PublishActivity.EXTRA_ERROR, false);
		intent.putExtra(PublishActivity.EXTRA_PUBLISHFLG, feed.publishFlg);
		intent.putExtra(PublishActivity.EXTRA_URL, finishUrl);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		// ユニークなType指定を行わないとIntentの内容が同じ全てのNotificationが同じ挙動となるため
		intent.setType(String.valueOf(notificationID));
		// Request code 0 with FLAG_CANCEL_CURRENT relies on the unique type to keep each
		// notification's intent separate.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		String applicationName = context.getResources().getString(R.string.app_name);
		notification.setLatestEventInfo(context, applicationName, message, contentIntent);
		
		notificationManager.notify(notificationID, notification);
		
		String toastMessage = message;
		if (isFutureTweetCancel) {
			// 予約投稿の場合は、その旨も表示する（ツイートボタンを押したのに何も表示されないとユーザが混乱する）
			toastMessage += "\n" + context.getString(R.string.twitter_future_message);
		}
		Toast.makeText(context, toastMessage, Toast.LENGTH_LONG).show();
		
		// The Twitter screen's intent gets the same unique type, so it also differs from post to
		// post.
		if (isTwitter && !isFutureTweetCancel) {
			Intent twitterIntent = new Intent(context, TwitterActivity.class);
			twitterIntent.putExtra(TwitterActivity.EXTRA_TITLE, feed.title);
			twitterIntent.putExtra(TwitterActivity.EXTRA_URL, finishUrl);
			twitterIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			twitterIntent.setType(String.valueOf(notificationID));
			context.startActivity(twitterIntent);
		}
	}
	
	@Override
	protected void onFailure(Throwable e) {
		tracker.trackEvent(TRACKER_CATEGORY, "failure", Long.toString(SystemClock.elapsedRealtime() - startTime), 1);
		
		isFinish = true;
		
		try {
			// The feed is saved so the user can retry; its images may already be rewritten to
			// uploaded URLs. A save failure is only logged, so the error notification still
			// appears.
			new FeedsDao(context).insertOrUpdateFeeds(feed);
		} catch (Exception ex) {
			Log.d(TAG, "saveFeeds failure...", ex);
		}
		
		String message = context.getString(R.string.statusbar_message3).replace("__title__", feed.title);
		
		Notification notification = new Notification(
				R.drawable.icon, 
				message,
				System.currentTimeMillis());
		
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
		int notificationID = UNIQUE_ID_SOURCE.incrementAndGet();
		Intent intent = new Intent(context, PublishActivity.class);
		// The error notification carries only the error flag, with no URL or publish flag.
		intent.putExtra(PublishActivity.EXTRA_ERROR, true);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		// ユニークなType指定を行わないとIntentの内容が同じ全てのNotificationが同じ挙動となるため
		intent.setType(String.valueOf(notificationID));
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		String applicationName = context.getResources().getString(R.string.app_name);
		notification.setLatestEventInfo(context, applicationName, message, contentIntent);
		
		notificationManager.notify(notificationID, notification);
		
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * 画像データを投稿します
	 * @param imgSrc 画像のURI文字列
	 * @return 投稿した画像のURL
	 * @throws Exception
	 */
    private String postImageData(final String imgSrc) throws Exception {
    	// The content resolver both reads the MIME type and loads the scaled bitmap for the URI.
    	ContentResolver contentResolver = context.getContentResolver();
    	
    	Uri imgUri = Uri.parse(imgSrc);
    	
    	// 当該データのMIME_TYPEを取得します
    	String mimeType = ContentImageUtility.getMimeTypeFromContentsProvider(contentResolver, imgUri);
    	
    	Log.d(TAG, "postImageData start: uri=" + imgUri.toString() + ", mimeType=" + mimeType);
    	
    	// 当該Uri上のデータを縮小した上で読み込みます
    	Bitmap bitmap = ContentImageUtility.loadScaleBitmapFromContentsProvider(contentResolver, imgUri);
    	// Records the scaled size, for example "640x480", as the event label.
    	tracker.trackEvent("PostImage", "size", new StringBuilder().append(bitmap.getWidth()).append("x").append(bitmap.getHeight()).toString(), 1);
    	Log.d(TAG, "loadScaleBitmap success: width=" + bitmap.getWidth() + ", height=" + bitmap.getHeight());

    	// 上記で取得したBitmapをMIME_TYPEを元にbyte[]へ変換します
    	final ByteArrayOutputStream os = new ByteArrayOutputStream(100 * 1024);
    	// Encodes as PNG only for image/png; any other or unknown MIME type becomes JPEG at
    	// quality 100.
    	try {
    		if ("image/png".equals(mimeType)) {
    			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
    		} else {
    			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
    		}
    	} finally {
    		// Closing a ByteArrayOutputStream keeps its bytes, so toByteArray below still works.
    		IOUtils.closeQuietly(os);
    	}
    	// Recycled once encoded, which frees the pixel memory before the Base64 copy is made.
    	bitmap.recycle();
    	byte[] byteArray = os.toByteArray();
    	
    	Log.d(TAG, "byteArray.length=" + byteArray.length);
    	
    	// byte[]をBase64形式へエンコードします
    	String base64 = new String(Base64.encodeBase64(byteArray), "US-ASCII");
    	// Releases the reference so the raw bytes can be collected while the XML is built.
    	byteArray = null;
    	
    	Log.d(TAG, "base64.length()=" + base64.length());
    	
    	// Feedへ埋め込むパラメータをMAPとして渡します
    	final Map<String, String> paramMap = new HashMap<String, String>();
    	paramMap.put(XmlImageUploadSerializer.MAP_KEY_MIME_TYPE, mimeType);
    	paramMap.put(XmlImageUploadSerializer.MAP_KEY_BASE64_STR, base64);
    	
    	// Feedを生成します
    	byte[] postXMLByteArray = XmlImageUploadSerializer.write(paramMap);
    	Log.d(TAG, "postXMLByteArray.length()=" + postXMLByteArray.length);
		// Returns the uploaded image URL that the rewritten tag uses.
		return APIUtility.postImageAPI(account, context, postXMLByteArray);
	}
	
	/**
	 * Runs on its own thread and casts context to Activity to post the toast on the UI thread, so
	 * the task must be built with an Activity.
	 */
	private class PostSlowMessageDisplayTask implements Runnable {
		
		public void run() {
			SystemClock.sleep(POST_SLOW_MESSAGE_WAIT);
			// Checked once, after the sleep; if the task finishes later, nothing more happens.
			if (!isFinish) {
				tracker.trackEvent(TRACKER_CATEGORY, "slow", "slow", 1);
				final Activity activity = (Activity) context;
				activity.runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(activity, R.string.post_slow_message, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
		
	}
	
}
