package com.soldevel.passport.model;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Form POSTs to the passport, pay and service servers.
 */
public class HttpHelper {
	static final String TAG = "HttpHelper";

	/**
	 * POSTs the urlencoded form and answers the JSON object of the reply; an empty object when the
	 * request fails or the reply is not a JSON object, so callers find none of the keys they test.
	 */
	public static JSONObject post(String url, String form) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			byte[] body = form.getBytes("UTF-8");
			// The length is set from the UTF-8 bytes, not from the character count, because a form
			// with non-ASCII text has more bytes than characters.
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			int code = conn.getResponseCode();
			// Any status other than 200 yields the empty object, and the error body is not read.
			if (code != HttpURLConnection.HTTP_OK) {
				Log.e(TAG, url + " answered " + code);
				return new JSONObject();
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			// read returns -1 at the end of the stream, and a 0 also ends the loop.
			while ((n = in.read(buf)) > 0) {
				text.write(buf, 0, n);
			}
			in.close();
			return new JSONObject(text.toString("UTF-8"));
		} catch (Exception e) {
			Log.e(TAG, url + " failed: " + e);
			return new JSONObject();
		} finally {
			// The disconnect runs on every path, including the early returns.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
