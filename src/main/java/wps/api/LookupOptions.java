/*
 * Immutable pair of a street-address lookup mode and a time-zone flag, compared by value;
 * DEFAULT_OPTIONS stands for no street lookup and no time zone.
 */
package wps.api;

import java.io.Serializable;

public class LookupOptions implements Serializable {
    public static final LookupOptions DEFAULT_OPTIONS;
    public final StreetLookupMode streetAddressLookup;
    public final boolean timeZoneLookup;

    public LookupOptions(StreetLookupMode streetAddressLookup, boolean timeZoneLookup) {
        this.streetAddressLookup = streetAddressLookup;
        this.timeZoneLookup = timeZoneLookup;
    }

    public boolean isDefault() {
        return this.equals(DEFAULT_OPTIONS);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof LookupOptions)) {
            return false;
        } else {
            LookupOptions that = (LookupOptions)o;
            // Equal only when the time-zone flag matches and both hold the same mode object.
            return this.timeZoneLookup != that.timeZoneLookup ? false : this.streetAddressLookup == that.streetAddressLookup;
        }
    }

    @Override
    public int hashCode() {
        return this.streetAddressLookup.hashCode() * 31 + (this.timeZoneLookup ? 1 : 0);
    }

    @Override
    public String toString() {
        // For example, a mode with time zone prints as "<mode> address with tz", and without it as
        // "<mode> address".
        return this.streetAddressLookup + " address" + (this.timeZoneLookup ? " with tz" : "");
    }

    static {
        DEFAULT_OPTIONS = new LookupOptions(StreetLookupMode.WPS_NO_STREET_ADDRESS_LOOKUP, false);
    }
}
