/*
 * Drives EditTextActivity, opened from a new entry, as alice. It checks that typed text and an
 * emoji from each of the six keypad categories come out as image tags shown with ImageSpans and
 * survive the return to the entry screen. Photos from the gallery or camera enter as local photo
 * tags sized to width 300. A photo deleted in the preview disappears from the body. The camera
 * result still arrives after the camera screen is destroyed and recreated, and confirming Back
 * drops the text.
 */
package jp.torsanex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import java.time.Duration;

import jp.torsanex.R;
import jp.torsanex.WritingTestCase;
import jp.torsanex.host.DeviceApps;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class EditTextActivityTest extends WritingTestCase {

	private EditBlogActivity edit;
	private EditTextActivity body;

	@Before
	public void openBodyEditor() throws Exception {
		loggedIn("alice", "pw", "アリスのブログ", "日記");
		edit = start(EditBlogActivity.class);
		click(edit, R.id.edt_content);
		body = next(edit, EditTextActivity.class);
	}

	private EditText content() {
		return (EditText) body.findViewById(R.id.edt_content);
	}

	private static String emoji(int no) {
		// The emoji number is padded to three digits, so emoji(3) names file 003.gif.
		return String.format("<img src=\"http://stat.ameba.jp/emoji/%03d.gif\" class=\"emoji\" />", no);
	}

	/** 打った文字と6つの分類それぞれの絵文字が、画像として表示され、完了で記事の編集画面に戻る */
	@Test
	public void typedTextAndEmojiOfEachCategoryReturnToTheEntry() throws Exception {
		// A new body starts with four blank lines followed by a signature line.
		assertEquals("\n\n\n\nAndroidから投稿", content().getText().toString());
		content().setText("晴れ");
		// The cursor is placed after 晴れ, so the emoji are appended at the end.
		content().setSelection(2);
		click(body, R.id.btn_emoji);
		// Gives the emoji popup 100 ms of looper time to appear before it is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		View keypad = shadowOf(app).getLatestPopupWindow().getContentView();
		int[] categories = { R.id.btn_emoji_category1, R.id.btn_emoji_category2, R.id.btn_emoji_category3,
				R.id.btn_emoji_category4, R.id.btn_emoji_category5, R.id.btn_emoji_category6 };
		StringBuilder expected = new StringBuilder("晴れ");
		for (int i = 0; i < categories.length; i++) {
			keypad.findViewById(categories[i]).performClick();
			// In category i the button with view id 2i+1 is clicked, and the emoji it inserts
			// carries that same number.
			keypad.findViewById(2 * i + 1).performClick();
			expected.append(emoji(2 * i + 1));
		}
		assertEquals(expected.toString(), content().getText().toString());
		// Every emoji tag is displayed as its own ImageSpan, six in all.
		assertEquals(6, content().getText().getSpans(0, content().length(), ImageSpan.class).length);

		click(body, R.id.btn_input_complete);
		returnResult(edit, body);
		EditText entryBody = (EditText) edit.findViewById(R.id.edt_content);
		// The returned text keeps both the tags and their ImageSpans.
		assertEquals(expected.toString(), entryBody.getText().toString());
		Spanned shown = entryBody.getText();
		assertEquals(6, shown.getSpans(0, shown.length(), ImageSpan.class).length);
	}

	/** ギャラリーの写真はアプリが作るタグで入り、プレビューで消した写真は本文からも消える */
	@Test
	public void photoFromTheGalleryIsInsertedAndPreviewEditsComeBack() throws Exception {
		content().setText("前");
		content().setSelection(1);
		click(body, R.id.btn_camera);
		clickItem(latestDialog(), 0);
		Intent pick = nextIntent(body);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Intent picked = DeviceApps.answer(app, pick, 640, 480);
		shadowOf(body).receiveResult(pick, Activity.RESULT_OK, picked);
		idle();
		// The tag sits on its own line, and the 640×480 picture becomes 300×225.
		String tag = "\n<div align=\"left\"><img src=\"" + picked.getData() + "\" width=\"300\" height=\"225\" /></div>\n";
		assertEquals("前" + tag, content().getText().toString());
		assertEquals(1, content().getText().getSpans(0, content().length(), ImageSpan.class).length);

		click(body, R.id.btn_preview);
		PreviewActivity preview = next(body, PreviewActivity.class);
		// Deleting photo 0 in the image screen and backing out of the preview removes its tag,
		// leaving only the two newlines around it.
		tapPhoto(preview, 0);
		EditImageActivity image = next(preview, EditImageActivity.class);
		click(image, R.id.btn_delete);
		returnResult(preview, image);
		back(preview);
		returnResult(body, preview);
		assertEquals("前\n\n", content().getText().toString());
	}

	/** カメラ: 撮った写真を「いいえ」で撮り直し、「はい」で本文に入れる */
	@Test
	public void photoFromTheCameraIsConfirmedOrRetaken() throws Exception {
		Uri[] taken = new Uri[2];
		// The first shot is rejected with No so the photo is retaken, and the second is accepted
		// with Yes.
		for (int i = 0; i < 2; i++) {
			click(body, R.id.btn_camera);
			clickItem(latestDialog(), 1);
			PreviewCameraActivity camera = next(body, PreviewCameraActivity.class);
			Intent capture = nextIntent(camera);
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
			taken[i] = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			// A portrait 480×640 picture scaled to width 300 gets height 640 × 300 / 480 = 400.
			shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, DeviceApps.answer(app, capture, 480, 640));
			idle();
			assertNotNull(((ImageView) camera.findViewById(R.id.img_picture_preview)).getDrawable());
			click(camera, i == 0 ? R.id.btn_no : R.id.btn_yes);
			returnResult(body, camera);
		}
		String text = content().getText().toString();
		assertFalse(text.contains(taken[0].toString()));
		assertTrue(text, text.contains("<div align=\"left\"><img src=\"" + taken[1] + "\" width=\"300\" height=\"400\" /></div>"));
	}

	/** カメラアプリの表示中に端末が画面を破棄しても、作り直された画面が撮った写真を受ける */
	@Test
	public void photoTakenWhileTheScreenWasRecreatedComesBack() throws Exception {
		click(body, R.id.btn_camera);
		clickItem(latestDialog(), 1);
		Intent open = nextIntent(body);
		ActivityController<PreviewCameraActivity> controller = Robolectric.buildActivity(PreviewCameraActivity.class, open).setup();
		Intent capture = nextIntent(controller.get());
		Bundle saved = new Bundle();
		// The camera screen is destroyed and rebuilt from its saved state, and the capture result
		// reaches the new instance before it resumes.
		controller.pause().stop().saveInstanceState(saved).destroy();
		controller = Robolectric.buildActivity(PreviewCameraActivity.class, open).create(saved).start().restoreInstanceState(saved);
		PreviewCameraActivity camera = controller.get();
		shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, DeviceApps.answer(app, capture, 480, 640));
		controller.resume();
		idle();
		// The rebuilt screen still knows the output URI and shows the photo instead of closing.
		assertFalse(camera.isFinishing());
		click(camera, R.id.btn_yes);
		returnResult(body, camera);
		Uri taken = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertTrue(content().getText().toString().contains("<img src=\"" + taken + "\""));
	}

	/** 戻るキーは確認し、「はい」で本文を捨てて戻る */
	@Test
	public void backKeyAsksBeforeDroppingTheText() throws Exception {
		content().setText("捨てる文");
		back(body);
		assertEquals(body.getString(R.string.edit_text_dialog_message1), message());
		click(latestDialog(), R.id.custom_dialog_btn_yes);
		returnResult(edit, body);
		// After the yes, the entry's body stays empty.
		assertEquals("", ((EditText) edit.findViewById(R.id.edt_content)).getText().toString());
	}
}
