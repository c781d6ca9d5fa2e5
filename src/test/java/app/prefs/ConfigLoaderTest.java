package app.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import config.model.Config;
import standin.sdk.SdkConfigServer;

@RunWith(RobolectricTestRunner.class)
public class ConfigLoaderTest {

    private final SdkConfigServer server = new SdkConfigServer();
    private Application app;

    @Before
    public void setUp() throws Exception {
        ReflectionHelpers.setStaticField(SdkPreferences.class, "instance", null);
        app = RuntimeEnvironment.getApplication();
        server.start();
        System.setProperty("sdk.configUrl", server.url() + "/config-global.json");
    }

    @After
    public void tearDown() {
        System.clearProperty("sdk.configUrl");
        server.stop();
    }

    @Test
    public void downloadsOncePerCheckIntervalCachesAndFallsBackOffline() {
        server.putDocument("/config-global.json", "{\"version\":1,\"checkInterval\":3600,"
                + "\"settings\":{\"locationHelper\":{\"minValidAccuracy\":75,\"appIds\":[\"" + app.getPackageName() + "\"]}}}");
        Config first = ConfigLoader.load(app, null);
        assertEquals(3600, first.getCheckInterval());
        assertEquals(75, SdkPreferences.getInstance(app).getLocationHelperMinValidAccuracy());

        // Within checkInterval the cached copy answers, even though the server has a newer one.
        server.putDocument("/config-global.json", "{\"version\":2,\"checkInterval\":3600}");
        assertEquals(3600, ConfigLoader.load(app, null).getCheckInterval());
        assertEquals(first.toString(), ConfigLoader.load(app, null).toString());

        // Interval over and the host gone: the cached config is still used.
        SdkPreferences.getInstance(app).setConfigLastRequestTime(0);
        server.stop();
        assertEquals(first.toString(), ConfigLoader.load(app, null).toString());
    }

    @Test
    public void aMissingDocumentWithoutCacheGivesNoConfigAndIsNotAskedForAgainWithinAnHour() {
        assertNull(ConfigLoader.load(app, null));

        server.putDocument("/config-global.json", "{\"version\":1,\"checkInterval\":3600}");
        assertNull(ConfigLoader.load(app, null));
    }
}
