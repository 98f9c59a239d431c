/*
 * Drives the app's Módem WiFi tab on a booted Device. The tests rewrite the phone's ARP table and
 * broadcast access-point states, then read back the device rows on screen, the DROP rules in the
 * root shell's iptables file and the notifications. setUp makes the finder refresh every 100 ms
 * and stretches the idle limit so the access point is not stopped mid-test. Both are static
 * fields, so each setUp sets them again before boot. Helpers build ARP entries and IP lists by
 * last octet, and settles waits for the rows and rules to match and then checks that they stay
 * that way.
 */
package telcel.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.selsavan.libcommon.utils.PreferencesUtils;
import com.selsavan.libmobilehotspot.ClientHotSpot;
import com.selsavan.libmobilehotspot.ClientsHotSpotManager;
import com.selsavan.libmobilehotspot.MobileHotspotService;

import telcel.net.controls.CustomLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HotspotTest {

	/**
	 * These values go out as the wifi_state extra of the access-point broadcast, through
	 * Device.accessPointState.
	 */
	private static final int AP_ENABLED = 13;
	private static final int AP_DISABLED = 11;

	private Device device;
	private ActivityController<MainActivityTab> controller;
	private MainActivityTab activity;

	@Before
	public void setUp() throws Exception {
		// settles derives its hold period from this refresh time: 20 × 100 = 2000 ms.
		ClientsHotSpotManager.ARP_REFRESH_TIME = 100;
		// Ten minutes without devices before the idle stop; only the idle-stop test lowers it.
		ClientsHotSpotManager.NO_DEVICE_CONNECTED_MAX_TIME = 600000;
		device = Device.boot("5512345678", "+525512345678");
		controller = device.launch();
		activity = controller.get();
		// Tab 3 is the Módem WiFi tab, and selectTab also dismisses its info dialog, so the
		// settings views can be used directly.
		device.selectTab(activity, 3);
	}

	@After
	public void tearDown() {
		device.shutdown();
	}

	private Notification lastNotification() {
		List<Notification> all = shadowOf((NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		// Only the newest notification matters here, so this returns the last one posted, or null
		// when none was posted.
		return all.isEmpty() ? null : all.get(all.size() - 1);
	}

	private String notification() {
		return lastNotification() == null ? null : shadowOf(lastNotification()).getContentText().toString();
	}

	private WifiManager wifi() {
		return (WifiManager) device.app.getSystemService(Context.WIFI_SERVICE);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	// Devices 127.0.0.<from> to 127.0.0.<to>; the maker of 127.0.0.11 is Apple
	private static String[] devices(int from, int to) {
		List<String> entries = new ArrayList<String>();
		for (int i = from; i <= to; i++) {
			entries.add(String.format("127.0.0.%d %s:aa:bb:%02x", i, i == 11 ? "00:17:f2" : "02:00:00", i));
		}
		return entries.toArray(new String[0]);
	}

	/**
	 * When from is greater than to the list is empty, which is how ips(0, -1) says that no device
	 * is blocked.
	 */
	private static List<String> ips(int from, int to) {
		List<String> ips = new ArrayList<String>();
		for (int i = from; i <= to; i++) {
			ips.add("127.0.0." + i);
		}
		return ips;
	}

	// The devices that the rows on screen list, by IP
	private List<String> listed() {
		List<String> ips = new ArrayList<String>();
		ViewGroup rows = (ViewGroup) activity.findViewById(R.id.devices_details);
		for (int i = 0; i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i);
			// Rows that are not CustomLayout, and hidden rows, are skipped, so free row slots
			// never count as listed devices.
			if (row instanceof CustomLayout && row.getVisibility() == View.VISIBLE) {
				String addresses = ((TextView) row.findViewById(R.id.textViewClientAddresses)).getText().toString();
				ips.add(addresses.substring(addresses.indexOf('/') + 1));
			}
		}
		return ips;
	}

	// The devices that the root shell's iptables blocks, by IP
	private List<String> blocked() {
		List<String> ips = new ArrayList<String>();
		try {
			for (String rule : device.iptablesRules()) {
				// Each rule line reads "DROP <ip>", so removing the prefix leaves the IP.
				ips.add(rule.replace("DROP ", ""));
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		// The sort is by string, and the blocked IPs here all have the same number of digits, so
		// the order matches ips(from, to).
		Collections.sort(ips);
		return ips;
	}

	// The rows come to list these devices and only those blocked hold rules, and so it stays
	private void settles(List<String> listed, List<String> blocked) throws Exception {
		// First phase: up to 20 s for the rows and the rules to reach the expected sets together.
		assertTrue(device.waitFor(() -> listed().equals(listed) && blocked().equals(blocked), 20000));
		// Second phase: for 20 refreshes, 2000 ms at 100 ms each, every idle must still show the
		// same sets, which catches rows or rules that flip back.
		long end = System.currentTimeMillis() + 20 * ClientsHotSpotManager.ARP_REFRESH_TIME;
		while (System.currentTimeMillis() < end) {
			device.idle();
			assertEquals(listed, listed());
			assertEquals(blocked, blocked());
			Thread.sleep(10);
		}
	}

	@Test
	public void settingsShowTheAccessPointAndFilterThePassword() {
		EditText ssid = (EditText) activity.findViewById(R.id.editTextMobileHotspot_Ssid);
		EditText password = (EditText) activity.findViewById(R.id.editTextMobileHotspot_Password);
		CompoundButton onOff = (CompoundButton) activity.findViewById(R.id.enableMHS);
		assertEquals("AP-MOVIL", ssid.getText().toString());
		assertEquals("clave1234", password.getText().toString());
		assertTrue(onOff.isEnabled());

		// Seven characters turn the switch off. The next text is filtered to nine characters,
		// dropping the underscore, exclamation mark and space but keeping the hyphen, and the
		// switch turns back on.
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
		// Counts device-connected broadcasts by their txtInfo extra, which the checks below look
		// up by IP; a second announcement of any device would push its count above 1.
		final Map<String, Integer> announced = new HashMap<String, Integer>();
		device.app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getIntExtra("kindInfo", -1) == ClientsHotSpotManager.ClientMHSEvent.CLIENT_MHS_DEVICE_CONNECTED) {
					announced.merge(intent.getStringExtra("txtInfo"), 1, Integer::sum);
				}
			}
		}, new IntentFilter(ClientsHotSpotManager.INTENT_EVENT_SHOW_NOTIFICATION));
		device.accessPointState(AP_ENABLED);
		assertEquals(activity.getString(R.string.mhs_mobile_hotspot_is_on), notification());
		// Kept so the test can check later that newer notifications leave this one's tap intent
		// live.
		PendingIntent openOnTap = lastNotification().contentIntent;

		ClientsHotSpotManager finder = ClientsHotSpotManager.getInstance(device.app);
		device.arp(devices(11, 11));
		settles(ips(11, 11), ips(0, -1));
		List<ClientHotSpot> clientsBefore = finder.GetClients();
		activity.findViewById(R.id.imageView_expand_devices_details).performClick();
		assertTrue(activity.findViewById(R.id.device1).isShown());
		assertEquals("Apple", text(R.id.textViewClientName));
		assertEquals("00:17:f2:aa:bb:0b/127.0.0.11", text(R.id.textViewClientAddresses));
		assertEquals("Apple se conectó al módem WiFi", notification());
		// The earlier notification still opens the app when tapped
		assertFalse(shadowOf(openOnTap).isCanceled());

		// The device leaves as another joins, in one refresh: the newcomer takes its row
		device.arp(devices(12, 12));
		settles(ips(12, 12), ips(0, -1));
		// A list handed out earlier stays as it was
		assertEquals("127.0.0.11", clientsBefore.get(0).GetIpAddress());

		// Devices join one by one up to thirteen: ten listed, the other three blocked
		for (int last = 13; last <= 24; last++) {
			// Each step rewrites the whole table from 12 up to last, so one device joins per step
			// and the wait is for that newest IP, listed or blocked.
			device.arp(devices(12, last));
			String joined = "127.0.0." + last;
			assertTrue(device.waitFor(() -> listed().contains(joined) || blocked().contains(joined), 20000));
		}
		// Thirteen devices, 12 to 24: the first ten to join, 12 to 21, hold rows, and the last
		// three hold DROP rules.
		settles(ips(12, 21), ips(22, 24));
		assertEquals(10, finder.GetClients().size());

		// Two listed devices leave: two blocked ones take their rows
		device.arp(devices(14, 24));
		// With 12 and 13 gone, 22 and 23 take their rows: 14 to 23 are listed and only 24 stays
		// blocked.
		settles(ips(14, 23), ips(24, 24));

		// Each device that joined was announced once
		for (String ip : ips(12, 24)) {
			assertEquals(ip, Integer.valueOf(1), announced.get(ip));
		}
		assertEquals(Collections.singleton(1), new HashSet<Integer>(announced.values()));

		device.accessPointState(AP_DISABLED);
		// Turning the access point off empties the client list and hides the rows, the second one
		// among them.
		assertEquals(0, finder.GetClients().size());
		assertEquals(View.GONE, activity.findViewById(R.id.device2).getVisibility());
		assertEquals(activity.getString(R.string.mhs_mobile_hotspot_has_stopped), notification());
	}

	@Test
	public void anOpenAccessPointStaysOpenWhenTheUserEditsNothing() {
		WifiConfiguration open = new WifiConfiguration();
		open.SSID = "AP-LIBRE";
		open.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		wifi().setWifiApConfiguration(open);
		// The refresh broadcast makes the tab reload the configuration just set, as the SSID field
		// shows.
		device.app.sendBroadcast(new Intent(MobileHotspotService.INTENT_EVENT_MOBILEHOTSPOT_REFRESH));
		device.idle();
		assertEquals("AP-LIBRE", ((EditText) activity.findViewById(R.id.editTextMobileHotspot_Ssid)).getText().toString());

		// Pausing with no edits must not write the WPA-PSK key scheme onto the open configuration.
		controller.pause();
		assertFalse(wifi().getWifiApConfiguration().allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
	}

	@Test
	public void settingsTheSystemWithholdsWhileOnShowAsUnavailable() {
		// With no configuration from the system, turning the access point on shows the
		// not-available panel.
		wifi().setWifiApConfiguration(null);
		device.accessPointState(AP_ENABLED);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutSettingsNotAvailable).getVisibility());
	}

	@Test
	public void withNoDeviceForTheIdleTimeTheAccessPointIsToldToStop() throws Exception {
		// This overrides setUp's value before the access point goes on, so an empty ARP table for
		// 500 ms is expected to bring the stop broadcast counted below.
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
}
