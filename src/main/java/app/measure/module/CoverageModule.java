/*
 * Counts, for each subscription id, how many updates report each telephony service state and how
 * often a subscription switches into out of service. updateLocation stores the latest location and
 * posts the counting work for each batch of PhoneState values to a background HandlerThread. That
 * work locks the module's monitor, which is the same lock that isEnabled, getData, appendData and
 * finish use, so readers never see a batch half applied. finish clears every counter, and clear
 * stops the background thread without touching the counts.
 */
package app.measure.module;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.ServiceState;

import com.bradania.android.sdk.Public.EDebug;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

import app.cell.model.PhoneState;
import passive.measure.PassiveModule;
import app.prefs.LocationUtils;

public class CoverageModule implements PassiveModule {
    private Context context;
    private HandlerThread handlerThread;
    private Location lastLocation = null;

    /**
     * Per-subscription counters: each "Tim" field grows by one per processed update in that state,
     * so it counts updates, not elapsed time.
     */
    private class SubState implements Countable {
        //Out of service:
        int outOfServiceNum = 0;
        int outOfServiceTim = 0;
        //In service:
        int inServiceTim = 0;
        //Emergency only:
        int emergOnlyTim = 0;
        //Power off:
        int powerOffTim = 0;

        /**
         * previousState starts at 0, which equals ServiceState.STATE_IN_SERVICE, so a first update
         * that is out of service counts as a switch and a first update that is in service does
         * not.
         */
        int previousState;
        int currentState;

        @Override
        public boolean hasData() {
            // Every counter only ever increments, so a positive sum means at least one update in a
            // counted state has been seen.
            return outOfServiceNum + outOfServiceTim + inServiceTim + emergOnlyTim + powerOffTim > 0;
        }
    }

    /**
     * -1 means no update has been processed since the last finish or appendData; the first
     * processed update sets the real start time.
     */
    private volatile long startTime = -1;
    private volatile long finishTime = -1;

    /**
     * Keyed by PhoneState.subscriptionId and only touched while holding this module's monitor.
     */
    private HashMap<Integer, SubState> subStates = new HashMap<>();

    public CoverageModule(Context context) {
        this.context = context.getApplicationContext();
        finish();
    }

    /**
     * Writes all five counters, zeros included, under "subId_<id>"; for example, sub 1 with three
     * in-service updates gives {"subId_1":{...,"in_serv_state_tim":3,...}}. Any exception makes
     * the whole result null.
     */
    private String toJsonAll() {
        JSONObject main = new JSONObject();
        try {
            for (Integer subId : subStates.keySet()) {
                SubState s = subStates.get(subId);
                if (s == null) continue;

                JSONObject jo = new JSONObject();
                jo.put("out_of_serv_state_num", s.outOfServiceNum);
                jo.put("out_of_serv_state_tim", s.outOfServiceTim);
                jo.put("in_serv_state_tim", s.inServiceTim);
                jo.put("emerg_only_state_tim", s.emergOnlyTim);
                jo.put("power_off_state_tim", s.powerOffTim);

                main.put("subId_" + subId.toString(), jo);
            }

        } catch (Exception ee) {
            main = null;
        }
        return main != null ? main.toString() : null;
    }

    /**
     * Values are strings and zero counters are left out, but every subscription still gets an
     * entry, possibly an empty map. On an exception the error is logged and the entries built so
     * far are returned.
     */
    private HashMap<String, Object> toMapSkipZeros() {
        HashMap<String, Object> map = new HashMap<>();
        try {
            for (Integer subId : subStates.keySet()) {
                SubState s = subStates.get(subId);
                if (s == null) continue;

                HashMap<String, Object> sMap = new HashMap<>();
                if (s.outOfServiceNum != 0) {
                    sMap.put("out_of_serv_state_num", String.valueOf(s.outOfServiceNum));
                }
                if (s.outOfServiceTim != 0) {
                    sMap.put("out_of_serv_state_tim", String.valueOf(s.outOfServiceTim));
                }
                if (s.inServiceTim != 0) {
                    sMap.put("in_serv_state_tim", String.valueOf(s.inServiceTim));
                }
                if (s.emergOnlyTim != 0) {
                    sMap.put("emerg_only_state_tim", String.valueOf(s.emergOnlyTim));
                }
                if (s.powerOffTim != 0) {
                    sMap.put("power_off_state_tim", String.valueOf(s.powerOffTim));
                }

                map.put("subId_" + subId.toString(), sMap);
            }
        } catch (Exception ee) {
            EDebug.l(ee);
        }
        return map;
    }

    /**
     * Same layout as toJsonAll but skips zero counters and keeps numbers as numbers; any exception
     * yields null.
     */
    private String toJsonString() {
        JSONObject main = new JSONObject();
        try {
            for (Integer subId : subStates.keySet()) {
                SubState s = subStates.get(subId);
                if (s == null) continue;

                JSONObject jo = new JSONObject();
                if (s.outOfServiceNum != 0) {
                    jo.put("out_of_serv_state_num", s.outOfServiceNum);
                }
                if (s.outOfServiceTim != 0) {
                    jo.put("out_of_serv_state_tim", s.outOfServiceTim);
                }
                if (s.inServiceTim != 0) {
                    jo.put("in_serv_state_tim", s.inServiceTim);
                }
                if (s.emergOnlyTim != 0) {
                    jo.put("emerg_only_state_tim", s.emergOnlyTim);
                }
                if (s.powerOffTim != 0) {
                    jo.put("power_off_state_tim", s.powerOffTim);
                }

                main.put("subId_" + subId.toString(), jo);
            }
        } catch (Exception ee) {
            main = null;
        }
        return main != null ? main.toString() : null;
    }

    @Override
    public synchronized boolean isEnabled() {
        // True only when some subscription has data and a location has already arrived, so callers
        // never serialise counts without a location.
        boolean valid = false;
        for (Integer subId : subStates.keySet()) {
            SubState s = subStates.get(subId);
            if (s == null) continue;
            if (s.hasData())
                valid = true;
        }

        if (valid) {
            if (lastLocation == null) return false;
        }

        return valid;
    }

    @Override
    public synchronized Object getData(int useCase) {
        // 0 gives compact JSON, 1 gives a map of strings without zeros, 2 gives JSON with every
        // counter; any other value gives null.
        if (useCase == 0) return toJsonString();
        else if (useCase == 1) return toMapSkipZeros();
        else if (useCase == 2) return toJsonAll();

        return null;
    }

    @Override
    public synchronized void appendData(JSONObject existing, boolean withLocation, boolean withTimestamps) {
        EDebug.l("CoverageModule::getJsonResult()");

        if (!isEnabled()) {
            EDebug.l("CoverageModule::getJsonResult: INVALID result");
            return;
        }

        // finishTime is stamped here, at export, not at the last processed update.
        finishTime = System.currentTimeMillis();
        try {
            for (Integer subId : subStates.keySet()) {
                SubState s = subStates.get(subId);
                if (s == null) continue;

                // An existing "subId_<id>" object is reused, so keys already in it survive and
                // only the keys written below are overwritten.
                if (!existing.has("subId_" + subId)) {
                    existing.put("subId_" + subId, new JSONObject());
                }
                // If that key holds something other than a JSONObject, the cast throws, the catch
                // below logs it, and the remaining subscriptions are skipped.
                JSONObject jo = (JSONObject) existing.get("subId_" + subId);

                if (s.outOfServiceNum != 0) {
                    jo.put("out_of_serv_state_num", s.outOfServiceNum);
                }
                if (s.outOfServiceTim != 0) {
                    jo.put("out_of_serv_state_tim", s.outOfServiceTim);
                }
                if (s.inServiceTim != 0) {
                    jo.put("in_serv_state_tim", s.inServiceTim);
                }
                if (s.emergOnlyTim != 0) {
                    jo.put("emerg_only_state_tim", s.emergOnlyTim);
                }
                if (s.powerOffTim != 0) {
                    jo.put("power_off_state_tim", s.powerOffTim);
                }
                if (withTimestamps) {
                    jo.put("StartTimestamp", startTime);
                    jo.put("FinishTimestamp", finishTime);
                }
                if (withLocation) {
                    // lastLocation cannot be null here because isEnabled returned true above.
                    jo.put("Location", LocationUtils.toJson(lastLocation));
                }
            }
        } catch (Exception ee) {
            EDebug.l(ee);
        }

        // Only the timestamps reset; the counters keep accumulating until finish is called.
        startTime = -1;
        finishTime = -1;
    }

    @Override
    public synchronized void finish() {
        startTime = -1;
        finishTime = -1;

        subStates.clear();
    }

    @Override
    public void updateLocation(final Location l, final PhoneState... states) {
        // A null varargs array is rejected, but an empty one still posts a task that only sets
        // startTime.
        if (states == null) {
            EDebug.l("@ CoverageModule::start(): pState == null");
            return;
        }

        if (l != null) {
            // Copied with Location's copy constructor, so later changes to the caller's object do
            // not alter the stored location.
            lastLocation = new Location(l);
        }

        // A new thread is started when none exists or when clear() has quit the previous one, so
        // updateLocation still works after clear().
        if (handlerThread == null || handlerThread.getState() == Thread.State.TERMINATED) {
            handlerThread = new HandlerThread("Coverage");
            handlerThread.start();
        }

        // Each call builds a fresh Handler on the same looper, so posted batches still run one at
        // a time in posting order.
        Handler mHandler = new Handler(handlerThread.getLooper());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Uses the same monitor as the synchronized methods, keeping the counting apart
                // from reads and from finish.
                synchronized (CoverageModule.this) {
                try {
                    if (startTime == -1) {
                        startTime = System.currentTimeMillis();
                    }

                    for (PhoneState ps : states) {
                        // A SubState is created when the id is absent or mapped to null, even if
                        // this update is then skipped.
                        if (!(subStates.containsKey(ps.subscriptionId) && subStates.get(ps.subscriptionId) != null)) {
                            subStates.put(ps.subscriptionId, new SubState());
                        }

                        SubState s = subStates.get(ps.subscriptionId);

                        s.currentState = ps.serviceState;

                        // Such an update overwrites currentState but leaves previousState and
                        // every counter untouched, so the next switch check compares against the
                        // last counted state.
                        if (s.currentState == Integer.MAX_VALUE) {
                            continue;
                        }

                        // Example: the states OUT, OUT, IN, OUT give outOfServiceNum 2,
                        // outOfServiceTim 3 and inServiceTim 1.
                        if (s.previousState != s.currentState) {
                            if (s.currentState == ServiceState.STATE_OUT_OF_SERVICE) {
                                s.outOfServiceNum++;
                            }
                        }

                        // A state outside these four cases is not counted but still becomes
                        // previousState below.
                        switch (s.currentState) {
                            case ServiceState.STATE_IN_SERVICE: {
                                s.inServiceTim++;
                                break;
                            }
                            case ServiceState.STATE_OUT_OF_SERVICE: {
                                s.outOfServiceTim++;
                                break;
                            }
                            case ServiceState.STATE_EMERGENCY_ONLY: {
                                s.emergOnlyTim++;
                                break;
                            }
                            case ServiceState.STATE_POWER_OFF: {
                                s.powerOffTim++;
                                break;
                            }
                        }

                        s.previousState = s.currentState;
                    }
                } catch (Exception exc) {
                    EDebug.l(exc);
                }
                }
            }
        });
    }

    @Override
    public Location getLocation() {
        // Null until a non-null location has been passed to updateLocation.
        return lastLocation;
    }

    @Override
    public void clear() {
        // Quitting the looper drops any updates that were posted but have not run yet; the
        // counters are left as they are, and the next updateLocation starts a new thread.
        if (handlerThread != null) handlerThread.quit();
    }

    @Override
    public String getName() {
        // Same string as the background thread's name.
        return "Coverage";
    }
}
