/*
 * Posts hotspot status notifications that open the main tab activity on the hotspot tab, and keeps
 * a roaming-alert flag in preferences. NotificationMHS maps an event kind to a message string,
 * passes it to buildNotification and posts the result. The three roaming-alert methods share one
 * integer preference key.
 */
package telcel.net.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.selsavan.libcommon.utils.PreferencesUtils;
import com.selsavan.libmobilehotspot.ClientsHotSpotManager.ClientMHSEvent;

import telcel.net.MainActivityTab;
import telcel.net.R;

//##Creation_of_notifications 
public class NotificationUtils {
	public static final String TAG = "NotificationUtils";
	
	private static final String	ALERT_USAGE_ROAMING_KEY = "alertusageroamingkey";
	
	private static NotificationManager getNotificationManager(Context context){
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		return nm;
	}

    /**
     * The PendingIntent always uses request code 0, so an equivalent intent reuses the same
     * PendingIntent and the flags decide whether it is updated. The built notification disappears
     * when tapped and alerts only on its first post.
     */
    public static NotificationCompat.Builder buildNotification(Context context, Intent intent, int flags, int smallIconResId, String contentTitle, String contentText){
    	PendingIntent pi = PendingIntent.getActivity(context, 0, intent, flags);
        return new NotificationCompat.Builder(context)
                .setSmallIcon(smallIconResId)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentIntent(pi).setAutoCancel(true)
                .setOnlyAlertOnce(true);
    }

    
    public static void NotificationMHS(Context context, int iKind, String strInfo)
	{
        Intent myIntent = new Intent(context, MainActivityTab.class);
        
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The tab choice is saved before the kind is checked, so it is written even when no
        // notification is posted.
        PreferencesUtils.setGenericPref(context, "OpenTabNumber", "TabMhs");
        String message = null;
        switch (iKind)
        {
        	case ClientMHSEvent.CLIENT_MHS_IS_OFF:
        		message = context.getString(R.string.mhs_mobile_hotspot_has_stopped);
        		break;
        		
        	case ClientMHSEvent.CLIENT_MHS_IS_ON:
        		message = context.getString(R.string.mhs_mobile_hotspot_is_on);
        		break;
        		
        	case ClientMHSEvent.CLIENT_MHS_TURNED_OFF_DUE_INACTIVITY:
        		message = context.getString(R.string.mhs_mobile_hotspot_turned_off_due_inactivity);        	        		
        		break;
        		
        	case ClientMHSEvent.CLIENT_MHS_DEVICE_CONNECTED:
        		message = context.getString(R.string.mhs_device_is_now_connected_to_mobile_hotspot);
        		// The {1} placeholder receives the device info, or is removed when that info is
        		// null or empty.
        		if (strInfo == null || strInfo.isEmpty())
        		{
        			message = message.replace("{1}", "");
        		}
        		else
        		{
            		message = message.replace("{1}", strInfo);
        		}
        		break;
        		
        	default:
        		break;
        }
        
        if (message != null)
        {
            NotificationCompat.Builder mBuilder = NotificationUtils.buildNotification(context, myIntent, 0, R.drawable.white_icon_statusbar_mobile_hotspot, context.getString(R.string.app_name), message);
            // A fixed notification id means each new hotspot notification replaces the one already
            // shown instead of adding another.
            getNotificationManager(context).notify(R.string.mhs_mobile_hotspot, mBuilder.build());
		}
		else
		{
			// Unknown kinds post nothing and are only logged.
			Log.d(TAG, "NotificationMHS(): Unknow notification:"+iKind);
		}
	}
    
    public static void ClearRoamingAlert(Context context)
    {
    	PreferencesUtils.setGenericIntPref(context, ALERT_USAGE_ROAMING_KEY, 0);
    }
    
    public static void SetRoamingAlert(Context context)
    {
    	PreferencesUtils.setGenericIntPref(context, ALERT_USAGE_ROAMING_KEY, 1);
    }
    
    public static boolean IsRoamingAlert(Context context)
    {
    	// An unset key reads as 0, so the alert counts as off until SetRoamingAlert stores 1.
    	boolean bRet = PreferencesUtils.getGenericIntPref(context, ALERT_USAGE_ROAMING_KEY, 0) != 0;
		return bRet;
    }
}
