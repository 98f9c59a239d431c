/*
 * Checks the notifications tab of the app that LaunchedAppTest has already launched. SMS
 * broadcasts built by PhoneNetwork.smsReceived are sent to the app, then the test reads the tab's
 * list, opens one item's page and deletes an item through the long-press dialog. The list's
 * adapter is read again after each step, and a new NotificationAdapter checks what the app reads
 * back from its store.
 */
package telcel.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import telcel.net.adapters.NotificationAdapter;
import telcel.net.sms.SmsItem;
import telcel.stubs.PhoneNetwork;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest extends LaunchedAppTest {

	private ListView openTab() {
		device.selectTab(activity, 4);
		return (ListView) activity.findViewById(R.id.listnotification);
	}

	/**
	 * Long-presses the row at position, passing no view and the position again as the row id. It
	 * then presses the given button of the newest alert dialog, which is the one the long press
	 * opened. device.idle() runs before the caller counts the rows.
	 */
	private void longPressThenAnswer(ListView list, int position, int button) {
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		device.idle();
	}

	@Test
	public void operatorMessagesListNewestFirstOpenAndDelete() throws Exception {
		// Two of the three messages come from 5050, the operator stub's SERVICE_NUMBER; the one
		// from a personal number is expected not to be listed.
		device.app.sendBroadcast(PhoneNetwork.smsReceived("5050", "Tu paquete vence mañana"));
		device.app.sendBroadcast(PhoneNetwork.smsReceived("5551234567", "Hola, ¿vienes hoy?"));
		device.app.sendBroadcast(PhoneNetwork.smsReceived("5050", "Recarga $100 y recibe 1 GB"));
		device.idle();

		ListView list = openTab();
		// Only the two 5050 messages are counted, and the one sent last is row 0, so the list is
		// newest first.
		assertEquals(2, list.getAdapter().getCount());
		SmsItem newest = (SmsItem) list.getAdapter().getItem(0);
		assertEquals("Recarga $100 y recibe 1 GB", newest.getMsg());
		assertEquals("Tu paquete vence mañana", ((SmsItem) list.getAdapter().getItem(1)).getMsg());

		// Clicking row 0 starts the popup activity. Its intent is fed to a new
		// ActivityTabNotificationPopup, which must show the sender, the same time text that
		// SmsItem.getTimeStr formats, and the body.
		list.performItemClick(null, 0, 0);
		Intent popup = shadowOf(activity).getNextStartedActivity();
		ActivityTabNotificationPopup page = Robolectric.buildActivity(ActivityTabNotificationPopup.class, popup).setup().get();
		assertEquals("5050", ((TextView) page.findViewById(R.id.notification_from)).getText().toString());
		assertEquals(newest.getTimeStr(activity), ((TextView) page.findViewById(R.id.notification_date)).getText().toString());
		assertEquals("Recarga $100 y recibe 1 GB", ((TextView) page.findViewById(R.id.notification_text)).getText().toString());

		// Row 1 is the older 5050 message. The negative button keeps it, so the count stays 2; the
		// positive button deletes it, leaving only the newest.
		longPressThenAnswer(list, 1, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(2, list.getAdapter().getCount());
		longPressThenAnswer(list, 1, AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Recarga $100 y recibe 1 GB", ((SmsItem) list.getAdapter().getItem(0)).getMsg());

		// Still gone when the app reads its messages again
		assertEquals(1, new NotificationAdapter(device.app).getCount());
	}

	@Test
	public void withNoMessagesTheListIsEmpty() {
		// No message was broadcast in this test, so the adapter must report empty.
		assertTrue(openTab().getAdapter().isEmpty());
	}
}
