package com.ralvidor.racedata;

import com.ralvidor.bc.GameSession;
import com.ralvidor.bc.GameState;
import com.ralvidor.bc.util.IntPool;
import com.ralvidor.bc.util.TextUtil;
import com.ralvidor.lang.Strings;

/**
 * This class represents the roster of the horses in a race.
 */
public final class HorseTable {
  /**
   * THE critical data array.
   */
  private static byte[] recordData;

  /**
   * Two selection flag bits per record.
   */
  private static byte[] flagBits;

  /**
   * Count of horse unit blocks in this table.
   */
  public static int horseCount;

  /**
   * Length of a unit table block.
   */
  private static final int tableStride = 43;

  /**
   * Length of an individual performance.
   */
  private static final int perfStride = 7;

  /**
   * String builder shared by all.
   */
  private static com.ralvidor.util.CircularCharBuffer textBuilder =
          new com.ralvidor.util.CircularCharBuffer(256);

  /**
   * Accesses a value stored in the table.
   */
  public static int readField(final int recIdx, final int fieldIdx) {
    // Fields 0-3 are single signed bytes, 4-7 are read as little-endian shorts starting at that
    // offset, and anything from 8 on reads as 0.
    int off = recIdx + fieldIdx;
    if (fieldIdx < 4) {
      return recordData[off];
    }
    else if (fieldIdx >= 8) {
      return 0;
    }
    return DataLoader.readShort(recordData, off);
  }

  /**
   * Set up race unit table data.
   */
  public static void load(byte[] bArray, int count) {
    recordData = bArray;
    horseCount = count;
    assignIds();
    randomizeGrade();
    randomizeWeight();
    // Two flag bits per record means four records per byte; (count*2)>>>2 rounds down, so a count
    // that is not a multiple of 4 leaves the last records without a byte.
    flagBits = new byte[(horseCount * 2) >>> 2];
  }

  /**
   * Converts a horse ID into its record table index.
   */
  public static int recordStart(int horseID) {
    // The byte at a performance entry's own offset holds its entry index, so stepping back 8
    // header bytes plus that many 7-byte entries lands on the record start; for example, entry 2
    // at offset 94 gives 94 - (8 + 2*7) = 72.
    return horseID - (8 + recordData[horseID] * perfStride);
  }

  /**
   * Rates a record against the given track preference.
   */
  public static final int computeValue(int idx, int trackPref) {
    // The base score is profile values 3 and 0 plus 100 minus the byte at offset 2, so a higher
    // value at offset 2 lowers the rating.
    int score = ProfileTable.get(readField(idx, 4), 3)
            + ProfileTable.get(readField(idx, 4), 0)
            + 100 - recordData[idx + 2];

    int surface = ProfileTable.get(readField(idx, 4), 5);
    if (surface == trackPref) {
      score = score * 110 / 100;
    }
    else if ((surface == trackPref + 1) || (surface == trackPref - 1)) {
      score = score * 105 / 100;
    }
    else {
      // An off-by-two-or-more surface costs one percent per unit of distance: a preference of 5
      // against a surface of 9 scales the score by 96/100.
      surface = trackPref - surface;
      if (surface < 0) {
        surface = 100 + surface;
      }
      else {
        surface = 100 - surface;
      }
      score = score * surface / 100;
    }

    // This scales the score by 52, since 13000/250 is 52; multiplying before dividing keeps the
    // integer result exact.
    return score * 13000 / 250;
  }

  /**
   * Reads a compact field value.
   */
  private static int readFieldCompact(int unitIdx, int fieldIdx) {
    // Unlike readField, fields 0-4 are single bytes here and field 5 and up are shorts.
    if (fieldIdx < 5) {
      return recordData[unitIdx + fieldIdx];
    }
    else {
      return DataLoader.readShort(recordData, unitIdx + fieldIdx);
    }
  }

  /**
   * Sums a history value over the earlier entries and adds the (scaled) value of the given entry.
   */
  public static int totalRating(int horseID, int field) {
    int score = 0;

    int off = recordStart(horseID);
    int count = recordData[horseID];

    // Performance entries start 8 bytes into the record, after the header.
    int base = off + 8;

    for (int i = 0; i < count; i++) {
      score += readFieldCompact(base + i * perfStride, field);
    }

    int current = readFieldCompact(horseID, field);
    if (!Season.isFinished()) {
      // Before the season ends the current entry counts pro rata by week out of 41, never below 1;
      // for example, week 20 with value 10 gives 10*48 = 480, which is 4.
      int scaled = current * (Season.currentWeek() * 100 / 41);
      if (scaled < 50) {
        current = 1;
      }
      else {
        current = scaled / 100;
      }
    }

    return score + current;
  }

  /**
   * Reads a reserved option flag bit.
   */
  private static boolean isFlagSet(int unitIdx, int flagIdx) {
    // Record number = offset / 43; four records share a byte, and each gets a 2-bit slot holding
    // flag 0 in the low bit and flag 1 in the high bit.
    int off = (unitIdx / tableStride) >>> 2;
    int mask = (1 << (((unitIdx / tableStride) & 0x3) << 1)) << flagIdx;
    return (flagBits[off] & mask) != 0;
  }

  /**
   * Marks a given flag/record pair.
   */
  private static void setFlag(int unitIdx, int flagIdx, boolean on) {
    // Returning early is required because setting is done by adding or subtracting the mask, and
    // adding to a bit that is already set would carry into the neighbouring slot.
    if (on == isFlagSet(unitIdx, flagIdx)) {
      return;
    }
    int off = (unitIdx / tableStride) >>> 2;
    int mask = (1 << (((unitIdx / tableStride) & 0x3) << 1)) << flagIdx;
    if (on) {
      flagBits[off] += mask;
    }
    else {
      flagBits[off] -= mask;
    }
  }

  /**
   * Spreads the profile IDs over randomly chosen records, up to three records per profile.
   */
  private static void fillRandomIds(byte[] intoArray, int floor) {
    IntPool pool = GameSession.utility;
    pool.clear();

    for (int i = 0; i < floor; i++) {
      pool.add(i);
    }

    // Each profile ID goes to at most three random records; when there are more records than three
    // times the profile count, the rest keep whatever bytes are at offset 4.
    for (int i = 0; i < ProfileTable.count; i++) {
      for (int j = 0; j < 3; j++) {
        if (pool.isEmpty()) {
          return;
        }
        int id = pool.removeAt(TextUtil.randomRange(0, pool.size - 1));
        DataLoader.writeShort(intoArray,
                id * tableStride + 4, (short) i);
      }
    }
  }

  /**
   * Creates the name ID table.
   */
  private static void assignIds() {
    IntPool pool = GameSession.utility;
    pool.clear();

    for (int i = 0; i < horseCount; i++) {
      pool.add(i);
    }

    // Name IDs 0..Strings.count-1 are dealt out in random order and repeat in rounds until every
    // record has one, so IDs are unique only if horseCount <= Strings.count.
    while (!pool.isEmpty()) {
      for (short i = 0; (i < Strings.count) && (!pool.isEmpty()); i++) {
        int id = pool.removeAt(TextUtil.randomRange(0, pool.size - 1));
        DataLoader.writeShort(recordData,
                id * tableStride + 6, i);
      }
    }
  }

  /**
   * Randomizes the value at offset 2 of every record.
   */
  private static void randomizeWeight() {
    for (int i = 0; i < recordData.length; i += tableStride) {
      recordData[i + 2] = (byte) TextUtil.randomWeightedInt(30, 40);
    }
  }

  /**
   * Randomizes the value at offset 3 of every record.
   */
  private static void randomizeGrade() {
    for (int i = 0, idx = 0; i < horseCount; i++, idx += tableStride) {
      recordData[idx + 3] =
              (byte) TextUtil.randomRange(0, 2);
    }
  }

  /**
   * Constructs the unit table data.
   */
  public static final byte[] createRecords(int horseCount) {
    // recordData is swapped in only while building, and the previous array is put back before
    // returning; the caller receives the new array.
    byte[] old = recordData;
    byte[] local = recordData = new byte[horseCount * tableStride];
    for (int i = 0, index = 0; i < horseCount; i++, index += tableStride) {
      local[index + 0] = (byte) (i % 2 == 0 ? 1 : 0);
      local[index + 2] = 0;
      local[index + 3] =
              (byte) TextUtil.randomRange(0, 2);
      DataLoader.writeShort(local,
              index + 6, (short) i);
      int baseStat = index + 8;
      // The loop writes five 7-byte performance entries, 35 bytes, after the 8-byte header, which
      // fills the 43-byte stride; byte 0 of each entry holds its index, which recordStart depends
      // on.
      for (int j = 0; j < 5; j++) {
        local[baseStat + 0] = (byte) j;
        local[baseStat + 1] = 0;
        local[baseStat + 3] = 0;
        local[baseStat + 2] = 0;
        local[baseStat + 4] = 0;
        DataLoader.writeShort(local, baseStat + 5,
                (short) TextUtil.randomWeightedInt(5, 10));
        baseStat += perfStride;
      }
    }
    fillRandomIds(local, horseCount);
    recordData = old;
    return local;
  }

  /**
   * Builds the description text of a horse in a race.
   */
  public static String describeHorse(Race r, int index, boolean lean) {
    int curHorse = r.horses[index];
    int start = recordStart(curHorse);
    int age = readFieldCompact(curHorse, 0) + 2;
    int gender = readField(start, 0);
    int equipment = readField(start, 3);
    int skill = ProfileTable.get(readField(start, 4), 3);
    int speed = ProfileTable.get((readField(start, 4)), 0);
    int speedScale;
    if (speed >= 55) {
      speedScale = 5;
    }
    else if (speed >= 50) {
      speedScale = 4;
    }
    else if (speed >= 45) {
      speedScale = 3;
    }
    else if (speed >= 35) {
      speedScale = 2;
    }
    else if (speed >= 20) {
      speedScale = 1;
    }
    else {
      speedScale = 0;
    }
    // Points combine skill with a penalty of 4 for each step that speedScale falls below 5.
    int points = (skill * 2) - ((5 - speedScale) * 4);
    textBuilder.clear();
    TextUtil.appendNameText(start, 11);
    textBuilder.append(TextUtil.textBuffer.toString().trim());
    // Lower tiers get the long single-line name and date unless lean is set; otherwise an age and
    // sex line is shown instead.
    if ((GameState.tier < 3) && (!lean)) {
      textBuilder.append(", ");
      textBuilder.append(Strings.texts[9]
              + r.getHorseName(index));
      textBuilder.append(", ");
      TextUtil.appendDate(curHorse);
      textBuilder.append(Strings.texts[10]
              + TextUtil.textBuffer.toString());
      textBuilder.append("\n");
      textBuilder.append("    ");
    }
    else {
      textBuilder.append('\n');
      textBuilder.append(
              age + Strings.texts[14]);

      if (gender == 0) {
        textBuilder.append((age < 4) ? Strings.texts[2]
                : Strings.texts[0]);
      }
      else {
        textBuilder.append((age < 4) ? Strings.texts[1]
                : Strings.texts[3]);
      }
      textBuilder.append("\n" + Strings.texts[9]
              + r.getHorseName(index));
      TextUtil.appendDate(curHorse);
      textBuilder.append(" "
              + Strings.texts[10]
              + TextUtil.textBuffer.toString());
    }

    textBuilder.append("\n" + Strings.texts[13]
            + Strings.slice(Strings.texts,
            (byte) 4,
            (byte) 6)[equipment]);

    textBuilder.append("\n" + Strings.texts[8]
            + points);
    textBuilder.append("\n" + Strings.texts[12]
            + Strings.slice(Strings.texts,
            (byte) 15,
            (byte) 20)[speedScale]);
    return textBuilder.toString();
  }

  /**
   * Clears the selection flag of every record.
   */
  public static void clearFlags() {
    for (int i = 0, index = 0; i < horseCount; i++, index += tableStride) {
      setFlag(index, 0, false);
    }
  }

  /**
   * Selects a list of horses meeting the given criteria for an upcoming race.
   */
  public static int[] selectRunners(boolean useLayoff, int sex, int type,
                                    int minLowClass, int maxLowClass) {
    IntPool pool = GameSession.utility;
    pool.clear();
    int idx = 0;
    // When useLayoff is set, flag-1 records are not taken directly and every match goes through
    // the candidate pool instead.
    int count = (useLayoff) ?
            TextUtil.randomRange(8, 12) : TextUtil.randomWeightedInt(8, 14);
    int[] pot = new int[count];
    int pick;
    int[] ageClass = new int[count];

    int low;
    int high;
    if (minLowClass == -1) {
      low = 0;
    }
    else {
      low = minLowClass - 2;
    }
    if (maxLowClass == -1) {
      high = 4;
    }
    else {
      high = maxLowClass - 2;
    }

    int index = 0;
    for (int i = 0; (i < horseCount) && (idx < count); i++, index += tableStride) {
      if (matchesFilter(index, sex, type)) {
        if (useLayoff || (!isFlagSet(index, 1))) {
          for (int j = low, crit = index + 8 + low * perfStride; j <= high;
               j++, crit += perfStride) {
            // The required value at field 5 drops by one for each horse already picked.
            if (readFieldCompact(crit, 5) >= 30 - idx) {
              pool.add(crit);
              break;
            }
          }
        }
        else {
          pot[idx] = index + 8
                  + TextUtil.randomRange(low, high) * perfStride;
          ageClass[idx] = readField(index, 6);
          pick = 1;
          // A record is rejected if its name ID (field 6) matches an earlier pick.
          for (int j = 0; j < idx; j++) {
            if (ageClass[j] == ageClass[idx]) {
              pick = 0;
            }
          }
          if (pick != 0) {
            idx++;
            setFlag(index, 0, true);  // reserve the pick
          }
        }
      }
    }

    // The pool is cut to the number of candidates still allowed, 30 minus the picks made so far.
    trimCandidates(pool, 30 - idx);

    // A rejected duplicate rewinds idx, and the cycle counter bounds the retries by the number of
    // records; an early break leaves the remaining slots at 0.
    for (int cycles = 0; idx < count; idx++) {
      if (pool.isEmpty()) {
        break;
      }
      pot[idx] = pool.removeAt(TextUtil.randomRange(0, pool.size - 1));
      ageClass[idx] = readField(recordStart(pot[idx]), 6);
      pick = 1;
      for (int j = 0; j < idx; j++) {
        if (ageClass[j] == ageClass[idx]) {
          pick = 0;
        }
      }
      if (pick != 0) {
        setFlag(recordStart(pot[idx]), 0, true);  // reserve this horse
      }
      else {
        idx--;  // set back and try again
      }
      cycles++;
      // This guards against endless retries when the pool cannot supply enough distinct names;
      // the loop also ends once the pool is empty.
      if (cycles > recordData.length / tableStride) {
        System.err.println("CheckCycles reached.");
        break;
      }
    }
    return pot;
  }

  /**
   * Compare filters against the known expectations.
   */
  private static boolean matchesFilter(int recIdx, int sexReq, int typeReq) {
    if ((sexReq != -1) && (readField(recIdx, 0) != sexReq)) {
      return false;
    }
    if ((typeReq != -1)
            && ((ProfileTable.get(readField(recIdx, 4), 4) != typeReq))) {
      return false;
    }
    if (isFlagSet(recIdx, 0)) {
      return false;
    }
    return true;
  }

  /**
   * Drops duplicate entries of the same record and trims the candidate pool down to the limit.
   */
  private static void trimCandidates(IntPool pool, int limit) {
    int i = 0;
    while (i < pool.size) {
      int start = recordStart(pool.get(i));
      int score = score(pool.get(i));
      boolean skip = false;
      int j = i + 1;
      while (j < pool.size) {
        // Only one entry per record survives, and the one with the higher score wins; removing
        // index i shifts the later entries down, so j is not advanced after a removal.
        if (start == recordStart(pool.get(j))) {
          int nextScore = score(pool.get(j));
          if ((score < nextScore) && (!skip)) {
            pool.removeAt(i);
            skip = true;
            continue;
          }
          if (score >= nextScore) {
            pool.removeAt(j);
          }
          continue;
        }
        j++;
      }
      if (!skip) {
        i++;
      }
    }

    // trim down to the limit
    while (pool.size > limit) {
      int bestScore = score(pool.get(0));
      int bestIdx = 0;
      int j;
      // Scans the first limit entries for the lowest score, then drops entries past that point
      // until one beats it.
      for (j = 1; j < limit; j++) {
        int thisScore = score(pool.get(j));
        if (bestScore > thisScore) {
          bestScore = thisScore;
          bestIdx = j;
        }
      }
      while (j < pool.size) {
        int thisScore = score(pool.get(j));
        if (bestScore < thisScore) {
          pool.removeAt(bestIdx);
          break;
        }
        else {
          pool.removeAt(j);
        }
      }
    }
  }

  /**
   * Scores horses according to the recent history attributes.
   */
  private static int score(int horseID) {
    int score = 0;
    score += totalRating(horseID, 1) * 6;
    score += totalRating(horseID, 2) * 4;
    score += totalRating(horseID, 3) * 3;
    return score;
  }

  /**
   * Gives each eligible horse the name ID from pre; the record holding that ID gets the
   * matching ID from post.
   */
  public static void swapIds(int[] eligible, short[] pre,
                             short[] post) {
    for (int i = 0; i < horseCount; i++) {
      short tIdx = (short) readField(i * tableStride, 6);
      for (int j = 0; j < pre.length; j++) {
        // When a record holds one of the pre IDs it is given the matching post ID, and the
        // eligible horse's record takes the pre ID.
        if (tIdx == pre[j]) {
          DataLoader.writeShort(recordData,
                  i * tableStride + 6, post[j]);
          DataLoader.writeShort(recordData,
                  recordStart(eligible[j]) + 6,
                  pre[j]);
        }
      }
    }
  }
}
