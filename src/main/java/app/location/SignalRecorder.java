package app.location;

import android.telephony.SignalStrength;

/**
 * Keeps the latest signal strength reading and when it came.
 */
public class SignalRecorder {
    private SignalStrength last;
    private long lastTime;

    public synchronized void update(SignalStrength signalStrength) {
        if (signalStrength != null) {
            last = signalStrength;
            lastTime = System.currentTimeMillis();
        }
    }
}
