/*
 * Runs one passive measurement session as a WorkManager job: it checks permissions, config, sample
 * readiness and battery, then binds to a messenger-based service in the host package and stays
 * running while that service works. The connection callback sends the service identifiers and
 * location. A loop then wakes every 10 seconds to pick the battery or charging timeout and ping
 * the service, until the deadline passes or a ping cannot be sent. A state broadcast receiver can
 * replace both timeouts during the session and forwards the new value to the service. Cleanup
 * happens both at the end of doWork and in onStopped. A static helper uploads compressed log text
 * over Wi-Fi only.
 */
package com.bradania.android.sdk.Workers;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ForegroundInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;
import com.bradania.android.sdk.Public.EDebug;

import internal.probe.android.core.tasks.CrashHandler;
import config.model.Config;
import app.speedcheck.api.ApiClient;
import app.sdk.core.impl.passive.PassiveModeManager;
import app.speed.probe.AppConfigLoader;
import app.probe.HttpUtils;
import app.prefs.ConfigLoader;
import app.prefs.DebugReporter;
import app.prefs.LocationUtils;
import app.prefs.NetworkUtils;
import internal.probe.android.core.util.NotificationFactory;
import app.prefs.SdkPreferences;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import java.util.List;

public class PassiveWorker extends Worker
{
    /**
     * Static, so the value is shared by every instance and the process; doWork replaces it with
     * the whole-number part of the configured maxSendLimitMB.
     */
    public static float passiveLimit = 100.0f;


    /**
     * Defaults of 540 seconds; doWork overwrites both from config, and a PM_CLT broadcast can
     * overwrite them again mid-session.
     */
    private int batteryTimeoutSec = 9 * 60;
    private int chargingTimeoutSec = 9 * 60;


    private ServiceConnection serviceConnection;

    /**
     * Stays null until onServiceConnected runs and is reset to null on disconnect, so any send
     * before connection throws and is caught by the callers.
     */
    Messenger serviceMessenger = null;
    boolean isServiceBound;

    private Messenger replyMessenger = null;

    /**
     * Volatile because the message handler writes it on the main thread while the polling loop in
     * doWork reads it on the worker thread.
     */
    private volatile boolean isServiceAlive = false;

    BroadcastReceiver stateReceiver = null;


    public PassiveWorker(@NonNull Context context, @NonNull WorkerParameters workerParams)
    {
        super(context, workerParams);
        EDebug.initWritableLogs(context);
    }


    /**
     * Created in onServiceConnected, which Android calls on the main thread, so the no-argument
     * constructor ties the handler to the main looper and replies are handled there.
     */
    private class ServiceMessageHandler extends Handler
    {
        public ServiceMessageHandler()
        {

        }

        @Override
        public void handleMessage(android.os.Message msg)
        {
            // Only reply codes 3 and 4 are acted on; any other code is ignored.
            switch (msg.what)
            {
                // counter reply from the service
                case 3:
                {
                    int counter = msg.arg1;
                    EDebug.l("PassiveWorker:: COUNTER -> " + counter);
                    break;
                }

                // ping reply from the service
                case 4:
                {
                    EDebug.l("PassiveWorker:: SERVICE IS_ALIVE...");
                    isServiceAlive = true;
                    break;
                }
            }
        }
    }

    /**
     * Sends a code 4 ping with replyMessenger as replyTo. It clears isServiceAlive, which ends the
     * polling loop, when the service is not yet bound or the send fails. Because binding is
     * asynchronous, a connection slower than the first 10-second sleep also ends the loop.
     */
    private void sendPing()
    {
        if (!isServiceBound)
        {
            isServiceAlive = false;
            return;
        }
        try
        {
            android.os.Message msg = android.os.Message.obtain(null, 4);
            msg.replyTo = replyMessenger;
            serviceMessenger.send(msg);
        } catch (Exception e)
        {
            EDebug.l(e);
            isServiceAlive = false;
        }
    }

    /**
     * Sends code 2 to tell the service the worker is leaving. If serviceMessenger is still null,
     * the send fails and the exception is only logged.
     */
    private void sendDisconnect()
    {
        android.os.Message msg = android.os.Message.obtain(null, 2, 0, 0);
        msg.replyTo = replyMessenger;
        try
        {
            serviceMessenger.send(msg);
        } catch (Exception e)
        {
            EDebug.l(e);
        }
    }


    private void registerStateReceiver()
    {
        // Listens for state broadcasts. Only state "PM_CLT" with a positive "lt" value in
        // milliseconds is acted on; every other intent is ignored.
        stateReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                try
                {
                    if (intent != null && intent.getExtras() != null)
                    {
                        if (intent.getExtras().getString("state", null) != null)
                        {
                            if (intent.getExtras().getString("state", "").contentEquals("PM_CLT"))
                            {
                                long newServiceLivingTime = intent.getExtras().getLong("lt", 0);
                                EDebug.l("PassiveWorker::listenSDKStates():PM_CLT: newServiceLivingTime -> " + newServiceLivingTime);
                                if (newServiceLivingTime > 0)
                                {
                                    EDebug.l("PassiveWorker::listenSDKStates(): changing timeout: BEFORE: " + batteryTimeoutSec + " | " + chargingTimeoutSec);

                                    // Milliseconds become seconds, e.g. lt = 600000 gives 600
                                    // seconds for both timeouts. The loop uses the new values on
                                    // its next 10-second pass.
                                    batteryTimeoutSec = (int) newServiceLivingTime / 1000;
                                    chargingTimeoutSec = (int) newServiceLivingTime / 1000;

                                    EDebug.l("PassiveWorker::listenSDKStates(): changing timeout: AFTER: " + batteryTimeoutSec + " | " + chargingTimeoutSec);

                                    try
                                    {
                                        Bundle bundle = new Bundle();
                                        bundle.putLong("serviceLivingTime", newServiceLivingTime);

                                        // Passes the new living time to the service as code 6. If
                                        // the service is not yet connected, the send fails and is
                                        // only logged.
                                        Message message = Message.obtain(null, 6, bundle);
                                        serviceMessenger.send(message);
                                    } catch (Exception e)
                                    {
                                        EDebug.l(e);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e)
                {
                    EDebug.l(e);
                }
            }
        };
        IntentFilter filter = new IntentFilter("com.bradania.android.sdk.STATE");
        // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from this app on platforms that
        // support the flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            getApplicationContext().registerReceiver(stateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else
        {
            getApplicationContext().registerReceiver(stateReceiver, filter);
        }
    }



    @NonNull
    @Override
    public ListenableFuture<ForegroundInfo> getForegroundInfoAsync() {
        // Completes the future at once, on the calling thread, with the notification built by
        // completeWithResult.
        return CallbackToFutureAdapter.getFuture(this::completeWithResult);
    }



    /**
     * Responsible for creating a {@link ForegroundInfo} instance and the completing it in
     * {@link CallbackToFutureAdapter.Completer}.
     *
     * @param completer The {@link CallbackToFutureAdapter.Completer} used to set the result to.
     * @return An {@link Object} that can be used to identify the calling code (for debugging
     * purposes).
     */
    private Object completeWithResult(final CallbackToFutureAdapter.Completer<ForegroundInfo> completer) {
        // Notification id 101 is used for the foreground notification of every run of this worker.
        completer.set(new ForegroundInfo(101, NotificationFactory.buildNotification(getApplicationContext())));
        return "Completer";
    }


    @Override
    public void onStopped()
    {
        // Called when WorkManager cancels the job. It unregisters the receiver, sends a
        // disconnect, and unbinds before clearing isServiceBound. Each step catches its own
        // failure, so one failed step does not skip the rest.
        EDebug.l("PassiveWorker::onStopped()");

        try
        {
            getApplicationContext().unregisterReceiver(stateReceiver);
        } catch (Exception e)
        {
            EDebug.l(e);
        }

        sendDisconnect();

        try
        {
            getApplicationContext().unbindService(serviceConnection);
        } catch (Exception e)
        {
            EDebug.l(e);
        }
        isServiceBound = false;

        super.onStopped();
    }

    @SuppressLint("MissingPermission")
    @NonNull
    @Override
    public Result doWork()
    {
        try
        {
            Context context = getApplicationContext();

            // Replaces the default handler for uncaught exceptions on all threads of the process,
            // not just this worker.
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(context));

            Config config = null;

            // Each early exit returns success, so WorkManager treats the run as done and does not
            // retry it.
            if (!AppConfigLoader.loadConfig(context).hasPassivePermission())
            {
                EDebug.l("PassiveWorker::doWork: PassiveWorker - permission denied");
                return Result.success();
            }

            if (!LocationUtils.hasLocationPermission(context))
            {
                EDebug.l("@ PassiveWorker::doWork() LocationPermission not allowed");
                return Result.success();
            }

            EDebug.l("! PassiveWorker::doWork() IS_FORCE_KEY -> " + getInputData().getBoolean("IS_FORCE_KEY", false));

            boolean force = getInputData().getBoolean("IS_FORCE_KEY", false);
            boolean enoughtSamples = PassiveModeManager.getInstance().getMode(getApplicationContext()).isReadyToSendData;

            // Unless the input data forces a run, the session starts only when the passive mode
            // manager reports it is ready to send data.
            if (!force && !enoughtSamples)
            {
                EDebug.l("! PassiveWorker::doWork: we have enough data (expected samples)");
                return Result.success();
            }


            config = ConfigLoader.load(getApplicationContext(), null);
            boolean isPassiveDisabled = false;

            // Each level of the config may be missing; any null leaves passive mode enabled.
            if (config != null)
            {
                if (config.getSettings() != null)
                {
                    if (config.getSettings().getGeneral() != null)
                    {
                        isPassiveDisabled = config.getSettings().getGeneral().isPassiveDisabledForApp(getApplicationContext().getPackageName());
                    }
                }
            }

            EDebug.l("PassiveWorker::doWork() isPassiveDisabled -> " + isPassiveDisabled);

            if (isPassiveDisabled)
            {
                EDebug.l("PassiveWorker::doWork() isPassiveDisabled == TRUE");
                return Result.success();
            }

            // Skips the session when the battery is below the configured minimum, e.g. minimum 20
            // and level 15. If the minimum is null or the config is missing, there is no battery
            // check.
            if ((config != null) && (config.minBatteryPercent != null) && (config.minBatteryPercent > NetworkUtils.getBatteryLevel(getApplicationContext())))
            {
                EDebug.l("PassiveWorker::doWork(): Battery is below min level");
                return Result.success();
            }

            // Registered before binding so that timeout changes sent during the whole session are
            // caught; both exit paths unregister it.
            registerStateReceiver();

            DebugReporter.getInstance().snapshot(getApplicationContext(), DebugReporter.DebugEvent.PASSIVE_WORKER_START);


            EDebug.l("PassiveWorker::doWork()");
            // The same preference is written again when doWork finishes, so it holds the start
            // time during a run and the end time after it.
            SdkPreferences.getInstance(context).setLatestPassiveWorkerStartTimestamp(System.currentTimeMillis());


            long startTimestamp = System.currentTimeMillis();


            try
            {
                // A failure while reading these settings is silently ignored and leaves the
                // defaults or earlier values in place.
                if ((config != null) && (config.getSettings() != null) && (config.getSettings().getPassiveMeasurement() != null))
                {
                    batteryTimeoutSec = config.getSettings().getPassiveMeasurement().getMaxWorkerSessionTime(context);
                    chargingTimeoutSec = config.getSettings().getPassiveMeasurement().getMaxWorkerSessionTimeInCharging(context);
                    passiveLimit = config.getSettings().getPassiveMeasurement().maxSendLimitMB.intValue();
                }
            } catch (Exception e)
            {
            }


            // First deadline uses the battery timeout, e.g. 540 s gives start + 540000 ms; the
            // loop recomputes it each pass.
            long timeoutTimestamp = startTimestamp + batteryTimeoutSec * 1000L;


            final String uniqueId = SdkPreferences.getInstance(context).getUniqueId();
            final String customerTag = SdkPreferences.getInstance(context).getCustomerTag();
            final String customerId = SdkPreferences.getInstance(context).getCustomerId();
            final String location = getInputData().getString("LOCATION_KEY");


            // Binding is asynchronous: this callback fires later on the main thread. Only then do
            // the messengers exist and the work data go out.
            serviceConnection = new ServiceConnection()
            {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service)
                {
                    EDebug.l("PassiveWorker::onServiceConnected() -> " + name.toString());
                    replyMessenger = new Messenger(new ServiceMessageHandler());
                    serviceMessenger = new Messenger(service);
                    isServiceBound = true;

                    sendWorkData(uniqueId, location, customerTag, customerId);
                }

                @Override
                public void onServiceDisconnected(ComponentName name)
                {
                    EDebug.l("PassiveWorker::onServiceDisconnected() -> " + name.toString());

                    serviceMessenger = null;
                    isServiceBound = false;
                }
            };


            Intent intent = new Intent("com.bradania.android.sdk.passive.START_SERVICE");
            intent.setPackage(context.getPackageName());

            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> query = pm.queryIntentServices(intent, PackageManager.GET_META_DATA);
            ResolveInfo serviceInfoBest = null;
            int minVersion = 0;


            // Picks the service with the highest positive integer "version" meta-data. On a tie
            // the first one is kept, and entries with version 0 or less never win.
            if (!query.isEmpty())
            {
                for (ResolveInfo info : query)
                {
                    final Bundle metaData = info.serviceInfo.metaData;
                    if (metaData != null)
                    {
                        if (metaData.containsKey("version"))
                        {
                            final int currentVersion = info.serviceInfo.metaData.getInt("version");
                            if (currentVersion > minVersion)
                            {
                                minVersion = currentVersion;
                                serviceInfoBest = info;
                            }
                        }
                    }
                }
            }


            // When no service declares a usable version, the first match is used. With no match at
            // all, the intent stays implicit with only the package set.
            if ((serviceInfoBest == null) && (!query.isEmpty()))
            {
                serviceInfoBest = query.get(0);
            }


            if (serviceInfoBest != null)
            {
                ComponentName comp = new ComponentName(serviceInfoBest.serviceInfo.packageName, serviceInfoBest.serviceInfo.name);
                // Copies the intent before setting the explicit component, so the binding targets
                // exactly the chosen service.
                intent = new Intent(intent);
                intent.setComponent(comp);

                int v = 0;
                final Bundle metaData = serviceInfoBest.serviceInfo.metaData;
                if (metaData != null)
                {
                    if (metaData.containsKey("version"))
                    {
                        v = serviceInfoBest.serviceInfo.metaData.getInt("version");
                    }
                }


                EDebug.l("PassiveWorker::doWork(): Launch intent -> " + serviceInfoBest.serviceInfo.packageName + " | v." + v);
            }


            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);


            NetworkUtils.scheduleWakeup(getApplicationContext(), 300 * 1000L);

            // Set true so the loop runs its first pass even though the binding may not have
            // completed yet.
            isServiceAlive = true;

            // Stops when the deadline passes or when sendPing clears isServiceAlive. Ping replies
            // only set the flag back to true.
            while (System.currentTimeMillis() <= timeoutTimestamp && isServiceAlive)
            {
                NetworkUtils.sleep(10 * 1000L);

                int timeoutSec = batteryTimeoutSec;
                final Boolean isCharging = NetworkUtils.isCharging(context);
                EDebug.l("PassiveWorker::isCharging -> " + isCharging);

                if (isCharging != null && isCharging)
                {
                    timeoutSec = chargingTimeoutSec;
                }

                // The deadline is always measured from the session start. Plugging in or
                // unplugging the charger switches it between the two timeouts, e.g. a charging
                // timeout of 1200 s makes the deadline start + 1200000 ms.
                timeoutTimestamp = startTimestamp + (timeoutSec * 1000L);
                sendPing();

                EDebug.l("PassiveWorker::Timeout: " + System.currentTimeMillis() + " | " + timeoutTimestamp);
            }

            long total = System.currentTimeMillis() - startTimestamp;
            float totalInMin = (float) total / 1000.0f / 60.0F;

            EDebug.l("PassiveWorker::EXIT! Execution time: " + totalInMin + " min.");

            // Tells listeners in the app that the passive worker finished. The broadcast is
            // skipped if anything above threw.
            Bundle bundle = new Bundle();
            bundle.putString("state", "PW_FINISHED");
            NetworkUtils.broadcastState(getApplicationContext(), bundle);

        } catch (Exception e)
        {
            EDebug.l(e);
        }


        // Runs after both normal completion and an exception. Unbinding fails when the service was
        // never bound or onStopped already unbound it, and that failure is ignored.
        try
        {
            getApplicationContext().unbindService(serviceConnection);
        } catch (Exception e)
        {
        }


        try
        {
            if (stateReceiver != null)
            {
                getApplicationContext().unregisterReceiver(stateReceiver);
            }
        } catch (Exception e)
        {
        }

        SdkPreferences.getInstance(getApplicationContext()).setLatestPassiveWorkerStartTimestamp(System.currentTimeMillis());

        return Result.success();
    }


    /**
     * Sends the identifiers and location string as code 1, with replyMessenger set so the
     * service's counter and ping replies reach ServiceMessageHandler. Nothing is sent if the
     * connection has not been made.
     */
    private void sendWorkData(String uniqueID, String location, String customerTag, String customerID)
    {
        if (!isServiceBound) return;


        Bundle bundle = new Bundle();
        bundle.putString("uniqueID", uniqueID);
        bundle.putString("customerTag", customerTag);
        bundle.putString("customerID", customerID);
        bundle.putString("locationStr", location);

        Message message = Message.obtain(null, 1, bundle);
        message.replyTo = replyMessenger;

        try
        {
            serviceMessenger.send(message);
        } catch (Exception e)
        {
            EDebug.l(e);
        }
    }



    /**
     * Compresses the text and posts it as JSON to the logger URL plus "/logPM". A URL override
     * from ConfigLoader takes precedence over the app config.
     */
    public static boolean sendLogPM(Context context, String str)
    {
        str = HttpUtils.compressString(str);

        int code = 0;
        String serverURL = AppConfigLoader.loadConfig(context).getLoggerUrl();

        final String overriddenServerURL = ConfigLoader.getOverrideUrl(context);

        if (overriddenServerURL != null)
        {
            serverURL = overriddenServerURL;
        }

        // The log permission is checked only when the target URL contains this host name; other
        // URLs skip the check.
        if(serverURL.contains("telemetry-sink.example"))
        {
            if (!AppConfigLoader.loadConfig(context).isLogPermission())
            {
                EDebug.l("PassiveWorker::SendToLogPM - permission denied");
                return false;
            }
        }

        // Uploads happen only on Wi-Fi; otherwise the method returns false without sending.
        if (!NetworkUtils.isWifiConnected(context))
        {
            EDebug.l("PassiveWorker::SendToLogPM - only wifi send allowed");
            return false;
        }

        EDebug.l("SpeedTest::sendToLogPM: " + serverURL);

        try
        {
            RequestBody body = RequestBody.create(MediaType.get("application/json; charset=utf-8"), str);
            // The call runs synchronously on the calling thread, so callers must not be on the
            // main thread.
            code = ApiClient.getInstance().probeApi.postLogs(serverURL + "/logPM", body).execute().code();
        } catch (Exception e)
        {
            EDebug.l("Error send LogPM: " + e);
        }
        // Only HTTP 200 counts as success. A network error leaves code at 0, and both that and any
        // other status return false.
        if (code == 200)
        {
            return true;
        } else
        {
            return false;
        }
    }
}
