/*
 * Checks AccountDao against the app database and its content provider: there is one row per
 * account id, one account is marked as logged in, the provider answers only certain URIs, and a
 * login account with missing files is detected and can be deleted while its files are kept.
 */
package jp.torsanex.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;

import jp.torsanex.AppTestCase;
import jp.torsanex.utility.AmebaUtility;

import org.junit.Test;

public class AccountDaoTest extends AppTestCase {

	private static BeanAccount account(String amebaId, String password) {
		BeanAccount bean = new BeanAccount();
		bean.amebaId = amebaId;
		bean.password = password;
		bean.passwordDisp = password;
		return bean;
	}

	@Test
	public void insertOrUpdateKeepsOneRowPerIdAndLogsItIn() {
		// Saving with "one", logging everyone out and saving again with "two" still leaves one
		// row, now with passwordDisp "two" and loninFlag 1. So saving an existing id updates its
		// row and also logs it in.
		AccountDao dao = new AccountDao(app);
		dao.insertOrUpdateAccount(account("alice", "one"));
		dao.logoutAll();
		dao.insertOrUpdateAccount(account("alice", "two"));
		assertEquals(1, dao.countAll());
		BeanAccount stored = dao.getAccountByAmebaId("alice");
		assertEquals("two", stored.passwordDisp);
		assertEquals(1, stored.loninFlag);
	}

	@Test
	public void providerAnswersItsUrisAndRefusesOthers() {
		AccountDao dao = new AccountDao(app);
		dao.insertOrUpdateAccount(account("alice", "one"));
		dao.insertOrUpdateAccount(account("bob", "two"));
		// After logoutAll, saving bob again makes bob the only logged-in account, so login_flag/1
		// returns exactly one row.
		dao.logoutAll();
		dao.insertOrUpdateAccount(account("bob", "two"));
		Cursor cursor = app.getContentResolver().query(Uri.parse("content://jp.torsanex/accounts/login_flag/1"), null, null, null, null);
		assertEquals(1, cursor.getCount());
		cursor.moveToFirst();
		assertEquals("bob", cursor.getString(cursor.getColumnIndex("ameba_id")));
		cursor.close();
		// 呼び出し側の条件の ? にはその引数が入る (URI の値の後に)
		cursor = app.getContentResolver().query(Uri.parse("content://jp.torsanex/accounts/login_flag/0"), null, "ameba_id = ?", new String[] { "alice" }, null);
		// After logoutAll alice is in the login_flag/0 set, and the caller's selection narrows
		// that set to her one row.
		assertEquals(1, cursor.getCount());
		cursor.close();
		// The collection URI takes the caller's own selection as it is.
		cursor = app.getContentResolver().query(Uri.parse("content://jp.torsanex/accounts"), null, "ameba_id = ?", new String[] { "bob" }, null);
		assertEquals(1, cursor.getCount());
		cursor.close();
		// An item URI refuses insert with IllegalArgumentException.
		try {
			app.getContentResolver().insert(Uri.parse("content://jp.torsanex/accounts/1"), new ContentValues());
			fail("an item uri takes no insert");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void brokenLoginAccountIsReportedAndDeleteCanKeepTheFiles() throws Exception {
		loggedIn("alice", "secret", "アリスのブログ");
		AccountDao dao = new AccountDao(app);
		File feed = new File(AmebaUtility.getAccountDirectory(app, "alice"), "theme_feed.xml");
		// Deleting one feed file of the logged-in account is enough to make the checked lookup
		// throw.
		assertTrue(feed.delete());
		try {
			dao.getLoginUserAccountWithCheck();
			fail("an account without its feeds is broken");
		} catch (Exception expected) {
		}
		// Passing false removes the row but keeps the account directory, so event_feed.xml is
		// still there.
		dao.deleteAccount("alice", false);
		assertEquals(0, dao.countAll());
		assertTrue(new File(AmebaUtility.getAccountDirectory(app, "alice"), "event_feed.xml").exists());
	}
}
