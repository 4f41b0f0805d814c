/*
 * Checks ContentImageUtility with photos of chosen sizes that DeviceApps supplies for an image
 * pick intent: the body tag markup, the downscaled upload bitmap and the availability check.
 */
package jp.torsanex.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import jp.torsanex.AppTestCase;
import jp.torsanex.host.DeviceApps;

import org.junit.Test;

public class ContentImageUtilityTest extends AppTestCase {

	/**
	 * Gets a photo URI of the given pixel size from the result Intent that DeviceApps.answer
	 * returns for an image pick.
	 */
	private Uri photo(int width, int height) {
		return DeviceApps.answer(app, new Intent(Intent.ACTION_PICK).setType("image/*"), width, height).getData();
	}

	/** 本文のタグの幅は 100〜300 に収め、高さは縦横比を保つ */
	@Test
	public void tagWidthIsKeptBetween100And300() throws Exception {
		ContentResolver resolver = app.getContentResolver();
		// Each row is source width, source height, expected width, expected height. 640x480 is
		// held to 300 wide, and 480*300/640 gives 225; 80x60 is raised to 100 wide and gives 75;
		// 200x100 is inside the range and kept as is.
		int[][] cases = { { 640, 480, 300, 225 }, { 80, 60, 100, 75 }, { 200, 100, 200, 100 } };
		for (int[] c : cases) {
			Uri uri = photo(c[0], c[1]);
			assertEquals("\n<div align=\"left\"><img src=\"" + uri + "\" width=\"" + c[2] + "\" height=\"" + c[3] + "\" /></div>\n",
					ContentImageUtility.createImgTagFromContentsProvider(resolver, uri));
		}
	}

	/** アップロードする画像は横長なら 720x480、縦長なら 480x720 に収まるよう縮める */
	@Test
	public void uploadedBitmapIsScaledToFit() throws Exception {
		// 1600x1200 is landscape, so the bound is 720x480: min(720/1600, 480/1200) = 0.4 gives
		// 640x480. 600x1800 is portrait, so the bound is 480x720: min(0.8, 0.4) = 0.4 gives
		// 240x720. 100x50 already fits and is not enlarged.
		Bitmap wide = ContentImageUtility.loadScaleBitmapFromContentsProvider(app.getContentResolver(), photo(1600, 1200));
		assertEquals(640, wide.getWidth());
		assertEquals(480, wide.getHeight());
		Bitmap tall = ContentImageUtility.loadScaleBitmapFromContentsProvider(app.getContentResolver(), photo(600, 1800));
		assertEquals(240, tall.getWidth());
		assertEquals(720, tall.getHeight());
		Bitmap small = ContentImageUtility.loadScaleBitmapFromContentsProvider(app.getContentResolver(), photo(100, 50));
		assertEquals(100, small.getWidth());
	}

	/** 読めない URI は使えない画像とみなす */
	@Test
	public void unreadableUriIsNotAvailable() {
		assertFalse(ContentImageUtility.isAvailableContents(app.getContentResolver(), Uri.parse("content://media/external/images/media/404")));
	}
}
