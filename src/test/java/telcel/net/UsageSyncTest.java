/*
 * Tests how the main screen shows usage after syncing with the operator stub. Each test boots a
 * device for one line, sometimes with no number on the SIM, launches MainActivityTab and waits for
 * a sync before reading views. Besides view texts, it checks which drawable the progress bar was
 * built from, and how often each /rs/consumo/ call was made, which shows how the app signed in.
 * pullToRefresh plays a touch gesture to start a further sync.
 */
package telcel.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.selsavan.libcommon.control.TextProgressBar;
import com.selsavan.libusagemeter.UsagePlan;
import com.selsavan.libusagemeter.UsageSyncVirtual;

import java.time.Duration;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import telcel.net.controls.HistoryItem;

@RunWith(RobolectricTestRunner.class)
public class UsageSyncTest {

	private Device device;
	private MainActivityTab activity;

	@After
	public void tearDown() {
		device.shutdown();
	}

	/**
	 * A null lineNumber stands for a SIM that does not hold its number. The app then gets it from
	 * the header page or asks the user, depending on the line.
	 */
	private void start(String msisdn, String lineNumber) throws Exception {
		device = Device.boot(msisdn, lineNumber);
		activity = device.launch().get();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * Returns the resource id the bar's progress drawable was created from, such as progress_style
	 * or progress_style_red.
	 */
	private int progressStyle() {
		TextProgressBar bar = (TextProgressBar) activity.findViewById(R.id.block_usage_local_planprogress);
		return shadowOf(bar.getProgressDrawable()).getCreatedFromResId();
	}

	/**
	 * Counts one web service call, e.g. requests("usage") counts /rs/consumo/usage.
	 */
	private int requests(String call) {
		return Collections.frequency(device.operator.requests(), "/rs/consumo/" + call);
	}

	// The user's finger pulls the page down and lets go
	private void pullToRefresh() throws Exception {
		PullToRefreshScrollView view = (PullToRefreshScrollView) activity.findViewById(R.id.usage_scrollview);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		long t = SystemClock.uptimeMillis();
		// The finger goes down 20 px from the top and moves to 300 px in steps 20 ms apart, then
		// lifts at t + 100: a downward pull of 280 px. The main looper first runs 100 ms of queued
		// work.
		int[] ys = { 20, 60, 100, 200, 300 };
		for (int i = 0; i < ys.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, action, 100, ys[i], 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 300, 0));
		assertTrue(device.waitForSync(30000));
	}

	@Test
	public void lineWithPackageShowsItsPlanDatesAndHistory() throws Exception {
		start("5512345678", "+525512345678");
		assertTrue(device.waitForSync(30000));

		// The operator stub sends availableMb as includedMb minus usedMb, never below 0. So 1024
		// MB used and 2048 MB left mean 3072 MB included.
		assertEquals("Internet 3 GB", text(R.id.block_usage_local_planname));
		assertEquals("1024 MB", text(R.id.block_usage_local_planused));
		assertEquals("2048 MB", text(R.id.text_usage_local_planavailable));
		assertEquals(R.drawable.progress_style, progressStyle());
		assertEquals("5512345678", text(R.id.msisdn_number));
		assertEquals("31/12/2026 23:59", text(R.id.usage_local_enddate));
		assertTrue(shown(R.id.block_usage_sync_date));
		assertFalse(shown(R.id.buyplan));
		// Signed in by header enrichment alone
		assertEquals(1, requests("header_enrichment"));
		assertEquals(0, requests("request_token"));

		((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		device.idle();
		LinearLayout history = (LinearLayout) activity.findViewById(R.id.history_layout);
		assertEquals(3, history.getChildCount());
		HistoryItem newest = (HistoryItem) history.getChildAt(0);
		assertEquals("Internet 3 GB", newest.getPlanName());
		assertEquals("01/03/2015", newest.getPlanStartDate());
		assertEquals("31/03/2015", newest.getPlanEndDate());
		assertEquals("Internet 1 GB", ((HistoryItem) history.getChildAt(2)).getPlanName());
		assertEquals("01/01/2015", ((HistoryItem) history.getChildAt(2)).getPlanStartDate());
	}

	@Test
	public void aStartNamingAnotherSyncClassSyncsWithIt() throws Exception {
		start("5512345678", "+525512345678");
		assertTrue(device.waitForSync(30000));
		// A start command whose UsageSync extra names UsageSyncVirtual (flags 0, start id 2) makes
		// the service sync through that class. The plan name then comes from it, not from the
		// operator.
		device.usageService.onStartCommand(new Intent().putExtra("UsageSync", UsageSyncVirtual.class.getName()), 0, 2);
		assertTrue(device.waitForSync(30000));
		assertEquals("Demo Plan 500Mb", device.usageService.getUsage().GetPlan(UsagePlan.PLAN_TYPE.DATA_NATIONAL).Name);
	}

	@Test
	public void numberUnknownToTheSimComesFromTheOperatorsHeaderPage() throws Exception {
		// With no number on the SIM, the number must come from /rs/header.php, which the stub
		// fills in only for a line with headerEnrichment. No activity is started for result, so
		// the user is never asked.
		start("5512345678", null);
		assertTrue(device.waitForSync(30000));
		assertEquals("5512345678", text(R.id.msisdn_number));
		assertEquals(null, shadowOf(activity).peekNextStartedActivityForResult());
		assertEquals(1, Collections.frequency(device.operator.requests(), "/rs/header.php"));
	}

	@Test
	public void roamingSwitchShowsTheRoamingPlan() throws Exception {
		start("5512345678", "+525512345678");
		assertTrue(device.waitForSync(30000));

		// The roaming switch starts a sync, and the stub picks the line's roaming plan when the
		// request carries roaming=1. 450 MB used at 90% means 500 MB included, and the bar turns
		// to the red style.
		activity.findViewById(R.id.textview_switch_roaming).performClick();
		assertTrue(device.waitForSync(30000));
		assertEquals("Mundial 500 MB", text(R.id.block_usage_local_planname));
		assertEquals("450 MB", text(R.id.block_usage_local_planused));
		assertEquals(R.drawable.progress_style_red, progressStyle());

		// No sync is awaited before the national plan's name is read back.
		activity.findViewById(R.id.textview_switch_national).performClick();
		device.idle();
		assertEquals("Internet 3 GB", text(R.id.block_usage_local_planname));
	}

	@Test
	public void tokenNoLongerAcceptedMakesTheNextSyncSignInAgain() throws Exception {
		start("5512345678", "+525512345678");
		assertTrue(device.waitForSync(30000));
		// From here the stub refuses usage for this line's tokens with error code 3.
		device.operator.expireTokens("5512345678");

		// The first pull's usage request is refused and no new sign-in happens in that sync. So
		// usage has been called twice, but header_enrichment still only once.
		pullToRefresh();
		assertEquals(1, requests("header_enrichment"));
		assertEquals(2, requests("usage"));

		// The second pull signs in again through header enrichment and gets the plan.
		pullToRefresh();
		assertEquals(2, requests("header_enrichment"));
		assertEquals("Internet 3 GB", text(R.id.block_usage_local_planname));
	}

	@Test
	public void unknownNumberIsAskedThenTheLineRegistersBySms() throws Exception {
		start("5587654321", null);
		// For this line the app falls back to asking for the number, through an activity started
		// for result.
		assertTrue(device.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, 30000));
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(InputMsisdnActivity.class.getName(), request.getComponent().getClassName());

		ActivityController<InputMsisdnActivity> input = Robolectric.buildActivity(InputMsisdnActivity.class, request).setup();
		EditText number = (EditText) input.get().findViewById(R.id.msisdnValue);
		Button proceed = (Button) input.get().findViewById(R.id.button_input_msisdn_proceed);
		// A nine-digit number is refused and the activity stays open. The ten-digit number closes
		// it, and its result is handed back to the main activity by hand.
		number.setText("558765432");
		proceed.performClick();
		assertFalse(input.get().isFinishing());
		number.setText("5587654321");
		proceed.performClick();
		assertTrue(input.get().isFinishing());
		shadowOf(activity).receiveResult(request, shadowOf(input.get()).getResultCode(), shadowOf(input.get()).getResultIntent());

		assertTrue(device.waitFor(() -> requests("usage") == 1 && !device.usageService.isSyncRunning(), 30000));
		device.idle();
		// Registration runs the stub's token flow once per step. request_token gives a temporary
		// token, register sends a six-digit code by SMS, confirm trades the code for a verifier,
		// authorize accepts the verifier, and access_token issues the final token and expires the
		// temporary one.
		for (String call : new String[] { "request_token", "register", "confirm", "authorize", "access_token" }) {
			assertEquals(call, 1, requests(call));
		}
		// The line has no package: the buy-a-plan view
		assertTrue(shown(R.id.block_nohistorybuyaplan_national));
		assertTrue(shown(R.id.buyplan));
		assertEquals("5587654321", text(R.id.msisdn_number));
	}
}
