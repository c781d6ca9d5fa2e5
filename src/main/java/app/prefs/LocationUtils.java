package app.prefs;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;

import com.bradania.android.sdk.Public.EDebug;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.json.JSONObject;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.geofence.listener.LocationCallback;
import app.geofence.listener.LocationService;

/** Location permission, fix requests and the place (country, city) of a fix. */
public final class LocationUtils {
    private LocationUtils() {
    }

    public static boolean hasLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && LocationManagerCompat.isLocationEnabled(lm);
    }

    public static boolean isPlayServicesAvailable(Context context) {
        try {
            return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
        } catch (Exception e) {
            return false;
        }
    }

    /** The newest fix the platform's providers still hold, else the SDK's stored one; null when neither exists. */
    public static Location getLastKnownLocation(Context context) {
        Location best = null;
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm != null && hasLocationPermission(context)) {
            for (String provider : lm.getProviders(true)) {
                Location fix = lm.getLastKnownLocation(provider);
                if (fix != null && (best == null || fix.getTime() > best.getTime())) {
                    best = fix;
                }
            }
        }
        return best != null ? best : SdkPreferences.getInstance(context).getLastLocation();
    }

    /** One fix from the SDK's shared location source, delivered to the callback. */
    public static void requestLocation(Context context, LocationCallback callback) {
        LocationService.getInstance(context.getApplicationContext()).requestOneTimeLocation(callback);
    }

    /** Waits up to timeoutMs for one fix; null when none came or the request failed. */
    public static Location requestLocation(Context context, long timeoutMs) {
        final Location[] result = new Location[1];
        final CountDownLatch done = new CountDownLatch(1);
        requestLocation(context, new LocationCallback() {
            @Override
            public void onLocation(Location location) {
                result[0] = location;
                done.countDown();
            }

            @Override
            public void onFailed(String reason) {
                EDebug.l("LocationUtils::requestLocation:onFailed: " + reason);
                done.countDown();
            }
        });
        try {
            done.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return result[0];
    }

    private static Address address(Context context, Location location, Locale locale) {
        if (location == null || !Geocoder.isPresent()) {
            return null;
        }
        try {
            List<Address> list = new Geocoder(context, locale).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            return list == null || list.isEmpty() ? null : list.get(0);
        } catch (Exception e) {
            EDebug.l(e);
            return null;
        }
    }

    /** ISO 3166 alpha-2 code of the fix's country, null when it cannot be resolved. */
    public static String getCountryCode(Context context, Location location) {
        Address address = address(context, location, Locale.getDefault());
        return address == null ? null : address.getCountryCode();
    }

    /** City of the fix, in English when inEnglish is set; "" when unknown. */
    public static String getCityName(Context context, Location location, boolean inEnglish) {
        Address address = address(context, location, inEnglish ? Locale.US : Locale.getDefault());
        return address == null || address.getLocality() == null ? "" : address.getLocality();
    }

    public static String getLocationDescription(Location location) {
        if (location == null) {
            return "null";
        }
        return String.format(Locale.US, "%s %.6f,%.6f acc=%.0f age=%ds", location.getProvider(), location.getLatitude(),
                location.getLongitude(), location.getAccuracy(), (System.currentTimeMillis() - location.getTime()) / 1000);
    }

    public static JSONObject toJson(Location location) {
        JSONObject json = new JSONObject();
        try {
            json.put("Lat", location.getLatitude());
            json.put("Lon", location.getLongitude());
            json.put("Acc", location.getAccuracy());
            json.put("Time", location.getTime());
            json.put("Provider", location.getProvider());
        } catch (Exception e) {
            EDebug.l(e);
        }
        return json;
    }
}
