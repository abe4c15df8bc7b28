/*
 * Takes a JSON answer, picks the url of the first entry in the array under its key, and either
 * reports that nothing is there or posts the page for AdViewHelper. For show, onAvailable and
 * onNotAvailable run on the calling thread, and onDisplayed and onClosed run on the main thread.
 * showEula follows the same path for an IEulaHandler, with no availability call. The JavaScript
 * flag is read from AdsConfig when the page is displayed.
 */
package io.presage.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.presage.IEulaHandler;
import io.presage.ads.AdsConfig;
import io.presage.callback.AdEventListener;
import io.presage.helper.AdViewHelper;
import io.presage.sdk.Requester;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the first ad listed under key through the AdViewHelper. It is called off the main thread;
 * the view is shown on the main looper.
 */
public class AdPresenter {

    private final AdViewHelper adViewHelper;
    private final String key;
    private final AdEventListener listener;
    private final AdsConfig adsConfig;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public AdPresenter(Context context, Requester requester, AdViewHelper adViewHelper, String key, AdEventListener listener, AdsConfig adsConfig) {
        this.adViewHelper = adViewHelper;
        this.key = key;
        this.listener = listener;
        this.adsConfig = adsConfig;
    }

    public void show(JSONObject adSync) throws JSONException {
        String url = getFirstUrl(adSync);
        if (url == null) {
            // Reported on the caller's thread; nothing is posted.
            listener.onNotAvailable();
            return;
        }
        listener.onAvailable();
        display(url, new Runnable() {
            @Override
            public void run() {
                listener.onDisplayed();
            }
        }, new Runnable() {
            @Override
            public void run() {
                listener.onClosed();
            }
        });
    }

    public void showEula(JSONObject eula, final IEulaHandler eulaHandler) throws JSONException {
        String url = getFirstUrl(eula);
        if (url == null) {
            eulaHandler.onEulaNotFound();
            return;
        }
        display(url, new Runnable() {
            @Override
            public void run() {
                eulaHandler.onEulaFound();
            }
        }, new Runnable() {
            @Override
            public void run() {
                eulaHandler.onEulaClosed();
            }
        });
    }

    /**
     * The url of the first entry under key, or null when there is none.
     */
    private String getFirstUrl(JSONObject json) throws JSONException {
        JSONArray ads = json.optJSONArray(key);
        if (ads == null || ads.length() == 0) {
            return null;
        }
        // The null fallback makes an entry with no url count as no ad. getJSONObject throws
        // JSONException if the first element is not an object.
        return ads.getJSONObject(0).optString("url", null);
    }

    private void display(final String url, final Runnable onShown, final Runnable onClosed) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                adViewHelper.show(url, adsConfig.isJavaScriptEnabled(), onClosed);
                // Runs in the same main-thread task after the view is added, so onDisplayed or
                // onEulaFound comes only once the page is up.
                onShown.run();
            }
        });
    }
}
