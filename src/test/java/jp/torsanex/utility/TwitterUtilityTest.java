package jp.torsanex.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;

import java.util.Arrays;

import jp.torsanex.AppTestCase;
import jp.torsanex.host.Host;

import org.junit.Test;

import twitter4j.TwitterException;

/**
 * 保存した Twitter アカウントの決まりと、ツイートがそのトークンで送られること.
 */
public class TwitterUtilityTest extends AppTestCase {

	@Test
	public void savedAccountNeedsAllThreeValuesAndIsRemovedWhole() {
		TwitterUtility.saveTwitterAccount(app, new TwitterUtility.TwitterAcount("torsa_tw", "10001-token", "secret"));
		TwitterUtility.TwitterAcount saved = TwitterUtility.getSavedTwitterAccount(app);
		assertEquals(Arrays.asList("torsa_tw", "10001-token", "secret"), Arrays.asList(saved.userName, saved.token, saved.tokenSecret));

		app.getSharedPreferences("jp.torsanex.Settings", Context.MODE_PRIVATE).edit().remove("twitter_account_token_secret").commit();
		assertNull(TwitterUtility.getSavedTwitterAccount(app));

		TwitterUtility.saveTwitterAccount(app, saved);
		TwitterUtility.removeSavedTwitterAccount(app);
		assertNull(TwitterUtility.getSavedTwitterAccount(app));
		assertEquals(0, app.getSharedPreferences("jp.torsanex.Settings", Context.MODE_PRIVATE).getAll().size());
	}

	@Test
	public void tweetIsSentWithTheTokenFromLoginOnly() throws Exception {
		Host.getTwitter().addUser("torsa_tw", "tw-pass");
		TwitterUtility.TwitterAcount account = TwitterUtility.getAccessTokentByXAuth("torsa_tw", "tw-pass");
		TwitterUtility.tweet("こんにちは", account);
		assertEquals(Arrays.asList("こんにちは"), Host.getTwitter().getUser("torsa_tw").statuses);

		try {
			TwitterUtility.tweet("もう一度", new TwitterUtility.TwitterAcount("torsa_tw", "10001-notissued", account.tokenSecret));
			fail();
		} catch (TwitterException e) {
			assertEquals(401, e.getStatusCode());
		}
	}
}
