/*
 * Tracks a run of races through one shared static counter and maps race indexes to names from
 * Messages.warningStrings for each surface. initNames must run before getName, since both name
 * arrays start null. The counter starts at 0 and counts as complete at exactly 41; reset, advance,
 * setCounter and markComplete all write that one field.
 */
package com.ralvidor.bc.payout;

import com.ralvidor.lang.Messages;

public final class RaceSession {

	// Names of the races, in each surface.
	private static String[] turfNames = null;
	private static String[] dirtNames = null;
	
	// Keep track of which race we are on, 0 to 41
	private static int counter = 0;
	
	public static void initNames() {
		
		turfNames = new String[] {
			Messages.warningStrings[1], Messages.warningStrings[2], Messages.warningStrings[3], Messages.warningStrings[4], Messages.warningStrings[5],
			Messages.warningStrings[6], Messages.warningStrings[7], Messages.warningStrings[8], Messages.warningStrings[9], Messages.warningStrings[10]
		};
		dirtNames = new String[] {
			Messages.warningStrings[11],Messages.warningStrings[12],Messages.warningStrings[13],Messages.warningStrings[14],Messages.warningStrings[15],
			Messages.warningStrings[16], Messages.warningStrings[17],Messages.warningStrings[18],Messages.warningStrings[19],Messages.warningStrings[20]
		};
	}
	
	public final static boolean isComplete() {
		
		if( counter == 41 ) {
			return true;
		} else {
			return false;
		}
	}
	
	public final static void markComplete() {
		counter = 41;
	}
	
	public final static void reset() {
		counter = 0;
	}
	
	public final static int getCounter() {
		return counter;
	}
	
	public final static int remaining() {
		// At counter 0 this gives 41, and at 41 it gives 0.
		return 42 - counter - 1;
	}
	
	public final static void advance() {
		counter++;
	}
	
	public final static void setCounter( int i ) {
		
		counter = i;
		return;
	}
	
	public final static int extractDay( int wd ) {
		
		// The low 5 bits hold the day minus one; for wd 70, 70 & 0x1F is 6, giving day 7.
		return (wd & 0x1F) + 1;
	}
	
	public final static int extractIndex( int wd ) {
		
		// For wd 70 this gives index 2, the bits above the day field.
		return (wd >> 5);
	}
	
	/**
	 * Gets the race name of the indexed race and corresponding surface.
	 */
	public final static String getName( int race, boolean dirt ) {
		
		if( dirt ) {
			// Race must be 0 to 9, since each surface has ten names.
			return dirtNames[ race ];
		} else {
			return turfNames[ race ];
		}
	}

}
