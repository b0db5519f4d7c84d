package com.obvirio.fluctplugin;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
