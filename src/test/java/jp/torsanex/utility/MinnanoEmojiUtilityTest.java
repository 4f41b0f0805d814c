/*
 * Drives MinnanoEmojiUtility against the emoji server from Host and tells images apart by the
 * color of one pixel. Between calls, each test makes the server forget its emoji or clears the
 * static memory cache, so each result shows whether memory, the history or the network answered.
 * setUpEmoji clears the cache first so that no image leaks in from an earlier test.
 */
package jp.torsanex.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;

import jp.torsanex.AppTestCase;
import jp.torsanex.host.EmojiService;
import jp.torsanex.host.Host;
import jp.torsanex.xml.MinnanoEmojiFeed;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowBitmapFactory;

/**
 * みんなの絵文字の画像: メモリのキャッシュ、履歴、ネットワークの順に探し、失敗はキャッシュしない.
 */
public class MinnanoEmojiUtilityTest extends AppTestCase {

	private EmojiService emoji;

	@Before
	public void setUpEmoji() {
		MinnanoEmojiUtility.clearCache();
		emoji = Host.getEmoji();
		// 実機と同じく、画像でない応答は読めない (null) ものとする
		ShadowBitmapFactory.setAllowInvalidImageData(false);
	}

	/**
	 * Copies a server emoji into the feed object that registHistory takes; the emoji's owner
	 * becomes amebaId.
	 */
	private static MinnanoEmojiFeed feed(EmojiService.Emoji e) {
		MinnanoEmojiFeed dto = new MinnanoEmojiFeed();
		dto.id = e.id;
		dto.amebaId = e.owner;
		dto.path = e.path;
		dto.title = e.title;
		return dto;
	}

	/**
	 * Reads the pixel at (1,1) with alpha masked off, which is why expected colors are compared as
	 * rgb & 0xffffff.
	 */
	private static int color(Bitmap bitmap) {
		return bitmap.getPixel(1, 1) & 0xffffff;
	}

	/** 代役のサーバが絵文字を全て忘れる */
	private void serverForgets() throws Exception {
		new EmojiService(blog).register(Host.getServer());
	}

	@Test
	public void loadedImagesAreCachedInMemory() throws Exception {
		EmojiService.Emoji smile = emoji.add("bob", "smile");
		Bitmap[] loaded = MinnanoEmojiUtility.getBitmapArray(new String[] {smile.url()}, app);
		assertEquals(smile.rgb & 0xffffff, color(loaded[0]));
		// Once the server forgets, the same color can only come from the memory cache. After that
		// cache is cleared, a different image comes back instead.
		serverForgets();
		assertEquals(smile.rgb & 0xffffff, color(MinnanoEmojiUtility.getBitmap(smile.url(), app)));
		MinnanoEmojiUtility.clearCache();
		assertNotEquals(smile.rgb & 0xffffff, color(MinnanoEmojiUtility.getBitmap(smile.url(), app)));
	}

	@Test
	public void historyKeepsImagesTheServerNoLongerHas() throws Exception {
		EmojiService.Emoji smile = emoji.add("bob", "smile");
		// Registering in the history keeps the image, so it still loads after both the server and
		// the memory cache lose it, through either getBitmapArray or getBitmap.
		MinnanoEmojiUtility.registHistory(feed(smile), app);
		serverForgets();
		MinnanoEmojiUtility.clearCache();
		assertEquals(smile.rgb & 0xffffff, color(MinnanoEmojiUtility.getBitmapArray(new String[] {smile.url()}, app)[0]));
		MinnanoEmojiUtility.clearCache();
		assertEquals(smile.rgb & 0xffffff, color(MinnanoEmojiUtility.getBitmap(smile.url(), app)));
		assertEquals("smile", MinnanoEmojiUtility.getHistoryList(app).get(0).title);
	}

	@Test
	public void failedLoadShowsTheFailureIconAndIsTriedAgainLater() throws Exception {
		MinnanoEmojiFeed missing = new MinnanoEmojiFeed();
		missing.id = "1001";
		missing.amebaId = "bob";
		missing.path = "/img/1001.png";
		missing.title = "smile";
		// For an unknown URL, getBitmap returns a non-null failure image while getBitmapArray
		// leaves null in that slot, and registHistory records nothing for it.
		Bitmap failure = MinnanoEmojiUtility.getBitmap(missing.getUrl(), app);
		assertArrayEquals(new Bitmap[] {null}, MinnanoEmojiUtility.getBitmapArray(new String[] {missing.getUrl()}, app));
		MinnanoEmojiUtility.registHistory(missing, app);
		assertEquals(0, MinnanoEmojiUtility.getHistoryList(app).size());

		// The server now holds an emoji at the very URL that failed, so getting the real image
		// back shows that the failure was not cached.
		EmojiService.Emoji smile = emoji.add("bob", "smile");
		assertEquals(missing.getUrl(), smile.url());
		assertNotEquals(color(failure), color(MinnanoEmojiUtility.getBitmap(smile.url(), app)));
		assertEquals(smile.rgb & 0xffffff, color(MinnanoEmojiUtility.getBitmap(smile.url(), app)));
	}
}
