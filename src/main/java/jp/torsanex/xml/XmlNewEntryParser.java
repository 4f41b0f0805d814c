/*
 * Reads the response to creating an entry and returns the href of the first alternate link,
 * stopping at the first entry end tag. Unlike XmlImageUploadParser, it does not require the link
 * to sit inside an entry, so a matching link before the entry also counts.
 */
package jp.torsanex.xml;

import android.util.Xml;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * 新しく作られたイベントのURLを得るためのAtomXMLからの抽出クラス.<br/>
 */
public class XmlNewEntryParser {
	private static final String ENTRY = "entry";

	private static final String LINK = "link";
	private static final String REL = "rel";
	private static final String REL_ALTERNATE = "alternate";
	private static final String REL_ENTRY_EDIT = "entry.edit";
	private static final String REL_ENTRY_DELETE = "entry.delete";

	private static final String HREF = "href";

	// TODO 利用されていない
	private static final String TYPE = "type";

	@SuppressWarnings("rawtypes")
	private XmlNewEntryParser() {
	}

	/**
	 * AtomXMLから新しく作られたイベントのURLを返す.<br/>
	 * 
	 * @throws Exception
	 */
	public static String parse(InputStream is) throws Exception {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, "UTF-8");

			int eventType = parser.getEventType();
			boolean done = false;

			while (eventType != XmlPullParser.END_DOCUMENT && !done) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String nodeName = parser.getName();

					if (nodeName.equalsIgnoreCase(LINK)) {
						// These stay null until found, so an alternate link without href returns
						// null rather than an empty string.
						String rel = null;
						String href = null;

						for (int index = 0; index < parser.getAttributeCount(); index++) {
							if (REL.equals(parser.getAttributeName(index))) {
								rel = parser.getAttributeValue(index).trim();
							} else if (HREF.equals(parser.getAttributeName(index))) {
								href = parser.getAttributeValue(index).trim();
							}
						}

						if (REL_ALTERNATE.equals(rel)) {
							return href;
						}

					}
					break;
				case XmlPullParser.END_TAG:
					// Only the first entry is read; its end tag stops the loop.
					if (parser.getName().equalsIgnoreCase(ENTRY)) {
						done = true;
					}
					break;
				}

				eventType = parser.next();
			}
		} finally {
			IOUtils.closeQuietly(is);
		}

		// Empty string when no alternate link appears before the loop ends.
		return "";
	}

}
