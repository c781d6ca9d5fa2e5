/*
 * Decides whether GDPR handling applies to the host app, through one shared static cache that
 * every check reads and writes. Each check goes in this order: two fixed package names give false,
 * packages in the geofence config's disabledGDPRApps give false, a stored preference flag of false
 * gives false, an already cached answer is returned, and only then is the country code matched
 * against a fixed code set. setConsent stores the flag and clears the cache, so the next check
 * recomputes it.
 */
package app.geofence;

import android.content.Context;
import android.location.Location;

import com.bradania.android.sdk.Public.EDebug;

import app.prefs.LocationUtils;
import app.prefs.SdkPreferences;
import config.model.Config;

import java.util.HashSet;
import java.util.List;

public final class GdprUtils {

    /**
     * Upper-case ISO 3166 alpha-2 codes counted as GDPR countries; callers upper-case the code
     * before the lookup.
     */
    private static HashSet<String> gdprCountries = new HashSet<String>() {{
        add("KR");
        add("JP");
        add("BR");
        add("AT"); // Austria
        add("BE"); // Belgium
        add("BG"); // Bulgaria
        add("HR"); // Croatia
        add("CY"); // Cyprus
        add("CZ"); // Czech Republic
        add("DK"); // Denmark
        add("EE"); // Estonia
        add("FI"); // Finland
        add("FR"); // France
        add("DE"); // Germany
        add("GR"); // Greece
        add("HU"); // Hungary
        add("IE"); // Ireland
        add("IT"); // Italy
        add("LV"); // Latvia
        add("LT"); // Lithuania
        add("LU"); // Luxembourg
        add("MT"); // Malta
        add("NL"); // Netherlands
        add("PL"); // Poland
        add("PT"); // Portugal
        add("RO"); // Romania
        add("SK"); // Slovakia
        add("SI"); // Slovenia
        add("ES"); // Spain
        add("SE"); // Sweden
        add("GB"); // United Kingdom
        //EEA
        add("IS");// Iceland
        add("NO");//Norway
        add("GP"); //Guadeloupe
        add("GF"); //French Guiana
        add("MQ"); //Martinique
        add("YT"); //Mayotte
        add("RE"); //Reunion
        add("MF"); //Saint Martin
        // Principality of Liechtenstein
        add("LI");
    }};

    /**
     * Null means no answer yet. Both isGdprForLocation and isGdprForCountry read and write it, so
     * the first one to compute a country answer also decides the other's result until setConsent
     * clears it.
     */
    private static Boolean cachedGdpr = null;

    /**
     * A null context is ignored and nothing is stored. A stored flag clears the cached answer.
     */
    public static void setConsent(Context context, boolean b) {
        if (context == null)
            return;

        SdkPreferences.getInstance(context.getApplicationContext()).setGdpr(b);
        // Without this reset, a cached country answer from before the change would keep being
        // returned once the flag is true.
        cachedGdpr = null;
    }

    public static boolean isGdpr(Context context) {
        return isGdprForLocation(context, null);
    }

    public static boolean isGdprForLocation(Context context, Location location) {
        context = context.getApplicationContext();
        final String packageName = context.getPackageName();
        // These two packages return false without touching the cache.
        if (context.getPackageName().contentEquals("example.mainapp") || context.getPackageName().contentEquals("example.partnerapp"))
            return false;

        Config config = SdkPreferences.getInstance(context).getGeofenceConfig();
        List<String> nonGdrpPackages = config == null ? null : config.disabledGDPRApps;

        if (nonGdrpPackages != null && !nonGdrpPackages.isEmpty()) {
            for (String s : nonGdrpPackages) {
                if (packageName.contentEquals(s)) {
                    // Assigns and returns in one step, so this app also caches false.
                    return cachedGdpr = false;
                }
            }
        }
        // Checked before the cache, so a false flag always wins over an earlier cached true, and
        // overwrites the cache with false.
        if (!SdkPreferences.getInstance(context).getGdpr()) {
            cachedGdpr = false;
            EDebug.l("** isGDPR -> " + cachedGdpr);
            return cachedGdpr;
        }
        // Only reached while the flag is true, so this is a country answer cached by an earlier
        // call.
        if (cachedGdpr != null) {
            EDebug.l("** isGDPR -> " + cachedGdpr);
            return cachedGdpr;
        }

        try {
            final String iso3166alpha2 = LocationUtils.getCountryCode(context, location);
            // A missing country code is treated as GDPR (true) and not cached, so a later call
            // looks the country up again.
            if (iso3166alpha2==null || iso3166alpha2.isEmpty()) {
                return true;
            }
            // For example, "de" becomes "DE" and gives true, while "US" gives false; either result
            // is cached.
            cachedGdpr = gdprCountries.contains(iso3166alpha2.toUpperCase());
            EDebug.l("** isGDPR -> " + cachedGdpr);
            return cachedGdpr;
        } catch (Exception e) {
            EDebug.l(e);
        }
        // A failed lookup is an unknown country: it answers true without caching it.
        return true;
    }
    /**
     * Same checks as isGdprForLocation, but with the caller's code in place of a lookup. The code
     * must be non-null when it is reached, because it is upper-cased. Once an answer is cached,
     * the passed code is not consulted until setConsent clears the cache.
     */
    public static boolean isGdprForCountry(Context context, String iso3166alpha2) {
        context = context.getApplicationContext();
        final String packageName = context.getPackageName();
        if (packageName.contentEquals("example.mainapp") || context.getPackageName().contentEquals("example.partnerapp"))
            return false;

        Config config = SdkPreferences.getInstance(context).getGeofenceConfig();
        List<String> nonGdrpPackages = config == null ? null : config.disabledGDPRApps;
        if (nonGdrpPackages!=null && !nonGdrpPackages.isEmpty()) {
            for (String s : nonGdrpPackages) {
                if (packageName.contentEquals(s)) {
                    return cachedGdpr = false;
                }
            }
        }
        if (!SdkPreferences.getInstance(context).getGdpr()) {
            cachedGdpr = false;
            EDebug.l("** isGDPR -> " + cachedGdpr);
            return cachedGdpr;
        }
        if (cachedGdpr != null) {
            EDebug.l("** isGDPR -> " + cachedGdpr);
            return cachedGdpr;
        }
        cachedGdpr =gdprCountries.contains(iso3166alpha2.toUpperCase());
        EDebug.l("** isGDPR -> " + cachedGdpr);
        return cachedGdpr;
    }

}
