/*
 * Base for location lookups; subclasses choose the mode through isXps. The constructor sets up
 * global configuration, logging and HTTP from the ConfigSource. It then builds Settings, a
 * LocationCache and a PeriodicRemoteLocation and hands them to a LocationProvider. setKey turns
 * the API key into a realm used by the session and the user agent. getLocation checks permission
 * and access, then submits a request to the provider. invokeCallback and dispatchResult deliver
 * errors and keep exceptions thrown by callbacks from escaping.
 */
package wps.api;

import build.ConfigSourceType;
import clock.Clock;
import config.ConfigSource;
import handler.Handler2;
import location.HttpClient;
import location.LocationCache;
import location.PeriodicRemoteLocation;
import logging.DebugArgs;
import logging.DebugLog;
import logging.Log2;
import permission.PermissionChecker;
import provider.CallbackHolder;
import provider.LocationProvider;
import provider.RequestFactory;
import tile.reader.Settings;
import tiling.TileConfig;
import trace.DebugMessage;
import transport.RemoteUtils;
import transport.RestClient;

abstract class AbstractWpsLocation extends LocationBase {
    private final Log2 logger;
    private final ConfigSource context;
    private final Settings session;
    private final LocationProvider locator;
    private final Handler2 wpsSettings;
    private final AbstractWpsLocation.LockHolder lock;

    /**
     * XpsConfig, Log2 and HttpClient are set up before the logger is fetched and the components
     * are built. One TileConfig is shared by Settings, LocationCache and LocationProvider. One
     * Handler2 is shared by Settings and PeriodicRemoteLocation.
     */
    AbstractWpsLocation(ConfigSource context) {
        this.lock = new AbstractWpsLocation.LockHolder();
        XpsConfig.setConfigSource(context);
        Log2.init(context);
        HttpClient.setup(context);
        this.logger = Log2.getLogger("WPS.API.AbstractWPS");
        this.logger.setLevel(ConfigSourceType.defaultType());
        this.context = context;
        TileConfig ep = new TileConfig();
        Clock clockProvider = new Clock();
        this.wpsSettings = Handler2.getInstance();
        this.wpsSettings.init();
        this.session = new Settings(context, ep, this.wpsSettings);
        LocationCache cache = new LocationCache(ep);
        PeriodicRemoteLocation remoteLocation = new PeriodicRemoteLocation(context, cache, this.wpsSettings);
        // The provider gets the negated isXps() flag and the location permission as it stands at
        // construction time.
        this.locator = new LocationProvider(context, ep, clockProvider, this.session, remoteLocation, !this.isXps(), this.hasLocationPermission());
    }

    private void deliver(ResultHandler handler, LocationError error) {
        invokeCallback(this.logger, handler, error);
    }

    /**
     * Throws IllegalArgumentException when decodeKey yields no realm. A realm override from
     * XpsConfig replaces the decoded realm, but only once the key has decoded to one.
     */
    private void applyKey(String apiKey) {
        String realm = RegistrationUtils.decodeKey(apiKey);
        if (realm == null || realm.isEmpty()) {
            throw new IllegalArgumentException("Invalid API key");
        } else {
            String override = XpsConfig.getRealmOverride();
            if (override != null) {
                realm = override;
            }

            String userAgent = RemoteUtils.formatUserAgent("wpsapi", ConfigSourceType.VERSION, realm);
            this.session.setKey(realm);
            RestClient.setUserAgent(userAgent);
        }
    }

    /**
     * A non-null required capability is answered with NOT_SUPPORTED, and an unauthorised
     * HttpClient with UNAUTHORIZED. In both cases the callback gets the error and complete(), and
     * false is returned.
     */
    private boolean checkAccess(Capability requiredCap, ResultHandler callback) {
        if (requiredCap != null) {
            this.deliver(callback, LocationError.WPS_ERROR_NOT_SUPPORTED);
            return false;
        } else if (!HttpClient.isAuthorized()) {
            this.deliver(callback, LocationError.WPS_ERROR_UNAUTHORIZED);
            return false;
        } else {
            return true;
        }
    }

    private boolean hasLocationPermission() {
        return PermissionChecker.forContext(this.context).hasPermission();
    }

    private void requirePermission() {
        if (!this.hasLocationPermission()) {
            throw new SecurityException("caller does not have permission to access location");
        }
    }

    /**
     * With a null error only complete() is called; otherwise the error is dispatched first. An
     * exception from complete() is logged, not rethrown.
     */
    protected static void invokeCallback(Log2 log, ResultHandler handler, LocationError error) {
        if (error != null) {
            dispatchResult(log, handler, error);
        }

        try {
            handler.complete();
        } catch (Throwable e) {
            log.error("", e);
        }

    }

    /**
     * WPS_OK is rejected with a RuntimeException. For any other error the callback's answer is
     * returned; if the callback throws, the exception is logged and WPS_STOP is returned.
     */
    protected static CallbackResult dispatchResult(Log2 log, ResultHandler callback, LocationError error) {
        if (error == LocationError.WPS_OK) {
            throw new RuntimeException("error = " + error);
        } else {
            try {
                return callback.handle(error);
            } catch (Throwable e) {
                log.error("", e);
                return CallbackResult.WPS_STOP;
            }
        }
    }

    /**
     * A null callback throws IllegalArgumentException and missing permission throws
     * SecurityException. Capability and authorisation failures go to the callback instead.
     */
    public void getLocation(Capability requiredCap, StreetLookupMode lookupMode, boolean timeZone, LocationCallback callback) {
        if (DebugLog.isEnabled()) {
            DebugLog.log(DebugMessage.build("getLocation", DebugArgs.of("type", this.isXps() ? "xps" : "wps"), DebugArgs.of("streetAddressLookup", lookupMode.toString()), DebugArgs.of("timeZoneLookup", timeZone)));
        }

        if (callback == null) {
            throw new IllegalArgumentException("callback cannot be null");
        } else {
            this.requirePermission();
            if (this.checkAccess(requiredCap, callback)) {
                CallbackHolder cb = CallbackHolder.wrap(callback);
                LookupOptions options = new LookupOptions(lookupMode, timeZone);
                // Only revision 2 is served: it wraps the callback, builds a request with 0L and
                // the lookup options, and submits it on RequestFactory's executor. Revision 1 and
                // unknown values throw.
                switch(XpsConfig.getLocationApiRevision()) {
                    case 1:
                        throw new UnsupportedOperationException("getLocation API r1 is deprecated");
                    case 2:
                        this.locator.submit(RequestFactory.create(cb, 0L, options), RequestFactory.executor());
                        return;
                    default:
                        throw new IllegalStateException("Unrecognized API revision");
                }
            }
        }
    }

    /**
     * The key is applied first, so a key that does not decode throws before HttpClient.storeKey is
     * reached.
     */
    public void setKey(String apiKey) {
        if (DebugLog.isEnabled()) {
            DebugLog.log(DebugMessage.build("setKey"));
        }

        this.applyKey(apiKey);
        HttpClient.storeKey(apiKey);
    }

    protected abstract boolean isXps();

    private static final class LockHolder {
        private LockHolder() {
        }
    }
}
