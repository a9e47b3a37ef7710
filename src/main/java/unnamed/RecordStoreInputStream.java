package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Reads the records of a store as one continuous byte stream, taking record ids from 1 upward. It
 * can delete each record once it is read, and the whole store after the last one.
 */
public final class RecordStoreInputStream extends InputStream
{

    /** Currently open record store */
    private RecordStore store;

    /** Id of the next record to process */
    private int nextRecordId = 1;

    /** Data of the current record */
    private byte[] currentRecord = null;

    /** Position in the current record */
    private int position = 0;

    /** Name of the store to read */
    private String storeName;

    /** Delete each record after it is read */
    private boolean deleteOnRead;

    /**
     * Creates new input stream for specified record store.
     *
     * @param storeName name of the record store to read.
     * @param deleteOnRead whether records are deleted once they are read.
     * @throws RecordStoreException if record store can't be open.
     */
    public RecordStoreInputStream(String storeName, boolean deleteOnRead) throws RecordStoreException
    {
        this.storeName = storeName;
        // Passing false means the store must already exist. A missing store makes the constructor
        // throw instead of creating an empty store.
        store = RecordStore.openRecordStore(storeName, false);
        this.deleteOnRead = deleteOnRead;
        
        // The result is not used
        store.getSize();
    }

    public final int read() throws IOException
    {
        if ((currentRecord == null || position == currentRecord.length) && !loadNextRecord())
        {
            // No more data left in the store
            return -1;
        }

        // The mask gives 0 to 255, so a byte of value -1 cannot be taken for end of stream.
        return currentRecord[position++] & 0xFF;
    }

    public final int read(byte[] b, int off, int len) throws IOException
    {
        // With no data left this returns -1 even when len is 0. With data left, a len of 0 returns
        // 0.
        if ((currentRecord == null || position == currentRecord.length) && !loadNextRecord())
        {
            // No more data left in the store
            return -1;
        }

        // Fill b from the current record
        int chunkSize = (len <= currentRecord.length - position) ? len : currentRecord.length - position;
        System.arraycopy(currentRecord, position, b, off, chunkSize);
        position += chunkSize;

        int bytes = chunkSize;

        // Read more data if it is possible
        while (bytes < len)
        {
            // Each recursive call moves on to the next record once the current one is used up. A
            // zero-length record adds nothing and the loop carries on.
            int read = read(b, off + bytes, len - bytes);
            if (read == -1)
            {
                break;
            }
            bytes += read;
        }

        return bytes;
    }

    public final void close() throws IOException
    {
        if (store == null)
        {
            return;
        }
        try
        {
            store.closeRecordStore();
            store = null;
        }
        catch (RecordStoreNotOpenException re)
        {
            // Just ignore
        }
        catch (RecordStoreException re)
        {
            throw new IOException(re.getMessage());
        }
    }

    /**
     * Loads next record from the record store, in order of record ids.
     *
     * @return <code>true</code> if record was loaded, or <code>false</code>
     * if there no more data in the record store.
     * @throws IOException if any I/O error occurs.
     */
    private boolean loadNextRecord() throws IOException
    {
        try
        {
            try
            {
                // getNextRecordID is one past the highest id ever given out. Ids below it may
                // belong to deleted records.
                if (store == null || nextRecordId >= store.getNextRecordID())
                {
                    // No more data in the record store
                    return false;
                }
                currentRecord = store.getRecord(nextRecordId);
            }
            catch (InvalidRecordIDException e)
            {
                // Reopen the store and retry
                store.closeRecordStore();
                // The store is reopened and the read is retried once. If the retry also fails, the
                // id belongs to a deleted record and is skipped.
                store = RecordStore.openRecordStore(storeName, false);
                try
                {
                    currentRecord = store.getRecord(nextRecordId);
                }
                catch (InvalidRecordIDException deleted)
                {
                    nextRecordId++;
                    return loadNextRecord();
                }
            }
        }
        catch (RecordStoreException re)
        {
            throw new IOException(re.getMessage());
        }

        // Delete the record once it has been read
        if (deleteOnRead)
        {
            try
            {
                // When this is the only record left, close() sets store to null, so the next
                // loadNextRecord returns false at the null check.
                if (store.getNumRecords() == 1)
                {
                    // Last record: delete the whole store
                    close();
                    RecordStore.deleteRecordStore(storeName);
                }
                else
                {
                    store.deleteRecord(nextRecordId);
                }
            }
            catch (RecordStoreException re)
            {
                throw new IOException(re.getMessage());
            }
        }

        // The position and the next id move forward only after the read and the delete succeed. On
        // an exception both stay as they were.
        position = 0;
        nextRecordId++;

        return true;
    }
}
