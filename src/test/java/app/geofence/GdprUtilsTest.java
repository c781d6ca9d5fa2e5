package app.geofence;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import app.prefs.SdkPreferences;
import config.model.Config;

@RunWith(RobolectricTestRunner.class)
public class GdprUtilsTest {

    private Application app;

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(SdkPreferences.class, "instance", null);
        ReflectionHelpers.setStaticField(GdprUtils.class, "cachedGdpr", null);
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void anUnknownCountryWithoutAnyConfigYetAnonymises() {
        assertTrue(GdprUtils.isGdpr(app));
        assertTrue(GdprUtils.isGdprForCountry(app, "de"));
    }

    @Test
    public void theConfigsNonGdprAppsAndAStoredFalseFlagKeepTheId() {
        GdprUtils.setConsent(app, false);
        assertFalse(GdprUtils.isGdprForCountry(app, "FR"));

        GdprUtils.setConsent(app, true); // the country counts again
        assertTrue(GdprUtils.isGdprForCountry(app, "FR"));
        SdkPreferences.getInstance(app).setGeofenceConfig(new Gson().fromJson(
                "{\"disabledGDPRApps\":[\"" + app.getPackageName() + "\"]}", Config.class));
        assertFalse(GdprUtils.isGdpr(app));
    }
}
