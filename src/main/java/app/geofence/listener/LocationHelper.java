package app.geofence.listener;

/**
 * A location source: periodic updates, a single fix, and the name of its type.
 */
public interface LocationHelper {
    void startLocationUpdates(long intervalMs, LocationCallback callback);

    void stopLocationUpdates();

    void requestOneTimeLocation(LocationCallback callback);

    String getProviderName();
}
