package app.measure;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Persistent count of passive collection readings for the current day.
 */
public class CollectingTimeCounter {
    private static final String PREFS = "passive_collecting_time";
    private static final String KEY_DAY = "day";
    private static final String KEY_TOTAL = "total";

    private static CollectingTimeCounter instance;

    public static synchronized CollectingTimeCounter getInstance() {
        if (instance == null) {
            instance = new CollectingTimeCounter();
        }
        return instance;
    }

    public synchronized void add(Context context, int readings) {
        prefs(context).edit().putString(KEY_DAY, today()).putLong(KEY_TOTAL, getTotal(context) + readings).apply();
    }

    /** Readings counted today; a new day starts from 0. */
    public synchronized long getTotal(Context context) {
        SharedPreferences p = prefs(context);
        return today().equals(p.getString(KEY_DAY, null)) ? p.getLong(KEY_TOTAL, 0) : 0;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String today() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }
}
