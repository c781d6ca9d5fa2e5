/*
 * Builds histograms of download and upload speeds read from the shared NetworkSampler, grouped by
 * connection type and by whether an active test is running. Each updateLocation call stores the
 * location and posts a task to a private HandlerThread. That task starts the sampler, picks the
 * PhoneState of the data subscription, and adds the latest speeds, optional detailed samples and
 * raw sample lists to maps under a key such as "LTE_NOACTIVE". Every map is guarded by the
 * instance lock. appendData writes the maps into the caller's JSON and stops the sampler, and
 * finish() replaces every map with an empty one.
 */
package app.measure.module;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Services.PassiveMeasurementsService;

import app.cell.model.PhoneState;
import app.geofence.NetworkSampler;
import app.prefs.LocationUtils;
import app.prefs.SdkPreferences;
import config.model.Config;
import passive.measure.PassiveModule;
import passive.measure.TelephonyProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThroughputModule implements PassiveModule {

    private Context context;
    private Location lastLocation = null;
    /**
     * Read on the first task that finds it null and then kept. finish() does not reset it, so a
     * config is read at most once per module unless none was available.
     */
    private Config config = null;

    /**
     * Starts true, so detailed histograms are recorded until a loaded config says otherwise.
     */
    private boolean detailedEnabled = true;
    /**
     * Subscription id of the last processed PhoneState. All collected data is written under the
     * single key subId_<this value>.
     */
    private int subId = 0;

    //<KeyConnType, data>
    private HashMap<Integer, Integer> currentDlHistogram;
    /**
     * The current* fields are scratch references to the histogram last touched. The build, append
     * and task code reassign them as they go, so they carry no state between calls.
     */
    private HashMap<Integer, Integer> currentUlHistogram;
    /**
     * Each map goes from key (connection type plus an optional _NOACTIVE suffix) to a histogram of
     * speed → number of samples. The *Detailed maps do the same for every detailed sample, and the
     * *SamplesByKey maps keep raw values in arrival order.
     */
    private HashMap<String, HashMap<Integer, Integer>> dlHistogramsByKey;
    private HashMap<String, HashMap<Integer, Integer>> ulHistogramsByKey;

    private HashMap<Integer, Integer> currentDlDetailed;
    private HashMap<Integer, Integer> currentUlDetailed;
    private HashMap<String, HashMap<Integer, Integer>> dlDetailedByKey;
    private HashMap<String, HashMap<Integer, Integer>> ulDetailedByKey;

    private HashMap<String, List<Double>> dlSamplesByKey;
    private HashMap<String, List<Double>> ulSamplesByKey;

    /**
     * -1 means unset. The start is taken by the first task after a reset, and both values are
     * reset after each appendData.
     */
    private volatile long startTimestamp = -1;
    private volatile long finishTimestamp = -1;

    private NetworkSampler sampler;
    private HandlerThread handlerThread;


    public ThroughputModule(Context context)  {
        this.context = context.getApplicationContext();
        // Required before use, because the map fields are created only in finish(). Without this
        // call, the first method that reads them would hit null.
        finish();
    }

    /**
     * Fixed sample output for kind 2. One made-up histogram is reused under two keys, for both DL
     * and UL, and again inside DetailedSamples. No module state is read.
     */
    private String buildTestJson() {
        JSONObject jsonObject = new JSONObject();

        HashMap<Integer, Integer> ex = new HashMap<>();
        ex.put(111, 222);
        ex.put(113, 333);
        HashMap<String, HashMap<Integer, Integer>> map2 = new HashMap<>();
        map2.put("srt here", ex);
        map2.put("srt here2", ex);

        try {

            for (String key : map2.keySet()) {
                HashMap<Integer, Integer> currentDl = map2.get(key);

                JSONObject dl = new JSONObject();
                for (Integer speed : currentDl.keySet()) {
                    dl.put(String.valueOf(speed), currentDl.get(speed));
                }

                jsonObject.put("DL_" + key, new JSONObject(dl.toString()) );
            }

            for (String key : map2.keySet()) {
                HashMap<Integer, Integer> currentUl = map2.get(key);

                JSONObject ul = new JSONObject();
                for (Integer speed : currentUl.keySet()) {
                    ul.put(String.valueOf(speed), currentUl.get(speed));
                }

                jsonObject.put("UL_" + key, new JSONObject(ul.toString()));
            }


            JSONObject details = new JSONObject();
            for (String key : map2.keySet()) {
                HashMap<Integer, Integer> currentDl = map2.get(key);

                JSONObject dl = new JSONObject();
                for (Integer speed : currentDl.keySet()) {
                    dl.put(String.valueOf(speed), currentDl.get(speed));
                }

                details.put("DL_" + key, new JSONObject(dl.toString()) );
            }

            for (String key : map2.keySet()) {
                HashMap<Integer, Integer> currentUl = map2.get(key);

                JSONObject ul = new JSONObject();
                for (Integer speed : currentUl.keySet()) {
                    ul.put(String.valueOf(speed), currentUl.get(speed));
                }

                details.put("UL_" + key, new JSONObject(ul.toString()));
            }

            if (details.length() > 0) {
                jsonObject.put("DetailedSamples", details);
            }
        } catch (Exception e) {
            EDebug.l(e);
            jsonObject = null;
        }

        return jsonObject != null ? jsonObject.toString() : null;

    }

    /**
     * Holds the same content as buildJson, but as a HashMap holding JSONObjects. Empty histograms
     * are skipped and raw sample lists are left out. An exception is logged, and the partly filled
     * map is returned, possibly without the subId entry.
     */
    private synchronized HashMap<String, Object> buildMap () {
        HashMap<String, Object> map = new HashMap();

        HashMap<String, Object> current = new HashMap<>();
        JSONObject dl = new JSONObject();
        JSONObject ul = new JSONObject();

        try {

            for (String key : dlHistogramsByKey.keySet()) {
                currentDlHistogram = dlHistogramsByKey.get(key);
                if (currentDlHistogram.isEmpty()) {
                    continue;
                }
                dl = new JSONObject();
                for (Integer speed : currentDlHistogram.keySet()) {
                    dl.put(String.valueOf(speed), currentDlHistogram.get(speed));
                }

                current.put("DL_" + key, dl);
            }

            for (String key : ulHistogramsByKey.keySet()) {

                currentUlHistogram = ulHistogramsByKey.get(key);
                if (currentUlHistogram.isEmpty()) {
                    continue;
                }
                ul = new JSONObject();
                for (Integer speed : currentUlHistogram.keySet()) {
                    ul.put(String.valueOf(speed), currentUlHistogram.get(speed));
                }

                current.put("UL_" + key, ul);
            }


            JSONObject details = new JSONObject();
            for (String key : dlDetailedByKey.keySet()) {
                currentDlDetailed = dlDetailedByKey.get(key);
                if (currentDlDetailed.isEmpty()) {
                    continue;
                }
                dl = new JSONObject();
                for (Integer speed : currentDlDetailed.keySet()) {
                    dl.put(String.valueOf(speed), currentDlDetailed.get(speed));
                }

                details.put("DL_" + key,dl);
            }

            for (String key : ulDetailedByKey.keySet()) {

                currentUlDetailed = ulDetailedByKey.get(key);
                if (currentUlDetailed.isEmpty()) {
                    continue;
                }
                ul = new JSONObject();
                for (Integer speed : currentUlDetailed.keySet()) {
                    ul.put(String.valueOf(speed), currentUlDetailed.get(speed));
                }

                details.put("UL_" + key, ul);
            }

            if (details.length() > 0) {
                current.put("DetailedSamples", details);
            }

            map.put("subId_" + subId, current);
        } catch (Exception e) {
            EDebug.l(e);
        }

        return map;
    }

    /**
     * Output shape is {"subId_<id>": {"DL_<key>": {speed: count}, "UL_<key>": {...},
     * "DetailedSamples": {...}}}. For example, key "LTE" with speed 12 seen twice gives "DL_LTE":
     * {"12": 2}. Each histogram is re-parsed from its string into a new JSONObject. Any exception
     * returns null instead of partial output.
     */
    private synchronized String buildJson() {
        JSONObject jsonObject = new JSONObject();

        JSONObject sub = new JSONObject();
        JSONObject dl = new JSONObject();
        JSONObject ul = new JSONObject();

        try {

            for (String key : dlHistogramsByKey.keySet()) {
                currentDlHistogram = dlHistogramsByKey.get(key);
                if (currentDlHistogram.isEmpty()) {
                    continue;
                }
                dl = new JSONObject();
                for (Integer speed : currentDlHistogram.keySet()) {
                    dl.put(String.valueOf(speed), currentDlHistogram.get(speed));
                }

                sub.put("DL_" + key, new JSONObject(dl.toString()) );
            }

            for (String key : ulHistogramsByKey.keySet()) {
                currentUlHistogram = ulHistogramsByKey.get(key);
                if (currentUlHistogram.isEmpty()) {
                    continue;
                }
                ul = new JSONObject();
                for (Integer speed : currentUlHistogram.keySet()) {
                    ul.put(String.valueOf(speed), currentUlHistogram.get(speed));
                }

                sub.put("UL_" + key, new JSONObject(ul.toString()));
            }

            JSONObject details = new JSONObject();
            for (String key : dlDetailedByKey.keySet()) {
                currentDlDetailed = dlDetailedByKey.get(key);
                if (currentDlDetailed.isEmpty()) {
                    continue;
                }
                dl = new JSONObject();
                for (Integer speed : currentDlDetailed.keySet()) {
                    dl.put(String.valueOf(speed), currentDlDetailed.get(speed));
                }

                details.put("DL_" + key, new JSONObject(dl.toString()) );
            }

            for (String key : ulDetailedByKey.keySet()) {
                currentUlDetailed = ulDetailedByKey.get(key);
                if (currentUlDetailed.isEmpty()) {
                    continue;
                }
                ul = new JSONObject();
                for (Integer speed : currentUlDetailed.keySet()) {
                    ul.put(String.valueOf(speed), currentUlDetailed.get(speed));
                }

                details.put("UL_" + key, new JSONObject(ul.toString()));
            }

            if (details.length() > 0) {
                sub.put("DetailedSamples", details);
            }

            jsonObject.put("subId_" + subId, sub);
        } catch (Exception e) {
            jsonObject = null;
        }

        return jsonObject != null ? jsonObject.toString() : null;
    }

    @Override
    public synchronized boolean isEnabled() {
        // Every task that gets past the subscription checks inserts a raw-sample list for its key,
        // even an empty one. So this becomes true after that first task, as long as a location has
        // also been stored.
        return ( (!dlHistogramsByKey.isEmpty() || !ulHistogramsByKey.isEmpty() || !dlDetailedByKey.isEmpty() || !ulDetailedByKey.isEmpty() || !dlSamplesByKey.isEmpty() || !ulSamplesByKey.isEmpty()) && lastLocation != null);
    }

    // 0: JSON string, 1: map, 2: test JSON
    @Override
    public Object getData(int kind) {
        if (kind == 0) {
            return buildJson();
        } else if (kind == 1) {
            return buildMap();
        } else if (kind == 2) {
            return buildTestJson();
        } else {
            return null;

        }
    }

    /**
     * Adds to the caller's object under subId_<id> and keeps fields already placed there.
     * Histograms are not cleared, so a second call without finish() reports the same counts again.
     */
    @Override
    public synchronized void appendData(JSONObject jsonObject, boolean addLocation, boolean addTimestamps) {

        EDebug.l("ThroughputModule::getJsonResult()");

        if (!isEnabled()) {
            EDebug.l("ThroughputModule::getJsonResult: INVALID result");
            return;
        }

        finishTimestamp = System.currentTimeMillis();

        try {

            if (!jsonObject.has("subId_" + subId)) {
                jsonObject.put("subId_" + subId, new JSONObject());
            }
            JSONObject sub = (JSONObject) jsonObject.get("subId_" + subId);

            if (addTimestamps) {
                sub.put("StartTimestamp", startTimestamp);
                sub.put("FinishTimestamp", finishTimestamp);
            }

            if (addLocation) {
                sub.put("Location", LocationUtils.toJson(lastLocation));
            }

            // Each non-empty histogram becomes "DL_<key>" or "UL_<key>" with speeds as string
            // keys.
            for (String key : dlHistogramsByKey.keySet()) {
                currentDlHistogram = dlHistogramsByKey.get(key);
                if (currentDlHistogram.isEmpty()) {
                    continue;
                }
                JSONObject dl = new JSONObject();
                for (Integer speed : currentDlHistogram.keySet()) {
                    dl.put(String.valueOf(speed), currentDlHistogram.get(speed));
                }
                if (dl.length() > 0) {
                    sub.put("DL_" + key, dl);
                }
            }

            for (String key : ulHistogramsByKey.keySet()) {
                currentUlHistogram = ulHistogramsByKey.get(key);
                if (currentUlHistogram.isEmpty()) {
                    continue;
                }
                JSONObject ul = new JSONObject();
                for (Integer speed : currentUlHistogram.keySet()) {
                    ul.put(String.valueOf(speed), currentUlHistogram.get(speed));
                }
                if (ul.length() > 0) {
                    sub.put("UL_" + key, ul);
                }
            }

            // Detailed histograms are grouped under one DetailedSamples object, which is added
            // only if at least one of them has entries.
            JSONObject details = new JSONObject();
            for (String key : dlDetailedByKey.keySet()) {
                currentDlDetailed = dlDetailedByKey.get(key);
                if (currentDlDetailed.isEmpty()) {
                    continue;
                }
                JSONObject dl = new JSONObject();
                for (Integer speed : currentDlDetailed.keySet()) {
                    dl.put(String.valueOf(speed), currentDlDetailed.get(speed));
                }
                if (dl.length() > 0) {
                    details.put("DL_" + key, dl);
                }
            }

            for (String key : ulDetailedByKey.keySet()) {
                currentUlDetailed = ulDetailedByKey.get(key);
                if (currentUlDetailed.isEmpty()) {
                    continue;
                }
                JSONObject ul = new JSONObject();
                for (Integer speed : currentUlDetailed.keySet()) {
                    ul.put(String.valueOf(speed), currentUlDetailed.get(speed));
                }
                if (ul.length() > 0) {
                    details.put("UL_" + key, ul);
                }
            }

            if (details.length() > 0) {
                sub.put("DetailedSamples", details);
            }

            // Raw per-key lists, in the order they were appended, go under DetailedSamplesArrays.
            // Empty lists are left out.
            JSONObject detailedSamples = new JSONObject();
            for (String key : dlSamplesByKey.keySet()) {
                JSONArray arr = new JSONArray(dlSamplesByKey.get(key));
                if (arr.length() > 0) {
                    detailedSamples.put("DL_" + key, arr);
                }
            }

            for (String key : ulSamplesByKey.keySet()) {
                JSONArray arr = new JSONArray(ulSamplesByKey.get(key));
                if (arr.length() > 0) {
                    detailedSamples.put("UL_" + key, arr);
                }
            }

            if (detailedSamples.length() > 0) {
                sub.put("DetailedSamplesArrays", detailedSamples);
            }

        } catch (Exception e) {
            EDebug.l(e);
        }
        // Runs after the catch, so the shared sampler is stopped even when writing the JSON
        // failed.
        NetworkSampler.getInstance().stop();

        // Resetting here makes the next task after a report take a new start time.
        startTimestamp = -1;
        finishTimestamp = -1;
    }

    @Override
    public synchronized void finish() {
        currentDlHistogram = new HashMap<>();
        currentUlHistogram = new HashMap<>();
        dlHistogramsByKey = new HashMap<>();
        ulHistogramsByKey = new HashMap<>();
        currentDlDetailed = new HashMap<>();
        currentUlDetailed = new HashMap<>();
        dlDetailedByKey = new HashMap<>();
        ulDetailedByKey = new HashMap<>();
        // Stays 0 until the next task assigns the data subscription's id.
        subId = 0;
        dlSamplesByKey = new HashMap<>();
        ulSamplesByKey = new HashMap<>();
        startTimestamp = -1;
        finishTimestamp = -1;
    }

    @Override
    public void updateLocation(Location location, PhoneState... states) {

        if (states == null) {
            EDebug.l("@ ThroughputModule::start(): pState == null");
            return;
        }

        // Once clear() has quit the thread and it has terminated, a fresh thread is started here.
        if (handlerThread == null || handlerThread.getState() == Thread.State.TERMINATED) {
            handlerThread = new HandlerThread("Throughput");
            handlerThread.start();
        }

        // Copied, so later changes to the caller's Location do not alter the stored one.
        if (location != null) lastLocation = new Location(location);
        Handler handler = new Handler(handlerThread.getLooper());

        handler.post(new Runnable() {
            @Override
            public void run() {
                // The whole task holds the instance lock, so it cannot interleave with building or
                // appending output.
                synchronized (ThroughputModule.this) {

                try {

                    if (startTimestamp == -1) {
                        startTimestamp = System.currentTimeMillis();
                    }

                    // The sampler is a shared singleton. It is started on every task and stopped
                    // by appendData and clear.
                    sampler = NetworkSampler.getInstance();

                    sampler.startSampling();
                    sampler.startListening();


                    // While this flag is set, the task returns after starting the sampler, so
                    // nothing is recorded for that call.
                    if (PassiveMeasurementsService.wstWorking) {
                        EDebug.l("! ThroughputModule::wstWorking == true. SKIP DATA ");
                        return;
                    }

                    // Uses the first state when no data subscription is reported or none matches
                    // it. An empty states array throws here, and the catch below logs it, so
                    // nothing is recorded.
                    PhoneState pState = states[0];
                    Integer activeId = TelephonyProvider.getInstance().getDataSubscriptionId();
                    if (activeId != null) {
                        for (PhoneState state : states) {
                            if (state.subscriptionId == activeId) {
                                pState = state;
                                break;
                            }
                        }
                    }
                    if (pState == null) {
                        EDebug.l("! ThroughputModule::pState == NULL");
                        return;
                    }
                    subId = pState.subscriptionId;

                    // A type "LTE" gives the key "LTE_NOACTIVE" while no active test runs, and
                    // plain "LTE" during one. Passive and active periods therefore fill separate
                    // histograms.
                    String activeConnType = pState.activeConnType;
                    String dlKey = activeConnType;
                    String ulKey = activeConnType;
                    if (!PassiveMeasurementsService.activeTestWorking) {
                        dlKey += "_NOACTIVE";
                        ulKey += "_NOACTIVE";
                    }


                    // A config failure is only logged, and detailedEnabled keeps its previous
                    // value.
                    try {
                        if (config == null) {
                            config = SdkPreferences.getInstance(context).getGeofenceConfig();
                        }
                        if (config != null && config.getSettings() != null && config.getSettings().getPassiveMeasurement() != null) {
                            // Only sendThroughputDetailResults 1 enables the detailed histograms.
                            detailedEnabled = config.getSettings().getPassiveMeasurement().getSendThroughputDetailResults(context) == 1;
                        }
                    } catch (Exception e) {
                        EDebug.l(e);
                    }

                    // The cast truncates, so 12.9 is counted as 12. Negative values are skipped.
                    int dlSpeed = (int) sampler.getLastDlSpeed();
                    if (dlSpeed >= 0) {
                        if (dlHistogramsByKey.containsKey(dlKey)) {
                            currentDlHistogram = dlHistogramsByKey.get(dlKey);
                        } else {
                            currentDlHistogram = new HashMap<>();
                            dlHistogramsByKey.put(dlKey, currentDlHistogram);
                        }
                        // Counting step: {12:1} becomes {12:2} on another 12.
                        if (!currentDlHistogram.containsKey(dlSpeed)) {
                            currentDlHistogram.put(dlSpeed, 1);
                        } else {
                            currentDlHistogram.put(dlSpeed, currentDlHistogram.get(dlSpeed)+1);
                        }
                    }


                    int ulSpeed = (int) sampler.getLastUlSpeed();
                    if (ulSpeed >= 0) {
                        if (ulHistogramsByKey.containsKey(ulKey)) {
                            currentUlHistogram = ulHistogramsByKey.get(ulKey);
                        } else {
                            currentUlHistogram = new HashMap<>();
                            ulHistogramsByKey.put(ulKey, currentUlHistogram);
                        }
                        if (!currentUlHistogram.containsKey(ulSpeed)) {
                            currentUlHistogram.put(ulSpeed, 1);
                        } else {
                            currentUlHistogram.put(ulSpeed, currentUlHistogram.get(ulSpeed)+1);
                        }
                    }


                    // Each detailed sample is truncated and counted per key the same way, skipping
                    // negatives. With the flag off, the samples are fetched and not recorded.
                    if (detailedEnabled) {

                        for (Double dlSample : sampler.getDlDetailedSamples()) {
                            int ds = dlSample.intValue();
                            if (ds < 0) {
                                continue;
                            }
                            if (dlDetailedByKey.containsKey(dlKey)) {
                                currentDlDetailed = dlDetailedByKey.get(dlKey);
                            } else {
                                currentDlDetailed = new HashMap<>();
                                dlDetailedByKey.put(dlKey, currentDlDetailed);
                            }
                            if (!currentDlDetailed.containsKey(ds)) {
                                currentDlDetailed.put(ds, 1);
                            } else {
                                currentDlDetailed.put(ds, currentDlDetailed.get(ds)+1);
                            }
                        }

                        for (Double ulSample : sampler.getUlDetailedSamples()) {
                            int us = ulSample.intValue();
                            if (us < 0) {
                                continue;
                            }
                            if (ulDetailedByKey.containsKey(ulKey)) {
                                currentUlDetailed = ulDetailedByKey.get(ulKey);
                            } else {
                                currentUlDetailed = new HashMap<>();
                                ulDetailedByKey.put(ulKey, currentUlDetailed);
                            }
                            if (!currentUlDetailed.containsKey(us)) {
                                currentUlDetailed.put(us, 1);
                            } else {
                                currentUlDetailed.put(us, currentUlDetailed.get(us)+1);
                            }
                        }

                    } else {

                        sampler.getDlDetailedSamples();
                        sampler.getUlDetailedSamples();
                    }

                    // Raw lists are appended in full on every task, whatever detailedEnabled says,
                    // and the key's list is created even when nothing arrives.
                    List<Double> dlDetailedSamplesArray = sampler.getDlSamplesArray();
                    List<Double> ulDetailedSamplesArray = sampler.getUlSamplesArray();

                    if (!dlSamplesByKey.containsKey(dlKey) || dlSamplesByKey.get(dlKey) == null) {
                        dlSamplesByKey.put(dlKey, new ArrayList<Double>());
                    }
                    dlSamplesByKey.get(dlKey).addAll(dlDetailedSamplesArray);

                    if (!ulSamplesByKey.containsKey(ulKey) || ulSamplesByKey.get(ulKey) == null) {
                        ulSamplesByKey.put(ulKey, new ArrayList<Double>());
                    }
                    ulSamplesByKey.get(ulKey).addAll(ulDetailedSamplesArray);


                } catch (Exception e) {
                    EDebug.l(e);
                }
                }
            }
        });
    }

    @Override
    public Location getLocation() {
        return lastLocation;
    }

    @Override
    public void clear() {
        // Quitting drops tasks still queued. The shared sampler is also stopped and released.
        if (handlerThread != null)
            handlerThread.quit();
        NetworkSampler.getInstance().stop();
        NetworkSampler.getInstance().release();
    }

    @Override
    public String getName() {
        return "Throughput";
    }
}
