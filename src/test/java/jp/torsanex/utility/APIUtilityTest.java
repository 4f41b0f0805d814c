/*
 * Checks APIUtility against the blog host. A failing HTTP status comes back as a
 * BadResponseCodeException that carries the code. postEntryAPI either creates an entry or, when
 * given an edit URL, rewrites that entry and returns the same public URL.
 */
package jp.torsanex.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import jp.torsanex.AppTestCase;
import jp.torsanex.db.AccountDao;
import jp.torsanex.db.BeanAccount;
import jp.torsanex.exception.BadResponseCodeException;
import jp.torsanex.host.BlogService;
import jp.torsanex.xml.BeanEntryFeed;
import jp.torsanex.xml.XmlEntryFeedSerializer;

import org.junit.Test;

public class APIUtilityTest extends AppTestCase {

	/**
	 * Unlike Runnable, this lets a lambda throw checked exceptions.
	 */
	private interface Call {
		void run() throws Exception;
	}

	/**
	 * Returns the code of the BadResponseCodeException that is thrown, and any other exception
	 * propagates. If nothing is thrown the test fails, and the final return is only there for the
	 * compiler.
	 */
	private static int statusOf(Call call) throws Exception {
		try {
			call.run();
		} catch (BadResponseCodeException e) {
			return e.responseCode;
		}
		fail("no BadResponseCodeException");
		return 0;
	}

	@Test
	public void failedStatusesCarryTheirCode() throws Exception {
		blog.addUser("alice", "secret", "アリスのブログ");
		// A wrong password gives 401.
		assertEquals(401, statusOf(() -> APIUtility.login(app, "alice", "wrong")));
		APIUtility.login(app, "alice", "secret");
		BeanAccount account = new AccountDao(app).getLoginUserAccount();
		// Deleting entry 99, which does not exist, gives 404.
		assertEquals(404, statusOf(() -> APIUtility.deleteFeedAPI(account, app, account.entryPost + "/99")));
	}

	@Test
	public void postCreatesAnEntryOrEditsTheGivenOne() throws Exception {
		loggedIn("alice", "secret", "アリスのブログ", "日記");
		BeanAccount account = new AccountDao(app).getLoginUserAccount();
		BeanEntryFeed feed = new BeanEntryFeed();
		feed.title = "はじめて";
		feed.publishFlg = "0";
		feed.themeId = "10001";
		feed.content = "本文";
		// With a null edit URL and a null current URL the call creates a new entry, and the
		// returned URL ends with that entry's number.
		String url = APIUtility.postEntryAPI(account, app, XmlEntryFeedSerializer.write(feed), null, null);
		BlogService.Entry entry = blog.getUser("alice").entries.get(0);
		assertTrue(url, url.endsWith("/alice/entry-" + entry.number + ".html"));

		feed.title = "書き直し";
		// The edit URL is the post URL plus "/" and the entry number. Passing it with the old URL
		// leaves one entry, and the Entry already fetched now shows the new title, so the host
		// changed that same entry.
		String edit = account.entryPost + "/" + entry.number;
		assertEquals(url, APIUtility.postEntryAPI(account, app, XmlEntryFeedSerializer.write(feed), edit, url));
		assertEquals(1, blog.getUser("alice").entries.size());
		assertEquals("書き直し", entry.title);
	}
}
