/*
 * Receives ad lifecycle events from the Google Mobile Ads SDK; the constructor keeps its Context
 * in mContext, which none of the shown callbacks read.
 */
package com.elnevik.android;

import android.content.Context;

import com.google.android.gms.ads.AdListener;

/**
 * An AdListener whose callbacks take no action.
 */
public class ToastAdListener extends AdListener {
  private Context mContext;

  public ToastAdListener(Context context) {
    this.mContext = context;
  }

  @Override
  public void onAdLoaded() {
  }

  @Override
  public void onAdFailedToLoad(int errorCode) {
  }

  @Override
  public void onAdOpened() {
  }

  @Override
  public void onAdClosed() {
  }

  @Override
  public void onAdLeftApplication() {
  }
}
