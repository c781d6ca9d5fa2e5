/*
 * Groups tile operations around the Tile type, taking access point lists with a TileQuery, cell
 * info lists with TileRefs, single tiles for neighbors and sub-tiles, and status codes with
 * LocationInfo results, plus a long size query.
 */
package app.tiling;

import cellular.CellInfo2;
import positioning.LocationInfo;
import tile.reader.TileFlags;
import tile.reader.TileQuery;
import tile.reader.TileRef;
import wifi.AccessPoint;

import java.util.List;
import java.util.Set;

public final class TileStore {

	public Tile getTiles(List<AccessPoint> aps, TileQuery locationQuery,
			boolean needHashes, Set<TileFlags.TileFlag> allowedTypes, boolean isPrioritize) {
		throw null;
	}

	public Tile getTilesByIds(List<CellInfo2> cellIds, List<TileRef> tileRefs) {
		throw null;
	}

	public Tile getNeighbor(Tile tile) {
		throw null;
	}

	public void reportResult(int statusCode, Tile tile, LocationInfo result) {
		throw null;
	}

	public List<Tile> getSubTiles(Tile tile) {
		throw null;
	}

	public long getSize() {
		throw null;
	}
}
