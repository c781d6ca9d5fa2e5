/*
 * Derives per-subscription call counts, call durations, dropped-call counts and bad-quality counts
 * from periodic phone-state readings. updateLocation copies the location and posts a task to a
 * dedicated handler thread. That task holds the instance lock, as the reporting methods do, and
 * for each PhoneState it refreshes the reading's signal values and runs them through the timers
 * and counters in SubscriptionStats and the call history in CallState. isEnabled, getData and
 * appendData read those counters and emit them under "subId_<id>" keys. finish clears the
 * counters, but the CallState history lives in a static map and carries over across finish calls
 * and instances.
 */
package app.measure.module;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.bradania.android.sdk.Public.EDebug;

import app.cell.model.CellRecord;
import app.cell.model.PhoneState;
import app.prefs.LocationUtils;
import app.prefs.NetworkUtils;
import passive.measure.PassiveModule;
import passive.measure.TelephonyProvider;

import java.util.HashMap;
import java.util.Stack;

import org.json.JSONObject;

public class VoiceTrafficAndQualityModule implements PassiveModule
{
	private HandlerThread handlerThread;

	private Context context;

	private volatile long startTimestamp = -1;
	private volatile long finishTimestamp = -1;

	private Location location = null;

	/**
	 * Shared by every instance of the module and untouched by finish, so the history of a call in
	 * progress survives a reset of the counters.
	 */
	private static HashMap<Integer, CallState> callStates = new HashMap<>();

	public VoiceTrafficAndQualityModule(Context context)
	{
		this.context = context.getApplicationContext();
		finish();
	}

	/**
	 * Counters for one subscription, plus the timers used to detect dropped calls and bad-quality
	 * stretches. Durations count readings, not seconds.
	 */
	private class SubscriptionStats implements Countable
	{
		// ------------------------------------------------------------------------------
		int mtcNum;
		int mocNum;
		int mtcDuration;
		int mocDuration;
		int volteAvailable;
		int campedLteTotal;
		int cdrNumGsm;
		int cdrNum3g;
		int cdrNumLte;
		int badMosNumGsm;
		int badMosNum3g;
		int badMosNumLte;
		int offhookCounter;

		// Per-reading state: cleared at the start of each reading
		volatile boolean outOfService = false;
		/**
		 * Integer.MAX_VALUE means no value in this reading, and every threshold test skips that
		 * sentinel.
		 */
		volatile int minRsrp = Integer.MAX_VALUE;
		volatile int minRsrq = Integer.MAX_VALUE;
		volatile int maxBer = Integer.MAX_VALUE;
		volatile int minRssi = Integer.MAX_VALUE;
		volatile int minEcNo = Integer.MAX_VALUE;

		// Persistent state: survives across readings, tracks call quality transitions
		int consecutiveBadCount = 0;
		/**
		 * -1 means no bad stretch is recorded. The current time minus -1 is far above the 5000 ms
		 * check, so it never matches.
		 */
		long lteQualityBadSince = -1;
		long wcdmaQualityBadSince = -1;
		long gsmQualityBadSince = -1;
		/**
		 * Set by one qualifying bad reading. A second consecutive one is what stamps the matching
		 * ...BadSince time.
		 */
		boolean lteBadActive = false;
		boolean wcdmaBadActive = false;
		boolean gsmBadActive = false;
		/**
		 * Integer.MAX_VALUE marks a closed window, because the current millisecond time minus it
		 * stays far above 30000 and the window check fails. An open window holds the time a call
		 * ended after bad quality.
		 */
		long gsmCdrWindow = Integer.MAX_VALUE;
		long cdr3gWindow = Integer.MAX_VALUE;
		long cdrLteWindow = Integer.MAX_VALUE;
		long outOfServiceSince = Integer.MAX_VALUE;
		long callEndedAt = Integer.MAX_VALUE;
		/**
		 * Last network type other than NETWORK_TYPE_UNKNOWN. It decides which network family an
		 * out-of-service event is charged to when the current type matches none.
		 */
		int lastNonZeroNetworkType = 0;
		int previousNetworkType = 0;

		@Override
		public boolean hasData()
		{
			// Only the reported counters are summed, not timers or per-reading values, so a
			// subscription with signal readings but no events reports as empty.
			return (mtcNum + mocNum + mtcDuration + mocDuration + volteAvailable
					+ cdrNumGsm + campedLteTotal + cdrNum3g + cdrNumLte
					+ badMosNumGsm + badMosNum3g + badMosNumLte + offhookCounter) > 0;
		}
	}
	private HashMap<Integer, SubscriptionStats> subscriptionStats = new HashMap<>();

	/**
	 * Call history of one subscription. callStack holds the non-idle states entered since the last
	 * idle, sawCall marks a ringing-to-off-hook change, and lastState is the previous reading's
	 * state (-1 before any reading).
	 */
	private class CallState
	{
		private Stack<Integer> callStack = new Stack<>();
		private boolean sawCall = false;
		private int lastState = -1;
	}

	// ------------------------------------------------------------------------------

	private String toJsonCounters()
	{
		// Writes every counter, zeros included, as one object per subscription. A JSON error
		// discards the whole result and returns null.
		JSONObject o = new JSONObject();
		try
		{
			for (Integer k : subscriptionStats.keySet())
			{
				SubscriptionStats stats = subscriptionStats.get(k);

				if (stats == null)
					continue;

				JSONObject data = new JSONObject();
				data.put("MTC_Num", stats.mtcNum);
				data.put("MOC_Num", stats.mocNum);
				data.put("MTC_Dur", stats.mtcDuration);
				data.put("MOC_Dur", stats.mocDuration);
				data.put("Volte_ava", stats.volteAvailable);
				data.put("Camped_lte_tot", stats.campedLteTotal);
				data.put("CDr_Num_gsm", stats.cdrNumGsm);
				data.put("CDr_Num_3g", stats.cdrNum3g);
				data.put("CDr_Num_lte", stats.cdrNumLte);
				data.put("BadMos_Num_gsm", stats.badMosNumGsm);
				data.put("BadMos_Num_3g", stats.badMosNum3g);
				data.put("BadMos_Num_Lte", stats.badMosNumLte);
				data.put("OffhookCounter", stats.offhookCounter);

				o.put("subId_" + k.toString(), data);
			}
		}
		catch (Exception e)
		{
			o = null;
		}

		return o != null ? o.toString() : null;
	}

	private HashMap<String, Object> toMapCounters()
	{
		// Zero counters are left out and values become decimal strings. A subscription with no
		// counters still gets an empty map under its key, and an error returns what was built so
		// far.
		HashMap<String, Object> wholeMap = new HashMap<>();
		try
		{
			for (Integer k : subscriptionStats.keySet())
			{
				SubscriptionStats stats = subscriptionStats.get(k);

				if (stats == null)
					continue;

				HashMap<String, Object> curMap = new HashMap<>();

				if (stats.mtcNum != 0) curMap.put("MTC_Num", String.valueOf(stats.mtcNum));
				if (stats.mocNum != 0) curMap.put("MOC_Num", String.valueOf(stats.mocNum));
				if (stats.mtcDuration != 0) curMap.put("MTC_Dur", String.valueOf(stats.mtcDuration));
				if (stats.mocDuration != 0) curMap.put("MOC_Dur", String.valueOf(stats.mocDuration));
				if (stats.volteAvailable != 0) curMap.put("Volte_ava", String.valueOf(stats.volteAvailable));
				if (stats.campedLteTotal != 0) curMap.put("Camped_lte_tot", String.valueOf(stats.campedLteTotal));
				if (stats.cdrNumGsm != 0) curMap.put("CDr_Num_gsm", String.valueOf(stats.cdrNumGsm));
				if (stats.cdrNum3g != 0) curMap.put("CDr_Num_3g", String.valueOf(stats.cdrNum3g));
				if (stats.cdrNumLte != 0) curMap.put("CDr_Num_lte", String.valueOf(stats.cdrNumLte));
				if (stats.badMosNumGsm != 0) curMap.put("BadMos_Num_gsm", String.valueOf(stats.badMosNumGsm));
				if (stats.badMosNum3g != 0) curMap.put("BadMos_Num_3g", String.valueOf(stats.badMosNum3g));
				if (stats.badMosNumLte != 0) curMap.put("BadMos_Num_Lte", String.valueOf(stats.badMosNumLte));
				if (stats.offhookCounter != 0) curMap.put("OffhookCounter", String.valueOf(stats.offhookCounter));

				wholeMap.put("subId_" + k.toString(), curMap);
			}
		}
		catch (Exception e)
		{
			EDebug.l(e);
		}
		return wholeMap;
	}

	private String toJsonBySubscription()
	{
		// Same filtering as toMapCounters but with numeric JSON values. An error returns null
		// instead of partial output.
		JSONObject o = new JSONObject();
		try
		{
			for (Integer k : subscriptionStats.keySet())
			{
				SubscriptionStats stats = subscriptionStats.get(k);

				if (stats == null)
					continue;

				JSONObject data = new JSONObject();

				if (stats.mtcNum != 0) data.put("MTC_Num", stats.mtcNum);
				if (stats.mocNum != 0) data.put("MOC_Num", stats.mocNum);
				if (stats.mtcDuration != 0) data.put("MTC_Dur", stats.mtcDuration);
				if (stats.mocDuration != 0) data.put("MOC_Dur", stats.mocDuration);
				if (stats.volteAvailable != 0) data.put("Volte_ava", stats.volteAvailable);
				if (stats.campedLteTotal != 0) data.put("Camped_lte_tot", stats.campedLteTotal);
				if (stats.cdrNumGsm != 0) data.put("CDr_Num_gsm", stats.cdrNumGsm);
				if (stats.cdrNum3g != 0) data.put("CDr_Num_3g", stats.cdrNum3g);
				if (stats.cdrNumLte != 0) data.put("CDr_Num_lte", stats.cdrNumLte);
				if (stats.badMosNumGsm != 0) data.put("BadMos_Num_gsm", stats.badMosNumGsm);
				if (stats.badMosNum3g != 0) data.put("BadMos_Num_3g", stats.badMosNum3g);
				if (stats.badMosNumLte != 0) data.put("BadMos_Num_Lte", stats.badMosNumLte);
				if (stats.offhookCounter != 0) data.put("OffhookCounter", stats.offhookCounter);

				o.put("subId_" + k.toString(), data);
			}
		}
		catch (Exception e)
		{
			o = null;
		}

		return o != null ? o.toString() : null;
	}


	@Override
	public synchronized boolean isEnabled()
	{
		// True once any subscription has a non-zero counter and a location has been seen. An empty
		// map gives false.
		boolean allNull = true;

		for (Integer i : subscriptionStats.keySet())
		{
			Countable s = subscriptionStats.get(i);
			if (s != null)
			{
				if (s.hasData())
				{
					allNull = false;
					break;
				}
			}
		}
		return !allNull && location != null;
	}

	// available data formats: JSON (non-zero only), HashMap (non-zero only), JSON (always)
	@Override
	public synchronized Object getData(int type)
	{
		if (type == 0)
			return toJsonBySubscription();
		else if (type == 1)
			return toMapCounters();
		else if (type == 2)
			return toJsonCounters();
		else
			return null;
	}

	@Override
	public synchronized void appendData(JSONObject destination, boolean includeLocation, boolean includeTimestamps)
	{
		EDebug.l("VoiceTrafficAndQualityModule::getJsonResult()");

		if (!isEnabled())
		{
			EDebug.l("VoiceTrafficAndQualityModule::getJsonResult: INVALID result");
			return;
		}
		finishTimestamp = System.currentTimeMillis();

		try
		{
			for (Integer k : subscriptionStats.keySet())
			{
				SubscriptionStats stats = subscriptionStats.get(k);

				if (stats == null)
					continue;

				// Reuses an object already under this key, so values placed there by other code
				// stay, and this module's non-zero counters are added beside them.
				if (!destination.has("subId_" + k))
					destination.put("subId_" + k, new JSONObject());

				JSONObject dataForCurrentSubscription = (JSONObject) destination.get("subId_" + k);

				if (stats.mtcNum != 0) dataForCurrentSubscription.put("MTC_Num", stats.mtcNum);
				if (stats.mocNum != 0) dataForCurrentSubscription.put("MOC_Num", stats.mocNum);
				if (stats.mtcDuration != 0) dataForCurrentSubscription.put("MTC_Dur", stats.mtcDuration);
				if (stats.mocDuration != 0) dataForCurrentSubscription.put("MOC_Dur", stats.mocDuration);
				if (stats.volteAvailable != 0) dataForCurrentSubscription.put("Volte_ava", stats.volteAvailable);
				if (stats.campedLteTotal != 0) dataForCurrentSubscription.put("Camped_lte_tot", stats.campedLteTotal);
				if (stats.cdrNumGsm != 0) dataForCurrentSubscription.put("CDr_Num_gsm", stats.cdrNumGsm);
				if (stats.cdrNum3g != 0) dataForCurrentSubscription.put("CDr_Num_3g", stats.cdrNum3g);
				if (stats.cdrNumLte != 0) dataForCurrentSubscription.put("CDr_Num_lte", stats.cdrNumLte);
				if (stats.badMosNumGsm != 0) dataForCurrentSubscription.put("BadMos_Num_gsm", stats.badMosNumGsm);
				if (stats.badMosNum3g != 0) dataForCurrentSubscription.put("BadMos_Num_3g", stats.badMosNum3g);
				if (stats.badMosNumLte != 0) dataForCurrentSubscription.put("BadMos_Num_Lte", stats.badMosNumLte);
				if (stats.offhookCounter != 0) dataForCurrentSubscription.put("OffhookCounter", stats.offhookCounter);

				// Every subscription gets the same start time, finish time and location.
				if (includeTimestamps)
				{
					dataForCurrentSubscription.put("StartTimestamp", startTimestamp);
					dataForCurrentSubscription.put("FinishTimestamp", finishTimestamp);
				}

				if (includeLocation)
					dataForCurrentSubscription.put("Location", LocationUtils.toJson(location));
			}
		}
		catch (Exception e)
		{
			EDebug.l(e);
		}

		// Only the timestamps reset here, and the counters remain until finish.
		startTimestamp = -1;
		finishTimestamp = -1;
	}

	// clear all //
	@Override
	public synchronized void finish()
	{
		startTimestamp = -1;
		finishTimestamp = -1;
		// Drops all subscription counters and timers. The static call-state map is left as it is.
		subscriptionStats.clear();
	}

	@Override
	public void updateLocation(Location location, PhoneState... states)
	{
		final Context fContext = context;
		final PhoneState[] fStates = states;
		// A null array ends the call before any thread starts or location is stored.
		if (null == fStates)
		{
			EDebug.l("@ VoiceTrafficAndQualityModule::start(): pState == null");
			return;
		}

		// Created lazily and recreated after clear has quit it.
		if (handlerThread == null || handlerThread.getState() == Thread.State.TERMINATED)
		{
			handlerThread = new HandlerThread("VoiceTrafficAndQuality");
			handlerThread.start();
		}

		if (location != null)
			this.location = new Location(location);

		Handler handler = new Handler(handlerThread.getLooper());
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// The task takes the instance lock, so counters never change while isEnabled,
				// getData, appendData or finish runs.
				synchronized (VoiceTrafficAndQualityModule.this)
				{
				try
				{
					if (startTimestamp == -1)
						startTimestamp = System.currentTimeMillis();

					for (PhoneState fState : fStates)
                    {
                        // An entry is created the first time a subscription id appears, and a
                        // stored null is replaced the same way.
                        if (!subscriptionStats.containsKey(fState.subscriptionId) || (subscriptionStats.get(fState.subscriptionId) == null))
                            subscriptionStats.put(fState.subscriptionId, new SubscriptionStats());

                        SubscriptionStats subscriptionStats = VoiceTrafficAndQualityModule.this.subscriptionStats.get(fState.subscriptionId);

                        if (!callStates.containsKey(fState.subscriptionId) || (callStates.get(fState.subscriptionId) == null))
                            callStates.put(fState.subscriptionId, new CallState());

                        CallState cs = callStates.get(fState.subscriptionId);

                        // Reset per-reading state
                        subscriptionStats.minRsrq = Integer.MAX_VALUE;
                        subscriptionStats.minRsrp = Integer.MAX_VALUE;
                        subscriptionStats.minEcNo = Integer.MAX_VALUE;
                        subscriptionStats.maxBer = Integer.MAX_VALUE;
                        subscriptionStats.minRssi = Integer.MAX_VALUE;

                        // The broadcast goes out on every out-of-service reading while recording
                        // is enabled, not only the first.
                        subscriptionStats.outOfService = (fState.serviceState == ServiceState.STATE_OUT_OF_SERVICE);
                        if (subscriptionStats.outOfService && NetworkUtils.isRecordingEnabled(fContext))
                        {
                            Bundle bundle = new Bundle();
                            bundle.putString("state", "PM_OOS");
                            NetworkUtils.broadcastState(fContext, bundle);
                        }

                        // Serving-cell values come first, and each missing one stays MAX_VALUE.
                        // Without a serving cell, the raw PhoneState values are used as they are.
                        CellRecord currCell = fState.servingCell;
                        if (currCell != null)
                        {
                            if(currCell.getLastGsmRssi() != null)           subscriptionStats.minRssi = currCell.getLastGsmRssi();
                            if(currCell.getLastGsmBer() != null)            subscriptionStats.maxBer = currCell.getLastGsmBer();
                            if(currCell.getLastWcdmaRscp() != null)         subscriptionStats.minEcNo = currCell.getLastWcdmaRscp();
	                        if(currCell.getLastLteRsrp() != null)           subscriptionStats.minRsrp = currCell.getLastLteRsrp();
                            if(currCell.getLastLteRsrq() != null)           subscriptionStats.minRsrq = currCell.getLastLteRsrq();
                        }
                        else
                        {
                            subscriptionStats.minRssi = fState.gsmRssiRaw;
                            subscriptionStats.maxBer = fState.gsmBerRaw;
                            subscriptionStats.minEcNo = fState.wcdmaRscpRaw;
                            subscriptionStats.minRsrp = fState.lteRsrpRaw;
                            subscriptionStats.minRsrq = fState.lteRsrqRaw;

                            // A BER of 99 is treated as no reading, so it cannot pass the BER > 4
                            // test.
                            if (subscriptionStats.maxBer == 99)
                                subscriptionStats.maxBer = Integer.MAX_VALUE;
                        }

                        // telephonyCallState is preferred, and callState fills in when it is
                        // MAX_VALUE.
                        int targetNetworkType = fState.networkType;
                        int targetCallState = fState.telephonyCallState;
                        if (targetCallState == Integer.MAX_VALUE)
                            targetCallState = fState.callState;

                        // Without both a network type and a call state the whole evaluation is
                        // skipped. Only the per-reading values and the out-of-service broadcast
                        // above still take effect.
                        if (targetNetworkType != Integer.MAX_VALUE && targetCallState != Integer.MAX_VALUE)
                        {
                            // A null data subscription id skips the off-hook override below.
                            Integer dataSubscriptionId = TelephonyProvider.getInstance().getDataSubscriptionId();

                            // off-hook on a subscription other than the data one counts as idle
                            if (dataSubscriptionId != null && dataSubscriptionId.intValue() != fState.subscriptionId && targetCallState == TelephonyManager.CALL_STATE_OFFHOOK)
                                targetCallState = TelephonyManager.CALL_STATE_IDLE;

                            if (targetNetworkType != TelephonyManager.NETWORK_TYPE_UNKNOWN)
                                subscriptionStats.lastNonZeroNetworkType = targetNetworkType;

                            // Counts off-hook readings, not calls.
                            if (targetCallState == TelephonyManager.CALL_STATE_OFFHOOK)
                                subscriptionStats.offhookCounter++;

                            // A new call, off-hook or ringing, within 30 s of a window opening
                            // counts one dropped call for that family and closes the window. For
                            // example, a window opened at t=1000 ms and ringing at t=25000 give
                            // 24000 < 30000, so cdrNumGsm rises by one.
                            if (targetCallState == TelephonyManager.CALL_STATE_OFFHOOK || targetCallState == TelephonyManager.CALL_STATE_RINGING)
                            {
	                            if (System.currentTimeMillis() - subscriptionStats.gsmCdrWindow < 30000L)
                                {
                                    subscriptionStats.cdrNumGsm++;
                                    subscriptionStats.gsmCdrWindow = Integer.MAX_VALUE;
                                }
	                            if (System.currentTimeMillis() - subscriptionStats.cdr3gWindow < 30000L)
                                {
                                    subscriptionStats.cdrNum3g++;
                                    subscriptionStats.cdr3gWindow = Integer.MAX_VALUE;
                                }
	                            if (System.currentTimeMillis() - subscriptionStats.cdrLteWindow < 30000L)
                                {
                                    subscriptionStats.cdrNumLte++;
                                    subscriptionStats.cdrLteWindow = Integer.MAX_VALUE;
                                }
                            }

                            // Check per-reading thresholds
                            boolean lteReadingBad = (subscriptionStats.minRssi != Integer.MAX_VALUE && subscriptionStats.minRssi < -95)
                                    || (subscriptionStats.maxBer != Integer.MAX_VALUE && subscriptionStats.maxBer > 4);
                            boolean wcdmaReadingBad = (subscriptionStats.minEcNo != Integer.MAX_VALUE && subscriptionStats.minEcNo < -99);
                            boolean geranReadingBad = (subscriptionStats.minRsrp != Integer.MAX_VALUE && subscriptionStats.minRsrp < -113)
                                    || (subscriptionStats.minRsrq != Integer.MAX_VALUE && subscriptionStats.minRsrq < -18);

                            // Update persistent quality tracking
                            if (lteReadingBad && NetworkUtils.isGsmNetwork(targetNetworkType) && targetCallState == TelephonyManager.CALL_STATE_OFFHOOK)
                            {
                                // The first bad off-hook reading only arms the flag. Each further
                                // consecutive one refreshes lteQualityBadSince, so a single bad
                                // reading never marks a stretch, and any reading that fails the
                                // test disarms the flag.
                                if (subscriptionStats.lteBadActive)
                                    subscriptionStats.lteQualityBadSince = System.currentTimeMillis();
                                subscriptionStats.lteBadActive = true;
                            }
                            else
                                subscriptionStats.lteBadActive = false;

                            // OOS during active call
                            if (targetCallState == TelephonyManager.CALL_STATE_OFFHOOK
                                    && subscriptionStats.outOfService
                                    && (NetworkUtils.isGsmNetwork(targetNetworkType) || NetworkUtils.isGsmNetwork(subscriptionStats.lastNonZeroNetworkType)))
                                subscriptionStats.lteQualityBadSince = System.currentTimeMillis();

                            // Same two-reading rule for the 3G family, fed by wcdmaReadingBad.
                            if (wcdmaReadingBad && NetworkUtils.is3gNetwork(targetNetworkType) && targetCallState == TelephonyManager.CALL_STATE_OFFHOOK)
                            {
                                if (subscriptionStats.wcdmaBadActive)
                                    subscriptionStats.wcdmaQualityBadSince = System.currentTimeMillis();
                                subscriptionStats.wcdmaBadActive = true;
                            }
                            else
                                subscriptionStats.wcdmaBadActive = false;

                            // Out of service during a call stamps the time at once, without the
                            // two-reading rule. The family is taken from the current or last known
                            // network type.
                            if (targetCallState == TelephonyManager.CALL_STATE_OFFHOOK
                                    && subscriptionStats.outOfService
                                    && (NetworkUtils.is3gNetwork(targetNetworkType) || NetworkUtils.is3gNetwork(subscriptionStats.lastNonZeroNetworkType)))
                                subscriptionStats.wcdmaQualityBadSince = System.currentTimeMillis();

                            // Same two-reading rule for the LTE family, fed by geranReadingBad.
                            if (geranReadingBad && NetworkUtils.isLteNetwork(targetNetworkType) && targetCallState == TelephonyManager.CALL_STATE_OFFHOOK)
                            {
                                if (subscriptionStats.gsmBadActive)
                                    subscriptionStats.gsmQualityBadSince = System.currentTimeMillis();
                                subscriptionStats.gsmBadActive = true;
                            }
                            else
                                subscriptionStats.gsmBadActive = false;

                            if (targetCallState == TelephonyManager.CALL_STATE_OFFHOOK
                                    && subscriptionStats.outOfService
                                    && (NetworkUtils.isLteNetwork(targetNetworkType) || NetworkUtils.isLteNetwork(subscriptionStats.lastNonZeroNetworkType)))
                                subscriptionStats.gsmQualityBadSince = System.currentTimeMillis();

                            // Count a dropped call once OOS during an active call lasts 4 s
                            if (targetCallState == TelephonyManager.CALL_STATE_OFFHOOK && subscriptionStats.outOfService)
                            {
                                // The timer starts on the first out-of-service off-hook reading.
                                // For example, first at t=0 and again at t=4200 gives 4200 >=
                                // 4000, so one drop is counted for the first matching family (GSM,
                                // then 3G, then LTE) and the timer restarts. Any other reading
                                // resets it.
                                if (subscriptionStats.outOfServiceSince == Integer.MAX_VALUE)
                                    subscriptionStats.outOfServiceSince = System.currentTimeMillis();

                                if (System.currentTimeMillis() - subscriptionStats.outOfServiceSince >= 4000)
                                {
                                    if (NetworkUtils.isGsmNetwork(targetNetworkType)
                                            || NetworkUtils.isGsmNetwork(subscriptionStats.lastNonZeroNetworkType))
                                        subscriptionStats.cdrNumGsm++;
                                    else if (NetworkUtils.is3gNetwork(targetNetworkType)
                                            || NetworkUtils.is3gNetwork(subscriptionStats.lastNonZeroNetworkType))
                                        subscriptionStats.cdrNum3g++;
                                    else if (NetworkUtils.isLteNetwork(targetNetworkType)
                                            || NetworkUtils.isLteNetwork(subscriptionStats.lastNonZeroNetworkType))
                                        subscriptionStats.cdrNumLte++;

                                    subscriptionStats.outOfServiceSince = Integer.MAX_VALUE;
                                }
                            }
                            else
                                subscriptionStats.outOfServiceSince = Integer.MAX_VALUE;

                            // OOS within 10 s after a call ended
                            if (targetCallState == TelephonyManager.CALL_STATE_IDLE
                                    && subscriptionStats.outOfService
                                    && subscriptionStats.callEndedAt != Integer.MAX_VALUE
                                    && System.currentTimeMillis() - subscriptionStats.callEndedAt <= 10000)
                            {
                                // Counted at most once per ended call, since callEndedAt is closed
                                // afterwards. The family is picked in the same GSM, 3G, LTE order.
                                if (NetworkUtils.isGsmNetwork(targetNetworkType)
                                        || NetworkUtils.isGsmNetwork(subscriptionStats.lastNonZeroNetworkType))
                                    subscriptionStats.cdrNumGsm++;
                                else if (NetworkUtils.is3gNetwork(targetNetworkType)
                                        || NetworkUtils.is3gNetwork(subscriptionStats.lastNonZeroNetworkType))
                                    subscriptionStats.cdrNum3g++;
                                else if (NetworkUtils.isLteNetwork(targetNetworkType)
                                        || NetworkUtils.isLteNetwork(subscriptionStats.lastNonZeroNetworkType))
                                    subscriptionStats.cdrNumLte++;

                                subscriptionStats.callEndedAt = Integer.MAX_VALUE;
                            }

                            // CDR check when call ends: was quality bad recently enough?
                            if (targetCallState == TelephonyManager.CALL_STATE_IDLE)
                            {
                                // A call ending within 5000 ms of a bad stretch opens a 30 s
                                // window and clears the stretch. The drop is only counted if the
                                // next call starts inside that window. lteQualityBadSince opens
                                // gsmCdrWindow, wcdma opens cdr3gWindow, and gsm opens
                                // cdrLteWindow.
                                boolean lteDuringCall = System.currentTimeMillis() - subscriptionStats.lteQualityBadSince <= 5000;
                                if (lteDuringCall)
                                {
                                    subscriptionStats.gsmCdrWindow = System.currentTimeMillis();
                                    subscriptionStats.lteQualityBadSince = -1;
                                }
                                if (System.currentTimeMillis() - subscriptionStats.wcdmaQualityBadSince <= 5000)
                                {
                                    subscriptionStats.cdr3gWindow = System.currentTimeMillis();
                                    subscriptionStats.wcdmaQualityBadSince = -1;
                                }
                                if (System.currentTimeMillis() - subscriptionStats.gsmQualityBadSince <= 5000)
                                {
                                    subscriptionStats.cdrLteWindow = System.currentTimeMillis();
                                    subscriptionStats.gsmQualityBadSince = -1;
                                }
                            }

                            // Consecutive bad reading tracking (Bad MOS detection)
                            if (targetCallState == TelephonyManager.CALL_STATE_OFFHOOK
                                    && (lteReadingBad || wcdmaReadingBad || geranReadingBad || subscriptionStats.outOfService))
                                subscriptionStats.consecutiveBadCount++;
                            else
                                subscriptionStats.consecutiveBadCount = 0;

                            // Switch from 3G to GSM during an active call
                            if (targetCallState == TelephonyManager.CALL_STATE_OFFHOOK
                                    && NetworkUtils.isGsmNetwork(targetNetworkType)
                                    && NetworkUtils.is3gNetwork(subscriptionStats.previousNetworkType))
                                subscriptionStats.badMosNum3g++;

                            // Bad quality counts on every off-hook reading once three in a row
                            // were bad, or at once when out of service. For example, bad readings
                            // 1, 2 and 3 count only from the third, and each further bad reading
                            // adds again. Families are tested separately, so one reading can raise
                            // several counters.
                            if (targetCallState == TelephonyManager.CALL_STATE_OFFHOOK
                                    && (subscriptionStats.consecutiveBadCount >= 3
                                    || subscriptionStats.outOfService))
                            {
                                if (lteReadingBad || (subscriptionStats.outOfService && (NetworkUtils.isGsmNetwork(targetNetworkType) || NetworkUtils.isGsmNetwork(subscriptionStats.lastNonZeroNetworkType))))
                                    subscriptionStats.badMosNumGsm++;
                                if (wcdmaReadingBad || (subscriptionStats.outOfService && (NetworkUtils.is3gNetwork(targetNetworkType) || NetworkUtils.is3gNetwork(subscriptionStats.lastNonZeroNetworkType))))
                                    subscriptionStats.badMosNum3g++;
                                if (geranReadingBad || (subscriptionStats.outOfService && (NetworkUtils.isLteNetwork(targetNetworkType) || NetworkUtils.isLteNetwork(subscriptionStats.lastNonZeroNetworkType))))
                                    subscriptionStats.badMosNumLte++;
                            }

                            // Counts readings on LTE, whatever the call state.
                            if (targetNetworkType == TelephonyManager.NETWORK_TYPE_LTE)
                                subscriptionStats.campedLteTotal++;

                            // sawCall is set only by a ringing-to-off-hook change between
                            // consecutive readings, and it sends the off-hook time to mtcDuration.
                            if (cs.lastState == TelephonyManager.CALL_STATE_RINGING && targetCallState == TelephonyManager.CALL_STATE_OFFHOOK)
                                cs.sawCall = true;

                            if (targetCallState == TelephonyManager.CALL_STATE_OFFHOOK)
                            {
                                if (cs.sawCall)
                                    subscriptionStats.mtcDuration++;
                                else
                                    subscriptionStats.mocDuration++;
                            }

                            // Non-idle states are pushed on change, and reaching idle pops them.
                            // For example, idle, ringing, off-hook, idle pops OFFHOOK then RINGING
                            // and counts a received call. Idle, off-hook, idle finds nothing under
                            // OFFHOOK and counts a placed call. Ringing then idle pops RINGING and
                            // counts nothing.
                            if (cs.lastState != targetCallState)
                            {
                                cs.lastState = targetCallState;

                                if (cs.lastState == TelephonyManager.CALL_STATE_IDLE)
                                {
                                    if (!cs.callStack.isEmpty() && cs.callStack.pop() == TelephonyManager.CALL_STATE_OFFHOOK)
                                    {
                                        if (!cs.callStack.isEmpty() && cs.callStack.pop() == TelephonyManager.CALL_STATE_RINGING)
                                            subscriptionStats.mtcNum++;
                                        else
                                            subscriptionStats.mocNum++;
                                        // Opens the 10 s window for out-of-service right after a
                                        // call.
                                        subscriptionStats.callEndedAt = System.currentTimeMillis();
                                    }

                                    cs.sawCall = false;
                                    cs.callStack.clear();
                                }
                                else
                                    cs.callStack.push(cs.lastState);
                            }

                            // Kept for the next reading's 3G-to-GSM check, and an unknown type
                            // falls back to the last known one.
                            subscriptionStats.previousNetworkType = (targetNetworkType != TelephonyManager.NETWORK_TYPE_UNKNOWN) ? targetNetworkType : subscriptionStats.lastNonZeroNetworkType;

                        }
                        else
                            EDebug.l("@ VoiceTrafficAndQualityModule:: NT, CS - UNAVAILABLE");
                    }
				}
				catch (Exception e)
				{
					EDebug.l(e);
				}
				}
			}
		});
	}

	@Override
	public Location getLocation()
	{
		return location;
	}

	// free resources //
	@Override
	public void clear()
	{
		// Quitting drops tasks still queued, and the next updateLocation starts a new thread.
		if (handlerThread != null)
			handlerThread.quit();
	}

	// --------------------------------------------------------------------------------------------
	@Override
	public String getName()
	{
		return "VoiceTrafficAndQuality";
	}

}
