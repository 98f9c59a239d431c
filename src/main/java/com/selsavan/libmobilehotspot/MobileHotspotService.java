/*
 * Bound service that owns the hotspot helper and sends refresh broadcasts to the UI. onCreate
 * builds the MobileHotspotHelper, which registers itself as a receiver on this service, so the
 * helper exists only after onCreate. Clients bind, get the service from MyBinder, and call methods
 * that delegate to the helper. State changes reach the UI through the broadcast that
 * refrechActivity sends.
 */
package com.selsavan.libmobilehotspot;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class MobileHotspotService extends Service
{
	public static final String TAG = "MobileHotspotService";
	
	private final IBinder binder = new MyBinder();
	public static final String INTENT_EVENT_MOBILEHOTSPOT_REFRESH = "com.selsavan.libmobilehotspot.refreshdetail";
	public static final String INTENT_EVENT_REFRESH_DEVICES_LIST = "com.selsavan.libmobilehotspot.refresh_devices_list";
	public static final String INTENT_VALUE_STATE = "state";
	
	MobileHotspotHelper m_MobileHotspotHelper;
	private NotificationManager mNM;
	
	// ===============
	// Service Methods
	// ===============
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// notification manager instance
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		m_MobileHotspotHelper = new MobileHotspotHelper(this);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent arg0)
	{
		return binder;
	}

	// ==============
	// Public Methods
	// ==============
	
	public MobileHotspotHelper getMobileHotspotHelper()
	{
		return m_MobileHotspotHelper;
	}
	
	public Boolean EnableMobileHotspot(boolean enableAP)
	{
		return m_MobileHotspotHelper.EnableMobileHotspot(enableAP);
	}

	public void cancelNotification()
	{
		// Cancels every notification this app has posted, not just one.
		mNM.cancelAll();
	}

	public void refrechActivity()
	{
		Intent intent = new Intent(INTENT_EVENT_MOBILEHOTSPOT_REFRESH);
		sendBroadcast(intent);
	}

	public boolean GetMobileHotspotEnabled()
	{
		return m_MobileHotspotHelper.getMobileHotspotEnabled();
	}

	// ==============
	// Internal Class
	// ==============
	
	public class MyBinder extends Binder
	{
		public MobileHotspotService getService() 
		{
			return MobileHotspotService.this;
		}
	}
	
	public void StopMobileHotspot()
	{
		// Called when the helper receives the stop action. While the state is still ENABLING it
		// does nothing, because only ENABLED counts as on.
		m_MobileHotspotHelper.EnableMobileHotspot(false);
	}
}
