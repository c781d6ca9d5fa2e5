package app.geofence.listener;

import android.content.Context;

import com.bradania.android.sdk.Public.EDebug;

/**
 * Creates the location source for a type name, and serves the one shared source of the SDK's
 * active tests.
 */
public class LocationService {

    private static LocationService instance = null;

    private final LocationHelper helper;

    private LocationService(LocationHelper helper) {
        this.helper = helper;
    }

    /**
     * "SC_PASSIVE" listens to fixes others request; "SC_OLD_LOCATION_MANAGER" and any other type,
     * the default "SC_MAIN" among them, ask the platform LocationManager for GPS and network fixes.
     */
    public static LocationHelper create(Context context, String type) {
        EDebug.l("LocationService::create(): " + type);
        if ("SC_PASSIVE".equals(type)) {
            return new PassiveLocationHelper(context);
        }
        return new OldLocationManagerHelper(context);
    }

    public static synchronized LocationService getInstance(Context context) {
        if (instance == null) {
            instance = new LocationService(create(context, "SC_MAIN"));
        }
        return instance;
    }

    public void requestPeriodicLocation(long intervalMs, LocationCallback callback) {
        helper.startLocationUpdates(intervalMs, callback);
    }

    public void requestOneTimeLocation(LocationCallback callback) {
        helper.requestOneTimeLocation(callback);
    }

    public void stopLocationUpdates() {
        helper.stopLocationUpdates();
    }
}
