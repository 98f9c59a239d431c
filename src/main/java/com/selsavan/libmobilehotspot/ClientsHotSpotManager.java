/*
 * Tracks devices joined to the phone's hotspot by polling the ARP table on a background thread,
 * names them, admits at most m_MaxDevices_Supported of them, and broadcasts intents for list
 * refreshes, notifications and stop requests. StartFinder clears the lists and starts
 * MobileHotSpotThread; after each sleep of ARP_REFRESH_TIME ms the thread empties m_ClientHotSpot,
 * refills it from the ARP file through OnAddClientHotSpot, then calls OnRefreshUI. OnRefreshUI
 * compares that raw list with m_PreviousClientHotSpot, adds IPTablesHelper drop rules for clients
 * past the cap, and stores the admitted set as the new previous list, which GetClients copies. On
 * ticks with no change it checks the inactivity timeout instead. The lists are shared by the
 * caller's thread and the polling thread and are changed under the static m_listLock.
 */
package com.selsavan.libmobilehotspot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import jcifs.netbios.NbtAddress;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ClientsHotSpotManager 
{
	public static final String TAG = "ClientsHotSpotManager";
	public static final String IPPattern= "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
            "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
            "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
            "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";

	/**
	 * Default for m_MaxDevices_Supported; with 10, the eleventh and later distinct IPs get drop
	 * rules.
	 */
	public static final int MAX_DEVICES_SUPPORTED = 10;
	
	// hardcoded manufacturer MAC address prefixes
	private static final String[][] MANUFACTURER_LIST = {
		{"1C1D67", "Huawei Device"},
		{"5CFF35", "Asus Device"},
		{"001234", "Samsung Device"},
		{"001236", "Samsung Device"},
		{"64B310", "Samsung Device"},
		{"0017F2", "Apple"},
		{"001B63", "Apple"},
		{"10F96F", "LG"},
		{"34FCEF", "LG"},
		{"00044B", "NVIDIA"},
		{"B0E03C", "ALCATEL"},
	};	
	 
	
	private Context m_context = null;

	
	/**
	 * Non-null exactly while the finder counts as running; IsFinderRunning checks only this
	 * reference, not whether the thread is alive.
	 */
	private MobileHotSpotThread 			m_MobileHotSpotThread = null;
	
	/**
	 * Raw list rebuilt on every tick from the ARP table; it still holds rejected clients, which
	 * are filtered in OnRefreshUI.
	 */
	private List<ClientHotSpot>	m_ClientHotSpot = new ArrayList<ClientHotSpot>();
	/**
	 * Admitted clients from the last detected change; it is the baseline for both change checks
	 * and the list GetClients returns.
	 */
	private List<ClientHotSpot>	m_PreviousClientHotSpot = new ArrayList <ClientHotSpot>();
	/**
	 * Start of the no-device timer; reset on start, when the admitted list becomes empty, and
	 * after the timeout fires.
	 */
	private long				m_lCheckDeviceStartTime = 0;
	
	/**
	 * Clients past the cap, matched by IP; each one entered here had a drop rule added, and the
	 * rule is removed when it leaves through RemoveRejected.
	 */
	private List<ClientHotSpot>	m_RejectedClientHotSpot = new ArrayList<ClientHotSpot>();;

	/**
	 * Only ever reset when NO_DATA_USAGE_MAX_TIME passes; nothing else reads it.
	 */
	private long				m_lCheckDataUsageStartTime = 0;
	/**
	 * Set when the inactivity timeout asks for a stop, so StopFinder skips its off notification;
	 * cleared at start and at the end of StopFinder.
	 */
	private boolean				m_bDisconnectedbyTimeout = false;
	
	// max supported devices
	private int					m_MaxDevices_Supported = MAX_DEVICES_SUPPORTED;

	/**
	 * Static, so every instance shares one lock around the client lists.
	 */
	private static final Lock 		m_listLock = new ReentrantLock();
	
	// Mobile hotspot time values
	public static long NO_DEVICE_CONNECTED_MAX_TIME = 600000;			
	/**
	 * Both timeouts are 600000 ms, ten minutes, and are non-final statics, so callers can change
	 * them before starting.
	 */
	public static long NO_DATA_USAGE_MAX_TIME 		= 600000;				
	/**
	 * Milliseconds slept before each ARP read, so the raw list is rebuilt about every five
	 * seconds.
	 */
	public static int ARP_REFRESH_TIME 				= 5000;				
	
	
	/**
	 * Shared instance made by createInstance or getInstance; the public constructor still lets
	 * other instances be created.
	 */
	private static ClientsHotSpotManager m_Instance = null;
	
	private EventBroadCastReceiver 			m_Evtbroadcastreceiver = null;

	/**
	 * Each broadcast on this action carries "kindInfo" with a ClientMHSEvent value and, when
	 * non-empty, "txtInfo".
	 */
	public static final String INTENT_EVENT_SHOW_NOTIFICATION = "com.selsavan.libmobilehotspot.notification";
	public static final String INTENT_EVENT_MOBILEHOTSPOT_CLEAR = "com.selsavan.libmobilehotspot.clear";
	
	
	 /**
	  * IP to name cache that lets the polling thread skip lookups for IPs already seen;
	  * OnRefreshUI rebuilds it from the current raw list, so an IP that drops out is looked up
	  * again.
	  */
	 private Map <String, String> m_ipMap = new HashMap<String, String>();

	/**
	 * Values sent as "kindInfo"; the private constructor keeps it a holder of constants.
	 */
	public static class ClientMHSEvent {
		private ClientMHSEvent()
		{			
		}
		
		public static final int CLIENT_MHS_IS_OFF = 0x0000;
		public static final int CLIENT_MHS_IS_ON = 0x0001;
		public static final int CLIENT_MHS_TURNED_OFF_DUE_INACTIVITY = 0x0002;
		public static final int CLIENT_MHS_DEVICE_CONNECTED = 0x0003;
		
	}
	
	/**
	 * If registering the receiver fails, only a log line is written, and a clear broadcast then
	 * has no effect.
	 */
	public ClientsHotSpotManager(Context context)
	{
		 m_context = context;
		 try {
             m_Evtbroadcastreceiver = new EventBroadCastReceiver(this);
             // The receiver listens only for the clear action.
             IntentFilter filter = new IntentFilter(INTENT_EVENT_MOBILEHOTSPOT_CLEAR);
             m_context.registerReceiver(m_Evtbroadcastreceiver, filter);
		 } catch (Exception e) {
         	Log.d("ClientsHotSpotManager", "Client HotspotManager Register Error : " + e.toString()); 
         }           
	}

	  public class EventBroadCastReceiver extends BroadcastReceiver 
	  {

	        ClientsHotSpotManager instance;
	        
	        public EventBroadCastReceiver(ClientsHotSpotManager p) 
	        {
	            this.instance = p;
	        }

	        @Override
	        public void onReceive(Context context, Intent intent)
	         {
	            
	        	if (intent.getAction().equals(INTENT_EVENT_MOBILEHOTSPOT_CLEAR)) 
	        	{
	        		 // Clearing empties only the raw list; the next tick refills it from the ARP
	        		 // table.
	        		 instance.OnClearClientsHotSpot();
	        	}
	        	
	        }

	    }
	
	
	/**
	 * Runs only when the collector finalizes this object, so while m_Instance refers to it the
	 * receiver stays registered.
	 */
	@Override
	protected void finalize() throws Throwable {

		
		if (m_Evtbroadcastreceiver!=null) 
        {
            try 
            {
            	m_context.unregisterReceiver(m_Evtbroadcastreceiver);
            	m_Evtbroadcastreceiver = null;
            }
            catch (Exception e) 
            {
            	Log.d("ClientsHotSpotManager", "Client HotspotManager Unregister Error : " + e.toString()); 
            }
            
        }     
		
		super.finalize();
	}



	/**
	 * Creates the instance only the first time; a later context is ignored.
	 */
	public static void createInstance(Context context)
	{
		if (m_Instance==null)
		{
			m_Instance = new ClientsHotSpotManager(context);
		}
	}
	
	/**
	 * Same lazy creation as createInstance, and once an instance exists the context argument is
	 * not used.
	 */
	public static ClientsHotSpotManager getInstance(Context context)
	{
		if (m_Instance==null)
		{
			m_Instance = new ClientsHotSpotManager(context);
		}
		
		return m_Instance;
	}
	
	public void StartFinder()
	{
		// Does nothing if a thread reference already exists, so calling it twice starts one
		// thread.
		if (!IsFinderRunning())
		{
			// Lists and cache are emptied before the thread starts, so its first tick compares
			// against an empty baseline and every found client counts as new.
			m_listLock.lock();
			m_PreviousClientHotSpot.clear();
			m_ClientHotSpot.clear();
			m_RejectedClientHotSpot.clear();
			m_ipMap.clear();
			m_listLock.unlock();
			
			
			m_MobileHotSpotThread = new MobileHotSpotThread(m_context);
			if (m_MobileHotSpotThread!=null)
			{
				m_MobileHotSpotThread.Start();
			}
			
			// Both timers start now, so the ten-minute no-device limit is counted from the start.
			m_lCheckDeviceStartTime = System.currentTimeMillis();
			
			m_lCheckDataUsageStartTime= System.currentTimeMillis();  
			
			m_bDisconnectedbyTimeout  = false;

				 // Listeners reread GetClients, which is now empty.
				 Intent intent = new Intent("com.selsavan.libmobilehotspot.refresh_devices_list");
		         m_context.sendBroadcast(intent);
			
			// notifications
			 showNotification(ClientMHSEvent.CLIENT_MHS_IS_ON ,null);
		
		}
	}
	
	
	public void StopFinder()
	{
		
		boolean bStopped  = false;
				
		if (m_MobileHotSpotThread!=null)
		{
			// Stop only sets the flag; the thread ends after its current sleep or read, and any
			// OnRefreshUI it then calls returns at once because the reference is cleared next.
			m_MobileHotSpotThread.Stop(); 
		}
		
		m_MobileHotSpotThread = null;
		
		if (!IsFinderRunning())
		{
			bStopped = true;
		}
		
		// Raw list is emptied first, then all three lists under one lock.
		OnClearClientsHotSpot();
		
		
		m_listLock.lock();
		m_PreviousClientHotSpot.clear();
		m_RejectedClientHotSpot.clear();  
		m_ClientHotSpot.clear();    
		m_listLock.unlock(); 
		
		
		 OnRefreshUI();
		
		 Intent intent = new Intent("com.selsavan.libmobilehotspot.refresh_devices_list");
         m_context.sendBroadcast(intent);
		
		// no stop notification when the hotspot was already turned off due to inactivity
		if (bStopped && ! m_bDisconnectedbyTimeout)
		{
			
			showNotification(ClientMHSEvent.CLIENT_MHS_IS_OFF ,null);
	
		}
		
		// Reset so the next run sends its own off notification.
		m_bDisconnectedbyTimeout = false;
	}
	
	public Boolean IsFinderRunning()
	{
		return m_MobileHotSpotThread !=null? true : false;
	}
	
	
	
	/**
	 * Only the raw list is cleared; admitted and rejected lists are kept, so change detection
	 * still has its baseline.
	 */
	public void OnClearClientsHotSpot()
	{
		m_listLock.lock();
		m_ClientHotSpot.clear();
		m_listLock.unlock();
	}
	
	/**
	 * Usage always starts at 0; the allowed flag comes from IPTablesHelper for this IP.
	 */
	public void OnAddClientHotSpot(String name, String ip, String mac)
	{
		m_listLock.lock();
		long lUsage = 0;
		boolean isAllowed = IPTablesHelper.IsIpAddressAllowed(ip);
		m_ClientHotSpot.add(new ClientHotSpot(name,ip,mac,isAllowed,lUsage,0));
		m_listLock.unlock();
	}
	
	
	
	/**
	 * Example with cap 10 and twelve new clients: the first loop admits clients 1 to 10 and gives
	 * 11 and 12 drop rules, and the third loop finds both already rejected. If client 3 then
	 * leaves, the first loop admits the nine others, skips rejected 11 and 12, and the second loop
	 * frees 11 and admits it, reaching 10 and stopping before 12.
	 */
	public void OnRefreshUI()
	{
		if (IsFinderRunning())
		{
			// Names from this tick are cached by IP, so the next ARP read reuses them without a
			// NetBIOS lookup.
			m_ipMap.clear();
			for (ClientHotSpot client : m_ClientHotSpot)
			{
				m_ipMap.put(client.GetIpAddress(), client.GetDeviceName());
			}

			if (IsDetectedClientsHasChanged())
			{
					m_listLock.lock();
					// check the client list 
					
					FindNewConnectedDevice();
					
					int clientCount=0;
					
					List<ClientHotSpot>	m_TmpClientHotSpot =  new ArrayList<ClientHotSpot>();
					// check if we have less then max support clients
					for (ClientHotSpot client : m_ClientHotSpot)
					{
						// The count holds only admitted clients, in ARP order.
						if (clientCount<m_MaxDevices_Supported)
						{
							// A repeated IP is skipped, and a rejected client stays out here even
							// below the cap; only the second loop can re-admit it.
							if ( !IsAlreadyChecked(m_TmpClientHotSpot,client) && !IsRejected(client))	
							{
								m_TmpClientHotSpot.add(client);
								clientCount++;
							}
						}
						else
						{
							// The rejected-list check keeps a client from being rejected twice, so
							// only one drop rule is added per IP.
							if (!IsRejected(client) && !IsAlreadyChecked(m_RejectedClientHotSpot,client))
							{
								//check if already in the rejected list
								m_RejectedClientHotSpot.add(client);
								IPTablesHelper.AddDropRule(client.GetIpAddress());
							}
							// disconnect it 
						}

					}
					
					// check if we should get more allowed 
					if (m_TmpClientHotSpot.size()<m_MaxDevices_Supported)
					{
						// Fills free slots with clients not yet admitted, taking back rejected
						// ones first in ARP order.
						for (ClientHotSpot client : m_ClientHotSpot)
						{
							if (clientCount<m_MaxDevices_Supported)
							{
									if (!IsAlreadyChecked(m_TmpClientHotSpot,client))	
									{
										// check if it was rejected before
										if(IsRejected(client))
										{
											  // The field is replaced with a new list without this
											  // IP, and then its drop rule is removed.
											  m_RejectedClientHotSpot   = RemoveRejected(client);
											// remove it from rejected list and ipfilter list 
											IPTablesHelper.RemoveRule(client.GetIpAddress());
											
										}
										// reaccept at same time in the list 
										m_TmpClientHotSpot.add(client);
										clientCount++;
									}
								}
							else 
							{
								break;
							}
							}
							
					}
					else if(m_ClientHotSpot.size()>m_MaxDevices_Supported )
					{
						// Reached when all slots are full but the raw list is longer, so any
						// client not admitted and not yet rejected gets a drop rule.
						for (ClientHotSpot client : m_ClientHotSpot)
						{
	
									// check if it is rejected before 
									if (!IsAlreadyChecked(m_TmpClientHotSpot,client) && !IsAlreadyChecked(m_RejectedClientHotSpot,client) && !IsRejected(client))
									{
										m_RejectedClientHotSpot.add(client);
										IPTablesHelper.AddDropRule(client.GetIpAddress());
									}
							
						}
						
					}
					
					m_listLock.unlock();
					// client list has changed only when we changed something else 
					if (IsClientsHasChanged(m_TmpClientHotSpot))
					{
						m_listLock.lock();
						m_PreviousClientHotSpot.clear();
						m_PreviousClientHotSpot.addAll(m_TmpClientHotSpot);
						m_listLock.unlock();

						// With no admitted clients the no-device timer restarts, so ten minutes
						// are counted from when the last client left.
						if (m_PreviousClientHotSpot.size()==0 )
						{		
							m_lCheckDeviceStartTime  = System.currentTimeMillis();
						}
						
				// ask the device list to refresh 		

						 Intent intent = new Intent("com.selsavan.libmobilehotspot.refresh_devices_list");
				         m_context.sendBroadcast(intent);					
					}		
			}
			else
			{
				// Timeouts are checked only on ticks where nothing changed.
				CheckConnectedDeviceTimeout();
			}
			
		}

		
	}
	
	/**
	 * Leaves m_RejectedClientHotSpot untouched and returns a new list of the entries whose IP
	 * differs, so every entry with that IP is dropped.
	 */
	private  List<ClientHotSpot> RemoveRejected(ClientHotSpot rejectedclient)	
	{
	 List<ClientHotSpot>	m_TmpClientHotSpot =  new ArrayList<ClientHotSpot>();
	 
	 for (ClientHotSpot client : m_RejectedClientHotSpot)
	 {
		 if (client.GetIpAddress().compareTo(rejectedclient.GetIpAddress())!=0)
		 {
			 m_TmpClientHotSpot.add(client);
		 }
	 }
	

	 return m_TmpClientHotSpot;
	}
	
	/**
	 * Example: started at t=0 with no admitted client, the first quiet tick at or after 600000 ms
	 * sends the stop broadcast; the timer then restarts, so while the finder runs it repeats every
	 * 600000 ms.
	 */
	private void CheckConnectedDeviceTimeout()
	{
		// check if client is connected
		if (m_MobileHotSpotThread!=null)
		{
			if (m_PreviousClientHotSpot.size()==0)
			{
				long lDelta = System.currentTimeMillis() - m_lCheckDeviceStartTime;
				if (lDelta >= NO_DEVICE_CONNECTED_MAX_TIME)
				{
					Log.d(TAG, "No device connected, MHS is disconnected.");
					
					// Only a stop request is broadcast; the polling thread keeps running until
					// StopFinder is called.
					Intent intent = new Intent("com.selsavan.mobilehotspot.stop");
					m_context.sendBroadcast(intent);
					
				         m_lCheckDeviceStartTime  = System.currentTimeMillis();
						// mark at disconnected by timeout 
				         m_bDisconnectedbyTimeout  = true;
						showNotification(ClientMHSEvent.CLIENT_MHS_TURNED_OFF_DUE_INACTIVITY,null);
					
				}
			}
			else 
			{
				long lDelta = System.currentTimeMillis() - m_lCheckDataUsageStartTime ;
				if (lDelta >= NO_DATA_USAGE_MAX_TIME)
				{
					m_lCheckDataUsageStartTime  = System.currentTimeMillis();
				}
			}
		}
					
	}
	
	
	 /**
	  * Matches by exact, case-sensitive IP string.
	  */
	 public boolean IsRejected(ClientHotSpot rejectedclient )
	 {

		 boolean bRet = false;
		 
		 for (ClientHotSpot client : m_RejectedClientHotSpot)
		 {
			 if (client.GetIpAddress().compareTo(rejectedclient.GetIpAddress())==0)
			 {
				 bRet = true;
				 break;
			 }
		 }
		 
		return bRet; 
	 }
	
	/**
	 * Same exact IP match as IsRejected, on any given list; used to skip duplicate IPs.
	 */
	public boolean IsAlreadyChecked(List<ClientHotSpot> clientList,ClientHotSpot newclient )	
	{
		 boolean bRet = false;
		 
		 for (ClientHotSpot client : clientList)
		 {
			 if (client.GetIpAddress().compareTo(newclient.GetIpAddress())==0)
			 {
				 bRet = true;
				 break;
			 }
		 }
		 
		return bRet; 
	 }
	
	/**
	 * Returns the admitted clients, not the raw ARP list.
	 */
	public List<ClientHotSpot> GetClients()
	{
		 
		 try
		 {
			 m_listLock.lock();
			 // A copy, so the caller's list does not change while the finder refreshes its own
			 return new ArrayList<ClientHotSpot>(m_PreviousClientHotSpot);
		 }
		 finally
		 {
			 m_listLock.unlock();	 
		 }
	}
	
	/**
	 * Has a side effect: a paired current client with an empty name takes the earlier name.
	 */
	private boolean IsDetectedClientsHasChanged()
	{
		 boolean bRet = false;
		 
		 // A change in size always counts as a change. With equal sizes, clients are paired by MAC
		 // and IP ignoring case, and a client with no pair is a change.
		 if (m_ClientHotSpot.size() == m_PreviousClientHotSpot.size())
		 {
			for (ClientHotSpot client : m_ClientHotSpot)
			{
				boolean bPaired = false;
				String devname 	= client.GetDeviceName();
				String devip	= client.GetIpAddress();
				String devmac	= client.GetMacAddress();
				long devusage	= client.GetUsage();
				boolean devallowed = client.GetAllowed();
				
				for (ClientHotSpot prevclient : m_PreviousClientHotSpot)
				{
					String name	= prevclient.GetDeviceName();
					String ip	= prevclient.GetIpAddress();
					String mac	= prevclient.GetMacAddress();
					long usage	= prevclient.GetUsage();
					boolean allowed = prevclient.GetAllowed();
				
					// only when mac and ip are the same
					if ( devmac.compareToIgnoreCase(mac)==0 && devip.compareToIgnoreCase(ip)==0 )
					{
						bPaired = true;
						// Example: current name "" and earlier "Apple" sets the current name to
						// "Apple" and does not count as a change.
						if (devname.length()==0 && name.length() > 0 )
						{
							// keep the name found earlier
							client.SetDeviceName(name);
						}
						else if (devname.length()!=name.length() || devname.compareToIgnoreCase(name)!=0 )
						{
							bRet = true; // different 
						}
						else // same names 
						{
							// Counts a change when usage or the allowed flag differs.
							if ((devusage!=usage && devallowed == allowed) || devallowed!= allowed)
							{
								bRet =  true;
							}
						}
						
					}
				}
				if (!bPaired)
				{
					bRet = true; // not in the previous list
				}
			}	 
		}
		else
		{
			bRet = true;
		}
		 
		 return bRet;
	}  
	
	/**
	 * Compares a candidate admitted list, not the raw one, and copies no names.
	 */
	private boolean IsClientsHasChanged(List<ClientHotSpot> clientHotSpot)
	{
		 boolean bRet = false;
		 
		 // As in IsDetectedClientsHasChanged, a change in size or a client with no MAC and IP pair
		 // in the previous list is a change.
		 if (clientHotSpot.size() == m_PreviousClientHotSpot.size())
		 {
			for (ClientHotSpot client : clientHotSpot)
			{
				boolean bPaired = false;
				String devname 	= client.GetDeviceName();
				String devip	= client.GetIpAddress();
				String devmac	= client.GetMacAddress();
				long devusage	= client.GetUsage();
				boolean devallowed = client.GetAllowed();
				
				for (ClientHotSpot prevclient : m_PreviousClientHotSpot)
				{
					String name	= prevclient.GetDeviceName();
					String ip	= prevclient.GetIpAddress();
					String mac	= prevclient.GetMacAddress();
					long usage	= prevclient.GetUsage();
					boolean allowed = prevclient.GetAllowed();
				
					// only when mac and ip are the same
					if ( devmac.compareToIgnoreCase(mac)==0 && devip.compareToIgnoreCase(ip)==0 )
					{
						bPaired = true;
						
						
						if ((devusage!=usage && devallowed == allowed) || devallowed!= allowed)
						{
							bRet =  true;
						}
						else if (devname.length()!=name.length() || devname.compareToIgnoreCase(name)!=0 )
						{
							bRet = true; // different 
						}
						
						// same cleint 
					}
				}
				if (!bPaired)
				{
					bRet = true; // not in the previous list
				}
			}	 
		}
		else
		{
			bRet = true;
		}
		 
		 return bRet;
	}


	private void FindNewConnectedDevice()
	{
		
		boolean bNotFound = false;
		
		// Sends at most one device-connected notification per call, for the first client whose IP
		// is not in the previous list and is not rejected.
		for (ClientHotSpot client : m_ClientHotSpot)
		{
			String devname 	= client.GetDeviceName();
			String devip	= client.GetIpAddress();
		
			if (devip!=null && devip.length()>0)
			{
				bNotFound = true;
			}
			
			for (ClientHotSpot prevclient : m_PreviousClientHotSpot)
			{
				String ip	= prevclient.GetIpAddress();
				
				// IP match ignores case here; a match marks the client as known.
				if ( devip.compareToIgnoreCase(ip)==0 )
				{
					bNotFound = false;
				}
						
			}	 
			
			if ( bNotFound && !IsRejected(client)) // not in previous list
			{
				String strDeviceInfo =devname ;
				
				if (devname==null ||(devname !=null && devname.length()==0))
				{
					strDeviceInfo =devip ;
				}
				
				showNotification (
      			ClientMHSEvent.CLIENT_MHS_DEVICE_CONNECTED,strDeviceInfo);
			
				break;
				
			}
			
		}  
	}
	/**
	 * Asks the host over NetBIOS for its names and returns the first one with name type 0 that is
	 * not a group name, or null when none is found or the host is unknown. It runs on the polling
	 * thread, at most once per IP while the cache holds it.
	 */
	private String GetDeviceName(String devip)
	{
		
		String strDeviceName = null;
		
		try
		{
			NbtAddress[] nbtAddress = NbtAddress.getAllByAddress(devip);
			if (nbtAddress.length > 0) // found it 
			{
				boolean bFound = false;
				for (int x = 0; x < nbtAddress.length; x++)
				{	
					int nameType = nbtAddress[x].getNameType();
					if ( nameType  == 0 && !nbtAddress[x].isGroupAddress() && bFound==false )
					{
						strDeviceName = nbtAddress[x].getHostName();
						break;
					}
				
				}
			}
		}
		 catch  (UnknownHostException  e)
		 {
		 }
		
		 return  strDeviceName;
	}
	/**
	 * Example: "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff", then "aabbcc", then "AABBCC", which is
	 * compared with each prefix in the table. Returns "" rather than null when nothing matches.
	 */
	private String FindNameByMAC(String mac)
	{

		String strDeviceName = "";
		
		if (mac!=null && mac.length()>0)
		{
			mac = mac.replace(":", "");
			mac = mac.substring(0,6);
		
			mac = mac.toUpperCase();
			
			for (int x = 0 ; x < MANUFACTURER_LIST.length ; x++) 
			{
				if (mac.equals(MANUFACTURER_LIST[x][0])) 
				{
					strDeviceName = MANUFACTURER_LIST[x][1];
					break;
				}
			}
		}
		
		return strDeviceName;
	}

	


	/**
	 * Reuses a name from the admitted list by exact IP match; returns null when the IP is absent
	 * or its stored name is empty.
	 */
	private String FindNameByIP(String devip)
	{
		String strDeviceName = null;
		
		if( devip!=null && devip.length()>0) 
		{
	    	for (ClientHotSpot prevclient :	 m_PreviousClientHotSpot)
			{
				String ip	= prevclient.GetIpAddress();
				
				if ( devip.compareTo(ip)==0 )
				{
					if (prevclient.GetDeviceName()!=null && prevclient.GetDeviceName().length()>0)
						strDeviceName = prevclient.GetDeviceName();
					
					break;
				}			
			}	 
		}	    	
		return strDeviceName;
	}


	
	/**
	 * Stop sets m_bTerminate, which is checked between ticks and between ARP lines, so a read in
	 * progress ends early.
	 */
	public class MobileHotSpotThread  extends Thread
	{
		private Context m_context = null;
		private Boolean m_bTerminate = false;
		private int m_nErrArpCounter = 0;
		public MobileHotSpotThread(Context context)
		{
			m_context = context;
				
		}
		
		public void Start()
		{
			// Flag and error counter are reset before the thread starts, so a restarted finder
			// begins clean.
			m_bTerminate = false;
			m_nErrArpCounter = 0;
			super.start();
		}
		
		public void Stop()
		{
			m_bTerminate= true;
		}
		
		/**
		 * An interrupt only cuts the sleep short; the loop goes on until Stop is called.
		 */
		public void run ()
		{
			while (m_bTerminate==false)
			{
				 try 
				 {
					Thread.sleep(ARP_REFRESH_TIME); 
					
					// The client list is rebuilt on every tick: it is emptied here, on this
					// thread, before the ARP entries are added again.
					OnClearClientsHotSpot();
					
					
					// A failure means an exception or no qualifying entry, since a read with no
					// client added also returns false. Refresh runs only on the second failure in
					// a row: after the last client leaves, the first empty read skips the refresh
					// and the second does it, about ten seconds later.
					if(getMacFromArpCache()==false) 
					{
						Log.d(TAG,"Error when reading arp file.");
						m_nErrArpCounter ++;

						if (m_nErrArpCounter>1  )
						{
							m_nErrArpCounter = 0;
							OnRefreshUI();
						}
							
					}
					else
					{
						m_nErrArpCounter = 0;
						
						OnRefreshUI();
					}
						
				} 
				catch (InterruptedException e) 
				{
				}
			}
		}
		
		
		  /**
		   * Reads the file named by the system property "libmobilehotspot.arp", or "/proc/net/arp"
		   * by default, and returns true only when at least one client was added.
		   */
		  private  Boolean getMacFromArpCache() 
		  {
			  
		            
			  Boolean bRet = false;
				BufferedReader br = null;

				try {
					br = new BufferedReader(new FileReader(System.getProperty("libmobilehotspot.arp", "/proc/net/arp")));
					String line;
					
					while ((line = br.readLine()) != null  && !m_bTerminate) {
						
						// Columns split on runs of spaces: IP, hardware type, flags, MAC, mask,
						// device.
						String[] splitted = line.split(" +");
						if (splitted != null && splitted.length >= 4) {
							String ip = splitted[0];
							String mac = splitted[3];
							String hflags = splitted[2];
							String device = splitted[5];
					
								// The MAC must have six colon-separated pairs, which filters out
								// the header line and incomplete entries.
								if (ip!=null && ip.length() > 0 && 
									mac!=null && mac.length() > 0 &&  mac.matches("..:..:..:..:..:..") && 
									!m_bTerminate && hflags!=null && hflags.length()>0) // found the right ip address 
								{
									// Example: "0x2" loses its "0x" prefix, giving "2", parsed as
									// hex to 2 and kept; "0x0" gives 0 and is skipped.
									int flags = Integer.parseInt(hflags.substring(2),16);	
									if (flags == 0x2)
									{
										// check ip range, 10.x.x.x and 100.x.x.x are ignored
										boolean bignore = false;
									    Pattern ipPattern = Pattern.compile(IPPattern);
									    Matcher ipMatcher = ipPattern.matcher(ip);
									    if(ipMatcher.find())
									    {
									    	  if (ipMatcher.group(1).equals("10") ||  ipMatcher.group(1).equals("100") )
									    	  {
									    		  bignore = true;
									    	  }
									    	
									    }
									    else
									    {
									    	bignore= true;
									    }
									    
										if(!bignore)
										{
								
											String deviceName = null; 
									
												// Name lookup order is NetBIOS, then the admitted
												// list, then the MAC prefix table; the result is
												// cached even when it is the "" from FindNameByMAC.
												if (!m_ipMap.containsKey(ip)) {
													
													deviceName = GetDeviceName(ip);
													if (deviceName== null ||(deviceName !=null && deviceName.length()==0)) {
														deviceName = FindNameByIP(ip);
													}
													
													
													if (deviceName== null || (deviceName!=null && deviceName.length()==0))	{ 											
														deviceName = FindNameByMAC(mac);
													}
													
													m_ipMap.put(ip,deviceName);				
												} else {												
													
												deviceName = m_ipMap.get(ip);
											}
											
											
											OnAddClientHotSpot(deviceName, ip, mac);
												    							 			    
											String strlog ="Device Name :"+deviceName+", IP :"+ip;  
									
											if (device!=null && device.length()>0)
											{
												strlog+=", device :"+device;
											}
												Log.d(TAG, strlog);
												bRet = true;
										}
										
									}
								}
							
						}
					}
				} catch (Exception e) 
				{
					// Reading stops at the first exception; clients added before it stay in the
					// raw list and bRet keeps its value.
					Log.d(TAG,"Read ARP Cache : Failure when reading IP and Mac addresses.");
						
				} 
				finally
				{
					try {
						if (br != null) {
							br.close();
						}
					} catch (IOException ioe) {
						Log.d(TAG,"Read ARP Cache :  Failure when reading Closing reader");
						
					}
				}
				return bRet;
			}		
			
	}
	
	/**
	 * "txtInfo" is added only for a non-empty text, so receivers must handle its absence.
	 */
	public void showNotification(int iKind, String strTextInfo) {

		Intent intent = new Intent(INTENT_EVENT_SHOW_NOTIFICATION);	  
		if (strTextInfo != null && !strTextInfo.isEmpty()) {			
			intent.putExtra("txtInfo", strTextInfo);
		}	
		intent.putExtra("kindInfo", iKind);

		m_context.sendBroadcast(intent);

	}


		
}
