/*
 * 代役 (stand-in): 端末のフォントの寸法。Robolectric の Paint は文字の高さ (FontMetrics) を 0 で返すので、
 * 文字の大きさから端末の標準フォントと同じ割合の寸法を答える。アプリが写真の代わりに本文に描く
 * 「写真N」の画像 (EditBlogActivity, EditTextActivity) の高さがこれで決まる。
 * src/test/resources/robolectric.properties の shadows で全テストに入れる。
 */
package jp.torsanex.host;

import android.graphics.Paint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPaint;

@Implements(Paint.class)
public class DeviceFontPaint extends ShadowPaint {

	@Implementation
	protected float getFontMetrics(Paint.FontMetrics metrics) {
		float size = getTextSize();
		if (metrics != null) {
			metrics.top = -1.06f * size;
			metrics.ascent = -0.93f * size;
			metrics.descent = 0.24f * size;
			metrics.bottom = 0.27f * size;
			metrics.leading = 0f;
		}
		return 1.17f * size;
	}
}
