/*
 * Holds two kinds of fixed integer tables: 258 named int constants whose values run from 0 to 64
 * with many repeats, then 130 int arrays of hexadecimal values. Each array lists its values in
 * strictly ascending order, and no value repeats inside one array. Nothing here has behavior:
 * other code reads the fields directly, and no shown code ties an ID_ constant to any particular
 * IDS_ array. The ID_ constants are compile-time constants copied into the classes that read them.
 * The arrays are built once, when the class is initialized, and are then shared by every reader.
 */
package app.resources;

/**
 * Declared final, so it cannot be extended; every member is a static field, so callers reach each
 * value through the class name and never need an instance.
 */
public final class ResourceIds {
  /**
   * Each ID_ field is a static final int set from a literal, so Java treats it as a constant
   * variable. The compiler copies the value, here 5, into every class that reads ID_1. Changing it
   * here has no effect on those classes until they are compiled again.
   */
  public static final int ID_1 = 5;

  /**
   * Reading one of these constants from another class does not trigger initialization of
   * ResourceIds, because the value was already inlined at compile time; only touching one of the
   * IDS_ arrays starts class initialization.
   */
  public static final int ID_2 = 24;

  public static final int ID_3 = 2;

  /**
   * ID_4 is 26, and so is ID_10 below. Equal values are common in this block, so a value read at
   * runtime cannot be traced back to a single field name.
   */
  public static final int ID_4 = 26;

  public static final int ID_5 = 6;

  public static final int ID_6 = 25;

  /**
   * Zero occurs as an ordinary value: ID_13, ID_28, ID_30 and many later constants also hold 0, so
   * a 0 read from one of these fields does not by itself say which constant supplied it.
   */
  public static final int ID_7 = 0;

  public static final int ID_8 = 27;

  public static final int ID_9 = 7;

  /**
   * ID_10 has the same value as ID_4, which is 26. The two cannot both be case labels in one
   * switch statement, because the compiler rejects the second as a duplicate label.
   */
  public static final int ID_10 = 26;

  public static final int ID_11 = 1;

  /**
   * ID_11 and ID_12 are declared back to back with the same value, 1. They are distinct names for
   * one number, and any comparison between them is always true.
   */
  public static final int ID_12 = 1;

  public static final int ID_13 = 0;

  public static final int ID_14 = 28;

  public static final int ID_15 = 8;

  public static final int ID_16 = 27;

  public static final int ID_17 = 2;

  public static final int ID_18 = 1;

  /**
   * Values in the 24-to-64 range recur through the block, interleaved with small ones. Nothing
   * computes them from one another, so adding or removing a field leaves every other value
   * unchanged, and each one must be edited by hand.
   */
  public static final int ID_19 = 29;

  public static final int ID_20 = 28;

  public static final int ID_21 = 3;

  public static final int ID_22 = 2;

  public static final int ID_23 = 30;

  public static final int ID_24 = 29;

  public static final int ID_25 = 4;

  public static final int ID_26 = 3;

  public static final int ID_27 = 31;

  public static final int ID_28 = 0;

  public static final int ID_29 = 30;

  public static final int ID_30 = 0;

  public static final int ID_31 = 6;

  public static final int ID_32 = 4;

  public static final int ID_33 = 32;

  public static final int ID_34 = 31;

  public static final int ID_35 = 1;

  public static final int ID_36 = 7;

  public static final int ID_37 = 5;

  public static final int ID_38 = 33;

  public static final int ID_39 = 0;

  public static final int ID_40 = 32;

  public static final int ID_41 = 2;

  public static final int ID_42 = 8;

  public static final int ID_43 = 6;

  /**
   * Because these are constant expressions, a field such as ID_44 (34) can serve directly as a
   * switch case label or in another constant initializer, which would not be possible if it were
   * assigned in a static block.
   */
  public static final int ID_44 = 34;

  public static final int ID_45 = 1;

  public static final int ID_46 = 33;

  public static final int ID_47 = 9;

  public static final int ID_48 = 7;

  public static final int ID_49 = 35;

  public static final int ID_50 = 2;

  public static final int ID_51 = 34;

  public static final int ID_52 = 8;

  public static final int ID_53 = 0;

  public static final int ID_54 = 36;

  public static final int ID_55 = 3;

  public static final int ID_56 = 35;

  public static final int ID_57 = 0;

  public static final int ID_58 = 9;

  public static final int ID_59 = 1;

  public static final int ID_60 = 37;

  public static final int ID_61 = 4;

  public static final int ID_62 = 36;

  public static final int ID_63 = 1;

  public static final int ID_64 = 10;

  public static final int ID_65 = 2;

  public static final int ID_66 = 38;

  public static final int ID_67 = 5;

  public static final int ID_68 = 37;

  public static final int ID_69 = 2;

  public static final int ID_70 = 3;

  public static final int ID_71 = 39;

  public static final int ID_72 = 6;

  /**
   * ID_73 repeats ID_71's value of 39. Later pairs follow the same shape: ID_76 and ID_78 are both
   * 40, and ID_81 and ID_83 are both 41.
   */
  public static final int ID_73 = 39;

  public static final int ID_74 = 3;

  public static final int ID_75 = 4;

  public static final int ID_76 = 40;

  public static final int ID_77 = 7;

  public static final int ID_78 = 40;

  public static final int ID_79 = 4;

  public static final int ID_80 = 5;

  public static final int ID_81 = 41;

  public static final int ID_82 = 8;

  public static final int ID_83 = 41;

  public static final int ID_84 = 5;

  public static final int ID_85 = 6;

  public static final int ID_86 = 42;

  public static final int ID_87 = 9;

  public static final int ID_88 = 6;

  public static final int ID_89 = 7;

  public static final int ID_90 = 43;

  public static final int ID_91 = 10;

  public static final int ID_92 = 0;

  public static final int ID_93 = 7;

  public static final int ID_94 = 8;

  public static final int ID_95 = 44;

  public static final int ID_96 = 11;

  public static final int ID_97 = 1;

  public static final int ID_98 = 8;

  public static final int ID_99 = 9;

  public static final int ID_100 = 45;

  public static final int ID_101 = 12;

  public static final int ID_102 = 2;

  public static final int ID_103 = 9;

  public static final int ID_104 = 10;

  public static final int ID_105 = 46;

  public static final int ID_106 = 13;

  public static final int ID_107 = 3;

  public static final int ID_108 = 0;

  public static final int ID_109 = 12;

  public static final int ID_110 = 47;

  public static final int ID_111 = 14;

  public static final int ID_112 = 4;

  public static final int ID_113 = 0;

  public static final int ID_114 = 14;

  public static final int ID_115 = 48;

  public static final int ID_116 = 15;

  public static final int ID_117 = 5;

  public static final int ID_118 = 1;

  public static final int ID_119 = 0;

  public static final int ID_120 = 49;

  public static final int ID_121 = 16;

  public static final int ID_122 = 6;

  public static final int ID_123 = 1;

  public static final int ID_124 = 0;

  /**
   * ID_125 and ID_126 hold the consecutive values 50 and 51. The neighbouring fields ID_127 and
   * ID_128 are both 0, so the higher values in this stretch are scattered among zeros rather than
   * grouped.
   */
  public static final int ID_125 = 50;

  public static final int ID_126 = 51;

  public static final int ID_127 = 0;

  public static final int ID_128 = 0;

  public static final int ID_129 = 52;

  public static final int ID_130 = 0;

  public static final int ID_131 = 1;

  public static final int ID_132 = 0;

  public static final int ID_133 = 1;

  public static final int ID_134 = 53;

  public static final int ID_135 = 0;

  public static final int ID_136 = 1;

  public static final int ID_137 = 0;

  public static final int ID_138 = 2;

  public static final int ID_139 = 54;

  public static final int ID_140 = 1;

  public static final int ID_141 = 0;

  public static final int ID_142 = 3;

  public static final int ID_143 = 57;

  public static final int ID_144 = 2;

  public static final int ID_145 = 0;

  public static final int ID_146 = 0;

  public static final int ID_147 = 1;

  public static final int ID_148 = 0;

  public static final int ID_149 = 4;

  public static final int ID_150 = 58;

  public static final int ID_151 = 3;

  public static final int ID_152 = 1;

  public static final int ID_153 = 1;

  public static final int ID_154 = 1;

  public static final int ID_155 = 5;

  public static final int ID_156 = 59;

  public static final int ID_157 = 4;

  public static final int ID_158 = 2;

  public static final int ID_159 = 2;

  public static final int ID_160 = 0;

  public static final int ID_161 = 2;

  public static final int ID_162 = 6;

  public static final int ID_163 = 60;

  public static final int ID_164 = 5;

  public static final int ID_165 = 3;

  public static final int ID_166 = 1;

  public static final int ID_167 = 3;

  public static final int ID_168 = 7;

  public static final int ID_169 = 61;

  public static final int ID_170 = 6;

  public static final int ID_171 = 4;

  public static final int ID_172 = 2;

  public static final int ID_173 = 4;

  public static final int ID_174 = 8;

  public static final int ID_175 = 62;

  public static final int ID_176 = 7;

  public static final int ID_177 = 5;

  public static final int ID_178 = 5;

  public static final int ID_179 = 9;

  public static final int ID_180 = 63;

  public static final int ID_181 = 8;

  public static final int ID_182 = 6;

  public static final int ID_183 = 0;

  public static final int ID_184 = 6;

  public static final int ID_185 = 10;

  /**
   * 64 is the largest value anywhere in the ID_ block, and 0 the smallest; no constant is
   * negative.
   */
  public static final int ID_186 = 64;

  public static final int ID_187 = 9;

  public static final int ID_188 = 7;

  public static final int ID_189 = 1;

  public static final int ID_190 = 7;

  public static final int ID_191 = 11;

  public static final int ID_192 = 10;

  public static final int ID_193 = 8;

  public static final int ID_194 = 2;

  public static final int ID_195 = 8;

  public static final int ID_196 = 12;

  public static final int ID_197 = 0;

  public static final int ID_198 = 0;

  public static final int ID_199 = 11;

  public static final int ID_200 = 9;

  public static final int ID_201 = 9;

  public static final int ID_202 = 13;

  public static final int ID_203 = 1;

  public static final int ID_204 = 1;

  public static final int ID_205 = 12;

  public static final int ID_206 = 10;

  public static final int ID_207 = 14;

  public static final int ID_208 = 2;

  public static final int ID_209 = 13;

  public static final int ID_210 = 11;

  public static final int ID_211 = 0;

  public static final int ID_212 = 15;

  public static final int ID_213 = 14;

  public static final int ID_214 = 12;

  public static final int ID_215 = 1;

  public static final int ID_216 = 16;

  public static final int ID_217 = 15;

  public static final int ID_218 = 13;

  public static final int ID_219 = 2;

  public static final int ID_220 = 17;

  public static final int ID_221 = 16;

  public static final int ID_222 = 14;

  public static final int ID_223 = 0;

  public static final int ID_224 = 18;

  public static final int ID_225 = 17;

  public static final int ID_226 = 15;

  public static final int ID_227 = 1;

  public static final int ID_228 = 19;

  public static final int ID_229 = 18;

  public static final int ID_230 = 16;

  public static final int ID_231 = 2;

  public static final int ID_232 = 20;

  public static final int ID_233 = 19;

  public static final int ID_234 = 0;

  public static final int ID_235 = 19;

  public static final int ID_236 = 3;

  public static final int ID_237 = 21;

  public static final int ID_238 = 1;

  public static final int ID_239 = 20;

  public static final int ID_240 = 1;

  public static final int ID_241 = 20;

  public static final int ID_242 = 4;

  public static final int ID_243 = 22;

  public static final int ID_244 = 2;

  public static final int ID_245 = 21;

  public static final int ID_246 = 5;

  public static final int ID_247 = 23;

  public static final int ID_248 = 3;

  public static final int ID_249 = 22;

  public static final int ID_250 = 0;

  public static final int ID_251 = 6;

  public static final int ID_252 = 24;

  public static final int ID_253 = 4;

  public static final int ID_254 = 23;

  public static final int ID_255 = 0;

  public static final int ID_256 = 1;

  public static final int ID_257 = 7;

  /**
   * ID_258 is the last of the 258 int constants, numbered ID_1 to ID_258 without gaps.
   */
  public static final int ID_258 = 25;

  /**
   * Each IDS_ array is a static final reference to an array created once during class
   * initialization. The final modifier fixes only the reference, so every reader shares this one
   * instance and sees any write to its elements. IDS_1 holds 29 values in strictly ascending
   * order.
   */
  public static final int[] IDS_1 = new int[] {
      0x7f040041,
      0x7f040048,
      0x7f040049,
      0x7f0400dc,
      0x7f0400dd,
      0x7f0400de,
      0x7f0400df,
      0x7f0400e0,
      0x7f0400e1,
      0x7f040107,
      0x7f04011b,
      0x7f04011c,
      0x7f040135,
      0x7f04018f,
      0x7f040196,
      0x7f04019c,
      0x7f04019d,
      0x7f0401a0,
      0x7f0401ad,
      0x7f0401bf,
      0x7f04022e,
      0x7f04027e,
      0x7f0402b3,
      0x7f0402bb,
      0x7f0402bc,
      0x7f040315,
      0x7f040319,
      0x7f040374,
      0x7f040380,
  };

  /**
   * A one-element array. The same value, 0x010100b3, also heads IDS_40 and IDS_62, but those are
   * separate array objects, so a write to one leaves the others unchanged.
   */
  public static final int[] IDS_2 = new int[] {
      0x010100b3,
  };

  /**
   * The single value 0x0101013f also appears in IDS_25, IDS_35, IDS_36, IDS_38, IDS_120 and
   * IDS_123, each holding its own copy.
   */
  public static final int[] IDS_3 = new int[] {
      0x0101013f,
  };

  /**
   * An empty array of length 0. A loop over it runs zero times, reading element 0 throws
   * ArrayIndexOutOfBoundsException, and Arrays.binarySearch returns -1 for any key, which is -(0)
   * - 1.
   */
  public static final int[] IDS_4 = new int[] {
  };

  /**
   * IDS_5 shares 0x7f040041, 0x7f040048, 0x7f04018f, 0x7f040319 and 0x7f040380 with IDS_1. It also
   * holds 0x7f0400b5, which IDS_1 lacks, so it is not a subset of IDS_1.
   */
  public static final int[] IDS_5 = new int[] {
      0x7f040041,
      0x7f040048,
      0x7f0400b5,
      0x7f04018f,
      0x7f040319,
      0x7f040380,
  };

  public static final int[] IDS_6 = new int[] {
      0x7f04014b,
      0x7f0401b3,
  };

  /**
   * Values with high half 0x0101 come before those with high half 0x7f04. Every element in this
   * class is below 0x80000000, so signed int comparison and plain numeric order agree. For that
   * reason the ascending order holds for Arrays.binarySearch, which compares signed ints. A new
   * value must be inserted at its sorted position to keep that property.
   */
  public static final int[] IDS_7 = new int[] {
      0x010100f2,
      0x7f040077,
      0x7f040078,
      0x7f040223,
      0x7f040224,
      0x7f040279,
      0x7f0402ec,
      0x7f0402ee,
  };

  /**
   * Same six values in the same order as IDS_111. The two are distinct objects, so IDS_8 ==
   * IDS_111 is false while Arrays.equals(IDS_8, IDS_111) is true.
   */
  public static final int[] IDS_8 = new int[] {
      0x0101011c,
      0x01010194,
      0x01010195,
      0x01010196,
      0x0101030c,
      0x0101030d,
  };

  /**
   * 0x01010199 appears here, at the head of IDS_10 and as the only element of IDS_112.
   */
  public static final int[] IDS_9 = new int[] {
      0x010100d0,
      0x01010199,
  };

  public static final int[] IDS_10 = new int[] {
      0x01010199,
      0x01010449,
      0x0101044a,
      0x0101044b,
  };

  /**
   * 0x7f040135 occurs in this array and in IDS_1, IDS_21, IDS_43, IDS_45, IDS_68, IDS_89, IDS_91
   * and IDS_108. Changing it in one array does not change the others.
   */
  public static final int[] IDS_11 = new int[] {
      0x010100d4,
      0x0101048f,
      0x01010540,
      0x7f040135,
      0x7f04014c,
      0x7f040219,
      0x7f04021a,
      0x7f04030f,
  };

  /**
   * Four values from 0x7f040309 to 0x7f04030d, but not a contiguous run: 0x7f04030b is absent
   * here, though IDS_72 holds it.
   */
  public static final int[] IDS_12 = new int[] {
      0x7f040309,
      0x7f04030a,
      0x7f04030c,
      0x7f04030d,
  };

  public static final int[] IDS_13 = new int[] {
      0x7f040217,
      0x7f040218,
  };

  /**
   * IDS_14 and IDS_15 share one shape: a single 0x0101 value followed by three 0x7f04 values.
   * Their elements do not overlap.
   */
  public static final int[] IDS_14 = new int[] {
      0x01010119,
      0x7f0402ff,
      0x7f040372,
      0x7f040373,
  };

  public static final int[] IDS_15 = new int[] {
      0x01010142,
      0x7f04036e,
      0x7f04036f,
      0x7f040370,
  };

  /**
   * All seven values have the 0x0101 high half. The first, 0x01010034, also heads IDS_17, IDS_26,
   * IDS_77, IDS_121 and IDS_123.
   */
  public static final int[] IDS_16 = new int[] {
      0x01010034,
      0x0101016d,
      0x0101016e,
      0x0101016f,
      0x01010170,
      0x01010392,
      0x01010393,
  };

  /**
   * Holds 21 values. The last four, 0x7f04017b, 0x7f040184, 0x7f040342 and 0x7f04035e, are also
   * the last four of IDS_118.
   */
  public static final int[] IDS_17 = new int[] {
      0x01010034,
      0x7f04003b,
      0x7f04003c,
      0x7f04003d,
      0x7f04003e,
      0x7f04003f,
      0x7f040124,
      0x7f040125,
      0x7f040126,
      0x7f040127,
      0x7f040129,
      0x7f04012a,
      0x7f04012b,
      0x7f04012c,
      0x7f040165,
      0x7f04017b,
      0x7f040184,
      0x7f0401d6,
      0x7f04021c,
      0x7f040342,
      0x7f04035e,
  };

  /**
   * At 127 values, the largest array in the class. With the order kept ascending, a binary search
   * over it needs at most 7 comparisons, since 2 to the 7th is 128.
   */
  public static final int[] IDS_18 = new int[] {
      0x01010057,
      0x010100ae,
      0x7f040001,
      0x7f040002,
      0x7f040003,
      0x7f040004,
      0x7f040005,
      0x7f040006,
      0x7f040007,
      0x7f040008,
      0x7f040009,
      0x7f04000a,
      0x7f04000b,
      0x7f04000c,
      0x7f04000d,
      0x7f04000f,
      0x7f040010,
      0x7f040011,
      0x7f040012,
      0x7f040013,
      0x7f040014,
      0x7f040015,
      0x7f040016,
      0x7f040017,
      0x7f040018,
      0x7f040019,
      0x7f04001a,
      0x7f04001b,
      0x7f04001c,
      0x7f04001d,
      0x7f04001e,
      0x7f04001f,
      0x7f040020,
      0x7f040021,
      0x7f040026,
      0x7f040028,
      0x7f040029,
      0x7f04002a,
      0x7f04002b,
      0x7f04003a,
      0x7f04005f,
      0x7f040070,
      0x7f040071,
      0x7f040072,
      0x7f040073,
      0x7f040074,
      0x7f04007a,
      0x7f04007b,
      0x7f040087,
      0x7f040090,
      0x7f0400bd,
      0x7f0400be,
      0x7f0400bf,
      0x7f0400c0,
      0x7f0400c1,
      0x7f0400c2,
      0x7f0400c3,
      0x7f0400ca,
      0x7f0400cb,
      0x7f0400d2,
      0x7f0400eb,
      0x7f040118,
      0x7f040119,
      0x7f04011a,
      0x7f04011d,
      0x7f04011f,
      0x7f04012f,
      0x7f040130,
      0x7f040132,
      0x7f040133,
      0x7f040134,
      0x7f04019c,
      0x7f0401ab,
      0x7f04021f,
      0x7f040220,
      0x7f040221,
      0x7f040222,
      0x7f040225,
      0x7f040226,
      0x7f040227,
      0x7f040228,
      0x7f040229,
      0x7f04022a,
      0x7f04022b,
      0x7f04022c,
      0x7f04022d,
      0x7f040297,
      0x7f040298,
      0x7f040299,
      0x7f0402b2,
      0x7f0402b4,
      0x7f0402c0,
      0x7f0402c2,
      0x7f0402c3,
      0x7f0402c4,
      0x7f0402d7,
      0x7f0402da,
      0x7f0402db,
      0x7f0402dc,
      0x7f0402f8,
      0x7f0402f9,
      0x7f040320,
      0x7f04034d,
      0x7f04034f,
      0x7f040350,
      0x7f040351,
      0x7f040353,
      0x7f040354,
      0x7f040355,
      0x7f040356,
      0x7f040359,
      0x7f04035a,
      0x7f040382,
      0x7f040383,
      0x7f040384,
      0x7f040385,
      0x7f0403a2,
      0x7f0403ab,
      0x7f0403ac,
      0x7f0403ad,
      0x7f0403ae,
      0x7f0403af,
      0x7f0403b0,
      0x7f0403b1,
      0x7f0403b2,
      0x7f0403b3,
      0x7f0403b4,
  };

  public static final int[] IDS_19 = new int[] {
      0x7f040042,
      0x7f04004c,
      0x7f04004e,
      0x7f04019e,
      0x7f04024f,
      0x7f040285,
      0x7f0403a1,
  };

  /**
   * Nine values: one with the 0x0101 high half, then eight with 0x7f04. 0x7f04038c also appears in
   * IDS_106.
   */
  public static final int[] IDS_20 = new int[] {
      0x01010139,
      0x7f040194,
      0x7f0401ae,
      0x7f04025a,
      0x7f0402e5,
      0x7f0402e7,
      0x7f04038c,
      0x7f04038f,
      0x7f040391,
  };

  /**
   * Holds 11 values. The tail 0x7f040290, 0x7f040292, 0x7f040293 recurs in IDS_23 and IDS_54.
   */
  public static final int[] IDS_21 = new int[] {
      0x7f04004a,
      0x7f040135,
      0x7f040157,
      0x7f040158,
      0x7f040159,
      0x7f04015a,
      0x7f04015b,
      0x7f040197,
      0x7f040290,
      0x7f040292,
      0x7f040293,
  };

  public static final int[] IDS_22 = new int[] {
      0x7f0401ba,
  };

  /**
   * Holds 18 values and includes every element of IDS_54 (0x7f040290, 0x7f040292, 0x7f040293,
   * 0x7f040296). It ends with the pair 0x7f0402df, 0x7f0402e2, which is also all of IDS_75.
   */
  public static final int[] IDS_23 = new int[] {
      0x0101011f,
      0x01010440,
      0x7f04004a,
      0x7f040055,
      0x7f040056,
      0x7f040057,
      0x7f040058,
      0x7f040059,
      0x7f04005b,
      0x7f04005c,
      0x7f04005d,
      0x7f040189,
      0x7f040290,
      0x7f040292,
      0x7f040293,
      0x7f040296,
      0x7f0402df,
      0x7f0402e2,
  };

  public static final int[] IDS_24 = new int[] {
      0x7f04002c,
  };

  /**
   * Holds 13 values. Its tail 0x7f0400e2, e3, e5, e6, e8 matches part of IDS_105, which also holds
   * 0x7f0400e4 and 0x7f0400e7; those two are absent here.
   */
  public static final int[] IDS_25 = new int[] {
      0x0101013f,
      0x01010140,
      0x7f04007e,
      0x7f04007f,
      0x7f040080,
      0x7f040082,
      0x7f040083,
      0x7f040084,
      0x7f0400e2,
      0x7f0400e3,
      0x7f0400e5,
      0x7f0400e6,
      0x7f0400e8,
  };

  /**
   * Holds 42 values: seven with the 0x0101 high half, then thirty-five with 0x7f04.
   */
  public static final int[] IDS_26 = new int[] {
      0x01010034,
      0x01010095,
      0x01010098,
      0x010100ab,
      0x0101011f,
      0x0101014f,
      0x010101e5,
      0x7f04008a,
      0x7f04008b,
      0x7f04008e,
      0x7f04008f,
      0x7f040091,
      0x7f040092,
      0x7f040093,
      0x7f040095,
      0x7f040096,
      0x7f040097,
      0x7f040098,
      0x7f040099,
      0x7f04009a,
      0x7f04009b,
      0x7f0400a0,
      0x7f0400a1,
      0x7f0400a2,
      0x7f0400a4,
      0x7f0400ae,
      0x7f0400af,
      0x7f0400b0,
      0x7f0400b1,
      0x7f0400b2,
      0x7f0400b3,
      0x7f0400b4,
      0x7f040141,
      0x7f040195,
      0x7f0401a1,
      0x7f0401a5,
      0x7f0402cc,
      0x7f0402df,
      0x7f0402e2,
      0x7f0402e9,
      0x7f04035b,
      0x7f04035f,
  };

  /**
   * Seven values; 0x7f0402dd and 0x7f0402f0 also appear in IDS_69.
   */
  public static final int[] IDS_27 = new int[] {
      0x7f040089,
      0x7f04009c,
      0x7f04009d,
      0x7f04009e,
      0x7f0402dd,
      0x7f0402ef,
      0x7f0402f0,
  };

  public static final int[] IDS_28 = new int[] {
      0x7f0401af,
      0x7f0401b1,
      0x7f0401b2,
  };

  public static final int[] IDS_29 = new int[] {
      0x7f0400aa,
      0x7f0400ad,
  };

  /**
   * 0x7f040247 in this array is also the only element of IDS_97.
   */
  public static final int[] IDS_30 = new int[] {
      0x7f0400ab,
      0x7f040247,
      0x7f0402de,
  };

  /**
   * Holds 18 values. 0x7f040374 is shared with IDS_1 and IDS_122.
   */
  public static final int[] IDS_31 = new int[] {
      0x7f0400b9,
      0x7f0400ba,
      0x7f0400e9,
      0x7f04014e,
      0x7f04014f,
      0x7f040150,
      0x7f040151,
      0x7f040152,
      0x7f040153,
      0x7f040154,
      0x7f040252,
      0x7f0402d2,
      0x7f0402d4,
      0x7f040310,
      0x7f040374,
      0x7f040376,
      0x7f040377,
      0x7f040381,
  };

  public static final int[] IDS_32 = new int[] {
      0x7f0401df,
      0x7f0401e0,
  };

  /**
   * The first value, 0x010101a5, also heads IDS_52.
   */
  public static final int[] IDS_33 = new int[] {
      0x010101a5,
      0x0101031f,
      0x01010647,
      0x7f04002d,
      0x7f0401d2,
  };

  /**
   * 0x7f04007c also opens both IDS_73 and IDS_74.
   */
  public static final int[] IDS_34 = new int[] {
      0x01010107,
      0x7f040075,
      0x7f04007c,
      0x7f04007d,
  };

  /**
   * Holds 110 values. IDS_38 matches it except that IDS_38 adds 0x010101b5, 0x010101b6 and
   * 0x7f040116 and lacks the final 0x7f0403a3. That gives 110 - 1 + 3 = 112 entries there, so an
   * edit meant for both must be made in each.
   */
  public static final int[] IDS_35 = new int[] {
      0x010100c4,
      0x010100d0,
      0x010100dc,
      0x010100f4,
      0x010100f5,
      0x010100f7,
      0x010100f8,
      0x010100f9,
      0x010100fa,
      0x0101011f,
      0x01010120,
      0x0101013f,
      0x01010140,
      0x0101031f,
      0x01010320,
      0x01010321,
      0x01010322,
      0x01010323,
      0x01010324,
      0x01010325,
      0x01010326,
      0x01010327,
      0x01010328,
      0x010103b5,
      0x010103b6,
      0x010103fa,
      0x01010440,
      0x7f040031,
      0x7f040050,
      0x7f040051,
      0x7f040052,
      0x7f040086,
      0x7f0400d7,
      0x7f0400d8,
      0x7f040123,
      0x7f040167,
      0x7f040168,
      0x7f040169,
      0x7f04016a,
      0x7f04016b,
      0x7f04016c,
      0x7f04016d,
      0x7f04016e,
      0x7f04016f,
      0x7f040170,
      0x7f040171,
      0x7f040172,
      0x7f040173,
      0x7f040175,
      0x7f040176,
      0x7f040177,
      0x7f040178,
      0x7f040179,
      0x7f0401e1,
      0x7f0401e2,
      0x7f0401e3,
      0x7f0401e4,
      0x7f0401e5,
      0x7f0401e6,
      0x7f0401e7,
      0x7f0401e8,
      0x7f0401e9,
      0x7f0401ea,
      0x7f0401eb,
      0x7f0401ec,
      0x7f0401ed,
      0x7f0401ee,
      0x7f0401ef,
      0x7f0401f0,
      0x7f0401f1,
      0x7f0401f2,
      0x7f0401f3,
      0x7f0401f4,
      0x7f0401f5,
      0x7f0401f6,
      0x7f0401f7,
      0x7f0401f8,
      0x7f0401f9,
      0x7f0401fa,
      0x7f0401fb,
      0x7f0401fc,
      0x7f0401fd,
      0x7f0401fe,
      0x7f0401ff,
      0x7f040200,
      0x7f040201,
      0x7f040202,
      0x7f040203,
      0x7f040204,
      0x7f040205,
      0x7f040206,
      0x7f040207,
      0x7f040208,
      0x7f040209,
      0x7f04020a,
      0x7f04020c,
      0x7f04020d,
      0x7f04020e,
      0x7f04020f,
      0x7f040210,
      0x7f040211,
      0x7f040212,
      0x7f040213,
      0x7f040273,
      0x7f040274,
      0x7f04029f,
      0x7f0402a6,
      0x7f040395,
      0x7f040397,
      0x7f0403a3,
  };

  /**
   * Holds 91 values. It shares with IDS_35 and IDS_38 the run 0x7f0401e1 to 0x7f04020a and the run
   * 0x7f04020c to 0x7f040213. 0x7f04020b is missing from those runs here, but it appears in
   * IDS_40.
   */
  public static final int[] IDS_36 = new int[] {
      0x010100c4,
      0x010100d5,
      0x010100d6,
      0x010100d7,
      0x010100d8,
      0x010100d9,
      0x010100dc,
      0x0101011f,
      0x01010120,
      0x0101013f,
      0x01010140,
      0x010103b3,
      0x010103b4,
      0x01010440,
      0x7f040050,
      0x7f040051,
      0x7f040052,
      0x7f040086,
      0x7f0400d4,
      0x7f0400d7,
      0x7f0400d8,
      0x7f040167,
      0x7f040168,
      0x7f040169,
      0x7f04016a,
      0x7f04016b,
      0x7f04016c,
      0x7f04016d,
      0x7f04016e,
      0x7f04016f,
      0x7f040170,
      0x7f040171,
      0x7f040172,
      0x7f040173,
      0x7f040175,
      0x7f040176,
      0x7f040177,
      0x7f040178,
      0x7f040179,
      0x7f0401d9,
      0x7f0401e1,
      0x7f0401e2,
      0x7f0401e3,
      0x7f0401e4,
      0x7f0401e5,
      0x7f0401e6,
      0x7f0401e7,
      0x7f0401e8,
      0x7f0401e9,
      0x7f0401ea,
      0x7f0401eb,
      0x7f0401ec,
      0x7f0401ed,
      0x7f0401ee,
      0x7f0401ef,
      0x7f0401f0,
      0x7f0401f1,
      0x7f0401f2,
      0x7f0401f3,
      0x7f0401f4,
      0x7f0401f5,
      0x7f0401f6,
      0x7f0401f7,
      0x7f0401f8,
      0x7f0401f9,
      0x7f0401fa,
      0x7f0401fb,
      0x7f0401fc,
      0x7f0401fd,
      0x7f0401fe,
      0x7f0401ff,
      0x7f040200,
      0x7f040201,
      0x7f040202,
      0x7f040203,
      0x7f040204,
      0x7f040205,
      0x7f040206,
      0x7f040207,
      0x7f040208,
      0x7f040209,
      0x7f04020a,
      0x7f04020c,
      0x7f04020d,
      0x7f04020e,
      0x7f04020f,
      0x7f040210,
      0x7f040211,
      0x7f040212,
      0x7f040213,
      0x7f040216,
  };

  public static final int[] IDS_37 = new int[] {
      0x7f0400da,
      0x7f0402ab,
  };

  /**
   * Holds 112 values; see IDS_35 for the exact differences between the two arrays.
   */
  public static final int[] IDS_38 = new int[] {
      0x010100c4,
      0x010100d0,
      0x010100dc,
      0x010100f4,
      0x010100f5,
      0x010100f7,
      0x010100f8,
      0x010100f9,
      0x010100fa,
      0x0101011f,
      0x01010120,
      0x0101013f,
      0x01010140,
      0x010101b5,
      0x010101b6,
      0x0101031f,
      0x01010320,
      0x01010321,
      0x01010322,
      0x01010323,
      0x01010324,
      0x01010325,
      0x01010326,
      0x01010327,
      0x01010328,
      0x010103b5,
      0x010103b6,
      0x010103fa,
      0x01010440,
      0x7f040031,
      0x7f040050,
      0x7f040051,
      0x7f040052,
      0x7f040086,
      0x7f0400d7,
      0x7f0400d8,
      0x7f040116,
      0x7f040123,
      0x7f040167,
      0x7f040168,
      0x7f040169,
      0x7f04016a,
      0x7f04016b,
      0x7f04016c,
      0x7f04016d,
      0x7f04016e,
      0x7f04016f,
      0x7f040170,
      0x7f040171,
      0x7f040172,
      0x7f040173,
      0x7f040175,
      0x7f040176,
      0x7f040177,
      0x7f040178,
      0x7f040179,
      0x7f0401e1,
      0x7f0401e2,
      0x7f0401e3,
      0x7f0401e4,
      0x7f0401e5,
      0x7f0401e6,
      0x7f0401e7,
      0x7f0401e8,
      0x7f0401e9,
      0x7f0401ea,
      0x7f0401eb,
      0x7f0401ec,
      0x7f0401ed,
      0x7f0401ee,
      0x7f0401ef,
      0x7f0401f0,
      0x7f0401f1,
      0x7f0401f2,
      0x7f0401f3,
      0x7f0401f4,
      0x7f0401f5,
      0x7f0401f6,
      0x7f0401f7,
      0x7f0401f8,
      0x7f0401f9,
      0x7f0401fa,
      0x7f0401fb,
      0x7f0401fc,
      0x7f0401fd,
      0x7f0401fe,
      0x7f0401ff,
      0x7f040200,
      0x7f040201,
      0x7f040202,
      0x7f040203,
      0x7f040204,
      0x7f040205,
      0x7f040206,
      0x7f040207,
      0x7f040208,
      0x7f040209,
      0x7f04020a,
      0x7f04020c,
      0x7f04020d,
      0x7f04020e,
      0x7f04020f,
      0x7f040210,
      0x7f040211,
      0x7f040212,
      0x7f040213,
      0x7f040273,
      0x7f040274,
      0x7f04029f,
      0x7f0402a6,
      0x7f040395,
      0x7f040397,
  };

  public static final int[] IDS_39 = new int[] {
      0x7f0401d1,
      0x7f04030e,
  };

  /**
   * Seven values: 0x010100b3 followed by 0x7f0401dc to 0x7f0401de, 0x7f04020b, 0x7f040214 and
   * 0x7f040215. These sit just outside the runs shared by IDS_35, IDS_36 and IDS_38.
   */
  public static final int[] IDS_40 = new int[] {
      0x010100b3,
      0x7f0401dc,
      0x7f0401dd,
      0x7f0401de,
      0x7f04020b,
      0x7f040214,
      0x7f040215,
  };

  /**
   * Nine values. The middle run 0x7f040101 to 0x7f040106 is contiguous, then 0x7f040107 is
   * skipped; that value appears in IDS_1 instead.
   */
  public static final int[] IDS_41 = new int[] {
      0x7f040039,
      0x7f040101,
      0x7f040102,
      0x7f040103,
      0x7f040104,
      0x7f040105,
      0x7f040106,
      0x7f040108,
      0x7f040109,
  };

  public static final int[] IDS_42 = new int[] {
      0x7f040037,
      0x7f040038,
      0x7f04004f,
      0x7f0400bc,
      0x7f040128,
      0x7f040188,
      0x7f0402f7,
      0x7f040362,
  };

  public static final int[] IDS_43 = new int[] {
      0x7f0400b8,
      0x7f040135,
      0x7f040155,
      0x7f040195,
      0x7f0402e9,
      0x7f0402ed,
  };

  /**
   * Two consecutive values. IDS_46 holds only the first of them, 0x7f040053.
   */
  public static final int[] IDS_44 = new int[] {
      0x7f040053,
      0x7f040054,
  };

  /**
   * Holds 17 values. It ends with 0x7f0402df, 0x7f0402e2, 0x7f0402e9 and 0x7f04039e, the first two
   * being the pair that forms IDS_75.
   */
  public static final int[] IDS_45 = new int[] {
      0x0101000e,
      0x7f04004a,
      0x7f04004b,
      0x7f04005e,
      0x7f040135,
      0x7f040141,
      0x7f04015c,
      0x7f04015d,
      0x7f040195,
      0x7f04019f,
      0x7f040251,
      0x7f0402b9,
      0x7f0402cc,
      0x7f0402df,
      0x7f0402e2,
      0x7f0402e9,
      0x7f04039e,
  };

  public static final int[] IDS_46 = new int[] {
      0x7f040053,
  };

  public static final int[] IDS_47 = new int[] {
      0x7f0401c8,
      0x7f04021d,
  };

  /**
   * Seven consecutive values, 0x7f04017c to 0x7f040182. IDS_49 continues the same numbering with
   * 0x7f040183 to 0x7f040185.
   */
  public static final int[] IDS_48 = new int[] {
      0x7f04017c,
      0x7f04017d,
      0x7f04017e,
      0x7f04017f,
      0x7f040180,
      0x7f040181,
      0x7f040182,
  };

  public static final int[] IDS_49 = new int[] {
      0x01010532,
      0x01010533,
      0x0101053f,
      0x0101056f,
      0x01010570,
      0x7f04017a,
      0x7f040183,
      0x7f040184,
      0x7f040185,
      0x7f04039c,
  };

  public static final int[] IDS_50 = new int[] {
      0x01010109,
      0x01010200,
      0x7f040186,
  };

  /**
   * Twelve values, all with the 0x0101 high half and none with 0x7f04.
   */
  public static final int[] IDS_51 = new int[] {
      0x0101019d,
      0x0101019e,
      0x010101a1,
      0x010101a2,
      0x010101a3,
      0x010101a4,
      0x01010201,
      0x0101020b,
      0x01010510,
      0x01010511,
      0x01010512,
      0x01010513,
  };

  public static final int[] IDS_52 = new int[] {
      0x010101a5,
      0x01010514,
  };

  public static final int[] IDS_53 = new int[] {
      0x7f04002f,
      0x7f04006f,
      0x7f0400ea,
      0x7f0400fe,
      0x7f04028e,
      0x7f0402cd,
      0x7f0402ce,
      0x7f0402d0,
      0x7f0403a5,
  };

  /**
   * Four values, every one also present in IDS_23, in the same relative order.
   */
  public static final int[] IDS_54 = new int[] {
      0x7f040290,
      0x7f040292,
      0x7f040293,
      0x7f040296,
  };

  /**
   * Holds 18 values. IDS_124 is this array's second through twelfth elements: 0x01010320 to
   * 0x01010328, 0x010103fa and 0x01010440, without the leading 0x0101031f.
   */
  public static final int[] IDS_55 = new int[] {
      0x0101031f,
      0x01010320,
      0x01010321,
      0x01010322,
      0x01010323,
      0x01010324,
      0x01010325,
      0x01010326,
      0x01010327,
      0x01010328,
      0x010103fa,
      0x01010440,
      0x7f040100,
      0x7f040187,
      0x7f040273,
      0x7f040275,
      0x7f040395,
      0x7f040397,
  };

  /**
   * IDS_56 and IDS_58 have 20 values each and agree on their first 16. IDS_56 ends with 0x7f0403a7
   * to 0x7f0403aa; IDS_58 ends with 0x7f0403a6 to 0x7f0403a9. Unlike IDS_55, neither holds
   * 0x01010320 or 0x01010321.
   */
  public static final int[] IDS_56 = new int[] {
      0x0101031f,
      0x01010322,
      0x01010323,
      0x01010324,
      0x01010325,
      0x01010326,
      0x01010327,
      0x01010328,
      0x010103fa,
      0x01010440,
      0x7f040100,
      0x7f040187,
      0x7f040273,
      0x7f040275,
      0x7f040395,
      0x7f040397,
      0x7f0403a7,
      0x7f0403a8,
      0x7f0403a9,
      0x7f0403aa,
  };

  /**
   * Twelve values, all with the 0x7f04 high half. 0x7f0402a1 to 0x7f0402a4 form a contiguous run.
   */
  public static final int[] IDS_57 = new int[] {
      0x7f040100,
      0x7f040123,
      0x7f040187,
      0x7f0401cf,
      0x7f040275,
      0x7f04029f,
      0x7f0402a1,
      0x7f0402a2,
      0x7f0402a3,
      0x7f0402a4,
      0x7f0402f1,
      0x7f040395,
  };

  /**
   * Shares its first 16 values with IDS_56; only the last four differ.
   */
  public static final int[] IDS_58 = new int[] {
      0x0101031f,
      0x01010322,
      0x01010323,
      0x01010324,
      0x01010325,
      0x01010326,
      0x01010327,
      0x01010328,
      0x010103fa,
      0x01010440,
      0x7f040100,
      0x7f040187,
      0x7f040273,
      0x7f040275,
      0x7f040395,
      0x7f040397,
      0x7f0403a6,
      0x7f0403a7,
      0x7f0403a8,
      0x7f0403a9,
  };

  /**
   * Ten values; 0x7f040187 and 0x7f040275 also occur in IDS_55 through IDS_58.
   */
  public static final int[] IDS_59 = new int[] {
      0x7f040187,
      0x7f040275,
      0x7f040276,
      0x7f040277,
      0x7f040287,
      0x7f040289,
      0x7f04028a,
      0x7f040399,
      0x7f04039a,
      0x7f04039b,
  };

  /**
   * Holds 68 values. Its 0x7f0401e1 to 0x7f04020a run skips 0x7f040200, which IDS_35, IDS_36 and
   * IDS_38 include, so the four arrays are not interchangeable at those positions.
   */
  public static final int[] IDS_60 = new int[] {
      0x010100c4,
      0x010100f4,
      0x010100f5,
      0x010100f7,
      0x010100f8,
      0x010100f9,
      0x010100fa,
      0x010103b5,
      0x010103b6,
      0x7f040050,
      0x7f040051,
      0x7f040052,
      0x7f040086,
      0x7f0400d7,
      0x7f0400d8,
      0x7f0401e1,
      0x7f0401e2,
      0x7f0401e3,
      0x7f0401e4,
      0x7f0401e5,
      0x7f0401e6,
      0x7f0401e7,
      0x7f0401e8,
      0x7f0401e9,
      0x7f0401ea,
      0x7f0401eb,
      0x7f0401ec,
      0x7f0401ed,
      0x7f0401ee,
      0x7f0401ef,
      0x7f0401f0,
      0x7f0401f1,
      0x7f0401f2,
      0x7f0401f3,
      0x7f0401f4,
      0x7f0401f5,
      0x7f0401f6,
      0x7f0401f7,
      0x7f0401f8,
      0x7f0401f9,
      0x7f0401fa,
      0x7f0401fb,
      0x7f0401fc,
      0x7f0401fd,
      0x7f0401fe,
      0x7f0401ff,
      0x7f040201,
      0x7f040202,
      0x7f040203,
      0x7f040204,
      0x7f040205,
      0x7f040206,
      0x7f040207,
      0x7f040208,
      0x7f040209,
      0x7f04020a,
      0x7f04020c,
      0x7f04020d,
      0x7f04020e,
      0x7f04020f,
      0x7f040210,
      0x7f040211,
      0x7f040212,
      0x7f040213,
      0x7f040250,
      0x7f040254,
      0x7f040259,
      0x7f04025d,
  };

  /**
   * Nine values; 0x010100c4 is shared with IDS_35, IDS_36, IDS_38, IDS_60, IDS_100 and IDS_129.
   */
  public static final int[] IDS_61 = new int[] {
      0x010100af,
      0x010100c4,
      0x01010126,
      0x01010127,
      0x01010128,
      0x7f04011c,
      0x7f04011e,
      0x7f040255,
      0x7f0402e8,
  };

  public static final int[] IDS_62 = new int[] {
      0x010100b3,
      0x010100f4,
      0x010100f5,
      0x01010181,
  };

  public static final int[] IDS_63 = new int[] {
      0x7f0401ac,
      0x7f0401b0,
  };

  public static final int[] IDS_64 = new int[] {
      0x010102ac,
      0x010102ad,
  };

  public static final int[] IDS_65 = new int[] {
      0x7f040043,
      0x7f040044,
      0x7f040045,
      0x7f040046,
  };

  public static final int[] IDS_66 = new int[] {
      0x7f040230,
      0x7f040231,
      0x7f040232,
      0x7f040233,
      0x7f040234,
  };

  /**
   * The single value 0x01010220 also appears in IDS_103.
   */
  public static final int[] IDS_67 = new int[] {
      0x01010220,
  };

  /**
   * Holds 21 values. 0x010101b7 to 0x010101ba also open IDS_71, and 0x010100d4, 0x7f04004a and
   * 0x7f04004b together make up all of IDS_128.
   */
  public static final int[] IDS_68 = new int[] {
      0x010100d4,
      0x010101b7,
      0x010101b8,
      0x010101b9,
      0x010101ba,
      0x010101e5,
      0x7f04004a,
      0x7f04004b,
      0x7f0400f2,
      0x7f040135,
      0x7f0401a0,
      0x7f0401a2,
      0x7f0401a3,
      0x7f0401a4,
      0x7f0401a6,
      0x7f0401a7,
      0x7f0402cc,
      0x7f0402df,
      0x7f0402e2,
      0x7f040311,
      0x7f040312,
  };

  public static final int[] IDS_69 = new int[] {
      0x7f040088,
      0x7f0402dd,
      0x7f0402f0,
  };

  /**
   * Ten values. The last three, 0x7f0403b5 to 0x7f0403b7, are the highest values in the class.
   */
  public static final int[] IDS_70 = new int[] {
      0x0101020d,
      0x7f04010c,
      0x7f04010d,
      0x7f04010e,
      0x7f04010f,
      0x7f040283,
      0x7f0402c1,
      0x7f0403b5,
      0x7f0403b6,
      0x7f0403b7,
  };

  public static final int[] IDS_71 = new int[] {
      0x010101b7,
      0x010101b8,
      0x010101b9,
      0x010101ba,
      0x7f0401b8,
      0x7f0401c1,
      0x7f0401c2,
      0x7f0401c9,
      0x7f0401ca,
      0x7f0401ce,
  };

  /**
   * Twelve values; 0x7f04030b here is the value that IDS_12 skips.
   */
  public static final int[] IDS_72 = new int[] {
      0x010101e5,
      0x7f040081,
      0x7f04008a,
      0x7f04008c,
      0x7f04008d,
      0x7f04008e,
      0x7f0402cc,
      0x7f0402df,
      0x7f0402e2,
      0x7f04030b,
      0x7f040311,
      0x7f040312,
  };

  /**
   * IDS_73 and IDS_74 hold identical contents as two separate objects. IDS_115 holds only their
   * second value, 0x7f04039f.
   */
  public static final int[] IDS_73 = new int[] {
      0x7f04007c,
      0x7f04039f,
  };

  public static final int[] IDS_74 = new int[] {
      0x7f04007c,
      0x7f04039f,
  };

  /**
   * This pair, 0x7f0402df and 0x7f0402e2, also ends or sits inside IDS_23, IDS_26, IDS_45, IDS_68,
   * IDS_72, IDS_91, IDS_105 and IDS_120.
   */
  public static final int[] IDS_75 = new int[] {
      0x7f0402df,
      0x7f0402e2,
  };

  /**
   * IDS_76 and IDS_77 hold three values each and share their last two; only the first differs.
   */
  public static final int[] IDS_76 = new int[] {
      0x010104b6,
      0x0101057f,
      0x7f04021c,
  };

  public static final int[] IDS_77 = new int[] {
      0x01010034,
      0x0101057f,
      0x7f04021c,
  };

  public static final int[] IDS_78 = new int[] {
      0x7f0400ac,
      0x7f0401d0,
  };

  public static final int[] IDS_79 = new int[] {
      0x7f04027d,
      0x7f040316,
      0x7f040375,
  };

  /**
   * Six values. All but 0x010101e0 also appear in IDS_81, so IDS_80 is not a subset of IDS_81.
   */
  public static final int[] IDS_80 = new int[] {
      0x0101000e,
      0x010100d0,
      0x01010194,
      0x010101de,
      0x010101df,
      0x010101e0,
  };

  /**
   * Holds 23 values, from 0x01010002 up through 0x7f040387.
   */
  public static final int[] IDS_81 = new int[] {
      0x01010002,
      0x0101000e,
      0x010100d0,
      0x01010106,
      0x01010194,
      0x010101de,
      0x010101df,
      0x010101e1,
      0x010101e2,
      0x010101e3,
      0x010101e4,
      0x010101e5,
      0x0101026f,
      0x7f04000e,
      0x7f040022,
      0x7f040024,
      0x7f04002e,
      0x7f0400db,
      0x7f0401a6,
      0x7f0401a7,
      0x7f040286,
      0x7f0402e6,
      0x7f040387,
  };

  public static final int[] IDS_82 = new int[] {
      0x010100ae,
      0x0101012c,
      0x0101012d,
      0x0101012e,
      0x0101012f,
      0x01010130,
      0x01010131,
      0x7f0402b8,
      0x7f040313,
  };

  /**
   * Six consecutive values, 0x7f04025e to 0x7f040263, with no gaps.
   */
  public static final int[] IDS_83 = new int[] {
      0x7f04025e,
      0x7f04025f,
      0x7f040260,
      0x7f040261,
      0x7f040262,
      0x7f040263,
  };

  public static final int[] IDS_84 = new int[] {
      0x7f040031,
      0x7f040123,
      0x7f040272,
      0x7f040274,
      0x7f04029f,
      0x7f040395,
  };

  public static final int[] IDS_85 = new int[] {
      0x7f040288,
      0x7f04028b,
  };

  public static final int[] IDS_86 = new int[] {
      0x7f040034,
      0x7f0400ff,
      0x7f0401d9,
      0x7f040264,
      0x7f040273,
      0x7f0402ea,
  };

  public static final int[] IDS_87 = new int[] {
      0x7f040110,
      0x7f0401da,
  };

  public static final int[] IDS_88 = new int[] {
      0x7f04033f,
      0x7f040340,
      0x7f040341,
  };

  public static final int[] IDS_89 = new int[] {
      0x7f04004a,
      0x7f040135,
      0x7f0401b7,
      0x7f0401bc,
      0x7f0401bd,
      0x7f0401c0,
      0x7f0401cc,
      0x7f0401cd,
      0x7f0401ce,
      0x7f0401d5,
      0x7f040256,
  };

  public static final int[] IDS_90 = new int[] {
      0x7f04018e,
      0x7f040257,
  };

  /**
   * Holds 23 values and includes 0x7f04018e, which together with 0x7f040257 forms IDS_90.
   */
  public static final int[] IDS_91 = new int[] {
      0x010100d4,
      0x010100dd,
      0x0101011f,
      0x7f040135,
      0x7f04018e,
      0x7f0401b7,
      0x7f0401b9,
      0x7f0401bb,
      0x7f0401bc,
      0x7f0401bd,
      0x7f0401be,
      0x7f0401c1,
      0x7f0401c2,
      0x7f0401c3,
      0x7f0401c4,
      0x7f0401c5,
      0x7f0401c6,
      0x7f0401c7,
      0x7f0401cb,
      0x7f0401ce,
      0x7f040256,
      0x7f0402df,
      0x7f0402e2,
  };

  public static final int[] IDS_92 = new int[] {
      0x7f0400a9,
      0x7f04033d,
  };

  public static final int[] IDS_93 = new int[] {
      0x7f040120,
      0x7f040121,
      0x7f040122,
      0x7f04021b,
      0x7f04024c,
      0x7f040253,
      0x7f040278,
      0x7f040281,
      0x7f04028c,
      0x7f040388,
      0x7f040389,
      0x7f04038a,
  };

  public static final int[] IDS_94 = new int[] {
      0x01010176,
      0x010102c9,
      0x7f04028d,
  };

  public static final int[] IDS_95 = new int[] {
      0x7f040308,
  };

  public static final int[] IDS_96 = new int[] {
      0x010100dc,
      0x0101031f,
      0x7f040200,
      0x7f040273,
      0x7f0403a3,
  };

  public static final int[] IDS_97 = new int[] {
      0x7f040247,
  };

  public static final int[] IDS_98 = new int[] {
      0x7f04025b,
      0x7f0403a0,
  };

  public static final int[] IDS_99 = new int[] {
      0x7f04028f,
      0x7f040295,
  };

  /**
   * Twelve values. 0x7f04015e to 0x7f040162 form a contiguous run.
   */
  public static final int[] IDS_100 = new int[] {
      0x010100c4,
      0x010100eb,
      0x010100f1,
      0x7f04015e,
      0x7f04015f,
      0x7f040160,
      0x7f040161,
      0x7f040162,
      0x7f0401db,
      0x7f0402cb,
      0x7f0402f6,
      0x7f040300,
  };

  public static final int[] IDS_101 = new int[] {
      0x7f0401b4,
  };

  public static final int[] IDS_102 = new int[] {
      0x7f04005a,
  };

  /**
   * Holds 17 values and includes 0x01010220, the sole element of IDS_67.
   */
  public static final int[] IDS_103 = new int[] {
      0x010100da,
      0x0101011f,
      0x01010220,
      0x01010264,
      0x7f0400ae,
      0x7f0400d3,
      0x7f040112,
      0x7f04018a,
      0x7f0401a8,
      0x7f0401d8,
      0x7f0402bd,
      0x7f0402be,
      0x7f0402d5,
      0x7f0402d6,
      0x7f040314,
      0x7f04031d,
      0x7f0403a4,
  };

  /**
   * Ten values from 0x7f0400ed to 0x7f0400f7, skipping 0x7f0400f2, which IDS_68 holds.
   */
  public static final int[] IDS_104 = new int[] {
      0x7f0400ed,
      0x7f0400ee,
      0x7f0400ef,
      0x7f0400f0,
      0x7f0400f1,
      0x7f0400f3,
      0x7f0400f4,
      0x7f0400f5,
      0x7f0400f6,
      0x7f0400f7,
  };

  public static final int[] IDS_105 = new int[] {
      0x7f0400e2,
      0x7f0400e3,
      0x7f0400e4,
      0x7f0400e5,
      0x7f0400e6,
      0x7f0400e7,
      0x7f0400e8,
      0x7f0402df,
      0x7f0402e2,
      0x7f040311,
      0x7f040312,
  };

  /**
   * Holds 22 values: five with the 0x0101 high half, then seventeen with 0x7f04.
   */
  public static final int[] IDS_106 = new int[] {
      0x0101000e,
      0x01010024,
      0x01010146,
      0x010102de,
      0x010102df,
      0x7f04018c,
      0x7f04018d,
      0x7f0401d3,
      0x7f0401d4,
      0x7f040363,
      0x7f040364,
      0x7f040365,
      0x7f040366,
      0x7f040367,
      0x7f04036b,
      0x7f04036c,
      0x7f04036d,
      0x7f040371,
      0x7f04038c,
      0x7f04038d,
      0x7f04038e,
      0x7f040390,
  };

  public static final int[] IDS_107 = new int[] {
      0x7f0402f3,
      0x7f0402f4,
      0x7f0402f5,
  };

  public static final int[] IDS_108 = new int[] {
      0x0101011f,
      0x7f040023,
      0x7f040032,
      0x7f040047,
      0x7f04004a,
      0x7f04004b,
      0x7f040135,
      0x7f04024d,
  };

  public static final int[] IDS_109 = new int[] {
      0x010100b2,
      0x01010176,
      0x0101017b,
      0x01010262,
      0x7f0402b3,
  };

  /**
   * 0x7f0400d9 here also heads IDS_126.
   */
  public static final int[] IDS_110 = new int[] {
      0x010100d0,
      0x7f0400d9,
  };

  /**
   * Same contents as IDS_8; see the note there on identity versus equality.
   */
  public static final int[] IDS_111 = new int[] {
      0x0101011c,
      0x01010194,
      0x01010195,
      0x01010196,
      0x0101030c,
      0x0101030d,
  };

  public static final int[] IDS_112 = new int[] {
      0x01010199,
  };

  public static final int[] IDS_113 = new int[] {
      0x7f040113,
  };

  /**
   * Holds 14 values, three with the 0x0101 high half first.
   */
  public static final int[] IDS_114 = new int[] {
      0x01010124,
      0x01010125,
      0x01010142,
      0x7f0402eb,
      0x7f0402fe,
      0x7f04031e,
      0x7f04031f,
      0x7f040321,
      0x7f040368,
      0x7f040369,
      0x7f04036a,
      0x7f04038b,
      0x7f040392,
      0x7f040393,
  };

  public static final int[] IDS_115 = new int[] {
      0x7f04039f,
  };

  public static final int[] IDS_116 = new int[] {
      0x01010002,
      0x010100f2,
      0x0101014f,
  };

  /**
   * Holds 26 values from 0x7f040322 to 0x7f04033c with only 0x7f040339 missing: 23 values up to
   * 0x7f040338, plus 3 after the gap, makes 26.
   */
  public static final int[] IDS_117 = new int[] {
      0x7f040322,
      0x7f040323,
      0x7f040324,
      0x7f040325,
      0x7f040326,
      0x7f040327,
      0x7f040328,
      0x7f040329,
      0x7f04032a,
      0x7f04032b,
      0x7f04032c,
      0x7f04032d,
      0x7f04032e,
      0x7f04032f,
      0x7f040330,
      0x7f040331,
      0x7f040332,
      0x7f040333,
      0x7f040334,
      0x7f040335,
      0x7f040336,
      0x7f040337,
      0x7f040338,
      0x7f04033a,
      0x7f04033b,
      0x7f04033c,
  };

  /**
   * Holds 16 values, twelve with the 0x0101 high half; its last four match the last four of
   * IDS_17.
   */
  public static final int[] IDS_118 = new int[] {
      0x01010095,
      0x01010096,
      0x01010097,
      0x01010098,
      0x0101009a,
      0x0101009b,
      0x01010161,
      0x01010162,
      0x01010163,
      0x01010164,
      0x010103ac,
      0x01010585,
      0x7f04017b,
      0x7f040184,
      0x7f040342,
      0x7f04035e,
  };

  public static final int[] IDS_119 = new int[] {
      0x7f04035c,
  };

  /**
   * Holds 65 values, five with the 0x0101 high half and sixty with 0x7f04, arranged as several
   * short contiguous runs.
   */
  public static final int[] IDS_120 = new int[] {
      0x0101000e,
      0x0101009a,
      0x0101011f,
      0x0101013f,
      0x01010150,
      0x7f040064,
      0x7f040065,
      0x7f040066,
      0x7f040067,
      0x7f040068,
      0x7f040069,
      0x7f04006a,
      0x7f04006b,
      0x7f04006c,
      0x7f04006d,
      0x7f04006e,
      0x7f0400f8,
      0x7f0400f9,
      0x7f0400fa,
      0x7f0400fb,
      0x7f0400fc,
      0x7f0400fd,
      0x7f040139,
      0x7f04013a,
      0x7f04013b,
      0x7f04013c,
      0x7f04013d,
      0x7f04013e,
      0x7f040143,
      0x7f040144,
      0x7f040145,
      0x7f040146,
      0x7f040147,
      0x7f040148,
      0x7f040149,
      0x7f04014d,
      0x7f040190,
      0x7f040191,
      0x7f040192,
      0x7f040193,
      0x7f040198,
      0x7f040199,
      0x7f04019a,
      0x7f04019b,
      0x7f04029a,
      0x7f04029b,
      0x7f04029c,
      0x7f04029d,
      0x7f04029e,
      0x7f0402a8,
      0x7f0402a9,
      0x7f0402aa,
      0x7f0402b5,
      0x7f0402b6,
      0x7f0402b7,
      0x7f0402df,
      0x7f0402e2,
      0x7f040303,
      0x7f040304,
      0x7f040305,
      0x7f040306,
      0x7f040307,
      0x7f04031a,
      0x7f04031b,
      0x7f04031c,
  };

  public static final int[] IDS_121 = new int[] {
      0x01010034,
      0x7f04013f,
      0x7f040140,
  };

  /**
   * Holds 30 values. 0x7f0400dc to 0x7f0400e1 also appear in IDS_1, and 0x7f040378 to 0x7f04037f
   * form the closing run.
   */
  public static final int[] IDS_122 = new int[] {
      0x010100af,
      0x01010140,
      0x7f040076,
      0x7f0400b6,
      0x7f0400b7,
      0x7f0400dc,
      0x7f0400dd,
      0x7f0400de,
      0x7f0400df,
      0x7f0400e0,
      0x7f0400e1,
      0x7f04022e,
      0x7f04022f,
      0x7f04024e,
      0x7f040256,
      0x7f04027b,
      0x7f04027c,
      0x7f0402b3,
      0x7f040315,
      0x7f040317,
      0x7f040318,
      0x7f040374,
      0x7f040378,
      0x7f040379,
      0x7f04037a,
      0x7f04037b,
      0x7f04037c,
      0x7f04037d,
      0x7f04037e,
      0x7f04037f,
  };

  public static final int[] IDS_123 = new int[] {
      0x01010034,
      0x010100d5,
      0x010100f6,
      0x0101013f,
      0x01010140,
      0x0101014f,
      0x7f04004a,
  };

  /**
   * Holds 11 values, all with the 0x0101 high half, matching positions two through twelve of
   * IDS_55.
   */
  public static final int[] IDS_124 = new int[] {
      0x01010320,
      0x01010321,
      0x01010322,
      0x01010323,
      0x01010324,
      0x01010325,
      0x01010326,
      0x01010327,
      0x01010328,
      0x010103fa,
      0x01010440,
  };

  public static final int[] IDS_125 = new int[] {
      0x010100d0,
      0x7f040040,
      0x7f0400d5,
      0x7f0400d6,
      0x7f040131,
      0x7f0401da,
      0x7f040270,
      0x7f04029f,
      0x7f040301,
      0x7f040394,
      0x7f040396,
  };

  public static final int[] IDS_126 = new int[] {
      0x7f0400d9,
      0x7f0402c6,
      0x7f0402c7,
      0x7f0402c8,
      0x7f0402c9,
  };

  /**
   * The first value, 0x01010000, is the smallest value in any array in the class.
   */
  public static final int[] IDS_127 = new int[] {
      0x01010000,
      0x010100da,
      0x7f040291,
      0x7f040294,
      0x7f040360,
  };

  /**
   * All three values also appear in IDS_68.
   */
  public static final int[] IDS_128 = new int[] {
      0x010100d4,
      0x7f04004a,
      0x7f04004b,
  };

  public static final int[] IDS_129 = new int[] {
      0x010100c4,
  };

  /**
   * The last array in the class. 0x010100f2 also appears in IDS_7 and IDS_116, and 0x010100d0 in
   * several others, including IDS_9 and IDS_110.
   */
  public static final int[] IDS_130 = new int[] {
      0x010100d0,
      0x010100f2,
      0x010100f3,
  };
}
