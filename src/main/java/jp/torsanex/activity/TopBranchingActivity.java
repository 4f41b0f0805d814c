/*
 * Decides where the app goes after the title screen, based on storage state, stored accounts and
 * an optional shared image. onCreate keeps an image URI from EXTRA_STREAM when a picture is shared
 * to the app. onResume checks that storage is usable, then sendNextActivity routes to login,
 * account editing, the menu, or blog editing with that image. Login and account editing are
 * started for a result; when either returns OK, sendNextActivity runs again to keep routing, and
 * this screen finishes after every result. A storage problem shows a dialog that cannot be
 * cancelled, and its button closes the screen.
 */
package jp.torsanex.activity;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import jp.torsanex.R;
import jp.torsanex.db.AccountDao;
import jp.torsanex.utility.AmebaUtility;

/**
 * トップ分岐アクティビティ.
 */
public class TopBranchingActivity extends AbstractTorsanexActivity {

    /** ログ用TAG. */
    private static final String TAG = TopBranchingActivity.class.getSimpleName();

    /** アカウント追加ログインのリクエストコード. */
    private static final int REQUESTCODE_LOGIN = 9001;

    /** アカウント編集のリクエストコード. */
    private static final int REQUESTCODE_EDITACCOUNT = 9002;

    /** ダイアログ.  */
    private Dialog mDialogAlert;

    /** 現在SDカードに保存できる枚数. */
    private int mSDCardRemaining = 0;

    /** 画像URI. */
    private Uri mImageUri;

    // /////////////////////////////////////////////////////////////////////////
    // オーバーライド - AbstractTorsanexActivity
    // /////////////////////////////////////////////////////////////////////////

    @Override
    public String getDisplayName() {
        return "topBranching";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // タイトルレイアウト設定
        setContentView(R.layout.title);

        try {
            // ギャラリーからの起動時: 画像URI
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                Object imageObj = extras.get(Intent.EXTRA_STREAM);
                if (imageObj != null) {
                    // The extra is parsed from its string form. If reading it fails, the error is
                    // only logged and mImageUri stays null, which leads to the menu.
                    this.mImageUri = Uri.parse(imageObj.toString());
                }
            }
        } catch (Exception e) {
            Log.d(TAG, Intent.EXTRA_STREAM + " failure", e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // ストレージが使える場合のみ次の画面へ遷移する
        if (checkStorage()) {
            // Runs on every resume, so coming back to this screen routes again.
            sendNextActivity();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // リクエストコード・結果コードで処理切替
        if (((requestCode == REQUESTCODE_LOGIN) || (requestCode == REQUESTCODE_EDITACCOUNT))
                && (resultCode == RESULT_OK)) {
            // After a successful login or account edit, routing is repeated; any other result,
            // including cancel, only closes the screen.
            sendNextActivity();
        }

        // アクティビティ強制終了
        finish();
    }

    // /////////////////////////////////////////////////////////////////////////
    // プライベート
    // /////////////////////////////////////////////////////////////////////////

    /**
     * ログインしているユーザーアカウントの状態に応じて次のアクティビティに飛ばす.
     */
    private void sendNextActivity() {
        // アカウントが一つも登録されていない
        if (new AccountDao(getApplicationContext()).countAll() == 0) {

            // ログイン画面へ飛ぶ
            Intent intent = new Intent(TopBranchingActivity.this, LoginActivity.class);
            // The routing continues in onActivityResult once login returns.
            startActivityForResult(intent, REQUESTCODE_LOGIN);
        } else {

            // ログイン中のアカウントが存在するかチェック
            boolean loginExist = new AccountDao(getApplicationContext()).isExistLoginAccount();

            // ログイン中として登録されているがアカウント情報が壊れている場合
            if (loginExist) {
                try {
                    // Called only to validate the stored login account; its return value is not
                    // used.
                    new AccountDao(getApplicationContext()).getLoginUserAccountWithCheck();
                } catch (Exception e) {
                    Log.d(TAG, "ログインユーザーのアカウント情報が壊れているので、" +
                            "強制ログアウトします", e);

                    // ログアウト
                    new AccountDao(getApplicationContext()).logoutAll();
                    loginExist = false;
                }
            }

            if (! loginExist) {
                // アカウント設定アクティビティ表示
                Intent intent = new Intent(TopBranchingActivity.this, EditAccountActivity.class);
                startActivityForResult(intent, REQUESTCODE_EDITACCOUNT);
            } else {
                // UriがなければTOPページを開く
                if ((this.mImageUri == null) || TextUtils.isEmpty(this.mImageUri.toString())) {
                    // メニュー表示
                    Intent intent = new Intent(TopBranchingActivity.this, MenuActivity.class);
                    startActivity(intent);
                    // This screen finishes so that back navigation skips it.
                    finish();
                } else {
                    // ブログ作成
                    Intent intent = new Intent(TopBranchingActivity.this, EditBlogActivity.class);
                    // The shared image URI is passed to the blog editor as a string extra.
                    intent.putExtra(EditBlogActivity.EXTRA_URI, this.mImageUri.toString());
                    startActivity(intent);
                    finish();
                }
            }
        }
    }

    /**
     * ストレージ不足チェック.
     * @return boolean true:成功 false:失敗
     */
    private boolean checkStorage() {
        // NO_STORAGE_ERROR marks a running media scan, which is kept apart from 0, meaning no
        // room left.
        if (AmebaUtility.isMediaScannerScanning(getContentResolver())) {
            // メディアスキャン中
            this.mSDCardRemaining = AmebaUtility.NO_STORAGE_ERROR;
        } else {
            // The number of pictures that still fit on storage decides which dialog, if any, is
            // shown below.
            this.mSDCardRemaining = AmebaUtility.calculatePicturesRemaining();
        }

        // 関連ダイアログの更新
        return updateStorageDialog(this.mSDCardRemaining);
    }

    /**
     * ストレージ関連ダイアログ更新.
     * @param sdCardRemaining 残りの容量
     * @return boolean true:成功 false:失敗
     */
    private boolean updateStorageDialog(int sdCardRemaining) {
        // Returns true when storage is usable; false means a dialog was shown and routing must not
        // go on.
        boolean output = true;
        String noStorageText1 = "";
        String noStorageText2 = "";

        // メディアスキャンが終わってなかったら
        if (sdCardRemaining == AmebaUtility.NO_STORAGE_ERROR) {
            // NO_STORAGE_ERROR is checked first because it would also match the "< 1" branch
            // below.
            noStorageText1 = getString(R.string.word_storage_not_exist1);
            noStorageText2 = getString(R.string.word_storage_not_exist2);
        }
        else if (sdCardRemaining < 1) {
            // 容量不足メッセージを表示する
            noStorageText1 = getString(R.string.word_storage_not_enough_space1);
            noStorageText2 = getString(R.string.word_storage_not_enough_space2);
        }

        // An empty first text means neither problem applies. For example, a remaining count of 5
        // leaves output true and shows nothing.
        if (! TextUtils.isEmpty(noStorageText1)) {
            // ダイアログ表示、終了
            output = false;
            // The dialog is built once and reused, so later resumes only change its texts.
            if (mDialogAlert == null) {
                mDialogAlert = new Dialog(TopBranchingActivity.this,R.style.Theme_CustomDialog); // ダイアログスタイルを指定
                mDialogAlert.requestWindowFeature(Window.FEATURE_LEFT_ICON);
                mDialogAlert.setContentView(R.layout.custom_dialog_alert);
                mDialogAlert.getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,  android.R.drawable.ic_dialog_alert);
                mDialogAlert.setCancelable(false); // ボタンを必ず押す
            }
            mDialogAlert.setTitle(noStorageText1);
            TextView dialogTxtMessage = (TextView) mDialogAlert.findViewById(R.id.custom_dialog_text);
            Button dialogBtnYes = (Button) mDialogAlert.findViewById(R.id.custom_dialog_btn_ok);
            dialogTxtMessage.setText(noStorageText2);
            dialogTxtMessage.setTextSize(14);
            // The listener is replaced on each call; pressing OK closes the dialog and this
            // screen.
            dialogBtnYes.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mDialogAlert.dismiss();
                    finish();
                }
            });

            // ダイアログを開く
            mDialogAlert.show();
        }

        return output;
    }
}
