// Stand-in: the vendor positioning SDK's facade (SCOPE.md); the engine behind it is out of the build.
package app.location.wps;

import wps.api.StreetLookupMode;

public interface WpsApi {
    void setKey(String apiKey);

    void startLookup(Object capability, StreetLookupMode lookupMode, boolean timeZone, WpsListener listener);
}
