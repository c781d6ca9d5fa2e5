package app.geofence;

import java.util.HashMap;
import java.util.Map;

/**
 * City and country of a CDN data centre, by the airport code a trace answer gives as "colo".
 */
public class ColoLookup {

    public static final Map<String, String> cityByColo = new HashMap<>();
    public static final Map<String, String> countryCodeByColo = new HashMap<>();

    private static void put(String colo, String city, String countryCode) {
        cityByColo.put(colo, city);
        countryCodeByColo.put(colo, countryCode);
    }

    static {
        put("AMS", "Amsterdam", "NL");
        put("ARN", "Stockholm", "SE");
        put("ATH", "Athens", "GR");
        put("BCN", "Barcelona", "ES");
        put("BEG", "Belgrade", "RS");
        put("BRU", "Brussels", "BE");
        put("BUD", "Budapest", "HU");
        put("CDG", "Paris", "FR");
        put("CPH", "Copenhagen", "DK");
        put("DUB", "Dublin", "IE");
        put("DUS", "Dusseldorf", "DE");
        put("FRA", "Frankfurt", "DE");
        put("HAM", "Hamburg", "DE");
        put("HEL", "Helsinki", "FI");
        put("IST", "Istanbul", "TR");
        put("KBP", "Kyiv", "UA");
        put("LHR", "London", "GB");
        put("LIS", "Lisbon", "PT");
        put("MAD", "Madrid", "ES");
        put("MAN", "Manchester", "GB");
        put("MRS", "Marseille", "FR");
        put("MUC", "Munich", "DE");
        put("MXP", "Milan", "IT");
        put("OSL", "Oslo", "NO");
        put("OTP", "Bucharest", "RO");
        put("PRG", "Prague", "CZ");
        put("RIX", "Riga", "LV");
        put("SOF", "Sofia", "BG");
        put("TLL", "Tallinn", "EE");
        put("VIE", "Vienna", "AT");
        put("VNO", "Vilnius", "LT");
        put("WAW", "Warsaw", "PL");
        put("ZAG", "Zagreb", "HR");
        put("ZRH", "Zurich", "CH");
        put("ATL", "Atlanta", "US");
        put("DFW", "Dallas", "US");
        put("EWR", "Newark", "US");
        put("IAD", "Ashburn", "US");
        put("LAX", "Los Angeles", "US");
        put("ORD", "Chicago", "US");
        put("SEA", "Seattle", "US");
        put("SJC", "San Jose", "US");
        put("YYZ", "Toronto", "CA");
        put("GRU", "Sao Paulo", "BR");
        put("NRT", "Tokyo", "JP");
        put("HKG", "Hong Kong", "HK");
        put("SIN", "Singapore", "SG");
        put("SYD", "Sydney", "AU");
        put("BOM", "Mumbai", "IN");
        put("DXB", "Dubai", "AE");
        put("JNB", "Johannesburg", "ZA");
    }
}
