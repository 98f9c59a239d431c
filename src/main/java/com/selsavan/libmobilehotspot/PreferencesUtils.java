/*
 * Synchronized wrappers over one private preferences file, storing strings and booleans by key.
 * Each call opens the file by name, so no handle is kept between calls. Setters use commit, which
 * writes synchronously. A string read gives "" for a missing key, and a boolean read gives the
 * supplied default.
 */
package com.selsavan.libmobilehotspot;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class PreferencesUtils
{
	protected static final String PREFFRENCES_NAME = "SelsavanPreferences";
	
	// =======
	// Generic
	// =======
	
	public static synchronized String getGenericPref(Context context, String key)
	{
		String value = "";
		SharedPreferences preferences = context.getSharedPreferences(PREFFRENCES_NAME, Context.MODE_PRIVATE);
		// A key saved with setGenericBoolPref throws ClassCastException here, because strings and
		// booleans share one key space.
		value = preferences.getString(key, "");
		return value;
	}
	
	public static synchronized void setGenericPref(Context context, String key, String value)
	{
		SharedPreferences preferences = context.getSharedPreferences(PREFFRENCES_NAME, Context.MODE_PRIVATE);
	    Editor editor = preferences.edit();
	    editor.putString(key, value);
	    editor.commit();
	}
	
	public static synchronized boolean getGenericBoolPref(Context context, String key, boolean defValue)
	{
		SharedPreferences preferences = context.getSharedPreferences(PREFFRENCES_NAME, Context.MODE_PRIVATE);
		return preferences.getBoolean(key, defValue);
		
	}

	public static synchronized void setGenericBoolPref(Context context, String key, boolean value)
	{
		SharedPreferences preferences = context.getSharedPreferences(PREFFRENCES_NAME, Context.MODE_PRIVATE);
	    Editor editor = preferences.edit();
	    editor.putBoolean(key, value);
	    editor.commit();
	}
}
