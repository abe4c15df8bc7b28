/*
 * Holds one process-wide instance, created lazily under the class lock, which reads
 * presage.properties once and builds the Requester and its Session from the account settings. load
 * can also be called on its own and reads the file again on each call. The getters parse their
 * setting on every call, so a change to the loaded properties shows at once. A missing or
 * non-numeric integer setting throws NumberFormatException.
 */
package io.presage.sdk;

import http.Credentials;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The library's settings, read from presage.properties beside this class. Durations are in
 * seconds.
 */
public class Configuration {

    private static Configuration instance;
    private final Properties settings;
    private final Requester requester;

    private Configuration() {
        settings = load();
        Session session = new Session(new Credentials(settings.getProperty("account"), settings.getProperty("account_key")));
        // server_url is the base that getEndpoint appends names to.
        requester = new Requester(settings.getProperty("server_url"), session);
    }

    public static synchronized Configuration getInstance() {
        if (instance == null) {
            instance = new Configuration();
        }
        return instance;
    }

    public static Properties load() {
        Properties properties = new Properties();
        // A relative name, resolved against this class's package.
        try (InputStream in = Configuration.class.getResourceAsStream("presage.properties")) {
            properties.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("presage.properties can't be read", e);
        }
        return properties;
    }

    private int getInt(String name) {
        return Integer.parseInt(settings.getProperty(name));
    }

    public boolean isEnabled() {
        return Boolean.parseBoolean(settings.getProperty("enabled"));
    }

    public Requester getRequester() {
        return requester;
    }

    public int getAdSyncCacheDuration() {
        return getInt("ad_sync_cache_duration");
    }

    public int getTimeout() {
        return getInt("timeout");
    }

    public int getDefaultAdsToPrecache() {
        return getInt("default_ads_to_precache");
    }

    public int getMaxAdsToPrecache() {
        return getInt("max_ads_to_precache");
    }

    public int getLoadQuota() {
        return getInt("load_quota");
    }

    public int getLoadQuotaWindow() {
        return getInt("load_quota_window");
    }

    public int getShowQuota() {
        return getInt("show_quota");
    }

    public int getShowQuotaWindow() {
        return getInt("show_quota_window");
    }
}
