/*
 * Each test seeds emoji owned by alice or bob on `Host`'s emoji service, opens the keyboard popup
 * from an editor, switches categories and checks the keys, page number and messages it shows. It
 * also checks what a tapped key puts into the body. The emoji cache is cleared first so lists
 * loaded by an earlier test cannot leak in. `openKeyboard` finds the popup as the application's
 * latest popup window and `keys` collects its buttons row by row. `tag` rebuilds the HTML a tapped
 * emoji should insert, and `assertShown` finds the image span over that tag.
 */
package jp.torsanex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.torsanex.AppTestCase;
import jp.torsanex.R;
import jp.torsanex.host.EmojiService;
import jp.torsanex.host.Host;
import jp.torsanex.utility.MinnanoEmojiUtility;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

/**
 * 本文エディタのみんなの絵文字キーボードを、代役の絵文字サービスに対して利用者と同じく使う.
 */
public class MinnanoEmojiKeyboardTest extends AppTestCase {

	private EmojiService emoji;

	@Before
	public void setUpEmoji() throws Exception {
		MinnanoEmojiUtility.clearCache();
		emoji = Host.getEmoji();
		loggedIn("alice", "alice-pw", "Alice Blog", "日記");
		// A second user, who owns most emoji and whose favourites must not show for alice.
		blog.addUser("bob", "bob-pw", "Bob Blog");
	}

	@Test
	public void categoriesListTheirEmojiPageByPage() throws Exception {
		EmojiService.Emoji popular = emoji.add("bob", "popular");
		// The only emoji given uses, which is why the ranking's first key inserts it.
		popular.uses = 10;
		for (int i = 0; i < 50; i++) {
			// e0 to e2 belong to alice, so her own category holds 3. With "popular", the new
			// category holds 51 emoji.
			emoji.add(i < 3 ? "alice" : "bob", "e" + i);
		}
		EditTextActivity editor = start(EditTextActivity.class);
		View keyboard = openKeyboard(editor);
		// The keyboard opens on history, which is empty at first.
		assertEquals("履歴はまだありません。", text(keyboard, R.id.txt_minnano_emoji_message));

		click(keyboard, R.id.btn_minnano_emoji_category_new);
		// 51 emoji at 48 per page: 48 keys on page 1 and 3 on page 2.
		assertEquals(48, keys(keyboard).size());
		assertEquals("1", text(keyboard, R.id.txt_minnano_emoji_page));
		click(keyboard, R.id.btn_minnano_emoji_next_page);
		assertEquals("2", text(keyboard, R.id.txt_minnano_emoji_page));
		assertEquals(3, keys(keyboard).size());
		// On the last page the next button stops being clickable.
		assertTrue(!keyboard.findViewById(R.id.btn_minnano_emoji_next_page).isClickable());
		click(keyboard, R.id.btn_minnano_emoji_back_page);
		assertEquals("1", text(keyboard, R.id.txt_minnano_emoji_page));
		assertEquals(48, keys(keyboard).size());

		click(keyboard, R.id.btn_minnano_emoji_category_ranking);
		keys(keyboard).get(0).performClick();
		assertTrue(body(editor), body(editor).startsWith(tag(popular)));

		click(keyboard, R.id.btn_minnano_emoji_category_self);
		assertEquals(3, keys(keyboard).size());
	}

	@Test
	public void tappedEmojiIsInsertedWithItsImageAndKeptInHistory() throws Exception {
		// The title holds &, < and >, so the inserted alt text must be escaped the way `tag` does
		// it.
		EmojiService.Emoji smile = emoji.add("bob", "smile & <wink>");
		EditTextActivity editor = start(EditTextActivity.class);
		View keyboard = openKeyboard(editor);
		click(keyboard, R.id.btn_minnano_emoji_category_new);
		keys(keyboard).get(0).performClick();
		assertTrue(body(editor), body(editor).startsWith(tag(smile)));
		assertShown(editor, smile);

		click(keyboard, R.id.btn_minnano_emoji_category_history);
		assertEquals(1, keys(keyboard).size());

		// 編集画面を開き直しても履歴に残る (画像も履歴から)
		EditTextActivity again = start(EditTextActivity.class);
		View keyboardAgain = openKeyboard(again);
		keys(keyboardAgain).get(0).performClick();
		assertTrue(body(again), body(again).startsWith(tag(smile)));
		assertShown(again, smile);
	}

	@Test
	public void favoriteLogsInToTheSiteAndListsThatUsersFavorites() throws Exception {
		EmojiService.Emoji liked = emoji.add("bob", "liked");
		emoji.add("bob", "other");
		// Alice favours "liked". Bob favours alice's "bobs", which must not appear in alice's
		// favourites.
		emoji.favor("alice", liked);
		emoji.favor("bob", emoji.add("alice", "bobs"));
		EditTextActivity editor = start(EditTextActivity.class);
		View keyboard = openKeyboard(editor);
		click(keyboard, R.id.btn_minnano_emoji_category_favorite);
		assertEquals(1, keys(keyboard).size());
		keys(keyboard).get(0).performClick();
		assertTrue(body(editor), body(editor).startsWith(tag(liked)));
	}

	@Test
	public void failedSiteLoginShowsTheLoadFailure() throws Exception {
		emoji.favor("alice", emoji.add("bob", "liked"));
		// サイトのパスワードがアプリに保存したものと違う
		blog.addUser("alice", "changed-pw", "Alice Blog", "日記");
		EditTextActivity editor = start(EditTextActivity.class);
		View keyboard = openKeyboard(editor);
		click(keyboard, R.id.btn_minnano_emoji_category_favorite);
		assertEquals("みんなの絵文字を読み込めませんでした。", ShadowToast.getTextOfLatestToast());
		assertEquals(0, keys(keyboard).size());
	}

	@Test
	public void emptyCategoriesSaySo() throws Exception {
		EditTextActivity editor = start(EditTextActivity.class);
		View keyboard = openKeyboard(editor);
		click(keyboard, R.id.btn_minnano_emoji_category_favorite);
		assertEquals("お気に入りはまだありません。", text(keyboard, R.id.txt_minnano_emoji_message));
		click(keyboard, R.id.btn_minnano_emoji_category_self);
		assertEquals("自作の絵文字はまだありません。", text(keyboard, R.id.txt_minnano_emoji_message));
		assertEquals(0, keys(keyboard).size());
	}

	@Test
	public void offlineKeyboardSaysItIsOffline() throws Exception {
		emoji.add("bob", "smile");
		EditTextActivity editor = start(EditTextActivity.class);
		View keyboard = openKeyboard(editor);
		// The network is dropped after the keyboard is open, so the category click is what meets
		// the offline check.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		click(keyboard, R.id.btn_minnano_emoji_category_new);
		assertEquals("オフラインのためみんなの絵文字を使えません。", ShadowToast.getTextOfLatestToast());
		assertEquals(0, keys(keyboard).size());
	}

	@Test
	public void bodyWithMinnanoEmojiShowsItsImagesAgainAndIsPostedWithTheTags() throws Exception {
		EmojiService.Emoji smile = emoji.add("bob", "smile");
		String content = "はじめ" + tag(smile) + "おわり";
		EditBlogActivity entry = start(EditBlogActivity.class, draft(content));
		// The entry editor turns the stored tag back into its image.
		assertShown(entry, smile);

		click(entry, R.id.edt_content);
		EditTextActivity editor = next(entry, EditTextActivity.class);
		assertShown(editor, smile);

		// Posting from the entry editor, picking the first target in the dialog's list.
		click(entry, R.id.btn_save);
		ListView targets = (ListView) latestDialog().findViewById(R.id.custom_dialog_list);
		targets.performItemClick(targets.getChildAt(0), 0, 0);
		idle();
		// The body reaches the service with the emoji tag unchanged.
		assertEquals(content, blog.getUser("alice").entries.get(0).content);
	}

	@Test
	public void entryEditorWarnsWhenAnImageCannotBeLoaded() throws Exception {
		// 実機と同じく、画像でない応答は読めない
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		start(EditBlogActivity.class, draft("<img src=\"http://emoji.ameba.jp/img/9999.png\" alt=\"gone\" />"));
		assertEquals("読み込めなかったみんなの絵文字があります。", text(latestDialog(), R.id.custom_dialog_text));
	}

	/** 下書きの一覧から開いたときと同じ記事の編集画面 */
	private Intent draft(String content) {
		// Extras matching those the draft list passes when it opens an entry.
		return new Intent(app, EditBlogActivity.class).putExtra("id", "1").putExtra("title", "絵文字の記事")
				.putExtra("content", content).putExtra("theme_id", "10001").putExtra("published", System.currentTimeMillis());
	}

	/** みんなの絵文字のボタンを押し、開いたキーボードを返す */
	private static View openKeyboard(Activity editor) {
		click(editor, R.id.btn_minnano_emoji);
		// Lets the popup be shown before it is looked up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return shadowOf(editor.getApplication()).getLatestPopupWindow().getContentView();
	}

	/** キーボードに並んだ絵文字 */
	private static List<ImageButton> keys(View keyboard) {
		List<ImageButton> keys = new ArrayList<ImageButton>();
		ViewGroup rows = (ViewGroup) keyboard.findViewById(R.id.minnano_emoji_layout);
		for (int i = 0; i < rows.getChildCount(); i++) {
			ViewGroup row = (ViewGroup) rows.getChildAt(i);
			for (int j = 0; j < row.getChildCount(); j++) {
				// Only ImageButtons count as keys. Other children of a row are skipped.
				if (row.getChildAt(j) instanceof ImageButton) {
					keys.add((ImageButton) row.getChildAt(j));
				}
			}
		}
		return keys;
	}

	private static void click(View keyboard, int id) {
		keyboard.findViewById(id).performClick();
		idle();
	}

	private static String text(View keyboard, int id) {
		return ((TextView) keyboard.findViewById(id)).getText().toString();
	}

	private static String body(Activity activity) {
		return text(activity, R.id.edt_content);
	}

	private static String tag(EmojiService.Emoji e) {
		// & is replaced first so that the entities added for < and > are not escaped again. For
		// example, "smile & <wink>" becomes "smile &amp; &lt;wink&gt;".
		return "<img src=\"" + e.url() + "\" alt=\"" + e.title.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "\" />";
	}

	/** 本文のそのタグの上に、その絵文字の画像が出ている */
	private static void assertShown(Activity activity, EmojiService.Emoji e) {
		Spanned body = (Spanned) ((TextView) activity.findViewById(R.id.edt_content)).getText();
		int start = body.toString().indexOf(tag(e));
		// There must be exactly one image span inside the tag's range, and it must start where the
		// tag starts.
		ImageSpan[] spans = body.getSpans(start, start + tag(e).length(), ImageSpan.class);
		assertEquals(1, spans.length);
		assertEquals(start, body.getSpanStart(spans[0]));
		// The pixel is compared with the emoji's colour forced to full alpha, for example rgb
		// 0x123456 against "ff123456". Hex strings make a mismatch readable.
		assertEquals(Integer.toHexString(e.rgb | 0xff000000),
				Integer.toHexString(((BitmapDrawable) spans[0].getDrawable()).getBitmap().getPixel(10, 10)));
	}
}
