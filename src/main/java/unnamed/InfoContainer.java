package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * An ordered list of {@link MessagePart message parts} together with
 * a table of headers, and its serialization to and from a data stream.
 */

public final class InfoContainer {

    /**
     * The headers of this container.
     */
    public Hashtable headers = new Hashtable();
    /**
     * Set by {@link #updateTimestamp}.
     */
    public long timestamp;
    /**
     * Approximate number of bytes read by {@link #readFrom}.
     */
    public int byteCount;
    /**
     * The buffer size used by the {@link #nextChunk} method.
     */
    private int chunkSize = 16 * 1024;
    /**
     * The offset of the current {@link MessagePart} during the
     * {@link #nextChunk} scan.
     */
    private int chunkIndex = 0;
    public Vector items = new Vector();

    public InfoContainer() {
    }

    public InfoContainer(String id) {
        this();
        this.headers.put("vip.id", id);
    }

    /**
     * Set the timestamp to the current time.
     */
    public final void updateTimestamp() {
        timestamp = System.currentTimeMillis();
    }

    /**
     * Return the expiry time stored in the <b>exp</b> header.
     *
     * @return the value of the <b>exp</b> header, or <code>-2</code>
     * if it is not set
     */
    public final long getExpiry() {
        String expHeader = getHeader("exp");

        if (expHeader == null) {
            return -2;
        }
        return Long.parseLong(expHeader);
    }

    /**
     * Update the <b>exp</b> header field with the specified expiry time.
     */
    public final void setExpiry(long expiry) {
        setHeader("exp", "" + expiry);
    }

    /**
     * Return <code>true</code> if and only if the message never
     * expires, i.e. if getExpiry() == -1;
     */
    public final boolean isPermanent() {
        if (getExpiry() == -1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Add a text part.
     */
    public final void addText(String data) {
        addItem(new MessagePart(null, (byte) 1, data));
    }

    /**
     * Append a binary message part to the content.
     */
    public final void addBinary(String partId, byte[] data) {
        addItem(new MessagePart(partId, (byte) 16, data));
    }

    /**
     * Append an external binary message part.
     * Access exceptions will occur when the stream is read.
     *
     * @param resource an open stream to binary data
     * @param fileName the resource name
     * @param size     the size of the resource
     */
    public final void addStream(String partId, InputStream resource, String fileName, int size) {
        MessagePart data = new MessagePart(partId, (byte) 32, resource);

        data.label = fileName;
        data.size = size;
        addItem(data);

    }

    /**
     * Add an {@link Hashtable} as a value of this InfoContainer.
     */
    public final void addTable(Hashtable map) {
        addItem(new MessagePart(null, (byte) 17, map));
    }

    /**
     * Add a {@link Vector} as a value of this InfoContainer.
     */
    public final void addList(Vector list) {
        addItem(new MessagePart(null, (byte) 18, list));
    }

    public final void addItem(MessagePart data) {
        items.addElement(data);
    }

    /**
     * @throws ArrayIndexOutOfBoundsException if the index is out of range
     */
    public final MessagePart getItem(int i) throws ArrayIndexOutOfBoundsException {
        return (MessagePart) items.elementAt(i);
    }

    /**
     * @return a new instance of {@link InfoContainer} containing a chunk
     * of this instance (or <code>null</code> if the contents have
     * been scanned)
     * @throws IOException if a stream part cannot be read
     */
    public final InfoContainer nextChunk() throws IOException {
        while (chunkIndex < items.size()) {
            MessagePart mime = (MessagePart) items.elementAt(chunkIndex);
            String from = getHeader("vip.frm");
            String to = getHeader("vip.to");

            if (!(mime.data instanceof InputStream)) {
                ++chunkIndex;
                continue;
            }

            InputStream src = (InputStream) mime.data;
            byte[] buffer = new byte[chunkSize];
            ByteArrayOutputStream bout = new ByteArrayOutputStream(chunkSize + 128);
            DataOutputStream dout = new DataOutputStream(bout);
            InfoContainer fragment = new InfoContainer(getId());
            MessagePart data;
            int n;

            if ((n = src.read(buffer)) == -1) {
                // force completion of the last chunk
                n = 0;
            }
            // a short read is not the end: fill the buffer until it is full or the stream ends
            for (int r; n > 0 && n < chunkSize && (r = src.read(buffer, n, chunkSize - n)) != -1; n += r) {
            }

            if (from != null) {
                fragment.setHeader("vip.frm", from);
            }
            if (to != null) {
                fragment.setHeader("vip.to", to);
            }

            // write the buffer into a segment
            dout.write(buffer, 0, n);
            data = new MessagePart(mime.name, (byte) 33, bout.toByteArray());
            data.label = mime.label;
            fragment.addItem(data);
            // mark the fragment as a chunk
            fragment.setHeader("vip.chunk", "");
            if (n < chunkSize) {
                // close the stream once it is read
                src.close();
                ++chunkIndex;
                // this completes the message
                fragment.setHeader("vip.last", "");
            }
            return fragment;
        }
        // no more stream parts
        return null;
    }

    public final int getItemCount() {
        return items.size();
    }

    public final String getId() {
        return (String) headers.get("vip.id");
    }

    public final void setId(String id) {
        headers.put("vip.id", id);
    }

    public final String getHeader(String key) {
        return (String) headers.get(key);
    }

    public final void setHeader(String key, String value) {
        headers.put(key, value);
    }

    // ***************************** serialization *********************************

    /**
     * Save all data to the specified stream.
     */
    public final void writeTo(DataOutputStream dout) throws IOException {
        if (headers.size() > 0) {
            writeTable((byte) 48, headers, dout);
        }
        for (int i = 0; i < items.size(); ++i) {
            writeItem((MessagePart) items.elementAt(i), dout);
        }
        // mark the end of this message
        dout.write(127);
    }

    /**
     * Restore the contents items from the given stream.
     * Headers found in the stream replace the current ones.
     */
    public final void readFrom(DataInputStream din) throws IOException {
        // throw away any data
        items.removeAllElements();
        byteCount = 0;

        MessagePart mime;
        while ((mime = readItem(din)) != null) {
            items.addElement(mime);
        }
        // headers have been detected as such by readItem()
    }

    public final String toString() {
        StringBuffer result = new StringBuffer();

        result.append("[id=" + getId());
        result.append(" count=" + getItemCount());
        result.append(" header=" + headers);

        MessagePart data;

        for (int i = 0; i < getItemCount(); ++i) {
            data = getItem(i);
            result.append(" " + i + "=");
            result.append("[mime=" + data.name);
            result.append(" type=" + data.type);
            result.append(" id=" + data.label);
            result.append(" item=" + data.data + "]");
        }
        result.append("]");
        return result.toString();
    }

    /**
     * Serialize a message part according to its type.
     */
    private void writeItem(MessagePart data, DataOutputStream dout) throws IOException {
        byte type = data.type;

        switch (type) {

            case 1:
                writeText((String) data.data, dout);
                break;

            case 16:
                if (data.data instanceof InputStream) {
                    writeStream(data, dout);
                } else if (data.data instanceof byte[]) {
                    writeBinary(type, data.name, (byte[]) data.data, dout);
                } else {
                    throw new IOException("not supported: " + data.data);
                }
                break;

            case 17:
            case 48:
                writeTable(type, (Hashtable) data.data, dout);
                break;

            case 18:
                writeList((Vector) data.data, dout);
                break;

            case 33:
                writeChunk(data.label, (byte[]) data.data, dout);
                break;

            case 32:
                writeStream(data, dout);
                break;

            default:
                throw new IOException("garbled InfoContainer: " + type);
        }
    }

    /**
     * Try to restore an item of arbitrary type.
     */
    private MessagePart readItem(DataInputStream din) throws IOException {
        int i = din.readByte();
        ++byteCount;

        switch (i) {

            case 1:
                return readText(din);

            case 16:
                return readBinary((byte) i, din);

            case 17:
                return readTable(din);

            case 33:
                return readChunk((byte) i, din);

            case 48:
                // headers in the byte stream
                headers = (Hashtable) readTable(din).data;
                return readItem(din);

            case 32:
                return readStream(din);

            case 18:
                return readList(din);

            case -1:
            case 127:
                break;

            default:
                throw new IOException("garbled InfoContainer");
        }
        return null;
    }

    private static void writeText(String text, DataOutputStream dout) throws IOException {
        dout.write(1);
        dout.writeUTF(text);
    }

    /**
     * Return a new text <code>MessagePart</code>.
     */
    private MessagePart readText(DataInputStream din) throws IOException {
        String data = din.readUTF();
        // UTF-8 may use 3 bytes per char
        byteCount += 3 * data.length();
        // no part name
        return new MessagePart(null, (byte) 1, data);
    }

    /**
     * Serialize any binary value whose size is known and fixed.
     */
    private static void writeBinary(byte type, String name, byte[] data, DataOutputStream dout) throws IOException {
        dout.write(type);
        dout.writeUTF(name);
        dout.writeInt(data.length);
        dout.write(data);
    }

    /**
     * Write a chunk: its label, length and bytes.
     */
    private static void writeChunk(String id, byte[] data, DataOutputStream dout) throws IOException {
        dout.write(33);
        dout.writeUTF(id);
        dout.writeInt(data.length);
        dout.write(data);
    }

    /**
     * Return a new binary <code>MessagePart</code>.
     * <ul>
     * <li/> Format: [name][length][bytes]
     * </ul>
     */
    private MessagePart readBinary(byte type, DataInputStream din) throws IOException {
        String name = din.readUTF();
        int n = din.readInt();
        byte[] data = readBytes(din, n);

        byteCount += n + 8 - 2;
        byteCount += name.length();
        MessagePart part = new MessagePart(name, type, data);

        part.label = name;
        return part;
    }

    /**
     * Return a new chunk <code>MessagePart</code>.
     * <ul>
     * <li/> Format like binary
     * </ul>
     */
    private MessagePart readChunk(byte type, DataInputStream din) throws IOException {
        String name = din.readUTF();
        int n = din.readInt();
        byte[] data = readBytes(din, n);

        byteCount += n + 8 - 2;
        byteCount += name.length();
        // part.name unknown at this level
        MessagePart part = new MessagePart("unknown", type, data);

        part.label = name;
        return part;
    }

    /**
     * Read the given number of bytes, growing the buffer only as data arrives.
     */
    private byte[] readBytes(DataInputStream din, int n) throws IOException {
        if (n < 0) {
            throw new IOException("garbled InfoContainer");
        }
        ByteArrayOutputStream bout = new ByteArrayOutputStream(Math.min(n, chunkSize));
        byte[] buffer = new byte[Math.min(n, chunkSize)];
        int remaining = n;

        while (remaining > 0) {
            int r = din.read(buffer, 0, Math.min(remaining, buffer.length));

            if (r == -1) {
                throw new EOFException();
            }
            bout.write(buffer, 0, r);
            remaining -= r;
        }
        return bout.toByteArray();
    }

    /**
     * Serialize an external resource.
     * The data is known by its size and label.
     */
    private static void writeStream(MessagePart data, DataOutputStream dout) throws IOException {
        dout.write(32);
        dout.writeUTF(data.name);
        dout.writeUTF(data.label);
        dout.writeInt(data.size);
    }

    /**
     * Return a new stream <code>MessagePart</code> without data.
     * <ul>
     * <li/> Format: [String name][String label][int size]
     * </ul>
     */
    private MessagePart readStream(DataInputStream din) throws IOException {
        String name = din.readUTF();
        String label = din.readUTF();
        int n = din.readInt();

        byteCount += 8 + name.length() + label.length();
        MessagePart part = new MessagePart(name, (byte) 32, null);

        part.label = label;
        part.size = n;
        return part;
    }

    /**
     * Write a <code>Hashtable</code> structure: the type, the size
     * and the key/value pairs. A key is a (UTF-coded) string.
     */
    private void writeTable(byte type, Hashtable data, DataOutputStream dout) throws IOException {
        dout.write(type);
        dout.writeInt(data.size());
        Enumeration e = data.keys();

        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            Object sub = data.get(key);

            dout.writeUTF(key);
            if (sub instanceof Hashtable) {
                // sub-record
                writeTable(type, (Hashtable) sub, dout);
            } else if (sub instanceof Vector) {
                writeList((Vector) sub, dout);
            } else if (sub instanceof MessagePart) {
                writeItem((MessagePart) sub, dout);
            } else {
                // will not throw NPE
                writeText("" + sub, dout);
            }
        }
    }

    /**
     * Restore a record. Texts, records and lists are stored as their
     * values, other parts as the parts themselves.
     */
    private MessagePart readTable(DataInputStream din) throws IOException {
        int n = din.readInt();
        Hashtable record = new Hashtable();
        byteCount += 4;

        for (int i = 0; i < n; ++i) {
            String key = din.readUTF();
            MessagePart item = readItem(din);
            if (item == null) {
                throw new IOException("garbled InfoContainer");
            }
            byte type = item.type;

            byteCount += 2 + key.length();
            if (item.type == 1 || type == 17 || type == 48 || type == 18) {
                record.put(key, item.data);
            } else {
                // keep type
                record.put(key, item);
            }
        }
        return new MessagePart(null, (byte) 17, record);
    }

    /**
     * Serialize a <code>Vector</code> structure.
     */
    private void writeList(Vector data, DataOutputStream dout) throws IOException {
        dout.write(18);
        dout.writeInt(data.size());
        Enumeration e = data.elements();

        while (e.hasMoreElements()) {
            Object sub = e.nextElement();

            if (sub instanceof Hashtable) {
                writeTable((byte) 17, (Hashtable) sub, dout);
            } else if (sub instanceof Vector) {
                writeList((Vector) sub, dout);
            } else if (sub instanceof MessagePart) {
                writeItem((MessagePart) sub, dout);
            } else {
                // will not throw NPE
                writeText("" + sub, dout);
            }
        }
    }

    /**
     * Restore a list. Texts, records and lists are stored as their
     * values, other parts as the parts themselves.
     */
    private MessagePart readList(DataInputStream din) throws IOException {
        int n = din.readInt();
        Vector set = new Vector();
        byteCount += 4;

        for (int i = 0; i < n; ++i) {
            MessagePart item = readItem(din);
            if (item == null) {
                throw new IOException("garbled InfoContainer");
            }
            byte type = item.type;

            if (item.type == 1 || type == 17 || type == 18) {
                set.addElement(item.data);
            } else {
                set.addElement(item);
            }
        }
        return new MessagePart(null, (byte) 18, set);
    }

}
