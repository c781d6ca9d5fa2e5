package app.sdk.core.impl.geofence;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/** Adds up, per key, the milliseconds between start and stop, kept in the app's preferences. */
public class ActiveTimeCounter {
    private static ActiveTimeCounter instance;

    private final Map<String, Long> startTimes = new HashMap<>();

    public static synchronized ActiveTimeCounter getInstance() {
        if (instance == null) {
            instance = new ActiveTimeCounter();
        }
        return instance;
    }

    public synchronized void start(String key) {
        startTimes.put(key, System.currentTimeMillis());
    }

    /** Adds the time since start(key) to the stored total; without a start it does nothing. */
    public synchronized void stop(Context context, String key) {
        Long started = startTimes.remove(key);
        if (started == null) {
            return;
        }
        android.content.SharedPreferences prefs = context.getSharedPreferences("sdk_active_time", Context.MODE_PRIVATE);
        prefs.edit().putLong(key, prefs.getLong(key, 0L) + System.currentTimeMillis() - started).apply();
    }
}
