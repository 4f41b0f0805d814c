/*
 * 代役 (stand-in): Google Analytics の旧 Android SDK (GoogleAnalyticsTracker) は公開リポジトリから
 * 入手できないため、アプリが呼ぶメンバーだけを持つ代役。ヒットはログに残すだけで、どこにも送信しない。
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalyticsTracker {
	private static final String TAG = GoogleAnalyticsTracker.class.getSimpleName();

	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	private String accountId;

	private GoogleAnalyticsTracker() {
	}

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	/**
	 * Here dispatchPeriod is only logged; the real tracker dispatches queued hits by itself every
	 * dispatchPeriod seconds.
	 */
	public void start(String accountId, int dispatchPeriod, Context context) {
		this.accountId = accountId;
		Log.i(TAG, "start " + accountId + " " + dispatchPeriod);
	}

	public void trackPageView(String pageUrl) {
		Log.i(TAG, "pageview " + pageUrl);
	}

	public void trackEvent(String category, String action, String label, int value) {
		Log.i(TAG, "event " + category + "/" + action + "/" + label + "/" + value);
	}

	public boolean dispatch() {
		// 送信先はないので、溜まったヒットは捨てる
		Log.i(TAG, "dispatch " + accountId);
		return accountId != null;
	}

	public void stop() {
		Log.i(TAG, "stop " + accountId);
		accountId = null;
	}
}
