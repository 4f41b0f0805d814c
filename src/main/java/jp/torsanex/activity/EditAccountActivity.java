/*
 * Shows the stored accounts as a list and offers buttons to add an account, open a signup page,
 * log in to or out of Twitter, mail an inquiry and view app info. onCreate loads the views, builds
 * the list through setAccountList and attaches the listeners. Account rows and the add button both
 * open AddAccountActivity with request code R.layout.add_account. onActivityResult then either
 * closes this screen with RESULT_OK or rebuilds the list. The result defaults to RESULT_CANCELED,
 * so closing any other way reports cancellation.
 */
package jp.torsanex.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.torsanex.R;
import jp.torsanex.db.AccountDao;
import jp.torsanex.db.BeanAccount;
import jp.torsanex.utility.AmebaUtility;
import jp.torsanex.utility.TwitterUtility;

/**
 * アカウント編集画面
 *
 */
public class EditAccountActivity extends AbstractTorsanexActivity {

	/**
	 * The layout resource id doubles as the request code, the same pattern used below with
	 * R.layout.add_account and R.layout.twitter_login for the screens this one starts.
	 */
	public final static int REQUEST_CODE = R.layout.edit_account;

	private static final String TAG = EditAccountActivity.class.getSimpleName();

	private BeanAccount mAccount;

	private LinearLayout mLytAccountList;
	private Button mBtnAddAccount;
	private Button mBtnGetAccount;
	private Button mBtnTwitterSettings;
	private Button mBtnInquiry;
	private Button mBtnAppInfo;

	/**
	 * Created on the first Twitter logout prompt and reused afterwards; its message and button
	 * listeners are set again on every show.
	 */
	private Dialog mDialogConfirm;
	/**
	 * Created lazily by showConfirmNewAccountDialog and reused; its text and listeners are reset
	 * on every call.
	 */
	private Dialog mDialogConfirm2;

	/**
	 * Replaced by a fresh query each time setAccountList runs.
	 */
	private List<BeanAccount> mAccounts = new ArrayList<BeanAccount>();

	@Override
	public String getDisplayName() {
		return "editAccount";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.edit_account);
		// Set up front so that back or any exit other than the OK paths in onActivityResult
		// returns RESULT_CANCELED to the caller.
		setResult(RESULT_CANCELED);
		this.mAccount = new AccountDao(getApplicationContext())
				.getLoginUserAccount();

		this.mBtnAddAccount = (Button) findViewById(R.id.btn_add_account);
		this.mBtnGetAccount = (Button) findViewById(R.id.btn_get_account);
		this.mBtnTwitterSettings = (Button) findViewById(R.id.btn_twitter_settings);
		this.mBtnInquiry = (Button) findViewById(R.id.btn_inquiry);
		this.mBtnAppInfo = (Button) findViewById(R.id.btn_application_info);
		this.mLytAccountList = (LinearLayout) findViewById(R.id.list_account);
		// Must run after mLytAccountList is bound, because setAccountList writes straight into
		// that container.
		setAccountList();

		this.mBtnAddAccount.setOnClickListener(this.btnAddAccountListener);
		this.mBtnGetAccount.setOnClickListener(this.btnNewAccountListener);
		this.mBtnTwitterSettings.setOnClickListener(this.btnTwitterSettingsListener);
		this.mBtnInquiry.setOnClickListener(this.btnInquiryListener);
		this.mBtnAppInfo.setOnClickListener(this.btnAppInfoListener);
	}

	private void setAccountList() {
		// Clearing first keeps a rebuild from onActivityResult from adding a second copy of every
		// row.
		this.mLytAccountList.removeAllViews();
		mAccounts = new AccountDao(getApplicationContext()).getAllAccount();
		for (final BeanAccount account : mAccounts) {
			View view = this.getLayoutInflater().inflate(
					R.layout.list_account_item, null);
			TextView txtTitle = (TextView) view
					.findViewById(R.id.txt_list_account_item_title);
			ImageView imgChkBox = (ImageView) view
					.findViewById(R.id.img_list_account_item_chkbox);
			txtTitle.setText(account.title);
			// Only a flag value of 1 shows the checked box; any other value shows it unchecked.
			if (account.loninFlag == 1) {
				imgChkBox
						.setBackgroundResource(R.drawable.btn_check_box_checked);
			} else {
				imgChkBox.setBackgroundResource(R.drawable.btn_check_box);
			}
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					Intent intent = new Intent(EditAccountActivity.this,
							AddAccountActivity.class);
					// Unlike the add button, which sends no extra, a row passes its id under
					// EXTRA_ID. Both use the same request code, so onActivityResult handles their
					// results the same way.
					intent.putExtra(AddAccountActivity.EXTRA_ID,
							account.amebaId);
					EditAccountActivity.this.startActivityForResult(intent,
							R.layout.add_account);
				}
			});


            // Each account adds two children, its row and then a divider. Three accounts give six
            // children, and the last one is a divider.
            mLytAccountList.addView(view);

            // セパレータ
            ImageView divider = new ImageView(this);
            divider.setImageResource(R.drawable.divider_line);
            LinearLayout.LayoutParams lyt = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // setMargins takes pixels, so the divider is inset 10 px on the left and right
            // whatever the screen density.
            lyt.setMargins(10, 0, 10, 0);
            divider.setLayoutParams(lyt);
            divider.setScaleType(ImageView.ScaleType.CENTER_CROP);
            mLytAccountList.addView(divider);
		}
		// Applied to the whole container after the loop so that every newly inflated row gets the
		// typeface.
		AmebaUtility.setTypefaceToView(getApplicationContext(),this.mLytAccountList);
	}

	/**
	 * イベントハンドラ：新規アカウント登録ボタン
	 */
	private View.OnClickListener btnNewAccountListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			trackButtonClick("newAccount");
			EditAccountActivity.this.showConfirmNewAccountDialog();
		}
	};

	/**
	 * イベントハンドラ：アカウント追加ボタン
	 */
	private View.OnClickListener btnAddAccountListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			trackButtonClick("addAccount");
			Intent intent = new Intent(EditAccountActivity.this,
					AddAccountActivity.class);
			EditAccountActivity.this.startActivityForResult(intent,
					R.layout.add_account);
		}
	};

	/**
	 * イベントハンドラ：Twitter設定ボタン
	 */
	private View.OnClickListener btnTwitterSettingsListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			trackButtonClick("twitterSettings");
			// ログイン済チェック
			TwitterUtility.TwitterAcount account = TwitterUtility
					.getSavedTwitterAccount(EditAccountActivity.this);
			// A null saved account means no one is logged in, so the login screen opens. Otherwise
			// a dialog offers to log out the named user.
			if (account == null) {
				Intent intent = new Intent(EditAccountActivity.this,
						TwitterLoginActivity.class);
				EditAccountActivity.this.startActivityForResult(intent,
						R.layout.twitter_login);
			} else {
				// logout
				if (mDialogConfirm == null) {
					mDialogConfirm = AmebaUtility.createCustomConfirmDialog(EditAccountActivity.this);
					mDialogConfirm.setCancelable(true);
				}
				String message = getResources().getString(R.string.twitter_dialog_message_logout);
				// replaceAll substitutes the user name at every occurrence of the placeholder in
				// the message, not just the first.
				message = message.replaceAll("__userName__", account.userName);
				TextView dialogTxtMessage = (TextView) mDialogConfirm.findViewById(R.id.custom_dialog_text);
				dialogTxtMessage.setText(message);
				Button dialogBtnYes = (Button) mDialogConfirm.findViewById(R.id.custom_dialog_btn_yes);
				dialogBtnYes.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						trackButtonClick("twitterLogoutDialog_Yes");
						// Yes removes the saved Twitter account and also sets the twitter_publish
						// preference in the private settings file to false.
						TwitterUtility.removeSavedTwitterAccount(EditAccountActivity.this);
						SharedPreferences sPrefs = getSharedPreferences(
								"jp.torsanex.Settings", MODE_PRIVATE);
						SharedPreferences.Editor edit = sPrefs.edit();
						edit.putBoolean("twitter_publish", false);
						// commit writes the preference synchronously before the dialog is
						// dismissed and the success alert appears.
						edit.commit();
						mDialogConfirm.dismiss();
						showAlertDialog(R.string.twitter_dialog_message_logout_success);
					}
				});
				Button dialogBtnNo = (Button) mDialogConfirm.findViewById(R.id.custom_dialog_btn_no);
				dialogBtnNo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						trackButtonClick("twitterLogoutDialog_No");
						mDialogConfirm.dismiss();
					}
				});
				mDialogConfirm.show();
			}
		}
	};

	/**
	 * イベントハンドラ：お問い合わせボタン
	 */
	private View.OnClickListener btnInquiryListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			trackButtonClick("inquiry");
			// ACTION_SENDTO with a mailto: URI restricts the chooser to email apps. The body is
			// the inquiry text, three line breaks, then the device model, app version name and OS
			// release, each on its own line.
			Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri
					.parse("mailto:" + getString(R.string.inquiry_address)));
			mailIntent.putExtra(Intent.EXTRA_SUBJECT,
					getString(R.string.inquiry_subject));
			mailIntent.putExtra(Intent.EXTRA_TEXT,
					getString(R.string.inquiry_text) + ""
							+ System.getProperty("line.separator") + ""
							+ System.getProperty("line.separator") + ""
							+ System.getProperty("line.separator") + "Terminal( "
							+ Build.MODEL + " )"
							+ System.getProperty("line.separator")
							+ "Application ( "
							+ AmebaUtility.getVersionName(EditAccountActivity.this)
							+ " )"
							+ System.getProperty("line.separator") + "OS( "
							+ Build.VERSION.RELEASE + " )");
			startActivity(mailIntent);
		}
	};

	/**
	 * イベントハンドラ：アプリ情報ボタン
	 */
	private View.OnClickListener btnAppInfoListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			trackButtonClick("appInfo");
			Intent intent = new Intent(EditAccountActivity.this,
					ApplicationInfoActivity.class);
			EditAccountActivity.this.startActivity(intent);
		}
	};

	private void showConfirmNewAccountDialog() {
		if (this.mDialogConfirm2 == null) {
			this.mDialogConfirm2 = AmebaUtility.createCustomDialog(EditAccountActivity.this, R.layout.custom_dialog_confirm2);
			this.mDialogConfirm2.setCancelable(true);
		}
		TextView dialogTxtMessage1 = (TextView) this.mDialogConfirm2
				.findViewById(R.id.custom_dialog_text1);
		TextView dialogTxtMessage2 = (TextView) this.mDialogConfirm2
				.findViewById(R.id.custom_dialog_text2);
		Button dialogBtnYes = (Button) this.mDialogConfirm2
				.findViewById(R.id.custom_dialog_btn_yes);
		Button dialogBtnNo = (Button) this.mDialogConfirm2
				.findViewById(R.id.custom_dialog_btn_no);
		dialogTxtMessage1.setText(R.string.dialog_message3);
		dialogTxtMessage2.setText(R.string.dialog_message4);
		dialogBtnYes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				trackButtonClick("newAccountDialog_Yes");
				EditAccountActivity.this.mDialogConfirm2.dismiss();
				// Yes dismisses the dialog before handing the signup page to the browser through
				// the utility; No only dismisses.
				AmebaUtility.sendIntentToBrowser(EditAccountActivity.this,
						"https://user.ameba.jp/regist/registerIntro.do?frmid=5011");
			}
		});

		dialogBtnNo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				trackButtonClick("newAccountDialog_No");
				EditAccountActivity.this.mDialogConfirm2.dismiss();
			}
		});
		this.mDialogConfirm2.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the add_account request returning RESULT_OK is handled. Twitter login results and
		// cancelled results fall through with no effect.
		switch (requestCode) {
		case R.layout.add_account:
			switch (resultCode) {
			case Activity.RESULT_OK:
				AccountDao accountDao = new AccountDao(getApplicationContext());
				// With a logged-in account present, or with countAll returning 0, the screen
				// closes with RESULT_OK. If accounts remain but none is logged in, the list is
				// rebuilt and the screen stays open.
				if (accountDao.isExistLoginAccount()) {
					setResult(Activity.RESULT_OK);
					finish();
				} else if(accountDao.countAll()>0){
					setAccountList();
				} else {
					setResult(Activity.RESULT_OK);
					finish();
				}
				break;
			}
			break;
		}
	}

}
