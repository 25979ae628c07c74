package org.altarix.android.fanorona;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
