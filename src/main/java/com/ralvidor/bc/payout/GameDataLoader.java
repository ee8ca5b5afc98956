/*
 * Loads the bundled game data resource bit by bit into five static table arrays, so the work can
 * be spread over many frames. A caller calls pump again and again with a time budget. Each pump
 * runs step, a state machine that opens the stream, reads a header of section offsets, allocates
 * each table and then fills the tables one at a time through readChunk before closing the stream.
 * State 10 means finished and state 11 means aborted, while progress against progressMax gives the
 * share of work done. All of this state is static and shared by every caller.
 */
package com.ralvidor.bc.payout;

import com.ralvidor.breederscup.BreedersCupBetting;
import com.ralvidor.bc.calendar.CalendarData;
import com.ralvidor.bc.calendar.PayoutTable;
import com.ralvidor.bc.calendar.RaceTable;
import com.ralvidor.bc.calendar.ScheduleIndex;
import com.ralvidor.bc.calendar.ScheduleTable;
import com.ralvidor.maglet.GameMidlet;

import java.io.InputStream;

public final class GameDataLoader
{
	/**
	 * Upper bound for progress; it is replaced once the header is read, and progress is set equal
	 * to it when loading aborts.
	 */
	public static int progressMax = 10;
	public static int progress = 1;
	
	/**
	 * Write position within the table being filled; it is reset to 0 before each table.
	 */
	private static int chunkOffset = 0;
	
	private static InputStream stream = null;
	/**
	 * Loader state: 0 open, 1 header, 2 to 6 one table each, 7 close, 10 done, 11 aborted.
	 */
	private static byte state = 0;
	
	private static int stateSize;
	private static int cityDataSize;
	private static int divisionSize;
	private static int raceSize;
	private static int calendarSize;

	private static InputStream openData()
	{
		return GameMidlet.getResourceStream("/gameData");
	}

	/**
	 * Little-endian, low byte first; the cast makes values of 0x8000 and above negative, so bytes
	 * 0xFF 0xFF give -1.
	 */
	public static final short readShort(byte[] array, int offset)
	{
		return (short)((array[offset] & 0xFF) | ((array[offset + 1] & 0xFF) << 8));
	}

	/**
	 * Stores the low byte first, matching readShort.
	 */
	public static final void writeShort(byte[] array, int offset, short value)
	{
		array[offset] = (byte)value;
		array[offset + 1] = (byte)(value >> 8);
	}
	
	/**
	 * Little-endian 32-bit read; bytes 0x10 0x00 0x00 0x00 give 16.
	 */
	public static final int readInt(byte[] array, int offset)
	{
		return (array[offset] & 0xFF) | ((array[offset + 1] & 0xFF) << 8) | ((array[offset + 2] & 0xFF) << 16) | ((array[offset + 3] & 0xFF) << 24);
	}
	
	public static boolean isDone()
	{
		if(state == 10)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Ends loading after any failure: asks the game to exit, closes the stream while ignoring
	 * close errors, and jumps progress to its maximum so a progress display reads complete.
	 */
	private static void abort()
	{
		((BreedersCupBetting)GameMidlet.getInstance()).exitGame();
		if(stream != null)
		{
			try
			{
				stream.close();
			}
			catch(Exception e)
			{
			}
			stream = null;
		}
		state = 11;
		progress = progressMax;
	}
	
	private static void readChunk(int chunkSize, byte nextState, byte[] buffer, String readErrorMessage)
	{
		// Reads at most 256 bytes per call; with chunkSize 600 and full reads, three calls read
		// 256, 256 and 88 bytes.
		byte[] chunk = new byte[chunkSize - chunkOffset > 256 ? 256 : chunkSize - chunkOffset];
		int count = 0;
		
		try
		{
			// Only the bytes actually read are copied, and chunkOffset advances by that count.
			count = stream.read(chunk);
			if(count < 0)
			{
				abort();
			}
			
			for(int i = 0; i < count; ++i, ++chunkOffset)
			{
				buffer[chunkOffset] = chunk[i];
			}
		}
		catch(Exception exception)
		{
			abort();
		}
		
		// After an abort, chunkOffset and progress are left as they are.
		if(state == 11)
		{
			return;
		}
		
		// Only a full table moves the state on; a short read keeps the state, so the next step
		// carries on where this one stopped.
		if(chunkOffset >= chunkSize)
		{
			chunkOffset = 0;
			state = nextState;
		}
		
		progress += count;
	}
	
	/**
	 * Runs steps until timeSlice milliseconds pass or loading is done; state 11 does not stop the
	 * loop, so an aborted load keeps reaching exitGame until the slice ends.
	 */
	public static void pump(long timeSlice)
	{
		long startTime = System.currentTimeMillis();
		
		while (startTime + timeSlice > System.currentTimeMillis() && state != 10)
		{
			step();
		}
	}

	private static void step()
	{
		switch(state)
		{
			case 0:
			{
				new GameDataLoader();
				stream = openData();
				if(stream == null)
				{
					abort();
					return;
				}
				
				chunkOffset = 0;
				
				++progress;
				state = 1;
				return;
			}
			case 1:
			{
				// Header of six absolute offsets; section sizes are their differences
				byte[] table = new byte[24];

				try
				{
					if(HorseDataLoader.readFully(stream, table) < 0)
					{
						abort();
						return;
					}
					// Example: offsets 24, 124 and 324 give stateSize 100 and cityDataSize 200;
					// after the last addition, offset equals the final header value.
					int offset = readInt(table, 0);
					stateSize = readInt(table, 4) - offset;
					
					offset += stateSize;
					cityDataSize = readInt(table, 8) - offset;
					
					offset += cityDataSize;
					divisionSize = readInt(table, 12) - offset;
					
					offset += divisionSize;
					raceSize = readInt(table, 16) - offset;
					
					offset += raceSize;
					calendarSize = readInt(table, 20) - offset;
					
					offset += calendarSize;
					
					CalendarData.data = new byte[stateSize];
					PayoutTable.data = new byte[cityDataSize];
					RaceTable.data = new byte[divisionSize];
					ScheduleTable.data = new byte[raceSize];
					ScheduleIndex.data = new byte[calendarSize];
					
					// The bound is current progress plus the end offset of the last section, and
					// readChunk then raises progress by each byte it reads.
					progressMax = progress + offset + 1;
				}
				catch(Exception e){ abort(); }
				
				if(state == 11)
				{
					return;
				}
				
				chunkOffset = 0;
				CalendarData.data = new byte[stateSize];
				++progress;
				
				state = 2;
				return;
			}
			case 2:
			{
				// Each table step reads into the array made in state 1 and names the state to
				// enter once that table is full.
				GameDataLoader.readChunk(stateSize, (byte)3, CalendarData.data,"Problem with state data.");
				return;
			}
			case 3:
			{
				GameDataLoader.readChunk(cityDataSize, (byte)4, PayoutTable.data, "Problem with city data.");
				return;
			}
			case 4:
			{
				GameDataLoader.readChunk(divisionSize, (byte)5, RaceTable.data, "Problem with division data." );
				return;
			}
			case 5:
			{
				GameDataLoader.readChunk(raceSize, (byte)6, ScheduleTable.data, "Problem with race data." );
				return;
			}
			case 6:
			{
				GameDataLoader.readChunk(calendarSize, (byte)7, ScheduleIndex.data, "Problem with calendar data." );
				return;
			}
			case 7:
			{
				try
				{
					stream.close();
				}
				catch(Exception e)
				{
					e.printStackTrace();
					abort();
					return;
				}
				state = 10;
				return;
			}
			case 10:
			{
				return;
			}
			
			case 11:
			{
				((BreedersCupBetting)GameMidlet.getInstance()).exitGame();
				return;
			}
			
		}
		// Any state without a case lands here and counts as aborted.
		state = 11;
	}
}
