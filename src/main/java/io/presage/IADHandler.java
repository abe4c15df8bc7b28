package io.presage;

/**
 * Implemented by the app and handed to AdManager; its callbacks run on the main thread unless
 * AdManager calls it directly.
 */
public interface IADHandler {

    void onAdAvailable();

    /**
     * Also the answer to loadAds and showAd while the library is disabled.
     */
    void onAdNotAvailable();

    void onAdLoaded();

    void onAdDisplayed();

    void onAdClosed();

    /**
     * 0 for an unexpected failure, 3 when the load or show quota is used up.
     */
    void onAdError(int error);
}
