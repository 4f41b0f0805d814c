/*
 * Shows the outcome of a blog post and offers next steps, chosen from intent extras set by the
 * caller. onCreate picks the message texts and which of two button rows is visible. The error flag
 * takes priority; otherwise the publish flag selects public, draft or members-only wording. The
 * first row offers to open the post URL from EXTRA_URL in a browser or to return; the second row
 * only returns, and both return buttons share one listener that closes the screen.
 */
package jp.torsanex.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.torsanex.R;
import jp.torsanex.utility.AmebaUtility;
import jp.torsanex.xml.BeanEntryFeed;

/**
 * @class PublishActivity
 * ブログ投稿
 */
public class PublishActivity extends AbstractTorsanexActivity {

    /** ログ用TAG */
    private static final String TAG = PublishActivity.class.getSimpleName();

    /**
     * エクストラデータキー定義
     */
    public static final String EXTRA_URL = "url";
    /**
     * The publish flag is read as a string and compared with BeanEntryFeed's public, draft and
     * members-only flags. A flag that is missing or of another type falls to the last branch.
     */
    public static final String EXTRA_PUBLISHFLG = "publishflg";
    /**
     * When true, the error layout is shown whatever the publish flag says.
     */
    public static final String EXTRA_ERROR = "error";

    /** ui */
    private LinearLayout mLytBtn1, mLytBtn2;
    private Button mBtnYes1, mBtnNo1, mBtnYes2;
    private TextView mTxtMessage1, mTxtMessage2;

    // /////////////////////////////////////////////////////////////////////////
    // オーバーライド - AbstractTorsanexActivity
    // /////////////////////////////////////////////////////////////////////////

    @Override
    public String getDisplayName() {
        return "publish";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.publish);
        this.mLytBtn1 = (LinearLayout) findViewById(R.id.lyt_btn1);
        this.mLytBtn2 = (LinearLayout) findViewById(R.id.lyt_btn2);
        this.mBtnYes1 = (Button) findViewById(R.id.btn_yes1);
        this.mBtnYes2 = (Button) findViewById(R.id.btn_yes2);
        this.mBtnNo1 = (Button) findViewById(R.id.btn_no1);
        this.mTxtMessage1 = (TextView) findViewById(R.id.txt_message1);
        this.mTxtMessage2 = (TextView) findViewById(R.id.txt_message2);

        // ブログを書く
        this.mBtnYes1.setOnClickListener(this.btnSendBlogListener);

        // TOPへ戻る
        this.mBtnNo1.setOnClickListener(this.btnFinishListener);
        this.mBtnYes2.setOnClickListener(this.btnFinishListener);

        // 表示制御
        if (getIntent().getBooleanExtra(EXTRA_ERROR, false)) {
            // エラーとき
            this.mTxtMessage1.setText(R.string.publish_message1);
            this.mTxtMessage2.setText(R.string.publish_message2);
            // An error shows only the second row, whose single button closes the screen.
            this.mLytBtn1.setVisibility(View.GONE);
            this.mLytBtn2.setVisibility(View.VISIBLE);
        } else if (BeanEntryFeed.PUBLISHFLG_PUBLIC.equals(getIntent().getStringExtra(EXTRA_PUBLISHFLG))) {
            // 公開
            this.mTxtMessage1.setText(R.string.publish_message3);
            // Public and members-only posts show the first button row, which offers to open the
            // blog or return.
            this.mTxtMessage2.setText(R.string.publish_message6);
            this.mLytBtn1.setVisibility(View.VISIBLE);
            this.mLytBtn2.setVisibility(View.GONE);
        } else if (BeanEntryFeed.PUBLISHFLG_DRAFT.equals(getIntent().getStringExtra(EXTRA_PUBLISHFLG))) {
            // 下書き保存
            this.mTxtMessage1.setText(R.string.publish_message4);
            // For a draft the second message is INVISIBLE, not GONE, so it keeps its space in the
            // layout.
            this.mTxtMessage2.setVisibility(View.INVISIBLE);
            this.mLytBtn1.setVisibility(View.GONE);
            // A draft has no published post to open, so only the closing row is shown.
            this.mLytBtn2.setVisibility(View.VISIBLE);
        } else if (BeanEntryFeed.PUBLISHFLG_AMEMBER.equals(getIntent().getStringExtra(EXTRA_PUBLISHFLG))) {
            // アメンバー限定
            this.mTxtMessage1.setText(R.string.publish_message5);
            this.mTxtMessage2.setText(R.string.publish_message6);
            this.mLytBtn1.setVisibility(View.VISIBLE);
            this.mLytBtn2.setVisibility(View.GONE);
        } else {
            // An unknown or missing flag hides both button rows and leaves both messages at their
            // layout defaults.
            this.mLytBtn1.setVisibility(View.GONE);
            this.mLytBtn2.setVisibility(View.GONE);
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // リスナ
    // /////////////////////////////////////////////////////////////////////////

    private View.OnClickListener btnFinishListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Every return button, in either row, ends up here and just closes this screen.
            trackButtonClick("finish");
            finish();
        }
    };

    private View.OnClickListener btnSendBlogListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            trackButtonClick("sendBlog");
            // ブラウザでブログを開く
            AmebaUtility.sendIntentToBrowser(PublishActivity.this, getIntent().getStringExtra(EXTRA_URL));
            finish();
        }
    };

}
