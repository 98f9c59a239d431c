package com.selsavan.libhotspotmapv2;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * STAND-IN for the maker's WiFi hotspot map library, which is not available (a map renderer is not
 * rebuilt here). It shows a placeholder that tells whether the map's GPS is on.
 */
public class HotSpotMapV2 extends Fragment
{
	private boolean m_GpsEnabled = false;
	private TextView m_Placeholder = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		m_Placeholder = new TextView(getActivity());
		m_Placeholder.setGravity(Gravity.CENTER);
		m_Placeholder.setBackgroundColor(Color.rgb(0xd6, 0xea, 0xd8));
		m_Placeholder.setTextColor(Color.BLACK);
		showState();
		return m_Placeholder;
	}

	public void setEnableGps(boolean enableGps)
	{
		m_GpsEnabled = enableGps;
		showState();
	}

	public boolean isGpsEnabled()
	{
		return m_GpsEnabled;
	}

	private void showState()
	{
		if (m_Placeholder != null)
			m_Placeholder.setText("WiFi hotspot map (placeholder)\nGPS " + (m_GpsEnabled ? "on" : "off"));
	}
}
