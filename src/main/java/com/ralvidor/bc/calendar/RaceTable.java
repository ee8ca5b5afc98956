package com.ralvidor.bc.calendar;

import com.ralvidor.bc.payout.GameDataLoader;

public final class RaceTable {
    public static byte[] data;

    public static final int getValue(int index, int column) {
        // compute index of element
        index = index * 6 + column;

        // custom data reads for different fields
        if (column <= 3) {
            // byte fields
            return data[index];
        } else if (column <= 4) {
            // short field
            return GameDataLoader.readShort(data, index);
        } else {
            // int field
            return GameDataLoader.readInt(data, index);
        }
    }
}
