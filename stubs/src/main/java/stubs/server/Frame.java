/*
 * Stand-in for the product's messaging server (registry, TCP/HTTP sessions, backend), which cannot
 * be had. Written from the MIDlet's client code only; it shares no class with the MIDlet.
 *
 * Frame: the wire frame the client's Packet reads and writes.
 *   header: 2 tag bytes, the body length right-aligned in 7 characters, '\n'
 *   data frame (tag[0] in B T X A H): lines service, messageId, user, domain, action; attribute
 *     table; payload by tag[1]: 'B' int length + bytes, 'U' writeUTF, none for 'H?'
 *   legacy frame (SA, RA): line code, property table
 *   "line" = bytes + '\n', read back byte by byte as chars; table = line(count), count x (line
 *   key, writeUTF value).
 */
package stubs.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

final class Frame {

    static final int MAX_BODY = 2 * 1024 * 1024;

    byte[] tag;

    // data frames
    String service = "";
    String messageId = "";
    String user = "*/*";
    String domain = "4";
    String action = "";
    Map<String, String> attributes = new LinkedHashMap<String, String>();
    byte[] binary;
    String text;

    // legacy frames (SA, RA)
    String code;
    Map<String, String> properties = new LinkedHashMap<String, String>();

    /** Bytes the frame took on the wire (header included), set by read. */
    int wireSize;

    Frame(String tag) {
        this.tag = new byte[] { (byte) tag.charAt(0), (byte) tag.charAt(1) };
    }

    private Frame(byte[] tag) {
        this.tag = tag;
    }

    static Frame legacy(String tag, String code, Map<String, String> props) {
        Frame f = new Frame(tag);
        f.code = code;
        if (props != null) {
            f.properties.putAll(props);
        }
        return f;
    }

    static Frame legacy(String tag, String code, String... keyValues) {
        Frame f = new Frame(tag);
        f.code = code;
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            f.properties.put(keyValues[i], keyValues[i + 1]);
        }
        return f;
    }

    String tagString() {
        return new String(new char[] { (char) (tag[0] & 0xff), (char) (tag[1] & 0xff) });
    }

    boolean isData() {
        char c = (char) tag[0];
        return c == 'B' || c == 'T' || c == 'X' || c == 'A' || c == 'H';
    }

    boolean is(String tagName, String codeValue) {
        return tagString().equals(tagName) && codeValue.equals(code);
    }

    boolean wantsAck() {
        return action != null && action.indexOf('A') >= 0;
    }

    /**
     * Reads one frame. Returns null on a clean end of stream before the first byte.
     */
    static Frame read(InputStream in) throws IOException {
        int first = in.read();
        if (first == -1) {
            return null;
        }
        byte[] header = new byte[10];
        header[0] = (byte) first;
        readFully(in, header, 1, 9);
        String lengthText = new String(header, 2, 8, "ISO-8859-1").trim();
        int length;
        try {
            length = Integer.parseInt(lengthText);
        } catch (NumberFormatException e) {
            throw new IOException("bad frame length '" + lengthText + "'");
        }
        if (length < 0 || length > MAX_BODY) {
            throw new IOException("bad frame length " + length);
        }
        byte[] body = new byte[length];
        readFully(in, body, 0, length);
        Frame f = new Frame(new byte[] { header[0], header[1] });
        f.wireSize = 10 + length;
        f.parseBody(body);
        return f;
    }

    private static void readFully(InputStream in, byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            int n = in.read(b, off, len);
            if (n < 0) {
                throw new EOFException();
            }
            off += n;
            len -= n;
        }
    }

    private void parseBody(byte[] body) throws IOException {
        DataInputStream d = new DataInputStream(new ByteArrayInputStream(body));
        if (isData()) {
            service = readLine(d);
            messageId = readLine(d);
            user = readLine(d);
            domain = readLine(d);
            action = readLine(d);
            attributes = readTable(d);
            if (tag[1] == 'B') {
                int n = d.readInt();
                if (n < 0 || n > MAX_BODY) {
                    throw new IOException("bad payload length " + n);
                }
                binary = new byte[n];
                d.readFully(binary);
            } else if (tag[1] == 'U') {
                text = d.readUTF();
            } else if (tag[0] == 'H') {
                // no payload
            } else {
                throw new IOException("unknown data tag " + tagString());
            }
        } else {
            code = readLine(d);
            properties = readTable(d);
        }
    }

    private static String readLine(DataInputStream d) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = d.read()) != '\n') {
            if (c == -1) {
                throw new EOFException("line");
            }
            sb.append((char) (c & 0xff));
        }
        return sb.toString();
    }

    private static Map<String, String> readTable(DataInputStream d) throws IOException {
        String count = readLine(d).trim();
        int n;
        try {
            n = Integer.parseInt(count);
        } catch (NumberFormatException e) {
            throw new IOException("bad table count '" + count + "'");
        }
        if (n < 0 || n > MAX_BODY) {
            throw new IOException("bad table count " + n);
        }
        Map<String, String> m = new LinkedHashMap<String, String>();
        for (int i = 0; i < n; i++) {
            String key = readLine(d);
            m.put(key, d.readUTF());
        }
        return m;
    }

    byte[] encode() throws IOException {
        ByteArrayOutputStream bodyBytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bodyBytes);
        if (isData()) {
            writeLine(d, service);
            writeLine(d, messageId);
            writeLine(d, user);
            writeLine(d, domain);
            writeLine(d, action);
            writeTable(d, attributes);
            if (tag[1] == 'B') {
                byte[] p = binary == null ? new byte[0] : binary;
                d.writeInt(p.length);
                d.write(p);
            } else if (tag[1] == 'U') {
                d.writeUTF(text == null ? "" : text);
            } else if (tag[0] != 'H') {
                throw new IOException("unknown data tag " + tagString());
            }
        } else {
            writeLine(d, code);
            writeTable(d, properties);
        }
        d.flush();
        byte[] body = bodyBytes.toByteArray();
        if (body.length > 9999999) {
            throw new IOException("frame too long");
        }
        String len = "       " + body.length;
        len = len.substring(len.length() - 7);
        ByteArrayOutputStream out = new ByteArrayOutputStream(body.length + 10);
        out.write(tag);
        out.write(len.getBytes("ISO-8859-1"));
        out.write('\n');
        out.write(body);
        return out.toByteArray();
    }

    private static void writeLine(DataOutputStream d, String s) throws IOException {
        if (s == null) {
            s = "";
        }
        if (s.indexOf('\n') >= 0) {
            throw new IOException("newline in a frame line");
        }
        d.write(s.getBytes("ISO-8859-1"));
        d.write('\n');
    }

    private static void writeTable(DataOutputStream d, Map<String, String> m) throws IOException {
        if (m == null) {
            writeLine(d, "0");
            return;
        }
        writeLine(d, Integer.toString(m.size()));
        for (Map.Entry<String, String> e : m.entrySet()) {
            writeLine(d, e.getKey());
            d.writeUTF(e.getValue() == null ? "" : e.getValue());
        }
    }

    public String toString() {
        if (isData()) {
            return tagString() + " svc=" + service + " mid=" + messageId + " act=" + action + " attrs="
                    + attributes + (binary != null ? " payload=" + binary.length + "B" : "");
        }
        return tagString() + " " + code + " " + properties;
    }
}
