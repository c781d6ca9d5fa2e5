// Stand-in: the vendor positioning SDK's callback answer (the SDK is not served here).
package wps.api;

public enum CallbackResult {
    WPS_CONTINUE,
    WPS_STOP
}
