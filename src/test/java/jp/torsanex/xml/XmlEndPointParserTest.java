/*
 * Checks that XmlEndPointParser maps each Atom link rel to a key: entry.post to event_post,
 * entry.feed to event_feed, theme.post to theme_post and image.upload to image_upload.
 */
package jp.torsanex.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XmlEndPointParserTest {

	@Test
	public void mapsEachRelToItsKeyAndTheLaterLinkWins() throws Exception {
		// entry.feed appears twice, and the second href must win. The theme.feed link placed after
		// the root element closes must not be read, and parse still returns the map rather than
		// throwing.
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><feed xmlns=\"http://purl.org/atom/ns#\">"
				+ "<link rel=\"entry.post\" href=\"http://a/post\"/><link rel=\"entry.feed\" href=\"http://a/old\"/>"
				+ "<link rel=\"entry.feed\" href=\"http://a/feed\"/><link rel=\"theme.post\" href=\"http://a/tp\"/>"
				+ "<link rel=\"image.upload\" href=\"http://a/img\"/></feed><link rel=\"theme.feed\" href=\"http://a/after\"/>";
		Map<String, String> map = XmlEndPointParser.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		assertEquals("http://a/post", map.get("event_post"));
		assertEquals("http://a/feed", map.get("event_feed"));
		assertEquals("http://a/tp", map.get("theme_post"));
		assertEquals("http://a/img", map.get("image_upload"));
		assertFalse(map.containsKey("theme_feed"));
	}
}
