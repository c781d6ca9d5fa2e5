package com.bradania.bh.weather.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import app.prefs.SdkPreferences;
import standin.sdk.SdkConfigServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateReceiverTest {

    @Test
    public void appUpdateRearmsTheAlarmAndRunsTheSdkLaunchTests() throws Exception {
        SdkConfigServer sdkServer = new SdkConfigServer();
        sdkServer.start();
        System.setProperty("sdk.configUrl", sdkServer.url() + "/config");
        try {
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(26.2285);
            fix.setLongitude(50.5860);
            ShadowLocationManager locations = shadowOf(app.getSystemService(LocationManager.class));
            locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

            int launches = SdkPreferences.getInstance(app).getLaunchCount();
            app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
            shadowOf(Looper.getMainLooper()).idle();

            assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().stream()
                    .map(alarm -> shadowOf(alarm.operation).getSavedIntent().getComponent())
                    .anyMatch(c -> c != null && c.getClassName().equals(AlarmReceiver.class.getName())));
            assertEquals(launches + 1, SdkPreferences.getInstance(app).getLaunchCount());
        } finally {
            // The property stays (one JVM per test class): the SDK's threads may still read it.
            sdkServer.stop();
        }
    }
}
