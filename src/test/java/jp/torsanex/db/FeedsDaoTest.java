/*
 * Checks how FeedsDao stores drafts. Drafts are kept per account id, and saving a bean that
 * carries its stored id updates that row. updateFeedsForURLInvalid blanks the edit and alternate
 * links of every draft that points at one entry URL, for every user, and leaves their content
 * alone.
 */
package jp.torsanex.db;

import static org.junit.Assert.assertEquals;

import java.util.List;

import jp.torsanex.AppTestCase;
import jp.torsanex.xml.BeanEntryFeed;

import org.junit.Test;

public class FeedsDaoTest extends AppTestCase {

	private static BeanEntryFeed draft(String amebaId, String title, String entryEdit) {
		BeanEntryFeed feed = new BeanEntryFeed();
		feed.amebaId = amebaId;
		feed.title = title;
		feed.content = title + "の本文";
		feed.themeId = "10001";
		feed.published = 1700000000000L;
		feed.entryEdit = entryEdit;
		// A null entryEdit also gives a null alternate; the DAO reads both back as empty strings.
		feed.alternate = entryEdit == null ? null : entryEdit + ".html";
		return feed;
	}

	/** 下書きはユーザーごとに保存・更新・削除され、消えた記事を指すものはリンクだけを失う */
	@Test
	public void draftsPerUserAndTheirLinks() throws Exception {
		FeedsDao dao = new FeedsDao(app);
		dao.insertOrUpdateFeeds(draft("alice", "新規", null));
		dao.insertOrUpdateFeeds(draft("alice", "既存", "http://h/e/1"));
		dao.insertOrUpdateFeeds(draft("bob", "他人", "http://h/e/1"));

		List<BeanEntryFeed> alice = dao.getFeedListByAmebaId("alice");
		assertEquals(2, alice.size());
		// The first draft saved comes back first, and its null links read back as "".
		assertEquals("", alice.get(0).entryEdit);
		assertEquals("", alice.get(0).alternate);
		assertEquals("10001", alice.get(0).themeId);
		assertEquals(1700000000000L, alice.get(0).published);

		// The bean read back carries its id, so saving it updates the row in place, and the count
		// stays 2.
		BeanEntryFeed changed = alice.get(0);
		changed.title = "直した";
		dao.insertOrUpdateFeeds(changed);
		assertEquals("直した", dao.getFeedListByAmebaId("alice").get(0).title);
		assertEquals(2, dao.countByAmebaId("alice"));

		// Both alice's second draft and bob's draft point at this URL. Both lose their links, but
		// the content stays.
		dao.updateFeedsForURLInvalid("http://h/e/1");
		assertEquals("", dao.getFeedListByAmebaId("alice").get(1).entryEdit);
		assertEquals("", dao.getFeedListByAmebaId("bob").get(0).alternate);
		assertEquals("既存の本文", dao.getFeedListByAmebaId("alice").get(1).content);

		// deleteById removes one row, and deleteByAmebaId removes only bob's rows.
		dao.deleteById(changed.id);
		assertEquals(1, dao.countByAmebaId("alice"));
		dao.deleteByAmebaId("bob");
		assertEquals(0, dao.countByAmebaId("bob"));
		assertEquals(1, dao.countByAmebaId("alice"));
	}
}
