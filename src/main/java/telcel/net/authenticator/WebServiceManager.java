/*
 * Every call goes through send, which posts name and value pairs as a URL-encoded form to the
 * configured base address plus a path, and returns the body only for a 200 reply. post parses that
 * body as JSON, readToken stores the token and secret a reply carries, and signature signs the
 * current token with the current secret. The instance therefore carries sign-in state from one
 * call to the next, so the steps must run in order. Each step reports success as a boolean and
 * leaves the state unchanged on failure.
 */
package telcel.net.authenticator;

import android.util.Log;

import com.selsavan.libcommon.network.HTTPRequestHelper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Client of the operator's usage web service. Its address is the setting "telcel.webservice.url".
 * Sign-in: the network vouches for the line (header enrichment) and the service hands the final
 * token and secret at once; otherwise a request token, a registration whose code the service sends
 * to the line by SMS, the code's confirmation, the authorization and the access token. Signed
 * requests carry the token and its HMAC-SHA256 under the token secret.
 */
public class WebServiceManager {

	public static final String TAG = "WebServiceManager";
	public static final String DEFAULT_URL = "https://api.mobile-operator.example/rs/consumo";

	private final String m_Msisdn;
	private final String m_AppId;
	private final String m_SimId;
	private final String m_Roaming;

	/**
	 * Filled by readToken or by the setters; the setters let a caller put back a token and secret
	 * obtained earlier without repeating the steps.
	 */
	private String m_OAuthToken = "";
	private String m_OAuthTokenSecret = "";
	/**
	 * Set by confirm and sent by authorize and accessToken, so confirm must succeed before either
	 * of those.
	 */
	private String m_Verifier = "";

	private WebServiceManager(String msisdn, String appId, String simId, String roaming) {
		m_Msisdn = msisdn;
		m_AppId = appId;
		m_SimId = simId;
		m_Roaming = roaming;
	}

	/**
	 * Each call builds a new instance, so sign-in state is never shared between callers.
	 */
	public static WebServiceManager getInstance(String msisdn, String appId, String simId, String roaming) {
		return new WebServiceManager(msisdn, appId, simId, roaming);
	}

	public String getOAuthToken() {
		return m_OAuthToken;
	}

	public void setOAuthToken(String token) {
		m_OAuthToken = token;
	}

	public String getOAuthTokenSecret() {
		return m_OAuthTokenSecret;
	}

	public void setOAuthTokenSecret(String secret) {
		m_OAuthTokenSecret = secret;
	}

	public boolean headerEnrichment() {
		// Sent unsigned, with only the line's identity. On success, the reply's token and secret
		// replace the current ones.
		return readToken(post("/header_enrichment", "msisdn", m_Msisdn, "appId", m_AppId, "simId", m_SimId));
	}

	public boolean requestToken() {
		// Uses the same form as headerEnrichment on another path. The request token and secret it
		// stores are what register, confirm, authorize and accessToken then sign with.
		return readToken(post("/request_token", "msisdn", m_Msisdn, "appId", m_AppId, "simId", m_SimId));
	}

	// The service sends the registration code to the line by SMS
	public boolean register() {
		// Succeeds on any 200 reply whose body parses as JSON; the content of that reply is not
		// read.
		return post("/register", "token", m_OAuthToken, "signature", signature(), "msisdn", m_Msisdn) != null;
	}

	public boolean confirm(String code) {
		JSONObject reply = post("/confirm", "token", m_OAuthToken, "signature", signature(), "code", code);
		// optString gives "" for a missing verifier, which counts as failure and keeps the
		// verifier held before.
		if (reply == null || reply.optString("verifier").isEmpty()) {
			return false;
		}
		m_Verifier = reply.optString("verifier");
		return true;
	}

	public boolean authorize() {
		JSONObject reply = post("/authorize", "token", m_OAuthToken, "signature", signature(), "verifier", m_Verifier);
		// A missing authorized field counts as false.
		return reply != null && reply.optBoolean("authorized", false);
	}

	public boolean accessToken() {
		// On success, the access token and secret replace the request token and secret, so later
		// signatures use them.
		return readToken(post("/access_token", "token", m_OAuthToken, "signature", signature(), "verifier", m_Verifier));
	}

	// The service's JSON reply, or null when the request is refused or redirected
	public String getUsage() {
		// Unlike the other calls, the body comes straight from send without being parsed as JSON.
		return send("/usage", "token", m_OAuthToken, "signature", signature(), "roaming", m_Roaming);
	}

	private boolean readToken(JSONObject reply) {
		// Token and secret must both be present. On failure neither field changes, so a partial
		// reply never pairs a new token with an old secret.
		if (reply == null || reply.optString("token").isEmpty() || reply.optString("secret").isEmpty()) {
			return false;
		}
		m_OAuthToken = reply.optString("token");
		m_OAuthTokenSecret = reply.optString("secret");
		return true;
	}

	private String signature() {
		try {
			// HMAC-SHA256, keyed with the secret's UTF-8 bytes, over the token's UTF-8 bytes,
			// written as lowercase hex: the 32 result bytes give 64 characters.
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(m_OAuthTokenSecret.getBytes("UTF-8"), "HmacSHA256"));
			StringBuilder hex = new StringBuilder();
			for (byte b : mac.doFinal(m_OAuthToken.getBytes("UTF-8"))) {
				// %02x keeps the leading zero and prints negative bytes unsigned: 0x0a gives "0a",
				// and -1 gives "ff".
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			// A failure to sign is not raised; the request still goes out with the signature field
			// empty.
			return "";
		}
	}

	private JSONObject post(String path, String... params) {
		String reply = send(path, params);
		try {
			// A null body from a failed request passes through as null, and a body that is not
			// JSON also becomes null.
			return reply == null ? null : new JSONObject(reply);
		} catch (Exception e) {
			Log.d(TAG, path + ": not a JSON reply");
			return null;
		}
	}

	// POSTs the form and returns the body of a 200 reply, or null
	private String send(String path, String... params) {
		HttpURLConnection connection = null;
		try {
			StringBuilder form = new StringBuilder();
			// Reads params as name and value pairs. A trailing name with no value is dropped, so
			// three params send only the first pair.
			for (int i = 0; i + 1 < params.length; i += 2) {
				if (form.length() > 0) {
					form.append('&');
				}
				// Only values are URL-encoded, and names go as given. A null value is sent as an
				// empty value, so a null code gives "code=".
				form.append(params[i]).append('=').append(URLEncoder.encode(params[i + 1] == null ? "" : params[i + 1], "UTF-8"));
			}
			String base = System.getProperty("telcel.webservice.url", DEFAULT_URL);
			connection = (HttpURLConnection) new URL(base + path).openConnection();
			// Redirects are not followed, so a 3xx reply fails the 200 check below instead of
			// returning another page's body. The read timeout is 60 s, longer than the 15 s
			// connect timeout.
			connection.setInstanceFollowRedirects(false);
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(60000);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			int status = connection.getResponseCode();
			// Any status other than 200 counts as failure, including other 2xx codes.
			if (status != HttpURLConnection.HTTP_OK) {
				Log.d(TAG, path + ": HTTP " + status);
				return null;
			}
			return HTTPRequestHelper.ReadStream(connection.getInputStream());
		} catch (Exception e) {
			Log.d(TAG, path + ": " + e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
