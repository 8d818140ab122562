package com.elnevik.android;

import android.app.DownloadManager;
import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Paths;

/**
 * The host's part, for the tests and the start: the device's storage, and a public folder of the
 * app's own resolved under it, as Android does for an app that targets below SDK 29 (Robolectric
 * accepts only the standard folders there).
 */
@Implements(DownloadManager.Request.class)
public class ShadowDownloadRequest extends ShadowDownloadManager.ShadowRequest {

	@RealObject
	private DownloadManager.Request request;

	/**
	 * Makes /sdcard the external storage, as on a device, and returns the app's folder in it.
	 */
	static File useSdcard() {
		ShadowEnvironment.setExternalStorageDirectory(Paths.get("/sdcard"));
		return new File("/sdcard/elnevik");
	}

	@Override
	@Implementation
	protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
		File base = new File(Environment.getExternalStorageDirectory(), dirType);
		base.mkdirs();
		setDestinationFromBase(base, subPath);
		return request;
	}
}
