package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The wrapper class to send with Client.send().  Carries all of the
 * information associated with a message.
 *
 */
final public class Packet
{

    // Message type tags
    public final static byte[] TAG_BB = { 'B', 'B' };
    public final static byte[] TAG_TU = { 'T', 'U' };
    public final static byte[] TAG_XU = { 'X', 'U' };
    public final static byte[] TAG_AB = { 'A', 'B' };
    public final static byte[] TAG_HA = { 'H', 'A' };
    public final static byte[] TAG_SA = { 'S', 'A' };
    public final static byte[] TAG_RA = { 'R', 'A' };
    public final static byte[] TAG_QQ = { '?', '?' };

    // Data fields
    public byte[]   tag    = TAG_QQ;
    // Used by data type messages
    public String   messageId;
    public String   service, user, domain;
    public Object   payload;
    public String   action;
    // Used by non-data type messages
    public String   code;
    public Hashtable  properties, attributes;
    public Object   extra;

    // Read small message bodies fully into memory before parsing
    private boolean  buffered = true;

    public Packet()
    {
        tag = null;
    }

    public Packet(byte[] tag)
    {
        if (tag == null || tag.length != 2)
        {
            throw new IllegalArgumentException("C:BDDATA");
        }

        this.tag = tag;
    }

    /**
     * Fields are newline-terminated on the wire, so a value containing '\n' is rejected. Bytes use
     * the platform default charset.
     */
    private static void writeLine(String s, DataOutputStream d)
        throws AppException, IOException
    {
        if (s.indexOf('\n') >= 0)
        {
            throw new AppException("C:BDDATA");
        }
        d.write(s.getBytes());
        d.write('\n');
    }

    private static void writeString(String s, DataOutputStream d)
        throws IOException
    {
        d.writeUTF(s);
    }

    /**
     * Each byte becomes one char with no charset decoding. Lines longer than 2 MB are rejected.
     */
    private static String readLine(InputStream d)
        throws AppException, IOException
    {
        StringBuffer sb = new StringBuffer(50);
        int count = 0;
        int c;

        while ((c = d.read()) != '\n')
        {
            // 2 MB limit
            if (++count > 2 * 1024 * 1024)
            {
                throw new AppException("C:BDDATA");
            }
            sb.append((char)c);
        }
        return sb.toString();
    }

    private static String readString(DataInputStream d)
            throws IOException
    {
        return d.readUTF();
    }


    /**
     * Read the message header and body from the InputStream, and set the
     * properties of <code>this</code> accordingly.
     *
     * @param d
     *            The input stream to read from.
     *
     * @return The total number of bytes read.
     *
     * @throws AppException
     *             If the data read was malformed.
     * @throws IOException
     *             If there was an error reading from the stream.
     */
    public final int read(DataInputStream d) throws AppException,
            IOException
    {
        // Header is 2 tag bytes plus 8 characters: a right-aligned decimal body length and '\n'.
        // trim removes the padding and newline.
        byte[] buffer = new byte[10];
        d.readFully(buffer);
        String length = new String(buffer, 2, 8);
        int l;
        try
        {
            l = Integer.parseInt(length.trim());
        } catch (Throwable e)
        {
            throw new AppException("C:BDDATA");
        }
        readBody(buffer, l, d);
        // Total consumed is the 10 header bytes plus the body length.
        return 10 + l;
    }

    private void readBody(byte[] header, int length, DataInputStream d)
        throws IOException, AppException
    {
        tag = new byte[2];
        tag[0] = header[0];
        tag[1] = header[1];

        // 2 MB limit
        if (length > 2 * 1024 * 1024 || length < 0)
        {
            throw new AppException("C:BDDATA");
        }

        // Bodies under 8192 bytes are read in full first. This leaves the outer stream positioned
        // exactly after the body, however much the parser then consumes.
        if (buffered && length < 8192)
        {
            // Read an exact number of bytes from the InputStream.
        	
            byte[] dataBuffer = new byte[length];
            d.readFully(dataBuffer);

            // Now, parse these bytes.
            ByteArrayInputStream bais = new ByteArrayInputStream(dataBuffer);
            d = new DataInputStream(bais);
        }

        if (isDataTag())
        {
            readData(d);
        } else
        {
            readLegacy(d);
        }
    }

    /**
     * Order: five lines, then attributes, then a payload chosen by tag. Second byte 'B' means an
     * int length and raw bytes, and second byte 'U' means a writeUTF string. So "AB" carries
     * binary and "XU" carries text, and "HA" has no payload.
     */
    private void readData(DataInputStream d) throws IOException,
            AppException
    {
        service = readLine(d);
        messageId = readLine(d);
        user = readLine(d);
        domain = readLine(d);
        action = readLine(d);
        attributes = readProperties(d);
        if (tag[1] == TAG_BB[1])
        {
            // Binary payload.
            int l = d.readInt();
            if (l > 2 * 1024 * 1024 || l < 0)
            {
                throw new AppException("C:BDDATA");
            }
            byte[] buf = new byte[l];
            d.readFully(buf);
            payload = buf;
        } else if (tag[1] == TAG_TU[1])
        {
            // Text payload.
            payload = d.readUTF();
        } else if (tag[0] == TAG_HA[0])
        {
            // No payload.
            ;
        } else
        {
            throw new AppException("C:BDDATA");
        }
    }

    /**
     * Format: a count line, then per entry a key line and a writeUTF value. The count must be 0 to
     * 2 MB.
     */
    private Hashtable readProperties(DataInputStream d) throws AppException,
            IOException
    {
        String count = readLine(d);
        int c;
        try
        {
            c = Integer.parseInt(count.trim());
        } catch (NumberFormatException e)
        {
            throw new AppException("C:BDDATA");
        }
        // 2 MB limit
        if (c < 0 || c > 2 * 1024 * 1024)
        {
            throw new AppException("C:BDDATA");
        }
        Hashtable v = new Hashtable(c);
        for (int i = 0; i < c; i++)
        {
            v.put(readLine(d), readString(d));
        }

        return v;
    }

    private void readLegacy(DataInputStream d) throws AppException,
            IOException
    {
        code = readLine(d);
        properties = readProperties(d);
    }

    /**
     * Must equal the bytes write emits, including the 10 header bytes. Line fields are counted
     * with String.length(), so the total matches only when each of their characters encodes to one
     * byte.
     */
    private int computeLength() throws AppException
    {
        int length = 0;

        if (tag == null)
        {
            return 0;
        }

        length += 10; // two tag bytes, seven length characters and '\n'
        if (isDataTag() && service != null)
        {
            length += service.length() + 1;
            length += messageId.length() + 1;
            length += user.length() + 1;
            length += domain.length() + 1;
            length += action.length() + 1;
            length += (propertiesLength(attributes));
            if (tag[1] == TAG_BB[1])
            {
                length += 4;
                length += ((byte[])payload).length;
            } else if (tag[1] == TAG_TU[1])
            {
                length += utf8Length(payload.toString());
            } else if (tag[0] == TAG_HA[0])
            {
                ;
            } else
            {
                throw new AppException("C:BDDATA");
            }
        } else if (isAuthSession() || isRedirect())
        {
            // handle null case...
            if (code != null)
            {
                if (properties == null)
                {
                    properties = new Hashtable(0);
                }
                length += code.length() + 1;
                length += propertiesLength(properties);
            }
        }
        return length;
    }

    private static int utf8Length(String s)
    {
        int l = 2;
        char c;

        for (int i = 0; i < s.length(); i++)
        {
            c = s.charAt(i);
            if (c >= 1 && c <= 0x7f)
            {
                l++;
            } else if(c > 0x7ff)
            {
            	l += 3;
            }else
            {
                l += 2;
            }
        }

        return l;
    }

    /**
     * The count line's digits plus '\n', then per entry the key plus '\n' and the writeUTF size of
     * the value. Example: 12 entries start with "12\n", 3 bytes.
     */
    private int propertiesLength(Hashtable properties)
    {
        int length = 0;
        Object key, value;

        if (properties == null)
        {
            // writeProperties writes a null table as the count line "0\n"
            return 2;
        }
        length = length + String.valueOf("" + properties.size()).length() + 1;
        for (Enumeration keys = properties.keys(); keys.hasMoreElements();)
        {
            key = keys.nextElement();
            value = properties.get(key);
            length += key.toString().length() + 1;
            length += utf8Length(value.toString());
        }

        return length;
    }

    /**
     * <p>
     * Write the message contained in <code>this</code> Message to the
     * OutputStream provided. The length is computed first and written in the
     * header.</p>
     * 
     * <p>
     * This function will also throw an <code>IOException</code> if the
     * OutputStream generates an error.</p>
     * 
     * @param d the Destination OutputStream to write the message to.
     *            
     * @return How many bytes were written by this call?
     * 
     * @throws AppException
     *             If there was a semantic error in computing the message length
     *             or difficulty writing.
     *              
     * @throws IOException
     *             If the OutputStream produced this exception.
     */
    public final int write(DataOutputStream d) throws AppException,
            IOException
    {
        int length = computeLength();
        // Body length, right-aligned in 7 characters. Example: body 123 gives "      123", whose
        // last 7 are "    123".
        String ls = new StringBuffer().append("      ").append(length - 10)
                .toString();

        d.write(tag);
        writeLine(ls.substring(ls.length() - 7), d);
        if (isDataTag())
        {
            writeLine(service, d);
            writeLine(messageId, d);
            writeLine(user, d);
            writeLine(domain, d);
            writeLine(action, d);
            writeProperties(d, attributes);
            if (tag[1] == TAG_BB[1])
            {
                d.writeInt(((byte[])payload).length);
                d.write((byte[])payload);
            } else if (tag[1] == TAG_TU[1])
            {
                writeString(payload.toString(), d);
            } else if (tag[0] == TAG_HA[0])
            {
                ;
            } else
            {
                throw new AppException("C:BDDATA");
            }
        } else
        {
            writeLine(code, d);
            writeProperties(d, properties);
        }

        return length;
    }

    private void writeProperties(DataOutputStream d, Hashtable v)
        throws AppException, IOException
    {
        if (v != null)
        {
            writeLine("" + v.size(), d);
            for (Enumeration i = v.keys(); i.hasMoreElements();)
            {
                Object key = i.nextElement();
                writeLine("" + key, d);
                writeString("" + v.get(key), d);
            }
        } else
        {
            // A null table is written as an empty one so the reader still finds a count.
            writeLine("0", d);
        }
    }

    /**
     * Is this message tagged as a data message (e.g. these messages have
     * service, user and domain fields in them).
     *
     * @return False if the message is a legacy type (e.g. "RA", "SA"),
     *         true for a data message (e.g. "TU", "XU", "HA", etc).
     */
    public final boolean isDataTag()
    {
        // Only the first tag byte is compared, so any tag starting with B, T, X, A or H counts as
        // data. tag must be non-null.
        return tag[0] == TAG_BB[0] || tag[0] == TAG_TU[0]
                || tag[0] == TAG_XU[0] || tag[0] == TAG_AB[0] || tag[0] == TAG_HA[0];
    }

    /**
     * Is this an authentication session message?
     *
     * @return True for "SA" messages, false for any others type.
     */
    private boolean isAuthSession()
    {
        return tag[0] == TAG_SA[0];
    }

    /**
     * Is this a redirect message?
     *
     * @return True if this message is a "RA" redirect header and false for any
     *         others.
     */
    public final boolean isRedirect()
    {
        return tag[0] == TAG_RA[0];
    }

    /**
     * Is this a redirect message carrying the fatal error code "999"?
     */
    public final boolean isFatalError()
    {
        // code must be set on redirect messages.
        return isRedirect() && code.equals("999");
    }

    public final void throwIfFatal() throws AppException
    {
        if (isFatalError())
        {
            // The "eid" property becomes the exception message.
            throw new AppException((String)properties.get("eid"));
        }
    }

    /**
     * Returns true if the Message IDs are the same or the String value is equal
     * to the associated Message ID.
     */
    public final boolean equals(Object a)
    {
        // Compares messageId only, which must be non-null on this object. hashCode uses the same
        // field.
        if (a instanceof Packet)
        {
            return this.messageId.equals(((Packet)a).messageId);
        } else if (a instanceof String)
        {
            return this.messageId.equals((String)a);
        } else
        {
            return false;
        }
    }

    public final int hashCode()
    {
        return (messageId == null) ? 0 : messageId.hashCode();
    }

    /**
     * Generates the message ID (in "[tmp:]v|p:n" format).
     *
     * @param volatileT
     *            Prefix the ID with "tmp:"?
     * @param persistentT
     *            Use "p:" if true, "v:" otherwise.
     * @param n
     *            The new number.
     */
    public final void generateId(boolean volatileT, boolean persistentT, long n)
    {
        // Example: generateId(true, false, 42) gives "tmp:v:42".
        StringBuffer sb = new StringBuffer(25);
        sb.append(volatileT ? "tmp:" : "");
        sb.append(persistentT ? "p:" : "v:");
        sb.append(n);
        messageId = sb.toString();
    }

    /**
     * Builds a non-data message whose code is the given string. properties is never null.
     */
    private static Packet create(byte[] tag, String code,
            Hashtable properties)
    {
        Packet m = new Packet(tag);
        m.properties = (properties == null) ? new Hashtable(0) : properties;
        m.code = code;
        return m;
    }

    public static Packet createAuth(String code, Hashtable properties)
    {
        return create(TAG_SA, code, properties);
    }

    public static Packet createRedirect(String code, Hashtable properties)
    {
        return create(TAG_RA, code, properties);
    }
}
