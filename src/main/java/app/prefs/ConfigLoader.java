package app.prefs;

import android.content.Context;
import android.location.Location;

import com.bradania.android.sdk.Public.EDebug;
import com.google.gson.Gson;

import app.speed.probe.AppConfigLoader;
import app.speedcheck.api.ApiClient;
import config.model.Config;
import retrofit2.Response;

/**
 * The SDK's remote config: downloaded from this app's config URL at most once per checkInterval
 * (seconds), cached in SdkPreferences, and the cached copy is used in between and when offline.
 * The system properties "sdk.configUrl" (config document) and "sdk.overrideUrl" (loggers) point
 * the SDK's hosts elsewhere, e.g. at a server on this machine.
 */
public final class ConfigLoader {
    static final String CONFIG_URL_PROPERTY = "sdk.configUrl";
    static final String OVERRIDE_URL_PROPERTY = "sdk.overrideUrl";
    /** After a "not found" answer the server is not asked again for this long. */
    static final long NOT_FOUND_RETRY_MS = 60 * 60 * 1000L;

    private ConfigLoader() {
    }

    /** Base URL that replaces the configured logger URLs, null when none is set. */
    public static String getOverrideUrl(Context context) {
        return System.getProperty(OVERRIDE_URL_PROPERTY);
    }

    /** The current config; the location is the fix the caller works with and may be null. */
    public static synchronized Config load(Context context, Location location) {
        SdkPreferences prefs = SdkPreferences.getInstance(context);
        Config cached = prefs.getGeofenceConfig();
        long now = System.currentTimeMillis();
        if (cached != null && now - prefs.getConfigLastRequestTime() < cached.getCheckInterval() * 1000L) {
            return cached;
        }
        if (now - prefs.getConfigNotFoundLastTimestamp() < NOT_FOUND_RETRY_MS) {
            return cached;
        }
        String url = System.getProperty(CONFIG_URL_PROPERTY, AppConfigLoader.loadConfig(context).getConfigUrl());
        try {
            EDebug.l("ConfigLoader::load(): " + url);
            Response<String> response = ApiClient.getInstance().probeApi.getText(url).execute();
            Config config = response.isSuccessful() && response.body() != null
                    ? new Gson().fromJson(response.body(), Config.class) : null;
            if (config == null) {
                EDebug.l("ConfigLoader::load(): no config, HTTP " + response.code());
                if (response.code() == 404) {
                    prefs.setConfigNotFoundLastTimestamp(now);
                }
                return cached;
            }
            prefs.setGeofenceConfig(config);
            prefs.setConfigLastRequestTime(now);
            if (config.getSettings() != null && config.getSettings().getLocationHelper() != null) {
                prefs.setLocationHelperMinValidAccuracy(config.getSettings().getLocationHelper().getMinValidAccuracy(context));
                prefs.setLocationHelperMaxValidTimeMs(config.getSettings().getLocationHelper().getMaxValidTimeMs(context));
            }
            return config;
        } catch (Exception e) {
            EDebug.l(e, "ConfigLoader::load(): offline, cached config used");
            return cached;
        }
    }
}
