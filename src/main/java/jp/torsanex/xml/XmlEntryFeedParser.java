/*
 * Pull-parses Atom entry feeds in three independent ways, each in one pass over its own stream.
 * One reads the full list of entries as BeanEntryFeed objects, one the blog title that comes
 * before the first entry, and one the entry.next link from the feed header. Each method reads
 * until the feed end tag or the end of the document, and it closes the stream when its loop
 * finishes, returns or throws. A given stream can therefore serve only one of these calls.
 */
package jp.torsanex.xml;

import android.util.Xml;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import jp.torsanex.utility.AmebaUtility;

import org.apache.commons.io.IOUtils;
import org.xmlpull.v1.XmlPullParser;

public class XmlEntryFeedParser {
	private static final String FEED = "feed";
	private static final String ENTRY = "entry";
	private static final String TITLE = "title";
	private static final String CONTENT = "content";
	private static final String LINK = "link";
	private static final String PUBLISHFLG = "publishFlg";
	private static final String PUBLISHED = "published";
	private static final String THEME_ID = "themeId";
	private static final String THEME_NAME = "themeName";

	/** <link>タグのrel属性値 */
	private static final String REL = "rel";
	private static final String REL_ENTRY_POST = "entry.post";
	private static final String REL_ENTRY_START = "entry.start";
	private static final String REL_ENTRY_NEXT = "entry.next";
	private static final String REL_ENTRY_FEED = "entry.feed";
	private static final String REL_ENTRY_EDIT = "entry.edit";
	private static final String REL_ALTERNATE = "alternate";
	private static final String REL_ENTRY_DELETE = "entry.delete";

	private static final String HREF = "href";

	// TODO 利用されていない
	private static final String TYPE = "type";

	@SuppressWarnings("rawtypes")
	private XmlEntryFeedParser() {
	}

	/**
	 * AtomXMLからイベントのリストを抽出して返す.<br/>
	 * 現在利用しているのは、<br/>
	 * イベントID(entry.feedから抽出)<br/>
	 * イベントタイトル<br/>
	 * テーマID<br/>
	 * テーマ名<br/>
	 * 公開フラグ<br/>
	 * 投稿日時<br/>
	 * 本文(HTML)<br/>
	 * 
	 * @throws Exception
	 */
	public static List<BeanEntryFeed> parseEntryList(InputStream is) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(is, "UTF-8");

		// Pattern handed to AmebaUtility.convertStringDateToLong for the published text;
		// XmlEntryFeedSerializer writes published with the same pattern.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		BeanEntryFeed dto = null;
		List<BeanEntryFeed> contentList = null;
		// Set on an entry start tag and cleared on its end tag; while it is false, title, link and
		// other elements belong to the feed header and are skipped.
		boolean entryFlag = false;

		try {
			contentList = new ArrayList<BeanEntryFeed>();
			int eventType = parser.getEventType();
			boolean done = false;

			while (eventType != XmlPullParser.END_DOCUMENT && !done) {
				String nodeName;

				switch (eventType) {
				case XmlPullParser.START_TAG:
					nodeName = parser.getName();

					// エントリの開始
					if (ENTRY.equalsIgnoreCase(nodeName)) {
						dto = new BeanEntryFeed();
						entryFlag = true;
					}
					// エントリの途中要素
					else if (entryFlag) {
						if (TITLE.equalsIgnoreCase(nodeName)) {
							dto.title = parser.nextText().trim();
						} else if (LINK.equalsIgnoreCase(nodeName)) {
							String rel = null;
							String href = null;

							for (int index = 0; index < parser.getAttributeCount(); index++) {
								if (REL.equals(parser.getAttributeName(index))) {
									rel = parser.getAttributeValue(index).trim();
								} else if (HREF.equals(parser.getAttributeName(index))) {
									href = parser.getAttributeValue(index).trim();
								}
							}

							// PC用記事閲覧用URL
							if (REL_ALTERNATE.equals(rel)) {
								// Only four rels are kept per entry, so an entry.next or
								// entry.post link inside an entry is ignored, and a repeated rel
								// overwrites the earlier href.
								dto.alternate = href;
							}
							// 編集用URL
							else if (REL_ENTRY_EDIT.equals(rel)) {
								dto.entryEdit = href;
							}
							// 削除用URL
							else if (REL_ENTRY_DELETE.equals(rel)) {
								dto.entryDelete = href;
							}
							// イベントのURL
							else if (REL_ENTRY_FEED.equals(rel)) {
								dto.entryFeed = href;
							}
						} else if (PUBLISHED.equalsIgnoreCase(nodeName)) {
							// The published text is parsed with sdf's yyyy-MM-dd HH:mm:ss pattern,
							// and whatever the conversion returns is stored.
							dto.published = AmebaUtility.convertStringDateToLong(parser.nextText().trim(), sdf);
						} else if (PUBLISHFLG.equalsIgnoreCase(nodeName)) {
							dto.publishFlg = parser.nextText().trim();
						} else if (THEME_ID.equalsIgnoreCase(nodeName)) {
							dto.themeId = parser.nextText().trim();
						} else if (THEME_NAME.equalsIgnoreCase(nodeName)) {
							dto.themeName = parser.nextText().trim();
						} else if (CONTENT.equalsIgnoreCase(nodeName)) {
							dto.content = parser.nextText().trim();
						}
					}
					break;
				case XmlPullParser.END_TAG:
					nodeName = parser.getName();

					// The feed end tag stops the loop, so nothing after it is read.
					if (nodeName.equalsIgnoreCase(FEED)) {
						done = true;
					} else if (nodeName.equalsIgnoreCase(ENTRY)) {
						// dto is null only when an entry end tag arrives before any entry start
						// tag.
						if (dto != null) {
							contentList.add(dto);
						}
						entryFlag = false;
					}

					break;
				}

				eventType = parser.next();
			}
		} finally {
			IOUtils.closeQuietly(is);
		}

		return contentList;
	}

	/**
	 * AtomXMLからブログの名前を抽出して返す.<br/>
	 * 
	 * @throws Exception
	 */
	public static String parseBlogTitle(InputStream is) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(is, "UTF-8");

		try {
			int eventType = parser.getEventType();
			boolean done = false;

			while (eventType != XmlPullParser.END_DOCUMENT && !done) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String nodeName = parser.getName();

					// エントリが始まる前の、feedの直接のサブエレメントにある<title>がブログ名を表す
					if (nodeName.equalsIgnoreCase(TITLE)) {
						// Returning inside try still runs the finally block, so the stream is
						// closed before the title is handed back.
						return parser.nextText().trim();
					}

					// ただし、<title>の前に<entry>が出てきたら処理終了
					if (nodeName.equalsIgnoreCase(ENTRY)) {
						done = true;
					}
					break;
				case XmlPullParser.END_TAG:
					if (parser.getName().equalsIgnoreCase(FEED)) {
						done = true;
					}
					break;
				}

				eventType = parser.next();
			}
		} finally {
			IOUtils.closeQuietly(is);
		}

		// Empty string, not null, when an entry or the feed end comes before any title.
		return "";
	}

	/**
	 * AtomXMLから次のイベントのURLを返す.<br/>
	 * 
	 * @throws Exception
	 */
	public static String parseEntryNext(InputStream is) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(is, "UTF-8");

		try {
			int eventType = parser.getEventType();
			boolean done = false;

			while (eventType != XmlPullParser.END_DOCUMENT && !done) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String nodeName = parser.getName();

					// エントリ
					if (nodeName.equalsIgnoreCase(ENTRY)) {
						// Header links come before entries, so the first entry ends the search;
						// this break leaves only the switch, and the loop exits on its next check.
						done = true;
						break;
					}

					if (LINK.equalsIgnoreCase(nodeName)) {
						String rel = null;
						String href = null;

						for (int index = 0; index < parser.getAttributeCount(); index++) {
							if (REL.equals(parser.getAttributeName(index))) {
								rel = parser.getAttributeValue(index).trim();
							} else if (HREF.equals(parser.getAttributeName(index))) {
								href = parser.getAttributeValue(index).trim();
							}
						}

						// 次のイベントのURL
						if (REL_ENTRY_NEXT.equals(rel)) {
							// The href of the first entry.next link, which is null if that link
							// has no href.
							return href;
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if (parser.getName().equalsIgnoreCase(FEED)) {
						done = true;
					}
					break;
				}

				eventType = parser.next();
			}
		} finally {
			IOUtils.closeQuietly(is);
		}

		// Empty string when no entry.next link appears before the first entry or the feed end.
		return "";
	}

}
