/*
 * Utility methods for the app's UI, storage, networking and hashing: opening a URL, building
 * custom dialogs, freeing view drawables, applying a bundled font, checking storage and
 * connectivity, and reading version data. The font path runs from createCustomDialog through
 * setTypefaceToView, which on first use calls getFontFile to extract the zipped font resource into
 * getExternalStorageDataDirectory. It then caches the resulting Typeface in a static field shared
 * by all callers. Storage checks chain too: checkStorage uses isMediaScannerScanning, then
 * calculatePicturesRemaining, which relies on hasStorage and its write probe. Every member is
 * static and the class cannot be instantiated.
 */
package jp.torsanex.utility;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.torsanex.R;
import jp.torsanex.db.BeanAccount;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class AmebaUtility {
	private static final String TAG = AmebaUtility.class.getSimpleName();

	public static final String FONT_FILE_NAME = "data_fonts_motoya_MTLmr3m.ttf";

	/**
	 * typefaceLockObj guards the lazy creation of typeface, which is built once from the extracted
	 * font file and then shared by every view styled through setTypefaceToView.
	 */
	private static final Object typefaceLockObj = new Object();
	private static Typeface typeface = null;

	private AmebaUtility() {
	}

	/**
	 * If no activity can handle the parsed URI, startActivity throws and this method does not
	 * catch it.
	 */
	public static void sendIntentToBrowser(Context context, String url) {
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		context.startActivity(intent);
	}

	public static Dialog createCustomConfirmDialog(Context context) {
		return AmebaUtility.createCustomDialog(context, R.layout.custom_dialog_confirm);
	}

	public static Dialog createCustomAlertDialog(Context context) {
		return AmebaUtility.createCustomDialog(context, R.layout.custom_dialog_alert);
	}

	/**
	 * Builds an untitled dialog in the custom theme that cannot be dismissed with Back. The layout
	 * is expected to contain R.id.base_layout, whose TextViews get the shared font. If that id is
	 * absent, findViewById yields null and the font step does nothing.
	 */
	public static Dialog createCustomDialog(Context context, int layout) {
		Dialog dialog = new Dialog(context, R.style.Theme_CustomDialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(layout);
		dialog.setCancelable(false);

		// 動的にフォントを変更
		setTypefaceToView(context, dialog.findViewById(R.id.base_layout));

		return dialog;
	}


	/**
	 * Walks the view tree depth-first, dropping image, progress, thumb and background drawables so
	 * the views no longer reference their bitmaps. ImageButton is tested before ImageView because
	 * it is a subclass of it.
	 */
	public static final void cleanupView(View view) {
		if (view instanceof ImageButton) {
			ImageButton ib = ((ImageButton) view);
			ib.setImageDrawable(null);
		} else if (view instanceof ImageView) {
			ImageView iv = ((ImageView) view);
			iv.setImageDrawable(null);
		} else if (view instanceof SeekBar) {
			SeekBar sb = ((SeekBar) view);
			sb.setProgressDrawable(null);
			sb.setThumb(null);
		}

		view.setBackgroundDrawable(null);
		if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) view;
			int size = vg.getChildCount();
			for (int i = 0; i < size; i++) {
				cleanupView(vg.getChildAt(i));
			}
		}
	}

	/**
	 * フォントの設定
	 * @param context
	 * @param view
	 */
	public static final void setTypefaceToView(Context context, View view) {
		// fontFile stays null unless this call itself tried to build the typeface, so the catch
		// below only deletes a file that this call just extracted or loaded.
		File fontFile = null;

		try {
			synchronized (typefaceLockObj) {
				// While loading keeps failing, typeface stays null and each later call tries
				// again. Holding the lock keeps two threads from extracting the same file at once.
				if (typeface == null) {
					fontFile = getFontFile(context);
					typeface = Typeface.createFromFile(fontFile);
				}
			}
			setTypefaceToViewInternal(view, typeface);
		} catch (Exception e) {
			Log.d(TAG, "Typeface error...", e);

			// Deleting the file forces the next call to extract it again from the raw resource,
			// because getFontFile skips extraction whenever the file exists. A broken or
			// half-written file would otherwise be reused on every later call.
			if (fontFile != null && fontFile.exists()) {
				boolean result = fontFile.delete();
				Log.d(TAG, "Font file delete:" + result);
			}
		}
	}

	/**
	 * フォントの設定
	 * @param view
	 * @param typeface
	 */
	private static final void setTypefaceToViewInternal(View view, Typeface typeface) {
		// Only TextViews, including subclasses such as Button and EditText, receive the typeface,
		// and groups are recursed. Other views, and a null view, are left unchanged.
		if (view instanceof TextView) {
			((TextView) view).setTypeface(typeface);
		} else if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) view;
			int count = vg.getChildCount();
			for (int i = 0; i < count; i++) {
				setTypefaceToViewInternal(vg.getChildAt(i), typeface);
			}
		}
	}

	/**
	 * フォントファイルの取得
	 * @param context
	 * @return
	 * @throws IOException
	 */
	private static File getFontFile(Context context) throws IOException {
		// On first use, extracts the first entry of the zipped raw resource into the external data
		// directory. Later calls return the existing file without checking its contents.
		File fontFile = new File(getExternalStorageDataDirectory(context) + "/" + FONT_FILE_NAME);
		if (!fontFile.exists()) {
			Log.d(TAG, "Create font file");

			ZipInputStream zis = null;
			OutputStream os = null;
			try {
				zis = new ZipInputStream(context.getResources().openRawResource(R.raw.data_fonts_motoya_mtlmr3m));
				ZipEntry entry = zis.getNextEntry();
				// An archive with no entries, or with a directory as its first entry, cannot
				// supply the font, so both cases throw before any output file is opened.
				if (entry == null) {
					throw new IOException("Zip File no entry...");
				} else if (entry.isDirectory()) {
					throw new IOException("Zip File bad directory...");
				}
				os = new FileOutputStream(fontFile);
				IOUtils.copy(zis, os);
			} finally {
				// Both streams are closed quietly even when copying fails, which can leave a
				// partial file that setTypefaceToView then deletes.
				IOUtils.closeQuietly(zis);
				IOUtils.closeQuietly(os);
			}
		}

		return fontFile;
	}

	/**
	 * Returns null instead of throwing when the resolver is null or the provider rejects the query
	 * with UnsupportedOperationException, so callers need only a null check.
	 */
	private static Cursor query(ContentResolver resolver, Uri uri,
			String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		Cursor cursor = null;
		if (resolver != null) {
			try {
				cursor = resolver.query(uri, projection, selection,
						selectionArgs, sortOrder);
			} catch (UnsupportedOperationException ex) {
			}
		}
		return cursor;
	}

	/**
	 * Returns true when the path already exists; otherwise returns the result of mkdirs, which
	 * also creates missing parent directories.
	 */
	public static boolean makeDirectoryIfNotExisted(String directory) {
		boolean ret = true;
		File dir = new File(directory);
		if (!dir.exists()) {
			ret = dir.mkdirs();
		}
		return ret;
	}

	/**
	 * Never throws. Returns false when the file does not exist or cannot be removed, and removes a
	 * directory together with its contents.
	 */
	public static boolean deleteFileIfExisted(String fileName) {
		File file = new File(fileName);

		return FileUtils.deleteQuietly(file);
	}

	/**
	 * java.util.Dateのフォーマット
	 * @param date
	 * @param datePattern
	 * @return
	 */
	public static String date2String(Date date, String datePattern) {
		// A new formatter is built on each call using the default locale, so callers can pass any
		// pattern without sharing formatter state.
		SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
		return sdf.format(date);
	}

	/**
	 * 文字列を指定のフォーマットで解析し、ミリ秒に変換する。<br>
	 * nullまたは空文字、解析できない場合は0を返す
	 * @param dateStr
	 * @param sdf
	 * @return
	 */
	public static long convertStringDateToLong(String dateStr, SimpleDateFormat sdf) {
		long ret = 0L;
		if (dateStr != null && !"".equals(dateStr.trim())) {
			try {
				ret = sdf.parse(dateStr.trim()).getTime();
			} catch (ParseException pe) {
			}
		}
		return ret;
	}

	public static boolean isInternetConnected(Context context) {
		// Returns false when there is no active network; otherwise returns the active network's
		// connected flag.
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return (networkInfo != null) ? connectivityManager.getActiveNetworkInfo().isConnected() : false;
	}

	/**
	 * The scanner URI yields one row naming the volume being scanned. The result is true only when
	 * exactly one row exists and it names the external volume; it is false when the query fails or
	 * returns null.
	 */
	public static boolean isMediaScannerScanning(ContentResolver resolver) {
		boolean result = false;

		Cursor cursor = query(resolver, MediaStore.getMediaScannerUri(),
				new String[] { MediaStore.MEDIA_SCANNER_VOLUME }, null, null, null);
		if (cursor != null) {
			if (cursor.getCount() == 1) {
				cursor.moveToFirst();
				result = "external".equals(cursor.getString(0));
			}
			cursor.close();
		}
		return result;
	}

	/**
	 * Both codes are negative so they cannot be confused with a real count, which is zero or more.
	 */
	public static final int NO_STORAGE_ERROR = -1;
	public static final int CANNOT_STAT_ERROR = -2;

	public static int checkStorage(ContentResolver resolver) {
		// While the external volume is being scanned, reports NO_STORAGE_ERROR without probing
		// storage; otherwise delegates to calculatePicturesRemaining.
		return isMediaScannerScanning(resolver) ? NO_STORAGE_ERROR : calculatePicturesRemaining();
	}

	public static int calculatePicturesRemaining() {
		// Starts at CANNOT_STAT_ERROR so that any exception from StatFs or the storage calls
		// leaves that code as the result.
		int picturesRemaining = CANNOT_STAT_ERROR;
		try {
			if (!hasStorage(true)) {
				picturesRemaining = NO_STORAGE_ERROR;
			} else {
				String storageDirectory = Environment.getExternalStorageDirectory().toString();
				StatFs stat = new StatFs(storageDirectory);
				// The product is taken in float so that a large block count times the block size
				// cannot overflow int. For example, 2,000,000,000 free bytes divided by 400000
				// gives 5000 after truncation.
				float remaining = ((float) stat.getAvailableBlocks() * stat.getBlockSize())
						/ 400000.0F;
				picturesRemaining = (int) remaining;
			}
		} catch (Exception ex) {
		}
		return picturesRemaining;
	}

	/*
	 * Check if there is any storage. And optionally check if accessible.
	 */
	public static boolean hasStorage(boolean requireWriteAccess) {
		boolean result = false;
		String state = Environment.getExternalStorageState();

		// A read-write mount passes after an actual write probe when write access is required. A
		// read-only mount counts only when write access is not required, and any other state gives
		// false.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (requireWriteAccess) {
				result = checkFsWritable();
			} else {
				result = true;
			}
		} else {
			if (!requireWriteAccess && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
				result = true;
			}
		}

		return result;
	}

	/*
	 * Check whether the external storage is really writable.
	 */
	private static boolean checkFsWritable() {
		// Create a temporary file to see whether a volume is really writeable.
		// It's important not to put it in the root directory which may have a
		// limit on the number of files.
		String directoryName = Environment.getExternalStorageDirectory().toString() + "/DCIM";
		File directory = new File(directoryName);
		if (!directory.isDirectory()) {
			if (!directory.mkdirs()) {
				return false;
			}
		}
		// Removing a leftover probe first lets createNewFile succeed after an earlier interrupted
		// check. A false return or an IOException both mean the volume is not writable.
		File f = new File(directoryName, ".probe");
		try {
			// Remove stale file if any
			if (f.exists()) {
				f.delete();
			}
			if (!f.createNewFile())
				return false;
			// The probe is deleted again so the check leaves no file behind; the result of this
			// delete is not checked.
			f.delete();
			return true;
		} catch (IOException ex) {
			return false;
		}
	}

	/**
	 * 値がnullの場合は""に変換
	 * @param str
	 */
	public static String convertNullToBlank(String str) {
		return str == null ? "" : str;
	}

	public static String getExternalStorageDataDirectory(Context context) {
		// Creates the directory if it is missing but ignores whether creation succeeded, so
		// callers writing here must still handle an absent directory.
		String dir = Environment.getExternalStorageDirectory().toString() + "/Android/data/" + context.getString(R.string.package_name) + "/files";

		makeDirectoryIfNotExisted(dir);

		return dir;
	}

	public static String getAccountDirectory(Context context, String amebaId) {
		// Each account gets its own directory, named by amebaId, inside the app's internal files
		// directory; it is created on demand.
		String dir = context.getFilesDir().getPath() + "/" + amebaId;
		makeDirectoryIfNotExisted(dir);

		return dir;
	}

	public static String getUserAgent(Context context) {
		String version = getVersionName(context);
		// Example: release 4.4 and version name 1.2 give ameba.apk(Android OS4.4)/1.2. When the
		// version name cannot be read, the string ends with a bare slash.
		String userAgent = "Android OS" + Build.VERSION.RELEASE;
		return  "ameba.apk(" + userAgent + ")/" + version;
	}

	/**
	 * Returns -1 when the package manager cannot find this package.
	 */
	public static int getVersionCode(Context context) {
		try {
			PackageInfo packageInfo =
					context.getPackageManager()
					.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return -1;
		}
	}

	/**
	 * Returns an empty string when the package cannot be found, which getUserAgent passes through
	 * unchanged.
	 */
	public static String getVersionName(Context context) {
		try {
			PackageInfo packageInfo =
					context.getPackageManager()
					.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
			return packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static Cookie[] getAmebaLoginCookies(BeanAccount account) throws IOException {
		// Posts the account's id and password as form parameters using a fresh client and
		// connection manager, so the returned cookies are only those set during this login.
		PostMethod post = new PostMethod("https://www.ameba.jp/login.do");
		try {
			HttpConnectionManagerParams httpParams = new HttpConnectionManagerParams();
			// Connecting is limited to 30 seconds, but reading the response has no time limit.
			httpParams.setConnectionTimeout(30 * 1000); // 30 second
			httpParams.setSoTimeout(0); // infinity

			HttpConnectionManager manager = new SimpleHttpConnectionManager();
			manager.setParams(httpParams);

			HttpClient httpClient = new HttpClient(manager);

			// ログインパラメータ
			post.addParameter("amebaId", account.amebaId);
			post.addParameter("password", account.password);

			// ログインPOST
			int responseCode = httpClient.executeMethod(post);
			Log.d(TAG, "responseCode=" + responseCode);

			// Only a 302 redirect is accepted as success; every other status, including 200,
			// raises IOException.
			if (responseCode != HttpStatus.SC_MOVED_TEMPORARILY) {
				// 認証NG
				throw new IOException("auth error: responseCode= " + responseCode);
			}

			return httpClient.getState().getCookies();
		} finally {
			if (post != null) {
				// Releasing the connection in finally frees it even when executeMethod or the
				// status check throws.
				post.releaseConnection();
			}
		}
	}

	/**
	 * Hashes the string's bytes, encoded in the platform default charset, and renders the 16-byte
	 * digest as 32 lowercase hex digits.
	 */
	public static String getMD5DigestString(String message) throws NoSuchAlgorithmException {
		StringBuilder digestString = new StringBuilder();

		MessageDigest md = MessageDigest.getInstance("MD5");
		md.update(message.getBytes());
		byte bytes[] = md.digest();
		for (int i = 0; i < bytes.length; i++) {
			// Integer.toHexString drops leading zeros, so bytes below 0x10 get an explicit 0; for
			// example, 0x0a becomes 0a rather than a.
			if ((bytes[i] & 0xff) < 0x10) {
				digestString.append("0");
			}
			digestString.append(Integer.toHexString(bytes[i] & 0xff));
		}

		return digestString.toString();
	}
}
