/*
 * Holds a channel's title and number, which the constructor boxes into an Integer, plus start and
 * end values that stay null until setRange sets them.
 */
package unnamed;

public final class ChannelInfo {
    public String title = null;
    public Integer number = null;
    public Integer start = null;
    public Integer end = null;

    public ChannelInfo(String title, int number) {
        this.title = title;
        this.number = new Integer(number);
    }

    public final String toString() {
        return "[" + this.title + " " + this.number + " " + this.start
                + " " + this.end + "]";
    }

    public final void setRange(Integer start, Integer end) {
        this.start = start;
        this.end = end;
    }
}
