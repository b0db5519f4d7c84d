package com.obvirio.captureplugin;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
