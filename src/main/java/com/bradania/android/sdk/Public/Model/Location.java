package com.bradania.android.sdk.Public.Model;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Locale;

import passive.measure.TelephonyProvider;

/**
 * A place by city and country: the device's country in a server-list request, a server's site in
 * the answer.
 */
public class Location {
    public String City;
    public String Country;
    public String CountryCode;

    public Location() {
    }

    /** The device's country from the network it is on, else from the locale. */
    public Location(Context context) {
        TelephonyManager tm = TelephonyProvider.getInstance().getTelephonyManager(context);
        String iso = tm != null ? tm.getNetworkCountryIso() : null;
        if (iso == null || iso.isEmpty()) iso = Locale.getDefault().getCountry();
        CountryCode = iso.toUpperCase(Locale.ROOT);
        Country = new Locale("", CountryCode).getDisplayCountry(Locale.ENGLISH);
    }
}
