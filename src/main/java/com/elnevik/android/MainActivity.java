/*
 * Records the device's id and locale in static fields, starts push registration, then hands over
 * to the story list and closes. The fields are set before registration starts, and AppTest checks
 * that the backend receives the same android id and locale with the registration id.
 */
package com.elnevik.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.google.android.gcm.GCMRegistrar;
import com.elnevik.cached.video.CustomizedListView;

import java.util.Locale;

/**
 * The launcher: registers for push and opens the story list with the message it was handed.
 */
public class MainActivity extends Activity {

	public static String android_id;
	public static String locale;
	public static boolean CurrentlyRunning = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// AppTest sets ANDROID_ID to "android-1" before launch, and AppStart sets a random one.
		android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		locale = Locale.getDefault().toString();
		// AppTest shows this flag choosing the notification's tap target: when true, the tap opens
		// CustomizedListView directly, and when false, it goes through this activity.
		CurrentlyRunning = true;

		GCMRegistrar.register(this, CommonUtilities.SENDER_ID);

		Intent list = new Intent(this, CustomizedListView.class);
		// The extra is absent on a plain launch, so null is passed on, and CustomizedListView
		// skips a null message.
		list.putExtra("message", getIntent().getStringExtra("message"));
		startActivity(list);
		// Finishing keeps the launcher out of the back stack, which AppTest checks with
		// isFinishing.
		finish();
	}
}
