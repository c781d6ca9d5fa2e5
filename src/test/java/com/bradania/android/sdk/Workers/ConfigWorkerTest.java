package com.bradania.android.sdk.Workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executors;

import app.location.GridStartPoint;
import app.prefs.SdkPreferences;
import app.probe.ProbeCommandsManager;
import standin.logger.LoggerServer;

@RunWith(RobolectricTestRunner.class)
public class ConfigWorkerTest {

    private final LoggerServer logger = new LoggerServer();
    private final List<String> ran = Collections.synchronizedList(new ArrayList<>());
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A fresh preferences singleton: the config stored here stays with this test.
        ReflectionHelpers.setStaticField(SdkPreferences.class, "instance", null);
        logger.start();
        System.setProperty("sdk.overrideUrl", logger.url());
        System.setProperty("sdk.configUrl", "http://127.0.0.1:9/config.json");
        ProbeCommandsManager.TESTS.put("CFGTEST", (context, params) -> {
            ran.add(params);
            return "|Echo=" + ProbeCommandsManager.parseParams(params).get("n");
        });
    }

    @After
    public void tearDown() {
        ProbeCommandsManager.TESTS.remove("CFGTEST");
        System.clearProperty("sdk.overrideUrl");
        logger.stop();
        ReflectionHelpers.setStaticField(SdkPreferences.class, "instance", null);
    }

    /**
     * Stores a config with one mobile job for this app (the country list optional) and the mobile
     * usage of the month that began at lastReset, and runs the worker at a fresh fix.
     */
    private ListenableWorker.Result runWorker(String jobId, String countries, float usedMb, long lastReset) throws Exception {
        String json = "{\"checkInterval\":3600,\"maxMobileMB\":50,\"jobs\":[{\"id\":\"" + jobId + "\",\"appIds\":[\""
                + app.getPackageName() + "\"]," + countries + "\"gridSize\":500,\"commands\":[{\"id\":\"c1\","
                + "\"command\":\"CFGTEST|n=7\",\"connectionType\":\"mobile\",\"count\":1,\"areaInterval\":3600,\"gridInterval\":600}]}]}";
        SdkPreferences prefs = SdkPreferences.getInstance(app);
        prefs.setGeofenceConfig(new Gson().fromJson(json, config.model.Config.class));
        prefs.setConfigLastRequestTime(System.currentTimeMillis());
        prefs.setUsedMbMobileConnection(usedMb);
        prefs.setLastMonthlyUpdateTime(lastReset);

        Location fix = new Location("gps");
        fix.setLatitude(48.85);
        fix.setLongitude(2.35);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        Data input = new Data.Builder().putBoolean("IS_FORCE_KEY", true)
                .putString("LOCATION_KEY", new Gson().toJson(GridStartPoint.fromLocation(fix))).build();
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), input, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null);
        ConfigWorker worker = new ConfigWorker(app, params);
        return Executors.newSingleThreadExecutor().submit(worker::doWork).get();
    }

    @Test
    public void configJobRunsItsCommandAndPostsTheResultLog() throws Exception {
        assertEquals(ListenableWorker.Result.success(), runWorker("job-run", "", 0, System.currentTimeMillis()));

        assertEquals(Collections.singletonList("n=7|"), ran);
        List<String> posted = logger.bodies("/logc");
        assertEquals(1, posted.size());
        assertTrue(posted.get(0), posted.get(0).contains("PROBE|id=c1|CFGTEST|Echo=7"));
        assertEquals(1, SdkPreferences.getInstance(app).getMapGeofenceActions().get("job-run").size());
    }

    /** Places every fix in France. */
    @Implements(Geocoder.class)
    public static class FranceGeocoder {
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.FRANCE);
            address.setCountryCode("FR");
            return Collections.singletonList(address);
        }
    }

    @Test
    @Config(shadows = FranceGeocoder.class)
    public void jobIsSkippedInAnotherCountryAndWhenTheMobileQuotaIsSpent() throws Exception {
        runWorker("job-country", "\"countries\":[\"DE\"],", 0, System.currentTimeMillis());
        runWorker("job-quota", "", 51, System.currentTimeMillis());

        assertTrue(ran.isEmpty());
        assertTrue(logger.bodies("/logc").isEmpty());
    }

    @Test
    public void aQuotaSpentInAMonthThatHasEndedNoLongerBlocksTheMobileJob() throws Exception {
        runWorker("job-month", "", 51, System.currentTimeMillis() - 31 * 24 * 3600 * 1000L);

        assertEquals(Collections.singletonList("n=7|"), ran);
        assertTrue(SdkPreferences.getInstance(app).getUsedMbMobileConnection() < 50);
    }
}
