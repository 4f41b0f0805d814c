/*
 * Checks the menu screen's links and entry points, the my-page confirmation with its
 * do-not-ask-again check box, and the draft row's count. It also checks that every screen uses one
 * shared non-default font and logs a page view. Most checks read the intent the screen started
 * instead of running the target screen, and `nextIntent` consumes each one so later checks see
 * only new starts.
 */
package jp.torsanex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.time.Duration;

import jp.torsanex.AppTestCase;
import jp.torsanex.R;
import jp.torsanex.db.FeedsDao;
import jp.torsanex.xml.BeanEntryFeed;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class MenuActivityTest extends AppTestCase {

	@Test
	public void titleLinkAndEntryPointsOpenTheirScreens() throws Exception {
		loggedIn("alice", "secret", "アリスのブログ");
		MenuActivity menu = start(MenuActivity.class);
		assertEquals("アリスのブログ", text(menu, R.id.txt_blog_main_title));
		click(menu, R.id.lyt_blog_main_title);
		assertEquals(Uri.parse("http://s.torsanex.jp/alice"), nextIntent(menu).getData());
		click(menu, R.id.lyt_menu_list_new_article);
		assertEquals(EditBlogActivity.class.getName(), nextIntent(menu).getComponent().getClassName());
		click(menu, R.id.lyt_menu_list_edit_article);
		assertEquals(ListBlogActivity.class.getName(), nextIntent(menu).getComponent().getClassName());
		click(menu, R.id.btn_edit_account);
		// Account editing is started for a result, with the layout id as its request code.
		assertEquals(R.layout.edit_account, shadowOf(menu).getNextStartedActivityForResult().requestCode);
	}

	@Test
	public void myPageAsksUntilDoNotAskAgainIsTicked() throws Exception {
		loggedIn("alice", "p&ss", "アリスのブログ");
		MenuActivity menu = start(MenuActivity.class);
		click(menu, R.id.btn_my_page);
		Dialog dialog = latestDialog();
		assertEquals(app.getString(R.string.mypage_dialog_message1), text(dialog, R.id.custom_dialog_text1));
		click(dialog, R.id.custom_dialog_btn_ok);
		// The OK button opens the user's login page with the id in the query.
		assertEquals(Uri.parse("https://www.ameba.jp/login.do?amebaId=alice"), nextIntent(menu).getData());

		click(menu, R.id.btn_my_page);
		assertTrue(latestDialog().isShowing());
		// Tapping the surrounding layout is what toggles the check box.
		click(latestDialog(), R.id.custom_dialog_check_layout);
		assertTrue(((CheckBox) latestDialog().findViewById(R.id.custom_dialog_check)).isChecked());
		click(latestDialog(), R.id.custom_dialog_btn_ok);
		// Consumes the second start so it does not count for the fresh menu below.
		nextIntent(menu);

		MenuActivity again = start(MenuActivity.class);
		click(again, R.id.btn_my_page);
		// The latest dialog is still the one dismissed earlier: the fresh menu reads the saved
		// choice and opens nothing new.
		assertFalse(latestDialog().isShowing());
		// With the choice saved, the page opens directly.
		assertNotNull(shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void draftRowShowsTheCountOnlyWhenThereAreDrafts() throws Exception {
		loggedIn("alice", "secret", "アリスのブログ");
		MenuActivity menu = start(MenuActivity.class);
		assertEquals(app.getString(R.string.label_text_menu_draft_article), text(menu, R.id.txt_draft_list));
		// With no drafts, the count image is hidden and the row leads nowhere.
		assertEquals(View.INVISIBLE, menu.findViewById(R.id.img_draft_list).getVisibility());
		click(menu, R.id.lyt_menu_list_draft_article);
		assertNull(shadowOf(menu).getNextStartedActivity());

		BeanEntryFeed draft = new BeanEntryFeed();
		draft.amebaId = "alice";
		draft.title = "下書き";
		draft.content = "本文";
		draft.themeId = "10001";
		new FeedsDao(app).insertOrUpdateFeeds(draft);
		// The menu is not restarted, so the new count has to come from work the menu runs on the
		// main looper within these 5 s of clock time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// The count is appended in full-width parentheses.
		assertEquals(app.getString(R.string.label_text_menu_draft_article) + "（1）", text(menu, R.id.txt_draft_list));
		click(menu, R.id.lyt_menu_list_draft_article);
		assertEquals(ListDraftActivity.class.getName(), nextIntent(menu).getComponent().getClassName());
	}

	@Test
	public void everyScreenUsesTheAppFontAndSendsItsPageView() throws Exception {
		loggedIn("alice", "secret", "アリスのブログ");
		Class<?>[] screens = { LoginActivity.class, MenuActivity.class, EditAccountActivity.class, AddAccountActivity.class,
				ApplicationInfoActivity.class, TwitterLoginActivity.class, ListBlogActivity.class, ListDraftActivity.class,
				EditBlogActivity.class, EditTextActivity.class };
		Typeface font = null;
		for (Class<?> screen : screens) {
			// Every listed screen must extend AbstractTorsanexActivity, or the cast fails.
			AbstractTorsanexActivity activity = (AbstractTorsanexActivity) start(screen.asSubclass(Activity.class));
			// The font is judged on the first TextView found under the base layout.
			Typeface typeface = firstText(activity.findViewById(R.id.base_layout)).getTypeface();
			assertNotEquals(Typeface.DEFAULT, typeface);
			// The first screen's typeface becomes the reference, and every later screen must use
			// that same typeface, with the screen name as the failure message.
			font = font == null ? typeface : font;
			assertEquals(screen.getSimpleName(), font, typeface);
			String pageView = "pageview /" + activity.getDisplayName();
			// Each screen must log "pageview /" plus its display name under the tracker's log tag.
			assertTrue(pageView, ShadowLog.getLogsForTag("GoogleAnalyticsTracker").stream().anyMatch(log -> log.msg.equals(pageView)));
		}
	}

	/**
	 * Depth-first search in child order. It returns null when no TextView exists, and the font
	 * check would then fail with a null dereference.
	 */
	private static TextView firstText(View view) {
		if (view instanceof TextView) {
			return (TextView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			TextView found = firstText(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
