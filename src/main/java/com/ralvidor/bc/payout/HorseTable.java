package com.ralvidor.bc.payout;

import com.ralvidor.bc.util.BreedersCupUtils;

public final class HorseTable {
	
	// Length of a horse record in the internal table.
	public static final int RECORD_SIZE = 6;
	
	// The number of horses stored in the table.
	public static int horseCount;
	
	// The array of bytes used to store horse data.
	private static byte[] table;
	
	static {
		// The set of surfaces that this data can be represented on.
		String[] surfaces = { "Turf", "Dirt" };
	}
	
	/**
	 * Replaces the current table and count with numHorses random records; the same array is also
	 * returned.
	 */
	public static final byte[] generate( int numHorses ) {
		// The table format is RECORD_SIZE bytes in length per horse.
		byte[] data = new byte[ numHorses * RECORD_SIZE ];
		
		// Initialize a counter to track position in the table,
		// that increases by 'recordSize' for each horse added.
		int i = 0;
		int ptr = 0;
		
		// Loop over the records.
		while( i < numHorses )
		{
			// Each field is a random value within a range.
			int myID = BreedersCupUtils.randomBiasedInt( 0, 100 );
			int myEarnings = BreedersCupUtils.randomInRange( 10, 40 );
			int myOdds = BreedersCupUtils.randomBiasedInt( 40, 60 );
			int mySpeed = BreedersCupUtils.randomBiasedInt( 40, 60 );
			
			int myDistToDirt = BreedersCupUtils.randomInRange( 0, 1 );
			int myStamina = BreedersCupUtils.randomInRange( 0, 9 );
			
			// The field order differs from the local names: earnings goes to byte 2 and odds to
			// byte 1, while the loader's decoder puts the 40-based value at byte 1 and the
			// 10-based value at byte 2.
			data[ ptr + 0 ] = (byte) myID;
			data[ ptr + 1 ] = (byte) myOdds;
			data[ ptr + 2 ] = (byte) myEarnings;
			data[ ptr + 3 ] = (byte) mySpeed;
			data[ ptr + 4 ] = (byte) myDistToDirt;
			data[ ptr + 5 ] = (byte) myStamina;
			
			// Increment the position where the next horse record will be placed.
			i++;
			ptr += RECORD_SIZE;
		}
		
		// Set the generated horse data into the table.
		HorseTable.table = data;
		HorseTable.horseCount = numHorses;
		
		return data;
	}
	
	// Get an integer value from the horse table for the
	// field 'fieldIndex', in the 'horseIndex' horse in the table.
	public static int getValue( int horseIndex, int fieldIndex ) {

		// Out-of-range indexes or a missing table give 0, so callers cannot tell that apart from a
		// stored zero.
		if( horseIndex >= 0 && horseIndex < HorseTable.horseCount ) {
			if( HorseTable.table != null ) {
				if( fieldIndex >= 0 && fieldIndex < HorseTable.RECORD_SIZE ) {
					// The byte is returned signed, so a stored value above 127 comes back
					// negative.
					return HorseTable.table[ (horseIndex * HorseTable.RECORD_SIZE) + fieldIndex ];
				}
			}
		}
		
		return 0;
	}
	
	/**
	 * The array is used directly with no length check; numHorses must not be greater than
	 * data.length divided by RECORD_SIZE, or getValue can index past its end.
	 */
	public static void setTable( byte[] data, int numHorses ) {
		
		HorseTable.table = data;
		HorseTable.horseCount = numHorses;
	}
}
