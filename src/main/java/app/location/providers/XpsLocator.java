package app.location.providers;

import scans.LocationReport;
import history.HistoryWindow;
import wifi.AccessPoint;
import diag.ConfigRecords;
import diag.Diagnostics;
import diag.EventBuilder;
import diag.Log2;
import diag.SystemDump;
import platform.ConfigSource;
import util.ApIntersector;
import util.Event;
import util.EventSource;
import util.GeoUtil;
import util.MathUtil;
import util.Pair;
import util.ServingCellFinder;
import util.SetUtil;
import indoor.IndoorDetector;
import engine.Beacon;
import engine.Clock;
import engine.LocalEngine;
import engine.ServingCellCorroborator;
import location.PeriodicRemoteLocation;
import location.ProcessInfo;
import location.RemoteResult;
import location.cell.CellLocationEstimator;
import tracking.GpsTracker;
import tracking.ProviderState;
import cellular.CellInfo2;
import motion.MotionTracker;
import records.RecordFactory;
import records.Summary;
import tile.reader.Settings;
import tile.reader.TileQuery;
import tile.reader.TileRef;
import transport.RemoteUtils;
import scanning.ScanInfo;
import threading.Handler2;
import wps.api.CallbackResult;
import wps.api.FloorInfo;
import wps.api.LocationError;
import wps.api.LocationEstimate;
import wps.api.LocationFix;
import wps.api.VenueInfo;
import system.AppInfo;
import time.LocationInfo;
import time.TimeFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Hybrid (wifi/cell/gps) location provider
 */
public class XpsLocator
        implements LocationProvider, EventSource, Lifecycle {

    private final Log2 log = Log2.forTag("WPS.API.v2.XpsLocationProvider");

    // indoor detection thresholds
    private final IndoorDetector.Thresholds venueThresholds = new IndoorDetector.Thresholds(
            wps.api.XpsConfig.getMinBeaconsInVenue(), wps.api.XpsConfig.getMinBeaconsInSingleVenue(),
            wps.api.XpsConfig.getMinLosBeaconsInVenue(), wps.api.XpsConfig.getMaxVenues());
    /**
     * Floor thresholds apply only to the beacons of the venue already chosen. Both sets are read
     * once per instance, while XpsConfig is rebuilt for every request.
     */
    private final IndoorDetector.Thresholds floorThresholds = new IndoorDetector.Thresholds(
            wps.api.XpsConfig.getMinBeaconsInFloor(), wps.api.XpsConfig.getMinBeaconsInSingleFloor(),
            wps.api.XpsConfig.getMinLosBeaconsInFloor(), wps.api.XpsConfig.getMaxFloors());

    // the context
    private final ConfigSource context;

    // the handler
    private final Handler2 handler;

    // sensors
    private final SensorHub sensors;

    // config
    private XpsConfig config;

    // clock
    private final Clock clock;

    // tile manager (used for location)
    private final Settings tileManager;

    // remote client (used for cache lookups)
    private final PeriodicRemoteLocation remoteClient;

    // local engine
    private final LocalEngine localEngine;

    // cell engine
    private final CellLocationEstimator cellEngine;

    // active request
    private LocationRequest2 request;

    // active properties
    private long period;

    // location refiner
    private final LocationRefiner refiner;

    // static properties
    private final boolean wpsOnly;

    // request state
    private LocationError lastError;
    /**
     * Last local or remote estimate, cleared at each request start.
     */
    private LocationEstimate wpsResult;
    /**
     * Number of periodic updates scheduled. Zero means startup, and it is reset on start and stop.
     */
    private int activeUpdates;
    /**
     * Set at request start and nulled by stopRequest; read only while running.
     */
    private LocationInfo startTime;

    // deferred update task
    private final Runnable updateTask = new Runnable() {
        @Override
        public void run() {
            // request.remote is read when the task runs, so the task must not outlive the request;
            // stopRequest removes it before nulling request. force is false, so it reports only
            // with enough signals.
            updateLocation(false, request.remote);
        }
    };

    // a last-resort forced update task during startup
    private final Runnable startupUpdateTask = new Runnable() {
        @Override
        public void run() {
            // force true makes updateLocation proceed even without enough signals. It runs only
            // while still in startup.
            if (isPeriodic()) {
                updateLocation(true, request.remote);
            }
        }
    };

    // a timeout task
    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            if (isPeriodic()) {
                handleTimeout();
            }
        }
    };

    // a periodic task
    private final Runnable periodicTask = new Runnable() {
        @Override
        public void run() {
            // Each run reschedules itself, so tracking continues until stopRequest removes this
            // task or the request is no longer running.
            runPeriodicUpdate();
            schedulePeriodicUpdate();
        }
    };

    // the provider state
    private final ProviderState providerState;

    // gps tracker
    private final GpsTracker gpsTracker;

    // motion tracker
    private final MotionTracker motionTracker;

    /**
     * Creates a new locator instance
     *
     * @param context the context
     */
    public XpsLocator(ConfigSource context, Handler2 handler, SensorHub sensors,
                      Clock clock, Settings tileManager,
                      PeriodicRemoteLocation remoteClient, boolean wpsOnly) {
        // init
        this.context = context;
        this.handler = handler;
        this.sensors = sensors;
        this.clock = clock;
        this.tileManager = tileManager;
        this.remoteClient = remoteClient;

        // create engines and refiner
        final HistoryWindow history =
                new HistoryWindow(wps.api.XpsConfig.getLocationHistoryThreshold());
        // The same HistoryWindow is shared by localEngine and refiner, so both see the same
        // history.
        this.localEngine = new LocalEngine(clock, history);
        this.cellEngine = new CellLocationEstimator();
        this.refiner = new LocationRefiner(clock, history);

        // store static properties
        this.wpsOnly = wpsOnly;

        // store starting error
        this.lastError = LocationError.WPS_ERROR;

        // create providers
        this.providerState = ProviderState.create(context, "XpsLocationProvider");
        // Replaced in startRequest, so each request reads current configuration values.
        this.config = new XpsConfig();
        this.gpsTracker = GpsTracker.create(context);
        this.motionTracker = MotionTracker.create(context);

        // register as gps and motion listener
        this.gpsTracker.addListener(this);
        // Listeners are added once here; the trackers are started and stopped per request.
        this.motionTracker.addListener(this);

        // init local engine
        localEngine.init();
    }

    @Override
    public boolean isRunning() {
        Handler2.checkThread(this.handler);
        return this.request != null;
    }

    @Override
    public void abort() {
        Handler2.checkThread(this.handler);
        stopRequest();
    }

    /**
     * Handles tracker updates and remote responses
     */
    @Override
    public void onEvent(final Event event) {
        // Events are matched by identity with the two trackers; any other event is taken as a
        // remote response. Each branch posts to the handler so the work runs on the thread the
        // other methods enforce.
        if (event == gpsTracker) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    tileManager.onGpsLocation(gpsTracker.getLocation());
                }
            });
        } else if (event == motionTracker) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    tileManager.onMotionState(motionTracker.getState());
                }
            });
        } else {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    RemoteResult result = remoteClient.processResponses(Collections.singletonList(event));
                    log.info("received remote response: " + result);
                    // fromQueue is true for responses that come through onEvent.
                    onRemoteResult(result, true);
                }
            });
        }
    }

    /**
     * On scan complete (either on error or success)
     * 扫描完成
     *
     * @param wifiScan whether wifi scan is complete
     * @param cellScan whether cell scan is complete
     */
    @Override
    public void onScanComplete(boolean wifiScan, boolean cellScan) {
        Handler2.checkThread(this.handler);
        if (log.isVerbose()) {
            log.info("scan completed: wifi=%s, cell=%s", wifiScan, cellScan);
        }
        // Completion only logs; updates come through onScanUpdate.
        if (!isRunning()) {
            log.warn("received a scan completion when not running");
            return;
        }
    }

    /**
     * On scan update
     *
     * @param wifiScan whether wifi scan is updated
     * @param cellScan whether cell scan is updated
     */
    @Override
    public void onScanUpdate(boolean wifiScan, boolean cellScan, boolean gpsLocation) {
        // Scan updates force an attempt only after startup; during startup they need enough
        // signals. Remote requests are always allowed from here.
        Handler2.checkThread(this.handler);
        if (log.isVerbose()) {
            log.info("scan updated: aps=%s, cells=%s, gps=%s", wifiScan, cellScan, gpsLocation);
        }

        // ignore when not running
        if (!isRunning()) {
            log.warn("received a scan update when not running");
            return;
        }

        // trigger an update
        updateLocation(!isPeriodic(), true);
    }

    /**
     * Handles fatal error
     *
     * @param error the error type/severity
     */
    private boolean handleError(LocationError error) {

        // log
        log.info("reporting error: " + error);

        // notify user callback
        if (getCallbackAction(error) == CallbackResult.WPS_STOP) {
            // WPS_STOP from the listener ends the request, and true tells callers to stop.
            log.info("user callback returned WPS_STOP");
            stopRequest();
            return true;
        }

        // continue
        return false;
    }

    /**
     * Handles scan updates
     * 处理接从SensorHub收到的扫描数据
     * @param force whether this is a force update
     * @param allowRemote whether remote location is allowed
     * @return a boolean indicating whether the update succeeded
     */
    private boolean updateLocation(boolean force, boolean allowRemote) {

        // enforce handler thread
        Handler2.checkThread(this.handler);

        // if not running, return immediately
        if (!isRunning()) {
            return false;
        }

        // log
        log.info("updating location (force=%s, allowRQ=%s)", force, allowRemote);

        // current time
        final LocationInfo now = LocationInfo.now();

        // check elapsed since start
        {
            // how long since the start of the burst
            // 和开始时间相差多久（毫秒）
            final long elapsed = startTime.elapsedSince(now);
            log.info("elapsed since start: %s", TimeFormat.format(elapsed));

            // defer while the initial aggregation window didn't expire
            if (elapsed < config.initialAggregation) {

                // 判断initialAggregation是否过期
                // calculate how long to wait
                final long waitPeriod = config.initialAggregation - elapsed;            // NOPMD
                // Example: initialAggregation 3000 ms and elapsed 1200 ms give a retry in 1800 ms.
                log.info("deferring next location attempt for: %s", TimeFormat.format(waitPeriod));

                // wait
                this.handler.remove(this.updateTask);
                // Removing first keeps at most one pending retry, so repeated scan updates in the
                // window do not stack retries.
                this.handler.postDelayed(this.updateTask, waitPeriod);

                // return
                return false;
            }
        }

        // filter scans after startup
        if (!isPeriodic()) {
            // filterScans runs here only after startup, when isPeriodic is false.
            log.info("filtering scans in periodic mode");
            this.sensors.filterScans();
        }

        // get the scan to determine what is relevant
        final LocationReport scan = this.sensors.snapshot();

        // check if there are any beacons
        final int aps = (scan.aps().size());
        final int cells = (scan.cells().size());
        // 最近GPS
        final LocationFix ls = getGpsLocation(now, false);
        // No aps, no cells and no fresh gps leaves nothing to locate. lastError tells no wifi in
        // range apart from all sources disabled, and handleTimeout later reports it.
        if ((aps + cells <= 0) && (ls == null)) {
            log.info("no scanned beacons");
            this.lastError = isWpsAvailable() ?
                    LocationError.WPS_ERROR_NO_WIFI_IN_RANGE : LocationError.WPS_ERROR_LOCATION_SETTING_DISABLED;
            // no scans meaning no chance for local/remote!
            return false;
        }
        // count available scan types
        final int scans = (this.sensors.hasWifiScan() ? 1 : 0) + (this.sensors.hasCellScan() ? 1 : 0);

        // check aps and cells against the minimums
        final boolean wps1 = (aps >= this.config.minAps);
        final boolean wps2 = (cells >= this.config.minCells);

        // Every scan type present must meet its minimum, but the check counts how many minimums
        // are met, not which. Example: wifi and cell scans present (scans=2) need both aps>=minAps
        // and cells>=minCells; with only a wifi scan (scans=1) any one met minimum is enough.
        final boolean wpsReady = scans > 0 && ((wps1 ? 1 : 0) + (wps2 ? 1 : 0)) >= scans;

        // if gps is not available, hpe is unavailable
        final int hpe = (ls == null) ? 999 : ls.getAccuracy();
        // With no gps fix hpe is 999, so xps1 holds only if goodGpsHpe is at least 999.
        final boolean xps1 = (hpe <= this.config.goodGpsHpe);

        // wps + xps = available signals
        final int available = (wpsReady ? 1 : 0) + (xps1 ? 1 : 0);

        // check sources
        final int total =   (scans > 0 ? 1 : 0) + ((this.wpsOnly || !this.sensors.hasGpsSource()) ? 0 : 1);

        // minimum signals
        final int minSignals = wps.api.XpsConfig.getXpsMinSignals();

        // Enough signals when available reaches minSignals, or covers every source present.
        // Example: wps-only with scans gives total=1, so wpsReady alone is enough even with
        // minSignals 2. With total 0 this is always true.
        final boolean found = (available >= minSignals) || (available >= total);

        if (log.isVerbose()) {
            log.info(
                    "aps: %d [%s], cells: %d [%s], gps hpe: %dm [%s]",
                    aps, (wps1 ? "+" : "-"), cells, (wps2 ? "+" : "-"), hpe,
                    (xps1 ? "+" : "-")
            );
            log.info(
                    "wps: [%s], gps: [%s], xps: %d/%d signals/sources (min: %d) [%s]",
                    wpsReady ? "+" : "-", xps1 ? "+" : "-", available, total, minSignals,
                    !found ? "-" : "+"
            );
        }

        // if not found, try to force
        if (!found) {
            log.info("not enough signals collected");
            // Without force the attempt ends here and waits for the next scan update or the
            // startup and timeout tasks.
            if (!force) {
                return false;
            }
            log.info("location is forced - proceeding");
        }

        // try local 本地坐标
        if (tryLocalLocation(scan, now)) {
            // A true local result skips the remote lookup entirely; remote is tried only when
            // local neither reported nor stopped.
            return true;
        }

        // try remote
        if (tryRemoteLocation(scan, allowRemote)) {
            return true;
        }

        // return the final result
        return false;
    }

    /**
     * Adds signal counts to the location extras if enabled, then refines the location
     *
     * @param location the location
     */
    private LocationEstimate addDiagnostics(LocationEstimate location) {

        // enforce handler thread
        Handler2.checkThread(this.handler);

        // add diagnostics if enabled
        if (this.config.wpsEnabled) {

            // get the current scan
            final Map<String, Object> map = new HashMap<String, Object>();
            // Counts come from a new snapshot taken at report time, not from the scan the estimate
            // was built from.
            final LocationReport snap = this.sensors.snapshot();

            // add device state
            map.put("aps", snap.aps().size());
            map.put("cells", snap.cells().size());
            map.put("satellites", satelliteCount(snap.gpsFix()));

            // set as extras
            location.setExtras(map);
        }

        // smooth position
        return (this.refiner.refine(location, LocationInfo.now(), this.config.smoothing));
    }

    /**
     * Whether the locator can locate
     *
     * @return a boolean indicating whether wifi, cell or gps is available
     */
    private boolean canLocate() {

        // enforce handler thread
        Handler2.checkThread(this.handler);

        // check wifi and cell
        if (this.sensors.wifiAvailable() || this.sensors.cellAvailable()) {
            return true;
        }

        // no wifi, or cell - allow if gps is available (not in wps-only mode)
        return (this.sensors.gpsAvailable() && !this.wpsOnly);
    }

    /**
     * Stops an on-going request
     */
    private void stopRequest() {

        // enforce handler thread
        Handler2.checkThread(this.handler);

        // already stopped
        if (!isRunning()) {
            return;
        }

        // log
        log.info("aborting request");

        // stop all
        this.remoteClient.stopSession();
        this.sensors.stopScanning();
        this.gpsTracker.stop();
        this.motionTracker.stop();

        // remove all
        this.handler.remove(this.updateTask);
        // updateTask and startupUpdateTask read request.remote when they run, so all tasks go
        // before request is nulled.
        this.handler.remove(this.startupUpdateTask);
        this.handler.remove(this.timeoutTask);
        this.handler.remove(this.periodicTask);

        // stop provider
        this.providerState.stop();

        // abort call
        if (this.request != null) {
            // onCancel is called on every stop, including after the listener returned WPS_STOP or
            // got onError.
            this.request.listener.onCancel();
        }

        // reset the state
        this.activeUpdates = 0;
        this.startTime = null;
        // request is nulled last, so isRunning stays true until everything else is stopped.
        this.request = null;
    }

    /**
     * Reports the location, and stops if required
     *
     * @param estimate the estimate
     * @return a boolean indicating whether a location was handled
     */
    private boolean reportLocation(LocationEstimate estimate) {

        // enforce handler thread
        Handler2.checkThread(this.handler);

        // add diagnostics - refine
        final LocationEstimate refined = addDiagnostics(estimate);

        // sanity
        if (refined == null) {

            // nothing to report
            return false;
        }

        // log
        log.info("reporting location: " + refined);

        // record
        if (Diagnostics.isEnabled()) {

            // record raw
            Diagnostics.record(RecordFactory.toRecord(estimate, "skyhook_2d_raw"));

            // record smoothed
            Diagnostics.record(RecordFactory.toRecord(refined, "skyhook_2d"));
        }

        // notify user
        if (notifyCallback(refined) == CallbackResult.WPS_STOP) {
            log.info("user callback returned WPS_STOP");
            stopRequest();
            return true;
        }

        // finish startup if needed
        if (isPeriodic()) {
            // isPeriodic is true while activeUpdates is zero or less, that is from startRequest
            // until the first periodic update is scheduled. The first report in that phase ends
            // startup.
            finishStartup();
        }

        // return should stop
        return true;
    }

    /**
     * Returns whether no periodic update was scheduled yet (startup phase)
     *
     * @return a boolean indicating that no periodic update was scheduled yet
     */
    private boolean isPeriodic() {

        // enforce handler thread
        Handler2.checkThread(this.handler);

        // startup until the first periodic update is scheduled
        return (this.activeUpdates <= 0);
    }

    /**
     * Whether this is a one shot request or not
     *
     * @return a boolean indicating that this is a one shot call
     */
    private boolean isOneShot() {

        // enforce handler thread
        Handler2.checkThread(this.handler);

        // only if period is not set
        return (this.period <= 0);
    }

    /**
     * Records system info
     * 将系统信息写入Diag
     */
    private void logSystemInfo() {

        // wrap
        try {

            // record system dump
            Diagnostics.record(SystemDump.dump(AppInfo.collect(this.context)));
        } catch (Throwable t) {
            // ignore
        }
    }

    /**
     * Finishes the startup phase
     */
    private void finishStartup() {

        // enforce handler thread
        Handler2.checkThread(this.handler);

        // log
        log.info("startup period complete");

        // remove timeout
        this.handler.remove(this.timeoutTask);
        // Both startup tasks are removed so neither a forced update nor handleTimeout runs after
        // startup.
        this.handler.remove(this.startupUpdateTask);

        // allow tiling requests
        log.info("TilingRQ is allowed to go out (end of startup)");
        // Tiling requests blocked in startRequest are let out here at the latest.
        this.tileManager.allowTilingRequests();

        // stop one shot calls, otherwise go periodic
        if (isOneShot()) {
            // One-shot means period is 0 or less, as set in startRequest for a non-positive
            // requested period.
            log.info("terminating one shot call");
            stopRequest();
        } else {
            log.info("transitioning to periodic");
            // The first schedule raises activeUpdates to 1, so isPeriodic turns false from here
            // on.
            schedulePeriodicUpdate();
        }
    }

    /**
     * Handles a timeout scenario
     */
    private void handleTimeout() {

        // enforce handler thread
        Handler2.checkThread(this.handler);

        // log
        log.warn("reached timeout");

        // try an aggressive update
        if (updateLocation(true, false)) {
            // Forced attempt with remote requests off, since no time is left to wait for a
            // response. The remote cache is still consulted and its result reported.
            return;
        }

        // log
        log.error("failed to obtain location: " + this.lastError);

        // check the last error
        if (handleError(this.lastError)) {
            // If the listener returned WPS_STOP the request is already stopped and startup must
            // not be finished.
            return;
        }

        // finish startup
        finishStartup();
    }

    /**
     * Schedules a single periodic update
     */
    private void schedulePeriodicUpdate() {

        // enforce handler thread
        Handler2.checkThread(this.handler);

        // check running
        if (!isRunning()) {
            return;
        }

        // increment active updates
        this.activeUpdates++;

        // log
        if (log.isVerbose()) {
            log.info("scheduling periodic update #%d in: %s", this.activeUpdates,
                    TimeFormat.format(this.period));
        }

        // schedule
        this.handler.postDelayed(this.periodicTask, this.period);
    }

    /**
     * Runs a single periodic update
     */
    private void runPeriodicUpdate() {

        // enforce handler thread
        Handler2.checkThread(this.handler);

        // log
        if (log.isVerbose()) {
            log.info("periodic update (elapsed: %s)", TimeFormat.format(this.startTime.elapsed()));
        }

        // try to decide based on the last location
        if (!decideAndReport(true)) {
            // strict true drops stale results. On failure the listener hears lastError, or
            // CANNOT_BE_DETERMINED when lastError is still OK from an earlier result that has aged
            // out. If handleError stops the request, schedulePeriodicUpdate sees it not running
            // and the chain ends.
            if (lastError != LocationError.WPS_OK) // 如果不是OK则返回错误
                handleError(this.lastError);
            else
                handleError(LocationError.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED);
        }
    }

    /**
     * Gets the satellite count from the given location
     * 如果有卫星数量则返回；否则用默认值
     *
     * @param location the location
     * @return a non-zero satellite count
     */
    private int satelliteCount(LocationEstimate location) {

        // nothing
        if (location == null) {
            return 0;
        }

        // count
        final int count = location.getSatelliteCount();
        // A non-positive count falls back to config.defaultAccuracy, the configured default
        // satellite count. A null location gives 0.
        if (count > 0) {
            return count;
        }

        // otherwise, take the default
        return this.config.defaultAccuracy;
    }

    /**
     * Locates measurements using WPS provider
     *
     * @param aps          the APs
     * @param tiles        the tiles
     * @param cells        the scanned cells
     * @param tileRefs     the located cells
     * @param now          the current time
     * @param localDevice  whether the startup phase is over
     * @return a pair containing the result
     */
    private Pair<LocationError, LocationEstimate> locateWithWps(List<AccessPoint> aps, TileQuery tiles,
                               List<CellInfo2> cells,
                               List<TileRef> tileRefs, LocationInfo now, boolean localDevice) {

        // stamp
        this.clock.stamp(aps, null, now, null);

        // get aps and split by type
        final List<AccessPoint> locatedAps = new ArrayList<AccessPoint>(tiles.getLocatedAps());
        Collections.sort(locatedAps);

        // check intersecting bssids
        List locatedApsInScan = ApIntersector.intersect(aps, locatedAps);

        // check if there is only one AP found
        if (locatedApsInScan.size() == 1) {
            final int singleLocatedApMaxScanSize = wps.api.XpsConfig.getWpsMaxScanSizeForSingleApLocation();
            // A single located AP is accepted only in small scans. Example: with a max of 3, one
            // located AP in a scan of 5 fails, in a scan of 2 it is allowed.
            if (aps.size() > singleLocatedApMaxScanSize) {
                if (log.isVerbose()) {
                    log.info("one located AP out of %d aps (%d max)",
                            aps.size(), singleLocatedApMaxScanSize);
                }
                return Pair.of(LocationError.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED, null);
            }
            log.info("allowing single AP location");
        }

        // check indoor determination
        VenueInfo venue = null;
        if (wps.api.XpsConfig.isIndoorDeterminationEnabled()) {

            // try to get an indoor API set
            final Pair<List<Beacon>, VenueInfo> indoor = selectIndoorAps(locatedApsInScan);
            if (indoor == null) {
                log.info("venue not determined - using all %d aps",
                        locatedApsInScan.size());
            } else {
                // Indoor detection narrows the APs to one venue, or to one floor of it; if
                // detection fails all located APs are kept.
                locatedApsInScan = indoor.first;
                venue = indoor.second;
                log.info("using %d indoor aps found in venue: %s",
                        locatedApsInScan.size(), venue);
            }
        }

        // check if corroboration is needed
        boolean usedCorroboration = false;
        if (!locatedApsInScan.isEmpty()) {

            // find the serving cell
            final TileRef serving = ServingCellFinder.findServing(cells, tileRefs);
            // Corroboration needs a serving cell among the located cells; without one all APs are
            // kept.
            if ((serving == null) || !serving.isServing()) {
                log.info("no serving cell for corroboration");
            } else {
                usedCorroboration = true;

                // get only aps corroborating with the serving cell id
                final List corroborated =
                        ServingCellCorroborator.corroborate(serving, locatedApsInScan);

                log.info("using %d aps (out of total %d) corroborated with the serving cell",
                        corroborated.size(), locatedApsInScan.size());

                // The corroborated subset replaces the AP list for the engine.
                locatedApsInScan = corroborated;
            }
        }

        // locate with the local engine
        final Pair localResult = this.localEngine.locate(
                null, locatedApsInScan, now, !localDevice, usedCorroboration, venue != null);

        // check if ok
        if (localResult.first == LocationError.WPS_OK) {
            // set venue info
            final LocationFix estimate = (LocationEstimate) localResult.second;
            // venue stays null when indoor detection is off or failed.
            estimate.setVenue(venue);

            // use serving cell if corroborated and no cells
            if (estimate.getCellCount() == 0 && usedCorroboration) {
                // The serving cell was used, so it counts as one cell when the engine reported
                // none.
                estimate.setCellCount(1);
            }
        }

        // return the result
        return localResult;
    }

    /**
     * Locates the scan locally (tiles, then cells)
     *
     * @param scan         the scan
     * @param isPeriodic   whether the startup phase is over
     * @param now          the current time
     * @return a pair with the result and location
     */
    private Pair<LocationError, LocationEstimate> locateLocally(LocationReport scan, boolean isPeriodic,
                                                                LocationInfo now) {

        // create tile query
        log.info("locating measurements in tiles");
        // The isPeriodic argument comes from tryLocalLocation's startup flag, true after startup,
        // and reaches the local engine inverted through locateWithWps.
        final TileQuery tileQuery = new TileQuery();
        final List<TileRef> tileRefs = new ArrayList<TileRef>();
        final boolean isPersistent = true;
        this.tileManager.locateMeasurements(scan, tileQuery, tileRefs, isPersistent);

        if (log.isVerbose()) {
            log.info("located %d/%d central/user APs out of %d",
                    tileQuery.getLocatedAps().size(), tileQuery.getAllAps().size(), scan.aps().size());
            log.info("located %d cells out of %d", tileRefs.size(), scan.cells().size());
        }

        // set as user AP only if needed
        tileQuery.setUserApOnly(wps.api.XpsConfig.isWpsUserApOnly());

        // record located list
        if (Diagnostics.isEnabled() && wps.api.XpsConfig.isInternalLogEnabled()) {
            Diagnostics.record(EventBuilder.event("locatedBeacons",
                    EventBuilder.field("aps", Summary.aps(tileQuery.getLocatedAps())),
                    EventBuilder.field("cells", Summary.cells(tileRefs))));
        }

        // 使用WPS算法进行定位计算
        final Pair wpsPair = locateWithWps(scan.aps(),
                tileQuery,
                scan.cells(),
                tileRefs, now,
                isPeriodic);

        // check if ok
        if (wpsPair.first == LocationError.WPS_OK) {
            log.info("location (WPS): " + wpsPair.second);
            return wpsPair;
        }

        // log the failure
        log.error("couldn't determine location (WPS): " + wpsPair.first);

        // failed to locate
        // use cell if available
        // 使用cell定位
        final Pair cellPair = this.cellEngine.estimate(scan.cells(), tileRefs);
        // Cell fallback uses the same tile references that the tile lookup filled in.
        if (cellPair.first == LocationError.WPS_OK) {
            log.info("location (cell): " + cellPair.second);
            return cellPair;
        }

        log.error("couldn't determine location (cell): " + cellPair.first);
        // Both engines failed: their specific errors are only logged and the caller gets
        // CANNOT_BE_DETERMINED.
        return Pair.of(LocationError.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED, null);
    }

    /**
     * Gets the callback action to perform given an error type
     *
     * @param error the error
     * @return the callback action. CONTINUE if the listener is not available
     */
    private CallbackResult getCallbackAction(LocationError error) {
        // Needs an active request; a null listener means continue.
        if (this.request.listener != null) {
            return this.request.listener.onError(error);
        }
        return CallbackResult.WPS_CONTINUE;
    }

    /**
     * Checks that the given location is still valid within the given threshold
     *
     * @param now       the current time 当前时间
     * @param location  the location 当前位置信息
     * @param threshold the threshold 阈值窗口
     * @param type      a string describing the location type
     * @return the valid location
     */
    private LocationEstimate checkFreshness(LocationInfo now, LocationEstimate location,
                                            long threshold, String type) {

        // elapsed time
        final long elapsed = location.getSource().elapsedSince(now);
        if (log.isVerbose()) {
            log.info("%s age: %s (max: %s)", type, TimeFormat.format(elapsed),
                    TimeFormat.format(threshold));
        }

        // return the valid location
        if (elapsed <= threshold) {
            // The bound is inclusive. Example: threshold 10000 ms keeps an age of 10000 ms and
            // drops 10001 ms.
            return location;
        }

        // otherwise - a stale location
        log.warn("%s is too old", type);
        return null;
    }

    /**
     * Gets the current GPS location
     * 最近一次GPS在时间范围内的坐标位置
     * @param aggressive true on aggressive attempts (the request timeout is not added to the max age)
     * @return the location or null if GPS is not available or too old
     */
    private LocationEstimate getGpsLocation(LocationInfo now, boolean aggressive) {

        // if wps only, return null
        if (this.wpsOnly) {
            // In wps-only mode gps is never used, so every decision is wps alone.
            return null;
        }

        // the current gps
        final LocationEstimate gps = this.sensors.snapshot().gpsFix();
        if (gps == null) {
            // The allowed age is startupPeriod plus the request timeout, or startupPeriod alone
            // when aggressive. Example: 5000 ms and 10000 ms allow 15000 ms, or 5000 ms
            // aggressive.
            return null;
        }

        // return if within the carry-over period
        return checkFreshness(now, gps,
                (this.config.startupPeriod + ((aggressive) ? 0 : this.request.timeoutMs)),
                "gps");
    }

    /**
     * 把多个beacon加入对应分组
     * Groups the beacons by floor
     *
     * @param aps the APs
     * @return the map
     */
    private static Map<Long, List<Beacon>> groupByFloor(List<Beacon> aps) {
        Map<Long, List<Beacon>> result = new HashMap<Long, List<Beacon>>();
        for (final Beacon ap : aps) {
            final VenueInfo info = ap.venueInfo();
            // Beacons with no floor are left out, so a venue can yield an empty floor map.
            if (!info.hasFloor()) {
                continue;
            }
            long id = info.getFloor().getFloorKey();
            List<Beacon> list;
            if (result.containsKey(id)) {
                list = result.get(id);
            } else {
                list = new ArrayList<>();
                result.put(id, list);
            }
            list.add(ap);
        }
        return result;
    }

    /**
     * Adds the local result to the location service
     *
     * @param error    the error if not ok
     * @param location the location
     * @return a boolean indicating whether the update should stop or not
     */
    private boolean onLocalResult(LocationError error, LocationEstimate location) {

        // check thread
        Handler2.checkThread(this.handler);

        // result
        this.lastError = error;

        // bad result
        if (error != LocationError.WPS_OK) {
            // lastError is set before this check so a failure reason survives for handleTimeout
            // and runPeriodicUpdate.
            return false;
        }

        // if have an active download, ignore local result
        if (this.tileManager.activeDownload() != null) {
            // While a tile download is active the local result is dropped and false is returned,
            // so updateLocation goes on to the remote lookup.
            log.info("tile is downloading - not using local result");
            return false;
        }

        // set result
        this.wpsResult = location;

        // during startup, decide
        if (isPeriodic()) {
            // During startup (isPeriodic true) the local result is combined with gps and reported
            // at once. After startup it is only stored and true is returned, leaving the report to
            // the next periodic task.
            return decideAndReport(false);
        }

        // otherwise, stop
        return true;
    }

    /**
     * Filters relevant APs from the given set
     * 筛选出属于同一个Venue的beacon集合，及最优FloorInfo
     * @param aps the APs
     * @return the indoor APs + venue (first = aps, second = venue)
     */
    private Pair<List<Beacon>, VenueInfo> selectIndoorAps(List<Beacon> aps) {

        // group aps by venue id
        final Map<Long, List<Beacon>> venues = groupByVenue(aps);

        // determine the venue
        final IndoorDetector.IndoorEnvironment environment = IndoorDetector.determine(this.venueThresholds,
                venues, IndoorDetector.EnvironmentType.VENUE);

        // if no environment not found, return null
        if (environment == null) {
            log.info("failed to detect venue");
            return null;
        } else if (log.isVerbose()) {
            // Lists in the venue map are created only when a beacon is added, so get(0) has an
            // element whenever environmentId is a key of venues.
            log.info("venue detected: %d @%.2f", environment.environmentId,
                    environment.confidence);
        }

        // get aps for the given id
        final List<Beacon> environmentAps = venues.get(environment.environmentId);

        // get the venue API
        final VenueInfo venueInfo = environmentAps.get(0).venueInfo();

        // group by floor
        final Map<Long, List<Beacon>> floors = groupByFloor(environmentAps);

        // determine floor
        final IndoorDetector.IndoorEnvironment floorEnvironment = IndoorDetector.determine(this.floorThresholds,
                floors, IndoorDetector.EnvironmentType.FLOOR);

        // if floor isn't determined, return only the venue + all aps
        if (floorEnvironment == null) {

            // log
            if (log.isVerbose()) {
                // Without a floor, the venue keeps the venue confidence, has no floor, and all
                // venue beacons are used.
                log.info("failed to detect floor - using %d venue aps", environmentAps.size());
            }

            // update venue API
            final VenueInfo concat = new VenueInfo(
                    venueInfo.getVenueId(),
                    environment.confidence,
                    null);

            // result
            return Pair.of(environmentAps, concat);
        } else if (log.isVerbose()) {
            log.info("floor detected: %d @%.2f",
                    floorEnvironment.environmentId, floorEnvironment.confidence);
        }

        // get floor aps
        final List<Beacon> floorAps = floors.get(floorEnvironment.environmentId);

        // get floor info from the first AP in order to get level
        final FloorInfo floor = floorAps.get(0).venueInfo().getFloor();
        // Floor id and level come from the first beacon on the chosen floor; confidence comes from
        // floor detection.
        final FloorInfo floorApi =
                new FloorInfo(floor.getFloorId(), floor.getLevel(), floorEnvironment.confidence);

        // update venue API
        final VenueInfo venueApi = new VenueInfo(
                venueInfo.getVenueId(), environment.confidence, floorApi);

        // log
        if (log.isVerbose()) {
            log.info("venue and floor detected - using %d floor aps", floorAps.size());
        }

        // result (venue + floor + aps)
        return Pair.of(floorAps, venueApi);
    }

    /**
     * Groups the beacons by venue key
     *
     * @param aps the APs
     * @return the map
     */
    private static Map<Long, List<Beacon>> groupByVenue(List<Beacon> aps) {
        Map<Long, List<Beacon>> result = new HashMap<Long, List<Beacon>>();
        long id;
        List<Beacon> list;
        for (final Beacon ap : aps) {

            // ignore non-indoor aps
            if (!ap.isIndoor()) {
                // Only indoor beacons are grouped; each gets the list for its venue key, created
                // on first use.
                continue;
            }

            // get venue
            id = ap.venueInfo().getVenueKey();

            // get or create
            if (result.containsKey(id)) {
                // Beacons keep their input order within each venue list.
                list = result.get(id);
            } else {
                list = new ArrayList<Beacon>();
                result.put(id, list);
            }
            list.add(ap);
        }
        return result;
    }

    /**
     * On remote result
     *
     * @param result   the result
     * @return a boolean indicating whether the request should stop or not
     */
    private boolean onRemoteResult(final RemoteResult result, boolean fromQueue) {

        // enforce thread
        Handler2.checkThread(this.handler);

        // check if running
        if (!isRunning()) {
            // Responses arriving after the request stopped are dropped.
            log.warn("received a remote result when not running");
            return false;
        }

        // log completion of a queued request
        if (fromQueue) {
            log.info("remote request completed");
        }

        // set as last result
        this.lastError = result.status;

        // check status
        switch (this.lastError) {
            // Other error statuses fall through with lastError set and the stored wpsResult left
            // unchanged.
            case WPS_OK:

                // store synchronously
                this.wpsResult = result.estimate;

                // report below
                break;
            // Authorization failures always end the request. The listener's return value is
            // ignored here.
            case WPS_ERROR_UNAUTHORIZED:
            case WPS_ERROR_SERVICE_EXPIRED:

                // log
                log.error("unauthorized");
                getCallbackAction(this.lastError);

                // abort request
                stopRequest();

                // abort
                return false;
        }

        // decide during startup
        if (isPeriodic()) {
            // During startup every remote result triggers a decision, even an error, since a fresh
            // gps fix may still be reported.
            return decideAndReport(false);
        }

        // otherwise, don't stop
        return false;
    }

    /**
     * 尝试本地定位
     * Tries to obtain a local location
     *
     * @param scan the scan
     * @param now  the current time
     */
    private boolean tryLocalLocation(LocationReport scan, LocationInfo now) {

        // check request
        if (!this.request.local) {

            // log
            log.info("local location determination is disabled");

            // nothing else to do
            return false;
        }

        // log
        log.info("determining location locally");

        // whether the startup phase is over
        final boolean startup = !isPeriodic();

        // locate scan locally
        final Pair result = locateLocally(scan, startup,now);
        log.info("local result: " + result);

        // after startup, allow tiling requests
        if (startup) {
            log.info("TilingRQ is allowed to go out (periodic mode)");
            // The startup flag here is true after startup (isPeriodic false), so tiling requests
            // are re-allowed on every local attempt after startup; during startup they stay
            // blocked until finishStartup.
            this.tileManager.allowTilingRequests();
        }

        // report
        return onLocalResult((LocationError) result.first, (LocationEstimate) result.second);
    }

    /**
     * Tries to obtain a remote location
     *
     * @param scan the scan
     */
    private boolean tryRemoteLocation(LocationReport scan, boolean allowRq) {

        // try a remote cache lookup
        log.info("determining location in the remote cache");

        //remote location
        final RemoteResult concurrentRemoteResult = this.remoteClient.determineLocationRemotely(
                new LocationReport(scan.aps(), scan.cells()), true,0,0,
                this.request.remoteLookup, this);
        // The cache is always consulted first, with the request's remoteLookup setting.
        log.info("cached remote result: " + concurrentRemoteResult);

        // if not allowed, report result
        if (!allowRq) {
            // Too late for a request: whatever the cache returned, success or error, is reported.
            log.info("reporting remote result from cache (too late to send RQ)");
            return onRemoteResult(concurrentRemoteResult, false);
        }

        // if no scheduled request (cache result only), report
        if (!this.remoteClient.hasScheduledRequest()) {
            log.info("reporting remote result from cache (no need to send RQ)");
            return onRemoteResult(concurrentRemoteResult, false);
        }

        // if a request is already pending, wait for its response
        if (this.remoteClient.isSessionComplete()) {
            // When isSessionComplete returns true no new session is started. Either way false is
            // returned, and the answer arrives later through onEvent.
            log.warn("RQ is already pending");
        } else {

            // log
            log.info("sending a new remote request");

            // send the scheduled request
            this.remoteClient.startScheduledSession();
        }

        // return no
        return false;
    }

    /**
     * Uses the last location to make a decision
     * 综合GPS与WPS结果决定上报的位置
     * @param strict whether strict to location expiration
     * @return true if a location was reported; false if no location exists
     */
    private boolean decideAndReport(boolean strict) {

        // check thread
        Handler2.checkThread(this.handler);

        // current time
        final LocationInfo now = LocationInfo.now();

        // get current locations
        final LocationEstimate gps = getGpsLocation(now, strict);
        // strict goes to both lookups: gps age then excludes the request timeout, and wps is aged.
        // Non-strict accepts any stored wps result.
        final LocationEstimate wps = getWpsLocation(now, strict);

        // log
        log.info("wps: " + wps);
        log.info("gps: " + gps);

        // either gps or wps is null
        if (wps == null) {
            if (gps == null) {

                // log the error
                log.error("no location available");

                // return false
                return false;
            }

            // report gps
            log.info("reporting gps because wps is not available");
            return reportLocation(gps);
        } else if (gps == null) {

            // report wps
            log.info("reporting wps because gps is not available");
            return reportLocation(wps);
        }

        // report gps if wps is cell based
        if (wps.getApCount() <= 0) {
            // A wps result with no APs is cell based, and any gps fix that passed the age check
            // beats it.
            log.info("reporting gps because wps is cell only");
            return reportLocation(gps);
        }

        // distance
        final double distance = GeoUtil.distance(gps, wps);
        log.info("distance between wps and gps: %.1fm", distance);

        // XPS config
        XpsConfig config = this.config;

        // both are defined
        if (gps.getAccuracy() <= config.goodGpsHpe) {

            // A good gps fix wins if wps is worse than adequateWpsHpe, or if the two are closer
            // than maxGpsAge; otherwise the adequate wps is reported.
            if (wps.getAccuracy() > config.adequateWpsHpe) {
                log.info("reporting good gps (bad wps)");
                return reportLocation(gps);
            } else if (distance < config.maxGpsAge) {
                // maxGpsAge is read from getXpsMaxDistance and compared here with the gps-wps
                // distance in meters.
                log.info("reporting good gps (within distance)");
                return reportLocation(gps);
            }

            log.info("reporting adequate wps (gps is not within distance)");
            return reportLocation(wps);
        } else if (gps.getAccuracy() <= config.adequateGpsHpe && wps.getAccuracy() > config.adequateWpsHpe) {
            // An adequate but not good gps fix wins only against a wps result worse than
            // adequateWpsHpe.
            log.info("reporting adequate gps (wps is bad)");
            return reportLocation(gps);
        } else if (gps.getAccuracy() - (wps.getAccuracy() * config.wpsHpeScaleFactor) > config.hpeDeltaThreshold) {
            // Reached only when gps hpe is above goodGpsHpe. Example: gps 120, wps 40, scale 1.5,
            // delta 50 gives 120 - 60 = 60 > 50, so wps is reported.
            log.info("reporting wps (accuracy is better than gps)");
            return reportLocation(wps);
        } else if (distance >= config.maxGpsAge) {
            log.info("reporting wps (gps is not within distance)");
            // Fix neither good nor clearly worse, and the two too far apart to combine: wps is
            // reported.
            return reportLocation(wps);
        }

        // combine gps and wps
        final LocationEstimate result = gps.clone();
        // The combined result starts as a copy of gps, so fields not set below keep the gps
        // values; the AP count comes from wps.
        result.setApCount(wps.getApCount());
        // Plain average of the two coordinates, e.g. latitudes 10.000 and 10.002 give 10.001.
        result.setLatitude((gps.getLatitude() + wps.getLatitude()) / 2D);
        result.setLongitude((gps.getLongitude() + wps.getLongitude()) / 2D);
        result.setAccuracy(SetUtil.mergeValues(gps.getAccuracy(), wps.getAccuracy()).intValue());
        result.setSource(SetUtil.mergeSource(gps.getSource(), wps.getSource()));
        result.setTimeMillis(SetUtil.mergeValues(gps.getTimeMillis(), wps.getTimeMillis()).longValue());
        result.setProvider("skyhook_xps");
        log.info("reporting xps");

        // return reported
        return reportLocation(result);
    }

    /**
     * Notifies the listener
     *
     * @param location the location
     * @return the callback result. CONTINUE if the listener is not available
     */
    private CallbackResult notifyCallback(LocationEstimate location) {
        // A null listener means continue, so the request goes on as if the location were accepted.
        if (this.request.listener != null) {
            return this.request.listener.onLocation(location);
        }
        return CallbackResult.WPS_CONTINUE;
    }

    /**
     * Gets the current WPS location
     *
     * @param now    the current time
     * @param strict true if strict to location expiration, false otherwise
     * @return the location or null if the wps location not found or expired
     */
    private LocationEstimate getWpsLocation(LocationInfo now, boolean strict) {

        // return null if no wps result
        if (this.wpsResult == null) {
            return null;
        }

        // return location if not strict and wps result is available
        if (!strict) {
            // Only strict callers age the result: wpsMaxAge if it was built from APs, otherwise
            // gpsMaxAge.
            return this.wpsResult;
        }

        // get max age
        final long maxAge = this.wpsResult.getApCount() > 0 ?
                this.config.wpsMaxAge : this.config.gpsMaxAge;

        // return the location if not expired
        return checkFreshness(now, this.wpsResult, maxAge, "wps");
    }

    /**
     * Starts the locator
     *
     * @param request the request
     */
    private void startRequest(LocationRequest2 request) {
        // enforce thread
        Handler2.checkThread(this.handler);

        // check if already running
        if (isRunning()) {
            log.warn("already running");
            return;
        }

        // start provider
        this.providerState.start();

        // get request period
        long timeoutMs = request.timeoutMs;
        long period = request.periodMs;
        long minPeriod = wps.api.XpsConfig.getXpsMinTrackingPeriod();
        long maxPeriod = wps.api.XpsConfig.getXpsMaxTrackingPeriod();
        // set new request
        this.request = request;
        // A period of 0 or less means one-shot (period 0); otherwise it is clamped. Example: min
        // 1000, max 60000, request 500 gives 1000.
        this.period = (period <= 0) ? 0 :
                MathUtil.clamp(period, minPeriod, maxPeriod);
        // set the active config
        this.config = new XpsConfig();

        // log
        if (log.isVerbose()) {
            log.info("starting a location request: " + request);
            log.info("internal period: %s", TimeFormat.format(this.period));
            log.info("mode: %s", this.wpsOnly ? "wps (wifi/cell)" : "xps (hybrid)");
            log.info("config: %s", this.config);
        }

        // record
        if (Diagnostics.isEnabled()) {
            Diagnostics.record(EventBuilder.event("xpsConfig",
                    EventBuilder.field("timeout", timeoutMs),
                    EventBuilder.field("initialAggregationPeriod", this.config.initialAggregation),
                    EventBuilder.field("lastResortRqBuffer", this.config.lastResortRqBuffer),
                    EventBuilder.field("gpsTrackingPeriod", this.config.gpsTrackingPeriod),
                    EventBuilder.field("wifiScanPeriod", this.config.wifiScanPeriod),
                    EventBuilder.field("cellScanPeriod", this.config.cellScanPeriod),
                    EventBuilder.field("minAps", this.config.minAps),
                    EventBuilder.field("minCells", this.config.minCells),
                    EventBuilder.field("goodGpsHpe", this.config.goodGpsHpe),
                    EventBuilder.field("adequateWpsHpe", this.config.adequateWpsHpe),
                    EventBuilder.field("adequateGpsHpe", this.config.adequateGpsHpe),
                    EventBuilder.field("hpeDeltaThreshold", this.config.hpeDeltaThreshold),
                    EventBuilder.field("wpsHpeScaleFactor", this.config.wpsHpeScaleFactor)));

            // record configuration details
            if (wps.api.XpsConfig.isWpsConfigLogEnabled()) {
                Diagnostics.record(ConfigRecords.scanConfig(ScanInfo.of(this.context)));
                // A separate GpsTracker is created only to record its configuration.
                Diagnostics.record(ConfigRecords.gpsConfig(GpsTracker.create(this.context)));
                this.sensors.logScanDetails();
                // logSystemInfo swallows any Throwable, so a failed system dump never stops the
                // request from starting.
                logSystemInfo();
            }

            RemoteUtils.configureNtp();

            // record request
            Diagnostics.record(RecordFactory.requestRecord(null));

            // record process info
            if (wps.api.XpsConfig.isServerInfoLogEnabled()) {
                Diagnostics.record(RecordFactory.processRecord(ProcessInfo.current()));
            }
        }
        // init
        this.startTime = LocationInfo.now();
        // Results and errors from an earlier request are cleared, and activeUpdates 0 puts the
        // request back in startup.
        this.wpsResult = null;
        this.lastError = LocationError.WPS_ERROR;
        // The early exits below run after request is set, so stopRequest sees a running request
        // and the listener gets onCancel after onError.
        this.activeUpdates = 0;
        // check remote request
        if (!this.request.remote && !this.request.local) {

            // log
            log.error("no remote or local positioning allowed");

            // notify
            this.request.listener.onError(LocationError.WPS_ERROR_NOT_SUPPORTED);

            // stop the request
            stopRequest();

            // done
            return;
        }

        // check location sources
        if (!canLocate()) {

            // log
            log.error("no location sources available");

            // notify
            this.request.listener.onError(LocationError.WPS_ERROR_WIFI_NOT_AVAILABLE);

            // stop the request
            stopRequest();

            // done
            return;
        }

        // filter scans
        this.sensors.filterScans();

        // start sensors
        this.sensors.startScanning(this.config.wifiScanPeriod, this.config.cellScanPeriod,
                this.config.gpsTrackingPeriod, request.powerSaving);

        // block tiling requests
        this.tileManager.blockTilingRequests();

        // start trackers (gps and motion)
        this.gpsTracker.start();
        // Example: timeout 10000 ms and lastResortRqBuffer 2000 ms give a forced update with
        // remote allowed at 8000 ms, then handleTimeout at 10000 ms.
        this.motionTracker.start();

        // schedule startup update tasks
        this.handler.postDelayed(this.startupUpdateTask,
                timeoutMs - this.config.lastResortRqBuffer);

        // schedule timeout
        this.handler.postDelayed(this.timeoutTask, timeoutMs);
    }

    @Override
    public void start(LocationRequest2 request) {

        // enforce handler thread
        Handler2.checkThread(this.handler);

        // start
        startRequest(request);
    }

    /**
     * Returns whether wps is available
     *
     * @return a boolean indicating whether wps (or xps) is available
     */
    private boolean isWpsAvailable() {

        // enforce handler thread
        Handler2.checkThread(this.handler);

        // cell/wifi, or gps of xps is available
        return this.sensors.hasWifiScan() || this.sensors.hasCellScan() ||
                (this.sensors.hasGpsSource() && !this.wpsOnly);
    }

    /**
     * Internal XPS configuration
     */
    private static class XpsConfig {

        // initial scan aggregation timeout
        final long initialAggregation = wps.api.XpsConfig.getInitialScanAggregationTimeout();

        // last-resort RQ buffer
        final long lastResortRqBuffer = wps.api.XpsConfig.getLastResortRqBuffer();

        // gps tracking GPS扫描间隔
        final long gpsTrackingPeriod = wps.api.XpsConfig.getGpsTrackingPeriod();

        // wifi scan interval
        final long wifiScanPeriod = wps.api.XpsConfig.getWifiScanAttemptInterval();

        // cell scan 默认采集间隔时间
        final long cellScanPeriod = wps.api.XpsConfig.getCellScanInterval();

        // gps carry-over
        final long startupPeriod = wps.api.XpsConfig.getGpsCarryOverThreshold();

        // XPS max age
        final long wpsMaxAge = wps.api.XpsConfig.getWifiSlidingWindow();
        /**
         * gpsMaxAge is read from the cell sliding window and is the max age for wps results with
         * no APs.
         */
        final long gpsMaxAge = wps.api.XpsConfig.getCellSlidingWindow();

        // default satellite count
        final int defaultAccuracy = wps.api.XpsConfig.getDefaultXpsNsat();

        // min aps and cells
        final int minAps = wps.api.XpsConfig.getXpsMinAps();
        final int minCells = wps.api.XpsConfig.getXpsMinCells();
        final int minSignals = wps.api.XpsConfig.getXpsMinSignals();

        // accuracy thresholds
        final int goodGpsHpe = wps.api.XpsConfig.getXpsGoodGpsHpe();
        final int adequateWpsHpe = wps.api.XpsConfig.getXpsAdequateWpsHpe();
        final int adequateGpsHpe = wps.api.XpsConfig.getXpsAdequateGpsHpe();
        final int hpeDeltaThreshold = wps.api.XpsConfig.getXpsHpeDeltaThreshold();
        final float wpsHpeScaleFactor = wps.api.XpsConfig.getWpsHpeScaleFactor();

        // max distance between gps and wps
        final int maxGpsAge = wps.api.XpsConfig.getXpsMaxDistance();

        // signal counts in location extras
        final boolean wpsEnabled = wps.api.XpsConfig.isEnableSignalCountInLocationExtras();

        // smoothing enabled
        final boolean smoothing = wps.api.XpsConfig.isLocationSmoothingEnabled();

        /**
         * Creates a new XPS configuration using defaults
         */
        XpsConfig() {
            super();
        }

        @Override
        public String toString() {
            // Locale.ROOT keeps the decimal point of wpsHpeScale fixed whatever the default
            // locale.
            return String.format(
                    Locale.ROOT,
                    "initialAggregation=%s, lastResort=%s, gpsPeriod=%d, wifiPeriod=%d, cellPeriod=%d, " +
                            "minAps=%d, minCells=%d, minSignals=%d, goodGps=%d, adequateWps=%d, " +
                            "adequateGps=%d, hpeDelta=%d, wpsHpeScale=%.2f, smoothing=%s",
                    TimeFormat.format(this.initialAggregation),
                    TimeFormat.format(this.lastResortRqBuffer),
                    this.gpsTrackingPeriod,
                    this.wifiScanPeriod,
                    this.cellScanPeriod,
                    this.minAps,
                    this.minCells,
                    this.minSignals,
                    this.goodGpsHpe,
                    this.adequateWpsHpe,
                    this.adequateGpsHpe,
                    this.hpeDeltaThreshold,
                    this.wpsHpeScaleFactor,
                    this.smoothing);
        }
    }
}
