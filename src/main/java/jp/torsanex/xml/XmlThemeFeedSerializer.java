/*
 * Serializes one theme name into an in-memory UTF-8 XML document, nesting it as text in a name
 * element under a theme root, and returns the encoded bytes.
 */
package jp.torsanex.xml;

import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.xmlpull.v1.XmlSerializer;

public class XmlThemeFeedSerializer {
    private XmlThemeFeedSerializer() {
    }

    private static final String THEME = "theme";
    private static final String NAME = "name";

    public static byte[] write(String themeName) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream(2048);
        try {
            XmlSerializer xml = Xml.newSerializer();
            xml.setOutput(os, "UTF-8");
            xml.startDocument("UTF-8", true);
            xml.startTag("", THEME);
            xml.startTag("", NAME);
            xml.text(themeName);
            xml.endTag("", NAME);
            xml.endTag("", THEME);
            xml.endDocument();
            // Flushing pushes any output the serializer still buffers into the byte stream, so
            // toByteArray returns the complete document.
            xml.flush();
            return os.toByteArray();
        } finally {
            IOUtils.closeQuietly(os);
        }
    }
}
