/*
 * One stored message, plus the static functions that keep messages in a private SQLite database.
 * save, loadAll and delete each open the database, make sure the Sms table exists, run one
 * statement and close it again. They are static synchronized, so they lock the class and never
 * overlap within the process. The id that loadAll reads back is what delete later matches on.
 */
package telcel.net.sms;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import telcel.net.R;

/**
 * One message from the operator, as kept by the app in its own database when it arrives.
 */
public class SmsItem {

	private static final String DATABASE = "smsDatabase";

	/**
	 * The row id from the database. Only delete reads it, so an item built with an id that is not
	 * in the table deletes nothing.
	 */
	private long m_Id;
	private String m_Address;
	private String m_Msg;
	private long m_Time;

	public SmsItem(long id, String address, String msg, long time) {
		m_Id = id;
		m_Address = address;
		m_Msg = msg;
		m_Time = time;
	}

	public String getAddress() {
		return m_Address;
	}

	public String getMsg() {
		return m_Msg;
	}

	public String getTimeStr(Context context) {
		// The pattern comes from a string resource, so the shown format follows the app's
		// resources. m_Time is in milliseconds since the epoch.
		return new SimpleDateFormat(context.getString(R.string.date_format_with_time)).format(new Date(m_Time));
	}

	private static SQLiteDatabase open(Context context) {
		SQLiteDatabase db = context.openOrCreateDatabase(DATABASE, Context.MODE_PRIVATE, null);
		// Runs on every open, so the table is created on first use and callers need no setup step.
		// AUTOINCREMENT keeps ids from being reused after deletes.
		db.execSQL("CREATE TABLE IF NOT EXISTS Sms (Id INTEGER PRIMARY KEY AUTOINCREMENT, Address TEXT, Msg TEXT, Time INTEGER)");
		return db;
	}

	// Keeps a received message
	public static synchronized void save(Context context, String address, String msg, long time) {
		SQLiteDatabase db = open(context);
		try {
			ContentValues values = new ContentValues();
			values.put("Address", address);
			values.put("Msg", msg);
			values.put("Time", time);
			// Id is left out so the database assigns it.
			db.insert("Sms", null, values);
		} finally {
			db.close();
		}
	}

	// The kept messages, newest first
	public static synchronized List<SmsItem> loadAll(Context context) {
		List<SmsItem> items = new ArrayList<SmsItem>();
		SQLiteDatabase db = open(context);
		try {
			// Newest first by time. The Id tie-break orders two messages saved in the same
			// millisecond by reverse order of saving.
			Cursor c = db.rawQuery("SELECT Id, Address, Msg, Time FROM Sms ORDER BY Time DESC, Id DESC", null);
			while (c.moveToNext()) {
				items.add(new SmsItem(c.getLong(0), c.getString(1), c.getString(2), c.getLong(3)));
			}
			c.close();
		} finally {
			db.close();
		}
		return items;
	}

	public static synchronized void delete(Context context, SmsItem item) {
		SQLiteDatabase db = open(context);
		try {
			db.delete("Sms", "Id=?", new String[] { String.valueOf(item.m_Id) });
		} finally {
			db.close();
		}
	}
}
