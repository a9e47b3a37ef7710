package fenlenix.client.api.storage.mem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.AppException;
import unnamed.Packet;
import unnamed.MessageStore;

/**
 * Message storage kept in memory (setting v-dbdriver=volatile): does for the inbox and outbox
 * what PersistentStorage does in RMS, and is lost when the program ends. Stores are named as
 * record stores are, and a store reopened under the same name while the program runs finds what
 * it held, as a record store would.
 *
 * Messages are kept in arrival order as the bytes Packet.write gives, each with an id that
 * grows with every add (message.extra); getItem reads a fresh copy back. remove(messageId, id)
 * removes the acknowledged message with that id; when that empties the store, messageId is kept as
 * the tag that getLastMessageId returns, so the last message id outlives its message. The settings table of
 * load and save is kept beside the messages.
 */
public class MemoryStorage extends MessageStore
{
    /** Initial content of the tag, as in PersistentStorage. */
    private static final String TAG_PROPERTY = "tmp:p:-1";

    /** The stores of this program run, by name. */
    private static final Hashtable stores = new Hashtable();

    /** The open store, or null while closed. */
    private Store store;

    private boolean created = false;

    public MemoryStorage()
    {
    }

    /** What a named store holds. */
    private static final class Store
    {
        /** Integer ids and byte[] messages, parallel, oldest first. */
        final Vector ids = new Vector();
        final Vector records = new Vector();
        String tag = TAG_PROPERTY;
        Hashtable settings = new Hashtable();
        /** PersistentStorage's first message record id is 3. */
        int nextId = 3;
    }

    /**
     * Opens the store; force empties an existing one first.
     */
    public final synchronized void open(boolean force) throws AppException
    {
        if (name == null)
            throw new AppException("C:STORAG");
        synchronized (stores)
        {
            Store existing = (Store) stores.get(name);
            if (existing == null || force)
            {
                existing = new Store();
                stores.put(name, existing);
                created = true;
            }
            store = existing;
        }
    }

    /**
     * Closes the store and wakes the threads waiting for an item.
     */
    public final synchronized void close() throws AppException
    {
        checkOpen();
        store = null;
        notifyAll();
    }

    /**
     * Stores a copy of the message and gives it its id in message.extra.
     */
    public final synchronized void add(Packet message) throws AppException
    {
        checkOpen();
        byte[] data;
        try
        {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(256);
            message.write(new DataOutputStream(buffer));
            data = buffer.toByteArray();
        }
        catch (Exception e)
        {
            throw new AppException("C:STORAG");
        }
        synchronized (store)
        {
            Integer id = new Integer(store.nextId++);
            store.ids.addElement(id);
            store.records.addElement(data);
            message.extra = id;
        }
    }

    /**
     * Returns a copy of the message at the given position (0 is the oldest), or null.
     */
    public final synchronized Packet getItem(int index) throws AppException
    {
        checkOpen();
        byte[] data;
        Integer id;
        synchronized (store)
        {
            if (index < 0 || index >= store.records.size())
                return null;
            data = (byte[]) store.records.elementAt(index);
            id = (Integer) store.ids.elementAt(index);
        }
        return read(data, id);
    }

    /**
     * Removes the message whose id is storageKey; when none is left, messageId becomes the tag.
     */
    public final synchronized void remove(String messageId, Object storageKey) throws AppException
    {
        checkOpen();
        try
        {
            synchronized (store)
            {
                int i = store.ids.indexOf((Integer) storageKey);
                if (i == -1)
                    throw new AppException("C:STORAG");
                store.ids.removeElementAt(i);
                store.records.removeElementAt(i);
                if (store.ids.isEmpty())
                    store.tag = messageId;
            }
        }
        catch (AppException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new AppException("C:STORAG");
        }
    }

    /**
     * Number of stored messages.
     */
    public final synchronized int getCount() throws AppException
    {
        checkOpen();
        synchronized (store)
        {
            return store.records.size();
        }
    }

    /**
     * The id of the newest stored message, or the tag when there is none.
     */
    public final synchronized String getLastMessageId() throws AppException
    {
        Store s = store;
        if (s == null)
            throw new AppException("C:STORAG");
        byte[] data;
        Integer id;
        synchronized (s)
        {
            if (s.records.isEmpty())
                return s.tag;
            data = (byte[]) s.records.lastElement();
            id = (Integer) s.ids.lastElement();
        }
        try
        {
            return read(data, id).messageId;
        }
        catch (AppException e)
        {
            throw new AppException("C:STORAG");
        }
    }

    public final boolean isClosed()
    {
        return false;
    }

    /**
     * True when open made the store new (as PersistentStorage's freshly created store).
     */
    public final boolean isNew()
    {
        return created;
    }

    /**
     * Loads application settings.
     *
     * @param into table that receives the stored settings.
     */
    public final synchronized void load(Hashtable into) throws AppException
    {
        checkOpen();
        synchronized (store)
        {
            Enumeration e = store.settings.keys();
            while (e.hasMoreElements())
            {
                Object key = e.nextElement();
                into.put(key, store.settings.get(key));
            }
        }
    }

    /**
     * Saves application settings: string keys and values, replacing those saved before.
     *
     * @param from client configuration to be kept.
     */
    public final synchronized void save(Hashtable from) throws AppException
    {
        checkOpen();
        Hashtable copy = new Hashtable(from.size() * 2 + 1);
        try
        {
            Enumeration e = from.keys();
            while (e.hasMoreElements())
            {
                String key = (String) e.nextElement();
                copy.put(key, (String) from.get(key));
            }
        }
        catch (Exception e)
        {
            throw new AppException("C:STORAG");
        }
        synchronized (store)
        {
            store.settings = copy;
        }
    }

    private void checkOpen() throws AppException
    {
        if (store == null)
            throw new AppException("C:ISTATE");
    }

    private static Packet read(byte[] data, Integer id) throws AppException
    {
        try
        {
            Packet msg = new Packet();
            msg.read(new DataInputStream(new ByteArrayInputStream(data)));
            msg.extra = id;
            return msg;
        }
        catch (Exception e)
        {
            throw new AppException("C:STORAG");
        }
    }
}
