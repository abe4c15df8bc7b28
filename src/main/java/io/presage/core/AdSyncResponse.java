package io.presage.core;

import android.content.Context;

import io.presage.sdk.CampaignAssets;
import io.presage.util.AdCache;
import io.presage.util.Logger;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An ad_sync answer: "ad" lists the ads, "campaigns" maps each campaign id to the URLs of its
 * files and "cache" lists the ids of the campaigns to keep on the device.
 */
public class AdSyncResponse {

    public interface PrecacheListener {
        void onSuccess();

        void onFailure();
    }

    private final JSONObject campaigns;
    private final JSONArray cache;

    public AdSyncResponse(String body) throws JSONException {
        JSONObject json = new JSONObject(body);
        // A missing "campaigns" or "cache" reads as empty, so such an answer caches nothing.
        campaigns = json.has("campaigns") ? json.getJSONObject("campaigns") : new JSONObject();
        cache = json.has("cache") ? json.getJSONArray("cache") : new JSONArray();
    }

    /**
     * Empty for a campaign that the answer doesn't name.
     */
    public CampaignAssets getCampaignFiles(String campaignId) throws JSONException {
        CampaignAssets files = new CampaignAssets(campaignId);
        JSONArray urls = campaigns.optJSONArray(campaignId);
        for (int i = 0; urls != null && i < urls.length(); i++) {
            String url = urls.getString(i);
            // The file name is what follows the last '/': ".../files/c1/index.html" gives
            // "index.html", and a url ending in '/' gives an empty name.
            files.add(new CampaignAssets.Asset(url, null, url.substring(url.lastIndexOf('/') + 1)));
        }
        return files;
    }

    /**
     * One entry for each id in "cache", in order; an id listed twice gives two entries.
     */
    public List<CampaignAssets> getCacheEntries() throws JSONException {
        List<CampaignAssets> entries = new ArrayList<CampaignAssets>();
        for (int i = 0; i < cache.length(); i++) {
            entries.add(getCampaignFiles(cache.getString(i)));
        }
        return entries;
    }

    /**
     * Downloads the missing files of the campaigns to cache on a thread of its own, then tells the
     * listener once.
     */
    public void precache(final Context context, final PrecacheListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdCache adCache = new AdCache(context);
                    for (CampaignAssets entry : getCacheEntries()) {
                        // The folder must exist before createTempFile can put the part file in it;
                        // mkdirs simply returns false when it already does.
                        File folder = adCache.getFolder(entry.getCampaignId());
                        folder.mkdirs();
                        // With missingOnly true, files already on disk are not fetched again, so a
                        // repeated precache only fills gaps.
                        for (CampaignAssets.Asset file : adCache.getReplacements(entry, entry.getCampaignId(), folder.getPath(), true)) {
                            // Each download goes to a file of its own first, so that a precache running
                            // beside this one never sees a half-written file.
                            File part = File.createTempFile(file.getFileName(), ".part", folder);
                            try (InputStream in = new URL(file.getUrl()).openStream()) {
                                Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
                            }
                            // Replaces any file of that name, so the last finished download wins.
                            Files.move(part.toPath(), new File(folder, file.getFileName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                } catch (Exception e) {
                    Logger.error("AdSyncResponse", "precache", e);
                    listener.onFailure();
                    return;
                }
                // Runs on the download thread, not on the main thread.
                listener.onSuccess();
            }
        }).start();
    }
}
