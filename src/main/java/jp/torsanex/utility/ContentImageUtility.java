/*
 * Reads images and their MediaStore columns through a ContentResolver and produces scaled bitmaps,
 * HTML img tags and upright copies of rotated photos. Size probing via
 * getImageWidthAndHeightFromContentsProvider feeds both the downsampling in
 * loadScaleBitmapFromContentsProvider and the tag sizing. normalizeOrientaionContentsProvider
 * combines the column readers, the scaled loader and isInsideDirectory. It writes a rotated file
 * under DCIM and registers it in MediaStore with orientation 0, so later calls find and reuse that
 * copy. Every method is static and opens and closes its own streams and cursors.
 */
package jp.torsanex.utility;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.torsanex.model.WidthAndHeight;

import org.apache.commons.io.IOUtils;

public class ContentImageUtility {
	private static final String TAG = ContentImageUtility.class.getSimpleName();

	private ContentImageUtility() {
	}

	/**
	 * The canonical paths are compared with a trailing separator appended, so a sibling such as
	 * /x/ab is not treated as inside /x/a.
	 */
	private static boolean isInsideDirectory(File file, File directory) throws IOException {
		String dirPath = directory.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(dirPath);
	}

	/**
	 * 選択した画像の入力ストリームが取得可能か否かを確認する
	 * @param resolver
	 * @param uri
	 * @return
	 */
	public static boolean isAvailableContents(ContentResolver resolver, Uri uri) {
		// Returns true only when the opened stream reports bytes available. Any failure to open or
		// query the stream gives false.
		InputStream is = null;
		try {
			is = resolver.openInputStream(uri);
			int available = is.available();
			Log.d(TAG, "available=" + available);
			return available > 0;
		} catch (Exception e) {
			Log.d(TAG, "isAvailableContents() failure...");
		} finally {
			IOUtils.closeQuietly(is);
		}

		return false;
	}

	/**
	 * 画像の詳細を取得する
	 * @param resolver
	 * @param uri
	 * @param column
	 * @return
	 */
	public static String getColumnStringFromContentsProvider(ContentResolver resolver, Uri uri, String column) {
		// Reads the column from the first row only. Returns null when the query yields no cursor,
		// the column is missing, or the cursor is empty.
		Cursor cursor = resolver.query(uri, null, null, null, null);
		if (cursor == null) {
			return null;
		}

		try {
			cursor.moveToFirst();

			int index = cursor.getColumnIndexOrThrow(column);

			return cursor.getString(index);
		} catch (Exception e) {
			Log.d(TAG, "getColumnStringFromContentsProvider() failure...", e);
		} finally {
			cursor.close();
		}

		return null;
	}

	/**
	 * Unlike the string variant, returns 0 only when there is no cursor; a missing column or an
	 * empty cursor throws to the caller.
	 */
	public static int getColumnIntFromContentsProvider(ContentResolver resolver, Uri uri, String column) throws Exception {
		Cursor cursor = resolver.query(uri, null, null, null, null);
		if (cursor == null) {
			return 0;
		}

		try {
			cursor.moveToFirst();

			int index = cursor.getColumnIndexOrThrow(column);

			return cursor.getInt(index);
		} finally {
			cursor.close();
		}
	}

	/**
	 * 画像のMimetypeを取得
	 * @param resolver
	 * @param uri
	 * @return
	 * @throws Exception
	 */
	public static String getMimeTypeFromContentsProvider(ContentResolver resolver, Uri uri) throws Exception {
		return getColumnStringFromContentsProvider(resolver, uri, MediaStore.MediaColumns.MIME_TYPE);
	}

	/**
	 * 画像の向きを取得
	 * @param resolver
	 * @param uri
	 * @return
	 * @throws Exception
	 */
	public static int getOrientationFromContentsProvider(ContentResolver resolver, Uri uri) throws Exception {
		return getColumnIntFromContentsProvider(resolver, uri, MediaStore.Images.ImageColumns.ORIENTATION);
	}

	/**
	 * 指定の画像を読み込む
	 * @param resolver
	 * @param uri
	 * @return
	 * @throws Exception
	 */
	public static Bitmap loadBitmapFromContentsProvider(ContentResolver resolver, Uri uri) throws Exception {
		InputStream is = null;
		try {
			is = resolver.openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			if (bitmap == null) {
				throw new Exception("loadBitmap failure...");
			}
			return bitmap;
		} finally {
			IOUtils.closeQuietly(is);
		}
	}

	/**
	 * With inJustDecodeBounds set, only the image header is parsed, so the size is read without
	 * allocating pixels.
	 */
	public static WidthAndHeight getImageWidthAndHeightFromContentsProvider(ContentResolver resolver, Uri uri) throws Exception {
		final BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;

		InputStream is = null;
		try {
			is = resolver.openInputStream(uri);
			BitmapFactory.decodeStream(is, null, opt);

			final WidthAndHeight wh = new WidthAndHeight();
			wh.width = opt.outWidth;
			wh.height = opt.outHeight;
			return wh;
		} finally {
			IOUtils.closeQuietly(is);
		}
	}

	/**
	 * Fits the image into shortMax by longMax, with the long side matched to the image's longer
	 * side. Square images take the portrait branch.
	 */
	public static Bitmap loadScaleBitmapFromContentsProvider(ContentResolver resolver, Uri uri, int shortMax, int longMax) throws Exception {
		final WidthAndHeight wh = getImageWidthAndHeightFromContentsProvider(resolver, uri);

		int scale = 1;
		boolean isHorizontal = false;
		if (wh.width > wh.height) {
			isHorizontal = true;
			// Example for landscape: 3000x2000 with longMax 720 and shortMax 480 gives
			// max(3000/720, 2000/480) = max(4, 4) = 4. Images smaller than the box give 0, which
			// the decoder treats as no subsampling.
			scale = Math.max(wh.width / longMax, wh.height / shortMax);
		} else {
			scale = Math.max(wh.width / shortMax, wh.height / longMax);
		}
		Log.d(TAG, "width=" + wh.width + ", height=" + wh.height + ", scale=" + scale + ", isHorizontal=" + isHorizontal);

		Bitmap bitmap = null;
		Bitmap tempBitmap = null;

		InputStream is = null;
		try {
			BitmapFactory.Options opt = new BitmapFactory.Options();

			// 1/N scale
			opt.inSampleSize = scale;

			is = resolver.openInputStream(uri);
			// Continuing the example, subsampling by 4 decodes about 750x500. The exact scale
			// below then gives min(720/750, 480/500) = 0.96, so the result is 720x480.
			tempBitmap = BitmapFactory.decodeStream(is, null, opt);
			if (tempBitmap == null) {
				throw new Exception("loadScaleBitmapFromContentsProvider failure...");
			}

			int width = tempBitmap.getWidth();
			int height = tempBitmap.getHeight();
			double scaleFloat = 1.0;
			double scaleWidth = 1.0;
			double scaleHeight = 1.0;

			if (isHorizontal) {
				// 横長
				scaleWidth = (double) longMax / width;
				scaleHeight = (double) shortMax / height;
			} else {
				scaleWidth = (double) shortMax / width;
				scaleHeight = (double) longMax / height;
			}

			// 拡縮率を決定
			scaleFloat = Math.min(scaleWidth, scaleHeight);

			// Images already within the box are returned as decoded and never enlarged. When a
			// scaled copy is made, the intermediate bitmap is recycled.
			if (scaleFloat >= 1.0) {
				// 拡大率が1以上ならtempBitmapをそのまま使用
				bitmap = tempBitmap;
			} else {
				// 縮小
				height = (int) (scaleFloat * height);
				bitmap = Bitmap.createScaledBitmap(tempBitmap, (int) (width * scaleFloat), height, true);
				tempBitmap.recycle();
			}

			return bitmap;
		} finally {
			IOUtils.closeQuietly(is);
		}
	}

	/**
	 * Defaults to a 480 by 720 box, the same bounds normalizeOrientaionContentsProvider uses
	 * before rotating.
	 */
	public static Bitmap loadScaleBitmapFromContentsProvider(ContentResolver resolver, Uri uri) throws Exception {
		return loadScaleBitmapFromContentsProvider(resolver, uri, 480, 720);
	}

	/**
	 * 本文に挿入する画像タグを作成する
	 * @param uri
	 * @return
	 */
	public static String createImgTagFromContentsProvider(ContentResolver resolver, Uri uri) throws Exception {
		// Widths over 300 are clamped to 300 and widths under 100 raised to 100, with the height
		// scaled to match. For example, 1200x900 becomes 300x225 and 50x80 becomes 100x160.
		WidthAndHeight wh = ContentImageUtility.getImageWidthAndHeightFromContentsProvider(resolver, uri);
		int width = wh.width;
		int height = wh.height;
		if (width > 300) {
			int changeWidth = 300;
			int changeHeight = height * changeWidth / width;
			width = changeWidth;
			height = changeHeight;
		} else if (width < 100) {
			int changeWidth = 100;
			int changeHeight = height * changeWidth / width;
			width = changeWidth;
			height = changeHeight;
		}

		StringBuilder values = new StringBuilder();
		values.append(System.getProperty("line.separator"));
		values.append("<div align=\"left\">");
		values.append("<img src=\"");
		values.append(uri.toString());
		values.append("\" width=\"");
		values.append(width);
		values.append("\" height=\"");
		values.append(height);
		values.append("\" />");
		values.append("</div>");
		values.append(System.getProperty("line.separator"));

		return values.toString();
	}

	/**
	 * 向きが0でない画像を回転した画像を作成し、そのUriを返す
	 * @param resolver
	 * @param uri
	 * @return
	 */
	public static Uri normalizeOrientaionContentsProvider(ContentResolver resolver, Uri uri) {
		// Returns the input URI unchanged when the orientation is 0 or any step fails. Otherwise
		// it returns the URI of an upright copy, reusing one inserted earlier when it exists.
		try {
			// 向きを取得
			int orientation = getOrientationFromContentsProvider(resolver, uri);

			if (orientation == 0) {
				Log.d(TAG, "normalizeOrientaionContentsProvider() skip");
				return uri;
			}

			Log.d(TAG, "normalizeOrientaionContentsProvider() start");

			Bitmap bitmap;
			String mimetype;
			String title;
			String originalDisplayName;
			String resized_camera_id = null;

			// 画像情報の取得
			mimetype = ContentImageUtility.getMimeTypeFromContentsProvider(resolver, uri);
			title = ContentImageUtility.getColumnStringFromContentsProvider(resolver, uri, MediaStore.MediaColumns.TITLE);
			originalDisplayName = ContentImageUtility.getColumnStringFromContentsProvider(resolver, uri, MediaStore.MediaColumns.DISPLAY_NAME);

			// The lookup targets an upright image with the same display name, which is what this
			// method inserts below, so repeated calls reuse the earlier copy.
			StringBuilder where = new StringBuilder();
			where.append(MediaStore.Images.Media.DISPLAY_NAME).append(" == ? AND ");
			where.append(MediaStore.Images.Media.ORIENTATION).append(" == 0").append(0);

			// 既存の画像を検索
			Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					null, where.toString(), new String[] { originalDisplayName }, null);
			if (cursor != null) {
				try {
					cursor.moveToFirst();

					if (cursor.getCount() != 0) {
						// リサイズ画像が存在する
						int column_id = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
						resized_camera_id = cursor.getString(column_id);
					}
				} finally {
					cursor.close();
				}
			}

			// 既存の画像が無い場合は画像作成
			if (TextUtils.isEmpty(resized_camera_id)) {
				Log.d(TAG, "normalizeOrientaionContentsProvider() create rotate image start");
				// The source is first decoded within the default 480x720 bounds and then rotated
				// by the stored orientation in degrees. The unrotated bitmap is recycled once the
				// rotated copy exists.
				bitmap = ContentImageUtility.loadScaleBitmapFromContentsProvider(resolver, uri);

				Matrix matrix = new Matrix();
				matrix.postRotate(orientation);
				int w = bitmap.getWidth();
				int h = bitmap.getHeight();

				Bitmap rotateBitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);

				bitmap.recycle();

				// ディレクトリ作成
				AmebaUtility.makeDirectoryIfNotExisted(Environment.getExternalStorageDirectory().toString() + "/DCIM/Ameba");

				// ファイル作成
				File rotateDir = new File(Environment.getExternalStorageDirectory().toString() + "/DCIM/Ameba");
				File rotateFile = new File(rotateDir, originalDisplayName);
				// The display name comes from the provider, so a name that would resolve outside
				// the target folder is rejected before anything is written.
				if (!isInsideDirectory(rotateFile, rotateDir)) {
					throw new Exception("invalid display name: " + originalDisplayName);
				}

				// 書き込み
				OutputStream os = null;
				try {
					os = new BufferedOutputStream(new FileOutputStream(rotateFile), 8192);
					// PNG sources stay PNG and every other MIME type is written as JPEG at quality
					// 100, while the row below records the source MIME type.
					if ("image/png".equals(mimetype)) {
						// XXX 元画像がPNGの場合はどうするか？
						rotateBitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
					} else {
						rotateBitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
					}
				} finally {
					IOUtils.closeQuietly(os);
				}

				rotateBitmap.recycle();

				// ContentProviderに反映
				ContentValues values = new ContentValues(7);
				values.put(MediaStore.Images.ImageColumns.TITLE, title);
				values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, originalDisplayName);
				values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
				values.put(MediaStore.Images.ImageColumns.MIME_TYPE, mimetype);
				values.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
				values.put(MediaStore.Images.ImageColumns.DATA, rotateFile.getPath());
				values.put(MediaStore.Images.ImageColumns.SIZE, rotateFile.length());

				Uri resultUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

				Log.d(TAG, "normalizeOrientaionContentsProvider() create rotate image success: resultUri=" + resultUri);
				return resultUri;
			} else {
				// リサイズ画像が存在する
				Log.d(TAG, "normalizeOrientaionContentsProvider() already exists");
				// An existing copy is addressed by appending its _ID to the external images URI.
				return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, resized_camera_id);
			}
		} catch (Exception e) {
			// Any failure, including a rejected display name, falls back to the original URI so
			// callers can continue with the unrotated image.
			Log.d(TAG, "normalizeOrientaionContentsProvider() failure...", e);
			return uri;
		}
	}
}
