/*
 * Exercises the Twitter settings reached from the account screen. While no account is saved, the
 * settings button opens TwitterLoginActivity; once one is saved, the same button asks to log out
 * instead. Login saves the account through TwitterUtility and turns on the twitter_publish
 * preference, and logout clears both. Checks on input and on the network show message dialogs
 * before any login attempt, and they leave nothing saved.
 */
package jp.torsanex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import jp.torsanex.AppTestCase;
import jp.torsanex.R;
import jp.torsanex.host.Host;
import jp.torsanex.utility.TwitterUtility;

import org.junit.Before;
import org.junit.Test;

/**
 * アカウント画面の Twitter 設定: Twitter の代役へのログイン、失敗、ログアウト.
 */
public class TwitterLoginActivityTest extends AppTestCase {

	@Before
	public void setUpTwitter() {
		// The only valid credentials; the wrong-password test relies on any other password being
		// refused.
		Host.getTwitter().addUser("torsa_tw", "tw-pass");
	}

	/**
	 * next() takes the activity that the button started, so the button's target is checked as
	 * well.
	 */
	private TwitterLoginActivity openTwitterSettings(EditAccountActivity account) throws Exception {
		click(account, R.id.btn_twitter_settings);
		return next(account, TwitterLoginActivity.class);
	}

	private static void login(TwitterLoginActivity login, String userName, String password) {
		type(login, R.id.edt_username, userName);
		type(login, R.id.edt_password, password);
		click(login, R.id.btn_login);
	}

	/**
	 * Reads the flag straight from the app's settings preferences with a default of false, so a
	 * missing key reads the same as logged out.
	 */
	private boolean twitterPublish() {
		return app.getSharedPreferences("jp.torsanex.Settings", Context.MODE_PRIVATE).getBoolean("twitter_publish", false);
	}

	@Test
	public void loginFromSettingsSavesAccountAndSettingsShowIt() throws Exception {
		EditAccountActivity account = start(EditAccountActivity.class);
		TwitterLoginActivity login = openTwitterSettings(account);
		login(login, "torsa_tw", "tw-pass");

		// On success the login screen closes and returns to the account screen, which is why the
		// account screen's button can be clicked again right after.
		assertTrue(login.isFinishing());
		TwitterUtility.TwitterAcount saved = TwitterUtility.getSavedTwitterAccount(app);
		assertEquals("torsa_tw", saved.userName);
		assertTrue(twitterPublish());
		// 設定ボタンはもうログイン画面ではなく、保存したアカウントからのログアウトを尋ねる
		click(account, R.id.btn_twitter_settings);
		assertNull(shadowOf(account).getNextStartedActivity());
		assertEquals("Twitterアカウント「torsa_tw」からログアウトしますか？", text(latestDialog(), R.id.custom_dialog_text));
	}

	@Test
	public void wrongPasswordShowsFailureAndSavesNothing() throws Exception {
		TwitterLoginActivity login = openTwitterSettings(start(EditAccountActivity.class));
		login(login, "torsa_tw", "wrong");

		assertEquals(app.getString(R.string.twitter_dialog_message_login_failure), text(latestDialog(), R.id.custom_dialog_text));
		// After a failure the screen stays open, so the user can retry.
		assertFalse(login.isFinishing());
		assertNull(TwitterUtility.getSavedTwitterAccount(app));
	}

	@Test
	public void logoutRemovesSavedAccount() throws Exception {
		EditAccountActivity account = start(EditAccountActivity.class);
		login(openTwitterSettings(account), "torsa_tw", "tw-pass");

		click(account, R.id.btn_twitter_settings);
		// Confirming with yes performs the logout.
		click(latestDialog(), R.id.custom_dialog_btn_yes);

		assertNull(TwitterUtility.getSavedTwitterAccount(app));
		assertFalse(twitterPublish());
		assertEquals(app.getString(R.string.twitter_dialog_message_logout_success), text(latestDialog(), R.id.custom_dialog_text));
		// Once logged out, the button opens the login screen again, so it has gone back to its
		// first role.
		click(account, R.id.btn_twitter_settings);
		next(account, TwitterLoginActivity.class);
	}

	@Test
	public void inputAndNetworkAreCheckedBeforeLogin() throws Exception {
		TwitterLoginActivity login = openTwitterSettings(start(EditAccountActivity.class));
		// An empty user name and an empty password each give their own dialog. Each is dismissed
		// with OK, so the next latestDialog belongs to the next attempt.
		login(login, "", "tw-pass");
		assertEquals(app.getString(R.string.twitter_dialog_message_username_empty), text(latestDialog(), R.id.custom_dialog_text));
		click(latestDialog(), R.id.custom_dialog_btn_ok);
		login(login, "torsa_tw", "");
		assertEquals(app.getString(R.string.login_dialog_message2), text(latestDialog(), R.id.custom_dialog_text));
		click(latestDialog(), R.id.custom_dialog_btn_ok);
		// Removing the active network makes the third attempt fail with the network message even
		// though its input is valid, and nothing is saved.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		login(login, "torsa_tw", "tw-pass");
		assertEquals(app.getString(R.string.login_dialog_message6), text(latestDialog(), R.id.custom_dialog_text));
		assertNull(TwitterUtility.getSavedTwitterAccount(app));
	}
}
