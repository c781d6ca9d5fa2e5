/*
 * Tallies, for each phone subscription, how many cells on the registered cell's channel and
 * technology come within 5 signal units of it, and builds a histogram of those counts across
 * scans. updateLocation copies the location and posts each batch of PhoneState scans to a private
 * HandlerThread. There, countDominance adds to the DominanceBucket for each subscriptionId.
 * isEnabled, appendData and the build methods read the same statesBySubId map under the instance
 * lock. Nothing is reported until some bucket has data and a location has been stored, and
 * finish() empties every bucket.
 */
package app.measure.module;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.CellInfo;
import android.util.SparseIntArray;

import com.bradania.android.sdk.Public.EDebug;

import app.cell.model.CellRecord;
import app.cell.model.PhoneState;
import app.prefs.LocationUtils;
import app.prefs.NetworkUtils;
import passive.measure.PassiveModule;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class PoorDominanceModule implements PassiveModule {

    /**
     * Histogram for one subscription. The key is the number of competing cells found in one scan,
     * and the value is how many scans found that number.
     */
    private class DominanceBucket implements Countable {
        //qty
        SparseIntArray counts = new SparseIntArray();

        @Override
        public boolean hasData() {
            return  counts.size() > 0;
        }
    }

    private Context context;
    private Location lastLocation = null;

    private volatile long startTimestamp = -1;
    private volatile long finishTimestamp = -1;
    /**
     * Keyed by PhoneState.subscriptionId. It is written on the handler thread inside a block
     * synchronized on this instance and read by the synchronized methods, so every access shares
     * one lock.
     */
    private HashMap<Integer, DominanceBucket> statesBySubId = new HashMap<>();

    private HandlerThread handlerThread;


    public PoorDominanceModule(Context context)  {
        this.context = context.getApplicationContext();
        // Starts from the reset state: no timestamps and no buckets.
        finish();
    }

    /**
     * Measures one scan. The registered cell's signal is the first present of GSM RSSI, WCDMA
     * RSCP, LTE RSRP and NR SS-RSRP. Another record counts when its own signal, picked the same
     * way, beats that value minus 5 and the record has the same channel number and type. A scan
     * with no registered cell or no cell list leaves counts untouched.
     */
    public static void countDominance(List<CellInfo> cells, SparseIntArray counts) {
        CellRecord mainCell = CellRecord.fromRegisteredCell(cells);
        List<CellRecord> dominanceCells = CellRecord.fromCellInfos(cells);
        if (dominanceCells == null ||  mainCell == null)
            return;

        int mainSignal = Integer.MAX_VALUE;
        if (mainCell.getLastGsmRssi() != null)
            mainSignal = mainCell.getLastGsmRssi();
        else if (mainCell.getLastWcdmaRscp() != null)
            mainSignal = mainCell.getLastWcdmaRscp();
        else if (mainCell.getLastLteRsrp() != null)
            mainSignal = mainCell.getLastLteRsrp();
        else if (mainCell.getLastNrSsRsrp() != null)
            mainSignal = mainCell.getLastNrSsRsrp();


        String mainType = mainCell.getType();
        int mainChannelNumber = mainCell.getChannelNumber();

        // Integer.MAX_VALUE in either value means the main cell gave no usable reading, so the
        // scan adds nothing.
        if (mainSignal != Integer.MAX_VALUE && mainChannelNumber != Integer.MAX_VALUE) {
            int domCount = 0;
            // Lowering the bar by 5 admits near-equal cells. With a main signal of -90 the bar is
            // -95, so a cell at -93 counts and one at -97 does not.
            mainSignal -= 5;
            for (CellRecord record : dominanceCells) {
                // MIN_VALUE means a record with no signal reading can never pass the greater-than
                // test below.
                int signal = Integer.MIN_VALUE;
                if (record.getLastGsmRssi() != null)
                    signal = record.getLastGsmRssi();
                else if (record.getLastWcdmaRscp() != null)
                    signal = record.getLastWcdmaRscp();
                else if (record.getLastLteRsrp() != null)
                    signal = record.getLastLteRsrp();
                else if (record.getLastNrSsRsrp() != null)
                    signal = record.getLastNrSsRsrp();

                String Type = record.getType();
                int channelNumber = record.getChannelNumber();

                if (signal > mainSignal && channelNumber == mainChannelNumber && mainType.equals(Type)) {
                    domCount++;
                }
            }

            // Scans with no competing cell are not recorded, so the histogram never has a 0 key.
            if (domCount == 0) {
                return;
            }

            // The -1 default tells a missing key from a stored count. Two earlier scans with 3
            // competitors leave {3:2}, and a third scan makes it {3:3}.
            if (counts.get(domCount, -1) == -1) {
                counts.put(domCount, 1);
            } else {
                counts.put(domCount, counts.get(domCount) + 1);
            }
        }
    }

    /**
     * Fixed sample output for kind 2: the histogram {1:2, 2:3, 3:3} passed through histogramToJson
     * under the PoorDominance key. Any exception gives null.
     */
    private String buildTestJson() {
        JSONObject jsonObject = new JSONObject();

        SparseIntArray counts = new SparseIntArray();
        counts.put(1, 2);
        counts.put(2, 3);
        counts.put(3, 3);

        try {
            jsonObject.put("PoorDominance", NetworkUtils.histogramToJson(counts));
        } catch (Exception ignore) {
            jsonObject = null;
        }

        return jsonObject != null ? jsonObject.toString() : null;
    }

    /**
     * Has the same layout as buildJson, but as a HashMap from subId_<id> to a per-subscription
     * map. A bucket with no counts still yields an empty entry. An exception is logged, and the
     * map built so far is returned.
     */
    private synchronized HashMap<String, Object> buildMap () {
        HashMap<String, Object> map = new HashMap();

        try {
            for (Integer subId : statesBySubId.keySet()) {
                DominanceBucket state = statesBySubId.get(subId);
                if (state == null) continue;
                HashMap<String, Object> sub = new HashMap<>();

                if (state.counts.size() != 0) {
                    sub.put("PoorDominance", NetworkUtils.histogramToJson(state.counts));
                }
                map.put("subId_" + subId.toString(), sub);
            }
        } catch (Exception e) {
            EDebug.l(e);
        }

        return map;
    }

    /**
     * Serialises each bucket as subId_<id> → {PoorDominance: histogram}. Any exception discards
     * the whole result and returns null.
     */
    private synchronized String buildJson() {
        JSONObject jsonObject = new JSONObject();

        try {
            for (Integer subId : statesBySubId.keySet()) {
                DominanceBucket state = statesBySubId.get(subId);
                if (state == null) continue;
                JSONObject sub = new JSONObject();

                if (state.counts.size() != 0) {
                    sub.put("PoorDominance", NetworkUtils.histogramToJson(state.counts));
                }
                jsonObject.put("subId_" + subId.toString(), sub);
            }
        } catch (Exception ignore) {
            jsonObject = null;
        }

        return jsonObject != null ? jsonObject.toString() : null;
    }

    @Override
    public synchronized boolean isEnabled() {
        boolean anyValid = false;

        for (Integer subId : statesBySubId.keySet()) {
            DominanceBucket state = statesBySubId.get(subId);
            if (state != null && state.hasData()) {
                anyValid = true;
                break;
            }
        }

        // Data alone is not enough; a location must also have been received, since appendData may
        // write it.
        return anyValid && lastLocation != null;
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
     * Merges into the caller's object under each subId_<id> key and reuses an existing sub-object,
     * so fields already there stay. Counts are not cleared; only the timestamps reset at the end,
     * and the next posted scan takes a new start time.
     */
    @Override
    public synchronized void appendData(JSONObject jsonObject, boolean addLocation, boolean addTimestamps) {

        EDebug.l("PoorDominanceModule::getJsonResult()");

        if (!isEnabled()) {
            EDebug.l("PoorDominanceModule::getJsonResult: INVALID result");
            return;
        }


        // Reporting time, paired with the start time taken by the first scan after the last reset.
        finishTimestamp = System.currentTimeMillis();

        try {

            for (Integer subId : statesBySubId.keySet()) {
                DominanceBucket state = statesBySubId.get(subId);
                if (state == null) continue;

                if (!jsonObject.has("subId_" + subId))
                    jsonObject.put("subId_" + subId, new JSONObject());
                JSONObject sub = (JSONObject) jsonObject.get("subId_" + subId);


                if (state.counts.size() > 0) {
                    sub.put("PoorDominance", NetworkUtils.histogramToJson(state.counts));
                }

                if (addTimestamps) {
                    sub.put("StartTimestamp", startTimestamp);
                    sub.put("FinishTimestamp", finishTimestamp);
                }


                if (addLocation) {
                    sub.put("Location", LocationUtils.toJson(lastLocation));
                }

            }
        } catch (Exception e) {
            EDebug.l(e);
        }

        startTimestamp = -1;
        finishTimestamp = -1;
    }

    @Override
    public synchronized void finish() {
        startTimestamp = -1;
        finishTimestamp = -1;
        statesBySubId.clear();
    }

    @Override
    public void updateLocation(Location location, PhoneState... states) {

        if (states == null) {
            EDebug.l("@ PoorDominanceModule::start(): pState == null");
            return;
        }

        // Once clear() has quit the thread and it has terminated, a fresh thread is started here.
        if (handlerThread == null || handlerThread.getState() == Thread.State.TERMINATED) {
            handlerThread = new HandlerThread("PoorDominance");
            handlerThread.start();
        }

        // Copied, so later changes to the caller's Location do not alter the stored one.
        if (location
                != null) lastLocation = new Location(location);
        // A new Handler is made on each call, but all of them share one looper, so scans are
        // processed one at a time in posting order.
        Handler handler = new Handler(handlerThread.getLooper());

        handler.post(new Runnable() {
            @Override
            public void run() {

                try {

                    // Only the first scan after a reset sets the start time.
                    if (startTimestamp == -1) {
                        startTimestamp = System.currentTimeMillis();
                    }

                    synchronized (PoorDominanceModule.this) {
                    for (PhoneState state : states) {
                        // Creates the bucket on first sight of a subscription, or replaces a null
                        // entry, so the lookup below never yields null.
                        if (!statesBySubId.containsKey(state.subscriptionId) || statesBySubId.get(state.subscriptionId) == null) {
                            statesBySubId.put(state.subscriptionId, new DominanceBucket());
                        }
                        DominanceBucket dominanceSubIdState = statesBySubId.get(state.subscriptionId);

                        List<CellInfo> cellList = state.cellInfoList;
                        // A subscription without cells keeps its bucket, possibly empty, and
                        // hasData treats an empty bucket as no data.
                        if (cellList == null || cellList.isEmpty()) {
                            EDebug.l("@ PoorDominanceModule:: cellInfoList.isEmpty()");
                            continue;
                        }

                        countDominance(cellList, dominanceSubIdState.counts);

                    }
                    }

                } catch (Exception e) {
                    EDebug.l(e);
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
        // HandlerThread.quit drops messages still queued, so scans posted but not yet run are
        // lost.
        if (handlerThread != null)
            handlerThread.quit();
    }

    @Override
    public String getName() {
        return "PoorDominance";
    }
}
