/*
 * Logs in with an Ameba ID and password behind a progress dialog, then removes the previously
 * stored account if the ID changed. A failure to delete the old account is only logged, so the
 * login still counts as a success. On success the activity finishes with RESULT_OK. On failure it
 * shows an alert, with a specific message for HTTP 401 and a general one otherwise.
 */
package jp.torsanex.task;

import android.app.Activity;
import android.util.Log;

import org.apache.http.HttpStatus;

import jp.torsanex.R;
import jp.torsanex.activity.AbstractTorsanexActivity;
import jp.torsanex.db.AccountDao;
import jp.torsanex.exception.BadResponseCodeException;
import jp.torsanex.utility.APIUtility;

public class LoginAsyncTask extends ProgressAsyncTask {
	
	private static final String TAG = LoginAsyncTask.class.getSimpleName();
	
	private final AbstractTorsanexActivity activity;
	private final String amebaId;
	private final String password;
	private final String oldAmebaId;
	
	public LoginAsyncTask(AbstractTorsanexActivity activity,
			String amebaId,
			String password,
			String oldAmebaId) {
		super(activity, activity.getString(R.string.login_dialog_message8));
		this.activity = activity;
		this.amebaId = amebaId;
		this.password = password;
		this.oldAmebaId = oldAmebaId;
	}
	
	@Override
	protected Object executeBackground() throws Throwable {
		// Login runs first; if it throws, the old account is kept.
		APIUtility.login(context, amebaId, password);
		try {
			if (oldAmebaId != null) {
				// For example, old "a" with new "b" deletes "a"; a null old ID or the same ID
				// deletes nothing.
				if (!amebaId.equals(oldAmebaId)) {
					new AccountDao(context).deleteAccount(oldAmebaId, false);
				}
			}
		} catch (Exception e) {
			Log.d(TAG, "delete old account failure...", e);
		}
		return Boolean.TRUE;
	}
	
	@Override
	protected void onSuccess(Object result) {
		activity.setResult(Activity.RESULT_OK);
		activity.finish();
	}
	
	@Override
	protected void onFailure(Throwable e) {
		int messageID = R.string.login_dialog_message11;
		if (e instanceof BadResponseCodeException) {
			BadResponseCodeException ex = (BadResponseCodeException)e;
			if (ex.responseCode == HttpStatus.SC_UNAUTHORIZED) {
				messageID = R.string.login_dialog_message7;
			}
		}
		activity.showAlertDialog(messageID);
	}
	
}
