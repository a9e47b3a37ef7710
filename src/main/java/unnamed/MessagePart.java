package unnamed;

/**
 * A named, typed part of a message.
 */
public final class MessagePart {

    /** The part's name */
    public String name;

    /** The part's label */
    public String label;

    /** The part's type */
    public byte type;

    /** The part's estimated size in bytes. */
    public int size;

    /** The part's data, a byte[] or a String. */
    public Object data;

    /**
     * Creates a part and estimates its size from the data.
     *
     * @param name the part's name.
     * @param type the part's type.
     * @param data the part's data.
     */
    public MessagePart(String name, byte type, Object data) {
        this.name = name;
        this.type = type;
        this.data = data;
        if (data instanceof byte[]) {
            size = ((byte[])data).length;
        }
        else if (data instanceof String) {
            // A String is estimated at three bytes per char, the most UTF-8 needs for one char;
            // "abc" gives 9. Other data types leave the size at 0.
            size = ((String)data).length() * 3;
        }
    }
}
