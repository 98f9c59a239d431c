/*
 * Checks three tabs of the launched app through the Device harness. The map tab turns GPS on only
 * while it shows and logs a reporting event, and it still does so after the activity is recreated.
 * The last tab lists the recommended apps, and a click on one opens a store URI.
 */
package telcel.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.selsavan.libhotspotmapv2.HotSpotMapV2;
import com.selsavan.libreporting.ReportingManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FinderAndMoreTest extends LaunchedAppTest {

	@Test
	public void wifiFinderTurnsGpsOnWhileShownAndReportsTheVisit() {
		device.selectTab(activity, 2);
		HotSpotMapV2 map = (HotSpotMapV2) activity.getSupportFragmentManager().findFragmentById(R.id.hotspotmap);
		assertTrue(map.isGpsEnabled());
		assertTrue(map.getView().isShown());
		assertTrue(ReportingManager.getInstance(activity).getEvents().contains("wifi_finder_feature_open=1"));

		// Leaving for tab 3 hides the map, and the same fragment must turn GPS off again.
		device.selectTab(activity, 3);
		assertFalse(map.isGpsEnabled());
	}

	@Test
	public void afterTheScreenIsRecreatedTheWifiFinderStillTurnsGpsOn() {
		// recreate builds a new activity and fragment, so the map is looked up again below instead
		// of reusing the old one.
		activity = controller.recreate().get();
		device.idle();
		device.selectTab(activity, 2);
		assertTrue(((HotSpotMapV2) activity.getSupportFragmentManager().findFragmentById(R.id.hotspotmap)).isGpsEnabled());
	}

	@Test
	public void moreListsTheRecommendedAppsAndOpensTheirStorePage() {
		device.selectTab(activity, 5);
		ListView list = (ListView) activity.findViewById(R.id.listrecommendedapps);
		String[] names = activity.getResources().getStringArray(R.array.recommended_apps_names);
		assertEquals(names.length, list.getAdapter().getCount());
		assertEquals(names[1], list.getAdapter().getItem(1));

		// Position 1 is clicked so the store link can be checked against the second package, which
		// matches the item asserted above.
		list.performItemClick(null, 1, 1);
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=" + activity.getResources().getStringArray(R.array.recommended_apps_packages)[1],
				store.getData().toString());
	}
}
