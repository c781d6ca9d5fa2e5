package app.tiling;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import barometer.BarometricReading;
import cellular.CellInfo2;
import report.LocationReport;
import wifi.AccessPoint;
import wps.api.LocationEstimate;

/**
 * Cache of location reports which, in addition, keeps reference counts for
 * the access points, cells, location estimates and barometric readings of
 * the cached reports.
 */
public final class TileCache extends BaseCache {

	/**
	 * Creates a cache.
	 *
	 * @param maxCount
	 * 		    the limit passed to the base cache
	 *
	 * @see #getMaxCount()
	 */
	public TileCache(final int maxCount) {
		super(maxCount);
		// Runs after the field initializers, so the reference maps already exist; this empties
		// them together with the base cache.
		clear();
	}


	// separate reference counts for the individual signatures
	private Map<AccessPoint, RefCount> keyRefs = new HashMap<>();
	private Map<BarometricReading, RefCount> extraRefs = new HashMap<>();
	private Map<CellInfo2, RefCount> stringRefs = new HashMap<>();
	/**
	 * The comparator, not equals and hashCode, decides which estimates share a count, and
	 * getSortedKeys iterates in LOCATION_ORDER.
	 */
	private Map<LocationEstimate, RefCount> sortedRefs = new TreeMap<>(LocationEstimate.LOCATION_ORDER);


	/**
	 * Adds all signatures in a report to the internal reference maps. A new
	 * reference count is initialized to one.  Otherwise, the count must be
	 * non-zero and will be incremented.
	 *
	 * @param rq
	 * 		    the report for which to add references
	 */
	private void addRefs(LocationReport rq) {

		// A signature listed twice in one report gets two references, and evictNext removes one
		// per occurrence, so the counts stay balanced. A report without a barometric reading adds
		// nothing to extraRefs.
		for (final AccessPoint ap : rq.getAccessPoints()) {
			addRef(keyRefs, ap);
		}
		for (final CellInfo2 ps : rq.getCells()) {
			addRef(stringRefs, ps);
		}
		for (final LocationEstimate li : rq.getLocationEstimates()) {
			addRef(sortedRefs, li);
		}
		final BarometricReading extra = rq.getBarometricReading();
		if (extra != null) {
			addRef(extraRefs, extra);
		}
	}

	/**
	 * Add a reference for one signature to the corresponding map.
	 * If there was not yet a reference for this signature, a new
	 * reference count of one will be initialized. Otherwise, the
	 * existing reference count will be incremented.
	 *
	 * @param <T>
	 * 		    the type of the key in the map
	 * @param map
	 * 		    the reference map to work on
	 * @param key
	 * 		    the key to look up
	 */
	private static <T> void addRef(Map<T, RefCount> map, T key) {
		RefCount ref = map.get(key);
		if (ref == null) {
			ref = new RefCount(1);
			map.put(key, ref);
		} else {
			// removeRef deletes entries that reach zero, so any entry found here is positive.
			assert ref.count > 0;
			ref.count++;
			// in case of overflow, start again from 1
			if (ref.count <= 0)
				ref.count = 1;
		}
	}

	/**
	 * Remove the reference for one signature from a map. It is a bug
	 * to decrement a reference count that has not been incremented.
	 *
	 * @param <T>
	 * 		    the type of the key in the map
	 * @param map
	 * 		    the reference map to work on
	 * @param key
	 * 		    the key to look up
	 */
	private static <T> void removeRef(Map<T, RefCount> map, T key) {
		final RefCount ref = map.get(key);
		if (ref == null) {
			// With assertions disabled, removing an unknown signature is ignored.
			assert false;
		} else {
			assert ref.count > 0;
			ref.count--;
			// Dropping the entry at zero keeps every stored count positive and lets size() count
			// only signatures still referenced.
			if (ref.count <= 0) {
				map.remove(key);
			}
		}
	}

	/**
	 * Obtains the access points of all cached reports.
	 *
	 * @return the referenced access points, as a "live" view that can
	 * change with changes in this cache
	 */
	public synchronized Set<AccessPoint> getKeys() {
		return keyRefs.keySet();
	}

	/**
	 * Obtains the barometric readings of all cached reports.
	 *
	 * @return the referenced barometric readings, as a "live" view that
	 * can change with changes in this cache
	 */
	public synchronized Set<BarometricReading> getExtraKeys() {
		return extraRefs.keySet();
	}

	/**
	 * Obtains the cells of all cached reports.
	 *
	 * @return the referenced cells, as a "live" view that can change with
	 * changes in this cache
	 */
	public synchronized Set<CellInfo2> getStringKeys() {
		return stringRefs.keySet();
	}

	/**
	 * Obtains the location estimates of all cached reports.
	 *
	 * @return the referenced location estimates in comparator order, as a
	 * "live" view that can change with changes in this cache
	 */
	public synchronized Set<LocationEstimate> getSortedKeys() {
		return sortedRefs.keySet();
	}

	/**
	 * @return the number of distinct access points referenced by the cache
	 */
	public synchronized int keyRefCount() {
		return keyRefs.size();
	}

	/**
	 * @return the number of distinct barometric readings referenced by the cache
	 */
	public synchronized int extraRefCount() {
		return extraRefs.size();
	}

	/**
	 * @return the number of distinct cells referenced by the cache
	 */
	public synchronized int stringRefCount() {
		return stringRefs.size();
	}

	/**
	 * @return the number of distinct location estimates referenced by the cache
	 */
	public synchronized int sortedRefCount() {
		return sortedRefs.size();
	}

	/**
	 * Removes the report at the iterator and the references of its
	 * signatures.
	 *
	 * @param i
	 * 		    an iterator that has a next report
	 *
	 * @return the request that was removed
	 */
	@Override
	protected LocationReport evictNext(Iterator<LocationReport> i) {
		assert i.hasNext();
		// The base cache removes the report first. The reference removal below mirrors addRefs
		// step by step, so the two must change together.
		LocationReport rq = super.evictNext(i);

		for (final AccessPoint ap : rq.getAccessPoints()) {
			removeRef(keyRefs, ap);
		}
		for (final CellInfo2 ps : rq.getCells()) {
			removeRef(stringRefs, ps);
		}
		for (final LocationEstimate li : rq.getLocationEstimates()) {
			removeRef(sortedRefs, li);
		}
		final BarometricReading extra = rq.getBarometricReading();
		if (extra != null) {
			removeRef(extraRefs, extra);
		}

		return rq;
	}

	@Override
	public synchronized void clear() {
		// The counts are discarded all at once rather than one by one through removeRef.
		keyRefs.clear();
		stringRefs.clear();
		sortedRefs.clear();
		extraRefs.clear();
		super.clear();
	}

	@Override
	protected void trim() {
		// drop entries while the distinct references exceed the limit, keeping at least one
		while (size() > getMaxCount() && getEntryCount() > 1) {
			// For example, with a limit of 100 and 60 access points, 30 cells and 20 estimates,
			// size() is 110, so the oldest reports go until it is 100 or less or a single entry
			// remains.
			removeOldest();
		}
	}

	/**
	 * All signatures from the given report are added to the
	 * reference maps.
	 */
	@Override
	protected void onAdd(LocationReport scan) {
		super.onAdd(scan);
		// Each added report is counted once here, and evictNext takes those counts back.
		addRefs(scan);
	}

	/**
	 * All signatures from the given report are removed from the
	 * reference maps.
	 */
	@Override
	protected void onRemove(LocationReport scan) {
		super.onRemove(scan);
		for (final AccessPoint ap : scan.getAccessPoints()) {
			removeRef(keyRefs, ap);
		}
		for (final CellInfo2 ps : scan.getCells()) {
			removeRef(stringRefs, ps);
		}
		for (final LocationEstimate li : scan.getLocationEstimates()) {
			removeRef(sortedRefs, li);
		}
		final BarometricReading extra = scan.getBarometricReading();
		if (extra != null) {
			removeRef(extraRefs, extra);
		}
	}

	@Override
	public synchronized int size() {
		// Distinct signatures are summed, not reports, and barometric readings are left out, so
		// they never cause trimming. Three reports sharing one access point count it once.
		return keyRefCount() + stringRefCount() + sortedRefCount();
	}

	/**
	 * Wrapper class for the reference count of a signature.
	 * The reference count must be positive for all values in
	 * the map.
	 */
	private static final class RefCount {
		/**
		 * Positive for as long as the entry is in its map.
		 */
		int count;

		RefCount(int val) {
			this.count = val;
		}
	}

}
