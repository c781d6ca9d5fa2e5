/*
 * Parses a positioning tile from a ByteBuffer and answers per-tile position lookups from it. The
 * constructor checks the expiry day in the header, then a footer checksum over the header bytes, a
 * version id and the storage key, then reads every section into cell tables and meta tables, and
 * finally the dictionaries. locate and locateDetailed share that parsed state: each resolves a
 * tile id through the floor dictionary, then scans a cell table, which findMatch reorders on every
 * hit. locateDetailed can also attach venue and floor details, decoded from the meta tables and
 * kept in two bounded caches.
 */
package tile.reader;

import config.ConfigSourceType;
import geo.TileLocation;
import logging.Log2;
import tile.LocationTypes.Quality;
import tile.TileDecoder.CellEntry;
import tile.TileDecoder.DecodedMeta;
import tile.TileDecoder.MetaEntry;
import tile.TileDecoder.TileKey;
import tile.TileDecoder.TileMatch;
import util.Bits;
import util.BoundedCache;
import util.Pair;
import util.SetUtil;
import wps.api.FloorInfo;
import wps.api.VenueInfo;
import wps.api.XpsConfig;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;

class PositioningFileReader implements PositioningSource {
    /**
     * These four values are read from XpsConfig once, when the class loads. The first three fill
     * the fallback estimate in locateDetailed and its default accuracy fields; venueDataEnabled
     * decides whether readVenue decodes anything.
     */
    private static final int defaultVerticalAccuracy = XpsConfig.getUserApCfn();
    private static final double defaultHorizontalAccuracy = XpsConfig.getUserApCfc();
    private static final int defaultSignalLevel = XpsConfig.getUserApExtent();
    private static final boolean venueDataEnabled = XpsConfig.isIndoorDeterminationEnabled();

    /**
     * Each table stays null until readSections meets its section type. findMatch returns null for
     * a null table, so a missing section makes a lookup report no match rather than fail.
     */
    private CellEntry[] primaryCells;
    private CellEntry[] secondaryCells;
    private CellEntry[] gsmCells;
    private CellEntry[] umtsCells;
    private CellEntry[] lteCells;
    private CellEntry[] nrCells;
    private CellEntry[] cdmaCells;
    private CellEntry[] wcdmaCells;
    private CellEntry[] tdCells;
    private CellEntry[] extraCells;
    private MetaEntry[] venueMeta;
    private MetaEntry[] floorMeta;
    private double resolution;
    /**
     * Block offset that findMatch gets for both the primary and the secondary table. readSections
     * derives it from the floor dictionary's size, and it stays 0 when no lat/long section was
     * read.
     */
    private byte baseOffset;
    /**
     * These are set only when the venue dictionary was read and the matching cell table exists;
     * otherwise they stay 0.
     */
    private byte gsmOffset;
    private byte umtsOffset;
    private byte lteOffset;
    private byte nrOffset;
    private Dictionary floorDictionary;
    private final HashMap<DictionaryType, Dictionary> dictionaries = new HashMap<>();
    private Dictionary venueDictionary;

    private final Log2 logger = Log2.getLogger("WPS.API.Wps3PositioningFileReaderImpl");
    /**
     * Both caches are keyed by the id taken from a token's bits above the low seven. A hit skips
     * the linear scan over the meta table in readFloorTile.
     */
    private final BoundedCache<Integer, DecodedMeta> venueCache;
    private final BoundedCache<Integer, DecodedMeta> floorCache;

    /**
     * Constructs a reader from a tile buffer.
     *
     * @param buffer     bits to read from
     * @param storageKey key mixed into the footer checksum
     */
    PositioningFileReader(ByteBuffer buffer, String storageKey) throws TileFormatException {
        // The header must be read first because the footer checksum covers these six header bytes.
        byte[] header = readHeader(buffer);
        verifyFooter(buffer, header, storageKey);

        // Create a reader.
        BitReader reader = BitReader.of(buffer, 0L);
        // readSections fills every table field and both dictionaries before any lookup can run.
        // The caches depend only on config.
        readSections(reader);
        this.venueCache = new BoundedCache<>(XpsConfig.getVenueCacheMaxSize());
        this.floorCache = new BoundedCache<>(XpsConfig.getFloorCacheMaxSize());
    }

    private static double resolutionOf(final CellEntry[] primaryCells) {
        // Primary tables are read with a minimum prefix length of 2, so index 1 exists whenever
        // there is an entry. For example, a width of 4 gives 1 / ((16 - 1) * 3) = 1/45.
        if (primaryCells.length > 0 && primaryCells[0].bitWidths.length > 0) {
            long bitWidth = primaryCells[0].bitWidths[1];
            long powerTwo = (1L << bitWidth);
            return 1.0 / ((powerTwo - 1L) * 3.0);
        } else {
            // With no entries the result is infinity, and decodeTile passes it through unscaled.
            return Double.POSITIVE_INFINITY;
        }
    }

    private static float readConfidence(int[] ints, int idx) {
        // Only the low seven bits count as a percentage. For example, 981 & 127 = 85, which gives
        // 0.85; readVenue and readFloor take the id from the remaining high bits.
        return (float) ((ints[idx] & 127) / 100.0);
    }

    private Pair<PositionEstimate, long[]> decodeTile(TileLocation tile, BitReader reader,
                                                      CellEntry[] cellEntries, double resolution, LocationTypes.Source source) {
        // Uses the same dictionary, baseOffset and 24-bit key width as locateDetailed, but scans
        // whichever table the caller passes.
        CellMatch match = findMatch(new TileKey(tile.tileId()), reader, cellEntries, floorDictionary, baseOffset, (byte) 24);
        if (match == null) {
            return null;
        } else {
            // Worked example: with tokens {2, 9, 5} and resolution 1/45, radiusUnit is 20 and
            // actualResolution is 9/45 + 1/6, about 0.367.
            int radiusUnit = 18 + match.tokens[0];
            double actualResolution = Double.isInfinite(resolution) ? resolution :
                    (resolution * match.tokens[1]) + (1.0 / 6.0);
            // The error is left null unless there is a third token and at least one value from the
            // matched entry. The value is cast to int before the multiply.
            Integer expectedError = match.tokens.length < 3 || match.values.length < 1 ? null : match.tokens[2] * (int) match.values[0];
            PositionEstimate estimate = new PositionEstimate(tile, match.location, radiusUnit, actualResolution,
                    expectedError, source);
            return Pair.of(estimate, match.values);
        }
    }

    private FloorInfo readFloor(int[] floorTokens, BitReader reader) throws TileFormatException {
        if (floorTokens.length < 5) {
            return null;
        }
        // The high bits hold the floor id; for example, 981 >> 7 = 7. Id 0 means no floor.
        int floorId = (floorTokens[4] >> 7);
        if (floorId == 0) {
            return null;
        }
        // A miss decodes from floorMeta and stores the result, so later lookups for the same id
        // skip the table scan.
        DecodedMeta floor = floorCache.get(floorId);
        if (floor == null) {
            floor = readFloorTile(floorId, reader, this.floorMeta);
            floorCache.put(floorId, floor);
        }
        int[] floorValues = floor.values;
        // A floor needs two values, a reference and a raw altitude, plus one blob for the level
        // name.
        if (floorValues.length < 2 || floor.blobs.length < 1) {
            throw new TileFormatException("Invalid floor data found");
        }
        long reference = floorValues[0];
        // Altitude is stored in tenths with a -10 shift. For example, a raw 125 gives 12.5 - 10 =
        // 2.5.
        float altitude = (float)(floorValues[1] / 10.0) - 10.0f;
        float accuracy = readConfidence(floorTokens, 4);
        String level = toUtf8(floor.blobs[0]);
        return new FloorInfo(reference, level, altitude, accuracy);
    }

    private static Quality toQuality(int value) {
        switch (value) {
            case 1:
                return Quality.HQ;
            case 2:
                return Quality.MQ;
            case 3:
                return Quality.LQ;
            default:
                return Quality.UNKNOWN;
        }
    }

    private static CellEntry readCell(BitReader reader, int tokens, byte[] bitWidths, int powBits) throws TileFormatException {
        CellEntry ce = new CellEntry();
        // The scale is powBits plus a decoded 3-bit extra. For example, powBits 15 and an extra of
        // 2 give 17 extra bits for the min lat/lon fields and ce.scale = 1/131072.
        int scale = powBits + TileDecoder.decodeBitsInt(reader.readBits(3));
        ce.minLat = reader.readSigned(Bits.bitWidth(180) + scale);
        ce.minLon = reader.readSigned(Bits.bitWidth(360) + scale);
        ce.latBits = TileDecoder.decodeBitsInt(reader.readBits(5));
        ce.lonBits = TileDecoder.decodeBitsInt(reader.readBits(5));
        reader.alignToByte();
        ce.ints = TileDecoder.decodeInts(reader.readVarLong());
        if (tokens > 0) {
            ce.longs = new long[tokens];
            for (int i = 0; i < tokens; ++i) {
                ce.longs[i] = reader.readVarLong();
            }
        }
        ce.offsetA = BitReader.decodeZigzag(reader.readSignedLong());
        ce.offsetB = BitReader.decodeZigzag(reader.readSignedInt());
        // An entry whose min lat and min lon are both zero is rejected as malformed.
        if (ce.minLat == 0 && ce.minLon == 0) {
            throw new TileFormatException("bad min lat/lon");
        }
        ce.bitWidths = bitWidths;
        ce.scale = 1.0 / (1L << scale);
        return ce;
    }

    private static MetaEntry readMetaEntry(BitReader reader) throws TileFormatException {
        MetaEntry entry = new MetaEntry();
        // Three 16-bit counts come first: attribute longs, entries, and 5-bit widths.
        int nAttrLongs = reader.readUint(16);
        entry.entryCount = reader.readUint(16);
        int widthCount = reader.readUint(16);
        entry.bitWidths = new byte[widthCount];
        for (int i = 0; i < widthCount; ++i) {
            entry.bitWidths[i] = reader.readBits(5);
        }
        // The varlong fields that follow start on a byte boundary, so the bits left after the
        // widths are skipped.
        reader.alignToByte();
        entry.ints = TileDecoder.decodeInts(reader.readVarLong());
        entry.bytes = TileDecoder.decodeBytes(reader.readVarLong());
        if (nAttrLongs > 0) {
            entry.longs = new long[nAttrLongs];
            for (int i = 0; i < nAttrLongs; ++i) {
                entry.longs[i] = reader.readVarLong();
            }
        }
        entry.offsetA = BitReader.decodeZigzag(reader.readSignedLong());
        entry.offsetB = BitReader.decodeZigzag(reader.readSignedInt());
        return entry;
    }

    private static byte[] readPrefixBytes(BitReader reader, int minLen) {
        // The count fits in 3 bits, so it is 0 to 7. The array is zero-padded up to minLen; for
        // example, n = 1 with minLen 2 gives {w, 0}.
        int n = reader.readUint(3);
        byte[] prefix = new byte[Math.max(n, minLen)];
        for (int i = 0; i < n; ++i) {
            prefix[i] = reader.readBits(5);
        }
        reader.alignToByte();
        return prefix;
    }

    /**
     * Checks the tile's expiration day and reads the six header bytes.
     *
     * @throws TileFormatException if the tile is expired
     */
    private static byte[] readHeader(ByteBuffer buffer) throws TileFormatException {
        byte[] header = new byte[6];
        // The expiration is an unsigned 16-bit day count since the epoch, and 65535 means the tile
        // never expires.
        int expiration = buffer.getShort() & 0xffff;

        if (expiration != 65535) {
            // This converts milliseconds to whole days since the epoch. For example, a tile marked
            // day 20000 fails from day 20001 on.
            long currentTime = System.currentTimeMillis() / (24 * 3600 * 1000L);
            // Tile is considered invalid when expiration day has been exceeded.
            if (currentTime > expiration) {
                throw new TileFormatException("tile is expired");
            }
        }

        // Return to the buffer's mark.
        ((Buffer) buffer).reset();
        ((Buffer) buffer).position(buffer.position());

        // Read the six header bytes.
        buffer.get(header);
        return header;
    }

    /**
     * Reads a section (its description is a header).
     *
     * @param sectionHeaders bits holding the section header
     * @param sectionReader  bits where the section is located
     * @param minPrefixLen   minimum global prefix length
     * @param minCells       minimum allowed number of custom fields
     * @param powBits        extra bits to fit min lat/lon deltas
     *
     * @throws TileFormatException if the tile is malformed
     */
    private static CellEntry[] readCells(BitReader sectionHeaders, BitReader sectionReader, int minPrefixLen,
                                         int minCells, int powBits) throws TileFormatException {
        // The token count fits in 2 bits, so each entry carries 0 to 3 custom longs.
        int nTokens = sectionHeaders.readUint(2);
        if (nTokens < minCells) {
            throw new TileFormatException("too few custom fields");
        }
        byte[] bitWidths = readPrefixBytes(sectionHeaders, minPrefixLen);
        int nEntries = sectionHeaders.readUint(24);
        CellEntry[] entries = new CellEntry[nEntries];
        for (int i = 0; i < nEntries; ++i) {
            // The 24-bit offset is multiplied by 8 before seekTo, so the table stores offsets in
            // whole bytes while the reader seeks in bits.
            long tileOffset = 8 * (long)sectionHeaders.readUint(24);
            entries[i] = readCell(sectionReader.seekTo(tileOffset), nTokens, bitWidths, powBits);
        }
        return entries;
    }

    /**
     * Reads a section (its description is a header).
     *
     * @param sectionHeaders bits holding the section header
     * @param sectionReader  bits where the section is located
     *
     * @throws TileFormatException if the tile is malformed
     */
    private static MetaEntry[] readMetaTable(BitReader sectionHeaders, BitReader sectionReader) throws TileFormatException {
        // The token count and prefix widths are read only to move the header stream past them;
        // meta entries carry their own widths.
        sectionHeaders.readUint(2);
        readPrefixBytes(sectionHeaders, 0);
        int nEntries = sectionHeaders.readUint(24);
        MetaEntry[] entries = new MetaEntry[nEntries];
        for (int i = 0; i < nEntries; ++i) {
            long offset = 8 * (long)sectionHeaders.readUint(24);
            entries[i] = readMetaEntry(sectionReader.seekTo(offset));
        }
        return entries;
    }

    @Override
    public PositionEstimate locate(TileLocation tile, BitReader bits) {
        // Primary entries are tagged as HQ source. The entry's values are dropped here; only
        // locateDetailed uses them.
        Pair<PositionEstimate, long[]> locationInfo = decodeTile(tile, bits, primaryCells, resolution,
                LocationTypes.Source.HQ);
        return locationInfo == null ? null : locationInfo.first;
    }

    @Override
    public PositionEstimate locateDetailed(TileLocation tile, BitReader bits) throws TileFormatException {
        CellMatch match = findMatch(new TileKey(tile.tileId()), bits, secondaryCells, floorDictionary, baseOffset, (byte) 24);
        if (match == null) {
            return null;
        }
        // Entries with fewer than three tokens or two values yield an estimate built only from
        // config defaults.
        if (match.tokens.length < 3 || match.values.length < 2) {
            return new PositionEstimate(tile, match.location, defaultVerticalAccuracy, defaultHorizontalAccuracy,
                    defaultSignalLevel, LocationTypes.Source.USER);
        }
        // Worked example: tokens[1] = 20250 and values[1] = 5 give 20255 / 10 - 2000 = 25.5.
        double timestamp = (match.tokens[1] + match.values[1]) / 10.0 - 2000.0;
        int qualityField = match.tokens[2];
        // The low three bits select the quality; for example, a field of 9 gives 1, which is HQ.
        // Indoor requires the bits above those to equal exactly 1, so 9 is indoor but 17, which
        // shifts to 2, is not.
        Quality quality = toQuality(qualityField & 7);
        boolean isIndoorDetermined = (qualityField >> 3) == 1;
        VenueInfo venueInfo = readVenue(match.tokens, bits);
        return new PositionEstimate(tile, match.location.getLatitude(), match.location.getLongitude(), null, null, defaultVerticalAccuracy,
                defaultHorizontalAccuracy, defaultSignalLevel, isIndoorDetermined, timestamp, venueInfo,
                LocationTypes.Source.USER, quality);
    }

    DecodedMeta readFloorTile(int id, BitReader bits, MetaEntry[] metaTable) throws TileFormatException {
        TileKey key = new TileKey(id);
        // The first meta entry that decodes the key wins. An empty table, or one with no match,
        // throws.
        for (MetaEntry entry : metaTable) {
            DecodedMeta floor = (DecodedMeta) TileDecoder.decodeEntry(key, bits, entry, entry.bytes);
            if (floor != null) {
                return floor;
            }
        }

        throw new TileFormatException("Meta information couldn't be found");
    }

    private VenueInfo readVenue(int[] tokens, BitReader reader) throws TileFormatException {
        // A null here only means venue lookup is switched off in config.
        if (!venueDataEnabled) {
            return null;
        }
        if (tokens.length < 4) {
            return null;
        }
        // The venue id is in the bits above the low seven of tokens[3]; for example, 981 gives 7,
        // and 0 means no venue.
        int id = (tokens[3] >> 7);
        if (id == 0) {
            return null;
        }
        DecodedMeta venue = venueCache.get(id);
        if (venue == null) {
            venue = readFloorTile(id, reader, this.venueMeta);
            venueCache.put(id, venue);
        }
        int[] vValues = venue.values;
        if (vValues.length < 1 || venue.blobs.length < 1) {
            throw new TileFormatException("Invalid venue data found");
        }
        long reference = vValues[0];
        String level = toUtf8(venue.blobs[0]);
        float accuracy = readConfidence(tokens, 3);
        // A venue lookup can carry a floor taken from tokens[4]. readFloor returns null when that
        // token is absent or its id is 0.
        FloorInfo floorInfo = readFloor(tokens, reader);
        return new VenueInfo(reference, level, accuracy, floorInfo);
    }


    /**
     * Reads tile sections from a bit stream.
     *
     * @param reader the reader
     *
     * @throws TileFormatException if the tile is malformed
     */
    private void readSections(BitReader reader) throws TileFormatException {
        // The stream holds the sections, followed by the dictionaries.
        boolean anyDebugLogs = logger.isDebugEnabled();
        BitReader sectionHeaders;
        BitReader levelReader = reader;
        // levelReader is the same object as reader. The read length selects a section, and a
        // 32-bit field 160 bits back from its end decodes to a signed distance that is sought back
        // by. The first 48 bits from there become sectionHeaders.
        int funnelShift = reader.readLength();
        int unalignedDistance = BitReader.decodeSigned(TileDecoder.decodeInts(levelReader.readSection(funnelShift).offsetBy(
                -160L).readLongBits(32)));
        levelReader.seekTo(-unalignedDistance);
        sectionHeaders = levelReader.window(0L, 48L);
        boolean foundLatLong = false;
        boolean foundFields = false;
        // Each section starts with a 5-bit type. The case passes reader as the header stream and
        // sectionHeaders as the place entries are read from.
        while (reader.hasMore()) {
            int sectionType = reader.readUint(5);
            switch (sectionType) {
                case 0:
                    // The asserts require each cell table to appear at most once, but only when
                    // assertions are enabled.
                    assert primaryCells == null;
                    // Primary tables get a minimum prefix length of 2 and 15 extra coordinate
                    // bits; every other cell table gets 0 and 11.
                    primaryCells = readCells(reader, sectionHeaders, 2, 0, 15);
                    this.resolution = resolutionOf(primaryCells);
                    // These flags decide which leading dictionaries exist after the sections. A
                    // flag set wrongly would shift every dictionary read after it.
                    foundLatLong = true;
                    break;
                case 1:
                    assert secondaryCells == null;
                    secondaryCells = readCells(reader, sectionHeaders, 0, 0, 15);
                    foundLatLong = true;
                    break;
                // Types 3, 4 and 22 all fill venueMeta, so a later one replaces an earlier one.
                // Only 3 and 4 also require the floor dictionary.
                case 3:
                case 4:
                    // Venue metadata.
                    venueMeta = readMetaTable(reader, sectionHeaders);
                    foundLatLong = true;
                    break;
                case 22:
                    // Venue metadata.
                    venueMeta = readMetaTable(reader, sectionHeaders);
                    break;
                case 5:
                    assert gsmCells == null;
                    gsmCells = readCells(reader, sectionHeaders, 0, 0, 11);
                    foundFields = true;
                    break;
                case 6:
                    assert umtsCells == null;
                    umtsCells = readCells(reader, sectionHeaders, 0, 0, 11);
                    foundFields = true;
                    break;
                case 7:
                    assert lteCells == null;
                    lteCells = readCells(reader, sectionHeaders, 0, 0, 11);
                    foundFields = true;
                    break;
                case 16:
                    assert nrCells == null;
                    nrCells = readCells(reader, sectionHeaders, 0, 0, 11);
                    foundFields = true;
                    break;
                case 9:
                    assert cdmaCells == null;
                    cdmaCells = readCells(reader, sectionHeaders, 0, 0, 11);
                    break;
                case 10:
                    assert wcdmaCells == null;
                    wcdmaCells = readCells(reader, sectionHeaders, 0, 0, 11);
                    break;
                case 11:
                    assert tdCells == null;
                    tdCells = readCells(reader, sectionHeaders, 0, 0, 11);
                    break;
                case 17:
                    assert extraCells == null;
                    extraCells = readCells(reader, sectionHeaders, 0, 0, 11);
                    break;
                case 23:
                    floorMeta = readMetaTable(reader, sectionHeaders);
                    break;
                // An unknown type still has its header consumed, including the token count, widths
                // and one 24-bit offset per record. This keeps reader aligned for the next type;
                // the entries themselves are never decoded.
                default:
                    // Skip.
                    reader.readUint(2);
                    readPrefixBytes(reader, 0);
                    int nRec = reader.readUint(24);
                    for (int r = 0; r < nRec; ++r) {
                        long offset = 8 * (long)reader.readUint(24);
                        sectionHeaders.seekTo(offset);
                    }
                    continue;
            }
        }

        // Seek to the dictionaries.
        reader.seekTo(-BitReader.decodeSigned(TileDecoder.decodeInts(reader.duplicate().readLongBits(32))));
        if (foundLatLong) {
            floorDictionary = new Dictionary((byte) 24, reader);
            // At least one bit is kept even for an empty dictionary. If the length needs 10 bits,
            // baseOffset is 34.
            baseOffset = (byte)(Math.max(1, Bits.bitWidth(floorDictionary.length())) + 24);
        }
        if (foundFields) {
            venueDictionary = new Dictionary((byte) 20, reader);
            // Each technology adds its own constant to the venue dictionary's key width: GSM 32,
            // UMTS 44, LTE 28 and NR 36.
            int fieldOffset = Math.max(1, Bits.bitWidth(venueDictionary.length()));
            if (gsmCells != null) {
                gsmOffset = (byte)(fieldOffset + 32);
            }
            if (umtsCells != null) {
                umtsOffset = (byte)(fieldOffset + 44);
            }
            if (lteCells != null) {
                lteOffset = (byte)(fieldOffset + 28);
            }
            if (nrCells != null) {
                nrOffset = (byte)(fieldOffset + 36);
            }
        }
        // The typed dictionaries follow until the stream ends. A repeated type replaces the
        // earlier dictionary in the map.
        while (reader.hasMore()) {
            int typeId = reader.readTypeId();
            DictionaryType dType = DictionaryType.fromId(typeId);
            if (dType == null) {
                // An unknown dictionary type is logged and ends the dictionaries: its entry width
                // is unknown, so its body cannot be skipped and what follows cannot be read.
                logger.warn("unknown dictionary type %d", typeId);
                break;
            }
            if (anyDebugLogs) {
                logger.debug("parsing dictionary: type=%s, bitsPerEntry=%d", dType.name(), dType.bitsPerEntry);
            }
            Dictionary dictionary = new Dictionary(dType.bitsPerEntry, reader);
            if (anyDebugLogs) {
                logger.debug("dictionary parsed: length=%d", dictionary.length());
            }
            dictionaries.put(dType, dictionary);
        }
    }

    /**
     * Looks for a matching mapping in an ordered collection of collections of mappings,
     * returns the first match.
     *
     * @param key     tile key
     * @param reader  bit reader
     * @param entries ordered collections of mappings
     * @param dict    dictionary to be used
     *
     * @return a matching mapping, or {@literal null} if not found
     */
    private static CellMatch findMatch(TileKey key, BitReader reader, CellEntry[] entries,
                                       Dictionary dict, byte blockOffset, byte dictKeyMinBitWidth) {
        if (dict == null || entries == null) {
            return null;
        }
        // The dictionary maps the widened key to a base, and a negative base means the tile is
        // absent from this tile.
        int base = dict.lookup(TileDecoder.adjustKey(key.id, dictKeyMinBitWidth), reader);
        if (base < 0) {
            return null;
        }
        TileKey adjusted = new TileKey(key, base, dictKeyMinBitWidth);
        for (int i = 0; i < entries.length; ++i) {
            TileMatch match = (TileMatch) TileDecoder.decodeEntry(adjusted, reader, entries[i], blockOffset);
            if (match != null) {
                // The values are taken before moveToFront so that they belong to the entry that
                // matched. They are null when that table had no custom fields.
                long[] values = entries[i].longs;
                // Moving the hit to the front reorders the shared table, so the scan order changes
                // from call to call and repeated lookups tend to hit sooner.
                TileDecoder.moveToFront(entries, i);
                return new CellMatch(match, values);
            }
        }
        return null;
    }

    private static String toUtf8(byte[] bytes) throws TileFormatException {
        String value = null;
        try {
            // Every Java platform must support UTF-8, so the catch exists only because this
            // constructor declares the checked exception.
            value = new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException exception) {
            throw new TileFormatException("Invalid blob data" + exception.getMessage());
        }
        return value;
    }

    private static void verifyFooter(ByteBuffer buffer, byte[] header, String storageKey) throws TileFormatException {
        ((Buffer) buffer).position(buffer.limit() - 20);
        byte[] versionId = new byte[4];
        buffer.get(versionId);
        // The checksum covers the header, the version id and the storage key, so a buffer checked
        // with a different key fails.
        byte[] checksum = new Hasher().update(header).update(versionId).update(SetUtil.utf8Bytes(storageKey))
                .digest();
        byte[] actual = new byte[checksum.length];
        buffer.get(actual);
        // The mismatch throws only when footer checks are enabled in ConfigSourceType; otherwise
        // the bytes are read and ignored.
        if (ConfigSourceType.footerChecksEnabled && !Arrays.equals(actual, checksum)) {
            throw new TileFormatException("bad footer");
        }
    }

    /**
     * Maps each typed dictionary id in the stream to its entry width in bits.
     */
    private static enum DictionaryType {
        GSM_CHANNEL(10, (byte) 10),
        UMTS_CHANNEL(11, (byte) 14),
        LTE_CHANNEL(12, (byte) 18),
        NR_CHANNEL(13, (byte) 22);

        private final int typeId;
        private final byte bitsPerEntry;

        DictionaryType(int typeId, byte bitsPerEntry) {
            this.typeId = typeId;
            this.bitsPerEntry = bitsPerEntry;
        }

        /**
         * This is a linear scan. An unlisted id yields null, which readSections logs and stops at.
         */
        public static DictionaryType fromId(int id) {
            for (DictionaryType dType : EnumSet.allOf(DictionaryType.class)) {
                if (dType.typeId == id) {
                    return dType;
                }
            }
            return null;
        }
    }

    /**
     * Carries the matched entry's custom longs along with the match, for use in decodeTile and
     * locateDetailed.
     */
    private static class CellMatch extends TileMatch {
        final long[] values;

        CellMatch(TileMatch base, long[] values) {
            super(base);
            this.values = values;
        }
    }
}
