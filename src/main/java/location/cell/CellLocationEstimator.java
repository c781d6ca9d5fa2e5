/*
 * Estimates a device position from observed cell records matched against tile references,
 * returning a LocationError paired with an estimate, or null on failure. estimate() joins
 * observations to tiles through CellJoiner and picks a serving cell (the youngest, else the
 * strongest). It then keeps the cells near either the serving cell or the median point and
 * averages their coordinates weighted by transformed signal strength. clusterHpe derives the
 * reported accuracy from the geometry between the serving, known and clustered cells. The
 * useFrequencyOffsets flag chooses the branch at three points: sorting cloned inputs, the
 * clustering centre and the weighting scheme.
 */
package location.cell;

import logging.LocalLogger;
import logging.Log;

import util.CellJoiner;
import util.GeoUtils;
import util.MathUtils;
import util.Pair;
import util.SetUtil;

import wps.api.GeoPoint;
import wps.api.LocationError;
import wps.api.LocationEstimate;
import wps.api.XpsConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import radio.CellInfo2;
import radio.CellTowerType;
import radio.ElementCheck;
import radio.GsmTower;
import radio.LteTower;
import radio.UmtsTower;

import model.CellObservation;
import tile.reader.TileRef;

import records.LogRecords;

public class CellLocationEstimator
{
	/**
	 * filterByDistance drops cells farther than this from the comparison point, and clusterHpe
	 * counts cells beyond it as far cells; the filter's log labels it in metres.
	 */
	private final double filterDistance = XpsConfig.getCellDistanceThreshold();
	/**
	 * Cells within this distance of the serving cell count as co-located in clusterHpe.
	 */
	private final double clusterDistance = XpsConfig.getEcidHpeColocationThreshold();
	/**
	 * cellHpeMin and cellHpeMax clamp the multi-cell HPE computed at the end of clusterHpe.
	 */
	private final int cellHpeMin = XpsConfig.getMinEcidHpe();
	private final int cellHpeMax = XpsConfig.getMaxEcidHpe();

	// Tower based HPEs
	private final int defaultHpe = XpsConfig.getDefaultSingleCellHpe();
	/**
	 * Upper bound for singleCellHpe; the lower bound comes from hpeForCellType.
	 */
	private final int maxSingleCellHpe = XpsConfig.getMaxSingleCellHPE();
	/**
	 * Lower bound of the single-cell HPE for GsmTower cells, read from the GSM setting.
	 */
	private final int wifiHpe = XpsConfig.getMinSingleCellHpeGsm();
	private final int umtsHpe = XpsConfig.getMinSingleCellHpeUmts();
	private final int lteHpe = XpsConfig.getMinSingleCellHpeLte();
	/**
	 * clusterHpe returns this directly when the serving cell is not LTE and reports adjacent
	 * cells.
	 */
	private final int adjacentHpe = XpsConfig.getAdjacentCellHpe();

	private final boolean useFrequencyOffsets = XpsConfig.isEcidPositioningEnhancementsEnabled();

	private final Log logger = Log.getLogger("WPS.API.CellAlgorithm");

	/**
	 * Empty observations are checked before empty tiles, so when both are empty the result is
	 * WPS_ERROR_NO_WIFI_IN_RANGE.
	 */
	public Pair<LocationError, LocationEstimate> estimate(Collection<CellInfo2> observedRecords, final Collection<TileRef> tileRefs)
	{
		assert SetUtil.isValid(observedRecords, ElementCheck.NON_NULL);
		assert SetUtil.isValid(tileRefs, ElementCheck.NON_NULL);

		if (observedRecords.isEmpty()) {
			return Pair.of(LocationError.WPS_ERROR_NO_WIFI_IN_RANGE, null);
		} else if (tileRefs.isEmpty()) {
			return Pair.of(LocationError.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED, null);
		}

		if (useFrequencyOffsets) {
			logger.info("applying frequency path loss offsets");
			// Copies each record with clone() into a new list and sorts that list, so the order of
			// the caller's collection is left as given.
			observedRecords = cloneAndSort(observedRecords);
		}
		else {
			logger.warn("not applying frequency path loss offsets (disabled)");
		}
		Collection<CellObservation> knownCells = CellJoiner.join(observedRecords, tileRefs);
		CellObservation servingCell = CellJoiner.findServingCell(knownCells);
		CellObservation strongestCell = CellJoiner.findStrongestCell(knownCells);
		servingCell = pickServingCell(servingCell, strongestCell);

		// Null here means both finders returned null, so no usable cell exists.
		if (servingCell == null) {
			return Pair.of(LocationError.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED, null);
		}

		Collection<CellObservation> clusteredCells;
		if (useFrequencyOffsets) {
			logger.info("clustering cells using youngest serving cell as median lat/lon");
			clusteredCells = filterByDistance(knownCells, new GeoPoint(servingCell.getLat(), servingCell.getLon()));
		}
		else {
			logger.info("clustering cells using median lat/lon from knownCells");
			clusteredCells = clusterAroundMedian(knownCells);
		}
		// fall back to strongest cell if empty
		if (clusteredCells.isEmpty() && strongestCell != null) {
			logger.warn("could not form cell cluster, back-filling with strongest cell=%s", strongestCell);
			clusteredCells.add(strongestCell);
			servingCell = strongestCell;
		}
		LocationEstimate estimate = weightedLocation(clusteredCells, servingCell);

		estimate.setProvider("skyhook_cell");
		// Accuracy uses both the full known set and the cluster, because clusterHpe measures rings
		// over each.
		estimate.setAccuracy(clusterHpe(servingCell, knownCells, clusteredCells));
		// The source is taken from the cell that SIGNAL_ORDER ranks first among the cluster.
		estimate.setSource(Collections.min(clusteredCells, CellObservation.SIGNAL_ORDER).first.getSource());

		logger.info("cell location: %s", estimate);

		if (LocalLogger.isEnabled()) {
			LocalLogger.write(LogRecords.create(estimate, "skyhook_local_raw"));
		}

		return Pair.of(LocationError.WPS_OK, estimate);
	}

	private static Collection<CellInfo2> cloneAndSort(final Collection<CellInfo2> observedRecords)
	{
		List<CellInfo2> clonedObservedRecords = new ArrayList<CellInfo2>(observedRecords.size());
		for (CellInfo2 observedRecord : observedRecords) {
			clonedObservedRecords.add(observedRecord.clone());
		}
		NetworkUtils.sortByRssi(clonedObservedRecords);
		return clonedObservedRecords;
	}

	/**
	 * Plain arithmetic mean of coordinates; for example, cells at (10, 20) and (12, 24) give (11,
	 * 22). The caller must pass a non-empty collection, or the division by zero count yields NaN.
	 */
	private static LocationEstimate averageLocation(final Collection<CellObservation> declusteredCells)
	{
		assert !declusteredCells.isEmpty();
		double avgLat = 0;
		double avgLon = 0;
		for (CellObservation cell : declusteredCells) {
			avgLat += cell.getLat();
			avgLon += cell.getLon();
		}
		final int cellCount = declusteredCells.size();
		LocationEstimate locationEstimate = new LocationEstimate();
		locationEstimate.setLatitude(avgLat / cellCount);
		locationEstimate.setLongitude(avgLon / cellCount);
		locationEstimate.setCellCount(cellCount);
		return locationEstimate;
	}

	private CellObservation pickServingCell(final CellObservation youngest, final CellObservation strongest)
	{
		CellObservation servingCell = null;
		if (youngest != null) {
			servingCell = youngest;
			logger.info("found youngest serving cell: %s", servingCell);
		} else if (strongest != null) {
			servingCell = strongest;
			logger.info("falling back to strongest cell: %s", servingCell);
		}
		return servingCell;
	}

	/**
	 * Takes the median latitude and median longitude independently as the centre, then filters by
	 * distance from it. With fewer than two cells, the input collection itself is returned
	 * unfiltered.
	 */
	private Collection<CellObservation> clusterAroundMedian(final Collection<CellObservation> knownCells)
	{
		final int numCells = knownCells.size();
		if (numCells < 2) {
			logger.warn("need at least two cells to calculate median latitude/longitude");
			return knownCells;
		}

		ArrayList<Double> latitudes = new ArrayList<Double>(numCells);
		ArrayList<Double> longitudes = new ArrayList<Double>(numCells);
		for (CellObservation cell : knownCells) {
			latitudes.add(cell.second.getLat());
			longitudes.add(cell.second.getLon());
		}
		return filterByDistance(knownCells, new GeoPoint(MathUtils.median(latitudes), MathUtils.median(longitudes)));
	}

	/**
	 * Different cell ids that share a sector index; both cells need cell info and a tile. This
	 * excludes isCoTower, which needs equal ids, so a pair never matches both.
	 */
	private static boolean isCoSector(final CellObservation A, final CellObservation B)
	{
		return A.hasCellInfo() && B.hasCellInfo() &&
				A.hasTile() && B.hasTile() &&
				A.getSectorIndex() == B.getSectorIndex() &&
				A.getCellId() != B.getCellId();
	}

	/**
	 * Same cell id with sector indices at most 2 apart; for example, indices 1 and 3 qualify but 1
	 * and 4 do not.
	 */
	private static boolean isCoTower(final CellObservation A, final CellObservation B)
	{
		return A.hasCellInfo() && B.hasCellInfo() &&
				A.hasTile() && B.hasTile() &&
				Math.abs(A.getSectorIndex() - B.getSectorIndex()) <= 2 &&
				A.getCellId() == B.getCellId();
	}

	/**
	 * Holds the coordinates of a known cell and its distance from the serving cell, truncated to
	 * int, for sorting in clusterHpe.
	 */
	private static class ClusterCell
	{
		double lat;
		double lon;
		int distance;
	}

	private static final Comparator<ClusterCell> DISTANCE_ORDER = new Comparator<ClusterCell>()
	{
		@Override
		public int compare(final ClusterCell o1, final ClusterCell o2)
		{
			return o1.distance - o2.distance;
		}
	};

	/**
	 * Weighted mean of coordinates in which each cell's share is its weight over the total. For
	 * example, weights 3 and 1 on latitudes 10 and 14 give 10*0.75 + 14*0.25 = 11. The
	 * co-sector/co-tower path needs the flag and a serving cell with both cell info and tile.
	 */
	private LocationEstimate weightedLocation(final Collection<CellObservation> clusteredCells, final CellObservation servingCell)
	{
		WeightedCells result;
		if (useFrequencyOffsets && servingCell.hasCellInfo() && servingCell.hasTile()) {
			logger.info("adjusting cell rssi values using co-sector/co-tower algorithm");
			result = adjustedWeights(servingCell, clusteredCells);
		}
		else {
			logger.info("calculating simple rssi summation");
			result = sumRssiWeights(clusteredCells);
		}

		double totalWeight = result.getTotalWeight();
		List<Pair<Double, CellObservation>> cellWeights = result.getWeights();

		// time to finally get the weighted coordinates
		double weightedLatitude = 0;
		double weightedLongitude = 0;
		// adjustedWeights may skip cells whose slope is zero, so cellWeights can be shorter than
		// clusteredCells, while the cell count below still reports the full cluster size.
		if (totalWeight == 0.0) {
			logger.warn("total rssi is 0.0, falling back to non-weighted triangulation");
			return averageLocation(clusteredCells);
		} else {
			for (Pair<Double, CellObservation> cellWeight : cellWeights) {
				final double adjustedRssi = cellWeight.first;
				final CellObservation cell = cellWeight.second;
				final double weight = adjustedRssi / totalWeight;
				weightedLatitude += cell.getLat() * weight;
				weightedLongitude += cell.getLon() * weight;
				if (logger.isDebugEnabled()) {
					logger.info("weighted cell, latitude=%.6f, longitude=%.6f, rssi=%f, weight=%f", cell.getLat(), cell.getLon(), adjustedRssi, weight);
				}
			}
		}

		LocationEstimate estimate = new LocationEstimate();
		estimate.setLatitude(weightedLatitude);
		estimate.setLongitude(weightedLongitude);
		estimate.setCellCount(clusteredCells.size());

		return estimate;
	}

	/**
	 * Returns a fixed adjacent-cell HPE, a single-cell HPE, or a value built from the farthest
	 * clustered cell and two half-distances to known cells, clamped to [cellHpeMin, cellHpeMax].
	 * Distances are truncated to whole units.
	 */
	private int clusterHpe(final CellObservation servingCell, final Collection<CellObservation> knownCells, final Collection<CellObservation> clusteredCells)
	{
		assert !knownCells.isEmpty();
		assert !clusteredCells.isEmpty();

		// shortcuts for adjacent-cell fixes and a single known cell
		if (servingCell.second.getTowerType() instanceof LteTower || servingCell.second.getAdjacentCount() == 0) {
			if (knownCells.size() == 1) {
				logger.info("one known cell only, computing single-cell HPE");
				return singleCellHpe(knownCells.iterator().next());
			}
		}
		else {
			logger.info("location is based on adjacent cell(s), using HPE %d", adjacentHpe);
			return adjacentHpe;
		}
		// Over the cluster, records the farthest distance from the serving cell. Any cell beyond
		// clusterDistance clears allColocated, and those also beyond filterDistance count as far
		// cells.
		int maxDist = 0;
		int cellRadiusMin = 0;

		// outer ring analysis
		boolean allColocated = true;
		int farCells = 0;
		for (CellObservation second : clusteredCells) {
			int dist = (int) GeoUtils.distance(servingCell.second.getLat(), servingCell.second.getLon(), second.second.getLat(), second.second.getLon());
			if (dist > maxDist) { maxDist = dist; }
			if (dist > clusterDistance) {
				allColocated = false;
				if (dist > filterDistance) { farCells++; }
			}
		}

		// inner ring analysis, find closest and cells beyond clusterDistance
		List<ClusterCell> cellsWithinFilterDistance = new ArrayList<ClusterCell>(knownCells.size());

		// Over all known cells, collects only those beyond clusterDistance; the nearest of them
		// sets cellRadiusMin to half its distance.
		int minDistance = Integer.MAX_VALUE;
		for (CellObservation second : knownCells) {
			int dist = (int) GeoUtils.distance(servingCell.second.getLat(), servingCell.second.getLon(), second.second.getLat(), second.second.getLon());
			if (dist > clusterDistance) {
				if (dist < minDistance) { minDistance = dist; }
				ClusterCell cell = new ClusterCell();
				cell.lat = second.second.getLat();
				cell.lon = second.second.getLon();
				cell.distance = dist;
				cellsWithinFilterDistance.add(cell);
			}
		}

		cellRadiusMin = minDistance / 2;

		// When nothing lies beyond clusterDistance, minDistance is still Integer.MAX_VALUE, so
		// this early return keeps that value out of the formula.
		if (cellsWithinFilterDistance.isEmpty()) {
			logger.info("all cells in cluster are co-located, using serving cell: %s", servingCell);
			return singleCellHpe(servingCell);
		}

		// sort by distance
		Collections.sort(cellsWithinFilterDistance, DISTANCE_ORDER);
		// reject any cells that are within clusterDistance of the nearest two cells
		int i = 0;
		while (i < 2 && i < cellsWithinFilterDistance.size() - 1) {
			ClusterCell first = cellsWithinFilterDistance.get(i++);
			// remove subsequent cells within clusterDistance of the ith cell while more than three remain
			for (int j = i; j < cellsWithinFilterDistance.size() && cellsWithinFilterDistance.size() > 3;) {
				final ClusterCell second = cellsWithinFilterDistance.get(j);
				double distance = GeoUtils.distance(first.lat, first.lon, second.lat, second.lon);
				if (distance < XpsConfig.getEcidHpeColocationThreshold()) {
					cellsWithinFilterDistance.remove(j);
				}
				else {
					j++;
				}
			}
		}
		// cellRadiusMax is half the distance to the cell at index i, which is the third nearest
		// survivor when at least three exist.
		int cellRadiusMax = cellsWithinFilterDistance.get(i).distance / 2;

		if (logger.isDebugEnabled()) {
			logger.info("maxDist=%d, cellRadiusMin=%d, cellRadiusMax=%d", maxDist, cellRadiusMin, cellRadiusMax);
		}
		double cellHpe;
		// For example, colocated with cellRadiusMin 500 and cellRadiusMax 800 gives 375 + 1200 =
		// 1575. With far cells, maxDist 3000 and cellRadiusMax 800 give 1200 + 1200 = 2400, and
		// without far cells the same inputs give 600 + 1200 = 1800.
		if (allColocated) { cellHpe = (0.75 * cellRadiusMin) + (1.5 * cellRadiusMax); logger.info("all cluster cells colocated"); }
		else if (farCells > 0) { cellHpe = (0.4 * maxDist) + (1.5 * cellRadiusMax); logger.info(farCells + " far cells"); }
		else { cellHpe = (0.2 * maxDist) + (1.5 * cellRadiusMax); }

		logger.info("cell HPE = " + cellHpe);
		return MathUtils.clamp((int)cellHpe, cellHpeMin, cellHpeMax);
	}

	/**
	 * With a range estimate the HPE is ceil(2.76*range - 800); a range of 1000 gives 1960. Small
	 * ranges go negative and are raised to the per-type minimum, and large ones are capped at
	 * maxSingleCellHpe.
	 */
	private int singleCellHpe(final CellObservation servingCell)
	{
		if (!servingCell.hasDistanceMeasure()) {
			logger.info("cannot compute single cell HPE (no D1), falling back to default: %d", defaultHpe);
			return defaultHpe;
		}

		logger.info("computing single cell HPE");

		return MathUtils.clamp((int)Math.ceil((2.76f * servingCell.getRangeEstimate()) + -800f), hpeForCellType(servingCell.getTowerType()), maxSingleCellHpe);
	}

	/**
	 * Tower types other than GSM, UMTS and LTE fall back to defaultHpe as their lower bound.
	 */
	private int hpeForCellType(final CellTowerType ct)
	{
		if (ct instanceof GsmTower) {
			return wifiHpe;
		}
		else if (ct instanceof UmtsTower) {
			return umtsHpe;
		}
		else if (ct instanceof LteTower) {
			return lteHpe;
		}
		return defaultHpe;
	}

	/**
	 * With two or more cells this returns a new mutable list, which the back-fill add in estimate
	 * relies on; a single cell returns the input collection itself.
	 */
	private Collection<CellObservation> filterByDistance(final Collection<CellObservation> knownCells, final GeoPoint comparisonGeoPoint)
	{
		assert !knownCells.isEmpty();
		if (knownCells.size() == 1) {
			logger.info("only one known cell, skipping clustering");
			return knownCells;
		}

		Collection<CellObservation> declusteredCells = new ArrayList<CellObservation>();
		for (CellObservation cell : knownCells) {
			final double distanceFromComparison = GeoUtils.distance(comparisonGeoPoint.getLat(), comparisonGeoPoint.getLon(), cell.second.getLat(), cell.second.getLon());
			// Only distances strictly greater than the threshold are dropped; a cell exactly at
			// filterDistance is kept.
			if (distanceFromComparison > filterDistance) {
				if (logger.isDebugEnabled()) {
					logger.info("filtering cell %s: %d(dBm), %f(m)", cell.second, cell.first.getRssi(), distanceFromComparison);
				}
			}
			else {
				declusteredCells.add(cell);
			}
		}
		return declusteredCells;
	}

	/**
	 * Linear in distance: 30 at 0, 24 at 10000 and exactly 0 at 50000, then negative beyond.
	 * adjustedWeights skips the zero case.
	 */
	private static double pathLossSlope(double distAPrime)
	{
		return -0.0006 * distAPrime + 30;
	}

	/**
	 * first holds the sum of all weights and second holds each cell paired with its weight, in
	 * input order.
	 */
	private static class WeightedCells extends Pair<Double, List<Pair<Double, CellObservation>>>
	{
		public WeightedCells(final Double totalWeight, final List<Pair<Double, CellObservation>> cellWeights)
		{
			super(totalWeight, cellWeights);
		}

		public List<Pair<Double, CellObservation>> getWeights()
		{
			return second;
		}

		public double getTotalWeight()
		{
			return first;
		}
	}

	// weight summation based on co-sector/co-tower 'standard'
	// if we receive path loss slope of zero make warning and skip the observation
	// weights with 1.2 if its the serving cell and not coX
	// weights with 1.1 if coTower and 0.7 if coSector
	// also weight by 0.8 if the serving cell has no coX and there is at least one coX
	private WeightedCells adjustedWeights(final CellObservation servingCell, final Collection<CellObservation> knownCells)
	{
		// The first pass scans every ordered pair for co-sector and co-tower relations, both
		// anywhere and from the serving cell, and leaves early once all four needs are cleared.
		boolean debugEnabled = logger.isDebugEnabled();
		boolean needCoTower = true;
		boolean needCoSector = true;
		boolean needServingCoSector = true;
		boolean needServingCoTower = true;

		outer:
		for (CellObservation A : knownCells) {
			for (CellObservation B : knownCells) {
				if ((needCoTower || needCoSector || needServingCoSector || needServingCoTower)) {
					if (A == B) { continue; }
					if (isCoSector(A, B)) {
						if (debugEnabled) {
							logger.info("cell=%s and cell=%s are coSector", A, B);
						}
						needCoSector = false;
						if (A == servingCell) { needServingCoSector = false; }
					}
					if (isCoTower(A, B)) {
						if (debugEnabled) {
							logger.info("cell=%s and cell=%s are coTower", A, B);
						}
						needCoTower = false;
						if (A == servingCell) { needServingCoTower = false; }
					}
				} else {
					break outer;
				}
			}
		}
		// The 0.8 penalty applies only when the serving cell has no co-X partner while some other
		// pair has one, which is the same condition as the serving-cell bonus below.
		double standardPenalty = needServingCoTower && needServingCoSector && (!needCoSector || !needCoTower) ?
				0.8 : 1.0;

		List<Pair<Double, CellObservation>> cellWeights = new ArrayList<Pair<Double, CellObservation>>(knownCells.size());
		double totalWeight = 0;
		for (CellObservation otherCell : knownCells) {
			final TileRef tile1 = otherCell.second;
			final double distAPrime = GeoUtils.distance(otherCell.getLat(), otherCell.getLon(), servingCell.getLat(), servingCell.getLon());
			if (debugEnabled) {
				logger.info("cellA=%s is %.1f away from serving=%s", tile1, distAPrime, servingCell.second);
			}
			double slope = pathLossSlope(distAPrime);
			if (slope == 0) {
				logger.warn("received path loss slope of 0, skipping servingCell=%s, cell=%s, distance=%f", servingCell.second, tile1, distAPrime);
				continue;
			}
			// Base weight is 10^(rssi/slope); with slope 30, -60 dBm gives 0.01 and -90 dBm gives
			// 0.001, so 30 dB stronger weighs 1000 times more.
			double adjustedRssi = Math.pow(10, otherCell.first.getRssi() / slope);
			// Each co-X partner multiplies the weight by its factor times the penalty; one
			// co-sector partner under penalty 0.8 gives 0.56. A cell with no partners never
			// receives the penalty.
			for (CellObservation B : knownCells) {
				if (otherCell == B) { continue; }
				double weightingFactor = 1;
				if (isCoSector(otherCell, B)) { weightingFactor = 0.7; }
				else if (isCoTower(otherCell, B)) { weightingFactor = 1.1; }
				else { continue; }

				adjustedRssi *= weightingFactor * standardPenalty;
			}
			if (otherCell == servingCell &&
					needServingCoTower && needServingCoSector &&
					(!needCoSector || !needCoTower)) {
				// give bonus to serving cell if it has no co-X
				adjustedRssi *= 1.2;
			}
			totalWeight += adjustedRssi;
			cellWeights.add(Pair.of(adjustedRssi, otherCell));
		}
		return new WeightedCells(totalWeight, cellWeights);
	}

	/**
	 * Adds up the signal level of all cells and weights that to produce a gravity point type result
	 */
	private static WeightedCells sumRssiWeights(final Collection<CellObservation> knownCells)
	{
		// Weight is 10^(level/30) using getSignalLevel; for example, -60 gives 0.01.
		List<Pair<Double, CellObservation>> cellWeights = new ArrayList<Pair<Double, CellObservation>>(knownCells.size());
		double totalSignalStrength = 0;
		for (CellObservation cell : knownCells) {
			double adjRssi = Math.pow(10, ((double)cell.getSignalLevel()) / 30.0);
			totalSignalStrength += adjRssi;
			cellWeights.add(Pair.of(adjRssi, cell));
		}
		return new WeightedCells(totalSignalStrength, cellWeights);
	}
}
