package com.ralvidor.io;

import com.ralvidor.util.RecordFile;
import java.io.IOException;

/**
 * Maps zero-based record ids to RecordFile entries starting at 1.
 */
public final class RecordStore {

	public String name;
	private final byte[] emptyRecord = new byte[0];

	public RecordStore(String s) {
		name = s;
	}

	public final boolean hasRecord(int recordId) {
		byte[] buffer = loadRecord(recordId);
		return buffer != null;
	}

	public final void writeRecord(int recordId, byte data[], int off, int len)
			throws IOException {
		RecordFile recordFile = RecordFile.open(name, true);
		try {
			int size = recordFile.size();
			// Ids past the end are reached by appending empty records for every gap; the append
			// must land exactly at recordId+1 or an IOException is thrown. The gaps go through the
			// store already open here, as a second open of the same store is not counted on every
			// host, and closing it would close this one too.
			if (recordId >= size) {
				for (int i = size; i < recordId; i++)
					recordFile.append(emptyRecord, 0, emptyRecord.length);
				if (recordId + 1 != recordFile.append(data, off, len))
					throw new IOException();
			} else {
				recordFile.write(recordId + 1, data, off, len);
			}
			recordFile.close();
		} catch (IOException ioexception) {
			recordFile.close();
			// The original exception is replaced by a new one without a message.
			throw new IOException();
		}
	}

	/**
	 * On any IOException the method returns 0, which looks the same as an empty record.
	 */
	public final int readRecord(int index, byte[] data, int off) {
		int length = 0;
		RecordFile rf = null;
		try {
			rf = RecordFile.open(name, false);
			length = rf.read(index + 1, data, off);
			rf.close();
			rf = null;
		} catch (IOException e) {
		}
		if (rf != null) {
			try {
				rf.close();
				rf = null;
			} catch (IOException e) {
			}
		}
		return length;
	}

	private byte[] loadRecord(int recordId) {
		byte[] buffer = null;
		RecordFile rf = null;
		try {
			rf = RecordFile.open(name, false);
			buffer = rf.read(recordId + 1);
			rf.close();
			rf = null;
		} catch (IOException e) {
		}
		if (rf != null) {
			try {
				rf.close();
				rf = null;
			} catch (IOException e) {
			}
		}
		// Both a missing record and an empty placeholder count as absent.
		if (isEmptyRecord(buffer)) {
			return null;
		} else {
			return buffer;
		}
	}

	/**
	 * Overwrites an existing record at this index with an empty one.
	 */
	public final boolean ensureRecord(int index) {
		try {
			writeEmpty(index);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private void writeEmpty(int recordId) throws IOException {
		// write empty record
		writeRecord(recordId, emptyRecord, 0, emptyRecord.length);
	}

	private boolean isEmptyRecord(byte[] buffer) {
		if (buffer == null) {
			return true;
		}
		if (buffer.length == emptyRecord.length) {
			for (int i = 0; i < emptyRecord.length; i++) {
				if (buffer[i] != emptyRecord[i]) {
					return false;
				}
			}
			return true;
		}
		return false;
	}
}
