package com.ralvidor.bc.payout;

import com.ralvidor.maglet.GameMidlet;
import java.io.IOException;
import java.io.InputStream;

public final class HorseDataLoader {

	// Underlying resource stream.
	private InputStream stream = null;
	
	// File header values loaded from the resource stream.
	private int horseCount;
	private int recordCount;
	private int state;
	private int position;
	private byte[] horseRecords;
	private byte[] detailRecords;
	
	// Feedback properties reporting loader progress.
	// When 'progress' equals 'totalWork', the loader is done.
	public int progress = 0;
	public int totalWork = 803;
	
	// The set of states representing the loader's progress.
	// The loader steps through the states in order.
	private static final int STATE_START = 0;
	private static final int STATE_HORSES = 1;
	private static final int STATE_DETAILS = 2;
	private static final int STATE_PROCESS = 3;
	private static final int STATE_COMPLETE = 4;
	
	public HorseDataLoader() {
		
		// Attempt to open an InputStream to the binary resource file.
		// If unsuccessful, fall back to generated data.
		try
		{
			this.stream = GameMidlet.getResourceStream("/horseData");
			
			if( this.stream == null ) {
				this.generateData();
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
			
			if( this.stream != null ) {
				try {
					this.stream.close();
				} catch( IOException e2 ) {}
			}
		
			this.generateData();
		}
			
		// Counts the constructor's open step, unless generateData already pinned progress
		// at totalWork.
		if( this.state != STATE_COMPLETE ) {
			this.progress++;
		}
		
		return;
	}
	
	private void release() {
		
		// Release the file resource.
		if( this.stream != null ) {
			try {
				this.stream.close();
			} catch( IOException e ) {}
		}
		
		// Release the raw horse and detail data.
		this.horseRecords = null;
		this.detailRecords = null;
		
		return;
	}
	
	// Generates the data instead of loading it from the file,
	// and marks loading as done.
	private void generateData() {
		
		HorseTable.generate( 200 );
		HorseData.load( HorseData.createData( 600 ), 600 );
		
		// Update state to indicate that loading is done.
		this.state = STATE_COMPLETE;
		
		// Pin the progress values at the totalWork.
		this.totalWork = 2 + 40;
		this.progress = this.totalWork;
		
		// Release all loading-related resources.
		this.release();
	}
	
	public final boolean isDone() {
		
		if( this.state == STATE_COMPLETE ) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Does one bounded unit of loading per call; callers keep calling until isDone returns true.
	 */
	public final void loadSlice( long timeSlice ) {

		long now = System.currentTimeMillis();
		
		int bytesRead = 0;
		
		try
		{
			switch( this.state )
			{
				// STATE_START
				// State used to read data in the header,
				// and determine if the file is in a correct format.
				case STATE_START:
					
					// If the file does not start with a '1',
					// assume the file is incorrectly formatted.
					boolean valid = (this.stream.read() == 1);
					if( !valid ) {
						this.generateData();
						return;
					}
					
					// Read in the horse and record counts from the file.
					// If the horse count is invalid, the file is invalid.
					this.horseCount = (this.stream.read() << 24) | (this.stream.read() << 16) | (this.stream.read() << 8) | this.stream.read();
					// A read of -1 makes the count negative, so a file cut off here trips this check.
					if( this.horseCount < 0 ) {
						this.stream.close();
						this.generateData();
						return;
					}
					this.recordCount = (this.stream.read() << 24) | (this.stream.read() << 16) | (this.stream.read() << 8) | this.stream.read();
					
					// Allocate empty arrays to load the horse and detail records into.
					this.horseRecords = new byte[ this.horseCount * 6 ];
					// Each detail record expands to 43 bytes, so 100 records need 4300 bytes here.
					this.detailRecords = new byte[ this.recordCount * 43 ];
					
					// Update the work needed to represent the number of horse and detail records that need to be loaded.
					this.totalWork = 3 + this.horseCount + this.recordCount;
					
					// Update the state, reset the position, and increment progress past the STATE_START.
					this.state = STATE_HORSES;
					this.position = 0;
					this.progress++;
					
					break;
				
				// STATE_HORSES
				// State for reading in horse records.
				// It completes when 'horseCount' records are loaded into
				// the 'horseRecords' field.
				case STATE_HORSES:
					
					byte[] b = null;
					
					// Create a temporary buffer to store raw bytes fetched from file.
					// Decide where to place the next record being loaded.
					byte[] buffer = new byte[4];
					// Records are written in order, so the slot of the next record is its index
					// times the 6-byte record size.
					int ptr = this.position * 6;
					
					// While we still have slice remaining, and horse data to load,
					// continue to load horse record bytes.
					while( (System.currentTimeMillis() < (now + timeSlice)) && (this.position < this.horseCount) ) {
						
						// Read bytes from the file to the temporary buffer.
						// Decode them by expanding the 4 packed bytes into 6 bytes.
						bytesRead = readFully( this.stream, buffer );
						// The buffer is filled completely, or -1 is returned if the stream ends first.
						if( bytesRead == -1 ) {
							this.generateData();
							return;
						}
						// The decoded record is copied field by field into the shared table so a
						// slice can stop between any two records.
						b = decodeHorseRecord( buffer );
						
						// Store the 6 bytes of data into the 'horseRecords' table,
						// incrementing progress and position after each record.
						this.horseRecords[ptr + 0] = b[0];
						this.horseRecords[ptr + 1] = b[1];
						this.horseRecords[ptr + 2] = b[2];
						this.horseRecords[ptr + 3] = b[3];
						this.horseRecords[ptr + 4] = b[4];
						this.horseRecords[ptr + 5] = b[5];
						this.progress++;
						this.position++;
						ptr += 6;
					}
					
					// If reached end of horse data to load,
					// update state and reset position.
					if( this.position >= this.horseCount ) {
						this.state = STATE_DETAILS;
						this.position = 0;
					}
					
					break;
				
				// STATE_DETAILS
				// State for reading in horse record details.
				// It completes when 'recordCount' records are loaded into
				// the 'detailRecords' field.
				case STATE_DETAILS:
					
					b = null;
					
					// Create a temporary buffer to store raw bytes fetched from file.
					// Decide where to place the next record being loaded.
					buffer = new byte[18];
					// Detail records sit back to back at 43 bytes each, so record 2 starts at byte
					// 86.
					ptr = this.position * 43;
					
					// While we still have slice remaining, and record data to load,
					// continue to load horse record details bytes.
					while( (System.currentTimeMillis() < (now + timeSlice)) && (this.position < this.recordCount) ) {
						
						// Read bytes from the file to the temporary buffer.
						// Decode them by expanding the 18 bytes of data to 43 bytes.
						bytesRead = readFully( this.stream, buffer );
						if( bytesRead == -1 ) {
							this.generateData();
							return;
						}
						b = decodeDetailRecord( buffer );
						
						// Store the 43 bytes of data into the 'detailRecords' table,
						// incrementing progress and position after each 43 bytes.
						for( int i = 0; i < b.length; i++ ) {
							this.detailRecords[ptr + i] = b[i];
						}
						this.progress++;
						this.position++;
						ptr += 43;
					}
					
					// If reached end of detail data to load,
					// update state and reset position.
					if( this.position >= this.recordCount ) {
						this.state = STATE_PROCESS;
						this.position = 0;
					}
					
					break;
				
				// STATE_PROCESS
				// State used for processing any data which has been loaded.
				// In this state, the horse and detail records are passed to
				// their respective HorseTable and HorseData classes.
				case STATE_PROCESS:
					
					// Tell the HorseTable to load in the 'horseRecords' array.
					// Then tell the HorseData to load in the 'detailRecords' array.
					HorseTable.setTable( this.horseRecords, this.horseCount );
					HorseData.load( this.detailRecords, this.recordCount );
					
					// Release the data loader's stream, and other resources.
					// Update the state to indicate that loading is done.
					this.release();
					this.state = STATE_COMPLETE;
					this.progress++;
					
					break;
			}
		}
		catch( IOException e )
		{
			// An IOException leaves the state unchanged, so the next call retries the same step.
			e.printStackTrace();
		}
	}
	
	// Reads until the buffer is full; returns -1 if the stream ends first.
	static int readFully( InputStream in, byte[] buffer ) throws IOException {
		int total = 0;
		while( total < buffer.length ) {
			int n = in.read( buffer, total, buffer.length - total );
			if( n == -1 ) {
				return -1;
			}
			total += n;
		}
		return total;
	}
	
	// Expands a 4-byte packed horse record into 6 bytes.
	private static byte[] decodeHorseRecord( byte[] data ) {
		
		byte[] out = new byte[6];

		int value0 = (data[0] & 0x7F);			// 7 bits
		// The 5-bit field is offset by 40, giving 40 to 71.
		int value1 = ((data[1] & 0x1F) + 40);	// 5 bits
		// Three bits from byte 1 and two from byte 2 form a 5-bit value offset by 10, so it spans
		// 10 to 41.
		int value2 = (((data[1] & 0xE0) >>> 5) | ((data[2] & 0x60) >>> 2)) + 10; // 5 bits
		int value3 = ((data[2] & 0x1F) + 40);	// 5 bits
		int value4 = ((data[0] & 0x80) >>> 7);	// 1 bit
		int value5 = (data[3] & 0x0F);			// 4 bits
		
		out[0] = (byte) value0;
		out[1] = (byte) value1;
		out[2] = (byte) value2;
		out[3] = (byte) value3;
		out[4] = (byte) value4;
		out[5] = (byte) value5;
		
		return out;
	}
	
	// Expands an 18-byte packed detail record into 43 bytes.
	private static byte[] decodeDetailRecord( byte[] data ) {
		
		byte[] out = new byte[ 43 ];
		int value;
		
		final int OFFSET_FIELD_HORSE = 0;
		final int OFFSET_FIELD_DERIVATIVE = 4;
		final int OFFSET_FIELD_RATING = 8;
		
		int position;
		
		// Load the lowest bit of byte 1 into byte 0 of the record.
		value = (data[1] & 0x01);
		out[ OFFSET_FIELD_HORSE ] = (byte) value;
		
		// Store byte 0 as a short at offset 4.
		GameDataLoader.writeShort( out, OFFSET_FIELD_DERIVATIVE, (short) (data[0] & 0xFF) );
		
		// Unpack five 10-bit values and store each as a short in the
		// last two bytes of each 7-byte rating block.
		value = ((data[1] >>> 1) & 0x7F) | (((data[2] & 0x07) << 7) & 0x380);
		GameDataLoader.writeShort( out, (OFFSET_FIELD_RATING + 5), (short) value );
		value = ((data[2] >>> 3) & 0x1F) | (((data[3] & 0x1F) << 5) & 0x3E0);
		GameDataLoader.writeShort( out, (OFFSET_FIELD_RATING + 12), (short) value );
		value = (data[4] & 0xFF) | (((data[5] & 0x03) << 8) & 0x300);
		GameDataLoader.writeShort( out, (OFFSET_FIELD_RATING + 19), (short) value );
		value = ((data[5] >>> 2) & 0x3F) | (((data[6] & 0x0F) << 6) & 0x3C0);
		GameDataLoader.writeShort( out, (OFFSET_FIELD_RATING + 26), (short) value );
		// Shifting byte 7 left by 4 and masking with 0x3F0 keeps its low six bits as bits 4 to 9.
		value = ((data[6] >>> 4) & 0x0F) | (((data[7] << 4) & 0x3F0));
		GameDataLoader.writeShort( out, (OFFSET_FIELD_RATING + 33), (short) value );
		
		// The nibble pairs start at data byte 8 and use two bytes per block, so the five blocks
		// read bytes 8 to 17.
		position = 8;
		
		// Each 7-byte rating block starting at OFFSET_FIELD_RATING holds
		// its index followed by four 4-bit values taken from two bytes of data.
		for( int parameter = 0; parameter < 5; parameter++, position += 2 ) {
			
			// Block 0 starts at 8 and block 4 at 36, so its bytes run to 42, the last index of the
			// 43-byte output.
			int ptr = (OFFSET_FIELD_RATING + (parameter * 7));
			
			// Write the parameter index to the first byte of the block.
			out[ ptr + 0 ] = (byte) parameter;
			
			// Write the lower and upper 4 bits of the first data byte.
			out[ ptr + 1 ] = (byte) (data[ position ] & 0x0F);
			out[ ptr + 2 ] = (byte) ((data[ position ] >>> 4) & 0x0F);
			
			// Write the lower and upper 4 bits of the second data byte.
			out[ ptr + 3 ] = (byte) (data[ position + 1 ] & 0x0F);
			out[ ptr + 4 ] = (byte) ((data[ position + 1 ] >>> 4) & 0x0F);
		}
		
		return out;
	}
}
