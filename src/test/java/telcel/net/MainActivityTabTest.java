/*
 * Checks the main tab screen of the launched app: the six tabs and their titles, the tab host and
 * the view pager following each other, the Módem WiFi info dialog with its don't-remind-me box,
 * and the footer's path to the about, FAQ and legal pages. Dialogs are found through
 * ShadowAlertDialog's latest dialog. A new instance after okAndComeBack means the dialog showed
 * again, and the same instance means it did not.
 */
package telcel.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTabTest extends LaunchedAppTest {

	private String title() {
		return ((TextView) activity.findViewById(R.id.textViewTitlepart)).getText().toString();
	}

	private TabHost tabHost() {
		return (TabHost) activity.findViewById(android.R.id.tabhost);
	}

	@Test
	public void startShowsSixTabsAndTheUsagePage() {
		TabWidget tabs = (TabWidget) activity.findViewById(android.R.id.tabs);
		assertEquals(6, tabs.getTabCount());
		assertEquals("Consumo", title());
		assertEquals(0, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
		assertNotNull(activity.findViewById(R.id.usage_scrollview));
		// No dialog shows on the first tab at start.
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void tabsAndPagesMoveTogether() {
		tabHost().setCurrentTab(1);
		device.idle();
		assertEquals("Historial", title());
		assertEquals(1, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());

		((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(5);
		device.idle();
		assertEquals(5, tabHost().getCurrentTab());
		assertEquals("Más", title());
	}

	// Ok on the dialog, then another tab and back to the Módem WiFi tab: the latest dialog
	private AlertDialog okAndComeBack(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		device.idle();
		tabHost().setCurrentTab(0);
		tabHost().setCurrentTab(3);
		device.idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void infoDialogShowsUntilDontRemindMeIsTicked() {
		tabHost().setCurrentTab(3);
		device.idle();
		assertEquals("Módem WiFi", title());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.tab_mhs_message),
				((TextView) dialog.findViewById(R.id.textViewMessage)).getText().toString());

		// Shown again on the next visit while the box is not ticked
		AlertDialog again = okAndComeBack(dialog);
		assertNotSame(dialog, again);
		assertTrue(again.isShowing());

		// Ticked, then unticked: still shown on the next visit
		CheckBox box = (CheckBox) again.findViewById(R.id.checkBox_dontremindme);
		box.setChecked(true);
		// Unticking before Ok leaves the box unticked, so the dialog must still show on the next
		// visit.
		box.setChecked(false);
		AlertDialog third = okAndComeBack(again);
		assertNotSame(again, third);
		assertTrue(third.isShowing());

		((CheckBox) third.findViewById(R.id.checkBox_dontremindme)).setChecked(true);
		// Once the box is ticked, coming back shows no new dialog, so the latest is still this
		// one.
		assertSame(third, okAndComeBack(third));
	}

	@Test
	public void footerOpensAboutWhereFaqAndLegalOpenTheirPages() {
		activity.findViewById(R.id.textViewFooter).performClick();
		Intent about = shadowOf(activity).getNextStartedActivity();
		assertEquals(ActivityAbout.class.getName(), about.getComponent().getClassName());

		ActivityAbout aboutActivity = Robolectric.buildActivity(ActivityAbout.class, about).setup().get();
		aboutActivity.findViewById(R.id.aboutfaq).performClick();
		Intent faq = shadowOf(aboutActivity).getNextStartedActivity();
		// The About screen opens its sub-pages as ActivityAbout again, choosing the layout through
		// the layout extra.
		assertEquals(R.layout.page_about_faq, faq.getIntExtra("layout", 0));
		ActivityAbout faqPage = Robolectric.buildActivity(ActivityAbout.class, faq).setup().get();
		assertNotNull(faqPage.findViewById(R.id.faqWebView));
		// The FAQ WebView is filled through loadDataWithBaseURL, and its data must hold the first
		// FAQ text.
		assertTrue(shadowOf((android.webkit.WebView) faqPage.findViewById(R.id.faqWebView)).getLastLoadDataWithBaseURL().data
				.contains(faqPage.getString(R.string.faq_text1)));

		aboutActivity.findViewById(R.id.aboutlegal).performClick();
		Intent legal = shadowOf(aboutActivity).getNextStartedActivity();
		ActivityAbout legalPage = Robolectric.buildActivity(ActivityAbout.class, legal).setup().get();
		assertTrue(shadowOf((android.webkit.WebView) legalPage.findViewById(R.id.legalWebView)).getLastLoadDataWithBaseURL().data
				.contains(legalPage.getString(R.string.about_legal_text1)));
	}
}
