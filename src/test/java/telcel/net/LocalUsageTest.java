/*
 * Checks the usage meter on a booted Device after its first sync. A test moves traffic by raising
 * the mobile receive counter and moving the main looper's clock 6 s, so the service reads the
 * counters again. It then checks the shown usage, the national and roaming plans and the
 * notifications. setUp sets 5 MB received and reports data activity, so that reading is the
 * baseline, and mobileBytes keeps the running total.
 */
package telcel.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.widget.TextView;

import com.selsavan.libcommon.control.TextSeekBar;
import com.selsavan.libusagemeter.UsageMeter;
import com.selsavan.libusagemeter.UsagePlan;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTrafficStats;

@RunWith(RobolectricTestRunner.class)
public class LocalUsageTest {

	private static final int MB = 1024 * 1024;

	private Device device;
	private MainActivityTab activity;
	private int mobileBytes = 5 * MB;

	@Before
	public void setUp() throws Exception {
		device = Device.boot("5512345678", "+525512345678");
		activity = device.launch().get();
		// The sync must end first, so the plan and the shown usage come from the operator stub
		// before any local traffic.
		assertTrue(device.waitForSync(30000));
		// Data activity begins: the first reading of the counters is the starting point
		ShadowTrafficStats.setMobileRxBytes(mobileBytes);
		ShadowTrafficStats.setMobileTxBytes(0);
		device.dataActivity(TelephonyManager.DATA_ACTIVITY_INOUT);
		device.idle();
	}

	@After
	public void tearDown() {
		device.shutdown();
	}

	private org.robolectric.shadows.ShadowTelephonyManager telephony() {
		return shadowOf((TelephonyManager) device.app.getSystemService(Context.TELEPHONY_SERVICE));
	}

	// The phone moves that many bytes, and the service reads its counters again
	private void traffic(int bytes) {
		mobileBytes += bytes;
		ShadowTrafficStats.setMobileRxBytes(mobileBytes);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		device.idle();
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void trafficRaisesTheUsedMegabytesAndPassingTheAlertLevelNotifiesOnce() throws Exception {
		TextSeekBar alert = (TextSeekBar) activity.findViewById(R.id.seekBar_alert);
		assertEquals(3072, alert.getMax());
		// The user drags the alert bar to about a third
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// The touch lands 0.36 of the way along the track past its left padding. With a maximum of
		// 3072, that is about 0.36 × 3072 ≈ 1106 MB, inside the 1024 to 1200 MB range asserted
		// below.
		float x = alert.getPaddingLeft() + (alert.getWidth() - alert.getPaddingLeft() - alert.getPaddingRight()) * 0.36f;
		long t = SystemClock.uptimeMillis();
		alert.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, alert.getHeight() / 2f, 0));
		alert.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, alert.getHeight() / 2f, 0));
		device.idle();
		long level = (long) alert.getProgress() * MB;
		UsagePlan national = device.usageService.getUsage().GetPlan(UsagePlan.PLAN_TYPE.DATA_NATIONAL);
		assertEquals(level, (long) national.GetAlerts().get(0));
		assertTrue(level > 1024L * MB && level < 1200L * MB);

		traffic(50 * MB);
		// 50 MB of traffic shows as 1074 MB, so 1024 MB was shown before. That stays under the
		// alert level near 1106 MB, so nothing is posted.
		assertEquals("1074 MB", ((TextView) activity.findViewById(R.id.block_usage_local_planused)).getText().toString());
		assertEquals(0, notifications().size());

		traffic(150 * MB);
		assertEquals("1224 MB", ((TextView) activity.findViewById(R.id.block_usage_local_planused)).getText().toString());
		// 1224 MB passes the level, so one alert is posted, its text being the level as formatted
		// by GetDataString.
		assertEquals(1, notifications().size());
		Notification notification = notifications().get(0);
		assertEquals(activity.getString(R.string.alert_title), shadowOf(notification).getContentTitle().toString());
		assertEquals(UsagePlan.GetDataString(level, 2, 2), shadowOf(notification).getContentText().toString());

		traffic(10 * MB);
		// Another 10 MB past the level posts nothing more, so the alert fires once.
		assertEquals(1, notifications().size());
	}

	@Test
	public void alertLevelsAndPromoModeStayAsSet() {
		UsageMeter usage = device.usageService.getUsage();
		UsagePlan national = usage.GetPlan(UsagePlan.PLAN_TYPE.DATA_NATIONAL);
		national.ClearAlert();
		national.AddAlert(1000L * MB);
		national.AddAlert(2000L * MB);
		usage.SaveToDB();
		// A new UsageMeter for the same IMSI reads what SaveToDB stored, so the alerts come back
		// from storage in the order they were added.
		UsageMeter stored = new UsageMeter(device.app, usage.GetImsi());
		assertEquals(Arrays.asList(1000L * MB, 2000L * MB), stored.GetPlan(UsagePlan.PLAN_TYPE.DATA_NATIONAL).GetAlerts());

		usage.SetPromoModeAvailable(true);
		// Setting the flag a second time must leave it set.
		usage.SetPromoModeAvailable(true);
		assertTrue(usage.GetIsPromoModeAvailable());
	}

	@Test
	public void trafficWhileRoamingIsChargedToTheRoamingPlan() throws Exception {
		telephony().setIsNetworkRoaming(true);
		traffic(20 * MB);
		// Only the 20 MB beyond the 5 MB baseline is counted, and all of it goes to the roaming
		// plan.
		assertEquals(20L * MB, device.usageService.getUsage().GetPlan(UsagePlan.PLAN_TYPE.DATA_ROAMING).UsedLocal);
		assertEquals(0L, device.usageService.getUsage().GetPlan(UsagePlan.PLAN_TYPE.DATA_NATIONAL).UsedLocal);
	}
}
