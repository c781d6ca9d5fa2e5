package app.geofence;

import android.net.wifi.ScanResult;

/**
 * Wi-Fi scan helpers: SSID/BSSID text as the platform reports it, and channel width in MHz.
 */
public class ScanResultConverter {

    /** Strips the quotes the platform puts around an SSID; the unknown SSID gives null. */
    public static String normalize(String value) {
        if (value == null || value.equals(android.net.wifi.WifiManager.UNKNOWN_SSID)) {
            return null;
        }
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }

    public static Integer getChannelWidth(ScanResult scanResult) {
        switch (scanResult.channelWidth) {
            case ScanResult.CHANNEL_WIDTH_20MHZ: return 20;
            case ScanResult.CHANNEL_WIDTH_40MHZ: return 40;
            case ScanResult.CHANNEL_WIDTH_80MHZ: return 80;
            case ScanResult.CHANNEL_WIDTH_160MHZ:
            case ScanResult.CHANNEL_WIDTH_80MHZ_PLUS_MHZ: return 160;
            default: return null;
        }
    }
}
