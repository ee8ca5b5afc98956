package com.ralvidor.bc.calendar;

import com.ralvidor.bc.payout.GameDataLoader;

public final class PayoutTable {
    public static final int[] payouts = new int[]{
        2000000,
        1250000,
        750000,
        300000,
    };
    public static byte[] data;

    public static final int getValue(int index, int column) {
        // An index of -1 means no entry and returns -1 without reading data.
        if (index == -1) {
            return (short) -1;
        }

        // compute index of element
        index = index * 6 * 2 + column;

        // custom data reads for different fields
        if (column <= 1) {
            // byte field
            return ((byte) data[index]);
        } else if (column <= 2) {
            // short field
            return GameDataLoader.readShort(data, index);
        } else {
            // int field
            return GameDataLoader.readInt(data, index);
        }
    }
}
