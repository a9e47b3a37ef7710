/*
 * Keeps messages and a settings table in one MIDP record store, using fixed record IDs: record 1
 * holds a tag string, which becomes the last message id once no messages remain, record 2 holds
 * the serialized settings, and every later record holds one serialized Packet. open must run
 * before add, getItem, remove, getCount, load, save and close, which fail with C:ISTATE while no
 * store is open. Opening an existing store runs compact, which renumbers the records without gaps.
 * A message's record ID travels in Packet.extra, set by add and readRecord, and comes back as the
 * storage key that remove deletes.
 */
package fenlenix.client.api.storage.pers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

import unnamed.AppException;
import unnamed.Utils;
import unnamed.Packet;
import unnamed.MessageStore;

/**
* Persistent message storage in RMS store
 *
*/
public class PersistentStorage
	extends MessageStore
{
	/** Initial content of the tag record. */
	private static final String TAG_PROPERTY = "tmp:p:-1";
    /** Shared record store implementation */
    private RecordStore recordStore;

    /**
     * True only when openStore found the store empty and laid out the tag and settings records
     * itself; isNew reports it.
     */
    private boolean created = false;


    public PersistentStorage()
    {
    }

    /**
     * Serialization buffer reused by add under the object lock; add resets it before each message
     * so bytes from the previous message are not stored again.
     */
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream(256);
    private final DataOutputStream bufferOut = new DataOutputStream(buffer);

	/**
	 * Set by openStore from the microedition.platform property; when true, an invalid record ID
	 * met during a scan makes the code close and reopen the main store before going on.
	 */
	private boolean isNokia = false;

	/**
	 * Scratch store named tempDb, used only while compact copies records out and back in.
	 */
	private RecordStore tempStore;

	/** Record store name, cut to at most 32 characters. */
	public final String getStoreName()
	{
		// MIDP record store names are limited to 32 characters, so a 40-character name opens the
		// store named by its first 32; a null name stays null and makes openStore fail.
		if (name!=null && name.length()>32) {
			return name.substring(0, 32);
		} else {
			return name;
		}
	}

    /*
    * force deletes the existing record store before opening it;
    * on failure the stores are deleted and opening is retried once
    */
    public final synchronized void open( boolean force )
        throws AppException
    {
        try {
        	openStore(force);
        } catch( RecordStoreException e ) {
            Utils.log( -2, "PersistentStorage", "rms", e );

            // Recovery: each close and delete is tried on its own with its errors ignored, so both
            // the main store and tempDb are removed even if one step fails; opening is then tried
            // once more, and a second failure becomes C:STORAG.
            try {
            	recordStore.closeRecordStore();
            } catch( Exception e2 ) {}

            try {
            	RecordStore.deleteRecordStore(getStoreName() );
            } catch( Exception e2 ) {}

            try {
            	tempStore.closeRecordStore();
            } catch( Exception e2 ) {}

            try {
            	RecordStore.deleteRecordStore( "tempDb" );
            } catch( Exception e2 ) {}

            try {
            	openStore(force);
            } catch( RecordStoreException e2 ) {
                throw new AppException( "C:STORAG" );
            }
        }
    }

    private void openStore(boolean force) throws RecordStoreException {
    	//get some meta information about the phone cabaility
	  	 String platform = System.getProperty("microedition.platform");
	  	 if(platform!=null && platform.toLowerCase().indexOf("nokia")!=-1)
	  		 isNokia = true;

		 String storeName = getStoreName();
		 if( storeName == null)
			throw new RecordStoreException( "C:STORAG" );

		 try {
			 if( force )
			 {
				 try {
					 RecordStore.deleteRecordStore(storeName);
				 } catch( RecordStoreNotFoundException e ) {
				 }
			 }

			 // Passing true creates the store when it does not exist, which is always the case
			 // after a forced delete.
			 recordStore = RecordStore.openRecordStore(storeName, true);

			 // A fresh store gets its two header records in this order: the first addRecord yields
			 // ID 1, which writeTag fills with TAG_PROPERTY, and the second yields ID 2, which
			 // save fills with an empty settings table.
			 if (recordStore.getNumRecords() == 0) {
				 recordStore.addRecord(new byte[0], 0, 0);


				 writeTag( TAG_PROPERTY );

				 recordStore.addRecord(new byte[0], 0, 0);

				 save(new Hashtable());
				 created = true;
			 } else {
				 // An existing store is compacted instead, and created stays false.
				 compact();
			 }
		 } catch (Exception e) {
			 // Any failure, including an AppException from save, is rethrown as
			 // RecordStoreException so the recovery in open handles it.
			 throw new RecordStoreException(e.getMessage());
		 }
	}

    /**
     * Closes the record store.
     */
    public final synchronized void close() throws AppException {
        checkOpen();

		try {
			recordStore.closeRecordStore();
		} catch( RecordStoreException e ) {
			throw new AppException( "C:STORAG" );
		}

		recordStore = null;
    }

    /**
     * Renumbers records: with IDs 1, 2, 3, 5 and 7 in use, five records are copied to tempDb in ID
     * order, the store is deleted and recreated, and copying back yields IDs 1 to 5; the tag stays
     * at 1 and the settings at 2 because remove only deletes message records.
     */
    private void compact() throws Exception  {
		checkOpen();

		tempStore = RecordStore.openRecordStore("tempDb", true);
		byte[] rec = null;
	    // IDs of deleted records throw InvalidRecordIDException and are skipped.
	    for (int i = 1; i < recordStore.getNextRecordID(); i++) {
	    	try {
		    	rec = recordStore.getRecord(i);
		    	tempStore.addRecord(rec, 0, rec.length);
			} catch (InvalidRecordIDException e) {
				if (isNokia) {
					recordStore.closeRecordStore();
					recordStore =  RecordStore.openRecordStore(getStoreName(), true);
				}
			}
	    }

	    recordStore.closeRecordStore();
	    RecordStore.deleteRecordStore(getStoreName());
	    recordStore =  RecordStore.openRecordStore(getStoreName(), true);

	    int size = tempStore.getNumRecords();
	    // Reads tempDb IDs 1 to size by counter, which relies on its records being numbered
	    // without gaps.
	    for (int i = 1; i < size + 1; i++) {
	      rec = tempStore.getRecord(i);
	      recordStore.addRecord(rec, 0, rec.length);
	    }
	    tempStore.closeRecordStore();
	    RecordStore.deleteRecordStore("tempDb");
	}

	/**
	 * Stores a message as a new record.
	 */
	public final synchronized void add(Packet message) throws AppException {
        checkOpen();
        try {
            buffer.reset();
            message.write(bufferOut);
            byte[] data = buffer.toByteArray();
            try {
                // The new record ID is kept in extra so remove can later delete this record by
                // casting it back to Integer.
                int id = recordStore.addRecord(data, 0, data.length);
                message.extra = new Integer(id);
            } catch (RecordStoreFullException e) {
                throw new AppException( "C:NORESR");
            }
        } catch (AppException e) {
            throw e;
        } catch (Exception e) {
            throw new AppException( "C:STORAG" );
        }
    }

	/**
	 * Returns the message at the given position, or null.
	 */
	 public final synchronized Packet getItem(int index) throws AppException {
        checkOpen();

        try {
            int next = recordStore.getNextRecordID();
            // Messages start at record ID 3 and index counts only readable records: with messages
            // at IDs 3, 5 and 6 and index 1, ID 3 takes index to 0, ID 4 throws and is skipped,
            // and ID 5 takes it to -1 and is returned. An index past the last message returns
            // null.
            for (int i = 3; i < next; i++) {
            	try {
	                Packet msg = readRecord(i);
	                if (--index == -1) {
	                    return msg;
	                }
            	} catch (InvalidRecordIDException e) {
					if (isNokia) {
						recordStore.closeRecordStore();
						recordStore =  RecordStore.openRecordStore(getStoreName(), true);
					}
				}
            }
        } catch (Exception e) {
            throw new AppException( "C:STORAG" );
        }
        return null;
    }

    public final synchronized void remove(String messageId, Object storageKey) throws AppException {
        checkOpen();
        // storageKey must be the Integer record ID set by add or readRecord; any other type fails
        // this cast before the try.
        Integer id = (Integer)storageKey;
        try {
        	recordStore.deleteRecord(id.intValue());
			if (recordStore.getNumRecords() == 2)   //no messages left: keep the messageId in the tag record
				writeTag(messageId);
        } catch (Exception e) {
           throw new AppException( "C:STORAG" );
        }
    }

	/**
	 * Number of stored messages.
	 */
	public final synchronized int getCount() throws AppException {
        checkOpen();
        int n;
        try {
            n = recordStore.getNumRecords();
            // An empty store means even the header records are gone; this AppException is not
            // caught by the RecordStoreException handler and leaves with its own message.
            if (n <= 0)
                throw new AppException( "Internal error" );
        } catch (RecordStoreException e) {
            throw new AppException( "C:STORAG" );
        }
        // The two header records are not messages, so five records mean three messages.
        return n - 2;
    }

	public final synchronized String getLastMessageId() throws AppException {
    	try {
	        if (recordStore.getNumRecords() == 2) {        //There are no stored messages
	            return readTag();
	        }
	        // Scans down from the highest ID ever issued, skipping deleted IDs, and stops above 2
	        // so header records are never read as messages; reaching 2 without a readable message
	        // throws C:STORAG.
	        int i = recordStore.getNextRecordID() - 1;
	        while (i > 2)
	             try {
	                 return readRecord(i).messageId;
	             } catch (InvalidRecordIDException e) {
	                 i--;
	             }
	        throw new AppException( "C:STORAG" );
    	} catch ( Exception e) {
    		throw new AppException( "C:STORAG" );
    	}
    }

    public final boolean isClosed()
    {
        return false;
    }

	public final boolean isNew() {
		return created;
	}

	/**
	 * Loads application settings.
	 *
	 * @param into table that receives the stored settings.
	 */
	public final synchronized void load(Hashtable into) throws AppException {
		checkOpen();
		try {
		    // Settings layout shared with save: a short entry count, then a UTF key and a UTF
		    // value per entry. Entries are added to into without clearing it first.
		    DataInputStream is =
		        new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(2)));

		    int n = is.readShort();
		    for (int i = 0; i < n; i++) {
		    	into.put(is.readUTF(), is.readUTF());
		    }
		} catch ( Exception e) {
			throw new AppException("C:STORAG" );
		}
	}

	/**
	 * Saves application settings.
	 *
	 * @param from client configuration to be saved in the persistent storage.
	 */
	public final synchronized void save(Hashtable from) throws AppException {
		checkOpen();

		try {
			int n = from.size();

			ByteArrayOutputStream bo =
			new ByteArrayOutputStream(n * 100 + 100);

			DataOutputStream os = new DataOutputStream(bo);

			// Keys and values must be Strings, otherwise the cast fails and C:STORAG is thrown;
			// setRecord below replaces record 2 in place, so the settings keep ID 2.
			os.writeShort(n);
			Enumeration e = from.keys();
			String key;

			while (e.hasMoreElements()) {
				os.writeUTF(key = (String)e.nextElement());
				os.writeUTF((String)from.get(key));
			}

			byte[] data = bo.toByteArray();
			recordStore.setRecord(2, data, 0, data.length);
		} catch ( Exception e) {
			throw new AppException("C:STORAG" );
		}
	}

	private void checkOpen() throws AppException {
        if (recordStore == null)
            throw new AppException("C:ISTATE");
	}

    private Packet readRecord(int i)
        throws RecordStoreException, AppException, IOException
    {

        byte[] data = recordStore.getRecord(i);
        ByteArrayInputStream buf = new ByteArrayInputStream(data);
        DataInputStream is = new DataInputStream(buf);
        Packet msg = new Packet();
        msg.read(is);
        // The record ID becomes the storage key, matching what add sets, so remove can delete this
        // record.
        msg.extra = new Integer(i);
        return msg;
	}

	/**
	 * Record 1 holds a single UTF string; setRecord overwrites it in place, so the tag keeps ID 1.
	 */
	private void writeTag(String uid) throws AppException, IOException, RecordStoreException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream(30);
		DataOutputStream os = new DataOutputStream(bo);
		  os.writeUTF(uid);
		  byte[] tagData = bo.toByteArray();
		  recordStore.setRecord(1, tagData, 0, tagData.length);
	}


	 private String readTag() throws IOException, RecordStoreException {
		DataInputStream is =
		      new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
		return is.readUTF();
	}
}
