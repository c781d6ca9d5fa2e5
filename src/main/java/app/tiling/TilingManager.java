/*
 * Decides from each incoming scan whether the location server must be asked for tiles, sends that
 * tiling request once a network session becomes available, and then downloads the returned tiles
 * one at a time into three tile stores (AP, user AP and cell). addScan records the scan in the
 * history and sets the pending-request flags, requestNetwork schedules the network session, and
 * onNetworkAvailable either posts the pending request or resumes paused downloads. The tiling
 * listener turns a response into per-type queues of tile groups and starts downloadTiles. Each
 * received or failed tile re-enters downloadTiles until both queues are drained. Flags, queues and
 * timers are shared through this object's monitor, while the size limits and the ready flag are
 * volatile because some paths touch them without the lock.
 */
package app.tiling;

import app.tiling.Tile.TileType;

import util.ComparableTuple;
import util.Filter;
import util.MathUtil;
import util.Pair;
import util.QuadKey;
import util.SetUtil;

import wps.api.CallbackResult;
import wps.api.GeoPoint;
import wps.api.LocationError;
import wps.api.TilingCallback;
import wps.api.XpsConfig;

import wps.network.NetworkSession;

import sensor.BarometricBias;

import cell.CellInfo2;
import cell.CellOrder;

import time.LocationInfo;
import time.TimeFormat;

import scan.LocationReport;

import beacon.AccessPoint;
import beacon.BeaconOrder;

import debug.BeaconJson;
import debug.JsonBuilder;
import debug.Log2;
import debug.RemoteLog;

import transport.RemoteMessages;

import power.PowerMonitor.PowerSourceType;

import tile.reader.LocatedAp;
import tile.reader.TileQuery;
import tile.reader.TileRef;
import tile.reader.TileFlags;

import location.TilingXml;

import connectivity.Connection;

import gps.GpsJson;

import threading.Handler2;

import config.ConfigSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Tiling manager for the Location API. This class manages tile downloads, tries to request
 * the main tile and surrounding tiles when enough scans are received, and then continues
 * downloading the remaining tiles when an appropriate network is available. It then requests
 * neighbor tiles when the user moves out of the main tile, and continues to download tiles
 * upon network availability.
 */
public final class TilingManager implements NetworkSession.Listener {

    /**
     * While this is true, every `if (!assertionsOff)` block is skipped, so the AssertionError
     * checks below record the expected invariants without enforcing them at run time.
     */
    private static final boolean assertionsOff = true;
    /**
     * Thrown by copyStream only when writing to the tile file fails, so onTileReceived can log
     * write failures apart from read or size failures; it carries the cause's message but not the
     * cause itself.
     */
    private static class WrappedIoException extends IOException {
        WrappedIoException(IOException cause) {
            super(cause.getMessage());
        }
    }
    
    /**
     * Request size limits as pairs: first is the history size at which a request may be sent when
     * the network is allowed, second the size at which one is always scheduled (see
     * getFullSizeLimit and getAlmostFullSizeLimit). maxSizes replaces defaultSizes once enough
     * request bytes have been counted.
     */
    private final Pair<Integer, Integer> defaultSizes = XpsConfig.getDefaultRqSizes();
    private final Pair<Integer, Integer> maxSizes = XpsConfig.getLargeRqSizes();
    /**
     * Byte count that downloadedBytes must reach before increaseSizes switches to maxSizes; a
     * negative value turns the increase off.
     */
    private final int increaseThreshold = XpsConfig.getLargeTilingRqHistoryThreshold();
    /**
     * Default for currentMaxSize, the size the encoded history is compared against when deciding
     * whether SSIDs are included and in the filter given to tileStore.filter.
     */
    private final int defaultMaxSize = XpsConfig.getMaxTilingRqSize();
    private final double lowKnownApRatio = XpsConfig.getKnownApRatioThreshold();
    private final long tileUpdateAge = XpsConfig.getTileRefreshPeriod();
    /**
     * The configured null-tile cache age scaled by 1000, the value the two response caches are
     * built with.
     */
    private final long cacheTimeout = XpsConfig.getNullTileCacheMaxAge() * 1000L;
    /**
     * Minimum time since the last posted request before checkKnownApRatio acts, compared with
     * lastRequestTime.millisUntil(now).
     */
    private final long minTilingInterval = XpsConfig.getLowKnownApRatioRqPeriod();
    /**
     * How many neighbors openNeighbors asks QuadKey for; checkNeighborTiles expects at most eight
     * of them on Wi-Fi.
     */
    private final int neighborCount = XpsConfig.getMaxMainTileNeighborsToOpen();
    /**
     * Comma-separated type names, parsed by parseTileTypes and added to the types of every posted
     * request.
     */
    private final String tileTypes = XpsConfig.getTileTypesToDownload();
    private final boolean includeUnobserved = XpsConfig.isIncludeTilesForUnobservedTypes();

    /**
     * Remember the beacon sets for which the server returned no tiles, so postTilingRequest can
     * skip asking again for the same set; the comparator must match the order the scans' lists are
     * kept in, which the sortedness assertions in postTilingRequest describe.
     */
    private final ResponseCache<AccessPoint> apResponseCache =
            new ResponseCache<AccessPoint>(cacheTimeout, BeaconOrder.COMPARATOR);
    private final ResponseCache<CellInfo2> cellResponseCache =
            new ResponseCache<CellInfo2>(cacheTimeout, CellOrder.COMPARATOR);

    private TilingClient requestSender;
    private String tileDirectory;
    private TileStore apTileCache;
    private TileStore userApTileCache;
    private TileStore cellTileCache;
    /**
     * Scan history: onScan adds to it, a failed request rolls it back, a response saves it, and
     * its encoded size drives both request scheduling and the request body.
     */
    private final TileHistory tileStore;
    private final NetworkSession networkSession;
    /**
     * Latest scan added by onScan; postTilingRequest sends it, and the response handler records
     * its beacons in the response caches.
     */
    private LocationReport currentScan = null;
    /**
     * The scan sent with the last AP tile request, or null when that request carried no AP tiles;
     * checkExpectedMainTile recomputes the main tile from it.
     */
    private LocationReport lastScan;

    /**
     * Active (full, almost-full) limits; replaced as a whole by increaseSizes, revertSizes,
     * clampSizes and unclampSizes, the clamp pair running from listener callbacks without the
     * lock.
     */
    private volatile Pair<Integer, Integer> currentSizes = defaultSizes;
    /**
     * Lowered to the clamped size by clampSizes and restored by unclampSizes; increaseSizes leaves
     * it alone.
     */
    private volatile long currentMaxSize = defaultMaxSize;
    private long maxApSize;
    private long maxCellSize;
    /**
     * While true the server's size hint rules: increaseSizes and revertSizes do nothing until
     * unclampSizes runs.
     */
    private volatile boolean clamped;
    /**
     * Sum of pendingRequestSize over answered requests since the last reset; reaching
     * increaseThreshold raises the limits.
     */
    private volatile long downloadedBytes;
    private volatile long pendingRequestSize;

    /**
     * tilingInProgress spans from posting a request until its response or failure; the *Pending
     * flags mean that type's queue is being downloaded; tilingRequestPending means scheduleRequest
     * asked for a request that has not been posted yet.
     */
    private boolean tilingInProgress = false;
    private boolean apTilesPending = false;
    private boolean cellTilesPending = false;
    private boolean tilingRequestPending = false;
    /**
     * Before posting these accumulate the types scheduleRequest asked for; postTilingRequest moves
     * them into the request and sets them again to the types actually in flight, and the response
     * or failure clears them.
     */
    private boolean apTilesRequested = false;
    private boolean cellTilesRequested = false;
    /**
     * Set when a type's downloads pause or fail to start; onNetworkAvailable consults it once and
     * clears it.
     */
    private boolean resumeRequested = false;
    private boolean apDownloadDisabled;
    private boolean cellDownloadDisabled;
    /**
     * Reason string of the pending request, sent to the remote log and reset when the request is
     * posted or dropped.
     */
    private String pendingPurpose = "";
    /**
     * Download queues of tile groups: group i holds the i-th tile of each source list, so group 0
     * holds the main tiles. Taken slots are set to null, and a group leaves the queue when its
     * last slot is taken.
     */
    private List<List<Tile>> apTileQueue = Collections.emptyList();
    private List<List<Tile>> cellTileQueue = Collections.emptyList();
    /**
     * Number of groups in each queue right after a response; count minus current queue size gives
     * how many groups have been fully taken.
     */
    private int apTileCount = 0;
    private int cellTileCount = 0;
    /**
     * False while deepSearch runs; onScan and requestNetwork check it without the lock and return
     * early.
     */
    private volatile boolean ready = true;
    /**
     * True when the scan's main AP tile could not be found or lies outside a non-empty main tile
     * set; a failed request then triggers deepSearch.
     */
    private boolean mainTileMissing = false;
    /**
     * Tiles accepted as main tiles for the current area, bounded by the configured maximum set
     * size; its add returns a positive count when the set changed.
     */
    private final TileSet mainTileSet = new TileSet(XpsConfig.getMaxMainTileSetSize());

    private Tile mainTile;
    /**
     * Time the known-AP ratio first fell below the threshold; null once the ratio recovers or
     * downloads end.
     */
    private LocationInfo lowKnownRatioTimer;
    private boolean externalPower = false;
    private boolean wifiConnected = false;
    /**
     * Time of the last AP request posted while on external power and Wi-Fi;
     * shouldPeriodicPowerRequest allows another once the configured period has passed, and losing
     * external power clears it.
     */
    private LocationInfo periodicPowerTimer;
    private LocationInfo lastRequestTime;
    /**
     * Set when a response is handled and used as the open time for every tile from that response,
     * including tiles downloaded later.
     */
    private LocationInfo tilingStartTime;
    private final Log2 log = Log2.getLogger("WPS.API.Tiling");
    private TilingCallback tilingCallback;
    
    /**
     * Receives request and download outcomes from the tiling client. Each callback that changes
     * shared state does so under this manager's lock, while logging and remote reporting happen
     * outside it.
     */
    private final TilingListener tilingListener = new TilingListener() {

        @Override
        public void onTilingFailure(int wpsCode, String reason) {
            log.error("TilingClient fired tiling failure (%d) %s", wpsCode, reason);
            if (RemoteLog.isEnabled()) {
                RemoteLog.send(RemoteMessages.remoteResponseStatus("TilingRS", wpsCode, reason));
            }
            // The failed request's history is rolled back and raised sizes reverted before the
            // network is let go.
            synchronized (TilingManager.this) {
                handleFailure();
                networkSession.release();
                if (mainTileMissing && mainTile == null) {
                    // main tile missing and we failed to get it
                    // check the entire scan in all tiles
                    log.debug("moved out of main tile, looking up last scan in all tiles");
                    // When the scan's main tile was missing and none was computed, every cached AP
                    // tile is searched for the last scan's APs instead of waiting for the server.
                    deepSearch(currentScan.getAps());
                }
            }
        }

        @Override
        public void onTileDownloadFailure(int wpsCode, String reason) {
            log.error("TilingClient fired tile download failure (%d) %s", wpsCode, reason);
            if (RemoteLog.isEnabled()) {
                RemoteLog.send(RemoteMessages.remoteResponseStatus("TileRS", wpsCode, reason));
            }
            // The failed tile's slot is already cleared from its group, so the loop moves on to
            // the next tile rather than retrying it.
            downloadTiles();
        }

        @Override
        public void onRequestSizeClamped(int hint) {
            clampSizes(hint);
        }

        @Override
        public void onRequestSizeUnclamped() {
            unclampSizes();
        }

        @Override
        public void onTilingResponse(List<Tile> apTiles, List<Tile> userApTiles, boolean userApFirst,
                List<Tile> cellTiles, BarometricBias baroBias, Set<TileType> updatedTypes) {
            if (log.isDebugEnabled()) {
                log.debug("location server returned %d tiles (%d ap, %d user ap, %d cell)",
                        apTiles.size() + userApTiles.size() + cellTiles.size(),
                        apTiles.size(), userApTiles.size(), cellTiles.size());
            }
            if (RemoteLog.isEnabled()) {
                RemoteLog.send(RemoteMessages.remoteResponseWpsCode(
                        "TilingRS", LocationError.WPS_OK,
                        JsonBuilder.field("tiles", JsonBuilder.object(
                                JsonBuilder.field("apTiles", SetUtil.toJson(apTiles)),
                                JsonBuilder.field("userApTiles", SetUtil.toJson(userApTiles)),
                                JsonBuilder.field("cellTiles", SetUtil.toJson(cellTiles))))));
            }
            synchronized (TilingManager.this) {
                if (!assertionsOff) {
                    if(!tilingInProgress) throw new AssertionError();
                }
                // A kind counts as updated when updatedTypes holds any AP type (or any non-AP
                // type); only updated kinds, or kinds still downloading that receive new tiles,
                // get their queues rebuilt below.
                boolean apUpdated = !SetUtil.intersect(updatedTypes, TileType.AP_TYPES).isEmpty();
                boolean cellUpdated = !SetUtil.intersect(updatedTypes, TileType.NON_AP_TYPES).isEmpty();
                // The request is finished either way, so the in-flight flags are cleared before
                // the queues are rebuilt.
                tilingInProgress = apTilesRequested = cellTilesRequested = false;

                // remember the scans for which the server returned no tiles
                if (apUpdated && !currentScan.getAps().isEmpty() && apTiles.isEmpty()) {
                    if (!assertionsOff) {
                        if(!userApTiles.isEmpty()) throw new AssertionError();
                    }
                    log.debug("adding entry to null ap tile cache");
                    apResponseCache.add(currentScan.getAps());
                }
                // For cells, an empty list or a leading tile of size zero or less both count as no
                // tiles.
                if (cellUpdated && !currentScan.getCells().isEmpty() && isEmptyTileList(cellTiles)) {
                    log.debug("adding entry to null cell tile cache");
                    cellResponseCache.add(currentScan.getCells());
                }

                // The size of the request just answered counts toward increaseThreshold; e.g. with
                // a threshold of 100000 and requests of 40000 bytes, the third response raises the
                // limits.
                downloadedBytes += pendingRequestSize;
                increaseSizes();
                // pro-actively save the history once we received a tiling response
                tileStore.save();
                if (apUpdated && !apTiles.isEmpty()) {
                    if (!assertionsOff) {
                        if(apTiles.get(0).getSize() <= 0 && isEmptyTileList(userApTiles)) {
                            throw new AssertionError();
                        }
                    }
                    // The first AP tile is the server's main tile. If the main tile set already
                    // contains it the set is kept as is; otherwise resetTiles runs and the tile is
                    // added.
                    Tile tile = apTiles.get(0);
                    if (mainTileSet.contains(tile)) {
                        if (log.isDebugEnabled()) {
                            log.debug("not adding %s to main tile set since it has intersecting "
                                  + "tiles: %s", tile, mainTileSet);
                        }
                    } else {
                        resetTiles();
                        mainTileSet.add(tile);
                        if (log.isDebugEnabled()) {
                            log.debug("added %s to main tile set: %s", tile, mainTileSet);
                        }
                    }
                    // mainTile is the tile tryMainTileRequest computed from the scan; on a
                    // mismatch checkExpectedMainTile decides whether our own guess also joins the
                    // main tile set.
                    if (mainTile != null && !mainTile.matches(tile)) {
                        log.debug("the returned main tile does not match %s "
                              + "that we calculated", mainTile);
                        checkExpectedMainTile(tile);
                    }
                }
                
                // Whether a download chain is already running is captured before the queues are
                // replaced, since the rebuilt queues change isDownloading.
                boolean downloading = isDownloading();
                int maxTilesPerType = getMaxTilesPerType();
                log.debug("max tiles to download per type is %d", maxTilesPerType);
                
                LocationInfo now = LocationInfo.now();
                tilingStartTime = now;
                // userApFirst decides which list supplies the head of each group, and so which
                // tile downloads first. Example: user [u1,u2], regular [a1] with userApFirst gives
                // groups [u1,a1],[u2].
                if (apUpdated || (apTilesPending && (!apTiles.isEmpty() || !userApTiles.isEmpty()))) {
                    apTileQueue = interleaveTiles(Arrays.asList(
                            filterTooBig(userApFirst ? userApTiles : apTiles),
                            filterTooBig(userApFirst ? apTiles : userApTiles)));
                    // Cached tiles intersecting the new ones are opened at once; with updateOnly
                    // true, cached tiles whose timestamp equals the server's are stamped with now.
                    // The queue is cut to the per-type limit after that, so apTileCount counts
                    // only groups that will be downloaded.
                    openTilesInCache(apTileQueue, true, now);
                    SetUtil.truncate(apTileQueue, maxTilesPerType);
                    apTileCount = apTileQueue.size();
                    apTilesPending = !apTileQueue.isEmpty();
                }
                if (cellUpdated ||
                    (cellTilesPending && !cellTiles.isEmpty())) {
                    // Cell tiles are grouped by type in first-seen order, each type capped at the
                    // configured count, filtered for size and interleaved like AP tiles.
                    Map<TileType, List<Tile>> tileByType =
                            groupByType(cellTiles, XpsConfig.getMaxTilesPerCellType());
                    cellTileQueue = interleaveTiles(flattenTiles(tileByType));
                    openTilesInCache(cellTileQueue, false, now);
                    SetUtil.truncate(cellTileQueue, maxTilesPerType);
                    cellTileCount = cellTileQueue.size();
                    cellTilesPending = !cellTileQueue.isEmpty();
                }
                if (log.isDebugEnabled()) {
                    log.debug("%d ap, %d cell tiles to download", apTileCount, cellTileCount);
                }
                // A running chain picks up the new queues itself, because each finished tile calls
                // downloadTiles again; starting another here would download in parallel.
                if (downloading) {
                    return;
                }
                if (isDownloading()) {
                    downloadTiles();
                } else {
                    // Nothing to download: progress (0, 0) is reported and the network released.
                    log.debug("invoking tiling callback when no tiles received");
                    if (tilingCallback != null) {
                        tilingCallback.onProgress(0, 0);
                    }
                    networkSession.release();
                }
            }
        }

        @Override
        public void onTileReceived(Tile tile, InputStream stream, long contentLength, int index) {
            log.debug("received TileRS");
            File file = tileFile(tile);
            long tileSize = 0;
            boolean success = false;
            FileOutputStream out = null;
            try {
                // The tile is streamed to its .dat file first; a copy counts as success when its
                // length matches Content-Length, or always when no positive length was given.
                out = new FileOutputStream(file);
                tileSize = copyStream(out, stream);
                if (tileSize != contentLength && contentLength > 0) {
                    log.error("tile size [%d] doesn't match Content-Length [%d]",
                        tileSize, contentLength);
                } else {
                    success = true;
                    if (log.isDebugEnabled()) {
                        log.debug("tile %s is downloaded and successfully saved as %s", tile, file);
                    }
                }
            } catch (WrappedIoException e) {
                // Write failures arrive wrapped by copyStream; read failures and the size check
                // land in the general catch.
                log.exception("failed to save tile " + tile, e);
            } catch (IOException e) {
                log.exception("error when saving tile " + tile, e);
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        log.exception("couldn't close file output stream", e);
                    }
                }
            }
            if (RemoteLog.isEnabled()) {
                RemoteLog.send(RemoteMessages.remoteResponseWpsCode(
                        "TileRS",
                        success? LocationError.WPS_OK : LocationError.WPS_ERROR,
                        JsonBuilder.field("tileInfo", tile.toString())));
            }
            synchronized (TilingManager.this) {
                if (success) {
                    // The saved file is parsed back; a null result leaves the file on disk but
                    // opens nothing in the cache.
                    Tile added = Tile.fromFile(file, tileSize);
                    if (added == null) {
                        log.error("couldn't read downloaded tile");
                    } else {
                        added.setData(LocationInfo.now());
                        if (!assertionsOff) {
                            if(!(tilingStartTime != null)) throw new AssertionError();
                        }
                        // index becomes the slot in the store, and tilingStartTime is the open
                        // time shared by all tiles of this response.
                        addToCache(index, added, tilingStartTime);
                    }
                } else if (file.exists()) {
                    if (!file.delete()) {
                        log.error("couldn't remove partially loaded file " + file);
                    }
                }
            }
            // Called outside the lock so the next download starts whether or not this tile was
            // saved.
            downloadTiles();
        }
    };

    /**
     * Requires a tile directory and parameters; the history store is kept as given and a network
     * session is created with this manager as its listener.
     */
    public TilingManager(ConfigSource configSource, String tileDirectory, TilingParams tilingPrefs,
            TileHistory tileStore, Handler2 handler2) {
        if (tileDirectory == null || tilingPrefs == null) {
            throw new IllegalArgumentException("(realm, params) = ("
                    + tileDirectory + "," + tilingPrefs + ")");
        }
        this.tileStore = tileStore;
        networkSession = new NetworkSession(configSource, handler2, this, "wps.Tiling");
        throw null;
    }

    /**
     * Label for debug logs: the tile type, prefixed with "user " for user tiles.
     */
    private static String describeTile(Tile tile) {
        return (tile.isUserTile() ? "user " : "") + tile.getType();
    }

    /**
     * Opens a downloaded tile in whichever of the three stores cacheFor picks for it.
     */
    private void addToCache(int index, Tile tile, LocationInfo now) {
        cacheFor(tile).open(index, tile, now);
    }
    
    /**
     * Schedules a tiling request with the given purpose and tile types to be sent
     *
     * @param purpose the reason to issue this request.
     * @param downloadApTiles indicates whether AP tiles should be requested.
     * @param downloadCellTiles indicates whether Cell tiles should be requested.
     */
    private void scheduleRequest(String purpose,
                                 boolean downloadApTiles, boolean downloadCellTiles) {
        // Only one request may be in flight; a schedule made during one is dropped, and a scan
        // after the response must schedule again.
        if (tilingInProgress) {
            log.warn("trying to schedule a TilingRQ when another one is already running");
            return;
        }
        tilingRequestPending = true;
        pendingPurpose = purpose;
        if (log.isDebugEnabled()) {
            log.debug("scheduling TilingRQ (ap tiles %s, cell tiles %s)",
                  downloadApTiles? "on" : "off", downloadCellTiles? "on" : "off");
        }
        // Types are OR-ed in, so several schedules before the next post merge into one request;
        // the latest purpose wins.
        apTilesRequested |= downloadApTiles;
        cellTilesRequested |= downloadCellTiles;
    }

    /**
     * First element of currentSizes; onScan and postTilingRequest compare the SSID-free history
     * size against it.
     */
    private int getFullSizeLimit() {
        return currentSizes.first;
    }
    
    /**
     * Perform tiling if necessary when a scan is received.
     *
     * @param scan the received scan.
     * @param currentScan tile query for the scan.
     * @param refs additional set of scans that may cover the current area
     * @param networkAllowed specifies whether a network request may be scheduled
     * @param skipTiling specifies whether tiling requests should not be sent
     */
    private void onScan(LocationReport scan, TileQuery currentScan,
            List<TileRef> refs, boolean networkAllowed,
            boolean skipTiling) {
        
        // Scans with neither APs nor cells change nothing, not even the history.
        if (!scan.hasBeacons()) {
            log.debug("no APs or cells scanned");
            return;
        }
        // Read without the lock, so scans arriving during deepSearch are dropped rather than
        // waiting behind it.
        if (!ready) {
            log.debug("tiling is not ready (deep search is in progress)");
            return;
        }
        synchronized(this) {
            if (log.isDebugEnabled()) {
                log.debug("adding scan to history (%d APs, %d Cells, %d GPS)",
                      scan.getAps().size(),
                      scan.getCells().size(),
                      scan.getGpsFixes().size());
            }
            // Every accepted scan enters the history before any decision, so a later request
            // carries it.
            tileStore.add(scan);
            this.currentScan = scan;
            
            if (!skipTiling) {
                boolean tryAp = tryMainTileRequest(scan, currentScan, networkAllowed);
                boolean tryCell = tryCellTileRequest(scan, refs, networkAllowed);
                // When both the AP and cell checks report a request scheduled or running, the size
                // checks are skipped; otherwise a growing history can still trigger a request with
                // no tile kinds.
                if (tryAp && tryCell) {
                    return;
                }
            }
            // Encoded history size without SSIDs. Example with limits (30000, 40000): 45000
            // schedules "full" regardless of network, 35000 schedules "almost_full" only when the
            // network is allowed or the limits are raised while on Wi-Fi, and 25000 schedules
            // nothing.
            int size = TilingXml.getSize(tileStore.getHistory(), false);
            int fullSize = getFullSizeLimit();
            int almostFullSize = getAlmostFullSizeLimit();
            if (log.isDebugEnabled()) {
                log.debug("scan history size: %s (%s/%s almost/full)",
                        formatSize(size),
                        formatSize(fullSize),
                        formatSize(almostFullSize));
            }
            
            if (size >= almostFullSize) {
                scheduleRequest("full", false, false);
                return;
            }
            if (size >= fullSize && (networkAllowed || (isSizesIncreased() && wifiConnected))) {
                scheduleRequest("almost_full", false, false);
            }
        }
    }

    private int getAlmostFullSizeLimit() {
        return currentSizes.second;
    }

    /**
     * Puts back a tile whose download the callback declined; downloaded is the index of the group
     * it came from.
     */
    private void returnTileToQueue(Tile tile, int downloaded) {
        List<List<Tile>> queue = tile.isCellTile()
                ? cellTileQueue
        : apTileQueue;
        int total = tile.isCellTile()
                ? getRemainingCellTiles()
                        : getRemainingApTiles();
        // If taking the tile removed its group, the remaining count is now larger and the tile
        // returns as a new one-tile group at the head; otherwise its group is still first and the
        // tile goes back into the last cleared slot. Example: [A] is removed when A is taken, so 0
        // < 1 and [A] is re-added; [A,B] stays, so A returns to slot 0.
        if (downloaded < total) {
            // put the tile back in the queue
            queue.add(0, Arrays.asList(tile));
        } else {
            // put the tile back in the list
            List<Tile> tiles = queue.get(0);
            int last = tiles.lastIndexOf(null);
            if (!assertionsOff) {
                if(!(last >= 0)) throw new AssertionError();
            }
            tiles.set(last, tile);
        }
    }

    /**
     * Per-type group limit by connection: cellular, Wi-Fi on battery, or Wi-Fi on external power.
     */
    private int getMaxTilesPerType() {
        if (!wifiConnected) {
            return XpsConfig.getMaxTilesToDownloadOnCell();
        } else if (!externalPower) {
            return XpsConfig.getMaxTilesToDownloadOnWifi();
        } else {
            return XpsConfig.getMaxTilesToDownloadOnExtPowerWifi();
        }
    }

    /**
     * A configured override wins; otherwise any connected wireless or wired connection counts as
     * Wi-Fi.
     */
    private static boolean isWifiConnected(Collection<Connection> mobileConnections) {
        if (XpsConfig.isOverrideWifiConnected()) {
            return XpsConfig.isWifiConnected();
        }
        for (Connection conn : mobileConnections) {
            if (conn.getState() == Connection.State.CONNECTED) {
                if (conn.getType() == Connection.Type.WIRELESS ||
                    conn.getType() == Connection.Type.WIRED) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Takes the next tile from the queue of the chosen kind and returns it with a signed count:
     * the magnitude is the number of groups already fully taken plus one, negated when the tile is
     * not first in its group. A null tile means the chosen queue is empty, and that kind's pending
     * flag is cleared.
     */
    private Pair<Tile, Integer> nextTileToDownload() {
        if (!assertionsOff) {
            if(!isDownloading()) throw new AssertionError();
        }
        // Compares the (not pending, groups taken) tuples of the two kinds; when the AP tuple
        // compares greater the cell queue is served, otherwise the AP queue.
        boolean useCellFirst = ComparableTuple.of(!apTilesPending, getRemainingApTiles())
        .compareTo(ComparableTuple.of(!cellTilesPending, getRemainingCellTiles()))
                > 0;
        List<List<Tile>> queue = useCellFirst ? cellTileQueue : apTileQueue;
        // Computed before the group can be removed below, so it reflects only groups taken before
        // this one.
        int total = (useCellFirst ? getRemainingCellTiles() : getRemainingApTiles()) + 1;
        if (queue.isEmpty()) {
            if (useCellFirst) {
                cellTilesPending = false;
            } else {
                apTilesPending = false;
            }
            return Pair.of(null, total);
        }
        List<Tile> tiles = queue.get(0);
        // Slots are cleared left to right, so the slot after the last null is the next untaken
        // one; e.g. [null, B, C] yields index 1.
        int index = tiles.lastIndexOf(null) + 1;
        if (!assertionsOff) {
            if(!(index < tiles.size())) throw new AssertionError();
        }
        Tile tile = tiles.set(index, null);
        // A negative count tells downloadTiles this is not the group's first tile, so no progress
        // callback is made for it.
        if (index > 0) {
            total = -total;
        }
        // Taking the last slot drops the emptied group, which raises the remaining count by one.
        if (index >= tiles.size() - 1) {
            queue.remove(0);
        }
        return Pair.of(tile, total);
    }

    /**
     * True when at least one of the tiles is old enough and was last updated long enough ago.
     */
    private boolean anyTileNeedsUpdate(Set<Tile> tiles) {
        // tileNeedsUpdate subtracts tile timestamps from this value, so the clock is taken in
        // seconds.
        long now = System.currentTimeMillis() / 1000;
        for (Tile tile: tiles) {
            if (tileNeedsUpdate(tile, now)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Schedules an AP and cell request when too few of the scan's APs are known, otherwise falls
     * back to the external power check. Callers reach it only with a non-empty AP list, so the
     * denominator is never zero.
     */
    private boolean checkKnownApRatio(LocationReport scan, TileQuery currentScan) {
        LocationInfo now = LocationInfo.now();
        // The query's size serves as the known AP count.
        int knownCount = currentScan.size();
        int apCount = scan.getAps().size();
        double ratio = (double)knownCount / apCount;
        // Without an earlier request the elapsed time is Long.MAX_VALUE, so the interval check
        // passes.
        long lastRequestTime_ms = (lastRequestTime == null)
                ? Long.MAX_VALUE : lastRequestTime.millisUntil(now);
        if (log.isDebugEnabled()) {
            log.debug("known APs ratio: %d/%d -> %.1f (threshold: %.1f)",
                  knownCount, apCount, ratio, lowKnownApRatio);
            log.debug("since last TilingRQ: %s (threshold: %s)",
                  TimeFormat.format(lastRequestTime_ms),
                  TimeFormat.format(minTilingInterval));
        }
        // Example: 3 known of 10 scanned gives 0.3; with a 0.5 threshold and the interval passed,
        // a request is scheduled and the timer starts if not running. With 0 known the ratio check
        // is skipped entirely.
        if (knownCount > 0 && lastRequestTime_ms > minTilingInterval) {
            if (ratio < lowKnownApRatio) {
                mainTileMissing = true;
                if (lowKnownRatioTimer == null) {
                    lowKnownRatioTimer = now;
                    log.debug("started low known AP ratio RQ timer");
                }
                log.debug("scheduling request because of low known APs ratio");
                scheduleRequest(String.format(Locale.ROOT, "low_known_ratio([%d:%d=%.02f]<%.02f)",
                        knownCount, apCount, ratio, lowKnownApRatio),
                                true, true);
                return true;
            }
            if (lowKnownRatioTimer != null) {
                log.debug("dropping low known AP ratio RQ timer (ratio improved)");
                lowKnownRatioTimer = null;
            }
        }
        return shouldScheduleExternalPower();
    }

    /**
     * Clears the in-flight state, rolls the history back, reverts raised sizes unless clamped, and
     * releases the network through stopTimers.
     */
    private void handleFailure() {
        if (!tilingInProgress) {
            log.warn("TilingRQ failed when not running");
        }
        log.debug("handling failure");
        cellTilesRequested = apTilesRequested = tilingInProgress = false;
        tileStore.rollback();
        revertSizes();
        stopTimers();
    }
    
    /**
     * Tries to send a tile request for the main AP tile.
     *
     * @param networkAllowed indicates whether a network request may be scheduled.
     * @return true if a new tiling request is being processed.
     */
    private synchronized boolean tryMainTileRequest(LocationReport scan,
            TileQuery currentScan, boolean networkAllowed) {
        if (scan.getAps().isEmpty()) {
            log.debug("no APs scanned");
            return isSessionRunning();
        }
        // Unless cell tiles are already requested, a request pending from earlier is dropped so
        // this scan's checks decide afresh.
        if (!cellTilesRequested) {
            tilingRequestPending = false;
            pendingPurpose = "";
        }
        // currentScan is the query findMainTile fills with located APs; checkKnownApRatio later
        // counts them.
        Tile foundMainTile = findMainTile(scan.getAps(), currentScan, true);
        // if a new tiling request is already initialized there is no need to continue
        if (isSessionRunning()) {
            return true;
        }
        // mainTile changes only when no request is running, so the response handler compares the
        // server's main tile with the one computed for the sent scan.
        mainTile = foundMainTile;
        // main tile not downloaded yet
        if (apTilesPending && getRemainingApTiles() < 2) {
            // While AP downloads run and fewer than two groups have been fully taken, the AP check
            // counts as handled without scheduling.
            log.debug("the main tile hasn't been downloaded yet");
            return true;
        }
        if (!networkAllowed) {
            log.debug("network request is not allowed at this point");
            // possibly schedule a tiling request on external Wi-Fi
            return shouldScheduleExternalPower();
        }
        // Cleared here and set again below only when the main tile is missing or outside a
        // non-empty main tile set.
        mainTileMissing = false;
        if (foundMainTile != null) {
            // A computed tile already in the main tile set only needs the known-ratio check.
            if (mainTileSet.contains(foundMainTile)) {
                // add the main tile set
                mainTileSet.add(foundMainTile);
                if (log.isDebugEnabled()) {
                    log.debug("tile found in main tile set: " + mainTileSet);
                }
                // possibly schedule a tiling request on external Wi-Fi
                // based on the tiles known ratio.
                return checkKnownApRatio(scan, currentScan);
            }
            
            log.debug("tile not found in main tile set: " + mainTileSet);
            // An empty set has nothing to compare against yet, so the tile is not flagged missing.
            mainTileMissing = !mainTileSet.isEmpty();
            // need to check neighbors
            return checkNeighborTiles(foundMainTile, scan, currentScan);
        }
        
        // no main tile found, schedule a request now.
        mainTileMissing = true;
        // No main tile could be computed, so both AP and cell tiles are requested.
        log.debug("scheduling request to get the main tile");
        scheduleRequest("main", true, true);
        return true;
    }
    
    /**
     * Tries to send a tile request for the main cell tile.
     *
     * @param networkAllowed indicates whether a network request may be scheduled.
     * @return true if a new tiling request is being processed.
     */
    private synchronized boolean tryCellTileRequest(LocationReport scan,
            List<TileRef> localRefs, boolean networkAllowed) {

        // Mirrors tryMainTileRequest for cells: with no cells only a running session counts as
        // handled.
        if (scan.getCells().isEmpty()) {
            log.debug("no cells scanned");
            return isSessionRunning();
        }
        // A pending request is dropped unless AP tiles are already requested.
        if (!apTilesRequested) {
            pendingPurpose = "";
            tilingRequestPending = false;
        }
        
        // The store picks a tile from the scanned cells together with the reference scans.
        Tile cellTile = cellTileCache.findCellTile(scan.getCells(), localRefs);
        if (log.isDebugEnabled()) {
            log.debug("most points were found in cell tile %s",
                    cellTile == null? "unknown" : cellTile.getKey());
        }
        
        // if a new tiling request is already initialized there is no need to continue
        if (isSessionRunning()) {
            return true;
        }
        
        // main tile not downloaded yet
        if (cellTilesPending && getRemainingCellTiles() < 2) {
            log.debug("the main cell tile hasn't been downloaded yet");
            return true;
        }
        
        // A request is needed when no cell tile is found or the first reference has errors; the
        // list must be non-empty whenever a tile is found. Without network, or with a good
        // location, false lets onScan run its size checks.
        if (cellTile == null || localRefs.get(0).getErrorCount() != 0) {
            log.debug("can't determine good location from the current cell tiles");
            if (networkAllowed) {
                scheduleRequest("main_cell", false, true);
                return true;
            }
        }
        return false;
    }

    /**
     * Decides whether a tile is due for refresh; age is in seconds and lastUpdate's elapsed time
     * in milliseconds. Example with tileUpdateAge 86400: age 7200 returns false, age 172800 with
     * no lastUpdate returns true.
     */
    private boolean tileNeedsUpdate(Tile tile, long now) {
        long age = now - tile.getTimestamp();
        if (age < tileUpdateAge) {
            if (log.isDebugEnabled()) {
                log.debug("tile %s (%ds old) doesn't need update yet", tile, age);
            }
            return false;
        }
        if (tile.getLastUpdate() == null) {
            log.debug("tile %s (%ds old) hasn't been updated yet", tile, age);
            return true;
        }
        long updateAge = tile.getLastUpdate().elapsed();
        if (updateAge > XpsConfig.getTileUpdateMinInterval()) {
            log.debug("tile %s (%ds old) has been updated too long ago (%dms)",
                tile, age, updateAge);
            return true;
        }
        return false;
    }

    private boolean isDownloading() {
        return apTilesPending || cellTilesPending;
    }

    /**
     * On Wi-Fi a request is scheduled when fewer cached neighbors opened than possible or when the
     * tile or any neighbor is stale; on cellular no neighbor request is made. When no request is
     * needed the tile joins the main tile set and the known-ratio check runs.
     */
    private boolean checkNeighborTiles(Tile mainTile2, LocationReport scan, TileQuery currentScan) {
        Set<Tile> neighbors = openNeighbors(mainTile2);
        if (wifiConnected) {
            // maximum possible neighbors
            int possible = Math.min(neighborCount, 8);
            // possible is capped at eight, the ring around a tile; e.g. neighborCount 4 with 3
            // opened schedules "neighbors_wifi(3<4)".
            int actual = neighbors.size();
            if (actual < possible) {
                if (log.isDebugEnabled()) {
                    log.debug("scheduling request for neighbor tiles on wifi "
                         + "(only opened %d neighbors out of %d)",
                         actual, possible);
                    
                }
                scheduleRequest(
                        String.format(Locale.ROOT, "neighbors_wifi(%d<%d)", actual, possible),
                                      true, true);
                return true;
            }
            // The main tile is checked for staleness together with its neighbors.
            neighbors.add(mainTile2);
            if (anyTileNeedsUpdate(neighbors)) {
                log.debug("scheduling request to update tiles on wifi");
                scheduleRequest("update_wifi", true, true);
                return true;
            }
            log.debug("not scheduling request because we have neighbors and no need to update");
        } else {
            log.debug("not scheduling request for neighbor tiles on cell connection");
        }
        // no need to get neighbor tiles at this point
        mainTileSet.add(mainTile2);
        if (log.isDebugEnabled()) {
            log.debug("added %s to main tile set: %s", mainTile2, mainTileSet);
        }
        // possibly schedule a tiling request on external Wi-Fi
        // based on the tiles known ratio.
        return checkKnownApRatio(scan, currentScan);
    }

    private boolean isSizesIncreased() {
        return currentSizes.equals(maxSizes);
    }
    
    /**
     * Check if we should start the network for tiling.
     * 
     * @return true if the network is needed for a tiling request or for resuming downloads.
     */
    private boolean shouldStartNetwork() {
        // An already scheduled session will call onNetworkAvailable anyway, so scheduling twice is
        // avoided.
        if (networkSession.isScheduled()) {
            log.debug("network session is already scheduled");
            return false;
        }
        return needsNetworkForTiling() || canResumeDownloads();
    }
    
    /**
     * Copies in 1024-byte reads, wrapping only write errors. The file channel's size is then
     * compared with the bytes written, and a difference is thrown as a plain IOException.
     */
    private static long copyStream(FileOutputStream out, InputStream stream)
            throws IOException {
        byte[] buf = new byte[1024];
        long total = 0;
        int len = 0;
        while ((len = stream.read(buf)) != -1) {
            try {
                out.write(buf, 0, len);
                total += len;
            } catch (IOException e) {
                throw new WrappedIoException(e);
            }
        }
        long size = out.getChannel().size();
        if (size != total) {
            throw new IOException("error saving tile: " + size + " != " + total);
        }
        return size;
    }

    /**
     * Whole kilobytes with truncation and no larger units: 1536 gives "1KB", 1023 gives "1023B".
     */
    private static String formatSize(int size) {
        int crt = size;
        String unit = "B";
        if (crt >= 1024) {
            crt /= 1024;
            unit = "KB";
        }
        return String.format(Locale.ROOT, "%d%s", crt, unit);
    }

    /**
     * Resuming needs a request, made when a type's downloads pause or fail to start, no download
     * in progress, and no request for new tiles in flight. It also needs the first group of each
     * requested, queued type to have been taken.
     */
    private boolean canResumeDownloads() {
        if (!resumeRequested) {
            log.debug("network is not needed for resuming downloads");
            return false;
        }
        if (isDownloading()) {
            log.debug("not resuming since tile download already in progress");
            return false;
        }
        // A request for new tiles would rebuild the queues, so resuming waits for its response.
        if (tilingInProgress && (apTilesRequested || cellTilesRequested)) {
            log.debug("not resuming since tiling request for new tiles is in progress");
            return false;
        }
        if ((apTilesRequested && !apTileQueue.isEmpty() && getRemainingApTiles() == 0) ||
            (cellTilesRequested && !cellTileQueue.isEmpty() && getRemainingCellTiles() == 0)) {
            log.debug("not resuming since main tile hasn't been downloaded");
            return false;
        }
        log.debug("network is needed for resuming downloads");
        return true;
    }

    private static String typesToString(Set<TileType> types) {
        List<String> names = new ArrayList<String>(types.size());
        for (TileType type: types) {
            names.add(type.toString());
        }
        return SetUtil.join(names, ",");
    }

    /**
     * Keeps a tile over its store's size limit only when nothing has been kept yet, so the leading
     * tile always survives. Example with a 100-byte limit: sizes [150, 80, 200] keep [150, 80];
     * [50, 150] keeps [50].
     */
    private List<Tile> filterTooBig(List<Tile> tiles) {
        // filter out tiles that are too big to download unless they are the first in the list
        List<Tile> filtered = new LinkedList<Tile>();
        for (Tile tile: tiles) {
            long maxSize = cacheFor(tile).getMaxTileSize();
            if (tile.getSize() > maxSize) {
                if (!filtered.isEmpty()) {
                    if (log.isWarnEnabled()) {
                        log.warn("skipping download of tile %s (%dB) since it is too big (%dB max)",
                              tile, tile.getSize(), maxSize);
                    }
                    // skip this tile
                    continue;
                }
                if (log.isWarnEnabled()) {
                    log.warn("main tile %s (%dB) is bigger than max size (%dB)",
                          tile, tile.getSize(), maxSize);
                }
            }
            filtered.add(tile);
        }
        return filtered;
    }

    /**
     * Only the pending flag matters here; whether the request is worth posting is decided in
     * postTilingRequest.
     */
    private boolean needsNetworkForTiling() {
        if (!tilingRequestPending) {
            log.debug("network is not needed for TilingRQ");
            return false;
        }
        log.debug("network is needed for TilingRQ");
        return true;
    }

    /**
     * Cell tiles go to the cell store, other user tiles to the user AP store, everything else to
     * the AP store.
     */
    private TileStore cacheFor(Tile tile) {
        return tile.isCellTile() ? cellTileCache : 
            tile.isUserTile() ? userApTileCache : apTileCache;
    }

    /**
     * Due on external power and Wi-Fi with AP downloads enabled, when no periodic request was
     * posted yet or the configured period has passed since the last one.
     */
    private boolean shouldPeriodicPowerRequest() {
        if (externalPower && wifiConnected && !apDownloadDisabled) {
            if (periodicPowerTimer == null ||
                periodicPowerTimer.elapsed() >= XpsConfig.getExtPowerWifiTilingRqPeriod()) {
                return true;
            }
        }
        return false;
    }

    private boolean isSessionRunning() {
        if (tilingInProgress) {
            log.debug("another tiling session is already in progress");
            // no need to schedule 2 requests
            return true;
        }
        return false;
    }

    /**
     * Called on failure: raised limits fall back to defaults and the byte count restarts, but a
     * clamp from the server stays.
     */
    private void revertSizes() {
        if (!clamped && !currentSizes.equals(defaultSizes)) {
            downloadedBytes = 0;
            currentSizes = defaultSizes;
            log.debug("reverting RQ sizes to (%s)", currentSizes);
            logSizes();
        }
    }

    /**
     * Reports the active limits to the remote log after each change.
     */
    private void logSizes() {
        if (RemoteLog.isEnabled()) {
            RemoteLog.send(
                JsonBuilder.message("tilingRqSizes", JsonBuilder.object(
                JsonBuilder.field("full", currentSizes.first),
                JsonBuilder.field("almost", currentSizes.second))));
        }
    }

    /**
     * Recomputes our main tile from the scan sent with the request. If it differs from the
     * server's and the AP store already holds a tile for the server's main tile that is at least
     * as new and covers it, our tile also joins the main tile set.
     */
    private void checkExpectedMainTile(Tile srvMainTile) {
        LocationReport scan = lastScan;
        if (scan == null) {
            log.error("the scan that was sent for this TilingRQ is null");
            return;
        }
        // A fresh query keeps this lookup's results out of the current scan's query.
        TileQuery current = new TileQuery();
        Tile ourMainTile = findMainTile(scan.getAps(), current, true);
        if (ourMainTile.matches(srvMainTile)) {
            return;
        }
        if (log.isDebugEnabled()) {
            log.debug("we expected the main tile to be: " + ourMainTile);
        }
        TileStore cache = apTileCache;
        Tile existingMainTile = cache.getCached(srvMainTile);
        if (existingMainTile != null &&
            existingMainTile.getTimestamp() >= srvMainTile.getTimestamp() &&
            existingMainTile.covers(srvMainTile)) {
            // we currently have the main tile received from the server
            // add our main tile also
            mainTileSet.add(ourMainTile);
            if (log.isDebugEnabled()) {
                log.debug("we already have the main tile, also add expected main tile "
                      + ourMainTile + " to main tile set");
            }
        } else if (log.isDebugEnabled()) {
            log.debug("we do not have the latest main tile, not adding " + ourMainTile);
        }
    }

    /**
     * Treats a leading tile with size zero or less the same as an empty list.
     */
    private static boolean isEmptyTileList(List<Tile> cellTiles) {
        return cellTiles.isEmpty() ||
               cellTiles.get(0).getSize() <= 0;
    }

    /**
     * Runs when downloads end and on failure: releases the network session and drops the low known
     * ratio timer.
     */
    private void stopTimers() {
        networkSession.release();
        if (lowKnownRatioTimer != null) {
            log.debug("dropping low known AP ratio RQ timer (download complete)");
            lowKnownRatioTimer = null;
        }
    }

    /**
     * Posts the scheduled request if it is still worth sending. The scheduled state is consumed
     * first, so an early false leaves nothing pending. True only when the client accepted the
     * request; the network stays held until the response.
     */
    private boolean postTilingRequest() {
        if (!tilingRequestPending) {
            log.warn("trying to send a TilingRQ but there is no pending one");
            return false;
        }
        if (tilingInProgress) {
            log.warn("trying to send a TilingRQ but another one is already running");
            return false;
        }
        boolean sendApTiles = apTilesRequested;
        boolean sendCellTiles = cellTilesRequested;
        cellTilesRequested = false;
        apTilesRequested = false;
        tilingRequestPending = false;
        String purpose = pendingPurpose;
        pendingPurpose = "";
        if (log.isDebugEnabled()) {
            log.debug("about to post TilingRQ (ap tiles %s, cell tiles %s)",
                  sendApTiles? "on" : "off", sendCellTiles? "on" : "off");
        }
        // Disabled kinds are removed after the flags are consumed, so they are not asked for again
        // later.
        if (sendApTiles && apDownloadDisabled) {
            log.debug("download of ap tiles is disabled");
            sendApTiles = false;
        }
        if (sendCellTiles && cellDownloadDisabled) {
            log.debug("download of cell tiles is disabled");
            sendCellTiles = false;
        }

        // A history at or above the full limit is sent regardless of kinds and beacons; below it
        // the checks that follow may cancel the request.
        int formattedSize = TilingXml.getSize(tileStore.getHistory(), false);
        // when the size is less than the full size
        if (formattedSize < getFullSizeLimit()) {
            if (!sendApTiles && !sendCellTiles) {
                // no tile types to download
                log.debug("not posting TilingRQ because history is not full and download is disabled");
                return false;
            }
            if (!assertionsOff) {
                if(!SetUtil.isSorted(currentScan.getAps(), BeaconOrder.COMPARATOR)) throw new AssertionError();
            }
            if (!assertionsOff) {
                if(!SetUtil.isUnique(currentScan.getAps(), BeaconOrder.COMPARATOR)) throw new AssertionError();
            }
            // A kind needs beacons either in the history or in the current scan.
            boolean apsNeeded = sendApTiles;
            if (sendApTiles &&
                (tileStore.getHistory().getApCount() + currentScan.getAps().size() <= 0)) {
                log.debug("no APs for TilingRQ");
                apsNeeded = false;
            }
            boolean cellsNeeded = sendCellTiles;
            if (sendCellTiles &&
                (tileStore.getHistory().getCellCount() + currentScan.getCells().size() <= 0)) {
                log.debug("no cells for TilingRQ");
                cellsNeeded = false;
            }
            if (!apsNeeded && !cellsNeeded) {
                log.debug("no beacons for TilingRQ");
                return false;
            }
            // A scan the server already answered with no AP tiles is not asked for again, unless a
            // periodic power request is due.
            if (apsNeeded && !currentScan.getAps().isEmpty() &&
                apResponseCache.contains(currentScan.getAps()) &&
                !shouldPeriodicPowerRequest()) {
                // server already returned no tiles for this set of aps
                log.debug("server already returned no tiles for this set of aps");
                apsNeeded = false;
            }
            if (cellsNeeded && !currentScan.getCells().isEmpty() &&
                cellResponseCache.contains(currentScan.getCells())) {
                // server already returned no tiles for this set of cells
                log.debug("server already returned no tiles for this set of cells");
                cellsNeeded = false;
            }
            if (!apsNeeded && !cellsNeeded) {
                log.debug("no need to re-issue TilingRQ");
                return false;
            }
        }

        // From here the request is in flight, and the flags record the kinds actually sent.
        tilingInProgress = true;
        apTilesRequested = sendApTiles;
        cellTilesRequested = sendCellTiles;
        
        // The size with SSIDs decides whether SSIDs are sent. Example: with currentMaxSize 20000,
        // an 18000-byte history is sent with SSIDs and a 25000-byte one without.
        int size = TilingXml.getSize(tileStore.getHistory(), true);
        // send the AP history with SSIDs if it is small enough
        boolean includeSsid = (size <= currentMaxSize);
        // Kept only for AP requests, so the response handler can check the server's main tile
        // against it.
        lastScan = sendApTiles? currentScan : null;
        final boolean finalIncludeSsid = includeSsid;
        // Predicate that is true once a history's encoded size, with the chosen SSID setting,
        // exceeds currentMaxSize; tileStore.filter applies it to produce the history that is sent.
        Filter<ScanHistory> fullAp =
                new Filter<ScanHistory>() {
            @Override
            public boolean accept(ScanHistory history) {
                return TilingXml.getSize(history, finalIncludeSsid) > currentMaxSize;
            }
        };
        ScanHistory filtered = tileStore.filter(fullAp);
        // null rather than false when the option is off.
        Boolean includeUnobservedTypes = includeUnobserved ? true : null;
        // Requested kinds plus the configured extra types, in a new EnumSet built for this
        // request.
        Set<TileType> types = typesFor(sendApTiles, sendCellTiles);
        types.addAll(parseTileTypes(tileTypes));
        
        if (log.isDebugEnabled()) {
            log.debug("posting TilingRQ with maxApSize=%dB maxCellSize=%dB for types=%s (unobserved=%s)",
                  maxApSize, maxCellSize, typesToString(types), includeUnobservedTypes);
        }
        
        if (RemoteLog.isEnabled()) {
            // The remote log gets the union of the sent history and the current scan's beacons.
            Set<AccessPoint> apHistory = SetUtil.union(filtered.getAps(), currentScan.getAps());
            Set<CellInfo2> cellHistory = SetUtil.union(filtered.getCells(), currentScan.getCells());
            RemoteLog.send(RemoteMessages.remoteRequestVarargs(
                    "TilingRQ",
                    JsonBuilder.field("purpose", purpose),
                    JsonBuilder.field("size", size),
                    JsonBuilder.field("sizeNoSsid", formattedSize),
                    JsonBuilder.field("maxSize", maxApSize),
                    JsonBuilder.field("maxCellSize", maxCellSize),
                    JsonBuilder.field("includeUnobservedTypes", includeUnobservedTypes),
                    JsonBuilder.field("tileTypesToDownload", typesToString(types)),
                    JsonBuilder.field("includeSsid", includeSsid),
                    JsonBuilder.field("aps", BeaconJson.aps(apHistory)),
                    JsonBuilder.field("cells", BeaconJson.cells(cellHistory)),
                    JsonBuilder.field("gps", GpsJson.toJson(filtered.getGpsFixes()))));
        }
        
        // A refused send is handled like a failed request: in-flight flags cleared and history
        // rolled back.
        if (!requestSender.sendTilingRequest(filtered, currentScan,
                null, null, types, includeUnobservedTypes, includeSsid)) {
            log.debug("unable to post tiling request");
            handleFailure();
            return false;
        }
        // The recent history size stands for this request's bytes; the response adds it to
        // downloadedBytes.
        pendingRequestSize = TilingXml.getSize(tileStore.getRecentHistory(), includeSsid);
        lastRequestTime = LocationInfo.now();
        // The periodic timer restarts with each AP request while it is already running or the
        // device is on power and Wi-Fi.
        if (sendApTiles && (periodicPowerTimer != null || (externalPower && wifiConnected))) {
            log.debug("setting periodic power-wifi timer");
            periodicPowerTimer = lastRequestTime;
        }
        return true;
    }

    /**
     * The server withdrew its size hint: defaults return and the byte count restarts, so
     * increaseSizes must see the threshold again.
     */
    private void unclampSizes() {
        if (clamped) {
            clamped = false;
            downloadedBytes = 0;
            currentSizes = defaultSizes;
            currentMaxSize = defaultMaxSize;
            log.debug("unclamping RQ sizes back to (%s)", currentSizes);
            logSizes();
        }
    }

    /**
     * Raises the limits only from a non-maximal state and never while clamped.
     */
    private void increaseSizes() {
        if (increaseThreshold >= 0 &&
            downloadedBytes >= increaseThreshold &&
            !clamped &&
            !currentSizes.equals(maxSizes)) {
            currentSizes = maxSizes;
            log.debug("increasing RQ sizes to (%s)", currentSizes);
            logSizes();
        }
    }

    /**
     * Builds groups column by column: group i takes the i-th tile of each list, skipping shorter
     * lists, and stops at the first empty column. Example: [[a1,a2,a3],[b1]] gives
     * [a1,b1],[a2],[a3].
     */
    private List<List<Tile>> interleaveTiles(List<List<Tile>> tilesByType) {
        List<List<Tile>> interleaved = new LinkedList<List<Tile>>();
        int i = 0;
        while (true) {
            List<Tile> tiles = new ArrayList<Tile>(1);
            for (List<Tile> typeTiles: tilesByType) {
                if (i < typeTiles.size()) {
                    tiles.add(typeTiles.get(i));
                }
            }
            if (tiles.isEmpty()) {
                break;
            }
            interleaved.add(tiles);
            i++;
        }
        return interleaved;
    }

    /**
     * Re-enables each kind whose queue still has groups and restarts the download loop.
     */
    private void resumeDownloads() {
        if (!resumeRequested) {
            log.warn("tile downloads are not scheduled for resume");
            return;
        }
        apTilesPending = !apTileQueue.isEmpty();
        cellTilesPending = !cellTileQueue.isEmpty();
        log.debug("resuming tile downloads");
        downloadTiles();
    }

    /**
     * Opens cached tiles intersecting the main tile's neighbors and returns them.
     */
    private Set<Tile> openNeighbors(Tile mainTile2) {
        if (log.isDebugEnabled()) {
            log.debug("opening neighbors for main tile " + mainTile2);
        }
        // The key parses into an id and a level, and neighbors are asked for at the same level.
        Pair<Long, Integer> mainTileId = QuadKey.parse(mainTile2.getKey());
        if (!assertionsOff) {
            if(!(null != mainTileId)) throw new AssertionError();
        }
        List<Long> neighborIds =
                QuadKey.neighbors(mainTileId.first, mainTileId.second,
                                                               neighborCount);
        List<List<Tile>> neighbors =
                new ArrayList<List<Tile>>(neighborIds.size()+1);
        neighbors.add(new ArrayList<Tile>());
        for (Long neighborId: neighborIds) {
            String tileKey = QuadKey.toKey(neighborId, mainTileId.second);
            List<Tile> tiles = new ArrayList<Tile>(1);
            // Size-zero placeholders with the main tile's type and user flag serve only as lookup
            // keys for intersecting cached tiles.
            tiles.add(Tile.createUrlTile(tileKey, 0, 0,
                    mainTile2.getType(), mainTile2.isUserTile(), ""));
            neighbors.add(tiles);
        }
        
        // updateOnly false: tiles are opened without the refresh stamp.
        return openTilesInCache(neighbors, false, LocationInfo.now());
    }

    private File tileFile(Tile tile) {
        return new File(tileDirectory, tile + ".dat");
    }

    private void resetTiles() {
    }

    /**
     * Level 4 quadkey of a point, the grid findMainTile counts user APs in.
     */
    private static String getTileKey(double lat, double lng) {
        long quadKey = QuadKey.fromLocation(lat, lng, 4);
        return QuadKey.toKey(quadKey, 4);
    }

    /**
     * Searches all tiles for a main tile matching the given access points.
     */
    private void deepSearch(List<AccessPoint> aps) {
        // ready false makes onScan and requestNetwork return early for the whole search.
        ready = false;
        LocationInfo deepSearchStart = LocationInfo.now();
        // The third argument is false here, unlike the scan path, and the query is fresh.
        Tile tileFound = findMainTile(aps, new TileQuery(), false);
        if (tileFound != null){
            // Neighbors are opened only when adding the tile changed the set.
            if (mainTileSet.add(tileFound) > 0) {
                // the tile set changed
                resetTiles();
                openNeighbors(tileFound);
            }
            if (log.isDebugEnabled()) {
                log.debug("added %s to main tile set: %s", tileFound.getKey(), mainTileSet);
            }
            mainTileMissing = false;
        } else {
            log.debug("no aps found");
        }
        if (log.isDebugEnabled()) {
            log.debug("deep search took %dms", deepSearchStart.elapsed());
        }
        ready = true;
    }

    /**
     *
     * @param tileByType lists of tiles grouped by type.
     * @return a 2D list of tiles each responsible for a given tile type.
     */
    private List<List<Tile>> flattenTiles(
            Map<TileType, List<Tile>> tileByType) {
        // Each type's list is filtered on its own, so each keeps its leading tile even if
        // oversized.
        List<List<Tile>> result = new ArrayList<List<Tile>>(tileByType.keySet().size());
        for (List<Tile> tiles: tileByType.values()) {
            result.add(filterTooBig(tiles));
        }
        return result;
    }

    /**
     * Clears the pending flag for the whole kind, pausing its queue until resumeDownloads.
     */
    private void markTileDone(Tile tile) {
        // mark the given tile as done
        if (tile.isCellTile()) {
            cellTilesPending = false;
        } else {
            apTilesPending = false;
        }
    }

    /**
     * Keeps at most maxTilesPerType tiles of each type in arrival order; later ones are dropped.
     */
    private Map<TileType, List<Tile>> groupByType(List<Tile> tiles, int maxTilesPerType) {
        Map<TileType, List<Tile>> tileByType = new LinkedHashMap<TileType, List<Tile>>();
        for (Tile tile: tiles) {
            TileType type = tile.getType();
            if (!tileByType.containsKey(type)) {
                tileByType.put(type, new LinkedList<Tile>());
            }
            List<Tile> typeTiles = tileByType.get(type);
            if (typeTiles.size() < maxTilesPerType) {
                typeTiles.add(tile);
            }
        }
        return tileByType;
    }

    /**
     * Schedules an AP and cell request when the periodic power-and-Wi-Fi request is due.
     */
    private boolean shouldScheduleExternalPower() {
        if (shouldPeriodicPowerRequest()) {
            log.debug("scheduling request because on Wi-Fi and external power");
            scheduleRequest("external_power_wifi", true, true);
            return true;
        }
        return false;
    }

    /**
     * Names that fromName does not recognize are ignored.
     */
    private static Set<TileType> parseTileTypes(String tileTypes) {
        Set<TileType> types = EnumSet.noneOf(TileType.class);
        for (String t: tileTypes.split(",")) {
            TileType type = TileType.fromName(t);
            if (type != null) {
                types.add(type);
            }
        }
        return types;
    }

    /**
     * Groups fully taken so far, e.g. a count of 5 with 3 still queued gives 2.
     */
    private int getRemainingApTiles() {
        return apTileCount - apTileQueue.size();
    }

    /**
     * Opens in their stores every cached tile that intersects any listed tile, each cached tile
     * once, numbered per type from 0 across all groups. Returns the set of cached tiles opened.
     */
    private Set<Tile> openTilesInCache(List<List<Tile>> tiles, boolean updateOnly, LocationInfo now) {
        Set<Tile> opened = new HashSet<Tile>();
        Map<TileType, Integer> typeCounts = new HashMap<TileType, Integer>();
        for (TileType tileType: TileType.values()) {
            typeCounts.put(tileType, 0);
        }
        // open the intersecting tiles that are already in the cache
        for (List<Tile> typeTiles: tiles) {
            for (Tile tile: typeTiles) {
                TileStore tileStore = cacheFor(tile);
                Iterator<Tile> matches = tileStore.getIntersecting(tile).iterator();
                int count = typeCounts.get(tile.getType());
                while (matches.hasNext()) {
                    Tile existing = matches.next();
                    // The refresh stamp is applied before the duplicate check, so it reaches a
                    // tile even when it was already opened.
                    if (updateOnly && existing.getTimestamp() == tile.getTimestamp()) {
                        existing.setData(now);
                    }
                    if (opened.contains(existing)) {
                        continue;
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("opening tile %d already in cache (%s) intersecting (%s)", count, existing, tile);
                    }
                    // A type's counter advances only for tiles actually opened, so its slots stay
                    // consecutive.
                    tileStore.open(count++, existing, now);
                    opened.add(existing);
                }
                typeCounts.put(tile.getType(), count);
            }
        }
        return opened;
    }

    /**
     * AP kinds and non-AP kinds map to the two TileType sets.
     */
    private static Set<TileType> typesFor(boolean apTilesRequested, boolean cellTilesRequested) {
        Set<TileType> types = EnumSet.noneOf(TileType.class);
        if (apTilesRequested) {
            types.addAll(TileType.AP_TYPES);
        }
        if (cellTilesRequested) {
            types.addAll(TileType.NON_AP_TYPES);
        }
        return types;
    }

    private int getRemainingCellTiles() {
        return cellTileCount - cellTileQueue.size();
    }

    /**
     * Picks the main AP tile for a scan. Without user APs the AP store's answer is used directly.
     * With user APs, user and located APs are merged, each placed in a level 4 tile, and the tile
     * holding most APs wins; if that tile is only a placeholder, null is returned.
     */
    private Tile findMainTile(List<AccessPoint> aps, TileQuery location, boolean updateOnly) {
        boolean logTiles = log.isDebugEnabled();
        // Both lookups fill location with the APs they located; only the AP store lookup is told
        // whether Wi-Fi is connected.
        Tile userApTile = userApTileCache.findBestTile(aps, location, updateOnly,
                EnumSet.of(TileFlags.TileFlag.USER_AP), false);
        Tile apTile = apTileCache.findBestTile(aps, location, updateOnly,
                EnumSet.of(TileFlags.TileFlag.AP), wifiConnected);
        if (logTiles) {
            log.debug("most points were found in AP tile %s and user AP tile %s",
                  apTile == null? "unknown" : apTile.getKey(),
                  userApTile == null? "unknown" : userApTile.getKey());
        }
        List<LocatedAp> foundAps = location.getFoundAps();
        List<LocatedAp> userAps = location.getUserAps();
        if (userAps.isEmpty()) {
            if (apTile == null) {
                log.debug("main AP tile not found, and no user APs to use");
                return null;
            }
            if (logTiles) {
                log.debug("main AP tile found: %s, without using user APs", apTile);
            }
            return apTile;
        }
        int size = userAps.size() + foundAps.size();
        List<LocatedAp> all = new ArrayList<LocatedAp>(size);
        all.addAll(userAps);
        all.addAll(foundAps);
        // Sorting and removing duplicates with the beacon comparator counts an AP found in both
        // lists once.
        Comparator comparator = BeaconOrder.COMPARATOR;
        Collections.sort(all, comparator);
        SetUtil.removeDuplicates(all, comparator);
        
        // count the APs found in each tile
        Map<Tile, Integer> tiles = new LinkedHashMap<Tile, Integer>();
        for (GeoPoint ap: all) {
            String key = getTileKey(ap.getLatitude(), ap.getLongitude());
            Tile currentTile = Tile.createUrlTile(
                    key, 0, 0, TileType.AP, true, "");
            // A tile is identified first by the AP store, then by the main tile set; otherwise the
            // placeholder stands in, flagged as a user tile so the check below can tell it apart.
            Tile cachedTile = apTileCache.getCached(currentTile);
            if (cachedTile == null) {
                cachedTile = mainTileSet.find(currentTile);
            }
            Tile tile = (cachedTile == null)? currentTile : cachedTile;
            Integer count = tiles.get(tile);
            tiles.put(tile, (count == null)? 1 : (count + 1));
        }
        if (!assertionsOff) {
            if(!(tiles.size() > 0)) throw new AssertionError();
        }
        // Example: 3 APs in cached tile T and 2 in an unknown grid cell returns T; 3 in the
        // unknown cell and 2 in T returns null.
        Map.Entry<Tile, Integer> max = Collections.max(tiles.entrySet(),
                new Comparator<Map.Entry<Tile, Integer>>() {
            @Override
            public int compare(Map.Entry<Tile, Integer> o1,
                    Map.Entry<Tile, Integer> o2) {
                return o1.getValue().compareTo(o2.getValue());
            }
        });
        Tile tile = max.getKey();
        if (tile.isUserTile()) {
            // we have a user tile, if we used user tiles so do the server.
            // server might not find this tile, so return null
            if (logTiles) {
                log.debug("main AP tile not found, even though user tile %s was found", tile);
            }
            return null;
        }
        if (logTiles) {
            log.debug("main AP tile found: %s, when user APs were also used", tile);
        }
        return tile;
    }

    /**
     * Total groups queued for the tile's kind at the last response, used as the progress total.
     */
    private int getTileCount(Tile tile) {
        return tile.isCellTile()
        ? cellTileCount : apTileCount;
    }

    /**
     * Applies the server's size hint to both limits and to currentMaxSize, bounded to 0 and the
     * configured maximum; e.g. with a 20000 maximum, a hint of 50000 gives (20000, 20000). Logs
     * only when the clamp is new or the values change.
     */
    private void clampSizes(int responseSize) {
        int newSize = MathUtil.clamp(responseSize, 0, XpsConfig.getMaxTilingRqSize());
        Pair<Integer, Integer> currentSizes = Pair.of(newSize, newSize);
        if (!clamped || !this.currentSizes.equals(currentSizes)) {
            clamped = true;
            this.currentSizes = currentSizes;
            currentMaxSize = newSize;
            log.debug("clamping RQ sizes to (%s)", currentSizes);
            logSizes();
        }
    }

    /**
     * Downloads queued tiles one at a time: a tile accepted by the client returns from here, and
     * its completion or failure calls back in. Cached tiles that are no better, empty tiles and
     * tiles the callback declines are skipped inside the loop. When no kind is pending the network
     * is released.
     */
    private synchronized void downloadTiles() {
        while (isDownloading()) {
            Pair<Tile, Integer> nextTile = nextTileToDownload();
            Tile tile = nextTile.first;
            if (!assertionsOff) {
                if(!(nextTile.second != 0)) throw new AssertionError();
            }
            // a positive index marks the first tile of its group
            boolean isFirstInGroup = (nextTile.second >= 0);
            // downloaded is the index of this tile's group, 0 for the main group.
            int downloaded = Math.abs(nextTile.second) - 1;
            // An empty queue reports progress as complete for that kind; the loop goes on with the
            // other kind or ends.
            if (tile == null) {
                log.debug("finished downloading last tile");
                if (tilingCallback != null) {
                    tilingCallback.onProgress(downloaded, downloaded);
                }
                continue;
            }
            String purpose = "new";
            int total = getTileCount(tile);
            TileStore cache = cacheFor(tile);
            Tile existing = cache.getCached(tile);
            if (existing != null) {
                if (log.isDebugEnabled()) {
                    log.debug("tile intersecting %d (%s) already in cache, %s",
                          downloaded, tile, existing);
                }
                // Example with tileUpdateAge 86400: an existing tile 3600 seconds older is
                // replaced in the main group or on Wi-Fi with external power, but skipped in later
                // groups otherwise; one 90000 seconds older is always replaced.
                if (tile.isLargerThan(existing)) {
                    purpose = "larger";
                    log.debug("downloading tile since it is larger than existing one");
                } else if (tile.getTimestamp() > existing.getTimestamp() &&
                           (downloaded == 0 || (wifiConnected && externalPower))) {
                    if (downloaded == 0) {
                        purpose = "main_newer";
                        log.debug("downloading main tile since it is newer than existing one");
                    } else {
                        purpose = "external_power_wifi";
                        log.debug("downloading tile since it is newer while on Wi-Fi and external power");
                    }
                } else {
                    long timeDiff = tile.getTimestamp() - existing.getTimestamp();
                    if (timeDiff >= tileUpdateAge) {
                        purpose = "much_newer";
                        log.debug("downloading tile since it is much newer than existing one");
                    } else {
                        log.debug("skipping download of tile");
                        continue;
                    }
                }
            }
            // Zero-size entries have no file to fetch and are passed over.
            if (tile.getSize() <= 0) {
                log.debug("skipping download of empty tile");
                continue;
            }
            // The callback hears only about a group's first tile, with the group index and total
            // groups; any result but WPS_CONTINUE pauses the kind and puts the tile back for a
            // resume.
            if (tilingCallback != null && isFirstInGroup) {
                if (!assertionsOff) {
                    if(!(downloaded < total)) throw new AssertionError();
                }
                CallbackResult callbackStatus = tilingCallback.onProgress(downloaded, total);
                if (log.isDebugEnabled()) {
                    log.debug("WPS_TilingCallback returned %s for tile %d (%s)",
                        callbackStatus, downloaded + 1, tile);
                }
                if (callbackStatus != CallbackResult.WPS_CONTINUE) {
                    markTileDone(tile);
                    returnTileToQueue(tile, downloaded);
                    resumeRequested = true;
                    continue;
                }
            }
            if (log.isDebugEnabled()) {
                log.debug("downloading %s tile %d/%d (%s)...",
                      describeTile(tile), downloaded + 1, total, tile);
            }
            if (RemoteLog.isEnabled()) {
                RemoteLog.send(RemoteMessages.remoteRequestVarargs(
                        "TileRQ", JsonBuilder.field("purpose", purpose),
                        JsonBuilder.field("id", tile.getKey()),
                        JsonBuilder.field("size", tile.getSize())));
            }
            // Accepted: the loop ends here, and onTileReceived or onTileDownloadFailure continues
            // it.
            if (requestSender.downloadTile(tile, downloaded)) {
                return;
            }
            log.error("couldn't download tile %d/%d (%s)...",
                    downloaded + 1, total, tile);
            // A refused download pauses the whole kind; its remaining queue waits for a resume.
            markTileDone(tile);
            resumeRequested = true;
        }
        log.debug("no more tiles to download");
        stopTimers();
    }

    /**
     * Public entry for scans; tiling checks always run on this path.
     */
    public void addScan(LocationReport scan, TileQuery currentScan,
            List<TileRef> refs, boolean networkAllowed) {
        onScan(scan, currentScan, refs, networkAllowed, false);
    }
    
    @Override
    public synchronized void onNetworkAvailable() {
        // A pending request has priority over resuming; when it is not posted the session is
        // released at once.
        if (needsNetworkForTiling()) {
            if (!postTilingRequest()) {
                networkSession.release();
            }
        } else if (canResumeDownloads()) {
            resumeDownloads();
        } else {
            // no longer need the network for tiling
            log.debug("network is no longer needed");
            networkSession.release();
        }
        // A resume request lasts for one network availability; it is checked above and cleared
        // either way.
        resumeRequested = false;
    }
    
    @Override
    public void onNetworkTimeout() {
        log.debug("timed out waiting for network");
    }
    
    /**
     * Interruption during shutdown is only logged.
     */
    @Override
    public void onShutdown() {
        try {
            shutdown();
        } catch (InterruptedException e) {
            log.debug("interrupted while shutting down tiling");
        }
    }

    /**
     * Returns when the low ratio condition started, or null, and logs how long it has lasted.
     */
    public LocationInfo getLowKnownRatioTimer() {
        synchronized (this) {
            if (lowKnownRatioTimer != null) {
                if (log.isDebugEnabled()) {
                    log.debug("low known AP ratio RQ pending for: %s",
                            TimeFormat.format(lowKnownRatioTimer.elapsed()));
                }
            }
            return lowKnownRatioTimer;
        }
    }

    public void setExternalPower(PowerSourceType type) {
        synchronized (this) {
            externalPower = type == PowerSourceType.EXTERNAL;
            // Losing external power drops the periodic timer, so a request is due as soon as power
            // and Wi-Fi return.
            if (!externalPower && periodicPowerTimer != null) {
                log.debug("clearing periodic power-wifi request timer");
                periodicPowerTimer = null;
            }
        }
    }

    /**
     * Recomputes the Wi-Fi flag from the current connections; it steers per-type limits, neighbor
     * checks and the main tile lookup.
     */
    public void onWifiChanged(Collection<Connection> mobileConnections) {
        synchronized (this) {
            boolean oldWifi = wifiConnected;
            wifiConnected = isWifiConnected(mobileConnections);
            if (log.isDebugEnabled() && oldWifi != wifiConnected) {
                log.debug("wifi connected changed from '%s' to '%s'", oldWifi, wifiConnected);
            }
        }
    }
    
    /**
     * Schedules the network session if it is needed for a tiling request
     * or for resuming tile downloads.
     */
    public void requestNetwork() {
        // Skipped while deepSearch runs.
        if (!ready) {
            log.debug("tiling is not ready in postTilingRQ (deep search is in progress)");
            return;
        }
        synchronized(this) {
            // Scheduled only when a request is pending or downloads can resume, and no session is
            // scheduled already.
            if (shouldStartNetwork()) {
                // 30 minutes
                networkSession.schedule(1800000L);
            }
        }
    }
    
    /**
     * Shut down the tiling manager and timers
     *
     * @throws InterruptedException thrown if this thread is needed to be stopped from other threads.
     */
    public void shutdown() throws InterruptedException {
        // The client is aborted before the session is released; clearing mainTileMissing keeps a
        // later failure callback from starting a deep search.
        requestSender.abort();
        networkSession.release();
        synchronized(this) {
            mainTileMissing = false;
        }
    }
}
