/*
 * Scans an Atom service document for link elements and maps five known rel values to endpoint URLs
 * under fixed keys: event_post, event_feed, theme_post, theme_feed and image_upload. Scanning
 * stops at the feed end tag or at the end of the document. The stream is closed when the loop ends
 * or throws.
 */
package jp.torsanex.xml;

import android.util.Xml;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.xmlpull.v1.XmlPullParser;

public class XmlEndPointParser {
	private static final String FEED = "feed";
	private static final String LINK = "link";
	private static final String REL = "rel";
	private static final String REL_ENTRY_POST = "entry.post";
	private static final String REL_ENTRY_FEED = "entry.feed";
	private static final String REL_THEME_POST = "theme.post";
	private static final String REL_THEME_FEED = "theme.feed";
	private static final String REL_IMAGE_UPLOAD = "image.upload";
	private static final String HREF = "href";

	// TODO 全く利用されていない
	private static final String TITLE = "title";
	private static final String TYPE = "type";

	@SuppressWarnings("rawtypes")
	private XmlEndPointParser() {
	}

	/**
	 * AtomのXMLからエンドポイントのURLを抽出して返す.<br/>
	 * 現在利用しているのは、<br/>
	 * entry.post<br/>
	 * entry.feed<br/>
	 * theme.post<br/>
	 * theme.feed<br/>
	 * image.upload<br/>
	 * 
	 * @throws Exception
	 */
	public static Map<String, String> parse(InputStream is) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(is, "UTF-8");

		Map<String, String> map = null;

		try {
			map = new HashMap<String, String>();

			int eventType = parser.getEventType();
			boolean done = false;

			while (eventType != XmlPullParser.END_DOCUMENT && !done) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String nodeName = parser.getName();

					if (nodeName.equalsIgnoreCase(LINK)) {
						String rel = null;
						String href = null;

						// Attribute names are matched exactly and case-sensitively, unlike the
						// element name; a link that lacks rel or href leaves that variable null.
						for (int index = 0; index < parser.getAttributeCount(); index++) {
							if (REL.equals(parser.getAttributeName(index))) {
								rel = parser.getAttributeValue(index).trim();
							} else if (HREF.equals(parser.getAttributeName(index))) {
								href = parser.getAttributeValue(index).trim();
							}
						}

						// 新規イベントPOST用URL
						if (REL_ENTRY_POST.equals(rel)) {
							// A later link with the same rel overwrites the earlier URL, and a
							// link without href stores null under the key.
							map.put("event_post", href);
						}
						// イベント一覧取得用URL
						else if (REL_ENTRY_FEED.equals(rel)) {
							// For example, rel="entry.feed" with href="U" gives the entry
							// event_feed -> U; rels other than these five are skipped.
							map.put("event_feed", href);
						}
						// 新規テーマPOST用URL
						else if (REL_THEME_POST.equals(rel)) {
							map.put("theme_post", href);
						}
						// テーマ一覧取得用URL
						else if (REL_THEME_FEED.equals(rel)) {
							map.put("theme_feed", href);
						}
						// 写真アップロード用URL
						else if (REL_IMAGE_UPLOAD.equals(rel)) {
							map.put("image_upload", href);
						}
					}
					break;
				case XmlPullParser.END_TAG:
					nodeName = parser.getName();

					if (nodeName.equalsIgnoreCase(FEED)) {
						done = true;
					}

					break;
				}

				eventType = parser.next();
			}
		} finally {
			IOUtils.closeQuietly(is);
		}

		// An empty map when no known link appears.
		return map;
	}

}
