package wps.api;

import settings.ConfigSourceType;
import config.ConfigSource;
import util.Pair;
import java.util.Map;
import power.PowerMonitor.PowerSourceType;
import device.DeviceInfo;

/**
 * Every member is static, and the class only exposes typed, range-limited reads of named settings
 * from the shared store. Getters that use another getter as a bound or default read both keys on
 * each call.
 */
public abstract class XpsConfig {

	/**
	 * There is one store shared by every getter. Each getter reads through it on every call, and
	 * this class keeps no values of its own.
	 */
	private static final ConfigStore store;
	private static final DeviceInfo prefs;

	static {
		store = new ConfigStore();
		prefs = DeviceInfo.getInstance();
	}

	public static double getGpsSpeedStationaryThreshold() {
		return readDouble("GpsSpeedStationaryThreshold", 5, 0, 100);
	}

	public static boolean isEmergencyModeEnabled() {
		return readBoolean("EmergencyModeEnabled", false);
	}

	/**
	 * Convenience function to read float configuration settings. See
	 * {@link ConfigStore} for details on how the
	 * key names are mapped to the underlying values.
	 *
	 * @param key
	 * 		the key
	 * @param defaultVal
	 * 		the default value returned if none is configured
	 * @param minVal
	 * 		the minimum value allowed
	 * @param maxVal
	 * 		the maximum value allowed
	 *
	 * @return the float value
	 */
	protected static float readFloat(String key, float defaultVal, float minVal, float maxVal) {
		return store.getFloat(key, defaultVal, minVal, maxVal);
	}

	/**
	 * @return minimum http request size to be compressed. At most 1MB
	 */
	public static int getMinHttpRqSizeToCompress() {
		// The upper bound is 1024 * 1024 = 1048576, and the default is 1024.
		return readInt("MinHttpRqSizeToCompress", 1024, 0, 1024 * 1024);
	}

	public static String getEventLogFilePath() {
		return readStringWithPrefix("EventLogFilePath", "xps.elog.path", "wpslog.json");
	}

	public static long getMaxRetryAfter() {
		return readLongInRange("MaxRetryAfter", 43200000L, 0L, 604800000L);
	}

	public static long getBaroIntervalFudge() {
		return readLongInRange("BaroIntervalFudge", 5000L, 0L, 60000L);
	}

	/**
	 * Convenience function to read int configuration settings within a range.
	 */
	protected static int readInt(String key, int defaultVal, int minVal, int maxVal) {
		return store.getInt(key, defaultVal, minVal, maxVal);
	}

	public static int getUserApCfn() {
		return readInt("UserApCfn", 20, 18, 49);
	}

	public static long getMaxElapsedTime() {
		return readLongInRange("MaxElapsedTime", 20000L, 0L, 300000L);
	}

	private static int getSdkVersion() {
		Integer intObj = prefs.getSdkVersion();
		// A missing SDK version maps to -1, so every version comparison against it is false.
		return intObj != null? intObj : -1;
	}

	public static float getIndoorHConfEnvConfidence() {
		return readFloat("IndoorHConfEnvConfidence", (float) 0.68, 0, 1);
	}

	/**
	 * Convenience function to read long configuration settings. See
	 * {@link ConfigStore} for details on how the
	 * key names are mapped to the underlying values.
	 *
	 * @param key
	 * 		the key
	 * @param defaultVal
	 * 		the default value returned if none is configured
	 *
	 * @return the long value
	 */
	protected static long readLong(String key, long defaultVal) {
		// Unlike readLongInRange, this passes no bounds, so the value is not limited here.
		return store.getLong(key, defaultVal);
	}

	public static boolean isPermissiveModeEnabled() {
		return readBoolean("PermissiveModeEnabled", false);
	}

	public static long getMinWakeLockSchedulingInterval() {
		return readLongInRange("MinWakeLockSchedulingInterval", 0L, 0L, Long.MAX_VALUE);
	}

	public static boolean isIncludeTilesForUnobservedTypes() {
		return readBoolean("IncludeTilesForUnobservedTypes", false);
	}

	public static int getMaxVelocitySamples() {
		// The result is at least getMinVelocitySamples, so a configured maximum below the minimum
		// yields the minimum.
		return Math.max(getMinVelocitySamples(), readInt("MaxVelocitySamples", 5, 2, 60));
	}

	/**
	 * Convenience function to read long configuration settings. See
	 * {@link ConfigStore} for details on how the
	 * key names are mapped to the underlying values.
	 *
	 * @param key
	 * 		the key
	 * @param defaultVal
	 * 		the default value returned if none is configured
	 * @param minVal
	 * 		the minimum value allowed
	 * @param maxVal
	 * 		the maximum value allowed
	 *
	 * @return the long value
	 */
	protected static long readLongInRange(String key, long defaultVal, long minVal,
										  long maxVal) {
		return store.getLongInRange(key, defaultVal, minVal, maxVal);
	}

	public static boolean isEnableLastCellCaching() {
		return readBoolean("EnableLastCellCaching", false);
	}

	/**
	 * @return scale factor for WPS HPE
	 */
	public static float getWpsHpeScaleFactor() {
		return readFloat("WpsHpeScaleFactor", 1.0f, 0.0f, 1000);
	}

	public static long getApOutOfRangeTimeout() {
		return readLongInRange("ApOutOfRangeTimeout", 5000L, 0L, Long.MAX_VALUE);
	}

	public static String getRealmOverride() {
		return readString("RealmOverride", null);
	}

	/**
	 * Convenience function to read string configuration settings. See
	 * {@link ConfigStore} for details on how the
	 * key names are mapped to the underlying values.
	 *
	 * @param key
	 * 		the key
	 * @param defaultVal
	 * 		the default value returned if none is configured
	 *
	 * @return the string value
	 */
	protected static String readString(String key, String defaultVal) {
		// This goes through readStringWithPrefix with an empty second key, so every string read
		// takes the same store path.
		return readStringWithPrefix(key, "", defaultVal);
	}

	/**
	 * @return default GPS HPE
	 */
	public static int getDefaultGpsHpe() {
		return readInt("DefaultGpsHpe", 85, 0, 500);
	}

	public static boolean isWpsConfigLogEnabled() {
		return readBoolean("WpsConfigLogEnabled", true);
	}

	public static long getGpsTimeLogMinInterval() {
		return readLongInRange("GpsTimeLogMinInterval", 60000L, 0L, Long.MAX_VALUE);
	}

	public static boolean isEventLogEnabled() {
		return readBooleanWithFallback("EventLogEnabled", "xps.elog", false);
	}

	/**
	 * Convenience function to read string configuration settings. See
	 * {@link ConfigStore} for details on how the
	 * key names are mapped to the underlying values.
	 *
	 * @param key
	 * 		the key
	 * @param fallbackKey
	 * 		an alternative key
	 * @param defaultVal
	 * 		the default value returned if none is configured
	 *
	 * @return the string value
	 */
	protected static String readStringWithPrefix(String key, String fallbackKey,
												 String defaultVal) {
		return store.getString(key, fallbackKey, defaultVal);
	}

	public static String getLteBandMethodName() {
		return readString("LteBandMethodName", "getLteBand");
	}

	/**
	 * @return maximum sensor history lookup window
	 */
	public static long getAccelHistoryThreshold() {
		return readLongInRange("AccelHistoryThreshold", 10000, 0, 60000);
	}

	/**
	 * @return maximum acceptable cellular HPE
	 */
	public static int getMaxSingleCellHPE() {
		return readInt("MaxSingleCellHPE", 25000, 0, Integer.MAX_VALUE);
	}

	/**
	 * @return max extrapolation distance, Barometric
	 */
	public static double getBaroMaxExtrapolationDistance() {
		return readDouble("BaroMaxExtrapolationDistance", 100, 0, Double.MAX_VALUE);
	}

	/**
	 * Convenience function to set a ConfigSource instance to the store
	 */
	public static void setConfigSource(ConfigSource cs) {
		// Any source given here is registered with the store under the DEFAULT source type.
		store.setConfigSource(cs, ConfigSourceType.DEFAULT);
	}

	/**
	 * @return minimum number of BT LOS beacons to determine an observed floor.
	 * Has to be at least 1.
	 */
	public static int getMinLosBeaconsInFloor() {
		return readInt("MinLosBeaconsInFloor", 2, 1, 999);
	}


	/**
	 * @return min period between refreshing the tiles, for ext-power and wifi.
	 * In millis
	 */
	public static long getExtPowerWifiTilingRqPeriod() {
		// The value is in ms. The default is 1 hour, and the allowed range runs from 1 second to 1
		// day.
		return readLongInRange("ExtPowerWifiTilingRQPeriod", 3600000L, 1000L, 86400000L);
	}

	public static double getOneShotApFilterRadius() {
		return readDouble("OneShotAPFilterRadius", 225, 25, 1000);
	}

	public static float getIndoorEnvInConf() {
		return readFloat("IndoorEnvInConf", (float) 0.68, 0, 1);
	}

	public static boolean isEcidPositioningEnhancementsEnabled() {
		return readBoolean("EcidPositioningEnhancementsEnabled", true);
	}

	public static int getUserApExtent() {
		return readInt("UserApExtent", 255, 0, 450);
	}

	public static long getMaxFailedScanTime() {
		// This read has no range. getMaxWifiEnablingTime derives both its default and its ceiling
		// from this value.
		return readLong("MaxFailedScanTime", 10000L);
	}

	public static boolean isAltitudeLookupEnabled() {
		return readBoolean("AltitudeLookupEnabled", false);
	}

	public static int getMaxVenues() {
		return readInt("MaxVenues", 3, 2, 999);
	}

	/**
	 * Convenience function to read boolean settings that might come under
	 * different
	 * keys. See {@link ConfigStore} for details
	 * on how the key names are mapped to the underlying values.
	 *
	 * @param key
	 * 		the standard key
	 * @param legacyKey
	 * 		an alternative key
	 * @param defaultVal
	 * 		the default value returned if none is configured
	 *
	 * @return the boolean value
	 */
	protected static boolean readBooleanWithFallback(String key, String legacyKey,
													 boolean defaultVal) {
		return store.getBooleanWithFallback(key, legacyKey, defaultVal);
	}

	public static boolean isPoorRemoteCacheMatchEnabled() {
		return readBoolean("PoorRemoteCacheMatchEnabled", true);
	}

	/**
	 * @return minimum walking velocity in m/s, converted from the km/h config
	 * value
	 */
	public static double getMinWalkingVelocity() {
		// The config value is in km/h. The default of 1 becomes about 0.28 m/s.
		return readDouble("MinWalkingVelocity", 1, 0.1, 10) / 3.6;
	}

	public static double getApWeightingFactor() {
		return readDouble("ApWeightingFactor", 20, 0, 99);
	}

	public static int getRemoteCacheMaxSize() {
		return readInt("RemoteCacheMaxSize", 60, 0, 10000);
	}

	/**
	 * Convenience function to read boolean settings. See
	 * {@link ConfigStore} for details on how the
	 * key names are mapped to the underlying values.
	 *
	 * @param key
	 * 		the key
	 * @param defaultVal
	 * 		the default value returned if none is configured
	 *
	 * @return the boolean value
	 */
	protected static boolean readBoolean(String key, boolean defaultVal) {
		// This goes through readBooleanWithFallback with an empty legacy key, so every boolean
		// read takes the same store path.
		return readBooleanWithFallback(key, "", defaultVal);
	}

	public static boolean isEnableLteBandException() {
		return readBoolean("EnableLteBandException", false);
	}

	public static int getWpsMaxScanSizeForSingleApLocation() {
		return readInt("WpsMaxScanSizeForSingleApLocation", 5, 0, 999);
	}

	/**
	 * @return period in ms between triggering of GPS tracking requests
	 */
	public static long getGpsTrackingPeriod() {
		return readLongInRange("GpsTrackingPeriod", 1000, -1, 30000);
	}

	public static boolean isExactMatchForLacLocationEnabled() {
		return readBoolean("ExactMatchForLacLocationEnabled", true);
	}

	public static float getCellMatchRatioThreshold() {
		return readFloat("CellMatchRatioThreshold", 0.8f, 0, 1);
	}

	/**
	 * @return the HPE for a LAC, in m
	 */
	public static int getDefaultLacHpe() {
		// The lower bound is the GSM minimum single-cell HPE, 1500 by default. Raising that
		// setting therefore raises the floor for the LAC HPE.
		return readInt("DefaultLacHPE", 100000, getMinSingleCellHpeGsm(), 200000);
	}

	/**
	 * @return true if internal logging for XPS is enabled
	 */
	public static boolean isXpsInternalLogEnabled() {
		return readBoolean("XpsInternalLogEnabled", false);
	}

	/**
	 * @return av velocity above which stationary smoothing is turned off, m/s.
	 * Negative to disable
	 */
	public static double getMaxStationarySmoothingVelocity() {
		// The config value is in km/h. The default of -1 becomes about -0.28 m/s, still negative,
		// so the disabled meaning survives the conversion.
		return readDouble("MaxStationarySmoothingVelocity", -1, -1, 15) / 3.6;
	}

	/**
	 * @return time period over which barometric extrapolation is to occur, in
	 * ms.
	 */
	public static long getBaroMaxExtrapolationWindow() {
		// The value is in ms. The default is 5 minutes, with no upper bound.
		return readLongInRange("BaroMaxExtrapolationWindow", 300000L, 0L, Long.MAX_VALUE);
	}


	/**
	 * @return revision of the Location API to comply with
	 */
	public static int getLocationApiRevision() {
		return readInt("LocationApiRevision", 2, 1, 99);
	}

	public static int getLteExceptionBand() {
		return readInt("LteExceptionBand", 3, 1, 99);
	}

	/**
	 * @return accelerometer variance threshold for walking detection
	 */
	public static double getAccelVarianceWalkingThreshold() {
		return readDouble("AccelVarianceWalkingThreshold", 1, 0, Double.MAX_VALUE);
	}

	public static long getOneShotTimeout() {
		return readLongInRange("OneShotTimeout", 10000L, 0L, 60000L);
	}

	public static float getIndoorLosEnvConfidence() {
		return readFloat("IndoorLosEnvConfidence", (float) 0.9, 0, 1);
	}

	/**
	 * @return minimum number of beacons needed within a single venue
	 */
	public static int getMinBeaconsInSingleVenue() {
		return readInt("MinBeaconsInSingleVenue", 2, 1, 999);
	}

	/**
	 * @return minimum number of BT LOS beacons to determine a floor within a
	 * single venue.  Has to be at least 1.
	 */
	public static int getMinLosBeaconsInVenue() {
		return readInt("MinLosBeaconsInVenue", 2, 1, 999);
	}

	public static int getFloorCacheMaxSize() {
		return readInt("FloorCacheMaxSize", 100, 0, 10000);
	}

	private static boolean isAndroidPlatform() {
		return "android".equals(prefs.getPlatform());
	}

	public static double getMaxVirtualApDistance() {
		return readDouble("MaxVirtualAPDistance", 1000, 100, 10000);
	}

	/**
	 * @return maximum lookup window of the location smoothing component, in ms
	 */
	public static long getSmoothingThreshold() {
		// The value is in ms. The default is 10 seconds, and the maximum is 60 seconds.
		return readLongInRange("SmoothingThreshold", 10000L, 0L, 60000L);
	}

	public static double getVelocityForgettingFactor() {
		return readDouble("VelocityForgettingFactor", 0.88, 0, 1);
	}

	/**
	 * @return max number of floors that can be in the request
	 */
	public static int getMaxFloors() {
		return readInt("MaxFloors", 3, 2, 999);
	}

	public static int getApWeightingFuncRev() {
		return readInt("ApWeightingFuncRev", 3, 0, 99);
	}

	/**
	 * @return max age for remote cache matching, in ms
	 */
	public static long getRemoteCacheNoLocationMaxAge() {
		// The value is in ms. The default is 7 days, and the floor of 1 keeps it from being zero.
		return readLongInRange("RemoteCacheNoLocationMaxAge", 604800000L, 1L, Long.MAX_VALUE);
	}

	public static boolean isLocationSmoothingEnabled() {
		return readBoolean("LocationSmoothingEnabled", true);
	}

	public static boolean isPowerSavingEnabled() {
		return readBoolean("PowerSavingEnabled", false);
	}

	public static int getMinWifiLosRssi24g() {
		return readInt("MinWifiLosRssi24g", -35, -999, 0);
	}

	public static long getHistoryCollapsingApSmallerWindow() {
		return readLongInRange("HistoryCollapsingApSmallerWindow", 1000L, 0L, 60000L);
	}

	public static boolean isGnssMeasurementLogEnabled() {
		return readBoolean("GnssMeasurementLogEnabled", false);
	}

	public static boolean isDisableWifiIfConnected() {
		return readBoolean("DisableWifiIfConnected", true);
	}

	public static boolean isEnableSignalCountInLocationExtras() {
		return readBoolean("EnableSignalCountInLocationExtras", false);
	}

	public static int getWpsMinNap() {
		return readInt("WpsMinNAP", 1, 1, 50);
	}

	/**
	 * @return max number of tiles to download at one time when on cell
	 */
	public static int getMaxTilesToDownloadOnCell() {
		return readInt("MaxTilesToDownloadOnCell", 1, 0, Integer.MAX_VALUE);
	}


	/**
	 * @return low BT observation HConf threshold
	 */
	public static float getBeaconHConfThresholdLow() {
		return readFloat("BeaconHConfThresholdLow", 0.6f, 0, 1);
	}

	public static int getCellMatchTaDeltaThreshold() {
		return readInt("CellMatchTaDeltaThreshold", 1, 0, 100);
	}

	public static int getDefaultMockGpsNsat() {
		return readInt("DefaultMockGpsNsat", 6, 0, 99);
	}

	public static boolean isOverrideBaroExtrapolationConfig() {
		return readBoolean("OverrideBaroExtrapolationConfig", true);
	}

	/**
	 * @return age in ms for the outlier filter window.
	 */
	public static long getOutlierFilterMaxAge() {
		// The value is in ms. The default is 5 minutes, and the maximum is 1 hour.
		return readLongInRange("OutlierFilterMaxAge", 300000, 0, 3600000);
	}

	public static float getIndoorMultiEnvHConf() {
		return readFloat("IndoorMultiEnvHConf", (float) 0.5, 0, 1);
	}

	public static long getLocationHistoryThreshold() {
		return readLongInRange("LocationHistoryThreshold", 40000L, 0L, 300000L);
	}

	public static Pair<Integer, Integer> getLteExceptionMccMnc() {
		// The MCC and MNC are read as two separate keys, each limited to 0 to 999.
		return Pair.create(readInt("LteExceptionMcc", 440, 0, 999),
				readInt("LteExceptionMnc", 20, 0, 999));
	}

	public static int getAdaptiveDistanceMinNap() {
		return readInt("AdaptiveDistanceMinNAP", 3, 1, 5);
	}

	public static boolean isApOnlyMatchEnabled() {
		return readBoolean("ApOnlyMatchEnabled", false);
	}

	/**
	 * @return maximum walking velocity in m/s, converted from the km/h config
	 * value; never below the minimum walking velocity
	 */
	public static double getMaxWalkingVelocity() {
		// The configured value is in km/h and is divided by 3.6 to give m/s. The default 8 becomes
		// about 2.22 m/s. The result is raised to at least getMinWalkingVelocity, which is about
		// 0.28 m/s by default.
		return Math.max(getMinWalkingVelocity(),
				readDouble("MaxWalkingVelocity", 8, 0.1, 10) / 3.6);
	}

	/**
	 * @return minimum number of beacons needed within a venue
	 */
	public static int getMinBeaconsInVenue() {
		return readInt("MinBeaconsInVenue", 4, 1, 999);
	}

	/**
	 * @return minimum Nsatellites for the device to consider receiving organic
	 * GPS fixes.
	 */
	public static int getMinOrganicGpsNsat() {
		return readInt("MinOrganicGpsNsat", 3, 0, 6);
	}

	/**
	 * The upper bound is the current AP match ratio threshold, 0.8 by default. The fallback
	 * probability therefore can't exceed it. The double is narrowed to float on return.
	 */
	public static float getFuzzyApMatchFallbackProbability() {
		return (float) readDouble("FuzzyAPMatchFallbackProbability", 0.0, 0.0,
				getApMatchRatioThreshold());
	}

	public static long getBackgroundScanTimeout() {
		return readLongInRange("BackgroundScanTimeout", 25000L, 0L, 3600000L);
	}

	public static long getRemoteCacheRefreshThreshold() {
		return readLongInRange("RemoteCacheRefreshThreshold", 604800000L, 1L, Long.MAX_VALUE);
	}

	public static long getTileRefreshPeriod() {
		return readLongInRange("TileRefreshPeriod", 1166400L, 0L, 24192000L);
	}

	public static double getVelocityNormalizationFactor() {
		return readDouble("VelocityNormalizationFactor", 1.8, 0.5, 3);
	}

	public static long getMaxGapTime() {
		return readLongInRange("MaxGapTime", 20000L, 0L, 300000L);
	}

	public static long getHistoryCollapsingApWiderWindow() {
		return readLongInRange("HistoryCollapsingApWiderWindow", 30000L, 0L, 60000L);
	}

	public static boolean isGnssStatusLogEnabled() {
		return readBoolean("GnssStatusLogEnabled", false);
	}

	public static boolean isLogEnabled() {
		return readBooleanWithFallback("LogEnabled", "xps.log", false);
	}

	public static boolean isReplayModeEnabled() {
		return readBoolean("ReplayModeEnabled", false);
	}

	public static int getMinWifiLosRssi5g() {
		return readInt("MinWifiLosRssi5g", -41, -999, 0);
	}

	public static int getMaxTilesToDownloadOnExtPowerWifi() {
		return readInt("MaxTilesToDownloadOnExtPowerWifi", Integer.MAX_VALUE, 0,
				Integer.MAX_VALUE);
	}

	/**
	 * @return high BT observation HConf threshold
	 */
	public static float getBeaconHConfThresholdHigh() {
		return readFloat("BeaconHConfThresholdHigh", 0.8f, 0, 1);
	}

	public static boolean isEnableCellInfoUpdate() {
		return readBooleanWithFallback("EnableCellInfoUpdate", "xps.cell.update_info", true);
	}

	public static boolean isEnforceLegacyAlarmScheduler() {
		return readBoolean("EnforceLegacyAlarmScheduler", false);
	}

	public static boolean isWpsUserApOnly() {
		return readBoolean("WpsUserApOnly", false);
	}

	public static int getOutlierFilterMinUniqueAps() {
		return readInt("OutlierFilterMinUniqueAps", 30, 1, 999);
	}

	public static float getIndoorMultiEnvInConf() {
		return readFloat("IndoorMultiEnvInConf", 0.5f, 0, 1);
	}

	public static long getCellNetworkTypeUpdateLatency() {
		return readLongInRange("CellNetworkTypeUpdateLatency", 100L, 0L, 1000L);
	}

	/**
	 * @return default single cell HPE
	 */
	public static int getDefaultSingleCellHpe() {
		return readInt("DefaultSingleCellHPE", 5000, 0, Integer.MAX_VALUE);
	}

	public static boolean isOverridePowerSource() {
		return readBoolean("OverridePowerSource", false);
	}

	public static boolean isBackgroundDataCollectionEnabled() {
		return readBoolean("BackgroundDataCollectionEnabled", true);
	}

	public static long getMaxWifiEnablingTime() {
		// The default is the maximum failed scan time minus 200, floored at 0. The same value is
		// also the upper bound, so a configured value can never exceed it. With the default of
		// 10000 both are 9800. When MaxFailedScanTime is 200 or less, the only allowed value is 0.
		long defaultTime = Math.max(getMaxFailedScanTime() - 200L, 0L);
		return readLongInRange("MaxWifiEnablingTime", defaultTime, 0L, defaultTime);
	}

	public static String getLogFilePath() {
		return readStringWithPrefix("LogFilePath", "xps.log.path", "wpslog.txt");
	}

	public static Pair<Integer, Integer> getLteOverrideMccMnc() {
		// The MCC and MNC are read as two separate keys. The default MNC is 0.
		return Pair.create(readInt("LteOverrideMcc", 440, 0, 999),
				readInt("LteOverrideMnc", 0, 0, 999));
	}

	/**
	 * @return maximum acceptable cellular HPE for adjacent cells
	 */
	public static int getAdjacentCellHpe() {
		// The range is tied to two other settings. The floor is the UMTS minimum single-cell HPE,
		// 1000 by default. The ceiling is the LAC HPE, 100000 by default, which is itself floored
		// by the GSM minimum.
		return readInt("AdjacentCellHpe", 25000, getMinSingleCellHpeUmts(),
				getDefaultLacHpe());
	}

	/**
	 * @return maximum number of calibration samples for barometric model, in
	 * number of beacons
	 */
	public static int getBaroCalibrationCacheSize() {
		return readInt("BaroCalibrationCacheSize", 2000, 1, 100000);
	}

	public static long getRemoteUnauthorizedTimeout() {
		return readLongInRange("RemoteUnauthorizedTimeout", 3600000L, 0L, 86400000L);
	}

	public static int getMinBearingSamples() {
		return readInt("MinBearingSamples", 3, 2, 60);
	}

	public static int getMinPowerSamples() {
		return readInt("MinPowerSamples", 4, 2, Integer.MAX_VALUE);
	}

	public static long getGbFilterLength() {
		return readLongInRange("GbFilterLength", 6000, 1000, 60000);
	}

	/**
	 * @return threshold HPE when adjacent observations are considered common
	 */
	public static double getHistoryCollapsingAvgHpeThreshold() {
		return readDouble("HistoryCollapsingAvgHPEThreshold", 10, 0, 100);
	}

	public static boolean isGpsLocationEnabled() {
		return readBoolean("GpsLocationEnabled", true);
	}

	public static String getTileTypesToDownload() {
		return readString("TileTypesToDownload", "ap,gsm,umts,lte");
	}

	/**
	 * @return default maximum venue cache size
	 */
	public static int getVenueCacheMaxSize() {
		return readInt("VenueCacheMaxSize", 50, 0, 10000);
	}

	public static long getNeighborCellSlidingWindow() {
		return readLongInRange("NeighborCellSlidingWindow", 5000L, 1000L, 60000L);
	}

	public static long getAndroidCellApiInitialUpdateLatency() {
		return readLongInRange("AndroidCellApiInitialUpdateLatency", 50L, 0L, 5000L);
	}

	public static int getMaxTilesToDownloadOnWifi() {
		return readInt("MaxTilesToDownloadOnWifi", 9, 0, Integer.MAX_VALUE);
	}

	public static String getCellAdapterType() {
		return readStringWithPrefix("CellAdapterType", "xps.cell.type", "auto");
	}

	/**
	 * @return true, if mock GPS can be trusted
	 */
	public static boolean isMockGpsTrusted() {
		return readBoolean("MockGpsTrusted", false);
	}

	public static boolean isServerInfoLogEnabled() {
		return readBoolean("ServerInfoLogEnabled", false);
	}

	public static int getXpsAdequateGpsHpe() {
		return readInt("XpsAdequateGpsHpe", 50, 0, 999);
	}

	/**
	 * @return provide organic GPS status to remote, period in ms
	 */
	public static long getGpsFixStatusPeriod() {
		return readLongInRange("GpsFixStatusPeriod", 5000L, 0L, 3600000L);
	}

	public static int getOutlierFilterMinUniqueScans() {
		return readInt("OutlierFilterMinUniqueScans", 5, 0, 99);
	}

	/**
	 * @return max wifi scanAttempt length for initial scan aggregation
	 */
	public static long getInitialScanAggregationTimeout() {
		return readLongInRange("InitialScanAggregationTimeout", 5000L, 0L, 60000L);
	}

	public static boolean isEnableCellLocationUpdate() {
		return readBooleanWithFallback("EnableCellLocationUpdate", "xps.cell.update_location",
				false);
	}

	public static boolean isForceEnableWifi() {
		return readBoolean("ForceEnableWifi", false);
	}

	public static boolean isOverrideWifiConnected() {
		return readBoolean("OverrideWifiConnected", false);
	}

	public static int getMaxNumCellTilesPerTypePerSession() {
		return readInt("MaxNumCellTilesPerTypePerSession", Integer.MAX_VALUE, 0,
				Integer.MAX_VALUE);
	}

	/**
	 * @return true if cdma cell operations are enabled
	 */
	public static boolean isCdmaEnabled() {
		// The default comes from a ConfigSourceType constant rather than a literal.
		return readBooleanWithFallback("CdmaEnabled", "xps.cell.cdma", ConfigSourceType.CDMA_ENABLED);
	}

	public static int getMinAccelSamples() {
		return readInt("MinAccelSamples", 20, 2, Integer.MAX_VALUE);
	}

	public static long getCellScanInterval() {
		return readLongInRange("CellScanInterval", 1000, 0, 60000);
	}

	public static double getDefaultSmoothingVelocity() {
		// The config value is in km/h and may range from -1 to 15. The default of 0 stays 0 after
		// conversion.
		return readDouble("DefaultSmoothingVelocity", 0, -1, 15) / 3.6;
	}

	/**
	 * @return default max HPE. Can't be lower than min HPE.
	 */
	public static double getMaxHpe() {
		// The MaxHPE and MinHPE keys are read separately. If MaxHPE is set below MinHPE, the
		// minimum is returned.
		return Math.max(getMinHpe(), readDouble("MaxHPE", 225, 1, 1000));
	}

	public static long getNoScanCoverageRetryPeriod() {
		return readLongInRange("NoScanCoverageRetryPeriod", 300000L, 0L, 604800000L);
	}

	public static long getBaroCalibrationIntervalOverride() {
		return readLongInRange("BaroCalibrationIntervalOverride", 0L, 0L, 3600000L);
	}

	public static long getRetryAfterFudge() {
		return readLongInRange("RetryAfterFudge", 300000L, 0L, 3600000L);
	}

	public static String getLogLevel() {
		return readStringWithPrefix("LogLevel", "xps.log.level", "DEBUG");
	}

	public static int getMacBlacklistMaxSize() {
		return readInt("MACBlacklistMaxSize", 256, 0, 10000);
	}

	/**
	 * @return default network connection timeout
	 */
	public static int getNetworkConnectionTimeout() {
		// The upper bound of 3600000 fits in an int, so the cast can't overflow.
		return (int) readLongInRange("NetworkConnectionTimeout", 30000L, 1000L, 3600000L);
	}

	public static int getXpsMinAps() {
		return readInt("XpsMinAps", 3, 0, 999);
	}

	public static double getHistoryCollapsingAvgNsatThreshold() {
		return readDouble("HistoryCollapsingAvgNsatThreshold", 2, 0, 10);
	}

	public static boolean isGpsSmoothingEnabled() {
		return readBoolean("GpsSmoothingEnabled", false);
	}

	/**
	 * @return minimum acceptable E-CID HPE
	 */
	public static int getMinEcidHpe() {
		return readInt("MinEcidHPE", 250, 50, 30000);
	}

	/**
	 * @return minimum HPE for cellular GSM
	 */
	public static int getMinSingleCellHpeGsm() {
		return readInt("MinSingleCellHpeGsm", 1500, 0, Integer.MAX_VALUE);
	}

	public static int getXpsAdequateWpsHpe() {
		return readInt("XpsAdequateWpsHpe", 80, 0, 999);
	}

	/**
	 * @return Default maximum acceptable AP cache size
	 */
	public static int getApCacheMaxSize() {
		return readInt("APCacheMaxSize", 50, 0, 10000);
	}

	public static int getMaxTilingRqSize() {
		// Both getScanCacheSize and the request size pairs derive their ranges from this value.
		return readInt("MaxTilingRQSize", 512000, 128, 10485760);
	}

	public static long getCellApiQuietTimeToRequireCellUpdate() {
		return readLongInRange("CellApiQuietTimeToRequireCellUpdate", 60000L, 10000L, 120000L);
	}

	/**
	 * @return minimum amount of time between tile updates, per tile
	 */
	public static long getTileUpdateMinInterval() {
		return readLongInRange("TileUpdateMinInterval", 86400000L, 0L, 1209600000L);
	}

	/**
	 * @return wake lock type
	 */
	public static String getWakeLockType() {
		return readString("WakeLockType", "partial");
	}

	public static boolean isUseCellTimingAdvance() {
		return readBooleanWithFallback("UseCellTimingAdvance", "xps.cell.timing_advance", true);
	}

	public static boolean isGpsHideFromAppOps() {
		return readBooleanWithFallback("GpsHideFromAppOps", "xps.gps.hide_from_app_ops", true);
	}

	/**
	 * @return distance threshold for passive GPS location updates, in meters
	 */
	public static float getPassiveGpsDistanceThreshold() {
		return readFloat("PassiveGpsDistanceThreshold", 0, 0, 1000);
	}

	public static double getKnownApRatioThreshold() {
		return readDouble("KnownApRatioThreshold", 0.2, 0, 1);
	}

	public static boolean isMockLocationEnabled() {
		return readBoolean("MockLocationEnabled", false);
	}

	public static boolean isUserApLookupEnabled() {
		return readBoolean("UserApLookupEnabled", true);
	}

	public static double getMaxJumpDistance() {
		return readDouble("MaxJumpDistance", 1000, 0, 100000);
	}

	/**
	 * @return maximum number of opened files
	 */
	public static int getMaxOpenedFiles() {
		// This is also the ceiling for getMaxMainTileNeighborsToOpen.
		return readInt("MaxOpenedFiles", 81, 1, 1024);
	}

	public static boolean isCellLocationEnabled() {
		return readBoolean("CellLocationEnabled", true);
	}

	public static int getMinApRssi() {
		return readInt("MinApRssi", -95, -999, 0);
	}

	public static boolean isEnableCustomLocationProviderSettings() {
		return readBoolean("EnableCustomLocationProviderSettings", false);
	}

	public static boolean isForceEnableWifiForEmergency() {
		return readBoolean("ForceEnableWifiForEmergency", false);
	}

	public static String getNetworkProviderName() {
		return readString("NetworkProviderName", "network");
	}

	public static long getNoScanCoverageTimeout() {
		return readLongInRange("NoScanCoverageTimeout", 30000L, 0L, 86400000L);
	}

	public static int getBaroCalibrationMaxBeaconsInRq() {
		return readInt("BaroCalibrationMaxBeaconsInRq", 2000, 1, 100000);
	}

	public static int getScanCacheSize() {
		// The default cache size and its upper bound both come from the maximum tiling request
		// size, in steps of 128. With the default of 512000 this gives 4000, and the upper bound
		// is 6 times that, 24000. MaxTilingRQSize is at least 128, so maxCachesize is at least 1.
		// At its largest, 10485760 / 128 * 6 = 491520, which still fits in an int.
		int maxCachesize = getMaxTilingRqSize() / 128;
		// The floor of 1 holds because maxCachesize is itself at least 1.
		return readInt("ScanCacheSize", maxCachesize, 1, maxCachesize * 6);
	}

	public static long getCellSlidingWindow() {
		return readLongInRange("CellSlidingWindow", 20000L, 1000L, 60000L);
	}

	/**
	 * @return default range of (almost full, full) sizes for a tiling request
	 */
	public static Pair<Integer, Integer> getDefaultRqSizes() {
		// Both bounds depend on the current MaxTilingRQSize, so lowering that key also lowers the
		// ceiling here. The two sizes are read independently, and nothing in this method orders
		// them. The defaults are 30720 and 56320.
		int maxRqSize = getMaxTilingRqSize();
		return Pair.create(
				readInt("DefaultAlmostFullRQSize", 30 * 1024, 128, maxRqSize),
				readInt("DefaultFullRQSize", 55 * 1024, 128, maxRqSize)
		);
	}

	public static int getXpsGoodGpsHpe() {
		return readInt("XpsGoodGpsHpe", 10, 0, 999);
	}

	public static int getXpsMinCells() {
		return readInt("XpsMinCells", 1, 0, 999);
	}

	public static double getGpsCollapsingAvgSpeedThreshold() {
		return readDouble("GpsCollapsingAvgSpeedThreshold", 0.5, 0, 5.5);
	}

	public static boolean isGpsStatusLogEnabled() {
		return readBoolean("GpsStatusLogEnabled", false);
	}

	public static String getLogType() {
		return readStringWithPrefix("LogType", "xps.log.type", "BUILT_IN");
	}

	public static int getMaxBearingSamples() {
		// The result is at least getMinBearingSamples. With the defaults, 21 is returned.
		return Math.max(getMinBearingSamples(),
				readInt("MaxBearingSamples", 21, 2, 60));

	}

	public static boolean isUseNativeApTimestamp() {
		return readBoolean("UseNativeApTimestamp", false);
	}

	public static double getApFilterDistancePerSecond() {
		return readDouble("APFilterDistancePerSecond", 10, 1, 100);
	}

	public static double getMaxTravelSpeed() {
		return readDouble("MaxTravelSpeed", 0.05555555555555555, 0.0002777777777777778,
				0.2777777777777778);
	}

	public static int getCellBlacklistMaxSize() {
		return readInt("CellBlacklistMaxSize", 256, 0, 10000);
	}

	/**
	 * @return minimum extent HPE
	 */
	public static int getMinExtentHpe() {
		return readInt("MinExtentHpe", 100, 0, 450);
	}

	/**
	 * @return minimum HPE for cellular LTE
	 */
	public static int getMinSingleCellHpeLte() {
		return readInt("MinSingleCellHpeLte", 500, 0, Integer.MAX_VALUE);
	}

	public static Map<String, ?> getConfigMap() {
		return store.getAll();
	}

	public static long getGpsNoSatIgnorePeriod() {
		return readLongInRange("GpsNoSatIgnorePeriod", 2000L, 0L, 60000L);
	}

	public static long getPassiveGpsPeriod() {
		return readLongInRange("PassiveGpsPeriod", 0, 0, 3600000);
	}

	public static int getLargeTilingRqHistoryThreshold() {
		return readInt("LargeTilingRQHistoryThreshold", 150 * 1024, -1, 500 * 1024);
	}

	public static String getTilingBaseUrl() {
		return readString("TilingBaseUrl", null);
	}

	public static long getWifiMaxScanLength() {
		return readLongInRange("WifiMaxScanLength", 5000L, 1000L, 60000L);
	}

	public static long getGkFilterLength() {
		return readLongInRange("GkFilterLength", 8000L, 1000L, 60000L);
	}

	public static long getMaxOrganicGpsAgeDelta() {
		return readLongInRange("MaxOrganicGpsAgeDelta", 30000L, 1000L, 3600000L);
	}

	public static boolean isCellMatchEnabled() {
		return readBoolean("CellMatchEnabled", true);
	}

	public static int getMinApSamples() {
		return readInt("MinAPSamples", 4, 2, Integer.MAX_VALUE);
	}

	public static boolean isAndroid21OrLater() {
		// This is true only when the platform string is exactly "android" and the SDK version is
		// at least 21. An unknown SDK version gives false.
		return isAndroidPlatform() && (getSdkVersion() >= 21);
	}

	public static boolean isVirtualApCollapsingEnabled() {
		return readBoolean("VirtualApCollapsingEnabled", true);
	}

	public static int getNetworkReadTimeout() {
		// The upper bound of 3600000 fits in an int, so the cast can't overflow.
		return (int) readLongInRange("NetworkReadTimeout", 30000L, 1000L, 3600000L);
	}

	public static String getNtpServerUrl() {
		return readString("NtpServerUrl", "");
	}


	public static long getBaroCalibrationTimeWindow() {
		return readLongInRange("BaroCalibrationTimeWindow", 2000L, 100L, 10000L);
	}

	/**
	 * @return scan observation period, in ms
	 */
	public static long getScanObservationPeriod() {
		return readLongInRange("ScanObservationPeriod", 21000L, 0L, 60000L);
	}

	public static boolean isEnableCustomNetworkSupport() {
		return readBoolean("EnableCustomNetworkSupport", false);
	}

	public static boolean isForceEnableWifiForLegacy() {
		return readBoolean("ForceEnableWifiForLegacy", false);
	}


	public static int getXpsHpeDeltaThreshold() {
		return readInt("XpsHpeDeltaThreshold", 3, -999, 999);
	}

	public static int getXpsMinSignals() {
		// Only 0, 1 or 2 are accepted.
		return readInt("XpsMinSignals", 1, 0, 2);
	}

	public static long getHistoryCollapsingCellWindow() {
		return readLongInRange("HistoryCollapsingCellWindow", 30000L, 0L, 60000L);
	}

	public static boolean isIndoorDeterminationEnabled() {
		return readBoolean("IndoorDeterminationEnabled", false);
	}

	public static long getLowKnownApRatioRqPeriod() {
		return readLongInRange("LowKnownApRatioRqPeriod", 40000L, 0L, 3600000L);
	}

	public static int getDefaultXpsNsat() {
		return readInt("DefaultXpsNsat", 1, 0, 99);
	}

	public static boolean isUseNativeCellTimestamp() {
		return readBooleanWithFallback("UseNativeCellTimestamp", "xps.cell.native_timestamp",
				true);
	}

	public static float getApMatchRatioThreshold() {
		return readFloat("APMatchRatioThreshold", 0.8f, 0, 1);
	}

	/**
	 * @return maximum travel time, in ms
	 */
	public static long getMaxTravelTime() {
		// The value is in ms. The default is 30 minutes, and the maximum is 2 hours. The floor of
		// 1 keeps it from being zero.
		return readLongInRange("MaxTravelTime", 1800000L, 1L, 7200000L);
	}

	/**
	 * @return Default maximum acceptable Cell cache size
	 */
	public static int getCellCacheMaxSize() {
		return readInt("CellCacheMaxSize", 50, 0, 10000);
	}

	public static int getMinGoodCfn() {
		return readInt("MinGoodCFn", 20, 18, 49);
	}

	public static long getCellUpdateTimeout() {
		return readLongInRange("CellUpdateTimeout", 2000L, 100L, 5000L);
	}

	/**
	 * This always returns false and reads no setting.
	 */
	public static boolean isDisabled() {
		return false;
	}

	/**
	 * @return max PRN
	 */
	public static int getGpsPrnMax() {
		return readInt("GpsPrnMax", 37, 0, Integer.MAX_VALUE);
	}

	/**
	 * @return power source key
	 */
	public static String getPowerSource() {
		// The default is the string form of PowerSourceType.UNKNOWN.
		return readString("PowerSource", PowerSourceType.UNKNOWN.toString());
	}

	/**
	 * @return default range of (almost full, full) sizes for a large tiling
	 * request
	 */
	public static Pair<Integer, Integer> getLargeRqSizes() {
		// The ceiling is MaxTilingRQSize, as in getDefaultRqSizes. The defaults are 307200 and
		// 512000, and the second equals the default MaxTilingRQSize exactly.
		int maxRqSize = getMaxTilingRqSize();
		return Pair.create(
				readInt("LargeAlmostFullRQSize", 300 * 1024, 128, maxRqSize),
				readInt("LargeFullRQSize", 500 * 1024, 128, maxRqSize)
		);
	}

	public static double getTrackingApFilterRadius() {
		return readDouble("TrackingAPFilterRadius", 75, 25, 1000);
	}

	public static int getMinSingleCellHpeUmts() {
		return readInt("MinSingleCellHpeUmts", 1000, 0, Integer.MAX_VALUE);
	}

	public static long getGkStationaryFilterLength() {
		return readLongInRange("GkStationaryFilterLength", 10000L, 1000L, 60000L);
	}

	/**
	 * @return maximum HPE for organic GPS fixes.
	 */
	public static int getMaxOrganicGpsHpe() {
		return readInt("MaxOrganicGpsHpe", 999, 0, 999);
	}

	public static boolean isCellOnlyLocationAllowed() {
		return readBoolean("CellOnlyLocationAllowed", true);
	}

	public static int getMinBeaconsInFloor() {
		return readInt("MinBeaconsInFloor", 4, 1, 999);
	}

	public static boolean isOutlierFilterEnabled() {
		return readBoolean("OutlierFilterEnabled", true);
	}

	public static long getWifiScanAttemptInterval() {
		return readLongInRange("WifiScanAttemptInterval", 1000L, 0L, 60000L);
	}

	/**
	 * @return the number of tile neighbors of a particular main tile to open,
	 * at most MaxOpenedFiles
	 */
	public static int getMaxMainTileNeighborsToOpen() {
		int maxOpenedFiles = getMaxOpenedFiles();
		int maxMainTileSetSize = getMaxMainTileSetSize();
		// The default is the file budget left after the main tile set, divided by the set size,
		// but never below 8. With the defaults of 81 files and a set of 4, (81 - 4) / 4 gives 19
		// by integer division. The divisor comes from getMaxMainTileSetSize, whose floor of 4
		// keeps it from being zero. The configured value is kept between 1 and getMaxOpenedFiles.
		return readInt("MaxMainTileNeighborsToOpen",
				Math.max(8, (maxOpenedFiles - maxMainTileSetSize) / maxMainTileSetSize), 1,
				maxOpenedFiles);
	}

	/**
	 * @return NTP timeout
	 */
	public static long getNtpTimeout() {
		// This read has no range, unlike most timeouts in this class.
		return readLong("NtpTimeout", 5000);
	}

	public static long getBaroCalibrationUploadPeriod() {
		return readLongInRange("BaroCalibrationUploadPeriod", 86400000L, 0L, 2419200000L);
	}

	/**
	 * This always returns 0 and reads no setting.
	 */
	public static long getZeroPeriod() {
		return 0;
	}

	/**
	 * @return true if HTTP request compression is enabled
	 */
	public static boolean isEnableHttpRqCompression() {
		return readBoolean("EnableHttpRqCompression", true);
	}

	public static boolean isWifiConnected() {
		return readBoolean("WifiConnected", false);
	}

	public static int getNmrBlacklistSize() {
		return readInt("NMRBlacklistSize", 256, 0, 10000);
	}

	public static long getXpsMinTrackingPeriod() {
		return readLongInRange("XpsMinTrackingPeriod", 1000L, 0L, 60000L);
	}

	public static int getGpsCollapsingTileIdLevel() {
		return readInt("GpsCollapsingTileIdLevel", 7, 4, 12);
	}

	public static boolean isInternalLogEnabled() {
		return readBoolean("InternalLogEnabled", false);
	}

	/**
	 * @return low velocity in m/s, converted from the km/h config value
	 */
	public static double getLowVelocity() {
		// The config value is in km/h. The default of 2 becomes about 0.56 m/s.
		return readDouble("LowVelocity", 2, 0.1, 10) / 3.6;
	}

	public static boolean shouldUseNetworkInBackground() {
		// This is always true unless the platform is Android at SDK 21 or later. Only on those
		// devices does the ForceNetworkInBackground key decide.
		return !isAndroid21OrLater() || readBoolean("ForceNetworkInBackground",
				false);
	}

	public static int getXpsMaxDistance() {
		return readInt("XpsMaxDistance", 500, 0, 100000);
	}

	public static double getApObsLowSpeedThreshold() {
		return readDouble("APObsLowSpeedThreshold", 0.35714285714285715, 0.0,
				Double.MAX_VALUE);
	}

	public static long getPowerStdDevPeriod() {
		return readLongInRange("PowerStdDevPeriod", 11000L, 0L, 60000L);
	}

	public static double getCellDistanceThreshold() {
		return readDouble("CellDistanceThreshold", 1200, 500, 30000);
	}

	/**
	 * @return minimum allowed HPE
	 */
	public static double getMinHpe() {
		return readDouble("MinHPE", 10, 1, 1000);
	}

	public static double getEcidHpeColocationThreshold() {
		return readDouble("EcidHpeColocationThreshold", 50, 10, 500);
	}

	public static long getAltitudeReuseThreshold() {
		return readLongInRange("AltitudeReuseThreshold", 5000L, 0L, 60000L);
	}

	/**
	 * @return min PRN
	 */
	public static int getGpsPrnMin() {
		return readInt("GpsPrnMin", 1, 0, Integer.MAX_VALUE);
	}

	public static boolean isCentralApLookupEnabled() {
		return readBoolean("CentralApLookupEnabled", true);
	}

	public static long getLastResortRqBuffer() {
		return readLongInRange("LastResortRqBuffer", 2000L, 0L, 60000L);
	}

	public static double getUserApCfc() {
		return readDouble("UserApCfc", 0.16666666666666666, 0.16666666666666666, 0.5);
	}


	/**
	 * @return default maximum acceptable E-CID HPE
	 */
	public static int getMaxEcidHpe() {
		// The floor is the configured minimum E-CID HPE, so the maximum can't drop below it. With
		// default settings the range is 250 to 30000.
		return readInt("MaxEcidHPE", 2500, getMinEcidHpe(), 30000);
	}

	public static long getGpsCarryOverThreshold() {
		return readLongInRange("GpsCarryOverThreshold", 5000L, 0L, 60000L);
	}

	public static int getMaxRemotePending() {
		return readInt("MaxRemotePending", 2, 0, 100);
	}

	/**
	 * @return default temperature for barometric model, in Celsius
	 */
	public static double getBaroDefaultTemperature() {
		// The lower bound, -273.15 °C, is absolute zero.
		return readDouble("BaroDefaultTemperature", 0, -273.15, 1000);
	}

	public static int getMinBeaconsInSingleFloor() {
		return readInt("MinBeaconsInSingleFloor", 2, 1, 999);
	}

	public static boolean isPartialCellMatchEnabled() {
		return readBoolean("PartialCellMatchEnabled", false);
	}

	public static int getMinVelocitySamples() {
		return readInt("MinVelocitySamples", 3, 2, 60);
	}

	public static int getMaxMainTileSetSize() {
		// The floor of 4 is what keeps the division in getMaxMainTileNeighborsToOpen from dividing
		// by zero.
		return readInt("MaxMainTileSetSize", 4, 4, 81);
	}

	/**
	 * @return max age of a null tile marker file to get refreshed. In seconds
	 */
	public static long getNullTileCacheMaxAge() {
		// This value is in seconds, not ms. The default of 604800 is 7 days, and the maximum of
		// 24192000 is 280 days.
		return readLongInRange("NullTileCacheMaxAge", 604800L, 0L, 24192000L);
	}

	/**
	 * @return default HTTP client type
	 */
	public static String getHttpClientType() {
		return readString("HttpClientType", "apache");
	}

	public static double getSmoothingJumpThreshold() {
		return readDouble("SmoothingJumpThreshold", 1500, 500, 100000);
	}

	public static boolean isEnableHttpRsCompression() {
		return readBoolean("EnableHttpRsCompression", true);
	}

	/**
	 * @return maximum sliding window for WiFi scans, in ms
	 */
	public static long getWifiSlidingWindow() {
		return readLongInRange("WifiSlidingWindow", 5000L, 1000L, 60000L);
	}

	public static int getNmrCacheMaxSize() {
		return readInt("NMRCacheMaxSize", 50, 0, 10000);
	}

	public static boolean isIgnoreTilingBaseUrl() {
		return readBoolean("IgnoreTilingBaseUrl", false);
	}

	public static double getMaxVelocity() {
		return readDouble("MaxVelocity", 41.666666666666664, 27.77777777777778,
				138.88888888888889);
	}

	public static boolean isLacMatchEnabled() {
		return readBoolean("LacMatchEnabled", false);
	}

	/**
	 * @return default cell RSSI
	 */
	public static int getDefaultCellRssi() {
		return readInt("DefaultCellRssi", -90, -113, -51);
	}

	public static boolean isWifiLocationEnabled() {
		return readBoolean("WifiLocationEnabled", true);
	}

	public static long getXpsMaxTrackingPeriod() {
		return readLongInRange("XpsMaxTrackingPeriod", 5000L, 0L, 3600000L);
	}

	public static double getApObsStationaryThreshold() {
		return readDouble("APObsStationaryThreshold", 0.38095238095238093, 0.0,
				Double.MAX_VALUE);
	}

	/**
	 * @return power standard deviation below which device is considered
	 * stationary
	 */
	public static double getPowerStdDevStationaryThreshold() {
		return readDouble("PowerStdDevStationaryThreshold", 2, -1, Double.MAX_VALUE);
	}

	/**
	 * Convenience function to read double configuration settings within a range.
	 */
	protected static double readDouble(String key, double defaultVal, double minVal, double maxVal) {
		return store.getDouble(key, defaultVal, minVal, maxVal);
	}

	public static String getLteBandClassName() {
		return readString("LteBandClassName", "android.telephony.NwLocationSupport");
	}

	public static boolean isForceNetworkScheduling() {
		// The short-circuit means the ForceNetworkScheduling key is read only on Android at SDK 21
		// or later. Everywhere else this is false.
		return isAndroid21OrLater() &&
				readBoolean("ForceNetworkScheduling", false);
	}

}
