package app.tiling;

import util.SetUtil;
import util.XmlElements;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import barometer.BarometricBias;
import location.HttpClient;
import location.TilingXml;
import location.WpsXmlBuilder;
import logging.Log2;
import positioning.LocationInfo;
import report.LocationReport;
import transport.HttpResponse;
import transport.RemoteUtils;
import wps.api.Abortable;
import wps.api.Worker2;
import wps.api.XpsConfig;

/**
 * Sends tiling and tile requests on background threads and notifies a
 * listener of the outcomes.
 */
public final class TilingClient {

	/**
	 * Flag which indicates whether this client is currently being aborted.
	 * While true, no new requests are started.
	 */
	private volatile boolean aborting = false;
	/**
	 * Worker thread performing the tiling request.
	 */
	private Worker2 tilingThread = null;
	/**
	 * Worker thread performing the tile request.
	 */
	private Worker2 tileThread = null;
	/**
	 * Log for this class.
	 */
	private final Log2 LOG = Log2.getLogger("WPS.API.TilingClient");

	/**
	 * The listener to be notified of outcomes.
	 */
	private final TilingListener listener;

	/**
	 * The limit passed with requests for AP tiles
	 */
	private final long serviceLimit;

	/**
	 * The limit passed with requests for cellular tiles
	 */
	private final long dataLimit;

	/**
	 * The value sent in the meta header of tiling requests
	 */
	private final String clientId;

	/**
	 * The service name passed with tiling requests; chosen automatically if null
	 */
	private final String userAgent;

	/**
	 * Creates an object ready to process tiling requests.
	 *
	 * @param serviceLimit
	 *            the limit passed with requests for AP tiles
	 * @param dataLimit
	 *            the limit passed with requests for cellular tiles
	 * @param clientId
	 *            the value sent in the meta header of tiling requests
	 * @param userAgent
	 *            the service name passed with tiling requests, or null
	 * @param listener
	 *            the listener to be notified of outcomes.
	 */
	public TilingClient(long serviceLimit, long dataLimit, String clientId,
			String userAgent, TilingListener listener) {
		this.serviceLimit = serviceLimit;
		this.dataLimit = dataLimit;
		this.clientId = clientId;
		this.userAgent = userAgent;
		this.listener = listener;
	}

	/**
	 * Aborts all active requests of this client and waits for the request
	 * threads to terminate.
	 * 
	 * @throws InterruptedException
	 *             if the current thread is interrupted while waiting
	 */
	public void abort2() throws InterruptedException {
		LOG.info("aborting");
		// Set before the workers are copied, so requestTiles, startTilingRequest and requestTile
		// return false instead of starting new threads while the joins run.
		aborting = true;
		// copy the thread references to avoid blocking other threads on
		// the client while the joins are going on below
		final Worker2[] threads;
		// Only the copy is taken under the lock. The joins below run outside it, so other
		// synchronized calls on this client are not blocked meanwhile.
		synchronized (this) {
			threads = new Worker2[2];
			threads[0] = tilingThread;
			threads[1] = tileThread;
		}
		// Both workers are aborted before either is joined, so one request is not left running
		// while the other is waited on.
		for (final Worker2 thread : threads) {
			if (thread != null) {
				thread.abort();
			}
		}
		for (final Thread thread : threads) {
			if (thread != null) {
				thread.join();
			}
		}
		// Cleared once both workers have ended, so the client accepts requests again.
		aborting = false;
	}

	/**
	 * Requests tiles from the server. Returns while the request thread is
	 * starting, and calls appropriate methods in the listener once the
	 * request thread terminates.
	 *
	 * @param cache
	 *            cache of recent reports
	 * @param report
	 *            scan report to use for the request
	 * @param bias
	 *            barometric bias
	 * @param timeBudget
	 *            time budget passed with the request
	 * @param types
	 *            Set of tile types you want to receive in response.
	 * @param useCache
	 *            passed with the request
	 * @param partial
	 *            passed with the request
	 *
	 * @return true if the request thread was started, false if this
	 * client is being aborted
	 */
	public boolean requestTiles(final TileCache cache, final LocationReport report,
			final BarometricBias bias, final Long timeBudget, final Set<Tile.TileType> types,
			final Boolean useCache, final boolean partial) {

		// The options that only startTilingRequest takes are passed as null, and isMDCEnabled as
		// false.
		boolean isStarted = startTilingRequest(cache, report, bias, timeBudget, types,
				useCache, partial, null, null, null, false);

		return isStarted;
	}

	/**
	 * Requests tiles from the server. Returns while the request thread is
	 * starting, and calls appropriate methods in the listener once the
	 * request thread terminates.
	 *
	 * @param cache  cache of recent reports
	 * @param report scan report to use for the request; replaced by an empty report if no types are requested
	 * @param bias   barometric bias
	 * @param timeBudget time budget passed with the request
	 * @param types Set of tile types you want to receive in response.
	 * @param useCache passed with the request
	 * @param partial passed with the request
	 * @param forceFull passed with the request
	 * @param maxRqSize passed with the request
	 * @param maxRqSizeMin passed with the request
	 * @param isMDCEnabled selects a "partial" or "full" scan type header
	 * @return true if the request thread was started, false if this
	 * client is being aborted
	 */
	public boolean startTilingRequest(final TileCache cache, final LocationReport report,
									  final BarometricBias bias, final Long timeBudget,
									  final Set<Tile.TileType> types,
									  final Boolean useCache, final boolean partial,
									  final Boolean forceFull, final Integer maxRqSize,
									  final Integer maxRqSizeMin, final boolean isMDCEnabled) {

		// return false if aborted
		if (aborting)
			return false;

		// set the tiling thread
		synchronized (this) {
			// needApi1 is true when AP tiles are wanted, and needApi2 when any cellular type is.
			final boolean needApi1 = !SetUtil.intersection(types, Tile.TileType.AP_TYPES).isEmpty();
			final boolean needApi2 = !SetUtil.intersection(types, Tile.TileType.NON_AP_TYPES).isEmpty();
			// A limit is sent only for a kind that was asked for. With neither kind, an empty
			// report replaces the given one. The arguments are positional: clientId becomes the
			// task's meta, userAgent its scanType and isMDCEnabled its partial flag.
			final TilingRequestTask runnable = new TilingRequestTask(cache,
					needApi1 || needApi2 ? report : new LocationReport(), bias, timeBudget,
					listener, needApi1 ? serviceLimit : 0, needApi2 ? dataLimit : 0, types,
					useCache, partial, forceFull, maxRqSize, maxRqSizeMin, clientId,
					userAgent, isMDCEnabled);

			// replace the thread and start it
			tilingThread = new Worker2(runnable);
			tilingThread.start();
		}
		return true;
	}

	/**
	 * Requests a single tile from the server. Returns while the request thread is
	 * starting, and calls appropriate methods in the listener once the
	 * request thread terminates.
	 *
	 * @param tile
	 *            the tile to be fetched
	 * @param priority
	 *            priority passed on to the listener with the tile data
	 *
	 * @return true if the request thread was started, false if this
	 * client is being aborted
	 */
	public boolean requestTile(final Tile tile, final int priority) {
		if (tile.isCellular()) {
			// Checked only with assertions enabled: no tile is to be requested for a kind whose
			// limit is zero.
			assert dataLimit > 0;
		} else {
			assert serviceLimit > 0;
		}

		// return false if aborted
		if (aborting)
			return false;

		// set the tiling thread
		synchronized (this) {
			// As in startTilingRequest, the previous reference is replaced.
			tileThread = new Worker2(new TileRequestTask(tile, listener, priority));
			tileThread.start();
		}
		return true;
	}

	/**
	 * This runnable is used to request tiles from the server and handle the
	 * received response.
	 */
	private static final class TilingRequestTask implements Abortable {

		/**
		 * Log for this class.
		 */
		private final Log2 LOG = Log2.getLogger("WPS.API.TilingClient.TilingRQRunnable");

		/**
		 * Generator for the tiling request body; called when the request
		 * is sent.
		 */
		final Callable<String> requestBody;

		/**
		 * Parser for the tiling responses received.
		 */
		private final XmlElements xmlParser;

		/**
		 * Listener to notify of outcomes.
		 */
		private final TilingListener listener;

		/**
		 * Set of the tile types (AP, cellular) that were requested.
		 */
		private final Set<Tile.TileType> types;

		/**
		 * Value of the meta header of the request, if not empty.
		 */
		private final String meta;

		/**
		 * The service name passed with the request.
		 */
		private final String scanType;

		/**
		 * Whether the scan type header reports a partial or a full scan.
		 */
		private final boolean partial;

		/**
		 * Creates the tiling request runnable. Listeners are notified from
		 * the thread running it.
		 *
		 * @param cache
		 *            cache of recent reports
		 * @param report
		 *            scan report to use for the request
		 * @param bias
		 *            barometric bias
		 * @param timeBudget
		 *            time budget passed with the request
		 * @param listener
		 *            tiling outcome listener to notify
		 * @param serviceLimit
		 *            the limit passed for AP tiles
		 * @param dataLimit
		 *            the limit passed for cellular tiles
		 * @param types
		 *            set of the tile types (AP, cellular) actually requested
		 */
		TilingRequestTask(final TileCache cache, final LocationReport report, final BarometricBias bias,
						  final Long timeBudget, final TilingListener listener,
						  final long serviceLimit, final long dataLimit,
						  final Set<Tile.TileType> types, final Boolean useCache,
						  final boolean isMDCEnabled, final Boolean forceFull, final Integer maxRqSize,
						  final Integer maxRqSizeMin, final String meta, final String scanType,
						  final boolean partial) {
			this.types = types;
			this.meta = meta;
			// A given name wins. Otherwise the name is "service" when any limit is positive and a
			// type was asked for, else "data". With limits 0 and 0 the result is "data" even if
			// types is not empty.
			this.scanType = chooseScanType(scanType, serviceLimit + dataLimit, types.size());
			this.partial = partial;
			// Built lazily, so TilingXml reads the cache and report on the worker thread when the
			// request is sent, not at construction.
			this.requestBody = new Callable<String>() {

				@Override
				public String call() {
					return TilingXml.buildRequest(cache, report, bias, timeBudget, serviceLimit,
							dataLimit, types, useCache, isMDCEnabled, forceFull, maxRqSize, maxRqSizeMin);
				}
			};
			this.listener = listener;
			this.xmlParser = new XmlElements();
		}

		/**
		 * Parses the MaxRQSize value from the response headers.
		 *
		 * @param headers response headers.
		 *
		 * @return the MaxRQSize value, or null if the headers or the value
		 * are missing or the value is not a number
		 */
		private Integer parseMaxRqSize(final String headers) {
			Integer rqSize = null;
			// Null headers, no MaxRQSize entry and a non-numeric value such as "abc" all give
			// null, which run reports through onNoMaxRqSize.
			if (headers != null) {
				final Map<String, String> elements = RemoteUtils.parseHeaders(headers);
				final String rqSizeStr = elements.get("MaxRQSize");
				if (rqSizeStr != null) {
					try {
						// The guard skips building the message when debug logging is off.
						if (LOG.isDebugEnabled()) {
							LOG.debug("received MaxRQSize: " + rqSizeStr);
						}
						rqSize = Integer.parseInt(rqSizeStr);
					} catch (final NumberFormatException nfe) {
						if (LOG.isErrorEnabled()) {
							LOG.error("failed to parse MaxRQSize", nfe);
						}
					}
				}
			}
			return rqSize;
		}

		/**
		 * @return the service name for the request
		 */
		private String getScanType() {
			return scanType;
		}

		/**
		 * Determines the service name of the tiling request.
		 *
		 * @param scanType given name, used if not null
		 * @param totalLimit total limit of service and data
		 * @param numTypes number of tile types
		 */
		private static String chooseScanType(final String scanType, final long totalLimit, final long numTypes) {
			String type;
			if (scanType != null) {
				type = scanType;
			} else if (totalLimit > 0 && numTypes > 0) {
				type = "service";
			} else {
				type = "data";
			}
			return type;
		}

		/**
		 * Checks whether the given XML document has a tag with a given name
		 * as the document root.
		 *
		 * @param doc the document to check
		 * @param name the requested tag name of the document root
		 *
		 * @return true if the first child of the document is named "name",
		 * false otherwise
		 */
		private static boolean hasRootNamed(Document doc, String name) {
			// Only the first child node is examined, so a leading comment or processing
			// instruction makes this false.
			final Node node = doc.getFirstChild();
			return node != null && name.equals(node.getNodeName());
		}

		/**
		 * Aborts this tiling request thread. If the thread is currently blocked
		 * in a request operation, it will be forced to return.
		 */
		@Override
		public void abort() {
			HttpClient.abortRequest();
		}

		@Override
		public void run() {
			HttpResponse rs = null;
			try {
				final LocationInfo limit = LocationInfo.create();
				// request tiles from the server
				final Map<String, String> headers = RemoteUtils.newHeaderMap();
				headers.put("Skyhook-Scan-Type", partial ? "partial" : "full");
				// A null or empty meta sends no meta header.
				if (meta != null && !meta.isEmpty()) {
					headers.put("Skyhook-Meta", meta);
				}
				// requestBody.call() builds the body here, on this worker thread.
				rs = HttpClient.post("/tiling", getScanType(), headers,
						requestBody.call(), true);
				// Checked once the post returns, and Thread.interrupted() also clears the flag. An
				// interrupted request reports "aborted" and skips the MaxRQSize callbacks.
				if (Thread.interrupted()) {
					LOG.debug("aborted");
					listener.onTilingError(-1, "aborted");
					return;
				}

				// notify the listener of MaxRQSize
				final Integer rqSize = parseMaxRqSize(rs.getHeaders());
				if (rqSize != null) {
					listener.onMaxRqSize(rqSize);
				} else {
					listener.onNoMaxRqSize();
				}

				// handle non-OK status codes
				if (rs.getStatusCode() != HttpURLConnection.HTTP_OK) {
					LOG.warn("TilingRQ failed with status code " + rs.getStatusCode());
					listener.onTilingError(rs.getStatusCode(), "");
					return;
				}

				// parse and examine the document
				final Document doc = xmlParser.parse(rs.getBody());

				// the XML contains an Error element
				if (XmlElements.findChild(doc.getDocumentElement(), "error") != null) {
					LOG.warn("failed to parse response");
					listener.onTilingError(-1, "failed to parse response");
					return;
				}

				// summarize and pass on parsed tiles
				try {
					listener.onTilingResult(
							TilingXml.parseTiles(doc, Tile.TileType.AP_TYPES, false),
							TilingXml.parseTiles(doc, Tile.TileType.AP_TYPES, true),
							hasRootNamed(doc, TilingXml.getTagName(Tile.TileType.AP, true)),
							TilingXml.parseTiles(doc, Tile.TileType.NON_AP_TYPES, false),
							WpsXmlBuilder.parseBarometricBias(doc, limit), types
					);
				} catch (final Throwable throwable) {
					LOG.error("exception occurred in onTilingRS callback", throwable);
				}
			} catch (final Exception ex) {
				// Covers failures in building the body, posting and parsing the document. The
				// listener gets -1 and the exception text.
				LOG.error("tiling request failed", ex);
				listener.onTilingError(-1, "exception occurred: " + ex);
			} finally {
				// Runs on every path, early returns included. A failure to close is only traced.
				if (rs != null) {
					try {
						rs.close();
					} catch (final IOException ex) {
						LOG.trace("exception while closing response", ex);
					}
				}
			}
		}
	}

	/**
	 * This runnable is used to request a single tile from the server and
	 * handle the received response.
	 */
	private static final class TileRequestTask implements Abortable {

		/**
		 * Log for this class.
		 */
		private final Log2 LOG = Log2.getLogger("WPS.API.TilingClient.TileRQRunnable");

		/**
		 * The tile to be fetched.
		 */
		private final Tile tile;

		/**
		 * Listener to notify of outcomes.
		 */
		private final TilingListener listener;

		/**
		 * Priority passed on with the tile data.
		 */
		private final int priority;

		/**
		 * Creates the tile request runnable. Listeners are notified from
		 * the thread running it.
		 *
		 * @param tile    tile to retrieve
		 * @param listener tiling outcome listener to notify
		 */
		TileRequestTask(final Tile tile, final TilingListener listener, final int priority) {
			this.tile = tile;
			this.listener = listener;
			this.priority = priority;
		}

		/**
		 * Determines the base URL from which the tile may be fetched.
		 *
		 * @return the configured base URL, else the tile's base URL if it
		 * has one, else null; null as well if base URLs are ignored
		 */
		private String resolveBaseUrl() {
			// The order of precedence is the ignore setting, then the configured base URL, then
			// the tile's own, else null.
			if (XpsConfig.isIgnoreTilingBaseUrl()) {
				LOG.debug("ignoring tiling base-url");
				return null;
			}
			final String configBaseUrl = XpsConfig.getTilingBaseUrl();
			if (configBaseUrl != null) {
				LOG.debug("using tiling base-url (tunable): %s", configBaseUrl);
				return configBaseUrl;
			}
			// hasBaseUrl throws for a file tile, and run catches that and reports onTileError with
			// -1.
			if (tile.hasBaseUrl()) {
				final String tileBaseUrl = tile.getBaseUrl();
				LOG.debug("using tiling base-url (response): %s", tileBaseUrl);
				return tileBaseUrl;
			}
			return null;
		}

		/**
		 * Aborts this tile request thread. If the thread is currently blocked
		 * in a request operation, it will be forced to return.
		 */
		@Override
		public void abort() {
			HttpClient.abortRequest();
		}

		@Override
		public void run() {
			HttpResponse rs = null;
			try {
				final String baseUrl = resolveBaseUrl();
				rs = HttpClient.get(baseUrl, tile.getOp(), true);
				if (Thread.interrupted()) {
					listener.onTileError(-1, "aborted");
					return;
				}

				// handle non-OK status codes
				if (rs.getStatusCode() != HttpURLConnection.HTTP_OK) {
					listener.onTileError(rs.getStatusCode(), "");
					return;
				}

				// pass on the tile data
				listener.onTileData(tile, rs.getBody(), rs.getLength(), priority);
			} catch (final Exception e) {
				LOG.error("tile download failed", e);
				listener.onTileError(-1, "exception occurred: " + e.toString());
			} finally {
				if (rs != null) {
					try {
						rs.close();
					} catch (final IOException e) {
						LOG.trace("exception while closing response", e);
					}
				}
			}
		}
	}
}
