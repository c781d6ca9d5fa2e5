package app.sdk.core.impl.passive;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.measure.CollectingTimeCounter;
import app.prefs.SdkPreferences;
import config.model.Config;
import passive.measure.PassiveMode;

@RunWith(RobolectricTestRunner.class)
public class PassiveModeManagerTest {

    @Test
    public void collectedReadingsAreWeighedAgainstExpectedAndMaximumCollectionTime() {
        Application app = RuntimeEnvironment.getApplication();
        SdkPreferences.getInstance(app).setGeofenceConfig(new Gson().fromJson("{\"settings\":{\"passiveMeasurement\":"
                + "{\"expectedCollectionTimeSec\":60,\"maxCollectionTimeSec\":120,\"appIds\":[\"" + app.getPackageName() + "\"]}}}",
                Config.class));

        CollectingTimeCounter.getInstance().add(app, 5); // 50 s: short of the expected 60 s
        PassiveMode mode = PassiveModeManager.getInstance().getMode(app);
        assertTrue(mode.aggressiveLocationRequest);
        assertFalse(mode.maxTimeReached);
        assertTrue(mode.isReadyToSendData);

        CollectingTimeCounter.getInstance().add(app, 7); // 120 s: the maximum is reached
        mode = PassiveModeManager.getInstance().getMode(app);
        assertFalse(mode.aggressiveLocationRequest);
        assertTrue(mode.maxTimeReached);
        assertFalse(mode.isReadyToSendData);
    }
}
