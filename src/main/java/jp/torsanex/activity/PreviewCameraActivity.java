/*
 * Takes a photo with the device camera app and shows it for confirmation, returning its URI to the
 * caller only when the user accepts. onResume creates an empty JPEG entry in the media store and
 * launches the capture intent with that entry as its output; onActivityResult works out which URI
 * holds the photo, rotates it by its stored orientation and shows it. Both URIs are saved in the
 * instance state, so they survive this activity being destroyed while the camera app is in front.
 * The result stays RESULT_CANCELED unless the yes button sets RESULT_OK with the photo URI as
 * data.
 */
package jp.torsanex.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import jp.torsanex.R;
import jp.torsanex.utility.ContentImageUtility;

/**
 * カメラプレビューアクティビティクラス.
 */
public class PreviewCameraActivity extends AbstractTorsanexActivity {

    /** ロギング用タグ. */
    private static final String TAG = PreviewCameraActivity.class.getSimpleName();

    /** 起動元リクエストコード: カメラ. */
    private static final int REQUEST_CODE_CAMERA = 1;

    /** 撮影画像URI. */
    private Uri pictureUri = null;

    /** 一時的に利用する撮影画像URI. */
    private Uri tmpPictureUri = null;

    /** プレビュー画像. */
    private ImageView picturePreviewImageView = null;

    /** 「はい」ボタン. */
    private Button yesButton = null;

    /** 「いいえ」ボタン. */
    private Button noButton = null;

    // /////////////////////////////////////////////////////////////////////////
    // オーバーライド - AbstractTorsanexActivity
    // /////////////////////////////////////////////////////////////////////////

    @Override
    public String getDisplayName() {
        return "previewCamera";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // レイアウト復元・戻りデータ設定・ウィジェット設定
        setContentView(R.layout.preview_camera);
        // Set first so that every way of closing other than the yes button reports cancellation to
        // the caller.
        setResult(RESULT_CANCELED);
        // カメラアプリ表示中に破棄された場合は画像URIを復元
        if (savedInstanceState != null) {
            this.pictureUri = savedInstanceState.getParcelable("pictureUri");
            this.tmpPictureUri = savedInstanceState.getParcelable("tmpPictureUri");
        }
        this.picturePreviewImageView = (ImageView) findViewById(R.id.img_picture_preview);
        this.yesButton = (Button) findViewById(R.id.btn_yes);
        this.noButton = (Button) findViewById(R.id.btn_no);

        // イベントハンドラ定義
        this.yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                yesButtonOnClick();
            }
        });
        // イベントハンドラ定義
        this.noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                noButtonOnClick();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("pictureUri", this.pictureUri);
        outState.putParcelable("tmpPictureUri", this.tmpPictureUri);
    }

    @Override
    public void onResume() {
        super.onResume();

        // 画像URIが未設定か否かで処理切り替え
        if (this.pictureUri == null) {

            // A non-null pictureUri means a photo was already taken, so the camera is not launched
            // again. The title is the current time in milliseconds plus .jpg; for example, a time
            // of 1000 gives "1000.jpg".
            String fileName = String.valueOf(System.currentTimeMillis()) + ".jpg";
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, fileName);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // The inserted row stays empty until the camera app writes into it; if no photo
            // arrives, deleteTmpPicture removes it.
            this.tmpPictureUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            // カメラアプリ起動
            Intent intent = new Intent();
            intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, this.tmpPictureUri);
            // The outcome comes back through onActivityResult under REQUEST_CODE_CAMERA.
            startActivityForResult(intent, REQUEST_CODE_CAMERA);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // リクエストコード・結果コードで処理切り替え
        if ((requestCode == REQUEST_CODE_CAMERA) && (resultCode == RESULT_OK)) {

            try {
                // 画像URI設定
                Log.d(TAG, "tmpPictureUri=" + this.tmpPictureUri);
                if (this.tmpPictureUri != null) {
                    // When the reserved entry holds no usable content, that empty entry is deleted
                    // and the URI returned in the intent data is used instead; the two cases are
                    // tracked as type1 and type2.
                    if (ContentImageUtility.isAvailableContents(getContentResolver(), this.tmpPictureUri)) {
                        trackEvent("PreviewCamera", "ok", "type1");
                        this.pictureUri = this.tmpPictureUri;
                    } else {
                        trackEvent("PreviewCamera", "ok", "type2");
                        deleteTmpPicture();
                        this.pictureUri = data.getData();
                    }
                }
                Log.d(TAG, "pictureUri=" + this.pictureUri);

                // 画像URIが未設定の場合、アクティビティ強制終了
                if (this.pictureUri == null) {
                    // No photo URI was found, so the screen closes with the result still
                    // RESULT_CANCELED.
                    finish();
                } else {

                    // 画像Bitmap・画像回転角度設定・画像設定
                    Bitmap bitmap = ContentImageUtility.loadScaleBitmapFromContentsProvider(getContentResolver(), this.pictureUri);
                    int orientation = ContentImageUtility.getOrientationFromContentsProvider(getContentResolver(), this.pictureUri);
                    Log.d(TAG, "orientation=" + orientation);
                    if (orientation == 0) {
                        this.picturePreviewImageView.setImageBitmap(bitmap);
                    } else {
                        Log.d(TAG, "create rotate bitmap");
                        Matrix matrix = new Matrix();
                        // Rotates by the recorded angle; for example, 90 turns the bitmap a
                        // quarter turn. The filter flag smooths the rotated copy.
                        matrix.postRotate(orientation);
                    	Bitmap rotateBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    	// The unrotated source is recycled as soon as the rotated copy exists,
                    	// because only the copy is displayed.
                    	bitmap.recycle();
                        this.picturePreviewImageView.setImageBitmap(rotateBitmap);
                    }
                }
            } catch (Exception e) {
                // Any failure while resolving, decoding or rotating the photo closes the screen as
                // cancelled.
                Log.d(TAG, "onActivityResult() failure...", e);
                finish();
            }
        } else {
            // Covers a cancelled capture and any other request code. Deleting the reserved media
            // entry leaves no empty image behind.
            trackEvent("PreviewCamera", "cancel", "cancel");

            // 仮の撮影ファイル削除
            deleteTmpPicture();

            // アクティビティ強制終了
            finish();
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // プライベート
    // /////////////////////////////////////////////////////////////////////////

    /**
     * 「はい」ボタンタップ時処理.
     */
    private void yesButtonOnClick() {
        trackButtonClick("yes");

        // インテント・画像URI設定
        Intent intent = new Intent();
        // Hands back the photo URI chosen in onActivityResult as the intent data.
        intent.setData(this.pictureUri);
        setResult(RESULT_OK, intent);

        // アクティビティ終了
        finish();
    }

    /**
     * 「いいえ」ボタンタップ時処理.
     */
    private void noButtonOnClick() {
        trackButtonClick("no");

        // アクティビティ終了
        finish();
    }

    /**
     * 仮の撮影ファイル削除.
     */
    private void deleteTmpPicture() {
        // A delete failure is only logged, so the cancel path still goes on to finish;
        // tmpPictureUri keeps its value afterwards.
        if (this.tmpPictureUri != null) {
            try {
                Log.d(TAG, "deleteTmpPicture: uri=" + this.tmpPictureUri);
                getContentResolver().delete(this.tmpPictureUri, null, null);
            } catch (Exception e) {
                Log.d(TAG, "deleteTmpPicture delete failure...", e);
            }
        }
    }
}
