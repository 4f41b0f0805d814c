/*
 * Turns one BeanEntryFeed into a standalone UTF-8 XML entry document, using an XmlSerializer over
 * an in-memory buffer. The entry element holds title, published, publishFlg, themeId and content
 * in that fixed order. The bytes are returned only after the document is ended and flushed.
 */
package jp.torsanex.xml;

import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;

import jp.torsanex.utility.AmebaUtility;

import org.apache.commons.io.IOUtils;
import org.xmlpull.v1.XmlSerializer;

public class XmlEntryFeedSerializer {
	private static final String ENTRY = "entry";
	private static final String TITLE = "title";
	private static final String CONTENT = "content";
	private static final String PUBLISHFLG = "publishFlg";
	private static final String PUBLISHED = "published";
	private static final String THEME_ID = "themeId";

	private static final String TYPE = "type";
	private static final String MODE = "mode";
	private static final String XML_LANG = "xml:lang";

	@SuppressWarnings("rawtypes")
	private XmlEntryFeedSerializer() {
	}

	public static byte[] write(BeanEntryFeed feed) throws IOException {

		// 2048 is only the starting capacity; the buffer grows for longer content.
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(2048);
		try {

			XmlSerializer xmlSerializer = Xml.newSerializer();
			String encoding = "UTF-8";
			xmlSerializer.setOutput(byteArrayOutputStream, encoding);

			xmlSerializer.startDocument(encoding, true);

			xmlSerializer.startTag("", ENTRY);

			xmlSerializer.startTag("", TITLE);
			xmlSerializer.attribute("", TYPE, "text/html");
			xmlSerializer.attribute("", MODE, "escaped");
			// text escapes markup characters, so HTML in title and content is written as escaped
			// text, in line with mode="escaped".
			xmlSerializer.text(feed.title);
			xmlSerializer.endTag("", TITLE);

			xmlSerializer.startTag("", PUBLISHED);
			// published is taken as epoch milliseconds and formatted with the same pattern
			// XmlEntryFeedParser reads.
			xmlSerializer.text(AmebaUtility.date2String(new Date(feed.published), "yyyy-MM-dd HH:mm:ss"));
			xmlSerializer.endTag("", PUBLISHED);

			xmlSerializer.startTag("", PUBLISHFLG);
			xmlSerializer.text(feed.publishFlg);
			xmlSerializer.endTag("", PUBLISHFLG);

			xmlSerializer.startTag("", THEME_ID);
			xmlSerializer.text(feed.themeId);
			xmlSerializer.endTag("", THEME_ID);

			xmlSerializer.startTag("", CONTENT);
			xmlSerializer.attribute("", TYPE, "text/html");
			xmlSerializer.attribute("", MODE, "escaped");
			xmlSerializer.attribute("", XML_LANG, "ja");
			xmlSerializer.text(feed.content);
			xmlSerializer.endTag("", CONTENT);

			xmlSerializer.endTag("", ENTRY);

			xmlSerializer.endDocument();

			// flush pushes buffered output into the byte stream; without it toByteArray could
			// return a truncated document.
			xmlSerializer.flush();

			return byteArrayOutputStream.toByteArray();

		} finally {
			IOUtils.closeQuietly(byteArrayOutputStream);
		}
	}
}
