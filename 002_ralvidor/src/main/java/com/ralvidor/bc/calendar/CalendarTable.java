/*
 * Reads one entry from the static byte table: the offset is column times 17 plus the race index,
 * and the entry is read as a byte, short or int depending on that index.
 */
package com.ralvidor.bc.calendar;

import com.ralvidor.racedata.DataLoader;

public final class CalendarTable
{
	public static byte[] data;

	public static final int lookup (int column, int raceIndex)
	{
		int offset = column * 17 + raceIndex;
		if (raceIndex <= 1)
			return data[offset];
		else if (raceIndex <= 11)
			return DataLoader.readShort (data, offset);
		else
			return DataLoader.readInt (data, offset);
	}
}
