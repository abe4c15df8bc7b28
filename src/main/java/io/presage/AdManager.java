/*
 * Talks to an ad server to decide which campaigns to serve, prefetches their assets, answers
 * whether an ad can be shown now, and displays ads and a EULA through an AdPresenter. Each public
 * entry point first checks Configuration's enabled flag, then does its network work on a
 * short-lived background thread. The shared path is syncAds: it keeps the last server reply in
 * lastAdSync for a configured number of seconds and rewrites asset URLs of campaigns already in
 * AdCache to local file paths. Results reach the app through handler callbacks posted to
 * mainHandler, though some early refusals call the handler directly on the caller's thread. Load
 * and show requests are rate-limited by per-window timestamp queues.
 */
package io.presage;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import http.Credentials;

import io.presage.ads.AdsConfig;
import io.presage.callback.AdEventListener;
import io.presage.core.AdPresenter;
import io.presage.core.AdSyncResponse;
import io.presage.helper.AdViewHelper;
import io.presage.helper.NetworkHelper;
import io.presage.sdk.CampaignAssets;
import io.presage.sdk.Configuration;
import io.presage.sdk.ResponseCallback;
import io.presage.util.AdCache;
import io.presage.util.EventTracker;
import io.presage.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IEulaHandler and AdEventListener so that AdPresenter can report back to it: the
 * constructor passes this to AdPresenter, and loadEula passes AdManager.this to showEula.
 */
public class AdManager implements IEulaHandler, AdEventListener {

    public static final String TAG = AdManager.class.getSimpleName();
    private Context context;
    private Handler mainHandler;
    private AdPresenter adPresenter;
    /**
     * Last prepared server reply. CanShowTask and showAd read this field right after syncAds
     * instead of using its return value.
     */
    private JSONObject lastAdSync;
    /**
     * Set when a fresh request starts, before the POST, so the cache age counts from the start of
     * the request.
     */
    private long lastAdSyncTime;
    private IADHandler adHandler;
    private IEulaHandler eulaHandler;
    /**
     * Sent once as campaign_to_load in the next fresh sync request, then cleared.
     */
    private String campaignToLoad;
    /**
     * Zero means not set: syncAds replaces zero with the configured default, and loadAds caps the
     * value at the configured maximum.
     */
    private int adsToPrecache;
    /**
     * Oldest first; the head's age decides whether the current quota window is still open.
     */
    private LinkedList<Long> loadTimestamps;
    private LinkedList<Long> showTimestamps;
    private AdCache adCache;
    private EventTracker eventTracker = new EventTracker();
    /**
     * Parsed form of the latest fresh server body. It supplies campaign file lists and does the
     * precaching, even when the JSON being handled is a reused cached copy.
     */
    private AdSyncResponse adSyncResponse;

    public AdManager(Context context, AdViewHelper adView) {
        this.context = context;
        // Handler() binds to the Looper of the constructing thread, so every posted callback runs
        // on that thread; constructing on a thread without a Looper throws.
        mainHandler = new Handler();
        // AdsConfig is loaded once here, and the presenter keeps this manager as its event
        // listener.
        adPresenter = new AdPresenter(context, Configuration.getInstance().getRequester(), adView, "ad", this, AdsConfig.load(context));
        adCache = new AdCache(context);
        loadTimestamps = new LinkedList<Long>();
        showTimestamps = new LinkedList<Long>();
        adsToPrecache = 0;
        campaignToLoad = null;
    }

    /**
     * The lowercase string each value returns is sent to the server as ad_sync_type.
     */
    private enum AdRequestType {
        LOAD("load"), CAN_SHOW("can_show"), SHOW("show");
        private final String command;

        AdRequestType(String command) {
            this.command = command;
        }

        public String toString() {
            return command;
        }
    }

    /**
     * Reuses the last ad sync while it is still fresh, otherwise requests a new one from the server.
     */
    private synchronized JSONObject syncAds(AdRequestType type) throws Exception {
        JSONObject result;
        // Casting to long before multiplying keeps large durations from overflowing int. Example:
        // a duration of 60 gives 60000 ms, so a sync from 30 s ago is reused and one from 70 s ago
        // triggers a new request.
        if (lastAdSync != null && System.currentTimeMillis() - lastAdSyncTime < ((long) Configuration.getInstance().getAdSyncCacheDuration() * 1000)) {
            Logger.debug(TAG, "lastAdSyncCall was "
                    + ((System.currentTimeMillis() - lastAdSyncTime) / 1000) + "s ago");
            // The cached JSON is prepared again so that campaigns cached since the last sync now
            // get local paths; toString output escapes slashes, which the unescape inside
            // prepareAdSyncResponse handles.
            lastAdSync = prepareAdSyncResponse(lastAdSync.toString());
            result = lastAdSync;
        } else {
            lastAdSyncTime = System.currentTimeMillis();

            if (adsToPrecache == 0) {
                adsToPrecache = Configuration.getInstance().getDefaultAdsToPrecache();
            }

            // The session payload gets its content key set to this request's parameters before
            // being sent.
            JSONObject data = Configuration.getInstance().getRequester().getSession().getPayload();
            JSONObject jsonContent = new JSONObject();
            jsonContent.put("ad_sync_type", type.toString());
            jsonContent.put("cached", getCachedCampaignIds());
            jsonContent.put("ads_to_precache", adsToPrecache);
            if (campaignToLoad != null) {
                jsonContent.put("campaign_to_load", campaignToLoad);
            }
            data.put("content", jsonContent);
            // Cleared before the POST, so a request that then fails still consumes it.
            campaignToLoad = null;
            String url = Configuration.getInstance().getRequester().getEndpoint("ad_sync");
            Credentials account = Configuration.getInstance().getRequester().getSession().getCredentials();
            Configuration.getInstance().getRequester().setTimeout(Configuration.getInstance().getTimeout());
            // Blocking network call; because syncAds is synchronized, concurrent callers wait for
            // it to finish. An exception here leaves lastAdSync unchanged and propagates to the
            // caller.
            String body = Configuration.getInstance().getRequester().post(url, account, 1, data.toString()).getBody().asString();
            // Replaced before preparation so that prepareAdSyncResponse looks up files in the new
            // campaign lists.
            adSyncResponse = new AdSyncResponse(body);
            lastAdSync = prepareAdSyncResponse(body);
            // Counted only for fresh requests, not for cache reuse.
            eventTracker.onAdSync();
            result = lastAdSync;
        }
        return result;
    }

    /**
     * Points the resources of already cached campaigns to their local files.
     */
    private JSONObject prepareAdSyncResponse(String adSync) throws JSONException {
        // Works on a new parse of the text; rewritten ad entries are copied into this object,
        // which is returned.
        JSONObject preparedAd = new JSONObject(adSync);

        if (adCache == null) {
            adCache = new AdCache(context);
        }

        if (adSyncResponse == null) {
            adSyncResponse = new AdSyncResponse(adSync);
        }

        // A missing or empty ad array is only logged, and the unchanged parse is returned.
        if (preparedAd.has("ad") && preparedAd.getJSONArray("ad").length() != 0) {
            JSONArray adsToPrepare = preparedAd.getJSONArray("ad");
            String cacheFolder;
            JSONObject replacedAd;
            for (int j = 0; j < adsToPrepare.length(); j++) {
                // One ad without a usable campaign_id aborts the whole preparation with a
                // JSONException, which syncAds passes on to its caller.
                if(!adsToPrepare.getJSONObject(j).has("campaign_id")) {
                    throw new JSONException("campaign_id key in ad object doesn't exist");
                }
                String campaignId = adsToPrepare.getJSONObject(j).getString("campaign_id");
                if(campaignId.isEmpty()) {
                    throw new JSONException("campaign_id key is null");
                }

                // A null or empty folder means the campaign is not cached yet, so its entry keeps
                // its remote URLs.
                cacheFolder = adCache.getCampaignFolder(campaignId);
                if (cacheFolder != null && !cacheFolder.isEmpty()) {
                    // JSON may escape "/" as "\/" (org.json's toString does), which would hide the
                    // URLs from the plain text replace below.
                    adSync = adSync.replace("\\/", "/");
                    // adSync accumulates replacements across iterations and is reparsed each time,
                    // but only element j is copied back. So a URL shared with an uncached campaign
                    // stays remote in that campaign's own entry.
                    for (CampaignAssets.Asset replaceRule : adCache.getReplacements(adSyncResponse.getCampaignFiles(campaignId), campaignId, cacheFolder, false)) {
                        adSync = adSync.replace(replaceRule.getUrl(), "file://" + replaceRule.getFolder() + File.separator + replaceRule.getFileName());
                    }
                    replacedAd = new JSONObject(adSync);
                    preparedAd.getJSONArray("ad").put(j, replacedAd.getJSONArray("ad").getJSONObject(j));
                } else {
                    Logger.info("prepareAdSyncResponse", "The campaign " + campaignId + " isn't in the cache folder yet");
                }
            }
        } else {
            Logger.warn(TAG, "ad key doesn't exist or is empty");
        }
        return preparedAd;
    }


    /**
     * Runs task on a thread of its own that ends with it.
     */
    private static void runInBackground(Runnable task) {
        // Uses a new single-thread executor per call. shutdown lets the submitted task finish and
        // then the thread ends; the Future is discarded, so each task catches its own exceptions.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(task);
        executor.shutdown();
    }

    public EventTracker getEventTracker() {
        return eventTracker;
    }

    /**
     * Posts the code to the app on mainHandler's thread, and does nothing without a handler. This
     * class passes 0 after exceptions; quota refusals send 3 directly instead of going through
     * here.
     */
    private void notifyAdError(final int error) {
        if (adHandler != null) {
            mainHandler.post(new Runnable() {
                public void run() {
                    adHandler.onAdError(error);
                }
            });
        }
    }

    /**
     * Shows only when the ad array is non-empty. Any presenter exception is logged and reported as
     * error 0.
     */
    private void showAdFromAdSync(JSONObject adSync) {
        try {
            if (adSync.has("ad") && adSync.getJSONArray("ad").length() != 0) {
                adPresenter.show(adSync);
            } else {
                notifyAdNotAvailable();
            }
        } catch (Exception e) {
            Logger.error("ExampleAdvertising", "showAdFromAdSync", e);
            notifyAdError(0);
        }
    }

    /**
     * notifyResult is true only on the load path, where the app expects a loaded or not-available
     * answer. The can-show and show paths precache silently.
     */
    private void precacheAdsFromAdSync(JSONObject adSync, final boolean notifyResult) {
        try {
            // A missing or empty cache list reports no ad on the load path only.
            if (adSync != null && adSync.has("cache") && adSync.getJSONArray("cache").length() != 0) {
                adSyncResponse.precache(context, new AdSyncResponse.PrecacheListener() {
                    @Override
                    public void onSuccess() {
                        if (notifyResult) {
                            notifyAdLoaded();
                        }
                    }

                    @Override
                    public void onFailure() {
                        if (notifyResult) {
                            notifyAdNotAvailable();
                        }
                    }
                });
            } else if (notifyResult) {
                notifyAdNotAvailable();
            }
            // Runs after the precache call in both branches and records the latest fresh
            // response's cache entries.
            adCache.update(adSyncResponse.getCacheEntries());
        } catch (Exception e) {
            Logger.error("ExampleAdvertising", "precacheAdsFromAdSync", e);
            // Unlike the branches above, an exception here reports not-available even when
            // notifyResult is false.
            notifyAdNotAvailable();
        }
    }

    /**
     * Records a load attempt and returns true when the load quota of the current window is used up.
     */
    private boolean recordLoadAttempt() {
        // Example with a quota of 3 and a window of 60 s: attempts at 0, 10 and 20 s are recorded,
        // and one at 30 s is refused and not recorded. One at 65 s finds the head 65 s old, drops
        // only that head, and leaves 10, 20, 65.
        long now = System.currentTimeMillis();
        long loadQuotaWindow = Configuration.getInstance().getLoadQuotaWindow();
        int loadQuota = Configuration.getInstance().getLoadQuota();

        boolean over = false;
        if (loadTimestamps.size() == 0) {
            loadTimestamps.addLast(now);
            over = false;
        } else if (now - loadTimestamps.getFirst() < loadQuotaWindow * 1000) {
            if (loadTimestamps.size() >= loadQuota) {
                over = true;
            } else {
                loadTimestamps.addLast(now);
                over = false;
            }
        } else {
            loadTimestamps.pollFirst();
            loadTimestamps.addLast(now);
            over = false;
        }
        return over;
    }

    /**
     * Applies the same test as recordShowAttempt but changes nothing, so asking whether an ad can
     * be shown never uses up show quota.
     */
    private boolean isShowThrottled() {
        long now = System.currentTimeMillis();
        long showQuotaWindow = Configuration.getInstance().getShowQuotaWindow();
        int showQuota = Configuration.getInstance().getShowQuota();
        if (showTimestamps.size() == 0) {
            return false;
        } else if (now - showTimestamps.getFirst() < showQuotaWindow * 1000) {
            return showTimestamps.size() >= showQuota;
        } else {
            return false;
        }
    }

    /**
     * Records a show attempt and returns true when the show quota of the current window is used up.
     */
    private boolean recordShowAttempt() {
        // Same sliding rule as recordLoadAttempt, applied to the show timestamps; a refused
        // attempt is not recorded.
        long now = System.currentTimeMillis();
        long showQuotaWindow = Configuration.getInstance().getShowQuotaWindow();
        int showQuota = Configuration.getInstance().getShowQuota();

        boolean over = false;
        if (showTimestamps.size() == 0) {
            showTimestamps.addLast(now);
            over = false;
        } else if (now - showTimestamps.getFirst() < showQuotaWindow * 1000) {
            if (showTimestamps.size() >= showQuota) {
                over = true;
            } else {
                showTimestamps.addLast(now);
                over = false;
            }
        } else {
            showTimestamps.pollFirst();
            showTimestamps.addLast(now);
            over = false;
        }
        return over;
    }


    /**
     * Returns an empty array when nothing is cached, so the request always carries a cached key.
     */
    private JSONArray getCachedCampaignIds() {
        JSONArray campaigns = new JSONArray();
        ArrayList<String> ids = adCache.getCachedCampaignIds();
        if (ids.size() >= 1) {
            for (String id : ids) {
                campaigns.put(id);
            }
        }
        return campaigns;
    }

    /**
     * Like every notify method here, it is skipped when no handler is set and posts the call to
     * mainHandler's thread.
     */
    private void notifyAdNotAvailable() {
        if (adHandler != null) {
            mainHandler.post(new Runnable() {
                public void run() {
                    adHandler.onAdNotAvailable();
                }
            });
        }
    }

    private void notifyAdAvailable() {
        if (adHandler != null) {
            mainHandler.post(new Runnable() {
                public void run() {
                    adHandler.onAdAvailable();
                }
            });
        }
    }


    private void notifyAdLoaded() {
        if (adHandler != null) {
            mainHandler.post(new Runnable() {
                public void run() {
                    adHandler.onAdLoaded();
                }
            });
        }
    }


    private void notifyAdClosed() {
        if (adHandler != null) {
            mainHandler.post(new Runnable() {
                public void run() {
                    adHandler.onAdClosed();
                }
            });
        }
    }


    private void notifyAdDisplayed() {
        if (adHandler != null) {
            mainHandler.post(new Runnable() {
                public void run() {
                    adHandler.onAdDisplayed();
                }
            });
        }
    }


    /**
     * The EULA notifications follow the same pattern but target eulaHandler, which loadEula sets.
     */
    private void notifyEulaFound() {
        if (eulaHandler != null) {
            mainHandler.post(new Runnable() {
                public void run() {
                    eulaHandler.onEulaFound();
                }
            });
        }

    }

    private void notifyEulaNotFound() {
        if (eulaHandler != null) {
            mainHandler.post(new Runnable() {
                public void run() {
                    eulaHandler.onEulaNotFound();
                }
            });
        }

    }

    private void notifyEulaClosed() {
        if (eulaHandler != null) {
            mainHandler.post(new Runnable() {
                public void run() {
                    eulaHandler.onEulaClosed();
                }
            });
        }

    }


    /**
     * Runs the can-show check off the caller's thread; canShow waits for its result with a
     * timeout.
     */
    private class CanShowTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Without a network connection it answers false before syncing, precaching or
                // checking quota.
                if(!NetworkHelper.isConnected(context)) {
                    return false;
                }

                // The return value is not used; the checks below read lastAdSync, which this call
                // has just set.
                syncAds(AdRequestType.CAN_SHOW);
                // Precaching starts on its own thread and is not awaited. An answer of false now
                // can therefore become true on a later call, once the files are stored.
                runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            precacheAdsFromAdSync(lastAdSync, false);
                        } catch (Exception e) {
                            Logger.error("ExampleAdvertising", "CanShowTask", e);
                        }
                    }
                });

                // Only checks the show quota; it does not record an attempt.
                if (isShowThrottled()) {
                    return false;
                } else if (lastAdSync == null) {
                    return false;
                } else if (!lastAdSync.has("ad")) {
                    return false;
                } else if(lastAdSync.getJSONArray("ad").length() < 1) {
                    return false;
                }else {
                    // Every ad must have a non-null id and campaign_id, and all of its campaign
                    // files must be cached. A single failing ad makes the whole answer false.
                    for(int i = 0; i < lastAdSync.getJSONArray("ad").length(); i++) {
                        JSONObject config = lastAdSync.getJSONArray("ad").getJSONObject(i);
                        if (!config.has("id")) {
                            return false;
                        } else if (config.isNull("id")) {
                            return false;
                        } else if (!config.has("campaign_id")) {
                            return false;
                        } else if (config.isNull("campaign_id")) {
                            return false;
                        }
                        if (!adCache.isCampaignCached(config.getString("campaign_id"), adCache.getFilePaths(adSyncResponse.getCampaignFiles(config.getString("campaign_id"))))) {
                            return false;
                        }
                    }
                    return true;
                }
            } catch (Exception e) {
                Logger.error("ExampleAdvertising", "CanShowTask", e);
                return false;
            }
        }
    }

    /**
     * A count below 1 is only logged: the handler is neither stored nor called. Otherwise the
     * count is capped, for example a request for 8 with a maximum of 5 becomes 5.
     */
    public void loadAds(int adsToPrecache, IADHandler handler) {
        if(adsToPrecache < 1) {
            Logger.warn(TAG, "load was called with adsToPrecache=" + adsToPrecache + ". Must be > 0");
        } else {
            this.adsToPrecache = adsToPrecache > Configuration.getInstance().getMaxAdsToPrecache() ? Configuration.getInstance().getMaxAdsToPrecache() : adsToPrecache;
            // Stored so that later notifications from precaching and the presenter reach this
            // handler.
            this.adHandler = handler;
            if (!Configuration.getInstance().isEnabled()) {
                if (handler != null) {
                    handler.onAdNotAvailable();
                }
            } else {
                // A refusal calls the handler directly on the caller's thread with code 3, without
                // posting.
                if (recordLoadAttempt()) {
                    if (handler != null) {
                        handler.onAdError(3);
                    }
                } else {
                    runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            JSONObject adSync;
                            try {
                                adSync = syncAds(AdRequestType.LOAD);
                                // On this path, precaching reports loaded or not available to the
                                // handler.
                                precacheAdsFromAdSync(adSync, true);
                                eventTracker.track(new EventTracker.Event(EventTracker.EventType.LOAD));
                            } catch (Exception e) {
                                Logger.error("ExampleAdvertising", "load", e);
                                if (handler != null) {
                                    // Called directly from the background thread rather than
                                    // posted to mainHandler.
                                    handler.onAdError(0);
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Uses the ad_to_serve endpoint, bypassing the sync cache, the show quota and precaching.
     */
    public void serveInterstitial(final IADHandler handler) {
        adHandler = handler;
        if (!Configuration.getInstance().isEnabled()) {
            notifyAdNotAvailable();
        } else {
            runInBackground(new Runnable() {
                @Override
                public void run() {
                    final JSONObject data = Configuration.getInstance().getRequester().getSession().getPayload();

                    JSONObject jsonContent = new JSONObject();
                    try {
                        jsonContent.put("type", "interstitial");
                        data.put("content", jsonContent);
                    } catch (JSONException e) {
                        notifyAdNotAvailable();
                        Logger.error("ExampleAdvertising", "adToServe", e);
                        return;
                    }
                    String url = Configuration.getInstance().getRequester().getEndpoint("ad_to_serve");
                    Credentials account = Configuration.getInstance().getRequester().getSession().getCredentials();
                    Configuration.getInstance().getRequester().setTimeout(Configuration.getInstance().getTimeout());
                    // The reply arrives through the callback, so this background thread ends
                    // without waiting for it.
                    Configuration.getInstance().getRequester().postAsync(url, account, 1, data.toString(), new ResponseCallback() {
                        @Override
                        public void onFailure(int statusCode, String response) {
                            notifyAdNotAvailable();
                        }

                        @Override
                        public void onResponseReceived(String responseBody) {
                            try {
                                JSONObject json = new JSONObject(responseBody);
                                // Only the first key from keys() is checked. An empty object makes
                                // next() throw, which the catch below reports as not available.
                                String firstKey = json.keys().next();
                                if (firstKey.equals("ad")) {
                                    adPresenter.show(json);
                                } else {
                                    notifyAdNotAvailable();
                                }
                            } catch (Exception e) {
                                Logger.error("ExampleAdvertising", "adToServe onResponseReceived", e);
                                notifyAdNotAvailable();
                            }
                        }
                    }, null);
                }
            });
        }
    }


    /**
     * Requests the EULA from the launch endpoint with content type eula. A reply whose first key
     * is ad is handed to the presenter, and the presenter's EULA events return through the
     * IEulaHandler methods of this class.
     */
    public void loadEula(IEulaHandler eulaHandler) {
        this.eulaHandler = eulaHandler;
        if (!Configuration.getInstance().isEnabled()) {
            notifyEulaNotFound();
        } else {
            runInBackground(new Runnable() {
                @Override
                public void run() {
                    final JSONObject data = Configuration.getInstance().getRequester().getSession().getPayload();
                    JSONObject content = new JSONObject();
                    try {
                        content.put("type", "eula");
                        data.put("content", content);
                    } catch (JSONException e) {
                        notifyAdNotAvailable();
                        e.printStackTrace();
                        return;
                    }

                    String url = Configuration.getInstance().getRequester().getEndpoint("launch");
                    Credentials account = Configuration.getInstance().getRequester().getSession().getCredentials();
                    Configuration.getInstance().getRequester().setTimeout(Configuration.getInstance().getTimeout());
                    Configuration.getInstance().getRequester().postAsync(url, account, 1, data.toString(), new ResponseCallback() {
                        @Override
                        public void onFailure(int statusCode, String response) {
                            notifyEulaNotFound();
                        }


                        @Override
                        public void onResponseReceived(String responseBody) {
                            try {
                                JSONObject json = new JSONObject(responseBody);
                                // Same first-key test as serveInterstitial; an empty reply throws
                                // and is reported as not found.
                                String firstKey = json.keys().next();
                                if (firstKey.equals("ad")) {
                                    adPresenter.showEula(json, AdManager.this);
                                } else {
                                    notifyEulaNotFound();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                notifyEulaNotFound();
                            }
                        }
                    }, null);
                }
            });
        }
    }

    /**
     * Sends the session payload with empty content to the launch endpoint and ignores the reply
     * and any failure; when disabled it sends nothing.
     */
    public void reportLaunch() {
        if (Configuration.getInstance().isEnabled()) {
            runInBackground(new Runnable() {
                @Override
                public void run() {
                    final JSONObject data = Configuration.getInstance().getRequester().getSession().getPayload();
                    JSONObject content = new JSONObject();
                    try {
                        data.put("content", content);
                    } catch (JSONException e) {
                        notifyAdNotAvailable();
                        e.printStackTrace();
                        return;
                    }

                    String url = Configuration.getInstance().getRequester().getEndpoint("launch");
                    Credentials account = Configuration.getInstance().getRequester().getSession().getCredentials();
                    Configuration.getInstance().getRequester().setTimeout(Configuration.getInstance().getTimeout());
                    Configuration.getInstance().getRequester().postAsync(url, account, 1, data.toString(), new ResponseCallback() {
                        @Override
                        public void onFailure(int statusCode, String response) {
                        }


                        @Override
                        public void onResponseReceived(String responseBody) {
                        }
                    }, null);
                }
            });
        }
    }

    /**
     * Still goes through loadAds, so the maximum cap and the load quota both apply.
     */
    public void loadAdsDefault(IADHandler handler) {
        loadAds(Configuration.getInstance().getDefaultAdsToPrecache(), handler);
    }

    /**
     * The handler is stored before any check, so later events go to it even if this call is
     * refused.
     */
    public void showAd(final IADHandler handler) {
        adHandler = handler;
        if (!Configuration.getInstance().isEnabled()) {
            if (handler != null) {
                handler.onAdNotAvailable();
            }
        } else {
            // A show slot is used up before any network work, even if the sync later fails or no
            // ad comes back.
            if (recordShowAttempt()) {
                if (handler != null) {
                    handler.onAdError(3);
                }
            } else {
                runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            syncAds(AdRequestType.SHOW);
                            // Precaching runs before showing, which reads lastAdSync with whatever
                            // rewrites syncAds made; a missing or empty ad array then reports not
                            // available.
                            precacheAdsFromAdSync(lastAdSync, false);
                            showAdFromAdSync(lastAdSync);
                            eventTracker.track(new EventTracker.Event(EventTracker.EventType.SHOW));
                        } catch (Exception e) {
                            Logger.error("ExampleAdvertising", "show", e);
                            if (handler != null) {
                                handler.onAdError(0);
                            }
                        }
                    }
                });
            }
        }
    }


    /**
     * Blocks the calling thread for up to the configured timeout in seconds. Every outcome,
     * including interruption, failure and timeout, is tracked as an event and returns false except
     * for a true result from the task.
     */
    public boolean canShow() {
        boolean canShow;
        if (!Configuration.getInstance().isEnabled()) {
            canShow = false;
        } else {
            try {
                // On timeout, get throws but the AsyncTask keeps running, so its sync and
                // precaching can still finish later.
                canShow = new CanShowTask().execute().get(Configuration.getInstance().getTimeout(), TimeUnit.SECONDS);
                eventTracker.track(new EventTracker.Event(canShow));
            } catch (InterruptedException e) {
                Logger.error("ExampleAdvertising", "canShow", e);
                eventTracker.track(new EventTracker.Event(false));
                canShow = false;
            } catch (ExecutionException e) {
                Logger.error("ExampleAdvertising", "canShow", e);
                eventTracker.track(new EventTracker.Event(false));
                canShow = false;
            } catch (TimeoutException e) {
                Logger.error("ExampleAdvertising", "canShow", e);
                eventTracker.track(new EventTracker.Event(false));
                canShow = false;
            }
        }
        return canShow;
    }


    /**
     * Callbacks from AdPresenter are forwarded to the app's adHandler on mainHandler's thread.
     */
    @Override
    public void onAvailable() {
        notifyAdAvailable();
    }

    @Override
    public void onNotAvailable() {
        notifyAdNotAvailable();
    }

    @Override
    public void onClosed() {
        notifyAdClosed();
    }

    @Override
    public void onDisplayed() {
        notifyAdDisplayed();
    }

    /**
     * Callbacks from the presenter's EULA display are forwarded to the app's eulaHandler on
     * mainHandler's thread.
     */
    @Override
    public void onEulaFound() {
        notifyEulaFound();
    }

    @Override
    public void onEulaNotFound() {
        notifyEulaNotFound();
    }

    @Override
    public void onEulaClosed() {
        notifyEulaClosed();
    }
}
