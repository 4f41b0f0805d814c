/*
 * Checks the Atom XML the app writes and reads for entries, themes and image uploads. Serializers
 * are checked by substrings of their output, and parsers by the values they pull from small
 * hand-written documents or from a file. The entry case writes a feed and parses it back, so the
 * serializer and parser must agree on element names and escaping.
 */
package jp.torsanex.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.torsanex.AppTestCase;
import jp.torsanex.utility.AmebaUtility;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class XmlFeedsTest extends AppTestCase {

	private static ByteArrayInputStream in(String xml) {
		return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
	}

	/** 投稿する記事の XML は、一覧の読み取りで同じ値に戻る (日時は秒まで、マークアップはエスケープされて) */
	@Test
	public void entryWrittenForPostingReadsBack() throws Exception {
		// The title and content hold markup so that escaping can be seen in both directions, and
		// published carries a 123 ms tail.
		BeanEntryFeed feed = new BeanEntryFeed();
		feed.title = "A & <B>";
		feed.content = "<div align=\"left\"><img src=\"x\" /></div>";
		feed.published = 1700000000123L;
		feed.publishFlg = "2";
		feed.themeId = "10002";
		String xml = new String(XmlEntryFeedSerializer.write(feed), StandardCharsets.UTF_8);
		assertTrue(xml, xml.contains("&lt;div align=\"left\"&gt;"));

		BeanEntryFeed read = XmlEntryFeedParser.parseEntryList(in(xml)).get(0);
		assertEquals(feed.title, read.title);
		assertEquals(feed.content, read.content);
		// 1700000000123 loses its milliseconds and reads back as 1700000000000.
		assertEquals(1700000000000L, read.published);
		assertEquals("2", read.publishFlg);
		assertEquals("10002", read.themeId);
	}

	/** 記事フィード: ブログ名、次ページのリンク、記事ごとの閲覧・編集・削除のリンク */
	@Test
	public void entryFeedGivesTitleNextPageAndLinks() throws Exception {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><feed xmlns=\"http://purl.org/atom/ns#\"><title>ブログ</title>"
				+ "<link rel=\"entry.next\" href=\"http://h/entries?page=2\"/>"
				+ "<entry><title>一</title><link rel=\"alternate\" href=\"http://h/1.html\"/><link rel=\"entry.edit\" href=\"http://h/e/1\"/>"
				+ "<link rel=\"entry.delete\" href=\"http://h/d/1\"/><published>2030-01-05 09:05:00</published></entry>"
				+ "<entry><title>二</title></entry></feed>";
		assertEquals("ブログ", XmlEntryFeedParser.parseBlogTitle(in(xml)));
		assertEquals("http://h/entries?page=2", XmlEntryFeedParser.parseEntryNext(in(xml)));
		List<BeanEntryFeed> entries = XmlEntryFeedParser.parseEntryList(in(xml));
		// The second entry has no links or date yet still counts, making two entries.
		assertEquals(2, entries.size());
		assertEquals("http://h/1.html", entries.get(0).alternate);
		assertEquals("http://h/e/1", entries.get(0).entryEdit);
		assertEquals("http://h/d/1", entries.get(0).entryDelete);
		// The feed's 2030-01-05 09:05:00 must give the same millisecond value as 2030/01/05 09:05
		// parsed by AmebaUtility with a SimpleDateFormat in the default time zone.
		assertEquals(AmebaUtility.convertStringDateToLong("2030/01/05 09:05", new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm")),
				entries.get(0).published);
		// A feed with no entry.next link gives an empty string, not null.
		assertEquals("", XmlEntryFeedParser.parseEntryNext(in("<feed><entry><title>x</title></entry></feed>")));
	}

	/** テーマ: 追加の XML は名前を運び、テーマフィードはファイルから ID と名前を読む */
	@Test
	public void themeFeedAndNewTheme() throws Exception {
		// The serializer must escape & in the theme name.
		assertTrue(new String(XmlThemeFeedSerializer.write("料理&酒"), StandardCharsets.UTF_8).contains("<theme><name>料理&amp;酒</name></theme>"));
		// XmlThemeFeedParser reads from a file path, so the feed is first written under the app's
		// files directory. Ids come back as strings, in document order.
		File file = new File(app.getFilesDir(), "theme_feed.xml");
		FileUtils.writeStringToFile(file, "<feed><theme><id>10001</id><name>日記</name></theme><theme><id>10002</id><name>旅行</name></theme></feed>", "UTF-8");
		List<BeanThemeFeed> themes = XmlThemeFeedParser.parse(file.getPath());
		assertEquals(2, themes.size());
		assertEquals("10002", themes.get(1).id);
		assertEquals("旅行", themes.get(1).name);
	}

	/** 画像: アップロードの XML は型と Base64 を運び、応答から画像の URL を、記事の作成応答から記事の URL を読む */
	@Test
	public void imageUploadAndNewEntryAnswers() throws Exception {
		// MIME_TYPE becomes the content element's type attribute and BASE64_STR its text, marked
		// with mode base64.
		Map<String, String> params = new HashMap<String, String>();
		params.put("MIME_TYPE", "image/png");
		params.put("BASE64_STR", "QUJD");
		String xml = new String(XmlImageUploadSerializer.write(params), StandardCharsets.UTF_8);
		assertTrue(xml, xml.contains("<content type=\"image/png\" mode=\"base64\">QUJD</content>"));

		// The image parser takes the alternate link and skips edit, giving an empty string when
		// there is no alternate. The new-entry parser likewise skips service.edit and takes
		// alternate.
		assertEquals("http://h/img/1.png", XmlImageUploadParser.parse(in(
				"<entry><link rel=\"edit\" href=\"http://h/x\"/><link rel=\"alternate\" href=\"http://h/img/1.png\"/></entry>")));
		assertEquals("", XmlImageUploadParser.parse(in("<entry><link rel=\"edit\" href=\"http://h/x\"/></entry>")));
		assertEquals("http://h/entry-3.html", XmlNewEntryParser.parse(in(
				"<entry><link rel=\"service.edit\" href=\"http://h/e/3\"/><link rel=\"alternate\" href=\"http://h/entry-3.html\"/></entry>")));
	}
}
