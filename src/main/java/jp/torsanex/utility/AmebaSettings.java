package jp.torsanex.utility;

import java.util.regex.Pattern;

import jp.torsanex.xml.MinnanoEmojiFeed;

/**
 * 本文中のタグを見つけるための正規表現.<br/>
 * いずれもアプリ自身が作るタグ (R.array.emoji_url, ContentImageUtility, BlogUploadAsyncTask, MinnanoEmojiFeed) に合わせている.
 */
public class AmebaSettings {

	/** 絵文字. group(1)は絵文字の番号 (1から) */
	public static final Pattern EMOJI_PATTERN = Pattern.compile("<img src=\"http://stat\\.ameba\\.jp/emoji/(\\d+)\\.gif\" class=\"emoji\" />");

	/**
	 * 写真 (端末内、アップロード済みとも).<br/>
	 * group(1)=align, group(2)=リンク, group(3)=src, group(4)=width, group(5)=height
	 */
	public static final Pattern EDITABLE_PHOTO_PATTERN = Pattern.compile("<div align=\"([^\"]*)\">(<a href=\"[^\"]*\">)?<img src=\"([^\"]+)\" width=\"(\\d+)\" height=\"(\\d+)\" />(?:</a>)?</div>");

	/** 写真 (端末内、アップロード済みとも) */
	public static final Pattern ALL_PHOTO_PATTERN = EDITABLE_PHOTO_PATTERN;

	/** みんなの絵文字. group(1)は画像のURL */
	public static final Pattern MINNANO_EMOJI_PATTERN = Pattern.compile("<img src=\"(" + Pattern.quote(MinnanoEmojiFeed.BASE_URL) + "[^\"]*)\" alt=\"[^\"]*\" />");

	/**
	 * 端末内の写真 (アップロード前).<br/>
	 * group(1)=align, group(2)=src (content://), group(3)=width, group(4)=height
	 */
	public static final Pattern LOCAL_PHOTO_PATTERN = Pattern.compile("<div align=\"([^\"]*)\"><img src=\"(content://[^\"]+)\" width=\"(\\d+)\" height=\"(\\d+)\" /></div>");

	/**
	 * Not instantiable; only the constants are used.
	 */
	private AmebaSettings() {
	}
}
