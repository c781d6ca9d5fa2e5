package app.geofence.listener;

import android.content.Context;

import com.bradania.android.sdk.Public.EDebug;

/**
 * Creates the location source for a type name, and serves the one shared source of the SDK's
 * active tests. Each one-time request gets a source of its own, so overlapping requests each get
 * their answer.
 */
public class LocationService {

    private static LocationService instance = null;

    private final Context context;
    private final LocationHelper helper;

    private LocationService(Context context, LocationHelper helper) {
        this.context = context.getApplicationContext();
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
            instance = new LocationService(context, create(context, "SC_MAIN"));
        }
        return instance;
    }

    public void requestPeriodicLocation(long intervalMs, LocationCallback callback) {
        helper.startLocationUpdates(intervalMs, callback);
    }

    public void requestOneTimeLocation(LocationCallback callback) {
        create(context, "SC_MAIN").requestOneTimeLocation(callback);
    }

    public void stopLocationUpdates() {
        helper.stopLocationUpdates();
    }
}
