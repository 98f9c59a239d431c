/*
 * Handles each incoming SMS broadcast by joining the message parts into one body. Anything not
 * sent from the operator number in resources is dropped, and the rest is saved through SmsItem. If
 * the body holds a registration code, the digits are rebroadcast under
 * INTENT_EVENT_ACTIVATION_TOKEN_RECEIVED in the extra msg.
 */
package telcel.net.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import telcel.net.R;

/**
 * Receives the phone's incoming SMS. Messages from the operator's service number are kept for the
 * Notifications tab, and a registration code in one is handed on to the sync that waits for it.
 */
public class SmsReceiver extends BroadcastReceiver {

	public static final String INTENT_EVENT_ACTIVATION_TOKEN_RECEIVED = "com.telcelNewConcumptionService.activationToken_received";
	/**
	 * Case-insensitive, and it accepts codigo with or without the accent. It skips any non-digits
	 * after the phrase and captures the first run of digits, so "Tu código de registro es: 4821."
	 * gives 4821.
	 */
	private static final Pattern REGISTRATION_CODE = Pattern.compile("(?i)c[oó]digo de registro\\D*(\\d+)");

	@Override
	public void onReceive(Context context, Intent intent) {
		SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
		if (messages == null || messages.length == 0) {
			return;
		}
		// A long SMS arrives as several parts from one sender, so the first part's address stands
		// for all of them and the bodies are joined in order.
		String address = messages[0].getOriginatingAddress();
		StringBuilder body = new StringBuilder();
		for (SmsMessage message : messages) {
			body.append(message.getMessageBody());
		}
		// An exact string match, so the same number written in another form, for example with a
		// country prefix, is not kept.
		if (address == null || !address.equals(context.getString(R.string.sms_operator_number))) {
			Log.d("Telcel", "SMS from " + address + " is not kept");
			return;
		}
		// The saved time is when the message was received here.
		SmsItem.save(context, address, body.toString(), System.currentTimeMillis());

		Matcher code = REGISTRATION_CODE.matcher(body);
		if (code.find()) {
			Intent codeIntent = new Intent(INTENT_EVENT_ACTIVATION_TOKEN_RECEIVED);
			codeIntent.putExtra("msg", code.group(1));
			context.sendBroadcast(codeIntent);
		}
	}
}
