package com.lanbenex.android.langpack;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
