/*
 * Runs the blog text editor: it takes optional content and title extras, shows emoji, picture and
 * minnano emoji tags inside the text as inline images, and returns the edited text to the caller
 * as a result. Two keypad popups are built once in onCreate and opened through MainHandler. The
 * first inserts built-in emoji from resource arrays. The second pages through minnano emoji lists,
 * read from local history or fetched over HTTP in a ProgressAsyncTask. changeTag re-scans the
 * whole text after each resume, picked image and preview return. Shared fields such as
 * mMinnanoEmojiCategory, minnanoEmojiPage and minnanoEmojiList carry the keypad state between the
 * listeners, the loaders and the layout builders.
 */
package jp.torsanex.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;

import jp.torsanex.R;
import jp.torsanex.db.AccountDao;
import jp.torsanex.db.BeanAccount;
import jp.torsanex.task.ProgressAsyncTask;
import jp.torsanex.utility.AmebaSettings;
import jp.torsanex.utility.AmebaUtility;
import jp.torsanex.utility.ContentImageUtility;
import jp.torsanex.utility.MinnanoEmojiUtility;
import jp.torsanex.xml.MinnanoEmojiFeed;
import jp.torsanex.xml.MinnanoEmojiFeedParser;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.params.HttpMethodParams;

public class EditTextActivity extends AbstractTorsanexActivity {

  /**
   * Public request code for callers that start this editor for a result; it reuses the layout id
   * so it stays distinct from other layout-based codes such as R.layout.preview.
   */
  public static final int REQUEST_CODE = R.layout.edit_text;

  public static final String EXTRA_CONTENT = "content";
  public static final String EXTRA_TITLE = "title";

  /**
   * Message codes for mHandler; each one asks MainHandler to show one of the two keypad popups.
   */
  private static final int POPUP_EMOJI_FRAME = 1;
  private static final int POPUP_MINNANO_EMOJI_FRAME = 2;

  /**
   * Page size sent to the list API and used to slice the local history. The fetch path treats a
   * reply longer than this as proof that a next page exists.
   */
  private static final int MINNANO_EMOJI_SIZE_PER_PAGE = 48;
  /**
   * The next-page button turns off once this page number is reached, whatever the reply holds.
   */
  private static final int MINNANO_EMOJI_PAGE_MAX = 100;

  /**
   * Shared by the camera choice and the folder choice, so onActivityResult handles both alike
   * through the returned content Uri.
   */
  private static final int REQUEST_CAMERA = 111;

  private static final String TAG = EditTextActivity.class.getSimpleName();

  /**
   * Logged-in account, read once in onCreate; supplies the header title, the per-user list id and
   * the login cookies.
   */
  private BeanAccount             mAccount;
  private EditText                mEdtContent;
  private RelativeLayout          mBtnCamera;
  private RelativeLayout          mBtnEmoji;
  private RelativeLayout          mBtnMinnanoEmoji;
  private Button                  mBtnComplete;
  private Button                  mBtnPreview;
  private TextView                mTxtBlogMainTitle;
  /**
   * Screen size captured in onCreate; half its height sets the spacer reserved under the editor
   * while a keypad is open.
   */
  private DisplayMetrics          metrics;
  private LinearLayout            mLytImageFrame;
  /**
   * Stays null unless a non-empty title extra was given, and is forwarded as is to the preview.
   */
  private String                  title;
  /**
   * Spacer view under the editor. A keypad opening with a hardware keyboard exposed gives it half
   * the screen height, and every close path shrinks it back to 0 by 0.
   */
  private TextView                mEmojiBackground;

  private Dialog                  mDialogConfirm;
  private Dialog                  mDialogList;
  private ListView                mDialogListView;
  private CameraListAdapter       mCameraListAdapter;

  // Emoji keypad
  private ViewGroup               mEmojiPopup;
  /**
   * Built once in onCreate and reused for the life of the activity; the many isShowing checks stop
   * both popups from staying open together.
   */
  private PopupWindow             mPopupWindow;
  private ScrollView              mScrEmojiFrame;
  private ImageButton             mBtnKeyboard;
  private ImageButton             mBtnEmojiCategory1;
  private ImageButton             mBtnEmojiCategory2;
  private ImageButton             mBtnEmojiCategory3;
  private ImageButton             mBtnEmojiCategory4;
  private ImageButton             mBtnEmojiCategory5;
  private ImageButton             mBtnEmojiCategory6;
  private ImageButton             mBtnKeyboardDelete;
  
  /**
   * Selected built-in emoji category, 1 to 6; setEmojiKeypad resets any other value to 1.
   */
  private int                     mCategoryNo = 1;

  // Minnano emoji keypad
  private ViewGroup               mMinnanoEmojiPopup;
  private PopupWindow             mMinnanoEmojiPopupWindow;
  private ScrollView              mScrMinnanoEmojiFrame;
  private ImageButton             mBtnMinnanoEmojiBackPage;
  private ImageButton             mBtnMinnanoEmojiNextPage;
  private ImageButton             mBtnMinnanoEmojiKeyboard;
  private Button                  mBtnMinnanoEmojiCategoryHistory;
  private Button                  mBtnMinnanoEmojiCategoryNew;
  private Button                  mBtnMinnanoEmojiCategoryRanking;
  private Button                  mBtnMinnanoEmojiCategoryFavorite;
  private Button                  mBtnMinnanoEmojiCategorySelf;
  private ImageButton             mBtnMinnanoEmojiKeyboardDelete;
  private LinearLayout            mLytMinnanoEmojiPageArea;
  private TextView                mTxtMinnanoEmojiPage;
  private TextView                mTxtMinnanoEmojiMessage;

  /**
   * Null until the first minnano page loads. After that it holds one of "history", "latest",
   * "ranking", "favorite" or "emoji", and it only changes when a page load succeeds.
   */
  private String                  mMinnanoEmojiCategory = null;
  /**
   * One-based page currently shown; it changes only together with minnanoEmojiList.
   */
  private int                     minnanoEmojiPage = 1;
  /**
   * Entries on the page now shown. A keypad button's view id is its index in this list, so the
   * list must stay the same while those buttons exist.
   */
  private List<MinnanoEmojiFeed>  minnanoEmojiList = null;
  /**
   * Cached copy of the whole stored history. Null means it is read again on the next history
   * request; a successful network page load clears it.
   */
  private List<MinnanoEmojiFeed>  minnanoEmojiHistoryList = null;
  /**
   * Written by both loaders and read by setMinnanoEmojiCategoryAndPageButtons to enable or disable
   * the next-page button.
   */
  private boolean                 isMinnanoEmojiNextPage = false;
  /**
   * Fetched on the first favorite request and then reused for every later favorite request while
   * this activity lives.
   */
  private Cookie[]                loginCookies = null;
  
  /**
   * Refreshes the category and page buttons whenever connectivity changes; registered at the end
   * of onCreate and unregistered in onDestroy.
   */
  private BroadcastReceiver       networkBroadcastReceiver = null;

  private InputMethodManager      inputMethodManager;
  /**
   * Configuration read once in onCreate; its hardKeyboardHidden value decides whether a keypad
   * reserves space and hides the soft keyboard.
   */
  private Configuration           config;
  /**
   * Used to show the popups 50 ms after a button tap instead of inside the click handler.
   */
  private final Handler           mHandler = new MainHandler();

  /**
   * Drawables indexed by emoji number minus one; changeTag and btnEmojiListener both look up emoji
   * through this offset.
   */
  private TypedArray              emojiRes;
  /**
   * Tag strings indexed like emojiRes, so index no - 1 gives the text inserted for emoji number
   * no.
   */
  private TypedArray              emojiUrl;
  /**
   * Each category array holds emoji numbers; the numbers become button ids and are turned back
   * into indexes into emojiRes and emojiUrl.
   */
  private TypedArray              emojiCategory1;
  private TypedArray              emojiCategory2;
  private TypedArray              emojiCategory3;
  private TypedArray              emojiCategory4;
  private TypedArray              emojiCategory5;
  private TypedArray              emojiCategory6;
  /**
   * Drawables for the keypad buttons, in the same order as the matching emojiCategory array, so
   * position n in one describes position n in the other.
   */
  private TypedArray              emojiCategoryRes1;
  private TypedArray              emojiCategoryRes2;
  private TypedArray              emojiCategoryRes3;
  private TypedArray              emojiCategoryRes4;
  private TypedArray              emojiCategoryRes5;
  private TypedArray              emojiCategoryRes6;

  /**
   * Running number written into picture placeholders; changeTag resets it, so pictures are
   * renumbered 1, 2, 3 in text order on every scan.
   */
  private int                     pictureCount = 0;
  /**
   * Built on first use with the editor's text size and typeface at that moment; later changes to
   * the editor font do not reach it.
   */
  private Paint                   pictureTextPaint = null;

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDisplayName() {
    // Name reported to the tracking helpers of the base activity.
    return "editText";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The order below matters: the emoji TypedArrays must exist before createPopUpWindow, because
    // it fills the keypad right away, and both popups must exist before any listener that checks
    // isShowing can run.
    super.onCreate(savedInstanceState);

    setContentView(R.layout.edit_text);

    inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    config = getResources().getConfiguration();

    metrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(metrics);

    // The account is dereferenced without a null check, both just below for the title and later
    // for list ids and cookies.
    mAccount = new AccountDao(getApplicationContext()).getLoginUserAccount();

    // Emoji resources
    emojiRes = getResources().obtainTypedArray(R.array.emoji_rid);
    emojiUrl = getResources().obtainTypedArray(R.array.emoji_url);
    emojiCategory1 = getResources().obtainTypedArray(R.array.emoji_category1);
    emojiCategory2 = getResources().obtainTypedArray(R.array.emoji_category2);
    emojiCategory3 = getResources().obtainTypedArray(R.array.emoji_category3);
    emojiCategory4 = getResources().obtainTypedArray(R.array.emoji_category4);
    emojiCategory5 = getResources().obtainTypedArray(R.array.emoji_category5);
    emojiCategory6 = getResources().obtainTypedArray(R.array.emoji_category6);
    emojiCategoryRes1 = getResources().obtainTypedArray(R.array.emoji_rid_category1);
    emojiCategoryRes2 = getResources().obtainTypedArray(R.array.emoji_rid_category2);
    emojiCategoryRes3 = getResources().obtainTypedArray(R.array.emoji_rid_category3);
    emojiCategoryRes4 = getResources().obtainTypedArray(R.array.emoji_rid_category4);
    emojiCategoryRes5 = getResources().obtainTypedArray(R.array.emoji_rid_category5);
    emojiCategoryRes6 = getResources().obtainTypedArray(R.array.emoji_rid_category6);

    mTxtBlogMainTitle = (TextView)findViewById(R.id.txt_blog_main_title);
    mEdtContent = (EditText)findViewById(R.id.edt_content);
    mBtnCamera = (RelativeLayout)findViewById(R.id.btn_camera);
    mBtnEmoji = (RelativeLayout)findViewById(R.id.btn_emoji);
    mBtnMinnanoEmoji = (RelativeLayout)findViewById(R.id.btn_minnano_emoji);
    mBtnPreview = (Button)findViewById(R.id.btn_preview);
    mBtnComplete = (Button)findViewById(R.id.btn_input_complete);
    mEmojiBackground = (TextView) findViewById(R.id.emoji_background);

    mLytImageFrame = (LinearLayout)findViewById(R.id.image_frame);
    // Each factory also stores the popup's child views in fields, so those fields are valid only
    // after these two calls.
    mPopupWindow = createPopUpWindow();
    mMinnanoEmojiPopupWindow = createMinnanoEmojiPopUpWindow();
    
    mTxtBlogMainTitle.setText(mAccount.title);

    // Complete button
    mBtnComplete.setOnClickListener(new View.OnClickListener(){
      // Closes any open keypad, returns the current text under EXTRA_CONTENT with RESULT_OK, and
      // ends the activity.
      public void onClick(View v) {
        trackButtonClick("complete");
        // Popups are dismissed before finish so no popup window stays attached to a finishing
        // activity.
        if (mPopupWindow.isShowing()) {
          mEmojiBackground.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
          mPopupWindow.dismiss();
        }
        if (mMinnanoEmojiPopupWindow.isShowing()) {
          mEmojiBackground.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
          mMinnanoEmojiPopupWindow.dismiss();
        }
        Intent data = new Intent();
        data.putExtra(EXTRA_CONTENT, mEdtContent.getText().toString());
        setResult(RESULT_OK, data);

        finish();
      }
    });
    
    // Preview button
    mBtnPreview.setOnClickListener(new View.OnClickListener(){
      public void onClick(View v) {
        trackButtonClick("preview");
        if (mPopupWindow.isShowing()) {
          mEmojiBackground.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
          mPopupWindow.dismiss();
        }
        if (mMinnanoEmojiPopupWindow.isShowing()) {
          mEmojiBackground.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
          mMinnanoEmojiPopupWindow.dismiss();
        }
        // Preview gets a snapshot of the text; onActivityResult takes back
        // PreviewActivity.EXTRA_CONTENT and replaces the editor text with it.
        Intent intent = new Intent(EditTextActivity.this, PreviewActivity.class);
        intent.putExtra(PreviewActivity.EXTRA_TITLE, title);
        intent.putExtra(PreviewActivity.EXTRA_CONTENT, mEdtContent.getText().toString());
        startActivityForResult(intent, R.layout.preview);
      }
    });
    
    // Camera button
    mBtnCamera.setOnClickListener(new View.OnClickListener(){
      // Opens a two-item chooser between the gallery and the camera screen; the dialog, its list
      // and its adapter are built only on the first tap and reused afterwards.
      public void onClick(View v) {
        trackButtonClick("camera");
        // The soft keyboard is hidden first so it does not sit over the dialog.
        inputMethodManager.hideSoftInputFromWindow(mEdtContent.getWindowToken(), 0);

        if(mDialogList == null){
          mDialogList = new Dialog(EditTextActivity.this, R.style.Theme_CustomDialog);
          mDialogList.requestWindowFeature(Window.FEATURE_LEFT_ICON);
          mDialogList.setContentView(R.layout.custom_dialog_list);
          mDialogList.getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_dialog_menu_generic);
          mDialogList.setTitle(R.string.camera_dialog_message1);

          AmebaUtility.setTypefaceToView(getApplicationContext(), mDialogList.findViewById(R.id.base_layout));
        }
        
        // Choice list: picture folder or camera
        if(mDialogListView == null){
          mDialogListView = (ListView) mDialogList.findViewById(R.id.custom_dialog_list);
          // Clears any child views the inflated list view already holds before the adapter is
          // attached.
          mDialogListView.removeViews(0, mDialogListView.getChildCount());
          
          List<Integer> tmp = new ArrayList<Integer>();
          tmp.add(R.string.word_camera_menu1);
          tmp.add(R.string.word_camera_menu2);
          mCameraListAdapter = new CameraListAdapter(EditTextActivity.this, tmp);
          mDialogListView.setAdapter(mCameraListAdapter);

          // The list order fixes the meaning of each position: 0 is word_camera_menu1 (folder
          // pick) and 1 is word_camera_menu2 (camera screen). Changing the order in tmp means
          // changing these branches too.
          mDialogListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
              if (mPopupWindow.isShowing()) {
                mEmojiBackground.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
                mPopupWindow.dismiss();
              }
              if (mMinnanoEmojiPopupWindow.isShowing()) {
                mEmojiBackground.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
                mMinnanoEmojiPopupWindow.dismiss();
              }
              if (position == 1) {
                trackButtonClick("cameraList_camera");
                mDialogList.dismiss();
                Intent intent = new Intent(EditTextActivity.this, PreviewCameraActivity.class);
                startActivityForResult(intent, REQUEST_CAMERA);
              } else if (position == 0) {
                trackButtonClick("cameraList_folder");
                mDialogList.dismiss();
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent, REQUEST_CAMERA);
              }
            }
          });
        }

        // The cancel button gets a new listener on every tap; its label is set to word_cancel even
        // though the view id reads ok.
        Button dialogBtnYes = (Button) mDialogList.findViewById(R.id.custom_dialog_btn_ok);
        dialogBtnYes.setText(R.string.word_cancel);
        dialogBtnYes.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            trackButtonClick("cameraList_cancel");
            mDialogList.dismiss();
          }
        });
        mDialogList.show();
      }
    });
    
    // Emoji button
    mBtnEmoji.setOnClickListener(new View.OnClickListener(){
      // Toggles the built-in emoji keypad. Tapping it while this popup is open closes it. Tapping
      // it while the minnano keypad is open closes that one and then opens this one through the
      // delayed message.
      public void onClick(View v) {
        trackButtonClick("emoji");
        if (mPopupWindow.isShowing()) {
          inputMethodManager.showSoftInput(mEdtContent, 0);
          mEmojiBackground.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
          mPopupWindow.dismiss();
        } else {
          if (mMinnanoEmojiPopupWindow.isShowing()) {
            inputMethodManager.showSoftInput(mEdtContent, 0);
            mEmojiBackground.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
            mMinnanoEmojiPopupWindow.dismiss();
          } else {
            inputMethodManager.showSoftInput(mEdtContent, 0);
            // HARDKEYBOARDHIDDEN_NO means a hardware keyboard is exposed. In that case the spacer
            // takes half the screen minus 5 px, so with 800 px it is 395 px, and the soft keyboard
            // is hidden again.
            if (config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
              // Reserve space below the editor for the keypad and hide the soft keyboard
              mEmojiBackground.setLayoutParams(new LinearLayout.LayoutParams(0, metrics.heightPixels / 2 - 5));
              inputMethodManager.hideSoftInputFromWindow(mEdtContent.getWindowToken(), 0);
            }
          }
          // Show the popup after a short delay
          mHandler.sendEmptyMessageDelayed(POPUP_EMOJI_FRAME, 50);
        }
      }
    });
 
    // Minnano emoji button
    mBtnMinnanoEmoji.setOnClickListener(new View.OnClickListener(){
      // Same toggle logic as the emoji button, but for the minnano popup; opening it goes through
      // MainHandler, which also loads history page 1 when needed.
      public void onClick(View v) {
        trackButtonClick("minnanoEmoji");
        if (mMinnanoEmojiPopupWindow.isShowing()) {
          inputMethodManager.showSoftInput(mEdtContent, 0);
          mEmojiBackground.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
          mMinnanoEmojiPopupWindow.dismiss();
        } else {
          if (mPopupWindow.isShowing()) {
            inputMethodManager.showSoftInput(mEdtContent, 0);
            mEmojiBackground.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
            mPopupWindow.dismiss();
          } else {
            inputMethodManager.showSoftInput(mEdtContent, 0);
            if (config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
              // Reserve space below the editor for the keypad and hide the soft keyboard
              mEmojiBackground.setLayoutParams(new LinearLayout.LayoutParams(0, metrics.heightPixels / 2 - 5));
              inputMethodManager.hideSoftInputFromWindow(mEdtContent.getWindowToken(), 0);
            }
          }
          // Show the popup after a short delay
          mHandler.sendEmptyMessageDelayed(POPUP_MINNANO_EMOJI_FRAME, 50);
        }
      }
    });
    
    // Without given content, start with blank lines and the footer text
    if (TextUtils.isEmpty(getIntent().getStringExtra(EXTRA_CONTENT))) {
      // Four platform line separators put the footer text well below the empty lines where the
      // user starts typing.
      mEdtContent.setText(new StringBuilder()
          .append(System.getProperty("line.separator"))
          .append(System.getProperty("line.separator"))
          .append(System.getProperty("line.separator"))
          .append(System.getProperty("line.separator"))
          .append(getString(R.string.word_post_from_android))
          .toString());
    } else {
      // Given content is set as plain text; onResume then calls changeTag to turn its tags into
      // images.
      mEdtContent.setText(getIntent().getStringExtra(EXTRA_CONTENT));
    } 

    // An empty title extra is treated like a missing one, which leaves title null.
    if (!TextUtils.isEmpty(getIntent().getStringExtra(EXTRA_TITLE))) { 
      title = getIntent().getStringExtra(EXTRA_TITLE);
    }

    // Any connectivity change re-evaluates which minnano categories and page buttons look enabled,
    // without reloading the current page.
    networkBroadcastReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(final Context context, final Intent intent) {
        setMinnanoEmojiCategoryAndPageButtons();
      }
    };
    registerReceiver(networkBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onResume(){
    super.onResume();
    // Runs on every resume, including the first one after onCreate, so tags in newly set text
    // always become image spans.
    changeTag();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();

    // Pairs with the registerReceiver call at the end of onCreate.
    if (networkBroadcastReceiver != null) {
      unregisterReceiver(networkBroadcastReceiver);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean onKeyDown(final int keyCode, final KeyEvent event) {

    // Back closes the open keypad if there is one, otherwise it asks for confirmation. Every other
    // key goes to the superclass.
    boolean returnValue = false;

    // The popups are checked one at a time, so a single Back press closes at most one popup.
    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK){
      if(mPopupWindow.isShowing()) {
        inputMethodManager.hideSoftInputFromWindow(mEdtContent.getWindowToken(), 0);
        mEmojiBackground.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
        mPopupWindow.dismiss();
      } else if (mMinnanoEmojiPopupWindow.isShowing()) {
        inputMethodManager.hideSoftInputFromWindow(mEdtContent.getWindowToken(), 0);
        mEmojiBackground.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
        mMinnanoEmojiPopupWindow.dismiss();
      } else {
        showConfirmFinishDialog();
      }
    } else {
      returnValue = super.onKeyDown(keyCode, event);
    }

    return returnValue;
  }

  /**
   * Builds the leave-without-saving confirmation once and then reuses it; the button listeners are
   * assigned again on each call.
   */
  private void showConfirmFinishDialog(){
    if(mDialogConfirm == null) {
      mDialogConfirm = AmebaUtility.createCustomConfirmDialog(this);
    }

    mDialogConfirm.setCancelable(true);

    final TextView dialogTxtMessage = (TextView) mDialogConfirm.findViewById(R.id.custom_dialog_text);
    final Button dialogBtnYes = (Button) mDialogConfirm.findViewById(R.id.custom_dialog_btn_yes);
    final Button dialogBtnNo = (Button) mDialogConfirm.findViewById(R.id.custom_dialog_btn_no);

    dialogTxtMessage.setText(R.string.edit_text_dialog_message1);

    // Yes finishes without calling setResult, so the caller gets the platform's default
    // RESULT_CANCELED and the edited text is dropped.
    dialogBtnYes.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        trackButtonClick("finishDialog_Yes");
        mDialogConfirm.dismiss();
        if (mPopupWindow.isShowing()) {
          mEmojiBackground.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
          mPopupWindow.dismiss();
        }
        if (mMinnanoEmojiPopupWindow.isShowing()) {
          mEmojiBackground.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
          mMinnanoEmojiPopupWindow.dismiss();
        }
        EditTextActivity.this.finish();
      }
    });

    dialogBtnNo.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        trackButtonClick("finishDialog_No");
        mDialogConfirm.dismiss();
      }
    });

    mDialogConfirm.show();
  }

  /**
   * Renders the numbered alt text shown in place of a picture tag.
   */
  private Bitmap createPictureAltBitmap() {
    // Incremented before the text is formatted, so the first placeholder after a reset shows 1.
    pictureCount++;
    if (pictureTextPaint == null) {
      pictureTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      pictureTextPaint.setTextSize(mEdtContent.getTextSize());
      pictureTextPaint.setTypeface(mEdtContent.getTypeface());
      pictureTextPaint.setColor(getResources().getColor(R.color.picture_alt_color));
    }
    // Replaces every "__count__" in the picture_alt_text resource with the current number.
    final String str = getString(R.string.picture_alt_text).replaceAll("__count__", String.valueOf(pictureCount));
    final Paint.FontMetrics fontMetrics = pictureTextPaint.getFontMetrics();
    final float textWidth = pictureTextPaint.measureText(str);
    // The ascent is negative, so this height covers the text from its top to the lowest descender.
    // With an ascent of -20 and a bottom of 5, the bitmap is 25 px tall.
    final float textHeight = fontMetrics.bottom - fontMetrics.ascent;
    // The baseline lies at minus ascent from the top; with the numbers above, textY is 25 - 5 =
    // 20.
    final float textY = textHeight - fontMetrics.bottom;
    // Width and height are cut down to whole pixels, and the bitmap is filled white before the
    // text is drawn.
    final Bitmap bitmap = Bitmap.createBitmap((int)textWidth, (int)textHeight, Bitmap.Config.RGB_565);
    final Canvas canvas = new Canvas(bitmap);
    canvas.drawColor(Color.WHITE);
    canvas.drawText(str, 0, textY, pictureTextPaint);
    return bitmap;
  }

  
  /**
   * Shows emoji, picture and minnano emoji tags in the editor as images.
   */
  private void changeTag() {

    // The spans are set directly on the editor's text, which is cast to SpannableStringBuilder;
    // the matchers scan a String snapshot of the same text, so their offsets match the span
    // positions.
    final SpannableStringBuilder spannable = (SpannableStringBuilder)mEdtContent.getText();
    final Matcher matcher;

    // Emoji tags
    pictureCount = 0;
    // Group 1 of the emoji tag pattern must be a decimal emoji number; a non-numeric or
    // out-of-range value throws, and this method does not catch it.
    Matcher emojiMatcher = AmebaSettings.EMOJI_PATTERN.matcher(mEdtContent.getText().toString());
    while (emojiMatcher.find()) {
      int no = Integer.parseInt(emojiMatcher.group(1));
      Drawable drawable = emojiRes.getDrawable(no - 1);
      // Inline images are fixed at 24 by 24 pixels, the same size btnEmojiListener and
      // setMinnanoKeypad use.
      drawable.setBounds(0, 0, 24, 24);
      ImageSpan image = new ImageSpan(drawable);
      spannable.setSpan(image, emojiMatcher.start(), emojiMatcher.start() + emojiMatcher.group().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    // Picture tags
    Matcher photoMatcher = AmebaSettings.ALL_PHOTO_PATTERN.matcher(mEdtContent.getText().toString());
    while (photoMatcher.find()) {
      // Each match gets a freshly drawn bitmap with the next number, so two picture tags show as
      // separate numbered placeholders.
      final Bitmap bitmap = createPictureAltBitmap();
      ImageSpan image = new ImageSpan(bitmap);
      spannable.setSpan(image, photoMatcher.start(), photoMatcher.start() + photoMatcher.group().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    // Minnano emoji tags
    matcher = AmebaSettings.MINNANO_EMOJI_PATTERN.matcher(mEdtContent.getText().toString());

    // A set keeps each distinct URL only once for the batch load, however many times it appears in
    // the text.
    final Set<String> urlSet = new HashSet<String>();
    while(matcher.find()){
      urlSet.add(matcher.group(1));
    }
    if (!urlSet.isEmpty()) {
      // Load all images in one go before setting the spans
      MinnanoEmojiUtility.getBitmapArray(urlSet.toArray(new String[0]), this);
      // The matcher is reset so the same text is scanned again, this time to place one span per
      // occurrence, repeats included.
      matcher.reset();
      while(matcher.find()){
        String url = matcher.group(1);
        // The image for each URL comes from MinnanoEmojiUtility.getBitmap after the batch call
        // above.
        final Drawable drawable = new BitmapDrawable(MinnanoEmojiUtility.getBitmap(url, this));
        drawable.setBounds(0, 0, 24, 24);
        final ImageSpan image = new ImageSpan(drawable);
        spannable.setSpan(
            image,
            matcher.start(),
            matcher.start() + matcher.group().length(),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );
      }
    }
  }

  /**
   * Fills the emoji keypad with the emoji of the current category.
   */
  private void setEmojiKeypad() {

    // Old button rows are cleaned up and removed before the grid is rebuilt, so switching category
    // never stacks grids.
    LinearLayout lytEmojiVertical = (LinearLayout) mEmojiPopup.findViewById(R.id.emoji_layout);
    AmebaUtility.cleanupView(lytEmojiVertical);
    lytEmojiVertical.removeAllViews();

    TypedArray nowCategory;
    TypedArray nowCategoryRes;
    // The switch maps the category number to its pair of parallel arrays. An unknown number falls
    // back to category 1 and rewrites mCategoryNo.
    switch (mCategoryNo) {
    case 1:
      nowCategory = emojiCategory1;
      nowCategoryRes = emojiCategoryRes1;
      break;
    case 2:
      nowCategory = emojiCategory2;
      nowCategoryRes = emojiCategoryRes2;
      break;
    case 3:
      nowCategory = emojiCategory3;
      nowCategoryRes = emojiCategoryRes3;
      break;
    case 4:
      nowCategory = emojiCategory4;
      nowCategoryRes = emojiCategoryRes4;
      break;
    case 5:
      nowCategory = emojiCategory5;
      nowCategoryRes = emojiCategoryRes5;
      break;
    case 6:
      nowCategory = emojiCategory6;
      nowCategoryRes = emojiCategoryRes6;
      break;
    default:
      nowCategory = emojiCategory1;
      nowCategoryRes = emojiCategoryRes1;
      mCategoryNo = 1;
    }

    // Rows of 7 buttons, padded with empty cells
    LinearLayout lytTmp;
    ImageView imgVTmp;
    ImageButton imgBTmp;
    LinearLayout.LayoutParams lParam;
    // Ceiling division for rows of 7: 20 emoji give 20 / 7 = 2 rows plus one for the remainder 6,
    // so 3 rows.
    int loopCount = nowCategory.length() / 7;
    if ((nowCategory.length() % 7) > 0) {
      loopCount++;
    }

    for(int i = 0; i < loopCount; i++){
      lytTmp = new LinearLayout(this);
      lytTmp.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
      lytTmp.setOrientation(LinearLayout.HORIZONTAL);
      for(int j = 0; j < 7; j++){
        // Flat index into the category arrays. In the 20-emoji example, the last row covers
        // indexes 14 to 20; index 20 is past the end and becomes an empty cell.
        int no = ((i * 7) + j);
        if (no < nowCategory.length()) {
          imgBTmp = new ImageButton(this);
          // The button id is the emoji number stored in the category array, not the position, and
          // btnEmojiListener subtracts one from it.
          imgBTmp.setId(nowCategory.getInt(no, 0));
          imgBTmp.setImageDrawable(nowCategoryRes.getDrawable(no));
          imgBTmp.setBackgroundResource(R.drawable.btn_color_selector3);
          imgBTmp.setOnClickListener(btnEmojiListener);
          lParam = new LinearLayout.LayoutParams(50, 50, 1f);
          lParam.setMargins(1, 1, 1, 1);
          imgBTmp.setLayoutParams(lParam);
          lytTmp.addView(imgBTmp);
        } else {
          // Empty cells use the same 50 by 50 weighted layout as the buttons, so the last row
          // lines up with the full rows.
          imgVTmp = new ImageView(this);
          lParam = new LinearLayout.LayoutParams(50, 50, 1f);
          lParam.setMargins(1, 1, 1, 1);
          imgVTmp.setLayoutParams(lParam);
          lytTmp.addView(imgVTmp);
        }
      }
      lytEmojiVertical.addView(lytTmp);
    }

    // Brings the rebuilt grid back to the top.
    mScrEmojiFrame.scrollTo(0, -300);
  }

  /**
   * Fills the minnano emoji keypad with the current page.
   */
  private void setMinnanoKeypad() {
    // Needs minnanoEmojiList to be non-null; both page loaders set it before calling this method.
    LinearLayout lytEmojiVertical = (LinearLayout) mMinnanoEmojiPopup.findViewById(R.id.minnano_emoji_layout);
    AmebaUtility.cleanupView(lytEmojiVertical);
    lytEmojiVertical.removeAllViews();

    // Its size drives both the empty-state message and the number of rows built below.
    int beanSize = minnanoEmojiList.size();

    // With nothing to show, show a message instead of the page controls
    if(beanSize == 0){
      if ("history".equals(mMinnanoEmojiCategory)) {
        mTxtMinnanoEmojiMessage.setText(R.string.minnano_emoji_history_not_found_message);
      } else if ("favorite".equals(mMinnanoEmojiCategory)) {
        mTxtMinnanoEmojiMessage.setText(R.string.minnano_emoji_favorite_not_found_message);
      } else if ("emoji".equals(mMinnanoEmojiCategory)) {
        mTxtMinnanoEmojiMessage.setText(R.string.minnano_emoji_self_not_found_message);
      } else {
        mTxtMinnanoEmojiMessage.setText(R.string.minnano_emoji_load_failure_message);
      }
      mBtnMinnanoEmojiBackPage.setVisibility(View.GONE);
      mBtnMinnanoEmojiNextPage.setVisibility(View.GONE);
      mLytMinnanoEmojiPageArea.setVisibility(View.GONE);
    } else {
      // A non-empty page clears any old message and shows the paging controls again.
      mTxtMinnanoEmojiMessage.setText("");
      mBtnMinnanoEmojiBackPage.setVisibility(View.VISIBLE);
      mBtnMinnanoEmojiNextPage.setVisibility(View.VISIBLE);
      mLytMinnanoEmojiPageArea.setVisibility(View.VISIBLE);
    }

    // Rows of 6 buttons, padded with empty cells
    LinearLayout lytTmp;
    ImageView imgVTmp;
    ImageButton imgBTmp;
    LinearLayout.LayoutParams lParam;
    // Ceiling division for rows of 6: a full page of 48 gives exactly 8 rows, and 13 entries give
    // 2 rows plus one for the remainder 1.
    int loopCount = beanSize / 6;
    if ((beanSize % 6) > 0) {
      loopCount++;
    }

    for(int i = 0; i < loopCount; i++){
      lytTmp = new LinearLayout(this);
      lytTmp.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
      lytTmp.setOrientation(LinearLayout.HORIZONTAL);
      for(int j = 0; j < 6; j++){
        int no = ((i * 6) + j);
        if (no < beanSize) {
          // Each image is read through MinnanoEmojiUtility and scaled to 24 by 24, so the drawable
          // the listener later copies into the text already has the inline size.
          Bitmap bitmap = MinnanoEmojiUtility.getBitmap(minnanoEmojiList.get(no).getUrl(), this);
          Bitmap minImage = Bitmap.createScaledBitmap(bitmap, 24, 24, true);

          imgBTmp = new ImageButton(this);
          // The id is the list index, which btnMinnanoEmojiListener uses to find the entry again.
          imgBTmp.setId(no);
          imgBTmp.setImageBitmap(minImage);
          imgBTmp.setBackgroundResource(R.drawable.btn_color_selector3);
          imgBTmp.setOnClickListener(btnMinnanoEmojiListener);
          lParam = new LinearLayout.LayoutParams(50, 50, 1f);
          lParam.setMargins(1, 1, 1, 1);
          imgBTmp.setLayoutParams(lParam);
          lytTmp.addView(imgBTmp);
        } else {
          imgVTmp = new ImageView(this);
          lParam = new LinearLayout.LayoutParams(50, 50, 1f);
          lParam.setMargins(1, 1, 1, 1);
          imgVTmp.setLayoutParams(lParam);
          lytTmp.addView(imgVTmp);
        }
      }
      lytEmojiVertical.addView(lytTmp);
    }

    // Brings the new page back to the top.
    mScrMinnanoEmojiFrame.scrollTo(0, -300);
  }

  /**
   * Updates the category and page buttons for the current category, page and network state.
   */
  private void setMinnanoEmojiCategoryAndPageButtons() {
    // Resets the history button's background first so an old highlight is cleared before the
    // selected button is chosen.
    mBtnMinnanoEmojiCategoryHistory.setBackgroundResource(R.drawable.btn_minnano_emoji_color_selector);

    // Without a connection, the four network categories get the disabled look; history does not
    // need the network and always keeps the normal look.
    final boolean isInternetConnected = AmebaUtility.isInternetConnected(this);
    if (!isInternetConnected) {
      mBtnMinnanoEmojiCategoryNew.setBackgroundResource(R.drawable.btn_minnano_emoji_color_selector_disable);
      mBtnMinnanoEmojiCategoryRanking.setBackgroundResource(R.drawable.btn_minnano_emoji_color_selector_disable);
      mBtnMinnanoEmojiCategoryFavorite.setBackgroundResource(R.drawable.btn_minnano_emoji_color_selector_disable);
      mBtnMinnanoEmojiCategorySelf.setBackgroundResource(R.drawable.btn_minnano_emoji_color_selector_disable);
    } else {
      mBtnMinnanoEmojiCategoryNew.setBackgroundResource(R.drawable.btn_minnano_emoji_color_selector);
      mBtnMinnanoEmojiCategoryRanking.setBackgroundResource(R.drawable.btn_minnano_emoji_color_selector);
      mBtnMinnanoEmojiCategoryFavorite.setBackgroundResource(R.drawable.btn_minnano_emoji_color_selector);
      mBtnMinnanoEmojiCategorySelf.setBackgroundResource(R.drawable.btn_minnano_emoji_color_selector);
    }

    // Highlight the selected category
    View categoryButton = null;
    // Category strings decide the highlight. Offline, only history can be highlighted. Online, a
    // null or unknown category highlights history, which matches the default the category listener
    // uses.
    if ("history".equals(mMinnanoEmojiCategory)) {
      categoryButton = mBtnMinnanoEmojiCategoryHistory;
    } else if (isInternetConnected) {
      if ("latest".equals(mMinnanoEmojiCategory)) {
        categoryButton = mBtnMinnanoEmojiCategoryNew;
      } else if ("ranking".equals(mMinnanoEmojiCategory)) {
        categoryButton = mBtnMinnanoEmojiCategoryRanking;
      } else if ("favorite".equals(mMinnanoEmojiCategory)) {
        categoryButton = mBtnMinnanoEmojiCategoryFavorite;
      } else if ("emoji".equals(mMinnanoEmojiCategory)) {
        categoryButton = mBtnMinnanoEmojiCategorySelf;
      } else {
        categoryButton = mBtnMinnanoEmojiCategoryHistory;
      }
    }
    if (categoryButton != null) {
      categoryButton.setBackgroundResource(R.color.btn_minnano_emoji_selected);
    }

    // Page buttons
    if (!"history".equals(mMinnanoEmojiCategory) && !AmebaUtility.isInternetConnected(this)) {
      mBtnMinnanoEmojiBackPage.setClickable(true);
      mBtnMinnanoEmojiNextPage.setClickable(true);
      mBtnMinnanoEmojiBackPage.setImageResource(R.drawable.ic_minnano_emoji_back_page_disable);
      mBtnMinnanoEmojiNextPage.setImageResource(R.drawable.ic_minnano_emoji_next_page_disable);
      mBtnMinnanoEmojiBackPage.setBackgroundResource(R.color.btn_minnano_emoji);
      mBtnMinnanoEmojiNextPage.setBackgroundResource(R.color.btn_minnano_emoji);
    } else {
      // History, or any category while online, uses the real page state: back is live only above
      // page 1, and next only when the last load found a further page.
      mBtnMinnanoEmojiBackPage.setBackgroundResource(R.drawable.btn_minnano_emoji_color_selector);
      mBtnMinnanoEmojiNextPage.setBackgroundResource(R.drawable.btn_minnano_emoji_color_selector);
      // Page 1 (or lower) disables back, which matches the guard in
      // btnMinnanoEmojiBackPageListener.
      if (minnanoEmojiPage <= 1) {
        mBtnMinnanoEmojiBackPage.setClickable(false);
        mBtnMinnanoEmojiBackPage.setImageResource(R.drawable.ic_minnano_emoji_back_page_disable);
      } else {
        mBtnMinnanoEmojiBackPage.setClickable(true);
        mBtnMinnanoEmojiBackPage.setImageResource(R.drawable.btn_minnano_emoji_back_page);
      }
      // The next button's state comes only from the last load, so it can be out of date after a
      // connectivity change until a page loads again.
      if (!isMinnanoEmojiNextPage) {
        mBtnMinnanoEmojiNextPage.setClickable(false);
        mBtnMinnanoEmojiNextPage.setImageResource(R.drawable.ic_minnano_emoji_next_page_disable);
      } else {
        mBtnMinnanoEmojiNextPage.setClickable(true);
        mBtnMinnanoEmojiNextPage.setImageResource(R.drawable.btn_minnano_emoji_next_page);
      }
    }
  }

  /**
   * Sends a delete key event to the editor.
   */
  private View.OnClickListener btnKeyDeleteListener = new View.OnClickListener() {
    public void onClick(View v) {
      trackButtonClick("keyDelete");
      // Only a key-down event is sent; it goes to the focused view, which is expected to be the
      // editor, and removes one character or the current selection.
      KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
      dispatchKeyEvent(event);
    }
  };

  /**
   * Closes the open keypad popup and shows the soft keyboard.
   */
  private View.OnClickListener btnKeyBoardListener = new View.OnClickListener() {
    // Shared by the keyboard buttons of both popups; whichever popup is open is closed and the
    // soft keyboard is requested for the editor.
    public void onClick(View v) {
      trackButtonClick("keyBoard");

      if (mPopupWindow.isShowing()){
        inputMethodManager.showSoftInput(mEdtContent,0);
        mEmojiBackground.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
        mPopupWindow.dismiss();
      } else if (mMinnanoEmojiPopupWindow.isShowing()) {
        inputMethodManager.showSoftInput(mEdtContent,0);
        mEmojiBackground.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
        mMinnanoEmojiPopupWindow.dismiss();
      }
    };
  };

  /**
   * Inserts the tapped emoji's tag at the cursor and shows it as an image.
   */
  private View.OnClickListener btnEmojiListener = new View.OnClickListener() {
    public void onClick(View v) {
      try {
        trackButtonClick("emojiImage_category_" + mCategoryNo);
        // The id is the emoji number set in setEmojiKeypad, so the tag and drawable lookups both
        // subtract one from it.
        int no = v.getId();
        String img = emojiUrl.getString(no - 1);
        int start = mEdtContent.getSelectionStart();
        int end = mEdtContent.getSelectionEnd();
        SpannableStringBuilder spannable = (SpannableStringBuilder)mEdtContent.getText();
        // Replaces the selection, or inserts at the cursor when start equals end, and then spans
        // exactly the inserted tag.
        spannable.replace(start, end, img, 0, img.length());
        // Any failure in the lookup or the edit is caught below and only logged, so a bad tap
        // changes nothing visible.
        Drawable drawable = emojiRes.getDrawable(no - 1);
        drawable.setBounds(0, 0, 24, 24);
        spannable.setSpan(new ImageSpan(drawable), start, start + img.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      } catch (Exception e) {
        Log.d(TAG, "failure emoji keypad", e);
      }
    }
  };

  /**
   * Inserts the tapped minnano emoji's tag at the cursor, shows it as an image
   * and records it in the history.
   */
  private View.OnClickListener btnMinnanoEmojiListener = new View.OnClickListener() {
    // Works only on the page now shown, because the button id is an index into minnanoEmojiList.
    public void onClick(View v) {
      try {
        trackButtonClick("minnanoEmojiImage_category_" + mMinnanoEmojiCategory);
        ImageButton imageButton = (ImageButton) v;
        int id = v.getId();
        // Guards against an id past the end of the current list; such a tap does nothing.
        if (id < minnanoEmojiList.size()) {
          MinnanoEmojiFeed dto = minnanoEmojiList.get(id);
          // The pick is stored in the history before insertion; the cached minnanoEmojiHistoryList
          // is not updated here.
          MinnanoEmojiUtility.registHistory(dto, EditTextActivity.this);
          String imageTag = dto.createImageTagString();
          int start = mEdtContent.getSelectionStart();
          int end = mEdtContent.getSelectionEnd();
          SpannableStringBuilder spannable = (SpannableStringBuilder)mEdtContent.getText();
          spannable.replace(start, end, imageTag, 0, imageTag.length());
          // Reuses the button's own 24 by 24 drawable as the inline image instead of loading it
          // again.
          spannable.setSpan(new ImageSpan(imageButton.getDrawable()), start, start + imageTag.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
      } catch (Exception e) {
        Log.d(TAG, "failure minnano emoji keypad", e);
      }
    }
  };

  /**
   * Selects an emoji category and refills the keypad.
   */
  private View.OnClickListener btnCategoryListener = new View.OnClickListener() {
    // All six category buttons are reset to the normal background, and then only the tapped one is
    // highlighted and recorded.
    public void onClick(View v) {
      mBtnEmojiCategory1.setBackgroundResource(R.drawable.btn_color_selector1);
      mBtnEmojiCategory2.setBackgroundResource(R.drawable.btn_color_selector1);
      mBtnEmojiCategory3.setBackgroundResource(R.drawable.btn_color_selector1);
      mBtnEmojiCategory4.setBackgroundResource(R.drawable.btn_color_selector1);
      mBtnEmojiCategory5.setBackgroundResource(R.drawable.btn_color_selector1);
      mBtnEmojiCategory6.setBackgroundResource(R.drawable.btn_color_selector1);

      if(v == mBtnEmojiCategory1) {
        mCategoryNo = 1;
        mBtnEmojiCategory1.setBackgroundResource(R.color.btn_selected);
      } else if(v == mBtnEmojiCategory2) {
        mCategoryNo = 2;
        mBtnEmojiCategory2.setBackgroundResource(R.color.btn_selected);
      } else if(v == mBtnEmojiCategory3) {
        mCategoryNo = 3;
        mBtnEmojiCategory3.setBackgroundResource(R.color.btn_selected);
      } else if(v == mBtnEmojiCategory4) {
        mCategoryNo = 4;
        mBtnEmojiCategory4.setBackgroundResource(R.color.btn_selected);
      } else if(v == mBtnEmojiCategory5) {
        mCategoryNo = 5;
        mBtnEmojiCategory5.setBackgroundResource(R.color.btn_selected);
      } else if(v == mBtnEmojiCategory6) {
        mCategoryNo = 6;
        mBtnEmojiCategory6.setBackgroundResource(R.color.btn_selected);
      }
      // Tracking uses the updated number; a view that matches none of the six keeps the previous
      // category, and the grid is rebuilt anyway.
      trackButtonClick("emojiCategory_" + mCategoryNo);
      setEmojiKeypad();
    }
  };

  /**
   * Selects a minnano emoji category and shows its first page.
   */
  private View.OnClickListener btnMinnanoEmojiCategoryListener = new View.OnClickListener() {
    public void onClick(final View v) {

      // Defaults to history, so a view that matches none of the buttons opens the history.
      String category = "history";

      if (v == mBtnMinnanoEmojiCategoryHistory) {
        category = "history";
      } else if (v == mBtnMinnanoEmojiCategoryNew) {
        category = "latest";
      } else if (v == mBtnMinnanoEmojiCategoryRanking) {
        category = "ranking";
      } else if (v == mBtnMinnanoEmojiCategoryFavorite) {
        category = "favorite";
      } else if (v == mBtnMinnanoEmojiCategorySelf) {
        category = "emoji";
      }
      trackButtonClick("minnanoEmojiCategory_" + category);
      
      // A category change always starts at page 1; state is committed only if that load succeeds.
      changeMinnanoEmojiPage(1, category);
    }
  };
  
  /**
   * Shows the previous minnano emoji page.
   */
  private View.OnClickListener btnMinnanoEmojiBackPageListener = new View.OnClickListener() {
    public void onClick(final View v) {
      // Does nothing on page 1, as a second guard next to the button's clickable state.
      if (minnanoEmojiPage > 1) {
        trackButtonClick("minnanoEmojiBackPage");
        changeMinnanoEmojiPage(minnanoEmojiPage - 1, mMinnanoEmojiCategory);
      }
    }
  };

  /**
   * Shows the next minnano emoji page.
   */
  private View.OnClickListener btnMinnanoEmojiNextPageListener = new View.OnClickListener() {
    public void onClick(final View v) {
      trackButtonClick("minnanoEmojiNextPage");
      // Relies on the button being made non-clickable when no next page exists; the page number
      // itself is not checked here.
      changeMinnanoEmojiPage(minnanoEmojiPage + 1, mMinnanoEmojiCategory);
    }
  };

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    // A cancelled or empty result returns at once and leaves the text as it was.
    if (data == null || resultCode != RESULT_OK) {
      return;
    }
    if (requestCode == REQUEST_CAMERA) {
      Uri uri = data.getData();
      // Stops quietly when the pick gave no Uri or the content cannot be read.
      if (uri == null || !ContentImageUtility.isAvailableContents(getContentResolver(), uri)) {
        return;
      }
      try {
        // The Uri is replaced by the one returned after orientation normalization, and the img tag
        // is built from that returned Uri.
        uri = ContentImageUtility.normalizeOrientaionContentsProvider(getContentResolver(), uri);
        final String imgTag = ContentImageUtility.createImgTagFromContentsProvider(getContentResolver(), uri);
        int start = mEdtContent.getSelectionStart();
        int end = mEdtContent.getSelectionEnd();
        SpannableStringBuilder spannable = (SpannableStringBuilder)mEdtContent.getText();
        // The tag replaces the selection, and a full changeTag scan renders it and renumbers every
        // picture placeholder.
        spannable.replace(start, end, imgTag, 0, imgTag.length());
        changeTag();
      } catch (Exception e) {
        Log.d(TAG, "isExistsContents() failure...",  e);
      }
    } else if (requestCode == R.layout.preview) {
      // The preview's returned text replaces the whole editor text, so all spans are rebuilt
      // afterwards.
      mEdtContent.setText(data.getStringExtra(PreviewActivity.EXTRA_CONTENT));
      changeTag();
    }
  }
  
  /**
   * Creates the emoji keypad popup.
   */
  private PopupWindow createPopUpWindow() {

    // The popup is sized to fill its parent both ways; showAsDropDown later places it below
    // mLytImageFrame.
    int width  = ViewGroup.LayoutParams.FILL_PARENT;
    int height = ViewGroup.LayoutParams.FILL_PARENT;

    // The inflated emoji layout is kept in mEmojiPopup so setEmojiKeypad can find the grid
    // container later.
    mEmojiPopup = (LinearLayout)getLayoutInflater().inflate(R.layout.emoji, null);
    PopupWindow popupWindow = new PopupWindow(this);

    // An anim resource id is passed as the popup's animation style.
    popupWindow.setAnimationStyle(R.anim.activity_open_enter1);
    popupWindow.setWindowLayoutMode(width, height);
    popupWindow.setContentView(mEmojiPopup);

    // mScrEmojiFrame must be assigned before setEmojiKeypad runs below, because that method
    // scrolls it.
    mScrEmojiFrame = (ScrollView)mEmojiPopup.findViewById(R.id.scr_emoji);
    mBtnKeyboard = (ImageButton)mEmojiPopup.findViewById(R.id.btn_keyboard);
    mBtnEmojiCategory1 = (ImageButton)mEmojiPopup.findViewById(R.id.btn_emoji_category1);
    mBtnEmojiCategory2 = (ImageButton)mEmojiPopup.findViewById(R.id.btn_emoji_category2);
    mBtnEmojiCategory3 = (ImageButton)mEmojiPopup.findViewById(R.id.btn_emoji_category3);
    mBtnEmojiCategory4 = (ImageButton)mEmojiPopup.findViewById(R.id.btn_emoji_category4);
    mBtnEmojiCategory5 = (ImageButton)mEmojiPopup.findViewById(R.id.btn_emoji_category5);
    mBtnEmojiCategory6 = (ImageButton)mEmojiPopup.findViewById(R.id.btn_emoji_category6);
    mBtnKeyboardDelete = (ImageButton)mEmojiPopup.findViewById(R.id.btn_keyboard_delete);

    mBtnKeyboard.setOnClickListener(btnKeyBoardListener);
    mBtnKeyboardDelete.setOnClickListener(btnKeyDeleteListener);
    mBtnEmojiCategory1.setOnClickListener(btnCategoryListener);
    mBtnEmojiCategory2.setOnClickListener(btnCategoryListener);
    mBtnEmojiCategory3.setOnClickListener(btnCategoryListener);
    mBtnEmojiCategory4.setOnClickListener(btnCategoryListener);
    mBtnEmojiCategory5.setOnClickListener(btnCategoryListener);
    mBtnEmojiCategory6.setOnClickListener(btnCategoryListener);

    // Builds the grid for the starting category 1, so the keypad has content the first time it
    // opens.
    setEmojiKeypad();
    return popupWindow;
  }

  /**
   * Creates the minnano emoji keypad popup.
   */
  private PopupWindow createMinnanoEmojiPopUpWindow() {

    // Unlike the emoji popup, no grid is built here; MainHandler loads history page 1 on first
    // display, since minnanoEmojiList is still null.
    int width  = ViewGroup.LayoutParams.FILL_PARENT;
    int height = ViewGroup.LayoutParams.FILL_PARENT;

    // The inflated minnano layout is kept in mMinnanoEmojiPopup so setMinnanoKeypad can find its
    // grid container.
    mMinnanoEmojiPopup = (LinearLayout)getLayoutInflater().inflate(R.layout.minnano_emoji, null);
    PopupWindow popupWindow = new PopupWindow(this);

    popupWindow.setAnimationStyle(R.anim.activity_open_enter1);
    popupWindow.setWindowLayoutMode(width, height);
    popupWindow.setContentView(mMinnanoEmojiPopup);

    mScrMinnanoEmojiFrame = (ScrollView)mMinnanoEmojiPopup.findViewById(R.id.scr_minnano_emoji);

    mBtnMinnanoEmojiBackPage = (ImageButton)mMinnanoEmojiPopup.findViewById(R.id.btn_minnano_emoji_back_page);
    mBtnMinnanoEmojiNextPage = (ImageButton)mMinnanoEmojiPopup.findViewById(R.id.btn_minnano_emoji_next_page);
    mBtnMinnanoEmojiKeyboard = (ImageButton)mMinnanoEmojiPopup.findViewById(R.id.btn_minnano_emoji_keyboard);

    mBtnMinnanoEmojiCategoryHistory = (Button)mMinnanoEmojiPopup.findViewById(R.id.btn_minnano_emoji_category_history);
    mBtnMinnanoEmojiCategoryNew = (Button)mMinnanoEmojiPopup.findViewById(R.id.btn_minnano_emoji_category_new);
    mBtnMinnanoEmojiCategoryRanking = (Button)mMinnanoEmojiPopup.findViewById(R.id.btn_minnano_emoji_category_ranking);
    mBtnMinnanoEmojiCategoryFavorite = (Button)mMinnanoEmojiPopup.findViewById(R.id.btn_minnano_emoji_category_favorite);
    mBtnMinnanoEmojiCategorySelf = (Button)mMinnanoEmojiPopup.findViewById(R.id.btn_minnano_emoji_category_self);
    
    mBtnMinnanoEmojiKeyboardDelete = (ImageButton)mMinnanoEmojiPopup.findViewById(R.id.btn_minnano_emoji_keyboard_delete);

    mLytMinnanoEmojiPageArea = (LinearLayout)mMinnanoEmojiPopup.findViewById(R.id.lyt_minnano_emoji_page_area);

    mTxtMinnanoEmojiPage = (TextView)mMinnanoEmojiPopup.findViewById(R.id.txt_minnano_emoji_page);
    mTxtMinnanoEmojiMessage = (TextView)mMinnanoEmojiPopup.findViewById(R.id.txt_minnano_emoji_message);
    
    mBtnMinnanoEmojiBackPage.setOnClickListener(btnMinnanoEmojiBackPageListener);
    mBtnMinnanoEmojiNextPage.setOnClickListener(btnMinnanoEmojiNextPageListener);
    mBtnMinnanoEmojiKeyboard.setOnClickListener(btnKeyBoardListener);
    mBtnMinnanoEmojiKeyboardDelete.setOnClickListener(btnKeyDeleteListener);
    
    mBtnMinnanoEmojiCategoryHistory.setOnClickListener(btnMinnanoEmojiCategoryListener);
    mBtnMinnanoEmojiCategoryNew.setOnClickListener(btnMinnanoEmojiCategoryListener);
    mBtnMinnanoEmojiCategoryRanking.setOnClickListener(btnMinnanoEmojiCategoryListener);
    mBtnMinnanoEmojiCategoryFavorite.setOnClickListener(btnMinnanoEmojiCategoryListener);
    mBtnMinnanoEmojiCategorySelf.setOnClickListener(btnMinnanoEmojiCategoryListener);

    // The page buttons have no state yet; setMinnanoEmojiCategoryAndPageButtons sets it after each
    // load.
    return popupWindow;
  }

  /**
   * Loads one page of a minnano emoji category from the API.
   */
  private List<MinnanoEmojiFeed> searchMinnanoEmoji(int page, String category) throws Exception {

    // Checked again here because the connection can drop between the caller's check and this
    // background call.
    if (!AmebaUtility.isInternetConnected(this)) {
      throw new IOException("Network Not Connected");
    }

    StringBuilder sb = new StringBuilder();
    sb.append("https://ucs-emoji.ameba.jp/api/{category}/list/xml".replace("{category}", category));
    // A request such as page 3 of ranking asks for 48 entries of page 3.
    sb.append("?size=").append(MINNANO_EMOJI_SIZE_PER_PAGE);
    sb.append("&page=").append(page);

    // Favorite and self categories are per user
    if ("favorite".equals(category) || "emoji".equals(category)) {
      sb.append("&amebaId=").append(mAccount.amebaId);
    }
    final String url = sb.toString();

    // Favorite needs the login cookies
    if ("favorite".equals(category) && loginCookies == null) {
      // The cookie fetch is a blocking call made on this loader's path and runs only once per
      // activity.
      loginCookies = AmebaUtility.getAmebaLoginCookies(mAccount);
    }

    // A new HttpClient is made per request; only the favorite category carries the login cookies.
    final GetMethod getMethod = new GetMethod(url);
    try {
      HttpClient httpClient = new HttpClient();
      // The connect timeout is 10 000 ms.
      httpClient.getParams().setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 10 * 1000);
      // An SO_TIMEOUT of 0 means the socket read waits with no time limit.
      httpClient.getParams().setIntParameter(HttpConnectionParams.SO_TIMEOUT, 0);
      // Up to 3 retries, including retries after the request has already been fully sent.
      httpClient.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(3, true));
      if ("favorite".equals(category)) {
        httpClient.getState().addCookies(loginCookies);
      }
      Log.d(TAG, "== XML Load Start == " + ":url=" + url);
      httpClient.executeMethod(getMethod);
      // The whole body is buffered in memory and then handed to the feed parser.
      final byte[] byteArray = getMethod.getResponseBody();
      final InputStream is = new ByteArrayInputStream(byteArray);
      final List<MinnanoEmojiFeed> list = MinnanoEmojiFeedParser.parse(is);
      return list;
    } finally {
      // The connection is released on success and on failure alike.
      getMethod.releaseConnection();
    }
  }

  /**
   * Returns one page of the locally stored minnano emoji history.
   */
  private List<MinnanoEmojiFeed> searchMinnanoEmojiForHistory(int page) {

    // The stored history is read only when there is no cached copy.
    if (minnanoEmojiHistoryList == null) {
      minnanoEmojiHistoryList = MinnanoEmojiUtility.getHistoryList(this);
    }

    final List<MinnanoEmojiFeed> list;

    // One-based paging: page 2 starts at index 48.
    int start = (page - 1) * MINNANO_EMOJI_SIZE_PER_PAGE;
    
    // A page past the end gives an empty list rather than an exception.
    if (start >= minnanoEmojiHistoryList.size()) {
      list = Collections.emptyList();
    } else {
      // With 60 stored entries, page 2 is indexes 48 to 60, so 12 entries. subList is a view of
      // the cached list.
      int end = Math.min(page * MINNANO_EMOJI_SIZE_PER_PAGE, minnanoEmojiHistoryList.size());
      list = minnanoEmojiHistoryList.subList(start, end);
    }
    
    return list;
  }

  /**
   * Shows the given page of a minnano emoji category; non-history categories are loaded in the background.
   */
  private void changeMinnanoEmojiPage(final int newPage, final String newCategory) {

    // Every page request is tracked, even one that is refused as offline.
    trackEvent("MinnanoEmoji", newCategory, String.valueOf(newPage));
    
    // History is served synchronously from local data and needs no connection.
    if ("history".equals(newCategory)) {
      changeMinnanoEmojiPageForHistory(newPage);
    } else {
      // Offline requests for network categories only show a toast; the current page, category and
      // list stay as they were.
      if (AmebaUtility.isInternetConnected(EditTextActivity.this)) {
        final long startTime = SystemClock.elapsedRealtime();
        // startTime lets both callbacks report how long the load took.
        new ProgressAsyncTask(EditTextActivity.this, getResources().getString(R.string.minnano_emoji_loading_message)) {
          @Override
          protected Object executeBackground() throws Throwable {
            List<MinnanoEmojiFeed> list = searchMinnanoEmoji(newPage, newCategory);
            int count = list.size();
            // An empty reply for a later page returns null, and onSuccess then keeps the current
            // page. An empty page 1 is kept and shows the empty-category message.
            if (count == 0 && newPage > 1) {
              return null;
            }
            // More entries than a page means there is a next page; drop the extra one
            isMinnanoEmojiNextPage = true;
            // Compared against the page size: 48 or fewer entries means no next page, while 49
            // means a next page exists and the 49th entry is dropped, leaving 48.
            if (count <= MINNANO_EMOJI_SIZE_PER_PAGE) {
              isMinnanoEmojiNextPage = false;
            } else {
              list.remove(list.size() -1);
              count = list.size();
            }
            // From page 100 on, next is disabled whatever the reply held.
            if(newPage >= MINNANO_EMOJI_PAGE_MAX) {
              isMinnanoEmojiNextPage = false;
            }
            // Load the images in advance
            List<String> urlList = new ArrayList<String>(count);
            for (final MinnanoEmojiFeed dto: list) {
              urlList.add(dto.getUrl());
            }
            // All images for the page are loaded here, before onSuccess builds the keypad buttons
            // that read them.
            MinnanoEmojiUtility.getBitmapArray(urlList.toArray(new String[0]), EditTextActivity.this);
            return list;
          }

          @Override
          protected void onSuccess(Object result) {
            trackEvent("MinnanoEmoji", "success", Long.toString(SystemClock.elapsedRealtime() - startTime));
            // Null means the page after the last one was empty. Only the next button is disabled,
            // and the old page stays on screen.
            if (result == null) {
              mBtnMinnanoEmojiNextPage.setClickable(false);
              mBtnMinnanoEmojiNextPage.setImageResource(R.drawable.ic_minnano_emoji_next_page_disable);
              Toast.makeText(EditTextActivity.this, R.string.minnano_emoji_page_change_failure_message, Toast.LENGTH_SHORT).show();
            } else {
              // Page, label, category and list are committed together only on success, so a failed
              // load keeps the keypad consistent.
              minnanoEmojiList = (List<MinnanoEmojiFeed>) result;
              minnanoEmojiPage = newPage;
              mTxtMinnanoEmojiPage.setText(Integer.toString(newPage));
              mMinnanoEmojiCategory = newCategory;
              // Dropping the cached history makes the next history view read the stored history
              // again, picks recorded since included.
              minnanoEmojiHistoryList = null;
              setMinnanoEmojiCategoryAndPageButtons();
              setMinnanoKeypad();
            }
          }
          @Override
          protected void onFailure(Throwable error) {
            // On failure the shown page and category stay as they were; only a toast is shown.
            trackEvent("MinnanoEmoji", "failure", Long.toString(SystemClock.elapsedRealtime() - startTime));
            Toast.makeText(EditTextActivity.this, R.string.minnano_emoji_load_failure_message, Toast.LENGTH_SHORT).show();
          }
        }.execute();
      } else {
        // No load is attempted while offline.
        Toast.makeText(EditTextActivity.this, R.string.minnano_emoji_offline_message, Toast.LENGTH_SHORT).show();
      }
    }
  }

  /**
   * Shows the given page of the minnano emoji history.
   */
  private void changeMinnanoEmojiPageForHistory(final int newPage) {
    // A failure is caught here and leaves an empty page with the load-failure message, not a
    // crash.
    try {
      minnanoEmojiList = searchMinnanoEmojiForHistory(newPage);
    } catch (Exception e) {
      Toast.makeText(EditTextActivity.this, R.string.minnano_emoji_load_failure_message, Toast.LENGTH_SHORT).show();
      minnanoEmojiList = Collections.emptyList();
    }
    isMinnanoEmojiNextPage = true;
    // Next exists only if stored entries go beyond this page: 60 entries give a next page from
    // page 1 (60 > 48) but not from page 2 (60 <= 96).
    if (minnanoEmojiHistoryList.size() <= (newPage * MINNANO_EMOJI_SIZE_PER_PAGE)) {
      isMinnanoEmojiNextPage = false;
    }

    minnanoEmojiPage = newPage;
    mTxtMinnanoEmojiPage.setText(Integer.toString(newPage));
    // Unlike the network path, history always commits the new page, even when it is empty.
    mMinnanoEmojiCategory = "history";
    setMinnanoEmojiCategoryAndPageButtons();
    setMinnanoKeypad();
  }

  /**
   * List adapter for the camera/folder choice dialog.
   */
  public class CameraListAdapter extends ArrayAdapter<Integer> {
    /**
     * Items are string resource ids; getView inflates its own row layout, so no row resource is
     * given here.
     */
    public CameraListAdapter(Context context, List<Integer> beans) {
      super(context, 0, beans);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View view = convertView;
      // The typeface is applied only to newly inflated rows; recycled rows already have it.
      if (view == null) {
        view = LayoutInflater.from(getContext()).inflate(R.layout.list_theme_item, null);

        AmebaUtility.setTypefaceToView(EditTextActivity.this.getApplicationContext(), view);
      }

      TextView txtTitle = (TextView) view.findViewById(R.id.txt_list_theme_item_title);
      ImageView imgImage = (ImageView) view.findViewById(R.id.txt_list_theme_item_image);

      // INVISIBLE rather than GONE, so the image keeps its space and the text lines up with other
      // rows that use this layout.
      imgImage.setVisibility(View.INVISIBLE);

      // getItem returns an Integer, which goes to the TextView as a resource id and is shown as
      // that string.
      txtTitle.setText(getItem(position));

      return view;
    }
  }


  /**
   * Shows the keypad popups on request.
   */
  private class MainHandler extends Handler {
    @Override
    public void handleMessage(final Message msg) {       
      // Runs 50 ms after the keypad button tap, after the spacer resize and the keyboard calls
      // have been issued.
      switch (msg.what) {
      case POPUP_EMOJI_FRAME :
        // Both popups are anchored just below mLytImageFrame.
        mPopupWindow.showAsDropDown(mLytImageFrame, 0, 0);
        break;
      case POPUP_MINNANO_EMOJI_FRAME :
        // Each time the minnano keypad opens while another category, or none, was selected, it
        // goes back to history page 1; if history is already selected, the current page is kept.
        if (!"history".equals(mMinnanoEmojiCategory)) {
          changeMinnanoEmojiPageForHistory(1);
        }
        mMinnanoEmojiPopupWindow.showAsDropDown(mLytImageFrame, 0, 0);
        break;
      default:
        break;
      }
    }
  }

}
