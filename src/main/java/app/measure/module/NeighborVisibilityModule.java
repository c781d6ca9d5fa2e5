/*
 * Collects serving and neighbour cell sightings for each subscription from PhoneState snapshots
 * and exposes the totals as JSON strings, maps or entries merged into a caller's JSONObject.
 * updateLocation copies the location and posts work to a background HandlerThread. There,
 * fillCellList turns each CellInfo into a CellData holder, and applyCellFields merges it into a
 * matching or new CellRecord in that subscription's list. The output paths split each
 * subscription's records into Servers (registered at least once) and Neighbours under a
 * "subId_<id>" key. isEnabled gates appendData, appendData resets the timestamps, finish empties
 * the subscription map, and clear stops the background thread.
 */
package app.measure.module;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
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

import com.bradania.android.sdk.Public.EDebug;

import app.cell.model.CellRecord;
import app.cell.model.PhoneState;
import app.prefs.CellSignalMapper;
import app.prefs.CellSignalValidator;
import app.prefs.GsmSignalMapper;
import app.prefs.LocationUtils;
import app.prefs.LteRangeValidator;
import app.prefs.NetworkUtils;
import app.prefs.RsrpValidator;
import app.prefs.SignalIndexMapper;

import com.google.gson.Gson;

import passive.measure.PassiveModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class NeighborVisibilityModule implements PassiveModule {

    /**
     * Holds the application context from the constructor; used to read the recording flag and to
     * send broadcasts.
     */
    private Context context;
    private Gson scratch;
    /**
     * Copy of the last non-null location passed to updateLocation. It stays null until then, which
     * keeps isEnabled false, and finish does not clear it.
     */
    private Location location = null;
    /**
     * Runs every posted fillCellList task in arrival order. updateLocation creates it when it is
     * absent or terminated, and clear quits it.
     */
    private HandlerThread handlerThread;
    /**
     * -1 means no collection window is open. The first posted task after a reset sets it, and
     * appendData and finish set it back to -1.
     */
    private volatile long startTimestamp = -1;
    /**
     * Set only by appendData just before it writes output, then reset to -1 along with
     * startTimestamp.
     */
    private volatile long finishTimestamp = -1;
    /**
     * Keyed by subscription id. Entries are created and filled on the handler thread in updateLocation,
     * and only finish() removes them.
     */
    private HashMap<Integer, SubscriptionState> subscriptions =  new HashMap<>();

    /**
     * Accumulator for one subscription. json is rebuilt on every fillCellList call and only feeds
     * the broadcast, while cells keeps growing across calls until finish drops the whole entry.
     */
    private static class SubscriptionState implements Countable{
        JSONObject json = new JSONObject();
        /**
         * volatile covers only the list reference. Records are added on the handler thread, and
         * every output method iterates a copy made with new ArrayList.
         */
        volatile List<CellRecord> cells = new ArrayList();
        @Override
        public boolean hasData(){
            return cells != null && !cells.isEmpty();
        }
    }

    /**
     * Calls finish so a new module starts with both timestamps at -1 and no subscriptions.
     */
    public NeighborVisibilityModule(Context context) {
        this.context = context.getApplicationContext();
        scratch = new Gson();
        finish();
    }

    /**
     * Runs on the handler thread for one PhoneState. Each CellInfo becomes a CellData filled by
     * radio type. Cells that are not unknown are merged into state.cells, and when recording is
     * enabled every CellInfo is also written to state.json and broadcast. A Throwable ends
     * processing of the rest of this snapshot, but records already merged stay.
     */
    private void fillCellList(SubscriptionState state, PhoneState pState){
        try {
            // A fresh object per call, so the broadcast shows only this snapshot. state.cells is
            // not reset here.
            state.json = new JSONObject();
            // Keys in state.json run 0, 1, 2 in list order. The counter advances only when
            // recording is enabled.
            int position = 0;
            if(Build.VERSION.SDK_INT < 17) {
                EDebug.l("@ NeighborVisibilityModule:: Build.VERSION.SDK_INT < 17 API");
                return;
            }
            List<CellInfo> cellInfoList = pState.cellInfoList;
            if (cellInfoList == null || cellInfoList.isEmpty()) {
                EDebug.l("@ NeighborVisibilityModule:: cellInfoList.isEmpty()");
                return;
            }
            Iterator<CellInfo> iterator = cellInfoList.iterator();
            while (iterator.hasNext()) {
                CellInfo info = iterator.next();

                // New holder per CellInfo. Its defaults (Integer.MAX_VALUE, null, -1, "") mean the
                // value was not reported, and applyCellFields skips them.
                CellData cellData = new CellData();
                // Connection status needs API 28. On older devices both flags stay false, so the
                // primary and secondary counters never move.
                if (Build.VERSION.SDK_INT >= 28) {
                    cellData.connectedPrimary = (info.getCellConnectionStatus() == CellInfo.CONNECTION_PRIMARY_SERVING);
                    cellData.connectedSecondary = (info.getCellConnectionStatus() == CellInfo.CONNECTION_SECONDARY_SERVING);
                }
                // isRegistered feeds incrementConnectedCount, which is what the output methods use
                // to put a record in Servers.
                cellData.registered = info.isRegistered();
                if (info instanceof CellInfoGsm) {
                    CellIdentityGsm currentCellIdentityGsm = ((CellInfoGsm) info).getCellIdentity();
                    if(Build.VERSION.SDK_INT >= 24) {
                        cellData.arfcn = currentCellIdentityGsm.getArfcn();
                        cellData.bsic = currentCellIdentityGsm.getBsic();
                    }

                    CellSignalStrengthGsm rssiObtained = ((CellInfoGsm) info).getCellSignalStrength();

                    cellData.lac = currentCellIdentityGsm.getLac();
                    cellData.mcc = currentCellIdentityGsm.getMcc();
                    cellData.mnc = currentCellIdentityGsm.getMnc();

                    cellData.radioType = "Gsm";
                    cellData.cellId = currentCellIdentityGsm.getCid();

                    // The direct dBm is used when the validator returns non-null. Otherwise the
                    // ASU level is converted. If neither passes, dbm stays Integer.MAX_VALUE and
                    // no GSM RSSI is added.
                    if (SignalIndexMapper.validateDbm( rssiObtained.getDbm()) != null) {
                        cellData.dbm = rssiObtained.getDbm();
                    } else if (SignalIndexMapper.toDbmFromIndex( rssiObtained.getAsuLevel()) != null) {
                        cellData.dbm = SignalIndexMapper.toDbmFromIndex(rssiObtained.getAsuLevel());
                    }

                    // Bit error rate is read only on API 29 or later, and only if the validator
                    // accepts it.
                    if (Build.VERSION.SDK_INT >= 29 && SignalIndexMapper.validateIndex7( rssiObtained.getBitErrorRate()) != null) {
                        cellData.bitErrorRate =  rssiObtained.getBitErrorRate();
                    }

                    if (SignalIndexMapper.validateLevel4( rssiObtained.getLevel()) != null) {
                        cellData.gsmLevel =  rssiObtained.getLevel();
                    }

                    if (Build.VERSION.SDK_INT >= 26) {
                        if (SignalIndexMapper.validateIndex219( rssiObtained.getTimingAdvance()) != null) {
                            cellData.gsmTimingAdvance =  rssiObtained.getTimingAdvance();
                        }
                    }

                } else if (info instanceof CellInfoLte) {
                    CellIdentityLte currentCellIdentityLte = ((CellInfoLte) info).getCellIdentity();
                    if (Build.VERSION.SDK_INT >= 24) {
                        cellData.arfcn = currentCellIdentityLte.getEarfcn();
                    }
                    CellSignalStrengthLte rssiObtained = ((CellInfoLte) info).getCellSignalStrength();

                    cellData.tac = currentCellIdentityLte.getTac();
                    cellData.mcc = currentCellIdentityLte.getMcc();
                    cellData.mnc = currentCellIdentityLte.getMnc();

                    cellData.radioType = "Lte";
                    cellData.cellId = currentCellIdentityLte.getCi();
                    cellData.ltePci = currentCellIdentityLte.getPci();

                    // On API 26 or later, direct RSRP is used when the validator accepts it. Below
                    // 26, or when it is rejected, the ASU level is converted instead, and lteRsrp
                    // stays null if that also fails.
                    if (Build.VERSION.SDK_INT >= 26 && CellSignalMapper.validateDbm140( rssiObtained.getRsrp()) != null) {
                        cellData.lteRsrp =  rssiObtained.getRsrp();
                    } else if (CellSignalMapper.toDbmFromRange( rssiObtained.getAsuLevel()) != null) {
                        cellData.lteRsrp = CellSignalMapper.toDbmFromRange(rssiObtained.getAsuLevel());
                    }


                    if (Build.VERSION.SDK_INT >= 26 && CellSignalMapper.validateRsrq( rssiObtained.getRsrq()) != null) {
                        cellData.lteRsrq =  rssiObtained.getRsrq();
                    }
                    // RSSNR is divided by 10 with integer division for both the check and the
                    // stored value, so a reading of 125 is validated and stored as 12.
                    if (Build.VERSION.SDK_INT >= 26 && CellSignalMapper.validateRange40( rssiObtained.getRssnr() / 10) != null) {
                        cellData.rssnr =  rssiObtained.getRssnr() / 10;
                    }
                    if (Build.VERSION.SDK_INT >= 26 && CellSignalMapper.validateIndex15( rssiObtained.getCqi()) != null) {
                        cellData.cqi =  rssiObtained.getCqi();
                    }
                    if (Build.VERSION.SDK_INT >= 29 && CellSignalMapper.validateDbm113( rssiObtained.getRssi()) != null) {
                        cellData.lteRssi =  rssiObtained.getRssi();
                    }

                    if (CellSignalMapper.validateLevel4( rssiObtained.getLevel()) != null) {
                        cellData.lteLevel =  rssiObtained.getLevel();
                    }

                    if (CellSignalMapper.validateIndex1282( rssiObtained.getTimingAdvance()) != null) {
                        cellData.lteTimingAdvance =  rssiObtained.getTimingAdvance();
                    }

                } else if (Build.VERSION.SDK_INT >= 18 && info instanceof CellInfoWcdma) {

                    CellIdentityWcdma currentCellIdentityWcdma = ((CellInfoWcdma) info).getCellIdentity();
                    if (Build.VERSION.SDK_INT >= 24) {
                        cellData.arfcn = currentCellIdentityWcdma.getUarfcn();
                    }
                    CellSignalStrengthWcdma rssiObtained = ((CellInfoWcdma) info).getCellSignalStrength();

                    cellData.lac = currentCellIdentityWcdma.getLac();
                    cellData.mcc = currentCellIdentityWcdma.getMcc();
                    cellData.mnc = currentCellIdentityWcdma.getMnc();

                    cellData.radioType = "Wcdma";
                    cellData.cellId = currentCellIdentityWcdma.getCid();
                    cellData.psc = currentCellIdentityWcdma.getPsc();

                    // Same order as GSM: direct dBm first, then the ASU conversion. The result is
                    // stored as WCDMA RSCP.
                    if (GsmSignalMapper.validateRsrp( rssiObtained.getDbm()) != null) {
                        cellData.wcdmaDbm =  rssiObtained.getDbm();
                    } else if (GsmSignalMapper.toDbmFromIndex96( rssiObtained.getAsuLevel()) != null) {
                        cellData.wcdmaDbm = GsmSignalMapper.toDbmFromIndex96(rssiObtained.getAsuLevel());
                    }
                } else if (info instanceof CellInfoCdma) {
                    CellIdentityCdma currentCellIdentityCdma = ((CellInfoCdma) info).getCellIdentity();
                    cellData.radioType = "Cdma";
                    CellSignalStrengthCdma rssiObtained = ((CellInfoCdma) info).getCellSignalStrength();

                    cellData.cellId = currentCellIdentityCdma.getBasestationId();
                    cellData.networkId = currentCellIdentityCdma.getNetworkId();
                    cellData.systemId = currentCellIdentityCdma.getSystemId();

                    // Fallback order is CDMA dBm, then EVDO dBm, then generic dBm. The first value
                    // the validator accepts wins.
                    if (LteRangeValidator.toRsrpValue( rssiObtained.getCdmaDbm()) != null) {
                        cellData.cdmaDbm =  rssiObtained.getCdmaDbm();
                    } else if (LteRangeValidator.toRsrpValue( rssiObtained.getEvdoDbm()) != null) {
                        cellData.cdmaDbm =  rssiObtained.getEvdoDbm();
                    } else if (LteRangeValidator.toRsrpValue( rssiObtained.getDbm()) != null) {
                        cellData.cdmaDbm =  rssiObtained.getDbm();
                    }


                    // EC/IO likewise prefers the CDMA value over the EVDO one.
                    if (LteRangeValidator.toRsrqValue( rssiObtained.getCdmaEcio()) != null) {
                        cellData.cdmaEcio =  rssiObtained.getCdmaEcio();
                    } else if (LteRangeValidator.toRsrqValue( rssiObtained.getEvdoEcio()) != null) {
                        cellData.cdmaEcio =  rssiObtained.getEvdoEcio();
                    }

                    if (LteRangeValidator.toLevel8( rssiObtained.getEvdoSnr()) != null) {
                        cellData.evdoSnr =  rssiObtained.getEvdoSnr();
                    }

                    if (LteRangeValidator.toLevel4( rssiObtained.getLevel()) != null) {
                        cellData.cdmaLevel = rssiObtained.getLevel();
                    }



                } else if (Build.VERSION.SDK_INT >= 29 && info instanceof CellInfoNr) {
                    // getCellIdentity returns the base CellIdentity, hence the instanceof guard.
                    // If the guard fails, radioType stays empty and cellId stays -1, so the cell
                    // is skipped by the merge below.
                    CellIdentity cellIdentity = ((CellInfoNr) info).getCellIdentity();

                    if(cellIdentity instanceof CellIdentityNr) {
                        cellData.arfcn = ((CellIdentityNr) cellIdentity).getNrarfcn();
                        cellData.tac = ((CellIdentityNr) cellIdentity).getTac();

                        // NR and TD-SCDMA report MCC and MNC as strings. The int mcc and mnc stay
                        // Integer.MAX_VALUE, so applyCellFields sets only the string forms.
                        cellData.mccString = ((CellIdentityNr) cellIdentity).getMccString();
                        cellData.mncString = ((CellIdentityNr) cellIdentity).getMncString();

                        cellData.radioType = "Nr";

                        CellSignalStrengthNr rssiObtained = (CellSignalStrengthNr) ((CellInfoNr) info).getCellSignalStrength();
                        // The NCI is a long, which is why CellData.cellId is a long.
                        cellData.cellId = ((CellIdentityNr) cellIdentity).getNci();
                        cellData.nrPci = ((CellIdentityNr) cellIdentity).getPci();


                        if (CellSignalValidator.validateRange23To40( rssiObtained.getSsSinr()) != null) {
                            cellData.ssSinr = rssiObtained.getSsSinr();
                        }
                        if (CellSignalValidator.validateRsrqNeg20( rssiObtained.getSsRsrq()) != null) {
                            cellData.ssRsrq = rssiObtained.getSsRsrq();
                        }

                        // SS-RSRP falls back to the generic dBm when the dedicated reading fails
                        // validation.
                        if (CellSignalValidator.validateRangeNeg140( rssiObtained.getSsRsrp()) != null) {
                            cellData.ssRsrp = rssiObtained.getSsRsrp();
                        } else if (CellSignalValidator.validateRangeNeg140( rssiObtained.getDbm()) != null) {
                            cellData.ssRsrp = rssiObtained.getDbm();
                        }

                        if (CellSignalValidator.validateRange23( rssiObtained.getCsiSinr()) != null) {
                            cellData.csiSinr = rssiObtained.getCsiSinr();
                        }

                        if (CellSignalValidator.validateRsrq( rssiObtained.getCsiRsrq()) != null) {
                            cellData.csiRsrq = rssiObtained.getCsiRsrq();
                        }

                        if (CellSignalValidator.validateRangeNeg140( rssiObtained.getCsiRsrp()) != null) {
                            cellData.csiRsrp = rssiObtained.getCsiRsrp();
                        }

                        if (CellSignalValidator.validateLevel4( rssiObtained.getLevel()) != null) {
                            cellData.nrLevel = rssiObtained.getLevel();
                        }
                    }


                } else if (Build.VERSION.SDK_INT >= 29 && info instanceof CellInfoTdscdma) {
                    // Read without an API 24 guard, since this branch already requires API 29.
                    CellIdentityTdscdma cellIdentity = ((CellInfoTdscdma) info).getCellIdentity();
                    cellData.arfcn = cellIdentity.getUarfcn();
                    cellData.lac = cellIdentity.getLac();
                    cellData.mccString = cellIdentity.getMccString();
                    cellData.mncString = cellIdentity.getMncString();
                    cellData.radioType = "Tdscdma";
                    CellSignalStrengthTdscdma rssiObtained = ((CellInfoTdscdma) info).getCellSignalStrength();
                    cellData.cellId = cellIdentity.getCid();
                    cellData.cpid = cellIdentity.getCpid();
                    // RSCP is preferred, with generic dBm as the fallback, both checked by the
                    // same validator.
                    if (RsrpValidator.validateRsrp( rssiObtained.getRscp()) != null) {
                        cellData.rscp =  rssiObtained.getRscp();
                    } else if (RsrpValidator.validateRsrp( rssiObtained.getDbm()) != null) {
                        cellData.rscp =  rssiObtained.getDbm();
                    }
                    if (RsrpValidator.validateLevel4( rssiObtained.getLevel()) != null) {
                        cellData.tdscdmaLevel =  rssiObtained.getLevel();
                    }
                }
                // A cell counts as unknown only when its cell id is Integer.MAX_VALUE (Long.MAX_VALUE
                // for NR) and every secondary identifier is either absent (null) or also
                // Integer.MAX_VALUE.
                // Integer.MAX_VALUE is Android's value for an unavailable field. One real PCI,
                // PSC, BSIC or similar is enough to keep the cell.
                boolean isUnknown = (cellData.cellId == Integer.MAX_VALUE || cellData.cellId == Long.MAX_VALUE) &&
                        (cellData.cpid == null || cellData.cpid == Integer.MAX_VALUE) &&
                        (cellData.nrPci == null || cellData.nrPci == Integer.MAX_VALUE) &&
                        (cellData.bsic == null || cellData.bsic == Integer.MAX_VALUE) &&
                        (cellData.networkId == null || cellData.networkId == Integer.MAX_VALUE) &&
                        (cellData.systemId == null || cellData.systemId == Integer.MAX_VALUE) &&
                        (cellData.ltePci == null || cellData.ltePci == Integer.MAX_VALUE) &&
                        (cellData.psc == null || cellData.psc == Integer.MAX_VALUE);

                // Also filters infos that matched no branch, since cellId is still -1 and
                // radioType empty; an NR info without a CellIdentityNr is one case.
                if (!isUnknown && cellData.cellId != -1  && !cellData.radioType.isEmpty()) {
                    // Candidate record built from id, radio type and ARFCN and filled with this
                    // sighting. If a stored record matches, the candidate is discarded and the
                    // same fields go to the stored one instead, so each sighting counts once.
                    CellRecord existingRecord = new CellRecord(cellData.cellId, cellData.radioType, cellData.arfcn);
                    applyCellFields(cellData, existingRecord);

                    boolean contains = false;

                    // Linear scan. The first record for which isSameCell is true is updated and
                    // the scan stops, so at most one stored record changes per CellInfo.
                    for(CellRecord r: state.cells){
                        if (r.isSameCell(existingRecord)) {
                            contains = true;
                            applyCellFields(cellData, r);
                            break;
                        }
                    }

                    if (!contains) {
                        state.cells.add(existingRecord);
                    }
                }
                // Runs even for unknown or unmatched cells. Each info gets its own fresh record
                // here, so the broadcast shows single sightings and never the accumulated counts.
                if (NetworkUtils.isRecordingEnabled(context)) {
                    CellRecord cellRecord = new CellRecord(cellData.cellId, cellData.radioType, cellData.arfcn);
                    applyCellFields(cellData, cellRecord);
                    state.json.put(String.valueOf(position++), cellRecord.toJson());
                }
            }
            // One broadcast per snapshot after the loop, carrying the JSON text and the
            // subscription id. It is not sent on the early returns above.
            if(NetworkUtils.isRecordingEnabled(context)) {
                Bundle params = new Bundle();
                params.putString("state", "NVM");
                params.putString("data", state.json.toString());
                params.putInt("subId", pState.subscriptionId);
                NetworkUtils.broadcastState(context.getApplicationContext(), params);
            }

        } catch (Throwable t){
            EDebug.l(t);
        }

    }

    /**
     * Folds one CellData into a record. It bumps the visit count, overwrites identity fields that
     * are present, increments the serving and registered counters, and appends every present
     * measurement. Absent values (Integer.MAX_VALUE or null) are skipped, so a later sighting
     * without a field never overwrites an earlier one.
     */
    private void applyCellFields(CellData c, CellRecord cellRecord) {
        if (cellRecord == null) {
            return;
        }

        // Counted on every call, even when no other field is present.
        cellRecord.incrementVisCount();
        // lac is filled only by GSM, WCDMA and TD-SCDMA, and tac only by LTE and NR; for other
        // types the Integer.MAX_VALUE default skips them.
        if (c.lac != Integer.MAX_VALUE) cellRecord.setLac(c.lac);
        if (c.mcc != Integer.MAX_VALUE) cellRecord.setMcc(c.mcc);
        if (c.mnc != Integer.MAX_VALUE) cellRecord.setMnc(c.mnc);
        if (c.tac != Integer.MAX_VALUE) cellRecord.setTac(c.tac);
        if (c.nrPci != null) cellRecord.setNrPci(c.nrPci);

        if (c.mccString != null) cellRecord.setMccStr(c.mccString);
        if (c.mncString != null) cellRecord.setMncStr(c.mncString);

        if (c.connectedPrimary) cellRecord.incrementPrimaryServing();
        if (c.connectedSecondary) cellRecord.incrementSecondaryServing();
        if (c.registered) cellRecord.incrementConnectedCount();

        // Only the GSM branch ever sets dbm, so this adds to the GSM RSSI series alone.
        if (c.dbm != Integer.MAX_VALUE) cellRecord.addGsmRssi(c.dbm);
        if (c.ssRsrp != null) cellRecord.addNrSsRsrp(c.ssRsrp);
        if (c.csiRsrp != null) cellRecord.addNrCsiRsrp(c.csiRsrp);
        if (c.rscp != null) cellRecord.addTdscdmaRsrp(c.rscp);
        if (c.tdscdmaLevel != null) cellRecord.addTdscdmaLevel(c.tdscdmaLevel);
        if (c.bitErrorRate != null) cellRecord.addGsmBer(c.bitErrorRate);
        if (c.gsmLevel != null) cellRecord.addGsmLevel(c.gsmLevel);
        if (c.gsmTimingAdvance != null) cellRecord.addGsmTimingAdvance(c.gsmTimingAdvance);
        if (c.cdmaDbm != null) cellRecord.addCdmaDbm(c.cdmaDbm);
        if (c.cdmaEcio != null) cellRecord.addCdmaEcio(c.cdmaEcio);
        if (c.evdoSnr != null) cellRecord.addEvdoSnr(c.evdoSnr);
        if (c.cdmaLevel != null) cellRecord.addCdmaLevel(c.cdmaLevel);
        if (c.lteRsrp != null) cellRecord.addLteRsrp(c.lteRsrp);
        if (c.lteRsrq != null) cellRecord.addLteRsrq(c.lteRsrq);
        if (c.rssnr != null) cellRecord.addLteRssnr(c.rssnr);
        if (c.cqi != null) cellRecord.addLteCqi(c.cqi);
        if (c.lteRssi != null) cellRecord.addLteRssi(c.lteRssi);
        if (c.lteLevel != null) cellRecord.addLteLevel(c.lteLevel);
        if (c.lteTimingAdvance != null) cellRecord.addLteTimingAdvance(c.lteTimingAdvance);
        if (c.wcdmaDbm != null) cellRecord.addWcdmaRscp(c.wcdmaDbm);
        if (c.ssSinr != null) cellRecord.addNrSsSinr(c.ssSinr);
        if (c.ssRsrq != null) cellRecord.addNrSsRsrq(c.ssRsrq);
        if (c.csiSinr != null) cellRecord.addNrCsiSinr(c.csiSinr);
        if (c.csiRsrq != null) cellRecord.addNrCsiRsrq(c.csiRsrq);
        if (c.nrLevel != null) cellRecord.addNrLevel(c.nrLevel);

        // Identity extras are overwritten with the latest reported value rather than appended like
        // the measurements above.
        if (c.bsic != null) cellRecord.setGsmBsic(c.bsic);
        if (c.ltePci != null) cellRecord.setLtePci(c.ltePci);
        if (c.networkId != null) cellRecord.setCdmaNetworkId(c.networkId);
        if (c.systemId != null) cellRecord.setCdmaSystemId(c.systemId);
        if (c.psc != null) cellRecord.setWcdmaPsc(c.psc);
        if (c.cpid != null) cellRecord.setTdscdmaCpid(c.cpid);
    }

    /**
     * Returned for dataType 2. It ignores collected state and always puts one sample record under
     * Servers key "0" and one under Neighbours key "1".
     */
    private String buildSampleJson() {
        JSONObject result = new JSONObject();
        JSONObject cells = new JSONObject();
        JSONObject servers = new JSONObject();
        JSONObject neighbours = new JSONObject();
        try {
            servers.put("0", app.cell.model.CellRecord.createSample().toJson());
            neighbours.put("1", app.cell.model.CellRecord.createSample().toJson());
            cells.put("Servers", servers);
            cells.put("Neighbours", neighbours);
            result.put("CellList", cells);
        } catch (Exception e) {
            EDebug.l(e);
        }
        return result.toString();
    }

    /**
     * Returned for dataType 1. Maps "subId_<id>" to a HashMap whose only key is "CellList",
     * holding JSONObjects. An exception stops the loop, leaving the subscriptions handled so far.
     */
    private HashMap<String, Object> getMapResult(){
        HashMap<String, Object> result = new HashMap<>();
        try {
            for(Integer subId: subscriptions.keySet()){
                SubscriptionState state = subscriptions.get(subId);
                if(state == null)
                    continue;
                HashMap<String, Object> map = new HashMap<>();
                JSONObject cells = new JSONObject();
                JSONObject servers = new JSONObject();
                JSONObject neighbours = new JSONObject();
                // Iterates a copy so appends from the handler thread do not change the list during
                // the loop.
                List<app.cell.model.CellRecord> cellList = new ArrayList<>(state.cells);
                // one index shared by servers and neighbours
                int index = 0;
                // With records A (registered), B and C (never registered) in that order, Servers
                // becomes {0:A} and Neighbours {1:B, 2:C}.
                for (app.cell.model.CellRecord record : cellList) {
                    // A single registered sighting is enough to move a record to Servers for good,
                    // because the count never decreases.
                    if (record.getConnectedCount() > 0) {
                        servers.put(String.valueOf(index++), record.toJson());
                    } else {
                        neighbours.put(String.valueOf(index++), record.toJson());
                    }
                }
                // Empty groups are left out. A subscription with no records still gets an empty
                // CellList.
                if (servers.length() > 0) {
                    cells.put("Servers", servers);
                }
                if (neighbours.length() > 0) {
                    cells.put("Neighbours", neighbours);
                }
                map.put("CellList", cells);
                result.put("subId_" + subId.toString(), map);
            }

        } catch (Exception e) {
            EDebug.l(e);
        }
        return result;
    }

    /**
     * Returned for dataType 0. Same grouping as getMapResult, but built as one JSONObject and
     * returned as a string.
     */
    private String getJsonString(){
        JSONObject result = new JSONObject();
        try {
            for(Integer subId: subscriptions.keySet()){
                SubscriptionState state = subscriptions.get(subId);
                if(state == null)
                    continue;
                List<app.cell.model.CellRecord> cellList = new ArrayList<>(state.cells);
                JSONObject obj = new JSONObject();
                JSONObject cells = new JSONObject();
                JSONObject servers = new JSONObject();
                JSONObject neighbours = new JSONObject();
                int index = 0;
                for (app.cell.model.CellRecord record : cellList) {
                    if (record.getConnectedCount() > 0) {
                        servers.put(String.valueOf(index++), record.toJson());
                    } else {
                        neighbours.put(String.valueOf(index++), record.toJson());
                    }
                }
                if (servers.length() > 0) {
                    cells.put("Servers", servers);
                }
                if (neighbours.length() > 0) {
                    cells.put("Neighbours", neighbours);
                }
                obj.put("CellList", cells);
                result.put("subId_" + subId.toString(), obj);
            }
        }catch (Exception e){
            EDebug.l(e);
        }
        return result.toString();
    }

    /**
     * True only if at least one subscription has a record and a location has arrived. Because
     * finish keeps the location, only new cells are needed to become enabled again afterwards.
     */
    @Override
    public boolean isEnabled() {
        boolean hasCells = false;
        for(Integer subId: subscriptions.keySet()){
            Countable c = subscriptions.get(subId);
            if(c != null && c.hasData()){
                hasCells = true;
                break;
            }
        }
        return hasCells && location != null;
    }

    /**
     * 0 gives the JSON string, 1 the map, 2 the fixed sample; any other value gives null.
     */
    @Override
    public Object getData(int dataType) {
        if(dataType == 0)
            return getJsonString();
        if(dataType == 1)
            return getMapResult();
        if(dataType == 2)
            return buildSampleJson();
        return null;
    }

    @Override
    public void appendData(JSONObject result, boolean includeLocation, boolean includeTimestamps) {
        EDebug.l("NeighborVisibilityModule::getJsonResult()");
        if(!isEnabled()){
            EDebug.l("NeighborVisibilityModule::getJsonResult: INVALID result");
            return;
        }
        finishTimestamp = System.currentTimeMillis();
        try {
            for(Integer subId: subscriptions.keySet()){

                SubscriptionState state = subscriptions.get(subId);
                if(state == null)
                    continue;

                // Reuses an existing entry for this subscription, so keys already present under it
                // are kept and only the ones below are overwritten.
                if (!result.has("subId_" + subId)) {
                    result.put("subId_" + subId, new JSONObject());
                }

                // The cast assumes any existing value under this key is a JSONObject. If it is
                // not, the resulting exception ends the loop.
                JSONObject sub = (JSONObject) result.get("subId_" + subId);
                JSONObject cells = new JSONObject();
                JSONObject servers = new JSONObject();
                JSONObject neighbours = new JSONObject();
                int index = 0;
                // Iterates a snapshot copy of state.cells, like the other output methods.
                for (app.cell.model.CellRecord record : new ArrayList<>(state.cells)) {
                    if (record.getConnectedCount() > 0) {
                        servers.put(String.valueOf(index++), record.toJson());
                    } else {
                        neighbours.put(String.valueOf(index++), record.toJson());
                    }
                }
                if (servers.length() > 0) {
                    cells.put("Servers", servers);
                }
                if (neighbours.length() > 0) {
                    cells.put("Neighbours", neighbours);
                }
                // Unlike getJsonString and getMapResult, CellList is left out entirely when both
                // groups are empty.
                if (cells.length() > 0) {
                    sub.put("CellList", cells);
                }
                // If appendData runs twice with no posted task in between, StartTimestamp is -1,
                // because the first call reset it.
                if (includeTimestamps) {
                    sub.put("StartTimestamp", startTimestamp);
                    sub.put("FinishTimestamp", finishTimestamp);
                }
                if (includeLocation) {
                    sub.put("Location", LocationUtils.toJson(location));
                }
            }
        }catch (Exception e){
            EDebug.l(e);
        }
        startTimestamp = -1;
        finishTimestamp = -1;

    }

    @Override
    public void finish() {
        startTimestamp = -1;
        finishTimestamp = -1;
        subscriptions.clear();
    }

    @Override
    public void updateLocation(Location location, final PhoneState... pStates) {
        if(pStates == null){
            EDebug.l("@ NeighborVisibilityModule::start(): pState == null");
            return;
        }
        // Recreates the thread after clear has quit it, so collection can resume with the data
        // already gathered.
        if(handlerThread == null || handlerThread.getState() == Thread.State.TERMINATED){
            handlerThread = new HandlerThread("NeighborVisibility");
            handlerThread.start();
        }
        if(location != null)
            this.location = new Location(location);
        Handler handler = new Handler(handlerThread.getLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The first task after a reset stamps the window start. Later tasks leave it
                    // unchanged until appendData or finish resets it.
                    if (startTimestamp == -1)
                        startTimestamp = System.currentTimeMillis();

                    for(PhoneState pState: pStates) {
                        // Creates the subscription entry on first sight, or when the key maps to
                        // null, before filling it.
                        if (!subscriptions.containsKey(pState.subscriptionId) || subscriptions.get(pState.subscriptionId) == null) {
                            subscriptions.put(pState.subscriptionId, new SubscriptionState());
                        }
                        fillCellList(subscriptions.get(pState.subscriptionId), pState);
                    }
                } catch (Exception e) {
                    EDebug.l(e);
                }
            }
        });

    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public void clear() {
        if(handlerThread != null)
            handlerThread.quit();
    }

    @Override
    public String getName() {
        return "NeighborVisibility";
    }

    /**
     * Scratch holder for one CellInfo. The int fields default to Integer.MAX_VALUE, which
     * applyCellFields treats as absent. cellId defaults to -1 and radioType to "", so an info no
     * branch handled is filtered out. Boxed fields stay null unless a reading passed its check.
     */
    private class CellData {
        int dbm = Integer.MAX_VALUE;
        int arfcn = Integer.MAX_VALUE;
        /**
         * A long so it can carry the NR NCI. Other types store their int id, and Integer.MAX_VALUE
         * there is the unavailable marker.
         */
        long cellId = -1;
        int mcc = Integer.MAX_VALUE;
        int mnc = Integer.MAX_VALUE;
        int lac = Integer.MAX_VALUE;
        int tac = Integer.MAX_VALUE;

        Integer ssRsrp = null; // NR
        Integer csiRsrp = null; // NR
        String mccString = null; // NR, TDSCDMA
        String mncString = null; // NR, TDSCDMA
        String radioType = "";

        Integer rscp = null; // TDSCDMA only
        Integer tdscdmaLevel = null; // TDSCDMA only
        Integer bitErrorRate = null; // GSM
        Integer gsmLevel = null; // GSM
        Integer gsmTimingAdvance = null; // GSM
        Integer cdmaDbm = null; // CDMA
        Integer cdmaEcio = null; // CDMA
        Integer evdoSnr = null; // CDMA
        Integer cdmaLevel = null; // CDMA
        Integer lteRsrp = null; // LTE
        Integer lteRsrq = null; // LTE
        Integer rssnr = null; // LTE
        Integer cqi = null; // LTE
        Integer lteRssi = null; // LTE
        Integer lteLevel = null; // LTE
        Integer lteTimingAdvance = null; // LTE
        Integer wcdmaDbm = null; // WCDMA
        Integer ssSinr = null; // NR
        Integer ssRsrq = null; // NR
        Integer csiSinr = null; // NR
        Integer csiRsrq = null; // NR
        Integer nrLevel = null; // NR
        Integer nrPci = null; // NR

        boolean connectedPrimary = false;
        boolean connectedSecondary = false;
        boolean registered = false;
        Integer bsic = null; // GSM
        Integer ltePci = null; // LTE
        Integer networkId = null; // CDMA
        Integer systemId = null; // CDMA
        Integer psc = null; // WCDMA
        Integer cpid = null; // TDSCDMA
    }
}
