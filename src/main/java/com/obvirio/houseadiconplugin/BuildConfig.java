package com.obvirio.houseadiconplugin;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("true");
}
