package com.elroto.android;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
