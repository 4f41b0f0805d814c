/*
 * Lets the user resize and realign an image tag passed in through extras, along with its align,
 * src, width and height. A seek bar picks a width of 100 to 300 px, and three buttons choose left,
 * center or right via changeAlign, which also holds the current alignment. Save rewrites the
 * align, width and height attributes of the tag and returns both the original and the rewritten
 * tag with RESULT_OK. Delete returns the original with an empty result tag. The back key asks for
 * confirmation and, on yes, closes without setting a result.
 */
package jp.torsanex.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.torsanex.R;
import jp.torsanex.db.AccountDao;
import jp.torsanex.db.BeanAccount;
import jp.torsanex.utility.AmebaUtility;

/**
 * 画像編集画面
 *
 */
public class EditImageActivity extends AbstractTorsanexActivity {

	/**
	 * EXTRA_TAG is read as input and echoed back in both the save and delete results, so the
	 * original tag travels with the edited one.
	 */
	public static final String EXTRA_TAG = "jp.torsanex.EditImage.tag";
	public static final String EXTRA_ALING = "jp.torsanex.EditImage.aling";
	public static final String EXTRA_SRC = "jp.torsanex.EditImage.src";
	public static final String EXTRA_WIDTH = "jp.torsanex.EditImage.width";
	public static final String EXTRA_HEIGHT = "jp.torsanex.EditImage.height";
	public static final String EXTRA_RESULT_TAG = "jp.torsanex.EditImage.resulttag";

	public final static int REQUEST_CODE = R.layout.edit_image;

	private static final String TAG = EditImageActivity.class.getSimpleName();

	/**
	 * Progress runs from 0 to 200 (SEEK_BAR_MAX minus SEEK_BAR_MIN), and adding SEEK_BAR_MIN maps
	 * it to a width of 100 to 300 px.
	 */
	private static final int SEEK_BAR_MIN=100;
	private static final int SEEK_BAR_MAX=300;

	private BeanAccount         mAccount;

    private TextView			mTxtBlogMainTitle;
	private SeekBar				mSeekBar;
	private TextView			mtxtImageSize;
	private ImageButton			mBtnLayoutLeft;
	private ImageButton			mBtnLayoutCenter;
	private ImageButton			mBtnLayoutRight;
	private Button              mButtonSave;
	private Button              mButtonDelete;

	private Dialog mDialogConfirm;

	private String tag;
	private String align;
	private String src;
	private int width;
	private int height;
	/**
	 * Fixed at creation and used on save to derive the height from the chosen width.
	 */
	private float aspectRatio;

	@Override
	public String getDisplayName() {
		return "editImage";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.edit_image);
		this.mAccount = new AccountDao(getApplicationContext()).getLoginUserAccount();

        // 送信されてきたIntent情報からタグ情報を取得
		this.tag = this.getIntent().getStringExtra(EXTRA_TAG);
		this.align = this.getIntent().getStringExtra(EXTRA_ALING);
		this.src = this.getIntent().getStringExtra(EXTRA_SRC);
		// A missing width or height defaults to 0.
		this.width = this.getIntent().getIntExtra(EXTRA_WIDTH, 0);
		this.height = this.getIntent().getIntExtra(EXTRA_HEIGHT, 0);
		// Float division, so a height of 0 gives Infinity, or NaN if the width is also 0, rather
		// than an exception. On save either value leads to a height of (int) 0, which is then
		// raised to 1.
		this.aspectRatio = (float)this.width/this.height;
		
		this.mTxtBlogMainTitle=(TextView)findViewById(R.id.txt_blog_main_title);
		this.mSeekBar=(SeekBar)findViewById(R.id.image_seekbar);
		this.mtxtImageSize=(TextView)findViewById(R.id.txt_image_size);
		this.mBtnLayoutLeft=(ImageButton)findViewById(R.id.img_layout_left);
		this.mBtnLayoutCenter=(ImageButton)findViewById(R.id.img_layout_center);
		this.mBtnLayoutRight=(ImageButton)findViewById(R.id.img_layout_right);
		this.mButtonSave=(Button)findViewById(R.id.btn_save);
		this.mButtonDelete=(Button)findViewById(R.id.btn_delete);
		
		// Dereferences the login account directly, so a logged-in account must exist when this
		// screen opens.
		this.mTxtBlogMainTitle.setText(mAccount.title);
		this.mSeekBar.setIndeterminate(false);
		this.mSeekBar.setMax(SEEK_BAR_MAX-SEEK_BAR_MIN);
		// Only the upper bound is clamped here. A width of 640 gives progress 200 (300 px), and a
		// width of 150 gives 50. A width below 100 yields a negative value, which ProgressBar
		// clamps to 0, shown as 100 px.
		this.mSeekBar.setProgress(Math.min(this.width, SEEK_BAR_MAX)-SEEK_BAR_MIN);
		this.refreshImageSizeText();
		// An incoming align of null or any value other than right or center becomes left.
		this.changeAlign(this.align);

		// 各ボタンのイベント
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {}
			public void onStartTrackingTouch(SeekBar seekBar) {}

			// Runs for programmatic changes as well as user drags, which keeps the label in step
			// with the bar.
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				refreshImageSizeText();
			}
		});
		mBtnLayoutLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				trackButtonClick("layout_left");
				changeAlign("left");
			}
		});
		mBtnLayoutCenter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				trackButtonClick("layout_center");
				changeAlign("center");
			}
		});
		mBtnLayoutRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				trackButtonClick("layout_right");
				changeAlign("right");
			}
		});
		mButtonSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				trackButtonClick("save");

				// 編集結果のhtml部分文字列を生成
				width = mSeekBar.getProgress()+SEEK_BAR_MIN;
				// For example, a 400x200 original gives a ratio of 2.0. Progress 100 then gives
				// width 200 and height 100. Math.max keeps the height at least 1 when the division
				// truncates to 0.
				height = Math.max((int)(width/aspectRatio), 1);
				String resultTag = tag;
				// Each replaceFirst changes only the first matching attribute. An attribute the
				// tag lacks is not added, so a tag without height keeps none.
				resultTag = resultTag.replaceFirst("align=\"[^\"]+\"","align=\"" + align + "\"");
				resultTag = resultTag.replaceFirst("width=\"[^\"]+\"","width=\"" + width + "\"");
				resultTag = resultTag.replaceFirst("height=\"[^\"]+\"","height=\"" + height + "\"");

				// 処理結果をIntentから呼び出し元に返す
				Intent data = new Intent();
				data.putExtra(EXTRA_TAG, tag);
				data.putExtra(EXTRA_RESULT_TAG, resultTag);
				EditImageActivity.this.setResult(Activity.RESULT_OK, data);
				EditImageActivity.this.finish();
			}
		});
		mButtonDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				trackButtonClick("delete");
				// 処理結果をIntentから呼び出し元に返す
				Intent data = new Intent();
				data.putExtra(EXTRA_TAG, tag);
				// The empty result tag is the only difference from the save result.
				data.putExtra(EXTRA_RESULT_TAG, "");
				EditImageActivity.this.setResult(Activity.RESULT_OK, data);
				EditImageActivity.this.finish();
			}
		});

	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// The back key is not passed to the superclass handler. A confirmation dialog is shown
		// instead, and its Yes button closes the screen.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			showConfirmFinishDialog();
			result = false;
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	private void showConfirmFinishDialog() {
		if (this.mDialogConfirm == null) {
			this.mDialogConfirm = AmebaUtility.createCustomConfirmDialog(EditImageActivity.this);
		}
		// Set on every call, not only when the dialog is first created.
		this.mDialogConfirm.setCancelable(true);
		TextView dialogTxtMessage = (TextView) this.mDialogConfirm
				.findViewById(R.id.custom_dialog_text);
		Button dialogBtnYes = (Button) this.mDialogConfirm
				.findViewById(R.id.custom_dialog_btn_yes);
		Button dialogBtnNo = (Button) this.mDialogConfirm
				.findViewById(R.id.custom_dialog_btn_no);
		dialogTxtMessage.setText(R.string.edit_image_dialog_message1);
		dialogBtnYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				trackButtonClick("finishDialog_Yes");
				EditImageActivity.this.mDialogConfirm.dismiss();
				// No setResult is called on this path, so the caller receives Activity's default
				// RESULT_CANCELED and the tag stays unchanged.
				EditImageActivity.this.finish();
			}
		});
		dialogBtnNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				trackButtonClick("finishDialog_No");
				EditImageActivity.this.mDialogConfirm.dismiss();
			}
		});
		this.mDialogConfirm.show();
	}


    // シークバーの値から画像サイズをpx付きで表示
    private void refreshImageSizeText(){
    	// Shows progress plus SEEK_BAR_MIN, so progress 50 reads "150px". This is the same width
    	// that save writes into the tag.
    	mtxtImageSize.setText(String.valueOf(mSeekBar.getProgress()+SEEK_BAR_MIN)+"px");
    }


    // 画像配置変更ボタンの制御
    private void changeAlign(String align){
    	// All three buttons are reset to their selectors before one is set to its pressed image,
    	// so only one ever appears selected.
    	mBtnLayoutLeft.setBackgroundResource(R.drawable.btn_image_layout_left_selector);
    	mBtnLayoutCenter.setBackgroundResource(R.drawable.btn_image_layout_center_selector);
    	mBtnLayoutRight.setBackgroundResource(R.drawable.btn_image_layout_right_selector);

    	// Stores the normalized value in the field that save reads, so the tag only ever receives
    	// right, center or left.
    	if ("right".equals(align)) {
        	this.align = "right";
        	mBtnLayoutRight.setBackgroundResource(R.drawable.image_layout_right_pressed);
    	} else if ("center".equals(align)) {
        	this.align = "center";
        	mBtnLayoutCenter.setBackgroundResource(R.drawable.image_layout_center_pressed);
    	} else {
        	this.align = "left";
        	mBtnLayoutLeft.setBackgroundResource(R.drawable.image_layout_left_pressed);
    	}
    }

}
