package jp.co.obsavel.unityinappbillingplugin;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
