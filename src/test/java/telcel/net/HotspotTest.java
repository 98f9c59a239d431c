package telcel.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.selsavan.libcommon.utils.PreferencesUtils;
import com.selsavan.libmobilehotspot.ClientsHotSpotManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HotspotTest {

	private static final int AP_ENABLED = 13;
	private static final int AP_DISABLED = 11;

	private Device device;
	private MainActivityTab activity;

	@Before
	public void setUp() throws Exception {
		ClientsHotSpotManager.ARP_REFRESH_TIME = 100;
		ClientsHotSpotManager.NO_DEVICE_CONNECTED_MAX_TIME = 600000;
		device = Device.boot("5512345678", "+525512345678");
		activity = device.launch().get();
		device.selectTab(activity, 3);
	}

	@After
	public void tearDown() {
		device.shutdown();
	}

	private String notification() {
		List<Notification> all = shadowOf((NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		return all.isEmpty() ? null : shadowOf(all.get(all.size() - 1)).getContentText().toString();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	// Twelve devices, 127.0.0.11 to 127.0.0.22; the first one's maker is Apple
	private static String[] devices(int from, int to) {
		List<String> entries = new ArrayList<String>();
		for (int i = from; i <= to; i++) {
			entries.add(String.format("127.0.0.%d %s:aa:bb:%02x", i, i == 11 ? "00:17:f2" : "02:00:00", i));
		}
		return entries.toArray(new String[0]);
	}

	@Test
	public void settingsShowTheAccessPointAndFilterThePassword() {
		EditText ssid = (EditText) activity.findViewById(R.id.editTextMobileHotspot_Ssid);
		EditText password = (EditText) activity.findViewById(R.id.editTextMobileHotspot_Password);
		CompoundButton onOff = (CompoundButton) activity.findViewById(R.id.enableMHS);
		assertEquals("AP-MOVIL", ssid.getText().toString());
		assertEquals("clave1234", password.getText().toString());
		assertTrue(onOff.isEnabled());

		password.setText("abc1234");
		assertFalse(onOff.isEnabled());
		password.setText("a_b!c 1-2345");
		assertEquals("abc1-2345", password.getText().toString());
		assertTrue(onOff.isEnabled());

		((CheckBox) activity.findViewById(R.id.checkBoxShowHidePassword)).setChecked(true);
		assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
		assertEquals("1", PreferencesUtils.getGenericPref(device.app, "ap_hidepassword"));
	}

	@Test
	public void tenDevicesAreListedAndTheOthersBlockedUntilRoomFrees() throws Exception {
		device.accessPointState(AP_ENABLED);
		assertEquals(activity.getString(R.string.mhs_mobile_hotspot_is_on), notification());

		ClientsHotSpotManager finder = ClientsHotSpotManager.getInstance(device.app);
		device.arp(devices(11, 22));
		assertTrue(device.waitFor(() -> finder.GetClients().size() == 10 && rules() == 2
				&& activity.findViewById(R.id.device10).getVisibility() == View.VISIBLE, 20000));
		assertTrue(device.iptablesRules().containsAll(Arrays.asList("DROP 127.0.0.21", "DROP 127.0.0.22")));
		activity.findViewById(R.id.imageView_expand_devices_details).performClick();
		assertTrue(activity.findViewById(R.id.device10).isShown());
		assertEquals("Apple", text(R.id.textViewClientName));
		assertEquals("00:17:f2:aa:bb:0b/127.0.0.11", text(R.id.textViewClientAddresses));
		assertEquals("Apple se conectó al módem WiFi", notification());

		// Two listed devices leave: the blocked ones take their place
		device.arp(devices(13, 22));
		assertTrue(device.waitFor(() -> rules() == 0, 20000));
		assertTrue(device.waitFor(() -> finder.GetClients().size() == 10, 20000));

		device.accessPointState(AP_DISABLED);
		assertEquals(0, finder.GetClients().size());
		assertEquals(View.GONE, activity.findViewById(R.id.device2).getVisibility());
		assertEquals(activity.getString(R.string.mhs_mobile_hotspot_has_stopped), notification());
	}

	@Test
	public void withNoDeviceForTheIdleTimeTheAccessPointIsToldToStop() throws Exception {
		ClientsHotSpotManager.NO_DEVICE_CONNECTED_MAX_TIME = 500;
		final int[] stops = { 0 };
		device.app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				stops[0]++;
			}
		}, new IntentFilter("com.selsavan.mobilehotspot.stop"));
		device.accessPointState(AP_ENABLED);
		assertTrue(device.waitFor(() -> stops[0] > 0, 20000));
		assertEquals(activity.getString(R.string.mhs_mobile_hotspot_turned_off_due_inactivity), notification());
	}

	private int rules() {
		try {
			return device.iptablesRules().size();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
