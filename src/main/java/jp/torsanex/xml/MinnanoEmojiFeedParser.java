/*
 * Reads an XML stream of emoji records into a list of MinnanoEmojiFeed objects in one pull-parser
 * pass. Each data element starts a new object whose id, amebaId and path come from its attributes.
 * While inside that data element, title and update_date come from child element text, and the data
 * end tag appends the object to the list. The stream is closed when the loop finishes or throws.
 */
package jp.torsanex.xml;

import android.util.Log;
import android.util.Xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.xmlpull.v1.XmlPullParser;

public class MinnanoEmojiFeedParser {
	private static final String TAG = MinnanoEmojiFeedParser.class.getSimpleName();

	private MinnanoEmojiFeedParser() {
	}

	public static List<MinnanoEmojiFeed> parse(InputStream is) throws Exception {
		Log.d(TAG, "== XML Parse Start ==");

		List<MinnanoEmojiFeed> contentList = new ArrayList<MinnanoEmojiFeed>();

		MinnanoEmojiFeed dto = null;
		// True between a data start tag and its end tag, so child elements outside any record are
		// ignored.
		boolean entryFlag = false;

		try {
			// パーサーを生成
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, "utf-8");

			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				// 開始タグの解析
				if (eventType == XmlPullParser.START_TAG) {
					String nodeName = parser.getName();

					if ("data".equalsIgnoreCase(nodeName)) {
						dto = new MinnanoEmojiFeed();
						entryFlag = true;

						for (int index = 0; index < parser.getAttributeCount(); index++) {
							String attrName = parser.getAttributeName(index);
							String attrValue = parser.getAttributeValue(index).trim();

							if ("id".equalsIgnoreCase(attrName)) {
								dto.id = attrValue;
							} else if ("amebaId".equalsIgnoreCase(attrName)) {
								dto.amebaId = attrValue;
							} else if ("path".equalsIgnoreCase(attrName)) {
								dto.path = attrValue;
							}
						}
					} else if (entryFlag) {
						// nextText advances the parser to this child's end tag, so the next() at
						// the loop's end moves past it.
						String elm = parser.nextText().trim();

						if ("title".equalsIgnoreCase(nodeName)) {
							dto.title = elm;
						}
						if ("update_date".equalsIgnoreCase(nodeName)) {
							dto.update_date = elm;
						}
					}
				}

				// 終了タグ
				if (eventType == XmlPullParser.END_TAG) {
					String nodeName = parser.getName();

					// エントリの場合
					if ("data".equalsIgnoreCase(nodeName)) {
						contentList.add(dto);
						entryFlag = false;
					}
				}

				eventType = parser.next();
			}

		} finally {
			IOUtils.closeQuietly(is);
		}

		Log.d(TAG, "== XML Parse End ==");

		return contentList;
	}
}
