/*
 * Builds a snapshot of one subscription's cellular state from two sources: synchronous
 * TelephonyManager queries made in refresh, and PhoneStateListener callbacks that run on a
 * dedicated looper thread. refresh clears the query fields, starts the listener thread if none is
 * running, then reads operator, SIM, phone type and cell info, and derives the network type,
 * preferring the serving CellRecord. The callbacks overwrite service-state and per-technology
 * signal fields, keeping each value only when a validator accepts it and using Integer.MAX_VALUE
 * as "no value". A timeout thread clears signal fields when callbacks go stale for 30 s and
 * unregisters the listener 30 s after the last refresh, so refresh must be called repeatedly to
 * keep listening. getPhoneStates creates one instance per subscription, notifyIfChanged compares
 * two snapshots and broadcasts which attribute changed, and appendJson serializes a snapshot under
 * a per-subscription key.
 */
package app.cell.model;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.bradania.android.sdk.Public.EDebug;

import app.location.NetworkType;
import passive.measure.TelephonyProvider;
import app.prefs.CellSignalMapper;
import app.prefs.CellSignalValidator;
import app.prefs.GsmSignalMapper;
import app.prefs.LteRangeValidator;
import app.prefs.NetworkUtils;
import app.prefs.RsrpValidator;
import app.prefs.SignalIndexMapper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.json.JSONObject;

/**
 * Holds cell information (from {@link TelephonyManager} and {@link PhoneStateListener}).
 */
public class PhoneState {
    /**
     * Arrival times in epoch milliseconds, written by the listener callbacks and by refresh on
     * their own threads and read by the timeout thread, which is why they are volatile.
     */
    private volatile long lastCallStateTime;
    private volatile long lastDataConnectionTime;
    private volatile long lastServiceStateTime;
    private volatile long lastSignalStrengthTime;
    /**
     * Set at the start of every refresh. The timeout thread unregisters the listener once 30000 ms
     * pass without another refresh, so callers must keep refreshing to keep signal callbacks
     * flowing.
     */
    private volatile long lastRefreshTime;

    /* from PhoneStateListener */
    public int callState = Integer.MAX_VALUE;
    /**
     * Integer.MAX_VALUE is the class-wide marker for "no value": appendJson leaves out fields
     * holding it, and resetSignalValues restores it. These three fields are filled by the listener
     * callbacks.
     */
    public int dataConnectionState = Integer.MAX_VALUE;
    public int serviceState = Integer.MAX_VALUE;
    /**
     * Text forms of the last ServiceState and SignalStrength callbacks. They are volatile because
     * the listener thread writes them while other threads read them.
     */
    public volatile String serviceStateStr = null;
    public volatile String signalStrengthStr = null;
    /**
     * Last SignalStrength object received. copyFrom shares this reference rather than copying it.
     */
    public SignalStrength signalStrength = null;

    /**
     * The per-technology signal fields below are filled from onSignalStrengthsChanged, each only
     * when its validator returns non-null. Otherwise a field keeps the Integer.MAX_VALUE that
     * resetSignalValues set at the top of that callback.
     */
    public int tdscdmaRsrp = Integer.MAX_VALUE;
    public int tdscdmaLevel = Integer.MAX_VALUE;

    public int gsmRssi = Integer.MAX_VALUE;
    public int gsmBer = Integer.MAX_VALUE;
    public int gsmLevel = Integer.MAX_VALUE;
    public int gsmTimingAdvance = Integer.MAX_VALUE;

    public int cdmaDbm = Integer.MAX_VALUE;
    public int cdmaEcio = Integer.MAX_VALUE;
    public int evdoSnr = Integer.MAX_VALUE;
    public int cdmaLevel = Integer.MAX_VALUE;

    public int lteRsrp = Integer.MAX_VALUE;
    public int lteRsrq = Integer.MAX_VALUE;
    /**
     * Stored after dividing the reported RSSNR by ten with integer division, so a report of 125 is
     * kept as 12.
     */
    public int lteRssnr = Integer.MAX_VALUE;
    public int lteCqi = Integer.MAX_VALUE;
    public int lteRssi = Integer.MAX_VALUE;
    public int lteLevel = Integer.MAX_VALUE;
    public int lteTimingAdvance = Integer.MAX_VALUE;
    public int wcdmaRscp = Integer.MAX_VALUE;

    public int nrSsSinr = Integer.MAX_VALUE;
    public int nrSsRsrq = Integer.MAX_VALUE;
    public int nrSsRsrp = Integer.MAX_VALUE;
    public int nrCsiSinr = Integer.MAX_VALUE;
    public int nrCsiRsrq = Integer.MAX_VALUE;
    public int nrCsiRsrp = Integer.MAX_VALUE;
    public int nrLevel = Integer.MAX_VALUE;

    /**
     * Raw fields keep the reading before validation, so an out-of-range value rejected for lteRsrp
     * still appears in lteRsrpRaw. On the pre-Q path, gsmRssiRaw and wcdmaRscpRaw hold the signal
     * index already converted to dBm, or Integer.MAX_VALUE when that conversion failed.
     */
    public int lteRsrpRaw = Integer.MAX_VALUE;
    public int lteRsrqRaw = Integer.MAX_VALUE;
    public int gsmBerRaw = Integer.MAX_VALUE;
    public int gsmRssiRaw = Integer.MAX_VALUE;
    public int wcdmaRscpRaw = Integer.MAX_VALUE;

    /**
     * Snapshot strings filled by refresh. refresh nulls them first, so a value missing from the
     * current query does not survive from the previous one.
     */
    public String fiveGMode = null;
    public String activeConnType = null;
    public String phoneTypeStr = null;
    public String networkOperator = null;
    public String networkOperatorName = null;
    public String simOperator = null;
    public String networkCountryIso = null;
    public String simCountryIso = null;

    /* from TelephonyManager */
    public boolean isDataEnabled = false;
    public int dataState = Integer.MAX_VALUE;
    /**
     * Derived by refresh, preferring the serving cell's type string and falling back to
     * TelephonyManager. The pre-Q signal path also reads it to decide which technology the legacy
     * SignalStrength getters are assigned to.
     */
    public int networkType = Integer.MAX_VALUE;
    public int telephonyCallState = Integer.MAX_VALUE;
    /**
     * Both come from the serving CellRecord, and both are among the four values notifyIfChanged
     * compares.
     */
    public int cellId = Integer.MAX_VALUE;
    public int chNumber = Integer.MAX_VALUE;

    /**
     * Filled by onServiceStateChanged on API 28 and later. This is separate from chNumber, which
     * refresh takes from the serving cell.
     */
    public String duplexMode = null;
    public int channelNumber = Integer.MAX_VALUE;
    public int[] cellBandwidths = null;

    /** Serving cell information, determined from cell info list. */
    public CellRecord servingCell = null;

    public String simOperatorName = null;

    /**
     * Non-null while a listener is registered. startListenerThread uses it as its once-only guard,
     * and the timeout thread sets it back to null after unregistering so a later refresh can
     * register again.
     */
    private PhoneStateListener phoneStateListener = null;
    /**
     * Each registration starts a new timeout thread and interrupts the previous one.
     */
    private Thread timeoutThread = null;
    /**
     * A one-element array lets the listener thread's runnable publish the Looper it prepared. The
     * timeout thread quits that Looper so the listener thread can finish.
     */
    final Looper[] listenerLoopers = new Looper[1];
    /**
     * Used as the suffix of the JSON key in appendJson. getPhoneStates passes 0 for its fallback
     * state.
     */
    public int subscriptionId = Integer.MAX_VALUE;
    private TelephonyManager telephonyManager;
    /**
     * Re-fetched on every refresh. refresh picks the serving cell from it, and appendJson builds
     * both the server and the neighbour records from it.
     */
    public List<CellInfo> cellInfoList;
    private long spareTimestamp;
    /**
     * Taken from TelephonyProvider at construction, or Integer.MAX_VALUE when the provider returns
     * null.
     */
    public int defaultSubscriptionId = Integer.MAX_VALUE;
    public boolean isRoaming = false;

    /**
     * The copy gets the snapshot fields but no listener or timeout thread. Calling refresh on it
     * starts its own listener on the shared TelephonyManager.
     */
    public PhoneState(PhoneState source) {
        copyFrom(source);
    }

    /**
     * Returns early in two cases: when a listener already exists, so repeated refresh calls reuse
     * it, and when there is no TelephonyManager. acquirePermission is only passed through to
     * registerListener.
     */
    private void startListenerThread(final boolean acquirePermission) {
        if (phoneStateListener != null) {
            return;
        }

        if (telephonyManager == null) {
            EDebug.l("PState::registerListenersForPState: telephonyManager == null");
            return;
        }

        // The thread prepares a Looper and creates the listener on it inside registerListener. A
        // PhoneStateListener built without an explicit looper delivers its callbacks on the looper
        // of the thread that created it. Looper.loop then blocks until the timeout thread quits
        // that looper.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                listenerLoopers[0] = Looper.myLooper();
                registerListener(acquirePermission);
                Looper.loop();
            }
        });
        // The random suffix from 0 to 99 only labels the thread and is not guaranteed to be
        // unique.
        t.setName("PState_Listener_" + new Random().nextInt(100));
        t.start();
    }

    /**
     * Returns false when cell ID, network type (compared with NetworkType.matches), channel number
     * and active connection type all agree; a null connection type on either side counts as
     * agreement. Otherwise it broadcasts one "state" tag through NetworkUtils.broadcastState and
     * returns true. The tag names the first difference in the order cell ID, network type,
     * channel, connection type. For example, with the same cell ID but a different network type
     * and channel, only MHT_NT_CHANGED is sent.
     */
    public static boolean notifyIfChanged(Context context, PhoneState motherState, PhoneState newState) {
        NetworkType nwtOld = new NetworkType(motherState.networkType);
        NetworkType nwtNew = new NetworkType(newState.networkType);

        // Compares cell ID, network type, channel number and active connection type.
        if (newState.cellId == motherState.cellId
                && nwtNew.matches(nwtOld)
                && newState.chNumber == motherState.chNumber
                && (newState.activeConnType == null
                || motherState.activeConnType == null
                || newState.activeConnType.contentEquals(motherState.activeConnType))
        ) {
            return false;
        }
        // Reaching this point means one of the four checks above failed, so exactly one branch
        // below sets the tag.
        Bundle msgData = new Bundle();
        if (newState.cellId != motherState.cellId) {
            msgData.putString("state", "MHT_CID_CHANGED");
        } else if (!nwtNew.matches(nwtOld)) {
            msgData.putString("state", "MHT_NT_CHANGED");
        } else if (newState.chNumber != motherState.chNumber) {
            msgData.putString("state", "MHT_CH_NUM_CHANGED");
        } else if (newState.activeConnType != null
                && motherState.activeConnType != null
                && !newState.activeConnType.contentEquals(motherState.activeConnType)) {
            msgData.putString("state", "MHT_AC_CHANGED");
        }
        NetworkUtils.broadcastState(context, msgData);
        return true;
    }
    /**
     * Builds one unrefreshed PhoneState per valid subscription, each over a TelephonyManager bound
     * to that subscription; callers must call refresh before reading values. An exception, logged
     * as a missing READ_PHONE_STATE permission, ends the loop but keeps the states already added.
     * When none were added, one state over the default manager with subscription ID 0 is added, so
     * the returned list is never empty.
     */
    public static List<PhoneState> getPhoneStates(Context context) {
        List<PhoneState> states = new ArrayList<>();
        TelephonyManager telephonyManager = TelephonyProvider.getInstance().getTelephonyManager(context);
        try {
            Set<Integer> subscriptionIds = TelephonyProvider.getInstance().getValidSubscriptionIdList();
            if (subscriptionIds != null && !subscriptionIds.isEmpty()) {
                for (int subscriptionId : subscriptionIds) {
                    TelephonyManager subTM = telephonyManager.createForSubscriptionId(subscriptionId);
                    states.add(new PhoneState(subTM, subscriptionId));
                }
            }
        } catch (Exception e) {
            EDebug.l("No READ_PHONE_STATE permission");
        }

        if (states.isEmpty()) {
            states.add(new PhoneState(telephonyManager, 0));
        }

        return states;
    }

    /**
     * Only stores the manager and the IDs; nothing is read or registered until refresh.
     */
    public PhoneState(TelephonyManager telephonyManager, int subscriptionId) {
        this.telephonyManager = telephonyManager;
        this.subscriptionId = subscriptionId;
        Integer id = TelephonyProvider.getInstance().getDefaultSubscriptionId();
        this.defaultSubscriptionId = id == null ? Integer.MAX_VALUE : id;
    }

    /**
     * Builds the listener and registers it for data connection, service state and signal strength
     * events. Call state is added only when refresh found READ_PHONE_STATE granted. This method
     * runs on the listener thread, so every callback below runs there too.
     */
    private void registerListener(boolean acquirePermission) {
        int events = PhoneStateListener.LISTEN_DATA_CONNECTION_STATE
                | PhoneStateListener.LISTEN_SERVICE_STATE
                | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS;

        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                super.onCallStateChanged(state, incomingNumber);
                lastCallStateTime = System.currentTimeMillis();
                try {
                    callState = state;
                } catch (Exception e) {
                    EDebug.l(e);
                }
            }

            @Override
            public void onDataConnectionStateChanged(int state) {
                super.onDataConnectionStateChanged(state);
                lastDataConnectionTime = System.currentTimeMillis();
                try {
                    dataConnectionState = state;
                } catch (Exception e) {
                    EDebug.l(e);
                }
            }

            @Override
            public void onServiceStateChanged(ServiceState serviceState) {
                super.onServiceStateChanged(serviceState);
                lastServiceStateTime = System.currentTimeMillis();

                try {
                    PhoneState.this.serviceStateStr = serviceState.toString();
                    PhoneState.this.serviceState = serviceState.getState();

                    // Duplex mode, channel and bandwidths are read from ServiceState only on API
                    // 28 (P) and later; on older versions these fields keep their previous values.
                    // A duplex mode other than FDD or TDD sets duplexMode to null.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        if (serviceState.getDuplexMode() == ServiceState.DUPLEX_MODE_FDD) {
                            duplexMode = "FDD";
                        } else if (serviceState.getDuplexMode() == ServiceState.DUPLEX_MODE_TDD) {
                            duplexMode = "TDD";
                        } else {
                            duplexMode = null;
                        }
                        // A -1 from getChannelNumber is mapped to Integer.MAX_VALUE, the class's
                        // no-value marker.
                        channelNumber = serviceState.getChannelNumber() == -1
                                ? Integer.MAX_VALUE : serviceState.getChannelNumber();
                        cellBandwidths = serviceState.getCellBandwidths();
                    }

                } catch (Exception e) {
                    EDebug.l(e);
                }
            }

            @Override
            public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                super.onSignalStrengthsChanged(signalStrength);
                lastSignalStrengthTime = System.currentTimeMillis();

                // Clearing all signal fields first means a technology absent from this callback
                // reads Integer.MAX_VALUE instead of a value left from an earlier callback.
                resetSignalValues();

                try {
                    PhoneState.this.signalStrengthStr = signalStrength.toString();
                    PhoneState.this.signalStrength = signalStrength;
                    // From API 29 (Q) the per-technology CellSignalStrength list is used. Each
                    // boolean flag lets only the first entry of a type write fields, so a second
                    // NR or LTE entry in the same list is ignored.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                        List<CellSignalStrength> signalStrength2 = signalStrength.getCellSignalStrengths();
                        boolean lte = false;
                        boolean wcdma = false;
                        boolean tdscdma = false;
                        boolean gsm = false;
                        boolean cdma = false;
                        boolean nr = false;
                        for (CellSignalStrength item : signalStrength2) {
                            if (item instanceof CellSignalStrengthNr && !nr) {
                                CellSignalStrengthNr temp = (CellSignalStrengthNr) item;

                                // Each NR value is stored only when its validator accepts it.
                                // SS-RSRP falls back to getDbm when getSsRsrp is rejected.
                                if (CellSignalValidator.validateRange23To40(temp.getSsSinr()) != null) {
                                    nrSsSinr = temp.getSsSinr();
                                }
                                if (CellSignalValidator.validateRsrqNeg20(temp.getSsRsrq()) != null) {
                                    nrSsRsrq = temp.getSsRsrq();
                                }
                                if (CellSignalValidator.validateRangeNeg140(temp.getSsRsrp()) != null) {
                                    nrSsRsrp = temp.getSsRsrp();
                                } else if (CellSignalValidator.validateRangeNeg140(temp.getDbm()) != null) {
                                    nrSsRsrp = temp.getDbm();
                                }

                                if (CellSignalValidator.validateRange23(temp.getCsiSinr()) != null) {
                                    nrCsiSinr = temp.getCsiSinr();
                                }
                                if (CellSignalValidator.validateRsrq(temp.getCsiRsrq()) != null) {
                                    nrCsiRsrq = temp.getCsiRsrq();
                                }
                                if (CellSignalValidator.validateRangeNeg140(temp.getCsiRsrp()) != null) {
                                    nrCsiRsrp = temp.getCsiRsrp();
                                }

                                if (CellSignalValidator.validateLevel4(temp.getLevel()) != null) {
                                    nrLevel = temp.getLevel();
                                }
                                nr = true;
                            } else if (item instanceof CellSignalStrengthLte && !lte) {
                                CellSignalStrengthLte temp = (CellSignalStrengthLte) item;
                                // Raw RSRP and RSRQ are recorded before any validation.
                                lteRsrpRaw = temp.getRsrp();
                                lteRsrqRaw = temp.getRsrq();
                                // When RSRP is rejected, the ASU level is converted to dBm and
                                // validated again. If either step yields null, lteRsrp stays
                                // Integer.MAX_VALUE.
                                if (CellSignalMapper.validateDbm140(temp.getRsrp()) != null) {
                                    lteRsrp = temp.getRsrp();
                                } else if (CellSignalMapper.toDbmFromRange(temp.getAsuLevel()) != null) {
                                    Integer rsrpFromAsu = CellSignalMapper.toDbmFromRange(temp.getAsuLevel());
                                    if (rsrpFromAsu != null) {
                                        rsrpFromAsu = CellSignalMapper.validateDbm140(rsrpFromAsu);
                                    }
                                    lteRsrp = rsrpFromAsu == null ? Integer.MAX_VALUE : rsrpFromAsu;
                                }

                                if (CellSignalMapper.validateRsrq(temp.getRsrq()) != null) {
                                    lteRsrq = temp.getRsrq();
                                }

                                // Integer division truncates toward zero before the range check,
                                // so 125 becomes 12 and -35 becomes -3.
                                if (CellSignalMapper.validateRange40(temp.getRssnr() / 10) != null) {
                                    lteRssnr = temp.getRssnr() / 10;
                                }

                                if (CellSignalMapper.validateIndex15(temp.getCqi()) != null) {
                                    lteCqi = temp.getCqi();
                                }

                                if (CellSignalMapper.validateDbm113(temp.getRssi()) != null) {
                                    lteRssi = temp.getRssi();
                                }

                                if (CellSignalMapper.validateLevel4(temp.getLevel()) != null) {
                                    lteLevel = temp.getLevel();
                                }

                                if (CellSignalMapper.validateIndex1282(temp.getTimingAdvance()) != null) {
                                    lteTimingAdvance = temp.getTimingAdvance();
                                }
                                lte = true;
                            } else if (item instanceof CellSignalStrengthWcdma && !wcdma) {
                                CellSignalStrengthWcdma temp = (CellSignalStrengthWcdma) item;
                                // The raw RSCP is taken from getDbm before any validation.
                                wcdmaRscpRaw = temp.getDbm();

                                // RSCP falls back to an ASU-derived value, which must also pass
                                // validateRsrp or becomes Integer.MAX_VALUE.
                                if (GsmSignalMapper.validateRsrp(temp.getDbm()) != null) {
                                    wcdmaRscp = temp.getDbm();
                                } else {
                                    Integer rscpFromAsu = GsmSignalMapper.toDbmFromIndex96(temp.getAsuLevel());
                                    if (rscpFromAsu != null) {
                                        rscpFromAsu = GsmSignalMapper.validateRsrp(rscpFromAsu);
                                    }
                                    wcdmaRscp = rscpFromAsu == null ? Integer.MAX_VALUE : rscpFromAsu;
                                }
                                wcdma = true;
                            } else if (item instanceof CellSignalStrengthCdma && !cdma) {
                                CellSignalStrengthCdma temp = (CellSignalStrengthCdma) item;

                                // The first of the CDMA, EVDO and generic dBm values that
                                // toRsrpValue accepts is kept. Ec/Io likewise prefers CDMA over
                                // EVDO. If none pass, the fields stay Integer.MAX_VALUE.
                                if (LteRangeValidator.toRsrpValue(temp.getCdmaDbm()) != null) {
                                    cdmaDbm = temp.getCdmaDbm();
                                } else if (LteRangeValidator.toRsrpValue(temp.getEvdoDbm()) != null) {
                                    cdmaDbm = temp.getEvdoDbm();
                                } else if (LteRangeValidator.toRsrpValue(temp.getDbm()) != null) {
                                    cdmaDbm = temp.getDbm();
                                }

                                if (LteRangeValidator.toRsrqValue(temp.getCdmaEcio()) != null) {
                                    cdmaEcio = temp.getCdmaEcio();
                                } else if (LteRangeValidator.toRsrqValue(temp.getEvdoEcio()) != null) {
                                    cdmaEcio = temp.getEvdoEcio();
                                }

                                if (LteRangeValidator.toLevel8(temp.getEvdoSnr()) != null) {
                                    evdoSnr = temp.getEvdoSnr();
                                }

                                if (LteRangeValidator.toLevel4(temp.getLevel()) != null) {
                                    cdmaLevel = temp.getLevel();
                                }
                                cdma = true;
                            } else if (item instanceof CellSignalStrengthTdscdma && !tdscdma) {
                                CellSignalStrengthTdscdma temp = (CellSignalStrengthTdscdma) item;

                                // RSCP is kept in tdscdmaRsrp, falling back to getDbm when getRscp
                                // is rejected.
                                if (RsrpValidator.validateRsrp(temp.getRscp()) != null) {
                                    tdscdmaRsrp = temp.getRscp();
                                } else if (RsrpValidator.validateRsrp(temp.getDbm()) != null) {
                                    tdscdmaRsrp = temp.getDbm();
                                }

                                if (RsrpValidator.validateLevel4(temp.getLevel()) != null) {
                                    tdscdmaLevel = temp.getLevel();
                                }
                                tdscdma = true;
                            } else if (item instanceof CellSignalStrengthGsm && !gsm) {
                                CellSignalStrengthGsm temp = (CellSignalStrengthGsm) item;
                                // Raw RSSI and BER are recorded before validation.
                                gsmRssiRaw = temp.getDbm();
                                gsmBerRaw = temp.getBitErrorRate();


                                // RSSI falls back to an ASU-derived value, which must also pass
                                // validateDbm or becomes Integer.MAX_VALUE.
                                if (SignalIndexMapper.validateDbm(temp.getDbm()) != null) {
                                    gsmRssi = temp.getDbm();
                                } else {
                                    Integer gsmFromAsu = SignalIndexMapper.toDbmFromIndex(temp.getAsuLevel());
                                    if (gsmFromAsu != null) {
                                        gsmFromAsu = SignalIndexMapper.validateDbm(gsmFromAsu);
                                    }
                                    gsmRssi = gsmFromAsu == null ? Integer.MAX_VALUE : gsmFromAsu;
                                }

                                // BER, level and timing advance are each kept only when their
                                // SignalIndexMapper check accepts them.
                                if (SignalIndexMapper.validateIndex7(temp.getBitErrorRate()) != null) {
                                    gsmBer = temp.getBitErrorRate();
                                }

                                if (SignalIndexMapper.validateLevel4(temp.getLevel()) != null) {
                                    gsmLevel = temp.getLevel();
                                }

                                if (SignalIndexMapper.validateIndex219(temp.getTimingAdvance()) != null) {
                                    gsmTimingAdvance = temp.getTimingAdvance();
                                }

                                gsm = true;
                            }
                        }
                    } else {
                        // Before API 29 the legacy GSM signal index is converted to dBm and
                        // assigned to whichever technology networkType from the latest refresh
                        // indicates. Integer.MAX_VALUE is used when the conversion yields null.
                        Integer signal = SignalIndexMapper.toDbmFromIndex(signalStrength.getGsmSignalStrength());
                        if (signal == null) {
                            signal = Integer.MAX_VALUE;
                        }
                        // The GSM branch also fills the CDMA dBm and Ec/Io fields from the same
                        // SignalStrength, each after its own validation.
                        if (NetworkUtils.isGsmNetwork(networkType)) {
                            gsmRssiRaw = signal;
                            gsmBerRaw = signalStrength.getGsmBitErrorRate();

                            gsmRssi = SignalIndexMapper.validateDbm(signal) == null ? Integer.MAX_VALUE : signal;
                            gsmBer = SignalIndexMapper.validateIndex7(signalStrength.getGsmBitErrorRate()) == null ? Integer.MAX_VALUE : signalStrength.getGsmBitErrorRate();

                            cdmaDbm = LteRangeValidator.toRsrpValue(signalStrength.getCdmaDbm()) == null ? Integer.MAX_VALUE : signalStrength.getCdmaDbm();
                            cdmaEcio = LteRangeValidator.toRsrqValue(signalStrength.getCdmaEcio()) == null ? Integer.MAX_VALUE : signalStrength.getCdmaEcio();
                        } else if (NetworkUtils.is3gNetwork(networkType)) {
                            // For 3G the same converted index is used as RSCP, stored raw first
                            // and then only if validateRsrp accepts it.
                            wcdmaRscpRaw = signal;
                            if (GsmSignalMapper.validateRsrp(signal) != null) {
                                wcdmaRscp = signal;
                            }

                        } else if (NetworkUtils.isLteNetwork(networkType)) {
                            try {
                                // The LTE getters are looked up by name through reflection and
                                // invoked in the order RSRP, RSRQ, RSSNR, CQI. Any failure,
                                // including a null result being unboxed, is caught as Throwable
                                // and leaves the later LTE fields at their reset values.
                                Object signalStrengthObj = (Object) signalStrength;

                                Method method = signalStrengthObj.getClass().getMethod("getLteRsrp");
                                Integer rsrp = (Integer) method.invoke(signalStrengthObj);      //Invoking returns "Object", so we need to cast it to "Integer"
                                lteRsrpRaw = rsrp;
                                if (CellSignalMapper.validateDbm140(rsrp) != null ) {
                                    lteRsrp = rsrp;
                                }

                                method = signalStrengthObj.getClass().getMethod("getLteRsrq");
                                Integer rsrq = (Integer) method.invoke(signalStrengthObj);
                                lteRsrqRaw = rsrq;
                                if (CellSignalMapper.validateRsrq(rsrq) != null ) {
                                    lteRsrq = rsrq;
                                }

                                method = signalStrengthObj.getClass().getMethod("getLteRssnr");
                                // RSSNR is divided by ten here as well, as on the API 29 path.
                                Integer rssnr = (Integer) method.invoke(signalStrengthObj) / 10;
                                if (CellSignalMapper.validateRange40(rssnr) != null ) {
                                    lteRssnr = rssnr;
                                }

                                method = signalStrengthObj.getClass().getMethod("getLteCqi");
                                Integer cqi = (Integer) method.invoke(signalStrengthObj);
                                if (CellSignalMapper.validateIndex15(cqi) != null ) {
                                    lteCqi = cqi;
                                }

                            } catch (Throwable e) {
                                EDebug.l(e);
                            }
                        }
                    }
                } catch (Exception e) {
                    EDebug.l(e);
                }
            }
        };

        // Call state events are added only with READ_PHONE_STATE, because listening for them can
        // require that permission.
        if (acquirePermission) {
            events |= PhoneStateListener.LISTEN_CALL_STATE;
        }

        try {
            // The timeout thread starts only after listen returns without an exception.
            telephonyManager.listen(phoneStateListener, events);
            startTimeoutThread();
        } catch (Exception e) {
            EDebug.l(e);
        }

    }

    /**
     * Watches the listener from a separate thread. Once a second it clears the signal fields if no
     * signal callback arrived in the last 30000 ms, and it ends once 30000 ms pass since the last
     * refresh. For example, with one refresh at t=0 and none after, signals are cleared and the
     * thread ends around t=30 s. With refreshes every 20 s but signal callbacks stopping at t=50
     * s, the fields are cleared every second from about t=80 s while listening continues.
     */
    private void startTimeoutThread() {
        if (timeoutThread != null) {
            timeoutThread.interrupt();
        }

        timeoutThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while(true) {
                        if (Thread.interrupted()) {
                            break;
                        }

                        NetworkUtils.sleep(1000L);

                        // Both checks use wall-clock time. A signal timestamp still at its initial
                        // zero counts as timed out, so fields are cleared every second until the
                        // first signal callback arrives.
                        boolean timeoutCell = System.currentTimeMillis() - lastRefreshTime >= 30000;
                        if (timeoutCell || System.currentTimeMillis() - lastSignalStrengthTime >= 30000) {
                            resetSignalValues();
                        }
                        if (timeoutCell) {
                            break;
                        }
                    }

                } catch (Exception e) {
                    EDebug.l(e);
                } finally {
                    if (telephonyManager != null && phoneStateListener != null) {
                        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
                        phoneStateListener = null;

                        listenerLoopers[0].quit();
                    }
                }
            }
        });

        timeoutThread.setName("PStateListenerTimeoutThread");
        timeoutThread.start();
    }

    /**
     * Serializes the PhoneState data into {@link JSONObject} without cell records.
     * @param container JSON object into which the data is to be appended.
     * @return JSON object with PhoneState data appended.
     */
    public JSONObject toJson(JSONObject container) {
            return this.appendJson(container, false);
        }

    /**
     * Serializes the PhoneState data into {@link JSONObject}.
     * @param container JSON object into which the data is to be appended.
     * @param addCellList If true, adds the list of visible cells, along with the servers cell.
     * @return JSON object with PhoneState data appended.
     */
    public JSONObject appendJson(JSONObject container, boolean addCellList) {

        // Returns null for a null container. Otherwise it writes one nested object under "subId_"
        // plus the subscription ID, so states from several subscriptions can share a container.
        // Fields holding null, empty or Integer.MAX_VALUE are left out, while Roaming is always
        // written.
        if (container == null) {
            return null;
        }

        JSONObject phoneStateJson = new JSONObject();
        // An exception anywhere before the final put is swallowed, and the container comes back
        // without this subscription's entry.
        try {
            String nwt = NetworkUtils.getNetworkTypeName(networkType);

            if (servingCell != null) {
                phoneStateJson.put("Timestamp", servingCell.timestamp);
                if (servingCell.bands != null && servingCell.bands.length > 0) {
                    // Bands are joined with "|" and the trailing separator is trimmed; for example
                    // {3, 7} gives "3|7|" and then "3|7".
                    StringBuilder bands = new StringBuilder();
                    for (int band : servingCell.bands) {
                        bands.append(band + "|");
                    }

                    phoneStateJson.put("Bands", bands.toString().substring(0, bands.length() - 1));
                }
                // Numeric MCC and MNC are preferred; the string forms are used only when the
                // numbers are Integer.MAX_VALUE.
                if (servingCell.getMcc() != Integer.MAX_VALUE) {
                    phoneStateJson.put("MCC", servingCell.getMcc());
                } else if (servingCell.getMccStr() != null) {
                    phoneStateJson.put("MCC", servingCell.getMccStr());
                }
                if (servingCell.getMnc() != Integer.MAX_VALUE) {
                    phoneStateJson.put("MNC", servingCell.getMnc());
                } else if (servingCell.getMncStr() != null) {
                    phoneStateJson.put("MNC", servingCell.getMncStr());
                }
                if (servingCell.getLac() != Integer.MAX_VALUE) {
                    phoneStateJson.put("LAC", servingCell.getLac());
                }
                if (servingCell.getTac() != Integer.MAX_VALUE) {
                    phoneStateJson.put("TAC", servingCell.getTac());
                }
            }
            if (cellId != Integer.MAX_VALUE) {
                phoneStateJson.put("CellID", cellId);
            }
            if (!nwt.isEmpty()) {
                phoneStateJson.put("NetworkType", nwt);
            }
            if (fiveGMode != null && !fiveGMode.isEmpty()) {
                phoneStateJson.put("5GMode", fiveGMode);
            }
            if (activeConnType != null && !activeConnType.isEmpty()) {
                phoneStateJson.put("ActiveConnType", activeConnType);
            }
            if (chNumber != Integer.MAX_VALUE) {
                phoneStateJson.put("ChNumber", chNumber);
            }
            if (cellBandwidths != null && cellBandwidths.length > 0) {
                phoneStateJson.put("CellBandwidths", Arrays.toString(cellBandwidths));
            }
            if (networkOperator != null && !networkOperator.isEmpty()) {
                phoneStateJson.put("NetworkOperator", networkOperator);
            }
            if (networkOperatorName != null && !networkOperatorName.isEmpty()) {
                phoneStateJson.put("NetworkOperatorName", networkOperatorName);
            }
            if (simOperator != null && !simOperator.isEmpty()) {
                phoneStateJson.put("SimOperator", simOperator);
            }
            if (networkCountryIso != null && !networkCountryIso.isEmpty()) {
                phoneStateJson.put("NetworkCountryIso", networkCountryIso);
            }
            if (simCountryIso != null && !simCountryIso.isEmpty()) {
                phoneStateJson.put("SimCountryIso", simCountryIso);
            }
            if (phoneTypeStr != null && !phoneTypeStr.isEmpty()) {
                phoneStateJson.put("PhoneType", phoneTypeStr);
            }
            if (duplexMode != null && !duplexMode.isEmpty()) {
                phoneStateJson.put("DuplexMode", duplexMode);
            }
            phoneStateJson.put("Roaming", isRoaming);

            if (addCellList) {
                // Errors while building the cell list are swallowed separately, so the rest of the
                // state is still attached, only without CellList.
                try {
                    JSONObject cellList2json = new JSONObject();
                    CellRecord servers = CellRecord.fromRegisteredCell(cellInfoList);
                    List<CellRecord> neighbours = CellRecord.fromCellInfos(cellInfoList);

                    if (servers != null) {
                        JSONObject s = servers.buildJson(true);
                        // The server goes under key "0", and neighbours go under "0", "1" and so
                        // on in list order, each built with buildJson(true).
                        JSONObject sRoot = new JSONObject().put("0", s);
                        cellList2json.put("Servers", sRoot);
                    }
                    if (neighbours != null && !neighbours.isEmpty()) {
                        JSONObject nRoot = new JSONObject();
                        int i = 0;
                        for (CellRecord neigh : neighbours) {
                            JSONObject n = neigh.buildJson(true);
                            nRoot.put(Integer.valueOf(i++).toString(), n);
                        }
                        cellList2json.put("Neighbours", nRoot);
                    }

                    phoneStateJson.put("CellList", cellList2json);
                } catch (Exception e) {}
            }

            container.put("subId_" + subscriptionId, phoneStateJson);

        } catch (Exception e) {

        }

        return container;
    }

    /**
     * Clears every validated and raw signal field to Integer.MAX_VALUE. Service state, duplex
     * mode, channel, bandwidths and the SignalStrength object are left untouched. It runs at the
     * start of each signal callback and from the timeout thread.
     */
    public void resetSignalValues() {
        tdscdmaLevel = Integer.MAX_VALUE;

        gsmRssiRaw = Integer.MAX_VALUE;
        gsmBerRaw = Integer.MAX_VALUE;

        lteRsrqRaw = Integer.MAX_VALUE;
        lteRsrpRaw = Integer.MAX_VALUE;

        gsmTimingAdvance = Integer.MAX_VALUE;
        gsmLevel = Integer.MAX_VALUE;

        wcdmaRscpRaw = Integer.MAX_VALUE;
        wcdmaRscp = Integer.MAX_VALUE;

        nrCsiRsrp = Integer.MAX_VALUE;
        nrCsiRsrq = Integer.MAX_VALUE;
        nrCsiSinr = Integer.MAX_VALUE;

        nrSsRsrp = Integer.MAX_VALUE;
        nrSsRsrq = Integer.MAX_VALUE;
        nrSsSinr = Integer.MAX_VALUE;

        nrLevel = Integer.MAX_VALUE;

        lteTimingAdvance = Integer.MAX_VALUE;
        lteLevel = Integer.MAX_VALUE;
        lteRssi = Integer.MAX_VALUE;
        lteCqi = Integer.MAX_VALUE;
        lteRssnr = Integer.MAX_VALUE;
        lteRsrq = Integer.MAX_VALUE;
        lteRsrp = Integer.MAX_VALUE;

        cdmaLevel = Integer.MAX_VALUE;
        evdoSnr = Integer.MAX_VALUE;
        cdmaEcio = Integer.MAX_VALUE;
        cdmaDbm = Integer.MAX_VALUE;

        gsmRssi = Integer.MAX_VALUE;
        gsmBer = Integer.MAX_VALUE;
        gsmLevel = Integer.MAX_VALUE;

        tdscdmaRsrp = Integer.MAX_VALUE;
    }

    /**
     * Updates/refreshes data from {@link TelephonyManager} and {@link PhoneStateListener}.
     * @param context {@link Context}
     */
    public void refresh(Context context) {

        // Resetting values
        simOperatorName = null;
        networkOperatorName = null;
        simCountryIso = null;
        networkCountryIso = null;
        simOperator = null;
        networkOperator = null;
        phoneTypeStr = null;
        fiveGMode = null;
        activeConnType = null;

        // Numeric and list fields are reset too. Signal fields are not reset here; they are
        // managed by the listener and the timeout thread.
        dataState = Integer.MAX_VALUE;
        chNumber = Integer.MAX_VALUE;
        cellId = Integer.MAX_VALUE;
        telephonyCallState = Integer.MAX_VALUE;
        networkType = Integer.MAX_VALUE;
        cellInfoList = null;

        isRoaming = false;
        isDataEnabled = false;

        final TelephonyManager tManager = telephonyManager;
        // The permission result matters only when this refresh starts a new listener, since an
        // existing listener keeps its event mask.
        final boolean acquirePermission = NetworkUtils.hasPermission(context, Manifest.permission.READ_PHONE_STATE);

        // Stamped before starting the listener, so each refresh restarts the timeout thread's
        // 30000 ms window.
        lastRefreshTime = System.currentTimeMillis();

        startListenerThread(acquirePermission);

        dataState = tManager.getDataState();


        // Reading call state and isDataEnabled can throw without READ_PHONE_STATE, and the catch
        // lets the rest of refresh run. isDataEnabled is read only on API 26 (O) and later;
        // otherwise it stays false.
        try {
            telephonyCallState = tManager.getCallState();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.isDataEnabled = tManager.isDataEnabled();
            }
        } catch (Exception e) {
            EDebug.l("READ_PHONE_STATE permission required");
        }
        // Fetched here because the serving cell, cell ID and channel number are all derived from
        // this list further down.
        cellInfoList = CellRecord.fetchCellInfo(context, telephonyManager);


        // Each operator and country string is stored only when non-empty, so an empty result
        // leaves the field null.
        if (tManager.getNetworkOperator() != null && !tManager.getNetworkOperator().isEmpty()) {
            this.networkOperator = tManager.getNetworkOperator();
        }
        if (tManager.getNetworkOperatorName() != null && !tManager.getNetworkOperatorName().isEmpty()) {
            this.networkOperatorName = tManager.getNetworkOperatorName();
        }

        if (tManager.getSimOperator() != null && !tManager.getSimOperator().isEmpty()) {
            this.simOperator = tManager.getSimOperator();
        }
        if (tManager.getSimOperatorName() != null && !tManager.getSimOperatorName().isEmpty()) {
            this.simOperatorName = tManager.getSimOperatorName();
        }

        if (tManager.getNetworkCountryIso() != null && !tManager.getNetworkCountryIso().isEmpty()) {
            this.networkCountryIso = tManager.getNetworkCountryIso();
        }
        if (tManager.getSimCountryIso() != null && !tManager.getSimCountryIso().isEmpty()) {
            this.simCountryIso = tManager.getSimCountryIso();
        }

        this.isRoaming = NetworkUtils.isRoaming(context, tManager);

        // Phone types other than the four listed become "UNKNOWN_" followed by the number, for
        // example "UNKNOWN_7".
        if (tManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            phoneTypeStr = "NONE";
        } else if (tManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
            phoneTypeStr = "GSM";
        }else if (tManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
            phoneTypeStr = "CDMA";
        }else if (tManager.getPhoneType() == TelephonyManager.PHONE_TYPE_SIP) {
            phoneTypeStr = "SIP";
        } else {
            phoneTypeStr = "UNKNOWN_" + tManager.getPhoneType();
        }

        // The serving cell supplies cellId and chNumber. The long cell ID is narrowed by an int
        // cast, which keeps its low 32 bits. Without a serving cell, both stay Integer.MAX_VALUE.
        this.servingCell = CellRecord.fromRegisteredCell(this.cellInfoList);
        if (this.servingCell != null) {
            this.cellId = (int)this.servingCell.getCellId();
            this.chNumber = this.servingCell.getChannelNumber();
        }

        // With a serving cell, networkType follows the cell's type string, except that an IWLAN
        // display type takes precedence. A type string matching none of the branches leaves
        // networkType at Integer.MAX_VALUE.
        if (servingCell != null && servingCell.getType() != null) {
            String type = servingCell.getType();
            Integer _5gNwtRef = NetworkUtils.getDisplayNetworkType(context, telephonyManager);
            if (_5gNwtRef != null && _5gNwtRef == TelephonyManager.NETWORK_TYPE_IWLAN) {
                networkType = TelephonyManager.NETWORK_TYPE_IWLAN;
            } else if (type.contentEquals("Gsm")) {
                networkType = 1;
            }  else if (type.contentEquals("Cdma")) {
                networkType = 4;
            } else if (type.contentEquals("Tdscdma")) {
                networkType = 17;
            } else if (type.contentEquals("Wcdma")) {
                networkType = 3;
            } else if (type.contentEquals("Lte")) {
                // LTE becomes NETWORK_TYPE_NR, with a fiveGMode name, whenever getNrNetworkType
                // returns a value.
                this.networkType = 13;
                Integer nrType = NetworkUtils.getNrNetworkType(context, this.telephonyManager);
                if (nrType != null) {
                    this.fiveGMode = NetworkUtils.getFiveGModeName(nrType);
                    this.networkType = TelephonyManager.NETWORK_TYPE_NR;
                }
            } else if (type.contentEquals("Nr")) {
                this.networkType = 20;
            }

            // Wi-Fi takes precedence: activeConnType is "WIFI" whenever Wi-Fi is connected,
            // otherwise the name of networkType.
            if (NetworkUtils.isWifiConnected(context)) {
                this.activeConnType = "WIFI";
            } else {
                this.activeConnType = NetworkUtils.getNetworkTypeName(networkType);
            }

        } else {
            // Without a serving cell, TelephonyManager's own network type is used. For LTE it is
            // replaced by getNrNetworkType's result when that is non-null, and an exception makes
            // it Integer.MAX_VALUE.
            try {
                networkType = tManager.getNetworkType();
                if (NetworkUtils.isLteNetwork(networkType)) {
                    Integer nrNwtRef = NetworkUtils.getNrNetworkType(context, tManager);
                    if (nrNwtRef != null) {
                        networkType = nrNwtRef;
                    }
                }
            } catch (Exception e) {
                networkType = Integer.MAX_VALUE;
            }
            // An unknown type (Integer.MAX_VALUE or 0) falls back to the display network type.
            // Display types 100, 101 or NETWORK_TYPE_NR set fiveGMode and become NETWORK_TYPE_NR,
            // and a null display type gives 0. For example, if getNetworkType throws and the
            // display type is 101, fiveGMode is set to the name for 101 and networkType becomes
            // NETWORK_TYPE_NR.
            if (networkType == Integer.MAX_VALUE || networkType == 0) {
                Integer _5GNtwRef = NetworkUtils.getDisplayNetworkType(context, tManager);
                if (_5GNtwRef != null && (_5GNtwRef == 100 || _5GNtwRef == 101 || _5GNtwRef == TelephonyManager.NETWORK_TYPE_NR)) {
                    fiveGMode = NetworkUtils.getFiveGModeName(_5GNtwRef);
                    _5GNtwRef = TelephonyManager.NETWORK_TYPE_NR;
                }
                networkType = _5GNtwRef == null ? 0 : _5GNtwRef;
            }

            if (NetworkUtils.isWifiConnected(context)) {
                this.activeConnType = "WIFI";
            } else {
                this.activeConnType = NetworkUtils.getNetworkTypeName(networkType);
            }
        }
    }

    /**
     * Copies telephony data from specified {@link PhoneState} object into this object.
     * Note: references to primitive objects and {@link String} objects are copied.
     * @param source Source {@link PhoneState}
     */
    public void copyFrom(PhoneState source) {
        // Copies the snapshot fields and shares the signalStrength and telephonyManager
        // references. It does not copy the listener, threads, looper or arrival timestamps, so the
        // target holds a fixed snapshot until its own refresh.
        this.simOperatorName = source.simOperatorName;

        this.callState = source.callState;
        this.dataConnectionState = source.dataConnectionState;
        this.serviceState = source.serviceState;
        this.signalStrengthStr = source.signalStrengthStr;
        this.signalStrength = source.signalStrength;
        this.serviceStateStr = source.serviceStateStr;

        this.tdscdmaLevel = source.tdscdmaLevel;
        this.tdscdmaRsrp = source.tdscdmaRsrp;

        this.gsmLevel = source.gsmLevel;
        this.gsmTimingAdvance = source.gsmTimingAdvance;
        this.gsmRssi = source.gsmRssi;
        this.gsmBer = source.gsmBer;

        this.cdmaDbm = source.cdmaDbm;
        this.cdmaEcio = source.cdmaEcio;
        this.evdoSnr = source.evdoSnr;
        this.cdmaLevel = source.cdmaLevel;

        this.lteRsrp = source.lteRsrp;
        this.lteRsrq = source.lteRsrq;
        this.lteRssnr = source.lteRssnr;
        this.lteCqi = source.lteCqi;

        this.lteTimingAdvance = source.lteTimingAdvance;
        this.lteLevel = source.lteLevel;
        this.lteRssi = source.lteRssi;
        this.wcdmaRscp = source.wcdmaRscp;

        this.nrSsSinr = source.nrSsSinr;
        this.nrSsRsrq = source.nrSsRsrq;
        this.nrSsRsrp = source.nrSsRsrp;
        this.nrCsiSinr = source.nrCsiSinr;
        this.nrCsiRsrq = source.nrCsiRsrq;
        this.nrCsiRsrp = source.nrCsiRsrp;
        this.nrLevel = source.nrLevel;

        this.lteRsrpRaw = source.lteRsrpRaw;
        this.lteRsrqRaw = source.lteRsrqRaw;
        this.gsmBerRaw = source.gsmBerRaw;
        this.gsmRssiRaw = source.gsmRssiRaw;
        this.wcdmaRscpRaw = source.wcdmaRscpRaw;
        this.fiveGMode = source.fiveGMode;

        this.activeConnType = source.activeConnType;
        this.phoneTypeStr = source.phoneTypeStr;
        this.networkOperator = source.networkOperator;
        this.networkOperatorName = source.networkOperatorName;
        this.simOperator = source.simOperator;
        this.networkCountryIso = source.networkCountryIso;
        this.simCountryIso = source.simCountryIso;
        try {
            // A new list keeps later refreshes of the source from changing this copy's list. A
            // null source list makes the ArrayList constructor throw, and the catch turns that
            // into null.
            this.cellInfoList = new ArrayList<>(source.cellInfoList);
        } catch (Exception e) {
            this.cellInfoList = null;
        }
        this.isDataEnabled = source.isDataEnabled;
        this.dataState = source.dataState;
        this.networkType = source.networkType;
        this.telephonyCallState = source.telephonyCallState;
        this.cellId = source.cellId;
        this.chNumber = source.chNumber;

        this.duplexMode = source.duplexMode;
        this.channelNumber = source.channelNumber;

        // The bandwidth array is cloned only when the source has one; otherwise this object's
        // current array is left as it was.
        if (source.cellBandwidths != null) {
            this.cellBandwidths = Arrays.copyOf(source.cellBandwidths, source.cellBandwidths.length);
        }

        // servingCell is duplicated through CellRecord.copy instead of sharing the reference.
        this.servingCell = CellRecord.copy(source.servingCell);

        this.subscriptionId = source.subscriptionId;
        this.defaultSubscriptionId = source.defaultSubscriptionId;
        this.spareTimestamp = source.spareTimestamp;
        this.isRoaming = source.isRoaming;
        this.telephonyManager = source.telephonyManager;
    }

    @Override
    public String toString() {
        // cellInfoList and servingCell appear through their own toString, and the SignalStrength
        // object appears only through signalStrengthStr.
        return "PState{" +
                "lCallState=" + callState +
                ", lDataConnection=" + dataConnectionState +
                ", lServiceState=" + serviceState +
                ", lServiceStateStr='" + serviceStateStr + '\'' +
                ", lSignalStrengthStr='" + signalStrengthStr + '\'' +
                ", lTDSCDMA_RSRP=" + tdscdmaRsrp +
                ", lTDSCDMA_LEVEL=" + tdscdmaLevel +
                ", lGSM_RSSI=" + gsmRssi +
                ", lGSM_BER=" + gsmBer +
                ", lGSM_LEVEL=" + gsmLevel +
                ", lGSM_TIMING_ADVANCE=" + gsmTimingAdvance +
                ", lCDMA_dBm=" + cdmaDbm +
                ", lCDMA_ECIO=" + cdmaEcio +
                ", lEVDO_SNR=" + evdoSnr +
                ", lCDMA_LEVEL=" + cdmaLevel +
                ", lLTE_RSRP=" + lteRsrp +
                ", lLTE_RSRQ=" + lteRsrq +
                ", lLTE_RSSNR=" + lteRssnr +
                ", lLTE_CQI=" + lteCqi +
                ", lLTE_RSSI=" + lteRssi +
                ", lLTE_LEVEL=" + lteLevel +
                ", lLTE_TIMING_ADVANCE=" + lteTimingAdvance +
                ", lWCDMA_RSCP=" + wcdmaRscp +
                ", lNR_SS_SINR=" + nrSsSinr +
                ", lNR_SS_RSRQ=" + nrSsRsrq +
                ", lNR_SS_RSRP=" + nrSsRsrp +
                ", lNR_CSI_SINR=" + nrCsiSinr +
                ", lNR_CSI_RSRQ=" + nrCsiRsrq +
                ", lNR_CSI_RSRP=" + nrCsiRsrp +
                ", lNR_LEVEL=" + nrLevel +
                ", lLTE_RSRP_RAW=" + lteRsrpRaw +
                ", lLTE_RSRQ_RAW=" + lteRsrqRaw +
                ", lGSM_BER_RAW=" + gsmBerRaw +
                ", lGSM_RSSI_RAW=" + gsmRssiRaw +
                ", lWCDMA_RSCP_RAW=" + wcdmaRscpRaw +
                ", t5GMode='" + fiveGMode + '\'' +
                ", tActiveConnection='" + activeConnType + '\'' +
                ", tPhoneTypeStr='" + phoneTypeStr + '\'' +
                ", tNetworkOperator='" + networkOperator + '\'' +
                ", tNetworkOperatorName='" + networkOperatorName + '\'' +
                ", tSimOperator='" + simOperator + '\'' +
                ", tNetworkCountryIso='" + networkCountryIso + '\'' +
                ", tSimCountryIso='" + simCountryIso + '\'' +
                ", tCellInfoList=" + cellInfoList +
                ", tIsDataEnabled=" + isDataEnabled +
                ", tDataState=" + dataState +
                ", tNetworkType=" + networkType +
                ", tCallState=" + telephonyCallState +
                ", tCellID=" + cellId +
                ", tChNumber=" + chNumber +
                ", lDuplexMode='" + duplexMode + '\'' +
                ", lChNumber=" + channelNumber +
                ", lCellBandwidths=" + Arrays.toString(cellBandwidths) +
                ", tServingCellInfo=" + servingCell +
                ", subscriptionId=" + subscriptionId +
                ", defaultSubscriptionId=" + defaultSubscriptionId +
                ", tIsRoaming=" + isRoaming +
                '}';
    }
}
