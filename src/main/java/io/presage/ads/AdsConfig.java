/*
 * Reads javascript_enabled once, when load is called. Boolean.parseBoolean turns on JavaScript
 * only for "true" in any case; a missing or other value gives false.
 */
package io.presage.ads;

import android.content.Context;

import io.presage.sdk.Configuration;

/**
 * The settings that AdPresenter reads, from the library's settings file.
 */
public class AdsConfig {

    private final boolean javaScriptEnabled;

    private AdsConfig(boolean javaScriptEnabled) {
        this.javaScriptEnabled = javaScriptEnabled;
    }

    public static AdsConfig load(Context context) {
        return new AdsConfig(Boolean.parseBoolean(Configuration.load().getProperty("javascript_enabled")));
    }

    public boolean isJavaScriptEnabled() {
        return javaScriptEnabled;
    }
}
