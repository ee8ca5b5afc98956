package com.ralvidor.bc.calendar;

import com.ralvidor.bc.payout.GameDataLoader;

public final class ScheduleIndex {

    public static byte[] data;

    // The data begins with a short offset per index; each indexed block begins with a short offset per column.
    public static int getEntry(int index, int column) {
        // The first short locates the block for this index, and the short after one leading byte
        // gives the column's offset within it.
        int colOfs = GameDataLoader.readShort(data, index * 2);
        short ofs = GameDataLoader.readShort(data, colOfs + (1 + column * 2));
        return data[colOfs + ofs + 2];
    }

    public static int getSubEntry(int index, int column, int subColumn) {
        int colOfs = GameDataLoader.readShort(data, index * 2);
        short ofs = GameDataLoader.readShort(data, colOfs + (1 + column * 2));
        // Sub-entries are shorts following the entry byte and one more byte, so sub-column 2
        // starts 7 bytes past the column offset.
        return GameDataLoader.readShort(data, colOfs + ofs + 2 + 1 + 2 * subColumn);
    }
}
