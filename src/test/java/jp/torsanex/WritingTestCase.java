/*
 * Adds the actions the writing-screen tests need on top of AppTestCase. These include picking a
 * row in a custom list dialog, pressing Back, and handing a finished child's result to the screen
 * that opened it, as the system would. They also cover calling the preview page's JavaScript
 * bridge as a tap on a photo would, and reading the text of the current alert dialog. Each action
 * ends with idle() so its effects are visible to the next assertion.
 */
package jp.torsanex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ListView;

import java.lang.reflect.Method;

/**
 * 記事を書く側のテストの土台: ダイアログの一覧の選択、戻るキー、子画面の結果を返す操作.
 */
public abstract class WritingTestCase extends AppTestCase {

	/** ダイアログの一覧の position 番目を選ぶ */
	protected static void clickItem(Dialog dialog, int position) {
		ListView list = (ListView) dialog.findViewById(R.id.custom_dialog_list);
		// Builds the row's view from the adapter and clicks it with that position as both position
		// and id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}

	/** 戻るキーを押す */
	protected static void back(Activity activity) {
		// Only the ACTION_DOWN event is dispatched.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	/** 閉じた子画面の結果を、それを開いた画面に返す */
	protected static void returnResult(Activity parent, Activity child) {
		// The child must already be finishing; its result code and intent are then delivered to
		// the parent's onActivityResult.
		org.junit.Assert.assertTrue(child.isFinishing());
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		idle();
	}

	/** プレビューのページが写真 n をタップしたときの呼び出し (torsanex.selectImage) */
	protected static void tapPhoto(Activity preview, int n) throws Exception {
		// The object registered in the WebView under the name torsanex is called by reflection.
		// setAccessible allows for a class the test cannot see, and n is passed as a String, as
		// the page would pass it.
		Object bridge = shadowOf((WebView) preview.findViewById(R.id.preview_view)).getJavascriptInterface("torsanex");
		Method selectImage = bridge.getClass().getMethod("selectImage", String.class);
		selectImage.setAccessible(true);
		selectImage.invoke(bridge, String.valueOf(n));
		idle();
	}

	/** いま出ているアラート (確認) ダイアログの文 */
	protected static String message() {
		return text(latestDialog(), R.id.custom_dialog_text);
	}
}
