/*
 * Runs BlogUploadAsyncTask from an open EditBlogActivity for the account logged in before each
 * test. A successful post uploads each device photo, rewrites its tag to the returned image URL,
 * creates the entry and refreshes the cached entry list. It also shows a toast and leaves a
 * notification that opens PublishActivity with a link to the entry. A failed post keeps the entry
 * as a draft with its content unchanged, toasts the failure and notifies without the view button.
 */
package jp.torsanex.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import jp.torsanex.R;
import jp.torsanex.WritingTestCase;
import jp.torsanex.activity.EditBlogActivity;
import jp.torsanex.activity.PublishActivity;
import jp.torsanex.db.AccountDao;
import jp.torsanex.db.FeedsDao;
import jp.torsanex.host.BlogService;
import jp.torsanex.host.DeviceApps;
import jp.torsanex.utility.AmebaUtility;
import jp.torsanex.utility.ContentImageUtility;
import jp.torsanex.xml.BeanEntryFeed;
import jp.torsanex.xml.XmlEntryFeedParser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class BlogUploadAsyncTaskTest extends WritingTestCase {

	private EditBlogActivity edit;

	@Before
	public void logIn() throws Exception {
		loggedIn("alice", "pw", "アリスのブログ", "日記");
		// The task runs from this screen.
		edit = start(EditBlogActivity.class);
	}

	private BeanEntryFeed feed(String content) {
		BeanEntryFeed feed = new BeanEntryFeed();
		feed.amebaId = "alice";
		feed.title = "旅の写真";
		feed.content = content;
		feed.publishFlg = "0";
		feed.themeId = "10001";
		feed.published = System.currentTimeMillis();
		return feed;
	}

	private void post(BeanEntryFeed feed) {
		// idle() runs the background work and the step after it, so toasts, notifications and
		// stored data are ready when the assertions run.
		new BlogUploadAsyncTask(edit, feed, false, new AccountDao(app).getLoginUserAccount()).execute();
		idle();
	}

	/** 最後に出た通知から開く画面 */
	private PublishActivity openNotification() throws Exception {
		// Both success and failure must leave exactly one notification. Its saved intent is
		// started the way tapping it would start it.
		List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, shown.size());
		Intent intent = shadowOf(shown.get(0).contentIntent).getSavedIntent();
		return start(PublishActivity.class, intent);
	}

	private String photo(int width, int height) throws Exception {
		// Picks an image of the given size through DeviceApps and turns its content Uri into an
		// img tag, which is trimmed so the surrounding markup joins exactly.
		Uri uri = DeviceApps.answer(app, new Intent(Intent.ACTION_PICK).setType("image/*"), width, height).getData();
		return ContentImageUtility.createImgTagFromContentsProvider(app.getContentResolver(), uri).trim();
	}

	/** 端末の写真を一枚ずつアップロードしてタグを返された URL に書き換え、記事を作り、一覧を更新し、通知から記事を開ける */
	@Test
	public void uploadsPhotosRewritesTagsPostsAndNotifies() throws Exception {
		// A 640x480 photo ends up as width 300 height 225, and an 80x60 photo as width 100 height
		// 75; both keep the 4:3 ratio.
		post(feed("はじめ<br />" + photo(640, 480) + "<br />" + photo(80, 60)));

		BlogService.User alice = blog.getUser("alice");
		assertEquals(2, alice.images.size());
		assertEquals(1, alice.entries.size());
		StringBuilder expected = new StringBuilder("はじめ");
		String[] sizes = { "width=\"300\" height=\"225\"", "width=\"100\" height=\"75\"" };
		int i = 0;
		// The image numbers in ascending order follow the photo order in the content, because the
		// photos are uploaded one at a time from first to last.
		for (Integer number : new java.util.TreeSet<Integer>(alice.images.keySet())) {
			String url = "http://atomblog.torsanex.jp/img/alice/" + number + ".jpeg";
			expected.append("<br /><div align=\"left\"><a href=\"").append(url).append("\"><img src=\"").append(url)
					.append("\" ").append(sizes[i++]).append(" /></a></div>");
		}
		assertEquals(expected.toString(), alice.entries.get(0).content);

		// The account's cached event_feed.xml is rewritten, so its first entry is the new post.
		File cache = new File(AmebaUtility.getAccountDirectory(app, "alice"), "event_feed.xml");
		assertEquals("旅の写真", XmlEntryFeedParser.parseEntryList(new FileInputStream(cache)).get(0).title);
		assertTrue(ShadowToast.showedToast("「旅の写真」を投稿しました。"));

		PublishActivity publish = openNotification();
		assertEquals(publish.getString(R.string.publish_message3), text(publish, R.id.txt_message1));
		// The first yes button sends a VIEW intent for the page of the new entry.
		click(publish, R.id.btn_yes1);
		Intent browser = nextIntent(publish);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://s.torsanex.jp/alice/entry-" + alice.entries.get(0).number + ".html", browser.getDataString());
	}

	/** 投稿に失敗した記事は下書きとして残り、失敗を知らせる */
	@Test
	public void failedPostIsKeptAsADraft() throws Exception {
		// The img points at a content Uri that nothing provides, so the photo upload fails.
		BeanEntryFeed draft = feed("消えた写真<div align=\"left\"><img src=\"content://media/external/images/media/99\" width=\"300\" height=\"225\" /></div>");
		FeedsDao feeds = new FeedsDao(app);
		feeds.insertOrUpdateFeeds(draft);
		// The stored id is copied back, so the failed post updates this draft instead of adding a
		// second one, and only one draft remains.
		draft.id = feeds.getFeedListByAmebaId("alice").get(0).id;
		String content = draft.content;
		post(draft);

		assertTrue(blog.getUser("alice").entries.isEmpty());
		List<BeanEntryFeed> drafts = feeds.getFeedListByAmebaId("alice");
		assertEquals(1, drafts.size());
		assertEquals(content, drafts.get(0).content);
		assertTrue(ShadowToast.showedToast("「旅の写真」の投稿に失敗しました。"));
		PublishActivity publish = openNotification();
		assertEquals(publish.getString(R.string.publish_message1), text(publish, R.id.txt_message1));
		// The failure screen hides the first button row, so there is no link to an entry.
		assertEquals(android.view.View.GONE, publish.findViewById(R.id.lyt_btn1).getVisibility());
	}
}
