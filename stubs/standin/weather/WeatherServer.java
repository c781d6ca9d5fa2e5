// Stand-in: the weather APIs that WeatherUrls names (met.no forecast for a point, WAQI air quality
// for a point, MapTiler place search, the IP-location service), on 127.0.0.1 (ephemeral port).
// Point the app at it with System.setProperty(WeatherUrls.HOST_OVERRIDE, server.url()).
package standin.weather;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Every answer is computed from the request: the forecast and the air quality from the point asked
 * for, the place search from the query over a small gazetteer, the IP location from the caller's
 * address. It keeps the path and query of each request it gets.
 */
public class WeatherServer {

    /** name, country, latitude, longitude, IP prefix located there ("" = none). */
    private static final Object[][] GAZETTEER = {
            {"Manama", "Bahrain", 26.2285, 50.5860, "127."},
            {"Muharraq", "Bahrain", 26.2572, 50.6119, ""},
            {"Riffa", "Bahrain", 26.1300, 50.5550, ""},
            {"Isa Town", "Bahrain", 26.1736, 50.5478, ""},
            {"Oslo", "Norway", 59.9139, 10.7522, ""},
            {"Bergen", "Norway", 60.3913, 5.3221, ""},
            {"Madrid", "Spain", 40.4168, -3.7038, ""},
            {"Manila", "Philippines", 14.5995, 120.9842, ""},
    };
    private static final String[] WEATHER = {"clearsky", "fair", "partlycloudy", "cloudy", "lightrain",
            "rainshowers", "rain", "fog", "heavyrain", "lightrainshowers"};

    private HttpServer server;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/weatherapi/locationforecast/2.0/compact", ex -> answer(ex, forecast(ex)));
        server.createContext("/feed/", ex -> answer(ex, airQuality(ex)));
        server.createContext("/geocoding/", ex -> answer(ex, places(ex)));
        server.createContext("/lookup2", ex -> answer(ex, ipLocation(ex)));
        server.start();
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    /** Base URL without a trailing slash, e.g. http://127.0.0.1:41234 */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Path and query of every request received, oldest first. */
    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    private void answer(HttpExchange ex, JsonObject body) throws IOException {
        requests.add(ex.getRequestURI().toString());
        byte[] bytes = (body == null ? "{\"error\":\"not found\"}" : body.toString()).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String param(HttpExchange ex, String name) {
        String q = ex.getRequestURI().getRawQuery();
        if (q == null) return null;
        for (String pair : q.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static String iso(long millis, String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    /** met.no locationforecast 2.0 "compact": hourly for 72 h, then every 6 h up to 9 days. */
    private JsonObject forecast(HttpExchange ex) {
        double lat, lon;
        try {
            lat = Double.parseDouble(param(ex, "lat"));
            lon = Double.parseDouble(param(ex, "lon"));
        } catch (RuntimeException e) {
            return null;
        }
        long hour = 3_600_000L;
        long start = System.currentTimeMillis() / hour * hour;
        int tzShift = (int) Math.round(lon / 15);
        JsonArray series = new JsonArray();
        for (int h = 0; h < 216; h += h < 72 ? 1 : 6) {
            int local = Math.floorMod((int) (start / hour % 24) + h + tzShift, 24);
            int day = h / 24;
            double temp = 35 - 0.6 * Math.abs(lat) + 6 * Math.sin(2 * Math.PI * (local - 9) / 24)
                    + Math.floorMod(day * 7 + (int) (lat * 10), 5) - 2;
            String kind = WEATHER[Math.floorMod((int) (Math.abs(lat) + Math.abs(lon)) + day + local / 6, WEATHER.length)];
            if (temp < 1) kind = kind.replace("rain", "snow");
            String symbol = kind.matches("clearsky|fair|partlycloudy|.*showers")
                    ? kind + (local >= 6 && local < 18 ? "_day" : "_night") : kind;

            JsonObject details = new JsonObject();
            details.addProperty("air_temperature", Math.round(temp * 10) / 10.0);
            details.addProperty("relative_humidity", 40 + Math.floorMod(h * 7 + (int) Math.abs(lon), 50));
            details.addProperty("wind_from_direction", Math.floorMod((int) (lat * 37 + lon * 17) + h * 5, 360));
            details.addProperty("wind_speed", 1 + Math.floorMod((int) (Math.abs(lat) + Math.abs(lon)) + h, 80) / 10.0);
            JsonObject instant = new JsonObject();
            instant.add("details", details);
            JsonObject data = new JsonObject();
            data.add("instant", instant);
            if (h < 72) data.add("next_1_hours", summary(symbol));
            data.add("next_6_hours", summary(symbol));
            data.add("next_12_hours", summary(symbol));
            JsonObject entry = new JsonObject();
            entry.addProperty("time", iso(start + h * hour, "yyyy-MM-dd'T'HH:mm:ss'Z'"));
            entry.add("data", data);
            series.add(entry);
        }
        JsonObject units = new JsonObject();
        units.addProperty("air_temperature", "celsius");
        units.addProperty("relative_humidity", "%");
        units.addProperty("wind_from_direction", "degrees");
        units.addProperty("wind_speed", "m/s");
        JsonObject meta = new JsonObject();
        meta.addProperty("updated_at", iso(start, "yyyy-MM-dd'T'HH:mm:ss'Z'"));
        meta.add("units", units);
        JsonObject properties = new JsonObject();
        properties.add("meta", meta);
        properties.add("timeseries", series);
        JsonObject root = new JsonObject();
        root.addProperty("type", "Feature");
        root.add("geometry", point(lon, lat));
        root.add("properties", properties);
        return root;
    }

    private static JsonObject summary(String symbol) {
        JsonObject s = new JsonObject();
        s.addProperty("symbol_code", symbol);
        JsonObject o = new JsonObject();
        o.add("summary", s);
        return o;
    }

    private static JsonObject point(double lon, double lat) {
        JsonArray c = new JsonArray();
        c.add(lon);
        c.add(lat);
        JsonObject g = new JsonObject();
        g.addProperty("type", "Point");
        g.add("coordinates", c);
        return g;
    }

    /** WAQI feed /feed/geo:{lat};{lon}/: the AQI of a point, named after its nearest place. */
    private JsonObject airQuality(HttpExchange ex) {
        String path = ex.getRequestURI().getPath();
        if (!path.startsWith("/feed/geo:")) return null;
        String[] latLon = path.substring("/feed/geo:".length()).replace("/", "").split(";");
        double lat, lon;
        try {
            lat = Double.parseDouble(latLon[0]);
            lon = Double.parseDouble(latLon[1]);
        } catch (RuntimeException e) {
            return null;
        }
        int aqi = 20 + Math.floorMod((int) Math.abs(lat * 13.7 + lon * 7.3), 280);
        Object[] near = GAZETTEER[0];
        for (Object[] p : GAZETTEER) {
            if (distance(p, lat, lon) < distance(near, lat, lon)) near = p;
        }
        JsonArray geo = new JsonArray();
        geo.add(lat);
        geo.add(lon);
        JsonObject city = new JsonObject();
        city.add("geo", geo);
        city.addProperty("name", near[0] + ", " + near[1]);
        JsonObject pm25 = new JsonObject();
        pm25.addProperty("v", aqi);
        JsonObject iaqi = new JsonObject();
        iaqi.add("pm25", pm25);
        long now = System.currentTimeMillis();
        JsonObject time = new JsonObject();
        time.addProperty("s", iso(now, "yyyy-MM-dd HH:mm:ss"));
        time.addProperty("tz", "+00:00");
        time.addProperty("v", now / 1000);
        JsonObject data = new JsonObject();
        data.addProperty("aqi", aqi);
        data.addProperty("idx", Math.floorMod((int) (lat * 1000 + lon), 100000));
        data.add("city", city);
        data.addProperty("dominentpol", "pm25");
        data.add("iaqi", iaqi);
        data.add("time", time);
        JsonObject root = new JsonObject();
        root.addProperty("status", "ok");
        root.add("data", data);
        return root;
    }

    private static double distance(Object[] place, double lat, double lon) {
        return Math.hypot((double) place[2] - lat, (double) place[3] - lon);
    }

    /** MapTiler geocoding /geocoding/{query}.json: the gazetteer places whose name holds the query. */
    private JsonObject places(HttpExchange ex) {
        String path = ex.getRequestURI().getPath();
        if (!path.endsWith(".json")) return null;
        String query = path.substring("/geocoding/".length(), path.length() - ".json".length()).trim();
        JsonArray features = new JsonArray();
        for (Object[] p : GAZETTEER) {
            String name = (String) p[0];
            if (query.length() > 0 && name.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))) {
                JsonArray center = new JsonArray();
                center.add((double) p[3]);
                center.add((double) p[2]);
                JsonObject f = new JsonObject();
                f.addProperty("type", "Feature");
                f.addProperty("text", name);
                f.addProperty("place_name", name + ", " + p[1]);
                f.add("center", center);
                f.add("geometry", point((double) p[3], (double) p[2]));
                features.add(f);
            }
        }
        JsonArray q = new JsonArray();
        q.add(query);
        JsonObject root = new JsonObject();
        root.addProperty("type", "FeatureCollection");
        root.add("query", q);
        root.add("features", features);
        return root;
    }

    /** IP location: the place whose prefix the caller's IP starts with; 404 for an unknown IP. */
    private JsonObject ipLocation(HttpExchange ex) {
        String ip = ex.getRemoteAddress().getAddress().getHostAddress();
        for (Object[] p : GAZETTEER) {
            String prefix = (String) p[4];
            if (!prefix.isEmpty() && ip.startsWith(prefix)) {
                JsonObject o = new JsonObject();
                o.addProperty("ip", ip);
                o.addProperty("city", (String) p[0]);
                o.addProperty("country", (String) p[1]);
                o.addProperty("loc", p[2] + "," + p[3]);
                return o;
            }
        }
        return null;
    }
}
