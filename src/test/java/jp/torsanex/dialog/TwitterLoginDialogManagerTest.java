/*
 * Covers the Twitter login dialog that appears when an entry with the tweet box ticked is saved
 * and no Twitter account is stored. The setup reuses TwitterActivityTest.writeEntry and clicks
 * save, so each test starts with that dialog as latestDialog. A success saves the account, keeps
 * the tick and goes on to the post-method list. Cancel closes the dialog without posting. Bad
 * input, a wrong password and no network each show a message dialog while the login dialog stays
 * open.
 */
package jp.torsanex.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import jp.torsanex.AppTestCase;
import jp.torsanex.R;
import jp.torsanex.activity.EditBlogActivity;
import jp.torsanex.activity.TwitterActivityTest;
import jp.torsanex.host.Host;
import jp.torsanex.utility.TwitterUtility;

import org.junit.Before;
import org.junit.Test;

/**
 * 記事の編集画面で「ツイートする」にチェックして投稿するとき、Twitter アカウントがなければ出るログインダイアログ.
 */
public class TwitterLoginDialogManagerTest extends AppTestCase {

	private EditBlogActivity edit;

	@Before
	public void writeEntryWithTweet() throws Exception {
		// twitterLoggedIn is not called here, so saving finds no account and opens the dialog.
		Host.getTwitter().addUser("torsa_tw", "tw-pass");
		loggedIn("torsa", "blog-pass", "とるさのブログ", "日記");
		edit = TwitterActivityTest.writeEntry("春の散歩");
		click(edit, R.id.btn_save);
	}

	/**
	 * Fills the dialog's own fields, then taps its login button.
	 */
	private static void login(Dialog dialog, String userName, String password) {
		((TextView) dialog.findViewById(R.id.edt_username)).setText(userName);
		((TextView) dialog.findViewById(R.id.edt_password)).setText(password);
		click(dialog, R.id.btn_login);
	}

	/** 投稿方法の一覧が出ているか */
	private static boolean postListShown() {
		// After a good login the latest dialog must be the post-method list, which is recognised
		// by its four rows; the showing check rules out a list that has already been dismissed.
		Dialog dialog = latestDialog();
		ListView list = (ListView) dialog.findViewById(R.id.custom_dialog_list);
		return dialog.isShowing() && list != null && list.getCount() == 4;
	}

	@Test
	public void loginInDialogKeepsTweetTickedAndGoesOnToPost() throws Exception {
		Dialog dialog = latestDialog();
		// The title is read with the dialog's own context, the same way the dialog gets it.
		assertEquals(dialog.getContext().getString(R.string.word_twitter_account_info), shadowOf(dialog).getTitle().toString());
		login(dialog, "torsa_tw", "tw-pass");

		assertFalse(dialog.isShowing());
		assertEquals("torsa_tw", TwitterUtility.getSavedTwitterAccount(app).userName);
		assertTrue(((CheckBox) edit.findViewById(R.id.chk_tweet_publish)).isChecked());
		assertTrue(postListShown());
	}

	@Test
	public void cancelClosesDialogWithoutPosting() throws Exception {
		Dialog dialog = latestDialog();
		click(dialog, R.id.btn_cancel);

		assertFalse(dialog.isShowing());
		// No other dialog opened after cancel, no account was saved and no entry was posted.
		assertSame(dialog, latestDialog());
		assertNull(TwitterUtility.getSavedTwitterAccount(app));
		assertTrue(blog.getUser("torsa").entries.isEmpty());
	}

	@Test
	public void wrongPasswordShowsFailureAndDialogStays() throws Exception {
		Dialog dialog = latestDialog();
		login(dialog, "torsa_tw", "wrong");

		assertEquals(app.getString(R.string.twitter_dialog_message_login_failure), text(latestDialog(), R.id.custom_dialog_text));
		// The failure message is shown on top. Dismissing it reveals the login dialog still open,
		// and a correct retry then reaches the list.
		click(latestDialog(), R.id.custom_dialog_btn_ok);
		assertTrue(dialog.isShowing());
		assertNull(TwitterUtility.getSavedTwitterAccount(app));
		login(dialog, "torsa_tw", "tw-pass");
		assertTrue(postListShown());
	}

	@Test
	public void inputAndNetworkAreCheckedBeforeLogin() throws Exception {
		Dialog dialog = latestDialog();
		// The error dialogs are not dismissed between attempts, so each new attempt's message
		// becomes latestDialog.
		login(dialog, "", "tw-pass");
		assertEquals(app.getString(R.string.twitter_dialog_message_username_empty), text(latestDialog(), R.id.custom_dialog_text));
		login(dialog, "torsa_tw", "");
		assertEquals(app.getString(R.string.login_dialog_message2), text(latestDialog(), R.id.custom_dialog_text));
		// Without an active network even valid credentials give the network message, the dialog
		// stays open and nothing is saved.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		login(dialog, "torsa_tw", "tw-pass");
		assertEquals(app.getString(R.string.login_dialog_message6), text(latestDialog(), R.id.custom_dialog_text));
		assertTrue(dialog.isShowing());
		assertNull(TwitterUtility.getSavedTwitterAccount(app));
	}
}
