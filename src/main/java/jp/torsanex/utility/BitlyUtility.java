/*
 * Shortens a URL through the bit.ly v3 shorten API, which is asked for a plain-text response; the
 * response body is returned as the short link.
 */
package jp.torsanex.utility;

import android.net.Uri;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.params.HttpMethodParams;

public class BitlyUtility {

	private static final String BIT_LY_URL_BASE = "http://api.bit.ly/v3/shorten?format=txt&login=YOUR_BITLY_LOGIN&apiKey=YOUR_BITLY_API_KEY&longUrl=";

	private BitlyUtility() {
	}

	public static String createShortURL(String longURL) throws Exception {
		// The long URL is percent-encoded so that its own query characters do not mix with the
		// API's parameters.
		String url = BIT_LY_URL_BASE + Uri.encode(longURL);

		GetMethod method = new GetMethod(url);

		try {
			HttpClient client = new HttpClient();
			client.getParams().setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 10 * 1000);
			client.getParams().setIntParameter(HttpMethodParams.SO_TIMEOUT, 0);
			// Connecting times out after 10 seconds and reading has no limit. Up to three retries
			// are made, including for requests already sent.
			client.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(3, true));

			client.executeMethod(method);

			int status = method.getStatusCode();
			// Any status other than 200 throws, so a returned string always comes from a
			// successful response.
			if (status != HttpStatus.SC_OK) {
				throw new Exception("Can't create short URL:" + status);
			}
			return method.getResponseBodyAsString();
		} finally {
			method.releaseConnection();
		}
	}
}
