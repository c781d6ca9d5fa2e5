package app.geofence.listener;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

    private final List<String> events = new ArrayList<>();

    private LocationCallback record() {
        return new LocationCallback() {
            @Override
            public void onLocation(Location location) {
                events.add("fix " + location.getLatitude());
            }

            @Override
            public void onFailed(String reason) {
                events.add("failed");
            }
        };
    }

    private void waitFor(int count) throws InterruptedException {
        for (int i = 0; i < 100 && events.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void typesGiveTheirSourceAndAOneTimeRequestGetsOneFixOrAFailure() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        assertEquals("SC_PASSIVE", LocationService.create(app, "SC_PASSIVE").getProviderName());
        assertEquals("SC_OLD_LOCATION_MANAGER", LocationService.create(app, "SC_MAIN").getProviderName());

        ShadowLocationManager locationManager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        LocationHelper helper = LocationService.create(app, "SC_OLD_LOCATION_MANAGER");
        helper.requestOneTimeLocation(record());
        waitFor(1);
        assertEquals("failed", events.get(0));

        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        LocationService.getInstance(app).requestOneTimeLocation(record());
        for (int i = 0; i < 100 && locationManager.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty(); i++) {
            Thread.sleep(20);
        }
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.5);
        fix.setAccuracy(20);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locationManager.simulateLocation(fix);
        locationManager.simulateLocation(fix);
        waitFor(2);
        assertEquals("fix 45.5", events.get(1));
        assertEquals(2, events.size());
        assertTrue(locationManager.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
    }
}
