package location;

import util.Event;
import util.Pair;

import wps.api.LocationError;
import wps.api.LocationEstimate;
import wps.api.LookupOptions;
import wps.api.XpsConfig;

import wps.net.NetworkSessionScheduler;

import scan.LocationReport;
import logging.Log2;
import logging.Logging;
import session.SessionConfig;
import scheduling.TaskHandler;

import java.util.Collections;
import java.util.List;

/**
 * The PeriodicRemoteLocation class determines location of the device by using the remote location service.
 */
public class PeriodicRemoteLocation implements NetworkSessionScheduler.Listener {
    /**
     * Timeout in milliseconds for one remote session.
     */
    private final long sessionTimeoutMs = 30000L;
    private final float minMatchRatio = XpsConfig.getApMatchRatioThreshold();
    private final float apMatchRatio = XpsConfig.getFuzzyApMatchFallbackProbability();
    private final long maxCacheAgeMs = XpsConfig.getRemoteCacheRefreshThreshold();
    private final boolean keepPoorCache = XpsConfig.isPoorRemoteCacheMatchEnabled();

    private final Log2 log = Log2.getLogger("WPS.API.PeriodicRemoteLocation");

    private final RemoteRequestSession networkSession;
    private final NetworkSessionScheduler timeoutScheduler;
    private final MeasurementCache locationStore = new MeasurementCache();

    private int scanCount;
    private int completedRequests;

    private LocationResult bestResult;

    private ScheduledRequest pendingRequest; // most recently requested scan

    private util.EventSource pendingCallback; // callback passed along with the posted request


    private static final class ScheduledRequest {
        final LocationReport location;
        final int iteration;
        final int scanCount;
        final LookupOptions scanState;

        ScheduledRequest(LocationReport l, int iter, int s, LookupOptions o) {
            location = l;
            iteration = iter;
            scanCount = s;
            scanState = o;
        }
    }

    /**
     * Create a new PeriodicRemoteLocation.
     *
     * @param config config to use for this object
     * @param session Network session to use with this lookup.
     * @param handler Handler to run the timer on.
     */
    public PeriodicRemoteLocation(SessionConfig config, RemoteRequestSession session, TaskHandler handler) {
        networkSession = session;
        timeoutScheduler = new NetworkSessionScheduler(config, handler, this, "wps.PeriodicRemoteLocation");
    }


    /*
     * Mark a location estimate as "cached" in case it makes it to the user.
     */
    private static LocationEstimate tagAsCached(LocationEstimate l) {
        if (l == null) return null;

        // The "cached" provider tag goes on the clone, not on the estimate passed in.
        LocationEstimate ll = l.clone();
        ll.setProvider("skyhook_cached");
        return ll;
    }

    private LocationResult resolveFromCache(LocationReport r, int iterationNum, LookupOptions options) {
        Pair<LocationError, LocationEstimate> lr = locationStore.locateWithFilter(r, options);
        // Falls back to the unfiltered cache only when the filter found nothing and non-default
        // options were asked for. needsRemoteRefresh later requests a remote lookup if that
        // fallback location does not match the options.
        if ((lr.first == LocationError.WPS_ERROR) && (!options.isDefault())) {
            log.debug("location not found in cache with remote lookup");
            lr = locationStore.locate(r);
        }
        if (log.isDebugEnabled()) log.debug("location from cache: " + lr);
        return new LocationResult(lr.first, lr.second, iterationNum);
    }

    private LocationReport stripCellsIfNotAllowed(LocationReport inReport) {
        if (inReport.getAps().isEmpty()
                && !inReport.getCells().isEmpty()
                && !XpsConfig.isCellOnlyLocationAllowed()) {
            log.debug("determining location from cell-only scan is not allowed");
            // The AP list is already empty, so dropping the cells leaves nothing to look up, and
            // startScheduledSession will discard any request built on this report.
            inReport = new LocationReport(inReport.getAps(), Collections.emptyList(),
                    inReport.getObservations(), inReport.getScanInfo());
        }
        return inReport;
    }

    /*
     * Attach the report to a successful result and promote the result to the best one if applicable.
     */
    private void saveResult(LocationResult result, LocationReport location) {
        if (result == null) throw new IllegalArgumentException("saveResult: result must not be null");

        // rawFix is attached only to successful results. needsRemoteRefresh reads rawFix of an OK
        // result to find its cache entry and the APs and cells it was computed from.
        if (result.error == LocationError.WPS_OK) result.location.rawFix = location;

        if ((bestResult != null) && (bestResult.error == LocationError.WPS_OK)) {
            // compare the new location against current best
            if (result.error != LocationError.WPS_OK) {
                // A failed result never displaces a successful best result, but it does replace a
                // failed one.
                log.debug("keeping previous remote location because new one is null");
                return;
            }

            // Zero or fewer APs counts as a cell location for ranking.
            boolean newLocationIsCell = (result.location.getApCount() <= 0);
            boolean oldLocationIsCell = (bestResult.location.getApCount() <= 0);
            Integer rankNew = util.LocationRanking.rank(newLocationIsCell, result.location.getSource());
            Integer rankOld = util.LocationRanking.rank(oldLocationIsCell, bestResult.location.getSource());
            // A lower rank wins. On a tie (<=) the newer result replaces the old one.
            if (rankNew.compareTo(rankOld) <= 0) {
                log.debug("saving new remote location because it is better");
                bestResult = result;
            } else log.debug("keeping previous remote location because it is better");
        } else {
            log.debug("saving new remote result because no previous one");
            bestResult = result;
        }
    }

    /*
     * Handles a single request result. Updates the scanCount.
     * A request without an error code (a timeout) is not processed further.
     */
    private synchronized void handleCompletedRequest(CompletedRequest result) {
        completedRequests++;
        scanCount = util.SetUtil.mergeCount(scanCount, result.scanCount);
        log.debug("%d requests completed, %d scans completed", scanCount, result.scanCount);

        LocationResult lr;

        // no error code means "timeout"
        if (result.error == null) return;

        LocationEstimate newLocation = null;
        if (result.error == LocationError.WPS_OK)
            newLocation = filterCellOnly(result.locations.get(0));

        if (Logging.isTraceEnabled() && (newLocation != null)) {
            Logging.trace(trace.LocationTrace.of(newLocation, "skyhook_remote"));
        }
        LocationError newError = result.error;
        if ((newError == LocationError.WPS_OK) && (newLocation == null))
            newError = LocationError.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED;
        // Failed lookups are cached too, with the error code. A later cache hit on a no-location
        // then makes needsRemoteRefresh return false instead of querying again.
        locationStore.addLocation(result.report, Pair.of(newError, tagAsCached(newLocation)));
        lr = new LocationResult(newError, newLocation, result.iteration);

        saveResult(lr, result.report);
    }

    /*
     * Return whether the remote service should be asked for a fresher or better location.
     */
    private boolean needsRemoteRefresh(LocationReport ns, LocationResult lr, LookupOptions options) {
        // WPS_ERROR means a cache miss. Any other non-OK code is a cached no-location.
        if (lr.error == LocationError.WPS_ERROR) {
            // we couldn't find a location in that cache - need remote location
            log.debug("no cached location found");
            return true;
        }

        if (lr.error != LocationError.WPS_OK) {
            // we found a no-location in the cache - don't query the remote service at this point
            log.debug("found a no-location in cache");
            return false;
        }

        // get the age of the cached result
        long cachedResultAge = locationStore.getEntry(lr.location.rawFix).getAgeMs();

        // refresh an old cached result
        if (cachedResultAge > maxCacheAgeMs) {
            if (log.isDebugEnabled()) log.debug("need to refresh an old cached location (" + cachedResultAge + " ms)");
            return true;
        }

        if (!lr.location.matchesOptions(options)) {
            log.debug("cached location was determined without needed address lookup");
            return true;
        }

        // the cached location used few APs and the scan has some new ones
        if ((lr.location.getApCount() < 3) && (util.SetUtil.countAdded(ns.getAps(), lr.location.rawFix.getAps(),
                wifi.ApMatcher.BY_ID) > 0)) {
            log.debug("cached location is poor nap and we got some new aps");
            return true;
        }

        // The ratio check runs only when apMatchRatio is positive. A ratio of exactly 0 does not
        // trigger a refresh here.
        if (apMatchRatio > 0) {
            float r = util.SetUtil.matchRatio(ns.getAps(), lr.location.rawFix.getAps(),
                    wifi.ApMatcher.BY_ID);
            if (r > 0 && r < minMatchRatio) {
                if (log.isDebugEnabled())
                    log.debug("cached location has few scanned aps (%.2f match)", r);
                return true;
            }
        }

        // this is a location that doesn't use cell towers, we've found some cell towers,
        // let's ask the server if we can use them
        if (lr.location.getCellCount() == 0 && (util.SetUtil.countAdded(ns.getCells(), lr.location.rawFix.getCells(),
                cell.CellMatcher.BY_ID) > 0)) {
            log.debug("cached location is not cell-based and we got some new cells");
            return true;
        }

        // convincing argument for not using remote
        log.debug("cached location is good enough");
        return false;
    }

    private LocationEstimate filterCellOnly(LocationEstimate result) {
        if (result.isCoarse() && !XpsConfig.isCellOnlyLocationAllowed()) {
            log.debug("cell-only location is not allowed: " + result);
            result = null;
        }
        return result;
    }

    /*
     * Post the scheduled request to the network session and clear it.
     */
    private synchronized boolean postPendingRequest() {
        // Posting needs both the request and its callback. Either one missing means the request
        // was cancelled or already posted.
        if ((pendingRequest == null) || (pendingCallback == null)) {
            log.warn("remote request is no longer scheduled");
            return false;
        }

        ScheduledRequest r = pendingRequest;
        util.EventSource eventSource = pendingCallback;

        // Both fields are cleared before posting, so a second onSessionOpen finds nothing and the
        // same request is never posted twice.
        pendingRequest = null;
        pendingCallback = null;

        log.debug("posting location remote request");
        return networkSession.postRequest(r.scanState, eventSource, r.location, r.iteration, r.scanCount, false);
    }

    @Override
    public synchronized void onSessionOpen() {
        if (!postPendingRequest()) {
            log.error("failed to send request");
            // Stops the timer, because no request was sent for this session.
            timeoutScheduler.cancel();
        }
    }

    @Override
    public void onSessionTimeout() {
        ScheduledRequest r = pendingRequest;
        if (r == null) {
            log.debug("network timed out but no remote request is scheduled");
            return;
        }

        pendingRequest = null;
        pendingCallback = null;

        // A null error and null locations mark the request as timed out. handleCompletedRequest
        // then only counts it and merges its scan count.
        CompletedRequest cr = new CompletedRequest(null, null, r.location, r.iteration, r.scanCount);
        handleCompletedRequest(cr);
    }

    @Override
    public void onSessionStopped() {
        log.warn("network session stopped");
        stopSession();
    }

    public synchronized LocationResult processResponses(List<Event> events) {
        List<CompletedRequest> crList = networkSession.collectCompletedRequests(events);
        for (CompletedRequest cr : crList) {
            handleCompletedRequest(cr);
        }

        // no more requests are pending in the session
        if (!networkSession.hasPendingRequests()) {
            log.debug("all remote requests were processed");
            timeoutScheduler.cancel();
        }

        // -1 is used because this result is not tied to a scan iteration. The best result is
        // handed out and cleared.
        return currentBestResult(-1);
    }

    /*
     * Attempt to determine a location using the remote service.
     *
     * A remote request is scheduled only for a completed scan whose cached location is
     * not good enough and for which the cache allows a better remote result.
     *
     * @param report recently received WiFi scan (AP/cells)
     * @param scanCompleted whether the scan from which these aps have come was completed
     * @param iteration current scan iteration
     * @param completedScans number of scans completed so far
     * @param options lookup options for the request
     * @param callback callback passed along with the posted request
     * @return best result at the time of the call
     */
    public synchronized LocationResult determineLocationRemotely(LocationReport report, boolean scanCompleted,
                                                                 int iteration, int completedScans,
                                                                 LookupOptions options, util.EventSource callback) {
        if (log.isDebugEnabled()) {
            log.debug("trying to determine location remotely (iteration %d, %d scans completed)",
                    iteration, completedScans);
        }

        // if there was a remote request scheduled in the past we don't care about it anymore
        cancelScheduledRequest();

        // some last-minute privacy fixes
        report = stripCellsIfNotAllowed(report);

        // check cached location for this scan and determine how satisfactory it is
        LocationResult cacheLookupResult = resolveFromCache(report, iteration, options);

        // schedule a remote request only for a completed scan that needs one
        if (scanCompleted) {
            if (needsRemoteRefresh(report, cacheLookupResult, options) &&
                    locationStore.isBetterRemotePossible(report)) {
                log.debug("scheduling remote request for new wifi scan");
                pendingRequest = new ScheduledRequest(report, iteration, completedScans, options);
                pendingCallback = callback;
            } else {
                log.debug("not scheduling remote request for new wifi scan");
                // With no remote request to wait for, the scan count is taken directly from the
                // caller.
                scanCount = completedScans;
            }
        } else {
            log.debug("not scheduling remote request, wifi scan hasn't completed");
        }


        // call saveResult if the cached result has a location - it may be worth putting it out to the user
        if (cacheLookupResult.error == LocationError.WPS_OK) {
            // A pending request here can only come from this call, because cancelScheduledRequest
            // cleared any older one. So a scheduled request means the cache match was judged not
            // good enough, and keepPoorCache decides whether it still reaches the user.
            if (pendingRequest != null && !keepPoorCache) {
                log.debug("not using poor cache match");
            } else {
                log.debug("trying to save cached remote");
                saveResult(cacheLookupResult, report);
            }
        }

        if (log.isDebugEnabled()) log.debug(scanCount + " scans completed");
        return currentBestResult(iteration);
    }

    public void stopSession() {
        networkSession.stop();
        timeoutScheduler.cancel();
    }

    /*
     * Remove a request that's been scheduled but not yet posted and merge its scan count into scanCount.
     */
    synchronized void cancelScheduledRequest() {
        if (pendingRequest != null) {
            log.debug("discarding scheduled remote request");
            // The discarded request's scan count is merged so the scans it covered stay counted.
            scanCount = util.SetUtil.mergeCount(scanCount, pendingRequest.scanCount);
            pendingRequest = null;
            pendingCallback = null;
            // A session may already have been scheduled for the discarded request, so its timer is
            // cancelled as well.
            timeoutScheduler.cancel();
        }
    }

    /*
     * Returns whether the network session still has pending requests.
     */
    public synchronized boolean hasPendingRequests() {
        return networkSession.hasPendingRequests();
    }

    /**
     * @return true if a remote session has been scheduled
     */
    public synchronized boolean hasScheduledRequest() {
        return (pendingRequest != null);
    }

    /**
     * Starts a session with the remote service, if there is a scheduled session.
     */
    public synchronized void startScheduledSession() {
        if (pendingRequest == null) return;

        // if there's nothing to look up, drop the request
        if (!pendingRequest.location.hasApsOrCells()) {
            log.debug("not starting a new request because there are no APs/cells");
            pendingRequest = null;
            pendingCallback = null;
            return;
        }

        log.debug("scheduling a network session for remote request");
        // Arms the timer for sessionTimeoutMs (30000 ms, 30 s). onSessionOpen posts the request,
        // and onSessionTimeout reports it as timed out.
        timeoutScheduler.schedule(sessionTimeoutMs);
    }

    /*
     * Returns the best result and clears it.
     */
    private LocationResult currentBestResult(int iteration) {
        // Callers always get a result. With no best result, they get CANNOT_BE_DETERMINED for the
        // given iteration.
        if (bestResult == null)
            return new LocationResult(LocationError.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED,
                    null, iteration);
        LocationResult lr = bestResult;
        // Clearing here means each best result is returned at most once, so a later call reports
        // only newer results.
        bestResult = null;
        return lr;
    }
}
