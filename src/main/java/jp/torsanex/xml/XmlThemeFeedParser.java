/*
 * Reads a theme list XML file from a path and returns one BeanThemeFeed per theme element, taking
 * id and name from child element text. The file is opened here and closed in the finally block.
 * Parsing stops at the feed end tag or at the end of the document.
 */
package jp.torsanex.xml;

import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.xmlpull.v1.XmlPullParser;

public class XmlThemeFeedParser {
	private static final String FEED = "feed";
	private static final String THEME = "theme";
	private static final String ID = "id";
	private static final String NAME = "name";
	private static final String LINK = "link";
	private static final String REL = "rel";
	private static final String REL_THEME_POST = "theme.post";
	private static final String REL_ALTERNATE = "alternate";

	private static final String HREF = "href";

	// TODO 利用されていない
	private static final String TYPE = "type";
	private static final String TITLE = "title";

	@SuppressWarnings("rawtypes")
	private XmlThemeFeedParser() {
	}

	/**
	 * AtomXMLからテーマのIDと名前のリストを返す.
	 */
	public static List<BeanThemeFeed> parse(String filePath) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		List<BeanThemeFeed> contentList = new ArrayList<BeanThemeFeed>();

		BeanThemeFeed dto = null;
		// entryFlag is set by the first theme start tag and never cleared, so id or name elements
		// after a theme ends still write into the last object created.
		boolean entryFlag = false;

		InputStream is = null;

		try {
			is = new FileInputStream(new File(filePath));
			parser.setInput(is, "UTF-8");

			int eventType = parser.getEventType();
			boolean done = false;

			while (eventType != XmlPullParser.END_DOCUMENT && !done) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String nodeName = parser.getName();

					// エントリの開始
					if (THEME.equalsIgnoreCase(nodeName)) {
						dto = new BeanThemeFeed();
						entryFlag = true;
					}
					// エントリの途中要素
					else if (entryFlag) {
						if (ID.equalsIgnoreCase(nodeName)) {
							dto.id = parser.nextText().trim();
						} else if (NAME.equalsIgnoreCase(nodeName)) {
							dto.name = parser.nextText().trim();
						}
					}
					break;
				case XmlPullParser.END_TAG:
					nodeName = parser.getName();

					if (nodeName.equalsIgnoreCase(FEED)) {
						done = true;
					} else if (nodeName.equalsIgnoreCase(THEME)) {
						if (dto != null) {
							// dto is not reset after being added, so it stays referenced until the
							// next theme start tag.
							contentList.add(dto);
						}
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
}
