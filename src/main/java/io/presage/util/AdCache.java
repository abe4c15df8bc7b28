package io.presage.util;

import android.content.Context;
import android.content.SharedPreferences;

import io.presage.sdk.CampaignAssets;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Campaign files on the device, one folder a campaign, and an index of the file names that each
 * campaign needs. A campaign is cached once all its indexed files are on disk.
 */
public class AdCache {

    private final File root;
    private final SharedPreferences index;

    public AdCache(Context context) {
        // Both live in the app's private storage; the index maps each campaign id to its set of
        // file names.
        root = new File(context.getFilesDir(), "ad_cache");
        index = context.getSharedPreferences("ad_cache_index", Context.MODE_PRIVATE);
    }

    public File getFolder(String campaignId) {
        return new File(root, campaignId);
    }

    /**
     * The campaign's folder, or null while any of its indexed files is missing.
     */
    public String getCampaignFolder(String campaignId) {
        // A campaign that is not indexed counts as not cached even with files on disk; one indexed
        // with an empty set counts as cached even without a folder.
        Set<String> fileNames = index.getStringSet(campaignId, null);
        if (fileNames == null) {
            return null;
        }
        for (String fileName : fileNames) {
            if (!new File(getFolder(campaignId), fileName).isFile()) {
                return null;
            }
        }
        return getFolder(campaignId).getPath();
    }

    /**
     * Each file's remote URL with the folder and name it has on the device; with missingOnly, only
     * the files not on disk yet.
     */
    public List<CampaignAssets.Asset> getReplacements(CampaignAssets files, String campaignId, String folder, boolean missingOnly) {
        List<CampaignAssets.Asset> replacements = new ArrayList<CampaignAssets.Asset>();
        for (CampaignAssets.Asset file : files) {
            // With missingOnly false, every file is returned whether on disk or not.
            if (!missingOnly || !new File(folder, file.getFileName()).isFile()) {
                replacements.add(new CampaignAssets.Asset(file.getUrl(), folder, file.getFileName()));
            }
        }
        return replacements;
    }

    /**
     * Indexes the files of each campaign to cache; campaigns already indexed stay.
     */
    public void update(List<CampaignAssets> cacheEntries) {
        SharedPreferences.Editor editor = index.edit();
        for (CampaignAssets entry : cacheEntries) {
            Set<String> fileNames = new HashSet<String>();
            for (CampaignAssets.Asset file : entry) {
                fileNames.add(file.getFileName());
            }
            // Replaces that campaign's set; campaigns not in the list keep their entry.
            editor.putStringSet(entry.getCampaignId(), fileNames);
        }
        // commit writes before returning, so a following lookup already sees the new entries.
        editor.commit();
    }

    public ArrayList<String> getCachedCampaignIds() {
        ArrayList<String> ids = new ArrayList<String>();
        // Every key in the index is taken as a campaign id.
        for (String campaignId : index.getAll().keySet()) {
            if (getCampaignFolder(campaignId) != null) {
                ids.add(campaignId);
            }
        }
        return ids;
    }

    public ArrayList<String> getFilePaths(CampaignAssets files) {
        ArrayList<String> paths = new ArrayList<String>();
        for (CampaignAssets.Asset file : files) {
            // Paths come from the list's campaign id and each file name; the assets' folder field
            // is ignored.
            paths.add(new File(getFolder(files.getCampaignId()), file.getFileName()).getPath());
        }
        return paths;
    }

    /**
     * Both the index check and the given paths must pass; with no paths, only the index decides.
     */
    public boolean isCampaignCached(String campaignId, List<String> filePaths) {
        if (getCampaignFolder(campaignId) == null) {
            return false;
        }
        for (String path : filePaths) {
            if (!new File(path).isFile()) {
                return false;
            }
        }
        return true;
    }
}
