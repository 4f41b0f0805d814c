/*
 * Checks how TwitterUtility keeps a Twitter account in the jp.torsanex.Settings shared
 * preferences.
 */
package jp.torsanex.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.util.Arrays;

import jp.torsanex.AppTestCase;

import org.junit.Test;

/**
 * 保存した Twitter アカウントの決まり.
 */
public class TwitterUtilityTest extends AppTestCase {

	@Test
	public void savedAccountNeedsAllThreeValuesAndIsRemovedWhole() {
		TwitterUtility.saveTwitterAccount(app, new TwitterUtility.TwitterAcount("torsa_tw", "10001-token", "secret"));
		TwitterUtility.TwitterAcount saved = TwitterUtility.getSavedTwitterAccount(app);
		assertEquals(Arrays.asList("torsa_tw", "10001-token", "secret"), Arrays.asList(saved.userName, saved.token, saved.tokenSecret));

		// Dropping just the token-secret key must make the saved account unreadable as a whole,
		// giving null rather than a partial account.
		app.getSharedPreferences("jp.torsanex.Settings", Context.MODE_PRIVATE).edit().remove("twitter_account_token_secret").commit();
		assertNull(TwitterUtility.getSavedTwitterAccount(app));

		TwitterUtility.saveTwitterAccount(app, saved);
		TwitterUtility.removeSavedTwitterAccount(app);
		assertNull(TwitterUtility.getSavedTwitterAccount(app));
		// Removing the account must clear every key that saving wrote, leaving the preferences
		// file empty.
		assertEquals(0, app.getSharedPreferences("jp.torsanex.Settings", Context.MODE_PRIVATE).getAll().size());
	}
}
