/*
 * Reads the response to an image upload and returns the href of the first alternate link inside an
 * entry element. Links before the entry are ignored, and scanning ends at the entry end tag or at
 * the end of the document. An empty string comes back when no such link exists.
 */
package jp.torsanex.xml;

import android.util.Xml;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.xmlpull.v1.XmlPullParser;

public class XmlImageUploadParser {
	private static final String ENTRY = "entry";
	private static final String LINK = "link";
	private static final String REL = "rel";
	private static final String REL_ALTERNATE = "alternate";
	private static final String REL_SERVICE_EDIT = "service.edit";
	private static final String REL_SERVICE_FEED = "service.feed";

	private static final String HREF = "href";

	// TODO 利用されていない
	private static final String TITLE = "title";
	private static final String TYPE = "type";

	@SuppressWarnings("rawtypes")
	private XmlImageUploadParser() {
	}

	/**
	 * AtomXMLから投稿済みの写真のURLを返す.<br/>
	 * 
	 * @throws Exception
	 */
	public static String parse(InputStream is) throws Exception {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, "UTF-8");

			boolean entryFlag = false;

			int eventType = parser.getEventType();
			boolean done = false;

			while (eventType != XmlPullParser.END_DOCUMENT && !done) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String nodeName = parser.getName();

					// エントリの開始
					if (nodeName.equalsIgnoreCase(ENTRY)) {
						entryFlag = true;
					}
					// エントリの途中要素
					else if (entryFlag && nodeName.equalsIgnoreCase(LINK)) {
						// These start as empty strings, so a link without rel never matches, and
						// one without href returns an empty string.
						String rel = "";
						String href = "";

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
					if (parser.getName().equalsIgnoreCase(ENTRY)) {
						// Only the first entry is examined; its end tag stops the loop.
						done = true;
					}
					break;
				}

				eventType = parser.next();
			}

		} finally {
			IOUtils.closeQuietly(is);
		}

		// Empty string, not null, means no alternate link was found.
		return "";
	}

}
