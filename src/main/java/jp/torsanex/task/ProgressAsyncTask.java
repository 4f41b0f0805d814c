/*
 * Base for background jobs that show a modal progress dialog with a message while they run. Like
 * NotificationAsyncTask, it wraps executeBackground so that a thrown error is stored and later
 * routed to onFailure, or the result to onSuccess, on the UI thread. The dialog is dismissed after
 * the callback returns.
 */
package jp.torsanex.task;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.TextView;

import jp.torsanex.R;
import jp.torsanex.utility.AmebaUtility;

public abstract class ProgressAsyncTask extends AsyncTask<Void, Integer, Object> {
	private static final String TAG = ProgressAsyncTask.class.getSimpleName();
	
	protected final Context context;
	protected final String dialogMessage;
	
	/**
	 * Null until onPreExecute creates it; if creation fails it can stay null, and the later
	 * dismiss error is only logged.
	 */
	protected Dialog dialog = null;
	
	private Throwable throwable = null;
	
	public ProgressAsyncTask(Context context, String dialogMessage) {
		this.context = context;
		this.dialogMessage = dialogMessage;
	}
	
	protected abstract Object executeBackground() throws Throwable;
	
	protected void onSuccess(Object result) {
		// do nothing
	}
	
	protected void onFailure(Throwable e) {
		// do nothing
	}
	
	@Override
	protected final Object doInBackground(Void... params) {
		Object result = null;
		try {
			Log.d(TAG, "executeBackground start");
			result = executeBackground();
			Log.d(TAG, "executeBackground success");
		} catch (Throwable e) {
			Log.d(TAG, "executeBackground failure", e);
			// Stored instead of rethrown, so onPostExecute routes to onFailure with a null result.
			throwable = e;
		}
		return result;
	}
	
	@Override
	public final void onPreExecute() {
		try {
			dialog = AmebaUtility.createCustomDialog(context, R.layout.custom_dialog_progress);
			TextView txtMessage = (TextView) dialog.findViewById(R.id.custom_dialog_text);				
			txtMessage.setText(dialogMessage);
			dialog.show();
		} catch (Exception e) {
			Log.d(TAG, "ProgressDialog.show() failure", e);
		}
	}
	
	@Override
	public final void onPostExecute(Object result) {
		// The callback runs while the dialog is still shown; the dismiss comes after it, and a
		// failure there is only logged.
		if (throwable == null) {
			onSuccess(result);
		} else {
			onFailure(throwable);
		}
		
		try {
			dialog.dismiss();
		} catch (Exception e) {
			Log.d(TAG, "ProgressDialog.dismiss() failure", e);
		}
	}
	
}
