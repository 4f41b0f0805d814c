/*
 * Checks the draft list screen against drafts saved straight into the local feed store before the
 * screen starts. It covers listing, confirmed deletion, and opening a draft in the entry editor
 * and posting it. Setup inserts two drafts for the logged-in user, with a body holding `<br />`
 * and a shared theme id, then starts the screen. The tests read rows through the list view's
 * adapter.
 */
package jp.torsanex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import jp.torsanex.R;
import jp.torsanex.WritingTestCase;
import jp.torsanex.db.FeedsDao;
import jp.torsanex.host.BlogService;
import jp.torsanex.xml.BeanEntryFeed;

import org.junit.Before;
import org.junit.Test;

public class ListDraftActivityTest extends WritingTestCase {

	private ListDraftActivity list;

	@Before
	public void saveDrafts() throws Exception {
		// The themes are given in order, and the posting test expects the second one, "旅行", for
		// theme id 10002 used below.
		loggedIn("alice", "pw", "アリスのブログ", "日記", "旅行");
		for (String title : new String[] { "一つ目", "二つ目" }) {
			BeanEntryFeed draft = new BeanEntryFeed();
			draft.amebaId = "alice";
			draft.title = title;
			draft.content = title + "の本文<br />続き";
			draft.themeId = "10002";
			draft.published = 1700000000000L;
			new FeedsDao(app).insertOrUpdateFeeds(draft);
		}
		list = start(ListDraftActivity.class);
	}

	private View row(int position) {
		ListView view = (ListView) list.findViewById(R.id.list_blog);
		// A missing row fails here as a plain assertion rather than as an error inside the
		// adapter.
		assertTrue(position < view.getAdapter().getCount());
		return view.getAdapter().getView(position, null, view);
	}

	private int count() {
		return ((ListView) list.findViewById(R.id.list_blog)).getAdapter().getCount();
	}

	/** 保存した下書きが並び、確認のあと削除できる */
	@Test
	public void draftsAreListedAndDeleted() throws Exception {
		assertEquals(2, count());
		// Drafts are listed in the order they were inserted.
		assertEquals("一つ目", ((TextView) row(0).findViewById(R.id.txt_list_blog_item_title)).getText().toString());
		row(0).findViewById(R.id.btn_list_blog_item_delete).performClick();
		idle();
		assertEquals(list.getString(R.string.delete_dialog_message1), message());
		click(latestDialog(), R.id.custom_dialog_btn_yes);

		assertEquals(1, count());
		List<BeanEntryFeed> drafts = new FeedsDao(app).getFeedListByAmebaId("alice");
		assertEquals(1, drafts.size());
		assertEquals("二つ目", drafts.get(0).title);
	}

	/** 下書きを開くと記事の編集画面に入り、投稿するとサービスに載って下書きから消える */
	@Test
	public void openedDraftIsPosted() throws Exception {
		// Row 1 is "二つ目".
		row(1).performClick();
		EditBlogActivity edit = next(list, EditBlogActivity.class);
		assertEquals("二つ目", text(edit, R.id.edt_title));
		// The editor shows the stored `<br />` as a newline.
		assertEquals("二つ目の本文\n続き", text(edit, R.id.edt_content));
		assertEquals("旅行", text(edit, R.id.txt_theme));

		click(edit, R.id.btn_save);
		clickItem(latestDialog(), 0);
		returnResult(list, edit);
		assertTrue(list.isFinishing());

		List<BlogService.Entry> entries = blog.getUser("alice").entries;
		assertEquals(1, entries.size());
		// The newline goes back to `<br />` when posted, and the draft's theme id is kept.
		assertEquals("二つ目の本文<br />続き", entries.get(0).content);
		assertEquals("10002", entries.get(0).themeId);
		// Posting removes the posted draft from the local store and leaves the other one.
		List<BeanEntryFeed> drafts = new FeedsDao(app).getFeedListByAmebaId("alice");
		assertEquals(1, drafts.size());
		assertEquals("一つ目", drafts.get(0).title);
	}
}
