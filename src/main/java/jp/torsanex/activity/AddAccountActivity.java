/*
 * Screen for adding an account, logging a stored one back in, logging out or deleting it, chosen
 * by the account ID passed in EXTRA_ID. onCreate loads that account and picks one of three
 * layouts: no stored account shows empty ID and password fields; a logged-in account shows its ID
 * with logout and delete buttons; a logged-out account prefills both fields and relabels save as
 * login. Saving validates the input and, after confirmation, starts LoginAsyncTask. Logout and
 * delete confirm, update the database, then post LOGOUT_CERTIFICATION_OK to the handler, which
 * returns RESULT_OK and finishes. All three confirmations share one dialog instance.
 */
package jp.torsanex.activity;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import jp.torsanex.R;
import jp.torsanex.db.AccountDao;
import jp.torsanex.db.BeanAccount;
import jp.torsanex.db.FeedsDao;
import jp.torsanex.task.LoginAsyncTask;
import jp.torsanex.utility.AmebaUtility;

/**
 * 他アカウト追加
 */
public class AddAccountActivity extends AbstractTorsanexActivity {

  /** ロガー用タグ */
  private static final String TAG = AddAccountActivity.class.getSimpleName();

  /** リクエストコード */
  public static final int REQUEST_CODE = R.layout.add_account;

  /** 引数ID */
  public static final String EXTRA_ID = "jp.torsanex.AddAccount.ID";

  /** ハンドラメッセージ */
  private static final int INITIAL_START = 1;

  /** ハンドラメッセージ */
  private static final int LOGOUT_CERTIFICATION_OK = 2;

  /** Handler */
  private final Handler mHandler = new MainHandler();

  /** InputMethodManager */
  private InputMethodManager inputMethodManager;

  /** アカウントID */
  private TextView mTxtId;

  /** 確認ダイアログ */
  private Dialog mDialogConfirm;

  /** アカウントID */
  private EditText mEdtId;

  /** パスワード */
  private EditText mEdtPassword;

  /** 保存ボタン */
  private Button mBtnSaveAccount;

  /** ログアウトボタン */
  private Button mBtnOutAccount;

  /** 削除ボタン */
  private Button mBtnDeleteAccount;

  /** ユーザー情報 */
  private BeanAccount mAccount;

  /**
   * Gives the page path "/addAccount" and click actions such as "addAccount_save".
   */
  @Override
  public String getDisplayName() {
    return "addAccount";
  }


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.add_account);

    // Cancel is the default outcome; in this class only the LOGOUT_CERTIFICATION_OK handler path
    // switches it to RESULT_OK, so backing out reports cancel.
    this.setResult(Activity.RESULT_CANCELED);

    // 選択アカウント情報取得
    final AccountDao accountDao = new AccountDao(this.getApplicationContext());
    // A null result keeps the screen in new-account mode below and makes a later login pass null
    // as the old ID.
    mAccount = accountDao.getAccountByAmebaId(this.getIntent().getStringExtra(EXTRA_ID));

    // InputMethodManager取得
    inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);

    // キーボード自動表示のための待ち時間
    mHandler.sendEmptyMessageDelayed(INITIAL_START, 500);

    // 保存ボタン
    mBtnSaveAccount = (Button)findViewById(R.id.btn_save_account);

    // ログアウトボタン
    mBtnOutAccount = (Button)findViewById(R.id.btn_out_account);

    // ユーザ削除ボタン
    mBtnDeleteAccount = (Button)findViewById(R.id.btn_delete_account);

    //ameba id 入力
    mEdtId = (EditText)findViewById(R.id.edt_id);

    //ameba id 表示用
    mTxtId = (TextView)findViewById(R.id.txt_id);

    //パスワード入力
    mEdtPassword = (EditText)findViewById(R.id.edt_password);

    // ボタンにイベントを定義
    mBtnSaveAccount.setOnClickListener(btnSaveAccountListener);

    //ログアウトボタン
    mBtnOutAccount.setOnClickListener(btnOutAccountListener);

    //ユーザー削除
    mBtnDeleteAccount.setOnClickListener(btnDeleteAccountListener);

    //ログインしている場合 IDのみ表示
    //ログアウトしている場合 ID・パスワードを入力欄に表示
    if (mAccount != null) {
      // Any stored account, logged in or not, relabels the heading as account info instead of
      // adding a new account.
      TextView lblAddNewAccount = (TextView)this.findViewById(R.id.lbl_add_new_account);
      lblAddNewAccount.setText(R.string.word_account_info);

      // Only a loninFlag equal to 1 counts as logged in; any other value takes the prefilled
      // re-login branch.
      if (mAccount.loninFlag == 1) {
        mTxtId.setText(mAccount.amebaId);
        // Logged in: the ID becomes read-only text, the input fields, ID restriction note and
        // password row are hidden, and save is swapped for logout and delete.
        mTxtId.setVisibility(View.VISIBLE);
        mEdtId.setVisibility(View.GONE);
        mEdtPassword.setVisibility(View.GONE);

        this.findViewById(R.id.txt_ameba_id_restriction).setVisibility(View.GONE);
        this.findViewById(R.id.lyt_password).setVisibility(View.GONE);

        mBtnSaveAccount.setVisibility(View.GONE);
        mBtnOutAccount.setVisibility(View.VISIBLE);
        mBtnDeleteAccount.setVisibility(View.VISIBLE);
      } else {
        // Logged out: the stored ID and passwordDisp are prefilled for logging in again, and
        // delete stays hidden.
        mEdtId.setText(mAccount.amebaId);
        mEdtPassword.setText(mAccount.passwordDisp);
        mBtnSaveAccount.setText(R.string.word_login);
        mBtnDeleteAccount.setVisibility(View.GONE);
      }
    } else {
      // New account: only save is offered, because there is no stored row to delete.
      mBtnDeleteAccount.setVisibility(View.GONE);
    }
  }

  /** ログインボタン押下時のイベント */
  private OnClickListener btnSaveAccountListener = new OnClickListener() {
    @Override
    public void onClick(View v) {

      //クリックイベント
      AddAccountActivity.this.trackButtonClick("save");

      // The keyboard is hidden first, before any alert or confirmation dialog is shown.
      inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

      //入力情報を取得
      String id = mEdtId.getText().toString();
      String password = mEdtPassword.getText().toString();

      // チェック前処理
      id = id.trim();
      password = password.trim();
      // Trimmed values are written back so the fields show exactly what was checked; e.g. " abc "
      // becomes "abc".
      mEdtId.setText(id);
      mEdtPassword.setText(password);

      //入力情報に抜け
      if (TextUtils.isEmpty(id) && TextUtils.isEmpty(password)) {
        // Both-empty is tested first so it gets its own message; otherwise a missing ID is
        // reported before a missing password.
        showAlertDialog(R.string.login_dialog_message3);
      } else if (TextUtils.isEmpty(id)) {
        showAlertDialog(R.string.login_dialog_message1);
      } else if (TextUtils.isEmpty(password)) {
        showAlertDialog(R.string.login_dialog_message2);
      } else {

        // 使用不可文字(「/」と「'」)が使用されていた場合、ログインできないよう制御する
        if (id.indexOf("/") != -1 || id.indexOf("'") != -1) {

          // エラーをだす
          showAlertDialog(R.string.login_dialog_message7);

        } else {

          // 自分以外で登録が存在する場合エラーとする。
          if (mAccount != null && mAccount.amebaId.equals(id)) {
            // 自IDと合致したときはそのままいく。
            // 編集画面で「ログインする」が押された場合は、IDが自IDとかぶる。
          } else {
            // The duplicate check is skipped only when the typed ID equals the current account's
            // ID, e.g. logging in again as "abc" on the "abc" screen; typing "xyz" there, or any
            // ID on a new-account screen, fails if a row with that ID already exists.
            final int countAccount = new AccountDao(AddAccountActivity.this.getApplicationContext())
              .countByAmebaId(id);
            if (countAccount > 0) {
              showAlertDialog(R.string.login_dialog_message5);
              // Returning here means neither the connectivity check nor the confirmation runs.
              return;
            }
          }

          //通信チェック
          if (!AmebaUtility.isInternetConnected(getApplicationContext())) {
            // インターネットに接続されていない旨のエラーを出します。
            showAlertDialog(R.string.login_dialog_message6);
          } else {
            // Login runs only after the user confirms in this dialog.
            showConfirmLoginDialog(id, password);

          }// インターネット接続

        }// 不可文字

      } // 入力情報に抜け

    }
  };

  /** ログアウトボタン押下時のイベント */
  private OnClickListener btnOutAccountListener = new OnClickListener() {
    @Override
    public void onClick(View v) {

      //クリックイベント
      AddAccountActivity.this.trackButtonClick("logout");

      inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

      // Nothing is logged out until the user picks Yes in the confirmation.
      AddAccountActivity.this.showConfirmLogoutDialog();

    }
  };

  /** 削除ボタン押下時のイベント */
  private OnClickListener btnDeleteAccountListener = new OnClickListener() {
    @Override
    public void onClick(View v) {

      AddAccountActivity.this.trackButtonClick("deleteAccount");

      inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

      // Nothing is deleted until the user picks Yes in the confirmation.
      AddAccountActivity.this.showConfirmDeleteDialog();

    }
  };

  /**
   * Created as a field while the activity is built, so it runs its messages on the UI thread; it
   * handles the delayed keyboard request and the logout and delete completion.
   */
  private class MainHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case INITIAL_START:

          // Runs 500 ms after onCreate queued it, so the request comes once the screen has been
          // laid out.
          inputMethodManager.showSoftInput(mEdtId, 0);

          break;
        case LOGOUT_CERTIFICATION_OK:

          // Shared by logout and delete: the caller receives RESULT_OK and this screen closes.
          setResult(Activity.RESULT_OK);
          finish();

          break;

        default:
          break;
      }
    }
  };

  /**
   * The single mDialogConfirm is reused by login, logout and delete, so each show method resets
   * the message and both button listeners before showing.
   */
  private void showConfirmLoginDialog(final String id, final String password) {

    if (mDialogConfirm == null) {
      mDialogConfirm = AmebaUtility.createCustomConfirmDialog(AddAccountActivity.this);
    }

    // 表示内容セット
    TextView dialogTxtMessage = (TextView)mDialogConfirm.findViewById(R.id.custom_dialog_text);
    Button dialogBtnYes = (Button)mDialogConfirm.findViewById(R.id.custom_dialog_btn_yes);
    Button dialogBtnNo = (Button)mDialogConfirm.findViewById(R.id.custom_dialog_btn_no);

    dialogTxtMessage.setText(R.string.login_dialog_message4);

    // ボタンイベント設定
    dialogBtnYes.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {

        //イベントトラック
        AddAccountActivity.this.trackButtonClick("loginDialog_Yes");

        mDialogConfirm.dismiss();

        // ログイン処理呼び出し
        String oldAmebaId = null;
        // For a stored account its old ID is passed alongside the typed one, which may differ; for
        // a new account it stays null.
        if (mAccount != null) {
          oldAmebaId = mAccount.amebaId;
        }
        new LoginAsyncTask(AddAccountActivity.this, id, password, oldAmebaId).execute();
      }
    });
    dialogBtnNo.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {

        //イベントトラック
        AddAccountActivity.this.trackButtonClick("loginDialog_No");

        mDialogConfirm.dismiss();
      }
    });

    mDialogConfirm.show();

  }

  /**
   * Deletion is reached only from the delete button, which is visible only for a stored, logged-in
   * account.
   */
  private void showConfirmDeleteDialog() {

    if (mDialogConfirm == null) {
      mDialogConfirm = AmebaUtility.createCustomConfirmDialog(AddAccountActivity.this);
    }

    // 表示内容セット
    TextView dialogTxtMessage = (TextView)mDialogConfirm.findViewById(R.id.custom_dialog_text);
    Button dialogBtnYes = (Button)mDialogConfirm.findViewById(R.id.custom_dialog_btn_yes);
    Button dialogBtnNo = (Button)mDialogConfirm.findViewById(R.id.custom_dialog_btn_no);

    dialogTxtMessage.setText(R.string.login_dialog_message10);

    // ボタンイベント設定
    dialogBtnYes.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {

        AddAccountActivity.this.trackButtonClick("deleteDialog_Yes");

        mDialogConfirm.dismiss();

        // ユーザー削除
        if (mAccount != null) {
          // アカウント
          new AccountDao(AddAccountActivity.this.getApplicationContext())
            .deleteAccount(mAccount.amebaId, true);

          // フィード
          final FeedsDao feedsDao = new FeedsDao(AddAccountActivity.this.getApplicationContext());
          // Feeds are removed after the account row, keyed by the same ID read from mAccount.
          feedsDao.deleteByAmebaId(mAccount.amebaId);
        }
        // Completion goes through the handler, and the message is sent even when mAccount is null.
        mHandler.sendEmptyMessage(LOGOUT_CERTIFICATION_OK);
      }
    });
    dialogBtnNo.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        AddAccountActivity.this.trackButtonClick("deleteDialog_No");
        mDialogConfirm.dismiss();
      }
    });

    mDialogConfirm.show();

  }

  /**
   * Unlike delete, Yes here logs out every stored account, not only the one shown.
   */
  private void showConfirmLogoutDialog() {

    if (mDialogConfirm == null) {
      mDialogConfirm = AmebaUtility.createCustomConfirmDialog(AddAccountActivity.this);
    }

    // 表示内容セット
    TextView dialogTxtMessage = (TextView)mDialogConfirm.findViewById(R.id.custom_dialog_text);
    Button dialogBtnYes = (Button)mDialogConfirm.findViewById(R.id.custom_dialog_btn_yes);
    Button dialogBtnNo = (Button)mDialogConfirm.findViewById(R.id.custom_dialog_btn_no);

    dialogTxtMessage.setText(R.string.login_dialog_message9);

    // ボタンイベント設定
    dialogBtnYes.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {

        //トラッキング
        AddAccountActivity.this.trackButtonClick("logoutDialog_Yes");

        mDialogConfirm.dismiss();

        // 全アカウントをログアウト
        new AccountDao(AddAccountActivity.this.getApplicationContext()).logoutAll();

        // Posts the same completion message as delete, so the caller sees RESULT_OK either way.
        mHandler.sendEmptyMessage(LOGOUT_CERTIFICATION_OK);
      }
    });
    dialogBtnNo.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {

        // トラッキング
        AddAccountActivity.this.trackButtonClick("logoutDialog_No");

        mDialogConfirm.dismiss();
      }
    });

    mDialogConfirm.show();

  }

}
