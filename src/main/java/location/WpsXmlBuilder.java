package location;

import util.SetUtil;
import util.XmlElements;

import wps.api.FloorInfo;
import wps.api.LocationEstimate;
import wps.api.LookupOptions;
import wps.api.StreetAddress;
import wps.api.StreetLookupMode;
import wps.api.TimeZoneInfo;
import wps.api.VenueInfo;

import config.ConfigSourceType;

import wifi.AccessPoint;

import report.LocationReport;

import barometer.BarometricBias;
import barometer.BarometricReading;
import barometer.ReportingInterval;

import cell.CdmaTower;
import cell.CellIdentity2;
import cell.CellInfo2;
import cell.CellTowerType;
import cell.GsmTower;
import cell.LteTower;
import cell.NrTower;
import cell.UmtsTower;

import clock.LocationInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds only static members; the methods share no mutable state, and each call builds or parses
 * its own objects.
 */
public abstract class WpsXmlBuilder {
    /**
     * Computed once at class load from the class's assertion setting. When true, the collection
     * serializers skip their sort checks entirely; when false, unsorted input throws
     * AssertionError.
     */
    private static final boolean assertionsOff = !WpsXmlBuilder.class.desiredAssertionStatus();

    /**
     * Buffer-size hint for the tower fragments: 128 characters per tower, so 5 towers reserve 640.
     * A StringBuilder grows past this if needed, so the value affects allocation only, not output.
     */
    protected static int cellTowersCapacity(Collection<CellInfo2> c2) {
        return cellCountCapacity(c2.size());
    }

    /**
     * Returns null both when the caller did not ask for a time-zone lookup and when the response
     * has no timezone child. The name and both offsets are passed on as raw child text, and any of
     * them may be null if the child is absent.
     */
    public static TimeZoneInfo parseTimezone(Element xml, LookupOptions lookupOptions) {
        if (lookupOptions.timeZoneLookup) {
            Element timeZone = XmlElements.getChildElement(xml, "timezone");
            if (timeZone == null) {
                return null;
            }
            return new TimeZoneInfo(XmlElements.getChildText(timeZone, "name"), XmlElements.getChildText(timeZone, "tz-offset"), XmlElements.getChildText(timeZone, "dst-offset"));
        }
        return null;
    }

    /**
     * Concatenates one gps-location fragment per estimate, in iteration order. With assertions
     * enabled, the collection must already be ordered by LOCATION_ORDER, or the method throws
     * AssertionError instead of returning.
     */
    protected static String locationsXml(Collection<LocationEstimate> locations, LocationInfo now) {
        if (assertionsOff || SetUtil.isSortedBy(locations, LocationEstimate.LOCATION_ORDER)) {
            StringBuilder xml = new StringBuilder(locationsCapacity(locations));
            for (LocationEstimate location : locations) {
                xml.append(locationXml(location, now));
            }
            return xml.toString();
        }
        throw new AssertionError();
    }

    /**
     * Returns the text of the response's error child, or whatever getChildText yields when it is
     * absent; no other validation is done here.
     */
    public static String parseError(Element xml) {
        return XmlElements.getChildText(xml, "error");
    }

    /**
     * Buffer hint of 256 characters per location, matching the initial size used by locationXml.
     */
    protected static int locationsCapacity(Collection<LocationEstimate> e) {
        return locationCountCapacity(e.size());
    }

    /**
     * A floor is built only when name, level and conf are all present; if any one is missing, the
     * whole floor is dropped and null is returned. The level is a float, so fractional floors
     * survive parsing.
     */
    public static FloorInfo parseFloor(Element xml) {
        Element floorNode = XmlElements.getChildElement(xml, "floor");
        if (floorNode == null) {
            return null;
        }
        String floorName = XmlElements.getChildText(floorNode, "name");
        Float floorNo = XmlElements.getChildFloat(floorNode, "level");
        Float floorConf = XmlElements.getChildFloat(floorNode, "conf");
        if (floorName == null || floorNo == null || floorConf == null) {
            return null;
        }
        return new FloorInfo(floorName, floorNo.floatValue(), floorConf.floatValue());
    }

    /**
     * Requires both name and conf, or returns null. The floor is looked up inside the venue
     * element, not the outer element, and may be null without affecting the venue.
     */
    public static VenueInfo parseVenue(Element xml) {
        Element venueNode = XmlElements.getChildElement(xml, "venue");
        if (venueNode == null) {
            return null;
        }
        String venueName = XmlElements.getChildText(venueNode, "name");
        Float venueConf = XmlElements.getChildFloat(venueNode, "conf");
        if (venueName == null || venueConf == null) {
            return null;
        }
        return new VenueInfo(venueName, venueConf.floatValue(), parseFloor(venueNode));
    }

    /**
     * Base of 128 characters per item, plus 45 more per item when extra is set. For example, 10
     * access points with the Gaussian model give 1280 + 450 = 1730.
     */
    protected static int extraCapacity(int dataSize, boolean extra) {
        int additionalCapacity = extra ? extraCapacity2(dataSize) : 0;
        return (dataSize * 128) + additionalCapacity;
    }

    protected static int readingsCapacity(Collection<BarometricReading> r) {
        return readingCountCapacity(r.size());
    }

    protected static int accessPointsCapacity(Collection<AccessPoint> aps, boolean gaussianModel) {
        return extraCapacity(aps.size(), gaussianModel);
    }

    /**
     * Sums only the access-point, tower and report-location hints; the extra locations, readings
     * and bias appended later are not counted, so the builder may grow during the build.
     */
    protected static int totalCapacity(LocationReport r, boolean gaussianModel) {
        return accessPointsCapacity(r.getAccessPoints(), gaussianModel) + cellTowersCapacity(r.getCellTowers()) + locationsCapacity(r.getLocations());
    }

    /**
     * The lookup mode controls how much is read. In no-lookup mode nothing is parsed and null is
     * returned. In full mode the street number, address lines and county are added. Any other mode
     * yields only the metro, postal, state and country fields.
     */
    public static StreetAddress parseStreetAddress(Element xml, LookupOptions lookupOptions) {
        if (lookupOptions.streetAddressLookup == StreetLookupMode.WPS_NO_STREET_ADDRESS_LOOKUP) {
            return null;
        }
        Element addressNode = XmlElements.getChildElement(xml, "street-address");
        if (addressNode == null) {
            return null;
        }
        StreetAddress streetAddress = new StreetAddress();
        streetAddress.setMetro1(XmlElements.getChildText(addressNode, "metro1"));
        streetAddress.setMetro2(XmlElements.getChildText(addressNode, "metro2"));
        streetAddress.setPostalCode(XmlElements.getChildText(addressNode, "postal-code"));
        // The state and country codes come from the code attribute of those child elements, while
        // their names come from the same elements' text.
        streetAddress.setStateCode(XmlElements.getChildAttribute(addressNode, "state", "code"));
        streetAddress.setState(XmlElements.getChildText(addressNode, "state"));
        streetAddress.setCountryCode(XmlElements.getChildAttribute(addressNode, "country", "code"));
        streetAddress.setCountry(XmlElements.getChildText(addressNode, "country"));
        if (lookupOptions.streetAddressLookup == StreetLookupMode.WPS_FULL_STREET_ADDRESS_LOOKUP) {
            streetAddress.setStreetNumber(XmlElements.getChildText(addressNode, "street-number"));
            streetAddress.setAddressLines(XmlElements.getChildTexts(addressNode, "address-line"));
            streetAddress.setCounty(XmlElements.getChildText(addressNode, "county"));
        }
        return streetAddress;
    }

    /**
     * Each optional numeric or label field is copied onto the estimate only when present in the
     * response, so absent values leave the estimate's defaults untouched.
     */
    public static LocationEstimate parseLocation(Element xml, LocationInfo now, LookupOptions lookupOptions, Boolean queryLocation, long timestamp, String ip) {
        LocationEstimate location = new LocationEstimate();
        location.setProvider("skyhook_network");
        Double lat = XmlElements.getChildDouble(xml, "latitude");
        Double lng = XmlElements.getChildDouble(xml, "longitude");
        Integer hpe = XmlElements.getChildInteger(xml, "hpe");
        Integer nap = XmlElements.getAttributeInteger(xml, "nap");
        Integer nsat = XmlElements.getAttributeInteger(xml, "nsat");
        Integer ncell = XmlElements.getAttributeInteger(xml, "ncell");
        Integer nlac = XmlElements.getAttributeInteger(xml, "nlac");
        Integer nloc = XmlElements.getAttributeInteger(xml, "nloc");
        String locationSource = XmlElements.getAttributeString(xml, "location-source");
        Boolean withIp = XmlElements.getAttributeBoolean(xml, "with-ip");
        Long rqtime = XmlElements.getAttributeLong(xml, "rqtime");
        // Altitude is parsed before the age and the other fields so that its values are set on the
        // estimate regardless of what follows.
        parseAltitude(xml, location);
        Long age = XmlElements.getAttributeLong(xml, "age");
        // A missing age attribute means the fix is treated as current at the time the server
        // answered.
        if (age == null) {
            age = 0L;
        }
        if (lat != null) {
            location.setLatitude(lat);
        }
        if (lng != null) {
            location.setLongitude(lng);
        }
        if (hpe != null) {
            location.setHpe(hpe);
        }
        if (nap != null) {
            location.setNap(nap);
        }
        if (nsat != null) {
            location.setNsat(nsat);
        }
        if (ncell != null) {
            location.setNcell(ncell);
        }
        if (nlac != null) {
            location.setNlac(nlac);
        }
        if (locationSource != null) {
            location.setLabel(locationSource);
        }
        if (nloc != null) {
            location.setNloc(nloc);
        }
        if (withIp != null) {
            location.setWithIp(withIp);
        }
        LocationInfo nowxx = LocationInfo.now();
        long systemNow = System.currentTimeMillis();
        // time elapsed since the request was made
        long elapsed;
        // Without rqtime, the elapsed time is measured from the caller's request marker to now.
        // With rqtime, which is in seconds, it is the wall clock minus rqtime times 1000, floored
        // at 0. For example, a wall clock of 5,000,000 ms and an rqtime of 4,998 give 2,000 ms; a
        // server clock ahead of the device gives 0 rather than a negative value.
        if (rqtime == null) {
            elapsed = now.ageAt(nowxx);
        } else {
            elapsed = Math.max(systemNow - rqtime.longValue() * 1000, 0L);
        }
        // The fix's total age is the server-reported age plus the time the answer took to arrive,
        // anchored at the current marker. The wall-clock fix time is then the current time minus
        // that age.
        location.setSource(LocationInfo.fromAge(age.longValue() + elapsed, nowxx));
        location.setTime(systemNow - location.getSource().ageAt(nowxx));
        location.setStreetAddress(parseStreetAddress(xml, lookupOptions));
        location.setTimeZone(parseTimezone(xml, lookupOptions));
        location.setVenue(parseVenue(xml));
        // The unboxing here requires a non-null Boolean. Score, IP and fix time are filled in only
        // for score-style responses; for plain location responses they stay unset.
        if (queryLocation) {
            Float score = XmlElements.getAttributeFloat(xml, "score");
            if (score != null) {
                location.setScore(score);
            }
            location.setIp(ip);
            // The response timestamp minus the fix age, converted to seconds and rounded half up.
            // For example, 10,500 minus 2,000 gives 8.5, which becomes 9.
            location.setFixTimeSeconds(Math.round(((double) (timestamp - age)) / 1000.0d));
        }
        return location;
    }

    /**
     * Looks only at the direct barometric-bias child of the document root; a missing root or a
     * missing bias element gives null. The bias's own age is anchored at the caller's now marker,
     * and its reporting interval is parsed from inside the bias element.
     */
    public static BarometricBias parseBarometricBias(Document xml, LocationInfo now) {
        Element root = xml.getDocumentElement();
        if (root == null) {
            return null;
        }
        Element biasNode = XmlElements.getChildElement(root, "barometric-bias");
        if (biasNode == null) {
            return null;
        }
        return new BarometricBias(XmlElements.getChildDouble(biasNode, "bias"), XmlElements.getChildDouble(biasNode, "uncertainty"), XmlElements.getChildDouble(biasNode, "uncertainty-rate"), XmlElements.getChildText(biasNode, "ext"), LocationInfo.fromAge(XmlElements.getChildLong(biasNode, "age"), now), -1L, parseInterval(biasNode));
    }

    /**
     * Reads four numeric children from the given element and passes them through as-is; absent
     * children become whatever the XmlElements getters return for them.
     */
    public static ReportingInterval parseInterval(Element xml) {
        return new ReportingInterval(XmlElements.getChildLong(xml, "interval"), XmlElements.getChildLong(xml, "min-interval"), XmlElements.getChildDouble(xml, "distance"), XmlElements.getChildDouble(xml, "min-distance"));
    }

    /**
     * The SSID is written, escaped, only for the Gaussian model, and only when it is non-empty and
     * XmlElements accepts it as XML text; otherwise the element is left out rather than sent
     * malformed.
     */
    private static String accessPointXml(AccessPoint ap, long timestamp, boolean gaussianModel) {
        StringBuilder w = new StringBuilder(128);
        w.append("<access-point>");
        w.append("<mac>");
        w.append(ap.getMac().toString());
        w.append("</mac>");
        if (gaussianModel) {
            String ssid = ap.getSsid();
            if (!(ssid == null || ssid.equals("") || !XmlElements.isValidXmlText(ssid))) {
                w.append("<ssid>");
                w.append(XmlElements.escape(ssid));
                w.append("</ssid>");
            }
        }
        w.append("<signal-strength>");
        w.append(ap.getSignalStrength());
        w.append("</signal-strength>");
        // A negative timestamp means no reference time, so no age is written. Otherwise the age is
        // the reference minus the scan time; a result more than one second negative after clamping
        // leaves the age out.
        if (timestamp >= 0) {
            long age = clampAge(timestamp - ap.getTimestamp());
            if (age >= 0) {
                w.append("<age>");
                w.append(age);
                w.append("</age>");
            }
        }
        if (ap.hasFrequency()) {
            w.append("<freq>");
            w.append(ap.getFrequency());
            w.append("</freq>");
        }
        // The connected element is written only for a connected access point, so its absence means
        // false.
        if (ap.isConnected()) {
            w.append("<connected>");
            w.append("true");
            w.append("</connected>");
        }
        w.append("</access-point>");
        return w.toString();
    }

    /**
     * The fix attribute is always 1. Every child element is optional and follows a fixed order,
     * each one guarded by its has-check, so unset fields produce no empty tags.
     */
    private static String locationXml(LocationEstimate location, LocationInfo now) {
        StringBuilder w = new StringBuilder(256);
        w.append("<gps-location");
        w.append(" fix='1'");
        if (location.hasNsat()) {
            w.append(" nsat='");
            w.append(location.getNsat());
            w.append("'");
        }
        w.append(">");
        if (location.hasLatitude()) {
            w.append("<latitude>");
            w.append(location.getLatitude());
            w.append("</latitude>");
        }
        if (location.hasLongitude()) {
            w.append("<longitude>");
            w.append(location.getLongitude());
            w.append("</longitude>");
        }
        if (location.hasHpe()) {
            w.append("<hpe>");
            w.append(location.getHpe());
            w.append("</hpe>");
        }
        if (location.hasAltitude()) {
            w.append("<altitude>");
            w.append(location.getAltitude());
            w.append("</altitude>");
        }
        if (location.hasVpe()) {
            w.append("<vpe>");
            // The vertical error is rounded to the nearest whole number before writing, unlike
            // altitude, speed and bearing, which are written at full precision.
            w.append(Math.round(location.getVpe()));
            w.append("</vpe>");
        }
        if (location.hasSpeed()) {
            w.append("<speed>");
            w.append(location.getSpeed());
            w.append("</speed>");
        }
        if (location.hasBearing()) {
            w.append("<bearing>");
            w.append(location.getBearing());
            w.append("</bearing>");
        }
        if (location.hasSource()) {
            // The age is measured from the estimate's source marker to the request's reference
            // marker, then clamped.
            long age = clampAge(location.getSource().ageAt(now));
            if (age >= 0) {
                w.append("<age>");
                w.append(age);
                w.append("</age>");
            }
        }
        if (location.hasSpeedUncertainty()) {
            w.append("<speed-uncertainty>");
            w.append(location.getSpeedUncertainty());
            w.append("</speed-uncertainty>");
        }
        if (location.hasBearingUncertainty()) {
            w.append("<bearing-uncertainty>");
            w.append(location.getBearingUncertainty());
            w.append("</bearing-uncertainty>");
        }
        w.append("</gps-location>");
        return w.toString();
    }

    /**
     * Per-item surcharge of 45 characters, applied only in the Gaussian case, which covers the
     * optional SSID element.
     */
    private static int extraCapacity2(int i) {
        return i * 45;
    }

    /**
     * Assembles the whole request. The root name, attributes and time reference are fixed first,
     * and then fragments are appended in a fixed order: access points, cell towers, the coarse
     * location if distinct, report locations, extra locations, the report's barometric reading,
     * extra readings, and the bias.
     */
    private static String buildRequestXml(LookupOptions lookupOptions, LocationReport report, BarometricBias barometricBias, Collection<LocationEstimate> locations, Collection<BarometricReading> readings, boolean location, long timestamp, long rttToServer, boolean gaussianModel, boolean emergency) {
        String request = location ? "LocationWithScoreRQ" : "LocationRQ";
        String streetAddressLookup;
        // A null options object yields an empty lookup string; that empty string both omits the
        // street-address attribute and adds nothing to the capacity.
        if (lookupOptions != null) {
            streetAddressLookup = lookupOptions.streetAddressLookup.toString();
        } else {
            streetAddressLookup = "";
        }
        boolean timeZoneLookup = lookupOptions != null && lookupOptions.timeZoneLookup;
        int capacity = streetAddressLookup.length() + 256;
        capacity += totalCapacity(report, gaussianModel);
        StringBuilder xml = new StringBuilder(capacity);
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        xml.append("<");
        xml.append(request);
        xml.append(" xmlns=\"http://fenbetia.com/wps/2005\"");
        if (!streetAddressLookup.isEmpty()) {
            xml.append(" street-address-lookup=\"");
            xml.append(streetAddressLookup);
            xml.append("\"");
        }
        if (timeZoneLookup) {
            xml.append(" timezone-lookup=\"true\"");
        }
        if (emergency) {
            xml.append(" emergency=\"true\"");
        }
        if (!ConfigSourceType.profilingEnabled) {
            xml.append(" profiling=\"false\"");
        }
        long currentTimeMillis = System.currentTimeMillis();
        long now = currentTimeMillis;
        // With a timestamp, rqtime is sent in whole seconds and includes the round-trip estimate.
        // The local reference is truncated to a whole second; for example, 1,234,567 ms becomes
        // 1,234,000. A negative timestamp omits rqtime and uses the wall clock as the reference.
        if (timestamp >= 0) {
            xml.append(" rqtime=\"");
            xml.append((timestamp + rttToServer) / 1000);
            xml.append("\"");
            now = (timestamp / 1000) * 1000;
        }
        // The marker that every location, reading, bias and tower age is measured against, built
        // from the gap between the wall clock and the chosen reference.
        LocationInfo loc = LocationInfo.fromOffset(currentTimeMillis - now);
        xml.append(">");
        xml.append(accessPointsXml(report.getAccessPoints(), now, gaussianModel));
        xml.append(cellTowersXml(report.getCellTowers(), now, loc));
        LocationEstimate coarseLocation = report.getLocation();
        List<LocationEstimate> coarseLocations = report.getLocations();
        // The report's single location is written on its own only when the report's location list
        // is non-empty and its first entry is not equal to it under LOCATION_ORDER. This avoids
        // sending the same fix twice. With an empty list, the single location is not sent at all.
        if (!(coarseLocation == null || coarseLocations.isEmpty())) {
            if (LocationEstimate.LOCATION_ORDER.compare(coarseLocations.get(0), coarseLocation) != 0) {
                xml.append(locationXml(coarseLocation, loc));
            }
        }
        xml.append(locationsXml(report.getLocations(), loc));
        if (locations != null) {
            xml.append(locationsXml(locations, loc));
        }
        BarometricReading barometricReading = report.getBarometricReading();
        if (barometricReading != null) {
            xml.append(barometricReadingXml(barometricReading, loc));
        }
        if (readings != null) {
            xml.append(barometricReadingsXml(readings, loc));
        }
        if (barometricBias != null) {
            xml.append(barometricBiasXml(barometricBias, loc));
        }
        xml.append("</");
        xml.append(request);
        xml.append(">");
        return xml.toString();
    }

    /**
     * Always builds a plain location request with the Gaussian access-point model, so SSIDs can be
     * included.
     */
    public static String buildLocationRequest(LookupOptions lookupOptions, LocationReport report, BarometricBias barometricBias, Collection<LocationEstimate> locations, Collection<BarometricReading> readings, long lastLocationTimestamp, long rttToServer, boolean emergency) {
        return buildRequestXml(lookupOptions, report, barometricBias, locations, readings, false, lastLocationTimestamp, rttToServer, true, emergency);
    }

    /**
     * Sends only the report's own data. The timestamp of -1 means no rqtime attribute, and ages
     * are measured against the current wall clock. The location flag chooses the scored root
     * element.
     */
    public static String buildScoreRequest(LookupOptions lookupOptions, LocationReport report, boolean location) {
        return buildRequestXml(lookupOptions, report, null, null, null, location, -1, 0, true, false);
    }

    /**
     * Bias, uncertainty and rate are always written. The age and the ext text are optional; ext is
     * escaped and dropped when it is empty or not valid XML text.
     */
    protected static String barometricBiasXml(BarometricBias barometricBias, LocationInfo now) {
        StringBuilder w = new StringBuilder(128);
        w.append("<barometric-bias>");
        w.append("<bias>");
        w.append(barometricBias.bias);
        w.append("</bias>");
        w.append("<uncertainty>");
        w.append(barometricBias.uncertainty);
        w.append("</uncertainty>");
        w.append("<uncertainty-rate>");
        w.append(barometricBias.uncertaintyRate);
        w.append("</uncertainty-rate>");
        LocationInfo age = barometricBias.timestamp;
        if (age != null) {
            long aged = clampAge(age.ageAt(now));
            if (aged >= 0) {
                w.append("<age>");
                w.append(aged);
                w.append("</age>");
            }
        }
        String ext = barometricBias.ext;
        if (!(ext == null || ext.isEmpty() || !XmlElements.isValidXmlText(ext))) {
            w.append("<ext>");
            w.append(XmlElements.escape(ext));
            w.append("</ext>");
        }
        w.append("</barometric-bias>");
        return w.toString();
    }

    /**
     * Pressure and its uncertainty are always written; the age is written only when the reading
     * has a timestamp and the clamped age is not negative.
     */
    private static String barometricReadingXml(BarometricReading barometricReading, LocationInfo now) {
        StringBuilder w = new StringBuilder(128);
        w.append("<barometric-reading>");
        w.append("<pressure>");
        w.append(barometricReading.pressure);
        w.append("</pressure>");
        w.append("<pressure-uncertainty>");
        w.append(barometricReading.pressureUncertainty);
        w.append("</pressure-uncertainty>");
        LocationInfo age = barometricReading.timestamp;
        if (age != null) {
            long aged = clampAge(age.ageAt(now));
            if (aged >= 0) {
                w.append("<age>");
                w.append(aged);
                w.append("</age>");
            }
        }
        w.append("</barometric-reading>");
        return w.toString();
    }

    /**
     * The location area code and cell id are written only inside the operator branch, so a cell
     * with no operator sends no identity fields at all, even if it has a lac or ci.
     */
    private static void appendCellIdentity(StringBuilder w, CellIdentity2 cellId) {
        if (cellId.hasOperator()) {
            w.append("<mcc>");
            w.append(cellId.getOperator().getMcc());
            w.append("</mcc>");
            w.append("<mnc>");
            w.append(cellId.getOperator().getMnc());
            w.append("</mnc>");
            if (cellId.hasLac()) {
                w.append("<lac>");
                w.append(cellId.getLac());
                w.append("</lac>");
            }
            if (cellId.hasCi()) {
                w.append("<ci>");
                w.append(cellId.getCi());
                w.append("</ci>");
            }
        }
    }

    private static void appendServing(StringBuilder w, CellInfo2 cellInfo2) {
        w.append("<serving>");
        w.append(cellInfo2.isServing());
        w.append("</serving>");
    }

    /**
     * A stored timestamp takes priority. When it exists, the method returns after that branch
     * whether or not an age was written, so the observed-time fallback is used only when the
     * timestamp is null.
     */
    private static void appendTimingAge(StringBuilder w, CellInfo2 cellInfo2, long scanTime, LocationInfo now) {
        if (cellInfo2.hasTimingAdvance()) {
            w.append("<timing-advance>");
            w.append(cellInfo2.getTimingAdvance());
            w.append("</timing-advance>");
        }
        LocationInfo age = cellInfo2.getTimestamp();
        if (age != null) {
            long aged = clampAge(age.ageAt(now));
            if (aged >= 0) {
                w.append("<age>");
                w.append(aged);
                w.append("</age>");
                return;
            }
            return;
        }
        // without a timestamp, fall back to the raw observation time
        long ts = cellInfo2.getObservedTime();
        // An observed time of 0 or less counts as unknown and writes no age; otherwise the age is
        // the scan reference minus the observation time.
        if (ts > 0) {
            long aged2 = clampAge(scanTime - ts);
            if (aged2 >= 0) {
                w.append("<age>");
                w.append(aged2);
                w.append("</age>");
            }
        }
    }

    /**
     * Dispatches on the concrete tower type, and each branch writes its elements in a fixed order.
     * GSM and CDMA report signal strength, while UMTS, LTE and NR report received power. The
     * quality element is named ec-no, rssnr or sinr depending on the radio type.
     */
    private static String cellTowerXml(CellInfo2 cellInfo2, long scanTime, LocationInfo now) {
        StringBuilder tower = new StringBuilder(128);
        CellTowerType type = cellInfo2.getTower();
        if (type instanceof GsmTower) {
            GsmTower gsm = (GsmTower) type;
            tower.append("<gsm-tower>");
            appendCellIdentity(tower, gsm);
            if (gsm.hasBsic()) {
                tower.append("<bsic>");
                tower.append(gsm.getBsic());
                tower.append("</bsic>");
            }
            tower.append("<rssi>");
            tower.append(cellInfo2.getSignalStrength());
            tower.append("</rssi>");
            appendTimingAge(tower, cellInfo2, scanTime, now);
            if (gsm.hasChannel()) {
                tower.append("<arfcn>");
                tower.append(gsm.getChannel());
                tower.append("</arfcn>");
            }
            appendServing(tower, cellInfo2);
            tower.append("</gsm-tower>");
            return tower.toString();
        } else if (type instanceof UmtsTower) {
            UmtsTower umts = (UmtsTower) type;
            tower.append("<umts-tower>");
            appendCellIdentity(tower, umts);
            if (umts.hasPsc()) {
                tower.append("<psc>");
                tower.append(umts.getPsc());
                tower.append("</psc>");
            }
            tower.append("<rscp>");
            tower.append(cellInfo2.getReceivedPower());
            tower.append("</rscp>");
            if (cellInfo2.hasSignalQuality()) {
                tower.append("<ec-no>");
                tower.append(cellInfo2.getSignalQuality());
                tower.append("</ec-no>");
            }
            appendTimingAge(tower, cellInfo2, scanTime, now);
            if (umts.hasChannel()) {
                tower.append("<uarfcn>");
                tower.append(umts.getChannel());
                tower.append("</uarfcn>");
            }
            appendServing(tower, cellInfo2);
            tower.append("</umts-tower>");
            return tower.toString();
        } else if (type instanceof LteTower) {
            LteTower lte = (LteTower) type;
            tower.append("<lte-tower>");
            // As in appendCellIdentity, tac and the cell identity are written only when the
            // operator is known, while pci is written regardless of the operator.
            if (lte.hasOperator()) {
                tower.append("<mcc>");
                tower.append(lte.getOperator().getMcc());
                tower.append("</mcc>");
                tower.append("<mnc>");
                tower.append(lte.getOperator().getMnc());
                tower.append("</mnc>");
                if (lte.hasTac()) {
                    tower.append("<tac>");
                    tower.append(lte.getTac());
                    tower.append("</tac>");
                }
                if (lte.hasEucid()) {
                    tower.append("<eucid>");
                    tower.append(lte.getEucid());
                    tower.append("</eucid>");
                }
            }
            if (lte.hasPci()) {
                tower.append("<pci>");
                tower.append(lte.getPci());
                tower.append("</pci>");
            }
            tower.append("<rsrp>");
            tower.append(cellInfo2.getReceivedPower());
            tower.append("</rsrp>");
            if (cellInfo2.hasRsrq()) {
                tower.append("<rsrq>");
                tower.append(cellInfo2.getRsrq());
                tower.append("</rsrq>");
            }
            if (cellInfo2.hasSignalQuality()) {
                tower.append("<rssnr>");
                tower.append(cellInfo2.getSignalQuality());
                tower.append("</rssnr>");
            }
            if (cellInfo2.hasCqi()) {
                tower.append("<cqi>");
                tower.append(cellInfo2.getCqi());
                tower.append("</cqi>");
            }
            appendTimingAge(tower, cellInfo2, scanTime, now);
            if (lte.hasEarfcn()) {
                tower.append("<earfcn>");
                tower.append(lte.getEarfcn());
                tower.append("</earfcn>");
            }
            appendServing(tower, cellInfo2);
            tower.append("</lte-tower>");
            return tower.toString();
        } else if (type instanceof NrTower) {
            NrTower nr = (NrTower) type;
            tower.append("<nr-tower>");
            if (nr.hasOperator()) {
                tower.append("<mcc>");
                tower.append(nr.getOperator().getMcc());
                tower.append("</mcc>");
                tower.append("<mnc>");
                tower.append(nr.getOperator().getMnc());
                tower.append("</mnc>");
                if (nr.hasTac()) {
                    tower.append("<tac>");
                    tower.append(nr.getTac());
                    tower.append("</tac>");
                }
                if (nr.hasNci()) {
                    tower.append("<nci>");
                    tower.append(nr.getNci());
                    tower.append("</nci>");
                }
            }
            if (nr.hasPci()) {
                tower.append("<pci>");
                tower.append(nr.getPci());
                tower.append("</pci>");
            }
            tower.append("<rsrp>");
            tower.append(cellInfo2.getReceivedPower());
            tower.append("</rsrp>");
            if (cellInfo2.hasRsrq()) {
                tower.append("<rsrq>");
                tower.append(cellInfo2.getRsrq());
                tower.append("</rsrq>");
            }
            if (cellInfo2.hasSignalQuality()) {
                tower.append("<sinr>");
                tower.append(cellInfo2.getSignalQuality());
                tower.append("</sinr>");
            }
            if (cellInfo2.hasCqi()) {
                tower.append("<cqi>");
                tower.append(cellInfo2.getCqi());
                tower.append("</cqi>");
            }
            tower.append("<signal-ref-type>");
            // The reference type is sent as the enum constant's name in lower case.
            tower.append(cellInfo2.getSignalRefType().name().toLowerCase());
            tower.append("</signal-ref-type>");
            appendTimingAge(tower, cellInfo2, scanTime, now);
            if (nr.hasNrarfcn()) {
                tower.append("<nrarfcn>");
                tower.append(nr.getNrarfcn());
                tower.append("</nrarfcn>");
            }
            appendServing(tower, cellInfo2);
            tower.append("</nr-tower>");
            return tower.toString();
        } else if (!(type instanceof CdmaTower)) {
            return null;
        } else {
            CdmaTower cdma = (CdmaTower) type;
            tower.append("<cdma-tower>");
            // CDMA identifiers are written without has-checks, so every CDMA tower always carries
            // sid, nid and bsid.
            tower.append("<sid>");
            tower.append(cdma.getSid());
            tower.append("</sid>");
            tower.append("<nid>");
            tower.append(cdma.getNid());
            tower.append("</nid>");
            tower.append("<bsid>");
            tower.append(cdma.getBsid());
            tower.append("</bsid>");
            tower.append("<pilot-power>");
            tower.append(cellInfo2.getSignalStrength());
            tower.append("</pilot-power>");
            appendTimingAge(tower, cellInfo2, scanTime, now);
            appendServing(tower, cellInfo2);
            tower.append("</cdma-tower>");
            return tower.toString();
        }
    }

    /**
     * With assertions enabled, the towers must satisfy SetUtil.isSorted, or AssertionError is
     * thrown. Towers for which cellTowerXml returns null add nothing.
     */
    protected static String cellTowersXml(Collection<CellInfo2> cellInfos2, long scanTime, LocationInfo now) {
        if (assertionsOff || SetUtil.isSorted(cellInfos2)) {
            StringBuilder xml = new StringBuilder(cellTowersCapacity(cellInfos2));
            for (CellInfo2 cellInfo2 : cellInfos2) {
                String tower = cellTowerXml(cellInfo2, scanTime, now);
                if (tower != null) {
                    xml.append(tower);
                }
            }
            return xml.toString();
        }
        throw new AssertionError();
    }

    /**
     * The now value is a millisecond reference passed to each access point as its age baseline, so
     * a negative value suppresses every access point's age.
     */
    protected static String accessPointsXml(Collection<AccessPoint> aps, long now, boolean gaussianModel) {
        if (assertionsOff || SetUtil.isSorted(aps)) {
            StringBuilder xml = new StringBuilder(accessPointsCapacity(aps, gaussianModel));
            for (AccessPoint ap : aps) {
                xml.append(accessPointXml(ap, now, gaussianModel));
            }
            return xml.toString();
        }
        throw new AssertionError();
    }

    /**
     * Applies the same assertion-only sort check as the other collection serializers; all readings
     * share the one reference marker.
     */
    protected static String barometricReadingsXml(Collection<BarometricReading> readings, LocationInfo now) {
        if (assertionsOff || SetUtil.isSorted(readings)) {
            StringBuilder xml = new StringBuilder(readingsCapacity(readings));
            for (BarometricReading r : readings) {
                xml.append(barometricReadingXml(r, now));
            }
            return xml.toString();
        }
        throw new AssertionError();
    }

    protected static int cellCountCapacity(int i) {
        return i * 128;
    }

    protected static int locationCountCapacity(int i) {
        return i * 256;
    }

    /**
     * The attribute argument names the child elements to parse. The response timestamp is read
     * only for score-style parsing, where it must be present because it is unboxed directly. The
     * IP is read every time but used only in that mode.
     */
    public static List<LocationEstimate> parseLocations(Element xml, String attribute, LocationInfo now, LookupOptions lookupOptions, boolean location) {
        List<Element> locationsNode = XmlElements.getChildElements(xml, attribute);
        List<LocationEstimate> locations = new ArrayList<>(locationsNode.size());
        long timestamp = -1;
        if (location) {
            timestamp = XmlElements.getAttributeLong(xml, "timestamp").longValue();
        }
        String ip = XmlElements.getAttributeString(xml, "ip");
        for (Element element : locationsNode) {
            locations.add(parseLocation(element, now, lookupOptions, location, timestamp, ip));
        }
        return locations;
    }

    protected static int readingCountCapacity(int i) {
        return i * 128;
    }

    private static void parseAltitude(Element xml, LocationEstimate location) {
        // getElementsByTagName matches descendants at any depth, not only direct children.
        NodeList altitudeNodes = xml.getElementsByTagName("altitude");
        if (altitudeNodes != null && altitudeNodes.getLength() > 0) {
            // Every matching element is processed in document order, so a later altitude of the
            // same reference type overwrites an earlier one.
            for (int i = 0; i < altitudeNodes.getLength(); i++) {
                Node altitudeNode = altitudeNodes.item(i);
                String altRefType = XmlElements.getAttributeString(altitudeNode, "ref-type");
                if (altRefType != null) {
                    NodeList children = altitudeNode.getChildNodes();
                    // Only an element with a ref-type and exactly one child node is used. Its text
                    // must parse as a double, or Double.parseDouble throws NumberFormatException
                    // out of parseLocation.
                    if (children != null && children.getLength() == 1) {
                        String altitude = children.item(0).getNodeValue();
                        double alt = Double.parseDouble(altitude);
                        Float vpe = XmlElements.getAttributeFloat(altitudeNode, "vpe");
                        int c;
                        // Maps the reference-type string to a small code that the following switch
                        // uses. Names other than the three listed get -1, and those altitudes are
                        // ignored.
                        switch (altRefType) {
                            case "AGL":
                                c = 0;
                                break;
                            case "MSL":
                                c = 1;
                                break;
                            case "WGS84":
                                c = 2;
                                break;
                            default:
                                c = -1;
                                break;
                        }
                        switch (c) {
                            case 0:
                                location.setAglAltitude(alt);
                                if (vpe != null) {
                                    location.setAglVpe(vpe.floatValue());
                                    break;
                                }
                                break;
                            // A sea-level altitude stores only the value; any vpe attribute on it
                            // is not used.
                            case 1:
                                location.setMslAltitude(alt);
                                break;
                            case 2:
                                location.setAltitude(Double.parseDouble(altitude));
                                if (vpe != null) {
                                    location.setVpe(vpe);
                                    break;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    // small negative ages (up to one second) are treated as zero
    private static long clampAge(long age) {
        if (age >= 0 || age < -1000) {
            return age;
        }
        return 0;
    }
}
