package com.elnevik.android;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
