/*
 * Builds an SMS_RECEIVED intent carrying one hand-made SMS-DELIVER PDU.
 */
package telcel.stubs;

import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

/**
 * STAND-IN for the phone network's SMS delivery: builds the SMS_RECEIVED broadcast that the phone
 * sends to apps, with the message as a GSM SMS-DELIVER PDU (UCS-2 text).
 */
public class PhoneNetwork {

	public static Intent smsReceived(String from, String text) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0x00); // no service centre address
		pdu.write(0x04); // SMS-DELIVER, no more messages
		pdu.write(from.length());
		pdu.write(0x81);
		writeSemiOctets(pdu, from);
		pdu.write(0x00); // protocol identifier
		pdu.write(0x08); // UCS-2
		Calendar now = Calendar.getInstance();
		// The trailing 00 always writes time zone zero, where a real network stamps its own
		// offset.
		writeSemiOctets(pdu, String.format("%02d%02d%02d%02d%02d%02d00", now.get(Calendar.YEAR) % 100,
				now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY),
				now.get(Calendar.MINUTE), now.get(Calendar.SECOND)));
		byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
		pdu.write(body.length);
		pdu.write(body, 0, body.length);

		Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
		intent.putExtra("pdus", new Object[] { pdu.toByteArray() });
		intent.putExtra("format", "3gpp");
		return intent;
	}

	private static void writeSemiOctets(ByteArrayOutputStream out, String digits) {
		for (int i = 0; i < digits.length(); i += 2) {
			int low = digits.charAt(i) - '0';
			int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
			out.write((high << 4) | low);
		}
	}
}
