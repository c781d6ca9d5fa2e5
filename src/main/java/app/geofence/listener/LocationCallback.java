package app.geofence.listener;

import android.location.Location;

/**
 * Receives the fixes of a location source, or the reason it could not give one.
 */
public interface LocationCallback {
    void onLocation(Location location);

    void onFailed(String reason);
}
