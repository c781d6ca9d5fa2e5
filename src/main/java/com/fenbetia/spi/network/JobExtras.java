package com.fenbetia.spi.network;

import android.os.PersistableBundle;

import java.util.Map;
import java.util.TreeMap;

/**
 * Describes a job's extras for the log.
 */
final class JobExtras {

    private JobExtras() {
    }

    /** The extras as "key=value" pairs in key order, "none" when there are none. */
    static String describe(PersistableBundle extras) {
        if (extras == null || extras.isEmpty()) {
            return "none";
        }
        Map<String, Object> sorted = new TreeMap<>();
        for (String key : extras.keySet()) {
            sorted.put(key, extras.get(key));
        }
        return sorted.toString();
    }
}
