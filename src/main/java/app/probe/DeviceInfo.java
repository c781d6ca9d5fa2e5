package app.probe;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.PhoneStateListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Collections;

/** Device and connection facts the probes report, and a small HTTP GET. */
public final class DeviceInfo {
    /** The signal listener PhoneStateThread registered, kept so it can be unregistered. */
    public static PhoneStateListener phoneStateListener;
    /** CDN cache statuses seen by the download test, ';'-separated. */
    public static String cacheStatuses = "";

    private DeviceInfo() {
    }

    /** GETs the URL and returns at most maxBytes of the body as text ("" on any failure). */
    public static String fetch(String url, long maxBytes) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[1024];
                int n;
                while (out.size() < maxBytes && (n = in.read(buf, 0, (int) Math.min(buf.length, maxBytes - out.size()))) > 0) {
                    out.write(buf, 0, n);
                }
            }
            return out.toString("UTF-8");
        } catch (Exception e) {
            return "";
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static WifiInfo wifiInfo(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wm == null ? null : wm.getConnectionInfo();
    }

    public static String getBssid(Context context) {
        WifiInfo info = wifiInfo(context);
        return info == null ? null : info.getBSSID();
    }

    /** Wi-Fi link speed in Mbps, null when unknown. */
    public static Integer getWifiLinkSpeed(Context context) {
        WifiInfo info = wifiInfo(context);
        return info == null || info.getLinkSpeed() < 0 ? null : info.getLinkSpeed();
    }

    /** First non-loopback IPv4 address on an interface whose name starts with the prefix ("" = any). */
    public static String getIpAddress(String interfacePrefix) {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.getName().startsWith(interfacePrefix)) {
                    continue;
                }
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }
}
