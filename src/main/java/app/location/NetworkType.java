/*
 * Reduces an OS network type to a code: wifi 0, mobile 1, ethernet 2, bluetooth 3, otherwise -1,
 * checked in that order.
 */
package app.location;

import app.prefs.NetworkUtils;

public class NetworkType {
    private int type;

    public NetworkType(int osNetworkType) {
        if (NetworkUtils.isWifi(osNetworkType)) {
            type = 0;
        } else if (NetworkUtils.isMobile(osNetworkType)) {
            type = 1;
        } else if (NetworkUtils.isEthernet(osNetworkType)) {
            type = 2;
        } else if (NetworkUtils.isBluetooth(osNetworkType)) {
            type = 3;
        } else {
            type = -1;
        }
    }

    public int getType() {
        return type;
    }

    /**
     * Compares codes, so two unrecognised types both match, as -1.
     */
    public boolean matches(NetworkType p) {
        return p != null && this.type == p.getType();
    }
}
