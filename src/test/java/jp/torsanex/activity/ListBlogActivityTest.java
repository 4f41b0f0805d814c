/*
 * Drives the blog-entry list screen end to end against the blog service in `blog`. Each test logs
 * in, posts entries through the app's API helper and reloads the app's local entry list, so the
 * screen starts with rows to show. Helpers read rows straight from the list view's adapter.
 * `await` and `nextPage` alternate between advancing the main looper and sleeping real time,
 * because the screen loads on threads of its own. Tests check paging, deletion, refreshing and
 * editing an opened entry, on the screen and in the service's stored entries.
 */
package jp.torsanex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import jp.torsanex.R;
import jp.torsanex.WritingTestCase;
import jp.torsanex.db.AccountDao;
import jp.torsanex.db.BeanAccount;
import jp.torsanex.db.FeedsDao;
import jp.torsanex.host.BlogService;
import jp.torsanex.utility.APIUtility;
import jp.torsanex.xml.BeanEntryFeed;
import jp.torsanex.xml.XmlEntryFeedSerializer;

import org.junit.Before;
import org.junit.Test;

public class ListBlogActivityTest extends WritingTestCase {

	private BeanAccount account;

	@Before
	public void logIn() throws Exception {
		// The trailing names become the account's themes, and the editor test expects the first of
		// them for entries posted with theme id 10001 in `onService`.
		loggedIn("alice", "pw", "アリスのブログ", "日記");
		// Read back after `loggedIn` because every `postEntryAPI` call in this class needs this
		// account.
		account = new AccountDao(app).getLoginUserAccount();
	}

	/** サービスに記事を置き、アプリの手元の一覧も取り直す */
	private void onService(String... titles) throws Exception {
		// Entries are posted in argument order and all share the same flag, theme and published
		// time, so only the title tells them apart.
		for (String title : titles) {
			BeanEntryFeed feed = new BeanEntryFeed();
			feed.title = title;
			// The `<br />` lets the editing test check that it becomes a newline in the editor and
			// a `<br />` again on the service.
			feed.content = title + "の本文<br />二行目";
			feed.publishFlg = "0";
			feed.themeId = "10001";
			feed.published = 1700000000000L;
			APIUtility.postEntryAPI(account, app, XmlEntryFeedSerializer.write(feed), null, null);
		}
		// The screen lists from the app's saved copy of the entries, so without this reload the
		// entries just posted would not appear.
		APIUtility.getAndSaveEntryXML(account, app);
	}

	private static ListAdapter rows(ListBlogActivity list) {
		return ((ListView) list.findViewById(R.id.list_blog)).getAdapter();
	}

	private static View row(ListBlogActivity list, int position) {
		ListView view = (ListView) list.findViewById(R.id.list_blog);
		// A null convert view makes the adapter build a fresh row, so this works whether or not
		// the list has laid out its children.
		return view.getAdapter().getView(position, null, view);
	}

	private static String title(ListBlogActivity list, int position) {
		return ((TextView) row(list, position).findViewById(R.id.txt_list_blog_item_title)).getText().toString();
	}

	/** アプリが自分で起こしたスレッドの結果を待つ */
	private static void await(BooleanSupplier done) throws InterruptedException {
		boolean finished = false;
		// Up to 200 rounds. Each round moves the main looper on 100 ms of clock time, then sleeps
		// 20 ms of real time so the screen's thread can progress. That gives about 4 s of real
		// waiting before the assertion fails.
		for (int i = 0; i < 200 && !finished; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			TimeUnit.MILLISECONDS.sleep(20);
			finished = done.getAsBoolean();
		}
		assertTrue(finished);
	}

	/** 末尾の行をタップして次のページを読む. 読み終えても、一覧の行は UI スレッドが知らせを受けるまで変わらない */
	private static void nextPage(ListBlogActivity list, int position) throws InterruptedException {
		String shown = titles(list);
		row(list, position).performClick();
		// The loop waits at most 200 × 20 ms and stops as soon as the page-reading thread has
		// posted work to the main looper.
		for (int i = 0; i < 200 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			TimeUnit.MILLISECONDS.sleep(20);
		}
		// Nothing has run on the main looper yet, so the rows must still be the ones shown before
		// the tap. `idle()` then delivers the posted work.
		assertEquals(shown, titles(list));
		idle();
	}

	private static String titles(ListBlogActivity list) {
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < rows(list).getCount(); i++) {
			// An item with no title prints as the word `null`. The delete test uses this to see
			// the extra row that follows the loaded entries.
			titles.append(((BeanEntryFeed) rows(list).getItem(i)).title).append(' ');
		}
		return titles.toString().trim();
	}

	/** メニューから開くとサービスの記事が並び、末尾の行で次のページを読む */
	@Test
	public void listsEntriesAndLoadsTheNextPage() throws Exception {
		// With a page size of 2 and three entries, the first page shows two entries plus one extra
		// row, so the count is 3 and position 2 is the row that reads more.
		blog.setPageSize(2);
		onService("一", "二", "三");
		MenuActivity menu = start(MenuActivity.class);
		click(menu, R.id.lyt_menu_list_edit_article);
		ListBlogActivity list = next(menu, ListBlogActivity.class);
		assertEquals(3, rows(list).getCount());
		// Newest first: "三" was posted last.
		assertEquals("三", title(list, 0));
		assertEquals("二", title(list, 1));
		assertEquals(list.getString(R.string.word_publish0),
				((TextView) row(list, 0).findViewById(R.id.txt_list_blog_item_status)).getText().toString());

		nextPage(list, 2);
		// After the last page there is no extra row, only the three entries.
		assertEquals("三 二 一", titles(list));
	}

	/** 次のページがあるときに削除しても、続くページはそれぞれ一度だけ読まれる */
	@Test
	public void pagesAfterADeleteAreEachLoadedOnce() throws Exception {
		// Seven entries with a page size of 2 means several further pages remain after the first.
		blog.setPageSize(2);
		onService("1", "2", "3", "4", "5", "6", "7");
		ListBlogActivity list = start(ListBlogActivity.class);
		row(list, 0).findViewById(R.id.btn_list_blog_item_delete).performClick();
		click(latestDialog(), R.id.custom_dialog_btn_yes);
		// After deleting "7" at row 0, the list holds the next two entries and the extra row.
		assertEquals("6 5 null", titles(list));
		nextPage(list, 2);
		nextPage(list, 4);
		// Both further pages together must add 4, 3, 2 and 1 exactly once each, with no repeat or
		// gap caused by the deletion.
		assertEquals("6 5 4 3 2 1", titles(list));
	}

	/** 更新で一覧を取り直し、サービスで増えた記事が出る */
	@Test
	public void refreshShowsNewEntries() throws Exception {
		onService("一");
		ListBlogActivity list = start(ListBlogActivity.class);
		assertEquals(1, rows(list).getCount());
		BeanEntryFeed later = new BeanEntryFeed();
		later.title = "あとから";
		later.content = "x";
		later.publishFlg = "0";
		later.themeId = "10001";
		// Posted straight to the service without reloading the local list, so only the refresh can
		// bring it in.
		APIUtility.postEntryAPI(account, app, XmlEntryFeedSerializer.write(later), null, null);

		click(list, R.id.lyt_blog_update);
		Intent[] restarted = new Intent[1];
		// The refresh restarts the screen from its own thread, so the new intent is polled for and
		// kept in the array for use outside the lambda.
		await(() -> (restarted[0] = shadowOf(list).getNextStartedActivity()) != null);
		ListBlogActivity reloaded = start(ListBlogActivity.class, restarted[0]);
		assertEquals(2, rows(reloaded).getCount());
		assertEquals("あとから", title(reloaded, 0));
	}

	/** 削除は確認のあとサービスと一覧から消え、その記事を指していた下書きはリンクを失う */
	@Test
	public void deleteAfterConfirmRemovesTheEntryEverywhere() throws Exception {
		onService("消す", "残す");
		// The edit link of the first entry posted, "消す", which the draft below points at.
		String removedEdit = "http://atomblog.torsanex.jp/atom/blog/alice/entry/1";
		BeanEntryFeed draft = new BeanEntryFeed();
		draft.amebaId = "alice";
		draft.title = "消す";
		draft.content = "下書き";
		draft.themeId = "10001";
		draft.entryEdit = removedEdit;
		draft.alternate = "http://s.torsanex.jp/alice/entry-1.html";
		// A local draft that carries the link fields of the entry about to be deleted.
		new FeedsDao(app).insertOrUpdateFeeds(draft);

		ListBlogActivity list = start(ListBlogActivity.class);
		// Newest first, so the first-posted "消す" sits at row 1.
		assertEquals("消す", title(list, 1));
		row(list, 1).findViewById(R.id.btn_list_blog_item_delete).performClick();
		idle();
		assertEquals(list.getString(R.string.delete_dialog_message1), message());
		click(latestDialog(), R.id.custom_dialog_btn_yes);

		List<BlogService.Entry> entries = blog.getUser("alice").entries;
		assertEquals(1, entries.size());
		assertEquals("残す", entries.get(0).title);
		assertEquals(1, rows(list).getCount());
		assertEquals("残す", title(list, 0));
		BeanEntryFeed kept = new FeedsDao(app).getFeedListByAmebaId("alice").get(0);
		// The draft itself survives the deletion, but its edit and alternate links are cleared to
		// empty strings.
		assertEquals("", kept.entryEdit);
		assertEquals("", kept.alternate);
	}

	/** 記事を開いて直して投稿すると、サービスの同じ記事が書き換わる */
	@Test
	public void openedEntryIsEditedInPlace() throws Exception {
		onService("元の題");
		ListBlogActivity list = start(ListBlogActivity.class);
		row(list, 0).performClick();
		EditBlogActivity edit = next(list, EditBlogActivity.class);
		assertEquals("元の題", text(edit, R.id.edt_title));
		// The stored `<br />` shows as a newline in the editor field.
		assertEquals("元の題の本文\n二行目", text(edit, R.id.edt_content));
		assertEquals("日記", text(edit, R.id.txt_theme));

		type(edit, R.id.edt_title, "直した題");
		click(edit, R.id.btn_save);
		// Picks the first item of the posting dialog.
		clickItem(latestDialog(), 0);
		returnResult(list, edit);
		// Once the edit result returns, the list screen closes itself.
		assertTrue(list.isFinishing());

		List<BlogService.Entry> entries = blog.getUser("alice").entries;
		assertEquals(1, entries.size());
		assertEquals("直した題", entries.get(0).title);
		// Only the title changed: the body reaches the service with its newline turned back into
		// `<br />`.
		assertEquals("元の題の本文<br />二行目", entries.get(0).content);
	}
}
