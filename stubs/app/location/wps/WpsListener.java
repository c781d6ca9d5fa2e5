// Stand-in: the vendor positioning SDK's lookup callback.
package app.location.wps;

import wps.api.CallbackResult;
import wps.api.LocationError;

public interface WpsListener {
    CallbackResult onWpsReturnCode(LocationError error);

    void onWpsLocation(WpsLocation location);

    void onWpsIdle();
}
