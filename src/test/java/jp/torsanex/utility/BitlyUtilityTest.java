/*
 * Runs BitlyUtility and TwitterActivity against the shortener registered on Host's server. It
 * covers both a successful shortening and one answered with an error.
 */
package jp.torsanex.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import jp.torsanex.AppTestCase;
import jp.torsanex.R;
import jp.torsanex.activity.TwitterActivity;
import jp.torsanex.host.Host;
import jp.torsanex.host.ShortenerService;
import jp.torsanex.host.StandInServer;

import org.junit.Test;

/**
 * 短縮URL: 長いURLは全体が渡り、短縮できなければツイートには長いURLを使う.
 */
public class BitlyUtilityTest extends AppTestCase {

	@Test
	public void wholeLongUrlIsSent() throws Exception {
		String first = BitlyUtility.createShortURL("http://s.torsanex.jp/torsa/?page=1&theme=日記");
		assertTrue(first, first.matches("http://bit\\.ly/\\w+"));
		// The two URLs differ only after the ampersand, so distinct short URLs show that the query
		// was neither cut at & nor lost when the Japanese text was encoded.
		assertNotEquals(first, BitlyUtility.createShortURL("http://s.torsanex.jp/torsa/?page=1&theme=旅行"));
	}

	@Test
	public void tweetUsesLongUrlWhenShortenerFails() throws Exception {
		// From here on, every request to the shortener host gets a 503 with a rate-limit body.
		Host.getServer().register(ShortenerService.HOST, exchange -> StandInServer.respond(exchange, 503, "text/plain", "RATE_LIMIT_EXCEEDED"));
		Intent intent = new Intent(app, TwitterActivity.class)
				.putExtra("title", "春の散歩").putExtra("url", "http://s.torsanex.jp/torsa/entry-1.html");
		TwitterActivity twitter = start(TwitterActivity.class, intent);

		assertEquals("ブログを更新しました「春の散歩」 http://s.torsanex.jp/torsa/entry-1.html", text(twitter, R.id.edt_tweet));
	}
}
