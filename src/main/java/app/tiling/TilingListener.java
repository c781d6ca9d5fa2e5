package app.tiling;

import java.io.InputStream;
import java.util.List;
import java.util.Set;

import barometer.BarometricBias;

/**
 * Methods are called from the thread running the request task, not from the requesting thread. A
 * code of -1 means no status was available: an abort, an exception, or an error element in the
 * tiling response. An exception thrown from onTilingResult is only logged.
 */
public interface TilingListener {
	/**
	 * The tiling request has encountered a problem.
	 *
	 * @param code    error status code, or {@code -1} if not available
	 * @param message error message text, or empty string if not available
	 */
	void onTilingError(int code, String message);

	/**
	 * An error occurred during tile download.
	 *
	 * @param code    error status code, or {@code -1} if not available
	 * @param message error message text, or empty string if not available
	 */
	void onTileError(int code, String message);

	/**
	 * Tile data has become available.
	 *
	 * @param tile
	 *         the requested tile
	 * @param stream
	 *         binary data to be parsed
	 * @param length
	 *         length of the data stream
	 * @param priority
	 *         priority given with the tile request
	 */
	void onTileData(Tile tile, InputStream stream, long length, int priority);

	/**
	 * A tiling request response has been obtained from the server.
	 *
	 * @param hybridTiles
	 *         AP tiles parsed from the response
	 * @param pollTiles
	 *         AP tiles parsed from the response in the alternate form
	 * @param fetchOnly
	 *         whether the response root is the AP tag
	 * @param internalTiles
	 *         cellular tiles parsed from the response
	 * @param bias
	 *         barometric bias parsed from the response
	 * @param types
	 *         tile types requested from the server
	 */
	void onTilingResult(List<Tile> hybridTiles, List<Tile> pollTiles, boolean fetchOnly,
			List<Tile> internalTiles, BarometricBias bias, Set<Tile.TileType> types);

	/**
	 * Invoked when the tiling response carried a MaxRQSize value.
	 *
	 * @param maxRqSize
	 *              the MaxRQSize value
	 */
	void onMaxRqSize(int maxRqSize);

	/**
	 * Invoked when there is no MaxRQSize.
	 */
	void onNoMaxRqSize();
}
