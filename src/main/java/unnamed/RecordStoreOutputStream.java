/*
 * Buffers written bytes in an 8192-byte array and appends the buffer as a new record of the named
 * store whenever it fills or is flushed, so data is stored as a series of records of at most 8192
 * bytes each. The constructor deletes an existing store unless keepExistingData is set. close
 * flushes the remaining bytes and closes the store even if that flush throws.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
* Stores data into a series of RecordStore records.
*/
public final class RecordStoreOutputStream extends OutputStream {

	private static final int BLOCKSIZE = 8192;

	private RecordStore store;
	private final byte[] buffer = new byte[BLOCKSIZE];
	private int bufferCount = 0;
	/**
	 * Counts every accepted byte, including bytes still buffered and not yet stored.
	 */
	public int bytesWritten = 0;
	public String storeName;

	public RecordStoreOutputStream(String storeName,
			boolean keepExistingData) throws RecordStoreException {

		this.storeName = storeName;
		if (!keepExistingData) {
			try {
				RecordStore.deleteRecordStore(storeName);
			} catch (RecordStoreNotFoundException ex) {
				// ignore...
			}
		}

		store = RecordStore.openRecordStore(storeName, true);
	}

	/**
	 * With bufferCount 8000 and count 500, 192 bytes are copied, the full block is stored, and the
	 * call recurses for the remaining 308.
	 */
	public final void write(byte[] b, int off, int count) throws IOException {
		final int copyCount = count < BLOCKSIZE
				- bufferCount ? count
				: BLOCKSIZE - bufferCount;

		System.arraycopy(b, off, buffer, bufferCount, copyCount);

		bufferCount += copyCount;
		bytesWritten += copyCount;
		
		if (bufferCount == BLOCKSIZE) {
			flushBuffer();

			write(b, off + copyCount, count - copyCount);
		}
	}

	public final void write(int i) throws IOException {
		buffer[bufferCount++] = (byte) i;
		bytesWritten++;
		
		if (bufferCount == BLOCKSIZE) {
			flushBuffer();
		}
	}

	/**
	 * Each flush with pending bytes adds a record, so frequent flushing produces short records.
	 */
	public final void flush() throws IOException {
		flushBuffer();
	}

	public final void close() throws IOException {
		try {
			flushBuffer();
		} finally {
			try {
				store.closeRecordStore();
			} catch (RecordStoreException ex) {
				throw new IOException(ex.getMessage());
			}
		}
	}

	private void flushBuffer() throws IOException {
		if (bufferCount > 0) {
			try {
				store.addRecord(buffer, 0, bufferCount);
			} catch (RecordStoreException ex) {
				throw new IOException(ex.getMessage());
			}
			// Reset only after addRecord succeeds, so a failed write keeps the bytes buffered.
			bufferCount = 0;
		}
	}
}
