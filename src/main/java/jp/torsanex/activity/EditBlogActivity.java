/*
 * Lets the user write or edit a blog entry (title, body, theme, publish date and time), then save
 * it as a local draft or upload it. onCreate fills the fields from the launching Intent in one of
 * three modes: an image URI, a brand-new entry, or an existing entry. The body is edited in
 * EditTextActivity or PreviewActivity, and their results replace content and re-render emoji and
 * photo tags as image spans through changeTag. Save checks the fields in order, may require a
 * Twitter login, then opens a publish-target list whose chosen position becomes the entry's
 * publish flag. One Dialog, mDialogList, serves both the theme picker and the publish-target
 * picker, so each show method rebinds title, adapter and listeners before showing it.
 */
package jp.torsanex.activity;

import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;

import jp.torsanex.R;
import jp.torsanex.db.AccountDao;
import jp.torsanex.db.BeanAccount;
import jp.torsanex.db.FeedsDao;
import jp.torsanex.dialog.TwitterLoginDialogManager;
import jp.torsanex.task.BlogUploadAsyncTask;
import jp.torsanex.task.ProgressAsyncTask;
import jp.torsanex.utility.APIUtility;
import jp.torsanex.utility.AmebaSettings;
import jp.torsanex.utility.AmebaUtility;
import jp.torsanex.utility.ContentImageUtility;
import jp.torsanex.utility.MinnanoEmojiUtility;
import jp.torsanex.utility.TwitterUtility;
import jp.torsanex.xml.BeanEntryFeed;
import jp.torsanex.xml.BeanThemeFeed;
import jp.torsanex.xml.XmlThemeFeedParser;
import jp.torsanex.xml.XmlThemeFeedSerializer;

public class EditBlogActivity extends AbstractTorsanexActivity {
	/**
	 * インテントにセットするID
	 */
	public static final String EXTRA_ID = "id";

	/**
	 * インテントにセットするTITLE
	 */
	public static final String EXTRA_TITLE = "title";

	/**
	 * インテントにセットするCONTENT
	 */
	public static final String EXTRA_CONTENT = "content";

	/**
	 * インテントにセットするENTRY_EDIT
	 */
	public static final String EXTRA_ENTRY_EDIT = "entry_edit";

	/**
	 * インテントにセットするALTERNATE
	 */
	public static final String EXTRA_ALTERNATE = "alternate";

	/**
	 * インテントにセットするTHEME_ID
	 */
	public static final String EXTRA_THEME_ID = "theme_id";

	/**
	 * インテントにセットするPUBLISHED_ID
	 */
	public static final String EXTRA_PUBLISHED = "published";

	/**
	 * インテントにセットする写真にアクセス
	 */
	public static final String EXTRA_URI = "uri";

	/**
	 * The layout resource id doubles as the request code; onActivityResult likewise keys its
	 * branches on the R.layout ids of the edit_text and preview screens.
	 */
	public static final int REQUEST_CODE = R.layout.edit_blog;
	@Override
	public String getDisplayName() {
		return "editBlog";
	}

	private static final String TAG = EditBlogActivity.class.getSimpleName();

	private TextView mTxtBlogMainTitle;
	private TextView mTxtTheme;
	private EditText mTxtContent;
	private TextView mTxtDate;
	private TextView mTxtTime;
	private Button mBtnSave;
	private Button mBtnPreview;
	private Button mBtnNowTime;
	private EditText mEdtTitle;
	private CheckBox mChkTweetPublish;

	private BeanAccount mAccount;
	/**
	 * These fields hold the working copy of the entry that Save validates and the publish list
	 * packs into a BeanEntryFeed. They are not read back from the widgets, except title, which is
	 * taken from mEdtTitle on Save and when opening the text editor.
	 */
	private String title;
	private String themeId;
	private String content;
	/**
	 * Set only when the Intent carries a non-empty EXTRA_ENTRY_EDIT, so both stay null for new
	 * entries and for image-URI starts.
	 */
	private String entryEditURL;
	private String alternateURL ;
	/**
	 * Kept as the strings "yyyy/MM/dd" and "HH:mm": the picker click handlers slice them by fixed
	 * character positions, and the upload joins them with a space to parse a timestamp.
	 */
	private String publishedDate;
	private String publishedTime;
	private String publishURL;
	private int publishState;
	/**
	 * Rebound to the list inside mDialogList each time either list dialog is shown, and used by
	 * setThemeList and setPostBlogList to swap adapters.
	 */
	private ListView dialogListView;
	private Dialog mDialogConfirm;
	private Dialog mDialogEdit;
	private Dialog mDialogList;
	/**
	 * Assigned in showThemeEditDialog, and read by the delayed THEME_EDIT_START message to bring
	 * up the keyboard for it.
	 */
	private EditText dialogEdtText;
	private PostBlogListAdapter mPostBlogListAdapter;
	private ThemeListAdapter mThemeListAdapter;

	/**
	 * Posts delayed keyboard requests, so the soft input is asked for only after the target view
	 * has been laid out and shown.
	 */
	private final Handler mHandler = new MainHandler();
	private InputMethodManager inputMethodManager;
	private static final int INITIAL_START = 1;
	private static final int THEME_EDIT_START = 2;

	/**
	 * Starts as an empty list so the loops in setThemeText and checkInputTheme work even when the
	 * theme XML could not be parsed.
	 */
	private List<BeanThemeFeed> mThemeBeans = Collections.emptyList();

	/**
	 * Typed array of emoji drawables that changeTag indexes by the 1-based number captured from an
	 * emoji tag.
	 */
	private TypedArray emojiRes;

	/**
	 * Numbering for photo placeholder bitmaps; changeTag resets it to 0, and each
	 * createPictureAltBitmap call increments it before use, so the first photo in a pass is
	 * numbered 1.
	 */
	private int pictureCount = 0;

	private Paint pictureTextPaint = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_blog);

		inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		// Delayed by 500 ms so the layout set just above is on screen before MainHandler asks to
		// show the keyboard for the title field.
		mHandler.sendEmptyMessageDelayed(INITIAL_START, 500);

		// mAccount must be set before the next call, which builds the theme file path from
		// mAccount.amebaId.
		mAccount = new AccountDao(getApplicationContext()).getLoginUserAccount();
		// Themes are loaded before the Intent is read, because the edit branch below calls
		// setThemeText, which looks the theme name up in mThemeBeans.
		getThemeListAndSetToField();

		emojiRes = getResources().obtainTypedArray(R.array.emoji_rid);

		mTxtBlogMainTitle = (TextView) findViewById(R.id.txt_blog_main_title);
		mEdtTitle = (EditText) findViewById(R.id.edt_title);
		mTxtContent = (EditText) findViewById(R.id.edt_content);
		mTxtTheme = (TextView) findViewById(R.id.txt_theme);
		mTxtDate = (TextView) findViewById(R.id.txt_date);
		mTxtTime = (TextView) findViewById(R.id.txt_time);
		mBtnSave = (Button) findViewById(R.id.btn_save);
		mBtnPreview = (Button) findViewById(R.id.btn_preview);
		mBtnNowTime = (Button) findViewById(R.id.btn_now_time);
		mChkTweetPublish = (CheckBox) findViewById(R.id.chk_tweet_publish);


		// Image-URI start: the body becomes an img tag, three line separators and a fixed footer
		// string, with the publish time set to now. If the tag cannot be built,
		// createImgTagFromUri returns an empty string, so the body starts with the separators.
		if (getIntent().getStringExtra(EXTRA_URI) != null) {
			content = createImgTagFromUri(
					Uri.parse(getIntent().getStringExtra(EXTRA_URI)))
					+ System.getProperty("line.separator")
					+ System.getProperty("line.separator")
					+ System.getProperty("line.separator")
					+ getString(R.string.word_post_from_android);
			publishedDate = AmebaUtility.date2String(new Date(), "yyyy/MM/dd");
			publishedTime = AmebaUtility.date2String(new Date(), "HH:mm");
			mTxtContent.setText(content);
			mTxtDate.setText(publishedDate);
			mTxtTime.setText(publishedTime);
		}
		// EXTRA_ENTRY_EDITとEXTRA_IDが共にnullの場合は新規作成
		else if( getIntent().getStringExtra(EXTRA_ENTRY_EDIT)==null && getIntent().getStringExtra(EXTRA_ID)==null){
			publishedDate = AmebaUtility.date2String(new Date(), "yyyy/MM/dd");
			publishedTime = AmebaUtility.date2String(new Date(), "HH:mm");
			mTxtDate.setText(publishedDate);
			mTxtTime.setText(publishedTime);
		} else {
			// An empty or missing edit URL leaves entryEditURL and alternateURL null; the other
			// extras are still copied, which covers entries opened by EXTRA_ID alone.
			if(!TextUtils.isEmpty(getIntent().getStringExtra(EXTRA_ENTRY_EDIT))){
				entryEditURL = getIntent().getStringExtra(EXTRA_ENTRY_EDIT);
				alternateURL  = getIntent().getStringExtra(EXTRA_ALTERNATE);
			}
			title = getIntent().getStringExtra(EXTRA_TITLE);
			content = getIntent().getStringExtra(EXTRA_CONTENT);
			themeId = getIntent().getStringExtra(EXTRA_THEME_ID);
			// A missing EXTRA_PUBLISHED defaults to 0, which becomes the epoch instant formatted
			// in local time.
			publishedDate = AmebaUtility.date2String(new Date(getIntent().getLongExtra(EXTRA_PUBLISHED, 0l)), "yyyy/MM/dd");
			publishedTime = AmebaUtility.date2String(new Date(getIntent().getLongExtra(EXTRA_PUBLISHED, 0l)), "HH:mm");
			mEdtTitle.setText(title);
			mTxtContent.setText(content);
			mTxtDate.setText(publishedDate);
			mTxtTime.setText(publishedTime);
			setThemeText();
		}

		mTxtBlogMainTitle.setText(mAccount.title);

		// ボタンクリック時のリスナーの設定
		mBtnNowTime.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				trackButtonClick("nowTime");

				publishedDate = AmebaUtility.date2String(new Date(), "yyyy/MM/dd");
				publishedTime = AmebaUtility.date2String(new Date(), "HH:mm");
				mTxtDate.setText(publishedDate);
				mTxtTime.setText(publishedTime);
			}
		});
		// ボタンクリック時のリスナーの設定
		mBtnPreview.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				trackButtonClick("preview");

				Intent intent = new Intent(EditBlogActivity.this, PreviewActivity.class);
				intent.putExtra(PreviewActivity.EXTRA_TITLE, mEdtTitle.getText().toString());
				// Passes the content field, not the EditText's text, because the EditText shows
				// spans over the same text and edits come back through onActivityResult.
				intent.putExtra(PreviewActivity.EXTRA_CONTENT, content);
				startActivityForResult(intent, R.layout.preview);
			}
		});

		// ボタンクリック時のリスナーの設定
		mTxtContent.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				trackButtonClick("content");

				Intent intent = new Intent(EditBlogActivity.this, EditTextActivity.class);
				// title is refreshed from the title field here so it matches what is handed to the
				// text editor.
				title = mEdtTitle.getText().toString();
				intent.putExtra(EditTextActivity.EXTRA_TITLE, mEdtTitle.getText().toString());
				intent.putExtra(EditTextActivity.EXTRA_CONTENT, content);
				startActivityForResult(intent, R.layout.edit_text);
			}
		});

		// ボタンクリック時のリスナーの設定
		mTxtTheme.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				trackButtonClick("theme");

				inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				showThemeListDialog();
			}
		});

		// ボタンクリック時のリスナーの設定
		mTxtDate.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				trackButtonClick("date");

				( new DatePickerDialog(EditBlogActivity.this, dateListener,
						Integer.parseInt(publishedDate.substring(0, 4)),
						Integer.parseInt(publishedDate.substring(5, 7)) - 1,
						Integer.parseInt(publishedDate.substring(8))))
						.show();
			}
		});
		// ボタンクリック時のリスナーの設定
		mTxtTime.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				trackButtonClick("time");

				( new TimePickerDialog(EditBlogActivity.this, timeListener,
						Integer.parseInt(publishedTime.substring(0, 2)),
						Integer.parseInt(publishedTime.substring(3, 5)), true))
						.show();
			}
		});

		// ボタンクリック時のリスナーの設定
		mBtnSave.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				trackButtonClick("save");

				title = mEdtTitle.getText().toString();
				// Checks run in this order and only the first failure is reported: empty title,
				// title of only half-width or full-width spaces, title over 48 characters, then
				// missing theme, body, date and time.
				if (TextUtils.isEmpty(title)) {
					trackButtonClick("save_titleEmptyError");

					showAlertDialog(R.string.edit_dialog_message1);
				} else if (TextUtils.isEmpty(title
						.replaceAll(" ", "").replaceAll("　", ""))) {
					trackButtonClick("save_titleOnlySpaceError");

					showAlertDialog(R.string.edit_dialog_message1);
				} else if (title.length() > 48) {
					trackButtonClick("save_titleTooLongError");

					showAlertDialog(R.string.edit_dialog_message13);
				} else if (TextUtils.isEmpty(themeId)) {
					trackButtonClick("save_themeEmptyError");

					showAlertDialog(R.string.edit_dialog_message2);
				} else if (TextUtils.isEmpty(content)) {
					trackButtonClick("save_contentEmptyError");

					showAlertDialog(R.string.edit_dialog_message3);
				} else if (TextUtils.isEmpty(publishedDate)) {
					trackButtonClick("save_publishedDateEmptyError");

					showAlertDialog(R.string.edit_dialog_message4);
				} else if (TextUtils.isEmpty(publishedTime)) {
					trackButtonClick("save_publishedTimeEmptyError");

					showAlertDialog(R.string.edit_dialog_message5);
				} else if (mChkTweetPublish.isChecked()
							&& TwitterUtility.getSavedTwitterAccount(EditBlogActivity.this) == null) {
					// Twitter連携ONだが、Twitterアカウント情報未保存の場合はログイン画面を表示
					Dialog dialog = new TwitterLoginDialogManager().showDialog(EditBlogActivity.this);
					// The login dialog saves the account as a side effect; the publish list opens
					// on dismiss only if an account is now saved, so cancelling the login just
					// closes it.
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							if (TwitterUtility.getSavedTwitterAccount(EditBlogActivity.this) != null) {
								// 認証成功の場合はポップアップを表示
								showPostBlogListDialog();
							}
						}
					});

				} else {
					showPostBlogListDialog();
				}
			}

		});

		// Twitterで投稿するかチェックボックスの状態を保持
		final SharedPreferences sharedPreferences = getSharedPreferences("jp.torsanex.Settings", MODE_PRIVATE);
		// The stored state is restored before the listener is attached, so this setChecked call
		// does not write the same value straight back.
		mChkTweetPublish.setChecked(sharedPreferences.getBoolean("twitter_publish", false));
		mChkTweetPublish.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Editor editor = sharedPreferences.edit();
				editor.putBoolean("twitter_publish", isChecked);
				// commit writes synchronously, so the choice is stored before the screen can be
				// left.
				editor.commit();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();

		// Re-applies emoji and photo spans each time the screen returns. After onActivityResult
		// this runs a second time on the same text, and because pictureCount is reset the
		// placeholder numbers come out the same.
		changeTag();

	}

	@Override
	// 戻るキーが押された場合の処理
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// The back key never reaches super: it opens the finish confirmation and returns false,
		// and leaving happens only through that dialog's Yes button.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			showConfirmFinishDialog();
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}


	/**
	 * content:// で始まる Uri から imgタグを生成する。
	 */
	private String createImgTagFromUri(Uri uri) {
		// Returns an empty string for a null URI, an unavailable content URI, or any exception
		// while building the tag, and records a success or failure event either way.
		String result = "";
		if (uri != null) {
			if (ContentImageUtility.isAvailableContents(getContentResolver(), uri)) {
				try {
					// Orientation is normalised first and the returned URI replaces the original,
					// so the tag is built from the normalised image.
					uri = ContentImageUtility.normalizeOrientaionContentsProvider(getContentResolver(), uri);
					result = ContentImageUtility.createImgTagFromContentsProvider(getContentResolver(), uri);
					trackEvent("InitialImage", "success", "success");
					return result;
				} catch (Exception e) {
					Log.d(TAG, "createImgTagFromUri() failure...", e);
				}
			}
		}
		trackEvent("InitialImage", "failure", "failure");
		return "";
	}

	// 編集終了確認ダイアログ処理
	private void showConfirmFinishDialog() {
		// The dialog is created once and kept, while its message and button listeners are set
		// again on every call.
		if (mDialogConfirm == null) {
			mDialogConfirm = AmebaUtility.createCustomConfirmDialog(this);
		}
		mDialogConfirm.setCancelable(true);
		TextView dialogTxtMessage = (TextView) mDialogConfirm
				.findViewById(R.id.custom_dialog_text);
		Button dialogBtnYes = (Button) mDialogConfirm
				.findViewById(R.id.custom_dialog_btn_yes);
		Button dialogBtnNo = (Button) mDialogConfirm
				.findViewById(R.id.custom_dialog_btn_no);

		dialogTxtMessage.setText(R.string.edit_dialog_message0);

		dialogBtnYes.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				trackButtonClick("finishDialog_Yes");

				mDialogConfirm.dismiss();
				// Finishes without setting a result, so the caller gets RESULT_CANCELED and
				// nothing is saved.
				finish();
			}
		});
		dialogBtnNo.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				trackButtonClick("finishDialog_No");

				mDialogConfirm.dismiss();
			}
		});
		mDialogConfirm.show();
	}

	// インナークラス：ポスト先選択ダイアログへ表示するListViewのアダプタ
	public class PostBlogListAdapter extends ArrayAdapter<String> {
		public PostBlogListAdapter(Context context, List<String> beans) {
			super(context, 0, beans);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = LayoutInflater.from(getContext()).inflate(R.layout.list_theme_item, null);
				// Typeface is applied only on fresh inflation; recycled views already carry it.
				AmebaUtility.setTypefaceToView(getApplicationContext(), view);
			}
			TextView txtTitle = (TextView) view.findViewById(R.id.txt_list_theme_item_title);
			ImageView imgImage = (ImageView) view.findViewById(R.id.txt_list_theme_item_image);
			imgImage.setVisibility(View.INVISIBLE);
			txtTitle.setText(getItem(position));
			return view;
		}
	}

	// インナークラス：テーマ選択ダイアログへ表示するListViewのアダプタ
	public class ThemeListAdapter extends ArrayAdapter<BeanThemeFeed> {
		public ThemeListAdapter(Context context, List<BeanThemeFeed> beans) {
			super(context, 0, beans);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = LayoutInflater.from(getContext()).inflate(R.layout.list_theme_item, null);
				AmebaUtility.setTypefaceToView(getApplicationContext(), view);
			}
			TextView txtTitle = (TextView) view.findViewById(R.id.txt_list_theme_item_title);
			ImageView imgImage = (ImageView) view.findViewById(R.id.txt_list_theme_item_image);
			txtTitle.setText(getItem(position).name);
			if (getItem(position).id.equals(themeId)) {
				imgImage.setVisibility(View.VISIBLE);
			} else {
				imgImage.setVisibility(View.INVISIBLE);
			}
			return view;
		}
	}

	// テーマListViewセット処理
	private void setThemeList() {
		// Theme XML is re-read from disk each time the picker opens, so a theme added through the
		// edit dialog shows up in the list.
		getThemeListAndSetToField();
		// Existing child rows are removed before the new adapter replaces whatever the shared list
		// was showing, either themes or publish targets.
		dialogListView.removeViews(0, dialogListView.getChildCount());
		mThemeListAdapter = new ThemeListAdapter(EditBlogActivity.this, mThemeBeans);
		dialogListView.setAdapter(mThemeListAdapter);
	}

	// テーマXMLを解析し、リストに詰める
	private void getThemeListAndSetToField() {
		try {
			StringBuilder stringBuilder = new StringBuilder();
			// Path is the account's directory plus /theme_feed.xml; on any parse failure the old
			// mThemeBeans is kept and the error is only logged.
			stringBuilder.append(AmebaUtility.getAccountDirectory(this, mAccount.amebaId)).append("/").append("theme_feed.xml");
			mThemeBeans = XmlThemeFeedParser.parse(stringBuilder.toString());
		} catch (Exception e) {
			Log.d(TAG, "getThemeList() failure", e);
		}
	}

	// ポストリストセット処理
	private void setPostBlogList() {
		// List order matters: the clicked position becomes the entry's publishFlg, so each index
		// has to line up with the BeanEntryFeed publish flag constants.
		List<String> list = new ArrayList<String>();
		list.add(getString(R.string.post_blog_menu0));
		list.add(getString(R.string.post_blog_menu1));
		list.add(getString(R.string.post_blog_menu2));
		list.add(getString(R.string.post_blog_menu3));
		dialogListView.removeViews(0, dialogListView.getChildCount());
		mPostBlogListAdapter = new PostBlogListAdapter(EditBlogActivity.this, list);
		dialogListView.setAdapter(mPostBlogListAdapter);
	}

	// テーマ名セット
	private void setThemeText() {
		// Leaves the theme text unchanged when themeId is empty or matches no loaded theme.
		if (!TextUtils.isEmpty(themeId)) {
			for (BeanThemeFeed bean : mThemeBeans) {
				if (bean.id.equals(themeId)) {
					mTxtTheme.setText(bean.name);
					break;
				}
			}
		}
	}


	// テーマ編集確認チェックチェック処理
	private boolean checkInputTheme(String themeName) {
		boolean result = false;
		// Checks in order: network connection, theme count (100 or more rejected), empty name,
		// name over 20 characters, then an exact duplicate name. Each failure shows an alert whose
		// OK re-shows the edit dialog.
		if ( !AmebaUtility.isInternetConnected(EditBlogActivity.this)) {
			showAlertDialogForAddTheme(R.string.login_dialog_message6);
		} else if ( mThemeBeans.size() > 99 ) {
			showAlertDialogForAddTheme(R.string.theme_dialog_message6);
		} else if (TextUtils.isEmpty(themeName)) {
			showAlertDialogForAddTheme(R.string.theme_dialog_message3);
		} else if (themeName.length() > 20) {
			showAlertDialogForAddTheme(R.string.theme_dialog_message4);
		} else {
			boolean checkFlag = false;
			for (BeanThemeFeed bean : mThemeBeans) {
				// The loop does not stop at a match; one equal name is enough to set the flag.
				if (bean.name.equals(themeName)) {
					checkFlag = true;
				}
			}
			if (checkFlag) {
				showAlertDialogForAddTheme(R.string.theme_dialog_message5);
			} else {
				result = true;
			}
		}
		return result;
	}

	// テーマ編集ダイアログ処理
	private void showThemeEditDialog() {
		// Built once with a left icon and custom layout, while hint, length filter, button texts
		// and listeners are set again on each call.
		if (mDialogEdit == null) {
			mDialogEdit = new Dialog(EditBlogActivity.this, R.style.Theme_CustomDialog);
			mDialogEdit.requestWindowFeature(Window.FEATURE_LEFT_ICON);
			mDialogEdit.setContentView(R.layout.custom_dialog_edit);
			mDialogEdit.getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
					R.drawable.ic_dialog_menu_generic);
			mDialogEdit.setTitle(R.string.theme_dialog_message2);
			AmebaUtility.setTypefaceToView(getApplicationContext(), mDialogEdit.findViewById(R.id.base_layout));
		}

		dialogEdtText = (EditText) mDialogEdit.findViewById(R.id.custom_dialog_edit);
		Button dialogBtnYes = (Button) mDialogEdit.findViewById(R.id.custom_dialog_btn_yes);
		Button dialogBtnNo = (Button) mDialogEdit.findViewById(R.id.custom_dialog_btn_no);

		dialogEdtText.setHint(R.string.word_hint_theme_input);
		// The maximum length comes from a string resource parsed as an integer, so that resource
		// must hold a plain number.
		dialogEdtText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(Integer.parseInt(getString(R.string.maxlength_theme))) });
		dialogBtnYes.setText(R.string.word_decision);
		dialogBtnNo.setText(R.string.word_cancel);

		dialogBtnYes.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				trackButtonClick("themeEditDialog_Yes");

				inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
				final String themeName = dialogEdtText.getText().toString();


				// On a failed check the edit dialog stays open, so the user can correct the name
				// after dismissing the alert.
				if (checkInputTheme(themeName)) {
					mDialogEdit.dismiss();

					new ProgressAsyncTask(EditBlogActivity.this,
							getResources().getString(R.string.theme_dialog_message7)) {
						@Override
						protected Object executeBackground() throws Throwable {
							// Background steps: serialize and post the new theme, re-download and
							// save the theme XML, reparse it, then find the new theme by name to
							// learn its id, since the post result is not used for that.
							byte[] postXMLByteArray = XmlThemeFeedSerializer.write(themeName);
							APIUtility.postThemeAPI(mAccount, EditBlogActivity.this, postXMLByteArray);
							APIUtility.getAndSaveThemeXML(mAccount, context);
							getThemeListAndSetToField();
							for (BeanThemeFeed bean : mThemeBeans) {
								if (bean.name.equals(themeName)) {
									// themeId is set on the background thread; onSuccess then
									// shows the name on the UI thread.
									themeId = bean.id;
									return Boolean.TRUE;
								}
							}
							// 作成したTHEME名は通常見つかるが、APIの障害などで見つからない場合はエラー
							throw new Exception("post theme not found");
						}

						@Override
						protected void onSuccess(Object result) {
							// 登録の場合は画面反映処理
							setThemeText();
						}

						@Override
						protected void onFailure(Throwable e) {
							showAlertDialog(R.string.theme_dialog_message8);
						}

					}.execute(new Void[0]);
				}
			}
		});
		dialogBtnNo.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				trackButtonClick("themeEditDialog_No");

				mDialogEdit.dismiss();
			}
		});
		mDialogEdit.show();
	}

	/**
	 * Alert for theme input problems whose OK reopens the theme edit dialog if it exists, so the
	 * user returns to the input.
	 */
	private void showAlertDialogForAddTheme(final int messageId) {

		showAlertDialog(
				messageId,
				new View.OnClickListener() {

					public void onClick(View v) {

						alertDialog.dismiss();
						if (mDialogEdit != null) {
							mDialogEdit.show();
						}
					}
				});
	}

	/**
	 * Alert whose OK closes the screen; used after a local draft save, when setResult(RESULT_OK)
	 * has already been called.
	 */
	private void showAlertDialogForSave(int messageId){

		showAlertDialog(
				messageId,
				new View.OnClickListener(){

					public void onClick(View v) {

						alertDialog.dismiss();
						finish();

					}
				});

	}

	// テーマ選択ダイアログ処理
	private void showThemeListDialog() {
		// mDialogList is shared with showPostBlogListDialog, so title, list contents, item
		// listener and button text are all reset here before showing.
		if (mDialogList == null) {
			mDialogList = new Dialog(EditBlogActivity.this, R.style.Theme_CustomDialog);
			mDialogList.requestWindowFeature(Window.FEATURE_LEFT_ICON);
			mDialogList.setContentView(R.layout.custom_dialog_list);
			mDialogList.getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
					R.drawable.ic_dialog_menu_generic);
			AmebaUtility.setTypefaceToView(getApplicationContext(), mDialogList.findViewById(R.id.base_layout));
		}
		mDialogList.setTitle(R.string.theme_dialog_message1);
		dialogListView = (ListView) mDialogList.findViewById(R.id.custom_dialog_list);
		Button dialogBtnYes = (Button) mDialogList.findViewById(R.id.custom_dialog_btn_ok);
		setThemeList();

		dialogListView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				themeId = mThemeListAdapter.getItem(position).id;
				setThemeText();
				mDialogList.dismiss();
			}
		});
		dialogBtnYes.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				trackButtonClick("themListDialog_addTheme");

				mDialogList.dismiss();
				// The keyboard request is queued before showThemeEditDialog runs, and that call
				// assigns dialogEdtText synchronously, so it is set when the 500 ms message
				// arrives.
				mHandler.sendEmptyMessageDelayed(THEME_EDIT_START, 500);
				showThemeEditDialog();
			}
		});
		dialogBtnYes.setText(R.string.word_add_theme);
		mDialogList.show();
	}

	// ポスト先選択ダイアログ処理
	private void showPostBlogListDialog() {
		if (mDialogList == null) {
			mDialogList = new Dialog(EditBlogActivity.this, R.style.Theme_CustomDialog);
			mDialogList.requestWindowFeature(Window.FEATURE_LEFT_ICON);
			mDialogList.setContentView(R.layout.custom_dialog_list);
			mDialogList.getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
					R.drawable.ic_dialog_menu_generic);
			AmebaUtility.setTypefaceToView(getApplicationContext(), mDialogList.findViewById(R.id.base_layout));
		}
		mDialogList.setTitle(R.string.post_blog_dialog_message1);
		dialogListView = (ListView) mDialogList.findViewById(R.id.custom_dialog_list);
		Button dialogBtnYes = (Button) mDialogList.findViewById(R.id.custom_dialog_btn_ok);
		setPostBlogList();

		// The tweet checkbox is read once when the list opens, and the click handler uses that
		// captured value.
		final boolean tweetCheckCondition = mChkTweetPublish.isChecked();
		dialogListView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				trackButtonClick("postBlogListDialog_list_" + position);

				if (AmebaUtility.isInternetConnected(EditBlogActivity.this)) {
					trackEvent("Online", "upload", "blog");
				} else {
					trackEvent("Offline", "upload", "blog");
				}

				mDialogList.dismiss();
				final BeanEntryFeed beanEntryFeed = new BeanEntryFeed();
				beanEntryFeed.id = getIntent().getStringExtra(EXTRA_ID);
				beanEntryFeed.amebaId = mAccount.amebaId;
				beanEntryFeed.title = title;
				beanEntryFeed.alternate = alternateURL;
				beanEntryFeed.entryEdit = entryEditURL;
				// Date and time strings are joined with a space and parsed with the matching
				// pattern, so "09:30" after the date gives the publish instant in milliseconds.
				beanEntryFeed.published = AmebaUtility.convertStringDateToLong(publishedDate + " " + publishedTime, new SimpleDateFormat("yyyy/MM/dd HH:mm"));
				beanEntryFeed.publishFlg = String.valueOf(position);
				beanEntryFeed.themeId = themeId;
				// Platform line separators in the body become HTML line breaks in the stored or
				// uploaded entry.
				beanEntryFeed.content = content.replaceAll(System.getProperty("line.separator"), "<br />");

				// Any target other than the local draft needs a connection. When offline, only an
				// alert is shown, the list has already been dismissed, and the user stays on the
				// screen.
				if(!BeanEntryFeed.PUBLISHFLG_LOCAL.equals(beanEntryFeed.publishFlg)){

					if ( !AmebaUtility.isInternetConnected(EditBlogActivity.this) ) {
						showAlertDialog(R.string.login_dialog_message6);
					} else {
						// ブログ投稿
						boolean isTweet = false;
						// Tweeting happens only for the public or member-only flags and only when
						// the checkbox was on as the list opened.
						if ((BeanEntryFeed.PUBLISHFLG_PUBLIC.equals(beanEntryFeed.publishFlg) || BeanEntryFeed.PUBLISHFLG_AMEMBER.equals(beanEntryFeed.publishFlg)) && tweetCheckCondition) {
							isTweet = true;
						}

						new BlogUploadAsyncTask(
							EditBlogActivity.this,
							beanEntryFeed,
							isTweet,
							mAccount).execute(new Void[0]);

						// The screen finishes as soon as the upload task is started; the task
						// reports on its own.
						setResult(RESULT_OK);
						finish();

					}


				} else {
					// 下書き保存処理(オフライン)
					//更新結果をDBに格納する
					final FeedsDao dao = new FeedsDao(getApplicationContext());
					// The draft is written to the local database with the same id, so an entry
					// opened by EXTRA_ID is updated rather than duplicated.
					dao.insertOrUpdateFeeds(beanEntryFeed);

					setResult(RESULT_OK);
					showAlertDialogForSave(R.string.edit_dialog_message8);

				}
			}

		});

		dialogBtnYes.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				trackButtonClick("postBlogListDialog_cancel");

				mDialogList.dismiss();
			}
		});
		dialogBtnYes.setText(R.string.word_cancel);
		mDialogList.show();
	}


	/**
	 * Runs the delayed keyboard requests: INITIAL_START for the title field, THEME_EDIT_START for
	 * the theme name field.
	 */
	private class MainHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case INITIAL_START:
				inputMethodManager.showSoftInput(mEdtTitle, 0);
				break;
			case THEME_EDIT_START:
				inputMethodManager.showSoftInput(dialogEdtText, 0);
				break;
			}
		}
	}

	/**
	 * 画像代替テキストの Bitmap を生成します。
	 * @return 画像代替テキストの Bitmap
	 */
	private Bitmap createPictureAltBitmap() {

		// Increments first, so within one changeTag pass the placeholders are numbered 1, 2, 3 and
		// so on, with __count__ in the label replaced by that number.
		pictureCount++;
		// The paint is built once from the body field's size, typeface and the placeholder color,
		// and reused for every placeholder.
		if (pictureTextPaint == null) {
			pictureTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			// getTextSize is already in pixels, the unit the bitmap is drawn in.
			pictureTextPaint.setTextSize(mTxtContent.getTextSize());
			pictureTextPaint.setTypeface(mTxtContent.getTypeface());
			pictureTextPaint.setColor(getResources().getColor(R.color.picture_alt_color));
		}
		String str = getString(R.string.picture_alt_text)
							.replaceAll("__count__", String.valueOf(pictureCount));

		Paint.FontMetrics fontMetrics = pictureTextPaint.getFontMetrics();
		float w = pictureTextPaint.measureText(str);
		// ascent is negative, so with ascent -20 and bottom 5 the bitmap is 25 pixels high and the
		// baseline y is 20, which fits the glyphs from top to bottom.
		float h = fontMetrics.bottom - fontMetrics.ascent;
		float y = h - fontMetrics.bottom;

		// The width is truncated to whole pixels and the background is filled white before drawing
		// the text.
		Bitmap bitmap = Bitmap.createBitmap((int) w, (int) h, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		canvas.drawText(str, 0, y, pictureTextPaint);

		return bitmap;
	}

	private void changeTag() {
		// Spans are set directly on the EditText's editable text, so each image span replaces how
		// its tag text is drawn without changing the text itself.
		final SpannableStringBuilder sb = (SpannableStringBuilder) mTxtContent.getText();

		// 先に絵文字を変換する
		pictureCount = 0;
		Matcher matcher = AmebaSettings.EMOJI_PATTERN.matcher(mTxtContent.getText().toString());
		while (matcher.find()) {
			final int no = Integer.parseInt(matcher.group(1));
			// The captured number is 1-based, so 3 selects array element 2; every emoji is drawn
			// at 24 by 24.
			final Drawable drawable = emojiRes.getDrawable(no - 1);
			drawable.setBounds(0, 0, 24, 24);
			sb.setSpan(new ImageSpan(drawable), matcher.start(), matcher.start() + matcher.group().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		// 写真タグを変換する
		matcher = AmebaSettings.ALL_PHOTO_PATTERN.matcher(mTxtContent.getText().toString());
		while (matcher.find()) {
			final Bitmap bitmap = createPictureAltBitmap();
			sb.setSpan(new ImageSpan(bitmap), matcher.start(), matcher.start() + matcher.group().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		// 皆の絵文字を変換する
		matcher = AmebaSettings.MINNANO_EMOJI_PATTERN.matcher(mTxtContent.getText().toString());
		// A set is used so each distinct minnano emoji URL is fetched once, even when it appears
		// several times.
		final Set<String> urlSet = new HashSet<String>();
		while (matcher.find()) {
			final String url = matcher.group(1);
			urlSet.add(url);
		}

		if (!urlSet.isEmpty()) {
			// The same matcher is reused after the background fetch; reset rescans the text
			// snapshot it was built on, so span offsets come from that snapshot.
			final Matcher minnanoMatcher = matcher;
			new ProgressAsyncTask(EditBlogActivity.this, getResources().getString(R.string.minnano_emoji_loading_message)) {

				@Override
				protected Object executeBackground() throws Throwable {
					return MinnanoEmojiUtility.getBitmapArray(urlSet.toArray(new String[0]), EditBlogActivity.this);
				}

				@Override
				protected void onSuccess(Object result) {
					final Bitmap[] bitmapArray = (Bitmap[]) result;
					for (Bitmap bitmap : bitmapArray) {
						// One null bitmap is enough to show a single offline alert; spans are
						// still set afterward for every match.
						if (bitmap == null) {
							showAlertDialog(R.string.minnano_emoji_offline_dialog_message);
							break;
						}
					}
					minnanoMatcher.reset();
					while (minnanoMatcher.find()) {
						final String url = minnanoMatcher.group(1);
						final Drawable drawable = new BitmapDrawable(MinnanoEmojiUtility.getBitmap(url, EditBlogActivity.this));
						drawable.setBounds(0, 0, 24, 24);
						sb.setSpan(new ImageSpan(drawable), minnanoMatcher.start(), minnanoMatcher.start() + minnanoMatcher.group().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}

			}.execute(new Void[0]);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both result paths replace content with the returned text, show it, and re-render spans;
		// a cancelled result leaves content unchanged.
		if (requestCode == R.layout.edit_text && resultCode == RESULT_OK) {
			content = data.getStringExtra(EditTextActivity.EXTRA_CONTENT);
			mTxtContent.setText(content);
			changeTag();
		} else if (resultCode == RESULT_OK && requestCode == R.layout.preview) {
			content = data.getStringExtra(PreviewActivity.EXTRA_CONTENT);
			mTxtContent.setText(content);
			changeTag();
		}
	}



	private OnDateSetListener dateListener = new OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// The picker's month is 0-based, so 1 is added, and zero-padding keeps the fixed
			// yyyy/MM/dd positions that the date click handler slices.
			publishedDate = String.format("%04d/%02d/%02d", year, monthOfYear + 1, dayOfMonth);
			mTxtDate.setText(publishedDate);
		}
	};

	private OnTimeSetListener timeListener = new OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			// Zero-padding keeps the HH:mm shape that the time click handler reads with fixed
			// substrings.
			publishedTime = String.format("%02d:%02d", hourOfDay, minute);
			mTxtTime.setText(publishedTime);
			}
	};

}
