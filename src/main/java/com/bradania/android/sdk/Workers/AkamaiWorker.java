/*
 * Runs a single latency test as WorkManager work. start turns a command's parameter string into
 * typed work input and enqueues a one-time request. doWork rebuilds a Bundle from that input with
 * buildBundle and hands it to LatencyTest. It then polls two volatile flags that the test's
 * callback sets, possibly from another thread. The worker succeeds only when the callback reports
 * no error, and returns failure if neither flag is set within ten minutes.
 */
package com.bradania.android.sdk.Workers;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Data;
import androidx.work.ForegroundInfo;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;
import com.bradania.android.sdk.Public.EDebug;

import akamai.probe.LatencyTest;
import app.probe.ProbeCommandsManager;
import internal.probe.android.core.util.NotificationFactory;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Runs one LatencyTest and turns its callback outcome into the work result.
 */
public class AkamaiWorker extends Worker {

    /**
     * Written by the LatencyTest callback and read by the polling loop in doWork, possibly on
     * different threads. volatile makes the callback's write visible to the loop.
     */
    private volatile boolean isError = false;
    private volatile boolean isSuccess = false;

    /**
     * start stores these keys as ints and buildBundle reads them back with getInt. A key that is
     * in neither this list nor one of the two boolean keys is stored as a string.
     */
    private static final List<String> INT_KEYS = Arrays.asList("sleep", "testDuration", "port", "pingCount", "pingTimeout", "pingDeadline", "pingSleep");

    public AkamaiWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * The latency command of ProbeCommandsManager: enqueues one run with the command's "k=v|"
     * parameters as input, typed as buildBundle reads them, and returns the work id for the log.
     */
    public static String start(Context context, String params) {
        Data.Builder input = new Data.Builder();
        for (Map.Entry<String, String> param : ProbeCommandsManager.parseParams(params).entrySet()) {
            if (INT_KEYS.contains(param.getKey())) {
                // A non-numeric value throws NumberFormatException out of start, before anything
                // is enqueued.
                input.putInt(param.getKey(), Integer.parseInt(param.getValue()));
            } else if (param.getKey().equals("tcpNoDelay") || param.getKey().equals("routerPing")) {
                // parseBoolean yields true only for "true" in any letter case, so "yes" or "1"
                // become false. Example: "host=h|port=443|tcpNoDelay=yes" gives host as a string,
                // port as the int 443 and tcpNoDelay as false.
                input.putBoolean(param.getKey(), Boolean.parseBoolean(param.getValue()));
            } else {
                input.putString(param.getKey(), param.getValue());
            }
        }
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(AkamaiWorker.class).setInputData(input.build()).build();
        WorkManager.getInstance(context).enqueue(request);
        return "|WorkId=" + request.getId() + "|";
    }

    /**
     * -1 marks a missing int, so an int key whose value is actually -1 is left out of the Bundle,
     * just like an absent string. tcpNoDelay and routerPing are always put, and default to true
     * when the input lacks them.
     */
    private Bundle buildBundle(Data intputData) {
        Bundle bundle = new Bundle();

        if (intputData.getString("protocol") != null) {
            bundle.putString("protocol", intputData.getString("protocol"));
        }
        if (intputData.getString("host") != null) {
            bundle.putString("host", intputData.getString("host"));
        }
        if (intputData.getInt("sleep", -1) != -1) {
            bundle.putInt("sleep", intputData.getInt("sleep", -1));
        }
        if (intputData.getInt("testDuration", -1) != -1) {
            bundle.putInt("testDuration", intputData.getInt("testDuration", -1));
        }
        if (intputData.getInt("port", -1) != -1) {
            bundle.putInt("port", intputData.getInt("port", -1));
        }
        bundle.putBoolean("tcpNoDelay", intputData.getBoolean("tcpNoDelay", true));
        if (intputData.getString("city") != null) {
            bundle.putString("city", intputData.getString("city"));
        }
        bundle.putBoolean("routerPing", intputData.getBoolean("routerPing", true));
        if (intputData.getInt("pingCount", -1) != -1) {
            bundle.putInt("pingCount", intputData.getInt("pingCount", -1));
        }
        if (intputData.getInt("pingTimeout", -1) != -1) {
            bundle.putInt("pingTimeout", intputData.getInt("pingTimeout", -1));
        }
        if (intputData.getInt("pingDeadline", -1) != -1) {
            bundle.putInt("pingDeadline", intputData.getInt("pingDeadline", -1));
        }
        if (intputData.getInt("pingSleep", -1) != -1) {
            bundle.putInt("pingSleep", intputData.getInt("pingSleep", -1));
        }

        return bundle;
    }

    @Override
    public @NonNull
    ListenableFuture<ForegroundInfo> getForegroundInfoAsync() {
        // Completes at once with a ForegroundInfo holding the SDK notification. The string
        // returned by resolveCompleter only labels the future for debugging.
        return CallbackToFutureAdapter.getFuture(this::resolveCompleter);
    }

    private Object resolveCompleter(CallbackToFutureAdapter.Completer<ForegroundInfo> completer) {
        completer.set(new ForegroundInfo(101, NotificationFactory.buildNotification(getApplicationContext())));
        return "Completer";
    }

    @Override
    public Result doWork() {

        EDebug.l("AkamaiWorker::onStartJob()");

        Bundle bundle = buildBundle(getInputData());

        // onFinished sets exactly one of the two flags, because isSuccess is always the negation
        // of isError. Either flag ends the wait below.
        LatencyTest.TestCallback callback = new LatencyTest.TestCallback() {
            @Override
            public void onFinished(boolean isError) {
                EDebug.l("AkamaiWorker::Exit callback fired | isError = " + isError);
                AkamaiWorker.this.isError = isError;
                AkamaiWorker.this.isSuccess = !isError;
            }
        };
        LatencyTest akamaiTest = new LatencyTest(callback);
        akamaiTest.start(getApplicationContext(), bundle);

        long testStarted = System.currentTimeMillis();
        long TIMEOUT = 10 * 60 * 1000;
        // Loops until the callback sets a flag or ten minutes (600000 ms) pass. On timeout both
        // flags are still false, so the result is failure.
        while (System.currentTimeMillis() - testStarted < TIMEOUT && !isError && !isSuccess) {
            //Waiting...
        }

        EDebug.l("AkamaiWorker: FINISHED! isSuccess: "+isSuccess+" | isError: "+ isError+" | timeout: " + ((System.currentTimeMillis() - testStarted) < (TIMEOUT / 2)));

        return isSuccess ? Result.success() : Result.failure();
    }
}
