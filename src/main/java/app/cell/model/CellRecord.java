/*
 * Builds per-cell radio measurement records from Android CellInfo snapshots. Each record keeps
 * every accepted sample of each signal metric in an ordered list, and can be written to JSON
 * either as per-value histograms or as the latest sample only. A caller gets a snapshot with
 * fetchCellInfo, then turns it into records for neighbouring cells with fromCellInfos or for the
 * registered cell with fromRegisteredCell; both route each CellInfo through fillFromCellInfo,
 * which picks the technology branch and validates each reading before appending it.
 * Integer.MAX_VALUE marks an unknown identifier, and buildJson leaves such fields out. isSameCell
 * compares records across snapshots by a digest of their identity fields.
 */
package app.cell.model;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.CellIdentity;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityTdscdma;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoTdscdma;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.TelephonyManager;
import android.util.SparseIntArray;

import com.bradania.android.sdk.Public.EDebug;

import app.prefs.CellSignalMapper;
import app.prefs.CellSignalValidator;
import app.prefs.GsmSignalMapper;
import app.prefs.LteRangeValidator;
import app.prefs.NetworkUtils;
import app.prefs.RsrpValidator;
import app.prefs.SignalIndexMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Mutable holder for one cell with no synchronisation. It has scalar identifiers where
 * Integer.MAX_VALUE means unknown, usage counters that start at zero, and one list per signal
 * metric to which each accepted sample is appended, newest last.
 */
public class CellRecord {
    private int cdmaNetworkId;
    private int cdmaSystemId;
    private int channelNumber;
    /**
     * Raised only by incrementConnectedCount; buildJson writes it as connected only when it is not
     * zero.
     */
    private int connectedCount;
    private int lac;
    private int ltePci;
    /**
     * Wall-clock time in milliseconds at which the measurement was taken, back-dated by
     * fillFromCellInfo from the CellInfo age. It stays null until that method runs or copy carries
     * it over.
     */
    public Long timestamp;
    private String type;
    /**
     * Visit counter, written as vis in the full JSON form but left out when buildJson builds a
     * save point.
     */
    private int visCount;
    private int wcdmaCellId;
    private int wcdmaPsc;
    private int wcdmaRnc;
    /**
     * Like connectedCount, these serving counters are only ever incremented and are serialised
     * only when non-zero.
     */
    private int primaryServingCount;
    private int secondaryServingCount;
    /**
     * LTE bands, read only on Android R and later; stays null otherwise and is not written by
     * buildJson.
     */
    public int[] bands;
    private int tdscdmaCpid;
    /**
     * String forms of the country and network codes, filled only by the NR and TD-SCDMA branches.
     * Here null means unknown, unlike the int fields, which use Integer.MAX_VALUE.
     */
    private String mccStr;
    private String mncStr;
    private int nrPci;
    /**
     * Numeric codes, filled by the GSM, LTE and WCDMA branches only.
     */
    private int mcc;
    private int mnc;
    /**
     * nrCellId, nrEnbId, lteSectorId, lteEnbId, wcdmaCellId and wcdmaRnc are derived from cellId
     * by NetworkUtils according to type. This happens in the constructor and again at the start of
     * buildJson.
     */
    private int nrCellId;
    private int nrEnbId;
    private int lteSectorId;
    private int lteEnbId;
    private int tac;
    private int gsmBsic;

    /**
     * getLast* reads the tail of each signal list, and buildJson turns the whole list into a
     * value-count histogram.
     */
    private List<Integer> gsmRssi;
    /**
     * Declared long so that NR cell identities fit. Integer.MAX_VALUE widened to long is the
     * unknown marker, and buildJson also treats -1 as absent.
     */
    private long cellId;
    private List<Integer> nrCsiRsrp;
    private List<Integer> nrSsRsrp;
    private List<Integer> tdscdmaRsrp;
    private List<Integer> tdscdmaLevel;
    private List<Integer> gsmBer;
    private List<Integer> gsmLevel;
    private List<Integer> gsmTimingAdvance;
    private List<Integer> cdmaDbm;
    private List<Integer> cdmaEcio;
    private List<Integer> evdoSnr;
    private List<Integer> cdmaLevel;
    private List<Integer> lteRsrp;
    private List<Integer> lteRsrq;
    private List<Integer> lteRssnr;
    private List<Integer> lteCqi;
    private List<Integer> lteRssi;
    private List<Integer> lteLevel;
    /**
     * Each list only grows; nothing in this class removes samples, so a long-lived record keeps
     * every reading it was given.
     */
    private List<Integer> lteTimingAdvance;
    private List<Integer> wcdmaRscp;
    private List<Integer> nrSsSinr;
    private List<Integer> nrSsRsrq;
    private List<Integer> nrCsiSinr;
    private List<Integer> nrCsiRsrq;
    private List<Integer> nrLevel;

    public CellRecord() {
        // Delegates with every identifier unknown and no type, so the constructor derives no
        // sub-identifiers; 2147483647L equals Integer.MAX_VALUE.
        this(2147483647L, null, Integer.MAX_VALUE);
    }

    /**
     * Each getLast* accessor returns the most recent sample of its list, or null when nothing has
     * been recorded, so callers can tell a missing reading from a real value.
     */
    public Integer getLastGsmRssi() {
        if (gsmRssi == null || gsmRssi.isEmpty()) return null;
        return gsmRssi.get(gsmRssi.size() - 1);
    }

    public Integer getLastLteRsrp() {
        if (lteRsrp == null || lteRsrp.isEmpty()) return null;
        return lteRsrp.get(lteRsrp.size() - 1);
    }

    public Integer getLastLteRsrq() {
        if (lteRsrq == null || lteRsrq.isEmpty()) return null;
        return lteRsrq.get(lteRsrq.size() - 1);
    }

    public Integer getLastNrSsRsrq() {
        if (nrSsRsrq == null || nrSsRsrq.isEmpty()) return null;
        return nrSsRsrq.get(nrSsRsrq.size() - 1);
    }

    public Integer getLastNrSsRsrp() {
        if (nrSsRsrp == null || nrSsRsrp.isEmpty()) return null;
        return nrSsRsrp.get(nrSsRsrp.size() - 1);
    }

    public Integer getLastWcdmaRscp() {
        if (wcdmaRscp == null || wcdmaRscp.isEmpty()) return null;
        return wcdmaRscp.get(wcdmaRscp.size() - 1);
    }

    public Integer getLastGsmBer() {
        if (gsmBer == null || gsmBer.isEmpty()) return null;
        return gsmBer.get(gsmBer.size() - 1);
    }

    /**
     * The counters have no upper bound check; an int increment past Integer.MAX_VALUE wraps to a
     * negative value.
     */
    public void incrementVisCount() {
        this.visCount++;
    }

    public void incrementConnectedCount() {
        this.connectedCount++;
    }

    public int getConnectedCount() {
        return connectedCount;
    }

    /**
     * Setting cellId does not refresh the derived eNB, sector, RNC or NR identifiers; buildJson
     * recomputes them from the current cellId and type before writing.
     */
    public void setCellId(long cellId) {
        this.cellId = cellId;
    }

    public void setMccStr(String mccStr) {
        this.mccStr = mccStr;
    }

    public void setMncStr(String mncStr) {
        this.mncStr = mncStr;
    }

    public void incrementPrimaryServing() {
        this.primaryServingCount++;
    }

    public void incrementSecondaryServing() {
        this.secondaryServingCount++;
    }
    
    /**
     * Each of these setters stores its argument unchanged, including Integer.MAX_VALUE, which
     * Android reports for an unavailable field and which this class also uses for unknown.
     */
    public void setWcdmaPsc(int cid) {
        this.wcdmaPsc = cid;
    }

    public void setGsmBsic(int cid) {
        this.gsmBsic = cid;
    }

    public void setLtePci(int cid) {
        this.ltePci = cid;
    }

    public void setCdmaNetworkId(int cid) {
        this.cdmaNetworkId = cid;
    }

    public void setCdmaSystemId(int cid) {
        this.cdmaSystemId = cid;
    }

    public void setNrPci(int cid) {
        this.nrPci = cid;
    }

    public void setTdscdmaCpid(int cid) {
        this.tdscdmaCpid = cid;
    }

    public void setMcc(int cid) {
        this.mcc = cid;
    }
    public void setMnc(int cid) {
        this.mnc = cid;
    }

    public void setLac(int cid) {
        this.lac = cid;
    }

    public void setTac(int cid) {
        this.tac = cid;
    }

    /**
     * Receives an ARFCN, EARFCN, UARFCN or NR-ARFCN, depending on which branch of fillFromCellInfo
     * calls it.
     */
    public void setChannelNumber(int arfcn) {
        this.channelNumber = arfcn;
    }

    /**
     * Seeds every identifier with the Integer.MAX_VALUE unknown marker, zeroes the counters and
     * creates empty sample lists, so the add methods and copy never meet a null list.
     */
    public CellRecord(long cellId, String type, int chnNumber) {
        this.cellId = cellId;
        this.type = type;
        this.visCount = 0;
        this.connectedCount = 0;
        this.primaryServingCount = 0;
        this.secondaryServingCount = 0;
        this.tdscdmaCpid = Integer.MAX_VALUE;
        this.wcdmaPsc = Integer.MAX_VALUE;
        this.cdmaSystemId = Integer.MAX_VALUE;
        this.cdmaNetworkId = Integer.MAX_VALUE;
        this.ltePci = Integer.MAX_VALUE;
        this.gsmBsic = Integer.MAX_VALUE;
        this.tac = Integer.MAX_VALUE;
        this.lac = Integer.MAX_VALUE;
        this.mnc = Integer.MAX_VALUE;
        this.mcc = Integer.MAX_VALUE;
        this.nrPci = Integer.MAX_VALUE;
        this.mncStr = null;
        this.mccStr = null;
        // chnNumber is stored as given, so passing Integer.MAX_VALUE keeps the channel unknown.
        this.channelNumber = chnNumber;

        this.gsmRssi = new ArrayList<>();
        this.nrCellId = Integer.MAX_VALUE;
        this.nrEnbId = Integer.MAX_VALUE;
        this.lteSectorId = Integer.MAX_VALUE;
        this.lteEnbId = Integer.MAX_VALUE;
        this.wcdmaCellId = Integer.MAX_VALUE;
        this.wcdmaRnc = Integer.MAX_VALUE;

        // type is matched by substring, and Wcdma is tested before Lte and Nr. With a null type,
        // as passed by fromCellInfos and fromRegisteredCell, the derived fields stay at
        // Integer.MAX_VALUE until buildJson fills them.
        if (type != null && type.contains("Wcdma")) {
            this.wcdmaRnc = NetworkUtils.getWcdmaRnc(cellId);
            this.wcdmaCellId = NetworkUtils.getWcdmaCellId(cellId);
        } else if (type != null && type.contains("Lte")) {
            this.lteEnbId = NetworkUtils.getLteEnbId(cellId);
            this.lteSectorId = NetworkUtils.getLteSectorId(cellId);
        } else if (type != null && type.contains("Nr")) {
            this.nrEnbId = NetworkUtils.getNrEnbId(cellId);
            this.nrCellId = NetworkUtils.getNrCellId(cellId);
        }

        // Every sample list must exist before any add call; copy relies on this when it wraps each
        // source list in a new ArrayList.
        this.nrCsiRsrp = new ArrayList<>();
        this.nrSsRsrp = new ArrayList<>();

        this.tdscdmaRsrp = new ArrayList<>();
        this.tdscdmaLevel = new ArrayList<>();
        this.gsmBer = new ArrayList<>();
        this.gsmLevel = new ArrayList<>();
        this.gsmTimingAdvance = new ArrayList<>();
        this.cdmaDbm = new ArrayList<>();
        this.cdmaEcio = new ArrayList<>();
        this.evdoSnr = new ArrayList<>();
        this.cdmaLevel = new ArrayList<>();
        this.lteRsrp = new ArrayList<>();
        this.lteRsrq = new ArrayList<>();
        this.lteRssnr = new ArrayList<>();
        this.lteCqi = new ArrayList<>();
        this.lteRssi = new ArrayList<>();
        this.lteLevel = new ArrayList<>();
        this.lteTimingAdvance = new ArrayList<>();
        this.wcdmaRscp = new ArrayList<>();
        this.nrSsSinr = new ArrayList<>();
        this.nrSsRsrq = new ArrayList<>();
        this.nrCsiSinr = new ArrayList<>();
        this.nrCsiRsrq = new ArrayList<>();
        this.nrLevel = new ArrayList<>();

    }

    /**
     * The add methods append without range checks or deduplication; fillFromCellInfo validates
     * readings before calling them.
     */
    public void addGsmRssi(int GsmRssi) {
        this.gsmRssi.add(GsmRssi);
    }

    public void addLteRssi(int LteRssi) {
        this.lteRssi.add(LteRssi);
    }

    public void addLteRssnr(int LteRssnr) {
        this.lteRssnr.add(LteRssnr);
    }

    /**
     * Counts how often each distinct value occurs; for example [2, 3, 3] gives key 2 with count 1
     * and key 3 with count 2.
     */
    private SparseIntArray toHistogram(List<Integer> list) {
        SparseIntArray histogram = new SparseIntArray();
        // A null list yields an empty histogram, whose JSON buildJson skips because it has no
        // entries.
        if (list == null) {
            return histogram;
        }
        try {
            for (Integer value : list) {
                // Integer.MAX_VALUE as the default separates an unseen key from a counted one,
                // since a key already present always holds a count of at least 1.
                if (histogram.get(value, Integer.MAX_VALUE) == Integer.MAX_VALUE) {
                    histogram.put(value, 1);
                } else {
                    histogram.put(value, histogram.get(value) + 1);
                }
            }
        } catch (Exception e) {
            // Any exception, such as unboxing a null element, is logged, and the histogram built
            // so far is returned.
            EDebug.l(e);
        }

        return histogram;
    }

    /**
     * Builds a record with every identifier set and two samples, 2 and 3, in each list.
     * buildJson(false) then gives each metric a histogram with one count per value, and
     * buildJson(true) gives each metric the value 3.
     */
    public static CellRecord createSample() {

        CellRecord sampleCell = new CellRecord();
        sampleCell.visCount= 2;
        sampleCell.connectedCount= 2;

       sampleCell.cellId = 111;
       sampleCell.channelNumber = 222;
       // Because type is Lte, buildJson recomputes lteEnbId and lteSectorId from cellId 111 and
       // replaces the 12 assigned below.
       sampleCell.type = "Lte";
       sampleCell.mcc = 12;
       sampleCell.mnc = 12;
       sampleCell.lac = 12;

        sampleCell.primaryServingCount = 22;
        sampleCell.secondaryServingCount = 22;
        sampleCell.tac = 22;

        sampleCell.mccStr = "11";
        sampleCell.mncStr = "22";
        sampleCell.nrPci = 123;


        sampleCell.wcdmaRnc = 12;
        sampleCell.wcdmaCellId = 12;
        sampleCell.lteEnbId = 12;
        sampleCell.lteSectorId = 12;
        sampleCell.nrEnbId = 12;
        sampleCell.nrCellId = 12;
        sampleCell.gsmBsic = 12;
        sampleCell.ltePci = 12;
        sampleCell.cdmaNetworkId = 12;
        sampleCell.cdmaSystemId = 12;
        sampleCell.wcdmaPsc = 12;
        sampleCell.tdscdmaCpid = 12;

        sampleCell.gsmRssi.add(2);
        sampleCell.gsmRssi.add(3);

        sampleCell.tdscdmaRsrp.add(2);
        sampleCell.tdscdmaRsrp.add(3);

        sampleCell.tdscdmaLevel.add(2);
        sampleCell.tdscdmaLevel.add(3);

        sampleCell.gsmBer.add(2);
        sampleCell.gsmBer.add(3);

        sampleCell.gsmLevel.add(2);
        sampleCell.gsmLevel.add(3);

        sampleCell.gsmTimingAdvance.add(2);
        sampleCell.gsmTimingAdvance.add(3);

        sampleCell.cdmaDbm.add(2);
        sampleCell.cdmaDbm.add(3);

        sampleCell.cdmaEcio.add(2);
        sampleCell.cdmaEcio.add(3);

        sampleCell.evdoSnr.add(2);
        sampleCell.evdoSnr.add(3);

        sampleCell.cdmaLevel.add(2);
        sampleCell.cdmaLevel.add(3);

        sampleCell.lteRsrp.add(2);
        sampleCell.lteRsrp.add(3);

        sampleCell.lteRsrq.add(2);
        sampleCell.lteRsrq.add(3);


        sampleCell.lteRssnr.add(2);
        sampleCell.lteRssnr.add(3);


        sampleCell.lteCqi.add(2);
        sampleCell.lteCqi.add(3);


        sampleCell.lteRssi.add(2);
        sampleCell.lteRssi.add(3);


        sampleCell.lteLevel.add(2);
        sampleCell.lteLevel.add(3);


        sampleCell.lteTimingAdvance.add(2);
        sampleCell.lteTimingAdvance.add(3);

        sampleCell.wcdmaRscp.add(2);
        sampleCell.wcdmaRscp.add(3);

        sampleCell.nrSsSinr.add(2);
        sampleCell.nrSsSinr.add(3);

        sampleCell.nrSsRsrq.add(2);
        sampleCell.nrSsRsrq.add(3);

        sampleCell.nrCsiSinr.add(2);
        sampleCell.nrCsiSinr.add(3);

        sampleCell.nrCsiRsrq.add(2);
        sampleCell.nrCsiRsrq.add(3);

        sampleCell.nrLevel.add(2);
        sampleCell.nrLevel.add(3);

        sampleCell.nrCsiRsrp.add(2);
        sampleCell.nrCsiRsrp.add(3);

        sampleCell.nrSsRsrp.add(2);
        sampleCell.nrSsRsrp.add(3);



        return sampleCell;
    }

    /**
     * Returns the device's cell list, refreshed when the cached one is missing or too old. Below
     * Android Q the result of getAllCellInfo is returned as is and may be null. From Q on, an
     * entry younger than 3000 ms is returned at once. Otherwise an update is requested and the
     * calling thread polls for at most 500 ms before returning the fresh list or the earlier one.
     */
    public static List<CellInfo> fetchCellInfo(final Context context, final TelephonyManager tm) {
        // One-element arrays let the anonymous callback write the result and the completion flag,
        // because captured locals must be effectively final.
        final List<CellInfo>[] cl = new List[]{null};
        final boolean[] success = {false};
        try {
            // If this call throws, cl[0] stays null. On Q and later that null list leads to an
            // update request.
            cl[0] = tm.getAllCellInfo();
        } catch (Exception e) {
            // ignore
        }

        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return cl[0];

            boolean needUpdate = true;
            // Only the first entry's age decides freshness; a null or empty list always requests
            // an update.
            if (cl[0] != null && cl[0].size() >= 1) {
                long infoAge = 0L;
                // On R and later getTimestampMillis uses the elapsedRealtime base in milliseconds;
                // on Q the nanosecond getTimeStamp is converted, so both ages are in milliseconds.
                // An entry taken 2500 ms ago is returned directly, while one taken 4000 ms ago
                // triggers a refresh.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    final long now = SystemClock.elapsedRealtime();
                    infoAge = now - cl[0].get(0).getTimestampMillis();
                } else {
                    infoAge = TimeUnit.MILLISECONDS.convert(SystemClock.elapsedRealtimeNanos() - cl[0].get(0).getTimeStamp(), TimeUnit.NANOSECONDS);
                }
                if (infoAge < 3000L) {
                    needUpdate = false;
                }
            }

            if (needUpdate) {
                // The callback is delivered through the context's main executor. It copies the
                // list before setting the flag that the wait loop checks.
                tm.requestCellInfoUpdate(context.getMainExecutor(), new TelephonyManager.CellInfoCallback() {
                    @Override
                    public void onCellInfo(List<CellInfo> cellInfo) {
                        cl[0] = new ArrayList<>(cellInfo);
                        success[0] = true;
                    }
                });
            } else {
                return cl[0];
            }

        } catch (Exception ex) {
            // An exception while checking the age or requesting the update returns whatever
            // getAllCellInfo gave.
            return cl[0];
        }

        // The wait budget is measured on the wall clock, 500 ms from now, and is checked every 5
        // ms.
        long timeout = System.currentTimeMillis() + 500L;
        try {
            // Stops as soon as the callback has set success[0] or the budget runs out. On timeout
            // cl[0] still holds the older list, or null.
            while (System.currentTimeMillis() < timeout && !success[0]) {
                Thread.sleep(5L);
            }
        } catch (Exception e) {
            // An interrupt ends the wait early and is only logged; the current cl[0] is still
            // returned.
            EDebug.l(e);
        }


        return cl[0];
    }

    /**
     * Converts a snapshot into records for the cells the device is not registered on. Returns null
     * for a null or empty input, otherwise a list that may be empty. If an exception occurs part
     * way through, the records built so far are returned.
     */
    public static List<CellRecord> fromCellInfos(List<CellInfo> cellInfos) {
        List<CellRecord> cellRecords = new ArrayList<>();
        if (cellInfos == null) return null;

        try {

            // Iterates over a private copy, so later changes to the caller's list do not affect
            // the loop.
            List<CellInfo> cellInfoLi = new ArrayList<>(cellInfos);

            if (cellInfoLi.isEmpty()) return null;

            for (CellInfo cell : cellInfoLi) {
                // Registered (serving) cells are skipped here; fromRegisteredCell handles them.
                if (cell.isRegistered()) continue;

                // Starts with every identifier unknown and no type. fillFromCellInfo sets the
                // type, identifiers and samples for recognised technologies; an unrecognised
                // CellInfo leaves a record that has only a timestamp.
                CellRecord pCell = new CellRecord(Integer.MAX_VALUE, null, Integer.MAX_VALUE);

                fillFromCellInfo(cell, pCell);

                cellRecords.add(pCell);

            }

        } catch (Exception e) {
            EDebug.l(e);
        }

        return cellRecords;
    }

    /**
     * Builds a record for the first registered entry in the snapshot and ignores the rest. Returns
     * null for a null or empty input, when no entry is registered, when filling throws, or when
     * the filled record still has both channel number and cell id unknown.
     */
    public static CellRecord fromRegisteredCell(List<CellInfo> cellInfos) {
        CellRecord pCell = new CellRecord(Integer.MAX_VALUE, null, Integer.MAX_VALUE);
        if (cellInfos == null) return null;

        try {
            List<CellInfo> cellInfoLi = new ArrayList<>(cellInfos);
            if (cellInfoLi.isEmpty()) return null;

            for (CellInfo ci : cellInfoLi) {
                if (ci.isRegistered()) {
                    fillFromCellInfo(ci, pCell);
                    // break stops the loop, so a later registered entry cannot overwrite the
                    // values taken from the first.
                    break;
                }
            }

            // Both values unknown means no registered entry was filled, or the one found reported
            // neither. A registered CDMA cell keeps its channel unknown but stores its base
            // station id, so it is kept unless that id is also Integer.MAX_VALUE.
            if (pCell.getChannelNumber() == Integer.MAX_VALUE && pCell.getCellId() == Integer.MAX_VALUE) {
                return null;
            }

        } catch (Exception e) {
            EDebug.l(e);
            return null;
        }

        return pCell;
    }

    public long getCellId() {
        return cellId;
    }

    public int getChannelNumber() {
        return channelNumber;
    }

    public void addLteCqi(int LteCqi) {
        this.lteCqi.add(LteCqi);
    }


    public void addCdmaLevel(int CdmaLevel) {
        this.cdmaLevel.add(CdmaLevel);
    }

    public void addLteRsrq(int LteRsrq) {
        this.lteRsrq.add(LteRsrq);
    }

    public void addEvdoSnr(int EvdoSnr) {
        this.evdoSnr.add(EvdoSnr);
    }

    public void addCdmaEcio(int CdmaEcio) {
        this.cdmaEcio.add(CdmaEcio);
    }


    public void addCdmaDbm(int CdmaDbm) {
        this.cdmaDbm.add(CdmaDbm);
    }

    public void addGsmTimingAdvance(int GsmTA) {
        this.gsmTimingAdvance.add(GsmTA);
    }


    public void addLteTimingAdvance(int lteTA) {
        this.lteTimingAdvance.add(lteTA);
    }
    public void addLteRsrp(int rsrp) {
        this.lteRsrp.add(rsrp);
    }

    public void addTdscdmaRsrp(int rscp) {
        this.tdscdmaRsrp.add(rscp);
    }

    public void addTdscdmaLevel(int TdscdmaLevel) {
        this.tdscdmaLevel.add(TdscdmaLevel);
    }


    public void addGsmLevel(int GsmLevel) {
        this.gsmLevel.add(GsmLevel);
    }

    public void addLteLevel(int LteLevel) {
        this.lteLevel.add(LteLevel);
    }


    public void addGsmBer(int GsmBer) {
        this.gsmBer.add(GsmBer);
    }

    public void addWcdmaRscp(int rscp) {
        this.wcdmaRscp.add(rscp);
    }

    public void addNrCsiRsrp(int rsrp) {
        this.nrCsiRsrp.add(rsrp);
    }

    public void addNrSsRsrp(int rsrp) {
        this.nrSsRsrp.add(rsrp);
    }


    public void addNrCsiSinr(int NrCsiSinr) {
        this.nrCsiSinr.add(NrCsiSinr);
    }

    public void addNrLevel(int NrLevel) {
        this.nrLevel.add(NrLevel);
    }

    public void addNrCsiRsrq(int NrCsiRsrq) {
        this.nrCsiRsrq.add(NrCsiRsrq);
    }

    public void addNrSsRsrq(int NrSsRsrq) {
        this.nrSsRsrq.add(NrSsRsrq);
    }


    public void addNrSsSinr(int NrSsSinr) {
        this.nrSsSinr.add(NrSsSinr);
    }


    /**
     * Copies identity and signal readings from one CellInfo into record. The branch is chosen by
     * CellInfo subclass, with the API level checked before each call that needs it. Each reading
     * passes through a validator, where a non-null result means the raw value is appended, and
     * several readings fall back to a second source. A CellInfo of any other subclass sets only
     * the timestamp.
     */
    public static void fillFromCellInfo(CellInfo info, CellRecord record) {
        // getTimeStamp is in nanoseconds since boot, so the difference divided by 1,000,000 is the
        // age in milliseconds. Subtracting it from the wall clock back-dates the sample: an entry
        // 2,000,000,000 ns old gets the current time minus 2000 ms.
        long infoAge = (SystemClock.elapsedRealtimeNanos() - info.getTimeStamp())/1000000;
        record.timestamp = (System.currentTimeMillis() - infoAge);
        if (info instanceof CellInfoGsm) {
            CellInfoGsm gsm = (CellInfoGsm) info;
            CellIdentityGsm identityGsm = gsm.getCellIdentity();

            // The ARFCN and BSIC accessors are read only from Android N on; below that the channel
            // and BSIC keep their earlier values.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
                record.setChannelNumber(identityGsm.getArfcn());
                record.setGsmBsic(identityGsm.getBsic());
            }

            CellSignalStrengthGsm gsmStrength = gsm.getCellSignalStrength();
            record.setLac(identityGsm.getLac());
            record.setMcc(identityGsm.getMcc());
            record.setMnc(identityGsm.getMnc());
            record.setType("Gsm");
            // type and cellId are set here, after construction, so the derived identifiers come
            // from buildJson rather than the constructor.
            record.setCellId(identityGsm.getCid());

            // Prefers the reported dBm. If that fails validation the ASU level is mapped to dBm
            // instead, and nothing is added if that also fails.
            if (SignalIndexMapper.validateDbm(gsmStrength.getDbm()) != null) {
                record.addGsmRssi(gsmStrength.getDbm());
            } else {
                if (SignalIndexMapper.toDbmFromIndex(gsmStrength.getAsuLevel()) != null)
                    record.addGsmRssi(SignalIndexMapper.toDbmFromIndex(gsmStrength.getAsuLevel()));
            }

            // getBitErrorRate is read only on Q and later; the && short-circuit keeps older
            // devices from reaching it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && SignalIndexMapper.validateIndex7(gsmStrength.getBitErrorRate()) != null) {
                record.addGsmBer(gsmStrength.getBitErrorRate());
            }

            if (SignalIndexMapper.validateLevel4(gsmStrength.getLevel()) != null) {
                record.addGsmLevel(gsmStrength.getLevel());
            }


            // GSM timing advance is read only from Android O on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && SignalIndexMapper.validateIndex219(gsmStrength.getTimingAdvance()) != null) {
                record.addGsmTimingAdvance(gsmStrength.getTimingAdvance());
            }

        } else if (info instanceof CellInfoLte) {
            CellInfoLte lte = (CellInfoLte) info;
            CellIdentityLte identityLte = lte.getCellIdentity();

            // The EARFCN is read only from Android N on; earlier devices leave the channel
            // unknown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                record.setChannelNumber(identityLte.getEarfcn());
            }
            CellSignalStrengthLte lteStrength = lte.getCellSignalStrength();

            
            // LTE fills TAC rather than LAC, so lac stays unknown for LTE records.
            record.setTac(identityLte.getTac());
            record.setMcc(identityLte.getMcc());
            record.setMnc(identityLte.getMnc());
            record.setType("Lte");
            record.setCellId(identityLte.getCi());
            record.setLtePci(identityLte.getPci());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // The array is stored by reference, and copy shares it rather than cloning it.
                record.bands = identityLte.getBands();
            }

            // Below O the RSRP accessor is skipped and the ASU level is converted instead; the
            // same fallback runs when the reported RSRP fails validation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && CellSignalMapper.validateDbm140(lteStrength.getRsrp()) != null) {
                record.addLteRsrp(lteStrength.getRsrp());
            } else {
                if (CellSignalMapper.toDbmFromRange(lteStrength.getAsuLevel()) != null)
                    record.addLteRsrp(CellSignalMapper.toDbmFromRange(lteStrength.getAsuLevel()));
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && CellSignalMapper.validateRsrq(lteStrength.getRsrq()) != null) {
                record.addLteRsrq(lteStrength.getRsrq());
            }

            // getRssnr is divided by ten with integer division before both validation and storage,
            // so a report of 125 is kept as 12 and -35 as -3.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && CellSignalMapper.validateRange40(lteStrength.getRssnr() / 10) != null) {
                record.addLteRssnr(lteStrength.getRssnr() / 10);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && CellSignalMapper.validateIndex15(lteStrength.getCqi()) != null) {
                record.addLteCqi(lteStrength.getCqi());
            }

            // LTE RSSI is read only on Q and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && CellSignalMapper.validateDbm113(lteStrength.getRssi()) != null) {
                record.addLteRssi(lteStrength.getRssi());
            }

            if (CellSignalMapper.validateLevel4(lteStrength.getLevel()) != null) {
                record.addLteLevel(lteStrength.getLevel());
            }

            // Level and timing advance are read on every API level that reaches this branch.
            if (CellSignalMapper.validateIndex1282(lteStrength.getTimingAdvance()) != null) {
                record.addLteTimingAdvance(lteStrength.getTimingAdvance());
            }

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && info instanceof CellInfoWcdma) {
            // This branch runs only from Jelly Bean MR2 on; below that a WCDMA entry matches no
            // branch and gets only a timestamp.
            CellInfoWcdma wcdma = (CellInfoWcdma) info;
            CellIdentityWcdma identityWcdma = wcdma.getCellIdentity();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                record.setChannelNumber(identityWcdma.getUarfcn());
            }

            CellSignalStrengthWcdma wcdmaStrength = wcdma.getCellSignalStrength();
            record.setLac(identityWcdma.getLac());
            record.setMcc(identityWcdma.getMcc());
            record.setMnc(identityWcdma.getMnc());
            record.setType("Wcdma");
            record.setCellId(identityWcdma.getCid());

            // PSC is part of getIdentityKey, so two WCDMA records with the same cell id but
            // different PSC are treated as different cells.
            record.setWcdmaPsc(identityWcdma.getPsc());

            // The dBm value is stored as RSCP. If it fails validation the ASU level is converted
            // with toDbmFromIndex96, and nothing is added if both fail.
            if (GsmSignalMapper.validateRsrp(wcdmaStrength.getDbm()) != null) {
                record.addWcdmaRscp(wcdmaStrength.getDbm());
            } else {
                if (GsmSignalMapper.toDbmFromIndex96(wcdmaStrength.getAsuLevel()) != null)
                    record.addWcdmaRscp(GsmSignalMapper.toDbmFromIndex96(wcdmaStrength.getAsuLevel()));
            }
        } else if (info instanceof CellInfoCdma) {
            // CDMA sets no channel number, LAC, MCC or MNC, so those stay unknown; the base
            // station id is used as cellId.
            CellInfoCdma cdma = (CellInfoCdma) info;

            CellIdentityCdma identityCdma = cdma.getCellIdentity();
            record.setType("Cdma");

            CellSignalStrengthCdma cdmaSignal = cdma.getCellSignalStrength();
            record.setCellId(identityCdma.getBasestationId());
            record.setCdmaNetworkId(identityCdma.getNetworkId());
            record.setCdmaSystemId(identityCdma.getSystemId());

            // Tries the 1x dBm, then the EV-DO dBm, then the generic dBm, and stores only the
            // first value that passes validation.
            if (LteRangeValidator.toRsrpValue(cdmaSignal.getCdmaDbm()) != null) {
                record.addCdmaDbm(cdmaSignal.getCdmaDbm());
            } else {
                if (LteRangeValidator.toRsrpValue(cdmaSignal.getEvdoDbm()) != null) {
                    record.addCdmaDbm(cdmaSignal.getEvdoDbm());
                } else {
                    if (LteRangeValidator.toRsrpValue(cdmaSignal.getDbm()) != null) {
                        record.addCdmaDbm(cdmaSignal.getDbm());
                    }
                }
            }

            // Ec/Io likewise prefers the 1x value and falls back to the EV-DO value, storing at
            // most one sample per call.
            if (LteRangeValidator.toRsrqValue(cdmaSignal.getCdmaEcio()) != null) {
                record.addCdmaEcio(cdmaSignal.getCdmaEcio()); //CdmaEcio (ECIO 1x)
            } else {
                if (LteRangeValidator.toRsrqValue(cdmaSignal.getEvdoEcio()) != null) {
                    record.addCdmaEcio(cdmaSignal.getEvdoEcio()); //EvdoEcio (ECIO EvDo)
                }
            }

            if (LteRangeValidator.toLevel8(cdmaSignal.getEvdoSnr()) != null) {
                record.addEvdoSnr(cdmaSignal.getEvdoSnr());
            }

            if (LteRangeValidator.toLevel4(cdmaSignal.getLevel()) != null) {
                record.addCdmaLevel(cdmaSignal.getLevel());
            }

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && info instanceof CellInfoNr) {
            // NR needs Android Q. getCellIdentity is declared to return the general CellIdentity,
            // so it is checked with instanceof, and an entry whose identity is not CellIdentityNr
            // gets only the timestamp.
            CellInfoNr nr = (CellInfoNr) info;

            CellIdentity identity = nr.getCellIdentity();
            if (identity instanceof CellIdentityNr) {
                CellIdentityNr identityNr = (CellIdentityNr) identity;
                // No API check is needed here, because the enclosing branch already requires Q.
                record.setChannelNumber(identityNr.getNrarfcn());
                record.setTac(identityNr.getTac());
                // NR stores the string forms of MCC and MNC, so the int mcc and mnc stay unknown
                // for NR records.
                record.setMccStr(identityNr.getMccString());
                record.setMncStr(identityNr.getMncString());
                record.setType("Nr");

                //NR
                CellSignalStrengthNr strengthNr = (CellSignalStrengthNr) nr.getCellSignalStrength();
                // An unavailable NCI is mapped to Integer.MAX_VALUE, the same unknown marker that
                // buildJson and fromRegisteredCell test for.
                long nci = identityNr.getNci();
                record.setCellId(nci == CellInfo.UNAVAILABLE_LONG ? Integer.MAX_VALUE : nci);
                record.setNrPci(identityNr.getPci());

                if (CellSignalValidator.validateRange23To40(strengthNr.getSsSinr()) != null) {
                    record.addNrSsSinr(strengthNr.getSsSinr());
                }

                if (CellSignalValidator.validateRsrqNeg20(strengthNr.getSsRsrq()) != null) {
                    record.addNrSsRsrq(strengthNr.getSsRsrq());
                }

                // SS-RSRP falls back to the generic dBm reading; CSI-RSRP below has no fallback.
                if (CellSignalValidator.validateRangeNeg140(strengthNr.getSsRsrp()) != null) {
                    record.addNrSsRsrp(strengthNr.getSsRsrp());
                } else {
                    if (CellSignalValidator.validateRangeNeg140(strengthNr.getDbm()) != null) {
                        record.addNrSsRsrp(strengthNr.getDbm());
                    }
                }

                if (CellSignalValidator.validateRange23(strengthNr.getCsiSinr()) != null) {
                    record.addNrCsiSinr(strengthNr.getCsiSinr());
                }

                if (CellSignalValidator.validateRsrq(strengthNr.getCsiRsrq()) != null) {
                    record.addNrCsiRsrq(strengthNr.getCsiRsrq());
                }

                if (CellSignalValidator.validateRangeNeg140(strengthNr.getCsiRsrp()) != null) {
                    record.addNrCsiRsrp(strengthNr.getCsiRsrp());
                }

                if (CellSignalValidator.validateLevel4(strengthNr.getLevel()) != null) {
                    record.addNrLevel(strengthNr.getLevel());
                }

            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && info instanceof CellInfoTdscdma) {
            // TD-SCDMA also needs Q and, like NR, stores string country and network codes.
            CellInfoTdscdma tdscdma = (CellInfoTdscdma) info;

            CellIdentityTdscdma identityTdscdma = tdscdma.getCellIdentity();
            record.setChannelNumber(identityTdscdma.getUarfcn());
            record.setLac(identityTdscdma.getLac());
            record.setMccStr(identityTdscdma.getMccString());
            record.setMncStr(identityTdscdma.getMncString());
            record.setType("Tdscdma");

            CellSignalStrengthTdscdma tdscdmaStrength = tdscdma.getCellSignalStrength();
            record.setCellId(identityTdscdma.getCid());
            record.setTdscdmaCpid(identityTdscdma.getCpid());

            // RSCP is stored in the tdscdmaRsrp list, falling back to dBm when RSCP fails
            // validation.
            if (RsrpValidator.validateRsrp(tdscdmaStrength.getRscp()) != null) {
                record.addTdscdmaRsrp(tdscdmaStrength.getRscp()); // RSCP
            } else {
                if (RsrpValidator.validateRsrp(tdscdmaStrength.getDbm()) != null)
                    record.addTdscdmaRsrp(tdscdmaStrength.getDbm());
            }
            
            if (RsrpValidator.validateLevel4(tdscdmaStrength.getLevel()) != null) {
                record.addTdscdmaLevel(tdscdmaStrength.getLevel());
            }
        }
    }

    /**
     * Returns null for null input. Otherwise every sample list is a new ArrayList, so appending to
     * the copy leaves the original unchanged; the bands array is shared.
     */
    public static CellRecord copy(CellRecord pCell) {
        if (pCell == null) return null;

        // The constructor derives sub-identifiers from the source's cellId and type, and the WCDMA
        // pair is then overwritten at the end with the source's stored values.
        CellRecord copyCell = new CellRecord(pCell.cellId, pCell.type, pCell.channelNumber);

        copyCell.timestamp = pCell.timestamp;
        copyCell.visCount = pCell.visCount;
        copyCell.connectedCount = pCell.connectedCount;
        copyCell.cellId = pCell.cellId;
        copyCell.channelNumber = pCell.channelNumber;
        copyCell.type = pCell.type;
        copyCell.mcc = pCell.mcc;
        copyCell.mnc = pCell.mnc;
        copyCell.lac = pCell.lac;
        copyCell.primaryServingCount = pCell.primaryServingCount;
        copyCell.secondaryServingCount = pCell.secondaryServingCount;
        copyCell.tac = pCell.tac;
        copyCell.mccStr = pCell.mccStr;
        copyCell.mncStr = pCell.mncStr;
        copyCell.nrPci = pCell.nrPci;
        copyCell.gsmBsic = pCell.gsmBsic;
        copyCell.ltePci = pCell.ltePci;
        copyCell.cdmaNetworkId = pCell.cdmaNetworkId;
        copyCell.cdmaSystemId = pCell.cdmaSystemId;
        copyCell.wcdmaPsc = pCell.wcdmaPsc;
        copyCell.tdscdmaCpid = pCell.tdscdmaCpid;
        copyCell.bands = pCell.bands;

        copyCell.gsmRssi = new ArrayList<>(pCell.gsmRssi);
        copyCell.tdscdmaRsrp = new ArrayList<>(pCell.tdscdmaRsrp);
        copyCell.tdscdmaLevel = new ArrayList<>(pCell.tdscdmaLevel);
        copyCell.gsmBer = new ArrayList<>(pCell.gsmBer);
        copyCell.gsmLevel = new ArrayList<>(pCell.gsmLevel);
        copyCell.gsmTimingAdvance = new ArrayList<>(pCell.gsmTimingAdvance);
        copyCell.cdmaDbm = new ArrayList<>(pCell.cdmaDbm);
        copyCell.cdmaEcio = new ArrayList<>(pCell.cdmaEcio);
        copyCell.evdoSnr = new ArrayList<>(pCell.evdoSnr);
        copyCell.cdmaLevel = new ArrayList<>(pCell.cdmaLevel);
        copyCell.lteRsrp = new ArrayList<>(pCell.lteRsrp);
        copyCell.lteRsrq = new ArrayList<>(pCell.lteRsrq);
        copyCell.lteRssnr = new ArrayList<>(pCell.lteRssnr);
        copyCell.lteCqi = new ArrayList<>(pCell.lteCqi);
        copyCell.lteRssi = new ArrayList<>(pCell.lteRssi);
        copyCell.lteLevel = new ArrayList<>(pCell.lteLevel);
        copyCell.lteTimingAdvance = new ArrayList<>(pCell.lteTimingAdvance);
        copyCell.wcdmaRscp = new ArrayList<>(pCell.wcdmaRscp);
        copyCell.nrSsSinr = new ArrayList<>(pCell.nrSsSinr);
        copyCell.nrSsRsrq = new ArrayList<>(pCell.nrSsRsrq);
        copyCell.nrCsiSinr = new ArrayList<>(pCell.nrCsiSinr);
        copyCell.nrCsiRsrq = new ArrayList<>(pCell.nrCsiRsrq);
        copyCell.nrLevel = new ArrayList<>(pCell.nrLevel);
        copyCell.nrCsiRsrp = new ArrayList<>(pCell.nrCsiRsrp);
        copyCell.nrSsRsrp = new ArrayList<>(pCell.nrSsRsrp);

        copyCell.wcdmaCellId = pCell.wcdmaCellId;
        copyCell.wcdmaRnc = pCell.wcdmaRnc;

        return copyCell;
    }

    /**
     * Full form: histograms plus the visit count.
     */
    public JSONObject toJson() {

        return buildJson(false);
    }

    /**
     * With savePoint false, each non-empty sample list becomes a histogram object through
     * NetworkUtils.histogramToJson and vis is included. With savePoint true, each non-empty list
     * contributes only its last sample and vis is left out. Unknown identifiers, null string codes
     * and zero counters are omitted.
     */
    public JSONObject buildJson(boolean savePoint) {
        // Derived identifiers are recomputed first because type and cellId are usually set after
        // construction. The fields are overwritten on the record itself, so calling this method
        // changes its state.
        if(type != null && type.contains("Wcdma")) {
            wcdmaRnc = NetworkUtils.getWcdmaRnc(cellId);
            wcdmaCellId = NetworkUtils.getWcdmaCellId(cellId);
        } else if(type != null && type.contains("Lte")) {
            lteEnbId = NetworkUtils.getLteEnbId(cellId);
            lteSectorId = NetworkUtils.getLteSectorId(cellId);
        } else if(type != null && type.contains("Nr")) {
            // For NR, an unknown cellId keeps both derived fields unknown instead of deriving them
            // from Integer.MAX_VALUE.
            nrEnbId = cellId != Integer.MAX_VALUE ? NetworkUtils.getNrEnbId(cellId) : Integer.MAX_VALUE;
            nrCellId = cellId != Integer.MAX_VALUE ? NetworkUtils.getNrCellId(cellId) : Integer.MAX_VALUE;
        }
        final JSONObject jObj = new JSONObject();
        // Histograms are built before the try block. Each put below runs only when its histogram
        // JSON has entries, and only then does savePoint read the list's last element.
        final JSONObject gsmRssiJson = NetworkUtils.histogramToJson(toHistogram(gsmRssi));
        final JSONObject nrCsiRsrpJson = NetworkUtils.histogramToJson(toHistogram(nrCsiRsrp));
        final JSONObject nrSsRsrpJson = NetworkUtils.histogramToJson(toHistogram(nrSsRsrp));
        final JSONObject tdscdmaRsrpJson = NetworkUtils.histogramToJson(toHistogram(tdscdmaRsrp));
        final JSONObject tdscdmaLevelJson = NetworkUtils.histogramToJson(toHistogram(tdscdmaLevel));
        final JSONObject gsmBerJson = NetworkUtils.histogramToJson(toHistogram(gsmBer));
        final JSONObject gsmLevelJson = NetworkUtils.histogramToJson(toHistogram(gsmLevel));
        final JSONObject gsmTimingAdvanceJson = NetworkUtils.histogramToJson(toHistogram(gsmTimingAdvance));
        final JSONObject cdmaDbmJson = NetworkUtils.histogramToJson(toHistogram(cdmaDbm));
        final JSONObject cdmaEcioJson = NetworkUtils.histogramToJson(toHistogram(cdmaEcio));
        final JSONObject evdoSnrJson = NetworkUtils.histogramToJson(toHistogram(evdoSnr));
        final JSONObject cdmaLevelJson = NetworkUtils.histogramToJson(toHistogram(cdmaLevel));
        final JSONObject lteRsrpJson = NetworkUtils.histogramToJson(toHistogram(lteRsrp));
        final JSONObject lteRsrqJson = NetworkUtils.histogramToJson(toHistogram(lteRsrq));
        final JSONObject lteRssnrJson = NetworkUtils.histogramToJson(toHistogram(lteRssnr));
        final JSONObject lteCqiJson = NetworkUtils.histogramToJson(toHistogram(lteCqi));
        final JSONObject lteRssiJson = NetworkUtils.histogramToJson(toHistogram(lteRssi));
        final JSONObject lteLevelJson = NetworkUtils.histogramToJson(toHistogram(lteLevel));
        final JSONObject lteTimingAdvanceJson = NetworkUtils.histogramToJson(toHistogram(lteTimingAdvance));
        final JSONObject wcdmaRscpJson = NetworkUtils.histogramToJson(toHistogram(wcdmaRscp));
        final JSONObject nrSsSinrJson = NetworkUtils.histogramToJson(toHistogram(nrSsSinr));
        final JSONObject nrSsRsrqJson = NetworkUtils.histogramToJson(toHistogram(nrSsRsrq));
        final JSONObject nrCsiSinrJson = NetworkUtils.histogramToJson(toHistogram(nrCsiSinr));
        final JSONObject nrCsiRsrqJson = NetworkUtils.histogramToJson(toHistogram(nrCsiRsrq));
        final JSONObject nrLevelJson = NetworkUtils.histogramToJson(toHistogram(nrLevel));
        try {
            // A cellId of -1 is left out, as is the unknown marker.
            if(cellId != Integer.MAX_VALUE && cellId != -1) jObj.put("cellId", cellId);
            if(!savePoint) jObj.put("vis", visCount);
            // JSONObject.put with a null value removes the key, so type appears only when it has
            // been set.
            jObj.put("type", type);
            if(wcdmaCellId != Integer.MAX_VALUE) jObj.put("WcdmaCellId", wcdmaCellId);
            if(wcdmaRnc != Integer.MAX_VALUE) jObj.put("WcdmaRnc", wcdmaRnc);
            if(lteSectorId != Integer.MAX_VALUE) jObj.put("LteSectorId", lteSectorId);
            if(lteEnbId != Integer.MAX_VALUE) jObj.put("LteENBId", lteEnbId);
            if(nrEnbId != Integer.MAX_VALUE) jObj.put("NrENBId", nrEnbId);
            if(nrCellId != Integer.MAX_VALUE) jObj.put("NrCellId", nrCellId);
            if(connectedCount != 0) jObj.put("connected", connectedCount);
            if(gsmBsic != Integer.MAX_VALUE) jObj.put("GsmBsic", gsmBsic);
            if(ltePci != Integer.MAX_VALUE) jObj.put("LtePci", ltePci);
            if(cdmaNetworkId != Integer.MAX_VALUE) jObj.put("CdmaNetworkId", cdmaNetworkId);
            if(cdmaSystemId != Integer.MAX_VALUE) jObj.put("CdmaSystemId", cdmaSystemId);
            if(wcdmaPsc != Integer.MAX_VALUE) jObj.put("WcdmaPsc", wcdmaPsc);
            if(tdscdmaCpid != Integer.MAX_VALUE) jObj.put("TdscdmaCpid", tdscdmaCpid);
            if(channelNumber != Integer.MAX_VALUE) jObj.put("chNum", channelNumber);
            if(mcc != Integer.MAX_VALUE) jObj.put("MCC", mcc);
            if(mnc != Integer.MAX_VALUE) jObj.put("MNC", mnc);
            if(lac != Integer.MAX_VALUE) jObj.put("LAC", lac);
            if(tac != Integer.MAX_VALUE) jObj.put("TAC", tac);
            if(mccStr != null) jObj.put("MCCStr", mccStr);
            if(mncStr != null) jObj.put("MNCStr", mncStr);
            if(nrPci != Integer.MAX_VALUE) jObj.put("NrPci", nrPci);
            if(primaryServingCount != 0) jObj.put("primaryServingConn", primaryServingCount);
            if(secondaryServingCount != 0) jObj.put("secondaryServingConn", secondaryServingCount);
            // For example, gsmRssi [-80, -75, -80] is written as a histogram in the full form, or
            // as -80, the last sample, for a save point.
            if(gsmRssiJson.length() > 0) jObj.put("GsmRssi", savePoint ? gsmRssi.get(gsmRssi.size()-1) : gsmRssiJson);
            if(tdscdmaRsrpJson.length() > 0) jObj.put("TdscdmaRsrp", savePoint ? tdscdmaRsrp.get(tdscdmaRsrp.size()-1) : tdscdmaRsrpJson);
            if(tdscdmaLevelJson.length() > 0) jObj.put("TdscdmaLevel", savePoint ? tdscdmaLevel.get(tdscdmaLevel.size()-1) : tdscdmaLevelJson);
            if(gsmBerJson.length() > 0) jObj.put("GsmBer", savePoint ? gsmBer.get(gsmBer.size()-1) : gsmBerJson);
            if(gsmLevelJson.length() > 0) jObj.put("GsmLevel", savePoint ? gsmLevel.get(gsmLevel.size()-1) : gsmLevelJson);
            if(gsmTimingAdvanceJson.length() > 0) jObj.put("GsmTimingAdvance", savePoint ? gsmTimingAdvance.get(gsmTimingAdvance.size()-1) : gsmTimingAdvanceJson);
            if(cdmaDbmJson.length() > 0) jObj.put("CdmaDbm", savePoint ? cdmaDbm.get(cdmaDbm.size()-1) : cdmaDbmJson);
            if(cdmaEcioJson.length() > 0) jObj.put("CdmaEcio", savePoint ? cdmaEcio.get(cdmaEcio.size()-1) : cdmaEcioJson);
            if(evdoSnrJson.length() > 0) jObj.put("EvdoSnr", savePoint ? evdoSnr.get(evdoSnr.size()-1) : evdoSnrJson);
            if(cdmaLevelJson.length() > 0) jObj.put("CdmaLevel", savePoint ? cdmaLevel.get(cdmaLevel.size()-1) : cdmaLevelJson);
            if(lteRsrpJson.length() > 0) jObj.put("LteRsrp", savePoint ? lteRsrp.get(lteRsrp.size()-1) : lteRsrpJson);
            if(lteRsrqJson.length() > 0) jObj.put("LteRsrq", savePoint ? lteRsrq.get(lteRsrq.size()-1) : lteRsrqJson);
            if(lteRssnrJson.length() > 0) jObj.put("LteRssnr", savePoint ? lteRssnr.get(lteRssnr.size()-1) : lteRssnrJson);
            if(lteCqiJson.length() > 0) jObj.put("LteCqi", savePoint ? lteCqi.get(lteCqi.size()-1) : lteCqiJson);
            if(lteRssiJson.length() > 0) jObj.put("LteRssi", savePoint ? lteRssi.get(lteRssi.size()-1) : lteRssiJson);
            if(lteLevelJson.length() > 0) jObj.put("LteLevel", savePoint ? lteLevel.get(lteLevel.size()-1) : lteLevelJson);
            if(lteTimingAdvanceJson.length() > 0) jObj.put("LteTimingAdvance", savePoint ? lteTimingAdvance.get(lteTimingAdvance.size()-1) : lteTimingAdvanceJson);
            if(wcdmaRscpJson.length() > 0) jObj.put("WcdmaRscp", savePoint ? wcdmaRscp.get(wcdmaRscp.size()-1) : wcdmaRscpJson);
            if(nrSsSinrJson.length() > 0) jObj.put("NrSsSinr", savePoint ? nrSsSinr.get(nrSsSinr.size()-1) : nrSsSinrJson);
            if(nrSsRsrqJson.length() > 0) jObj.put("NrSsRsrq", savePoint ? nrSsRsrq.get(nrSsRsrq.size()-1) : nrSsRsrqJson);
            if(nrCsiSinrJson.length() > 0) jObj.put("NrCsiSinr", savePoint ? nrCsiSinr.get(nrCsiSinr.size()-1) : nrCsiSinrJson);
            if(nrCsiRsrqJson.length() > 0) jObj.put("NrCsiRsrq", savePoint ? nrCsiRsrq.get(nrCsiRsrq.size()-1) : nrCsiRsrqJson);
            if(nrLevelJson.length() > 0) jObj.put("NrLevel", savePoint ? nrLevel.get(nrLevel.size()-1) : nrLevelJson);
            if(nrCsiRsrpJson.length() > 0) jObj.put("NrCsiRsrp", savePoint ? nrCsiRsrp.get(nrCsiRsrp.size()-1) : nrCsiRsrpJson);
            if(nrSsRsrpJson.length() > 0) jObj.put("NrSsRsrp", savePoint ? nrSsRsrp.get(nrSsRsrp.size()-1) : nrSsRsrpJson);
        } catch (Exception ex) {
            // A JSON failure part way through is logged, and the partly filled object is returned.
            EDebug.l(ex);
        }


        return jObj;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // Lists only some of the fields; signal lists other than GsmRssi are left out.
        return "PCellInfo{" +
                "vis=" + visCount +
                ", cellId=" + cellId +
                ", channelNumber=" + channelNumber +
                ", type='" + type + '\'' +
                ", GsmRssi=" + gsmRssi +
                ", MCC=" + mcc +
                ", MNC=" + mnc +
                ", LAC=" + lac +
                ", TAC=" + tac +
                '}';
    }

    /**
     * Joins cellId, channel number, type, TD-SCDMA CPID, NR PCI, BSIC, LTE PCI and PSC with '-'
     * and hands the string to NetworkUtils.digest. For cellId 111, channel 222, type Lte,
     * LTE PCI 12 and everything else unknown, the string is
     * 111-222-Lte-2147483647-2147483647-2147483647-12-2147483647. MCC, MNC, LAC and TAC are not
     * part of it.
     */
    public String getIdentityKey() {

        StringBuilder sb = new StringBuilder();
        sb.append(cellId).append('-')
                .append(channelNumber).append('-')
                .append(type).append('-')
                .append(tdscdmaCpid).append('-')
                .append(nrPci).append('-')
                .append(gsmBsic).append('-')
                .append(ltePci).append('-')
                .append(wcdmaPsc);

        return NetworkUtils.digest(sb.toString());
    }

    /**
     * Two records match when the digests of their identity keys are equal, so records that differ
     * only in counters, samples or location codes count as the same cell. pCell must not be null.
     */
    public boolean isSameCell(CellRecord pCell) {
        return getIdentityKey().contentEquals(pCell.getIdentityKey());
    }

    /**
     * These getters return the raw stored value, which is Integer.MAX_VALUE when unknown.
     */
    public int getMcc() {
        return mcc;
    }

    public int getMnc() {
        return mnc;
    }

    public int getLac() {
        return lac;
    }

    public int getTac() {
        return tac;
    }

    /**
     * These return null unless the code came through the NR or TD-SCDMA branch or a setter.
     */
    public String getMccStr() {
        return mccStr;
    }

    public String getMncStr() {
        return mncStr;
    }

    public String getType() {
        return type;
    }
 
}
