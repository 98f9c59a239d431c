/*
 * Static checks of the phone's network state. Each one reads a system service or a global setting
 * afresh on every call, and a missing service yields false rather than an exception.
 */
package com.selsavan.libcommon.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * State of the phone's network, read from the system services.
 */
public class NetworkUtils
{
	public static boolean isRoaming(Context context)
	{
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm != null && tm.isNetworkRoaming();
	}

	// Mobile data is connected
	public static boolean isDataConnection(Context context)
	{
		return isConnected(context, ConnectivityManager.TYPE_MOBILE);
	}

	public static boolean isWiFiConnected(Context context)
	{
		return isConnected(context, ConnectivityManager.TYPE_WIFI);
	}

	public static boolean isSIMCardPresent(Context context)
	{
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Only SIM_STATE_READY counts, so a SIM that is present but locked or not yet ready
		// reports false.
		return tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
	}

	public static boolean isAirPlaneMode(Context context)
	{
		// A missing setting defaults to 0, which counts as airplane mode off; any non-zero value
		// counts as on.
		return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
	}

	private static boolean isConnected(Context context, int type)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
			return false;
		// getNetworkInfo returns null when the device has no network of that type, which is
		// reported as not connected.
		NetworkInfo info = cm.getNetworkInfo(type);
		return info != null && info.isConnected();
	}
}
