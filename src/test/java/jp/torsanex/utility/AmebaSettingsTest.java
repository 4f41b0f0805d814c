/*
 * Checks the body-tag patterns in AmebaSettings against tags the app itself builds: numbered emoji
 * tags from the emoji_url resource, tags from MinnanoEmojiFeed.createImageTagString, and photo
 * tags from ContentImageUtility, plus an uploaded photo tag. Each case also asserts that the
 * patterns for the other tag kinds do not match, so every tag is claimed by exactly one pattern.
 */
package jp.torsanex.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.torsanex.AppTestCase;
import jp.torsanex.R;
import jp.torsanex.xml.MinnanoEmojiFeed;

import org.junit.Test;

/** 本文のタグの正規表現を、アプリ自身が作るタグに当てる */
public class AmebaSettingsTest extends AppTestCase {

	/**
	 * Returns the matcher positioned on its first match, or null, so a pattern that fails to match
	 * shows up as a NullPointerException on the following group call.
	 */
	private static Matcher find(Pattern pattern, String text) {
		Matcher m = pattern.matcher(text);
		return m.find() ? m : null;
	}

	@Test
	public void emojiPatternGivesTheNumberOfEveryEmoji() {
		TypedArray urls = app.getResources().obtainTypedArray(R.array.emoji_url);
		// The URL and resource-id arrays must line up one to one, and the tag at index i must give
		// the number i+1 in group 1, so index 0 yields 1.
		assertEquals(urls.length(), app.getResources().obtainTypedArray(R.array.emoji_rid).length());
		for (int i = 0; i < urls.length(); i++) {
			String tag = urls.getString(i);
			assertEquals(i + 1, Integer.parseInt(find(AmebaSettings.EMOJI_PATTERN, tag).group(1)));
			assertNull(find(AmebaSettings.ALL_PHOTO_PATTERN, tag));
			assertNull(find(AmebaSettings.MINNANO_EMOJI_PATTERN, tag));
		}
	}

	@Test
	public void minnanoPatternGivesTheImageUrlOfTheTag() {
		MinnanoEmojiFeed feed = new MinnanoEmojiFeed();
		feed.path = "/img/501.gif";
		// Quotes, an ampersand and angle brackets in the title make the alt attribute carry
		// escapes, and the pattern must still pick out only the src URL.
		feed.title = "\"smile\" & <wink>";
		String tag = feed.createImageTagString();
		assertEquals(feed.getUrl(), find(AmebaSettings.MINNANO_EMOJI_PATTERN, tag).group(1));
		assertNull(find(AmebaSettings.EMOJI_PATTERN, tag));
		assertNull(find(AmebaSettings.ALL_PHOTO_PATTERN, tag));
	}

	@Test
	public void photoPatternsTellLocalFromUploadedPhotos() throws Exception {
		// A 600x400 PNG is served for the content URI through Robolectric's shadow resolver. The
		// tag width is expected to be held to 300, with the height scaled by the same 1/2 to 200.
		Bitmap bitmap = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		Uri uri = Uri.parse("content://media/external/images/media/12");
		shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
		String local = ContentImageUtility.createImgTagFromContentsProvider(app.getContentResolver(), uri);

		Matcher m = find(AmebaSettings.LOCAL_PHOTO_PATTERN, local);
		assertEquals("left", m.group(1));
		assertEquals(uri.toString(), m.group(2));
		assertEquals("300", m.group(3));
		assertEquals("200", m.group(4));
		// The tag from ContentImageUtility is wrapped in newlines, but the match itself must not
		// include them.
		assertFalse(m.group().contains("\n"));
		// EDITABLE_PHOTO_PATTERN numbers its groups differently: src is group 3 and height is
		// group 5.
		m = find(AmebaSettings.EDITABLE_PHOTO_PATTERN, local);
		assertEquals(uri.toString(), m.group(3));
		assertEquals("200", m.group(5));
		assertTrue(AmebaSettings.ALL_PHOTO_PATTERN.matcher(local).find());

		// An uploaded photo is centered and wrapped in a link, so only the editable pattern may
		// take it, and it must take the whole string.
		String uploaded = "<div align=\"center\"><a href=\"http://img/1.jpeg\"><img src=\"http://img/1.jpeg\" width=\"150\" height=\"100\" /></a></div>";
		assertNull(find(AmebaSettings.LOCAL_PHOTO_PATTERN, uploaded));
		m = find(AmebaSettings.EDITABLE_PHOTO_PATTERN, uploaded);
		assertEquals(uploaded, m.group());
		assertEquals("center", m.group(1));
		assertEquals("http://img/1.jpeg", m.group(3));
		assertEquals("150", m.group(4));
	}
}
