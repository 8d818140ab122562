/*
 * Stand-in for the ads library's AdListener (com.google.android.gms.ads), an ad service that is
 * not rebuilt: callbacks that take no action.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdOpened() {
	}

	public void onAdClosed() {
	}

	public void onAdLeftApplication() {
	}
}
