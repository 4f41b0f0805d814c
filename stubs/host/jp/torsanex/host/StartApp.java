/*
 * 起動 (start): Robolectric を端末の代わりにしてアプリを起動する。ランチャーと同じ Intent で
 * TitleActivity を開き、バージョン確認と振り分けを走らせ、たどり着いた画面ごとに見えている文字を出す。
 * ログイン画面に着いたら、代役のブログサービスに登録したデモのアカウントで利用者と同じくログインする。
 * README のとおり mvn test -Dtest=StartApp で動かす (通常のテストには含まれない)。
 */
package jp.torsanex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import jp.torsanex.R;
import jp.torsanex.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

	private static final String DEMO_ID = "demo";
	private static final String DEMO_PASSWORD = "demo-pass";

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Host.setUp(app).addUser(DEMO_ID, DEMO_PASSWORD, "デモのブログ", "日記");
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		for (int screens = 0; intent != null && screens < 10; screens++) {
			Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
			intent = waitForNext(activity);
			print(activity);
			if (intent == null && activity instanceof LoginActivity) {
				System.out.println("  (デモのアカウント " + DEMO_ID + " でログイン)");
				((TextView) activity.findViewById(R.id.edt_id)).setText(DEMO_ID);
				((TextView) activity.findViewById(R.id.edt_password)).setText(DEMO_PASSWORD);
				activity.findViewById(R.id.btn_save_account).performClick();
				ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_btn_yes).performClick();
				shadowOf(Looper.getMainLooper()).idle();
				if (activity.isFinishing()) {
					// TopBranchingActivity は結果を受けて次の画面へ進む
					intent = new Intent(app, Class.forName("jp.torsanex.activity.TopBranchingActivity"));
				}
			}
		}
	}

	/** 次の画面が開くか、利用者の操作待ちになるまで待つ */
	private static Intent waitForNext(Activity activity) throws InterruptedException {
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null) {
				return next.getComponent() != null ? next : null;
			}
			TimeUnit.MILLISECONDS.sleep(20);
		}
		return null;
	}

	private static void print(Activity activity) {
		System.out.println("== " + activity.getClass().getSimpleName());
		printTexts(activity.getWindow().getDecorView());
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("  [ダイアログ]");
			printTexts(dialog.getWindow().getDecorView());
		}
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
