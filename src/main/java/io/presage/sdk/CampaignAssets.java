package io.presage.sdk;

import java.util.ArrayList;

/**
 * The files of one campaign.
 */
public class CampaignAssets extends ArrayList<CampaignAssets.Asset> {

    /**
     * Being the list itself, a CampaignAssets is iterated directly; files keep the order they were
     * added in, duplicates included.
     */
    private final String campaignId;

    public CampaignAssets(String campaignId) {
        this.campaignId = campaignId;
    }

    public String getCampaignId() {
        return campaignId;
    }

    /**
     * A file at url, kept as fileName in folder on the device; folder is null until one is given.
     */
    public static class Asset {

        private final String url;
        private final String folder;
        private final String fileName;

        /**
         * AdSyncResponse passes a null folder; AdCache.getReplacements fills it in.
         */
        public Asset(String url, String folder, String fileName) {
            this.url = url;
            this.folder = folder;
            this.fileName = fileName;
        }

        public String getUrl() {
            return url;
        }

        public String getFolder() {
            return folder;
        }

        public String getFileName() {
            return fileName;
        }
    }
}
