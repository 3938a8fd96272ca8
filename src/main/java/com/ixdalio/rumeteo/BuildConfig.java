package com.ixdalio.rumeteo;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
