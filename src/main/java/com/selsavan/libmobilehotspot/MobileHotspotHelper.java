/*
 * Controls the device's Wi-Fi access point through WifiManager methods reached by reflection, and
 * tracks the AP state. The constructor registers this object for AP state broadcasts and the stop
 * action, reads a manifest flag, and creates the ClientsHotSpotManager instance. onReceive maps
 * alternate state codes, starts or stops client discovery, may re-enable Wi-Fi, and caches the
 * state that the getMobileHotspot queries read. SSID, password and security are kept in
 * preferences under ap_ssid, ap_password, ap_secure, ap_initpassword and ap_hidepassword, and
 * getInternalConfiguration builds the AP configuration from them.
 */
package com.selsavan.libmobilehotspot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.selsavan.libcommon.utils.PreferencesUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.Random;

public class MobileHotspotHelper extends BroadcastReceiver
{
	private static final String TAG = "MobileHotspotHelper";

	/**
	 * Serves as both the manifest metadata key read in the constructor and a boolean preference
	 * key, which is set when Wi-Fi was on before the hotspot started.
	 */
	public static final String TURN_ON_WIFI_AFTER_MHS = "TurnOnWiFiAfterMHS";
	/**
	 * These are alphabet sizes for generateRandomID: 62 draws from digits plus upper and lower
	 * case letters, and 10 draws from digits only.
	 */
	private static final int ALPHANUMERIC_KEY = 62;
	private static final int NUMERIC_KEY = 10;
	
	private MobileHotspotService m_Context;
	

	/**
	 * onReceive maps codes 10 to 14 onto these values, so the cached state never holds 10 to 14.
	 */
	public static final int WIFI_AP_STATE_DISABLING = 0;
	public static final int WIFI_AP_STATE_DISABLED = 1;
	public static final int WIFI_AP_STATE_ENABLING = 2;
	public static final int WIFI_AP_STATE_ENABLED = 3;
	public static final int WIFI_AP_STATE_FAILED = 4;
	
	// Alternate AP state values reported by some devices
	public static final int WIFI_AP_STATE_HUAWEI_DISABLING = 10;
	public static final int WIFI_AP_STATE_HUAWEI_DISABLED = 11;
	public static final int WIFI_AP_STATE_HUAWEI_ENABLING = 12;
	public static final int WIFI_AP_STATE_HUAWEI_ENABLED = 13;
	public static final int WIFI_AP_STATE_HUAWEI_FAILED = 14;

	public static final String INTENT_EVENT_MOBILEHOTSPOT_STOP = "com.selsavan.mobilehotspot.stop";
	public static final String ActiveApnName = "broadband";

	/**
	 * Holds the state last seen in a broadcast, or set at once by EnableMobileHotspot. It stays
	 * DISABLED until the first broadcast arrives.
	 */
	private int m_LastKnownStatusAP = WIFI_AP_STATE_DISABLED;
	/**
	 * Wi-Fi is turned back on after the hotspot only when both this manifest flag and the saved
	 * preference are true.
	 */
	private boolean m_bTurnOnWiFiAfterMHS = false;
	
	public MobileHotspotHelper(MobileHotspotService context)
	{
		m_Context = context;
		IntentFilter filter = new IntentFilter("android.net.wifi.WIFI_AP_STATE_CHANGED");
		filter.addAction(INTENT_EVENT_MOBILEHOTSPOT_STOP);
		context.registerReceiver(this, filter);
		
		try
		{
			// If the manifest has no metadata, metaData is null and the catch leaves the flag
			// false.
			ApplicationInfo ai = m_Context.getPackageManager().getApplicationInfo(m_Context.getPackageName(), PackageManager.GET_META_DATA);
			m_bTurnOnWiFiAfterMHS = ai.metaData.getBoolean(TURN_ON_WIFI_AFTER_MHS, false);
		}
		catch (Exception e)
		{

		}
		
		ClientsHotSpotManager.createInstance(context);
	}

	// ========
	// Receiver
	// ========

	@Override
	public void onReceive(Context context, Intent intent)
	{
		synchronized (this)
		{
			if (intent.getAction().equals("android.net.wifi.WIFI_AP_STATE_CHANGED"))
			{
				// The default 0 equals WIFI_AP_STATE_DISABLING, so an intent without the extra is
				// read as disabling.
				int state = intent.getIntExtra("wifi_state", 0);
				
				// Map alternate state values to the standard ones
				if (state == WIFI_AP_STATE_HUAWEI_DISABLING)
				{
					state = WIFI_AP_STATE_DISABLING;
				}
				else if (state == WIFI_AP_STATE_HUAWEI_DISABLED)
				{
					state = WIFI_AP_STATE_DISABLED;
				}
				else if (state == WIFI_AP_STATE_HUAWEI_ENABLING)
				{
					state = WIFI_AP_STATE_ENABLING;
				}
				else if (state == WIFI_AP_STATE_HUAWEI_ENABLED)
				{
					state = WIFI_AP_STATE_ENABLED;
				}
				else if (state == WIFI_AP_STATE_HUAWEI_FAILED)
				{
					state = WIFI_AP_STATE_FAILED;
				}
				
				// A repeated state does nothing. For example, after EnableMobileHotspot(true) sets
				// ENABLING, a broadcast of 12 maps to 2 and is skipped, then 13 maps to 3 and
				// starts the finder.
				if (m_LastKnownStatusAP != state)
				{
					if (state == WIFI_AP_STATE_ENABLED)
					{
						ClientsHotSpotManager.getInstance(m_Context).StartFinder();
					} 
					else if (state == WIFI_AP_STATE_DISABLED)
					{
						ClientsHotSpotManager.getInstance(m_Context).StopFinder();
						
						// The preference is cleared afterwards in every case, so a later shutdown
						// re-enables Wi-Fi only if EnableMobileHotspot saves it again.
						boolean bTurnOnWiFiAfterMHS = PreferencesUtils.getGenericBoolPref(m_Context, TURN_ON_WIFI_AFTER_MHS, false);
						if (m_bTurnOnWiFiAfterMHS && bTurnOnWiFiAfterMHS == true)
						{
							EnableWifi(m_Context);
						}
						
						PreferencesUtils.setGenericBoolPref(m_Context, TURN_ON_WIFI_AFTER_MHS, false);
					}
			
					Log.d(TAG, "Wifi AP State Event : " + state);
					m_LastKnownStatusAP = state;
					m_Context.refrechActivity();
				}
			}
			else if (intent.getAction().equals(INTENT_EVENT_MOBILEHOTSPOT_STOP))
			{
				m_Context.StopMobileHotspot();
			}
		}
	}
	
	public void EnableWifi(Context context)
	{
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager.isWifiEnabled() == false)
			wifiManager.setWifiEnabled(true);
	}
	
	public boolean getMobileHotspotWorking()
	{
		// True only in the two transitional states, while a switch is in progress.
		return (m_LastKnownStatusAP == WIFI_AP_STATE_ENABLING || m_LastKnownStatusAP == WIFI_AP_STATE_DISABLING);
	}
	
	public boolean getMobileHotspotEnabledOrEnabling()
	{
		return (m_LastKnownStatusAP == WIFI_AP_STATE_ENABLING || m_LastKnownStatusAP == WIFI_AP_STATE_ENABLED);
	}
	
	public boolean getMobileHotspotEnabled()
	{
		return (m_LastKnownStatusAP == WIFI_AP_STATE_ENABLED);
	}

	/**
	 * Returns true only when the reflected setWifiApEnabled call reports success, and then sets
	 * the cached state to ENABLING or DISABLING at once; the final state arrives later through
	 * onReceive. Only ENABLED counts as on, so a disable request made while ENABLING is treated as
	 * already off and does nothing.
	 */
	public Boolean EnableMobileHotspot(boolean enableAP)
	{
		Boolean bResult = false;
		if ((getMobileHotspotEnabled() == true && enableAP == true) || (getMobileHotspotEnabled() == false && enableAP == false))
		{
			// nothing, already in right state
		}
		else
		{
			Log.d(TAG, "EnableMobileHotspot : " + String.valueOf(enableAP));
			WifiManager wifi = (WifiManager) m_Context.getSystemService(Context.WIFI_SERVICE);

			// mobile hotspot enabling request, turn wifi off
			if (enableAP)
			{
				// if Wi-Fi is enabled, turn on it back after sharing Wi-Fi
				if (wifi.isWifiEnabled() == true && m_bTurnOnWiFiAfterMHS == true)
					PreferencesUtils.setGenericBoolPref(m_Context, TURN_ON_WIFI_AFTER_MHS, true);

				// The restore preference above has to be saved before this line, because it
				// depends on isWifiEnabled reading the state before Wi-Fi is switched off.
				wifi.setWifiEnabled(false);
			}
			
			// Retrieve the api configuration
			WifiConfiguration netConfig = getInternalConfiguration();
			
			try
			{
				// The configuration passed here comes from the stored preferences, not from the
				// system's saved AP settings, and building it may generate a password.
				Method method = wifi.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
				Object retobj = method.invoke(wifi, netConfig, enableAP);
				Boolean ret = (Boolean)retobj;
				if (ret == true)
				{
					if (enableAP)
					{
						m_LastKnownStatusAP = WIFI_AP_STATE_ENABLING;
					}
					else
					{
						m_LastKnownStatusAP = WIFI_AP_STATE_DISABLING;
					}
	
					bResult = true;
					m_Context.refrechActivity();
				}				
				Log.d(TAG, "EnableMobileHotspot result : " + retobj.toString());
			}
			catch (Exception e)
			{
				Log.d(TAG, "setWifiApEnabled not supported" + e.toString());
			}
		}
		
		return bResult;
	}
	
	/**
	 * True only for two exact model strings from one manufacturer; every other device takes the
	 * standard path.
	 */
	private boolean IsHTC()
	{
		boolean bResult = false;
		if (Build.MANUFACTURER.equalsIgnoreCase("HTC"))
		{
			if (Build.MODEL.equalsIgnoreCase("HTC One") || Build.MODEL.equalsIgnoreCase("HTC One mini"))
			{
				bResult = true;
			}
		}
		return bResult;
	}
	
	/**
	 * Copies the SSID, key and security type from the object held in the private mWifiApProfile
	 * field into the given configuration, which is changed in place and returned. A missing field
	 * stops the copy at that point and keeps what was already copied. A type of "open" adds NONE,
	 * and any other type adds WPA_PSK, to the bits already set.
	 */
	private WifiConfiguration getHtcWifiApConfiguration(WifiConfiguration configStandard)
	{
		WifiConfiguration htcWifiConfig = configStandard;
	    try{
	        Field mWifiApProfile;

	        mWifiApProfile = Class.forName(configStandard.getClass().getName()).getDeclaredField("mWifiApProfile");
	        mWifiApProfile.setAccessible(true);

	        Object obj_mWifiapProfile;
	        obj_mWifiapProfile = mWifiApProfile.get(configStandard);

	        Class<?> hotspotConfig;
	        hotspotConfig = Class.forName(obj_mWifiapProfile.getClass().getName());

	        Field SSID;

	        SSID = hotspotConfig.getDeclaredField("SSID");
	        SSID.setAccessible(true);
	        htcWifiConfig.SSID = (String)SSID.get(obj_mWifiapProfile);

	        Field KEY;
	        KEY = hotspotConfig.getDeclaredField("key");
	        KEY.setAccessible(true);
	        htcWifiConfig.preSharedKey = (String)KEY.get(obj_mWifiapProfile);

	        Field Security;
	        Security = hotspotConfig.getDeclaredField("secureType");
	        Security.setAccessible(true);
	        if(((String)Security.get(obj_mWifiapProfile)).equalsIgnoreCase("open"))
	        {
	        	htcWifiConfig.allowedKeyManagement.set(KeyMgmt.NONE);
	        }
	        else
	        {
                htcWifiConfig.allowedKeyManagement.set(KeyMgmt.WPA_PSK);            		
            }

	    } catch (Exception e){
	        Log.d(TAG,"getHtcWifiApConfiguration failed: " + e.getMessage());
	    }

	    return htcWifiConfig;
	}

	/**
	 * Returns null when the reflected getter is missing or fails, and the callers check for null.
	 */
	public WifiConfiguration getWifiApConfiguration()
	{
		WifiManager wifi = (WifiManager) m_Context.getSystemService(Context.WIFI_SERVICE);
		WifiConfiguration configuration = null;

		// Get WiFi status
		try
		{
			Method method = wifi.getClass().getMethod("getWifiApConfiguration");
			configuration = (WifiConfiguration)method.invoke(wifi);
			if (IsHTC() == true)
			{
				configuration = getHtcWifiApConfiguration(configuration);					
			}
		}
		catch (Exception e)
		{
			Log.d(TAG, "getWifiApConfiguration not supported" + e.toString());

		}

		return configuration;
	}

	public void setWifiApConfiguration(WifiConfiguration config)
	{
		WifiManager wifi = (WifiManager) m_Context.getSystemService(Context.WIFI_SERVICE);
		try
		{
			Method method = wifi.getClass().getMethod("setWifiApConfiguration", WifiConfiguration.class);
			method.invoke(wifi, config);
		}
		catch (Exception e)
		{
			Log.d(TAG, "setWifiApConfiguration not supported" + e.toString());
		}

	}

	public void DisconnectCurrentWifi(Context context)
	{
		WifiManager m_WifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		m_WifiManager.disconnect();
	}
	
	// ==============
	// Mobile Hotspot
	// ==============
	
	private static String generateRandomID(int key, int length)
	{
		StringBuffer id = new StringBuffer();
		Random r = new SecureRandom();
		for(int x=0; x<length;x++ )
		{
		    int index = r.nextInt(key);
		    if(index < NUMERIC_KEY)
		    {
		        id.append((char) (index+48));
		    }
		    else if(NUMERIC_KEY <= index && index < NUMERIC_KEY+26)
		    {
		        index = index - NUMERIC_KEY;
		        id.append((char) (index+65));
		    }
		    else
		    {
		        index = index - NUMERIC_KEY - 26;
		        id.append((char) (index+97));
		    }
		}
		
		return id.toString();
	}
	
	private static String getUniqueNetworkName(String prefix)
	{
		// The prefix is uppercased as well, so "ap" followed by "k3E9" gives "APK3E9".
		return (prefix + generateRandomID(ALPHANUMERIC_KEY, 4)).toUpperCase();
	}

	/**
	 * Uses the saved ap_ssid first, then the system AP SSID, which is returned without being
	 * saved, and last a new name from the prefix, which is saved.
	 */
	public String GetSSID(String prefix)
	{
		String SSID = PreferencesUtils.getGenericPref(m_Context, "ap_ssid");
		if (SSID == null || SSID.length() == 0)
		{
			Log.d(TAG, "No SSID found");
		}
		else
		{
			Log.d(TAG, "Reading SSID: " + SSID);
		}
		
		if (SSID == null || SSID.length() == 0)
		{
			WifiConfiguration config = getWifiApConfiguration();
			if (config != null && config.SSID != null && !TextUtils.isEmpty(config.SSID))
			{
				SSID = config.SSID;
			}
			else
			{
				SSID = getUniqueNetworkName(prefix);
				PreferencesUtils.setGenericPref(m_Context, "ap_ssid", SSID);
			}
		}
		else
		{
			SSID = PreferencesUtils.getGenericPref(m_Context, "ap_ssid");
		}
		
		return SSID;
	}
	
	/**
	 * Uses the saved ap_password first, then the system AP key, which is returned without being
	 * saved, and last eight random digits, which are saved and mark the AP secure. Every path sets
	 * ap_initpassword to "1", so IsConfigurationComplete and setMobileHotspot then read
	 * ap_password instead of generating one.
	 */
	public String GetPassword(Context context)
	{
		String password = PreferencesUtils.getGenericPref(context, "ap_password");
		if (password == null || password.length() == 0)
		{
			WifiConfiguration config = getWifiApConfiguration();
			if (config != null && config.preSharedKey != null && !TextUtils.isEmpty(config.preSharedKey))
			{
				PreferencesUtils.setGenericPref(context, "ap_initpassword", "1");
				password = config.preSharedKey;
				return password;
			}
			else
			{
				password = generateRandomID(NUMERIC_KEY, 8);
				PreferencesUtils.setGenericPref(context, "ap_password", password);
				PreferencesUtils.setGenericPref(context, "ap_initpassword", "1");
				PreferencesUtils.setGenericPref(context, "ap_secure", "1");				
			}
		}
		
		PreferencesUtils.setGenericPref(context, "ap_initpassword", "1");
		
		return password;
	}
	
	/**
	 * Uses the live AP config while enabled and readable, otherwise the saved ap_secure flag. A
	 * missing flag reads as "" and gives false.
	 */
	public boolean GetIsSecurity(Context context)
	{
		boolean bResult = true;
		
		WifiConfiguration config = getMobileHotspotEnabled() ? getWifiApConfiguration() : null;
		if (config != null)
		{
			boolean test1 = config.allowedKeyManagement.get(KeyMgmt.WPA_EAP);
			boolean test2 = config.allowedKeyManagement.get(KeyMgmt.WPA_PSK);
			if (test1 == false && test2 == false)
				bResult = false;
		}
		else
		{
			bResult = (PreferencesUtils.getGenericPref(context, "ap_secure").equalsIgnoreCase("1"));
		}
		
		return bResult;
	}
	
	public boolean GetIsPasswordHidden()
	{
		return (PreferencesUtils.getGenericPref(m_Context, "ap_hidepassword").equalsIgnoreCase("1"));
	}
	
	public void setPasswordHiddenConfiguration(boolean hidePassword)
	{
		PreferencesUtils.setGenericPref(m_Context, "ap_hidepassword", (hidePassword) ? "1" : "0");
	}

	/**
	 * The key management bit is chosen from ap_secure before GetPassword runs, and GetPassword may
	 * then generate a password and set ap_secure to "1".
	 */
	public WifiConfiguration getInternalConfiguration()
	{
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = PreferencesUtils.getGenericPref(m_Context, "ap_ssid");
		config.allowedKeyManagement.clear();
		if (PreferencesUtils.getGenericPref(m_Context, "ap_secure").equalsIgnoreCase("1"))
			config.allowedKeyManagement.set(KeyMgmt.WPA_PSK);
		else
			config.allowedKeyManagement.set(KeyMgmt.NONE);

		config.preSharedKey = GetPassword(m_Context);
		
		return config;
	}

	/**
	 * ap_initpassword is left as it is, so while it is not "1", the next IsConfigurationComplete
	 * or setMobileHotspot replaces this password with a generated one.
	 */
	public void setInternalConfiguration(String ssid, boolean secure, String password, boolean hidePassword)
	{
		PreferencesUtils.setGenericPref(m_Context, "ap_ssid", ssid);
		PreferencesUtils.setGenericPref(m_Context, "ap_secure", (secure) ? "1" : "0");
		PreferencesUtils.setGenericPref(m_Context, "ap_password", password);
		PreferencesUtils.setGenericPref(m_Context, "ap_hidepassword", (hidePassword) ? "1" : "0");
	}

	/**
	 * Writes only to the system AP settings, not to the preferences, and returns true in every
	 * case.
	 */
	public boolean setConfiguration(String ssid, boolean secure, String password)
	{
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = ssid;
		config.allowedKeyManagement.clear();
		if (secure)
			config.allowedKeyManagement.set(KeyMgmt.WPA_PSK);
		else
			config.allowedKeyManagement.set(KeyMgmt.NONE);

		config.preSharedKey = password;

		setWifiApConfiguration(config);
		
		return true;
	}
	
	/**
	 * Can write preferences: when ap_initpassword is not "1", it saves an eight-digit password and
	 * marks the AP secure. The configuration counts as complete when the SSID is not empty and,
	 * for a secured AP, the key is not empty. For example, SSID "APK3E9" with ap_secure "0" gives
	 * true. An exception leaves the result false.
	 */
	public static boolean IsConfigurationComplete(Context context)
	{
		boolean bReady = false;
		try
		{			
			WifiConfiguration netConfig = new WifiConfiguration();
			String SSID = PreferencesUtils.getGenericPref(context, "ap_ssid");
			netConfig.SSID = SSID;
			netConfig.allowedKeyManagement.clear();
			if (PreferencesUtils.getGenericPref(context, "ap_secure").equalsIgnoreCase("1"))
				netConfig.allowedKeyManagement.set(KeyMgmt.WPA_PSK);
			else
				netConfig.allowedKeyManagement.set(KeyMgmt.NONE);
			
			String password;
			if (PreferencesUtils.getGenericPref(context, "ap_initpassword").equalsIgnoreCase("1"))
			{
				password = PreferencesUtils.getGenericPref(context, "ap_password");
			}
			else
			{
				password = generateRandomID(NUMERIC_KEY, 8);
				PreferencesUtils.setGenericPref(context, "ap_password", password);
				PreferencesUtils.setGenericPref(context, "ap_initpassword", "1");
				PreferencesUtils.setGenericPref(context, "ap_secure", "1");
			}

			netConfig.preSharedKey = password;
			
			if (SSID != null && SSID.length() > 0)
			{
				bReady = true;
				if (netConfig.allowedKeyManagement.get(KeyMgmt.NONE) == false)
				{
					if (netConfig.preSharedKey == null || netConfig.preSharedKey.length() == 0)
					{
						bReady = false;
					}
				}
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "IsConfigurationComplete exception: " + e.getMessage());
		}
		
		Log.i(TAG, "IsConfigurationComplete: " + bReady);
		
		return bReady;
	}

	// =======
	// Statics
	// =======
	
	public static String getSSID(Context context)
	{
		// Reads the saved SSID without any of GetSSID's fallbacks.
		String SSID = PreferencesUtils.getGenericPref(context, "ap_ssid");
		return SSID;		
	}
	
	/**
	 * Turns the AP on or off without a helper instance. Unlike EnableMobileHotspot, it skips the
	 * current-state check and the Wi-Fi restore flag and leaves any cached state alone. The
	 * password is handled as in IsConfigurationComplete.
	 */
	public static boolean setMobileHotspot(Context context, boolean enableAP)
	{	
		boolean bSucceed = false;
		
		try
		{			
			WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			
			// mobile hotspot enabling request, turn wifi off
			if (enableAP)
			{
				wifi.setWifiEnabled(false);
			}
			
			WifiConfiguration netConfig = new WifiConfiguration();
			String SSID = PreferencesUtils.getGenericPref(context, "ap_ssid");
			netConfig.SSID = SSID;
			netConfig.allowedKeyManagement.clear();
			if (PreferencesUtils.getGenericPref(context, "ap_secure").equalsIgnoreCase("1"))
				netConfig.allowedKeyManagement.set(KeyMgmt.WPA_PSK);
			else
				netConfig.allowedKeyManagement.set(KeyMgmt.NONE);
			
			String password;
			if (PreferencesUtils.getGenericPref(context, "ap_initpassword").equalsIgnoreCase("1"))
			{
				password = PreferencesUtils.getGenericPref(context, "ap_password");
			}
			else
			{
				password = generateRandomID(NUMERIC_KEY, 8);
				PreferencesUtils.setGenericPref(context, "ap_password", password);
				PreferencesUtils.setGenericPref(context, "ap_initpassword", "1");
				PreferencesUtils.setGenericPref(context, "ap_secure", "1");
			}

			netConfig.preSharedKey = password;

			Method method = wifi.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
			Object retobj = method.invoke(wifi, netConfig, enableAP);
			Boolean ret = (Boolean)retobj;
			if (ret == true)
				bSucceed = true;
			Log.i(TAG, "setMobileHotspot(" + String.valueOf(enableAP) + ")=" + bSucceed);
		}
		catch (Exception e)
		{
			Log.e(TAG, "setMobileHotspot exception: " + e.toString());
		}
		
		return bSucceed;
	}
}
