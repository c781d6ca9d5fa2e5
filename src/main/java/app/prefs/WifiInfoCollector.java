/*
 * Adds the connected Wi-Fi network's details to a JSON object, using static helpers. addWifiInfo
 * reads the current WifiInfo, derives the channel with toChannelNumber and the band from the
 * frequency's leading digits. It then calls scanWifiAp, which starts a scan, blocks for one second
 * and looks up the connected BSSID among the scan results to get the channel width. Because of
 * that wait, addWifiInfo blocks its caller for at least a second whenever Wi-Fi is connected.
 */
package app.prefs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import app.geofence.ScanResultConverter;
import app.probe.DeviceInfo;

import com.bradania.android.sdk.Public.EDebug;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class WifiInfoCollector {

    /**
     * In 2412..2484 the formula is (f - 2407) / 5, so 2412 gives 1 and 2437 gives 6. In 5180..5825
     * it is (f - 5000) / 5, so 5180 gives 36 and 5825 gives 165. Any other frequency, including 6
     * GHz ones, gives null.
     */
    public static Integer toChannelNumber(int freq24or5or6){
        if( freq24or5or6 >= 2412 && freq24or5or6 <= 2484 ){
            return (freq24or5or6 - 2407) / 5;
        } else if( freq24or5or6 >= 5180 && freq24or5or6 <= 5825 ){
            return (freq24or5or6 - 5000) / 5;
        } else {
            return null;
        }
    }

    // Starts a scan, waits a second, then reads the connected access point's scan result
    public static Integer scanWifiAp(Context context) {

        android.net.wifi.WifiManager mainWifi = (android.net.wifi.WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // The receiver ignores every broadcast. It is registered only for the length of the wait
        // below and then unregistered.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
            }
        };

        // From API 26 the overload that takes the RECEIVER_EXPORTED flag is used.
        if( Build.VERSION.SDK_INT >= 26 ){
            context.registerReceiver(receiver, new IntentFilter(android.net.wifi.WifiManager.SCAN_RESULTS_AVAILABLE_ACTION), Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, new IntentFilter(android.net.wifi.WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        }

        mainWifi.startScan();

        // Blocks the calling thread for a second. The results below are read after the wait
        // whether or not a new scan has finished.
        NetworkUtils.sleep(1000);

        try{
            context.unregisterReceiver(receiver);
        }
        catch (Exception ex){
            EDebug.l(ex);
        }

        HashMap<String, ScanResult> map = new HashMap<String, ScanResult>();
        try {
            List<ScanResult> list = mainWifi.getScanResults();
            // Results are keyed by BSSID, so when a BSSID appears twice, the last entry wins.
            for (ScanResult scanResult : list) {
                map.put(scanResult.BSSID, scanResult);
            }

            String strMyBssid = ScanResultConverter.normalize(mainWifi.getConnectionInfo().getBSSID());

            // If the connected access point is not among the scan results, the width is unknown
            // and null is returned.
            if( !map.containsKey(strMyBssid) ){
                return null;
            }

            ScanResult scanResult = map.get(strMyBssid);
            map.remove(strMyBssid);
            return ScanResultConverter.getChannelWidth(scanResult);

        } catch(Exception ex){
            // Any exception, such as a null result list or missing connection info, also yields
            // null.
            return null;
        }
    }

    /**
     * Does nothing unless Wi-Fi is connected. All exceptions are swallowed, so keys put before a
     * failure stay in the object and later keys are skipped.
     */
    public static void addWifiInfo(Context context, JSONObject jsonObject) {
        if (!NetworkUtils.isWifiConnected(context)) {
            return;
        }
        try {
            WifiInfo wi = NetworkUtils.getWifiInfo(context);
            if (wi != null) {
                // RSSI is stored as a string, while link speed and frequency are stored as
                // numbers.
                jsonObject.put("WifiRSSI", "" + wi.getRssi());
                // WifiInfo.getWifiStandard exists only from API 30.
                if(Build.VERSION.SDK_INT >= 30) {
                    jsonObject.put("WifiStandard", wi.getWifiStandard());
                }
                jsonObject.put("WifiLinkSpeed", wi.getLinkSpeed());
                jsonObject.put("BSSID", DeviceInfo.getBssid(context));
                jsonObject.put("SSID", NetworkUtils.formatSsid(ScanResultConverter.normalize(wi.getSSID())));

                int freq = wi.getFrequency();
                jsonObject.put("WifiFrequency", freq);

                Integer channelNr = toChannelNumber(freq);
                if( channelNr != null ){
                    jsonObject.put("WifiChannelNr", channelNr);
                }

                // The band comes from the leading digits of the frequency in decimal. 2437 gives
                // "2.4GHz", 3657 gives "3.6GHz", 5180 gives "5GHz" and 6115 gives "6GHz". Any
                // other leading digit leaves out the "WifiBand" key.
                String freqStr = String.valueOf(freq);
                String band = null;
                if(freqStr.startsWith("2")){
                    band = "2.4GHz";
                } else if(freqStr.startsWith("36")){
                    band = "3.6GHz";
                } else if(freqStr.startsWith("5")){
                    band = "5GHz";
                } else if(freqStr.startsWith("6")){
                    band = "6GHz";
                }

                if( band != null ){
                    jsonObject.put("WifiBand", band);
                }

                // Runs the scan and the one-second wait. "WifiBW" is added only when the connected
                // access point appears in the scan results.
                Integer bandwidth = scanWifiAp(context);
                if( bandwidth != null ){
                    jsonObject.put("WifiBW", bandwidth);
                }
            }
        } catch (Exception ignored) {
        }

    }

}
