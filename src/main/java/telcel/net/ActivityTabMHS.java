/*
 * Drives the mobile hotspot page: it binds to MobileHotspotService, shows the hotspot SSID and
 * password in editable fields, turns the hotspot on and off from a switch, and lists up to ten
 * connected clients. State arrives through the bound service and through broadcasts, and both lead
 * to updateMHSUI, which reads settings in IsSettingsCanBeRead, fills the fields in UpdateDatas,
 * sets the switch and then calls RefreshDevices. User edits set m_bConfigUpdated, and
 * SaveMobileHotSpotConfig writes the fields back to the helper only while that flag is set. The
 * service is bound in onCreate and released in onDestroy, and the receiver lives from onStart to
 * onStop.
 */
package telcel.net;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.wifi.WifiConfiguration;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selsavan.libcommon.utils.PreferencesUtils;
import com.selsavan.libmobilehotspot.ClientHotSpot;
import com.selsavan.libmobilehotspot.ClientsHotSpotManager;
import com.selsavan.libmobilehotspot.MobileHotspotHelper;
import com.selsavan.libmobilehotspot.MobileHotspotService;
import com.selsavan.libreporting.ReportingManager;

import java.util.List;

import telcel.net.controls.CustomLayout;

public class ActivityTabMHS extends BaseFragment {

	static public String TAG = "Telcel";
	/**
	 * Application context taken in onCreate; used for helper, preferences and reporting calls that
	 * need a Context rather than the activity.
	 */
	private Context m_instance = null;
	/**
	 * Created and registered in onStart and unregistered and dropped in onStop, so it exists only
	 * while the page is started.
	 */
	private ServiceBroadCastReceiver m_broadcastreceiver;

	/**
	 * Preference key for whether the client list is expanded, stored as 1 or 0; updateViewDevices
	 * reads it with 1 as the default.
	 */
	public static final String DEVICES_DETAILS_EXPAND_STATE = "devicesExpandState";
	public static final String INTENT_EVENT_MHS_STATE_CHANGED = "android.net.wifi.WIFI_AP_STATE_CHANGED";

	/**
	 * Last enabled state read from the service in updateMHSMainInfo; RefreshDevices passes it to
	 * each slot it clears.
	 */
	private boolean mobileHotspotStatus = false;
	/**
	 * Dirty flag for the SSID and password fields: set by the text watcher and the hide-password
	 * box, cleared once UpdateDatas refills the fields or a save succeeds.
	 */
	private boolean m_bConfigUpdated = false;
    private LinearLayout layoutMHS = null;
    private LinearLayout layoutSettingsNotAvailable = null;

	/**
	 * Attached to both fields only when they are editable; every change marks the config dirty and
	 * rechecks whether the switch may be used.
	 */
	TextWatcher tewtWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			m_bConfigUpdated = true;
			CheckSsidAndPasswordValidity(true);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};
	/**
	 * Runs on both gaining and losing focus; the save does nothing unless m_bConfigUpdated is set,
	 * so moving focus without editing writes nothing.
	 */
	View.OnFocusChangeListener onFocusChange = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {

			SaveMobileHotSpotConfig();

		}
	};

	/**
	 * UpdateDatas makes the fields non-focusable in touch mode, so they only take focus once the
	 * user touches them; returning false lets the EditText still handle the touch.
	 */
	View.OnTouchListener onTouch = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			v.setFocusableInTouchMode(true);
			v.requestFocus();
			return false;
		}
	};

	// Events
	private CompoundButton.OnCheckedChangeListener mSwitchMobileHotSpotOnOffListener = new CompoundButton.OnCheckedChangeListener() {
		// Also runs when UpdateMobileHotspotsSwitch calls setChecked with a different state, since
		// CompoundButton notifies this listener on any change of state.
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {

			// Pending field edits are saved before switching on, so the hotspot starts with what
			// the user typed; switching off saves nothing.
			if (isChecked) {

				SaveMobileHotSpotConfig();
			}

			if (mBoundMobileHotspotService != null)
				mBoundMobileHotspotService.EnableMobileHotspot(isChecked);
		}
	};
	/**
	 * Masks or unmasks the password field and stores the choice in the helper; with no bound
	 * service nothing changes at all.
	 */
	private CompoundButton.OnCheckedChangeListener mCheckBoxHidePassword = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton chkHidePassword,
				boolean isChecked) {
			EditText editTextMobileHotspot_Password = (EditText) getActivity()
					.findViewById(R.id.editTextMobileHotspot_Password);
			if (editTextMobileHotspot_Password != null && getMobileHotspotService()!= null) {
				
				if (isChecked) {
					editTextMobileHotspot_Password
							.setTransformationMethod(new PasswordTransformationMethod());
				} else {
					editTextMobileHotspot_Password
							.setTransformationMethod(null);
				}
				
				getMobileHotspotService().getMobileHotspotHelper().setPasswordHiddenConfiguration(isChecked);
                // Marks the config dirty so the next save writes it. UpdateDatas sets this box
                // after clearing the flag, so a change of state there runs this listener and marks
                // the config dirty again.
                m_bConfigUpdated = true;
			}

		}
	};
	/**
	 * Toggles the client list from its current visibility and always leaves the expand icon
	 * enabled.
	 */
	View.OnClickListener onExpandDevicesDetails = new View.OnClickListener() {

		public void onClick(View v) {
			View devices_details = getActivity().findViewById(
					R.id.devices_details);
			if (devices_details != null) {
				if (devices_details.isShown()) {

					ExpandDevicesDetails(false, true);

				} else {

					ExpandDevicesDetails(true, true);

				}

			}

		}
	};

	/**
	 * Single entry point used by the service connection, the refresh broadcast and onStart.
	 */
	public void updateMHSUI() {

		updateMHSMainInfo();

	}

	// Keeps only letters, digits and '-'
	InputFilter malphaNumericFilter = new InputFilter() {

		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {

			// Returning null tells Android to accept the typed text unchanged; a filtered string
			// is returned only when something was dropped. For example, typing "ab_c" yields
			// "abc", while "ab-c" is kept as typed.
			CharSequence charsequence = null;
			StringBuffer buffer = new StringBuffer();
			boolean usecharsequence = false;
			for (int i = start; i < end; i++) 
			{ 
				char car =  source.charAt(i);

				if(Character.isLetterOrDigit(car) || car=='-')
				{
					// Append char
					buffer.append(car);
				}
				else
					usecharsequence = true;
			}
			if(usecharsequence)
				charsequence = buffer.toString();

			return charsequence;

		} 
	};

	/**
	 * With no bound service, both flags stay false and settings read as usable, so the page shows
	 * empty editable fields and an unchecked switch.
	 */
	public void updateMHSMainInfo() {

		boolean bMobileHotspot_enable = false;
		boolean bMobileHotspot_busy = false;
		if (mBoundMobileHotspotService != null) {
			bMobileHotspot_enable = mBoundMobileHotspotService
					.GetMobileHotspotEnabled();
			bMobileHotspot_busy = mBoundMobileHotspotService
					.getMobileHotspotHelper().getMobileHotspotWorking();

			mobileHotspotStatus = bMobileHotspot_enable;
		}

		// The hotspot's enabled state is passed as the read-only flag, so the SSID and password
		// can't be edited while the hotspot is on.
		boolean bSettingsOk = IsSettingsCanBeRead(bMobileHotspot_enable);
		if (!bSettingsOk)
		{
			// When settings can't be read, the switch is disabled and unchecked, the client list
			// is collapsed, and the main layout is swapped for the error layout.
			UpdateMobileHotspotsSwitch(false, false);
			ExpandDevicesDetails(false, false);
			
			if(layoutMHS != null)
				layoutMHS.setVisibility(View.GONE);
			if(layoutSettingsNotAvailable != null)
				layoutSettingsNotAvailable.setVisibility(View.VISIBLE);
			
			TextView text_error_settings = (TextView) getActivity()
					.findViewById(R.id.text_error_settings);
			FontHelper.getInstance(getActivity().getApplicationContext())
			.setTextviewFont(text_error_settings, FontHelper.FontType.REGULAR);
		}
		else {
			if(layoutMHS != null)
				layoutMHS.setVisibility(View.VISIBLE);
			if(layoutSettingsNotAvailable != null)
				layoutSettingsNotAvailable.setVisibility(View.GONE);
			
			// While the helper reports the hotspot busy, the switch is disabled and hidden behind
			// the progress bar until a later refresh.
			UpdateMobileHotspotsSwitch(!bMobileHotspot_busy, bMobileHotspot_enable);
			
			CompoundButton enableButton = (CompoundButton) getActivity().findViewById(R.id.enableMHS);
			ProgressBar progress = (ProgressBar) getActivity().findViewById(R.id.progressMHS);

			if(enableButton != null && progress != null){
				if (bMobileHotspot_busy){
					enableButton.setVisibility(View.GONE);
					progress.setVisibility(View.VISIBLE);
				}
				else {
					enableButton.setVisibility(View.VISIBLE);
					progress.setVisibility(View.GONE);
				}
			}	
		}
		// Runs on both paths, so the client slots are updated even when the settings panel is
		// hidden.
		RefreshDevices();
	}
	
	/**
	 * Sets fonts on views looked up through the activity, so it needs the inflated page to be
	 * attached already.
	 */
	private void ApplyFonts() {

		CompoundButton enableButton = (CompoundButton) getActivity().findViewById(R.id.enableMHS);
		FontHelper.getInstance(getActivity().getApplicationContext())
		.setCompoundButtonFont(enableButton, FontHelper.FontType.REGULAR);

		TextView text_mhs_hotspotname = (TextView) getActivity()
				.findViewById(R.id.text_mhs_hotspotname);
		FontHelper.getInstance(getActivity().getApplicationContext())
				.setTextviewFont(text_mhs_hotspotname, FontHelper.FontType.REGULAR);

		TextView text_mhs_hotspotkey = (TextView) getActivity()
				.findViewById(R.id.text_mhs_hotspotkey);
		FontHelper.getInstance(getActivity().getApplicationContext())
				.setTextviewFont(text_mhs_hotspotkey, FontHelper.FontType.REGULAR);

		CompoundButton checkBoxShowHidePassword = (CompoundButton) getActivity()
				.findViewById(R.id.checkBoxShowHidePassword);
		FontHelper.getInstance(getActivity().getApplicationContext())
				.setCompoundButtonFont(checkBoxShowHidePassword, FontHelper.FontType.REGULAR);

		EditText editTextMobileHotspot_Ssid = (EditText) getActivity()
				.findViewById(R.id.editTextMobileHotspot_Ssid);
		FontHelper.getInstance(getActivity().getApplicationContext())
				.setEditTextFont(editTextMobileHotspot_Ssid, FontHelper.FontType.REGULAR);

		EditText editTextMobileHotspot_Password = (EditText) getActivity()
				.findViewById(R.id.editTextMobileHotspot_Password);
		FontHelper.getInstance(getActivity().getApplicationContext())
				.setEditTextFont(editTextMobileHotspot_Password, FontHelper.FontType.REGULAR);

		TextView text_mhs_infokey = (TextView) getActivity().findViewById(
				R.id.text_mhs_infokey);
		FontHelper.getInstance(getActivity().getApplicationContext())
				.setTextviewFont(text_mhs_infokey, FontHelper.FontType.REGULAR);
		
		TextView textviewConnectedDevice = (TextView) getActivity().findViewById(
				R.id.textviewConnectedDevice);
		FontHelper.getInstance(getActivity().getApplicationContext())
						.setTextviewFont(textviewConnectedDevice, FontHelper.FontType.SEMI_BOLD);

	}

	/**
	 * Enabling also runs the SSID and password check, which can disable the switch again; for
	 * example, a 6-character password leaves it disabled even when benable is true.
	 */
	private void UpdateMobileHotspotsSwitch(boolean benable, boolean bchecked) {

		Log.i(TAG, "UpdateMobileHotspotsSwitch(" + benable + "," + bchecked
				+ ")");

		CompoundButton switch_on_off = (CompoundButton) getActivity()
				.findViewById(R.id.enableMHS);

		if (switch_on_off != null) {

			switch_on_off.setEnabled(benable);
			switch_on_off.setChecked(bchecked);
			switch_on_off.invalidate();

			if (benable) {
				CheckSsidAndPasswordValidity(true);
			}
		}

	}

	/**
	 * Returns false only for one hard-coded manufacturer and model pair; every other device counts
	 * as supported.
	 */
	private boolean IsDeviceSupportMHS() {

		boolean bResult = true;
		if (Build.MANUFACTURER.equalsIgnoreCase("motorola")
				&& Build.MODEL.equalsIgnoreCase("XT1058")) {
			bResult = false;
		}
		return bResult;
	}

	/**
	 * Returns false when the system's hotspot config has no SSID, which hides the settings panel;
	 * in every case it ends by filling the fields through UpdateDatas. bReadOnly is true while the
	 * hotspot is on.
	 */
	private boolean IsSettingsCanBeRead(boolean bReadOnly) {
		boolean bSucceeded = true;

		String strSSID = "";
		String strPassword = "";
		boolean bAppSecurity = true;
		boolean bHidePassword = false;

		if (getMobileHotspotService() != null) {
			boolean bDeviceSecurity = false;

			bAppSecurity = getMobileHotspotService().getMobileHotspotHelper()
					.GetIsSecurity(m_instance);
			bHidePassword = getMobileHotspotService().getMobileHotspotHelper().GetIsPasswordHidden();
			Log.d(TAG, "IsSettingsCanBeRead: GetIsSecurity()=" + bAppSecurity);


			WifiConfiguration config = getMobileHotspotService()
					.getMobileHotspotHelper().getWifiApConfiguration();
			// A configuration the system does not give counts as one with no SSID
			if (config == null)
				config = new WifiConfiguration();

			// An empty SSID while the hotspot is off rebuilds an SSID from the prefix resource and
			// writes it to both the helper's own config and the system config, but still reports
			// failure for this pass.
			if ((config.SSID == null || "".equals(config.SSID))) {
				if (!bReadOnly) { // We let user change the values, so try to restore it from OS settings
					strSSID = getMobileHotspotService().getMobileHotspotHelper().GetSSID(getString(R.string.mhs_prefix_ssid));

					bSucceeded = false; // In any case return false so we won't enable the MHS, because something was wrong.

					Log.e(TAG, "IsSettingsCanBeRead: SSID cannot be read from OS settings.");

					// Starts true, so both configs are written whichever security case follows;
					// the comparison only settles bAppSecurity, which stays the app's own choice.
					boolean bUpdateAPConfig = true;
					if (config.preSharedKey != null && !config.preSharedKey.isEmpty())
					{
						strPassword = config.preSharedKey;
					}

					// The device counts as secured when its config allows WPA_PSK key management.
					if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK))
					{
						bDeviceSecurity = true;
					}

					Log.d(TAG, "IsSettingsCanBeRead: bDeviceSecurity=" + bDeviceSecurity + ", bAppSecurity=" + bAppSecurity);

					if (bDeviceSecurity == false && bAppSecurity == true)
					{
						// The device isn't secured. Force it to be secure.
						bAppSecurity = true;
						bUpdateAPConfig = true;
					}
					else if (bDeviceSecurity == true && bAppSecurity == false)
					{
						// The device is secured. Allow the user to set him to Unsecured.
						bUpdateAPConfig = true;
						bAppSecurity = false;
					}

					if (bUpdateAPConfig)
					{
						// When the system config has no key, the helper supplies its own stored
						// password.
						if (strPassword == null || strPassword.isEmpty())
							strPassword = getMobileHotspotService().getMobileHotspotHelper().GetPassword(m_instance);

						// Update app config
						getMobileHotspotService().getMobileHotspotHelper().setInternalConfiguration(strSSID, bAppSecurity, strPassword, bHidePassword);
						// Update AP Config to have consistent device config!
						getMobileHotspotService().getMobileHotspotHelper().setConfiguration(strSSID, bAppSecurity, strPassword);
					}

					if (IsDeviceSupportMHS() == false) {

						bSucceeded = false;
						bReadOnly = true; // Don't allow user to modify the fields
						Log.e(TAG, "IsSettingsCanBeRead: The device does not support MHS.");
					}

				}
				else
				{
					// With the hotspot on and no readable SSID, the fields show the values saved
					// under the "ap_ssid" and "ap_password" preferences and stay read-only.
					bSucceeded = false;
					bReadOnly = true; // Don't allow user to modify the fields
					strSSID = PreferencesUtils.getGenericPref(m_instance, "ap_ssid");
					strPassword = PreferencesUtils.getGenericPref(m_instance, "ap_password");
				}
			}
			else
			{
				// The normal path: fields show the system's SSID and key, and bSucceeded stays
				// true.
				strSSID = config.SSID;

				if (config.preSharedKey != null && !config.preSharedKey.isEmpty()) {
					strPassword = config.preSharedKey;
				}

				if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK))
				{
					bDeviceSecurity = true;
				}

				Log.d(TAG, "IsSettingsCanBeRead: bDeviceSecurity="+bDeviceSecurity+", bAppSecurity="+bAppSecurity);
			}
		}

		// Runs for every branch, including when no service is bound, in which case empty strings
		// and the defaults above are shown.
		UpdateDatas(bReadOnly, strSSID, strPassword, bAppSecurity, bHidePassword);

		return bSucceeded;
	}


	

	/**
	 * Handles three actions: a detail refresh runs the full UI update, a device-list refresh only
	 * redraws the clients, and the system hotspot state change only reports activation.
	 */
	public class ServiceBroadCastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(
					"com.selsavan.libmobilehotspot.refreshdetail")) {

				updateMHSUI();
			}

			else if (intent.getAction().equals(
					"com.selsavan.libmobilehotspot.refresh_devices_list")) {

				RefreshDevices();
			}
			else if (intent.getAction().equals(
					INTENT_EVENT_MHS_STATE_CHANGED)) {

				// A missing "wifi_state" extra reads as 0, which is then compared with the
				// helper's two enabled-state constants.
				int mobile_hotspot_Configuration_state = intent
						.getIntExtra("wifi_state", 0);

				if (mobile_hotspot_Configuration_state == MobileHotspotHelper.WIFI_AP_STATE_ENABLED
						|| mobile_hotspot_Configuration_state == MobileHotspotHelper.WIFI_AP_STATE_HUAWEI_ENABLED){
					//Log the event ‘mhs_feature_activated’
					ReportingManager.getInstance(m_instance).AddGlobalLog("mhs_feature_activated", 1L, true); 
				}
			}

			
		}
	}

	/**
	 * Maps slot 0 to 9 onto the ten client layouts; any other index returns -1, which callers
	 * skip.
	 */
	private int getIdFromIndex(int index) {
		int id = -1;

		switch (index) {
		case 0:
			id = R.id.device1;
			break;
		case 1:
			id = R.id.device2;
			break;
		case 2:
			id = R.id.device3;
			break;
		case 3:
			id = R.id.device4;
			break;
		case 4:
			id = R.id.device5;
			break;
		case 5:
			id = R.id.device6;
			break;
		case 6:
			id = R.id.device7;
			break;
		case 7:
			id = R.id.device8;
			break;
		case 8:
			id = R.id.device9;
			break;
		case 9:
			id = R.id.device10;
			break;
		}

		return id;
	}

	/**
	 * The list can be expanded only when the hotspot is on and has at least one client; otherwise
	 * it is collapsed and the icon disabled. Because ExpandDevicesDetails stores its result, a
	 * refresh with no clients stores 0 and later refreshes stay collapsed until the user expands
	 * the list.
	 */
	private void updateViewDevices() {

		boolean bExpanded = false;
		boolean bEnable = false;
		boolean bMobileHotspot_enable = false;
		if (mBoundMobileHotspotService != null) {
			bMobileHotspot_enable = mBoundMobileHotspotService
					.GetMobileHotspotEnabled();
		}

		if (bMobileHotspot_enable) {
			List<ClientHotSpot> clientsList = ClientsHotSpotManager.getInstance(m_instance)
					.GetClients(); // Update the Client List

			if (clientsList != null && clientsList.size() > 0) {
				bEnable = true;
				if (PreferencesUtils.getGenericIntPref(
						getActivity(),
						DEVICES_DETAILS_EXPAND_STATE,
						1) == 1) {
					bExpanded = true;
				}
			}

		}

		ExpandDevicesDetails(bExpanded, bEnable);
	}

	/**
	 * Fills one slot per client in list order, then clears and hides every remaining slot up to
	 * ten.
	 */
	public void RefreshDevices() {

		updateViewDevices();

		int index = 0;
		// Counts only unnamed clients, so clients ["Tab", unnamed, unnamed] are shown as "Tab"
		// followed by the template with {1} replaced by 1 and then by 2.
		int nbDevice = 1;
		List<ClientHotSpot> clientsList = ClientsHotSpotManager.getInstance(m_instance)
				.GetClients(); // Update the Client List
		if (clientsList.size() > 0) {

			for (ClientHotSpot client : clientsList) {
				int id = getIdFromIndex(index);
				if (id != -1) {
					CustomLayout dev = (CustomLayout) getActivity()
							.findViewById(id);
					if (dev != null) {
						String strName = client.GetDeviceName();
						if (strName == null || strName.length() == 0) {
							strName = getResources().getString(
									R.string.mhs_mobile_hotspot_device_number);
							strName = strName.replace("{1}",
									String.valueOf(nbDevice));
							nbDevice++;
						}
						dev.SetClientConnected(strName,
								client.GetIpAddress(), client.GetMacAddress(),
								client.GetAllowed());
						dev.setVisibility(View.VISIBLE);
					}
				}
				// index advances even when no slot exists, so from the eleventh client on the
				// client is skipped and the clearing loop below doesn't run.
				index++;
			}
		}

		for (int i = index; i < 10; i++) {
			int id = getIdFromIndex(i);
			if (id != -1) {
				CustomLayout dev = (CustomLayout) getActivity().findViewById(
						id);
				if (dev != null) {
					dev.SetClientDisconnected(mobileHotspotStatus);
					dev.setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * The switch is enabled and clickable only when bSwitchAvailable is true, the SSID is
	 * non-empty and the password has at least 8 characters; for example, "abc1234" has 7 and
	 * disables it.
	 */
	private void CheckSsidAndPasswordValidity(boolean bSwitchAvailable) {
		
		boolean bPasswordOk = false;
		boolean bSsidOk = false;
		EditText editTextMobileHotspot_Ssid = (EditText) getActivity()
				.findViewById(R.id.editTextMobileHotspot_Ssid);

		if (editTextMobileHotspot_Ssid != null) {
			String ssid = editTextMobileHotspot_Ssid.getText().toString();
			if (ssid != null) {
				int len = ssid.length();
				if (len > 0) {
					bSsidOk = true;
				} else {
					bSsidOk = false;
				}

			}
		}

		EditText editTextMobileHotspot_Password = (EditText) getActivity()
				.findViewById(R.id.editTextMobileHotspot_Password);
		if (editTextMobileHotspot_Password != null) {

			String password = editTextMobileHotspot_Password.getText()
					.toString();
			if (password != null) {
				if (password.length() >= 8) {
					bPasswordOk = true;
				} else {
					bPasswordOk = false;
				}
			}
		}

		CompoundButton switch_on_off = (CompoundButton) getActivity()
				.findViewById(R.id.enableMHS);
		if (switch_on_off != null) {

			boolean bswitchEnable = false;
			boolean bswitchClickable = false;

			if (bSwitchAvailable) {
				if (bSsidOk && bPasswordOk) {
					bswitchEnable = true;
					bswitchClickable = true;
				} else {
					bswitchEnable = false;
					bswitchClickable = false;
				}
			}
			switch_on_off.setEnabled(bswitchEnable);
			switch_on_off.setClickable(bswitchClickable);
		}

	}
	
	/**
	 * bReadOnly greys out, disables and leaves unwired both fields; bsecuritySet is only logged.
	 * The filter, text and password masking are applied either way.
	 */
	private void UpdateDatas(boolean bReadOnly, String strSSID, String strPassword, boolean bsecuritySet, boolean bpasswordHidden) {


		int colorEnable = m_instance.getResources().getColor(R.color.textBlue);
		int colorDisable = m_instance.getResources().getColor(R.color.textGrey);
		if (strSSID == null)
			strSSID = "";
		if (strPassword == null)
			strPassword = "";

		EditText editTextMobileHotspot_Ssid = (EditText) getActivity()
				.findViewById(R.id.editTextMobileHotspot_Ssid);
		if (editTextMobileHotspot_Ssid != null) {

			editTextMobileHotspot_Ssid.setTextColor(bReadOnly?colorDisable:colorEnable);
			// Turns off touch focus until the onTouch listener turns it back on, so filling the
			// fields here doesn't start editing.
			editTextMobileHotspot_Ssid.setFocusableInTouchMode(false);
			editTextMobileHotspot_Ssid
				.setFilters(new  InputFilter [] {malphaNumericFilter});

			// setText runs any watcher already attached by an earlier call, which is why the dirty
			// flag is cleared further down.
			editTextMobileHotspot_Ssid.setText(strSSID);
			if (bReadOnly == false) {
				editTextMobileHotspot_Ssid.setOnFocusChangeListener(onFocusChange);				
				// addTextChangedListener adds another listener on each editable refresh; any
				// watcher already attached keeps firing as well.
				editTextMobileHotspot_Ssid.addTextChangedListener(tewtWatcher);
				editTextMobileHotspot_Ssid.setOnTouchListener(onTouch);
			}
			editTextMobileHotspot_Ssid.setEnabled(!bReadOnly);

		}

		EditText editTextMobileHotspot_Password = (EditText) getActivity()
				.findViewById(R.id.editTextMobileHotspot_Password);
		if (editTextMobileHotspot_Password != null) {
			editTextMobileHotspot_Password.setTextColor(bReadOnly?colorDisable:colorEnable);
			editTextMobileHotspot_Password
				.setFilters(new  InputFilter [] {malphaNumericFilter});

			editTextMobileHotspot_Password.setFocusableInTouchMode(false);

			editTextMobileHotspot_Password.setText(strPassword);
			if (bReadOnly == false) {
				editTextMobileHotspot_Password
						.setOnFocusChangeListener(onFocusChange);
				editTextMobileHotspot_Password.addTextChangedListener(tewtWatcher);
				editTextMobileHotspot_Password.setOnTouchListener(onTouch);
			}

			if (bpasswordHidden) {

				editTextMobileHotspot_Password
						.setTransformationMethod(new PasswordTransformationMethod());
			} else {

				editTextMobileHotspot_Password
						.setTransformationMethod(null);
			}

			editTextMobileHotspot_Password.setEnabled(!bReadOnly?true:false);

		}
		// The fields now show the settings as they are: the watcher's calls above were no edit
		m_bConfigUpdated = false;

		CheckBox checkBoxHidePassword = (CheckBox) getActivity().findViewById(
				R.id.checkBoxShowHidePassword);
		if (checkBoxHidePassword != null) {
			// Calling setChecked runs mCheckBoxHidePassword when the state changes, which can set
			// the dirty flag again.
			checkBoxHidePassword.setChecked(bpasswordHidden);
		}
		
		
		Log.d(TAG, "UpdateDatas: bReadOnly=" + bReadOnly + ", bsecuritySet=" + bsecuritySet + ", bpasswordHidden=" + bpasswordHidden);
	}

	/**
	 * Writes the typed SSID and password to the helper, always as a secured network; the
	 * password-hidden value is read back from the helper rather than from the checkbox.
	 */
	private void SaveMobileHotSpotConfig() {
		boolean secure = true;
		String ssid = "";
		String password = "";

		if (getMobileHotspotService() != null && m_bConfigUpdated) {
			
			EditText editTextMobileHotspot_Ssid = (EditText) getActivity()
					.findViewById(R.id.editTextMobileHotspot_Ssid);
			if (editTextMobileHotspot_Ssid != null) {
				ssid = editTextMobileHotspot_Ssid.getText().toString();
			}
			EditText editTextMobileHotspot_Password = (EditText) getActivity()
					.findViewById(R.id.editTextMobileHotspot_Password);
			if (editTextMobileHotspot_Password != null) {
				password = editTextMobileHotspot_Password.getText().toString();
			}
			boolean bHidePassword = getMobileHotspotService()
					.getMobileHotspotHelper().GetIsPasswordHidden();

			// An empty SSID skips the write and leaves m_bConfigUpdated set, so a later focus
			// change, switch-on or pause tries again.
			if (ssid != null && !ssid.isEmpty()) {
				// We always set the internal configuration first
				getMobileHotspotService().getMobileHotspotHelper()
						.setInternalConfiguration(ssid, secure, password, bHidePassword);
				getMobileHotspotService().getMobileHotspotHelper()
						.setConfiguration(ssid, secure, password);
				
				m_bConfigUpdated = false;
			}
		}

	}

	/**
	 * Shows or hides the client list and swaps the icon, enables the icon from bEnable, and stores
	 * bExpanded as 1 or 0 under DEVICES_DETAILS_EXPAND_STATE.
	 */
	private void ExpandDevicesDetails(boolean bExpanded, boolean bEnable) {

		View devices_details = getActivity().findViewById(R.id.devices_details);

		if (devices_details != null) {

			ImageView img = (ImageView) getActivity().findViewById(
					R.id.imageView_expand_devices_details);

			if (bExpanded == false) {
				devices_details.setVisibility(View.GONE);
				if (img != null)
					img.setBackgroundResource(R.drawable.expand);
			}

			else {
				devices_details.setVisibility(View.VISIBLE);
				if (img != null)
					img.setBackgroundResource(R.drawable.collapse);
			}

			if (img != null) {
				img.setEnabled(bEnable);
			}

			PreferencesUtils
					.setGenericIntPref(
							getActivity(),
							DEVICES_DETAILS_EXPAND_STATE,
							bExpanded ? 1 : 0);

		}

	}

	// Service connection to server
	private MobileHotspotService mBoundMobileHotspotService;
	/**
	 * Holds the result of bindService, set in doBindService and cleared only after unbinding;
	 * onServiceDisconnected leaves it set so doUnbindService still unbinds.
	 */
	private boolean mIsBoundMobileHotspotService;

	/**
	 * Returns null until the connection arrives and again after the service disconnects; callers
	 * check for null before using it.
	 */
	public MobileHotspotService getMobileHotspotService() {
		return mBoundMobileHotspotService;
	}

	private ServiceConnection mMobileHotspotConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service
			// has been established, giving us the service object we can use
			// to interact with the service.
			mBoundMobileHotspotService = ((MobileHotspotService.MyBinder) service)
					.getService();
			// The first UI refresh with real service data happens here, after onStart's refresh
			// has already run with whatever was bound.
			mIsBoundMobileHotspotService = true;
			updateMHSUI();
		}

		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service
			// has been unexpectedly disconnected.
			mBoundMobileHotspotService = null;

		}
	};

	/**
	 * Binds through the parent activity when the fragment's activity is nested in one, so the
	 * binding belongs to that outer activity; BIND_AUTO_CREATE starts the service if it isn't
	 * running.
	 */
	void doBindService() {
		
		Activity mainact = getActivity().getParent();
		if(mainact == null)
			mainact = getActivity();
		
		
		mIsBoundMobileHotspotService = mainact.bindService(new Intent(mainact,
				MobileHotspotService.class), mMobileHotspotConnection,
				Context.BIND_AUTO_CREATE);
		
		
	}

	/**
	 * Unbinds from the same activity choice as doBindService, since a connection can only be
	 * released through the Context that bound it.
	 */
	void doUnbindService() {
		
		Activity mainact = getActivity().getParent();
		if(mainact == null)
			mainact = getActivity();
		
		
		// The flag is set when the bind is asked for, so a connection that never arrived is
		// released too.
		if (mIsBoundMobileHotspotService) {
			// If we have received the service, and hence registered with
			// it, then now is the time to unregister.

			mainact.unbindService(mMobileHotspotConnection);
			mIsBoundMobileHotspotService = false;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Taken before binding because the connection callback's refresh uses m_instance.
		m_instance = getActivity().getApplicationContext();

		// Binded service to this API
		doBindService();

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.page_mhs, container, false);
		
		
		CompoundButton  enableButton = (CompoundButton) view.findViewById(R.id.enableMHS);
		if(enableButton != null){
			
			FontHelper.getInstance(m_instance).setCompoundButtonFont(enableButton, FontHelper.FontType.REGULAR);
			enableButton.setOnCheckedChangeListener(mSwitchMobileHotSpotOnOffListener);
			
		}
		
		CheckBox checkBoxShowHidePassword = (CheckBox) view.findViewById(R.id.checkBoxShowHidePassword);
		if(checkBoxShowHidePassword != null){
			checkBoxShowHidePassword.setOnCheckedChangeListener(mCheckBoxHidePassword);
		}

		ImageView imageView_expand_devices_details = (ImageView) view.findViewById(R.id.imageView_expand_devices_details);
		if(imageView_expand_devices_details != null){
			
			imageView_expand_devices_details.setOnClickListener(onExpandDevicesDetails);
		}
		
		// Kept so updateMHSMainInfo can switch between the settings panel and the error panel
		// without looking them up again.
		layoutMHS = (LinearLayout) view.findViewById(R.id.layoutMHS);
		layoutSettingsNotAvailable = (LinearLayout) view.findViewById(R.id.layoutSettingsNotAvailable);
		
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		m_broadcastreceiver = new ServiceBroadCastReceiver();
		// Listens for the library's two refresh actions and the system's hotspot state change.
		IntentFilter filter = new IntentFilter("com.selsavan.libmobilehotspot.refreshdetail");
		filter.addAction("com.selsavan.libmobilehotspot.refresh_devices_list");
		filter.addAction(INTENT_EVENT_MHS_STATE_CHANGED);
		
		getActivity().registerReceiver(m_broadcastreceiver, filter);
		
		// The page's views are found through the activity once the page is in it
		ApplyFonts();
		//Update UI
		updateMHSUI();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Pairs with the registration in onStart; the receiver must be registered on the same
		// activity.
		getActivity().unregisterReceiver(m_broadcastreceiver);
		
		m_broadcastreceiver = null;
	}

	@Override
	public void onDestroy() {
		
		// Releases the service before the fragment is destroyed, matching the bind in onCreate.
		doUnbindService();
		
		super.onDestroy();
	}


	@Override
	public void onPause() {
		
		
		// Saves pending field edits before the page leaves the foreground; it does nothing when
		// nothing was changed.
		SaveMobileHotSpotConfig();
		
		super.onPause();
	}


	@Override
	public void onResume() {
		
	    super.onResume();
		
	}
	
	
	
	
}
