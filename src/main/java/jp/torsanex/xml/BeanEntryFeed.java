/*
 * Public-field holder for one blog entry. XmlEntryFeedParser fills it and XmlEntryFeedSerializer
 * reads it, and the PUBLISHFLG_ constants are the codes kept in publishFlg.
 */
package jp.torsanex.xml;

public class BeanEntryFeed {
	public static final String PUBLISHFLG_DRAFT = "1";

	public static final String PUBLISHFLG_PUBLIC = "0";

	public static final String PUBLISHFLG_AMEMBER = "2";

	public static final String PUBLISHFLG_LOCAL = "3";

	public String id = null;

	public String amebaId = null;

	public String title = null;

	public String alternate = null;

	public String entryEdit = null;

	public String entryDelete = null;

	public String entryFeed = null;

	/**
	 * Milliseconds since the epoch, as passed to new Date when serialized; 0 until set.
	 */
	public long published = 0;

	/**
	 * 公開フラグ
	 * <ul>
	 * <li>0:公開
	 * <li>1:下書き
	 * <li>2:アメンバー限定
	 * <li>3:ローカル
	 * </ul>
	 */
	public String publishFlg = null;

	public String themeId = null;

	public String themeName = null;

	public String content = null;
}
