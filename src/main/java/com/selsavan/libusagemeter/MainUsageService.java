/*
 * Keeps one UsageMeter for the SIM now in the device, adds mobile traffic to its national or
 * roaming plan, and schedules periodic syncs through a UsageSync object. When the SIM-state
 * receiver fires, checkAndReloadSimCard swaps the active meter if the SIM identifier has changed.
 * The PhoneStateListener sends start and stop messages to trafficHandler, which polls TrafficStats
 * every few seconds while data is active and calls checkAndStartSynchro on each message. A sync
 * runs on its own thread; finishSynchro then moves LastSync so that prepareNextSync arms
 * syncStartTimeoutHandler for the next attempt. Retry counts and the last SIM identifier persist
 * in shared preferences.
 */
package com.selsavan.libusagemeter;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.selsavan.libcommon.reflect.TelephonyIntentsReflect;
import com.selsavan.libcommon.utils.UsageMeterUtils;

import java.lang.reflect.Constructor;
import java.util.Calendar;

public class MainUsageService extends Service
{
	public static final String INTENT_EVENT_USAGE_UPDATED = "com.selsavan.libusagemeter.usageupdated";
	public static final String INTENT_EVENT_SYNC_START = "com.selsavan.libusagemeter.syncstart";
	public static final String INTENT_EVENT_SYNC_END = "com.selsavan.libusagemeter.syncend";
	public static final String INTENT_EVENT_USAGE_ALERT = "com.selsavan.libusagemeter.usagealert";
	public static final String TAG = "UsageMeterService";

	/**
	 * Message codes for trafficHandler: START and UPDATING both run one poll and queue the next
	 * UPDATING, while STOP saves the meter and drops the pending UPDATING messages.
	 */
	private static final int USAGE_DATA_STOP = 0;
	private static final int USAGE_DATA_UPDATING = 1;
	private static final int USAGE_DATA_START = 2;

	/**
	 * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever no service
	 * instance is alive.
	 */
	private static MainUsageService m_Instance = null;

	public static MainUsageService getInstance()
	{
		return m_Instance;
	}

	/**
	 * Local binder returned by onBind, letting clients in the same process reach this service
	 * object directly through getService.
	 */
	public class MyBinder extends Binder
	{
        public MainUsageService getService() {
            return MainUsageService.this;
        }
    }

	/**
	 * 60*60*4*1000 = 14,400,000 ms (four hours), which still fits in int arithmetic before
	 * widening to long.
	 */
	public static final long DEFAULT_SERVER_SYNC_DELAY = 60 * 60 * 4 * 1000;
	/**
	 * Retry delays in milliseconds: 30,000, 180,000 and 300,000.
	 */
	public static final long RETRY_SYNC_DELAY_30SEC = 30 * 1000;
	public static final long RETRY_SYNC_DELAY_3MIN = 180 * 1000;
	public static final long RETRY_SYNC_DELAY_5MIN = 300 * 1000;

	public MainUsageService()
	{
		Log.d(TAG, "Instanciate Usage Meter service ");
	}

	/**
	 * Set and cleared by sendSyncStart and sendSyncEnd under the instance lock; prepareNextSync
	 * reads it and skips rescheduling unless forced.
	 */
	private boolean mSyncRunning = false;
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		m_Instance = this;

        try {
            // The manifest meta-data key "usagemeterclass" names the UsageSync class; if it is
            // absent the name stays null and getUsageSyncObj falls back to UsageSyncVirtual.
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            if(bundle!=null)
            	m_UsageSyncClassName =  bundle.getString("usagemeterclass");
            
        } catch (Exception e) {
        	Log.d(TAG, "No usage meter class");
        }
        		
		
		//
		//	Here we load by default the last Know sim so even in Door Mode (no GUI) sync works if possible
		//
		UsageSync usagesync = getUsageSyncObj();
		if (usagesync != null && usagesync.IsAutoLoadLastKnowSim())
		{
			String lastimsi = getLastImsi(MainUsageService.this);
			if (lastimsi != null && !TextUtils.isEmpty(lastimsi))
			{
				// The timer is armed here only because a meter now exists; prepareNextSync does
				// nothing while m_ActiveUsageMeter is null.
				m_ActiveUsageMeter = new UsageMeter(this, lastimsi);
				// Check and start auto sync
				prepareNextSync(false);
			}
		}
		
		
		// Broadcasts INTENT_EVENT_USAGE_UPDATED so any listening screen redraws from the meter
		// just loaded.
		refrechActivity();

		//
		// Application Sim Change Receiver (AirPlane mode has been change)
		//
		checkAndReloadSimCard();
		
		// Registered after the direct checkAndReloadSimCard call above, which covers a SIM already
		// present when the service is created.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(TelephonyIntentsReflect.ACTION_SIM_STATE_CHANGED());
		registerReceiver(m_BroadcastReceiver, intentFilter);

        //
        ////////// Define Data activity listener one application live time
        //
        try
        {
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			
			// Kept for the service's whole life and removed in onDestroy with LISTEN_NONE; if this
			// fails the error is only logged and no data-activity messages reach trafficHandler.
			tm.listen(m_PhoneStateListener, PhoneStateListener.LISTEN_DATA_ACTIVITY);
		} catch (Exception e)
		{
			Log.e(TAG, "Error Listen LISTEN_DATA_ACTIVITY");
		}
		
		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		super.onStartCommand(intent, flags, startId);

		Bundle bundle;
		// A null intent is possible when the system restarts a sticky service, so the extras are
		// treated as absent.
		if (intent == null)
		{
			bundle = null;
		} else
		{
			bundle = intent.getExtras();
		}

		if (bundle != null)
		{
			String newUsageSync = (String)bundle.get("UsageSync");
			// A UsageSync extra that differs from the current sync class replaces it, then the SIM
			// is reloaded and synced with the new class.
			if (newUsageSync != null && newUsageSync.equals(m_UsageSyncClassName) == false)
			{
				m_UsageSyncClassName = newUsageSync;
				checkAndReloadSimCard();
				startSynchro();
			}
		}
		// Asks the system to recreate the service after it is killed, without a guarantee that
		// onStartCommand runs again.
		return START_STICKY_COMPATIBILITY;
	}

	@Override
	public void onDestroy()
	{
		Log.d(TAG, "Destroy Usage Meter service ");

		// Persists the counters before the meter reference is cleared below.
		if (m_ActiveUsageMeter != null)
			m_ActiveUsageMeter.SaveToDB();
		
		removeNextSync();
		
		// Matches the registration in onCreate; the receiver must be unregistered before the
		// service goes away.
		unregisterReceiver(m_BroadcastReceiver);
		
		
        //
        ////////// UnDefine Data activity listener one application live time
        //
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		tm.listen(m_PhoneStateListener, PhoneStateListener.LISTEN_NONE);
		

		m_Instance = null;
		m_ActiveUsageMeter = null;

		super.onDestroy();
	}

	/**
	 * Both generic helpers use the "usage_meter_setting" file, separate from the "usagemeter_pref"
	 * file used for the last SIM; commit writes synchronously.
	 */
	public static synchronized int getGenericPref(Context context, String key, int defValue)
	{
		SharedPreferences pref = context.getSharedPreferences("usage_meter_setting", Context.MODE_PRIVATE);
		return pref.getInt(key, defValue);
	}

	public static synchronized void setGenericPref(Context context, String key, int value)
	{
		SharedPreferences pref = context.getSharedPreferences("usage_meter_setting", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = pref.edit();
		ed.putInt(key, value);
		ed.commit();
	}

	/**
	 * Get total counter for synchro
	 * 
	 * @param context
	 * @return
	 */
	public static synchronized int getRetryCounter(Context context)
	{
		return getGenericPref(context, "total_retry_counter", 0);
	}

	public static synchronized void setRetryCounter(Context context, int retrycount)
	{
		setGenericPref(context, "total_retry_counter", retrycount);
	}

	/**
	 * A read-modify-write; the static synchronized methods share the class lock, so increments
	 * within this process do not interleave.
	 */
	public static synchronized void incrementRetryCounter(Context context)
	{
		int i = getGenericPref(context, "total_retry_counter", 0);
		i++;
		setGenericPref(context, "total_retry_counter", i);
	}

	/**
	 * Holds at most one pending message (what 0). When it fires it tries a sync and then re-arms
	 * with prepareNextSync(false), which skips rescheduling while a sync is flagged running;
	 * finishSynchro re-arms it afterwards with force.
	 */
	Handler syncStartTimeoutHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			Log.d(TAG, "Sync Event timer");
			checkAndStartSynchro();
			prepareNextSync(false);
		}
	};

	// //////////////////////////////////////////////////////////////////////////
	// This function is use to setup a timer before starting synchronization.
	//
	// //////////////////////////////////////////////////////////////////////////
	private synchronized void prepareNextSync(boolean forceRelead)
	{
		if (m_ActiveUsageMeter == null)
		{
			Log.i(TAG, "prepareNextSync m_ActiveUsageMeter null");
		} else if (forceRelead == false && isSyncRunning())
		{
			Log.i(TAG, "prepareNextSync Sync already running");
		} else
		{
			// Example: sync delay 4 h and LastSync 3 h ago gives 1 h left, plus 2,000 ms, so
			// 3,602,000 ms; an overdue meter is clamped to 0 and fires after 2 s.
			long timeNow = Calendar.getInstance().getTimeInMillis();
			long timeLeftFromLastSync = timeNow - m_ActiveUsageMeter.LastSync;
			long nextSyncDelai = m_ActiveUsageMeter.getSyncDelay() - timeLeftFromLastSync;

			if (nextSyncDelai < 0)
				nextSyncDelai = 0;

			// Add second to be sure timer will be called after
			nextSyncDelai += 2000;

			Log.d(TAG, "Register Sync event timer " + (nextSyncDelai / 1000) + "s");

			// Removing first keeps a single pending timer, whatever the number of callers.
			syncStartTimeoutHandler.removeMessages(0);
			syncStartTimeoutHandler.sendEmptyMessageDelayed(0, nextSyncDelai);
		}
	}

	private void removeNextSync()
	{
		syncStartTimeoutHandler.removeMessages(0);
	}

	// ////////////////////////////////////////////////////////////////////

	/**
	 * Method to get if main sim ot roaming
	 * 
	 * @return
	 */
	public static boolean isRoaming(final Context context)
	{
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Uses the default TelephonyManager, so the answer reflects the default subscription's
		// network.
		return tm.isNetworkRoaming();
	}

	// //////////////////////////////////////////////////////////////////////////
	// This function is auto called after synchronization is finished.
	//
	// //////////////////////////////////////////////////////////////////////////
	public void finishSynchro(UsageSync syncObj, int result)
	{
		refrechActivity();

		if (m_ActiveUsageMeter != null)
		{
			long SYNC_DELAY = m_ActiveUsageMeter.getSyncDelay();

			//
			// Manage result & setup Automatic sync for next time using retry logic
			// to be sure Synchronization has been done...
			//
			if (result == UsageSync.MESSAGE_OK)
			{
				// A success resets the persisted retry counter, so the next failure starts the
				// retry sequence from 0.
				setRetryCounter(this, 0);
				m_ActiveUsageMeter.IsSync = true;
				m_ActiveUsageMeter.LastSync = Calendar.getInstance().getTimeInMillis();
                m_ActiveUsageMeter.LastSyncSuccess = Calendar.getInstance().getTimeInMillis();
			} else if (result == UsageSync.MESSAGE_NOT_READY)
			{
				// In case of no network available or Imsi retry 30 sec.
				Log.i(TAG, "Sync Not Ready Imsi not available or Wifi one, retry in 30 sec");
				// The next sync is due at LastSync + delay, so this puts it 30 s from now; with a
				// 4 h delay LastSync becomes now minus 3 h 59 m 30 s and prepareNextSync computes
				// 30 s + 2 s.
				m_ActiveUsageMeter.LastSync = Calendar.getInstance().getTimeInMillis() - SYNC_DELAY + RETRY_SYNC_DELAY_30SEC;
			} else
			{
				// The counter holds the attempts started since the last success, as startSynchro
				// increments it before each thread start.
				int retryCounter = getRetryCounter(this);
				Log.i(TAG, "Server Response has failed, retry logic " + retryCounter);

				long retryTimeWait = syncObj.GetRetryTime(retryCounter);

				// A zero wait from the sync object means a full normal delay: LastSync becomes
				// now, so the next attempt comes one sync delay later.
				if (retryTimeWait == 0)
				{
					//
					// Retry at the normal delay after last synchro...
					//
					m_ActiveUsageMeter.LastSync = Calendar.getInstance().getTimeInMillis();

					// Converts the remaining time to seconds for the log; with a 4 h delay this is
					// about 14,400 s, printed as "0 day(s), 4h 0m 0s".
					long timeleftBeforeSync = (m_ActiveUsageMeter.LastSync + m_ActiveUsageMeter.getSyncDelay() - Calendar.getInstance().getTimeInMillis()) / 1000;
					if (timeleftBeforeSync > 0)
					{
						long second = timeleftBeforeSync % 60;
						long minute = (timeleftBeforeSync / 60) % 60;
						long hour = ((timeleftBeforeSync / 60) / 60) % 24;
						long day = (((timeleftBeforeSync / 60) / 60) / 24);

						String str = day + " day(s), " + hour + "h " + minute + "m " + second + "s";
						Log.i(TAG, "Server Response has failed, retry in " + str);
					}

				} else
				{
					m_ActiveUsageMeter.LastSync = Calendar.getInstance().getTimeInMillis() - SYNC_DELAY + retryTimeWait;
				}
			}
			// Saves before re-arming so the moved LastSync survives a restart.
			m_ActiveUsageMeter.SaveToDB();

			// //////////////////////////////////////////////////////////////////////////
			//
			// Set start timer for next sync
			//
			// //////////////////////////////////////////////////////////////////////////

			// NOTE: To be sure not sync problems Remove Message before a new one
			prepareNextSync(true);
		}
	}

	/**
	 * Get current synchronisation wrapper class
	 * @return
	 */
	private UsageSync getUsageSyncObj()
	{
		// Builds a new instance on every call by reflection, which needs a public constructor
		// taking MainUsageService; any exception (null name, missing class, wrong type) leaves it
		// null and the fallback below is used.
		UsageSync usagesync = null;
		
        try
        {
            Class<?> c = getClassLoader().loadClass(m_UsageSyncClassName);

            @SuppressWarnings("rawtypes")
			Constructor constructor = c.getConstructor(new Class[]{MainUsageService.class});
            usagesync = (UsageSync)constructor.newInstance(this);
        }
        catch (Exception e)
        {
             Log.e("LibUsageMeter.MainUsageService", "UsageMeter Instance can be got!");
        } 
        
        if (usagesync == null)
        	usagesync = new UsageSyncVirtual(this);
        
        return usagesync;
	}
	
	public void ResetSyncDelay()
	{
		Log.i(TAG, "ResetSyncDelay");

		if (m_ActiveUsageMeter != null)
		{
			// Resets the meter's sync state, then re-arms the timer from the new LastSync.
			m_ActiveUsageMeter.ResetSync();

			// NOTE: To be sure not sync problems Remove Message before a new one
			prepareNextSync(false);
		}
		else
			Log.i(TAG, "ResetSyncDelay m_ActiveUsageMeter null not ready ");
	}

	// //////////////////////////////////////////////////////////////////////////
	// UNDER STARTSYNC IS NOT POSSIBLE
	// //////////////////////////////////////////////////////////////////////////
	// --> TO MANUAL SYNCHRO
	synchronized public boolean startSynchro()
	{
		if (m_ActiveUsageMeter != null)
		{
			// The thread check runs under the instance lock, so two callers cannot start two sync
			// threads for the same service.
			if (m_Thread != null && m_Thread.isAlive())
			{
				Log.i(TAG, "startSynchro: Sync already running");
				return true;
			}

			UsageSync usagesync = getUsageSyncObj();
			if (usagesync != null)
				usagesync.SetUsageMeterToSync(m_ActiveUsageMeter);

			// When the sync object is not ready, LastSync is moved so the next sync falls due in
			// 30 s, and true is still returned; false means only that no meter is loaded.
			boolean isOk = usagesync != null && usagesync.IsReadyForSync();
			if (isOk)
			{
				// Counted before the thread starts, so a failed attempt already shows in the
				// counter that finishSynchro reads.
				MainUsageService.incrementRetryCounter(this);

				Log.i(TAG, "startSynchro: Start Thread Sync");
				m_Thread = new Thread(usagesync);
				m_Thread.start();
				return true;
			} else
			{
				long SYNC_DELAY = m_ActiveUsageMeter.getSyncDelay();

				m_ActiveUsageMeter.LastSync = Calendar.getInstance().getTimeInMillis() - SYNC_DELAY + RETRY_SYNC_DELAY_30SEC;
				return true;
			}
		} else
			Log.i(TAG, "startSynchro: UsageMeter is null");

		return false;
	}

	private Thread m_Thread = null;
	private boolean m_IsEnableAutoNextCycle = true;
	
	// //////////////////////////////////////////////////////////////////////////
	// FORCE TO START SYNCHRO ON APPLICATION START UP IF NOT SYNCHRONIZED BEFORE
	// //////////////////////////////////////////////////////////////////////////
	public void StartSynchroIfNotSync()
	{
		if (m_ActiveUsageMeter != null)
		{
			// Starts a sync only when none is running and the meter has not yet had a successful
			// sync (IsSync is set only on MESSAGE_OK).
			if (m_Thread == null || m_Thread.isAlive() == false)
			{
				if (m_ActiveUsageMeter.IsSync == false)
				{
					Log.d(TAG, "Start Sync from StartSynchroIfNotSync");
					startSynchro();
				}
			}
		}
	}

	synchronized public void checkAndStartSynchro()
	{
		// //////////////////////////////////////////////////////////////////////////
		// IF CURRENT DELAY IS OK & NO SYNC IS RUNNING
		// AUTOMATIC SYNC CASE
		// //////////////////////////////////////////////////////////////////////////
		if (m_ActiveUsageMeter != null && (m_Thread == null || m_Thread.isAlive() == false))
		{
			long timeNow = Calendar.getInstance().getTimeInMillis();
			
			//
			// IF SYSTEM DATE HAS BEEN SET BACK BEFORE THE LAST SYNC
			// we reset the delay since this makes no difference for synchronisation
			// 
			if (m_ActiveUsageMeter.LastSync > timeNow)
				m_ActiveUsageMeter.LastSync = timeNow;

			long timeLeftFromLastSync = timeNow - m_ActiveUsageMeter.LastSync;

			// Display left time before next be able to be synchronized
			long timeleftBeforeSync = (m_ActiveUsageMeter.LastSync + m_ActiveUsageMeter.getSyncDelay() - timeNow) / 1000;
			if (timeleftBeforeSync > 0)
			{
				long second = timeleftBeforeSync % 60;
				long minute = (timeleftBeforeSync / 60) % 60;
				long hour = ((timeleftBeforeSync / 60) / 60) % 24;
				long day = (((timeleftBeforeSync / 60) / 60) / 24);

				String str = day + " day(s), " + hour + "h " + minute + "m " + second + "s";
				Log.d(TAG, "--> Time left before next sync : " + str);
			}

			// Example: delay 4 h and LastSync 4 h 1 s ago gives 14,401,000 ms ≥ 14,400,000 ms, so
			// a sync starts.
			if (timeLeftFromLastSync >= m_ActiveUsageMeter.getSyncDelay())
			{
				Log.d(TAG, "Start Sync from checkAndStartSynchro : " + timeleftBeforeSync);
				Log.d(TAG, "LastSync : " + m_ActiveUsageMeter.LastSync);
				Log.d(TAG, "TimeNow : " + timeNow);
				Log.d(TAG, "getSyncDelay : " + m_ActiveUsageMeter.getSyncDelay());
				startSynchro();
			}
		} else if (m_ActiveUsageMeter == null)
		{
			Log.d(TAG, "checkAndStartSynchro: UsageMeter is null");
		} else if (m_Thread != null && m_Thread.isAlive())
		{
			Log.d(TAG, "checkAndStartSynchro: Sync already running");
		}
	}

	// //////////////////////////////////////////////////////////////////////////
	// BLACKBERRY FORCE TO START SYNCHRO ON START UP
	// //////////////////////////////////////////////////////////////////////////
	public void blackberryForcedSynchroOnStart()
	{
		// //////////////////////////////////////////////////////////////////////////
		// IF NO SYNC IS RUNNING
		// //////////////////////////////////////////////////////////////////////////
		if (m_ActiveUsageMeter != null && (m_Thread == null || m_Thread.isAlive() == false))
		{
			Log.d(TAG, "Start Sync from blackberryForcedSynchroOnStart");
			startSynchro();
		} else if (m_ActiveUsageMeter == null)
		{
			Log.d(TAG, "blackberryForcedSynchroOnStart: UsageMeter is null");
		} else if (m_Thread != null && m_Thread.isAlive())
		{
			Log.d(TAG, "blackberryForcedSynchroOnStart: Sync already running");
		}
	}

	public UsageMeter getUsage()
	{
		return m_ActiveUsageMeter;
	}
	
	/**
	 * Method to get promo mode of current main USIM
	 * @return
	 */
	public int GetPromoMode() 
	{
		// With no meter loaded these getters return 0 or false instead of failing.
		return m_ActiveUsageMeter != null ? m_ActiveUsageMeter.GetPromoMode() : 0;
	}

	/**
	 * Method to get if promo mode available on current main USIM
	 * @return
	 */
	public boolean GetIsPromoModeAvailable() 
	{
		return m_ActiveUsageMeter != null ? m_ActiveUsageMeter.GetIsPromoModeAvailable() : false;
	}

	/**
	 * Method to get if promo mode is activated on current main USIM
	 * @return
	 */
	public boolean GetIsPromoModeActivated()
	{
		return m_ActiveUsageMeter != null ? m_ActiveUsageMeter.GetIsPromoModeActivated() : false;
	}
	
	
	public void ResetLastSyncDate()
	{
		if (m_ActiveUsageMeter != null)
			m_ActiveUsageMeter.ResetLastSyncDate();
	}
	
	/**
	 * Broadcast that usage data has been updated
	 */
	public void refrechActivity()
	{
		Intent intent = new Intent(INTENT_EVENT_USAGE_UPDATED);
		sendBroadcast(intent);
	}

	public synchronized void sendSyncStart()
	{
		// The flag changes before the broadcast, so a receiver that calls isSyncRunning sees the
		// new state.
		mSyncRunning = true;
		
		Intent intent = new Intent(INTENT_EVENT_SYNC_START);
		sendBroadcast(intent);
	}

	public synchronized void sendSyncEnd()
	{
		mSyncRunning = false;
		
		Intent intent = new Intent(INTENT_EVENT_SYNC_END);
		sendBroadcast(intent);
	}

	public synchronized boolean isSyncRunning()
	{
		return mSyncRunning;
	}
	
	
	public void sendAlertUsage(long level)
	{
		Intent intent = new Intent(INTENT_EVENT_USAGE_ALERT);
		// The level is put as a long extra, so receivers must read it with getLongExtra.
		intent.putExtra("level", level);
		sendBroadcast(intent);
	}

	
	
	/**
	 * Handler for data usage update messages
	 */
	Handler trafficHandler = new Handler()
	{
		// Baseline of mobile bytes since boot from the last poll; it is not reset on STOP, so
		// traffic between a stop and the next start is counted on that start.
		long m_UsedLocalSaved = 0;
		// Starts at 0, so the first poll always saves.
		long m_lastSavedData = 0;

		@Override
		public void handleMessage(Message msg)
		{
			// //////////////////////////////////////////////////////////////////////////
			// SYNCHRONISATION TEST
			//
			// IF SYNCHRONIZATION NEED TO BE START
			// DO IT HERE
			// //////////////////////////////////////////////////////////////////////////
			checkAndStartSynchro();

			if (msg.what == USAGE_DATA_UPDATING || msg.what == USAGE_DATA_START)
			{
				//
				// SAVE EVERY 10 MIN ANYTHING
				//
				if (m_lastSavedData + UPDATE_SAVE <= Calendar.getInstance().getTimeInMillis())
				{
					m_lastSavedData = Calendar.getInstance().getTimeInMillis();
					
					if (m_ActiveUsageMeter != null)
						m_ActiveUsageMeter.SaveToDB();
				}

				long usedBB = TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes();
				long delta = 0;

				// With no baseline yet the first reading only sets the baseline, so bytes used
				// before the service started are never counted.
				if (m_UsedLocalSaved > 0)
					delta = (usedBB - m_UsedLocalSaved);

				m_UsedLocalSaved = usedBB;

				// A zero or negative delta, as when the counters go back down, adds nothing; the
				// baseline still moves to the new reading.
				if (delta > 0)
				{
					if (m_ActiveUsageMeter != null)
					{
						if (m_IsEnableAutoNextCycle)
							m_ActiveUsageMeter.ChangeNextBillCycleIfNeed();
						
						UsagePlan plan = null;
						
						// Roaming is checked on each poll, so each delta goes to whichever plan
						// matches the network at that moment.
						if (isRoaming(MainUsageService.this))
							plan = m_ActiveUsageMeter.GetPlan(UsagePlan.PLAN_TYPE.DATA_ROAMING);
						else
							plan = m_ActiveUsageMeter.GetPlan(UsagePlan.PLAN_TYPE.DATA_NATIONAL);
						
						if (plan != null)
						{
							plan.AddDeltaUsed(MainUsageService.this, delta);

							long alerted = plan.CheckAlert();

							// A positive value from CheckAlert is the alert level; it is broadcast
							// locally and also handed to the sync object.
							if (alerted > 0)
							{
								sendAlertUsage(alerted);

								UsageSync usagesync = getUsageSyncObj();
								usagesync.SetUsageMeterToSync(m_ActiveUsageMeter);
								
								if (usagesync != null)
									usagesync.SendAlertUsage(alerted);
							}
						}
						
						refrechActivity();
					}
				}

				// Keeps the poll going every UPDATE_DELAY ms until a STOP message removes the
				// pending UPDATING messages.
				sendMessageDelayed(obtainMessage(USAGE_DATA_UPDATING), UPDATE_DELAY);
			} else if (msg.what == USAGE_DATA_STOP)
			{
				if (m_ActiveUsageMeter != null)
					m_ActiveUsageMeter.SaveToDB();
				removeMessages(USAGE_DATA_UPDATING);
			}
		}
	};

	
	/**
	 * Poll interval (5,000 ms), and also the least time between a START and a following STOP in
	 * the listener.
	 */
	long UPDATE_DELAY = 5 * 1000;

	long UPDATE_SAVE = 10 * 60 * 1000;

	
	private UsageMeter m_ActiveUsageMeter = null;

	private BroadcastReceiver m_BroadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{

			if (intent.getAction().equals(TelephonyIntentsReflect.ACTION_SIM_STATE_CHANGED()))
			{
				checkAndReloadSimCard();
			}
		}
	};

	
	
	/**
	 * Starts empty, so the first non-empty identifier loads a new meter even when onCreate already
	 * loaded one for the same last SIM; that one is saved first.
	 */
	private String m_CurrentImsi = "";
	
	
	
	/**
	 * Method to Reload sim datas after modification
	 */
	private void checkAndReloadSimCard()
	{
        String imsi = UsageMeterUtils.getImsi(this);
        
        // Reloads only for a non-empty identifier that differs case-insensitively; an empty or
        // null one, as with no SIM, keeps the current meter.
        if (imsi != null && !TextUtils.isEmpty(imsi) && ((m_CurrentImsi == null || TextUtils.isEmpty(m_CurrentImsi) || (imsi.compareToIgnoreCase(m_CurrentImsi) != 0))))
        {
			//
			// Save the usage of the previous sim
			//
			if (m_ActiveUsageMeter != null)
				m_ActiveUsageMeter.SaveToDB();

			m_ActiveUsageMeter = null;
			m_ActiveUsageMeter = new UsageMeter(this, imsi);
			m_CurrentImsi = imsi;

			UsageSync usagesync = getUsageSyncObj();
			// Read once per SIM load and used by trafficHandler to decide whether to roll the bill
			// cycle.
			if (usagesync != null)
				m_IsEnableAutoNextCycle = usagesync.IsEnableAutoNextCycle();

			//
			// REMEMBER AS LAST KNOWN SIM
			//
			setLastImsi(MainUsageService.this, m_CurrentImsi);

			//
			// REFRESH DIALOG if visible
			//
			refrechActivity();

			//
			// START THE SYNC FOR A NEW SIM
			//

			// CHECK DELAY & START SYNC IF NEEDED
			checkAndStartSynchro();

			// NOTE: To be sure not sync problems Remove Message before a new one
			prepareNextSync(false);
		}
	}


	
    private PhoneStateListener m_PhoneStateListener = new PhoneStateListener()
    {
    	// Last message code sent and when; both start at values that let the first START pass.
    	int m_lastMsgDirection = -1;
    	long m_lastDirectionTime = 0;
    	
        @Override
        public void onDataActivity(int direction)
        {
			Log.i(TAG, "Data Activity Detected : "+direction );

			super.onDataActivity(direction);

			// Any activity other than none (dormant included) starts the usage polling
            int messageWhat = USAGE_DATA_STOP;
            if (direction != TelephonyManager.DATA_ACTIVITY_NONE)
            	messageWhat = USAGE_DATA_START;

            // A START is sent as soon as the state changes; a STOP only once UPDATE_DELAY has
            // passed since the last sent message. Example: START at 0 s, none at 3 s is dropped,
            // none at 6 s sends STOP.
            if (((messageWhat == USAGE_DATA_START) && (messageWhat != m_lastMsgDirection))
            	|| ((messageWhat == USAGE_DATA_STOP) && (messageWhat != m_lastMsgDirection) && (m_lastDirectionTime + UPDATE_DELAY <= Calendar.getInstance().getTimeInMillis())))
            {
            	m_lastDirectionTime = Calendar.getInstance().getTimeInMillis();
            	m_lastMsgDirection = messageWhat;
            	trafficHandler.obtainMessage(messageWhat).sendToTarget();
            }
        }
    };	
	
	/**
	 * Separate preference file holding only the last SIM identifier.
	 */
	private static final String SYNC_SHARED_PREFERENCES = "usagemeter_pref";
	private static final String SYNC_LAST_SIM = "last_imsi";

	public static synchronized void setLastImsi(Context context, String lastImsi)
	{
		SharedPreferences preferences = context.getSharedPreferences(SYNC_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(SYNC_LAST_SIM, lastImsi);
		editor.commit();
	}

	public static synchronized String getLastImsi(Context context)
	{
		SharedPreferences preferences = context.getSharedPreferences(SYNC_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		String imsi = preferences.getString(SYNC_LAST_SIM, "");
		// An empty stored value comes back as null, so callers need only test for null.
		if (TextUtils.isEmpty(imsi))
			imsi = null;

		return imsi;
	}
	
	/**
	 * Set from the manifest meta-data in onCreate or from the "UsageSync" start extra;
	 * getUsageSyncObj reads it on every call.
	 */
	protected String m_UsageSyncClassName = null;
	
	private final IBinder binder = new MyBinder();


	@Override
	public IBinder onBind(Intent arg0)
	{
		return binder;
	}


}
