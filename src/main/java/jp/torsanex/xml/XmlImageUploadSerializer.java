/*
 * Wraps an image, already Base64-encoded by the caller, in an Atom entry XML document and returns
 * its UTF-8 bytes. The map must hold the encoded text under MAP_KEY_BASE64_STR and its MIME type
 * under MAP_KEY_MIME_TYPE.
 */
package jp.torsanex.xml;

import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.xmlpull.v1.XmlSerializer;

public class XmlImageUploadSerializer {
	private static final String ENTRY = "entry";
	private static final String CONTENT = "content";
	private static final String TITLE = "title";
	private static final String XMLNS = "xmlns";
	private static final String TYPE = "type";
	private static final String MODE = "mode";

	public static final String MAP_KEY_BASE64_STR = "BASE64_STR";
	public static final String MAP_KEY_MIME_TYPE = "MIME_TYPE";

	@SuppressWarnings("rawtypes")
	private XmlImageUploadSerializer() {
	}

	public static byte[] write(Map<String, String> paramMap) throws IOException {
		// 300はtext以外のXMLを構成するテキストの文字列に相当するサイズ
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(300 + paramMap.get(MAP_KEY_BASE64_STR).length());
		try {

			XmlSerializer xmlSerializer = Xml.newSerializer();
			String encoding = "UTF-8";
			xmlSerializer.setOutput(byteArrayOutputStream, encoding);

			xmlSerializer.startDocument(encoding, true);

			xmlSerializer.startTag("", ENTRY);
			xmlSerializer.attribute("", XMLNS, "http://purl.org/atom/ns#");
			// The namespace declarations are written as plain attributes on entry rather than
			// through setPrefix, so the serializer treats them as ordinary attributes.
			xmlSerializer.attribute("", "xmlns:" + "dc", "http://purl.org/dc/elements/1.1/");
			xmlSerializer.attribute("", MODE, "base64");

			xmlSerializer.startTag("", CONTENT);
			// The MIME type from the map becomes the content type attribute as given.
			xmlSerializer.attribute("", TYPE, paramMap.get(MAP_KEY_MIME_TYPE));
			xmlSerializer.attribute("", MODE, "base64");
			xmlSerializer.text(paramMap.get(MAP_KEY_BASE64_STR));
			xmlSerializer.endTag("", CONTENT);

			xmlSerializer.endTag("", ENTRY);

			xmlSerializer.endDocument();

			xmlSerializer.flush();

			return byteArrayOutputStream.toByteArray();

		} finally {
			IOUtils.closeQuietly(byteArrayOutputStream);
		}
	}
}
