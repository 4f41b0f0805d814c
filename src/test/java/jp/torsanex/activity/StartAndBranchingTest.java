/*
 * Covers the title screen's version check against the version held by the blog service. It also
 * covers the branching screen, which picks what opens next: login, the account list, the menu, or
 * the entry editor for a shared image, or a dialog when storage is missing. The title screen
 * checks the version on a thread of its own, so `waitForTitle` advances the main looper and sleeps
 * until the screen starts something or shows a dialog.
 */
package jp.torsanex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import jp.torsanex.AppTestCase;
import jp.torsanex.R;
import jp.torsanex.db.AccountDao;
import jp.torsanex.utility.AmebaUtility;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

public class StartAndBranchingTest extends AppTestCase {

	/** 起動画面がバージョン確認のスレッドの結果を受けるまで待つ */
	private static Intent waitForTitle(TitleActivity title) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			// Each of up to 100 rounds moves the main looper's clock on 1.1 s so delayed posts
			// fall due, then sleeps 20 ms of real time for the checking thread.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
			Intent next = shadowOf(title).getNextStartedActivity();
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (next != null || (dialog != null && dialog.isShowing())) {
				// Returns null when a dialog appeared without a screen being started, which the
				// update test asserts.
				return next;
			}
			TimeUnit.MILLISECONDS.sleep(20);
		}
		throw new AssertionError("title screen did not move on");
	}

	@Test
	public void upToDateAppGoesOnToBranching() throws Exception {
		// バージョンファイルの行末の改行は版の一部ではない
		blog.setVersion(AmebaUtility.getVersionName(app) + "\n");
		TitleActivity title = start(TitleActivity.class);
		Intent next = waitForTitle(title);
		assertEquals(TopBranchingActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(title.isFinishing());
	}

	@Test
	public void offlineStartGoesOnToBranching() throws Exception {
		// A version the app would not match, yet being offline skips the check and goes on to
		// branching.
		blog.setVersion("9.9.9");
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Intent next = waitForTitle(start(TitleActivity.class));
		assertEquals(TopBranchingActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void newerVersionAsksForUpdateAndOpensStore() throws Exception {
		blog.setVersion("1.0.1");
		TitleActivity title = start(TitleActivity.class);
		// The test expects this version to count as newer than the app's, so a dialog shows and
		// nothing is started.
		assertNull(waitForTitle(title));
		Dialog dialog = latestDialog();
		assertEquals(app.getString(R.string.new_version_dialog_message1), text(dialog, R.id.custom_dialog_text));
		click(dialog, R.id.custom_dialog_btn_ok);
		assertEquals(Uri.parse("market://details?id=jp.torsanex"), nextIntent(title).getData());
		// OK opens the store page and closes the title screen.
		assertTrue(title.isFinishing());
	}

	@Test
	public void noAccountOpensLogin() throws Exception {
		Activity branching = start(TopBranchingActivity.class);
		assertEquals(LoginActivity.class.getName(), nextIntent(branching).getComponent().getClassName());
	}

	@Test
	public void accountsWithoutLoginOpenAccountList() throws Exception {
		loggedIn("alice", "secret", "アリスのブログ");
		// Accounts exist but none is logged in, which sends branching to the account list.
		new AccountDao(app).logoutAll();
		Activity branching = start(TopBranchingActivity.class);
		assertEquals(EditAccountActivity.class.getName(), nextIntent(branching).getComponent().getClassName());
	}

	@Test
	public void loggedInOpensMenuOrTheEditorWithASharedImage() throws Exception {
		loggedIn("alice", "secret", "アリスのブログ");
		Activity branching = start(TopBranchingActivity.class);
		assertEquals(MenuActivity.class.getName(), nextIntent(branching).getComponent().getClassName());

		Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
				.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/7"));
		share.setClass(app, TopBranchingActivity.class);
		Intent editor = nextIntent(start(TopBranchingActivity.class, share));
		assertEquals(EditBlogActivity.class.getName(), editor.getComponent().getClassName());
		// For a shared image, branching passes the stream's URI on to the editor as a string
		// extra.
		assertEquals("content://media/external/images/media/7", editor.getStringExtra("uri"));
	}

	@Test
	public void missingStorageShowsTheStorageDialog() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Activity branching = start(TopBranchingActivity.class);
		// With storage removed, branching starts nothing and shows its dialog, and OK closes the
		// screen.
		assertNull(shadowOf(branching).getNextStartedActivity());
		Dialog dialog = latestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.custom_dialog_btn_ok).performClick();
		assertTrue(branching.isFinishing());
	}
}
