package app.sdk.core.impl.passive;

import android.content.Context;

import app.measure.CollectingTimeCounter;
import app.prefs.SdkPreferences;
import config.model.Config;
import config.model.PassiveMeasurement;
import passive.measure.PassiveMode;

/**
 * Weighs today's collected readings against the config's expected and maximum collection time.
 */
public class PassiveModeManager {
    /** Seconds one collection reading stands for (the service's location update period). */
    private static final int SECONDS_PER_READING = 10;

    private static PassiveModeManager instance;

    public static synchronized PassiveModeManager getInstance() {
        if (instance == null) {
            instance = new PassiveModeManager();
        }
        return instance;
    }

    public PassiveMode getMode(Context context) {
        PassiveMode mode = new PassiveMode();
        Integer expected = null, max = null;
        Config config = SdkPreferences.getInstance(context).getGeofenceConfig();
        if (config != null && config.getSettings() != null && config.getSettings().getPassiveMeasurement() != null) {
            PassiveMeasurement pm = config.getSettings().getPassiveMeasurement();
            expected = pm.getExpectedCollectionTimeSec(context);
            max = pm.getMaxCollectionTimeSec(context);
        }
        long collectedSec = CollectingTimeCounter.getInstance().getTotal(context) * SECONDS_PER_READING;
        mode.maxTimeReached = max != null && collectedSec >= max;
        mode.aggressiveLocationRequest = expected != null && collectedSec < expected;
        mode.isReadyToSendData = !mode.maxTimeReached;
        return mode;
    }
}
