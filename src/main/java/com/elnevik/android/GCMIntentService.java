/*
 * Handles push messages delivered through GCM. The registration callbacks forward the registration
 * id to the server, and onMessage splits each payload on "!@!" into a title and two URLs. Video
 * payloads prune the local elnevik folder, drop stored records whose .3gp file is gone, and queue
 * a DownloadManager download along with a database record. Gallery payloads store a photo record
 * and post a notification, either directly or after an AsyncTask fetches the image. Instance
 * fields carry the latest payload, title and version from onMessage to the notification code, and
 * the static imgurl becomes the extra passed to whichever activity the notification opens.
 */
package com.elnevik.android;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.elnevik.android.db.AndroidVideoId;
import com.elnevik.android.db.DatabaseHandler;
import com.elnevik.cached.video.CustomizedListView;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * IntentService responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMBaseIntentService {

	private static final String TAG = "GCMIntentService";

	/**
	 * Static counter that delDirectory increments once for each file in the folder modified today;
	 * nothing in this class resets it, so it keeps growing across messages.
	 */
	public static int count = 0;
	/**
	 * Set in onPostExecute from the database's unviewed counts per type and used only to build the
	 * notification summary.
	 */
	private int videostorycount;
	private int photostorycount;
	/**
	 * Folder scanned by getPlayList; delFiles and delDirectory use the same literal path, while
	 * file_download builds its folder from Environment.getExternalStorageDirectory().
	 */
	final String MEDIA_PATH = new String("/sdcard/elnevik");
	/**
	 * Shared buffer that getPlayList clears and refills on each call, so a list returned earlier
	 * changes when getPlayList is called again.
	 */
	private ArrayList<String> videoList = new ArrayList<String>();
	String videourl = null;
	/**
	 * Static so the static generateNotification can read it; holds the last gallery view URL with
	 * androidid and version appended, and stays null until a gallery message arrives.
	 */
	public static String imgurl = null;
	public String versionName = null;
	String notititle = null;
	/**
	 * Shared by both notification paths, so a new photo notification replaces any earlier one.
	 */
	public static final int NOTIFICATION_ID = 100;
	String android_id;
	private String summary = null;
	DatabaseHandler dbh = new DatabaseHandler(this);

	public GCMIntentService() {
		super(CommonUtilities.SENDER_ID);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {

		Log.i(TAG, "Device registered: regId = " + registrationId);
		CommonUtilities.displayMessage(context, getString(R.string.gcm_registered, registrationId));
		// Sends the id together with the constant "4" and MainActivity's static android_id and
		// locale, read as they are when this callback runs.
		ServerUtilities.register(context, registrationId, "4",MainActivity.android_id,MainActivity.locale);

	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.e(TAG, "Device unregistered");
		CommonUtilities.displayMessage(context, getString(R.string.gcm_unregistered));
		ServerUtilities.unregister(context, registrationId);

	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		// Runs for every message, before the payload type is checked, so the folder is trimmed to
		// its ten newest files whatever the message holds.
		delDirectory();

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String currentDateandTime = sdf.format(new Date());

		// A message without this extra leaves videourl null, and the first contains call below
		// then throws.
		videourl = intent.getExtras().getString("message");

		android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

		try {
			// Appended to the download and image URLs; if the lookup fails, the value from the
			// previous message (or null) is used.
			versionName = getPackageManager().getPackageInfo(getPackageName(),
                    0).versionName;
	
		} catch (PackageManager.NameNotFoundException e1) {			
			e1.printStackTrace();
		}
	
		
		
		// Video messages must contain "videoId", the "!@!" separator and "elnevik". Older files
		// are pruned first, then stored records with no matching file are deleted.
		if (videourl.contains("videoId") && videourl.contains("!@!")
				&& videourl.contains("elnevik")) {
			delFiles();
			// Each check calls getPlayList, which rescans the folder on every iteration.
			List<AndroidVideoId> nlist = dbh.getAllVideoNotification();
			if (nlist != null) {

				for (AndroidVideoId videoId : nlist) {
					
					if (!getPlayList().contains(videoId.getName())) {
						
						dbh.deleteVideo(new AndroidVideoId(videoId.getName()));
					}

				}
			}

			Log.e("ElneVik recieved Vodio url", "  " + videourl);

			// Expected form is title!@!thumbnail!@!storyURL; a payload with fewer than three parts
			// makes title_url[2] throw, since this branch has no try block.
			String[] title_url = videourl.split("!@!");

           
            
			String title = title_url[0];
			String thumbnail = title_url[1];
			String videostory = title_url[2];

			// Refreshes videoList for the "already downloaded" check below.
			getPlayList();

			// With no "?", indexOf gives -1 and the whole string is parsed. Example:
			// ".../v?videoId=abc&x=1" gives {videoId=abc, x=1}; pairs that do not split into
			// exactly two parts, such as "a=b=c" or "flag", are skipped.
			String query = videostory.substring(videostory.indexOf("?") + 1);
			String[] sparts = query.split("&");
			HashMap<String, String> aParms = new HashMap<String, String>();
			for (String sPart : sparts) {
				String[] parms = sPart.split("=");
				if (parms != null && parms.length == 2) {
					aParms.put(parms[0], parms[1]);
				}
			}

			// Null when the URL has no videoId parameter, in which case the file and record names
			// become "null.3gp".
			String name = aParms.get("videoId");

			String vdownload = videostory + "&androidid=" + android_id
					+ "&version=" + versionName;

			
			Log.e("vdownload vdownload vdownload-- ", vdownload);
		
			// Compares against exact file names, so the ".3gp" suffix must match what
			// file_download writes.
			if (!videoList.contains(name + ".3gp")) {
				
              // Below 10 MB free, delDirectory trims the folder to ten files again and the
              // download proceeds anyway.
              if(getAvailableSpaceInMB()>=10){
            	  
            	 
            	 
            	  file_download(vdownload, name);
       		   
   			    // The record is added as soon as the download is queued, not when it finishes; its
   			    // name matches the file name so the reconciliation loop above can find it.
   			    dbh.addVideo(new AndroidVideoId(name + ".3gp", currentDateandTime, title, thumbnail, "videostory", "unviewed"));
	            
            	  
              }
              else{
            	  delDirectory();
            	  
            	  file_download(vdownload, name);

         		

        		 dbh.addVideo(new AndroidVideoId(name + ".3gp", currentDateandTime, title, thumbnail, "videostory", "unviewed"));

            		
                  
                }

			} else {

				Log.e("///// Video Alrady in sdcard Not Download ", " //// ");
			}

		} else if (videourl.contains("gallery") && videourl.contains("!@!")
				&& videourl.contains("elnevik")) {
			Log.e("You recieved Image url", "  " + videourl);

			try {
				// Parts are title, view URL and display image URL; a short payload throws here and
				// is caught below.
				String[] noti_imgurl = videourl.split("!@!");

				notititle = noti_imgurl[0];
				String notiimageviewurl = noti_imgurl[1];
				String notiimgdisplayurl = noti_imgurl[2];

				imgurl = notiimageviewurl + "&androidid=" + android_id
						+ "&version=" + versionName;

				Log.e("notititle-- ", notititle);
				Log.e("notiimageviewurl-- ", notiimgdisplayurl);
				Log.e("imgurl imgurl imgurl-- ", imgurl);
			
			
				// The full view URL, with androidid and version, becomes the record's name, stored
				// with type "photostory".
				dbh.addVideo(new AndroidVideoId(imgurl, currentDateandTime, notititle, notiimgdisplayurl, "photostory", "unviewed"));
                  
				
				// Up to HONEYCOMB a plain notification is posted at once; newer versions fetch the
				// image first and post a big-text notification from onPostExecute.
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
					 generateNotification(context,notititle);
				            
		        }
				else{
					
					
					 GenerateBigTextNotificationTask singleimage = new GenerateBigTextNotificationTask();
					 singleimage.execute(notiimgdisplayurl);

				}
				
				

			} catch (Exception e1) {
				Log.e("Exception-- ", "Exception");
			}

		} else {
			Log.e("You recieved Text url", "  " + videourl);

		}

	}

	
	/**
	 * Queues the download and returns at once; the file appears in the folder later, named title
	 * plus ".3gp".
	 */
	public void file_download(String url, String title) {
		Log.e("file_download", " is running.... ");
		File direct = null;

		File storagedirectory = Environment.getExternalStorageDirectory();

		direct = new File(storagedirectory.getAbsolutePath() + "/elnevik");
		if (!direct.exists()) {

			direct.mkdirs();

		}

		// Stops names that leave the folder; for example, a title of "../x" resolves outside
		// elnevik and is rejected.
		if (!isInsideDirectory(direct, title + ".3gp")) {
			Log.e("file_download", "invalid file name");
			return;
		}

		DownloadManager mgr = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

		Uri downloadUri = Uri.parse(url);

		DownloadManager.Request request = new DownloadManager.Request(
				downloadUri);

		// Wi-Fi or mobile data, never roaming. Saved to "/elnevik/<title>.3gp" in public external
		// storage.
		request.setAllowedNetworkTypes(
				DownloadManager.Request.NETWORK_WIFI
						| DownloadManager.Request.NETWORK_MOBILE)
				.setAllowedOverRoaming(false).setTitle(title)
				.setDescription("/elnevik" + title)
				.setDestinationInExternalPublicDir("/elnevik", title + ".3gp");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
		}

		mgr.enqueue(request);

	}

	/**
	 * The separator is appended so a sibling such as "elnevik2" does not pass the prefix test. An
	 * IOException counts as outside.
	 */
	private static boolean isInsideDirectory(File dir, String fileName) {
		try {
			String base = dir.getCanonicalPath() + File.separator;
			// Example: with dir "/sdcard/elnevik" and fileName "../a.3gp", the canonical path is
			// "/sdcard/a.3gp", which does not start with "/sdcard/elnevik/", so the result is
			// false.
			return new File(dir, fileName).getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}


	@Override
	protected void onDeletedMessages(Context context, int total) {
		Log.i(TAG, "Received deleted messages notification");
		String message = getString(R.string.gcm_deleted, total);
		CommonUtilities.displayMessage(context, message);
		// notifies user
		generateNotification(context, message);
	}

	@Override
	public void onError(Context context, String errorId) {
		Log.i(TAG, "Received error: " + errorId);
		CommonUtilities.displayMessage(context, getString(R.string.gcm_error, errorId));
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		Log.i(TAG, "Received recoverable error: " + errorId);
		CommonUtilities.displayMessage( context, getString(R.string.gcm_recoverable_error,errorId));
		return super.onRecoverableError(context, errorId);
	}

	/**
	 * Static, so it reads only the static imgurl and MainActivity.CurrentlyRunning. It opens
	 * CustomizedListView when MainActivity is running and MainActivity otherwise, passing imgurl
	 * as "message".
	 */
	private static void generateNotification(Context context, String message) {
		int icon = R.drawable.ic;
		long when = System.currentTimeMillis();
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(icon, message, when);
		String title = context.getString(R.string.app_name);
        
       
		Intent notificationIntent;
		if(MainActivity.CurrentlyRunning){
			
			 notificationIntent = new Intent(context, CustomizedListView.class);
             
				notificationIntent.putExtra("message",imgurl);
			}
            else{
    		notificationIntent = new Intent(context, MainActivity.class);
            notificationIntent.putExtra("message",imgurl);
			}
        
               notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
               // setFlags replaces the flags added on the line above with the same two, so the
               // intent ends with only CLEAR_TOP and SINGLE_TOP.
               notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
               notification.flags |= Notification.FLAG_AUTO_CANCEL;
               // set intent so it does not start a new activity  
               
               PendingIntent intent = PendingIntent.getActivity(context, 0,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        
               notification.setLatestEventInfo(context, title, message, intent);
           notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_SOUND;
		// Both calls use NOTIFICATION_ID, so each notification replaces the previous one.
		notificationManager.notify(NOTIFICATION_ID, notification); 
		notificationManager.notify(NOTIFICATION_ID, notification);  

	}

	/**
	 * Lists the folder's videos afresh on each call. If the folder is missing, listFiles returns
	 * null and the exception leaves the list empty.
	 */
	public ArrayList<String> getPlayList() {
		videoList.clear();
		try {
			File home = new File(MEDIA_PATH);

			// A missing folder makes listFiles return null, and the resulting exception is caught
			// below.
			if (home.listFiles(new FileExtensionFilter()).length > 0) {
				for (File file : home.listFiles(new FileExtensionFilter())) {

					videoList.add(file.getName());

				}

			}

		} catch (Exception e) {
			Log.v("Exception getPlayList",
					"Exception");
		}
		return videoList;
	}

	class FileExtensionFilter implements FilenameFilter {
		public boolean accept(File dir, String name) {
			// Matching is case-sensitive: ".3gp" and ".3GP" pass, but ".3Gp" does not.
			return (name.endsWith(".3GP") || name.endsWith(".3gp"));
		}
	}

	/**
	 * Deletes each file in the folder last modified more than 172800000 ms (48 hours) ago. A
	 * missing folder gives null from listFiles, and the exception is caught, so nothing is
	 * deleted.
	 */
	public void delFiles() {
		try {
			File dir = new File("/sdcard/elnevik/");

			File[] files = dir.listFiles();

			Arrays.sort(files, new Comparator<File>() {
				public int compare(File f1, File f2) {
					return Long.valueOf(f2.lastModified()).compareTo(
							Long.valueOf(f1.lastModified()));
				}
			});

			for (int i = 0; i < files.length; i++) {

				long diff = new Date().getTime() - files[i].lastModified();
				if (diff > 172800000) {
					files[i].delete();
				}
			}
		} catch (Exception e) {
			Log.v("Exception delFiles",
					"Exception");
		}
	}

	public static long getAvailableSpaceInMB() {
        final long SIZE_MB = 1024 * 1024;
         StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
         long availableSpace = -1;
         // Casting before multiplying keeps large volumes from overflowing int. Example: 3840
         // blocks of 4096 bytes is 15,728,640 bytes, which becomes 15 MB after integer division.
         availableSpace = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
         return availableSpace/SIZE_MB;
    }
	
	public static void delDirectory() {
		try {
			File dir = new File("/sdcard/elnevik/");

			File[] files = dir.listFiles();

			// Newest first, so indexes 0 to 9 are the ten most recently modified files.
			Arrays.sort(files, new Comparator<File>() {
				public int compare(File f1, File f2) {
					return Long.valueOf(f2.lastModified()).compareTo(
							Long.valueOf(f1.lastModified()));
				}
			});

			for (int i = 0; i < files.length; i++) {

				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				String currentDateandTime = sdf.format(new Date());
				String lastModDate = sdf.format(new Date(files[i].lastModified()));
				if(currentDateandTime.equals(lastModDate)){
				
				count++;
		
				}

				// Keeps the ten newest files; for example, with 13 files the three oldest are
				// deleted.
				if (i > 9) {

					files[i].delete();
				}
			}
		} catch (Exception e) {
			Log.v("Exception delDirectory",
					"Exception");
		}
	}

	/**
	 * Returns the full-size image (inSampleSize 1), or null if the connection, response or
	 * decoding fails.
	 */
	private Bitmap downloadImage(String url) {
		final BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		bmOptions.inSampleSize = 1;

		Bitmap bm = null;
		InputStream in_img = null;
		try {
			in_img = getHttpConnection(url);
			bm = BitmapFactory.decodeStream(in_img, null, bmOptions);
		} catch (IOException e1) {
			Log.v("Exception downloadImage", "Exception");
		}

		catch (Exception e) {
			Log.v("Exception downloadImage", "Exception");
		} finally {
			try {
				if (in_img != null) in_img.close();
			} catch (IOException e) {
				Log.v("Exception downloadImage", "Exception");
			}
		}
		return bm;
	}

	/**
	 * Returns null for a non-200 response or a failure after opening. A malformed URL throws
	 * IOException to the caller, and a non-HTTP connection fails the cast and is logged.
	 */
	private InputStream getHttpConnection(String urlString) throws IOException {

		InputStream stream = null;
		URL url = new URL(urlString);
		URLConnection connection = url.openConnection();
		try {
			HttpURLConnection httpConnection = (HttpURLConnection) connection;
			httpConnection.setRequestMethod("GET");

			httpConnection.connect();
			if (httpConnection.getResponseCode() == 200) {
				stream = httpConnection.getInputStream();
			} else {
				httpConnection.disconnect();
			}
		} catch (Exception e) {
			Log.v("Exception getHttpConnection",
					"Exception");
		}
		return stream;
	}

	/**
	 * Fetches the image off the main thread, then builds and posts the notification in
	 * onPostExecute.
	 */
	private class GenerateBigTextNotificationTask extends
			AsyncTask<String, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(String... uri) {

			Bitmap bmp = null;
			try {

				// Only the bitmap from the last URL is kept.
				for (String mURL : uri) {
					bmp = downloadImage(mURL);

				}

			} catch (Exception e) {
				Log.v("GenerateBigTextNotificationTask ", "Exception");
			}

			return bmp;
		}

		@Override
		protected void onPostExecute(Bitmap result) {

			try {
				videostorycount = dbh.getAvailableTypeStatus("videostory");
				photostorycount = dbh.getAvailableTypeStatus("photostory");

				// Example: 2 video and 3 photo records give "2 Unviewed VS and 3 Unviewed PS";
				// with 0 and 0 the last branch gives "ElneVik 0 Unviewed Photostory".
				if (videostorycount > 0 && photostorycount > 0) {
					summary = videostorycount + " Unviewed VS and "
							+ photostorycount + " Unviewed PS";
				} else if (videostorycount > 0 && photostorycount <= 0) {
					summary = "ElneVik " + videostorycount
							+ " Unviewed Video";
				} else {
					summary = "ElneVik " + photostorycount
							+ " Unviewed Photostory";
				}

			
				// Large icon is 96 × 96. Without a bitmap the notification has no large icon.
				Bitmap largeIcon = result == null ? null : Bitmap.createScaledBitmap(result, 96, 96, true);
             
				
				int icon = R.drawable.ic;
                long when = System.currentTimeMillis();
 	    
                Intent notificationIntent;
  			// Same target choice and "message" extra as generateNotification.
  			if(MainActivity.CurrentlyRunning){
  				
  				 notificationIntent = new Intent(GCMIntentService.this, CustomizedListView.class);
  	             
  					notificationIntent.putExtra("message",imgurl);
  				}
  	            else{
  	    		notificationIntent = new Intent(GCMIntentService.this, MainActivity.class);
  	            notificationIntent.putExtra("message",imgurl);
			}
  	        
  	               notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
  	               notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
  	               NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
  	               // set intent so it does not start a new activity  
  	               
  	               PendingIntent intent = PendingIntent.getActivity(GCMIntentService.this, 0,
  	                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                
             	// The expanded view shows the message title in full, with the unviewed counts as
             	// the summary line.
             	NotificationCompat.BigTextStyle notiStyle = new NotificationCompat.BigTextStyle();
				notiStyle.setBigContentTitle("  ElneVik");
				notiStyle.setSummaryText(summary);
				notiStyle.bigText(notititle);
				
	               
	        	

			
				Notification notification =
				        new NotificationCompat.Builder(GCMIntentService.this)
				                .setContentText(notititle)
				                .setContentTitle("ElneVik")
				                .setSmallIcon(icon)
				                .setAutoCancel(true)
				                .setLargeIcon(largeIcon)
				                .setContentIntent(intent).
				                setStyle(notiStyle).build();
				
	               
	                notification.flags |= Notification.FLAG_AUTO_CANCEL;
	               
	                // Adds default vibration to the default sound, unlike the plain notification
	                // path.
	                notification.defaults |= Notification.DEFAULT_SOUND;
	                notification.defaults |= Notification.DEFAULT_VIBRATE;
	                // Issues the notification.
	                mNotificationManager.notify(NOTIFICATION_ID, notification);
            

			} catch (Exception e) {
				Log.v("GenerateBigTextNotificationTask ", "Exception");
			}
			
			
			
		}
		
		
	}
	

}
