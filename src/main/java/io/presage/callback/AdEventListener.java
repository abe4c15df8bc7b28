package io.presage.callback;

/**
 * Told by AdPresenter what became of an ad it was asked to show.
 */
public interface AdEventListener {

    /**
     * onAvailable always comes before onDisplayed; onNotAvailable comes instead of both.
     */
    void onAvailable();

    void onNotAvailable();

    void onDisplayed();

    void onClosed();
}
