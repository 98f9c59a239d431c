package telcel.net;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TabHost;


import com.selsavan.libmobilehotspot.ClientsHotSpotManager;
import com.selsavan.libmobilehotspot.MobileHotspotService;
import com.selsavan.libreporting.ReportingManager;
import com.selsavan.libusagemeter.MainUsageService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowTelephonyManager;

import telcel.net.widget.WidgetCommon;
import telcel.stubs.FeedbackStub;
import telcel.stubs.OperatorStub;
import telcel.stubs.PhoneNetwork;

/**
 * Plays the phone around the app under Robolectric, as the device would: the SIM and its line,
 * the services the app starts and binds, the main looper, the SMS the operator sends to the line,
 * and the operator's stub on 127.0.0.1 with every setting pointing at it.
 */
public class Device {

	public final Application app;
	public final OperatorStub operator;
	public final FeedbackStub feedback;
	public final File dir;
	public final String msisdn;
	public MainUsageService usageService;
	private static final long SMS_DELAY_MS = 1000;
	private final List<Object[]> smsInTransit = new ArrayList<Object[]>();
	private final int[] syncEnds = { 0 };
	private int syncsSeen = 0;
	private ServiceController<MainUsageService> usageController;
	public MobileHotspotService hotspotService;

	private Device(String msisdn) throws Exception {
		this.msisdn = msisdn;
		newProcess();
		app = (Application) RuntimeEnvironment.getApplication();
		dir = Files.createTempDirectory("device").toFile();
		System.setProperty("libmobilehotspot.arp", new File(dir, "arp").getAbsolutePath());
		arp();
		// The device's root shell: the stand-in, keeping its iptables rules in this device's folder
		File rootShell = new File(dir, "su");
		Files.write(rootShell.toPath(), ("#!/bin/sh\nROOTSHELL_RULES='" + new File(dir, "iptables.rules") + "' exec '"
				+ new File("stubs/rootshell").getAbsolutePath() + "' \"$@\"\n").getBytes());
		rootShell.setExecutable(true);
		System.setProperty("libmobilehotspot.su", rootShell.getAbsolutePath());
		// NetBIOS name queries to the devices give up quickly, and any broadcast stays on loopback
		System.setProperty("jcifs.netbios.baddr", "127.255.255.255");
		System.setProperty("jcifs.netbios.retryTimeout", "100");
		System.setProperty("jcifs.netbios.retryCount", "1");
		operator = new OperatorStub(new File("stubs/data/lines.json"));
		operator.configure();
		operator.setNetworkLine(msisdn);
		feedback = new FeedbackStub();
		feedback.configure();
		System.setProperty("libcommon.logcat", new File("stubs/logcat").getAbsolutePath());
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				syncEnds[0]++;
			}
		}, new IntentFilter(MainUsageService.INTENT_EVENT_SYNC_END));
	}

	/**
	 * A phone whose SIM holds the line msisdn; lineNumber is the number the SIM gives (with its
	 * country code), or null when the SIM does not hold it.
	 */
	public static Device boot(String msisdn, String lineNumber) throws Exception {
		Device device = new Device(msisdn);
		ShadowTelephonyManager telephony = shadowOf((TelephonyManager) device.app.getSystemService(Context.TELEPHONY_SERVICE));
		telephony.setLine1Number(lineNumber);
		telephony.setSubscriberId("33402" + msisdn);
		telephony.setDeviceId("356938035643809");
		telephony.setSimSerialNumber("8952020000" + msisdn);
		telephony.setSimState(TelephonyManager.SIM_STATE_READY);
		telephony.setIsNetworkRoaming(false);
		telephony.setServiceState(new ServiceState());
		WifiConfiguration accessPoint = new WifiConfiguration();
		accessPoint.SSID = "AP-MOVIL";
		accessPoint.preSharedKey = "clave1234";
		accessPoint.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		((WifiManager) device.app.getSystemService(Context.WIFI_SERVICE)).setWifiApConfiguration(accessPoint);
		device.startServices();
		return device;
	}

	/**
	 * Prepares the services that the Application started, and those the tabs bind to. As on the
	 * phone, the usage service is created after the launched activity (startUsageService).
	 */
	private void startServices() {
		ShadowApplication shadowApp = shadowOf(app);
		Intent started;
		while ((started = shadowApp.getNextStartedService()) != null) {
			if (started.getComponent().getClassName().equals(MainUsageService.class.getName())) {
				usageController = Robolectric.buildService(MainUsageService.class, started);
				usageService = usageController.get();
			}
		}
		hotspotService = Robolectric.buildService(MobileHotspotService.class).create().get();
		shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MainUsageService.class),
				new ComponentName(app, MainUsageService.class), usageService.onBind(null));
		shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MobileHotspotService.class),
				new ComponentName(app, MobileHotspotService.class), hotspotService.onBind(null));
	}

	public ActivityController<MainActivityTab> launch() {
		ActivityController<MainActivityTab> controller = Robolectric.buildActivity(MainActivityTab.class).setup();
		startUsageService();
		return controller;
	}

	// The user selects the tab, and closes its info dialog where one shows
	public void selectTab(MainActivityTab activity, int tab) {
		((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(tab);
		// The pager slides to the tab's page
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
		}
	}

	public void startUsageService() {
		usageController.create().startCommand(0, 1);
		idle();
	}

	// The app's process starts anew: the singletons of an earlier run are gone
	private static void newProcess() throws Exception {
		for (Object[] singleton : new Object[][] { { ClientsHotSpotManager.class, "m_Instance" },
				{ FontHelper.class, "m_Instance" }, { ReportingManager.class, "s_Instance" } }) {
			Field field = ((Class<?>) singleton[0]).getDeclaredField((String) singleton[1]);
			field.setAccessible(true);
			field.set(null, null);
		}
		WidgetCommon.SetErrorCode(0);
	}

	// The devices connected to the access point: the phone's ARP table holds "ip mac" entries
	public void arp(String... entries) throws Exception {
		StringBuilder table = new StringBuilder("IP address       HW type     Flags       HW address            Mask     Device\n");
		for (String entry : entries) {
			String[] ipMac = entry.split(" ");
			table.append(String.format("%-16s 0x1         0x2         %s     *        wlan0\n", ipMac[0], ipMac[1]));
		}
		// Replaced whole, as the kernel's table is: the finder never reads half a table
		File next = new File(dir, "arp.new");
		Files.write(next.toPath(), table.toString().getBytes());
		Files.move(next.toPath(), new File(dir, "arp").toPath(), StandardCopyOption.ATOMIC_MOVE);
	}

	// The access point reports its state, as the system broadcasts it
	public void accessPointState(int state) {
		app.sendBroadcast(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", state));
		idle();
	}

	// The FORWARD rules that the root shell's iptables holds, newest first
	public List<String> iptablesRules() throws Exception {
		File rules = new File(dir, "iptables.rules");
		return rules.exists() ? Files.readAllLines(rules.toPath()) : new ArrayList<String>();
	}

	// The phone reports data activity to the listeners of the app
	@SuppressWarnings("unchecked")
	public void dataActivity(int direction) throws Exception {
		ShadowTelephonyManager telephony = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
		telephony.setDataActivity(direction);
		Method listeners = ShadowTelephonyManager.class.getDeclaredMethod("getListenersForFlags", int.class);
		listeners.setAccessible(true);
		for (PhoneStateListener listener : (Iterable<PhoneStateListener>) listeners.invoke(telephony, PhoneStateListener.LISTEN_DATA_ACTIVITY)) {
			listener.onDataActivity(direction);
		}
		idle();
	}

	// The next activity of that class that the app started, or null
	public Intent nextStarted(Class<?> activityClass) {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(activityClass.getName())) {
				return intent;
			}
		}
		return null;
	}

	/**
	 * Runs the main looper once, and hands to the app the SMS that the operator sent to the line at
	 * least SMS_DELAY_MS before, as the phone network would.
	 */
	public void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		long now = System.currentTimeMillis();
		for (String text : operator.takeSms(msisdn)) {
			smsInTransit.add(new Object[] { now + SMS_DELAY_MS, text });
		}
		while (!smsInTransit.isEmpty() && (Long) smsInTransit.get(0)[0] <= now) {
			app.sendBroadcast(PhoneNetwork.smsReceived(OperatorStub.SERVICE_NUMBER, (String) smsInTransit.remove(0)[1]));
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Keeps the phone running until the condition holds; false when it did not within the time
	public boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(2);
		}
		idle();
		return condition.getAsBoolean();
	}

	// Waits for the end of a sync that the last step started, or that ended since the last wait
	public boolean waitForSync(long timeoutMs) throws InterruptedException {
		int awaited = syncsSeen + 1;
		boolean ended = waitFor(() -> syncEnds[0] >= awaited && !usageService.isSyncRunning(), timeoutMs);
		syncsSeen = syncEnds[0];
		return ended;
	}

	// Draws the activity's window into a PNG file
	public static File screenshot(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth() > 0 ? root.getWidth() : 720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(root.getHeight() > 0 ? root.getHeight() : 1280, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
		Bitmap bitmap = Bitmap.createBitmap(root.getMeasuredWidth(), root.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	public void shutdown() {
		ClientsHotSpotManager finder = ClientsHotSpotManager.getInstance(app);
		if (finder.IsFinderRunning()) {
			finder.StopFinder();
		}
		if (MainUsageService.getInstance() == usageService) {
			usageController.destroy();
		}
		operator.stop();
		feedback.stop();
	}
}
