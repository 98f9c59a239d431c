package telcel.net;

import android.os.Bundle;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selsavan.libhotspotmapv2.HotSpotMapV2;
import com.selsavan.libreporting.ReportingManager;

/**
 * Fragment for the hotspot map page. It keeps one inflated view and reuses it across onCreateView
 * calls.
 */
public class ActivityTabWifiFinder extends BaseFragment {
	
	private View m_View = null;	
	private ViewGroup m_previousContainer = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		/*
		 * View must not be re-created other than the exception situation. Basically here we change the views only when the container
		 * is changed.
		 */
		if (m_View == null || m_previousContainer != container)  {
			try {
				m_View = inflater.inflate(R.layout.page_hotspotmap, container, false);
				m_previousContainer = container;
				// GPS starts off here. Only refreshView turns it on, so the map does not track
				// location while the tab is hidden.
				setEnableGPS(false);
			} catch (InflateException e) {
				// On failure m_View keeps its previous value (null on the first call), and that
				// value is returned. The container is not recorded, so the next call tries to
				// inflate again.
				e.printStackTrace();
			}
		} else {
			// Remove View's parent in case that need to be attached by new parent
			ViewGroup parent = (ViewGroup)m_View.getParent();
			if (parent != null)
			{
				parent.removeView(m_View);
			}
		}
		return m_View;
	}
	@Override
	public void HideView() {
		if (m_View != null) {
			m_View.setVisibility(View.GONE);
			setEnableGPS(false);
		}
	}

	@Override
	public void refreshView() {
		if (m_View != null) {
			m_View.setVisibility(View.VISIBLE);
			ReportingManager.getInstance(getActivity()).AddGlobalLog("wifi_finder_feature_open", 1, true);
			setEnableGPS(true);
		}
	}
	
	private void setEnableGPS(boolean enableGps) {
		try {
			// Any failure, including the map fragment not being found, is only logged, so toggling
			// GPS never throws.
			HotSpotMapV2 hotspotMap  = (HotSpotMapV2) getFragmentManager().findFragmentById(R.id.hotspotmap);
			hotspotMap.setEnableGps(enableGps);
		} catch (Exception e) {
			Log.d("map",e.toString());
		}		
	}
}
