package com.selsavan.libreporting;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the maker's reporting library and its reporting server, which are not available.
 * It records the events it is given in memory and sends nothing anywhere: ForceSync only reports
 * whether there were recorded events to send, and empties the queue.
 */
public class ReportingManager
{
	private static final String TAG = "ReportingManager";
	private static ReportingManager s_Instance = null;

	private final List<String> m_Events = new ArrayList<String>();
	private final List<String> m_Pending = new ArrayList<String>();
	private String m_ServerUrl = null;
	private String m_AppId = null;

	public static synchronized ReportingManager getInstance(Context context)
	{
		if (s_Instance == null)
			s_Instance = new ReportingManager();
		return s_Instance;
	}

	public synchronized void Start(String serverUrl, String appId)
	{
		m_ServerUrl = serverUrl;
		m_AppId = appId;
	}

	public synchronized void AddGlobalLog(String key, long value, boolean cumulative)
	{
		record(key + "=" + value);
	}

	public synchronized void AddErrorLog(String key)
	{
		record("error:" + key);
	}

	// True when there were recorded events to send; they count as sent afterwards.
	public synchronized boolean ForceSync()
	{
		boolean hasEvents = !m_Pending.isEmpty();
		Log.d(TAG, "ForceSync to " + m_ServerUrl + " (" + m_AppId + "): " + m_Pending.size() + " events");
		m_Pending.clear();
		return hasEvents;
	}

	// Every event recorded since the start, sent or not
	public synchronized List<String> getEvents()
	{
		return new ArrayList<String>(m_Events);
	}

	private void record(String event)
	{
		m_Events.add(event);
		m_Pending.add(event);
	}
}
