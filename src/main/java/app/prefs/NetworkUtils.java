package app.prefs;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.SparseIntArray;

import androidx.core.content.ContextCompat;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Workers.AlarmReceiver;

import org.json.JSONObject;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.List;

import app.cell.model.CellRecord;
import config.model.Command;

/** Network, battery, telephony and state-broadcast helpers shared by the whole SDK. */
public final class NetworkUtils {
    public static final String ACTION_STATE = "com.bradania.android.sdk.STATE";

    private NetworkUtils() {
    }

    public static boolean isWifiConnected(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
            return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        } catch (Exception e) {
            return false;
        }
    }

    public static WifiInfo getWifiInfo(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wm == null ? null : wm.getConnectionInfo();
    }

    /** SSID without the quotes Android puts around it; the unknown-SSID marker gives "". */
    public static String formatSsid(String ssid) {
        if (ssid == null || ssid.equalsIgnoreCase(WifiManager.UNKNOWN_SSID)) {
            return "";
        }
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /** True when unique work with this tag is enqueued, running or blocked. */
    public static boolean isWorkScheduled(Context context, String tag) {
        try {
            List<WorkInfo> infos = WorkManager.getInstance(context).getWorkInfosByTag(tag).get();
            for (WorkInfo info : infos) {
                WorkInfo.State state = info.getState();
                if (state == WorkInfo.State.ENQUEUED || state == WorkInfo.State.RUNNING || state == WorkInfo.State.BLOCKED) {
                    return true;
                }
            }
        } catch (Exception e) {
            EDebug.l(e);
        }
        return false;
    }

    /** Sends the bundle's extras as the SDK state broadcast, to this app only. */
    public static void broadcastState(Context context, Bundle bundle) {
        Intent intent = new Intent(ACTION_STATE);
        intent.setPackage(context.getPackageName());
        intent.putExtras(bundle);
        context.sendBroadcast(intent);
    }

    /** Live measurement events are recorded and broadcast only by debuggable builds. */
    public static boolean isRecordingEnabled(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static int getBatteryLevel(Context context) {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return 100;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        return level < 0 || scale <= 0 ? 100 : level * 100 / scale;
    }

    public static Boolean isCharging(Context context) {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return null;
        }
        int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    /** The passive session's alternate (charging) deadline applies while the device charges. */
    public static Boolean getUseAlternateDeadline(Context context) {
        return isCharging(context);
    }

    /** Arms an extra SDK alarm (request code 1) that fires after delayMs. */
    public static void scheduleWakeup(Context context, long delayMs) {
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (mgr == null) {
            return;
        }
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction("com.bradania.android.action.ALARM");
        PendingIntent pi = PendingIntent.getBroadcast(context, 1, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMs, pi);
    }

    /** Keeps the time before which the grid test commands should not be retried. */
    public static void setRetryDelay(Context context, long delayMs) {
        context.getSharedPreferences("sdk_network_utils", Context.MODE_PRIVATE).edit()
                .putLong("retryNotBefore", System.currentTimeMillis() + delayMs).apply();
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** True when the current local time lies in none of the "HH:mm" ranges (a range may wrap midnight). */
    public static Boolean isOutsideHourRanges(List<Command.CommandTimeRange> ranges) {
        if (ranges == null || ranges.isEmpty()) {
            return true;
        }
        Calendar now = Calendar.getInstance();
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        for (Command.CommandTimeRange range : ranges) {
            try {
                int from = toMinutes(range.startTime);
                int to = toMinutes(range.endTime);
                boolean inside = from <= to ? minute >= from && minute < to : minute >= from || minute < to;
                if (inside) {
                    return false;
                }
            } catch (RuntimeException e) {
                EDebug.l(e);
            }
        }
        return true;
    }

    private static int toMinutes(String hhmm) {
        String[] parts = hhmm.trim().split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isRoaming(Context context, TelephonyManager tm) {
        try {
            return tm != null && tm.isNetworkRoaming();
        } catch (Exception e) {
            return false;
        }
    }

    public static Boolean isDataDisabled(Context context) {
        if (isWifiConnected(context)) {
            return false;
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm != null && Build.VERSION.SDK_INT >= 26 && !tm.isDataEnabled();
        } catch (Exception e) {
            return false;
        }
    }

    /** "WIFI" on Wi-Fi, otherwise the name of the mobile data network type. */
    public static String getConnectionType(Context context, TelephonyManager tm) {
        if (isWifiConnected(context)) {
            return "WIFI";
        }
        try {
            return getNetworkTypeName(tm == null ? 0 : tm.getDataNetworkType());
        } catch (Exception e) {
            return getNetworkTypeName(0);
        }
    }

    public static String getConnectionType(CellRecord cellRecord, Context context, TelephonyManager tm) {
        if (!isWifiConnected(context) && cellRecord != null && cellRecord.getType() != null) {
            return cellRecord.getType().toUpperCase();
        }
        return getConnectionType(context, tm);
    }

    /** Voice/data network types and the service state as one comparable string. */
    public static String getNetworkState(Context context, TelephonyManager tm) {
        try {
            return getNetworkTypeName(tm.getDataNetworkType()) + "/" + getNetworkTypeName(tm.getVoiceNetworkType())
                    + "/" + tm.getDataState();
        } catch (Exception e) {
            return getNetworkTypeName(0);
        }
    }

    /** ConnectivityManager.TYPE_* checks; the mobile variants (MMS, SUPL, DUN, HIPRI) count as mobile. */
    public static boolean isWifi(int osNetworkType) {
        return osNetworkType == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isMobile(int osNetworkType) {
        return osNetworkType == ConnectivityManager.TYPE_MOBILE || (osNetworkType >= 2 && osNetworkType <= 5);
    }

    public static boolean isEthernet(int osNetworkType) {
        return osNetworkType == ConnectivityManager.TYPE_ETHERNET;
    }

    public static boolean isBluetooth(int osNetworkType) {
        return osNetworkType == ConnectivityManager.TYPE_BLUETOOTH;
    }

    public static boolean isGsmNetwork(int type) {
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return true;
            default:
                return false;
        }
    }

    public static boolean is3gNetwork(int type) {
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return true;
            default:
                return false;
        }
    }

    /** LTE, including LTE carrier aggregation (type 19). */
    public static boolean isLteNetwork(int type) {
        return type == TelephonyManager.NETWORK_TYPE_LTE || type == 19;
    }

    public static String getNetworkTypeName(int type) {
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_GPRS: return "GPRS";
            case TelephonyManager.NETWORK_TYPE_EDGE: return "EDGE";
            case TelephonyManager.NETWORK_TYPE_UMTS: return "UMTS";
            case TelephonyManager.NETWORK_TYPE_CDMA: return "CDMA";
            case TelephonyManager.NETWORK_TYPE_EVDO_0: return "EVDO_0";
            case TelephonyManager.NETWORK_TYPE_EVDO_A: return "EVDO_A";
            case TelephonyManager.NETWORK_TYPE_1xRTT: return "1xRTT";
            case TelephonyManager.NETWORK_TYPE_HSDPA: return "HSDPA";
            case TelephonyManager.NETWORK_TYPE_HSUPA: return "HSUPA";
            case TelephonyManager.NETWORK_TYPE_HSPA: return "HSPA";
            case TelephonyManager.NETWORK_TYPE_IDEN: return "IDEN";
            case TelephonyManager.NETWORK_TYPE_EVDO_B: return "EVDO_B";
            case TelephonyManager.NETWORK_TYPE_LTE: return "LTE";
            case TelephonyManager.NETWORK_TYPE_EHRPD: return "EHRPD";
            case TelephonyManager.NETWORK_TYPE_HSPAP: return "HSPAP";
            case TelephonyManager.NETWORK_TYPE_GSM: return "GSM";
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA: return "TD_SCDMA";
            case TelephonyManager.NETWORK_TYPE_IWLAN: return "IWLAN";
            case 19: return "LTE_CA";
            case TelephonyManager.NETWORK_TYPE_NR: return "NR";
            default: return "UNKNOWN";
        }
    }

    /** IWLAN or NR from the data network type; null for any other type. */
    public static Integer getDisplayNetworkType(Context context, TelephonyManager tm) {
        try {
            int type = tm.getDataNetworkType();
            if (type == TelephonyManager.NETWORK_TYPE_IWLAN || type == TelephonyManager.NETWORK_TYPE_NR) {
                return type;
            }
        } catch (Exception e) {
            EDebug.l(e);
        }
        return null;
    }

    /** 100 (NR non-standalone) when the LTE service state reports a connected NR leg, else null. */
    public static Integer getNrNetworkType(Context context, TelephonyManager tm) {
        try {
            if (tm.getServiceState() != null && tm.getServiceState().toString().contains("nrState=CONNECTED")) {
                return 100;
            }
        } catch (Exception e) {
            EDebug.l(e);
        }
        return null;
    }

    public static String getFiveGModeName(int type) {
        if (type == 100) {
            return "NSA";
        } else if (type == 101) {
            return "NSA_MMWAVE";
        } else if (type == TelephonyManager.NETWORK_TYPE_NR) {
            return "SA";
        }
        return "UNKNOWN";
    }

    /** 28-bit UTRAN cell id: upper 12 bits are the RNC. */
    public static int getWcdmaRnc(long cid) {
        return (int) ((cid >> 16) & 0xFFF);
    }

    public static int getWcdmaCellId(long cid) {
        return (int) (cid & 0xFFFF);
    }

    public static int getLteEnbId(long ci) {
        return (int) (ci >> 8);
    }

    public static int getLteSectorId(long ci) {
        return (int) (ci & 0xFF);
    }

    /** 36-bit NR cell id read as a 24-bit gNB id and a 12-bit cell id. */
    public static int getNrEnbId(long nci) {
        return (int) (nci >> 12);
    }

    public static int getNrCellId(long nci) {
        return (int) (nci & 0xFFF);
    }

    public static JSONObject histogramToJson(SparseIntArray histogram) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < histogram.size(); i++) {
                json.put(String.valueOf(histogram.keyAt(i)), histogram.valueAt(i));
            }
        } catch (Exception e) {
            EDebug.l(e);
        }
        return json;
    }

    public static float round(float value, int decimals) {
        float scale = (float) Math.pow(10, decimals);
        return Math.round(value * scale) / scale;
    }

    public static String getOsName() {
        return "Android " + Build.VERSION.RELEASE;
    }

    /** MD5 of the text as 32 hex characters. */
    public static String digest(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, hash));
        } catch (Exception e) {
            return "";
        }
    }

}
