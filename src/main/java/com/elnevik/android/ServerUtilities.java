/*
 * Reports registration changes to the backend as URL-encoded form POSTs to the server_url resource
 * plus a path. register and unregister differ only in the path and the name and value pairs they
 * hand to post, which builds the body, sends it, and logs the status. No failure reaches the
 * caller, so registration carries on with the backend down.
 */
package com.elnevik.android;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Registers and unregisters the device with the app's backend (R.string.server_url).
 */
public final class ServerUtilities {

	private static final String TAG = "ServerUtilities";

	static void register(Context context, String regId, String deviceType, String androidId, String locale) {
		// Arguments alternate name and value, and the body keeps this order.
		post(context, "/register", "regId", regId, "deviceType", deviceType, "androidId", androidId, "locale", locale);
	}

	static void unregister(Context context, String regId) {
		post(context, "/unregister", "regId", regId);
	}

	/**
	 * Posts the name and value pairs as a form. A failed request is logged, not thrown.
	 */
	private static void post(Context context, String path, String... params) {
		String endpoint = context.getString(R.string.server_url) + path;
		try {
			StringBuilder body = new StringBuilder();
			// params must hold an even count, since each step reads i and i + 1. Only the values
			// are encoded, so names must already be form-safe.
			for (int i = 0; i < params.length; i += 2) {
				// String.valueOf writes a null value as the text "null". For example, regId "a b"
				// becomes "regId=a+b&". The trailing '&' stays on the last pair.
				body.append(params[i]).append('=').append(URLEncoder.encode(String.valueOf(params[i + 1]), "UTF-8"))
						.append('&');
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(endpoint).openConnection();
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			// getResponseCode sends the request and waits for the reply. The status is only
			// logged, so a 404 or 500 counts as done.
			Log.i(TAG, "Posted to " + endpoint + ": HTTP " + conn.getResponseCode());
			conn.disconnect();
		} catch (IOException e) {
			// A refused connection lands here, which lets AppTest's
			// registrationWithTheBackendDownIsStillShown still see its toast.
			Log.e(TAG, "Post to " + endpoint + " failed: " + e);
		}
	}
}
