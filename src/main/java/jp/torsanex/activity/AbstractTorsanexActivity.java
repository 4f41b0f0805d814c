/*
 * Base activity that subclasses extend to share analytics tracking, lifecycle logging, font setup
 * and a reusable alert dialog. Each onCreate starts the shared static tracker, reports app and
 * device details once per process, records a page view at "/" plus getDisplayName(), and
 * dispatches at once. onDestroy stops the tracker and passes the layout root to
 * AmebaUtility.cleanupView. setContentView applies a typeface to the views under R.id.base_layout,
 * so subclass layouts rely on that ID. Subclasses supply getDisplayName(), which also prefixes
 * their button-click events.
 */
package jp.torsanex.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import jp.torsanex.R;
import jp.torsanex.utility.AmebaUtility;

/**
 * 共通化用基底クラス
 */
public abstract class AbstractTorsanexActivity extends Activity {

  /** ロガー用タグ */
  private static final String TAG = AbstractTorsanexActivity.class.getSimpleName();

  /** GoogleAnalytics*/
  protected static final GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();

  /** クライアント情報送信済み*/
  private static boolean isClientInfoSend = false;

  /** アラートダイアログ */
  protected Dialog alertDialog = null;

  /**
   * Screen name used in the log lines, as the page-view path "/name" and as the prefix of
   * click-event actions, so changing it changes every reported name for that screen.
   */
  public abstract String getDisplayName();


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.d(TAG, this.getDisplayName() + " - onCreate()");

    // トラッカー起動 (自動送信なし)
    tracker.start("UA-00000000-0", -1, this);

    // 最初の登録時のみ
    synchronized (tracker) {
      // isClientInfoSend is static and is read and set under the lock on the shared tracker, so
      // only the first activity created in the process reports these details; every later onCreate
      // skips the block.
      if (!isClientInfoSend) {
        // アプリケーションバージョン、メーカー、機種、OSバージョン、ディスプレイ情報
        final String applicationVersion = AmebaUtility.getVersionName(this);
        final String manufacturer = android.os.Build.MANUFACTURER; // メーカー
        final String model = android.os.Build.MODEL; // 機種
        final String osVersion = android.os.Build.VERSION.RELEASE; // osバージョン
        // Width then height in pixels, joined by "x": a screen 480 wide and 800 high gives
        // "480x800".
        final String display = new StringBuilder()
          .append(this.getResources().getDisplayMetrics().widthPixels)
          .append("x")
          .append(this.getResources().getDisplayMetrics().heightPixels)
          .toString();// ディスプレイ情報

        // 各情報の個別集計
        this.trackEvent("APPLICATION_VERSION", applicationVersion, "version"); // アプリケーションバージョン
        // Each detail goes out as its own event whose action is the value itself; the combined
        // event after these uses the app version as action and a label such as
        // "MANUFACTURER=m_MODEL=x_OS=v_DISPLAY=480x800".
        this.trackEvent("MANUFACTURER", manufacturer, "manufacturer"); // メーカー
        this.trackEvent("MODEL", model, "model"); // 機種
        this.trackEvent("OS_VERSION", osVersion, "version"); // osバージョン
        this.trackEvent("DISPLAY", display, "display"); // ディスプレイ

        // 上記条件の掛け合わせでカウント
        this.trackEvent("TotalClientInfo", applicationVersion, new StringBuilder()
          .append("MANUFACTURER=")
          .append(manufacturer)
          .append("_")
          .append("MODEL=")
          .append(model)
          .append("_")
          .append("OS=")
          .append(osVersion)
          .append("_")
          .append("DISPLAY=")
          .append(display)
          .toString());

        // 送信済みフラグ
        isClientInfoSend = true;
      }
    }

    // ページトラック
    tracker.trackPageView("/" + this.getDisplayName());
    // With automatic dispatch off, this call is what sends the queued client-info and page-view
    // hits.
    tracker.dispatch();
  }


  @Override
  protected void onResume() {
    super.onResume();
    Log.d(TAG, this.getDisplayName() + " - onResume()");
  }


  @Override
  protected void onPause() {
    super.onPause();
    Log.d(TAG, this.getDisplayName() + " - onPause()");
  }


  @Override
  protected void onDestroy() {
    super.onDestroy();
    Log.d(TAG, this.getDisplayName() + " - onDestroy()");

    // トラッカー停止
    tracker.stop();

    // 使用したコンポーネント削除 (使用しているコンポーネントによっては意味のない場合も)
    final View rootView = this.findViewById(R.id.base_layout);
    // Uses the same base_layout root that setContentView styled, found again after super.onDestroy
    // and after the tracker is stopped.
    AmebaUtility.cleanupView(rootView);
  }


  @Override
  public void setContentView(int layoutResID) {
    // The typeface is applied after super.setContentView so the views under R.id.base_layout exist
    // to be found; only this int-resource overload is overridden, so a layout set by View object
    // is not styled here.
    super.setContentView(layoutResID);
    final Context context = this.getApplicationContext();
    final View rootView = this.findViewById(R.id.base_layout);
    AmebaUtility.setTypefaceToView(context, rootView);
  }


  /** イベントのトラッキング
   * @param category
   * @param action
   * @param label
   */
  public void trackEvent(String category, String action, String label) {
    // Every event carries a value of 1.
    tracker.trackEvent(category, action, label, 1);
  }


  /** ボタンイベントのトラッキング
   * @param buttonName ボタン名
   */
  public void trackButtonClick(String buttonName) {
    final String category = "Clicks";
    // Action is the screen name and button name joined by an underscore, e.g. "addAccount" and
    // "save" give "addAccount_save", under the fixed category "Clicks" with label "clicked".
    final String action = new StringBuilder()
      .append(this.getDisplayName())
      .append("_")
      .append(buttonName)
      .toString();

    this.trackEvent(category, action, "clicked");
  }


  /** アラートダイアログを表示
   * @param messageResId メッセージのリソースID
   */
  public void showAlertDialog(final int messageResId) {
    // Passing null selects the default OK handler, which only dismisses the dialog.
    showAlertDialog(messageResId, null);
  }


  /** アラートダイアログを表示
   * @param messageResId メッセージのリソースID
   * @param callback OKボタン押下時のリスナー
   */
  public void showAlertDialog(final int messageResId, final OnClickListener callback) {
    // The dialog is created once per activity and then reused, so each call overwrites the message
    // and OK listener left by the previous call.
    if (alertDialog == null) {
      alertDialog = AmebaUtility.createCustomAlertDialog(this);
    }
    // 表示内容セット
    TextView dialogTxtMessage = (TextView)alertDialog.findViewById(R.id.custom_dialog_text);
    dialogTxtMessage.setText(messageResId);

    // ボタンイベント設定
    // 指定がなければ閉じるイベントを設定
    final OnClickListener event = (callback == null) ? new OnClickListener() {

      @Override
      public void onClick(View v) {
        alertDialog.dismiss();
      }
    } : callback;

    // When a callback is given, the dismissing default is not installed, so closing the dialog is
    // left to that callback.
    final Button dialogBtnYes = (Button)alertDialog.findViewById(R.id.custom_dialog_btn_ok);
    dialogBtnYes.setOnClickListener(event);

    alertDialog.show();
  }

}
