/*
 * Gets fixes from the platform LocationManager by listening on both the GPS and network providers,
 * and passes on only fixes that pass isLocationValid (accuracy under 200 m, age under 30 s).
 * startLocationUpdates runs on a new thread: it stores the subscriber, clears the stopped flag,
 * replays the cached lastLocation if it is still valid, then registers the listener through
 * requestUpdates. Each accepted fix goes through updateLocation, which caches it and hands it to
 * the subscriber. requestOneTimeLocation wraps the caller's callback so that the first fix or
 * failure is delivered and then stopLocationUpdates unregisters the listener and clears both
 * callbacks. isLocationValid is static and is also used by PassiveLocationHelper.
 */
package app.geofence.listener;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;

import com.bradania.android.sdk.Public.EDebug;

import java.util.concurrent.TimeUnit;

public class OldLocationManagerHelper implements LocationHelper {
    /**
     * Holds the application context, so the helper does not keep a shorter-lived context such as
     * an activity alive.
     */
    private Context context;
    private LocationManager locationManager;
    /**
     * Last accepted fix; startLocationUpdates replays it to a new subscriber if it is still valid
     * and clears it otherwise.
     */
    private Location lastLocation;
    /**
     * Caller's callback from requestOneTimeLocation; stopLocationUpdates nulls it, after which the
     * wrapper's null checks skip it.
     */
    private LocationCallback oneTimeCallback = null;
    private LocationCallback subscriber = null;
    /**
     * Set by stopLocationUpdates and cleared by startLocationUpdates; a fix arriving while it is
     * set unregisters the listener instead of being delivered.
     */
    private boolean stopped = false;
    private int minAccuracy; // in meters
    private long maxAge; // in milliseconds

    /**
     * One listener instance is registered with both providers, so a single removeUpdates call
     * detaches it from both.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // STOP CURRENT
            if (stopped) {
                EDebug.l("SCOldLocationManagerHelper::onLocationChanged::onLocationResult(): STOP!");
                // Fixes can still arrive after a stop; unregistering here detaches the listener
                // once more.
                stopLocationUpdates();
                return;
            }

            // SEND
            if (isLocationValid(location, minAccuracy, maxAge)) {
                // A fix that fails the check is dropped and lastLocation keeps its previous value.
                updateLocation(location);
                EDebug.l("SCOldLocationManagerHelper::locationCallback::onLocationResult(): %f %f acc = %f",
                        lastLocation.getLatitude(),
                        lastLocation.getLongitude(),
                        lastLocation.getAccuracy()
                );
            }
        }
    };

    /**
     * Accuracy and age limits are fixed here rather than read from preferences.
     */
    public OldLocationManagerHelper(Context context) {
        this.context = context.getApplicationContext();
        this.minAccuracy = 200;
        this.maxAge = 30 * 1000;
    }

    /**
     * Registers the shared listener on GPS and network with a zero minimum distance, so updates
     * are not held back when the device stays still. Any exception, including both providers being
     * disabled, reports "FATAL ERROR: " plus the message to the callbacks and stops updates.
     */
    @SuppressLint("MissingPermission")
    private void requestUpdates(Context context, long interval) {
        EDebug.l("SCOldLocationManagerHelper::requestLocationManagerLocation()");

        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        EDebug.l("SCOldLocationManagerHelper:: isGPSEnabled -> " + isGPSEnabled + " | isNetworkEnabled -> " + isNetworkEnabled);

        try {
            if (isGPSEnabled || isNetworkEnabled) {
                // Both branches deliver callbacks on the main thread; the thread started by
                // startLocationUpdates has no Looper of its own to receive them.
                if (Build.VERSION.SDK_INT >= 30) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval, 0, context.getMainExecutor(), locationListener);
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, interval, 0, context.getMainExecutor(), locationListener);
                } else {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval, 0, locationListener, Looper.getMainLooper());
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, interval, 0, locationListener, Looper.getMainLooper());
                }
            } else {
                // Sends the case where both providers are disabled down the same failure path as a
                // registration error.
                throw new Exception("Disabled GPS and/or Network provides");
            }

        } catch (Exception e) {
            EDebug.l(e);
            // Callbacks are notified before stopLocationUpdates because that call nulls them.
            if (subscriber != null)
                subscriber.onFailed("FATAL ERROR: " + e.getMessage());
            if (oneTimeCallback != null)
                oneTimeCallback.onFailed("FATAL ERROR: " + e.getMessage());
            stopLocationUpdates();
        }
    }

    /**
     * Synchronized because this runs both on the worker thread (replay) and on the main thread
     * (listener).
     */
    private synchronized void updateLocation(Location location) {
        EDebug.l("==== NEW LOCATION! ====");
        EDebug.l("Location -> " + location);

        this.lastLocation = location;

        if (subscriber != null)
            subscriber.onLocation(location);
    }

    /**
     * Age comes from elapsed-realtime nanoseconds when the fix carries them, which wall-clock
     * changes do not affect, and otherwise from the wall clock minus getTime. Example with limits
     * 200 and 30000: accuracy 150 m at 10 000 ms old is valid; accuracy exactly 200 m is not,
     * because both comparisons are strict.
     */
    public static boolean isLocationValid(Location lastLocation, int minAccuracy, long maxAge) {
        if (lastLocation == null)
            return false;

        // An elapsed-realtime value of 0 is taken as unset, so the wall-clock fallback is used.
        long locationAge = lastLocation.getElapsedRealtimeNanos() != 0 ?
                TimeUnit.MILLISECONDS.convert(SystemClock.elapsedRealtimeNanos() - lastLocation.getElapsedRealtimeNanos(), TimeUnit.NANOSECONDS)
                : System.currentTimeMillis() - lastLocation.getTime();

        float accuracy = lastLocation.getAccuracy();

        return (accuracy < minAccuracy && locationAge < maxAge);
    }

    @Override
    public void stopLocationUpdates() {
        EDebug.l("SCOldLocationManagerHelper:stopLocationUpdates()");

        oneTimeCallback = null;
        subscriber = null;
        stopped = true;

        // locationManager stays null until requestUpdates runs, so stopping before a start only
        // clears state.
        if (locationManager != null)
            locationManager.removeUpdates(locationListener);
    }

    /**
     * Returns at once and does its work on a new thread. A Throwable thrown there goes only to
     * EDebug.l, and the caller gets no failure callback for it.
     */
    @Override
    public void startLocationUpdates(final long intervalMs, final LocationCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    EDebug.l("SCOldLocationManagerHelper::requestPeriodicLocation()");

                    subscriber = callback;
                    stopped = false;

                    // send last known location if it is valid
                    if (!OldLocationManagerHelper.isLocationValid(lastLocation, minAccuracy, maxAge))
                        lastLocation = null;
                    else
                        updateLocation(lastLocation);

                    requestUpdates(context, intervalMs);
                } catch (Throwable e) {
                    EDebug.l(e);
                }
            }
        }).start();
    }

    /**
     * The wrapper becomes the subscriber with a 2000 ms interval, so the first valid fix, which
     * may be the replayed cached one, ends the request. On a registration failure the wrapper
     * calls the caller's onFailed and stops; by the time requestUpdates checks oneTimeCallback it
     * is already null, so the caller hears once.
     */
    @Override
    public void requestOneTimeLocation(final LocationCallback callback) {
        EDebug.l("SCOldLocationManagerHelper:requestOneTimeLocation()");

        oneTimeCallback = callback;
        startLocationUpdates(2000, new LocationCallback() {
            @Override
            public void onLocation(Location location) {
                EDebug.l("SCOldLocationManagerHelper:requestOneTimeLocation():onNewLocation");
                // The null check is needed because stopLocationUpdates may already have cleared
                // the callback.
                if (oneTimeCallback != null)
                    oneTimeCallback.onLocation(location);
                stopLocationUpdates();
            }

            @Override
            public void onFailed(String error) {
                EDebug.l("SCOldLocationManagerHelper:requestOneTimeLocation():onFailed: " + error);
                if (oneTimeCallback != null)
                    oneTimeCallback.onFailed(error);
                stopLocationUpdates();
            }
        });
    }

    @Override
    public String getProviderName() {
        // A constant identifier for this helper.
        return "SC_OLD_LOCATION_MANAGER";
    }
}
