package jp.torsanex.xml;

import android.text.TextUtils;

public class MinnanoEmojiFeed {
	public static final String BASE_URL = "http://emoji.ameba.jp";

	public String id = null;

	public String amebaId = null;

	public String path = null;

	public String title = null;

	public String update_date = null;

	public String getUrl() {
		// Null when path is null or empty, so createImageTagString then returns "".
		return TextUtils.isEmpty(path) ? null : BASE_URL + path;
	}

	/** <img />タグを生成して返す */
	public String createImageTagString() {
		String url = getUrl();

		return TextUtils.isEmpty(url) ? "" : "<img src=\"" + url + "\" alt=\"" + escapeHTMLSpecialCharacter(title) + "\" />";
	}

	/** HTMLの特殊記号をエスケープする */
	private static String escapeHTMLSpecialCharacter(String str) {
		if (str == null) {
			return "";
		} else {
			// "&" must be replaced first, or the "&" inside "&lt;" would be escaped again and "<"
			// would end up as "&amp;lt;".
			return str.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;");
		}
	}
}
