/*
 * Runs the log program once with -d, which dumps the current log and exits, and copies its output,
 * errors included, into a time-stamped file under logs in external storage. The path is returned
 * only when the program exits with status 0. On a non-zero exit or any exception, the file is
 * deleted and null is returned.
 */
package com.selsavan.libcommon.utils;

import android.os.Environment;
import android.os.Process;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Saves the device's log to a file. The log program is the setting "libcommon.logcat" (default
 * "logcat").
 */
public class LogHelper
{
	private static final String TAG = "LogHelper";

	/**
	 * Saves the whole system log (system true) or only this application's log, and returns the
	 * saved file's path, or null when the log could not be read or written.
	 */
	public static String saveAllLogs(boolean system)
	{
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("libcommon.logcat", "logcat"));
		command.add("-d");
		// Limits the dump to this process, by its pid.
		if (!system)
			command.add("--pid=" + Process.myPid());

		// The stamp is to the second, so two saves of the same kind within one second get the same
		// name, and the later one overwrites the earlier.
		String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		File dir = new File(Environment.getExternalStorageDirectory(), "logs");
		File file = new File(dir, (system ? "systemlog_" : "applog_") + stamp + ".txt");
		try
		{
			dir.mkdirs();
			// Error output is merged into the same stream, so one read loop drains everything and
			// the program cannot stall on a full error pipe.
			java.lang.Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
			InputStream in = process.getInputStream();
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
			out.close();
			in.close();
			// waitFor is called only after the output has been read to its end, so the exit code
			// is checked once the file is complete.
			if (process.waitFor() != 0)
			{
				file.delete();
				return null;
			}
			return file.getAbsolutePath();
		}
		catch (Exception e)
		{
			Log.e(TAG, "Log not saved: " + e);
			file.delete();
			return null;
		}
	}
}
