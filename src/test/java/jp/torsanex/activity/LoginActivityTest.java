/*
 * Exercises the login screen. It checks input validation shown as dialogs, a wrong password, a
 * general server failure, a first login reached from the branching screen, and the new-account
 * link. `alertFor` types credentials, presses save, reads the dialog and closes it. `alertConfirm`
 * leaves the dialog open so the test can press yes and see how the server's answer is handled.
 * Server behaviour comes from users added to `blog` or from handlers registered on `Host`'s
 * server.
 */
package jp.torsanex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;

import java.io.File;

import jp.torsanex.AppTestCase;
import jp.torsanex.R;
import jp.torsanex.db.AccountDao;
import jp.torsanex.db.BeanAccount;
import jp.torsanex.host.BlogService;
import jp.torsanex.host.Host;
import jp.torsanex.host.StandInServer;
import jp.torsanex.utility.AmebaUtility;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class LoginActivityTest extends AppTestCase {

	private LoginActivity login;

	private String alertFor(String id, String password) {
		type(login, R.id.edt_id, id);
		type(login, R.id.edt_password, password);
		click(login, R.id.btn_save_account);
		Dialog dialog = latestDialog();
		String message = text(dialog, R.id.custom_dialog_text);
		// Closing the dialog keeps the screen clear before the next call types again.
		dialog.dismiss();
		return message;
	}

	@Test
	public void inputChecksShowTheirMessages() {
		login = start(LoginActivity.class);
		// A blank id with an empty password, an empty id, a blank password, and ids holding a
		// slash or a quote each produce the message asserted here.
		assertEquals(app.getString(R.string.login_dialog_message3), alertFor(" ", ""));
		assertEquals(app.getString(R.string.login_dialog_message1), alertFor("", "pw"));
		assertEquals(app.getString(R.string.login_dialog_message2), alertFor("alice", " "));
		assertEquals(app.getString(R.string.login_dialog_message7), alertFor("al/ice", "pw"));
		assertEquals(app.getString(R.string.login_dialog_message7), alertFor("al'ice", "pw"));
		// Dropping the active network makes otherwise valid input fail. It is checked last because
		// it stays in effect for the rest of the test.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals(app.getString(R.string.login_dialog_message6), alertFor("alice", "pw"));
	}

	@Test
	public void wrongPasswordShowsTheUnauthorizedMessage() {
		blog.addUser("alice", "secret", "アリスのブログ");
		login = start(LoginActivity.class);
		// Saving shows message4 first. Only after yes is pressed does the wrong password turn into
		// message7, and no account is stored.
		assertEquals(app.getString(R.string.login_dialog_message4), alertConfirm("alice", "wrong"));
		click(latestDialog(), R.id.custom_dialog_btn_yes);
		assertEquals(app.getString(R.string.login_dialog_message7), text(latestDialog(), R.id.custom_dialog_text));
		assertEquals(0, new AccountDao(app).countAll());
	}

	@Test
	public void otherFailureShowsTheGeneralMessage() throws Exception {
		login = start(LoginActivity.class);
		alertConfirm("alice", "pw");
		// Registered after the confirmation dialog has opened, so the 500 response answers the
		// request made when yes is pressed.
		Host.getServer().register(BlogService.API_HOST, exchange -> StandInServer.respond(exchange, 500, "text/plain", "down"));
		click(latestDialog(), R.id.custom_dialog_btn_yes);
		assertEquals(app.getString(R.string.login_dialog_message11), text(latestDialog(), R.id.custom_dialog_text));
	}

	private String alertConfirm(String id, String password) {
		type(login, R.id.edt_id, id);
		type(login, R.id.edt_password, password);
		click(login, R.id.btn_save_account);
		return text(latestDialog(), R.id.custom_dialog_text);
	}

	@Test
	public void firstLoginStoresTheAccountAndFeedsThenShowsTheMenu() throws Exception {
		blog.addUser("alice", "secret", "アリスのブログ", "日記");
		Activity branching = start(TopBranchingActivity.class);
		// Login is started from the very intent the branching screen asked a result for, so that
		// result can be handed back below.
		IntentForResult toLogin = shadowOf(branching).getNextStartedActivityForResult();
		login = start(LoginActivity.class, toLogin.intent);
		// The id is padded with spaces, and the stored account id below is "alice", so the screen
		// trims it.
		alertConfirm(" alice ", "secret");
		click(latestDialog(), R.id.custom_dialog_btn_yes);
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

		BeanAccount account = new AccountDao(app).getLoginUserAccountWithCheck();
		assertEquals("alice", account.amebaId);
		assertEquals("アリスのブログ", account.title);
		// A successful first login also writes the theme feed file into the account's directory.
		assertTrue(new File(AmebaUtility.getAccountDirectory(app, "alice"), "theme_feed.xml").exists());

		// Handing RESULT_OK back to the branching screen is what makes it go on to the menu.
		shadowOf(branching).receiveResult(toLogin.intent, Activity.RESULT_OK, null);
		MenuActivity menu = next(branching, MenuActivity.class);
		assertEquals("アリスのブログ", text(menu, R.id.txt_blog_main_title));
	}

	@Test
	public void newAccountLinkOpensRegistration() {
		login = start(LoginActivity.class);
		click(login, R.id.btn_get_new_account);
		assertEquals(app.getString(R.string.dialog_message3), text(latestDialog(), R.id.custom_dialog_text1));
		click(latestDialog(), R.id.custom_dialog_btn_yes);
		// Confirming opens the registration page as the data of the next started intent.
		assertEquals(Uri.parse("https://user.ameba.jp/regist/registerIntro.do?frmid=5011"), nextIntent(login).getData());
	}
}
