/*
 * Registers two Play Services geofences that both deliver to one broadcast PendingIntent for
 * GeofenceBroadcastReceiver. "MainArea" is a small circle whose centre is snapped to a 100 m grid
 * anchored at the first main location ever stored. "BigArea" is a 100 km circle, registered only
 * while no big-area centre is stored. Each centre is saved to SdkPreferences as GridStartPoint
 * JSON, only after Play Services reports success. start, addGeofence or addBigGeofence must create
 * geofencingClient before any register method uses it.
 */
package app.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.bradania.android.sdk.BroadcastReceivers.GeofenceBroadcastReceiver;
import com.bradania.android.sdk.Public.EDebug;

import app.geofence.listener.LocationCallback;
import app.location.GridStartPoint;
import app.prefs.LocationUtils;
import app.prefs.SdkPreferences;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.gson.Gson;

public class GeofenceHelper {

    /**
     * 50·√2 ≈ 70.71 m, the half-diagonal of a 100 m square, so the circle just covers a 100 × 100
     * m grid cell centred on the snapped point.
     */
    public static final float mainAreaRadius = (float) (50 * Math.sqrt(2));

    /**
     * Null until start, addGeofence or addBigGeofence assigns it. The register methods dereference
     * it without a check.
     */
    GeofencingClient geofencingClient;
    Context context;

    /**
     * Built lazily by getPendingIntent and reused, so both geofences report through the same
     * intent.
     */
    PendingIntent pendingIntent;
    Gson gson;

    public GeofenceHelper(Context context) {
        pendingIntent = null;
        this.context = context.getApplicationContext();
        gson = new Gson();
    }

    /**
     * The message becomes the request id ("MainArea" or "BigArea"). -1 is the never-expire value.
     * 7 is ENTER | EXIT | DWELL (1 | 2 | 4), with DWELL fired after 3 minutes inside.
     */
    private Geofence buildGeofence(Location location, float radius, String message) {
        return new Geofence.Builder()
                .setRequestId(message)
                .setCircularRegion(location.getLatitude(), location.getLongitude(), radius)
                .setNotificationResponsiveness(5000)
                .setExpirationDuration(-1)
                .setTransitionTypes(7)
                .setLoiteringDelay(3 * 60 * 1000) // 3 min
                .build();
    }

    private GeofencingRequest buildGeofencingRequest(Geofence geofence) {

        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

        builder.addGeofence(geofence);

        return builder.build();

    }

    /**
     * Asynchronous one-shot fix. On success the main geofence is registered, and the big one as
     * well if no big centre has been saved yet.
     */
    private void requestInitialLocation() {
        LocationUtils.requestLocation(context, new LocationCallback() {
            @Override
            public void onLocation(Location location) {
                if (location != null) {
                    registerMainGeofence(location);
                    Location biGArea = getBigAreaLocation();
                    if (biGArea == null) {
                        EDebug.l("GeofenceHelper::requestLocationAndRegisterGeofence: register BIG geofence");
                        registerBigGeofence(location);
                    }
                } else {
                    EDebug.l("@ GeofenceHelper::onLocationUpdateListener: location == null");
                }
            }

            @Override
            public void onFailed(String msg) {
                EDebug.l("@ GeofenceHelper::requestOneTimeLocation:onFailed: " + msg);
            }
        });

    }

    /**
     * The centre is stored only in onSuccess, so after a failure getBigAreaLocation stays null and
     * the next registration pass tries again.
     */
    private void registerBigGeofence(final Location location) {
        GeofencingRequest geofencingRequest = buildGeofencingRequest(buildGeofence(location, 100000F, "BigArea"));
        geofencingClient.addGeofences(geofencingRequest, getPendingIntent())
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        EDebug.l("GeofenceHelper::registerBigGeofence::onSuccess");
                        storeBigAreaLocation(location);
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        EDebug.l("@ GeofenceHelper::registerBigGeofence::onFailure");
                        EDebug.l(e);
                    }
                });
    }

    private PendingIntent getPendingIntent() {
        if (pendingIntent != null) {
            return pendingIntent;
        }
        Intent intent = new Intent(context, GeofenceBroadcastReceiver.class);
        // FLAG_MUTABLE lets Play Services fill the geofencing event into the delivered intent.
        // Request code 0 with FLAG_UPDATE_CURRENT resolves to the same broadcast each time.
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        return pendingIntent;
    }

    private void registerMainGeofence(final Location location) {
        try {
            final SdkPreferences instance = SdkPreferences.getInstance(context);
            final String testFirstLocationsJson = instance.getTestFirstLocationsJson();
            // With no anchor yet, the raw location is registered, and storeMainAreaLocation then
            // saves it as the anchor.
            if (testFirstLocationsJson != null) {
                // Snap the location to the 100 m grid anchored at the first stored location
                final GridStartPoint gridStartPoint = gson.fromJson(testFirstLocationsJson, GridStartPoint.class);
                final Location startLocation = gridStartPoint.toLocation();

                long[] deltaInMeters = ConfigJobHelper.latLonToGridOffset(
                        startLocation.getLatitude(),
                        startLocation.getLongitude(),
                        location.getLatitude(),
                        location.getLongitude());

                boolean isLatNegative = deltaInMeters[0] < 0;
                boolean isLonNegative = deltaInMeters[1] < 0;
                // Adding 50 to the magnitude before the truncating division by 100 rounds to the
                // nearest 100 m step, half away from zero. Signs are restored afterwards, so the
                // rounding is symmetric around the anchor.
                deltaInMeters[0] = Math.abs(deltaInMeters[0]) + 50;
                deltaInMeters[1] = Math.abs(deltaInMeters[1]) + 50;

                if (isLatNegative)
                    deltaInMeters[0] *= -1;
                if (isLonNegative)
                    deltaInMeters[1] *= -1;


                // Example: offsets of 149 m and −150 m become 199 and −200, giving 1 and −2 steps,
                // so the centre moves to +100 m and −200 m from the anchor.
                int latNrSteps = (int) (deltaInMeters[0] / 100);
                int lonNrSteps = (int) (deltaInMeters[1] / 100);
                double[] newMainLocation = ConfigJobHelper.offsetLatLon(startLocation.getLatitude(),
                        startLocation.getLongitude(), latNrSteps * 100, lonNrSteps * 100);
                // Overwrites the caller's Location in place, so onSuccess stores the snapped
                // centre and not the raw fix.
                location.setLatitude(newMainLocation[0]);
                location.setLongitude(newMainLocation[1]);
            }
            GeofencingRequest geofencingRequest = buildGeofencingRequest(buildGeofence(location, mainAreaRadius, "MainArea"));
            geofencingClient.addGeofences(geofencingRequest, getPendingIntent())
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            EDebug.l("GeofenceHelper::registerGeofence::onSuccess");
                            storeMainAreaLocation(location);
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            EDebug.l("@ GeofenceHelper::registerGeofence::onFailure");
                            EDebug.l(e);
                        }
                    });
        } catch (Exception e) {
            EDebug.l(e);
        }
    }

    /**
     * The anchor is written only once, by the first successful main registration. The last active
     * centre is replaced every time.
     */
    private void storeMainAreaLocation(Location location) {

        final SdkPreferences instance = SdkPreferences.getInstance(context);
        final GridStartPoint gridStartPoint = GridStartPoint.fromLocation(location);

        if (instance.getTestFirstLocationsJson() == null) {
            final String startPointJson = gson.toJson(gridStartPoint);
            instance.setTestFirstLocationsJson(startPointJson);
        }
        final String lastLocationJson = gson.toJson(gridStartPoint);
        instance.setLastActiveTestGeofenceLocation(lastLocationJson);
        onAreaSaved(instance, gridStartPoint);
    }

    /**
     * Overwrites any earlier big-area centre.
     */
    private void storeBigAreaLocation(Location location) {

        final SdkPreferences instance = SdkPreferences.getInstance(context);
        final GridStartPoint gridStartPoint = GridStartPoint.fromLocation(location);

        final String geofenceLocation = gson.toJson(gridStartPoint);
        instance.setBigTestAreaLocationsJson(geofenceLocation);
    }

    private void onAreaSaved(SdkPreferences instance, GridStartPoint gridStartPoint) {
    }

    /**
     * Returns right away; the geofences are added later from the location callback.
     */
    public void start() {

        geofencingClient = LocationServices.getGeofencingClient(context);

        requestInitialLocation();
    }

    public void addGeofence(Location newLocation) {

        // With no location, falls back to start, which requests a fix first.
        if (newLocation == null) {
            start();
            return;
        }

        // Both register calls below need the client, so it is refreshed here.
        geofencingClient = LocationServices.getGeofencingClient(context);

        Location biGArea = getBigAreaLocation();

        if (biGArea == null) {
            EDebug.l("GeofenceHelper::addGeofence: register BIG geofence");
            registerBigGeofence(newLocation);
        }

        // Big and main registrations run independently; a failure of one does not stop the other.
        registerMainGeofence(newLocation);
    }

    /**
     * Uses the passed context, not the stored one. It compares against the stored big centre with
     * the same 100 km radius that the big geofence was registered with.
     */
    public boolean isInsideBigArea(Context context, Location currentLocation) {
        String valueJson = SdkPreferences.getInstance(context).getBigTestAreaLocationsJson();
        if (valueJson == null || currentLocation == null || context == null)
            return false;
        Location bigLocation = new Gson().fromJson(valueJson, GridStartPoint.class).toLocation();
        float[] distance = new float[3];
        // distanceBetween writes the distance in metres to distance[0]; the other slots take
        // bearings.
        Location.distanceBetween(currentLocation.getLatitude(),currentLocation.getLongitude(), bigLocation.getLatitude(), bigLocation.getLongitude(), distance);
        if (distance[0] < 100000F )
            return true;
        return false;
    }

    /**
     * Null until a big geofence has been registered successfully. requestInitialLocation and
     * addGeofence use that null to decide whether to register one.
     */
    public Location getBigAreaLocation() {
        String valueJson = SdkPreferences.getInstance(context).getBigTestAreaLocationsJson();
        Location bigLocation;
        if (valueJson == null) {
            bigLocation = null;
            EDebug.l("GeofenceHelper::setBigTestAreaLocationsJson == NULL");
        } else {
            bigLocation = gson.fromJson(valueJson, GridStartPoint.class).toLocation();
        }
        return bigLocation;
    }

    /**
     * Registers without checking for a stored centre; Play Services replaces an existing geofence
     * that has the same "BigArea" request id.
     */
    public void addBigGeofence(Location location) {
        geofencingClient = LocationServices.getGeofencingClient(context);
        registerBigGeofence(location);
    }

}
