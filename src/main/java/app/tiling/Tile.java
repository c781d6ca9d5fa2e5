package app.tiling;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Set;
import java.util.regex.Pattern;

import logging.Log2;
import positioning.LocationInfo;

/**
 * Represents a tile and its size, type, and ID.
 */
public final class Tile {

	/**
	 * Comparator that orders tiles by descending version.
	 */
	public static Comparator<Tile> ZOOM_ORDER = new Comparator<Tile>() {

		@Override
		public int compare(Tile tile1, Tile tile2) {
			// Positive when tile2 has the higher version, so higher versions come first. Versions
			// 3 and 7 give 7 - 3 = 4, placing the version-7 tile before the version-3 tile.
			return tile2.getVersion() - tile1.getVersion();
		}
	};

	/**
	 * Pattern that matches a space.
	 */
	private static final Pattern SPACE_PATTERN = Pattern.compile(" ");

	/**
	 * Pattern that matches underscores in a tile name.
	 */
	private static final Pattern UNDERSCORE_PATTERN = Pattern.compile("_");

	/**
	 * Pattern that matches dots in a file name.
	 */
	private static final Pattern DOT_PATTERN = Pattern.compile("\\.");

	/**
	 * Log for this class.
	 */
	private static final Log2 LOG = Log2.getLogger("WPS.API.TileInfo");

	/**
	 * The tile type, such as AP or GSM.
	 */
	public enum TileType {
		/**
		 * AP_TYPES holds only AP and NON_AP_TYPES is its complement, so a constant added here
		 * counts as cellular. EnumSet.copyOf is needed because complementOf takes an EnumSet, not
		 * the unmodifiable wrapper.
		 */
		AP, GSM, UMTS, LTE, NR;

		/**
		 * Set containing the AP types.
		 */
		public static final Set<TileType> AP_TYPES = Collections.unmodifiableSet(EnumSet.of(AP));

		/**
		 * Set containing all other (cell) types.
		 */
		public static final Set<TileType> NON_AP_TYPES = Collections
				.unmodifiableSet(EnumSet.complementOf(EnumSet.copyOf(AP_TYPES)));

		/**
		 * Internal array containing all instances.
		 */
		private static final TileType[] ALL_VALUES = values();

		/**
		 * The name of this instance in lower case.
		 */
		private final String lowerName = name().toLowerCase();

		/**
		 * Obtains a tile type from a name.
		 *
		 * @param typeName the name of a tile type in any case
		 *
		 * @return the corresponding instance, or
		 * {@code null}
		 * if not found
		 */
		public static TileType fromName(String typeName) {
			// ALL_VALUES avoids the array copy that values() makes on each call. Matching ignores
			// case, so "gsm", "Gsm" and "GSM" all give GSM. equalsIgnoreCase returns false for
			// null, so a null name gives null.
			for (final TileType typeValue : ALL_VALUES)
				if (typeValue.name().equalsIgnoreCase(typeName))
					return typeValue;
			return null;
		}

		/**
		 * Represents the tile type in lower case for use in output.
		 */
		@Override
		public String toString() {
			// getFullId and toString embed this lower-case form, and fromName reads it back
			// because matching ignores case.
			return lowerName;
		}
	}

	/**
	 * The tile type.
	 */
	private final TileType type;

	/**
	 * The tile version.
	 */
	private final int version;

	/**
	 * The tile ID.
	 */
	private final String tileId;

	/**
	 * The tile size.
	 */
	private final long size;

	/**
	 * Whether the tile is a user tile.
	 */
	private final boolean user;

	/**
	 * Path of the tile file, or base URL and op separated by a space
	 */
	private final String urlOp;

	/**
	 * Whether the tile is a file on file system.
	 */
	private final boolean file;

	/**
	 * Tile rank, {@code null} for files.
	 */
	private final Integer rank;

	/**
	 * This holds the data of the tile, so it can be fed into a decoder
	 */
	private LocationInfo data;

	/**
	 * Constructs a new tile with the specified attributes.
	 *
	 * @param tileId ID of the tile
	 * @param version version number of the tile
	 * @param size size of the tile in bytes
	 * @param type tile type
	 * @param user true if this is a user tile
	 * @param urlOp file path, or base URL and op of the tile
	 * @param file true if the tile is a local file
	 * @param rank tile rank
	 */
	private Tile(String tileId, int version, long size, TileType type, boolean user, String urlOp,
			boolean file, Integer rank) {
		this.tileId = tileId;
		this.version = version;
		this.size = size;
		this.type = type;
		this.user = user;
		this.urlOp = urlOp;
		this.file = file;
		this.rank = rank;
		this.data = null;
	}

	/**
	 * Joins two strings with a space, the second one first.
	 **/
	private static String joinWithSpace(String part1, String part2) {
		// The argument order is reversed: joinWithSpace("q", "b") gives "b q". An empty second
		// part leaves a leading space, which hasBaseUrl reads as no base URL.
		return part2 + " " + part1;
	}

	/**
	 * Constructs a tile from a local file.
	 *
	 * @param file file to be parsed
	 * @param size size of the file in bytes - must be non-negative
	 *
	 * @return a tile, or
	 * {@code null}
	 * if the tile attributes are invalid
	 */
	public static Tile fromFile(File file, long size) {
		// tile size must be non-negative
		if (size < 0) {
			LOG.warn("size must not be negative: " + size);
			return null;
		}
		// parse file name into components, dropping any extension
		final String originalName = DOT_PATTERN.split(file.getName(), -1)[0];
		// check whether this is a user tile
		final boolean isUser = originalName.startsWith("user_");
		// Strips the five characters of "user_". For "user_gsm_abc_3.dat" the name becomes
		// "gsm_abc_3", which splits into type "gsm", ID "abc" and version "3". A name like "abc_3"
		// has no type part and is taken as AP.
		final String name = isUser ? originalName.substring(5) : originalName;
		// split the file name into tile ID and version number
		final String[] nameParts = UNDERSCORE_PATTERN.split(name, -1);
		// tile name must have two or three components
		if (nameParts.length != 2 && nameParts.length != 3) {
			LOG.warn("wrong number of underscores in tile name: " + nameParts.length);
			return null;
		}
		final int idIndex = nameParts.length - 2;
		final int versionIndex = nameParts.length - 1;
		// tile type is the first element; defaults to AP if omitted
		final TileType type = nameParts.length == 2 ? TileType.AP : TileType.fromName(nameParts[0]);
		// fromName returns null for a type name it does not know.
		if (type == null) {
			LOG.warn("invalid tile type: " + nameParts[0]);
			return null;
		}
		// version number must be integer
		final int version;
		try {
			// parseInt accepts a sign, so "-1" parses here and is rejected by the check below.
			version = Integer.parseInt(nameParts[versionIndex]);
		} catch (final NumberFormatException ex) {
			LOG.warn("invalid tile version: " + nameParts[versionIndex]);
			return null;
		}
		// version number must be non-negative
		if (version < 0) {
			LOG.warn("version number must not be negative: " + version);
			return null;
		}
		// ID must not be empty
		if (nameParts[idIndex].length() <= 0) {
			// A name such as "_3" splits into an empty ID and version "3".
			LOG.warn("id must not be empty");
			return null;
		}
		// create tile object
		return new Tile(nameParts[idIndex], // tileId
				version, size, type, isUser, // user
				file.getAbsolutePath(), // urlOp
				true, // file
				null);// rank
	}

	/**
	 * Constructs a tile that refers to a local file.
	 *
	 * @param tileId Tile ID
	 * @param version Tile version
	 * @param size Size of the tile in bytes
	 * @param type Tile type
	 * @param user True if this is a user tile
	 * @param urlOp Path of the tile file
	 */
	public static Tile createUrlTile(String tileId, int version, long size, TileType type,
			boolean user, String urlOp) {
		// Marked as a file, so getOp, getBaseUrl and hasBaseUrl throw for this tile. urlOp is
		// stored as given.
		return new Tile(tileId, version, size, type, user, urlOp, true, null);
	}

	/**
	 * Constructs a tile with an op and no base URL.
	 *
	 * @param tileId Tile ID
	 * @param version Tile version
	 * @param size Size of the tile in bytes
	 * @param type Tile type
	 * @param user True if this is a user tile
	 * @param ranking URL Op for the tile file
	 *
	 * @return a tile with the specified attributes
	 */
	public static Tile createTileWithPriority(String tileId, int version, long size, TileType type,
			boolean user, String ranking, Integer rank) {
		// For an op "q" this stores " q". The leading space marks the missing base URL, and getOp
		// takes the part after it.
		return new Tile(tileId, version, size, type, user, joinWithSpace(ranking, ""),
				false, rank);
	}

	/**
	 * Constructs a tile with base url and an op.
	 *
	 * @param tileId Tile ID
	 * @param version Tile version
	 * @param size Size of the tile in bytes
	 * @param type Tile type
	 * @param user True if this is a user tile
	 * @param baseUrl base URL of the tile file
	 * @param ranking URL Op for the tile file
	 *
	 * @return a tile with the specified attributes
	 */
	public static Tile createTileWithBase(String tileId, int version, long size, TileType type,
			boolean user, String baseUrl, String ranking, Integer rank) {
		// Trimming keeps a stray space in the base URL from adding a split element or from making
		// hasBaseUrl report no base. Base "b" and op "q" give "b q". The op must hold no space,
		// since getOp returns only the second element.
		return new Tile(tileId, version, size, type, user, joinWithSpace(ranking, baseUrl.trim()),
				false, rank);
	}

	/**
	 * The base URL, if available.
	 *
	 * @return full base URL as a string
	 *
	 * @throws UnsupportedOperationException if the tile is a file or
	 * {@link #hasBaseUrl()} is
	 * {@code false}
	 */
	public String getBaseUrl() {
		if (file) {
			throw new UnsupportedOperationException("can't get the base URL for a file");
		}
		if (!hasBaseUrl()) {
			throw new UnsupportedOperationException("no base URL available");
		}
		// The base URL is the text before the first space.
		return SPACE_PATTERN.split(urlOp, -1)[0];
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof Tile))
			return false;
		final Tile that = (Tile) obj;
		// size, rank and data are left out, so tiles that differ only in these are equal. hashCode
		// uses the same fields.
		return this.user == that.user && this.file == that.file && this.type == that.type
				&& this.version == that.version && this.tileId.equals(that.tileId)
				&& this.urlOp.equals(that.urlOp);
	}

	/**
	 * Updates the data of the tile.
	 * 
	 * @param data
	 *            Data of the tile.
	 */
	public void setData(final LocationInfo data) {
		this.data = data;
	}

	/**
	 * Verifies whether this tile is a parent of another tile. This tile must
	 * have a shorter tile ID and still contain the other tile completely.
	 *
	 * @param other other tile to check
	 *
	 * @return true if this tile is a parent of the other
	 *
	 * @throws NullPointerException if the other tile is
	 * {@code null}
	 */
	public boolean isParentOf(Tile other) {
		// Requires a strict prefix: "12" is a parent of "123" but not of "12" or "13". Type and
		// version are not compared.
		return other.tileId.length() > tileId.length() && other.tileId.startsWith(tileId);
	}

	@Override
	public int hashCode() {
		// Combines the same fields as equals, so equal tiles hash alike. 1231 and 1237 are the
		// values Boolean.hashCode uses.
		final int prime = 37;
		int result = 17;
		result = result * prime + (user ? 1231 : 1237);
		result = result * prime + (file ? 1231 : 1237);
		result = result * prime + type.hashCode();
		result = result * prime + version;
		result = result * prime + tileId.hashCode();
		result = result * prime + urlOp.hashCode();
		return result;
	}

	/**
	 * Verifies whether this tile overlaps another tile. Two tiles overlap if
	 * the tile IDs match for as long as the shorter one. This is equivalent
	 * to one tile containing the other.
	 *
	 * @param other other tile to check
	 *
	 * @return true if this tile overlaps the other
	 *
	 * @throws NullPointerException if the other tile is
	 * {@code null}
	 */
	public boolean overlaps(Tile other) {
		// True when either ID is a prefix of the other. "12" and "123" overlap, as do two equal
		// IDs, but "12" and "13" do not.
		if (other.tileId.length() >= tileId.length())
			return other.tileId.startsWith(tileId);
		else
			return tileId.startsWith(other.tileId);
	}

	/**
	 * Obtains the full tile identifier, made up of tile ID and, for cellular
	 * tiles, tile type, with a "user_" prefix for user tiles.
	 *
	 * @return full tile identifier made up of tile ID, tile type, and user flag
	 */
	public String getFullId() {
		// A user GSM tile with ID "abc" gives "user_gsm_abc", while an AP tile gives just its ID.
		// This matches the names fromFile accepts.
		return (user ? "user_" : "") + (isCellular() ? type + "_" : "") + tileId;
	}

	/**
	 * Verifies whether this tile contains another tile, i.e. whether the
	 * other tile ID is at least as long and starts with this tile ID.
	 *
	 * @param other other tile to check
	 *
	 * @return true if this tile contains the other
	 *
	 * @throws NullPointerException if the other tile is
	 * {@code null}
	 */
	public boolean contains(Tile other) {
		// Unlike isParentOf, equal IDs count, so a tile contains itself.
		return other.tileId.length() >= tileId.length() && other.tileId.startsWith(tileId);
	}

	public LocationInfo getData() {
		return data;
	}

	/**
	 * The op part of the URL.
	 *
	 * @return URL op as a string
	 *
	 * @throws UnsupportedOperationException if the tile is a file
	 */
	public String getOp() {
		if (file) {
			throw new UnsupportedOperationException("can't get the op for a file");
		}
		// Element 1 exists because both non-file factories put a space into urlOp.
		return SPACE_PATTERN.split(urlOp, -1)[1];
	}

	/**
	 * Obtains the tile size.
	 *
	 * @return the tile size in bytes
	 */
	public long getSize() {
		return size;
	}

	/**
	 * Obtains the tile type.
	 *
	 * @return the tile type
	 */
	public TileType getType() {
		return type;
	}

	/**
	 * Obtains the tile version.
	 *
	 * @return the tile version
	 */
	public int getVersion() {
		return version;
	}

	/**
	 * Whether a base URL is available.
	 *
	 * @return
	 * {@code true}
	 * if there is a base URL before the op
	 *
	 * @throws UnsupportedOperationException if the tile is a file
	 */
	public boolean hasBaseUrl() {
		if (file) {
			throw new UnsupportedOperationException("can't get the base URL for a file");
		}
		// A leading space means the base part is empty. createTileWithPriority produces this, and
		// so does an all-blank base URL.
		return !urlOp.startsWith(" ");
	}

	/**
	 * Verifies whether this tile is a cellular tile rather than an AP tile.
	 *
	 * @return
	 * {@code true}
	 * if this is a cellular tile,
	 * {@code false}
	 * if this is an AP tile
	 */
	public boolean isCellular() {
		return TileType.NON_AP_TYPES.contains(type);
	}

	/**
	 * Verifies whether this is a user tile.
	 *
	 * @return
	 * {@code true}
	 * if this is a user tile
	 */
	public boolean isUser() {
		return user;
	}

	/**
	 * Returns the full tile ID with its version: "&lt;fullId&gt;_&lt;tileVersion&gt;"
	 */
	@Override
	public String toString() {
		// For a user GSM tile "abc" at version 3 this gives "user_gsm_abc_3", the form fromFile
		// parses once an extension is dropped.
		return getFullId() + "_" + version;
	}
}
