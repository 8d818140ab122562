/*
 * Checks the app through the entry points Android uses: GCM intents delivered to GCMIntentService,
 * and activities built by Robolectric. Each test gets /sdcard/elnevik as the story folder,
 * ANDROID_ID "android-1", and a Backend on the server_url port that serves a temporary folder.
 * tearDown stops the backend and empties the folder. Helpers build three-part messages separated
 * by "!@!" (title, thumbnail, url), create story files of a given age, and read back records, the
 * notification, the latest toast, and queued downloads.
 */
package com.elnevik.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ListAdapter;

import com.elnevik.android.db.AndroidVideoId;
import com.elnevik.android.db.DatabaseHandler;
import com.elnevik.backend.Backend;
import com.elnevik.cached.video.CustomizedListView;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/** The app's jobs, as GCM and the launcher reach them, with the backend replacement on the setting's port. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

	/**
	 * Same yyyy-MM-dd form that the assertions expect in a record's date column.
	 */
	private static final String TODAY = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

	@Rule
	public TemporaryFolder stories = new TemporaryFolder();
	private final Application app = RuntimeEnvironment.getApplication();
	private File folder;
	private Backend backend;

	@Before
	public void setUp() throws IOException {
		// Created up front because story() writes files into it before any download.
		folder = ShadowDownloadRequest.useSdcard();
		folder.mkdirs();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-1");
		// Files placed in stories.getRoot() can be fetched over HTTP, as the photo test does with
		// m.png.
		backend = new Backend(Uri.parse(app.getString(R.string.server_url)).getPort(), stories.getRoot());
	}

	@After
	public void tearDown() {
		backend.stop();
		// Files go first, because File.delete removes a folder only when it is empty.
		for (File file : folder.listFiles()) {
			file.delete();
		}
		folder.delete();
		folder.getParentFile().delete();
	}

	private void deliver(Intent intent) {
		// handleIntent works synchronously. Idling the main looper then shows toasts that
		// CommonUtilities.displayMessage posted there.
		Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void receive(String message) {
		deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message));
	}

	private static Intent registration(String extra, String value) {
		return new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra(extra, value);
	}

	private static String video(String videoId) {
		// Builds a video story message. As the first test shows, the videoId becomes the file
		// name, so "harbour" downloads to harbour.3gp.
		return "Harbour!@!http://localhost/thumb.png!@!http://localhost/elnevik/story?videoId=" + videoId;
	}

	/**
	 * age is in milliseconds before now and is set as the last-modified time that pruning
	 * compares.
	 */
	private void story(String name, long age) throws IOException {
		File file = new File(folder, name + ".3gp");
		file.createNewFile();
		file.setLastModified(System.currentTimeMillis() - age);
	}

	private void record(String name, String title, String type) {
		// Stores an unviewed record with today's date and a fixed thumbnail.
		new DatabaseHandler(app).addVideo(new AndroidVideoId(name, TODAY, title, "t", type, "unviewed"));
	}

	private String records() {
		// One line per record, with fields space-separated in column order. The result is "" when
		// the table is empty.
		String all = "";
		for (AndroidVideoId v : new DatabaseHandler(app).getAllVideoNotification()) {
			all += v.getName() + " " + v.getDate() + " " + v.getTitle() + " " + v.getThumbnail() + " " + v.getType()
					+ " " + v.getStatus() + "\n";
		}
		return all;
	}

	private ShadowDownloadManager downloads() {
		return shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
	}

	private Notification notification() {
		// 100 is the id that AppStart reads as GCMIntentService.NOTIFICATION_ID.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(100);
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void videoStoryQueuesItsDownloadAndStoresItsRecord() {
		// Registers StatFs figures for /sdcard, so any free-space query there sees 10000 free
		// blocks.
		ShadowStatFs.registerStats("/sdcard", 10000, 10000, 10000);
		receive(video("harbour"));

		ShadowDownloadManager.ShadowRequest request = shadowOf(downloads().getRequest(0));
		// The queued URI is the message url with androidid and version=1.0 appended.
		assertEquals("http://localhost/elnevik/story?videoId=harbour&androidid=android-1&version=1.0",
				request.getUri().toString());
		assertEquals("file:///sdcard/elnevik/harbour.3gp", request.getDestination().toString());
		assertEquals(DownloadManager.Request.VISIBILITY_HIDDEN, request.getNotificationVisibility());
		assertFalse(request.getAllowedOverRoaming());
		// A video record is named by its file, not its url.
		assertEquals("harbour.3gp " + TODAY + " Harbour http://localhost/thumb.png videostory unviewed\n", records());
	}

	@Test
	public void videoStoryIsNotQueuedWhenItsFileIsThereOrOutsideTheFolder() throws IOException {
		// An existing harbour.3gp blocks a second download, and "../harbour" is refused too,
		// leaving zero requests.
		story("harbour", 0);
		receive(video("harbour"));
		receive(video("../harbour"));
		assertEquals(0, downloads().getRequestCount());
	}

	@Test
	public void videoStoryPrunesTheFolderAndForgetsRecordsWhoseFileIsGone() throws IOException {
		// The 49-hour-old file is pruned and the 1-hour-old one kept. The record for gone.3gp goes
		// because it has no file.
		story("old", 49 * 3600000L);
		story("kept", 3600000L);
		record("kept.3gp", "Kept", "videostory");
		record("gone.3gp", "Gone", "videostory");
		receive(video("harbour"));
		assertEquals("[kept.3gp]", Arrays.toString(folder.list()));
		// The shadow DownloadManager writes no file, so only kept.3gp is in the folder. The
		// replaceAll keeps just each record's name.
		assertEquals("kept.3gp harbour.3gp", records().replaceAll(" [^\n]*\n", " ").trim());

		// Eleven files aged 1 to 11 minutes plus kept.3gp at 1 hour make 12. Ten remain, so the
		// two oldest go: kept.3gp and recent11.3gp.
		for (int i = 1; i <= 11; i++) {
			story("recent" + i, i * 60000L);
		}
		receive(video("harbour"));
		assertEquals(10, folder.list().length);
		assertFalse(new File(folder, "kept.3gp").exists());
		assertFalse(new File(folder, "recent11.3gp").exists());
	}

	@Test
	public void photoStoryStoresItsRecordAndPostsItsNotification() throws IOException {
		// Puts the app's icon in the backend folder as m.png, so the large icon fetched from the
		// message's third part exists.
		Files.copy(app.getResources().openRawResource(R.drawable.ic), new File(stories.getRoot(), "m.png").toPath());
		record("harbour.3gp", "Harbour", "videostory");
		// Work the photo path hands to AsyncTask waits in this executor until runAll. The looper
		// is idled after that, so results posted back to the main thread are in place before the
		// checks.
		PausedExecutorService executor = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(executor);
		// With the flag false, the tap goes through MainActivity, as asserted below.
		MainActivity.CurrentlyRunning = false;
		receive("Market!@!http://localhost/elnevik/gallery?id=7!@!http://localhost:18080/m.png");
		executor.runAll();
		shadowOf(Looper.getMainLooper()).idle();

		String viewUrl = "http://localhost/elnevik/gallery?id=7&androidid=android-1&version=1.0";
		// A photo record is named by its view url with androidid and version appended. endsWith
		// skips the harbour record stored earlier.
		assertTrue(records().endsWith(viewUrl + " " + TODAY + " Market http://localhost:18080/m.png photostory unviewed\n"));
		Bundle extras = notification().extras;
		assertEquals("ElneVik", extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Market", extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Market", extras.getString(Notification.EXTRA_BIG_TEXT));
		// Counts unviewed records per type: one video story and one photo story.
		assertEquals("1 Unviewed VS and 1 Unviewed PS", extras.getString(Notification.EXTRA_SUMMARY_TEXT));
		assertNotNull(notification().getLargeIcon());
		Intent tap = shadowOf(notification().contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals(viewUrl, tap.getStringExtra("message"));
	}

	@Test
	public void textAndMalformedMessagesAreOnlyLogged() {
		// A message with no separator, and one with only two parts, leave no record, notification,
		// or download.
		receive("Hello from ElneVik");
		receive("Market!@!http://localhost/elnevik/gallery?id=7");
		assertEquals("", records());
		assertNull(notification());
		assertEquals(0, downloads().getRequestCount());
	}

	@Test
	public void deletedMessagesAreShownAndPostedToOpenTheRunningApp() {
		MainActivity.CurrentlyRunning = true;
		// GCMBaseIntentService parses total_deleted with Integer.parseInt, so it must be numeric
		// text.
		deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message_type", "deleted_messages")
				.putExtra("total_deleted", "3"));
		assertEquals(app.getString(R.string.gcm_deleted, 3), toast());
		assertEquals(toast(), shadowOf(notification()).getContentText());
		Intent tap = shadowOf(notification().contentIntent).getSavedIntent();
		assertEquals(CustomizedListView.class.getName(), tap.getComponent().getClassName());
	}

	@Test
	public void registrationFromTheAppStartReachesTheBackendAndUnregistrationLeavesIt() {
		Robolectric.buildActivity(MainActivity.class).setup();
		// GCMRegistrar queued a REGISTRATION intent carrying a random UUID, and delivering it runs
		// onRegistered.
		Intent answer = shadowOf(app).getNextStartedService();
		String regId = answer.getStringExtra("registration_id");
		deliver(answer);
		assertEquals(app.getString(R.string.gcm_registered, regId), toast());
		// Backend keeps each form in a TreeMap, so keys print in alphabetical order and the text
		// is stable.
		assertEquals("{androidId=android-1, deviceType=4, locale=en_US, regId=" + regId + "}",
				String.valueOf(backend.devices.get(regId)));

		// The unregistered extra carries the regId that the backend drops.
		deliver(registration("unregistered", regId));
		assertEquals(app.getString(R.string.gcm_unregistered), toast());
		assertFalse(backend.devices.containsKey(regId));
	}

	@Test
	public void registrationErrorsAreShown() {
		// SERVICE_NOT_AVAILABLE goes to onRecoverableError, and any other error id goes to
		// onError.
		deliver(registration("error", "ACCOUNT_MISSING"));
		assertEquals(app.getString(R.string.gcm_error, "ACCOUNT_MISSING"), toast());
		deliver(registration("error", "SERVICE_NOT_AVAILABLE"));
		assertEquals(app.getString(R.string.gcm_recoverable_error, "SERVICE_NOT_AVAILABLE"), toast());
	}

	@Test
	public void registrationWithTheBackendDownIsStillShown() {
		// With the backend stopped, the POST fails inside ServerUtilities and is only logged, so
		// the toast still appears.
		backend.stop();
		deliver(registration("registration_id", "r1"));
		assertEquals(app.getString(R.string.gcm_registered, "r1"), toast());
	}

	@Test
	public void appStartSetsItsFieldsRegistersAndOpensTheListWithItsMessage() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class,
				new Intent(app, MainActivity.class).putExtra("message", "http://localhost/view")).setup().get();
		assertEquals("android-1", MainActivity.android_id);
		assertEquals("en_US", MainActivity.locale);
		assertTrue(MainActivity.CurrentlyRunning);
		Intent registration = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), registration.getComponent().getClassName());
		assertEquals("com.google.android.c2dm.intent.REGISTRATION", registration.getAction());
		Intent list = shadowOf(activity).getNextStartedActivity();
		assertEquals(CustomizedListView.class.getName(), list.getComponent().getClassName());
		assertEquals("http://localhost/view", list.getStringExtra("message"));
		// The launcher finishes right after starting the list.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void storyListShowsStoredTitlesAndOpensTheHandedUrl() {
		record("harbour.3gp", "Harbour", "videostory");
		// Photo records are named by their url.
		record("http://localhost/view", "Market", "photostory");
		ActivityController<CustomizedListView> controller = Robolectric.buildActivity(CustomizedListView.class,
				new Intent(app, CustomizedListView.class).putExtra("message", "http://localhost/view")).setup();
		ListAdapter rows = controller.get().getListAdapter();
		// Rows appear in insertion order, read by ascending id.
		assertEquals("[Harbour, Market]", "[" + rows.getItem(0) + ", " + rows.getItem(1) + "]");
		assertEquals(2, rows.getCount());
		Intent view = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://localhost/view", view.getDataString());

		// newIntent reaches onNewIntent, which opens the new url as well.
		controller.newIntent(new Intent().putExtra("message", "http://localhost/other"));
		assertEquals("http://localhost/other", shadowOf(controller.get()).getNextStartedActivity().getDataString());
	}

	@Test
	public void adCallbacksTakeNoAction() {
		// Every callback, including a failed load with code 3, must leave no toast and start no
		// activity.
		ToastAdListener listener = new ToastAdListener(app);
		listener.onAdLoaded();
		listener.onAdFailedToLoad(3);
		listener.onAdOpened();
		listener.onAdClosed();
		listener.onAdLeftApplication();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(toast());
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
