/*
 * 代役 (stand-in): 端末のギャラリーとカメラのアプリ。アプリが開いた Intent (ACTION_PICK で image/*、
 * ACTION_IMAGE_CAPTURE と EXTRA_OUTPUT) に端末のアプリと同じく答える: 小さな画像を作って
 * メディアストアに置き (カメラはアプリが用意した EXTRA_OUTPUT の行に書き込み)、アプリが
 * ContentResolver で何度でも読めるようにして、アプリが受け取る結果の Intent を返す。
 */
package jp.torsanex.host;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import static org.robolectric.Shadows.shadowOf;

public class DeviceApps {

	private DeviceApps() {
	}

	/**
	 * 開かれたアプリとして、幅 width・高さ height の JPEG 画像を選ぶ (撮る).
	 * @return アプリの onActivityResult に渡る Intent
	 */
	public static Intent answer(Context context, Intent request, int width, int height) {
		ContentResolver resolver = context.getContentResolver();
		Uri uri;
		if (MediaStore.ACTION_IMAGE_CAPTURE.equals(request.getAction())) {
			// カメラ: アプリが用意した行に撮った画像を書く. 結果の Intent にデータは付けない
			uri = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		} else if (Intent.ACTION_PICK.equals(request.getAction()) && "image/*".equals(request.getType())) {
			// ギャラリー: 端末にある画像の一枚として置き、その URI を返す
			String name = "IMG_" + System.nanoTime() + ".jpg";
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.TITLE, name);
			values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		} else {
			throw new IllegalArgumentException("no device app answers " + request);
		}
		final byte[] jpeg = makeJpeg(width, height);
		// Unlike a real camera, nothing is written to the output row or file; Robolectric's
		// resolver only serves this JPEG to openInputStream on that uri, as a new stream each
		// call.
		shadowOf(resolver).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(jpeg));
		Intent result = new Intent();
		if (!MediaStore.ACTION_IMAGE_CAPTURE.equals(request.getAction())) {
			result.setData(uri);
		}
		return result;
	}

	private static byte[] makeJpeg(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(40, 120, 200));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		bitmap.recycle();
		return out.toByteArray();
	}
}
