/*
 * Shows a Twitter sign-in form and, when the login button is pressed, exchanges the entered user
 * name and password for a Twitter account through xAuth. loginButtonOnClick runs three checks in
 * order: user name, then password, then network. Each failing check records a tracked event, shows
 * an alert and returns before any network work starts. When all checks pass, a ProgressAsyncTask
 * fetches the account in the background. On success it stores the account, turns on the
 * twitter_publish setting and closes the activity; on failure it keeps the form open with an
 * alert, and both outcomes report the elapsed milliseconds.
 */
package jp.torsanex.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import jp.torsanex.R;
import jp.torsanex.task.ProgressAsyncTask;
import jp.torsanex.utility.AmebaUtility;
import jp.torsanex.utility.TwitterUtility;

/**
 * Twitterのxauth認証を行うActivity<br>
 */
public class TwitterLoginActivity extends AbstractTorsanexActivity {

    public static final int REQUEST_CODE = R.layout.twitter_login;

    public static final String EXTRA_URL = "url";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_TWEET_CONTENT = "tweetContent";

    private static final String TAG = TwitterLoginActivity.class.getSimpleName();

    /**
     * Views are looked up in onCreate and stay null until then; loginButtonOnClick can only run
     * after onCreate, because the click listener that calls it is attached there.
     */
    private EditText userNameEdit = null;
    private EditText passwordEdit = null;
    private Button loginButton = null;

    /*
     * (非 Javadoc)
     * @see jp.torsanex.activity.AbstractTorsanexActivity#getDisplayName()
     */
    @Override
    public String getDisplayName() {
        return "twitterLogin";
    }

    /*
     * (非 Javadoc)
     * @see jp.torsanex.activity.AbstractTorsanexActivity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById, otherwise the three lookups below find no
        // views and return null.
        setContentView(R.layout.twitter_login);

        this.userNameEdit = (EditText) findViewById(R.id.edt_username);
        this.passwordEdit = (EditText) findViewById(R.id.edt_password);
        this.loginButton = (Button) findViewById(R.id.btn_login);

        this.loginButton.setOnClickListener(new View.OnClickListener() {
            /*
             * (非 Javadoc)
             * @see android.view.View.OnClickListener#onClick(android.view.View)
             */
            @Override
            public void onClick(final View v) {
                // Click listeners run on the UI thread, so the field reads and dialogs in
                // loginButtonOnClick need no extra handoff.
                loginButtonOnClick();
            }
        });
    }

    /**
     * ログインボタン押下時の処理<br>
     */
    private void loginButtonOnClick() {

        // ログインボタン押下ログを記録
        this.trackButtonClick("login");

        /*
         * ユーザ名チェック
         */
        final String userName = this.userNameEdit.getText().toString();
        // TextUtils.isEmpty treats only null or zero length as empty, so a user name made of
        // spaces passes and is sent as it is.
        if (TextUtils.isEmpty(userName)) {
            // ユーザ名未入力ログを記録
            this.trackButtonClick("login_userNameEmptyError");
            // ユーザ名未入力ダイアログを表示します。
            this.showAlertDialog(R.string.twitter_dialog_message_username_empty);
            return;
        }

        /*
         * パスワードチェック
         */
        final String password = this.passwordEdit.getText().toString();
        // Only emptiness is checked here; no length or format rule is applied before the request.
        if (TextUtils.isEmpty(password)) {
            // パスワード未入力ログを記録
            this.trackButtonClick("login_passwordEmptyError");
            // パスワード未入力ダイアログを表示します。
            this.showAlertDialog(R.string.login_dialog_message2);
            return;
        }

        /*
         * ネットワークの有効化チェック
         */
        if (!AmebaUtility.isInternetConnected(this)) {
            // オフラインエラーログを記録
            this.trackButtonClick("login_offlineError");
            // オフラインエラーダイアログを表示します。
            this.showAlertDialog(R.string.login_dialog_message6);
            // Returning while offline means no progress dialog or background task is ever started.
            return;
        }

        /*
         * ログイン処理開始
         */
        final long startTime = SystemClock.elapsedRealtime();
        // startTime comes from elapsedRealtime, which is monotonic, so changing the wall clock
        // cannot skew the duration. For example, a start of 10000 and a callback at 12500 reports
        // the label "2500".
        new ProgressAsyncTask(this, getResources().getString(R.string.login_dialog_message8)) {

            @Override
            protected Object executeBackground() throws Throwable {
                // The returned object must be a TwitterUtility.TwitterAcount, because onSuccess
                // casts it to that type.
                return TwitterUtility.getAccessTokentByXAuth(userName, password);
            }

            @Override
            protected void onSuccess(final Object object) {
                // 成功ログを記録
                TwitterLoginActivity.this.trackEvent("TwitterLogin", "success",
                        Long.toString(SystemClock.elapsedRealtime() - startTime));
                // TwitterAccountを取得
                final TwitterUtility.TwitterAcount twitterAcount = (TwitterUtility.TwitterAcount) object;
                // TwitterAccountを保存
                TwitterUtility.saveTwitterAccount(context, twitterAcount);
                /*
                 * 設定画面のTwitter投稿チェックボックスにチェックを付けるために保存
                 */
                final SharedPreferences pref = TwitterLoginActivity.this.getSharedPreferences("jp.torsanex.Settings",
                        MODE_PRIVATE);
                // commit writes the preference synchronously, so the value is stored before finish
                // is called below.
                final SharedPreferences.Editor edit = pref.edit();
                edit.putBoolean("twitter_publish", true);
                edit.commit();
                // このアクティビティを終了します
                TwitterLoginActivity.this.finish();
            }

            // The activity stays open with the entered values intact, so the user can retry with
            // the same form.
            @Override
            protected void onFailure(final Throwable throwable) {
                // 失敗ログを記録
                TwitterLoginActivity.this.trackEvent("TwitterLogin", "failure",
                        Long.toString(SystemClock.elapsedRealtime() - startTime));
                // Debug logging with the throwable keeps the stack trace for diagnosis without
                // showing it to the user.
                Log.d(TAG, "Twitter login failure", throwable);
                // Twitterログイン失敗ダイアログを表示します。
                TwitterLoginActivity.this.showAlertDialog(R.string.twitter_dialog_message_login_failure);
            }
        }.execute();
    }

}
