/*
 * Keeps cached InfoContainer entries as records of the RMS store "cache", tracked by two in-memory
 * maps keyed by id: one holds record id, size, timestamp and expiry, the other holds metadata-only
 * containers. The constructor opens the store and loads the index from record 1, or rebuilds it
 * from the records when the index is flagged dirty; if opening fails, the store is deleted and
 * opened once more. load reads a record and restores its metadata from the index, and save adds or
 * overwrites a record. close writes the maps back into record 1, so new entries reach the stored
 * index only then.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Stores cache data in the RMS record store "cache". Record 1 holds the
 * index of the cached entries.
 */
public final class RecordStoreCache extends ExpiringStore {
	/**
	 * Written into the index header; a stored index with a different version makes loadIndex
	 * delete the whole store.
	 */
	private static final byte VERSION = 0x02;
	/**
	 * Maps id to long[4] {record id, data length, timestamp, expiry}; saveIndex writes exactly
	 * these values.
	 */
	private final Hashtable recordInfo;
	/**
	 * Maps id to an InfoContainer carrying only byte count, timestamp and expiry; getItems
	 * enumerates these, and load copies them onto the full container it reads.
	 */
	private final Hashtable entries;
	/**
	 * Null only between closing and reopening; openStore requires it to be null.
	 */
	private RecordStore store;
	private String cacheId;

	/**
	 * @param cacheId stored in the index; an index stored with another id is
	 * discarded.
	 */
	public RecordStoreCache(int cacheBytes, String cacheId) throws AppException {
		super(cacheBytes);
		this.recordInfo = new Hashtable();
		this.entries = new Hashtable();
		this.cacheId = cacheId;

		try {
			openStore();
		} catch (Exception ex) {
			Log.logException(ex);

			// nuke cache and start over
			try {
				// The store is closed first because RMS refuses to delete a record store that is
				// still open.
				if (store != null) {
					store.closeRecordStore();
					store = null;
				}
				RecordStore.deleteRecordStore("cache");
			} catch (RecordStoreException ex2) {
				// ignore
			}

			// Second and last attempt, on a freshly created store; a failure here reaches the
			// caller as AppException.
			try {
				openStore();
			} catch (Exception ex2) {
				throw new AppException("M:STORAG", ex2);
			}
		}
	}

	/**
	 * Returns null both for an unknown id and for an expired, non-permanent entry, which is also
	 * removed.
	 */
	public final InfoContainer load(String id) throws AppException {
		final long[] info = (long[]) recordInfo.get(id);
		DataInputStream input;
		final InfoContainer container;

		if (info == null) {
			"cache miss for ".concat(id);
			return null;
		} else {
			"cache hit for ".concat(id);
		}

		try {
			final byte[] data = store.getRecord((int) info[0]);
			input = new DataInputStream(new ByteArrayInputStream(data));

			container = new InfoContainer();
			final InfoContainer entry = (InfoContainer) entries.get(id);
			container.readFrom(input);
			// Expiry, timestamp and byte count are taken from the index entry and override what
			// readFrom produced.
			container.setExpiry(entry.getExpiry());
			container.timestamp = entry.timestamp;
			container.byteCount = entry.byteCount;

			// Permanent entries are returned whatever their expiry.
			if (container.isPermanent() || !this.isExpired(container, false)) {
				return container;
			}

			// otherwise drop the entry
			this.remove(id);
			return null;
		} catch (Exception ex) {
			throw new AppException("M:STORAG", ex);
		}
	}

	public final void save(InfoContainer container) throws AppException {
		if (!enabled) { // only save stuff if it is enabled
			return;
		}

		// Called before serializing, with the container that is about to be stored.
		reclaimSpace(container);

		final String id = container.getId();

		// Looked up before writing to choose between adding a new record and overwriting the
		// existing one.
		long[] info = (long[]) recordInfo.get(id);
		DataOutputStream output;

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		output = new DataOutputStream(bytes);
		try {
			container.writeTo(output);
			final byte[] data = bytes.toByteArray();

			// tuck in history
			this.indexEntry(id, container.byteCount, container.timestamp,
					container.getExpiry());

			// recordInfo gains an entry only on add. Record 1 is rewritten only by saveIndex, so
			// until close the stored index lacks new entries.
			if (info == null) {
				// add
				final int rid = store.addRecord(data, 0, data.length);
				recordInfo.put(id, new long[] { rid, data.length,
						container.timestamp, container.getExpiry() });
			} else {
				// update
				store.setRecord((int) info[0], data, 0, data.length);
			}

		} catch (Exception ex) {
			throw new AppException("M:STORAG", ex);
		}
	}

	/**
	 * Replaces any earlier metadata for the same id, so entries holds one container per id.
	 */
	private void indexEntry(final String id, final int byteCount,
			final long timestamp, final long expiry) {

		final InfoContainer container = new InfoContainer(id);
		container.byteCount = byteCount;
		container.timestamp = timestamp;
		container.setExpiry(expiry);
		entries.put(id, container);
	}

	public final boolean remove(String id) throws AppException {
		// Both maps drop the id before the record is deleted, so the entry is gone from memory
		// even if deletion then fails.
		long[] info = (long[]) recordInfo.remove(id);
		this.entries.remove(id);

		if (info == null) {
			return false;
		}

		// record 1 holds the index
		if (info[0] == 1) {
			throw new AppException("M:INTERN");
		}

		try {
			try {
				store.deleteRecord((int) info[0]);
			} catch (InvalidRecordIDException ex) {
				Log.logWarning("error deleting rid ".concat("" + info[0]));
				// reopen the store and try once more
				store.closeRecordStore();
				// Reopened without create, so this throws if the store no longer exists.
				store = RecordStore.openRecordStore("cache", false);
				store.deleteRecord((int) info[0]);
			}
		} catch (RecordStoreException ex) {
			throw new AppException("M:STORAG", ex);
		}

		return true;
	}

	public final void clear() throws AppException {
		try {
			recordInfo.clear();
			this.entries.clear();

			// delete the cache and start with an empty one
			this.store.closeRecordStore();
			RecordStore.deleteRecordStore("cache");
			this.store = null;
			// The new store is empty, so openStore writes an empty index, which becomes record 1.
			this.openStore();
		} catch (IOException ex) {
			throw new AppException("M:STORAG", ex);
		} catch (RecordStoreException ex) {
			throw new AppException("M:STORAG", ex);
		}
	}

	public final Enumeration getItems() {
		return this.entries.elements();
	}

	public final int getUsedSize() {
		try {
			// Size of the whole store, index record included; -1 signals that it could not be
			// read.
			return this.store.getSize();
		} catch (RecordStoreException ex) {
			Log.logException(ex);
			return -1;
		}
	}

	public final void close() {
		if (store != null) {
			try {
				// The index must be written before closing; exceptions are only logged, so close
				// never throws.
				saveIndex();
				store.closeRecordStore();
				store = null;
			} catch (Exception ex) {
				Log.logException(ex);
			}
		}
	}

	private void openStore() throws RecordStoreException, IOException {
		if (this.store != null) {
			throw new IllegalStateException();
		}

		// Opening with create true makes an empty store when none exists yet.
		store = RecordStore.openRecordStore("cache", true);

		// A new store has no records, so the index saved in the else branch becomes record 1.
		if (store.getNumRecords() > 0) {
			boolean loadedIndex = loadIndex();
			if (!loadedIndex) {
				rebuildIndex();
			}
		} else { // write an empty index into record 1
			saveIndex();
		}
	}

	private void rebuildIndex() throws RecordStoreException, IOException {
		// rebuilds the index from the stored records when it cannot be loaded
		
		int count = this.store.getNumRecords();
		Log.logWarning("recovering cache index");

		// record 1 holds the index
		for (int rid = 2; rid < count; rid++) {
			byte[] buffer = store.getRecord(rid);
			InfoContainer ic = new InfoContainer();

			ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
			DataInputStream input = new DataInputStream(bais);

			ic.readFrom(input);
			recordInfo.put(ic.getId(), new long[] { rid, buffer.length,
							ic.timestamp, ic.getExpiry() });

			indexEntry(ic.getId(), ic.byteCount, ic.timestamp, ic.getExpiry());
		}
	}

	private boolean loadIndex() throws RecordStoreException, IOException {
		// Layout: dirty flag, version byte, cache id as UTF when version is at least 1, then
		// repeated entries of UTF id and four longs.
		byte[] record = store.getRecord(1);
		ByteArrayInputStream bis = new ByteArrayInputStream(record);
		DataInputStream input = new DataInputStream(bis);

		boolean dirty = input.readBoolean();

		// peek at the version serial id
		byte version = input.readByte();
		String cacheId = null;
		if (version >= 1) {
			cacheId = input.readUTF();
		}

		// On mismatch the store is wiped and an empty current index written, so the recursive call
		// meets a matching header and returns true after one level.
		if (version != RecordStoreCache.VERSION || !this.cacheId.equals(cacheId)) {
			Log.logWarning("version mismatch");
			store.closeRecordStore();
			RecordStore.deleteRecordStore("cache");
			store = RecordStore.openRecordStore("cache", true);
			saveIndex();
			return loadIndex();
		}

		// False makes openStore rebuild the index from the records.
		if (dirty) {
			Log.logWarning("dirty cache");
			return false;
		}

		// Entry count is not stored, so EOFException marks the end of the list.
		while (true) {
			try {
				final String id = input.readUTF();
				final long rid = input.readLong();
				// Size is stored as a long but held as an int.
				final int size = (int) input.readLong();
				final long timestamp = input.readLong();
				final long expiry = input.readLong();

				this.recordInfo.put(id, new long[] { rid, size, timestamp, expiry });
				this.indexEntry(id, size, timestamp, expiry);
				"loaded id ".concat(id);
			} catch (EOFException ex) {
				// End of archive
				break;
			}
		}

		return true;
	}

	private void saveIndex() throws RecordStoreException, IOException {
		// write out the index and be done with it
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		final DataOutputStream output = new DataOutputStream(bos);
		final Enumeration e = recordInfo.keys();

		// header: dirty flag, version, cache id
		output.writeBoolean(false);
		output.writeByte(RecordStoreCache.VERSION);
		output.writeUTF(cacheId);

		// Hashtable key order varies, which does not matter because loadIndex keys entries by id.
		while (e.hasMoreElements()) {
			String id = (String) e.nextElement();
			long[] val = (long[]) recordInfo.get(id);
			output.writeUTF(id);
			output.writeLong(val[0]);
			output.writeLong(val[1]);
			output.writeLong(val[2]);
			output.writeLong(val[3]);
			"saving id ".concat(id);

		}

		final byte[] array = bos.toByteArray();
		// On an empty store addRecord yields record 1; otherwise the index overwrites record 1.
		if (store.getNumRecords() == 0) {
			// the index goes into record 1
			store.addRecord(array, 0, array.length);
		} else {
			store.setRecord(1, array, 0, array.length);
		}
	}
}
