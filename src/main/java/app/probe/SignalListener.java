/*
 * Handles telephony callbacks on the PhoneStateThread loop and writes into that owner's
 * collections. A service-state change adds an "old|new" transition when the network state string
 * differs ignoring case. It also logs the ServiceState text, keyed by current milliseconds, but
 * only when its digest differs from the last one logged. Signal strengths go to the recorder every
 * time and are logged with the same digest check. Exceptions are logged and swallowed, so one bad
 * callback does not stop later ones.
 */
package app.probe;

import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;

import com.bradania.android.sdk.Public.EDebug;

import passive.measure.TelephonyProvider;
import app.prefs.NetworkUtils;

class SignalListener extends PhoneStateListener {

    final PhoneStateThread owner;

    SignalListener(PhoneStateThread owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void onServiceStateChanged(ServiceState serviceState) {
        super.onServiceStateChanged(serviceState);
        try {
            String networkState = NetworkUtils.getNetworkState(owner.context, TelephonyProvider.getInstance().getTelephonyManager(owner.context));
            // Moving from "LTE" to "HSPA" adds "LTE|HSPA". A change only in letter case adds
            // nothing.
            if (owner.previousNetworkState != null && !networkState.equalsIgnoreCase(owner.previousNetworkState))
                owner.changes.add(owner.previousNetworkState + "|" + networkState);
            owner.previousNetworkState = networkState;

            if (serviceState != null) {
                if (!NetworkUtils.digest(serviceState.toString()).contentEquals(owner.stateDigest)) {
                    // Two entries in the same millisecond share a key, so the later one replaces
                    // the earlier.
                    owner.stateLog.put(System.currentTimeMillis(), serviceState.toString());
                    owner.stateDigest = NetworkUtils.digest(serviceState.toString());
                }
            }
        }
        catch (Exception e) {
            EDebug.l(e);
        }
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        super.onSignalStrengthsChanged(signalStrength);
        try {
            // The recorder sees every update, including repeats and null, before deduplication
            // applies.
            owner.recorder.update(signalStrength);
            if (signalStrength != null) {
                if (!NetworkUtils.digest(signalStrength.toString()).contentEquals(owner.strengthDigest)) {
                    owner.strengthLog.put(System.currentTimeMillis(), signalStrength.toString());
                    owner.strengthDigest = NetworkUtils.digest(signalStrength.toString());
                }
            }
        }
        catch (Exception e) {
            EDebug.l(e);
        }
    }
}
