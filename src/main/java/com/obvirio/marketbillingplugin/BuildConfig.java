package com.obvirio.marketbillingplugin;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
