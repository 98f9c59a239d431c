/*
 * Tests the purchase buttons of the main screen against the operator stub. Each test boots a
 * device for one line, waits for the first sync, then taps a button and checks the ActivityWebview
 * intent it starts and the address in that intent's "url" extra. The buy token in those addresses
 * is read back from the usage store's "buytokenNational" option. The count of /rs/consumo/usage
 * requests shows when a further sync ran. tearDown shuts the device down after every test.
 */
package telcel.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

	private Device device;
	private MainActivityTab activity;

	@After
	public void tearDown() {
		device.shutdown();
	}

	/**
	 * The SIM's line number is the msisdn with the +52 prefix, e.g. +525587654321 for 5587654321.
	 */
	private void start(String msisdn) throws Exception {
		device = Device.boot(msisdn, "+52" + msisdn);
		activity = device.launch().get();
		assertTrue(device.waitForSync(30000));
	}

	private boolean shown(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * Gives an empty string when no buy token is stored, which the no-token test expects after its
	 * failed sync.
	 */
	private String buyToken() {
		return device.usageService.getUsage().GetOptionString("buytokenNational", "");
	}

	private int usageRequests() {
		// Counts exact matches of the path in the operator's request log, so each usage call made
		// by a sync adds one.
		return Collections.frequency(device.operator.requests(), "/rs/consumo/usage");
	}

	// Taps the button and waits for the page it opens
	private Intent tap(int button) throws Exception {
		activity.findViewById(button).performClick();
		assertTrue(device.waitForSync(30000));
		return device.nextStarted(ActivityWebview.class);
	}

	@Test
	public void buyAsksForATokenByAndOpensThePageUntilItsCompletionLinkSyncsAgain() throws Exception {
		start("5587654321");
		assertTrue(shown(R.id.buyplan));
		String firstToken = buyToken();

		Intent page = tap(R.id.buyplan);
		assertNotNull(page);
		String token = buyToken();
		// The tap ran another sync, and the operator stub puts a fresh BT-prefixed id into every
		// usage reply, even the no-package error. So the stored token starts with BT and differs
		// from the one the first sync left.
		assertTrue(token.startsWith("BT") && !token.equals(firstToken));
		assertEquals("https://compras.mobile-operator.example/paquetes?c=4&t=" + token + "&r=0", page.getStringExtra("url"));
		// The token went to this app alone
		int tokenBroadcasts = 0;
		// An Intent whose package is set is delivered only to components of that package. Each
		// token broadcast must name telcel.net, and at least one must have been sent.
		for (Intent sent : shadowOf(device.app).getBroadcastIntents()) {
			if (UsageSyncTelcelV2.INTENT_EVENT_ACTIVATION_BUYTOKEN_RECEIVED.equals(sent.getAction())) {
				assertEquals("telcel.net", sent.getPackage());
				tokenBroadcasts++;
			}
		}
		assertTrue(tokenBroadcasts > 0);

		ActivityController<ActivityWebview> webview = Robolectric.buildActivity(ActivityWebview.class, page).setup();
		device.idle();
		WebView view = (WebView) webview.get().findViewById(R.id.wan_page);
		assertEquals(page.getStringExtra("url"), shadowOf(view).getLastLoadedUrl());

		// The count is taken before the completion link is followed. The later wait then needs
		// exactly one more usage request, the sync started after the page closes.
		int before = usageRequests();
		// The completion link closes the page, and is not loaded itself
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "consumointernet://1"));
		assertEquals(page.getStringExtra("url"), shadowOf(view).getLastLoadedUrl());
		assertTrue(webview.get().isFinishing());
		assertTrue(device.waitFor(() -> usageRequests() == before + 1, 30000));
	}

	@Test
	public void rechargeOpensItsPageForAPrepaidLine() throws Exception {
		start("5511112222");
		// For 5511112222 the recharge button must show and the admin button must not.
		assertTrue(shown(R.id.recharge));
		assertFalse(shown(R.id.adminButton));
		Intent page = tap(R.id.recharge);
		// The recharge address carries no token, unlike the buy and configure pages.
		assertEquals("https://compras.mobile-operator.example/recarga", page.getStringExtra("url"));
	}

	@Test
	public void configureOpensItsPageWhenTheServiceShowsIt() throws Exception {
		start("5512345678");
		assertFalse(shown(R.id.recharge));
		assertTrue(shown(R.id.adminButton));
		// Unlike tap, this click awaits no sync. The expected address is built from the token
		// stored when the assertion runs, plus v=3.1.
		activity.findViewById(R.id.adminButton).performClick();
		Intent page = device.nextStarted(ActivityWebview.class);
		assertEquals("https://compras.mobile-operator.example/configurar?c=4&t=" + buyToken() + "&r=0&v=3.1", page.getStringExtra("url"));
	}

	@Test
	public void withNoTokenTheBuyButtonOpensNoPageAndLeavesTheLoadingView() throws Exception {
		start("5587654321");
		// The service no longer accepts the line's token: the sync fails and clears the buy token
		device.operator.expireTokens("5587654321");
		// A sync started by hand. With the tokens expired, the operator stub answers the usage
		// call with error code 3.
		device.usageService.startSynchro();
		assertTrue(device.waitForSync(30000));
		assertEquals("", buyToken());
		// From here the stub answers nothing. The tap below must open no page, and the loading
		// view must not be left showing.
		device.operator.stop();

		assertTrue(shown(R.id.buyplan));
		assertNull(tap(R.id.buyplan));
		assertFalse(shown(R.id.block_loading));
		// -1 is only the fallback passed to GetOptionInt, so the test expects no token request
		// step to be stored. WidgetsTest expects step 1 when the service is up.
		assertEquals(-1, device.usageService.getUsage().GetOptionInt("requesttokenstep", -1));
	}
}
