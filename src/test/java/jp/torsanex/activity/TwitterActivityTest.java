/*
 * Drives the tweet screen in two ways: by posting a public entry with the tweet box ticked, which
 * leads to TwitterActivity, or by starting TwitterActivity directly with a title and URL in its
 * intent. Every test reads the same statuses list set up before it, so an assertion on that list
 * sees only what that test sent. twitterLoggedIn must run before a send can find an account; the
 * last test shows the dialog that appears without it. Results are checked through the edit box,
 * the remaining-count label, the latest toast and the notification manager.
 */
package jp.torsanex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import jp.torsanex.AppTestCase;
import jp.torsanex.R;
import jp.torsanex.host.Host;
import jp.torsanex.utility.TwitterUtility;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * 投稿後のツイート: 投稿から TwitterActivity へ、短縮URL、文字数、送信、重複、失敗の通知.
 */
public class TwitterActivityTest extends AppTestCase {

	private static final String BLOG_URL = "http://s.torsanex.jp/torsa/entry-1.html";

	/**
	 * The accepted posts of the Twitter user added before each test; an empty list means nothing
	 * reached the host.
	 */
	private List<String> statuses;

	@Before
	public void setUpTwitter() {
		// The user is registered here so that twitterLoggedIn can exchange this same name and
		// password for a token.
		statuses = Host.getTwitter().addUser("torsa_tw", "tw-pass").statuses;
	}

	/** ログイン中のブログで新しい記事を書く (タイトル、最初のテーマ、本文の画面から返った本文、ツイートにチェック) */
	public static EditBlogActivity writeEntry(String title) {
		// Public and static so that TwitterLoginDialogManagerTest can reuse it. The order of steps
		// matters: the theme click must open its dialog before the first row is clicked, and the
		// content result must be delivered against the intent that the content click started, so
		// nextIntent has to follow that click.
		EditBlogActivity edit = start(EditBlogActivity.class);
		type(edit, R.id.edt_title, title);
		click(edit, R.id.txt_theme);
		((ListView) latestDialog().findViewById(R.id.custom_dialog_list)).performItemClick(null, 0, 0);
		click(edit, R.id.edt_content);
		shadowOf(edit).receiveResult(nextIntent(edit), Activity.RESULT_OK, new Intent().putExtra("content", "今日の日記です"));
		((CheckBox) edit.findViewById(R.id.chk_tweet_publish)).setChecked(true);
		return edit;
	}

	/** 投稿方法の一覧で「全員に公開」を選ぶ */
	public static void postPublic(EditBlogActivity edit) {
		// Save opens the post-method list, and row 0 is the public choice; idle runs the queued
		// work, so the upload has finished before the caller makes its assertions.
		click(edit, R.id.btn_save);
		((ListView) latestDialog().findViewById(R.id.custom_dialog_list)).performItemClick(null, 0, 0);
		idle();
	}

	private void twitterLoggedIn() throws Exception {
		// Stores the token as the saved Twitter account, which TwitterActivity looks up before it
		// sends.
		TwitterUtility.saveTwitterAccount(app, TwitterUtility.getAccessTokentByXAuth("torsa_tw", "tw-pass"));
	}

	private TwitterActivity openTweet(String title, String url) {
		// The screen builds its default text from these two extras.
		Intent intent = new Intent(app, TwitterActivity.class).putExtra("title", title).putExtra("url", url);
		return start(TwitterActivity.class, intent);
	}

	private static void tweet(TwitterActivity twitter, String text) {
		type(twitter, R.id.edt_tweet, text);
		click(twitter, R.id.btn_tweet);
	}

	@Test
	public void postWithTweetOpensTweetWithTitleAndShortUrlAndCount() throws Exception {
		loggedIn("torsa", "blog-pass", "とるさのブログ", "日記");
		twitterLoggedIn();
		EditBlogActivity edit = writeEntry("春の散歩");
		postPublic(edit);

		assertEquals("春の散歩", blog.getUser("torsa").entries.get(0).title);
		TwitterActivity twitter = next(edit, TwitterActivity.class);
		String text = text(twitter, R.id.edt_tweet);
		// The default text is a fixed prefix, the title in brackets, a space and a shortened link,
		// and the count label shows 140 minus its length.
		assertTrue(text, text.matches("ブログを更新しました「春の散歩」 http://bit\\.ly/\\w+"));
		assertEquals(String.valueOf(140 - text.length()), text(twitter, R.id.txt_tweet_count));
		// The added text " #散歩" is four characters (a space, '#' and two kanji), so the count
		// drops by exactly 4 and the label follows each edit.
		type(twitter, R.id.edt_tweet, text + " #散歩");
		assertEquals(String.valueOf(140 - text.length() - 4), text(twitter, R.id.txt_tweet_count));
	}

	@Test
	public void sendingPutsStatusOnTwitterAndSaysSo() throws Exception {
		twitterLoggedIn();
		// 題名の $ や \ もそのまま入る
		TwitterActivity twitter = openTweet("春の散歩 $1 \\", BLOG_URL);
		String text = text(twitter, R.id.edt_tweet);
		assertTrue(text, text.startsWith("ブログを更新しました「春の散歩 $1 \\」 "));
		click(twitter, R.id.btn_tweet);

		// A successful send closes the screen, puts exactly the sent text on the host and reports
		// success in a toast.
		assertTrue(twitter.isFinishing());
		assertEquals(Arrays.asList(text), statuses);
		assertEquals(app.getString(R.string.twitter_tweet_success_message), ShadowToast.getTextOfLatestToast());
		// 送信中の通知は終われば消える
		assertTrue(shadowOf(notificationManager()).getAllNotifications().isEmpty());
	}

	@Test
	public void sameTextAgainGivesDuplicateMessage() throws Exception {
		twitterLoggedIn();
		tweet(openTweet("春の散歩", BLOG_URL), "春の散歩に行きました");
		// The second screen sends the same text. The list still holds one status and the toast is
		// the duplicate message, not the failure one, so a repeat is told apart from other errors
		// and leaves no notification.
		tweet(openTweet("春の散歩", BLOG_URL), "春の散歩に行きました");

		assertEquals(Arrays.asList("春の散歩に行きました"), statuses);
		assertEquals(app.getString(R.string.twitter_tweet_duplicate_message), ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(notificationManager()).getAllNotifications().isEmpty());
	}

	@Test
	public void failureNotifiesAndNotificationReopensWithText() throws Exception {
		twitterLoggedIn();
		TwitterActivity twitter = openTweet("春の散歩", BLOG_URL);
		// Adding 120 '。' to the non-empty default text pushes it past 140 characters, and that is
		// what makes this send fail.
		String tooLong = text(twitter, R.id.edt_tweet) + "。".repeat(120);
		tweet(twitter, tooLong);

		String failure = app.getString(R.string.twitter_tweet_failure_message);
		assertEquals(failure, ShadowToast.getTextOfLatestToast());
		// The failure leaves one notification. Its content intent, started again, restores the
		// rejected text into a new screen, so the user can edit it and resend.
		Notification notification = shadowOf(notificationManager()).getAllNotifications().get(0);
		assertEquals(failure, notification.tickerText.toString());
		Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
		TwitterActivity again = start(TwitterActivity.class, reopen);
		assertEquals(tooLong, text(again, R.id.edt_tweet));
		// A short resend from the reopened screen succeeds, and the failed text never reached the
		// list.
		tweet(again, "春の散歩に行きました");
		assertEquals(Arrays.asList("春の散歩に行きました"), statuses);
	}

	@Test
	public void futureDatedPostDoesNotOpenTweetAndSaysSo() throws Exception {
		loggedIn("torsa", "blog-pass", "とるさのブログ", "日記");
		twitterLoggedIn();
		EditBlogActivity edit = writeEntry("来年の予定");
		click(edit, R.id.txt_date);
		DatePickerDialog picker = (DatePickerDialog) latestDialog();
		Calendar now = Calendar.getInstance();
		// The date is day 1 of the same month next year, so it is in the future whatever today is.
		picker.updateDate(now.get(Calendar.YEAR) + 1, now.get(Calendar.MONTH), 1);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		postPublic(edit);

		assertEquals("来年の予定", blog.getUser("torsa").entries.get(0).title);
		// The entry is still posted, but the toast ends with the future-date message after a
		// newline. No activity is started and nothing is tweeted, so the tweet screen is skipped
		// for future-dated posts.
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("\n" + app.getString(R.string.twitter_future_message)));
		assertNull(shadowOf(edit).getNextStartedActivity());
		assertTrue(statuses.isEmpty());
	}

	@Test
	public void emptyTextOrNoAccountIsRefusedOnScreen() throws Exception {
		// The default text is not empty here, so the first dialog can only come from the missing
		// account.
		TwitterActivity twitter = openTweet("春の散歩", BLOG_URL);
		click(twitter, R.id.btn_tweet);
		assertEquals(app.getString(R.string.twitter_dialog_message_account_not_found), text(latestDialog(), R.id.custom_dialog_text));
		// The dialog is dismissed, so that the next latestDialog is the one for empty text.
		click(latestDialog(), R.id.custom_dialog_btn_ok);
		twitterLoggedIn();
		tweet(twitter, "");
		assertEquals(app.getString(R.string.twitter_dialog_message_tweet_empty), text(latestDialog(), R.id.custom_dialog_text));
		assertTrue(!twitter.isFinishing() && statuses.isEmpty());
	}

	private NotificationManager notificationManager() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
