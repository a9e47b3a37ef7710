package unnamed;

import java.util.Vector;

/**
 * Stack of ChannelInfo entries where the last element is the top. Only push, pop, removeMatching
 * and updateTop change it.
 */
public final class PageHistory
{
    private Vector entries;
    
    public PageHistory() {
        this.entries = new Vector();
    }
    
    public final String toString() {
        return this.entries.toString();
    }
    
    /**
     * Removes every entry whose title equals s. When b is true it also removes entries whose title
     * starts with s. A null s never matches anything, and neither does an entry with a null title.
     */
    public final void removeMatching(final String s, final boolean b) {
        int i = 0;
        while (i < this.entries.size()) {
            final ChannelInfo channelInfo = (ChannelInfo)this.entries.elementAt(i);
            final String title = channelInfo.title;
            if (s != null && title != null && (s.equals(title) || (b && title.startsWith(s)))) {
                this.entries.removeElementAt(i);
                // Step back so the element that shifted into slot i is also tested.
                --i;
            }
            ++i;
        }
    }
    
    public final ChannelInfo peek() {
        if (this.entries.size() > 0) {
            return (ChannelInfo)this.entries.lastElement();
        }
        return null;
    }
    
    public final int pop() {
        if (this.entries.size() > 0) {
            this.entries.setSize(this.entries.size() - 1);
        }
        return this.entries.size();
    }
    
    /**
     * Adds a new top unless the current top has the same number and the same title (two null
     * titles count as equal). Returns the depth afterwards.
     */
    public final int push(final int n, final String s) {
        String title = null;
        Integer number = null;
        if (this.entries.size() > 0) {
            final ChannelInfo channelInfo = (ChannelInfo)this.entries.lastElement();
            title = channelInfo.title;
            number = channelInfo.number;
        }
        final boolean b = number != null && n == number.intValue();
        final boolean b2 = (s == null && title == null) || (s != null && title != null && s.equals(title));
        if (!b || !b2) {
            this.entries.addElement(new ChannelInfo(s, n));
        }
        return this.entries.size();
    }
    
    public final void updateTop(final Integer n, final Integer range) {
        if (this.entries.size() > 0) {
            ((ChannelInfo)this.entries.lastElement()).setRange(n, range);
        }
    }
    
    public final int size() {
        return this.entries.size();
    }
}
