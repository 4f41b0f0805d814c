/*
 * Lets the user edit a tweet and then posts it in the background after this screen has closed. The
 * starting text is EXTRA_TWEET_CONTENT; without it, EXTRA_TITLE and EXTRA_URL fill a template once
 * the URL has been shortened on a background thread. A text watcher keeps a remaining-character
 * counter up to date. Posting runs through NotificationAsyncTask with the saved Twitter account.
 * Success and duplicate errors show a toast; other failures post a notification that reopens this
 * screen with the same text so it can be sent again.
 */
package jp.torsanex.activity;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import jp.torsanex.R;
import jp.torsanex.task.NotificationAsyncTask;
import jp.torsanex.utility.BitlyUtility;
import jp.torsanex.utility.TwitterUtility;

import twitter4j.TwitterException;

/**
 * @class TwitterActivity
 * ツイート編集
 */
public class TwitterActivity extends AbstractTorsanexActivity {

    /** 利用するエクストラデータキー定義. */
    public static final String EXTRA_TWEET_CONTENT = "tweetContent";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_URL = "url";

    /** ロギング用TAG. */
    private static final String TAG = TwitterActivity.class.getSimpleName();

    /** ui */
    private TextView tweetCountText = null;
    private EditText tweetText = null;
    private Button tweetButton = null;
    private Button cancelButton = null;

    // /////////////////////////////////////////////////////////////////////////
    // オーバーライド - AbstractTorsanexActivity
    // /////////////////////////////////////////////////////////////////////////

    @Override
    public String getDisplayName() {
        return "twitter";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // レイアウト復元・ウィジェット設定
        setContentView(R.layout.twitter);
        this.tweetCountText = (TextView) findViewById(R.id.txt_tweet_count);
        this.tweetText = (EditText) findViewById(R.id.edt_tweet);
        this.tweetButton = (Button) findViewById(R.id.btn_tweet);
        this.cancelButton = (Button) findViewById(R.id.btn_cancel);

        // インテント・ツイート編集初期値設定チェック
        Intent intent = getIntent();
        String tweetContent = intent.getStringExtra(EXTRA_TWEET_CONTENT);
        // Text passed in, such as from a failure notification, takes priority over building one
        // from the title and URL.
        if (! TextUtils.isEmpty(tweetContent)) {
            this.tweetText.setText(tweetContent);
        } else {
            final String title = intent.getStringExtra(EXTRA_TITLE);
            final String url = intent.getStringExtra(EXTRA_URL);
            // Both title and URL must be non-empty; otherwise the field starts empty.
            if (! TextUtils.isEmpty(title) && ! TextUtils.isEmpty(url)) {

                // URL短縮処理 (通信は別スレッドで行い、終わったら編集文章にセット)
                new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void... params) {
                        // Starts as the original URL, so a shortening failure still fills the
                        // template with the long URL.
                        String shortenURL = url;
                        try {
                            shortenURL = BitlyUtility.createShortURL(url);
                        } catch (Exception e) {
                            Log.d(TAG, "bit.ly error", e);
                        }
                        return shortenURL;
                    }
                    @Override
                    protected void onPostExecute(String shortenURL) {
                        // 編集文章にセット (the title and URL are put in as they are)
                        String str = getResources().getString(R.string.twitter_tweet_template)
                                .replace("__title__", title)
                                .replace("__url__", shortenURL);
                        // This replaces the whole field when shortening ends, so anything typed
                        // before then is overwritten.
                        tweetText.setText(str);
                    }
                }.execute();
            }
        }

        // 残りカウント更新
        refreshCount();

        // ツイートボタン設定
        this.tweetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                tweetButtonOnClick();
            }
        });

        // キャンセルボタン設定
        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                cancelButtonOnClick();
            }
        });

        // テキスト変化イベント設定
        this.tweetText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 残りカウント更新
                refreshCount();
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    // /////////////////////////////////////////////////////////////////////////
    // プライベート
    // /////////////////////////////////////////////////////////////////////////

    /**
     * 残りカウント更新.
     */
    private void refreshCount() {
        // The count is the text length subtracted from 140 and can go negative; for example, 150
        // characters shows -10.
        int remainCount = 140 - this.tweetText.getText().toString().length();
        this.tweetCountText.setText(String.valueOf(remainCount));
    }

    /**
     * ツイートボタンタップ時処理.
     */
    private void tweetButtonOnClick() {
        trackButtonClick("tweet");

        // ツイートコンテンツ設定・バリデーションチェック
        final String tweetContent = this.tweetText.getText().toString();
        // Empty text gets an alert and the screen stays open.
        if (TextUtils.isEmpty(tweetContent)) {
            trackButtonClick("tweet_tweetContentEmptyError");
            showAlertDialog(R.string.twitter_dialog_message_tweet_empty);
        } else {
            // Twitterアカウント設定・存在チェック
            final TwitterUtility.TwitterAcount account = TwitterUtility.getSavedTwitterAccount(this);
            // A null account means none is saved; an alert is shown and the screen stays open.
            if (account == null) {
                trackButtonClick("tweet_accountNotFoundError");
                showAlertDialog(R.string.twitter_dialog_message_account_not_found);
            } else {
                // ツイートの非同期処理完了を待たずにこの画面を閉じる。
                // そのため、結果は通知バーに出力する必要がある
                final long startTime = SystemClock.elapsedRealtime();
                // The screen closes right after the task starts, without waiting for its result.
                new NotificationAsyncTask(this
                        , android.R.drawable.stat_sys_upload
                        , getResources().getString(R.string.twitter_tweeting_message))
                {
                    @Override
                    protected Object executeBackground() throws Throwable {
                        TwitterUtility.tweet(tweetContent, account);
                        return null;
                    }
                    @Override
                    protected void onSuccess(Object result) {
                        trackEvent("Tweet", "success", Long.toString(SystemClock.elapsedRealtime() - startTime));
                        Toast.makeText(TwitterActivity.this, R.string.twitter_tweet_success_message, Toast.LENGTH_LONG).show();
                    }
                    @Override
                    protected void onFailure(Throwable e) {
                        trackEvent("Tweet", "failure", Long.toString(SystemClock.elapsedRealtime() - startTime));
                        // 連続して同一ツイートを行ったことによるエラー
                        if ((e instanceof TwitterException)
                                && (e.getMessage().indexOf("Status is a duplicate.") != -1)) {
                            Toast.makeText(TwitterActivity.this, R.string.twitter_tweet_duplicate_message, Toast.LENGTH_LONG).show();
                        } else {
                            // 通知出力
                            String message = context.getString(R.string.twitter_tweet_failure_message);
                            Notification notification = new Notification(R.drawable.icon, message, System.currentTimeMillis());
                            // The notification clears itself once tapped.
                            notification.flags |= Notification.FLAG_AUTO_CANCEL;
                            // A fresh ID for each failure keeps separate failure notifications
                            // from replacing one another.
                            int notificationID = UNIQUE_ID_SOURCE.incrementAndGet();
                            Intent notificationIntent = new Intent(context, TwitterActivity.class);
                            // Tapping the notification reopens this screen with the failed text
                            // preloaded through EXTRA_TWEET_CONTENT.
                            notificationIntent.putExtra(EXTRA_TWEET_CONTENT, tweetContent);
                            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 通知バーから起動する場合に必要
                            // The type makes each intent differ, so an earlier PendingIntent
                            // carrying another tweet's text is not reused.
                            notificationIntent.setType(String.valueOf(notificationID)); // UniqueCodeとして機能する属性がない
                            PendingIntent contentIntent = PendingIntent.getActivity(context
                                    , 0
                                    , notificationIntent
                                    , 0);
                            String applicationName = context.getResources().getString(R.string.app_name);
                            notification.setLatestEventInfo(context
                                    , applicationName
                                    , message
                                    , contentIntent);
                            notificationManager.notify(notificationID, notification);

                            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                        }
                    }
                }.execute();

                // アクティビティ終了
                finish();
            }
        }
    }

    /**
     * キャンセルボタンタップ時処理.
     */
    private void cancelButtonOnClick() {
        trackButtonClick("cancel");

        finish();
    }
}
