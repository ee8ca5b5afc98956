/*
 * Loads a packed binary resource step by step. A 24-byte header of six little-endian offsets gives
 * the sizes of five sections. Each section is copied into a static byte array of a calendar class
 * in blocks of at most 256 bytes, and then the stream is closed. runFor calls step repeatedly
 * within a time budget, so loading can be spread over several turns. progress and limit let a
 * caller show how far loading has come, and any read error goes through fail.
 */
package com.ralvidor.racedata;

import com.ralvidor.bc.BreedersCupBetting;
import com.ralvidor.bc.calendar.CalendarDays;
import com.ralvidor.bc.calendar.CalendarTable;
import com.ralvidor.bc.calendar.DataTable;
import com.ralvidor.bc.calendar.LabelNames;
import com.ralvidor.bc.calendar.WeekdayNames;
import com.ralvidor.maglet.MagletApp;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Data loader manages the loading of binary game data.
 */
public final class DataLoader {
  /**
   * Write position inside the section being copied; reset to 0 whenever a section completes.
   */
  static private int chunkPos = 0;
  /**
   * 0 opens the resource, 1 reads the header, 2 to 6 copy sections, 7 closes, 10 is done and 11 is
   * failed.
   */
  static private byte state = 0;
  static private InputStream stream = null;
  static private int strSecLen;
  static private int tableSecLen;
  static private int labelSecLen;
  static private int pgmSecLen;
  static private int plcSecLen;
  /**
   * Grows by one for each setup step and by each block's length; limit is recomputed from the
   * header's end offset.
   */
  static public int progress = 1;
  static public int limit = 10;

  /**
   * Opens the packed game data resource.
   */
  private static InputStream openGameData() {
    return MagletApp.openResource("/gameData");
  }

  /**
   * Reads from the stream until the whole array is filled.
   */
  private static void readFully(byte[] buf) throws IOException {
    int got = 0;
    while (got < buf.length) {
      // read may return fewer bytes than asked, so this loops; a negative count means the stream
      // ended early.
      int n = stream.read(buf, got, buf.length - got);
      if (n < 0) {
        throw new EOFException();
      }
      got += n;
    }
  }

  /**
   * Reads a little-endian 16-bit value.
   */
  public static final short readShort(byte[] array, int offset) {
    // Masking with 0xFF stops sign extension; bytes 0x34, 0x12 give 0x1234.
    return (short) ((array[offset] & 0xFF) |
            ((array[offset + 1] & 0xFF) << 8));
  }

  /**
   * Writes a little-endian 16-bit value.
   */
  public static final void writeShort(byte[] array, int offset, short value) {
    // The cast keeps the low 8 bits, so the low byte goes first and the high byte second.
    array[offset] = (byte) value;
    array[offset + 1] = (byte) (value >> 8);
  }

  /**
   * Stitches four 8-bit values together into one 32-bit value.
   */
  public static final int readInt(byte[] array, int offset) {
    // The first byte is the lowest; bytes 01 00 00 00 give 1.
    return (int) (array[offset] & 0xFF) |
            ((array[offset + 1] & 0xFF) << 8) |
            ((array[offset + 2] & 0xFF) << 16) |
            ((array[offset + 3] & 0xFF) << 24);
  }

  /**
   * Is true if this loader has finished reading.
   */
  public static boolean isDone() {
    if (state == 10) {
      return true;
    }
    return false;
  }

  /**
   * Fail loading.
   */
  private static void fail() {
    ((BreedersCupBetting) MagletApp.getInstance()).exitGame();
    if (stream != null) {
      try {
        stream.close();
      }
      catch (Exception e) {
      }
      stream = null;
    }
    // State 11 stops readChunk and step from advancing, and setting progress to limit shows the
    // bar as full.
    state = 11;
    progress = limit;
  }

  /**
   * Copies the next block of up to 256 bytes of a section into its array.
   */
  private static void readChunk(final int limit, final byte nextState,
                                final byte[] dataVar,
                                final String errorText) {
    // Block length is the smaller of 256 and the bytes left; a 600-byte section takes 256, 256 and
    // 88. A zero-length section reads nothing and moves straight on.
    byte[] data = new byte[((limit - chunkPos) > 256) ? 256
            : (limit - chunkPos)];
    try {
      // The block is filled completely before chunkPos advances by the full block size.
      readFully(data);
      for (int i = 0; i < data.length; i++, chunkPos++) {
        dataVar[chunkPos] = data[i];
      }
    }
    catch (Exception _problem) {
      fail();
    }
    // After fail the state stays 11, so neither the state nor progress moves.
    if (state != 11) {
      if (chunkPos >= limit) {
        state = nextState;
        chunkPos = 0;
      }
      progress += data.length;
    }
  }

  /**
   * Runs the loader with a loose time limit for each turn.
   */
  public static void runFor(long time) {
    // endTime actually holds the start time; a blocking read can make one step run past the
    // budget.
    long endTime = System.currentTimeMillis();
    while ((endTime + time > System.currentTimeMillis()) && (state != 10)) {
      step();
    }
  }

  /**
   * Performs one step of the loading state machine.
   */
  private static void step() {
    switch (state) {
      case 0:
        new DataLoader();
        // A missing resource yields null and ends loading as failed.
        stream = openGameData();
        if (stream == null) {
          fail();
          return;
        }
        state = 1;
        chunkPos = 0;
        progress++;
        break;
      case 1:
        // Six 4-byte offsets; each section size is the next offset minus this one.
        byte[] secLen = new byte[24];
        try {
          readFully(secLen);

          // the header holds six section offsets; the sizes are their differences
          int strOff = readInt(secLen, 0);
          int labelOff = readInt(secLen, 4);
          // Offsets 24 and 124 give a 100-byte section; a negative size throws on allocation and
          // is caught as a failure.
          strSecLen = labelOff - strOff;
          int tableOff = readInt(secLen, 8);
          labelSecLen = tableOff - labelOff;
          int pgmOff = readInt(secLen, 12);
          tableSecLen = pgmOff - tableOff;
          int plcOff = readInt(secLen, 16);
          pgmSecLen = plcOff - pgmOff;
          int endOff = readInt(secLen, 20);
          plcSecLen = endOff - plcOff;

          LabelNames.data = new byte[strSecLen];
          WeekdayNames.data = new byte[labelSecLen];
          DataTable.data = new byte[tableSecLen];
          CalendarTable.data = new byte[pgmSecLen];
          CalendarDays.data = new byte[plcSecLen];
          limit = progress + endOff + 1;
        }
        catch (Exception ex) {
          fail();
        }
        if (state != 11) {
          state = 2;
          chunkPos = 0;
          LabelNames.data = new byte[strSecLen];
          progress++;
        }
        break;
      case 2:
        // Each step copies one block, then moves to the next state once the section is full.
        readChunk(strSecLen, (byte) 3, LabelNames.data, "Problem with state data.");
        break;
      case 3:
        readChunk(labelSecLen, (byte) 4, WeekdayNames.data, "Problem with city data.");
        break;
      case 4:
        readChunk(tableSecLen, (byte) 5, DataTable.data, "Problem with division data.");
        break;
      case 5:
        readChunk(pgmSecLen, (byte) 6, CalendarTable.data,
                "Problem with race data.");
        break;
      case 6:
        readChunk(plcSecLen, (byte) 7, CalendarDays.data,
                "Problem with calendar data.");
        break;
      case 7:
        try {
          // A close error prints its trace and fails; otherwise state 10 makes isDone true and
          // stops runFor.
          stream.close();
        }
        catch (Exception e) {
          e.printStackTrace();
          fail();
          return;
        }
        state = 10;
        break;
      case 10:
        break;
      // Each step in the failed state calls exitGame again.
      case 11:
        ((BreedersCupBetting) MagletApp.getInstance()).exitGame();
        break;
      default:
        // Any unknown state is treated as a failure.
        state = 11;
        break;
    }
  }
}
