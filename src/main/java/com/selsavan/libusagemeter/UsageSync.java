/*
 * Runs one usage synchronisation on a worker thread and gives subclasses HTTP, XML and date
 * helpers. run() tells the MainUsageService that the sync started and asks the subclass whether it
 * is ready. It then calls StartSync and reports MESSAGE_NOT_READY, MESSAGE_OK or MESSAGE_ERROR
 * through finishSynchro, and finally marks the instance finished. Each request helper builds its
 * own single-connection client, passes the URL through getProxyLogUrl and reads the body with
 * ReadHttpResponse. ReadXml and the element and attribute getters turn that text into typed
 * values, falling back to caller defaults.
 */
package com.selsavan.libusagemeter;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.selsavan.libcommon.utils.UsageMeterUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class UsageSync implements Runnable {

	// /////////////////////////////////////////////////
	// Attributes
	// /////////////////////////////////////////////////

	public static final int MESSAGE_OK = 0;
	public static final int MESSAGE_ERROR = 1;
	/**
	 * Reported when IsReadyForSync returns false; StartSync is then never called.
	 */
	public static final int MESSAGE_NOT_READY = 3;
	
	// status of synchro - true is finish 
	protected boolean mFinish = false;
	
	// service to use
	protected MainUsageService m_Context = null;
	protected UsageMeter m_Usage = null;

	/**
	 * Starts false, so by default getProxyLogUrl returns request URLs unchanged.
	 */
	protected boolean DEBUG_USE_PROXYLOG = false;

	
	/**
	 * Subclasses decide how a usage threshold alert is raised; UsageSyncVirtual leaves it empty.
	 */
	abstract public void SendAlertUsage(long threshold);
	
	// /////////////////////////////////////////////////
	// Constructors
	// /////////////////////////////////////////////////
	public UsageSync(MainUsageService context) {
		m_Context = context;
		mFinish = false;
	}

	// /////////////////////////////////////////////////
	// Public Methods
	// /////////////////////////////////////////////////
	
	public void SetUsageMeterToSync(UsageMeter usage){
		// Must be set before run when StartSync or getProxyLogUrl reads m_Usage, since it starts
		// as null.
		m_Usage = usage;
	}

	/**
	 * Any exception from the start notice, the readiness check or StartSync is reported as
	 * MESSAGE_ERROR instead of escaping the thread.
	 */
	public void run() {
		try {
			m_Context.sendSyncStart();
			if ( IsReadyForSync() == false){
				m_Context.finishSynchro(this, MESSAGE_NOT_READY); // not ready
				return;
			}
			
			
			boolean result = StartSync();
			if ( result ){
				m_Context.finishSynchro(this, MESSAGE_OK); // OK
			}else{
				m_Context.finishSynchro(this, MESSAGE_ERROR); // Error
			}
		} catch (Exception ex) {

			m_Context.finishSynchro(this, MESSAGE_ERROR); // Error
		} finally {
			// mFinish is set before sendSyncEnd, so isSyncFinish() already returns true when the
			// end notice goes out.
			mFinish = true;
			m_Context.sendSyncEnd();
		}
	}

	public boolean isSyncFinish() {
		return mFinish;
	}


	/**
	 * Maps a 1-based retry count to a delay in milliseconds: 1 gives 30000, 2 gives 3*60*1000 =
	 * 180000 and 3 gives 300000. Any other value, such as 0 or 4, returns 0 and logs nothing.
	 */
	public long GetRetryTime(int retry) {

		long retunvalue = 0;
		if ( retry == 1 ){
			Log.i("UsageMeterService", "Server Response has failed, retry in 30 sec");
			retunvalue = 30000; // 30 sec
		}else if ( retry == 2 ){
			Log.i("UsageMeterService", "Server Response has failed, retry in 3 min");
			retunvalue = 3 * 60 * 1000;  // 3 min
		}else if ( retry == 3){
			Log.i("UsageMeterService", "Server Response has failed, retry in 5 min");
			retunvalue = 5 * 60 * 1000 ; // 5 min
		}
		
		return retunvalue;
	}

	// /////////////////////////////////////////////////
	// Abstract Methods
	// /////////////////////////////////////////////////

	protected abstract boolean IsReadyForSync();
	
	protected abstract boolean StartSync();

	protected abstract boolean IsEnableAutoNextCycle();
	protected abstract boolean IsAutoLoadLastKnowSim();
	
	// /////////////////////////////////////////////////
	// private/Protected Methods
	// /////////////////////////////////////////////////

	protected String UrlEncode(String url){
		// If encoding throws, the input comes back unencoded; a null input makes encode throw, so
		// null is returned.
		String dest = url;
		try{
			dest = URLEncoder.encode(url, "utf-8");
		}catch(Exception ex){
			
		}
		return dest;
	}
	
	protected String getProxyLogUrl(String url){
		String filter = url;
		
		// The wrapping URL carries the real URL encoded as a parameter, plus the customer number,
		// the stored total_retry_counter and the tGuardAttemptCounter option, so m_Usage must
		// already be set.
		if ( DEBUG_USE_PROXYLOG ){
			
			SharedPreferences setting = m_Context.getSharedPreferences(
					"usage_meter_setting", Context.MODE_PRIVATE);
			
			
			String Ctn = UsageMeterUtils.getCustomerNumber(m_Context);
			int RetryUsage = setting.getInt("total_retry_counter", 0);
			long TGuardCounter = m_Usage.GetOptionInt("tGuardAttemptCounter", 0L);
		
			
			filter = "http://utils.example/proxylog/?proxy_url=" + UrlEncode(url);
			filter += "&Ctn=" + Ctn;
			filter += "&RetryUsage="+ String.valueOf(RetryUsage);
			filter += "&TGuardCounter=" + String.valueOf(TGuardCounter);
		}
	
		return filter;
	}
	
	protected String ExecuteRequestGet(String url) {
		
		String urlfilter = getProxyLogUrl(url);
		
		// A fresh registry, connection manager and client are built on every call, with http
		// mapped to port 80 and https to 443.
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https",
				SSLSocketFactory.getSocketFactory(), 443));

		HttpParams params = new BasicHttpParams();
		// Gives up after 15 s when connecting and after 60 s of silence while reading.
		HttpConnectionParams.setConnectionTimeout(params, 15000);
		HttpConnectionParams.setSoTimeout(params, 60000);
		SingleClientConnManager mgr = new SingleClientConnManager(params,
				schemeRegistry);
		HttpClient httpClient = new DefaultHttpClient(mgr, params);
		HttpGet httpGet = new HttpGet(urlfilter);

		String resultstring = "";
		try {
			// Network and protocol errors are only logged, and the method returns an empty string,
			// which callers see the same way as an empty body.
			HttpResponse response = httpClient.execute(httpGet);
			resultstring = ReadHttpResponse(response);
		} catch (Exception ex) {
			Log.d("UsageMeterService", "Error : " + ex.toString());
		} finally {
			// Shutting down the manager closes its one connection, so no client outlives the call.
			mgr.shutdown();
		}

		return resultstring;
	}
	
	protected String ExecuteRequest(String url, AbstractHttpEntity entity) {
		
		String urlfilter = getProxyLogUrl(url);
		
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https",
				SSLSocketFactory.getSocketFactory(), 443));

		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 15000);
		HttpConnectionParams.setSoTimeout(params, 60000);
		SingleClientConnManager mgr = new SingleClientConnManager(params,
				schemeRegistry);
		HttpClient httpClient = new DefaultHttpClient(mgr, params);
		HttpPost httpPost = new HttpPost(urlfilter);
		// Only this POST helper adds the SOAPAction header with the value getUsage; in every other
		// way it matches ExecuteRequestPost.
		httpPost.addHeader("SOAPAction", "getUsage");
		String resultstring = "";
		try {

			// A null entity sends the POST with no body.
			if (entity != null)
				httpPost.setEntity(entity);

			HttpResponse response = httpClient.execute(httpPost);
			resultstring = ReadHttpResponse(response);
		} catch (Exception ex) {
			Log.d("UsageMeterService", "Error : " + ex.toString());
		} finally {
			mgr.shutdown();
		}

		return resultstring;
	}
	
	protected String ExecuteRequestPost(String url, AbstractHttpEntity entity) {
		
		String urlfilter = getProxyLogUrl(url);
		
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https",
				SSLSocketFactory.getSocketFactory(), 443));

		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 15000);
		HttpConnectionParams.setSoTimeout(params, 60000);
		SingleClientConnManager mgr = new SingleClientConnManager(params,
				schemeRegistry);
		HttpClient httpClient = new DefaultHttpClient(mgr, params);
		HttpPost httpPost = new HttpPost(urlfilter);

		String resultstring = "";
		try {

			// A null entity sends the POST with no body.
			if (entity != null)
				httpPost.setEntity(entity);

			HttpResponse response = httpClient.execute(httpPost);
			resultstring = ReadHttpResponse(response);

		} catch (Exception ex) {
			Log.d("UsageMeterService", "Error : " + ex.toString());
		} finally {
			mgr.shutdown();
		}

		return resultstring;
	}
	
	protected String ReadHttpResponse(HttpResponse response) {
		String returnvalue = "";
		BufferedReader in = null;
		// The body is decoded with the platform default charset, not a charset declared by the
		// response.
		try {
			in = new BufferedReader(new InputStreamReader(
					response.getEntity().getContent()));

			StringBuffer sb = new StringBuffer("");
			String line;
			String NL = System.getProperty("line.separator");
			while ((line = in.readLine()) != null) {
				// Each line is ended again with the platform line separator, so CR/LF endings are
				// normalised and a non-empty result always ends with a separator.
				sb.append(line + NL);
			}

			returnvalue = sb.toString();
		} catch (IOException e) {
			// An IOException partway through discards what was already read and returns an empty
			// string.
			e.printStackTrace();
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
			}
		}
		return returnvalue;
	}
	
	public Date FullDateIsoFromString(String data) {
		// SimpleDateFormat's Z pattern needs a numeric offset, so every Z becomes -0000; for
		// example, T10:15:30.250Z becomes T10:15:30.250-0000. Milliseconds are required, and
		// unparseable text returns null.
		data = data.replace("Z", "-0000");

		SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

		Date reponse = null;
		try {
			reponse = df1.parse(data);

		} catch (ParseException ex) {

		}

		return reponse;
	}

	public Date DateFromString(String data) {
		
		// Parses to midnight in the device's default time zone; text that does not parse returns
		// null.
		SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd");
		Date reponse = null;
		try {
			reponse = df1.parse(data);
		} catch (ParseException ex) {
		}

		return reponse;
	}

	
	public Date DateFromString(String data, String format) {
		
		SimpleDateFormat df1 = new SimpleDateFormat(format);
		Date reponse = null;
		try {
			reponse = df1.parse(data);
		} catch (ParseException ex) {
		}

		return reponse;
	}
	
	public Date AddMonthToDate(Date source, int nbmonth) {
		Calendar c = Calendar.getInstance();
		c.setTime(source);
		// Calendar clamps the day to fit the target month, so the 31st plus one month in a 30-day
		// month lands on the 30th.
		c.add(Calendar.MONTH, nbmonth);
		return c.getTime();
	}

	public Date AddSecondToDate(Date source, int secondes) {
		Calendar c = Calendar.getInstance();
		c.setTime(source);
		c.add(Calendar.SECOND, secondes);
		return c.getTime();
	}
	
	protected Document ReadXml(String content) {

		Document doc = null;
		try {

			// The bytes use the platform default charset; a null or malformed content is caught
			// and null is returned.
			InputStream dataIs = new ByteArrayInputStream(content.getBytes());

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// A server response may declare no DTD, so no external or expanded entity is read
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			doc = db.parse(dataIs);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return doc;
	}

	
	protected NodeList GetElementsByTagName(Node xml, String key){
		NodeList list = null;
		// Searches every descendant, not just direct children; an empty result is turned into null
		// so callers need only a null test.
		if ((xml instanceof Element)){
			list = ((Element)xml).getElementsByTagName(key);
		}else if ((xml instanceof Document)){
			list = ((Document)xml).getElementsByTagName(key);
		}
		if ((list == null) || (list.getLength() <= 0))
			list = null;
		return list;
	}
	
	protected Node GetElementByTagName(Node xml, String key) {
		NodeList list = null;
		if ((xml instanceof Element)) {
			list = ((Element) xml).getElementsByTagName(key);
		} else if ((xml instanceof Document)) {
			list = ((Document) xml).getElementsByTagName(key);
		}

		if ((list == null) || (list.getLength() <= 0))
			return null;

		// Returns the first match in document order at any depth below xml.
		return list.item(0);
	}
	
	protected String GetElementValue(Node xml, String key, String defaultvalue) {
		Node data = GetElementByTagName(xml, key);
		// getTextContent joins the text of all descendant nodes.
		if (data != null)
			return data.getTextContent();
		return defaultvalue;
	}

	protected Double GetElementValueDouble(Node xml, String key, Double defaultvalue){
		String data = GetElementValue(xml, key, "");
		try{
			// A missing element gives an empty string, whose parse fails and keeps the default;
			// Double.parseDouble trims whitespace, so " 1.5 " still parses.
			defaultvalue = Double.parseDouble(data);
		}catch(Exception ex){
		}
		return defaultvalue;
	}
	
	protected Long GetElementValueLong(Node xml, String key, Long defaultvalue){
		String data = GetElementValue(xml, key, "");
		try{
			// Long.parseLong does not trim, so a value with surrounding whitespace, like a missing
			// element, keeps the default.
			defaultvalue = Long.parseLong(data);
		}catch(Exception ex){
	
		}
		return defaultvalue;
	}
	
	protected Boolean GetElementValueBoolean(Node xml, String key, Boolean defaultvalue){
		// Boolean.parseBoolean gives true only for "true" in any letter case; other non-empty text
		// such as "yes" or "1" gives false.
		String data = GetElementValue(xml, key, "");
		try{
			// A missing or empty element keeps the default, as for the numeric values
			if (data.length() > 0)
				defaultvalue = Boolean.parseBoolean(data);
		}catch(Exception ex){

		}
		return defaultvalue;
	}

	protected Double GetAttributeValueDouble(Node xml, String key, Double defaultvalue) {
		try {
			// A node without attributes, or a missing attribute, causes a NullPointerException
			// here; it is caught and printed, and the default is returned.
			NamedNodeMap attributes = xml.getAttributes();
			Node attribut = attributes.getNamedItem(key);
			String textattr = attribut.getNodeValue();
			defaultvalue = Double.parseDouble(textattr);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return defaultvalue;
	}

	protected Long GetAttributeValueLong(Node xml, String key, Long defaultvalue){

		try {
			// As in GetAttributeValueDouble, a missing attribute or an unparseable value returns
			// the default.
			NamedNodeMap attributes = xml.getAttributes();
			Node attribut = attributes.getNamedItem(key);
			String textattr = attribut.getNodeValue();
			defaultvalue = Long.parseLong(textattr);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return defaultvalue;
	}
	
	protected String GetAttributeValue(Node xml, String key, String defaultvalue) {

		try {
			// A missing attribute falls back to the default via the caught exception.
			NamedNodeMap attributes = xml.getAttributes();
			Node attribut = attributes.getNamedItem(key);
			defaultvalue = attribut.getNodeValue();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return defaultvalue;
	}
	
	
	
}
