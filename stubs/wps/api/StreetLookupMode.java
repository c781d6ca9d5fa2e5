// Stand-in: the vendor positioning SDK's street-address lookup modes (only the one the app asks for).
package wps.api;

public enum StreetLookupMode {
    WPS_NO_STREET_ADDRESS_LOOKUP
}
