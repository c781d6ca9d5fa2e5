/*
 * Runs a time-limited background measurement session as a bound Android service. onCreate hands
 * start-up to a worker thread. That thread checks config permission, Wi-Fi, the background-testing
 * setting and location permission, and ends the service when any check fails. Otherwise it sets
 * two deadlines, registers two receivers, and starts the observer loop, the shared
 * PassiveMeasurementThread collector and location updates. Locations reach the collector through
 * one listener, from system updates, the stored last location, client registration or a broadcast,
 * and each one restarts a timeout thread. The observer loop checks the deadline every minute and
 * pings bound Messenger clients; on timeout it saves and calls finishService, which stops
 * everything and kills the process.
 */
package com.bradania.android.sdk.Services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.bradania.android.sdk.Public.EDebug;

import com.google.gson.Gson;
import internal.probe.android.core.tasks.CrashHandler;
import app.sdk.core.impl.geofence.ActiveTimeCounter;
import app.geofence.ProbeExtras;
import app.geofence.listener.LocationCallback;
import app.geofence.listener.LocationHelper;
import app.geofence.listener.LocationService;
import app.location.GridStartPoint;
import config.model.Config;
import app.prefs.ConfigLoader;
import app.prefs.DebugReporter;
import app.prefs.LocationUtils;
import app.prefs.NetworkUtils;
import app.prefs.SdkPreferences;
import app.speed.probe.AppConfigLoader;
import passive.measure.PassiveMeasurementThread;
import passive.measure.PassiveMode;
import app.sdk.core.impl.passive.PassiveModeManager;

import java.util.ArrayList;

public class PassiveMeasurementsService extends Service {

    /**
     * initPms replaces this default with the configured sendInterval multiplied by 1000.
     */
    public static Long sendInterval = 60L;
    /**
     * Set only when the config gives lowPowerMode, and true only on API levels above N; it decides
     * whether scheduleCacheFlush does anything.
     */
    public static boolean useLowPower = false;
    public static boolean wifiOnlyMode = false;
    public static String tagSetting ;

    public static Integer maxRetries = 10;

    /**
     * Both flags are written from receiver callbacks, and volatile makes those writes visible to
     * other threads that read them.
     */
    public static volatile boolean activeTestWorking = false;
    public static volatile boolean wstWorking = false;

    /**
     * These are static and initPms fills them only while they are null, so within one process they
     * keep their first value unless message 6 overwrites them; the process kill in onDestroy
     * resets them.
     */
    private static Long deadlineMillis = null;
    private static Long alternateDeadlineMillis = null;

    /**
     * timeout of no location
     */
    private long locationTimeout = 10 * 1000;

    private long backgroundInterval;

    private int maxTestCount;

    /**
     * `new IncomingHandler()` runs while the service is constructed on the main thread, so
     * incoming client messages are handled on the main looper.
     */
    Messenger messenger = new Messenger(new IncomingHandler());

    Thread observerThread = null;
    Thread locationThread = null;
    Thread counterThread = null;

    /**
     * Holds the process-wide collector singleton; startCollector fetches it again and gives it the
     * application context before starting it.
     */
    PassiveMeasurementThread collector = PassiveMeasurementThread.getInstance();

    LocationHelper locationScheduler = null;
    LocationCallback locationListener = null;
    /**
     * Becomes true once startPassiveLocationUpdates has run, which stops the observer loop from
     * starting updates again.
     */
    boolean locationRequested = false;

    BroadcastReceiver activeTestReceiver = null;
    BroadcastReceiver stateReceiver = null;
    Location lastLocation = null;

    /**
     * When true, a null location or a timeout with no stored location makes the collector receive
     * task 1; the LOCATION_REQUIRED broadcast overwrites it.
     */
    public static boolean isLocationRequired = true;
    /**
     * Recorded in onCreate and used as the base when message 6 resets both deadlines.
     */
    long startTimeMillis;

    Gson helper = new Gson();

    /**
     * Reply messengers of bound clients: message 1 adds one, message 2 removes one, and the
     * observer loop drops any whose send fails with RemoteException.
     */
    static ArrayList<Messenger> clients = new ArrayList<>();

    /**
     * Counts observer-loop passes, about one per minute, and is sent to clients as arg1 of message
     * 3.
     */
    int counter = 0;
    private Handler handler = new Handler();

    /**
     * The deadline is checked before the sleep so an expired session stops at once, and again
     * after the sleep because a minute has passed; an interrupt during the sleep, as stopThreads
     * sends, ends the loop through the catch.
     */
    private void runObserverLoop() {
        while (!Thread.interrupted()) {
            counter++;
            EDebug.l("#### ObserverThread: PassiveMeasurementsService:: size: " + clients.size() + " counter: " + counter);

            // Check time limits
            if (isTimeLimitReached()) {
                stopOnTimeout();
                return;
            }

            // Sleep for 1 min
            try {
                Thread.sleep(60 * 1000);
            } catch (Exception e) {
                EDebug.l(e);
                return;
            }

            try {
                // Verify time and location data every 1 min
                if (isTimeLimitReached()) {
                    stopOnTimeout();
                    return;
                }

                // Get Wifi Location from DB, if it exists
                checkLocation();

                // Starts location updates here only if initPms has not started them yet.
                if (!locationRequested) {
                    // Start Location Updates
                    startPassiveLocationUpdates();
                }

            } catch (Exception e) {
                EDebug.l(e);
            }

            // Notify all clients with progress
            for (int i = clients.size() - 1; i >= 0; i--) {
                try {
                    clients.get(i).send(Message.obtain(null, 3, counter, 0));
                } catch (RemoteException e) {
                    clients.remove(i);
                } catch (Exception e) {
                    EDebug.l(e);
                }
            }
        }
    }

    /**
     * Acts as a staleness timer: if no newer location interrupts it within locationTimeout (10 000
     * ms by default), it feeds the stored last location back to the listener. The listener then
     * restarts this timer, so a stored location is re-sent once per timeout. If there is no stored
     * location or no listener and a location is required, the collector gets task 1 instead.
     */
    private void fetchLocationWithTimeout() {
        try {
            Thread.sleep(locationTimeout);
            Location location = SdkPreferences.getInstance(getApplicationContext()).getLastLocation();
            if (location != null && locationListener != null) {
                locationListener.onLocation(location);
            } else if (isLocationRequired) {
                collector.postTask(1);
            }
        } catch (InterruptedException e) {
            // a new location has been received meanwhile
        } catch (Exception e) {
            EDebug.l(e);
        }
    }

    private void flushStorage() {
        ProbeExtras.getInstance(getApplicationContext()).flush();
    }



    /**
     * Runs on the thread from startInitThread. Any failing gate calls finishService and returns
     * before deadlines, receivers or threads exist. Exceptions while reading config are only
     * logged, so the fallback deadlines below still apply.
     */
    private void initPms() {
        try {
            if (!AppConfigLoader.loadConfig(getApplicationContext()).hasPassivePermission()) {
                EDebug.l("PassiveMeasurementsService::initPMS: PassiveWorker - permission denied");

                finishService();
                return;
            }

            if (AppConfigLoader.loadConfig(getApplicationContext()).isWifiOnly()
                    && !NetworkUtils.isWifiConnected(getApplicationContext())) {
                EDebug.l("PassiveMeasurementsService::initPMS: - TestsWithWifiConnectionOnly");

                finishService();
                return;
            }

            if (!SdkPreferences.getInstance(getApplicationContext()).getSettingsBackgroundNetworkTesting()) {
                EDebug.l("PassiveMeasurementsService::initPMS: getSettingsBackgroundNetworkTesting == false");

                finishService();
                return;
            }

            if (!LocationUtils.hasLocationPermission(getApplicationContext())) {
                EDebug.l("@ PassiveMeasurementsService::initPMS() LocationPermission not allowed");

                finishService();
                return;
            }

            Config config = ConfigLoader.load(getApplicationContext(), null);

            if (config != null && config.getSettings() != null && config.getSettings().getPassiveMeasurement() != null) {
                // The config values are in seconds; for example, a session time of 540 gives a
                // deadline of now plus 540 000 ms.
                if (deadlineMillis == null) {
                    deadlineMillis = System.currentTimeMillis() + (config.getSettings().getPassiveMeasurement().getMaxWorkerSessionTime(getApplicationContext()) * 1000L);
                }
                if (alternateDeadlineMillis == null) {
                    alternateDeadlineMillis = System.currentTimeMillis() + (config.getSettings().getPassiveMeasurement().getMaxWorkerSessionTimeInCharging(getApplicationContext()) * 1000L);
                }

                // Also given in seconds and converted to milliseconds for the sleep in
                // fetchLocationWithTimeout.
                locationTimeout = config.getSettings().getPassiveMeasurement().getMaxValidLocationTime(getApplicationContext()) * 1000L;

                if (config.getSettings().getPassiveMeasurement().lowPowerMode != null) {
                    // Build.VERSION_CODES.N itself is excluded, so low-power mode needs API 25 or
                    // higher even when the config enables it.
                    useLowPower = config.getSettings().getPassiveMeasurement().lowPowerMode && Build.VERSION.SDK_INT > Build.VERSION_CODES.N;
                }

                wifiOnlyMode = config.getSettings().getPassiveMeasurement().wifiOnly;
                maxRetries = config.getSettings().getPassiveMeasurement().maxRetries;
                tagSetting = config.getSettings().getPassiveMeasurement().tag;
                sendInterval = config.getSettings().getPassiveMeasurement().sendInterval * 1000L;
            }
        } catch (Exception e) {
            EDebug.l(e);
        }

        // Used when the config lacks passive-measurement settings or reading it threw: 9 * 60 *
        // 1000 = 540 000 ms, nine minutes from now.
        if (deadlineMillis == null) {
            deadlineMillis = System.currentTimeMillis() + 9 * 60 * 1000;
        }
        if (alternateDeadlineMillis == null) {
            alternateDeadlineMillis = System.currentTimeMillis() + 9 * 60 * 1000;
        }

        Bundle bundle = new Bundle();
        bundle.putString("state", "PMS_STARTED");
        NetworkUtils.broadcastState(getApplicationContext(), bundle);

        DebugReporter.getInstance().snapshot(getApplicationContext(), DebugReporter.DebugEvent.PASSIVE_SERVICE_START);

        // Receivers are registered before any worker starts so the active-test and state flags are
        // tracked from the start.
        registerActiveTestReceiver();
        createStateReceiver();

        // Collector must be running before location updates start, because the location listener
        // calls into it right away through checkLocation.
        scheduleCacheFlush();

        logLocationStatus();
        startObserverThread();
        // startCollector blocks this init thread until the collector reports ready, so the
        // location updates started next can hand data to it.
        startCollector();
        startPassiveLocationUpdates();
    }

    /**
     * initPms reads config and waits on the collector, so it runs on its own thread instead of the
     * main thread that calls onCreate.
     */
    private void startInitThread () {
        new Thread(this::initPms).start();
    }

    /**
     * Only in low-power mode: starts ProbeExtras and posts one flush 10 000 ms later on the
     * main-thread handler.
     */
    private void scheduleCacheFlush() {
        if (useLowPower) {
            ProbeExtras.getInstance(getApplicationContext()).start();
            handler.postDelayed(this::flushStorage, 10 * 1000);
        }
    }



    private void createStateReceiver() {
        stateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // Broadcasts without a non-null "state" extra are ignored; other state values
                    // leave wstWorking unchanged.
                    if (intent == null || intent.getExtras() == null || intent.getExtras().getString("state", null) == null) {
                        return;
                    }
                    String wstState = intent.getExtras().getString("state", "");

                    if (wstState.contentEquals("WST_STARTED")) {
                        wstWorking = true;
                    } else if (wstState.contentEquals("WST_FINISHED")) {
                        wstWorking = false;
                    }
                } catch (Exception e) {
                    EDebug.l(e);
                }

            }
        };
        IntentFilter stateFilter = new IntentFilter("com.bradania.android.sdk.STATE");
        // The three-argument registerReceiver with flags exists from API 26; RECEIVER_NOT_EXPORTED
        // keeps broadcasts from other apps out of this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(stateReceiver, stateFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(stateReceiver, stateFilter);
        }
    }

    private void registerActiveTestReceiver() {
        activeTestReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                EDebug.l("! listenActiveTestsChanges()");
                if (intent == null || intent.getAction() == null) {
                    return;
                }
                Bundle b = intent.getExtras();
                EDebug.l("! listenActiveTestsChanges(): action -> " + intent.getAction());
                if (intent.getAction().contentEquals("com.bradania.android.sdk.ACTIVE_TEST_IS_WORKING_ACTION")) {
                    activeTestWorking = true;
                } else if (intent.getAction().contentEquals("com.bradania.android.sdk.ACTIVE_TEST_FINISHED_ACTION")) {
                    activeTestWorking = false;
                } else if (intent.getAction().contentEquals("com.bradania.android.sdk.LOCATION_REQUIRED_ACTION") && b != null) {
                    isLocationRequired = b.getBoolean("isLocation", true);
                    // A local copy is taken so the null check and the call use the same listener
                    // even if startPassiveLocationUpdates replaces the field on another thread.
                    LocationCallback listener = locationListener;
                    if (listener == null) {
                        return;
                    }
                    // Required: onLocation(null) makes the listener post task 1. Not required: a
                    // new Location with provider "DEBUG" and zero coordinates is sent so the
                    // collector still receives a location.
                    if (isLocationRequired) {
                        listener.onLocation(null);
                    } else {
                        EDebug.l("*DEBUG -> DUMMY LOCATION: onCreate");
                        Location loc = new Location("DEBUG");
                        listener.onLocation(loc);
                    }
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.bradania.android.sdk.ACTIVE_TEST_IS_WORKING_ACTION");
        intentFilter.addAction("com.bradania.android.sdk.ACTIVE_TEST_FINISHED_ACTION");
        intentFilter.addAction("com.bradania.android.sdk.LOCATION_REQUIRED_ACTION");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(activeTestReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(activeTestReceiver, intentFilter);
        }
    }

    /**
     * Only logs why a location may be missing. useLocFromDB means permission or the location
     * setting is missing but a stored location exists. For example, with permission granted,
     * location off and a stored fix, it logs both not_enabled and db_location.
     */
    private void logLocationStatus() {
        // Check debug information
        boolean perm = LocationUtils.hasLocationPermission(getApplicationContext());
        boolean loc = LocationUtils.isLocationEnabled(getApplicationContext());

        boolean useLocFromDB = !(perm && loc) && SdkPreferences.getInstance(getApplicationContext()).getLastLocation() != null;

        if (!perm) {
            EDebug.l("@ PassiveMeasurementsService: PMServ_disallowed_location_perm");
        }
        if (!loc) {
            EDebug.l("@ PassiveMeasurementsService: PMServ_location_not_enabled");
        }
        if (useLocFromDB) {
            EDebug.l("@ PassiveMeasurementsService: PMServ_db_location");
        }
        if (!(perm && loc) && !useLocFromDB) {
            EDebug.l("@ PassiveMeasurementsService: PMServ_none_location");
        }
    }





    /**
     * Skips the stored-location lookup while a timeout thread is still running, that is, while a
     * location arrived within the last locationTimeout. passiveMode is read on the calling thread
     * before the worker starts.
     */
    private void checkLocation() {
        PassiveMode passiveMode = PassiveModeManager.getInstance().getMode(getApplicationContext());

        // a location was received recently and its timeout thread is still running
        if (locationThread != null && locationThread.getState() != Thread.State.TERMINATED) {
            EDebug.l("PassiveMeasurementsService::checkLocation() -> something happens. No need Wifi location");
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The stored location takes priority. An active request is made only in aggressive
                // mode, and with neither, nothing happens until the next observer pass.
                Location dbLocation = SdkPreferences.getInstance(getApplicationContext()).getLastLocation();
                if (dbLocation != null) {
                    EDebug.l("PassiveMeasurementsService::checkLocation() -> USE WIFI LOCATION FROM DB");
                    EDebug.l("@ PassiveMeasurementsService: PMServ_db_location_3");
                    if (locationListener != null) {
                        locationListener.onLocation(dbLocation);
                    }
                } else if (passiveMode.aggressiveLocationRequest) {
                    DebugReporter.getInstance().snapshot(getApplicationContext(), DebugReporter.DebugEvent.PASSIVE_SERVICE_FORCE_REQUEST_LOCATION);
                    EDebug.l("PassiveMeasurementsService::checkLocation(): active location START");
                    requestLocation();
                }
            }
        }).start();
    }

    /**
     * Makes a one-shot request and forwards its result to whichever listener the field holds when
     * the callback fires; a failure is only logged.
     */
    private void requestLocation() {
        EDebug.l("PassiveMeasurementsService::requestLocation()");
        LocationUtils.requestLocation(getApplicationContext(), new LocationCallback() {
            @Override
            public void onLocation(Location location) {
                locationListener.onLocation(location);
            }

            @Override
            public void onFailed(String s) {
                EDebug.l("PassiveMeasurementsService::requestLocation():onFailed: " + s);
            }
        });
    }

    /**
     * Each call creates a new scheduler and a new listener, which replace the fields. Updates are
     * requested with a 10 000 ms argument, and checkLocation then seeds the listener with the
     * stored location if one exists.
     */
    private void startPassiveLocationUpdates() {
        locationScheduler = LocationService.create(getApplicationContext(), "SC_PASSIVE");

        locationListener = new LocationCallback() {
            @Override
            public void onLocation(Location location) {
                // A real location is kept and broadcast as PMS_NL, then passed to the collector as
                // its location, task 2 and an update notice. Restarting the timeout thread comes
                // last so the staleness timer counts from this location.
                if (location != null) {
                    lastLocation = location;

                    Bundle bundle = new Bundle();
                    bundle.putString("state", "PMS_NL");
                    NetworkUtils.broadcastState(getApplicationContext(), bundle);

                    collector.setLocation(location);
                    collector.postTask(2);
                    collector.onLocationUpdated();
                    startLocationThread();
                } else if (isLocationRequired) {
                    collector.postTask(1);
                }
            }

            @Override
            public void onFailed(String s) {
                EDebug.l("@ PassiveMeasurementsService::startPassiveLocationUpdates():onFailed: " + s);
            }
        };
        locationScheduler.startLocationUpdates(10 * 1000L, locationListener);
        locationRequested = true;

        checkLocation();
    }

    /**
     * Interrupting the previous timer means only the newest location's timer can fire; if start
     * throws, the field is cleared so checkLocation does not treat a dead thread as running.
     */
    private void startLocationThread() {
        if (locationThread != null) {
            locationThread.interrupt();
        }
        locationThread = new Thread(this::fetchLocationWithTimeout);
        try {
            locationThread.start();
        } catch (Exception e) {
            EDebug.l(e);
            if (locationThread != null) {
                locationThread.interrupt();
                locationThread = null;
            }
        }
    }


    /**
     * Polls every 10 ms until the collector is ready, blocking the caller; any exception from
     * start or the wait is logged and the wait ends.
     */
    private void startCollector() {
        collector = PassiveMeasurementThread.getInstance();
        collector.setContext(getApplicationContext());
        try {
            collector.start();
            while (!collector.isReady()) {
                Thread.sleep(10);
            }
        } catch (Exception e) {
            EDebug.l(e);
        }
    }

    /**
     * Uses the alternate deadline only when the preference is Boolean.TRUE; null counts as false.
     * For example, with a deadline of start plus 540 000 ms, the check turns true 540 001 ms after
     * start. maxTimeReached in the passive mode forces true, and an exception returns whatever
     * test held before it was thrown.
     */
    private boolean isTimeLimitReached() {
        boolean test = false;
        try {
            // Time & Location data
            Boolean useAlternateDeadline = NetworkUtils.getUseAlternateDeadline(getApplicationContext());
            test = useAlternateDeadline != null && useAlternateDeadline
                    ? System.currentTimeMillis() > alternateDeadlineMillis
                    : System.currentTimeMillis() > deadlineMillis;

            PassiveMode passiveMode = PassiveModeManager.getInstance().getMode(getApplicationContext());

            if (passiveMode.maxTimeReached) {
                EDebug.l("!!! PassiveMeasurementsService::startCounterThread: reachMaxCollectionTime == true");
                DebugReporter.getInstance().snapshot(getApplicationContext(), DebugReporter.DebugEvent.PASSIVE_SERVICE_REACH_MAX_COLLECTION_TIME);
                return true;
            }
        } catch (Exception e) {
            EDebug.l(e);
        }
        return test;
    }


    /**
     * Thread monitors time limit and location updates
     */
    private void startObserverThread() {
        observerThread = new Thread(this::runObserverLoop);
        observerThread.start();
    }


    /**
     * Runs on the observer thread: it asks the collector to save and waits 3 s before
     * finishService quits the collector.
     */
    private void stopOnTimeout() {
        // Time limit reached
        EDebug.l("!!! PassiveService timeout. KILL SERVICE!");
        try {
            if (collector != null) {
                collector.requestSave();
                Thread.sleep(3000);
            }
        } catch (Exception e) {
            EDebug.l(e);
        }
        finishService();
    }

    private void stopHandler() {
        if (collector != null) {
            collector.quit();
        }
    }

    /**
     * The order matters: location updates stop and the collector quits before threads are
     * interrupted, so no new locations reach a stopped collector. Each receiver is unregistered in
     * its own try because unregistering one that was never registered throws. It may run on the
     * init, observer or main thread, and it ends in onDestroy, which kills the process.
     */
    private void finishService() {
        try {
            EDebug.l("@@@ PassiveMeasurementsService::finishService()");
            if (locationScheduler != null) {
                locationScheduler.stopLocationUpdates();
            }
            stopHandler();
            stopThreads();


            try {
                if (activeTestReceiver != null) {
                    unregisterReceiver(activeTestReceiver);
                }
            } catch (Exception e) {
                EDebug.l(e);
            }
            try {
                if (stateReceiver != null) {
                    unregisterReceiver(stateReceiver);
                }
            } catch (Exception ignored) {
            }

            clients.clear();
        } catch (Exception e) {
            EDebug.l(e);
        }

        try {
            stopSelf();
            onDestroy();
        } catch (Exception e) {
            EDebug.l(e);
        }
    }

    /**
     * Repeats the location-update stop so calling this method alone also halts updates; each
     * thread is interrupted and its field cleared.
     */
    private void stopThreads() {
        if (locationScheduler != null) {
            locationScheduler.stopLocationUpdates();
        }

        if (counterThread != null) {
            counterThread.interrupt();
            counterThread = null;
        }
        if (observerThread != null) {
            observerThread.interrupt();
            observerThread = null;
        }
        if (locationThread != null) {
            locationThread.interrupt();
            locationThread = null;
        }
    }


    /**
     * Bound clients talk to the service only through this Messenger, which delivers their messages
     * to IncomingHandler.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The uncaught-exception handler is set for every thread in the process. The two preference
     * values are read here, and the rest of start-up moves to the init thread.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        startTimeMillis = System.currentTimeMillis();
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getApplicationContext()));
        EDebug.initWritableLogs(getApplicationContext());
        EDebug.l("PassiveMeasurementsService::onCreate()");

        ActiveTimeCounter.getInstance().start("F_PM_TOTAL_ACTIVE_TIME");

        maxTestCount = SdkPreferences.getInstance(getApplicationContext()).getLocationHelperMinValidAccuracy();
        backgroundInterval = SdkPreferences.getInstance(getApplicationContext()).getLocationHelperMaxValidTimeMs();

        startInitThread();
    }

    /**
     * The active-time counter is stopped and the snapshot taken first, because killProcess on the
     * service's own pid ends the whole process and resets every static field.
     */
    @Override
    public void onDestroy() {
        ActiveTimeCounter.getInstance().stop(getApplicationContext(), "F_PM_TOTAL_ACTIVE_TIME");
        try {
            DebugReporter.getInstance().snapshot(getApplicationContext(), DebugReporter.DebugEvent.PASSIVE_SERVICE_ON_DESTROY);
            EDebug.l("@@@ PassiveMeasurementsService::onDestroy(): KILL PROCESS");

            android.os.Process.killProcess(android.os.Process.myPid());
        } catch (Exception e) {
            EDebug.l(e);
        }
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        EDebug.l("@@@ PassiveMeasurementsService::onLowMemory()");
        // Low memory ends the session the same way a timeout does, but without requesting a save
        // first.
        finishService();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Removing the app's task ends the session the same way, without requesting a save first.
        finishService();
    }

    /**
     * Incoming codes: 1 registers a client, 2 unregisters, 4 answers a liveness ping, 5 forces a
     * save and 6 changes the session length; code 3 is only sent outward as progress.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: // register client
                    // Save client data
                    try {
                        // msg.obj must be a Bundle. A cast or parse failure here is only logged,
                        // and the reply messenger is still registered in the separate try below.
                        String customerTag = ((Bundle) msg.obj).getString("customerTag");
                        String customerId = ((Bundle) msg.obj).getString("customerID");
                        String uniqueId = ((Bundle) msg.obj).getString("uniqueID");
                        String locationStr = ((Bundle) msg.obj).getString("locationStr");

                        EDebug.l("IncomingHandler::MSG_REGISTER_CLIENT: customerTag -> " + customerTag);
                        EDebug.l("IncomingHandler::MSG_REGISTER_CLIENT: customerID -> " + customerId);
                        EDebug.l("IncomingHandler::MSG_REGISTER_CLIENT: uniqueID -> " + uniqueId);
                        EDebug.l("IncomingHandler::MSG_REGISTER_CLIENT: locationStr -> " + locationStr);

                        if (collector != null) {
                            collector.setUniqueId(uniqueId);
                            collector.setCustomerTag(customerTag);
                            collector.setCustomerId(customerId);
                        }

                        // A non-empty locationStr is parsed from JSON into a GridStartPoint, and
                        // its location is passed to the listener like any other fix.
                        if (locationStr != null && !locationStr.isEmpty()) {
                            Location location = null;
                            try {
                                GridStartPoint gridStartPoint = new Gson().fromJson(locationStr, GridStartPoint.class);
                                location = gridStartPoint.toLocation();
                            } catch (Exception e) {
                                EDebug.l(e);
                            }
                            if (location != null) {
                                if (locationListener != null) {
                                    locationListener.onLocation(location);
                                    EDebug.l("IncomingHandler::MSG_REGISTER_CLIENT: Valid locationListener");
                                } else {
                                    EDebug.l("@ IncomingHandler::MSG_REGISTER_CLIENT: INVALID locationListener!!!");
                                }
                            }
                        }
                    } catch (Exception e) {
                        EDebug.l(e);
                    }


                    try {
                        // No duplicate check is made, so a messenger that registers twice appears
                        // twice and gets each progress message twice.
                        if (msg.replyTo != null) {
                            clients.add(msg.replyTo);
                        }

                        for (Messenger cl : clients) {
                            EDebug.l(cl.toString());
                        }
                    } catch (Exception e) {
                        EDebug.l(e);
                    }
                    break;

                case 2: // unregister client
                    // Removes only the first entry equal to replyTo.
                    clients.remove(msg.replyTo);
                    break;

                case 5: // force save data
                    EDebug.l("IncomingHandler::MSG_FORCE_SAVE_DATA");
                    if (collector != null) {
                        collector.requestSave();
                    }
                    break;

                case 6: // change service living time
                    EDebug.l("IncomingHandler::MSG_CHANGE_SERVICE_LIVING_TIME");
                    Bundle b = (Bundle) msg.obj;
                    // getLong returns 0 when the key is missing, and a value of 0 or below is
                    // ignored. The value is in milliseconds from onCreate; for example, 300 000
                    // sets both deadlines to startTimeMillis plus five minutes.
                    long newServiceLivingTime = b.getLong("serviceLivingTime");

                    EDebug.l("IncomingHandler::MSG_CHANGE_SERVICE_LIVING_TIME: newServiceLivingTime -> " + newServiceLivingTime);
                    if (newServiceLivingTime > 0) {
                        EDebug.l("IncomingHandler::MSG_CHANGE_SERVICE_LIVING_TIME: time BEFORE -> " + deadlineMillis + " | " + alternateDeadlineMillis);
                        deadlineMillis = startTimeMillis + newServiceLivingTime;
                        alternateDeadlineMillis = startTimeMillis + newServiceLivingTime;
                        EDebug.l("IncomingHandler::MSG_CHANGE_SERVICE_LIVING_TIME: time AFTER -> " + deadlineMillis + " | " + alternateDeadlineMillis);
                    }

                    break;
                case 4: // reply that the service is alive
                    try {
                        // Replies with what=4, arg1=1, arg2=1; a null replyTo throws, and the
                        // exception is logged.
                        msg.replyTo.send(Message.obtain(null, 4, 1, 1));
                    } catch (Exception e) {
                        EDebug.l(e);
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
}
