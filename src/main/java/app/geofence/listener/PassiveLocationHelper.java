/*
 * Collects fixes without requesting any of its own. When Play services is available it uses the
 * fused client at no-power priority on a dedicated HandlerThread; otherwise it listens on the
 * platform passive provider on the main looper. Both paths filter with
 * OldLocationManagerHelper.isLocationValid, using accuracy and age limits read from
 * SdkPreferences, and feed notifySubscriber. That method checks the fix again, allows at most one
 * delivery per 5 seconds, saves the fix to preferences on a background thread, caches a copy and
 * calls the subscriber. startLocationUpdates checks permission and the location setting before
 * choosing a path, and requestOneTimeLocation stops all updates after the first result or failure.
 */
package app.geofence.listener;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.bradania.android.sdk.Public.EDebug;

import app.prefs.LocationUtils;
import app.prefs.SdkPreferences;

import java.util.List;

public class PassiveLocationHelper implements LocationHelper {
    Context context;
    LocationManager locationManager = null;
    /**
     * Written on the thread started by startLocationUpdates and read by notifySubscriber on the
     * callback threads.
     */
    LocationCallback subscriber = null;
    Location lastLocation = null;
    /**
     * Wall-clock time of the last delivery; starting at 0 lets the first valid fix pass the
     * throttle.
     */
    long lastNotifyTime = 0;

    /**
     * Created on each requestFusedUpdates call and quit by stopLocationUpdates.
     */
    HandlerThread handlerThread = null;
    FusedLocationProviderClient fusedClient;

    int minDistance = 5; // meters
    /**
     * This limit and maxAge are loaded from SdkPreferences in the constructor.
     */
    private int minAccuracy; // in meters
    private long maxAge; // in milliseconds

    /**
     * Runs on the HandlerThread's looper. A batch can hold several fixes, and each valid one is
     * offered in order; because of the 5-second throttle, usually only the first valid fix in a
     * batch is delivered.
     */
    private com.google.android.gms.location.LocationCallback fusedCallback = new com.google.android.gms.location.LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            EDebug.l("PassiveLocationHelper::fusedLocationCallback::onLocationResult()");
            List<Location> locations = locationResult.getLocations();
            if (locations.isEmpty())
                return;

            for(Location location : locations) {
                if (OldLocationManagerHelper.isLocationValid(location, minAccuracy, maxAge)) {
                    notifySubscriber(location);
                }
            }
        }
    };

    /**
     * Used only on the passive-provider path and runs on the main looper; provider status changes
     * are ignored.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location newLocation) {
            if (newLocation == null) {
                EDebug.l("! PassiveLocationHelper::useLocationManager: Location == NULL");
                return;
            }
            if (OldLocationManagerHelper.isLocationValid(newLocation, minAccuracy, maxAge))
                notifySubscriber(newLocation);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public PassiveLocationHelper(Context context) {
        this.context = context.getApplicationContext();
        this.minAccuracy = SdkPreferences.getInstance(context.getApplicationContext()).getLocationHelperMinValidAccuracy();
        this.maxAge = SdkPreferences.getInstance(context.getApplicationContext()).getLocationHelperMaxValidTimeMs();
    }

    @SuppressLint("MissingPermission")
    private void requestPassiveUpdates(long intervalMs) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        locationManager.requestLocationUpdates(
                LocationManager.PASSIVE_PROVIDER,
                intervalMs,
                5.0F,
                locationListener,
                Looper.getMainLooper()
        );
    }

    private void notifySubscriber(Location location) {
        EDebug.l("====================================================");
        EDebug.l("PassiveLocationHelper::notifySubscriber(): " + LocationUtils.getLocationDescription(location));
        EDebug.l("====================================================");

        if (subscriber == null) {
            EDebug.l("@ subscriber == null");
            return;
        }

        // Repeats the check the callers make, so any fix that reaches this point meets the same
        // limits.
        if (!OldLocationManagerHelper.isLocationValid(location, minAccuracy, maxAge)) {
            EDebug.l("! PassiveLocationHelper::notifySubscriber:: Location is NOT valid");
            return;
        }

        // Example: after a delivery at t=10 000, a fix at 13 000 (3000 ms later) is dropped, while
        // one at 15 000 (exactly 5000 ms) passes because the test is strict.
        if ((System.currentTimeMillis() - lastNotifyTime) < 5000) {
            EDebug.l("! PassiveLocationHelper::notifySubscriber:: PREVENT SPAM LOCATION");
            return;
        }

        lastNotifyTime = System.currentTimeMillis();

        // Runs the preference write on its own thread so the callback thread does not wait for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SdkPreferences.getInstance(context).setLastLocation(location);
            }
        }).start();

        // The cache keeps a copy, and the subscriber receives the original object.
        lastLocation = new Location(location);
        subscriber.onLocation(location);
    }

    @SuppressLint("MissingPermission")
    private void requestFusedUpdates(long intervalMs) {
        // ==== Create a new Looper thread ====
        handlerThread = new HandlerThread("SDK_passive_location_helper_request");
        handlerThread.start();

        fusedClient = LocationServices.getFusedLocationProviderClient(context);

        // ==== Create the location request to start receiving updates, with no-power priority ===
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(intervalMs);
        locationRequest.setFastestInterval(intervalMs);
        locationRequest.setPriority(LocationRequest.PRIORITY_NO_POWER);

        // wait until the looper thread is running
        while (!handlerThread.isAlive()) {
        }

        // ===  Start requesting location updates ===
        fusedClient.requestLocationUpdates(
                locationRequest,
                fusedCallback,
                handlerThread.getLooper());
    }

    @Override
    public void stopLocationUpdates() {
        EDebug.l("PassiveLocationHelper:stopLocationUpdates()");

        // Each removal is guarded, so stopping works whichever path ran, or if neither did.
        if (fusedClient != null)
            fusedClient.removeLocationUpdates(fusedCallback);

        if (locationManager != null && locationListener != null)
            locationManager.removeUpdates(locationListener);

        // Ends the looper thread; the next requestFusedUpdates call creates a new one.
        if (handlerThread != null)
            handlerThread.quit();
    }

    @Override
    public void startLocationUpdates(final long intervalMs, final LocationCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                EDebug.l("PassiveLocationHelper::startLocationUpdates()");

                // Set before the check so that a failure can be reported through it.
                subscriber = callback;

                // Missing permission and a disabled location setting give the same failure, and no
                // updates are registered.
                if (!LocationUtils.hasLocationPermission(context) || !LocationUtils.isLocationEnabled(context)) {
                    EDebug.l("PassiveLocationHelper::startLocationUpdates: Permission not granted or disabled location service!");
                    subscriber.onFailed("Permission not granted or disabled location service");
                    return;
                }

                if (LocationUtils.isPlayServicesAvailable(context)) {
                    requestFusedUpdates(intervalMs);
                } else {
                    requestPassiveUpdates(intervalMs);
                }
            }
        }).start();
    }

    @Override
    public void requestOneTimeLocation(final LocationCallback callback) {
        startLocationUpdates(1000, new LocationCallback() {
            @Override
            public void onLocation(Location location) {
                callback.onLocation(location);
                stopLocationUpdates();
            }
            @Override
            public void onFailed(String error) {
                callback.onFailed(error);
                stopLocationUpdates();
            }
        });
    }

    @Override
    public String getProviderName() {
        return "SC_PASSIVE";
    }
}
