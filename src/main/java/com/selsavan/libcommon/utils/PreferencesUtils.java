/*
 * Adds int and long getters and setters to the inherited settings class. Each opens the private
 * preferences file named by the inherited PREFFRENCES_NAME, so these settings share one file with
 * the parent's string and boolean settings. All four are static synchronized, so they lock the
 * same class object and run one at a time.
 */
package com.selsavan.libcommon.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

/**
 * The application's settings. String and boolean settings come from the hotspot library's
 * PreferencesUtils, so both names read and write one preferences file; int and long settings are
 * kept in that same file.
 */
public class PreferencesUtils extends com.selsavan.libmobilehotspot.PreferencesUtils
{
	public static synchronized int getGenericIntPref(Context context, String key, int defValue)
	{
		SharedPreferences preferences = context.getSharedPreferences(PREFFRENCES_NAME, Context.MODE_PRIVATE);
		// The default is returned only when the key is absent. A key stored with another type
		// makes getInt throw ClassCastException.
		return preferences.getInt(key, defValue);
	}

	public static synchronized void setGenericIntPref(Context context, String key, int value)
	{
		SharedPreferences preferences = context.getSharedPreferences(PREFFRENCES_NAME, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putInt(key, value);
		// commit writes synchronously, so the value is on disk and visible to later getter calls
		// when the method returns. Its boolean result is not read.
		editor.commit();
	}

	public static synchronized long getGenericLongPref(Context context, String key, long defValue)
	{
		SharedPreferences preferences = context.getSharedPreferences(PREFFRENCES_NAME, Context.MODE_PRIVATE);
		return preferences.getLong(key, defValue);
	}

	public static synchronized void setGenericLongPref(Context context, String key, long value)
	{
		SharedPreferences preferences = context.getSharedPreferences(PREFFRENCES_NAME, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putLong(key, value);
		editor.commit();
	}
}
