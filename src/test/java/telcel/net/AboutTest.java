/*
 * Robolectric tests of the About screen and the feedback form opened from it. setUp boots a
 * Device, launches the main tab activity, taps the footer and builds About from the intent that
 * tap started; tearDown shuts the device down. The feedback tests share openFeedback, which passes
 * the email dialog, and sendComment, which picks a category, types the comment and sends it.
 * device.feedback holds the entries the form sent and can be stopped to make sending fail.
 */
package telcel.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.selsavan.libreporting.ReportingManager;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

	private Device device;
	private ActivityAbout about;

	@Before
	public void setUp() throws Exception {
		// The second number is the one a feedback entry must carry as userId.
		device = Device.boot("5512345678", "+525512345678");
		MainActivityTab activity = device.launch().get();
		activity.findViewById(R.id.textViewFooter).performClick();
		// About is built from the intent the footer tap started, so it opens just as the app opens
		// it.
		about = Robolectric.buildActivity(ActivityAbout.class, shadowOf(activity).getNextStartedActivity()).setup().get();
	}

	@After
	public void tearDown() {
		device.shutdown();
	}

	// Opens the feedback form from About and answers the email dialog with a well-formed address
	private ActivityFeedback openFeedback() {
		about.findViewById(R.id.about_feedback).performClick();
		// At first the form is only created, not started, so the checks below run before the phone
		// number is known.
		ActivityController<ActivityFeedback> form = Robolectric.buildActivity(ActivityFeedback.class, shadowOf(about).getNextStartedActivity()).create();
		ActivityFeedback feedback = form.get();
		// A comment typed before the phone number is known cannot be sent yet
		EditText comment = (EditText) feedback.findViewById(R.id.editText_feedback_enter_comment);
		comment.setText("Hola");
		assertFalse(feedback.findViewById(R.id.bt_feedback_send_comment).isEnabled());
		// Cleared again so that sendComment can check the button stays disabled until a comment is
		// typed.
		comment.setText("");
		form.start().postCreate(null).resume().visible();
		// Lets pending work run so that the email dialog appears.
		device.idle();
		AlertDialog email = ShadowAlertDialog.getLatestAlertDialog();
		// The email field is the second child of the dialog's view.
		EditText address = (EditText) ((ViewGroup) shadowOf(email).getView()).getChildAt(1);
		address.setText("ana@");
		email.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A malformed address keeps the dialog open and shows the bad-input toast.
		assertTrue(email.isShowing());
		assertEquals(feedback.getString(R.string.feedback_alert_email_bad_input), ShadowToast.getTextOfLatestToast());
		address.setText("ana@example.com");
		email.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertFalse(email.isShowing());
		return feedback;
	}

	private String sendComment(ActivityFeedback feedback, String comment) throws Exception {
		((RadioButton) feedback.findViewById(R.id.rb_feedback_problem)).setChecked(true);
		View send = feedback.findViewById(R.id.bt_feedback_send_comment);
		// Even with a category chosen, the button stays disabled while the comment is empty.
		assertFalse(send.isEnabled());
		((EditText) feedback.findViewById(R.id.editText_feedback_enter_comment)).setText(comment);
		assertTrue(send.isEnabled());
		send.performClick();
		// The form finishes once the server has answered, with up to 20 s allowed. The latest
		// toast then tells whether the send succeeded or failed.
		assertTrue(device.waitFor(feedback::isFinishing, 20000));
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void aboutShowsTheVersion() {
		// Must match the app's version name.
		assertEquals("1.0", ((TextView) about.findViewById(R.id.aboutversionvalue)).getText().toString());
	}

	@Test
	public void feedbackSendsTheCategoryAndCommentToTheServer() throws Exception {
		ActivityFeedback feedback = openFeedback();
		assertEquals(feedback.getString(R.string.feedback_success), sendComment(feedback, "La app es muy útil"));

		List<JSONObject> entries = device.feedback.entries();
		assertEquals(1, entries.size());
		JSONObject entry = entries.get(0);
		// The problem category picked in sendComment is sent as category 2, with the fixed country
		// and app ids.
		assertEquals("2", entry.getString("categoryId"));
		assertEquals("mx", entry.getString("countryId"));
		assertEquals("telcel.net", entry.getString("appId"));
		assertEquals("La app es muy útil", entry.getJSONObject("body").getString("message"));
		assertEquals("ana@example.com", entry.getJSONObject("body").getString("userMail"));
		// userId must be the number given second to Device.boot.
		assertEquals("+525512345678", entry.getJSONObject("body").getJSONObject("info").getString("userId"));
	}

	@Test
	public void feedbackFormLeftBeforeItsServiceAnswersReleasesTheBinding() {
		// Connections bound before the form exists, so the difference below holds only what the
		// form bound.
		Set<ServiceConnection> earlier = new HashSet<ServiceConnection>(shadowOf(device.app).getBoundServiceConnections());
		ActivityController<ActivityFeedback> form = Robolectric.buildActivity(ActivityFeedback.class).create();
		Set<ServiceConnection> bound = new HashSet<ServiceConnection>(shadowOf(device.app).getBoundServiceConnections());
		bound.removeAll(earlier);
		// Destroyed right after create, before any answer from the service can arrive.
		form.destroy();
		// The form must have bound exactly one new connection, and that connection must be among
		// those unbound after destroy.
		assertEquals(1, bound.size());
		assertTrue(shadowOf(device.app).getUnboundServiceConnections().containsAll(bound));
	}

	@Test
	public void feedbackFailureShowsWhenTheServerIsDown() throws Exception {
		ActivityFeedback feedback = openFeedback();
		// With the server stopped, the send must fail and show the failure toast.
		device.feedback.stop();
		assertEquals(feedback.getString(R.string.feedback_failure), sendComment(feedback, "Hola"));
	}

	@Test
	public void sixTapsOnTheTitleRevealTheDebugSection() throws Exception {
		for (int i = 0; i < 5; i++) {
			about.findViewById(R.id.text_about_about).performClick();
		}
		// Five taps leave the debug section hidden; the sixth reveals both the debug and the
		// reporting sections.
		assertEquals(View.GONE, about.findViewById(R.id.layout_debug).getVisibility());
		about.findViewById(R.id.text_about_about).performClick();
		assertEquals(View.VISIBLE, about.findViewById(R.id.layout_debug).getVisibility());
		assertEquals(View.VISIBLE, about.findViewById(R.id.layout_reporting).getVisibility());

		about.findViewById(R.id.action_save_applog).performClick();
		String appLog = savedLog();
		// The saved app log must contain this process's pid line. The system log must be a
		// different file holding the system log text.
		assertTrue(new String(Files.readAllBytes(new File(appLog).toPath())).contains("log of process " + android.os.Process.myPid()));
		about.findViewById(R.id.action_save_systemlog).performClick();
		String systemLog = savedLog();
		assertTrue(!systemLog.equals(appLog) && new String(Files.readAllBytes(new File(systemLog).toPath())).contains("system log"));

		// After ForceSync and a cleared log, the first forced report is expected to log a failure
		// under the app's tag; after a usage entry is added, the second is expected to log
		// success.
		ReportingManager.getInstance(about).ForceSync();
		ShadowLog.clear();
		about.findViewById(R.id.action_force_reporting).performClick();
		assertEquals("Force reporting failed", ShadowLog.getLogsForTag("Telcel").get(0).msg);
		ReportingManager.getInstance(about).AddGlobalLog("usage_configurar", 1, true);
		about.findViewById(R.id.action_force_reporting).performClick();
		// Index 1, because the failure line from the first tap is still in the log.
		assertEquals("Force reporting succeeded", ShadowLog.getLogsForTag("Telcel").get(1).msg);
	}

	private String savedLog() {
		String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		// The dialog message gives the absolute path after the prefix, and savedLog returns that
		// path.
		assertTrue(message, message.startsWith("Log saved in /"));
		return message.substring("Log saved in ".length());
	}
}
