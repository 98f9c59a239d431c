/*
 * Reads the subscriber id and the line number from the telephony service. Each call catches every
 * exception, such as a refused permission or a missing service, logs it and returns null instead.
 */
package com.selsavan.libcommon.utils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * Identity of the line in the phone: the SIM's subscriber id and the line's number.
 */
public class UsageMeterUtils
{
	private static final String TAG = "UsageMeterUtils";

	// IMSI of the SIM, or null when the phone does not give it
	public static String getImsi(Context context)
	{
		try
		{
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// A null service makes this line throw, and the catch turns that into null. The
			// service itself may also return null.
			return tm.getSubscriberId();
		}
		catch (Exception e)
		{
			Log.d(TAG, "No IMSI: " + e);
			return null;
		}
	}

	// Number of the line with its country code, or null when the SIM does not hold it
	public static String getCustomerNumber(Context context)
	{
		try
		{
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return tm.getLine1Number();
		}
		catch (Exception e)
		{
			Log.d(TAG, "No line number: " + e);
			return null;
		}
	}
}
