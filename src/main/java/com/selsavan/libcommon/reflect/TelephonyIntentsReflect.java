/*
 * Looks up a public static field by name on the class named by CLASS_NAME and returns it when it
 * is a String; otherwise it returns the given platform value. Each call repeats the lookup.
 */
package com.selsavan.libcommon.reflect;

/**
 * Actions of the hidden class com.android.internal.telephony.TelephonyIntents, read by reflection,
 * with the platform's values when the class cannot be read.
 */
public class TelephonyIntentsReflect
{
	private static final String CLASS_NAME = "com.android.internal.telephony.TelephonyIntents";

	public static String ACTION_SIM_STATE_CHANGED()
	{
		return getAction("ACTION_SIM_STATE_CHANGED", "android.intent.action.SIM_STATE_CHANGED");
	}

	public static String ACTION_SERVICE_STATE_CHANGED()
	{
		return getAction("ACTION_SERVICE_STATE_CHANGED", "android.intent.action.SERVICE_STATE");
	}

	private static String getAction(String field, String defValue)
	{
		try
		{
			// get(null) reads a static field. Any failure, such as a missing class or field or
			// refused access, falls through to defValue, as does a value that is not a String.
			Object value = Class.forName(CLASS_NAME).getField(field).get(null);
			if (value instanceof String)
				return (String) value;
		}
		catch (Throwable e)
		{
		}
		return defValue;
	}
}
