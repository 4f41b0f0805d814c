/*
 * Opens an entry editor on a draft whose body holds a line of text and one linked photo, then
 * drives the preview screen. The tests check the HTML the preview loads, tapping the photo to
 * change its size and alignment, and whether the change reaches the editor's body. The loaded page
 * is read from Robolectric's record of the web view's last `loadDataWithBaseURL` call.
 */
package jp.torsanex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.SeekBar;

import jp.torsanex.R;
import jp.torsanex.WritingTestCase;

import org.junit.Before;
import org.junit.Test;

public class PreviewActivityTest extends WritingTestCase {

	/** 投稿済みの写真. アドレスに ? がある */
	private static final String URL = "http://stat.torsanex.jp/img/alice/1.jpg?caw=800";

	/**
	 * A linked photo, 300 × 225, left-aligned, with the same address for the link and the image.
	 */
	private static final String PHOTO = "<div align=\"left\"><a href=\"" + URL + "\"><img src=\"" + URL + "\" width=\"300\" height=\"225\" /></a></div>";

	private EditBlogActivity edit;

	@Before
	public void openDraft() throws Exception {
		loggedIn("alice", "pw", "アリスのブログ", "日記");
		Intent draft = new Intent(app, EditBlogActivity.class).putExtra("id", "1").putExtra("title", "海")
				.putExtra("content", "波\n" + PHOTO).putExtra("theme_id", "10001");
		edit = start(EditBlogActivity.class, draft);
	}

	private static String page(PreviewActivity preview) {
		return shadowOf((WebView) preview.findViewById(R.id.preview_view)).getLastLoadDataWithBaseURL().data;
	}

	/** 本文は HTML で表示され、写真をタップすると大きさと配置を変えられ、その変更が記事の本文に戻る */
	@Test
	public void tappedPhotoGetsNewSizeAndAlignmentInTheBody() throws Exception {
		click(edit, R.id.btn_preview);
		PreviewActivity preview = next(edit, PreviewActivity.class);
		assertEquals("海", text(preview, R.id.txt_blog_main_title));
		// The preview turns the newline into `<br />`, adds a click handler that selects image 0
		// and renames `href` to `data-dummy`, leaving the address with its ? untouched.
		assertEquals("波<br /><div onclick=\"torsanex.selectImage('0')\" align=\"left\"><a data-dummy=\"" + URL + "\"><img src=\"" + URL + "\" width=\"300\" height=\"225\" /></a></div>",
				page(preview));

		tapPhoto(preview, 0);
		EditImageActivity image = next(preview, EditImageActivity.class);
		assertEquals("300px", text(image, R.id.txt_image_size));
		((SeekBar) image.findViewById(R.id.image_seekbar)).setProgress(100);
		assertEquals("200px", text(image, R.id.txt_image_size));
		click(image, R.id.img_layout_center);
		click(image, R.id.btn_save);
		returnResult(preview, image);
		String edited = "<div align=\"center\"><a href=\"" + URL + "\"><img src=\"" + URL + "\" width=\"200\" height=\"150\" /></a></div>";
		// The preview reloads with the edited photo at the end, marked up the same way as when
		// first shown.
		assertTrue(page(preview).endsWith(edited.replace("<div", "<div onclick=\"torsanex.selectImage('0')\"").replace("href", "data-dummy")));

		back(preview);
		// After an image change, leaving the preview returns RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
		returnResult(edit, preview);
		// The editor gets back plain markup with `href` and no click handler, and the newline
		// before it.
		assertEquals("波\n" + edited, text(edit, R.id.edt_content));
	}

	/** 画像の編集は戻るキーで確認して取り消せ、そのときプレビューは何も返さない */
	@Test
	public void cancelledImageEditChangesNothing() throws Exception {
		click(edit, R.id.btn_preview);
		PreviewActivity preview = next(edit, PreviewActivity.class);
		tapPhoto(preview, 0);
		EditImageActivity image = next(preview, EditImageActivity.class);
		// Back in the image editor asks for confirmation instead of leaving straight away.
		back(image);
		assertEquals(image.getString(R.string.edit_image_dialog_message1), message());
		click(latestDialog(), R.id.custom_dialog_btn_yes);
		returnResult(preview, image);
		back(preview);
		// With the edit discarded, the preview returns RESULT_CANCELED and the editor's body keeps
		// the original photo.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(preview).getResultCode());
		assertEquals("波\n" + PHOTO, text(edit, R.id.edt_content));
	}
}
