/*
 * Stand-in for the product's messaging server (registry, TCP/HTTP sessions, backend), which cannot
 * be had. Written from the MIDlet's client code only; it shares no class with the MIDlet.
 *
 * Container: the payload codec the client's InfoContainer writes and reads. Each item starts with
 * a type byte: 1 text (utf), 16 binary (utf name, int length, bytes), 17 table (int count, count x
 * (utf key, item)), 18 list (int count, items), 32 stream descriptor (utf name, utf label, int
 * size), 33 chunk (utf label, int length, bytes), 48 header table; 127 (or -1) ends the container.
 * In tables and lists, texts, tables and lists are held as their values, other parts as parts.
 */
package stubs.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Container {

    static final byte TEXT = 1;
    static final byte BINARY = 16;
    static final byte TABLE = 17;
    static final byte LIST = 18;
    static final byte STREAM = 32;
    static final byte CHUNK = 33;
    static final byte HEADERS = 48;
    static final byte END = 127;

    /** One item of a container. */
    static final class Part {
        byte type;
        String name;
        String label;
        int size;
        Object data;

        Part(byte type, String name, Object data) {
            this.type = type;
            this.name = name;
            this.data = data;
            if (data instanceof byte[]) {
                size = ((byte[]) data).length;
            }
        }

        Part copy() {
            Part p = new Part(type, name, data);
            p.label = label;
            p.size = size;
            return p;
        }

        public String toString() {
            if (type == TEXT) {
                return "text(" + abbreviate((String) data) + ")";
            } else if (type == BINARY || type == CHUNK) {
                return (type == BINARY ? "binary(" : "chunk(") + (type == BINARY ? name : label) + ", "
                        + (data == null ? 0 : ((byte[]) data).length) + "B)";
            } else if (type == STREAM) {
                return "stream(" + name + ", " + label + ", " + size + ")";
            }
            return (type == TABLE ? "table" : "list") + data;
        }
    }

    final Map<String, String> headers = new LinkedHashMap<String, String>();
    final List<Part> items = new ArrayList<Part>();

    Container() {
    }

    Container(String id) {
        setId(id);
    }

    String id() {
        return headers.get("vip.id");
    }

    Container setId(String id) {
        if (id == null) {
            headers.remove("vip.id");
        } else {
            headers.put("vip.id", id);
        }
        return this;
    }

    String header(String key) {
        return headers.get(key);
    }

    Container header(String key, String value) {
        if (value == null) {
            headers.remove(key);
        } else {
            headers.put(key, value);
        }
        return this;
    }

    Container addText(String s) {
        items.add(new Part(TEXT, null, s == null ? "" : s));
        return this;
    }

    Container addBinary(String name, byte[] data) {
        Part p = new Part(BINARY, name, data);
        p.label = name;
        items.add(p);
        return this;
    }

    Container addStream(String name, String label, int size) {
        Part p = new Part(STREAM, name, null);
        p.label = label;
        p.size = size;
        items.add(p);
        return this;
    }

    Container addTable(Map<String, ?> table) {
        items.add(new Part(TABLE, null, new LinkedHashMap<String, Object>(table)));
        return this;
    }

    Container addList(List<?> list) {
        items.add(new Part(LIST, null, new ArrayList<Object>(list)));
        return this;
    }

    Part item(int i) {
        return i < items.size() ? items.get(i) : null;
    }

    String textItem(int i) {
        Part p = item(i);
        return p != null && p.type == TEXT ? (String) p.data : null;
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> tableItem(int i) {
        Part p = item(i);
        return p != null && p.type == TABLE ? (Map<String, Object>) p.data : null;
    }

    // ------------------------------------------------------------------ reading

    static Container parse(byte[] bytes) throws IOException {
        Container c = new Container();
        DataInputStream din = new DataInputStream(new ByteArrayInputStream(bytes));
        Part p;
        while ((p = c.readItem(din)) != null) {
            c.items.add(p);
        }
        return c;
    }

    private Part readItem(DataInputStream din) throws IOException {
        if (din.available() <= 0) {
            return null; // tolerate a missing end marker
        }
        int type = din.readByte();
        switch (type) {
        case TEXT:
            return new Part(TEXT, null, din.readUTF());
        case BINARY: {
            String name = din.readUTF();
            byte[] data = readBytes(din);
            Part p = new Part(BINARY, name, data);
            p.label = name;
            return p;
        }
        case TABLE:
            return new Part(TABLE, null, readTable(din));
        case LIST:
            return new Part(LIST, null, readList(din));
        case STREAM: {
            String name = din.readUTF();
            String label = din.readUTF();
            int size = din.readInt();
            Part p = new Part(STREAM, name, null);
            p.label = label;
            p.size = size;
            return p;
        }
        case CHUNK: {
            String label = din.readUTF();
            byte[] data = readBytes(din);
            Part p = new Part(CHUNK, "unknown", data);
            p.label = label;
            return p;
        }
        case HEADERS: {
            Map<String, Object> h = readTable(din);
            headers.clear();
            for (Map.Entry<String, Object> e : h.entrySet()) {
                headers.put(e.getKey(), String.valueOf(e.getValue()));
            }
            return readItem(din);
        }
        case -1:
        case END:
            return null;
        default:
            throw new IOException("garbled container: item type " + type);
        }
    }

    private static byte[] readBytes(DataInputStream din) throws IOException {
        int n = din.readInt();
        if (n < 0 || n > Frame.MAX_BODY) {
            throw new IOException("garbled container: length " + n);
        }
        byte[] b = new byte[n];
        din.readFully(b);
        return b;
    }

    private Map<String, Object> readTable(DataInputStream din) throws IOException {
        int n = din.readInt();
        if (n < 0 || n > Frame.MAX_BODY) {
            throw new IOException("garbled container: table size " + n);
        }
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < n; i++) {
            String key = din.readUTF();
            Part p = readItem(din);
            if (p == null) {
                throw new IOException("garbled container: table value");
            }
            m.put(key, valueOf(p));
        }
        return m;
    }

    private List<Object> readList(DataInputStream din) throws IOException {
        int n = din.readInt();
        if (n < 0 || n > Frame.MAX_BODY) {
            throw new IOException("garbled container: list size " + n);
        }
        List<Object> l = new ArrayList<Object>(n);
        for (int i = 0; i < n; i++) {
            Part p = readItem(din);
            if (p == null) {
                throw new IOException("garbled container: list value");
            }
            l.add(valueOf(p));
        }
        return l;
    }

    private static Object valueOf(Part p) {
        if (p.type == TEXT || p.type == TABLE || p.type == LIST || p.type == HEADERS) {
            return p.data;
        }
        return p;
    }

    // ------------------------------------------------------------------ writing

    byte[] toBytes() throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);
        if (!headers.isEmpty()) {
            writeTable(HEADERS, headers, dout);
        }
        for (Part p : items) {
            writeItem(p, dout);
        }
        dout.write(END);
        dout.flush();
        return bout.toByteArray();
    }

    private static void writeItem(Part p, DataOutputStream dout) throws IOException {
        switch (p.type) {
        case TEXT:
            writeText((String) p.data, dout);
            break;
        case BINARY:
            dout.write(BINARY);
            dout.writeUTF(p.name == null ? "" : p.name);
            writeBytes((byte[]) p.data, dout);
            break;
        case TABLE:
        case HEADERS:
            writeTable(p.type, (Map<?, ?>) p.data, dout);
            break;
        case LIST:
            writeList((List<?>) p.data, dout);
            break;
        case STREAM:
            dout.write(STREAM);
            dout.writeUTF(p.name == null ? "" : p.name);
            dout.writeUTF(p.label == null ? "" : p.label);
            dout.writeInt(p.size);
            break;
        case CHUNK:
            dout.write(CHUNK);
            dout.writeUTF(p.label == null ? "" : p.label);
            writeBytes((byte[]) p.data, dout);
            break;
        default:
            throw new IOException("cannot write item type " + p.type);
        }
    }

    private static void writeBytes(byte[] b, DataOutputStream dout) throws IOException {
        if (b == null) {
            b = new byte[0];
        }
        dout.writeInt(b.length);
        dout.write(b);
    }

    private static void writeText(String s, DataOutputStream dout) throws IOException {
        dout.write(TEXT);
        dout.writeUTF(fitUtf(s == null ? "" : s));
    }

    private static void writeTable(byte type, Map<?, ?> m, DataOutputStream dout) throws IOException {
        dout.write(type);
        dout.writeInt(m.size());
        for (Map.Entry<?, ?> e : m.entrySet()) {
            dout.writeUTF(String.valueOf(e.getKey()));
            writeValue(e.getValue(), type == HEADERS ? HEADERS : TABLE, dout);
        }
    }

    private static void writeList(List<?> l, DataOutputStream dout) throws IOException {
        dout.write(LIST);
        dout.writeInt(l.size());
        for (Object o : l) {
            writeValue(o, TABLE, dout);
        }
    }

    private static void writeValue(Object v, byte tableType, DataOutputStream dout) throws IOException {
        if (v instanceof Map) {
            writeTable(tableType, (Map<?, ?>) v, dout);
        } else if (v instanceof List) {
            writeList((List<?>) v, dout);
        } else if (v instanceof Part) {
            writeItem((Part) v, dout);
        } else {
            writeText(String.valueOf(v), dout);
        }
    }

    /** writeUTF takes at most 65535 bytes: longer texts are cut. */
    static String fitUtf(String s) {
        if (s.length() < 21000) {
            return s;
        }
        int bytes = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            bytes += (c >= 1 && c <= 0x7f) ? 1 : (c > 0x7ff ? 3 : 2);
            if (bytes > 65000) {
                return s.substring(0, i);
            }
        }
        return s;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("[").append(headers);
        for (int i = 0; i < items.size(); i++) {
            sb.append(' ').append(i).append('=').append(items.get(i));
        }
        return sb.append(']').toString();
    }

    static String abbreviate(String s) {
        if (s == null) {
            return "null";
        }
        s = s.replace('\n', ' ');
        return s.length() > 60 ? s.substring(0, 57) + "..." : s;
    }

    static String utf8(byte[] b) {
        try {
            return new String(b, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
