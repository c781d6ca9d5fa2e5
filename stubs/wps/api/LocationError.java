// Stand-in: the vendor positioning SDK's return codes (only those the stand-in reports).
package wps.api;

public enum LocationError {
    WPS_OK,
    WPS_ERROR_UNAUTHORIZED
}
