/*
 * Shows a themed login dialog that collects a Twitter user name and password, checks them, and
 * exchanges them for an account through TwitterUtility.getAccessTokentByXAuth inside a
 * ProgressAsyncTask. showDialog builds the dialog and stores it, the context and the input views
 * in fields that the click handlers later read, so it must run before any button is pressed. An
 * empty field or no network connection stops the login and shows a shared alert dialog. On success
 * the account is saved and the dialog is closed; on failure the alert is shown. Each button press
 * and each login outcome is sent to Google Analytics.
 */
package jp.torsanex.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import jp.torsanex.R;
import jp.torsanex.task.ProgressAsyncTask;
import jp.torsanex.utility.AmebaUtility;
import jp.torsanex.utility.TwitterUtility;

public class TwitterLoginDialogManager {
	private static final String TAG = TwitterLoginDialogManager.class.getSimpleName();

	/**
	 * One tracker shared by every instance; both the click handlers and the background task
	 * callbacks send their events through it.
	 */
	private static final GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
	
	/**
	 * Set by showDialog; closeDialog dismisses this dialog, so showDialog must have run first.
	 */
	private Dialog dialog = null;
	private Context context = null;
	/**
	 * Created lazily on the first validation or login error, then reused for every later message.
	 */
	private Dialog mDialogAlert = null;
	private EditText userNameEdit = null;
	private EditText passwordEdit = null;
	private Button loginButton = null;
	private Button cancelButton = null;

	
	public Dialog showDialog(Context context) {
		this.context = context;

		Dialog dialog = new Dialog(context, R.style.Theme_CustomDialog);
		dialog.setContentView(R.layout.twitter_login_dialog);
		dialog.setCancelable(true);
		dialog.setTitle(R.string.word_twitter_account_info);
		
		// Applies the app's typeface to the views under the dialog's layout root.
		AmebaUtility.setTypefaceToView(context.getApplicationContext(), dialog.findViewById(R.id.base_layout));

		userNameEdit = (EditText) dialog.findViewById(R.id.edt_username);
		passwordEdit = (EditText) dialog.findViewById(R.id.edt_password);
		loginButton = (Button) dialog.findViewById(R.id.btn_login);
		cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);

		loginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loginButtonOnClick();
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancelButtonOnClick();
			}
		});
		
		dialog.show();
		// Stored after show so closeDialog can dismiss it; the same instance is also returned to
		// the caller.
		this.dialog = dialog;
		return dialog;
	}
	
	private void loginButtonOnClick() {
		trackButtonClick("login");

		// Checks run in order: user name, password, then connectivity. The first one that fails
		// shows its message and returns, so each click shows at most one alert.
		final String userName = userNameEdit.getText().toString();
		if (TextUtils.isEmpty(userName)) {
			trackButtonClick("login_userNameEmptyError");
			showAlertDialog(R.string.twitter_dialog_message_username_empty);
			return;
		}
		
		final String password = passwordEdit.getText().toString();
		if (TextUtils.isEmpty(password)) {
			trackButtonClick("login_passwordEmptyError");
			showAlertDialog(R.string.login_dialog_message2);
			return;
		}
		
		// ネットワークに接続できない場合の処理
		if (!AmebaUtility.isInternetConnected(context)) {
			trackButtonClick("login_offlineError");
			showAlertDialog(R.string.login_dialog_message6);
			return;
		}

		// Captured on the UI thread before the task starts, so both callbacks report the elapsed
		// milliseconds since the click.
		final long startTime = SystemClock.elapsedRealtime();
		
		new ProgressAsyncTask(context, context.getResources().getString(R.string.login_dialog_message8)) {
			protected Object executeBackground() throws Throwable {
				// Runs off the UI thread; ProgressAsyncTask hands its return value to onSuccess
				// and any thrown error to onFailure.
				return TwitterUtility.getAccessTokentByXAuth(userName, password);
			}
			protected void onSuccess(Object result) {
				tracker.trackEvent("TwitterLogin", "success", Long.toString(SystemClock.elapsedRealtime() - startTime), 1);
				// The result is cast to TwitterAcount, so the background call must return that
				// type.
				TwitterUtility.TwitterAcount account = (TwitterUtility.TwitterAcount) result;
				TwitterUtility.saveTwitterAccount(context, account);
				closeDialog();
			}
			protected void onFailure(Throwable e) {
				tracker.trackEvent("TwitterLogin", "failure", Long.toString(SystemClock.elapsedRealtime() - startTime), 1);
				Log.d(TAG, "Twitter login failure", e);
				// The login dialog stays open, so the user can correct the input and retry.
				showAlertDialog(R.string.twitter_dialog_message_login_failure);
			}
		}.execute();
	}
	
	private void cancelButtonOnClick() {
		trackButtonClick("cancel");
		closeDialog();
	}
	
	private void closeDialog() {
		// The alert's views are cleaned up only if the alert was ever created.
		if (mDialogAlert != null) {
			AmebaUtility.cleanupView(mDialogAlert.findViewById(R.id.base_layout));
		}
		AmebaUtility.cleanupView(dialog.findViewById(R.id.base_layout));
		dialog.dismiss();
	}
	
	private void showAlertDialog(int rStringId) {
	    if (mDialogAlert == null) {
	        mDialogAlert = AmebaUtility.createCustomAlertDialog(context);
	        AmebaUtility.setTypefaceToView(context.getApplicationContext(), mDialogAlert.findViewById(R.id.base_layout));
	    }

	    TextView dialogTxtMessage = (TextView) mDialogAlert.findViewById(R.id.custom_dialog_text);
	    dialogTxtMessage.setText(rStringId);

	    Button dialogBtnYes = (Button) mDialogAlert.findViewById(R.id.custom_dialog_btn_ok);
	    // The listener is replaced on every call; it dismisses only the alert and leaves the login
	    // dialog open.
	    dialogBtnYes.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View view) {
	            mDialogAlert.dismiss();
	        }
	    });

	    mDialogAlert.show();
	}

	/**
	 * Googleアナリティクス用のイベントをトラッキングします
	 * イベント種別はClickに固定です
	 * @param label ラベル名
	 */
	private void trackButtonClick(String label) {
		// For example, label "cancel" is sent with action "TwitterLoginDialog_cancel" under
		// category "Clicks".
		tracker.trackEvent("Clicks", "TwitterLoginDialog_" + label, "clicked", 1);
	}

}
