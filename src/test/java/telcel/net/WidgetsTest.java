/*
 * Tests the two home screen widgets, a large one and a 1x1 one, from placement to a synced plan.
 * place boots a device, creates one widget of each provider under Robolectric's AppWidgetManager
 * shadow and broadcasts an update. The tests then read the views the shadow inflated for each
 * widget id. The widgets show the used share of the plan, and the bar variant shown, normal,
 * yellow or red, follows that share.
 */
package telcel.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

	private Device device;
	private ShadowAppWidgetManager widgets;
	/**
	 * Widget ids returned by createWidget, used to look up each widget's views.
	 */
	private int big;
	private int small;

	@After
	public void tearDown() {
		device.shutdown();
	}

	// The user places one widget of each size; the launcher asks them to draw
	private void place(String msisdn) throws Exception {
		device = Device.boot(msisdn, "+52" + msisdn);
		widgets = shadowOf(AppWidgetManager.getInstance(device.app));
		big = widgets.createWidget(telcel.net.widget.TelcelWidgetProvider.class, R.layout.widget_text);
		small = widgets.createWidget(telcel.net.widget.TelcelWidget1x1Provider.class, R.layout.widget1x1_text);
		device.app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
		device.idle();
	}

	private String text(int widget, int id) {
		return ((TextView) widgets.getViewFor(widget).findViewById(id)).getText().toString();
	}

	/**
	 * A view that the widget's layout lacks counts as not shown instead of failing.
	 */
	private boolean shown(int widget, int id) {
		View view = widgets.getViewFor(widget).findViewById(id);
		return view != null && view.getVisibility() == View.VISIBLE;
	}

	@Test
	public void widgetsShowNoSimThenLoadingThenThePlanAndOpenTheApp() throws Exception {
		place("5512345678");
		assertEquals(device.app.getString(R.string.usage_nosim), text(big, R.id.widget_text_content));
		assertEquals(device.app.getString(R.string.usage_nosim), text(small, R.id.widget1x1_text_content));

		// Pausing the operator stub holds every request unanswered, so the widgets can be caught
		// in their loading state. The two sizes use different loading strings.
		device.operator.pause(true);
		device.startUsageService();
		assertEquals(device.app.getString(R.string.usage_loading), text(big, R.id.widget_text_content));
		assertEquals(device.app.getString(R.string.global_loading), text(small, R.id.widget1x1_text_content));
		// Unpausing wakes the held requests, which then get their answers.
		device.operator.pause(false);
		assertTrue(device.waitForSync(30000));

		// 33% is round(1024 * 100 / 3072): 1024 MB used of 3072 MB included, the same line as in
		// UsageSyncTest. The large widget adds the used amount in brackets.
		assertEquals("33% (1024 MB)", text(big, R.id.widget_dataused));
		assertTrue(shown(big, R.id.widget_usage_local_planprogress));
		assertEquals("33%", text(small, R.id.widget1x1_dataused));
		assertTrue(shown(small, R.id.layout_usage_local_planprogress));
		assertTrue(!shown(big, R.id.buyplan));

		widgets.getViewFor(big).findViewById(R.id.widget_main).performClick();
		assertNotNull(device.nextStarted(MainActivityTab.class));
	}

	@Test
	public void barIsYellowOverSixtyPercent() throws Exception {
		place("5511112222");
		device.startUsageService();
		assertTrue(device.waitForSync(30000));
		// 68% is above 60% but not above 80%, so both widgets show their yellow bar.
		assertEquals("68%", text(small, R.id.widget1x1_dataused));
		assertTrue(shown(big, R.id.widget_usage_local_planprogress_yellow));
		assertTrue(shown(small, R.id.layout_usage_local_planprogress_yellow));
	}

	@Test
	public void barIsRedOverEightyPercent() throws Exception {
		place("5512345678");
		// Roaming on the TelephonyManager shadow makes the sync ask for the roaming plan: 450 MB
		// of 500 MB is 90%, above 80%, so both bars are red.
		shadowOf((TelephonyManager) device.app.getSystemService(Context.TELEPHONY_SERVICE)).setIsNetworkRoaming(true);
		device.startUsageService();
		assertTrue(device.waitForSync(30000));
		assertEquals("90% (450 MB)", text(big, R.id.widget_dataused));
		assertTrue(shown(big, R.id.widget_usage_local_planprogress_red));
		assertTrue(shown(small, R.id.layout_usage_local_planprogress_red));
	}

	@Test
	public void lineWithoutPackageShowsTheBuyButtonWhichRequestsAToken() throws Exception {
		place("5587654321");
		device.startUsageService();
		assertTrue(device.waitForSync(30000));
		assertTrue(shown(big, R.id.buyplan));
		assertTrue(shown(small, R.id.buyplan));

		// Counted before the tap, so that the sync the buy button starts shows as exactly one more
		// usage request.
		int usageRequests = java.util.Collections.frequency(device.operator.requests(), "/rs/consumo/usage");
		widgets.getViewFor(small).findViewById(R.id.buyplan).performClick();
		device.idle();
		// The buy button stores token request step 1 and opens MainActivityTab.
		assertEquals(1, device.usageService.getUsage().GetOptionInt("requesttokenstep", 0));
		assertNotNull(device.nextStarted(MainActivityTab.class));
		assertTrue(device.waitForSync(30000));
		assertEquals(usageRequests + 1, java.util.Collections.frequency(device.operator.requests(), "/rs/consumo/usage"));
	}
}
