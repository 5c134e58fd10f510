/*
 * Holds only static constants: int arrays named STYLEABLE_n, each an ordered list of resource ids,
 * and int fields named STYLEABLE_n_INDEX_k whose value is k, the position of one id inside the
 * array with the same n. The two kinds work as a pair: STYLEABLE_n[STYLEABLE_n_INDEX_k] yields the
 * id at that slot, so an index means something only against its own array. There are no methods
 * and no instance state; the arrays are allocated once when the class is initialized, while the
 * index fields are compile-time constants whose values Java copies into the code that uses them.
 * Reordering, inserting into or removing from an array therefore shifts every later position, and
 * the matching index fields, and every class compiled against them, have to change together.
 */
package app.res2;

// Styleable attribute sets, each followed by the indexes of its attributes.
public final class ResourceIds {
   /**
    * Twenty-nine ids at positions 0 to 28, with no named index in this class pointing into them.
    * The id 2130968956 sits at position 12 here but at position 3 of STYLEABLE_11 and position 4
    * of STYLEABLE_46, so a position taken from one array cannot be applied to another. Only the
    * array reference is final, so a write to an element would change what every reader of this
    * shared array sees.
    */
   public static final int[] STYLEABLE_1 = { 2130968645, 2130968652, 2130968653,
      2130968854, 2130968855, 2130968856, 2130968857, 2130968858, 2130968859,
      2130968897, 2130968922, 2130968923, 2130968956, 2130969078, 2130969086,
      2130969092, 2130969093, 2130969097, 2130969117, 2130969144, 2130969268,
      2130969369, 2130969444, 2130969462, 2130969463, 2130969589, 2130969594,
      2130969730, 2130969744 };

   /**
    * Single-element set. Its only valid position is 0, and reading position 1 throws
    * ArrayIndexOutOfBoundsException; STYLEABLE_3 and the later one-id sets follow the same rule.
    */
   public static final int[] STYLEABLE_2 = { 16842931 };

   public static final int[] STYLEABLE_3 = { 16843071 };

   /**
    * Zero-length set: it holds no ids and has no index field, so any element read throws
    * ArrayIndexOutOfBoundsException and a loop over it runs zero times. Because it is created with
    * new, it is its own object and not the same reference as any other empty array.
    */
   public static final int[] STYLEABLE_4 = new int[0];

   /**
    * Six ids that overlap STYLEABLE_1. 2130968645 and 2130968652 are at positions 0 and 1 in both,
    * and 2130969744 is last in both, but 2130969078 is at position 3 here and at 13 there, so
    * matching ids do not imply matching positions.
    */
   public static final int[] STYLEABLE_5 = { 2130968645, 2130968652, 2130968791,
      2130969078, 2130969594, 2130969744 };

   public static final int[] STYLEABLE_6 = { 2130968993, 2130969123 };

   /**
    * Eight ids at positions 0 to 7, none named. Its first id, 16842994, also appears at position 1
    * of STYLEABLE_119.
    */
   public static final int[] STYLEABLE_7 = { 16842994, 2130968706, 2130968707,
      2130969257, 2130969258, 2130969365, 2130969542, 2130969544 };

   /**
    * Holds the same six ids in the same order as STYLEABLE_114, yet the two are separate array
    * objects. A reference comparison between them is false and a write to one is not seen through
    * the other, while java.util.Arrays.equals on the pair returns true.
    */
   public static final int[] STYLEABLE_8 = { 16843036, 16843156, 16843157,
      16843158, 16843532, 16843533 };

   /**
    * 16843161 is at position 1 here, at position 0 of STYLEABLE_10, and is the only entry of
    * STYLEABLE_115, so the same id needs a different position in each of the three sets.
    */
   public static final int[] STYLEABLE_9 = { 16842960, 16843161 };

   public static final int[] STYLEABLE_10 = { 16843161, 16843849, 16843850,
      16843851 };

   /**
    * Eight ids, and each position from 0 to 7 gets a named index below; this is the first set in
    * the class where every slot is named. The largest index, 7, equals the length minus one, which
    * keeps every named read in bounds.
    */
   public static final int[] STYLEABLE_11 = { 16842964, 16843919, 16844096,
      2130968956, 2130968994, 2130969247, 2130969248, 2130969579 };

   /**
    * Each index field below holds its own position number. For example,
    * STYLEABLE_11[STYLEABLE_11_INDEX_3] is STYLEABLE_11[3], the id 2130968956.
    */
   public static final int STYLEABLE_11_INDEX_0 = 0;

   public static final int STYLEABLE_11_INDEX_1 = 1;

   public static final int STYLEABLE_11_INDEX_2 = 2;

   public static final int STYLEABLE_11_INDEX_3 = 3;

   public static final int STYLEABLE_11_INDEX_4 = 4;

   public static final int STYLEABLE_11_INDEX_5 = 5;

   public static final int STYLEABLE_11_INDEX_6 = 6;

   public static final int STYLEABLE_11_INDEX_7 = 7;

   public static final int[] STYLEABLE_12 = { 2130969573, 2130969574, 2130969576,
      2130969577 };

   /**
    * Three consecutive ids, each position named below, so STYLEABLE_13[STYLEABLE_13_INDEX_2] reads
    * 2130969245, the last element.
    */
   public static final int[] STYLEABLE_13 = { 2130969243, 2130969244, 2130969245 };

   public static final int STYLEABLE_13_INDEX_0 = 0;

   public static final int STYLEABLE_13_INDEX_1 = 1;

   public static final int STYLEABLE_13_INDEX_2 = 2;

   public static final int[] STYLEABLE_14 = { 16843033, 2130969564, 2130969728,
      2130969729 };

   public static final int[] STYLEABLE_15 = { 16843074, 2130969722, 2130969723,
      2130969724 };

   public static final int[] STYLEABLE_16 = { 16842804, 16843117, 16843118,
      16843119, 16843120, 16843666, 16843667 };

   /**
    * Twenty-two ids, none named. Its entries at positions 16, 17, 20 and 21 are 2130969056,
    * 2130969065, 2130969643 and 2130969698, and the same four ids close STYLEABLE_121, where they
    * occupy positions 12 to 15.
    */
   public static final int[] STYLEABLE_17 = { 16842804, 2130968639, 2130968640,
      2130968641, 2130968642, 2130968643, 2130968935, 2130968936, 2130968937,
      2130968938, 2130968940, 2130968941, 2130968942, 2130968943, 2130968960,
      2130969025, 2130969056, 2130969065, 2130969173, 2130969250, 2130969643,
      2130969698 };

   /**
    * The largest set in the class, with no index fields and ids ascending from 16842839. Because
    * nothing here refers into it by name, no field in this class would show that positions had
    * shifted if an id were inserted or removed.
    */
   public static final int[] STYLEABLE_18 = { 16842839, 16842926, 2130968578,
      2130968579, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584,
      2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968590,
      2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597,
      2130968598, 2130968599, 2130968600, 2130968601, 2130968602, 2130968603,
      2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968609,
      2130968610, 2130968614, 2130968616, 2130968617, 2130968618, 2130968619,
      2130968638, 2130968681, 2130968699, 2130968700, 2130968701, 2130968702,
      2130968703, 2130968709, 2130968710, 2130968736, 2130968745, 2130968804,
      2130968805, 2130968806, 2130968808, 2130968809, 2130968810, 2130968811,
      2130968828, 2130968830, 2130968841, 2130968869, 2130968913, 2130968918,
      2130968919, 2130968925, 2130968930, 2130968947, 2130968948, 2130968952,
      2130968953, 2130968955, 2130969092, 2130969111, 2130969253, 2130969254,
      2130969255, 2130969256, 2130969259, 2130969260, 2130969261, 2130969262,
      2130969263, 2130969264, 2130969265, 2130969266, 2130969267, 2130969402,
      2130969403, 2130969404, 2130969443, 2130969445, 2130969470, 2130969472,
      2130969473, 2130969474, 2130969497, 2130969500, 2130969502, 2130969503,
      2130969556, 2130969557, 2130969607, 2130969666, 2130969668, 2130969669,
      2130969670, 2130969672, 2130969673, 2130969674, 2130969675, 2130969686,
      2130969687, 2130969749, 2130969750, 2130969752, 2130969753, 2130969789,
      2130969815, 2130969816, 2130969817, 2130969818, 2130969819, 2130969820,
      2130969821, 2130969822, 2130969823, 2130969824 };

   /**
    * Twelve ids, every position from 0 to 11 named below. The ids ascend but skip values, for
    * example 2130968646 is followed directly by 2130968656, so the index fields count positions,
    * not differences between ids.
    */
   public static final int[] STYLEABLE_19 = { 2130968646, 2130968656, 2130968657,
      2130968659, 2130968660, 2130968661, 2130969094, 2130969095, 2130969311,
      2130969377, 2130969787, 2130969788 };

   public static final int STYLEABLE_19_INDEX_0 = 0;

   public static final int STYLEABLE_19_INDEX_1 = 1;

   public static final int STYLEABLE_19_INDEX_2 = 2;

   public static final int STYLEABLE_19_INDEX_3 = 3;

   public static final int STYLEABLE_19_INDEX_4 = 4;

   public static final int STYLEABLE_19_INDEX_5 = 5;

   public static final int STYLEABLE_19_INDEX_6 = 6;

   public static final int STYLEABLE_19_INDEX_7 = 7;

   public static final int STYLEABLE_19_INDEX_8 = 8;

   public static final int STYLEABLE_19_INDEX_9 = 9;

   public static final int STYLEABLE_19_INDEX_10 = 10;

   public static final int STYLEABLE_19_INDEX_11 = 11;

   /**
    * Nine ids. The named indexes below start at 1, so position 0, holding 16843065, has no field
    * in this class, and STYLEABLE_20_INDEX_1 reads 2130969084.
    */
   public static final int[] STYLEABLE_20 = { 16843065, 2130969084, 2130969118,
      2130969325, 2130969534, 2130969536, 2130969762, 2130969765, 2130969767 };

   public static final int STYLEABLE_20_INDEX_1 = 1;

   public static final int STYLEABLE_20_INDEX_2 = 2;

   public static final int STYLEABLE_20_INDEX_3 = 3;

   public static final int STYLEABLE_20_INDEX_4 = 4;

   public static final int STYLEABLE_20_INDEX_5 = 5;

   public static final int STYLEABLE_20_INDEX_6 = 6;

   public static final int STYLEABLE_20_INDEX_7 = 7;

   public static final int STYLEABLE_20_INDEX_8 = 8;

   /**
    * Twelve ids, none named. Its last three, 2130969395, 2130969397 and 2130969398 at positions 9
    * to 11, are also the first three of STYLEABLE_55 and positions 13 to 15 of STYLEABLE_23, where
    * STYLEABLE_23_INDEX_13 to STYLEABLE_23_INDEX_15 reach them.
    */
   public static final int[] STYLEABLE_21 = { 2130968654, 2130968956, 2130969011,
      2130969012, 2130969013, 2130969014, 2130969015, 2130969087, 2130969368,
      2130969395, 2130969397, 2130969398 };

   /**
    * Two ids, both named. 16843072 also appears at position 1 of STYLEABLE_25 and STYLEABLE_125
    * and at position 5 of STYLEABLE_126.
    */
   public static final int[] STYLEABLE_22 = { 16843072, 2130969138 };

   public static final int STYLEABLE_22_INDEX_0 = 0;

   public static final int STYLEABLE_22_INDEX_1 = 1;

   /**
    * Nineteen ids at positions 0 to 18. The named indexes below cover 0 to 17, so the last
    * element, 2130969510 at position 18, has no field in this class, while the largest named
    * index, 17, reads 2130969507.
    */
   public static final int[] STYLEABLE_23 = { 16843039, 16843040, 16843840,
      2130968654, 2130968668, 2130968669, 2130968670, 2130968671, 2130968672,
      2130968674, 2130968675, 2130968676, 2130969072, 2130969395, 2130969397,
      2130969398, 2130969401, 2130969507, 2130969510 };

   public static final int STYLEABLE_23_INDEX_0 = 0;

   public static final int STYLEABLE_23_INDEX_1 = 1;

   public static final int STYLEABLE_23_INDEX_2 = 2;

   public static final int STYLEABLE_23_INDEX_3 = 3;

   public static final int STYLEABLE_23_INDEX_4 = 4;

   public static final int STYLEABLE_23_INDEX_5 = 5;

   public static final int STYLEABLE_23_INDEX_6 = 6;

   public static final int STYLEABLE_23_INDEX_7 = 7;

   public static final int STYLEABLE_23_INDEX_8 = 8;

   public static final int STYLEABLE_23_INDEX_9 = 9;

   public static final int STYLEABLE_23_INDEX_10 = 10;

   public static final int STYLEABLE_23_INDEX_11 = 11;

   public static final int STYLEABLE_23_INDEX_12 = 12;

   public static final int STYLEABLE_23_INDEX_13 = 13;

   public static final int STYLEABLE_23_INDEX_14 = 14;

   public static final int STYLEABLE_23_INDEX_15 = 15;

   public static final int STYLEABLE_23_INDEX_16 = 16;

   public static final int STYLEABLE_23_INDEX_17 = 17;

   public static final int[] STYLEABLE_24 = { 2130968623 };

   public static final int[] STYLEABLE_25 = { 16843071, 16843072, 2130968713,
      2130968714, 2130968715, 2130968717, 2130968718, 2130968719, 2130968860,
      2130968861, 2130968863, 2130968864, 2130968866 };

   /**
    * The only named position of STYLEABLE_25. It reads 2130968714, the second id of the run that
    * starts with 2130968713 at position 2.
    */
   public static final int STYLEABLE_25_INDEX_3 = 3;

   /**
    * Forty-two ids at positions 0 to 41: seven ids from 16842804 to 16843237 come first, followed
    * by thirty-five larger ones. Named indexes below cover every position except 38.
    */
   public static final int[] STYLEABLE_26 = { 16842804, 16842901, 16842904,
      16842923, 16843039, 16843087, 16843237, 2130968739, 2130968740,
      2130968743, 2130968744, 2130968746, 2130968747, 2130968748, 2130968750,
      2130968751, 2130968752, 2130968753, 2130968754, 2130968755, 2130968756,
      2130968761, 2130968762, 2130968763, 2130968765, 2130968784, 2130968785,
      2130968786, 2130968787, 2130968788, 2130968789, 2130968790, 2130968982,
      2130969085, 2130969098, 2130969103, 2130969485, 2130969507, 2130969510,
      2130969538, 2130969688, 2130969703 };

   public static final int STYLEABLE_26_INDEX_0 = 0;

   public static final int STYLEABLE_26_INDEX_1 = 1;

   public static final int STYLEABLE_26_INDEX_2 = 2;

   public static final int STYLEABLE_26_INDEX_3 = 3;

   public static final int STYLEABLE_26_INDEX_4 = 4;

   public static final int STYLEABLE_26_INDEX_5 = 5;

   public static final int STYLEABLE_26_INDEX_6 = 6;

   public static final int STYLEABLE_26_INDEX_7 = 7;

   public static final int STYLEABLE_26_INDEX_8 = 8;

   public static final int STYLEABLE_26_INDEX_9 = 9;

   public static final int STYLEABLE_26_INDEX_10 = 10;

   public static final int STYLEABLE_26_INDEX_11 = 11;

   public static final int STYLEABLE_26_INDEX_12 = 12;

   public static final int STYLEABLE_26_INDEX_13 = 13;

   public static final int STYLEABLE_26_INDEX_14 = 14;

   public static final int STYLEABLE_26_INDEX_15 = 15;

   public static final int STYLEABLE_26_INDEX_16 = 16;

   public static final int STYLEABLE_26_INDEX_17 = 17;

   public static final int STYLEABLE_26_INDEX_18 = 18;

   public static final int STYLEABLE_26_INDEX_19 = 19;

   public static final int STYLEABLE_26_INDEX_20 = 20;

   public static final int STYLEABLE_26_INDEX_21 = 21;

   public static final int STYLEABLE_26_INDEX_22 = 22;

   public static final int STYLEABLE_26_INDEX_23 = 23;

   public static final int STYLEABLE_26_INDEX_24 = 24;

   public static final int STYLEABLE_26_INDEX_25 = 25;

   public static final int STYLEABLE_26_INDEX_26 = 26;

   public static final int STYLEABLE_26_INDEX_27 = 27;

   public static final int STYLEABLE_26_INDEX_28 = 28;

   public static final int STYLEABLE_26_INDEX_29 = 29;

   public static final int STYLEABLE_26_INDEX_30 = 30;

   public static final int STYLEABLE_26_INDEX_31 = 31;

   public static final int STYLEABLE_26_INDEX_32 = 32;

   public static final int STYLEABLE_26_INDEX_33 = 33;

   public static final int STYLEABLE_26_INDEX_34 = 34;

   public static final int STYLEABLE_26_INDEX_35 = 35;

   public static final int STYLEABLE_26_INDEX_36 = 36;

   public static final int STYLEABLE_26_INDEX_37 = 37;

   /**
    * Named indexes step from 37 to 39. Position 38, which holds 2130969510, has no field here, and
    * this one reads 2130969538; renumbering these fields downward would point each of them at the
    * wrong id.
    */
   public static final int STYLEABLE_26_INDEX_39 = 39;

   public static final int STYLEABLE_26_INDEX_40 = 40;

   public static final int STYLEABLE_26_INDEX_41 = 41;

   /**
    * Seven ids, all named. It shares 2130969504 and 2130969547 with STYLEABLE_70, but at positions
    * 4 and 6 here against 1 and 2 there, so STYLEABLE_27_INDEX_4 and STYLEABLE_70_INDEX_1 reach
    * the same id through different numbers.
    */
   public static final int[] STYLEABLE_27 = { 2130968738, 2130968757, 2130968758,
      2130968759, 2130969504, 2130969545, 2130969547 };

   public static final int STYLEABLE_27_INDEX_0 = 0;

   public static final int STYLEABLE_27_INDEX_1 = 1;

   public static final int STYLEABLE_27_INDEX_2 = 2;

   public static final int STYLEABLE_27_INDEX_3 = 3;

   public static final int STYLEABLE_27_INDEX_4 = 4;

   public static final int STYLEABLE_27_INDEX_5 = 5;

   public static final int STYLEABLE_27_INDEX_6 = 6;

   public static final int[] STYLEABLE_28 = { 2130969119, 2130969121, 2130969122 };

   public static final int STYLEABLE_28_INDEX_0 = 0;

   public static final int STYLEABLE_28_INDEX_1 = 1;

   public static final int STYLEABLE_28_INDEX_2 = 2;

   public static final int[] STYLEABLE_29 = { 2130968780, 2130968783 };

   public static final int STYLEABLE_29_INDEX_0 = 0;

   public static final int STYLEABLE_29_INDEX_1 = 1;

   /**
    * Three ids, all named. Its middle id, 2130969299, is also the only element of STYLEABLE_100,
    * so STYLEABLE_30[STYLEABLE_30_INDEX_1] equals STYLEABLE_100[STYLEABLE_100_INDEX_0].
    */
   public static final int[] STYLEABLE_30 = { 2130968781, 2130969299, 2130969505 };

   public static final int STYLEABLE_30_INDEX_0 = 0;

   public static final int STYLEABLE_30_INDEX_1 = 1;

   public static final int STYLEABLE_30_INDEX_2 = 2;

   /**
    * Twenty-three ids with every position from 0 to 22 named below; the final one, 2130969748, is
    * read through STYLEABLE_31_INDEX_22.
    */
   public static final int[] STYLEABLE_31 = { 2130968795, 2130968796, 2130968797,
      2130968867, 2130968996, 2130968997, 2130968998, 2130968999, 2130969000,
      2130969001, 2130969002, 2130969003, 2130969010, 2130969067, 2130969314,
      2130969492, 2130969494, 2130969580, 2130969730, 2130969732, 2130969733,
      2130969740, 2130969748 };

   public static final int STYLEABLE_31_INDEX_0 = 0;

   public static final int STYLEABLE_31_INDEX_1 = 1;

   public static final int STYLEABLE_31_INDEX_2 = 2;

   public static final int STYLEABLE_31_INDEX_3 = 3;

   public static final int STYLEABLE_31_INDEX_4 = 4;

   public static final int STYLEABLE_31_INDEX_5 = 5;

   public static final int STYLEABLE_31_INDEX_6 = 6;

   public static final int STYLEABLE_31_INDEX_7 = 7;

   public static final int STYLEABLE_31_INDEX_8 = 8;

   public static final int STYLEABLE_31_INDEX_9 = 9;

   public static final int STYLEABLE_31_INDEX_10 = 10;

   public static final int STYLEABLE_31_INDEX_11 = 11;

   public static final int STYLEABLE_31_INDEX_12 = 12;

   public static final int STYLEABLE_31_INDEX_13 = 13;

   public static final int STYLEABLE_31_INDEX_14 = 14;

   public static final int STYLEABLE_31_INDEX_15 = 15;

   public static final int STYLEABLE_31_INDEX_16 = 16;

   public static final int STYLEABLE_31_INDEX_17 = 17;

   public static final int STYLEABLE_31_INDEX_18 = 18;

   public static final int STYLEABLE_31_INDEX_19 = 19;

   public static final int STYLEABLE_31_INDEX_20 = 20;

   public static final int STYLEABLE_31_INDEX_21 = 21;

   public static final int STYLEABLE_31_INDEX_22 = 22;

   public static final int[] STYLEABLE_32 = { 2130969181, 2130969182 };

   public static final int STYLEABLE_32_INDEX_0 = 0;

   public static final int STYLEABLE_32_INDEX_1 = 1;

   /**
    * Five ids, none named. 16843173 leads here and is also the first entry of STYLEABLE_53 and
    * position 2 of STYLEABLE_91, which names it through STYLEABLE_91_INDEX_2.
    */
   public static final int[] STYLEABLE_33 = { 16843173, 16843551, 16844359,
      2130968624, 2130969169 };

   public static final int[] STYLEABLE_34 = { 16843015, 2130968704, 2130968711,
      2130968712 };

   /**
    * A large unnamed set whose first thirteen ids, positions 0 to 12, match those of STYLEABLE_38.
    * After that the two sets diverge: STYLEABLE_38 inserts 16843189 and 16843190, so 16843551 sits
    * at position 13 here and at 15 there, and further on each set holds ids the other lacks, so
    * later shared ids shift by differing amounts.
    */
   public static final int[] STYLEABLE_35 = { 16842948, 16842960, 16842972,
      16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039,
      16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554,
      16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701,
      16843702, 16843770, 16843840, 2130968627, 2130968629, 2130968663,
      2130968664, 2130968665, 2130968731, 2130968849, 2130968850, 2130968934,
      2130969036, 2130969037, 2130969038, 2130969039, 2130969040, 2130969041,
      2130969042, 2130969043, 2130969044, 2130969045, 2130969046, 2130969047,
      2130969048, 2130969050, 2130969051, 2130969052, 2130969053, 2130969054,
      2130969074, 2130969183, 2130969184, 2130969185, 2130969186, 2130969187,
      2130969188, 2130969189, 2130969190, 2130969191, 2130969192, 2130969193,
      2130969194, 2130969195, 2130969196, 2130969197, 2130969198, 2130969199,
      2130969200, 2130969201, 2130969202, 2130969203, 2130969204, 2130969205,
      2130969206, 2130969207, 2130969208, 2130969209, 2130969210, 2130969211,
      2130969212, 2130969213, 2130969214, 2130969215, 2130969216, 2130969217,
      2130969218, 2130969219, 2130969220, 2130969221, 2130969222, 2130969223,
      2130969224, 2130969225, 2130969226, 2130969227, 2130969228, 2130969230,
      2130969231, 2130969232, 2130969233, 2130969234, 2130969235, 2130969236,
      2130969237, 2130969238, 2130969241, 2130969246, 2130969359, 2130969360,
      2130969410, 2130969436, 2130969441, 2130969464, 2130969465, 2130969466,
      2130969770, 2130969772, 2130969774, 2130969794 };

   /**
    * Another large unnamed set. It shares the run from 2130969183 upward with STYLEABLE_35 and
    * STYLEABLE_38 but starts with a different mix of smaller ids, so no position from either of
    * those sets can be reused against it.
    */
   public static final int[] STYLEABLE_36 = { 16842948, 16842965, 16842966,
      16842967, 16842968, 16842969, 16842972, 16842996, 16842997, 16842998,
      16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071,
      16843072, 16843699, 16843700, 16843701, 16843702, 16843840, 16844091,
      16844092, 2130968663, 2130968664, 2130968665, 2130968731, 2130968773,
      2130968774, 2130968775, 2130968776, 2130968777, 2130968846, 2130968849,
      2130968850, 2130969036, 2130969037, 2130969038, 2130969039, 2130969040,
      2130969041, 2130969042, 2130969043, 2130969044, 2130969045, 2130969046,
      2130969047, 2130969048, 2130969050, 2130969051, 2130969052, 2130969053,
      2130969054, 2130969074, 2130969175, 2130969183, 2130969184, 2130969185,
      2130969186, 2130969187, 2130969188, 2130969189, 2130969190, 2130969191,
      2130969192, 2130969193, 2130969194, 2130969195, 2130969196, 2130969197,
      2130969198, 2130969199, 2130969200, 2130969201, 2130969202, 2130969203,
      2130969204, 2130969205, 2130969206, 2130969207, 2130969208, 2130969209,
      2130969210, 2130969211, 2130969212, 2130969213, 2130969214, 2130969215,
      2130969216, 2130969217, 2130969218, 2130969219, 2130969220, 2130969221,
      2130969222, 2130969223, 2130969224, 2130969225, 2130969226, 2130969227,
      2130969228, 2130969230, 2130969231, 2130969232, 2130969233, 2130969234,
      2130969235, 2130969236, 2130969237, 2130969238, 2130969241, 2130969242,
      2130969246 };

   public static final int[] STYLEABLE_37 = { 2130968852, 2130969440 };

   /**
    * Here 2130969200 is followed directly by 2130969202, and 2130969223 by 2130969225, whereas
    * STYLEABLE_35 also holds 2130969201 and 2130969224. Each such difference moves every later
    * position relative to that set.
    */
   public static final int[] STYLEABLE_38 = { 16842948, 16842960, 16842972,
      16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039,
      16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552,
      16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559,
      16843560, 16843701, 16843702, 16843770, 16843840, 2130968627, 2130968629,
      2130968663, 2130968664, 2130968665, 2130968731, 2130968845, 2130968849,
      2130968850, 2130968912, 2130968934, 2130969036, 2130969037, 2130969038,
      2130969039, 2130969040, 2130969041, 2130969042, 2130969043, 2130969044,
      2130969045, 2130969046, 2130969047, 2130969048, 2130969050, 2130969051,
      2130969052, 2130969053, 2130969054, 2130969074, 2130969183, 2130969184,
      2130969185, 2130969186, 2130969187, 2130969188, 2130969189, 2130969190,
      2130969191, 2130969192, 2130969193, 2130969194, 2130969195, 2130969196,
      2130969197, 2130969198, 2130969199, 2130969200, 2130969202, 2130969203,
      2130969204, 2130969205, 2130969206, 2130969207, 2130969208, 2130969209,
      2130969210, 2130969211, 2130969212, 2130969213, 2130969214, 2130969215,
      2130969216, 2130969217, 2130969218, 2130969219, 2130969220, 2130969221,
      2130969222, 2130969223, 2130969225, 2130969226, 2130969227, 2130969228,
      2130969230, 2130969231, 2130969232, 2130969233, 2130969234, 2130969235,
      2130969236, 2130969237, 2130969238, 2130969241, 2130969246, 2130969359,
      2130969360, 2130969410, 2130969436, 2130969441, 2130969466, 2130969772,
      2130969774 };

   public static final int[] STYLEABLE_39 = { 2130969168, 2130969578 };

   /**
    * Seven ids starting with 16842931, the only entry of STYLEABLE_2, which is also at position 0
    * of STYLEABLE_63 and STYLEABLE_94.
    */
   public static final int[] STYLEABLE_40 = { 16842931, 2130969178, 2130969179,
      2130969180, 2130969229, 2130969239, 2130969240 };

   public static final int[] STYLEABLE_41 = { 2130968636, 2130968891, 2130968892,
      2130968893, 2130968894, 2130968895, 2130968896, 2130968898, 2130968899,
      2130968900, 2130969321 };

   public static final int[] STYLEABLE_42 = { 2130968634, 2130968635, 2130968662,
      2130968803, 2130968939, 2130969071, 2130969555, 2130969710 };

   /**
    * Holds just 2130968956. That id recurs in many larger sets at differing positions, such as
    * position 1 of STYLEABLE_44 and position 6 of STYLEABLE_111.
    */
   public static final int[] STYLEABLE_43 = { 2130968956 };

   public static final int[] STYLEABLE_44 = { 2130968794, 2130968956, 2130969004,
      2130969085, 2130969538, 2130969543 };

   /**
    * Two ids, both named. Its first id, 2130968666, is the only entry of STYLEABLE_47, so
    * STYLEABLE_45_INDEX_0 and STYLEABLE_47_INDEX_0 are both 0 and read the same id from different
    * arrays.
    */
   public static final int[] STYLEABLE_45 = { 2130968666, 2130968667 };

   public static final int STYLEABLE_45_INDEX_0 = 0;

   public static final int STYLEABLE_45_INDEX_1 = 1;

   /**
    * Seventeen ids at positions 0 to 16. Named indexes cover 0 to 12 and then 15 and 16, leaving
    * positions 13 and 14, which hold 2130969507 and 2130969510, without fields in this class.
    */
   public static final int[] STYLEABLE_46 = { 16842766, 2130968654, 2130968655,
      2130968680, 2130968956, 2130968982, 2130969016, 2130969017, 2130969085,
      2130969096, 2130969313, 2130969460, 2130969485, 2130969507, 2130969510,
      2130969538, 2130969782 };

   public static final int STYLEABLE_46_INDEX_0 = 0;

   public static final int STYLEABLE_46_INDEX_1 = 1;

   public static final int STYLEABLE_46_INDEX_2 = 2;

   public static final int STYLEABLE_46_INDEX_3 = 3;

   public static final int STYLEABLE_46_INDEX_4 = 4;

   public static final int STYLEABLE_46_INDEX_5 = 5;

   public static final int STYLEABLE_46_INDEX_6 = 6;

   public static final int STYLEABLE_46_INDEX_7 = 7;

   public static final int STYLEABLE_46_INDEX_8 = 8;

   public static final int STYLEABLE_46_INDEX_9 = 9;

   public static final int STYLEABLE_46_INDEX_10 = 10;

   public static final int STYLEABLE_46_INDEX_11 = 11;

   public static final int STYLEABLE_46_INDEX_12 = 12;

   /**
    * Named indexes resume at 15, which reads 2130969538; the next field, 16, reads 2130969782, the
    * last element.
    */
   public static final int STYLEABLE_46_INDEX_15 = 15;

   public static final int STYLEABLE_46_INDEX_16 = 16;

   public static final int[] STYLEABLE_47 = { 2130968666 };

   public static final int STYLEABLE_47_INDEX_0 = 0;

   public static final int[] STYLEABLE_48 = { 2130969155, 2130969251 };

   public static final int STYLEABLE_48_INDEX_0 = 0;

   public static final int STYLEABLE_48_INDEX_1 = 1;

   public static final int[] STYLEABLE_49 = { 2130969057, 2130969058, 2130969059,
      2130969060, 2130969061, 2130969062, 2130969063 };

   public static final int[] STYLEABLE_50 = { 16844082, 16844083, 16844095,
      16844143, 16844144, 2130969055, 2130969064, 2130969065, 2130969066,
      2130969779 };

   public static final int[] STYLEABLE_51 = { 16843017, 16843264, 2130969068 };

   public static final int STYLEABLE_51_INDEX_0 = 0;

   public static final int STYLEABLE_51_INDEX_1 = 1;

   public static final int STYLEABLE_51_INDEX_2 = 2;

   public static final int[] STYLEABLE_52 = { 16843165, 16843166, 16843169,
      16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049,
      16844050, 16844051 };

   public static final int[] STYLEABLE_53 = { 16843173, 16844052 };

   public static final int[] STYLEABLE_54 = { 2130968626, 2130968677, 2130968698,
      2130968868, 2130968888, 2130969112, 2130969113, 2130969114, 2130969115,
      2130969393, 2130969487, 2130969488, 2130969489, 2130969796 };

   public static final int[] STYLEABLE_55 = { 2130969395, 2130969397, 2130969398,
      2130969401 };

   /**
    * Nineteen ids. It starts with 16843551, as STYLEABLE_57 and STYLEABLE_59 do, but it keeps
    * 16843552 and 16843553, which those two sets pass over, so from position 1 onward its
    * positions do not line up with theirs.
    */
   public static final int[] STYLEABLE_56 = { 16843551, 16843552, 16843553,
      16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560,
      16843770, 16843840, 2130968890, 2130969070, 2130969359, 2130969361,
      2130969770, 2130969772, 2130969774 };

   /**
    * Twenty-one ids that agree with STYLEABLE_59 at positions 0 to 15. At position 16 this set
    * holds 2130969799 while STYLEABLE_59 holds 2130969798, so the shared ids 2130969799 to
    * 2130969802 sit at positions 16 to 19 here and at 17 to 20 there.
    */
   public static final int[] STYLEABLE_57 = { 16843551, 16843554, 16843555,
      16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840,
      2130968890, 2130969070, 2130969359, 2130969361, 2130969772, 2130969774,
      2130969799, 2130969800, 2130969801, 2130969802, 2130969803 };

   public static final int[] STYLEABLE_58 = { 2130968890, 2130968934, 2130969070,
      2130969166, 2130969361, 2130969410, 2130969412, 2130969413, 2130969414,
      2130969415, 2130969548, 2130969772 };

   public static final int[] STYLEABLE_59 = { 16843551, 16843554, 16843555,
      16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840,
      2130968890, 2130969070, 2130969359, 2130969361, 2130969772, 2130969774,
      2130969798, 2130969799, 2130969800, 2130969801, 2130969802 };

   public static final int[] STYLEABLE_60 = { 2130969070, 2130969361, 2130969362,
      2130969363, 2130969379, 2130969381, 2130969382, 2130969776, 2130969777,
      2130969778, 2130969791, 2130969792, 2130969793 };

   /**
    * A large unnamed set that shares much of the run from 2130969183 upward with STYLEABLE_35,
    * STYLEABLE_36 and STYLEABLE_38. Within that run it steps from 2130969216 straight to
    * 2130969218, and it ends with 2130969312, 2130969316, 2130969324 and 2130969329, which those
    * sets do not hold.
    */
   public static final int[] STYLEABLE_61 = { 16842948, 16842996, 16842997,
      16842999, 16843000, 16843001, 16843002, 16843701, 16843702, 2130968663,
      2130968664, 2130968665, 2130968731, 2130968849, 2130968850, 2130969074,
      2130969183, 2130969184, 2130969185, 2130969186, 2130969187, 2130969188,
      2130969189, 2130969190, 2130969191, 2130969192, 2130969193, 2130969194,
      2130969195, 2130969196, 2130969197, 2130969198, 2130969199, 2130969200,
      2130969201, 2130969202, 2130969203, 2130969204, 2130969205, 2130969206,
      2130969207, 2130969208, 2130969209, 2130969210, 2130969211, 2130969212,
      2130969213, 2130969214, 2130969215, 2130969216, 2130969218, 2130969219,
      2130969220, 2130969221, 2130969222, 2130969223, 2130969224, 2130969225,
      2130969226, 2130969227, 2130969228, 2130969230, 2130969231, 2130969232,
      2130969233, 2130969234, 2130969235, 2130969236, 2130969237, 2130969238,
      2130969241, 2130969246, 2130969312, 2130969316, 2130969324, 2130969329 };

   public static final int[] STYLEABLE_62 = { 16842927, 16842948, 16843046,
      16843047, 16843048, 2130968923, 2130968928, 2130969318, 2130969537 };

   public static final int[] STYLEABLE_63 = { 16842931, 16842996, 16842997,
      16843137 };

   public static final int[] STYLEABLE_64 = { 2130969116, 2130969120 };

   public static final int[] STYLEABLE_65 = { 16843436, 16843437 };

   /**
    * Four consecutive ids, 2130968647 to 2130968650, each named by its position. Here the id
    * happens to equal 2130968647 plus the index, but that holds only for such an unbroken run.
    */
   public static final int[] STYLEABLE_66 = { 2130968647, 2130968648, 2130968649,
      2130968650 };

   public static final int STYLEABLE_66_INDEX_0 = 0;

   public static final int STYLEABLE_66_INDEX_1 = 1;

   public static final int STYLEABLE_66_INDEX_2 = 2;

   public static final int STYLEABLE_66_INDEX_3 = 3;

   public static final int[] STYLEABLE_67 = { 2130969271, 2130969272, 2130969273,
      2130969274, 2130969275, 2130969276 };

   /**
    * One id, 16843296, named at position 0; the same id is at position 2 of STYLEABLE_106.
    */
   public static final int[] STYLEABLE_68 = { 16843296 };

   public static final int STYLEABLE_68_INDEX_0 = 0;

   /**
    * Twenty-one ids at positions 0 to 20. The named indexes run from 0 to 16 and then 19 and 20,
    * so 2130969507 and 2130969510 at positions 17 and 18 have no fields here.
    */
   public static final int[] STYLEABLE_69 = { 16842964, 16843191, 16843192,
      16843193, 16843194, 16843237, 2130968654, 2130968655, 2130968876,
      2130968956, 2130969097, 2130969099, 2130969100, 2130969101, 2130969104,
      2130969105, 2130969485, 2130969507, 2130969510, 2130969581, 2130969582 };

   public static final int STYLEABLE_69_INDEX_0 = 0;

   public static final int STYLEABLE_69_INDEX_1 = 1;

   public static final int STYLEABLE_69_INDEX_2 = 2;

   public static final int STYLEABLE_69_INDEX_3 = 3;

   public static final int STYLEABLE_69_INDEX_4 = 4;

   public static final int STYLEABLE_69_INDEX_5 = 5;

   public static final int STYLEABLE_69_INDEX_6 = 6;

   public static final int STYLEABLE_69_INDEX_7 = 7;

   public static final int STYLEABLE_69_INDEX_8 = 8;

   public static final int STYLEABLE_69_INDEX_9 = 9;

   public static final int STYLEABLE_69_INDEX_10 = 10;

   public static final int STYLEABLE_69_INDEX_11 = 11;

   public static final int STYLEABLE_69_INDEX_12 = 12;

   public static final int STYLEABLE_69_INDEX_13 = 13;

   public static final int STYLEABLE_69_INDEX_14 = 14;

   public static final int STYLEABLE_69_INDEX_15 = 15;

   public static final int STYLEABLE_69_INDEX_16 = 16;

   /**
    * Reads 2130969581, and INDEX_20 reads 2130969582. The same pair ends STYLEABLE_73 at positions
    * 10 and 11 and STYLEABLE_108 at positions 9 and 10.
    */
   public static final int STYLEABLE_69_INDEX_19 = 19;

   public static final int STYLEABLE_69_INDEX_20 = 20;

   public static final int[] STYLEABLE_70 = { 2130968737, 2130969504, 2130969547 };

   public static final int STYLEABLE_70_INDEX_0 = 0;

   public static final int STYLEABLE_70_INDEX_1 = 1;

   public static final int STYLEABLE_70_INDEX_2 = 2;

   /**
    * Ten ids. Named indexes are 1 to 4 and 6 to 9, so position 0, holding 16843277, and position
    * 5, holding 2130969375, have no fields in this class.
    */
   public static final int[] STYLEABLE_71 = { 16843277, 2130968901, 2130968902,
      2130968903, 2130968904, 2130969375, 2130969471, 2130969825, 2130969826,
      2130969827 };

   public static final int STYLEABLE_71_INDEX_1 = 1;

   public static final int STYLEABLE_71_INDEX_2 = 2;

   public static final int STYLEABLE_71_INDEX_3 = 3;

   public static final int STYLEABLE_71_INDEX_4 = 4;

   /**
    * The numbering skips 5 here: this field reads 2130969471, and indexes 7 to 9 read the run
    * 2130969825 to 2130969827.
    */
   public static final int STYLEABLE_71_INDEX_6 = 6;

   public static final int STYLEABLE_71_INDEX_7 = 7;

   public static final int STYLEABLE_71_INDEX_8 = 8;

   public static final int STYLEABLE_71_INDEX_9 = 9;

   /**
    * Ten ids, all named. Its first four, 16843191 to 16843194, also sit at positions 1 to 4 of
    * STYLEABLE_69, one later than here, because STYLEABLE_69 starts with 16842964.
    */
   public static final int[] STYLEABLE_72 = { 16843191, 16843192, 16843193,
      16843194, 2130969136, 2130969148, 2130969149, 2130969156, 2130969157,
      2130969161 };

   public static final int STYLEABLE_72_INDEX_0 = 0;

   public static final int STYLEABLE_72_INDEX_1 = 1;

   public static final int STYLEABLE_72_INDEX_2 = 2;

   public static final int STYLEABLE_72_INDEX_3 = 3;

   public static final int STYLEABLE_72_INDEX_4 = 4;

   public static final int STYLEABLE_72_INDEX_5 = 5;

   public static final int STYLEABLE_72_INDEX_6 = 6;

   public static final int STYLEABLE_72_INDEX_7 = 7;

   public static final int STYLEABLE_72_INDEX_8 = 8;

   public static final int STYLEABLE_72_INDEX_9 = 9;

   /**
    * Twelve ids. Named indexes cover 0 to 6 and then 10 and 11, leaving positions 7 to 9, which
    * hold 2130969507, 2130969510 and 2130969575, without fields here.
    */
   public static final int[] STYLEABLE_73 = { 16843237, 2130968716, 2130968739,
      2130968741, 2130968742, 2130968743, 2130969485, 2130969507, 2130969510,
      2130969575, 2130969581, 2130969582 };

   public static final int STYLEABLE_73_INDEX_0 = 0;

   public static final int STYLEABLE_73_INDEX_1 = 1;

   public static final int STYLEABLE_73_INDEX_2 = 2;

   public static final int STYLEABLE_73_INDEX_3 = 3;

   public static final int STYLEABLE_73_INDEX_4 = 4;

   public static final int STYLEABLE_73_INDEX_5 = 5;

   public static final int STYLEABLE_73_INDEX_6 = 6;

   public static final int STYLEABLE_73_INDEX_10 = 10;

   public static final int STYLEABLE_73_INDEX_11 = 11;

   /**
    * Identical in content to STYLEABLE_76, and each has its own two index fields with equal
    * values. Since the contents match, either pair of fields reads the same ids from either array,
    * but the arrays are separate objects, so a write to one would not appear in the other.
    */
   public static final int[] STYLEABLE_74 = { 2130968711, 2130969784 };

   public static final int STYLEABLE_74_INDEX_0 = 0;

   public static final int STYLEABLE_74_INDEX_1 = 1;

   public static final int[] STYLEABLE_75 = { 2130968924, 2130968926, 2130968927,
      2130968929 };

   public static final int[] STYLEABLE_76 = { 2130968711, 2130969784 };

   public static final int STYLEABLE_76_INDEX_0 = 0;

   public static final int STYLEABLE_76_INDEX_1 = 1;

   /**
    * Holds just 2130969507 and 2130969510, both named. These are the same two ids that several
    * larger sets, such as STYLEABLE_46 and STYLEABLE_69, hold at positions without fields.
    */
   public static final int[] STYLEABLE_77 = { 2130969507, 2130969510 };

   public static final int STYLEABLE_77_INDEX_0 = 0;

   public static final int STYLEABLE_77_INDEX_1 = 1;

   /**
    * Differs from STYLEABLE_79 only at position 0, which holds 16843958 here and 16842804 there.
    * Positions 1 and 2 hold the same ids in both, so STYLEABLE_78_INDEX_1 and STYLEABLE_79_INDEX_1
    * read equal values.
    */
   public static final int[] STYLEABLE_78 = { 16843958, 16844159, 2130969250 };

   public static final int STYLEABLE_78_INDEX_0 = 0;

   public static final int STYLEABLE_78_INDEX_1 = 1;

   public static final int STYLEABLE_78_INDEX_2 = 2;

   public static final int[] STYLEABLE_79 = { 16842804, 16844159, 2130969250 };

   public static final int STYLEABLE_79_INDEX_0 = 0;

   public static final int STYLEABLE_79_INDEX_1 = 1;

   public static final int STYLEABLE_79_INDEX_2 = 2;

   public static final int[] STYLEABLE_80 = { 2130968782, 2130969167 };

   public static final int[] STYLEABLE_81 = { 2130969368, 2130969590, 2130969731 };

   public static final int STYLEABLE_81_INDEX_0 = 0;

   public static final int STYLEABLE_81_INDEX_1 = 1;

   public static final int STYLEABLE_81_INDEX_2 = 2;

   /**
    * Shares ids with STYLEABLE_83 at shifted positions: 16842766 is at position 0 here and 1
    * there, and 16843156 is at 2 here and 4 there.
    */
   public static final int[] STYLEABLE_82 = { 16842766, 16842960, 16843156,
      16843230, 16843231, 16843232 };

   public static final int[] STYLEABLE_83 = { 16842754, 16842766, 16842960,
      16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235,
      16843236, 16843237, 16843375, 2130968591, 2130968611, 2130968613,
      2130968625, 2130968853, 2130969104, 2130969105, 2130969378, 2130969535,
      2130969755 };

   public static final int[] STYLEABLE_84 = { 16842926, 16843052, 16843053,
      16843054, 16843055, 16843056, 16843057, 2130969459, 2130969583 };

   public static final int[] STYLEABLE_85 = { 2130969330, 2130969331, 2130969332,
      2130969333, 2130969334, 2130969335 };

   public static final int[] STYLEABLE_86 = { 2130968627, 2130968629, 2130968934,
      2130969358, 2130969360, 2130969410, 2130969464, 2130969465, 2130969466,
      2130969772 };

   public static final int[] STYLEABLE_87 = { 2130969380, 2130969383 };

   public static final int[] STYLEABLE_88 = { 2130968632, 2130968889, 2130969175,
      2130969336, 2130969359, 2130969539 };

   public static final int[] STYLEABLE_89 = { 2130968905, 2130969176 };

   public static final int[] STYLEABLE_90 = { 2130969640, 2130969641, 2130969642 };

   public static final int[] STYLEABLE_91 = { 16843093, 16843097, 16843173,
      2130969270, 2130969507 };

   public static final int STYLEABLE_91_INDEX_0 = 0;

   public static final int STYLEABLE_91_INDEX_1 = 1;

   public static final int STYLEABLE_91_INDEX_2 = 2;

   public static final int STYLEABLE_91_INDEX_3 = 3;

   public static final int STYLEABLE_91_INDEX_4 = 4;

   /**
    * Fourteen ids, every position from 0 to 13 named. It starts with 2130968654 and 2130968956,
    * ids that also appear in STYLEABLE_111 at positions 4 and 6.
    */
   public static final int[] STYLEABLE_92 = { 2130968654, 2130968956, 2130969134,
      2130969135, 2130969140, 2130969141, 2130969145, 2130969146, 2130969147,
      2130969159, 2130969160, 2130969161, 2130969172, 2130969319 };

   public static final int STYLEABLE_92_INDEX_0 = 0;

   public static final int STYLEABLE_92_INDEX_1 = 1;

   public static final int STYLEABLE_92_INDEX_2 = 2;

   public static final int STYLEABLE_92_INDEX_3 = 3;

   public static final int STYLEABLE_92_INDEX_4 = 4;

   public static final int STYLEABLE_92_INDEX_5 = 5;

   public static final int STYLEABLE_92_INDEX_6 = 6;

   public static final int STYLEABLE_92_INDEX_7 = 7;

   public static final int STYLEABLE_92_INDEX_8 = 8;

   public static final int STYLEABLE_92_INDEX_9 = 9;

   public static final int STYLEABLE_92_INDEX_10 = 10;

   public static final int STYLEABLE_92_INDEX_11 = 11;

   public static final int STYLEABLE_92_INDEX_12 = 12;

   public static final int STYLEABLE_92_INDEX_13 = 13;

   public static final int[] STYLEABLE_93 = { 2130969077, 2130969143, 2130969320 };

   /**
    * Thirty-four ids, none named. 16842931 opens it, and 2130969507 and 2130969510 sit at
    * positions 27 and 28.
    */
   public static final int[] STYLEABLE_94 = { 16842931, 16842964, 16842973,
      16843039, 2130968683, 2130968926, 2130968927, 2130968945, 2130968956,
      2130969077, 2130969135, 2130969137, 2130969139, 2130969140, 2130969141,
      2130969142, 2130969148, 2130969149, 2130969150, 2130969151, 2130969152,
      2130969153, 2130969154, 2130969158, 2130969161, 2130969162, 2130969319,
      2130969507, 2130969510, 2130969584, 2130969585, 2130969586, 2130969587,
      2130969756 };

   public static final int[] STYLEABLE_95 = { 2130968779, 2130969639 };

   public static final int[] STYLEABLE_96 = { 2130968637, 2130968931, 2130968932,
      2130968933, 2130969249, 2130969308, 2130969315, 2130969364, 2130969373,
      2130969385, 2130969486, 2130969559, 2130969560, 2130969561, 2130969562,
      2130969563, 2130969757, 2130969758, 2130969759 };

   public static final int[] STYLEABLE_97 = { 16843126, 16843465, 2130969392 };

   public static final int[] STYLEABLE_98 = { 2130969572 };

   public static final int[] STYLEABLE_99 = { 16842972, 16843551, 2130969217,
      2130969359, 2130969794 };

   public static final int[] STYLEABLE_100 = { 2130969299 };

   public static final int STYLEABLE_100_INDEX_0 = 0;

   public static final int[] STYLEABLE_101 = { 2130969327, 2130969786 };

   public static final int[] STYLEABLE_102 = { 2130969394, 2130969400 };

   public static final int[] STYLEABLE_103 = { 16842948, 16842987, 16842993,
      2130969018, 2130969019, 2130969020, 2130969021, 2130969022, 2130969177,
      2130969484, 2130969553, 2130969565 };

   public static final int[] STYLEABLE_104 = { 2130969129 };

   /**
    * Holds 2130968673, which STYLEABLE_23 does not contain, even though that set's ids run from
    * 2130968668 to 2130968676 across positions 4 to 11 and pass over it, so nearby ids in one set
    * say nothing about membership.
    */
   public static final int[] STYLEABLE_105 = { 2130968673 };

   public static final int STYLEABLE_105_INDEX_0 = 0;

   public static final int[] STYLEABLE_106 = { 16842970, 16843039, 16843296,
      16843364, 2130968784, 2130968844, 2130968906, 2130969073, 2130969106,
      2130969174, 2130969467, 2130969468, 2130969495, 2130969496, 2130969588,
      2130969598, 2130969795 };

   /**
    * Ten ids, all named. They ascend from 2130968871 but skip 2130968876 between positions 4 and
    * 5, so from position 5 onward the id is 2130968872 plus the index rather than 2130968871 plus
    * it; for example, index 5 reads 2130968877.
    */
   public static final int[] STYLEABLE_107 = { 2130968871, 2130968872, 2130968873,
      2130968874, 2130968875, 2130968877, 2130968878, 2130968879, 2130968880,
      2130968881 };

   public static final int STYLEABLE_107_INDEX_0 = 0;

   public static final int STYLEABLE_107_INDEX_1 = 1;

   public static final int STYLEABLE_107_INDEX_2 = 2;

   public static final int STYLEABLE_107_INDEX_3 = 3;

   public static final int STYLEABLE_107_INDEX_4 = 4;

   public static final int STYLEABLE_107_INDEX_5 = 5;

   public static final int STYLEABLE_107_INDEX_6 = 6;

   public static final int STYLEABLE_107_INDEX_7 = 7;

   public static final int STYLEABLE_107_INDEX_8 = 8;

   public static final int STYLEABLE_107_INDEX_9 = 9;

   /**
    * Eleven ids. Named indexes cover 0 to 6 and then 9 and 10, so 2130969507 and 2130969510 at
    * positions 7 and 8 have no fields. Positions 0 to 6 hold 2130968860 to 2130968866, and five of
    * those seven, all but 2130968862 and 2130968865, also sit in STYLEABLE_25 at positions 8 to
    * 12.
    */
   public static final int[] STYLEABLE_108 = { 2130968860, 2130968861, 2130968862,
      2130968863, 2130968864, 2130968865, 2130968866, 2130969507, 2130969510,
      2130969581, 2130969582 };

   public static final int STYLEABLE_108_INDEX_0 = 0;

   public static final int STYLEABLE_108_INDEX_1 = 1;

   public static final int STYLEABLE_108_INDEX_2 = 2;

   public static final int STYLEABLE_108_INDEX_3 = 3;

   public static final int STYLEABLE_108_INDEX_4 = 4;

   public static final int STYLEABLE_108_INDEX_5 = 5;

   public static final int STYLEABLE_108_INDEX_6 = 6;

   public static final int STYLEABLE_108_INDEX_9 = 9;

   public static final int STYLEABLE_108_INDEX_10 = 10;

   public static final int[] STYLEABLE_109 = { 16842766, 16842788, 16843078,
      16843486, 16843487, 2130969075, 2130969076, 2130969170, 2130969171,
      2130969711, 2130969712, 2130969713, 2130969714, 2130969715, 2130969719,
      2130969720, 2130969721, 2130969725, 2130969762, 2130969763, 2130969764,
      2130969766 };

   public static final int[] STYLEABLE_110 = { 2130969550, 2130969551, 2130969552 };

   public static final int[] STYLEABLE_111 = { 16843039, 2130968612, 2130968630,
      2130968651, 2130968654, 2130968655, 2130968956, 2130969309 };

   public static final int STYLEABLE_111_INDEX_0 = 0;

   public static final int STYLEABLE_111_INDEX_1 = 1;

   public static final int STYLEABLE_111_INDEX_2 = 2;

   public static final int STYLEABLE_111_INDEX_3 = 3;

   public static final int STYLEABLE_111_INDEX_4 = 4;

   public static final int STYLEABLE_111_INDEX_5 = 5;

   public static final int STYLEABLE_111_INDEX_6 = 6;

   public static final int STYLEABLE_111_INDEX_7 = 7;

   public static final int[] STYLEABLE_112 = { 16842930, 16843126, 16843131,
      16843362, 2130969444 };

   public static final int[] STYLEABLE_113 = { 16842960, 2130968851 };

   /**
    * A second array whose contents match STYLEABLE_8 element by element and in the same order, yet
    * it is held and allocated as its own object.
    */
   public static final int[] STYLEABLE_114 = { 16843036, 16843156, 16843157,
      16843158, 16843532, 16843533 };

   public static final int[] STYLEABLE_115 = { 16843161 };

   public static final int[] STYLEABLE_116 = { 2130968907 };

   public static final int[] STYLEABLE_117 = { 16843044, 16843045, 16843074,
      2130969541, 2130969558, 2130969603, 2130969604, 2130969608, 2130969716,
      2130969717, 2130969718, 2130969761, 2130969768, 2130969769 };

   /**
    * Holds only 2130969784, the id found at position 1 of both STYLEABLE_74 and STYLEABLE_76.
    */
   public static final int[] STYLEABLE_118 = { 2130969784 };

   public static final int[] STYLEABLE_119 = { 16842754, 16842994, 16843087 };

   /**
    * Twenty-six ids, every position from 0 to 25 named. Positions 0 to 21 hold the unbroken run
    * 2130969611 to 2130969632, and then the ids skip values, so STYLEABLE_120_INDEX_22 reads
    * 2130969634 rather than 2130969633; only the position, not an id offset, finds the right
    * entry.
    */
   public static final int[] STYLEABLE_120 = { 2130969611, 2130969612, 2130969613,
      2130969614, 2130969615, 2130969616, 2130969617, 2130969618, 2130969619,
      2130969620, 2130969621, 2130969622, 2130969623, 2130969624, 2130969625,
      2130969626, 2130969627, 2130969628, 2130969629, 2130969630, 2130969631,
      2130969632, 2130969634, 2130969636, 2130969637, 2130969638 };

   public static final int STYLEABLE_120_INDEX_0 = 0;

   public static final int STYLEABLE_120_INDEX_1 = 1;

   public static final int STYLEABLE_120_INDEX_2 = 2;

   public static final int STYLEABLE_120_INDEX_3 = 3;

   public static final int STYLEABLE_120_INDEX_4 = 4;

   public static final int STYLEABLE_120_INDEX_5 = 5;

   public static final int STYLEABLE_120_INDEX_6 = 6;

   public static final int STYLEABLE_120_INDEX_7 = 7;

   public static final int STYLEABLE_120_INDEX_8 = 8;

   public static final int STYLEABLE_120_INDEX_9 = 9;

   public static final int STYLEABLE_120_INDEX_10 = 10;

   public static final int STYLEABLE_120_INDEX_11 = 11;

   public static final int STYLEABLE_120_INDEX_12 = 12;

   public static final int STYLEABLE_120_INDEX_13 = 13;

   public static final int STYLEABLE_120_INDEX_14 = 14;

   public static final int STYLEABLE_120_INDEX_15 = 15;

   public static final int STYLEABLE_120_INDEX_16 = 16;

   public static final int STYLEABLE_120_INDEX_17 = 17;

   public static final int STYLEABLE_120_INDEX_18 = 18;

   public static final int STYLEABLE_120_INDEX_19 = 19;

   public static final int STYLEABLE_120_INDEX_20 = 20;

   public static final int STYLEABLE_120_INDEX_21 = 21;

   public static final int STYLEABLE_120_INDEX_22 = 22;

   public static final int STYLEABLE_120_INDEX_23 = 23;

   public static final int STYLEABLE_120_INDEX_24 = 24;

   public static final int STYLEABLE_120_INDEX_25 = 25;

   /**
    * Sixteen ids. Named indexes cover 0 to 10 and then 12 and 14, so positions 11, 13 and 15,
    * which hold 16844165, 2130969065 and 2130969698, have no fields here.
    */
   public static final int[] STYLEABLE_121 = { 16842901, 16842902, 16842903,
      16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108,
      16843692, 16844165, 2130969056, 2130969065, 2130969643, 2130969698 };

   public static final int STYLEABLE_121_INDEX_0 = 0;

   public static final int STYLEABLE_121_INDEX_1 = 1;

   public static final int STYLEABLE_121_INDEX_2 = 2;

   public static final int STYLEABLE_121_INDEX_3 = 3;

   public static final int STYLEABLE_121_INDEX_4 = 4;

   public static final int STYLEABLE_121_INDEX_5 = 5;

   public static final int STYLEABLE_121_INDEX_6 = 6;

   public static final int STYLEABLE_121_INDEX_7 = 7;

   public static final int STYLEABLE_121_INDEX_8 = 8;

   public static final int STYLEABLE_121_INDEX_9 = 9;

   public static final int STYLEABLE_121_INDEX_10 = 10;

   /**
    * Reads 2130969056. The next named index after it is 14, which reads 2130969643.
    */
   public static final int STYLEABLE_121_INDEX_12 = 12;

   public static final int STYLEABLE_121_INDEX_14 = 14;

   public static final int[] STYLEABLE_122 = { 2130969693 };

   public static final int STYLEABLE_122_INDEX_0 = 0;

   /**
    * Sixty-five ids at positions 0 to 64, the largest set with named indexes. The fields below
    * cover 0 to 54 and 57 to 64, leaving 2130969507 and 2130969510 at positions 55 and 56 without
    * fields.
    */
   public static final int[] STYLEABLE_123 = { 16842766, 16842906, 16843039,
      16843071, 16843088, 2130968687, 2130968688, 2130968689, 2130968690,
      2130968691, 2130968692, 2130968693, 2130968694, 2130968695, 2130968696,
      2130968697, 2130968882, 2130968883, 2130968884, 2130968885, 2130968886,
      2130968887, 2130968974, 2130968975, 2130968976, 2130968977, 2130968978,
      2130968979, 2130968985, 2130968986, 2130968987, 2130968988, 2130968989,
      2130968991, 2130968992, 2130968995, 2130969079, 2130969081, 2130969082,
      2130969083, 2130969088, 2130969089, 2130969090, 2130969091, 2130969405,
      2130969406, 2130969407, 2130969408, 2130969409, 2130969437, 2130969438,
      2130969439, 2130969456, 2130969457, 2130969458, 2130969507, 2130969510,
      2130969567, 2130969568, 2130969569, 2130969570, 2130969571, 2130969595,
      2130969596, 2130969597 };

   public static final int STYLEABLE_123_INDEX_0 = 0;

   public static final int STYLEABLE_123_INDEX_1 = 1;

   public static final int STYLEABLE_123_INDEX_2 = 2;

   public static final int STYLEABLE_123_INDEX_3 = 3;

   public static final int STYLEABLE_123_INDEX_4 = 4;

   public static final int STYLEABLE_123_INDEX_5 = 5;

   public static final int STYLEABLE_123_INDEX_6 = 6;

   public static final int STYLEABLE_123_INDEX_7 = 7;

   public static final int STYLEABLE_123_INDEX_8 = 8;

   public static final int STYLEABLE_123_INDEX_9 = 9;

   public static final int STYLEABLE_123_INDEX_10 = 10;

   public static final int STYLEABLE_123_INDEX_11 = 11;

   public static final int STYLEABLE_123_INDEX_12 = 12;

   public static final int STYLEABLE_123_INDEX_13 = 13;

   public static final int STYLEABLE_123_INDEX_14 = 14;

   public static final int STYLEABLE_123_INDEX_15 = 15;

   public static final int STYLEABLE_123_INDEX_16 = 16;

   public static final int STYLEABLE_123_INDEX_17 = 17;

   public static final int STYLEABLE_123_INDEX_18 = 18;

   public static final int STYLEABLE_123_INDEX_19 = 19;

   public static final int STYLEABLE_123_INDEX_20 = 20;

   public static final int STYLEABLE_123_INDEX_21 = 21;

   public static final int STYLEABLE_123_INDEX_22 = 22;

   public static final int STYLEABLE_123_INDEX_23 = 23;

   public static final int STYLEABLE_123_INDEX_24 = 24;

   public static final int STYLEABLE_123_INDEX_25 = 25;

   public static final int STYLEABLE_123_INDEX_26 = 26;

   public static final int STYLEABLE_123_INDEX_27 = 27;

   public static final int STYLEABLE_123_INDEX_28 = 28;

   public static final int STYLEABLE_123_INDEX_29 = 29;

   public static final int STYLEABLE_123_INDEX_30 = 30;

   public static final int STYLEABLE_123_INDEX_31 = 31;

   public static final int STYLEABLE_123_INDEX_32 = 32;

   public static final int STYLEABLE_123_INDEX_33 = 33;

   public static final int STYLEABLE_123_INDEX_34 = 34;

   public static final int STYLEABLE_123_INDEX_35 = 35;

   public static final int STYLEABLE_123_INDEX_36 = 36;

   public static final int STYLEABLE_123_INDEX_37 = 37;

   public static final int STYLEABLE_123_INDEX_38 = 38;

   public static final int STYLEABLE_123_INDEX_39 = 39;

   public static final int STYLEABLE_123_INDEX_40 = 40;

   public static final int STYLEABLE_123_INDEX_41 = 41;

   public static final int STYLEABLE_123_INDEX_42 = 42;

   public static final int STYLEABLE_123_INDEX_43 = 43;

   public static final int STYLEABLE_123_INDEX_44 = 44;

   public static final int STYLEABLE_123_INDEX_45 = 45;

   public static final int STYLEABLE_123_INDEX_46 = 46;

   public static final int STYLEABLE_123_INDEX_47 = 47;

   public static final int STYLEABLE_123_INDEX_48 = 48;

   public static final int STYLEABLE_123_INDEX_49 = 49;

   public static final int STYLEABLE_123_INDEX_50 = 50;

   public static final int STYLEABLE_123_INDEX_51 = 51;

   public static final int STYLEABLE_123_INDEX_52 = 52;

   public static final int STYLEABLE_123_INDEX_53 = 53;

   public static final int STYLEABLE_123_INDEX_54 = 54;

   /**
    * Named indexes resume here at 57, which reads 2130969567. They end at 64, which reads
    * 2130969597, the last element, since 64 is the length 65 minus one.
    */
   public static final int STYLEABLE_123_INDEX_57 = 57;

   public static final int STYLEABLE_123_INDEX_58 = 58;

   public static final int STYLEABLE_123_INDEX_59 = 59;

   public static final int STYLEABLE_123_INDEX_60 = 60;

   public static final int STYLEABLE_123_INDEX_61 = 61;

   public static final int STYLEABLE_123_INDEX_62 = 62;

   public static final int STYLEABLE_123_INDEX_63 = 63;

   public static final int STYLEABLE_123_INDEX_64 = 64;

   /**
    * Three ids, all named. 16842804 at position 0 is also the first id of STYLEABLE_17,
    * STYLEABLE_26, STYLEABLE_79 and STYLEABLE_126.
    */
   public static final int[] STYLEABLE_124 = { 16842804, 2130968980, 2130968981 };

   public static final int STYLEABLE_124_INDEX_0 = 0;

   public static final int STYLEABLE_124_INDEX_1 = 1;

   public static final int STYLEABLE_124_INDEX_2 = 2;

   /**
    * Thirty ids, none named. The run 2130968854 to 2130968859 occupies positions 5 to 10 here but
    * positions 3 to 8 in STYLEABLE_1.
    */
   public static final int[] STYLEABLE_125 = { 16842927, 16843072, 2130968705,
      2130968792, 2130968793, 2130968854, 2130968855, 2130968856, 2130968857,
      2130968858, 2130968859, 2130969268, 2130969269, 2130969310, 2130969319,
      2130969366, 2130969367, 2130969444, 2130969589, 2130969592, 2130969593,
      2130969730, 2130969734, 2130969735, 2130969736, 2130969737, 2130969738,
      2130969739, 2130969742, 2130969743 };

   public static final int[] STYLEABLE_126 = { 16842804, 16842904, 16842965,
      16842998, 16843071, 16843072, 16843087, 2130968654 };

   /**
    * Twelve ids, none named. The ids 16843552 to 16843560 ascend without a break across positions
    * 0 to 8 and are followed by 16843770, 16843840 and 2130969770.
    */
   public static final int[] STYLEABLE_127 = { 16843552, 16843553, 16843554,
      16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770,
      16843840, 2130969770 };

   public static final int[] STYLEABLE_128 = { 16842960, 2130968644, 2130968847,
      2130968848, 2130968950, 2130969176, 2130969356, 2130969410, 2130969566,
      2130969771, 2130969773 };

   public static final int[] STYLEABLE_129 = { 2130968851, 2130969480, 2130969481,
      2130969482, 2130969483 };

   public static final int[] STYLEABLE_130 = { 16842752, 16842970, 2130969396,
      2130969399, 2130969708 };

   /**
    * Three ids, none named: 16842964 followed by 2130968654 and 2130968655, the same pair that
    * sits at positions 1 and 2 of STYLEABLE_46.
    */
   public static final int[] STYLEABLE_131 = { 16842964, 2130968654, 2130968655 };

   /**
    * One id, 16842948, which is also at position 0 of STYLEABLE_35, STYLEABLE_61 and STYLEABLE_103
    * and at position 1 of STYLEABLE_62.
    */
   public static final int[] STYLEABLE_132 = { 16842948 };

   /**
    * Three ids, none named. 16842960 at position 0 here is also at position 0 of STYLEABLE_9 and
    * STYLEABLE_128 and at position 1 of STYLEABLE_35 and STYLEABLE_38.
    */
   public static final int[] STYLEABLE_133 = { 16842960, 16842994, 16842995 };
}
