package com.elnevik.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Helpers shared by the GCM service and the activities.
 */
public final class CommonUtilities {

	/**
	 * The GCM sender id that registration asks for and GCMIntentService handles.
	 */
	static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	/**
	 * Shows the message to the user. GCM callbacks run on the service's worker thread, so the
	 * Toast is posted to the main thread.
	 */
	static void displayMessage(final Context context, final String message) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			}
		});
	}
}
