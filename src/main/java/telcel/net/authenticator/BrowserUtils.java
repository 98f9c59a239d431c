/*
 * Requests the configured page without following redirects and reads the buyToken query parameter
 * from the Location header of a 3xx reply. Any other status, a missing header or parameter, or any
 * failure yields null.
 */
package telcel.net.authenticator;

import android.net.Uri;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks whether the operator redirects the line's web traffic to its purchase page. The page
 * checked is the setting "telcel.redirect.url".
 */
public class BrowserUtils {

	public static final String DEFAULT_URL = "http://www.mobile-operator.example/";

	// The buy token that the redirection carries, or null when there is no redirection
	public static String checkRedirectStatus() {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(System.getProperty("telcel.redirect.url", DEFAULT_URL)).openConnection();
			// Redirects are not followed; otherwise the 3xx reply and its Location header would be
			// replaced by the final page's reply.
			connection.setInstanceFollowRedirects(false);
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			int status = connection.getResponseCode();
			String location = connection.getHeaderField("Location");
			// Any 3xx status counts, for example 302 / 100 = 3. A 200 reply means there was no
			// redirection.
			if (status / 100 != 3 || location == null) {
				return null;
			}
			String buyToken = Uri.parse(location).getQueryParameter("buyToken");
			// A buyToken parameter present with an empty value is treated as absent.
			return buyToken == null || buyToken.isEmpty() ? null : buyToken;
		} catch (Exception e) {
			Log.d("BrowserUtils", "Redirection check failed: " + e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
