package akamai.probe;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.google.gson.Gson;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Room.AppDatabase;

import app.speed.probe.AppConfigLoader;
import app.probe.DeviceInfo;
import app.probe.ProbeCommandsManager;
import app.probe.HttpUtils;
import app.geofence.GdprUtils;
import app.geofence.listener.LocationCallback;
import app.geofence.listener.LocationService;
import passive.measure.TelephonyProvider;
import app.prefs.ConfigLoader;
import app.prefs.LocationUtils;
import app.prefs.NetworkUtils;
import app.prefs.SdkPreferences;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Waits for a location fix, runs the UDP or TCP probe named by the protocol param, then posts the
 * report to base URL + "/loga". It retries and falls back to a database backup.
 */
public class LatencyTest {

    private Bundle params;
    private TestCallback callback;
    private UdpTest udpTest;
    private LocationService locationService;
    private Location lastLocation;
    private Thread watchdog;
    private TcpTest tcpTest;
    private Context appContext;

    public LatencyTest(TestCallback callback) {
        this.callback = callback;
    }

    /**
     * The watchdog only sleeps, in 60 s steps for up to 360 s. An interrupt from finishTest ends
     * it early.
     */
    private void startWatchdog() {
        watchdog = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    long endLoopMillis = System.currentTimeMillis() + 360000L;
                    while ((System.currentTimeMillis() < endLoopMillis)) {
                        Thread.sleep(60 * 1000);
                    }
                } catch (Exception e) {
                    // Do nothing
                }
            }
        });
        watchdog.start();
    }

    private void startUdpTest(final Context appContext) {

        EDebug.l("AkamaiTest::startUDPTest()");

        udpTest = new UdpTest(this, appContext, params, new TestCallback() {
            @Override
            public void onFinished(boolean failed) {
                EDebug.l("AkamaiTest::UDP test finished!");
                buildAndSendReport(udpTest);
            }
        });
        udpTest.start();
    }

    /**
     * Runs on the test thread through its callback. lastLocation must be non-null here, and start
     * starts a test only after a non-null fix. Any exception ends the run as failed without
     * sending anything.
     */
    private void buildAndSendReport(LatencyTest.ProbeResults testResults) {
        try {
            ReportPayload rpt = new ReportPayload();

            TreeMap<Integer, String> pingResults = testResults.getPingResults();
            PacketRecord[] packets = testResults.getPackets();

            rpt.setServerHostname(testResults.getHost());
            InetAddress address = null;
            try {
                // A failed lookup leaves resolved_ip unset, and the report is still sent.
                address = InetAddress.getByName(testResults.getHost());
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
            if (address != null) {
                rpt.setResolvedIp(address.getHostAddress());
            }

            rpt.setStarted(testResults.getStartTime());
            rpt.setCompleted(testResults.getEndTime());
            ProbeInfo pi = new ProbeInfo();
            pi.setCityName(LocationUtils.getCityName(appContext, lastLocation, true));
            TelephonyManager telephonyManager = TelephonyProvider.getInstance().getTelephonyManager(appContext);
            pi.setConnectionType(NetworkUtils.getConnectionType(appContext, telephonyManager));
            pi.setCountryCode(LocationUtils.getCountryCode(appContext, lastLocation));
            pi.setDnsResolver(HttpUtils.getDnsResolverIp());
            // Accuracy in metres is truncated to an int.
            pi.setGeolocationAccuracy((int) lastLocation.getAccuracy());
            pi.setIpAddress(DeviceInfo.getIpAddress(""));
            pi.setLatitude((float) lastLocation.getLatitude());
            pi.setLongitude((float) lastLocation.getLongitude());
            pi.setPlatform("Android");
            pi.setProbeId(SdkPreferences.getInstance(appContext).getUniqueId());
            pi.setVersion("4.2.267");

            TestConfig tc = new TestConfig();
            tc.setProtocol(testResults.getProtocol());
            tc.setDuration(testResults.getDurationSec());
            // Integer division gives messages per second. For example, 200 ms gives 5, 25 ms gives
            // 40, and 300 ms gives 3.
            tc.setRate(1000 / testResults.getSleepMs());
            tc.setTimeout(testResults.getTimeoutMs());
            tc.setPayloadSize(testResults.getPayloadSize());

            ArrayList<String> packetArray = new ArrayList<>();

            double rtt;
            if (packets != null) {
                for (int i = 0; i < packets.length; ++i) {
                    PacketRecord record = packets[i];
                    if (record == null)
                        continue;

                    rtt = -1;
                    short len = record.payloadLength;

                    // Each message has the form "id|sentMillis|gotReply|length|rttMs". A reply
                    // gives "5|<millis>|true|47|12.345", while no reply leaves the last two fields
                    // empty: "5|<millis>|false||". Null slots, including slot 0, are skipped.
                    String recordString = i + "|";
                    recordString += record.sentMillis + "|";
                    recordString += (len != -1) + "|";
                    recordString += (len != -1) ? len : "";
                    recordString += "|";

                    if (record.receivedNanos != -1) {
                        // The nanosecond difference is passed as microseconds, so convert divides
                        // by 1000 with truncation, and /1000d then gives milliseconds. For
                        // example, 12,345,678 ns becomes 12345 and then 12.345 ms.
                        rtt = TimeUnit.MILLISECONDS.convert(record.receivedNanos - record.sentNanos, TimeUnit.MICROSECONDS) / 1000d;
                        recordString += rtt;
                    }

                    EDebug.l(recordString);
                    packetArray.add(recordString);
                }
            }

            ArrayList<String> pings = new ArrayList<>();

            if (pingResults != null && !pingResults.isEmpty()) {
                //ping
                String[] splitedResult;

                for (Integer key : pingResults.keySet()) {
                    try {
                        // Each entry is "epochMillis|line" from PingTest. An entry with no second
                        // field is skipped.
                        splitedResult = pingResults.get(key).split("\\|");

                        if (splitedResult == null || splitedResult.length <= 1) {
                            continue;
                        } else if (splitedResult[1].contains("statistics") || splitedResult[1].contains("min/avg/max/mdev") || splitedResult[1].contains("bytes of data.") || splitedResult[1].contains(" packets transmitted, ")) {
                            continue; // skip header and statistics lines
                        } else {
                            // Output is "epochMillis|hasTime|ms". A reply line gives
                            // "...|true|12.3" and a line without time= gives "...|false|".
                            String pingString = splitedResult[0] + "|";
                            pingString += splitedResult[1].contains("time=") + "|";

                            if (splitedResult[1].contains("time=")) {
                                float ms = -1;

                                int time_ix = splitedResult[1].lastIndexOf("time=");
                                int ms_ix = splitedResult[1].lastIndexOf("ms");

                                if (time_ix < 0 || ms_ix < 0) {
                                    continue;
                                }

                                // Takes the text between the last "time=" and the last "ms".
                                // Float.valueOf ignores the trailing space, so "time=12.3 ms"
                                // gives 12.3. A parse failure drops only that line.
                                ms = Float.valueOf(splitedResult[1].substring(time_ix + "time=".length(), ms_ix));
                                pingString += ms;
                            }
                            pings.add(pingString);
                        }
                    } catch (Exception ex) {
                        EDebug.l(ex);
                    }
                }
            }

            ErrorCounters ec = new ErrorCounters();
            ec.setInvalidPackets(testResults.getInvalidPackets());
            ec.setOutOfOrder(testResults.getOutOfOrder());
            ec.setTcpErrors(testResults.getTcpErrors());
            ec.setTimeouts(testResults.getTimeouts());
            ec.setUdpErrors(testResults.getUdpErrors());

            rpt.setProbeInfo(pi);
            rpt.setConfiguration(tc);
            rpt.setMessages(packetArray);
            rpt.setPings(pings);
            rpt.setErrors(ec);
            rpt.setUserCity(testResults.getCity());

            Gson json = new Gson();
            EDebug.l("JSON -> " + json.toJson(rpt));

            // Sending starts at retry 0. sendReport calls finishTest itself.
            sendReport(appContext, rpt, 0);

        } catch (Exception e) {
            EDebug.l(e);
            finishTest(true);
        }


    }

    /**
     * Stops location updates and the watchdog before notifying the caller.
     */
    private void finishTest(boolean failed) {
        if (null != locationService) {
            locationService.stopLocationUpdates();
        }
        if (null != watchdog) {
            watchdog.interrupt();
        }
        if (null != callback) {
            callback.onFinished(failed);
        }
    }

    private void startTcpTest(final Context appContext) {

        EDebug.l("AkamaiTest::startTCPTest()");

        tcpTest = new TcpTest(appContext, params, new TestCallback() {
            @Override
            public void onFinished(boolean failed) {
                EDebug.l("AkamaiTest::TCP test finished!");
                buildAndSendReport(tcpTest);
            }
        });
        tcpTest.start();

    }

    /**
     * The protocol param must be "UDP" or "TCP"; a missing or other value fails the run. The tests
     * and PingTest read their own keys from the same Bundle.
     */
    public void start(final Context appContext, final Bundle params) {
        this.params = params;
        this.appContext = appContext.getApplicationContext();
        EDebug.l(params.toString());

        locationService = LocationService.getInstance(appContext);

        long timeout = 10 * 1000;
        locationService.requestPeriodicLocation(timeout, new LocationCallback() {
            @Override
            public void onLocation(Location location) {
                if (udpTest != null || tcpTest != null) return;
                lastLocation = location;
                // A null fix fails the run at once, so no test starts without a location.
                if (null == location) {
                    EDebug.l("AkamaiTest::Can't get user location");
                    finishTest(true);
                    return;

                } else {
                    EDebug.l("AkamaiTest::Got location");
                }

                String protocol = params.getString("protocol");
                if (protocol == null) {
                    finishTest(true);
                } else {
                    if (protocol.contentEquals("UDP")) {
                        startUdpTest(appContext);
                        startWatchdog();
                    } else if (protocol.contentEquals("TCP")) {
                        startTcpTest(appContext);
                        startWatchdog();
                    } else {
                        EDebug.l("@ AkamaiTest::Wrong protocol! Exit!");
                        finishTest(true);
                    }
                }
            }

            @Override
            public void onFailed(String reason) {
                // A failure is only logged and does not call finishTest.
                EDebug.l("@ AkamaiTest::requestPeriodicLocation:onFailed(): " + reason);
            }
        });
    }

    public interface ProbeResults {
        long getStartTime();

        String getProtocol();

        String getHost();

        long getEndTime();

        Integer getTimeoutMs();

        Integer getDurationSec();

        Integer getOutOfOrder();

        Integer getTcpErrors();

        Integer getTimeouts();

        PacketRecord[] getPackets();

        TreeMap<Integer, String> getPingResults();

        Integer getUdpErrors();

        Integer getPayloadSize();

        String getCity();

        Integer getSleepMs();

        Integer getInvalidPackets();
    }

    public interface TestCallback {
        void onFinished(boolean failed);
    }

    /**
     * Posts the report together with device and network context. retry runs from 0 to 3, so there
     * are up to four POSTs. Any non-200 result, including an exception before a response, leads to
     * a retry. If the fourth attempt fails, the request is stored as a "logA" backup row, but only
     * when a location is known.
     */
    public void sendReport(Context context, ReportPayload rp, int retry) {

        EDebug.l("AkamaiTest::SendToLogA - START");
        int responseCode = -1;
        HttpURLConnection conn = null;

        JSONObject jsonRq = new JSONObject();
        // appContext is replaced by the given context and used by the LocationUtils calls below.
        this.appContext = context;
        try {

            String url = AppConfigLoader.loadConfig(context).getLoggerUrl();

            // A non-null override URL replaces the configured base URL, and "/loga" is appended to
            // either.
            String testUrl = ConfigLoader.getOverrideUrl(context);

            if (testUrl != null) {

                url = testUrl;

            }

            EDebug.l("AkamaiTest:SendToLogA: URL -> " + url + "/loga");

            URL obj = new URL(url + "/loga");

            conn = (HttpURLConnection) obj.openConnection();

            //add request header
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");

            // A chunk length of 0 selects the default chunk size, so the body is streamed without
            // a Content-Length.
            conn.setChunkedStreamingMode(0);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            // Connect and read each wait up to 60 s per attempt.
            conn.setConnectTimeout(60 * 1000);
            conn.setReadTimeout(60 * 1000);

            // Without a fix, this waits up to 8 s for a one-time location, polling once a second.
            // The location may still be null afterwards.
            if (lastLocation == null) {
                final Location[] locationForSendToLogA = {null};
                locationService.requestOneTimeLocation(new LocationCallback() {
                    @Override
                    public void onLocation(Location location) {
                        locationForSendToLogA[0] = location;
                    }

                    @Override
                    public void onFailed(String reason) {
                        EDebug.l("@ AkamaiTest::SendToLogA:requestOneTimeLocation:onFailed: " + reason);
                    }
                });

                for (int i = 0; i < 8; ++i) {
                    if (null == locationForSendToLogA[0]) {
                        NetworkUtils.sleep(1000);
                    } else {
                        break;
                    }
                }
                lastLocation = locationForSendToLogA[0];
            }

            String region = NetworkUtils.getOsName();
            String countryCode = LocationUtils.getCountryCode(appContext, lastLocation);
            String cityName = LocationUtils.getCityName(appContext, lastLocation, true);

            // Sent as "manufacturer|model".
            String manufacturerID = Build.MANUFACTURER + "|" + Build.MODEL;
            String packageName = context.getPackageName();
            String signalStrengthString = ProbeCommandsManager.getWifiRssi(context);
            String bssid = DeviceInfo.getBssid(context);


            TelephonyManager telephonyManager = TelephonyProvider.getInstance().getTelephonyManager(context);

            String sim;
            String net;
            String celltype;
            String ActiveConnection;

            if (telephonyManager != null) {
                sim = telephonyManager.getSimOperator();
                net = telephonyManager.getNetworkOperator();
                celltype = ProbeCommandsManager.getNetworkTypeName(context, telephonyManager);
                ActiveConnection = NetworkUtils.getConnectionType(context, telephonyManager);
            } else {
                sim = "";
                net = "";
                celltype = "";
                ActiveConnection = "";
            }

            GsmCellLocation gsmCellLocation = null;

            try {
                // telephonyManager may be null here. The resulting exception is swallowed and the
                // cell fields stay unset.
                CellLocation location = telephonyManager.getCellLocation();
                if (location instanceof GsmCellLocation) {
                    gsmCellLocation = (GsmCellLocation) location;
                }
            } catch (Exception ex) {
            }

            String cid = null;
            String lac = null;
            String psc = null;
            if (gsmCellLocation != null) {
                cid = "" + gsmCellLocation.getCid();
                lac = "" + gsmCellLocation.getLac();
                psc = "" + gsmCellLocation.getPsc();
            }

            String signalStrengthStr = ProbeCommandsManager.getSignalStrengthString(context);

            HashMap<String, String> cellSignalInfoMap = ProbeCommandsManager.getCellSignalInfo(context);

            Boolean isCharging = NetworkUtils.isCharging(context);
            if (isCharging != null) {
                jsonRq.put("Charging", isCharging ? 1 : 0);
            }

            if (lastLocation != null) {
                jsonRq.put("Lat", lastLocation.getLatitude());
                jsonRq.put("Lon", lastLocation.getLongitude());
                jsonRq.put("Acc", lastLocation.getAccuracy());
            }

            // Optional fields are added only when non-null and non-empty, so the server sees
            // missing keys rather than empty strings.
            if (countryCode != null && !countryCode.isEmpty()) {
                jsonRq.put("CountryCodeL", countryCode);
            }
            if (cityName != null && !cityName.isEmpty()) {
                jsonRq.put("CityName", cityName);
            }
            if (region != null && !region.isEmpty()) {
                jsonRq.put("OS", region);
            }
            if (net != null && !net.isEmpty()) {
                jsonRq.put("NetworkOperator", net);
            }
            if (sim != null && !sim.isEmpty()) {
                jsonRq.put("SimOperator", sim);
            }
            if (celltype != null && !celltype.isEmpty()) {
                jsonRq.put("CellularType", celltype);
            }
            if (signalStrengthString != null && !signalStrengthString.isEmpty()) {
                jsonRq.put("RSSI", signalStrengthString);
            }
            if (cid != null && !cid.isEmpty()) {
                jsonRq.put("CID", cid);
            }
            if (lac != null && !lac.isEmpty()) {
                jsonRq.put("LAC", lac);
            }
            if (psc != null && !psc.isEmpty()) {
                jsonRq.put("PSC", psc);
            }

            Integer linkSpeed = DeviceInfo.getWifiLinkSpeed(context);
            if (linkSpeed != null) {
                jsonRq.put("LinkSpeed", linkSpeed);
            }

            // Cell signal entries become top-level keys, and put replaces any earlier key with the
            // same name.
            if (cellSignalInfoMap != null && !cellSignalInfoMap.isEmpty()) {
                for (Map.Entry<String, String> entry : cellSignalInfoMap.entrySet()) {
                    jsonRq.put(entry.getKey(), entry.getValue());
                }
            }

            if (signalStrengthStr != null && !signalStrengthStr.isEmpty()) {
                jsonRq.put("SignalStrengthString", signalStrengthStr);
            }

            if (bssid != null && !bssid.isEmpty()) {
                jsonRq.put("BSSID", bssid);
            }

            String uniqueID;

            // When isGdprForCountry returns true for the located country, UniqueID is sent as
            // "NONE" instead of the stored ID.
            if (GdprUtils.isGdprForCountry(context, countryCode)) {
                uniqueID = "NONE";
            } else {
                uniqueID = SdkPreferences.getInstance(context).getUniqueId();
            }

            String result = new Gson().toJson(rp);
            EDebug.l(result);

            jsonRq.put("ActiveConnection", ActiveConnection);
            jsonRq.put("DeviceInfo", manufacturerID);
            jsonRq.put("PackageName", packageName);
            // The Gson report travels inside TestResult, compressed by HttpUtils.compressString.
            jsonRq.put("TestResult", HttpUtils.compressString(result));
            jsonRq.put("UniqueID", uniqueID);
            // Version is "<sdk version>|<app version name>" and OSVersion is "<api
            // level>|<release>". Retry is sent as a string.
            jsonRq.put("Version", "4.2.267" +
                    "|" + ProbeCommandsManager.getAppVersionName(context));
            jsonRq.put("OSVersion", Build.VERSION.SDK_INT + "|" + Build.VERSION.RELEASE);
            jsonRq.put("Retry", String.valueOf(retry));

            // Send post request
            DataOutputStream outputStream = new DataOutputStream(conn.getOutputStream());

            //POST data
            String data = jsonRq.toString().replace("\\\\u", "\\u");
            EDebug.l("AkamaiTest:: -> SendToLogA: Prepared data -> " + data);
            outputStream.write(data.getBytes(StandardCharsets.UTF_8));
            //clear
            outputStream.flush();
            // close
            outputStream.close();

            // Blocks for the response, bounded by the 60 s read timeout.
            responseCode = conn.getResponseCode();

            EDebug.l("AkamaiTest::SendToLogA:Response:" + conn.getResponseMessage());
            EDebug.l("AkamaiTest::SendToLogA:Retry:" + retry + ":" + responseCode);

            if (rp.getMessages() != null) {
                int messegesSize = rp.getMessages().size();
            }
            if (rp.getPings() != null) {
                int pingsSize = rp.getPings().size();
            }

        } catch (Exception e) {
            EDebug.l(e, "AkamaiTest::SendToLogA: %d", retry);
        } finally {
            if (conn != null) conn.disconnect();
        }
        // Retries recurse with the same report, and each attempt rebuilds the request body from
        // current device state.
        if (responseCode != HttpURLConnection.HTTP_OK && retry < 3) {
            retry++;
            EDebug.l("AkamaiTest::SendToLogA:Retry:" + retry + ":" + responseCode);
            sendReport(context, rp, retry);
        } else if (responseCode != HttpURLConnection.HTTP_OK && retry == 3 && lastLocation != null) {
            EDebug.l("! AkamaiTest::BACKUP! -> " + jsonRq.toString());
            try {
                jsonRq.put("Backup", System.currentTimeMillis());
                com.bradania.android.sdk.Room.BackupEntry oldBackup = new com.bradania.android.sdk.Room.BackupEntry();
                oldBackup.timestamp = System.currentTimeMillis();
                oldBackup.type = "logA";
                oldBackup.data = jsonRq.toString();
                AppDatabase.getInstance(context).getBackupDao().insert(oldBackup);
            } catch (Exception e) {
                EDebug.l(e);
            }
            finishTest(false);
        } else {
            finishTest(responseCode != HttpURLConnection.HTTP_OK);
        }
    }

    public boolean sendBackupReport(Context context, String jsonB) {

        EDebug.l("AkamaiTest::SendBackupToLogA - START");
        HttpURLConnection conn = null;

        try {

            String url = AppConfigLoader.loadConfig(context).getLoggerUrl();

            String testUrl = ConfigLoader.getOverrideUrl(context);

            if (testUrl != null) {

                url = testUrl;

            }

            EDebug.l("AkamaiTest:SendBackupToLogA: URL -> " + url + "/loga");

            URL obj = new URL(url + "/loga");

            conn = (HttpURLConnection) obj.openConnection();

            //add request header
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");

            conn.setChunkedStreamingMode(0);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setConnectTimeout(60 * 1000);
            conn.setReadTimeout(60 * 1000);

            // Send post request
            DataOutputStream outputStream = new DataOutputStream(conn.getOutputStream());

            //POST data
            String data = jsonB.replace("\\\\u", "\\u");
            EDebug.l("AkamaiTest::SendBackupToLogA: Prepared data -> " + data);
            outputStream.write(data.getBytes(StandardCharsets.UTF_8));
            //clear
            outputStream.flush();
            // close
            outputStream.close();

            int responseCode = conn.getResponseCode();

            EDebug.l("AkamaiTest::SendBackupToLogA:responseCode -> " + responseCode);

            if (responseCode == HttpURLConnection.HTTP_OK) {
                return true;
            } else {
                return false;
            }

        } catch (Exception e) {
            EDebug.l(e);
        } finally {
            if (conn != null) conn.disconnect();
        }

        return false;
    }
}
