package org.vv.classify;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
