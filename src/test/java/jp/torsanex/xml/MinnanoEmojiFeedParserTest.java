/*
 * Feeds MinnanoEmojiFeedParser XML from UTF-8 strings and checks the MinnanoEmojiFeed objects it
 * returns, together with their URL and img tag.
 */
package jp.torsanex.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * みんなの絵文字 API の一覧の読み取りと、本文に入れるタグ.
 */
@RunWith(RobolectricTestRunner.class)
public class MinnanoEmojiFeedParserTest {

	private static List<MinnanoEmojiFeed> parse(String xml) throws Exception {
		return MinnanoEmojiFeedParser.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void readsEachDataItemAndMakesItsTag() throws Exception {
		// The first data item uses upper-case attribute names, padded values and an unknown
		// element. The title after the last data item belongs to no item, so exactly two feeds are
		// expected.
		List<MinnanoEmojiFeed> list = parse("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<result><total>2</total>"
				+ "<data ID=\" 501 \" AMEBAID=\"bob\" Path=\"/img/501.gif\"><title> 笑顔 &amp; &lt;ウインク&gt; </title>"
				+ "<update_date>2012-03-07 09:05:00</update_date><other>x</other></data>"
				+ "<data id=\"502\" amebaId=\"carol\" path=\"/img/502.png\"><title>\"花\"</title></data><title>外</title></result>");
		assertEquals(2, list.size());
		MinnanoEmojiFeed first = list.get(0);
		assertEquals("501", first.id);
		assertEquals("bob", first.amebaId);
		// The title is trimmed and its entities decoded on reading, then escaped again for the alt
		// attribute, with quotes included as the second item shows.
		assertEquals("笑顔 & <ウインク>", first.title);
		assertEquals("2012-03-07 09:05:00", first.update_date);
		// getUrl prefixes the path with the emoji host.
		assertEquals("http://emoji.ameba.jp/img/501.gif", first.getUrl());
		assertEquals("<img src=\"http://emoji.ameba.jp/img/501.gif\" alt=\"笑顔 &amp; &lt;ウインク&gt;\" />", first.createImageTagString());
		assertEquals("<img src=\"http://emoji.ameba.jp/img/502.png\" alt=\"&quot;花&quot;\" />", list.get(1).createImageTagString());
		assertNull(list.get(1).update_date);
	}

	@Test
	public void missingPartsStayEmptyAndBrokenDocumentsThrow() throws Exception {
		// An item with only an id leaves the other fields null. Without a path there is no URL,
		// and the tag is an empty string rather than an img with a missing src.
		MinnanoEmojiFeed bare = parse("<result><data id=\"7\"></data></result>").get(0);
		assertNull(bare.amebaId);
		assertNull(bare.title);
		assertNull(bare.getUrl());
		assertEquals("", bare.createImageTagString());
		try {
			parse("Forbidden");
			fail();
		} catch (Exception expected) {
			// 一覧でない応答は読み込み失敗になる
		}
	}
}
