/*
 * Stores the SDK's settings, counters, timestamps and cached objects in the app's default
 * SharedPreferences, through one process-wide instance that getInstance hands out. Each public
 * accessor maps to a fixed string key, or to a prefix plus a job name, and calls one of the
 * private typed put or get helpers. Each helper fetches the preferences object and writes with
 * apply. Plain values use the native preference types. Locations, configs and maps are stored as
 * strings, made either with String.valueOf or as Gson JSON, and are parsed back on read. Readers
 * return a fixed default when a key is absent, and the JSON readers return null when the stored
 * string is empty or fails to parse, after passing the error to logError.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradania.android.sdk.Public.EDebug;

import app.speed.probe.AppConfigLoader;
import app.location.GeofenceTestAction;
import app.location.GridStartPoint;
import config.model.Config;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

public class SdkPreferences {

    /**
     * Set by the first getInstance call and returned unchanged to every later caller.
     */
    private static volatile SdkPreferences instance;
    private Context appContext;

    private SdkPreferences(Context appContext) {
        // Keeping only the application context means the long-lived singleton never holds on to
        // the Activity or Service that happened to make the first call.
        this.appContext = appContext.getApplicationContext();
    }

    private void logError(Throwable e) {
        // Shared error sink for the try/catch blocks below; the fixed prefix marks these failures
        // in the log.
        EDebug.l(e, "@ PreferencesUtils -> " + e.getMessage());
    }

    // ------------------------------------------------ Boolean -------------------------------------------------------------------------------
    private void putBoolean(String key, boolean value) {
        // apply updates the in-memory copy at once and writes to disk in the background. A get
        // right after a put already sees the new value, but no write error is reported back to the
        // caller. The other put helpers below work the same way.
        getPreferences().edit().putBoolean(key, value).apply();
    }

    private boolean getBoolean(String key, boolean defaultValue) {
        SharedPreferences prefs = getPreferences();
        // Returns defaultValue when the key is absent. If the key holds a value of another type,
        // the preference API throws a ClassCastException, and these helpers do not catch it.
        return prefs.getBoolean(key, defaultValue);
    }

    // ------------------------------------------------ Float ---------------------------------------------------------------------------------
    private void putFloat(String key, float value) {
        getPreferences().edit().putFloat(key, value).apply();
    }

    private float getFloat(String key, float defaultValue) {
        SharedPreferences prefs = getPreferences();
        return prefs.getFloat(key, defaultValue);
    }

    // ------------------------------------------------ Int -----------------------------------------------------------------------------------
    private void putInt(String key, int value) {
        getPreferences().edit().putInt(key, value).apply();
    }

    private int getInt(String key, int defaultValue) {
        SharedPreferences prefs = getPreferences();
        return prefs.getInt(key, defaultValue);
    }

    // ----------------------------------------------- Long ----------------------------------------------------------------------------------
    private void putLong(String key, long value) {
        getPreferences().edit().putLong(key, value).apply();
    }

    private long getLong(String key, long defaultValue) {
        SharedPreferences prefs = getPreferences();
        return prefs.getLong(key, defaultValue);
    }

    // ------------------------------------------------ String --------------------------------------------------------------------------------
    private void putString(String key, String value) {
        getPreferences().edit().putString(key, value).apply();
    }

    private String getString(String key, String defaultValue) {
        SharedPreferences prefs = getPreferences();
        return prefs.getString(key, defaultValue);
    }

    // ---------------------------------------------------------------------------------------------------------------------------------------
    private SharedPreferences getPreferences() {
        // Looked up on every call instead of being cached in a field. All keys of this class share
        // the one default preferences file of the application.
        return PreferenceManager.getDefaultSharedPreferences(appContext);
    }

    /**
     * Synchronized so that concurrent first calls build only one instance. The context of the
     * first caller is the one kept; context arguments on later calls are ignored.
     */
    public static synchronized SdkPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new SdkPreferences(context);
        }
        return instance;
    }

    // ---------------------------------- Used MB for internal and external connection ----------------------------------------------------------
    private final String USED_MB_INTERNAL = "USED_MB_INTERNAL";
    private final String USED_MB_EXTERNAL = "USED_MB_EXTERNAL";

    /**
     * Compares the stored running total for the chosen connection with its limit, using a strict
     * less-than after the long limit is widened to float. For example, with maxInternalMb 100, a
     * stored 100.0 gives false and 100.5 gives true. A total that was never written counts as 0,
     * so the result is false for any limit of zero or more.
     */
    public Boolean isMbLimitExceeded(boolean isInternal, long maxInternalMb, long maxExternalMb) {
        boolean isLimitExceeded;
        if (isInternal) {
            isLimitExceeded = maxInternalMb < getFloat(USED_MB_INTERNAL, 0);
        } else {
            isLimitExceeded = maxExternalMb < getFloat(USED_MB_EXTERNAL, 0);
        }
        return isLimitExceeded;
    }

    /**
     * With resetValue the stored total is replaced by value; otherwise value is added to the
     * stored total, which is read with a default of 0. For example, a stored 12.5 plus value 3
     * stores 15.5, while the same call with resetValue stores 3. Only the counter chosen by
     * isInternal is touched.
     */
    public void addUsedMb(float value, boolean isInternal, boolean resetValue) {
        if (isInternal) {
            if (resetValue) {
                putFloat(USED_MB_INTERNAL, value);
            } else {
                putFloat(USED_MB_INTERNAL, getFloat(USED_MB_INTERNAL, 0) + value);
            }
        } else {
            if (resetValue) {
                putFloat(USED_MB_EXTERNAL, value);
            } else {
                putFloat(USED_MB_EXTERNAL, getFloat(USED_MB_EXTERNAL, 0) + value);
            }
        }
    }

    // ---------------------------------- Used MB Mobile Connection ----------------------------------------------------------------------------
    private final String SPROBE_USED_MB_MOBILE_CONNECTION_KEY = "SPROBE_USED_MB_MOBILE_CONNECTION_KEY";

    /**
     * Stores an absolute figure, not an increment, so the caller must compute the new total. The
     * getter returns 0 when nothing was stored.
     */
    public void setUsedMbMobileConnection(float value) {
        putFloat(SPROBE_USED_MB_MOBILE_CONNECTION_KEY, value);
    }

    public float getUsedMbMobileConnection() {
        return getFloat(SPROBE_USED_MB_MOBILE_CONNECTION_KEY, 0);
    }

    // ---------------------------------- Used MB Mobile Connection (PM) ----------------------------------------------------------------------------
    private final String SPROBE_USED_PM_MB_MOBILE_CONNECTION_KEY = "SPROBE_USED_PM_MB_MOBILE_CONNECTION_KEY";

    /**
     * Works like the plain mobile-connection figure but under its own key, so the two totals never
     * overwrite each other. It also defaults to 0.
     */
    public void setPmUsedMbMobileConnection(float value) {
        putFloat(SPROBE_USED_PM_MB_MOBILE_CONNECTION_KEY, value);
    }

    public float getPmUsedMbMobileConnection() {
        return getFloat(SPROBE_USED_PM_MB_MOBILE_CONNECTION_KEY, 0);
    }

    // ---------------------------------- Last monthly update time for mobile connection -------------------------------------------------------
    private final String SPROBE_LAST_MONTHLY_UPDATE_TIME_USED_MB_MOBILE_CONNECTION_KEY = "SPROBE_LAST_MONTHLY_UPDATE_TIME_USED_MB_MOBILE_CONNECTION_KEY";

    /**
     * Stored as given; a 0 from the getter means no update time has been recorded yet.
     */
    public void setLastMonthlyUpdateTime(long timestamp) {
        putLong(SPROBE_LAST_MONTHLY_UPDATE_TIME_USED_MB_MOBILE_CONNECTION_KEY, timestamp);
    }

    public long getLastMonthlyUpdateTime() {
        return getLong(SPROBE_LAST_MONTHLY_UPDATE_TIME_USED_MB_MOBILE_CONNECTION_KEY, 0);
    }

    // ---------------------------------- Last monthly (PM) update time for mobile connection ---------------------------------------
    private final String SPROBE_PM_LAST_MONTHLY_UPDATE_TIME_USED_MB_MOBILE_CONNECTION_KEY = "SPROBE_PM_LAST_MONTHLY_UPDATE_TIME_USED_MB_MOBILE_CONNECTION_KEY";

    /**
     * Uses a separate key from setLastMonthlyUpdateTime, so the two monthly timestamps are tracked
     * independently and both default to 0.
     */
    public void setPmLastMonthlyUpdateTime(long timestamp) {
        putLong(SPROBE_PM_LAST_MONTHLY_UPDATE_TIME_USED_MB_MOBILE_CONNECTION_KEY, timestamp);
    }

    public long getPmLastMonthlyUpdateTime() {
        return getLong(SPROBE_PM_LAST_MONTHLY_UPDATE_TIME_USED_MB_MOBILE_CONNECTION_KEY, 0);
    }

    // ---------------------------------- Unique ID --------------------------------------------------------------------------------------------
    private final String SPROBE_UniqueID = "SPROBE_UniqueID";

    public void setUniqueId(String value) {
        EDebug.l("setUniqueID:%s", value);
        putString(SPROBE_UniqueID, value);
    }

    /**
     * Creates the ID on first use. An absent or empty value is replaced by a random UUID, which is
     * stored and returned, so later calls return the same string. If reading the preference
     * throws, the error is logged and an empty string is returned without storing anything.
     */
    public String getUniqueId() {
        String uniqueID = "";
        try {
            uniqueID = getPreferences().getString(SPROBE_UniqueID, "");
            if (uniqueID.isEmpty()) {
                uniqueID = UUID.randomUUID().toString();
                setUniqueId(uniqueID);
                EDebug.l("PREF:UniqueID:%s", uniqueID);
            }
        } catch (Exception e) {
            EDebug.l(e);
        }
        return uniqueID;
    }

    // ---------------------------------- UserId -----------------------------------------------------------------------------------------------
    private final String SPROBE_user_id = "SPROBE_user_id";

    /**
     * Stored as a native int, which is the first form getUserId tries to read.
     */
    public void setUserId(Integer value) {
        EDebug.l("setUserId:%d", value);
        putInt(SPROBE_user_id, value);
    }

    /**
     * Returns -1 when the key is missing. The value is read as an int first. If that fails because
     * the key holds a string, it is read again as a string, parsed, and rewritten as an int
     * through setUserId. A stored string "42" thus returns 42 and is converted in place. A
     * non-numeric string makes both reads fail, and -1 is returned.
     */
    public Integer getUserId() {
        SharedPreferences preferences = getPreferences();
        int userId = -1;
        if (preferences.contains(SPROBE_user_id)) {
            try {
                // getInt throws ClassCastException when the stored value has another type, which
                // sends control to the string fallback below.
                userId = preferences.getInt(SPROBE_user_id, userId);
            } catch (Exception e) {
                EDebug.l(e, "getUserId");
                try {
                    String userIdString = preferences.getString(SPROBE_user_id, null);
                    if (userIdString != null) {
                        userId = Integer.parseInt(userIdString);
                        // Rewriting the value as an int changes its stored type, so later calls
                        // succeed on the first getInt and the fallback runs at most once for this
                        // value.
                        setUserId(userId);
                    }
                } catch (Exception err) {
                    EDebug.l(err, "getUserId");
                }
            }
        }
        EDebug.l("getUserId:%d", userId);
        return userId;
    }

    // ---------------------------------- CustomerTag ------------------------------------------------------------------------------------------
    private final String SPROBE_CUSTOMER_TAG_KEY = "SPROBE_CUSTOMER_TAG_KEY";

    /**
     * This getter and the next three only read their keys; each returns an empty string when its
     * key has never been written.
     */
    public String getCustomerTag() {
        EDebug.l("PREF:getCustomerTag");
        return getPreferences().getString(SPROBE_CUSTOMER_TAG_KEY, "");
    }

    // ---------------------------------- CustomerId -------------------------------------------------------------------------------------------
    private final String SPROBE_CUSTOMER_ID_KEY = "SPROBE_CUSTOMER_ID_KEY";

    public String getCustomerId() {
        EDebug.l("PREF:getCustomerID");
        return getPreferences().getString(SPROBE_CUSTOMER_ID_KEY, "");
    }

    // ---------------------------------- Msisdn -----------------------------------------------------------------------------------------------
    private final String SPROBE_MSISDN_KEY = "SPROBE_MSISDN_KEY";

    public String getMsisdn() {
        return getPreferences().getString(SPROBE_MSISDN_KEY, "");
    }

    // ---------------------------------- UserIdString -----------------------------------------------------------------------------------------
    private final String SPROBE_USERID_STRING_KEY = "SPROBE_USERID_STRING_KEY";

    public String getUserIdString() {
        return getPreferences().getString(SPROBE_USERID_STRING_KEY, "");
    }

    // ---------------------------------- BackgroundNetworkTests -------------------------------------------------------------------------------
    private final String SPROBE_BACKGROUND_NETWORK_TESTS_KEY = "SPROBE_BACKGROUND_NETWORK_TESTS_KEY";

    /**
     * Enabling is always stored. Disabling is refused with an error log and an early return while
     * AppConfigLoader.isDefaultConfig() is true. In that case the stored flag keeps its previous
     * value, or the getter's default of true.
     */
    public void setBackgroundNetworkTesting(boolean value) {
        EDebug.l("PREF:setSettingsBackgroundNetworkTesting: %b", value);
        if (AppConfigLoader.isDefaultConfig() && !value) {
            Log.e("BRADANIA_SDK_LOG", "Unavailable for free user");
            return;
        }
        putBoolean(SPROBE_BACKGROUND_NETWORK_TESTS_KEY, value);
    }

    public boolean getSettingsBackgroundNetworkTesting() {
        // Defaults to true, so background testing counts as on until it has been stored as false.
        boolean value = getBoolean(SPROBE_BACKGROUND_NETWORK_TESTS_KEY, true);
        EDebug.l("PREF:getSettingsBackgroundNetworkTesting: %b", value);
        return value;
    }

    // ---------------------------------- ShareLocation ----------------------------------------------------------------------------------------
    private final String SPROBE_SETTINGS_SHARE_LOCATION_KEY = "SPROBE_SETTINGS_SHARE_LOCATION_KEY";

    public void setShareLocation(boolean value) {
        EDebug.l("PREF:setSettingsShareLocation: %b", value);
        putBoolean(SPROBE_SETTINGS_SHARE_LOCATION_KEY, value);
    }

    public boolean getSettingsUseLocation() {
        // Reads the same key that setShareLocation writes, despite the different method names, and
        // defaults to true when unset.
        boolean value = getBoolean(SPROBE_SETTINGS_SHARE_LOCATION_KEY, true);
        EDebug.l("PREF:getSettingsUseLocation: %b", value);
        return value;
    }

    // ---------------------------------- isGDPR -----------------------------------------------------------------------------------------------
    private final String SPROBE_IS_GDPR = "SPROBE_IS_GDPR";

    public void setGdpr(boolean value) {
        EDebug.l("PREF:setGDPR: %b", value);
        putBoolean(SPROBE_IS_GDPR, value);
    }

    public boolean getGdpr() {
        // Also defaults to true when the flag has never been stored.
        boolean value = getBoolean(SPROBE_IS_GDPR, true);
        EDebug.l("PREF:getGDPR: %b", value);
        return value;
    }

    // ---------------------------------- LastLocation -----------------------------------------------------------------------------------------
    private final String SPROBE_LOCATION_LAT_KEY = "SPROBE_LOCATION_LAT_KEY";
    private final String SPROBE_LOCATION_LON_KEY = "SPROBE_LOCATION_LON_KEY";
    private final String SPROBE_LOCATION_ACC_KEY = "SPROBE_LOCATION_ACC_KEY";
    private final String SPROBE_LOCATION_PROVIDER_KEY = "SPROBE_LOCATION_PROVIDER_KEY";
    private final String SPROBE_LOCATION_TIME_KEY = "SPROBE_LOCATION_TIME_KEY";

    /**
     * Each field is stored as its own string because the preference API has no double type.
     * String.valueOf keeps the full double precision that putFloat would lose. A null location
     * returns early and leaves the previously stored location untouched.
     */
    public void setLastLocation(Location location) {
        if (location == null) {
            return;
        }
        try {
            // Each putString is a separate apply, so the five keys are written one after another
            // and not as a single edit.
            putString(SPROBE_LOCATION_LAT_KEY, String.valueOf(location.getLatitude()));
            putString(SPROBE_LOCATION_LON_KEY, String.valueOf(location.getLongitude()));
            putString(SPROBE_LOCATION_ACC_KEY, String.valueOf(location.getAccuracy()));
            putString(SPROBE_LOCATION_PROVIDER_KEY, location.getProvider());
            putString(SPROBE_LOCATION_TIME_KEY, String.valueOf(location.getTime()));
        } catch (Throwable e) {
            logError(e);
        }
    }

    /**
     * Rebuilds a Location only when all five strings are present; if any key is absent, null is
     * returned. Only provider, latitude, longitude, accuracy and time are restored; no other
     * Location fields are stored by setLastLocation.
     */
    public Location getLastLocation() {
        Location location = null;
        try {
            String lastLocationLatitude = getString(SPROBE_LOCATION_LAT_KEY, null);
            String lastLocationLongitude = getString(SPROBE_LOCATION_LON_KEY, null);
            String lastLocationAccuracy = getString(SPROBE_LOCATION_ACC_KEY, null);
            String lastLocationProvider = getString(SPROBE_LOCATION_PROVIDER_KEY, null);
            String lastLocationTime = getString(SPROBE_LOCATION_TIME_KEY, null);
            if (lastLocationLatitude != null && lastLocationLongitude != null &&
                    lastLocationAccuracy != null && lastLocationProvider != null &&
                    lastLocationTime != null) {
                location = new Location(lastLocationProvider);
                // Double.parseDouble reverses Double's String.valueOf exactly, so latitude and
                // longitude come back with the value they had when stored.
                location.setLatitude(Double.parseDouble(lastLocationLatitude));
                location.setLongitude(Double.parseDouble(lastLocationLongitude));
                location.setAccuracy(Float.parseFloat(lastLocationAccuracy));
                location.setTime(Long.parseLong(lastLocationTime));
            }
        } catch (Throwable e) {
            logError(e);
        }
        return location;
    }

    // ---------------------------------- Geofence Config --------------------------------------------------------------------------------------
    private final String SPROBE_GEOFENCE_CONFIG_KEY = "SPROBE_GEOFENCE_CONFIG_KEY";

    /**
     * Serializes the whole Config to JSON with a new Gson instance. A null config is logged and
     * ignored, so any previously stored config stays in place.
     */
    public void setGeofenceConfig(Config config) {
        try {
            if (config == null) {
                EDebug.l("PREF:setGeofenceConfig:config == null");
                return;
            }
            String jsonStr = new Gson().toJson(config);
            EDebug.l("PREF:setGeofenceConfig: %s", jsonStr);
            putString(SPROBE_GEOFENCE_CONFIG_KEY, jsonStr);
        } catch (Throwable e) {
            logError(e);
        }
    }

    /**
     * Returns null both when nothing is stored and when the JSON cannot be turned into a Config,
     * so callers cannot tell these two cases apart.
     */
    public Config getGeofenceConfig() {
        String jsonStr = "";
        try {
            jsonStr = getString(SPROBE_GEOFENCE_CONFIG_KEY, "");
            if (jsonStr.isEmpty()) {
                EDebug.l("PREF:getGeofenceConfig:jsonStr.isEmpty()");
                return null;
            }
            return new Gson().fromJson(jsonStr, Config.class);
        } catch (Throwable e) {
            logError(e);
        }
        return null;
    }

    // ---------------------------------- Grid Start Location Points ---------------------------------------------------------------------------
    private final String SPROBE_GRID_START_LOCATION_POINT_KEY = "SPROBE_GRID_START_LOCATION_POINT_KEY";

    /**
     * Performs a read-modify-write on the JSON map keyed by name: the current map is loaded, the
     * point for name is added or replaced, and the whole map is written back. Points stored under
     * other names are kept. If GridStartPoint.fromLocation returns null, the method stops without
     * writing.
     */
    public void setGridStartLocationPoint(String name, Location location) {
        try {
            if (location == null) {
                EDebug.l("PREF:setGridStartLocationPoint:config == null");
                return;
            }
            GridStartPoint gridStartPoint = GridStartPoint.fromLocation(location);
            if (gridStartPoint == null) {
                return;
            }
            HashMap<String, GridStartPoint> gridStartLocations = getMapOfStartLocationPoints();
            // A null result means no map has been stored, or the stored one could not be parsed.
            // In both cases a new map is started, so the write below replaces the old string.
            if (gridStartLocations == null) {
                gridStartLocations = new HashMap<>();
            }
            gridStartLocations.put(name, gridStartPoint);
            String jsonStr = new Gson().toJson(gridStartLocations);
            EDebug.l("PREF:setGridStartLocationPoint: %s", jsonStr);
            putString(SPROBE_GRID_START_LOCATION_POINT_KEY, jsonStr);
        } catch (Throwable e) {
            logError(e);
        }
    }

    /**
     * If no map is stored, or it cannot be parsed, the method returns without writing anything.
     */
    public void clearGridStartLocationPoint(String name) {
        try {
            HashMap<String, GridStartPoint> gridStartLocations = getMapOfStartLocationPoints();
            if (gridStartLocations == null) {
                return;
            }
            // Removing a name that is not in the map changes nothing, but the map is still written
            // back below.
            gridStartLocations.remove(name);
            EDebug.l("PREF:clearGridStartLocationPoint");
            // keep the points of the other names; an empty map is stored as ""
            putString(SPROBE_GRID_START_LOCATION_POINT_KEY,
                    gridStartLocations.isEmpty() ? "" : new Gson().toJson(gridStartLocations));
        } catch (Throwable e) {
            logError(e);
        }
    }

    /**
     * The TypeToken passes the generic HashMap type to Gson, so values come back as GridStartPoint
     * objects rather than generic maps. Each call parses a new map, so changes made to the
     * returned map are not stored until a setter writes them back. Returns null when the string is
     * empty or parsing fails.
     */
    public HashMap<String, GridStartPoint> getMapOfStartLocationPoints() {
        try {
            String jsonStr = getString(SPROBE_GRID_START_LOCATION_POINT_KEY, "");
            if (jsonStr.isEmpty()) {
                EDebug.l("PREF:getMapOfStartLocationPoints:jsonStr.isEmpty()");
                return null;
            }
            final Type listType = new TypeToken<HashMap<String, GridStartPoint>>() {
            }.getType();
            return new Gson().fromJson(jsonStr, listType);
        } catch (Throwable e) {
            logError(e);
        }
        return null;
    }

    // ---------------------------------- Config Last Request Time -----------------------------------------------------------------------------
    private final String SPROBE_CONFIG_LAST_REQUEST_TIME_KEY = "SPROBE_CONFIG_LAST_REQUEST_TIME_KEY";

    /**
     * Stores the time as given; the getter returns 0 when it was never set.
     */
    public void setConfigLastRequestTime(long time) {
        EDebug.l("PREF:setConfigLastRequestTime: %d", time);
        putLong(SPROBE_CONFIG_LAST_REQUEST_TIME_KEY, time);
    }

    public long getConfigLastRequestTime() {
        long value = getLong(SPROBE_CONFIG_LAST_REQUEST_TIME_KEY, 0);
        EDebug.l("PREF:getConfigLastRequestTime: %d", value);
        return value;
    }

    // ---------------------------------- Geofence Actions -------------------------------------------------------------------------------------
    private final String SPROBE_GEOFENCE_ACTION_LIST_KEY = "SPROBE_GEOFENCE_ACTION_LIST_KEY";

    /**
     * An empty map returns early and keeps whatever was stored before, so this setter never clears
     * the actions. A null map throws inside the try and is only logged.
     */
    public void setMapGeofenceActions(Map<String, List<GeofenceTestAction>> geofenceAction) {
        try {
            if (geofenceAction.isEmpty()) {
                EDebug.l("PREF:setMapGeofenceActions:emptyList");
                return;
            }
            String jsonStr = new Gson().toJson(geofenceAction);
            EDebug.l("PREF:setMapGeofenceActions: %s", jsonStr);
            putString(SPROBE_GEOFENCE_ACTION_LIST_KEY, jsonStr);
        } catch (Throwable e) {
            logError(e);
        }
    }

    public Map<String, List<GeofenceTestAction>> getMapGeofenceActions() {
        try {
            String jsonStr = getString(SPROBE_GEOFENCE_ACTION_LIST_KEY, "");
            if (jsonStr.isEmpty()) {
                EDebug.l("PREF:getMapGeofenceActions:jsonStr.isEmpty()");
                return null;
            }
            // Lists are read back as ArrayList, which fits the declared List value type of the
            // return value. The method returns null when nothing is stored or the JSON fails to
            // parse.
            final Type listType = new TypeToken<Map<String, ArrayList<GeofenceTestAction>>>() {
            }.getType();
            return new Gson().fromJson(jsonStr, listType);
        } catch (Throwable e) {
            logError(e);
        }
        return null;
    }

    // ---------------------------------- Configuration Not Found Timestamp --------------------------------------------------------------------
    private final String SPROBE_CONFIG_NOT_FOUND_LAST_TIMESTAMP_KEY = "SPROBE_CONFIG_NOT_FOUND_LAST_TIMESTAMP_KEY";

    /**
     * Stored as given; the getter below returns 0 when it was never set.
     */
    public void setConfigNotFoundLastTimestamp(long time) {
        EDebug.l("PREF:setConfigNotFoundLastTimestamp: %d", time);
        putLong(SPROBE_CONFIG_NOT_FOUND_LAST_TIMESTAMP_KEY, time);
    }

    public long getConfigNotFoundLastTimestamp() {
        EDebug.l("PREF:getConfigNotFoundLastTimestamp");
        return getLong(SPROBE_CONFIG_NOT_FOUND_LAST_TIMESTAMP_KEY, 0);
    }

    // ---------------------------------- Last successful tests (jobs) by locations ------------------------------------------------------------
    private final String SPROBE_LAST_TEST_LOCATIONS_KEY = "SPROBE_LAST_TEST_LOCATIONS_KEY";

    /**
     * Stores the whole job-to-location map as JSON. Values are expected in the
     * "latitude|longitude" form that getLastSuccessfulTestLocationByJob splits. A null map is
     * logged and ignored.
     */
    public void setLastSuccessfulTestJobsLocations(HashMap<String, String> config) {
        try {
            if (config == null) {
                EDebug.l("PREF:setLastSuccessfulTestJobsLocations:config == null");
                return;
            }
            String jsonStr = new Gson().toJson(config);
            EDebug.l("PREF:setLastSuccessfulTestJobsLocations: %s", jsonStr);
            putString(SPROBE_LAST_TEST_LOCATIONS_KEY, jsonStr);
        } catch (Throwable e) {
            logError(e);
        }
    }

    /**
     * Parses the stored map, looks up type and splits its value on a literal pipe. For
     * "52.23|21.01" the result is {52.23, 21.01}. Returns null when nothing is stored, when the
     * job is absent or mapped to null, or when parsing throws. For example, a value without a pipe
     * has no second part, and the index error is caught.
     */
    public Double[] getLastSuccessfulTestLocationByJob(String type) {
        try {
            String jsonStr = getString(SPROBE_LAST_TEST_LOCATIONS_KEY, "");
            if (jsonStr.isEmpty()) {
                EDebug.l("PREF:getLastSuccessfulTestLocationByJob:jsonStr.isEmpty()");
                return null;
            }
            EDebug.l("PREF:getLastSuccessfulTestLocationByJob: %s", jsonStr);
            final Type listType = new TypeToken<HashMap<String, String>>() {
            }.getType();
            HashMap<String, String> data = new Gson().fromJson(jsonStr, listType);
            if (data.containsKey(type) && data.get(type) != null) {
                // split takes a regular expression in which a bare | is an empty alternation that
                // would split between every character, so Pattern.quote makes it match the pipe
                // itself.
                String[] lastLocation = data.get(type).split(Pattern.quote("|"));
                return new Double[]{Double.parseDouble(lastLocation[0]), Double.parseDouble(lastLocation[1])};
            }
        } catch (Throwable e) {
            logError(e);
        }
        return null;
    }

    /**
     * Returns the raw map for all jobs, with values still in their unsplit string form. It returns
     * null when nothing is stored or the JSON fails to parse.
     */
    public HashMap<String, String> getLastSuccessfulTestJobsLocations() {
        try {
            String jsonStr = getString(SPROBE_LAST_TEST_LOCATIONS_KEY, "");
            if (jsonStr.isEmpty()) {
                EDebug.l("PREF:getLastSuccessfulTestJobsLocations:jsonStr.isEmpty()");
                return null;
            }
            EDebug.l("PREF:getLastSuccessfulTestJobsLocations: %s", jsonStr);
            final Type listType = new TypeToken<HashMap<String, String>>() {
            }.getType();
            return new Gson().fromJson(jsonStr, listType);
        } catch (Throwable e) {
            logError(e);
        }
        return null;
    }

    // ---------------------------------- Job success last time ----------------------------------------------------------------------
    private final String SPROBE_JOB_SUCCESS_LAST_TIME = "SPROBE_JOB_SUCCESS_LAST_TIME";

    /**
     * Each job gets its own key by appending its name to the prefix; for example, the name
     * "upload" gives "SPROBE_JOB_SUCCESS_LAST_TIMEupload". The stored value is the current
     * wall-clock time in milliseconds.
     */
    public void setJobSuccessLastTime(String jobNameTask) {
        putLong(SPROBE_JOB_SUCCESS_LAST_TIME + jobNameTask, System.currentTimeMillis());
    }

    /**
     * Returns 0 when no success has been recorded for this job name. The name must match the one
     * passed to setJobSuccessLastTime exactly.
     */
    public Long getJobSuccessLastTime(String jobNameTask) {
        return getLong(SPROBE_JOB_SUCCESS_LAST_TIME + jobNameTask, 0L);
    }

    // ----------------------------- Latest activated workers timestamp ------------------------------------------------------------------------
    private final String LATEST_START_PASSIVE_WORK_TIMESTAMP = "LATEST_START_PASSIVE_WORK_TIMESTAMP";
    private final String LATEST_BACKUP_WORK_TIMESTAMP = "LATEST_BACKUP_WORK_TIMESTAMP";
    private final String LATEST_CONFIG_WORK_TIMESTAMP = "LATEST_CONFIG_WORK_TIMESTAMP";

    /**
     * The three worker timestamps are stored exactly as passed, and each getter returns 0 when its
     * key was never written.
     */
    public void setLatestPassiveWorkerStartTimestamp(long value) {
        EDebug.l("PREF:setLatestPassiveWorkerStartTimestamp: %d", value);
        putLong(LATEST_START_PASSIVE_WORK_TIMESTAMP, value);
    }

    public long getLatestPassiveWorkerStartTimestamp() {
        EDebug.l("PREF:getLatestPassiveWorkerStartTimestamp");
        return getLong(LATEST_START_PASSIVE_WORK_TIMESTAMP, 0L);
    }

    public void setLatestBackupWorkerTimestamp(long value) {
        EDebug.l("PREF:setLatestBackupWorkerTimestamp: %d", value);
        putLong(LATEST_BACKUP_WORK_TIMESTAMP, value);
    }

    public long getLatestBackupWorkerTimestamp() {
        EDebug.l("PREF:getLatestBackupWorkerTimestamp");
        return getLong(LATEST_BACKUP_WORK_TIMESTAMP, 0L);
    }

    public void setLatestConfigWorkerTimestamp(long value) {
        EDebug.l("PREF:setLatestConfigWorkerTimestamp: %d", value);
        putLong(LATEST_CONFIG_WORK_TIMESTAMP, value);
    }

    public long getLatestConfigWorkerTimestamp() {
        return getLong(LATEST_CONFIG_WORK_TIMESTAMP, 0L);
    }

    // ---------------------------------- LocationHelper ---------------------------------------------------------------------------------------
    private final String LOCATION_HELPER_MIN_VALID_ACCURACY = "LOCATION_HELPER_MIN_VALID_ACCURACY";
    private final String LOCATION_HELPER_MAX_VALID_TIME_MS = "LOCATION_HELPER_MAX_VALID_TIME_MS";

    /**
     * The getter reads back 300 when nothing has been stored.
     */
    public void setLocationHelperMinValidAccuracy(int value) {
        EDebug.l("PREF:setLocationHelperMinValidAccuracy: %d");
        putInt(LOCATION_HELPER_MIN_VALID_ACCURACY, value);
    }

    public int getLocationHelperMinValidAccuracy() {
        return getInt(LOCATION_HELPER_MIN_VALID_ACCURACY, 300);
    }

    public void setLocationHelperMaxValidTimeMs(long value) {
        EDebug.l("PREF:setLocationHelperMaxValidTimeMs: %d");
        putLong(LOCATION_HELPER_MAX_VALID_TIME_MS, value);
    }

    /**
     * Returns 60000 when nothing has been stored under the key.
     */
    public long getLocationHelperMaxValidTimeMs() {
        return getLong(LOCATION_HELPER_MAX_VALID_TIME_MS, 60000L);
    }

    // ---------------------------------- Test Area Locations ----------------------------------------------------------------------------------
    private final String TEST_AREA_LOCATIONS_JSON = "TEST_AREA_LOCATIONS_JSON";
    private final String TEST_POINTS_LOCATIONS_JSON = "TEST_POINTS_LOCATIONS_JSON";
    private final String TEST_FIRST_LOCATIONS_JSON = "TEST_FIRST_LOCATIONS_JSON";
    private final String TEST_BIG_AREA_LOCATION_JSON = "TEST_BIG_AREA_LOCATION_JSON";

    /**
     * The test-area strings are stored raw without parsing. Unlike the other string getters in
     * this class, their getters return null rather than an empty string when unset.
     */
    public void setTestPointsLocationsJson(String value) {
        EDebug.l("PREF:setTestPointsLocationsJson: " + value);
        putString(TEST_POINTS_LOCATIONS_JSON, value);
    }

    public String getTestPointsLocationsJson() {
        EDebug.l("PREF:getTestPointsLocationsJson");
        return getString(TEST_POINTS_LOCATIONS_JSON, null);
    }


    public void setTestFirstLocationsJson(String value) {
        EDebug.l("PREF:setTestFirstLocationsJson: " + value);
        putString(TEST_FIRST_LOCATIONS_JSON, value);
    }

    public String getTestFirstLocationsJson() {
        EDebug.l("PREF:getTestFirstLocationsJson");
        return getString(TEST_FIRST_LOCATIONS_JSON, null);
    }

    public void setBigTestAreaLocationsJson(String value) {
        EDebug.l("PREF:setBigTestAreaLocationsJson: " + value);
        putString(TEST_BIG_AREA_LOCATION_JSON, value);
    }

    public String getBigTestAreaLocationsJson() {
        EDebug.l("PREF:getBigTestAreaLocationsJson");
        return getString(TEST_BIG_AREA_LOCATION_JSON, null);
    }

    // ---------------------------------- Geofence last active test location -------------------------------------------------------------------------------
    private final String LAST_ACTIVE_TEST_GEOFENCE_LOCATION = "LAST_ACTIVE_TEST_GEOFENCE_LOCATION";

    /**
     * Stored raw, and each call replaces the previous value.
     */
    public void setLastActiveTestGeofenceLocation(String value) {
        EDebug.l("PREF:setLastActiveTestGeofenceLocation: " + value);
        putString(LAST_ACTIVE_TEST_GEOFENCE_LOCATION, value);
    }

    // ---------------------------------- Stat config start count ------------------------------------------------------------------------------------
    private final String STAT_CONFIG_START_COUNT = "STAT_CONFIG_START_COUNT";

    /**
     * Stores the count as given, so the caller supplies the already changed number. The getter
     * defaults to 0.
     */
    public void setStatConfigStartCount(int value) {
        putInt(STAT_CONFIG_START_COUNT, value);
    }

    public int getStatConfigStartCount() {
        return getInt(STAT_CONFIG_START_COUNT, 0);
    }

    // ---------------------------------- Stat geofence event count ----------------------------------------------------------------------------------
    private final String STAT_ACTIVE_GEOFENCE_EVENT_COUNT = "STAT_ACTIVE_GEOFENCE_EVENT_COUNT";

    /**
     * Also an absolute value rather than an increment, with a default of 0 when read back.
     */
    public void setStatActiveGeofenceEventCount(int value) {
        EDebug.l("PREF:setStatActiveGeofenceEventCount: %d", value);
        putInt(STAT_ACTIVE_GEOFENCE_EVENT_COUNT, value);
    }

    public int getStatActiveGeofenceEventCount() {
        EDebug.l("PREF:getStatActiveGeofenceEventCount");
        return getInt(STAT_ACTIVE_GEOFENCE_EVENT_COUNT, 0);
    }

    // ---------------------------------- External
    private final String key_client_name = "key_client_name";
    private final String key_disable_passive_measurements = "key_disable_passive_measurements";
    private final String key_disable_send_results = "key_disable_send_results";
    private final String key_license_key = "key_license_key";
    private final String key_launch_count = "key_launch_count";

    /**
     * Returns an empty string when unset, as getLicenseKey does.
     */
    public String getClientName() {
        return getString(key_client_name, "");
    }

    /**
     * Both disabled flags default to true, so passive measurements and result sending count as
     * disabled until their keys are stored as false.
     */
    public boolean isPassiveMeasurementsDisabled() {
        return getBoolean(key_disable_passive_measurements, true);
    }

    public boolean isSendResultsDisabled() {
        return getBoolean(key_disable_send_results, true);
    }

    public String getLicenseKey() {
        return getString(key_license_key, "");
    }

    public int getLaunchCount() {
        return getInt(key_launch_count, 0);
    }

    /**
     * Reads the current count and stores that count plus one. On a fresh install the count starts
     * at 0, so the first call stores 1.
     */
    public void incrementLaunchCount() {
        int currentLaunchCount = getLaunchCount();
        int increasedLaunchCount = currentLaunchCount + 1;
        putInt(key_launch_count, increasedLaunchCount);
    }
}
