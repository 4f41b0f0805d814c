/*
 * Base for background jobs that show an ongoing status-bar notification while they run. Subclasses
 * implement executeBackground. doInBackground catches any Throwable rather than letting it escape.
 * onPostExecute then passes that error to onFailure, or the result to onSuccess, and cancels the
 * notification. Each instance takes a unique notification ID from a shared counter and is held in
 * a static map while it runs.
 */
package jp.torsanex.task;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class NotificationAsyncTask extends AsyncTask<Void, Integer, Object> {
	private static final String TAG = NotificationAsyncTask.class.getSimpleName();
	
	/**
	 * Shared counter starting at 100000; each increment yields a notification ID, and subclasses
	 * also draw their result-notification IDs from it.
	 */
	protected static final AtomicInteger UNIQUE_ID_SOURCE = new AtomicInteger(100000);
	
	/**
	 * Running tasks keyed by notification ID: added when the background work starts, removed after
	 * the callbacks.
	 */
	private static final ConcurrentMap<Integer, NotificationAsyncTask> executingTaskMap = new ConcurrentHashMap<Integer, NotificationAsyncTask>();
	
	protected final Context context;
	protected final int notificationIcon;
	protected final String notificationMessage;
	protected final NotificationManager notificationManager;
	protected final int notificationID;
	
	/**
	 * Non-null only when executeBackground threw; it makes onPostExecute call onFailure instead of
	 * onSuccess.
	 */
	private Throwable throwable = null;
	
	public NotificationAsyncTask(Context context, int notificationIcon, String notificationMessage) {
		this.context = context;
		this.notificationIcon = notificationIcon;
		this.notificationMessage = notificationMessage;
		this.notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Taken at construction, so the ID already exists when onPreExecute posts the
		// notification.
		this.notificationID = UNIQUE_ID_SOURCE.incrementAndGet();
	}
	
	public NotificationAsyncTask(Context context, int notificationIcon, int notificationMessageID) {
		this(context, notificationIcon, context.getResources().getString(notificationMessageID));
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
			executingTaskMap.put(notificationID, this);
			result = executeBackground();
			Log.d(TAG, "executeBackground success");
		} catch (Throwable e) {
			Log.d(TAG, "executeBackground failure", e);
			// Stored instead of rethrown, so result stays null and the error reaches onFailure on
			// the UI thread.
			throwable = e;
		}
		return result;
	}
	
	@Override
	public final void onPreExecute() {
		// Errors while building the notification are only logged, and the task still runs without
		// it.
		try {
			Notification notification = new Notification(
					notificationIcon, 
					notificationMessage,
					System.currentTimeMillis());
			
			PackageManager pm = context.getPackageManager();
			ApplicationInfo aInfo = pm.getPackageInfo(context.getPackageName(), 0).applicationInfo;
			String name = pm.getApplicationLabel(aInfo).toString();
			
			Intent intent = new Intent();
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
			
			notification.setLatestEventInfo(context, name, notificationMessage, contentIntent);
			notificationManager.notify(notificationID, notification);
		} catch (Exception e) {
			Log.d(TAG, "notificationManager.notify() failure", e);
		}
	}
		
	@Override
	public final void onPostExecute(Object result) {
		try {
			if (throwable == null) {
				onSuccess(result);
			} else {
				onFailure(throwable);
			}
			
			// Cancelling after the callbacks lets a subclass's result notification appear first.
			// If a callback throws, the cancel is skipped, but the finally still removes the task
			// from the map.
			try {
				notificationManager.cancel(notificationID);
			} catch (Exception e) {
				Log.d(TAG, "notificationManager.cancel() failure", e);
			}
		} finally {
			executingTaskMap.remove(notificationID);
		}
	}
	
}
