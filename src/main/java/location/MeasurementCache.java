/*
 * Caches location estimates keyed by the scanned access points and cells, and keeps a timed set of
 * scans that produced no location, so new scans can be answered without a remote request.
 * addLocation puts successful results in the bounded map and cannot-be-determined outcomes in the
 * timed set. searchLocation first tries lookupExact on the identical scan, then falls through a
 * fixed cascade of looser matches; each stage stacks SetUtil filters over the cache entries and
 * lets a pick method choose one survivor. buildResult turns a chosen entry into a result from a
 * clone of its estimate, with the overlap of scan and matched key as the raw fix.
 * isBetterRemotePossible uses both stores to tell a caller whether a remote lookup could improve
 * on the cache; every non-static entry point is synchronized on the instance.
 */
package location;

import cell.CellIdentity2;
import cell.CellInfo2;
import cell.CellKey;
import cell.CellPredicates;
import cell.LteTower;
import logging.Log2;
import measurement.LocationReport;
import model.LocationInfo;
import util.BoundedMap;
import util.IntKey;
import util.KeyExtractor;
import util.Pair;
import util.Predicate;
import util.SetUtil;
import util.TimedCache;
import wifi.AccessPoint;
import wifi.ApMatchers;
import wps.api.LocationError;
import wps.api.LocationEstimate;
import wps.api.LookupOptions;
import wps.api.XpsConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

final class MeasurementCache {

  /**
   * Builds the ranking key (AP count, cell count) for pickBestEntry, so the AP count is compared
   * first and the cell count settles ties.
   */
  private static class ApCountComparator
      extends KeyExtractor<Map.Entry<LocationReport, LocationEstimate>, IntKey<Integer, Integer>> {
    @Override
    public IntKey<Integer, Integer> extract(Map.Entry<LocationReport, LocationEstimate> in) {
      return IntKey.of(in.getValue().getApCount(), in.getValue().getCellCount());
    }
  }

  /**
   * Swapped key (cell count, AP count); pickBestEntry and pickCellEntry re-rank with it when their
   * first pick has too few APs and no cells, or carries APs.
   */
  private static class ApCountReverseComparator
      extends KeyExtractor<Map.Entry<LocationReport, LocationEstimate>, IntKey<Integer, Integer>> {
    @Override
    public IntKey<Integer, Integer> extract(Map.Entry<LocationReport, LocationEstimate> in) {
      return IntKey.of(in.getValue().getCellCount(), in.getValue().getApCount());
    }
  }

  /**
   * Key (LAC count, negated AP count) for pickLacEntry: negating the AP count makes fewer APs rank
   * higher among entries with equal LAC counts, so (2, 0) outranks (2, -4) under maxBy.
   */
  private static class NegApCountComparator
      extends KeyExtractor<Map.Entry<LocationReport, LocationEstimate>, IntKey<Integer, Integer>> {
    @Override
    public IntKey<Integer, Integer> extract(Map.Entry<LocationReport, LocationEstimate> in) {
      return IntKey.of(in.getValue().getLacCount(), -in.getValue().getApCount());
    }
  }

  /**
   * Key (cell count, negated AP count) for pickCellEntry, so among entries with equally many cells
   * the one with fewer APs ranks higher.
   */
  private static class CellCountComparator
      extends KeyExtractor<Map.Entry<LocationReport, LocationEstimate>, IntKey<Integer, Integer>> {
    @Override
    public IntKey<Integer, Integer> extract(Map.Entry<LocationReport, LocationEstimate> in) {
      return IntKey.of(in.getValue().getCellCount(), -in.getValue().getApCount());
    }
  }

  /**
   * Passes entries whose estimate is LAC-based; keepWithLocation uses it directly and
   * filterWithLocation uses its negation to drop such entries.
   */
  private static class HasLocationFilter
      implements Predicate<Map.Entry<LocationReport, LocationEstimate>> {
    @Override
    public boolean test(Map.Entry<LocationReport, LocationEstimate> value) {
      return value.getValue().isLacBased();
    }
  }

  /**
   * Passes entries whose estimate matches the caller's LookupOptions; every find method narrows
   * the cache with it before any other filter.
   */
  private static class LocationTypeFilter
      implements Predicate<Map.Entry<LocationReport, LocationEstimate>> {
    private final LookupOptions type;

    LocationTypeFilter(LookupOptions type) {
      this.type = type;
    }

    @Override
    public boolean test(Map.Entry<LocationReport, LocationEstimate> value) {
      return value.getValue().matches(type);
    }
  }

  /**
   * Passes entries that share at least one location-area key with the scan, where a key combines
   * MCC, MNC and the LAC of a CellIdentity2 or the TAC of an LteTower; cells of other identity
   * types, or without a LAC or TAC, add no key.
   */
  private static class CellKeyOverlapFilter
      implements Predicate<Map.Entry<LocationReport, LocationEstimate>> {
    /**
     * Scratch buffer for the tested entry's keys; it is cleared and refilled on every test, so one
     * filter instance must not be tested from two threads at once.
     */
    private final List<Integer> entryKeys = new ArrayList<>();
    /**
     * The scan's keys, computed once in the constructor, sorted and free of duplicates.
     */
    private final List<Integer> cellKeys = new ArrayList<>();

    CellKeyOverlapFilter(LocationReport scan) {
      collectCellKeys(scan.getCells(), cellKeys);
    }

    /**
     * Puts the MCC in the bits from 26 up, the MNC from bit 16 and the LAC or TAC in the low bits;
     * for example MCC 1, MNC 2, LAC 3 gives 67108864 | 131072 | 3 = 67239939.
     */
    private static int packCellKey(CellKey key, int lac) {
      return (key.getMcc() << 26) | (key.getMnc() << 16) | lac;
    }

    /**
     * Appends one key per qualifying cell, then sorts and dedupes the whole target list, so both
     * lists have the same sorted, duplicate-free form when countCommon compares them.
     */
    private static void collectCellKeys(List<CellInfo2> from, List<Integer> to) {
      for (CellInfo2 info : from) {
        if (info.getIdentity() instanceof CellIdentity2) {
          CellIdentity2 gsmCell = (CellIdentity2) info.getIdentity();
          if (gsmCell.hasLac()) {
            int key = packCellKey(gsmCell.getNetworkKey(), gsmCell.getLac());
            to.add(key);
          }
        } else if (info.getIdentity() instanceof LteTower) {
          LteTower lteCell = (LteTower) info.getIdentity();
          if (lteCell.hasTac()) {
            int key = packCellKey(lteCell.getNetworkKey(), lteCell.getTac());
            to.add(key);
          }
        }
      }
      Collections.sort(to);
      SetUtil.dedupeSorted(to);
    }

    @Override
    public boolean test(Map.Entry<LocationReport, LocationEstimate> value) {
      // Cleared first because collectCellKeys only appends; otherwise keys from the previously
      // tested entry would count as overlap.
      entryKeys.clear();
      collectCellKeys(value.getKey().getCells(), entryKeys);
      return SetUtil.countCommon(entryKeys, cellKeys) > 0;
    }
  }

  /**
   * Exact cell matching through SetUtil.matchesAll under CellPredicates.MATCHES; because
   * prepareCellList runs in unordered mode, a list that holds any NMR cell is replaced by an empty
   * one on either side.
   */
  private static class CellMatchFilter
      implements Predicate<Map.Entry<LocationReport, LocationEstimate>> {
    private final List<CellInfo2> scanCells;

    private CellMatchFilter(LocationReport scan) {
      scanCells = prepareCellList(scan.getCells(), false);
    }

    @Override
    public boolean test(Map.Entry<LocationReport, LocationEstimate> value) {
      return SetUtil.matchesAll(
          prepareCellList(value.getKey().getCells(), false), scanCells, CellPredicates.MATCHES);
    }
  }

  /**
   * Matches NMR-based scans: the first valid cell of both scan and entry must carry a timing
   * advance, the two timing advances may differ by at most maxDistance, and the NMR cells of the
   * two must overlap by at least minOverlap.
   */
  private static class FuzzyCellFilter
      implements Predicate<Map.Entry<LocationReport, LocationEstimate>> {
    private final CellInfo2 scanCell;
    private final List<CellInfo2> scanCells;
    private final float minOverlap;
    private final int maxDistance;

    private FuzzyCellFilter(LocationReport scan, float minOverlap, int maxDistance) {
      // minOverlap is a ratio in (0, 1]; searchLocation passes 1 for its exact NMR passes.
      assert 0.f < minOverlap && minOverlap <= 1.f;
      this.scanCell = firstValidCell(scan.getCells());
      this.scanCells = filterNmrCells(scan.getCells());
      this.minOverlap = minOverlap;
      this.maxDistance = maxDistance;
    }

    @Override
    public boolean test(Map.Entry<LocationReport, LocationEstimate> value) {
      // With no valid cell, or no timing advance on the scan's first valid cell, every entry
      // fails.
      if (scanCell == null || !scanCell.hasTimingAdvance()) {
        return false;
      }
      List<CellInfo2> cells = value.getKey().getCells();
      CellInfo2 cell = firstValidCell(cells);
      if (cell == null || !cell.hasTimingAdvance()) {
        return false;
      }
      // With maxDistance 0 the timing advances must be equal; with 2, values 5 and 7 pass
      // (difference 2) but 5 and 8 do not.
      if (Math.abs(scanCell.getTimingAdvance() - cell.getTimingAdvance()) > maxDistance) {
        return false;
      }
      return SetUtil.overlapRatio(scanCells, filterNmrCells(cells), CellPredicates.MATCHES)
          >= minOverlap;
    }
  }

  /**
   * Passes entries sharing at least one matching cell with the scan. Ordered mode compares only
   * cells that pass HAS_LAC; unordered mode uses the full lists but turns a list with any NMR cell
   * into an empty one, so that side can never overlap.
   */
  private static class CellOverlapFilter
      implements Predicate<Map.Entry<LocationReport, LocationEstimate>> {
    private final List<CellInfo2> cellList;
    private final boolean ordered;

    private CellOverlapFilter(LocationReport scan, boolean ordered) {
      this.cellList = prepareCellList(scan.getCells(), ordered);
      this.ordered = ordered;
    }

    @Override
    public boolean test(Map.Entry<LocationReport, LocationEstimate> value) {
      List<CellInfo2> cells = value.getKey().getCells();
      int overlap =
          SetUtil.overlapCount(cellList, prepareCellList(cells, ordered), CellPredicates.MATCHES);
      return overlap > 0;
    }
  }

  /**
   * Passes entries whose access points overlap the scan's by at least minOverlap, measured by
   * SetUtil.overlapRatio with AP_MATCH; the exact AP stages pass 1.
   */
  private static class ApOverlapFilter
      implements Predicate<Map.Entry<LocationReport, LocationEstimate>> {
    private final List<AccessPoint> apList;
    private final float minOverlap;

    private ApOverlapFilter(LocationReport scan, float minOverlap) {
      assert 0.f < minOverlap && minOverlap <= 1.f;
      this.apList = scan.getAccessPoints();
      this.minOverlap = minOverlap;
    }

    @Override
    public boolean test(Map.Entry<LocationReport, LocationEstimate> value) {
      return SetUtil.overlapRatio(apList, value.getKey().getAccessPoints(), ApMatchers.AP_MATCH)
          >= minOverlap;
    }
  }

  /**
   * Passes entries whose key is contained in the scan: the scan must contain all of the key's APs
   * and cells. It is generic so it serves both the estimate map and the no-location set.
   */
  private static class ScanSubsetFilter<T> implements Predicate<Map.Entry<LocationReport, T>> {
    private final LocationReport scan;

    private ScanSubsetFilter(LocationReport scan) {
      this.scan = scan;
    }

    @Override
    public boolean test(Map.Entry<LocationReport, T> value) {
      return scan.containsAccessPoints(value.getKey().getAccessPoints())
          && scan.containsCells(value.getKey().getCells());
    }
  }

  /**
   * Successful estimates keyed by the scan that produced them, bounded to the size given to the
   * constructor.
   */
  private final BoundedMap<LocationReport, LocationEstimate> cache;
  /**
   * Scans whose remote lookup ended in WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED; only the presence
   * of a key matters, and entries age out after the configured no-location max age.
   */
  private final TimedCache<LocationReport, Boolean> noLocationSet;

  /**
   * Tuning values are read from XpsConfig once per instance; searchLocation's parameters shadow
   * three of these fields, so locateWithFilter passes them explicitly.
   */
  private final float partialApThreshold = XpsConfig.getApMatchRatioThreshold();
  private final float fuzzyApThreshold = XpsConfig.getFuzzyApMatchFallbackProbability();
  private final float partialCellThreshold = XpsConfig.getCellMatchRatioThreshold();
  private final int nmrTaTolerance = XpsConfig.getCellMatchTaDeltaThreshold();
  private final int partialCellAccuracy = XpsConfig.getDefaultSingleCellHpe();
  private final int lacAccuracy = XpsConfig.getDefaultLacHpe();
  private final boolean apOnlyEnabled = XpsConfig.isApOnlyMatchEnabled();
  private final boolean cellOnlyEnabled = XpsConfig.isCellMatchEnabled();
  private final boolean partialCellEnabled = XpsConfig.isPartialCellMatchEnabled();
  private final boolean lacLookupEnabled = XpsConfig.isLacMatchEnabled();
  private final boolean lacLocationAllowed = XpsConfig.isExactMatchForLacLocationEnabled();

  private static final Log2 LOG = Log2.getLogger("WPS.API.MeasurementCache");

  /**
   * Sizes the cache from the configured remote cache maximum.
   */
  MeasurementCache() {
    this(XpsConfig.getRemoteCacheMaxSize());
  }

  /**
   * The estimate map and the no-location set share the same maximum size.
   */
  MeasurementCache(int maxCacheSize) {
    cache = new BoundedMap<>(maxCacheSize);
    noLocationSet =
        new TimedCache<>(XpsConfig.getRemoteCacheNoLocationMaxAge(), maxCacheSize);
  }

  /////////////////////////////////////////////////////////////////////////////////////////////////
  // AP-based lookup
  /////////////////////////////////////////////////////////////////////////////////////////////////

  private Map.Entry<LocationReport, LocationEstimate> pickBestEntry(
      Iterable<Map.Entry<LocationReport, LocationEstimate>> entries) {
    // Find the best full location match.
    List<Map.Entry<LocationReport, LocationEstimate>> results = SetUtil.toList(entries);
    // Returns null when no entry survived the filters; the find methods pass this on and
    // searchLocation reads it as no match at that stage.
    if (results.isEmpty()) {
      return null;
    }
    Map.Entry<LocationReport, LocationEstimate> result =
        SetUtil.maxBy(results, new ApCountComparator());

    // With fewer than three APs and no cells, prefer the entry with the most cells.
    if (result.getValue().getApCount() < 3
        && result.getValue().getCellCount() <= 0) {
      result = SetUtil.maxBy(results, new ApCountReverseComparator());
    }

    return result;
  }

  /**
   * Picks among cell-level matches: most cells, then fewest APs. If that winner still carries APs,
   * the pick is redone on (cell count, AP count), which keeps the cell count as the main
   * criterion. Returns null when there are no candidates.
   */
  private Map.Entry<LocationReport, LocationEstimate> pickCellEntry(
      Iterable<Map.Entry<LocationReport, LocationEstimate>> entries) {
    List<Map.Entry<LocationReport, LocationEstimate>> results = SetUtil.toList(entries);
    if (results.isEmpty()) {
      return null;
    }
    Map.Entry<LocationReport, LocationEstimate> result =
        SetUtil.maxBy(results, new CellCountComparator());

    if (result.getValue().getApCount() != 0) {
      result = SetUtil.maxBy(results, new ApCountReverseComparator());
    }

    return result;
  }

  /**
   * Picks among LAC matches: most LACs, then fewest APs. If the winner has any APs or cells, the
   * last candidate in list order replaces it whatever its counts; with candidates (LAC, AP, cell)
   * = (1,0,0) then (2,3,0), the second ranks higher, has APs, and is returned because it is also
   * last.
   */
  private Map.Entry<LocationReport, LocationEstimate> pickLacEntry(
      Iterable<Map.Entry<LocationReport, LocationEstimate>> entries) {
    List<Map.Entry<LocationReport, LocationEstimate>> results = SetUtil.toList(entries);
    if (results.isEmpty()) {
      return null;
    }
    Map.Entry<LocationReport, LocationEstimate> result =
        SetUtil.maxBy(results, new NegApCountComparator());

    if (result.getValue().getApCount() != 0
        || result.getValue().getCellCount() != 0) {
      result = results.get(results.size() - 1);
    }

    return result;
  }

  /**
   * Keeps only LAC-based entries; isLacSubsetMatch searches these.
   */
  private static Iterable<Map.Entry<LocationReport, LocationEstimate>> keepWithLocation(
      Iterable<Map.Entry<LocationReport, LocationEstimate>> entries) {
    return SetUtil.filter(entries, new HasLocationFilter());
  }

  /**
   * Drops LAC-based entries, so the AP and cell stages only return locations that are not
   * LAC-based.
   */
  private static Iterable<Map.Entry<LocationReport, LocationEstimate>> filterWithLocation(
      Iterable<Map.Entry<LocationReport, LocationEstimate>> entries) {
    return SetUtil.filter(entries, SetUtil.Filters.negate(new HasLocationFilter()));
  }

  private static Iterable<Map.Entry<LocationReport, LocationEstimate>> filterByType(
      Iterable<Map.Entry<LocationReport, LocationEstimate>> entries,
      LookupOptions options) {
    return SetUtil.filter(entries, new LocationTypeFilter(options));
  }

  /**
   * AP-plus-cell search over non-LAC entries of the requested type: the APs must overlap by
   * minOverlap, and at least one cell that passes HAS_LAC must match. The scan must have beacons.
   */
  private Map.Entry<LocationReport, LocationEstimate> findPartialApCellMatch(
      LocationReport scan, float minOverlap, LookupOptions lopts) {
    assert scan.hasBeacons();
    return pickBestEntry(
        SetUtil.filter(
            SetUtil.filter(
                filterWithLocation(filterByType(cache, lopts)), new ApOverlapFilter(scan, minOverlap)),
            new CellOverlapFilter(scan, true)));
  }

  /////////////////////////////////////////////////////////////////////////////////////////////////
  // Cell-based lookup
  /////////////////////////////////////////////////////////////////////////////////////////////////

  private Map.Entry<LocationReport, LocationEstimate> findCellOnlyMatch(
      LocationReport scan, LookupOptions lopts) {
    // searchLocation calls this only for scans without NMR cells; scans with NMR cells go through
    // findCellNmrMatch.
    assert !scan.getCells().isEmpty();
    return pickCellEntry(SetUtil.filter(filterWithLocation(filterByType(cache, lopts)),
        new CellMatchFilter(scan)));
  }

  /**
   * NMR cell search; searchLocation starts with minOverlap 1 and maxDistance 0, the strictest
   * pass, and loosens both before giving up.
   */
  private Map.Entry<LocationReport, LocationEstimate> findCellNmrMatch(
      LocationReport scan, float minOverlap, int maxDistance, LookupOptions lopts) {
    assert !scan.getCells().isEmpty();
    return pickCellEntry(SetUtil.filter(filterWithLocation(filterByType(cache, lopts)),
        new FuzzyCellFilter(scan, minOverlap, maxDistance)));
  }

  /**
   * Loose cell search: any single matching cell is enough, but a list that holds an NMR cell
   * counts as empty.
   */
  private Map.Entry<LocationReport, LocationEstimate> findPartialCellMatch(LocationReport scan,
      LookupOptions lopts) {
    assert !scan.getCells().isEmpty();
    return pickCellEntry(SetUtil.filter(filterWithLocation(filterByType(cache, lopts)),
        new CellOverlapFilter(scan, false)));
  }

  /////////////////////////////////////////////////////////////////////////////////////////////////
  // AP-only lookup
  /////////////////////////////////////////////////////////////////////////////////////////////////

  private Map.Entry<LocationReport, LocationEstimate> findApOnlyMatch(LocationReport scan,
      float minOverlap, LookupOptions lopts) {
    // AP-only search that ignores cells: non-LAC entries of the requested type whose APs overlap
    // the scan's by minOverlap, ranked by pickBestEntry.
    assert !scan.getAccessPoints().isEmpty();
    return pickBestEntry(SetUtil.filter(filterWithLocation(filterByType(cache, lopts)),
        new ApOverlapFilter(scan, minOverlap)));
  }

  /////////////////////////////////////////////////////////////////////////////////////////////////
  // LAC-based lookup
  /////////////////////////////////////////////////////////////////////////////////////////////////

  private Map.Entry<LocationReport, LocationEstimate> findLacMatch(
      LocationReport scan, LookupOptions lopts) {
    // Location-area search: unlike the other find methods it keeps LAC-based entries, and it
    // compares shared MCC/MNC/LAC-or-TAC keys rather than individual cells.
    assert !scan.getCells().isEmpty();
    return pickLacEntry(
        SetUtil.filter(filterByType(cache, lopts), new CellKeyOverlapFilter(scan)));
  }

  /////////////////////////////////////////////////////////////////////////////////////////////////
  // Misc.
  /////////////////////////////////////////////////////////////////////////////////////////////////

  public static List<CellInfo2> prepareCellList(List<CellInfo2> cells, boolean ordered) {
    // In unordered mode the caller's own list comes back unchanged, so callers must treat the
    // result as read-only.
    if (ordered) {
      // Keep only the cells that pass HAS_LAC; otherwise lists with NMR cells are dropped.
      return SetUtil.toList(SetUtil.filter(cells, CellPredicates.HAS_LAC));
    }
    return hasNmrCell(cells) ? Collections.<CellInfo2>emptyList() : cells;
  }

  public static List<CellInfo2> filterValidCells(List<CellInfo2> cells) {
    return SetUtil.toList(SetUtil.filter(cells, CellInfo2.VALID));
  }

  /**
   * Returns the first cell that passes CellInfo2.VALID, or null when the list is empty or no cell
   * passes.
   */
  public static CellInfo2 firstValidCell(List<CellInfo2> cells) {
    final List<CellInfo2> validCells = filterValidCells(cells);
    return validCells.isEmpty() ? null : SetUtil.first(validCells);
  }

  public static List<CellInfo2> filterNmrCells(List<CellInfo2> cells) {
    return SetUtil.toList(SetUtil.filter(cells, CellPredicates.IS_NMR));
  }

  public static boolean hasNmrCell(List<CellInfo2> cells) {
    return SetUtil.find(cells, CellPredicates.IS_NMR) != null;
  }

  /**
   * Acts only when the estimate has APs: it passes the accuracy of the first AP in the given
   * report to improveAccuracy, and buildResult supplies the overlap of scan and matched key as
   * that report.
   */
  private static void copyCellLocation(LocationEstimate src, LocationReport scan) {
    if (src.getApCount() > 0) {
      src.improveAccuracy(SetUtil.first(scan.getAccessPoints()).getAccuracy());
    }
  }

  /**
   * Builds the WPS_OK result from a cloned estimate; the raw fix is the overlap of the live scan
   * with the matched key, and rawFix records the key. With cellLocation set (the fuzzy fallback),
   * accuracy is also adjusted and details are cleared.
   */
  private Pair<LocationError, LocationEstimate> buildResult(LocationEstimate src,
      LocationReport scan, LocationReport filter, boolean cellLocation) {
    Pair<LocationError, LocationEstimate> r =
        Pair.of(LocationError.WPS_OK, src.clone());
    // Keeps only beacons found in both reports; scan APs {A,B,C} against key APs {B,C,D} give
    // {B,C}.
    LocationReport raw =
        new LocationReport(
            SetUtil.intersect(scan.getAccessPoints(), filter.getAccessPoints(), ApMatchers.AP_MATCH),
            SetUtil.intersect(scan.getCells(), filter.getCells(), CellPredicates.MATCHES));

    if (cellLocation) {
      copyCellLocation(r.second, raw);
      r.second.setDetails(null);
    }
    r.second.applyRawFix(raw);
    r.second.rawFix = filter;
    // Touches the matched key, not the scan, because for non-exact matches the scan itself is not
    // a key of the map.
    cache.touch(filter);
    LOG.debug("%d-AP/%d-cell/%d-lac location found in cache",
        r.second.getApCount(), r.second.getCellCount(), r.second.getLacCount());
    return r;
  }

  /**
   * Used where the caller has already cloned and adjusted the estimate, or for an exact match
   * where scan and key are the same report.
   */
  private Pair<LocationError, LocationEstimate> createResult(LocationEstimate src,
      LocationReport scan, LocationReport filter) {
    return buildResult(src, scan, filter, false);
  }

  /**
   * Usual path for a matched entry: the entry's own estimate and key, with no accuracy change.
   */
  private Pair<LocationError, LocationEstimate> toResult(
      Map.Entry<LocationReport, LocationEstimate> source, LocationReport scan) {
    return buildResult(source.getValue(), scan, source.getKey(), false);
  }

  /**
   * Path for fuzzy-fallback matches; the cellLocation flag makes buildResult adjust accuracy and
   * drop details.
   */
  private Pair<LocationError, LocationEstimate> buildResultFromEntry(
      Map.Entry<LocationReport, LocationEstimate> source, LocationReport scan) {
    return buildResult(source.getValue(), scan, source.getKey(), true);
  }

  /////////////////////////////////////////////////////////////////////////////////////////////////
  // Public interface
  /////////////////////////////////////////////////////////////////////////////////////////////////

  // Lookups are tried in this order:
  //
  // 1. Exact match of the whole scan
  // 2. Exact AP and partial cell match
  // 3. Partial AP and cell match
  // 4. Exact AP only match
  // 5. Partial AP only match
  // 6. Fuzzy AP fallback
  // 7. Cell-only match (NMR or plain), then LAC match
  synchronized Pair<LocationError, LocationEstimate> locate(LocationReport scan) {
    // Searches with default options and the configured thresholds.
    return locateWithFilter(scan, LookupOptions.DEFAULT_OPTIONS);
  }

  /**
   * Searches with the caller's options and the configured thresholds.
   */
  synchronized Pair<LocationError, LocationEstimate> locateWithFilter(LocationReport scan,
      LookupOptions lopts) {
    return searchLocation(
        scan, lopts, partialApThreshold, partialCellThreshold, fuzzyApThreshold);
  }

  /**
   * The thresholds are parameters, so callers can run the cascade with other ratios; a
   * fuzzyApThreshold of 0 or less skips the fuzzy fallback. When every stage fails, the result is
   * WPS_ERROR with a null estimate.
   */
  synchronized Pair<LocationError, LocationEstimate> searchLocation(LocationReport scan,
      LookupOptions lopts, float partialApThreshold, float partialCellThreshold,
      float fuzzyApThreshold) {
    LOG.debug("searching...");
    Pair<LocationError, LocationEstimate> r;

    // Try an exact lookup first; a LAC-based result from it is used only if allowed.
    r = lookupExact(scan, lopts);
    // Any outcome other than WPS_ERROR ends the search, unless it is a LAC-based location and
    // lacLocationAllowed is off; a null estimate here carries a definite error, such as no beacons
    // or a known no-location scan.
    if (r.first != LocationError.WPS_ERROR) {
      if (r.second == null) {
        LOG.debug("using result from exact lookup (no location)");
        return r;
      }
      if (!r.second.isLacBased()) {
        LOG.debug("using result from exact lookup (location)");
        return r;
      }
      if (lacLocationAllowed) {
        LOG.debug("using result from exact lookup (LAC-based location)");
        return r;
      } else {
        LOG.warn("not using LAC-based location from exact match");
      }
    }

    // These counts decide which stages run: a cell-only scan skips every AP stage, and a scan with
    // no cells skips the mixed and cell stages.
    final int apCount = scan.getAccessPoints().size();
    final int cellCount = scan.getCells().size();

    Map.Entry<LocationReport, LocationEstimate> match = null;

    if (apCount > 0 && cellCount > 0) {
      LOG.debug("trying exact AP/partial cell lookup");
      // Exact AP stage: ratio 1 asks for full AP overlap, while one matching HAS_LAC cell is
      // enough on the cell side.
      match = findPartialApCellMatch(scan, 1.f, lopts);
      if (match != null) {
        return toResult(match, scan);
      }
    }

    // Partial AP matching needs more than three APs.
    if (apCount > 3 && cellCount > 0) {
      LOG.debug("trying partial lookup");
      match = findPartialApCellMatch(scan, partialApThreshold, lopts);
      if (match != null) {
        return toResult(match, scan);
      }
    }

    if (apOnlyEnabled) {
      if (apCount > 0) {
        LOG.debug("trying exact AP-only lookup");
        match = findApOnlyMatch(scan, 1.f, lopts);
        if (match != null) {
          return toResult(match, scan);
        }
      }

      if (apCount > 3) {
        LOG.debug("trying partial AP-only lookup");
        match = findApOnlyMatch(scan, partialApThreshold, lopts);
        if (match != null) {
          return toResult(match, scan);
        }
      }
    }

    // The fuzzy fallback reuses the same finders with the lower fuzzyApThreshold, and its results
    // go through buildResultFromEntry so accuracy is tied to the overlapping APs.
    if (fuzzyApThreshold > 0) {
      LOG.debug("fuzzy ap fallback configured, looking for match");
      if (apCount > 0 && cellCount > 0) {
        match = findPartialApCellMatch(scan, fuzzyApThreshold, lopts);
        if (match != null) {
          LOG.debug("got fuzzy fallback partial ap and cell intersect match");
          return buildResultFromEntry(match, scan);
        }
      }

      if (apCount > 0 && apOnlyEnabled) {
        match = findApOnlyMatch(scan, fuzzyApThreshold, lopts);
        if (match != null) {
          LOG.debug("got fuzzy fallback partial ap only match");
          return buildResultFromEntry(match, scan);
        }
      }
    }

    if (cellCount > 0 && cellOnlyEnabled) {
      if (hasNmrCell(scan.getCells())) {
        // NMR matches are tried with the same TA first, then within the configured TA delta.
        final int nmrTaDeltaThreshold = nmrTaTolerance;
        LOG.debug("trying exact cell-only NMR lookup with same TA");
        match = findCellNmrMatch(scan, 1.f, 0, lopts);
        // In the cell-only stages a match whose estimate has APs is rejected, so only cell-derived
        // locations answer here.
        if (match != null && match.getValue().getApCount() == 0) {
          return toResult(match, scan);
        }
        // A tolerance of 0 would repeat the same-TA pass, so 0 and negative values skip it.
        if (nmrTaDeltaThreshold > 0) {
          LOG.debug("trying exact cell-only NMR lookup with close TA");
          match = findCellNmrMatch(
              scan, 1.f, nmrTaDeltaThreshold, lopts);
          if (match != null && match.getValue().getApCount() == 0) {
            return toResult(match, scan);
          }
        }
        LOG.debug("trying partial cell-only NMR lookup with same TA");
        // The partial passes lower the NMR overlap to partialCellThreshold, first with equal
        // timing advance, then with the tolerance.
        match = findCellNmrMatch(scan, partialCellThreshold, 0, lopts);
        if (match != null && match.getValue().getApCount() == 0) {
          return toResult(match, scan);
        }
        if (nmrTaDeltaThreshold > 0) {
          LOG.debug("trying partial cell-only NMR lookup with close TA");
          match = findCellNmrMatch(
              scan, partialCellThreshold, nmrTaDeltaThreshold, lopts);
          if (match != null && match.getValue().getApCount() == 0) {
            return toResult(match, scan);
          }
        }
      } else {
        LOG.debug("trying exact cell-only lookup");
        // Plain exact cell match; as in the NMR branch, an entry with APs is not accepted.
        match = findCellOnlyMatch(scan, lopts);
        if (match != null && match.getValue().getApCount() == 0) {
          return toResult(match, scan);
        }
        if (partialCellEnabled) {
          LOG.debug("trying partial cell-only lookup");
          match = findPartialCellMatch(scan, lopts);
          // Unlike the exact stages, a partial match with APs is accepted but degraded: the AP
          // count is cleared and the HPE raised to at least twice the single-cell default (default
          // 500 and HPE 150 give 1000). A cell-only entry's HPE is simply doubled, 300 becoming
          // 600.
          if (match != null) {
            LocationEstimate ret = match.getValue().clone();
            if (ret.getApCount() > 0) {
              LOG.debug("partial cell match on ap and cell location");
              ret.setApCount(0);
              ret.setHpe(Math.max(2 * partialCellAccuracy, ret.getHpe()));
              ret.setDetails(null);
            } else {
              assert ret.getCellCount() > 0;
              LOG.debug("partial cell match on a cell location");
              ret.setHpe(2 * ret.getHpe());
              ret.setDetails(null);
            }

            return createResult(ret, scan, match.getKey());
          }
        }
      }
      // Reached only when the scan has cells, cell matching is enabled and the earlier cell stages
      // found nothing; it follows both the NMR and the plain branch.
      if (lacLookupEnabled) {
        LOG.debug("trying lac look-up");
        match = findLacMatch(scan, lopts);
        if (match != null) {
          // The clone is reduced to a LAC-level answer: AP and cell counts zeroed, HPE raised to
          // at least the LAC default (default 3000 and HPE 800 give 3000), details dropped.
          LocationEstimate ret = match.getValue().clone();
          if (ret.hasAps()) {
            ret.setApCount(0);
          }
          if (ret.hasCells()) {
            ret.setCellCount(0);
          }
          ret.setHpe(Math.max(lacAccuracy, ret.getHpe()));
          ret.setDetails(null);
          return createResult(ret, scan, match.getKey());
        }
      }
    }
    LOG.debug("search failed");
    // Means no usable cached answer, which differs from the no-location error that lookupExact can
    // return.
    return Pair.of(LocationError.WPS_ERROR, null);
  }

  /**
   * Direct lookup for the exact scan key, with no option filtering or thresholds.
   */
  public synchronized LocationInfo getEntry(LocationReport scan) {
    return cache.getInfo(scan);
  }

  /**
   * Successes go to the bounded cache and cannot-be-determined outcomes to the timed set; scans
   * without beacons, other errors, and cell-only scans while cell matching is off are dropped. The
   * checks run in this order, so a cannot-be-determined cell-only scan is still recorded when cell
   * matching is disabled.
   */
  synchronized void addLocation(
      LocationReport scan, Pair<LocationError, LocationEstimate> result) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("trying to add location with scanned %d-AP/%d-cell",
          scan.getAccessPoints().size(), scan.getCells().size());
    }
    if (!scan.hasBeacons()) {
      LOG.debug("not adding location because no beacons scanned");
      return;
    } else if (result.first == LocationError.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED) {
      LOG.debug("adding scan to no-location set");
      noLocationSet.put(scan, true);
      return;
    } else if (result.first != LocationError.WPS_OK) {
      if (LOG.isDebugEnabled()) LOG.debug("not adding location because of error: " + result.first);
      return;
    } else if (scan.getAccessPoints().isEmpty() && !cellOnlyEnabled) {
      LOG.debug("not adding cell-only location because cell match is disabled");
      return;
    }
    cache.put(scan, result.second);
  }

  /**
   * True if any stored no-location scan is contained in this one; the scan must have beacons.
   */
  private boolean isInNoLocationSet(LocationReport scan) {
    assert scan.hasBeacons();
    return SetUtil.find(noLocationSet, new ScanSubsetFilter<Boolean>(scan)) != null;
  }

  /**
   * True if any LAC-based entry's key is contained in this scan; the scan must have beacons.
   */
  private boolean isLacSubsetMatch(LocationReport scan) {
    assert scan.hasBeacons();
    boolean foundSubset =
        SetUtil.find(keepWithLocation(cache), new ScanSubsetFilter<LocationEstimate>(scan)) != null;
    if (foundSubset) LOG.debug("measurement cache contains a lac location subset match");

    return foundSubset;
  }

  /**
   * Returns false when the scan contains a scan already stored as unlocatable or, if LAC locations
   * are allowed, one that produced a cached LAC-based location; otherwise true. Callers must pass
   * a scan with beacons, since both checks assert it.
   */
  synchronized boolean isBetterRemotePossible(LocationReport scan) {
    if (isInNoLocationSet(scan)) {
      LOG.debug("better remote is not possible (no-location matched)");
      return false;
    }
    if (lacLocationAllowed && isLacSubsetMatch(scan)) {
      LOG.debug("better remote is not possible (lac location set matched)");
      return false;
    }
    LOG.debug("better remote is possible");
    return true;
  }

  /**
   * Consults only an entry stored under this very scan; if one exists but does not match the
   * options, the result is WPS_ERROR even when a no-location marker is also stored.
   */
  synchronized Pair<LocationError, LocationEstimate> lookupExact(
      LocationReport scan, LookupOptions lopts) {
    LOG.debug("trying exact lookup...");
    LocationEstimate result;

    // Skip scans without beacons, and cell-only scans when cell matching is off
    // or no cell is valid.
    if (!scan.hasBeacons()) {
      LOG.debug("skipping lookup because no beacons scanned");
      return Pair.of(LocationError.WPS_ERROR_NO_WIFI_IN_RANGE, null);
    } else if (scan.getAccessPoints().isEmpty()) {
      if (!cellOnlyEnabled) {
        LOG.debug("skipping lookup because cell match is disabled");
        return Pair.of(LocationError.WPS_ERROR, null);
      } else if (SetUtil.find(scan.getCells(), CellInfo2.VALID) == null) {
        LOG.debug("skipping lookup because of bad cell-only scan");
        return Pair.of(LocationError.WPS_ERROR, null);
      }
    }

    // Only an entry stored for exactly this scan is used here.
    result = cache.get(scan);
    if (result != null) {
      if (result.matches(lopts)) {
        result.applyRawFix(scan);
        LOG.debug("exact match found");
        // The scan serves as both scan and key, so the raw-fix intersection is the whole scan.
        return createResult(result, scan, scan);
      }
    } else if (noLocationSet.get(scan) != null) {
      LOG.debug("no-location found");
      return Pair.of(LocationError.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED, null);
    }

    LOG.debug("exact match lookup failed");
    return Pair.of(LocationError.WPS_ERROR, null);
  }

}
