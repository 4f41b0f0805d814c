/*
 * 代役 (stand-in): 端末のメディアプロバイダ。Robolectric のものに全てを任せ、それが答えられない
 * メディアスキャナの問い合わせ (MediaStore.getMediaScannerUri) にだけ、待機中の端末と同じく
 * スキャン中のボリュームなしの1行で答える。
 */
package jp.torsanex.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

public class IdleMediaProvider extends ContentProvider {

	private final ContentProvider media;

	public IdleMediaProvider(ContentProvider media) {
		this.media = media;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (MediaStore.getMediaScannerUri().equals(uri)) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.MEDIA_SCANNER_VOLUME });
			cursor.addRow(new Object[] { null });
			return cursor;
		}
		return media.query(uri, projection, selection, selectionArgs, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return media.getType(uri);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return media.insert(uri, values);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return media.delete(uri, selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return media.update(uri, values, selection, selectionArgs);
	}
}
