/*
 * Collects an ID and password, trims and checks them, and starts LoginAsyncTask with them only
 * after a connectivity check and a confirmation dialog. onCreate sets a canceled result, wires the
 * two button listeners and posts a delayed message so MainHandler opens the keyboard on the ID
 * field after half a second. The new-account button shows its own confirmation before sending the
 * user to a registration page in the browser. Both dialogs are built once, kept in fields and get
 * new button listeners each time they are shown.
 */
package jp.torsanex.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import jp.torsanex.R;
import jp.torsanex.task.LoginAsyncTask;
import jp.torsanex.utility.AmebaUtility;

public class LoginActivity extends AbstractTorsanexActivity {
    private static final String TAG = LoginActivity.class.getSimpleName();

    private EditText mEdtId;
    private EditText mEdtPassword;

    private Button mBtnSaveAccount;
    private Button mBtnNewAccount;


    private Dialog mDialogConfirm;
    private Dialog mDialogConfirm2;


    private InputMethodManager inputMethodManager;

    private static final int INITIAL_START = 1;
    private final Handler mHandler = new MainHandler();
    /**
     * Handles only INITIAL_START, which shows the soft keyboard for mEdtId; any other message is
     * ignored.
     */
    private class MainHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case INITIAL_START: {
                inputMethodManager.showSoftInput(mEdtId, 0);
                break;
            }

            default: {
                // NOP
            }
            }

        }
    }

    public String getDisplayName(){
        return "login";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        // Any caller sees a cancel unless a different result is set later.
        setResult(RESULT_CANCELED);

        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // The message is handled on the same looper after onCreate returns, so inputMethodManager
        // and mEdtId are both assigned by the time it runs.
        mHandler.sendEmptyMessageDelayed(INITIAL_START, 500);

        mBtnSaveAccount = (Button) findViewById(R.id.btn_save_account);
        mBtnNewAccount = (Button) findViewById(R.id.btn_get_new_account);

        mEdtId = (EditText) findViewById(R.id.edt_id);
        mEdtPassword = (EditText) findViewById(R.id.edt_password);

        mBtnSaveAccount.setOnClickListener(btnSaveAccountListener);
        mBtnNewAccount.setOnClickListener(btnNewAccountListener);
    }
    private void
    showConfirmNewAccountDialog() {
        // Built on first use and reused afterwards; setCancelable(true) lets the user close it
        // without tapping either button.
        if (mDialogConfirm2 == null) {
            mDialogConfirm2 = AmebaUtility.createCustomDialog(this, R.layout.custom_dialog_confirm2);
            mDialogConfirm2.setCancelable(true);
        }

        TextView dialogTxtMessage1 = (TextView) mDialogConfirm2.findViewById(R.id.custom_dialog_text1);
        TextView dialogTxtMessage2 = (TextView) mDialogConfirm2.findViewById(R.id.custom_dialog_text2);
        Button dialogBtnYes = (Button) mDialogConfirm2.findViewById(R.id.custom_dialog_btn_yes);
        Button dialogBtnNo = (Button) mDialogConfirm2.findViewById(R.id.custom_dialog_btn_no);

        dialogTxtMessage1.setText(R.string.dialog_message3);
        dialogTxtMessage2.setText(R.string.dialog_message4);

        // setOnClickListener replaces the previous listener, so reshowing the dialog never stacks
        // handlers.
        dialogBtnYes.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                trackButtonClick("newAccountDialog_Yes");
                mDialogConfirm2.dismiss();
                // 「はい」をタップした場合
                AmebaUtility
                        .sendIntentToBrowser(LoginActivity.this,
                                "https://user.ameba.jp/regist/registerIntro.do?frmid=5011");
            }
        });
        dialogBtnNo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                trackButtonClick("newAccountDialog_No");
                mDialogConfirm2.dismiss();
            }
        });
        mDialogConfirm2.show();

    }

    private void showConfirmLoginDialog(final String id, final String password) {
        // Reused like the new-account dialog, so only the text and listeners are reset on each
        // show.
        if (mDialogConfirm == null) {
            mDialogConfirm = AmebaUtility
                    .createCustomConfirmDialog(this);
        }
        TextView dialogTxtMessage = (TextView) mDialogConfirm.findViewById(R.id.custom_dialog_text);
        Button dialogBtnYes = (Button) mDialogConfirm.findViewById(R.id.custom_dialog_btn_yes);
        Button dialogBtnNo = (Button) mDialogConfirm.findViewById(R.id.custom_dialog_btn_no);

        dialogTxtMessage.setText(R.string.login_dialog_message4);

        // The listener captures this call's id and password, and it is replaced on every show, so
        // Yes always sends the most recently validated values.
        dialogBtnYes.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                trackButtonClick("loginDialog_Yes");
                mDialogConfirm.dismiss();
                new LoginAsyncTask(LoginActivity.this, id, password, null).execute();
            }
        });
        dialogBtnNo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                trackButtonClick("loginDialog_No");
                mDialogConfirm.dismiss();
            }
        });
        mDialogConfirm.show();
    }


    private View.OnClickListener btnNewAccountListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            trackButtonClick("newAccount");
            showConfirmNewAccountDialog();
        }
    };

    private View.OnClickListener btnSaveAccountListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            trackButtonClick("saveAccount");
            // The keyboard is hidden before any alert or confirmation dialog appears over the
            // form.
            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

            String id = mEdtId.getText().toString();
            String password = mEdtPassword.getText().toString();
            // Trimming means an input of only spaces counts as empty below, and "  abc " is sent
            // as "abc".
            id = id.trim();
            password = password.trim();

            // The trimmed values are written back so the fields show exactly what will be sent.
            mEdtId.setText(id);
            mEdtPassword.setText(password);

            // Only the first failing check shows a message; for example, ID "a/b" with an empty
            // password gets the password message, not the forbidden-character one.
            if (TextUtils.isEmpty(id) && TextUtils.isEmpty(password)) {
                // dialog 入力確認
                showAlertDialog(R.string.login_dialog_message3);
            } else if (TextUtils.isEmpty(id)) {
                // dialog IDのみ入力
                showAlertDialog(R.string.login_dialog_message1);
            } else if (TextUtils.isEmpty(password)) {
                // dialog パスワードのみ入力
                showAlertDialog(R.string.login_dialog_message2);
            } else if ((id.indexOf("/") != -1) || (id.indexOf("'") != -1)) {
                // dialog 禁則文字入力
                showAlertDialog(R.string.login_dialog_message7);
            } else {
                // Connectivity is checked only after the input passes every check, so offline
                // users still see input errors first.
                if (!AmebaUtility.isInternetConnected(getApplicationContext())) {
                    showAlertDialog(R.string.login_dialog_message6);
                }
                else{
                showConfirmLoginDialog(id, password);
                }
            }
        }
    };
}
