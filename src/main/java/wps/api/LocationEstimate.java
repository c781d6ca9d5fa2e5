/*
 * A location fix extended with a provider name, lookup options, label, source info, time and a
 * smoothing flag. Classification helpers combine the provider string with the counts and accuracy
 * from LocationFixBase. They mark a fix as GPS-like, network-like, coarse, unverified or needing
 * refresh. The match methods decide whether an estimate made with some lookup options can answer a
 * request for others. improveAccuracy widens the accuracy radius as time passes, and
 * LOCATION_ORDER gives a field-by-field ordering.
 */
package wps.api;

import cell.CellInfo2;
import info.HasLocationInfo;
import info.LocationInfo;
import report.LocationReport;
import util.SetUtil;
import wifi.AccessPoint;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class LocationEstimate extends LocationFixBase implements HasLocationInfo {
    /**
     * Nulls sort first. Otherwise fields are compared in turn: source, latitude, longitude,
     * satellite count, altitude presence then value, speed presence then value, and finally
     * accuracy. A fix without altitude or speed sorts before one that has it.
     */
    public static final Comparator<LocationEstimate> LOCATION_ORDER = new Comparator<LocationEstimate>() {
        @Override
        public int compare(LocationEstimate lhs, LocationEstimate rhs) {
            if (lhs == rhs) {
                return 0;
            } else if (lhs == null) {
                return -1;
            } else if (rhs == null) {
                return 1;
            } else {
                int c = lhs.getSource().compareTo(rhs.getSource());
                if (c != 0) {
                    return c;
                } else {
                    c = Double.compare(lhs.getLatitude(), rhs.getLatitude());
                    if (c != 0) {
                        return c;
                    } else {
                        c = Double.compare(lhs.getLongitude(), rhs.getLongitude());
                        if (c != 0) {
                            return c;
                        } else {
                            c = lhs.getSatelliteCount() - rhs.getSatelliteCount();
                            if (c != 0) {
                                return c;
                            } else if (lhs.hasAltitude() != rhs.hasAltitude()) {
                                return lhs.hasAltitude() ? 1 : -1;
                            } else {
                                if (lhs.hasAltitude()) {
                                    c = Double.compare(lhs.getAltitude(), rhs.getAltitude());
                                    if (c != 0) {
                                        return c;
                                    }
                                }

                                if (lhs.hasSpeed() != rhs.hasSpeed()) {
                                    return lhs.hasSpeed() ? 1 : -1;
                                } else {
                                    if (lhs.hasSpeed()) {
                                        c = Double.compare(lhs.getSpeed(), rhs.getSpeed());
                                        if (c != 0) {
                                            return c;
                                        }
                                    }

                                    return lhs.getAccuracy() - rhs.getAccuracy();
                                }
                            }
                        }
                    }
                }
            }
        }
    };
    public static final Comparator<Double> APPROX_DOUBLE_ORDER = new Comparator<Double>() {
        @Override
        public int compare(Double lhs, Double rhs) {
            // Values closer than 1e-6 compare as equal; for example, 1.0000001 and 1.0000009 give
            // 0. Otherwise Double.compare decides.
            return Math.abs(lhs - rhs) < 1.0E-6D ? 0 : Double.compare(lhs, rhs);
        }
    };
    private String provider;
    private LookupOptions lookupOptions;
    private String label;
    private LocationInfo source;
    public transient LocationReport rawFix;
    private Long timeMillis;
    private boolean smoothed;

    private void setProviderAndTime(LocationInfo info, long timestamp) {
        this.setSource(info);
        this.setTime(timestamp);
    }

    /**
     * True when the Wi-Fi count is positive and the cell, AP and satellite counts are all zero.
     */
    public boolean isUnverified() {
        return this.getWifiCount() > 0 && this.getCellCount() == 0 && this.getApCount() == 0 && this.getSatelliteCount() == 0;
    }

    public boolean isGpsProvider() {
        return "gps".equals(this.provider);
    }

    public boolean isSkyhookGps() {
        return "skyhook_gps".equals(this.provider);
    }

    public boolean isSkyhookNetwork() {
        // Matches either of two network provider strings, one of them the cached variant.
        return "skyhook_network".equals(this.provider) || "skyhook_cached".equals(this.provider);
    }

    public boolean isSmoothed() {
        return this.smoothed;
    }

    public boolean isPrecise() {
        // Needs only a speed that is present and exactly 0.0; accuracy plays no part.
        return this.hasSpeed() && this.getSpeed() == 0.0D;
    }

    public boolean isUserProvider() {
        return "user".equals(this.provider);
    }

    public boolean isSkyhookWps() {
        // Matches the WPS provider string, or a network-provider fix with at least one AP.
        return "skyhook_wps".equals(this.provider) || this.isSkyhookNetwork() && this.getApCount() > 0;
    }

    public boolean isSkyhookXps() {
        return "skyhook_xps".equals(this.provider);
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    /**
     * Takes source and time from the first Wi-Fi entry when the report has Wi-Fi data and this fix
     * counts any AP. Otherwise it uses the first cell entry if there is one. With neither, both
     * stay unchanged.
     */
    public void applyRawFix(LocationReport fix) {
        if (!fix.getWifiData().isEmpty() && this.getApCount() > 0) {
            AccessPoint ap = SetUtil.first(fix.getWifiData());
            this.setProviderAndTime(ap.getLocationInfo(), ap.getTimestamp());
        } else if (!fix.getCellData().isEmpty()) {
            CellInfo2 ci = SetUtil.first(fix.getCellData());
            this.setProviderAndTime(ci.getLocationInfo(), ci.getTimestamp());
        }

    }

    public void setSource(LocationInfo source) {
        this.source = source;
    }

    /**
     * A request for no street address always matches. Otherwise stored options must have the same
     * mode, so FULL results also serve LIMITED requests but not the reverse, and an estimate with
     * no options fails.
     */
    public boolean matchesStreetLookup(StreetLookupMode modeEst) {
        if (modeEst == StreetLookupMode.WPS_NO_STREET_ADDRESS_LOOKUP) {
            return true;
        } else if (!this.hasLookupOptions()) {
            return false;
        } else {
            StreetLookupMode mode = this.lookupOptions.streetAddressLookup;
            if (mode == modeEst) {
                return true;
            } else {
                return modeEst == StreetLookupMode.WPS_LIMITED_STREET_ADDRESS_LOOKUP && mode == StreetLookupMode.WPS_FULL_STREET_ADDRESS_LOOKUP;
            }
        }
    }

    public boolean matchesOptions(LookupOptions modes) {
        return this.matchesStreetLookup(modes.streetAddressLookup) && this.matchesTimeZone(modes.timeZoneLookup);
    }

    /**
     * A request without time zone always matches; one with time zone needs stored options whose
     * timeZoneLookup is true.
     */
    public boolean matchesTimeZone(boolean includeEst) {
        if (!includeEst) {
            return true;
        } else if (!this.hasLookupOptions()) {
            return false;
        } else {
            boolean include = this.lookupOptions.timeZoneLookup;
            return include == includeEst;
        }
    }

    public void setLookupOptions(LookupOptions lookupOptions) {
        this.lookupOptions = lookupOptions;
    }

    @Override
    public LocationInfo getSource() {
        return this.source;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void improveAccuracy(LocationInfo newSource) {
        // Adds 0.002 per elapsed ms, i.e. 2 m per second since the current source, capped at
        // XpsConfig.getMaxHpe(); negative elapsed time counts as 0. For example, accuracy 30 and
        // 5000 ms later gives 30 + 10 = 40. The stored source is not changed.
        long deltaMs = Math.max(newSource.getDurationMsSince(this.source), 0L);
        int accuracyM = this.getAccuracy();
        accuracyM = (int)Math.round(Math.min((double)accuracyM + ((double)deltaMs * 0.002D), XpsConfig.getMaxHpe()));
        this.setAccuracy(accuracyM);
    }

    public void setSmoothed(boolean smoothed) {
        this.smoothed = smoothed;
    }

    @Override
    public LocationEstimate clone() {
        return (LocationEstimate)super.clone();
    }

    public Long getTimeMillis() {
        return this.timeMillis;
    }

    public String getProvider() {
        return this.provider;
    }

    public LookupOptions getLookupOptions() {
        return this.lookupOptions;
    }

    public String getLabel() {
        return this.label;
    }

    public boolean hasSource() {
        return this.source != null;
    }

    public boolean hasTimeMillis() {
        // A time of zero or below counts as absent, the same as null.
        return this.timeMillis != null && this.timeMillis > 0L;
    }

    public boolean hasProvider() {
        return this.provider != null;
    }

    public boolean hasLookupOptions() {
        return this.lookupOptions != null;
    }

    public boolean hasLabel() {
        return this.label != null;
    }

    public boolean isUsable() {
        // Usable here means only that a speed is present.
        return this.hasSpeed();
    }

    public boolean needsRefresh() {
        // Refresh is wanted for more than one AP, more than three satellites, a network fix better
        // than 100, a GPS-like fix better than 50, or a user-supplied fix.
        return this.getApCount() > 1 || this.getSatelliteCount() > 3 || this.isLowAccuracyNetwork() || this.isPreciseGps() || this.isUserProvider();
    }

    public boolean isCoarse() {
        // Coarse means the cell provider string, a network-provider fix with cells but no APs, or
        // a GPS-like or network-like fix with accuracy of 500 or more; e.g. a network fix at 600
        // is coarse, one at 80 is not.
        return "skyhook_cell".equals(this.provider) || this.isSkyhookNetwork() && this.getCellCount() > 0 && this.getApCount() == 0 || (this.isGpsLike() || this.isNetworkLike()) && this.getAccuracy() >= 500;
    }

    public boolean isUnreliable() {
        return this.isCoarse() || this.isUnverified();
    }

    public boolean isGpsLike() {
        return this.isSkyhookGps() || this.isGpsProvider();
    }

    public boolean isLowAccuracyNetwork() {
        return this.isNetworkLike() && this.getAccuracy() < 100;
    }

    public boolean isPreciseGps() {
        return this.isGpsLike() && this.getAccuracy() < 50;
    }

    public boolean isNetworkLike() {
        return "fused".equals(this.provider) || "network".equals(this.provider);
    }

    @Override
    public String toString() {
        // Joins the base description, an optional "smoothed" and the source duration with spaces,
        // e.g. "<base> smoothed 1200ms".
        List params = new ArrayList();
        params.add(super.toString());
        if (this.isSmoothed()) {
            params.add("smoothed");
        }

        if (this.hasSource()) {
            params.add(this.getSource().getDurationMs() + "ms");
        }

        return SetUtil.join(params, " ");
    }
}
