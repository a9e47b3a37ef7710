/*
 * Navigation stack of ChannelInfo entries, each holding a title and a number. push adds an entry
 * unless it repeats the top one. pop drops the top, peek returns the top, and updateTop works on
 * the top entry only. removeMatching prunes matching entries anywhere in the stack, not just at
 * the top.
 */
package unnamed;

import java.util.Vector;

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
     * Removes every entry whose title equals href. When asPrefix is true it also removes entries
     * whose title starts with href. A null href never matches anything, and neither does an entry
     * with a null title.
     */
    public final void removeMatching(final String href, final boolean asPrefix) {
        int i = 0;
        while (i < this.entries.size()) {
            final ChannelInfo channelInfo = (ChannelInfo)this.entries.elementAt(i);
            final String title = channelInfo.title;
            if (href != null && title != null && (href.equals(title) || (asPrefix && title.startsWith(href)))) {
                this.entries.removeElementAt(i);
                // The decrement cancels the increment below, so the element that shifted into slot
                // i is checked next and adjacent matches are not skipped.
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
        // Returns the remaining depth; popping an empty history does nothing and returns 0.
        return this.entries.size();
    }
    
    public final int push(final int code, final String href) {
        String title = null;
        Integer number = null;
        if (this.entries.size() > 0) {
            final ChannelInfo channelInfo = (ChannelInfo)this.entries.lastElement();
            title = channelInfo.title;
            number = channelInfo.number;
        }
        // On an empty history number stays null, so the first push always adds an entry.
        final boolean sameNumber = number != null && code == number.intValue();
        final boolean sameTitle = (href == null && title == null) || (href != null && title != null && href.equals(title));
        // The push is skipped only when both code and href equal the top entry's, with two nulls
        // counting as equal. With top ("a", 3), push(3, "a") keeps the size, while push(4, "a")
        // adds an entry.
        if (!sameNumber || !sameTitle) {
            this.entries.addElement(new ChannelInfo(href, code));
        }
        return this.entries.size();
    }
    
    public final void updateTop(final Integer start, final Integer end) {
        // Does nothing on an empty history.
        if (this.entries.size() > 0) {
            ((ChannelInfo)this.entries.lastElement()).setRange(start, end);
        }
    }
    
    public final int size() {
        return this.entries.size();
    }
}
