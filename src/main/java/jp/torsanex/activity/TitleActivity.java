/*
 * Shows the title screen while a background thread checks whether a newer app version is
 * published, then either moves on to the top branching screen or shows an update dialog. onResume
 * starts the thread, which compares a version text fetched over HTTP with the installed version
 * name and posts a message to the main-thread handler. The isHandler flag, and the removal of
 * pending NORMAL_START messages in onPause, stop a late message from navigating or opening a
 * dialog after the screen was left. Being offline, a failed request, an empty body or a parse
 * error all count as no newer version, so startup continues normally.
 */
package jp.torsanex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import jp.torsanex.R;
import jp.torsanex.utility.AmebaUtility;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;

/**
 * タイトルアクティビティ.
 */
public class TitleActivity extends AbstractTorsanexActivity {

    /** ログ用TAG. */
    private static final String TAG = TitleActivity.class.getSimpleName();

    /** 通常起動ディレイ. */
    private static final int NORMAL_START_DELAY = 1000;

    /** 通常起動. */
    private static final int NORMAL_START = 1;

    /** 新バージョン.  */
    private static final int NEW_VERSION = 2;

    /** メッセージハンドラー. */
    private final Handler mHandler = new MainHandler();

    /** アクティビティ表示中フラグ. */
    private boolean isHandler = true;

    // /////////////////////////////////////////////////////////////////////////
    // オーバーライド - AbstractTorsanexActivity
    // /////////////////////////////////////////////////////////////////////////

    @Override
    public String getDisplayName() {
        return "title";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // タイトル画面
        setContentView(R.layout.title);
    }

    @Override
    public void onResume() {
        super.onResume();

        // アクティビティ表示中フラグ
        this.isHandler = true;

        // バージョンチェック等を別スレッドで実行
        Runnable subprocess = new Runnable() {
            @Override
            public void run() {
                if (checkApplicationNewVersion()) {
                    // No newer version: the normal start is delayed by NORMAL_START_DELAY (1000
                    // ms), so the title stays visible for about a second.
                    mHandler.sendEmptyMessageDelayed(NORMAL_START, NORMAL_START_DELAY);
                } else {
                    // A newer version is reported at once, without the delay.
                    mHandler.sendEmptyMessage(NEW_VERSION);
                }
            }
        };
        // A new thread is started on every resume, so leaving and coming back runs the check
        // again.
        new Thread(subprocess).start();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // 通常起動メッセージをキューから削除
        this.mHandler.removeMessages(NORMAL_START);

        // アクティビティ表示中フラグ
        this.isHandler = false;
    }

    /**
     * アプリの最新バージョン有りチェック.
     * @return boolean true:ネットに繋がらないか最新の場合 false:最新版がある場合
     */
    private boolean checkApplicationNewVersion() {
        // インターネットに接続していなかったら
        if (! AmebaUtility.isInternetConnected(getApplicationContext())) {
            // Offline, the request is skipped and the app starts normally.
            return true;
        }

        HttpClient httpClient = null;
        String url = "http://stat.ameba.jp/ranking/txt/ver_android/ver.txt";
        GetMethod method = new GetMethod(url);
        String latestVersion = null;
        try {
            HttpConnectionManagerParams managerParams = new HttpConnectionManagerParams();
            // Connecting and waiting for data are each limited to 30000 ms.
            managerParams.setConnectionTimeout(30000); // タイムアウト
            managerParams.setSoTimeout(30000);
            HttpConnectionManager manager = new SimpleHttpConnectionManager();
            manager.setParams(managerParams);
            httpClient = new HttpClient(manager);
            method.addRequestHeader("User-Agent", AmebaUtility.getUserAgent(getApplicationContext()));
            // no-cache asks any cache on the way for a fresh copy of the version text.
            method.addRequestHeader("Cache-Control","no-cache");
            int rc = httpClient.executeMethod(method);
            if (rc == HttpStatus.SC_OK) {
                latestVersion = method.getResponseBodyAsString();
                if (TextUtils.isEmpty(latestVersion)) {
                    return true;
                }
            } else {
                // Any status other than 200 counts as no newer version.
                return true;
            }
            // The parts are compared as numbers, so "1.10" is newer than "1.9". A missing part
            // counts as 0, and a line break after the version is ignored.
            String[] latest = latestVersion.trim().split("\\.");
            // The installed version name is split the same way. A non-numeric part makes parseInt
            // throw, and the catch below then ends in true.
            String[] current = AmebaUtility.getVersionName(this).split("\\.");
            for (int i = 0; i < Math.max(latest.length, current.length); i++) {
                int latestPart = i < latest.length ? Integer.parseInt(latest[i]) : 0;
                int currentPart = i < current.length ? Integer.parseInt(current[i]) : 0;
                if (latestPart != currentPart) {
                    // Example: latest "1.2.1" against current "1.2". Parts 1 and 2 match, then 1
                    // differs from 0, so false is returned, meaning an update exists.
                    return latestPart < currentPart;
                }
            }
            // Every part is equal, for example "1.2" against "1.2.0", so there is no update.
            return true;
        } catch (Exception e) {
            Log.d(TAG, "checkApplicationNewVersion failure", e);
        } finally {
            // Runs on every path, including the early returns inside try, so the connection is
            // always released.
            method.releaseConnection();
        }

        // Reached only after an exception was caught.
        return true;
    }

    /**
     * 新バージョンのダイアログを表示する.
     */
    private void showNewVersionDialog() {
        trackEvent("NewVersion", "found", AmebaUtility.getVersionName(this));
        showAlertDialog(R.string.new_version_dialog_message1, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackButtonClick("newVersionDialog_Yes");
                // The dialog is closed before the store page is opened and this screen finishes.
                alertDialog.dismiss();

            	// マーケットアプリで表示
            	AmebaUtility.sendIntentToBrowser(TitleActivity.this, "market://details?id=jp.torsanex");

            	// アプリ終了
            	finish();
            }
        });
    }

    // /////////////////////////////////////////////////////////////////////////
    // ハンドラ
    // /////////////////////////////////////////////////////////////////////////

    /**
     * 非同期メッセージリスナ.
     */
    private class MainHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after onPause are ignored.
            if (TitleActivity.this.isHandler) {
                switch (msg.what) {
                    case NORMAL_START:
                        // 通常起動

                        // トップ分岐に飛ぶ
                        Intent intent = new Intent(TitleActivity.this, TopBranchingActivity.class);
                        startActivity(intent);
                        // The title screen finishes so that going back does not return to it.
                        TitleActivity.this.finish();
                        break;
                    case NEW_VERSION:
                        // 新バージョンがある場合

                        showNewVersionDialog();
                        break;
                    default:
                        break;
                }
            }
        }
    }

}
