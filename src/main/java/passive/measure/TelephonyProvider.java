package passive.measure;

import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** One place for the TelephonyManager and the subscription ids of the device. */
public class TelephonyProvider {
    private static TelephonyProvider instance;

    private Context appContext;

    public static synchronized TelephonyProvider getInstance() {
        if (instance == null) {
            instance = new TelephonyProvider();
        }
        return instance;
    }

    /** The system TelephonyManager, or null when the device has none. */
    public TelephonyManager getTelephonyManager(Context context) {
        appContext = context.getApplicationContext();
        try {
            return (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        } catch (Exception e) {
            return null;
        }
    }

    /** Ids of the active subscriptions; needs READ_PHONE_STATE (throws SecurityException without it). */
    public Set<Integer> getValidSubscriptionIdList() {
        Set<Integer> ids = new LinkedHashSet<>();
        if (appContext == null) {
            return ids;
        }
        SubscriptionManager sm = (SubscriptionManager) appContext.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        List<SubscriptionInfo> infos = sm == null ? null : sm.getActiveSubscriptionInfoList();
        if (infos != null) {
            for (SubscriptionInfo info : infos) {
                if (SubscriptionManager.isValidSubscriptionId(info.getSubscriptionId())) {
                    ids.add(info.getSubscriptionId());
                }
            }
        }
        return ids;
    }

    public Integer getDefaultSubscriptionId() {
        return validOrNull(SubscriptionManager.getDefaultSubscriptionId());
    }

    public Integer getDataSubscriptionId() {
        return validOrNull(SubscriptionManager.getDefaultDataSubscriptionId());
    }

    private static Integer validOrNull(int id) {
        return SubscriptionManager.isValidSubscriptionId(id) ? id : null;
    }
}
