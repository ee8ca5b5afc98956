/*
 * Reads fields of 17-byte records in a static byte array, choosing a byte, short or int read by
 * column.
 */
package com.ralvidor.bc.calendar;

import com.ralvidor.bc.payout.GameDataLoader;

public final class ScheduleTable {
    public static byte[] data;

    public static final int getValue(int index, int column) {
        // Column is a byte offset within the record: index 3, column 5 gives 3*17+5 = 56.
        index = index * 17 + column;
        if (column <= 1) {
            return data[index];
        } else if (column <= 11) {
            return GameDataLoader.readShort(data, index);
        } else {
            return GameDataLoader.readInt(data, index);
        }
    }

    public static final boolean isActive(int index) {
        return data[index * 17 + 2] == 1;
    }
}
