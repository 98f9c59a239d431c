/*
 * Collects feedback fields through setters and sends them as one JSON POST to a URL built from a
 * template. submitForm does blocking network I/O with 30-second timeouts. It returns true only for
 * an HTTP 200 reply whose JSON "response" field equals "success", ignoring case. Every other
 * outcome, including a thrown exception, gives false.
 */
package telcel.net;

import android.util.Log;

import java.util.TreeMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FeedbackForm{
	/**
	 * Comes from the system property telcel.feedback.url, or a default template. Either way it
	 * should contain the {categoryId}, {countryId} and {appId} placeholders that submitForm fills
	 * in.
	 */
	private String URL = System.getProperty("telcel.feedback.url", "http://feedback.example:8090/appFeedback/service/feedback/application/{categoryId}/{countryId}/{appId}");
	
	private String categoryId;
	private String countryId;
	private String appId;
	private String userMail; 
	private String versionCode; 
	private String versionName;
	private String versionAndroid;
	private String userId;
	private String message;
	private String userAgent;
		
	public String getCategoryId() {
		return categoryId;
	}
	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}
	public String getCountryId() {
		return countryId;
	}
	public void setCountryId(String countryId) {
		this.countryId = countryId;
	}
	public String getAppId() {
		return appId;
	}
	public void setAppId(String appId) {
		this.appId = appId;
	}
	public String getUserMail() {
		return userMail;
	}
	public void setUserMail(String userMail) {
		this.userMail = userMail;
	}
	public String getVersionCode() {
		return versionCode;
	}
	public void setVersionCode(String versionCode) {
		this.versionCode = versionCode;
	}
	public String getVersionName() {
		return versionName;
	}
	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}
	public String getVersionAndroid() {
		return versionAndroid;
	}
	public void setVersionAndroid(String versionAndroid) {
		this.versionAndroid = versionAndroid;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public String getUserAgent() {
		return this.userAgent;
	}
	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}
	
	public boolean submitForm() {
		// String.replace throws NullPointerException on a null replacement. This runs outside the
		// try, so categoryId, countryId and appId must be set first. For example, categoryId "3"
		// turns ".../application/{categoryId}/..." into ".../application/3/...".
		String feedBackurl = this.URL.replace("{categoryId}", this.categoryId);
		feedBackurl = feedBackurl.replace("{countryId}", this.countryId);
		feedBackurl = feedBackurl.replace("{appId}", this.appId);
		
		// Both timeouts are 30000 ms, that is 30 seconds for connecting and 30 for each wait on
		// data.
		HttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established. The default value is zero, that means the timeout is not used. 
		int timeoutConnection = 30000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = 30000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		
		boolean result = false;
		
		Log.d(UsageSyncTelcelV2.TAG,"Feedback url:"+feedBackurl);
		HttpPost post = new HttpPost(feedBackurl);	
		post.setHeader("Content-Type", "application/json");		
		
		// The top level holds userMail and message, and the info object is added under "info"
		// below. The result is {"userMail","message","info":{versionCode, versionName, soVersion,
		// userAgent, userId}}, with the Android version sent as soVersion.
		TreeMap<String,Object> infoParams = new TreeMap<String,Object>();
		infoParams.put("userMail", this.userMail);
		infoParams.put("message", this.message);
		JSONObject jSonMain = new JSONObject(infoParams); 
		
		JSONObject jSonInfo = new JSONObject();
		
		try{
			jSonInfo.put("versionCode", this.versionCode);
			jSonInfo.put("versionName", this.versionName);
			jSonInfo.put("soVersion", this.versionAndroid);
			jSonInfo.put("userAgent", this.userAgent);
			jSonInfo.put("userId", this.userId);
			jSonMain.put("info", jSonInfo);
		
			Log.d(UsageSyncTelcelV2.TAG,"Feedback param:" + jSonMain.toString());
			// The body is encoded as UTF-8 and typed as JSON, matching the request header.
			StringEntity entity = new StringEntity(jSonMain.toString(),HTTP.UTF_8);
			entity.setContentType("application/json");
			post.setEntity(entity);
			
			HttpResponse response = null;
	        response = httpclient.execute(post);
			int responseCode = response.getStatusLine().getStatusCode();
			
	        // Only a 200 reply is read. A reply that is not a JSON object, or has no "response"
	        // key, throws inside the try and leaves the result false.
	        if (responseCode == HttpStatus.SC_OK){
	        	String jSonResponse = EntityUtils.toString(response.getEntity());
	        	Log.d(UsageSyncTelcelV2.TAG,"Feedback successfuly submited with response: "+jSonResponse);
	        	JSONTokener responseMsg = new JSONTokener(jSonResponse);
	        	JSONObject responseObject = (JSONObject) responseMsg.nextValue();
	        	if (responseObject.getString("response").equalsIgnoreCase("success")) result = true;
	        } else {
	        	Log.d(UsageSyncTelcelV2.TAG,"Feedback failed: "+responseCode);
	        }
		} catch(Exception e) {
			Log.d(UsageSyncTelcelV2.TAG,"submitForm error: " + e.toString());
		} finally {
			// Closes the connection, whatever the reply
			httpclient.getConnectionManager().shutdown();
		}
        	
		// Stays false unless the success check above set it.
		return result;   
	}
}
