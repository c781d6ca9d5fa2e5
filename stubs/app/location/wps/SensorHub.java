// Stand-in: the vendor positioning SDK's client. Its key check is a licence check and refuses every
// key, so a lookup is always answered WPS_ERROR_UNAUTHORIZED and then idle.
package app.location.wps;

import android.content.Context;

import wps.api.LocationError;
import wps.api.StreetLookupMode;

public class SensorHub implements WpsApi {
    public SensorHub(Context context) {
    }

    @Override
    public void setKey(String apiKey) {
        // No key decodes: the licence check stays in force.
        throw new IllegalArgumentException("Invalid API key");
    }

    @Override
    public void startLookup(Object capability, StreetLookupMode lookupMode, boolean timeZone, WpsListener listener) {
        listener.onWpsReturnCode(LocationError.WPS_ERROR_UNAUTHORIZED);
        listener.onWpsIdle();
    }
}
