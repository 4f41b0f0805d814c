/*
 * Drives EditBlogActivity as alice, whose two themes the service numbers 10001 for 日記 and 10002
 * for 旅行. It walks the full new-entry flow: title, theme, a body written in the body editor, date,
 * time and a post. The same checks apply to adding themes, the message for each missing field,
 * saving a local draft, confirming Back, and an image shared from another app. That image enters
 * the body as a local photo tag and is uploaded when the entry is posted. Results are checked on
 * the BlogService, in FeedsDao and in the screen's result code.
 */
package jp.torsanex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.util.List;

import jp.torsanex.R;
import jp.torsanex.WritingTestCase;
import jp.torsanex.db.FeedsDao;
import jp.torsanex.host.BlogService;
import jp.torsanex.host.DeviceApps;
import jp.torsanex.xml.BeanEntryFeed;

import org.junit.Before;
import org.junit.Test;

public class EditBlogActivityTest extends WritingTestCase {

	@Before
	public void logIn() throws Exception {
		loggedIn("alice", "pw", "アリスのブログ", "日記", "旅行");
	}

	/** メニューから新しい記事を開き、本文を本文エディタで書き、日時を選んでアメンバー限定で投稿する */
	@Test
	public void newEntryFromMenuIsPostedToTheService() throws Exception {
		MenuActivity menu = start(MenuActivity.class);
		click(menu, R.id.lyt_menu_list_new_article);
		EditBlogActivity edit = next(menu, EditBlogActivity.class);
		assertEquals("アリスのブログ", text(edit, R.id.txt_blog_main_title));

		type(edit, R.id.edt_title, "週末の旅");
		click(edit, R.id.txt_theme);
		// Row 1 is 旅行, because the theme list follows the order the themes were registered in.
		clickItem(latestDialog(), 1);
		assertEquals("旅行", text(edit, R.id.txt_theme));

		click(edit, R.id.edt_content);
		EditTextActivity body = next(edit, EditTextActivity.class);
		type(body, R.id.edt_content, "海へ行った\n晴れていた");
		click(body, R.id.btn_input_complete);
		// The body editor's result is handed back, and its newline is shown as entered.
		returnResult(edit, body);
		assertEquals("海へ行った\n晴れていた", text(edit, R.id.edt_content));

		click(edit, R.id.txt_date);
		DatePickerDialog date = (DatePickerDialog) latestDialog();
		// The month is zero-based: month 0 is January, so the screen shows 2030/01/05.
		date.updateDate(2030, 0, 5);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		click(edit, R.id.txt_time);
		TimePickerDialog time = (TimePickerDialog) latestDialog();
		time.updateTime(9, 5);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("2030/01/05", text(edit, R.id.txt_date));
		assertEquals("09:05", text(edit, R.id.txt_time));

		click(edit, R.id.btn_save);
		// Row 2 of the save list posts the entry with publishFlg 2.
		clickItem(latestDialog(), 2);

		assertTrue(edit.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		List<BlogService.Entry> entries = blog.getUser("alice").entries;
		assertEquals(1, entries.size());
		BlogService.Entry entry = entries.get(0);
		assertEquals("週末の旅", entry.title);
		// Line breaks are sent as <br />, and the picked date and time reach the service with
		// seconds set to 00.
		assertEquals("海へ行った<br />晴れていた", entry.content);
		assertEquals("10002", entry.themeId);
		assertEquals("2", entry.publishFlg);
		assertEquals("2030-01-05 09:05:00", entry.published);
	}

	/** 「現在時刻」は日時を今に戻す */
	@Test
	public void nowSetsTheCurrentDateAndTime() throws Exception {
		EditBlogActivity edit = start(EditBlogActivity.class);
		click(edit, R.id.txt_date);
		DatePickerDialog date = (DatePickerDialog) latestDialog();
		// Month 1 is February, so the screen shows 2001/02/03.
		date.updateDate(2001, 1, 3);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("2001/02/03", text(edit, R.id.txt_date));

		click(edit, R.id.btn_now_time);
		String now = new java.text.SimpleDateFormat("yyyy/MM/dd").format(new java.util.Date());
		assertEquals(now, text(edit, R.id.txt_date));
	}

	/** テーマの追加: 空、重複はそれぞれの文で断られ、正しい名前はサービスに追加されて選ばれる */
	@Test
	public void addThemePostsItAndSelectsIt() throws Exception {
		EditBlogActivity edit = start(EditBlogActivity.class);
		click(edit, R.id.txt_theme);
		// OK in the theme list opens the dialog for entering a new theme name.
		click(latestDialog(), R.id.custom_dialog_btn_ok);
		Dialog input = latestDialog();

		click(input, R.id.custom_dialog_btn_yes);
		assertEquals(edit.getString(R.string.theme_dialog_message3), message());
		click(latestDialog(), R.id.custom_dialog_btn_ok);
		// After an empty name is refused, the input dialog stays open so the name can be
		// corrected.
		assertTrue(input.isShowing());

		((android.widget.TextView) input.findViewById(R.id.custom_dialog_edit)).setText("日記");
		// 日記 already exists, so theme_dialog_message5 refuses it.
		click(input, R.id.custom_dialog_btn_yes);
		assertEquals(edit.getString(R.string.theme_dialog_message5), message());
		click(latestDialog(), R.id.custom_dialog_btn_ok);

		((android.widget.TextView) input.findViewById(R.id.custom_dialog_edit)).setText("料理");
		// A new name is posted to the service and becomes the selected theme.
		click(input, R.id.custom_dialog_btn_yes);
		assertTrue(blog.getUser("alice").themes.containsValue("料理"));
		assertEquals("料理", text(edit, R.id.txt_theme));
	}

	/** 足りない項目はそれぞれの文で知らせ、投稿先の一覧は開かない */
	@Test
	public void eachMissingFieldHasItsMessage() throws Exception {
		EditBlogActivity edit = start(EditBlogActivity.class);
		// Blank input, including a full-width space, gives message1, and 49 characters gives
		// message13. A one-character title passes the title checks, so its message2 comes from the
		// next check.
		String[][] cases = {
				{ "", "edit_dialog_message1" },
				{ " 　 ", "edit_dialog_message1" },
				{ "長".repeat(49), "edit_dialog_message13" },
				{ "題", "edit_dialog_message2" },
		};
		for (String[] c : cases) {
			type(edit, R.id.edt_title, c[0]);
			click(edit, R.id.btn_save);
			// The key is the assertion label, so a failure names the case.
			assertEquals(c[1], edit.getString(edit.getResources().getIdentifier(c[1], "string", edit.getPackageName())), message());
			click(latestDialog(), R.id.custom_dialog_btn_ok);
		}
		click(edit, R.id.txt_theme);
		// Even with a theme chosen, message3 still blocks the post and nothing reaches the
		// service.
		clickItem(latestDialog(), 0);
		click(edit, R.id.btn_save);
		assertEquals(edit.getString(R.string.edit_dialog_message3), message());
		assertTrue(blog.getUser("alice").entries.isEmpty());
	}

	/** 端末に保存: 下書きとして残り、知らせの OK で閉じる */
	@Test
	public void saveLocallyKeepsADraft() throws Exception {
		// An empty entry_edit means the draft is not tied to an existing entry; theme_id 10001
		// must appear as 日記.
		Intent intent = new Intent(app, EditBlogActivity.class).putExtra("title", "下書きの題").putExtra("content", "本文\nつづき")
				.putExtra("theme_id", "10001").putExtra("published", 1700000000000L).putExtra("entry_edit", "");
		EditBlogActivity edit = start(EditBlogActivity.class, intent);
		assertEquals("日記", text(edit, R.id.txt_theme));
		click(edit, R.id.btn_save);
		// Row 3 of the save list stores the entry on the device only.
		clickItem(latestDialog(), 3);
		assertEquals(edit.getString(R.string.edit_dialog_message8), message());
		click(latestDialog(), R.id.custom_dialog_btn_ok);
		assertTrue(edit.isFinishing());

		List<BeanEntryFeed> drafts = new FeedsDao(app).getFeedListByAmebaId("alice");
		assertEquals(1, drafts.size());
		assertEquals("下書きの題", drafts.get(0).title);
		// The draft keeps the <br /> form of the line break and never reaches the service.
		assertEquals("本文<br />つづき", drafts.get(0).content);
		assertEquals("10001", drafts.get(0).themeId);
		assertTrue(blog.getUser("alice").entries.isEmpty());
	}

	/** 戻るキーは確認し、「いいえ」なら残り「はい」なら閉じる */
	@Test
	public void backKeyAsksBeforeLeaving() throws Exception {
		EditBlogActivity edit = start(EditBlogActivity.class);
		back(edit);
		assertEquals(edit.getString(R.string.edit_dialog_message0), message());
		click(latestDialog(), R.id.custom_dialog_btn_no);
		assertFalse(edit.isFinishing());
		back(edit);
		click(latestDialog(), R.id.custom_dialog_btn_yes);
		assertTrue(edit.isFinishing());
		// Leaving through Back reports RESULT_CANCELED to the caller.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
	}

	/** ほかのアプリから共有された画像は本文に入り、投稿でアップロードされる */
	@Test
	public void sharedImageOpensEditorAndIsUploaded() throws Exception {
		Uri image = DeviceApps.answer(app, new Intent(Intent.ACTION_PICK).setType("image/*"), 640, 480).getData();
		Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, image)
				.setClass(app, TopBranchingActivity.class);
		TopBranchingActivity top = start(TopBranchingActivity.class, share);
		EditBlogActivity edit = next(top, EditBlogActivity.class);
		// The 640×480 picture is scaled to width 300, so the height is 480 × 300 / 640 = 225.
		assertTrue(text(edit, R.id.edt_content).contains("<div align=\"left\"><img src=\"" + image + "\" width=\"300\" height=\"225\" /></div>"));

		type(edit, R.id.edt_title, "写真");
		click(edit, R.id.txt_theme);
		clickItem(latestDialog(), 0);
		click(edit, R.id.btn_save);
		// Row 0 of the save list posts the entry, uploading the photo first.
		clickItem(latestDialog(), 0);

		BlogService.User alice = blog.getUser("alice");
		assertEquals(1, alice.images.size());
		assertEquals(1, alice.entries.size());
		// After the upload, the tag's link and src both use the service's URL for the stored
		// image. The leading <br /> is the newline that came before the tag.
		String url = "http://atomblog.torsanex.jp/img/alice/" + alice.images.keySet().iterator().next() + ".jpeg";
		assertTrue(alice.entries.get(0).content, alice.entries.get(0).content.startsWith(
				"<br /><div align=\"left\"><a href=\"" + url + "\"><img src=\"" + url + "\" width=\"300\" height=\"225\" /></a></div>"));
	}
}
