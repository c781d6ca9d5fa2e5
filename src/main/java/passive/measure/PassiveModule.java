package passive.measure;

import android.location.Location;

import org.json.JSONObject;

import app.cell.model.PhoneState;

/**
 * One statistic of a passive measurement session, fed by PassiveMeasurementThread with PhoneState
 * snapshots.
 */
public interface PassiveModule {
    boolean isEnabled();

    Object getData(int type);

    void appendData(JSONObject destination, boolean includeLocation, boolean includeTimestamps);

    void finish();

    void updateLocation(Location location, PhoneState... states);

    Location getLocation();

    void clear();

    String getName();
}
