/*
 * ExecuteRequestGet opens a GET with 15 s connect and read timeouts and hands the reply stream to
 * ReadStream. ReadStream reads the stream whole into a UTF-8 string. Any failure, including an
 * error status that makes getInputStream throw, is logged and yields "".
 */
package com.selsavan.libcommon.network;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HTTPRequestHelper
{
	private static final String TAG = "HTTPRequestHelper";

	// Body of the reply to a GET, or "" when the request fails
	public static String ExecuteRequestGet(String url)
	{
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			return ReadStream(connection.getInputStream());
		}
		catch (Exception e)
		{
			Log.d(TAG, "Request failed: " + e);
			return "";
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
	}

	// All that the stream gives, as UTF-8 text; the stream is closed
	public static String ReadStream(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		// read returns -1 at the end of the stream, which ends the loop. Bytes are collected
		// before decoding, so a multi-byte character split across two reads still decodes.
		while ((n = in.read(buffer)) > 0)
			out.write(buffer, 0, n);
		in.close();
		return out.toString("UTF-8");
	}
}
