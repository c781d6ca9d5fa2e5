/*
 * Finds a speed-test server for this device. fetchServers and fetchSingleServer build the server
 * list URL, preferring the remote config's value over the local one and adding the package name,
 * mobile network code and connection type. They then post the user, client and location to that
 * URL. fetchSingleServer passes the list to selectServer, which measures each host through
 * pickNearest, sets the operator name and may look up the location. isServerAvailable turns that
 * result into a yes or no.
 */
package app.speed.probe;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.bradania.android.sdk.Public.Model.Client;
import com.bradania.android.sdk.Public.Model.Location;
import com.bradania.android.sdk.Public.Model.UserObject;
import com.bradania.android.sdk.Public.Model.UserObjectWrapper;
import com.bradania.android.sdk.Public.Server;

import app.geofence.ColoLookup;
import app.prefs.ConfigLoader;
import app.prefs.HostLatency;
import app.prefs.NetworkUtils;
import app.prefs.SdkPreferences;
import app.probe.HttpUtils;
import app.speedcheck.api.ApiClient;
import config.model.Config;
import passive.measure.TelephonyProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit2.Response;

/**
 * Fetches candidate servers and selects the best one based on latency/location.
 */
public class ServerSelector {

    /**
     * Picks the lowest-latency server, sets the user's ISP on it and,
     * for loadingtest.com hosts, resolves its location.
     */
    public static Server selectServer(Context context, List<Server> servers) {
        Server server = pickNearest(servers);

        //update server ISP unless data is disabled
        if(!NetworkUtils.isDataDisabled(context)){
            TelephonyManager tll = TelephonyProvider.getInstance().getTelephonyManager(context);
            // The operator name comes from the telephony service, not from the server list.
            if (tll != null && server != null){
                server.UserISP = tll.getNetworkOperatorName();
            }
        }

        // Assumes the chosen server has a non-null Domain.
        if (server != null && server.Domain.contains("loadingtest.com")){
            resolveLocation(server);
        }
        return server;
    }

    /**
     * Select the server with the lowest measured latency.
     * Returns the only server if just one is available,
     * or null if no server gave a positive latency reading.
     */
    public static Server pickNearest(List<Server> servers) {
        Server selected = null;
        // A single server is returned without measuring; an empty list goes through the loop and
        // yields null.
        if (servers.size() == 1){
            selected = servers.get(0);
        } else {
            // A host must answer faster than this starting value to be chosen. Example: latencies
            // 40, -1 and 25 pick the third server, since -1 is skipped and 25 < 40. On a tie the
            // earlier server stays selected.
            long minPing = 100000;
            for (Server server : servers) {
                int maxTries = 3;
                int consecutiveFailuresToStop = 2;
                double delay = 0.2;

                // Up to 3 attempts per host, stopping after 2 consecutive failures, with the 0.2
                // delay passed to HostLatency between attempts.
                long host = HostLatency.measure(
                        server.Domain,
                        maxTries,
                        consecutiveFailuresToStop,
                        delay
                );
                if (host > 0){
                    if (host < minPing){
                        minPing = host;
                        selected = server;
                    }
                }
            }
        }

        return selected;
    }

    /**
     * Fetch the list of available speed-test servers from the probe API.
     */
    public static Response<List<Server>> fetchServers(Context context) {
        String serverUrl = AppConfigLoader.loadConfig(context).getServersUrl();
        // The remote config's servers URL, when present, replaces the one from AppConfigLoader.
        // loadConfig still runs first and resets the configId used just below.
        Config configUrl  = ConfigLoader.load(context, null);
        if ((configUrl != null) && (configUrl.getServersUrl(context) != null))
            serverUrl = configUrl.getServersUrl(context);

        SdkPreferences sdkPrefs = SdkPreferences.getInstance(context);
        Integer userId = sdkPrefs.getUserId();
        Client client = new Client(AppConfigLoader.configId);
        Location location = new Location(context);

        UserObjectWrapper userObjectWrapper = new UserObjectWrapper(new UserObject(userId, client, location));
        // Starts the query with '?', so the base URL is expected to carry no query of its own.
        serverUrl += "?packageName=" + context.getPackageName();
        TelephonyManager tll = TelephonyProvider.getInstance().getTelephonyManager(context);
        if (tll != null) {
            String networkOperatorCode = tll.getNetworkOperator();
            if ((networkOperatorCode != null) && (!networkOperatorCode.isEmpty()))
                serverUrl += "&mnc=" + networkOperatorCode;
            serverUrl += "&activeConnection=" + NetworkUtils.getConnectionType(context, tll);
        }

        Response<List<Server>> response = null;
        try {
            response = ApiClient.getInstance().probeApi.getServers(HttpUtils.route(serverUrl), userObjectWrapper).execute();
        } catch (Exception e) {
            // A transport error gives null, while an HTTP error response is returned for the
            // caller to inspect.
            return null;
        }
        return response;
    }

    /**
     * Resolve server location metadata via the host's /cdn-cgi/trace endpoint.
     */
    public static void resolveLocation(Server server) {
        try {
            String traceUrl = HttpUtils.route("https://" + server.Domain + "/cdn-cgi/trace");
            String rawBody = (String) ApiClient.getInstance().probeApi.getText(traceUrl).execute()
                    .body();
            Map<String, String> traceData = new HashMap<>();
            // Each line is split on '='. A line such as "colo=XYZ" becomes key colo and value XYZ;
            // lines with no '=' or with more than one are dropped.
            String[] lines = rawBody.split("\\r?\\n");
            for (String line : lines) {
                String[] parts = line.split("=");
                if (parts.length == 2) {
                    traceData.put(parts[0], parts[1]);
                }
            }
            String colo = traceData.get("colo");
            if (colo != null) {
                // An unknown colo gives a null city. A null country code makes the Locale
                // constructor throw, and the empty catch swallows that after City has already been
                // set.
                server.Location_2.City = ColoLookup.cityByColo.get(colo);
                String countryCode = ColoLookup.countryCodeByColo.get(colo);
                Locale locale = new Locale("", countryCode);
                // The country name is rendered in English whatever the device locale.
                String countryName = locale.getDisplayCountry(new Locale("en"));
                server.Location_2.Country = countryName;
                server.Location_2.CountryCode = countryCode;
            }
        } catch (Exception ignored) {}
    }

    public static Server fetchSingleServer(Context context) {
        String serverUrl = AppConfigLoader.loadConfig(context).getServersUrl();
        Config configUrl  = ConfigLoader.load(context, null);
        if ((configUrl != null) && (configUrl.getServersUrl(context) != null))
            serverUrl = configUrl.getServersUrl(context);

        SdkPreferences sdkPrefs = SdkPreferences.getInstance(context);
        Integer userId = sdkPrefs.getUserId();
        Client client = new Client(AppConfigLoader.configId);
        Location location = new Location(context);

        UserObjectWrapper userObjectWrapper = new UserObjectWrapper(new UserObject(userId, client, location));
        serverUrl += "?packageName=" + context.getPackageName();
        TelephonyManager tll = TelephonyProvider.getInstance().getTelephonyManager(context);
        if (tll != null) {
            String networkOperatorCode = tll.getNetworkOperator();
            if ((networkOperatorCode != null) && (!networkOperatorCode.isEmpty()))
                serverUrl += "&mnc=" + networkOperatorCode;
            serverUrl += "&activeConnection=" + NetworkUtils.getConnectionType(context, tll);
        }

        Response<List<Server>> response = null;
        Server server = null;

        try {
            response = ApiClient.getInstance().probeApi.getServers(HttpUtils.route(serverUrl), userObjectWrapper).execute();
            // On success the list goes through selectServer, so latency measurement happens on the
            // calling thread.
            if (response.isSuccessful()) {
                List<Server> servers = response.body();
                server = selectServer(context, servers);
            } else if (response.errorBody().string().contains("ISP mismatch")) {
                server = new Server();
            }
        } catch (Exception ignored) {}

        return server;
    }

    /**
     * Returns false only when the selected server has no domain; returns true
     * when data is disabled or no server could be fetched.
     */
    public static Boolean isServerAvailable(Context context) {
        Boolean isDataDisabled = NetworkUtils.isDataDisabled(context);
        if (isDataDisabled) return true;

        Server server = fetchSingleServer(context);
        if ((server != null) && (server.Domain == null)) {
            return false;
        }

        return true;
    }
}
