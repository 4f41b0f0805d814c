/*
 * Tests the account screens from the list down: marking the current account, adding a second
 * account that takes over as the current one, logging out and back in, and deleting an account
 * along with its saved feed. Also covers the inquiry mail, the application info screen and the
 * registration link. Each check goes through the confirm dialog where the screen shows one, then
 * asserts on AccountDao and on the intents started.
 */
package jp.torsanex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;

import java.io.File;

import jp.torsanex.AppTestCase;
import jp.torsanex.R;
import jp.torsanex.db.AccountDao;
import jp.torsanex.utility.AmebaUtility;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class AccountsTest extends AppTestCase {

	private AddAccountActivity openAccount(EditAccountActivity accounts, int row) {
		((LinearLayout) accounts.findViewById(R.id.list_account)).getChildAt(row * 2).performClick();
		// Starts the edit screen with exactly the intent the list started, extras included.
		return start(AddAccountActivity.class, nextIntent(accounts));
	}

	/**
	 * Clicks the button, checks the confirm dialog shows the expected text, then answers yes.
	 */
	private void confirm(Activity screen, int button, int message) {
		click(screen, button);
		assertEquals(app.getString(message), text(latestDialog(), R.id.custom_dialog_text));
		click(latestDialog(), R.id.custom_dialog_btn_yes);
	}

	@Test
	public void listMarksTheCurrentAccountAndAnAddedAccountBecomesCurrent() throws Exception {
		loggedIn("alice", "secret", "アリスのブログ");
		// bob exists only on the service; the app has not logged in as him yet.
		blog.addUser("bob", "hunter2", "ボブのブログ");
		EditAccountActivity accounts = start(EditAccountActivity.class);
		View row = ((LinearLayout) accounts.findViewById(R.id.list_account)).getChildAt(0);
		assertEquals("アリスのブログ", ((android.widget.TextView) row.findViewById(R.id.txt_list_account_item_title)).getText().toString());
		// The current account's row uses the checked check-box background.
		assertEquals(R.drawable.btn_check_box_checked,
				shadowOf(row.findViewById(R.id.img_list_account_item_chkbox).getBackground()).getCreatedFromResId());

		click(accounts, R.id.btn_add_account);
		IntentForResult toAdd = shadowOf(accounts).getNextStartedActivityForResult();
		AddAccountActivity add = start(AddAccountActivity.class, toAdd.intent);
		// Saving alice's id with a wrong password is stopped with login_dialog_message5, and the
		// screen stays open for another try.
		type(add, R.id.edt_id, "alice");
		type(add, R.id.edt_password, "x");
		click(add, R.id.btn_save_account);
		assertEquals(app.getString(R.string.login_dialog_message5), text(latestDialog(), R.id.custom_dialog_text));
		type(add, R.id.edt_id, "bob");
		type(add, R.id.edt_password, "hunter2");
		confirm(add, R.id.btn_save_account, R.string.login_dialog_message4);
		assertTrue(add.isFinishing());

		// After bob's login, he is the logged-in account and alice's loninFlag is 0.
		assertEquals("bob", new AccountDao(app).getLoginUserAccount().amebaId);
		assertEquals(0, new AccountDao(app).getAccountByAmebaId("alice").loninFlag);
		// Returning RESULT_OK to the list closes it as well.
		shadowOf(accounts).receiveResult(toAdd.intent, Activity.RESULT_OK, null);
		assertTrue(accounts.isFinishing());
	}

	@Test
	public void logOutThenLogInAgainThenDelete() throws Exception {
		loggedIn("alice", "secret", "アリスのブログ");
		AddAccountActivity account = openAccount(start(EditAccountActivity.class), 0);
		// The log-out button is shown for the account that is currently logged in.
		assertEquals(View.VISIBLE, account.findViewById(R.id.btn_out_account).getVisibility());
		confirm(account, R.id.btn_out_account, R.string.login_dialog_message9);
		assertTrue(account.isFinishing());
		assertFalse(new AccountDao(app).isExistLoginAccount());

		account = openAccount(start(EditAccountActivity.class), 0);
		// For a logged-out account the save button reads word_login and the stored password is
		// filled in.
		assertEquals(app.getString(R.string.word_login), text(account, R.id.btn_save_account));
		assertEquals("secret", text(account, R.id.edt_password));
		confirm(account, R.id.btn_save_account, R.string.login_dialog_message4);
		assertEquals("alice", new AccountDao(app).getLoginUserAccount().amebaId);

		account = openAccount(start(EditAccountActivity.class), 0);
		confirm(account, R.id.btn_delete_account, R.string.login_dialog_message10);
		assertTrue(account.isFinishing());
		// Deleting removes the database row and the feed file that login wrote under the account's
		// directory.
		assertEquals(0, new AccountDao(app).countAll());
		assertFalse(new File(app.getFilesDir(), "alice/event_feed.xml").exists());
	}

	@Test
	public void inquiryApplicationInfoAndRegistration() throws Exception {
		loggedIn("alice", "secret", "アリスのブログ");
		EditAccountActivity accounts = start(EditAccountActivity.class);

		click(accounts, R.id.btn_inquiry);
		Intent mail = nextIntent(accounts);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals(Uri.parse("mailto:" + app.getString(R.string.inquiry_address)), mail.getData());
		// The mail body includes the application version.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Application ( 1.0.0 )"));

		click(accounts, R.id.btn_application_info);
		ApplicationInfoActivity info = next(accounts, ApplicationInfoActivity.class);
		assertEquals("Version:" + AmebaUtility.getVersionName(app), text(info, R.id.txt_version));

		click(accounts, R.id.btn_get_account);
		click(latestDialog(), R.id.custom_dialog_btn_yes);
		// Answering yes in the dialog opens the registration page, and no other screen is started
		// afterwards.
		assertEquals(Uri.parse("https://user.ameba.jp/regist/registerIntro.do?frmid=5011"), nextIntent(accounts).getData());
		assertNull(shadowOf(accounts).getNextStartedActivity());
	}
}
