package app.speed.probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import app.prefs.SdkPreferences;

@RunWith(RobolectricTestRunner.class)
public class AppConfigLoaderTest {

    @Test
    public void theWeatherAppIsTheFreeTierEvenWithAStoredKey() {
        ReflectionHelpers.setStaticField(SdkPreferences.class, "instance", null);
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("key_license_key", "00000000000000000000000000000000").commit();

        AppConfigLoader.ProbeSettings settings = AppConfigLoader.loadConfig(app);

        assertEquals(AppConfigLoader.defaultConfigId, AppConfigLoader.configId);
        assertTrue(AppConfigLoader.isDefaultConfig());
        assertTrue(settings.isDownloadEnabled());
    }
}
