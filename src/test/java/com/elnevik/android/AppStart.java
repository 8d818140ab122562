/*
 * Runs the app end to end under Robolectric from a file of push messages and prints what a device
 * would show. It prepares storage, a random ANDROID_ID, a paused AsyncTask executor, and a Backend
 * listening on the server_url port that serves the pushes file's folder. It then launches
 * MainActivity, feeds the registration service intent and each file line as a GCM RECEIVE through
 * run, and prints the stored story titles. toasts, downloads, and posted remember what has been
 * printed, so each call to run prints only new events.
 */
package com.elnevik.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ListAdapter;

import com.elnevik.backend.Backend;
import com.elnevik.cached.video.CustomizedListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;

/**
 * The start, not a test (surefire's name patterns skip it): runs the app in its host, Robolectric,
 * as the README says. mvn test -Dtest=AppStart -Dpushes=examples/pushes.txt
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	private final Application app = RuntimeEnvironment.getApplication();
	private final PausedExecutorService executor = new PausedExecutorService();
	/**
	 * Number of toasts already printed.
	 */
	private int toasts;
	/**
	 * Index of the next download request to print.
	 */
	private int downloads;
	/**
	 * Last notification printed, compared by identity to spot a new post.
	 */
	private Notification posted;

	@Test
	public void start() throws IOException {
		ShadowLog.stream = System.out;
		ShadowDownloadRequest.useSdcard();
		// A random 64-bit value as hex gives each start a different android id.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, Long.toHexString(new Random().nextLong()));
		// AsyncTasks queue here and run only when run calls runAll, which keeps their order fixed.
		ShadowPausedAsyncTask.overrideExecutor(executor);
		// The path is made absolute so getParentFile is not null for a bare name such as
		// "pushes.txt".
		File pushes = new File(System.getProperty("pushes", "examples/pushes.txt")).getAbsoluteFile();
		// Listens on the same port that ServerUtilities posts to, and serves story files from the
		// pushes file's folder.
		Backend backend = new Backend(Uri.parse(app.getString(R.string.server_url)).getPort(), pushes.getParentFile());
		try {
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			// MainActivity.onCreate queues the registration service intent. This loop drains every
			// started service before any push, so registration finishes first.
			for (Intent service; (service = shadowOf(app).getNextStartedService()) != null;) {
				run(service);
			}
			// Each line, blank ones included, is delivered as one message.
			for (String message : Files.readAllLines(pushes.toPath())) {
				System.out.println("push: " + message);
				run(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message));
			}
			// The list is built from the intent MainActivity started, so its "message" extra is
			// handled as a device would. setup runs onResume, which fills the adapter from the
			// database.
			ListAdapter rows = Robolectric.buildActivity(CustomizedListView.class,
					shadowOf(main).getNextStartedActivity()).setup().get().getListAdapter();
			System.out.println("story list:");
			for (int i = 0; i < rows.getCount(); i++) {
				System.out.println("  " + rows.getItem(i));
			}
		} finally {
			// Runs even on failure so the port is freed. Each delete succeeds only if the folder
			// is empty, so downloaded files keep their folders.
			backend.stop();
			new File("/sdcard/elnevik").delete();
			new File("/sdcard").delete();
		}
	}

	/** Runs the intent through GCMIntentService, as Android would, and shows what a device would. */
	private void run(Intent intent) {
		// handleIntent calls onHandleIntent on this thread, so the service's work is done on
		// return.
		Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
		// Background tasks run first, then the main looper drains, so toasts and results they post
		// to the main thread appear before the checks below.
		executor.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		// The toast count only grows, so a higher count means a new toast.
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		// The manager keeps the latest notification under this id, so a different object means a
		// new post.
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(GCMIntentService.NOTIFICATION_ID);
		if (notification != null && notification != posted) {
			posted = notification;
			System.out.println("notification: " + shadowOf(notification).getContentTitle() + " | "
					+ shadowOf(notification).getContentText() + " | " + notification.extras.get(Notification.EXTRA_SUMMARY_TEXT));
		}
		ShadowDownloadManager manager = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
		// Prints only requests queued since the last call.
		for (; downloads < manager.getRequestCount(); downloads++) {
			ShadowDownloadManager.ShadowRequest request = shadowOf(manager.getRequest(downloads));
			System.out.println("download queued: " + request.getUri() + " -> " + request.getDestination());
		}
	}
}
