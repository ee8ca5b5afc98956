package com.ralvidor.util;

import java.io.IOException;

import javax.microedition.rms.RecordStore;

public final class RecordFile
{

	/*
     * The RecordStore
     */
	private RecordStore store;

	/**
	 * Opens and returns a record store with the specified name, if it exists.
	 * If it does not exist, a new record is created if createIfNotExist is set.
	 *
	 * @param storeName The name of the store
	 * @param createIfNotExist true indicates we should create the store if its not found
	 * @exception IOException if the store could not be opened
	 * @return the RecordFile of the store
	 */
	public static RecordFile open (final String storeName, final boolean createIfNotExist) throws IOException
	{
		try
		{
			// The store is opened here and stays open until close is called; callers are expected
			// to close it.
			return new RecordFile(
					RecordStore.openRecordStore(storeName, createIfNotExist));
		}
		catch (Exception e)
		{
			// Every failure becomes a plain IOException with no message, so callers cannot tell
			// the cause apart.
			throw new IOException();
		}
	}

	/*
     * Private constructor
     */
	private RecordFile(final RecordStore store)
	{
		this.store = store;
	}

	/**
	 * Closes the RecordStore
	 *
	 * @exception IOException if the close operation fails
	 */
	public final void close() throws IOException
	{
		try
		{
			this.store.closeRecordStore();
		}
		catch (Exception e)
		{
			throw new IOException();
		}
	}

	/**
	 * Reads a record from the record store into a new byte array. This is merely a
	 * wrapper to the RMS API.
	 *
	 * @param recordId the ID of the record to return
	 * @return the data read from the record store
	 * @exception IOException if record store operation fails
	 */
	public final byte[] read (final int recordId) throws IOException
	{
		try
		{
			return this.store.getRecord(recordId);
		}
		catch (Exception e)
		{
			throw new IOException();
		}
	}

	/**
	 * Reads a record from the record store into the given array.
	 *
	 * @param recordId the ID of the record to read
	 * @param readBuffer the array to read into
	 * @param offset readBuffer index to write into
	 * @see RecordStore#getRecord(int, byte[], int)
	 * @exception IOException if a reading from the record store fails
	 */
	public final int read (
			final int recordId
			, final byte[] readBuffer
			, final int offset
		) throws IOException
	{
		try
		{
			// Returns the number of bytes copied; the buffer must hold the record starting at
			// offset.
			return this.store.getRecord(recordId, readBuffer, offset);
		}
		catch (Exception e)
		{
			throw new IOException();
		}
	}

	/**
	 * Returns number of records in this RecordStore
	 *
	 * @see RecordStore#getNumRecords()
	 * @exception IOException if there is a record store exception
	 */
	public final int size() throws IOException
	{
		try
		{
			// Failures here are also reported as IOException.
			return this.store.getNumRecords();
		}
		catch (Exception e)
		{
			throw new IOException();
		}
	}

	/**
	 * Adds a new record to the end of the Record Store
	 *
	 * @param data the data for the new record
	 * @param offset the RMS API offset index
	 * @param numBytes the number of bytes to use from the data
	 * @return the id of the record created
	 * @exception IOException if the record could not be added
	 */
	public final int append (final byte[] data, final int offset, final int numBytes) throws IOException
	{
		try
		{
			return this.store.addRecord(data, offset, numBytes);
		}
		catch (Exception e)
		{
			throw new IOException();
		}
	}

	/**
	 * Resets the record from the Record Store
	 *
	 * @param id of the record created
	 * @param data the data for the new record
	 * @param offset the RMS API offset index
	 * @param numBytes the number of bytes to use from the data
	 */
	public final void write (final int id, final byte[] data, final int offset, final int numBytes) throws IOException
	{
		try
		{
			// Replaces the whole record with numBytes bytes of data, starting at offset.
			this.store.setRecord(id, data, offset, numBytes);
		}
		catch (Exception e)
		{
			throw new IOException();
		}
	}
}
