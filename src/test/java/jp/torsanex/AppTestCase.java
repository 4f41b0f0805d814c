/*
 * Base for the Robolectric activity tests. Before each test it takes the application, calls
 * Host.setUp to get the BlogService the tests register users on and inspect, and makes AsyncTask
 * work run inline on the calling thread. The helpers start activities, follow the intents a screen
 * started, and read, type into and click views in activities and dialogs. Every click is followed
 * by idle(), so the work it posts on the main looper finishes before the test asserts.
 */
package jp.torsanex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import jp.torsanex.host.BlogService;
import jp.torsanex.host.Host;
import jp.torsanex.utility.APIUtility;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * テストの土台: 代役のサーバと端末を用意し、AsyncTask はその場で実行する.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected Application app;
	protected BlogService blog;

	@Before
	public void setUpHost() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Must run before any test code reaches APIUtility, since login and every later request
		// depend on the host set up here.
		blog = Host.setUp(app);
		// Runnable::run makes each AsyncTask body finish inside the click that started it, so the
		// results can be asserted right after idle().
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	protected static void idle() {
		// Runs every task queued on the main looper before returning.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** 指定したユーザーでサービスに登録し、アプリからログインしておく */
	protected void loggedIn(String amebaId, String password, String blogTitle, String... themes) throws Exception {
		// The user must exist on the service first, because login signs its endpoint and feed
		// requests with these credentials and would otherwise get a non-2xx status.
		blog.addUser(amebaId, password, blogTitle, themes);
		APIUtility.login(app, amebaId, password);
	}

	protected static <T extends Activity> T start(Class<T> activityClass) {
		return start(activityClass, new Intent(RuntimeEnvironment.getApplication(), activityClass));
	}

	protected static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
		// setup() carries the activity through create, start and resume; idle() then flushes
		// anything those callbacks posted.
		T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
		idle();
		return activity;
	}

	/** from が次に開いた画面の Intent (なければ失敗) */
	protected static Intent nextIntent(Activity from) {
		// Each call consumes one started intent, so repeated calls walk through them in order.
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			throw new AssertionError("no activity started from " + from.getClass().getSimpleName());
		}
		return intent;
	}

	/** from が次に開いた画面を、開かれたとおりに起動する */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(Activity from, Class<T> expected) throws Exception {
		Intent intent = nextIntent(from);
		// Failing on the class name catches a flow that opened the wrong screen before it is
		// started.
		org.junit.Assert.assertEquals(expected.getName(), intent.getComponent().getClassName());
		return start(expected, intent);
	}

	protected static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	protected static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	protected static void click(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		idle();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/**
	 * Sets the text directly, without key events and without idle().
	 */
	protected static void type(Activity activity, int id, String value) {
		((TextView) activity.findViewById(id)).setText(value);
	}
}
