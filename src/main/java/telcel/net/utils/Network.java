/*
 * Decides whether the app treats the device as roaming, letting a stored preference override the
 * network's own state.
 */
package telcel.net.utils;

import android.content.Context;
import android.util.Log;

import com.selsavan.libcommon.utils.NetworkUtils;
import com.selsavan.libcommon.utils.PreferencesUtils;

public class Network {
	public static String TAG = "Telcel";

	// Check to see if it's roaming
	public static boolean IsRoaming(Context context)
	{
		long switchState = PreferencesUtils.getGenericLongPref(context, "switchdomesticroaming", -1);
		boolean bRoaming;
		// A value of -1 (unset) asks the network, 1 forces roaming, and any other stored value,
		// such as 0, forces domestic.
		if (switchState == -1)
		{
			bRoaming = NetworkUtils.isRoaming(context);
			Log.d(TAG, "isRoaming = " + bRoaming);
		}
		else if (switchState == 1)
		{
			bRoaming = true;
		}
		else
		{
			bRoaming = false;
		}
		return bRoaming;
	}

}
