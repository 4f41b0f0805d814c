/*
 * Shows the logged-in account's blog title and the menu entries, and keeps the draft entry in step
 * with the stored draft count. onResume reloads the account through changeLoginAccountInfo, which
 * either caches it in mAccount or sends the user to TopBranchingActivity and finishes when no
 * usable login account exists. onResume then starts a MainHandler loop that recounts drafts every
 * five seconds for as long as isHandler is true, and onPause clears it. The my-page button checks
 * connectivity and then either opens the browser directly or first shows a dialog whose checkbox
 * can store "browser_fonf" so that later taps skip it.
 */
package jp.torsanex.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.net.URLEncoder;

import jp.torsanex.R;
import jp.torsanex.db.AccountDao;
import jp.torsanex.db.BeanAccount;
import jp.torsanex.db.FeedsDao;
import jp.torsanex.utility.AmebaUtility;

public class MenuActivity extends AbstractTorsanexActivity {
    private static final String TAG = MenuActivity.class.getSimpleName();

    // 下書き記事数の表示処理
    private final static int CHECK_DRAFT_COUNT = 2;

    private LinearLayout mLytBlogMainTitle;
    private LinearLayout mLytMenuListNewArticle;
    private LinearLayout mLytMenuListEditArticle;
    private LinearLayout mLytMenuListDraftArticle;

    private ImageView mImgDraftList;
    private ImageView mToListArrow;
    private TextView mMainTitle;
    private TextView mTxtDraftList;
    private Button mBtnEditAccount;
    private Button mBtnMyPage;
    private ProgressBar mToListProgress;

    private SharedPreferences mPref;
    private BeanAccount mAccount;

    private Dialog mDialogChkConfirm;

    private final Handler mHandler = new MainHandler();
    /**
     * Gates only the rescheduling: a message already queued when onPause runs is still handled
     * once and then posts nothing more.
     */
    private boolean isHandler = true;

    /**
     * Each CHECK_DRAFT_COUNT message refreshes the draft entry and, while the screen is resumed,
     * posts the next check 5000 ms later.
     */
    private class MainHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CHECK_DRAFT_COUNT:
                    setupDraftParts();
                    if(isHandler){
                        mHandler.sendEmptyMessageDelayed(CHECK_DRAFT_COUNT, 5000);
                    }
                    break;

                default:
                    // NOP
            }
        }
    }

    public String getDisplayName(){
        return "menu";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu);

        // A preferences file private to the app; the only key used here is "browser_fonf".
        mPref = getSharedPreferences(
                "jp.torsanex.Settings",
                MODE_PRIVATE
                );

        mLytBlogMainTitle = (LinearLayout) findViewById(R.id.lyt_blog_main_title);
        mLytMenuListNewArticle = (LinearLayout) findViewById(R.id.lyt_menu_list_new_article);
        mLytMenuListEditArticle = (LinearLayout) findViewById(R.id.lyt_menu_list_edit_article);
        mLytMenuListDraftArticle = (LinearLayout) findViewById(R.id.lyt_menu_list_draft_article);

        mMainTitle = (TextView) findViewById(R.id.txt_blog_main_title);
        mTxtDraftList = (TextView) findViewById(R.id.txt_draft_list);
        mImgDraftList = (ImageView) findViewById(R.id.img_draft_list);
        mBtnEditAccount = (Button) findViewById(R.id.btn_edit_account);
        mBtnMyPage = (Button) findViewById(R.id.btn_my_page);

        mToListArrow = (ImageView)findViewById(R.id.img_to_list_arrow);
        mToListProgress = (ProgressBar)findViewById(R.id.progress_to_list_arrow);


        // The edit-article and draft entries are not wired here; onResume and setupDraftParts set
        // their listeners.
        mLytMenuListNewArticle.setOnClickListener(lytNewArticleListener);
        mBtnEditAccount.setOnClickListener(btnEditAccountListener);
        mBtnMyPage.setOnClickListener(btnMyPageListener);

    }

    /**
     * 画面再開
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Set before the first CHECK_DRAFT_COUNT is posted below, otherwise the loop would stop
        // after its first run.
        isHandler = true;
        // 入力情報がある場合
        changeLoginAccountInfo();

        mToListArrow.setVisibility(View.INVISIBLE);
        mToListProgress.setVisibility(View.VISIBLE);
        mLytMenuListEditArticle.setOnClickListener(null);
        mToListArrow.setVisibility(View.VISIBLE);
        mToListProgress.setVisibility(View.GONE);
        mLytMenuListEditArticle.setOnClickListener(lytEditArticleListener);
        // Posted with no delay, so the draft count is refreshed on every resume and then every
        // five seconds.
        mHandler.sendEmptyMessage(CHECK_DRAFT_COUNT);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isHandler = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // The request code is the layout id R.layout.edit_account, the same value
        // btnEditAccountListener passes to startActivityForResult.
        if (requestCode == R.layout.edit_account && resultCode == RESULT_OK) {
            // 入力情報がある場合
            changeLoginAccountInfo();
        }
    }

    /**
     * 各アクティビティのインテントを作成する
     */
    private View.OnClickListener lytNewArticleListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            trackButtonClick("editBlog");
            Intent intent = new Intent(MenuActivity.this, EditBlogActivity.class);
            startActivity(intent);
        }
    };

    private View.OnClickListener lytEditArticleListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            trackButtonClick("listBlog");
            Intent intent = new Intent(MenuActivity.this, ListBlogActivity.class);
            startActivity(intent);
        }
    };

    private View.OnClickListener btnEditAccountListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            trackButtonClick("editAccount");
            Intent intent = new Intent(MenuActivity.this, EditAccountActivity.class);
            startActivityForResult(intent, R.layout.edit_account);
        }
    };

    private View.OnClickListener lytDraftArticleListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            trackButtonClick("listDraft");
            Intent intent = new Intent(MenuActivity.this, ListDraftActivity.class);
            startActivity(intent);
        }
    };

    private View.OnClickListener btnMyPageListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            trackButtonClick("myPage");

            if (!AmebaUtility.isInternetConnected(MenuActivity.this)) {
                trackEvent("Offline", "myPage", "login");
                showAlertDialog(R.string.login_dialog_message6);
                return;
            }

            // Defaults to false, so the confirmation dialog appears until the user ticks its
            // checkbox once.
            if (mPref.getBoolean("browser_fonf", false)) {
                openMyPage();
            } else {
                showConfirmMyPageDialog();
            }
        }
    };

    private void changeLoginAccountInfo() {
        // Only when a login account exists is it loaded; every other path ends in the redirect
        // below.
        if (new AccountDao(getApplicationContext()).isExistLoginAccount()) {
            try {
                // アカウント情報をメンバ変数に保存
                mAccount = new AccountDao(getApplicationContext()).getLoginUserAccount();
                mMainTitle.setText(mAccount.title);
                mLytBlogMainTitle.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        trackButtonClick("blogTitle");
                        AmebaUtility.sendIntentToBrowser(
                                MenuActivity.this,
                                "http://s.torsanex.jp/" + mAccount.amebaId);
                    }
                });
                // Returning here skips the redirect at the end of the method.
                return;
            } catch (Exception e) {
                // Any failure while loading or showing the account logs out every account, then
                // falls through to the redirect.
                Log.d(TAG, "ログインユーザーのアカウント情報が壊れているので、強制ログアウトします", e);
                new AccountDao(getApplicationContext()).logoutAll();
            }
        }

        // finish() takes the menu off the back stack, so Back from the next screen does not return
        // to it.
        Intent intent = new Intent(this, TopBranchingActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * 下書き記事の表示/非表示を設定する
     */
    private void setupDraftParts() {
        // The count stays 0 when mAccount is null, which disables the draft entry.
        int count = 0;
        if (mAccount != null) {
            count = new FeedsDao(getApplicationContext()).countByAmebaId(mAccount.amebaId);
        }
        if (count > 0) {
            mLytMenuListDraftArticle.setOnClickListener(lytDraftArticleListener);
            // For example, a count of 3 shows the label followed by "（3）".
            mTxtDraftList.setText(getString(R.string.label_text_menu_draft_article) + "（"
                    + count + "）");
            mImgDraftList.setVisibility(View.VISIBLE);
            mLytMenuListDraftArticle.setClickable(true);
        } else {
            // Clearing the listener and also calling setClickable(false) leaves the entry inert,
            // with its icon hidden but its space kept.
            mLytMenuListDraftArticle.setOnClickListener(null);
            mTxtDraftList.setText(getString(R.string.label_text_menu_draft_article));
            mImgDraftList.setVisibility(View.INVISIBLE);
            mLytMenuListDraftArticle.setClickable(false);
        }
    }

    private void openMyPage() {
        try {
            tracker.trackPageView("/myPage");
            // The password stays out of the address, which the browser keeps in its history.
            String url = "https://www.ameba.jp/login.do?amebaId=" //
                    + URLEncoder.encode(mAccount.amebaId, "UTF-8");
            AmebaUtility.sendIntentToBrowser(MenuActivity.this, url);
        } catch (Exception e) {
            // Any failure, including a null mAccount, is only logged and no browser opens.
            Log.d(TAG, "open myPage error", e);
        }
    }

    private void showConfirmMyPageDialog() {
        if (mDialogChkConfirm == null) {
            mDialogChkConfirm = AmebaUtility.createCustomDialog(
                    this,
                    R.layout.custom_dialog_check_confirm);
        }
        // The checkbox is a final local so the two listeners below can read it.
        mDialogChkConfirm.setCancelable(true);

        TextView dialogTxtMessage1 = (TextView) mDialogChkConfirm
                .findViewById(R.id.custom_dialog_text1);
        TextView dialogTxtMessage2 = (TextView) mDialogChkConfirm
                .findViewById(R.id.custom_dialog_text2);
        Button dialogBtnYes = (Button) mDialogChkConfirm.findViewById(R.id.custom_dialog_btn_ok);

        final CheckBox chkBox = (CheckBox) mDialogChkConfirm.findViewById(R.id.custom_dialog_check);

        dialogTxtMessage1.setText(R.string.mypage_dialog_message1);
        dialogTxtMessage2.setText(R.string.mypage_dialog_message2);

        ViewGroup layout = (ViewGroup) mDialogChkConfirm
                .findViewById(R.id.custom_dialog_check_layout);
        // Tapping anywhere in the checkbox row toggles the box and records which way it went.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chkBox.isChecked()) {
                    trackButtonClick("myPageDialog_checkbox_off");
                    chkBox.setChecked(false);
                } else {
                    trackButtonClick("myPageDialog_checkbox_on");
                    chkBox.setChecked(true);
                }
            }
        });

        dialogBtnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackButtonClick("myPageDialog_yes");
                mDialogChkConfirm.dismiss();

                // The flag is only ever set to true here; nothing in this class sets it back to
                // false.
                if (chkBox.isChecked()) {
                    SharedPreferences.Editor editor = mPref.edit();
                    editor.putBoolean("browser_fonf", true);
                    // commit() writes synchronously, so the flag is stored before the browser
                    // opens.
                    editor.commit();
                }

                openMyPage();
            }
        });
        mDialogChkConfirm.show();
    }
}
