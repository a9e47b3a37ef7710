/*
 * Holds one laid-out run of rich text, or an image, rule, ticker, label or form control, with its
 * position and size. A caller breaks a raw run apart with split and measures each piece with the
 * matching layout method. Overlong words are wrapped with wrapAt, then x and y are set before
 * paint and registerBounds are called. The layout methods set width, height and ascent, store the
 * font or image in content and the control state in data, and paint reads them back by type.
 * Choice controls keep their items, selected index, open flag and popup TextList in a Hashtable,
 * so the popup lasts between paints.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A piece of laid-out rich text: a word, a space, an image or a form control.
 */
public final class TextSegment {
    public String text;
    /**
     * start and end bound a half-open range of text; length is end minus start and is recomputed
     * wherever start changes.
     */
    public int start, end, length;
    /**
     * y is the baseline. computeTop gives the top edge used for highlight fills and bounds.
     */
    public int x, y, width, height, ascent;
    /**
     * Word and space highlights are drawn only when mode is 0.
     */
    public int type = 0, mode = 0;
    /**
     * Its type depends on type: a label String, a Boolean for check and radio boxes, a Vector for
     * gauges or a Hashtable for choices.
     */
    public Object data;
    /**
     * A key of -1 means the segment has no key. For images it also means no border, and
     * registerBounds files such segments under -1.
     */
    public int color, highlightColor, key;
    /**
     * A Font for text-like segments, an Image for images. computeTop applies the font offset only
     * when this is a Font.
     */
    public Object content;
    public boolean selected;

    public TextSegment(String text, int start, int end, int type, int mode) {
	this.content = null;
	this.data = null;
	this.selected = false;
	this.start = this.end = this.length = this.x = this.y = this.width = this.height = this.ascent = 0;
	this.key = -1;
	this.text = text;
	this.start = start;
	this.end = end;
	this.type = type;
	this.mode = mode;
	// Example: start 4 and end 9 give length 5.
	this.length = end - start;
    }
    
    //---------- LAYOUT ----------

    public final void layoutText(Font font, int color, int highlightColor, int key, int mode, boolean half) {
	this.content = font;
	this.color = color;
	this.highlightColor = highlightColor;
	this.key = key;
	this.mode = mode;
	// Without text, only the style fields change and the size keeps its old values.
	if (text == null) return;
	switch (type) {
	case TYPE_SPACE:
	case TYPE_WORD:
	    // Words and spaces are measured over their own range of the shared string.
	    width = font.substringWidth(text, start, length);
	    height = font.getHeight();
	    ascent = AppUtil.getFontAscent(font);
	    break;
	default:
	    // Newline and alignment markers take no width but keep a line height. With half set, a
	    // font of height 14 and ascent 11 gives 7 and 5.
	    width = 0;
	    height = font.getHeight();
	    ascent = AppUtil.getFontAscent(font);
	    if (half) {
		ascent = ascent / 2;
		height = height / 2;
	    }
	    break;
	}
    }
    
    public final void layoutImage(Image image, int color, int highlightColor, int key) {
	this.content = image;
	this.color = color;
	this.highlightColor = highlightColor;
	this.key = key;
	width = image.getWidth();
	ascent = image.getHeight();
	// Example: a linked 16 by 16 image becomes 20 wide with ascent 20 and height 24. An unlinked
	// one stays 16 wide with ascent 16 and height 20.
	if (key != -1) {
	    // room for the link border
	    width += 4;
	    ascent += 4;
	}
	height = ascent + 4;
	type = TYPE_IMAGE;
    }

    public final void layoutLine(int color) {
	this.color = color;
	// The 1-pixel width only reserves a place in the line; paint draws the rule across the whole
	// clip width.
	width = 1;
	height = 10;
	ascent = 6;
	type = TYPE_LINE;
    }
    
    public final void layoutTicker(Font font, int highlightColor, int key) {
	this.content = font;
	this.highlightColor = highlightColor;
	this.key = key;
	height = font.getHeight();
	ascent = AppUtil.getFontAscent(font);
	// A ticker reserves four times the font height, for example 48 pixels with a 12-pixel font.
	width = height * 4;
	type = TYPE_TICKER;
    }

    public final void layoutLabel(Font font, String label, int color, int highlightColor, boolean half) {
	this.content = font;
	this.data = label;
	this.color = color;
	this.highlightColor = highlightColor;
	height = font.getHeight();
	ascent = AppUtil.getFontAscent(font);
	// A label is a square one font height wide, or half that when half is set, and its text is
	// centred on it.
	width = height;
	if (half) width = width / 2;
	type = TYPE_LABEL;
    }

    public final void layoutList(Font font, int color, int highlightColor, Vector items, int selectedIndex, int key) {
	this.content = font;
	this.color = color;
	this.highlightColor = highlightColor;
	this.key = key;
	Hashtable props = new Hashtable();
	this.data = props;
	// The keys are: ac for the open flag, si for the selected index, il for the item list, and
	// later tb for the popup list.
	props.put("ac", new Boolean(false));
	props.put("si", new Integer(selectedIndex));
	props.put("il", items);
	this.height = font.getHeight() + 2;
	this.ascent = AppUtil.getFontAscent(font) + 1;
	// The height is added to leave room for the square arrow cell. Example: widest item 40 and
	// font height 12 give height 14 and width 61.
	this.width = maxWidth(font, items) + 7 + this.height;
	type = TYPE_CHOICE;
    }

    public final void layoutGauge(Font font, int highlightColor, int key,
				  int value, int count) {
	this.content = font;
	this.highlightColor = highlightColor;
	this.key = key;
	Vector data = new Vector();
	this.data = data;
	data.addElement(new Integer(value));
	data.addElement(new Integer(count));
	this.height = font.getHeight();
	this.ascent = AppUtil.getFontAscent(font);
	// count is the divisor, so it must be at least 1. Example: ascent 10 and count 5 give bars 2
	// pixels per step and a width of 50.
	int barWidth = this.ascent / count;
	if (barWidth == 0) barWidth = 1;
	data.addElement(new Integer(barWidth));
	this.width = count * this.ascent;
	type = TYPE_GAUGE;
    }
    
    public final void layoutCheckBox(Font font, int color, int highlightColor, boolean value, int key) {
	this.content = font;
	this.color = color;
	this.highlightColor = highlightColor;
	this.data = new Boolean(value);
	this.key = key;
	height = font.getHeight();
	ascent = AppUtil.getFontAscent(font);
	width = height;
	type = TYPE_CHECKBOX;
    }

    public final void layoutRadioButton(Font font, int color, int highlightColor, boolean value, int key) {
	this.content = font;
	this.color = color;
	this.highlightColor = highlightColor;
	this.data = new Boolean(value);
	this.key = key;
	height = font.getHeight();
	ascent = AppUtil.getFontAscent(font);
	width = height;
	type = TYPE_RADIOBUTTON;
    }

    //---------- PAINT ----------

    public final void paint(Graphics g) {
	// The top is derived once and shared by all highlight and frame fills below.
	int yTop = computeTop();
	switch (type) {
	case TYPE_SPACE:
	case TYPE_WORD:
	    if (content != null) g.setFont((Font) content);
	    if (selected && (mode == 0)) {
		g.setColor(highlightColor);
		g.fillRect(x, yTop, width, height);
	    }
	    g.setColor(color);
	    g.drawSubstring(text, start, length, x, y, Graphics.BASELINE
			    | Graphics.LEFT);
	    break;
	case TYPE_IMAGE:
	    if (key != -1) {
		g.setColor(selected ? highlightColor : color);
		// A linked image sits on a filled frame and is inset by 2 pixels, which matches the 4
		// pixels added in layoutImage.
		g.fillRect(x, y - ascent, width, ascent);
		g.drawImage((Image) content, x + 2,
			    y - 2, Graphics.BOTTOM | Graphics.LEFT);
	    } else {
		g.drawImage((Image) content, x, y, Graphics.BOTTOM | Graphics.LEFT);
	    }
	    break;
	case TYPE_CHOICE:
	    // The arrow cell is a square as wide as the control is tall, at the right end.
	    int dividerX = x + width - height;
	    int xPosition = x + 2;
	    // The open list is painted twice: its shadow before the control and its body after, so the
	    // body covers the control.
	    if (isOpen()) paintListBox(g, x, yTop, true);
	    Panel.drawShadow(g, x, yTop, width, height,
			      2, 0x808080);
	    if (selected) {
		g.setColor(highlightColor);
		g.fillRect(x, yTop, width, height);
	    } else if (background != null) {
		background.fillArea(g, x, yTop, width, height);
	    } else {
		g.setColor(0xFFFFFF);
		g.fillRect(x, yTop, width, height);
	    }
	    g.setColor(color);
	    g.drawRect(x, yTop, width - 1, height - 1);
	    g.drawLine(dividerX, yTop, dividerX, yTop + height - 1);
	    // Example: height 14 gives 7 and then an inset of 3, so a 7-pixel arrow is drawn 3 pixels
	    // inside the cell.
	    int offset = height / 2;
	    offset = (height - offset) / 2;
	    if ((getItemCount()) > 1) {
		AppUtil.drawArrowHead(g, dividerX + offset,
				      yTop + offset,
				      height / 2, color, Graphics.BOTTOM);
	    }
	    if (isOpen()) {
		paintListBox(g, x, yTop, false);
	    } else {
		g.setColor(color);
		g.setFont((Font) content);
		g.drawString(getSelectedItem(), xPosition, y,
			     Graphics.BASELINE | Graphics.LEFT);
	    }
	    break;
	case TYPE_CHECKBOX:
	    if (selected) {
		g.setColor(highlightColor);
		g.fillRect(x, yTop, width, height);
	    }
	    // Odd widths move the mark right and down by one pixel. A grey copy offset by one pixel
	    // acts as the shadow, and a white fill comes first only when unchecked.
	    int w = width / 2;
	    int dotX = x + (w / 2 + (width & 1));
	    int dotY = yTop + (w / 2 + (width & 1));
	    boolean checked = ((Boolean) this.data).booleanValue();
	    AppUtil.drawTapered(g, dotX + 1, dotY + 1, w, 0x808080, true);
	    if (!checked) AppUtil.drawTapered(g, dotX, dotY, w, 0xFFFFFF, true);
	    AppUtil.drawTapered(g, dotX, dotY, w, color, checked);
	    break;
	case TYPE_RADIOBUTTON:
	    if (selected) {
		g.setColor(highlightColor);
		g.fillRect(x, yTop, width, height);
	    }
	    g.setColor(color);
	    // Example: width 12 gives r 9 and a box at x+1, yTop+1. The tick runs from (cx+2, cy+4)
	    // down to (cx+3, cy+6) and up to (cx+5, cy+2), and each stroke is drawn twice for a
	    // 2-pixel line.
	    int r = width / 2 + 3;
	    int cx = x + r / 2;
	    int cy = yTop + r / 2;
	    cx = cx - 3;
	    cy = cy - 3;
	    if (((Boolean) this.data).booleanValue()) {
		int x1 = cx + 2;
		int y1 = cy + r / 2;
		int x2 = cx + r / 2 - 1;
		int y2 = cy + r - 3;
		int x3 = cx + r - 4;
		int y3 = cy + 2;
		g.drawLine(x1, y1, x2, y2);
		g.drawLine(x1 + 1, y1, x2 + 1, y2);
		g.drawLine(x2, y2, x3, y3);
		g.drawLine(x2 + 1, y2, x3 + 1, y3);
	    }
	    g.drawRect(cx, cy, r - 1, r - 1);
	    Panel.drawShadow(g, cx, cy, r, r, 1,
			      0x808080);
	    break;
	case TYPE_GAUGE:
	    if (selected) {
		g.setColor(highlightColor);
		g.fillRect(x, y - ascent, width, ascent);
	    }
	    Vector gauge = (Vector) this.data;
	    int value = (((Integer) gauge.elementAt(0)).intValue());
	    int count = (((Integer) gauge.elementAt(1)).intValue());
	    int unit = (((Integer) gauge.elementAt(2)).intValue());
	    int gx = x;
	    // Each bar is ascent wide and rises by unit per step. Bars up to value are black, the rest
	    // grey; for example value 2 of 5 with unit 2 gives black bars 2 and 4 high.
	    for (int j = 1; j <= count; j++) {
		g.setColor((j <= value) ? (0x000000) : 0xC0C0C0);
		g.fillRect(gx, y - (unit * j), ascent, (unit * j));
		gx = (gx) + ascent;
	    }
	    break;
	case TYPE_LABEL:
	    if (content != null) g.setFont((Font) content);
	    if (selected) {
		g.setColor(highlightColor);
		g.fillRect(x, yTop, width, height);
	    }
	    if (this.data != null) {
		g.setColor(color);
		g.drawString((String) this.data, x + width / 2, y,
			     Graphics.HCENTER | Graphics.BASELINE);
	    }
	    break;
	case TYPE_LINE:
	    g.setColor(color);
	    // The rule spans the whole clip, not the segment, and sits at the top of the line's
	    // ascent.
	    g.fillRect(g.getClipX(), y - ascent, g.getClipWidth(), 1);
	    break;
	}
    }

    //---------- COPY BOUNDS ----------

    private void copyBoundsTo(Rect bounds) {
	bounds.x = x;
	bounds.y = computeTop();
	bounds.width = width;
	bounds.height = height;
    }

    //---------- REGISTER BOUNDS ----------

    public final void registerBounds(Hashtable index, boolean appendPad) {
	Rect r = new Rect();
	copyBoundsTo(r);
	// Padding grows the rect by one on each side and then gives back one row of height.
	if (appendPad) {
	    r.inflate(1, 1);
	    r.height--;
	}
	Integer key = new Integer(this.key);
	// All segments that share a key end up in one rect, so a link across several words gets a
	// single bounding box.
	Rect existingRect; if ((existingRect = (Rect) index.get(key)) == null) {
	    index.put(key, r);
	} else {
	    existingRect.unionWith(r);
	}
    }

    //---------- SPLIT SEGMENT ----------

    public final Vector split() {
	Vector result = new Vector();
	// Starting as a word means a leading space or newline switches type with ptr equal to i, so no
	// empty segment is made.
	int type = TYPE_WORD;
	int ptr = start;
	for (int i = start; i < end; i++) {
	    char ch = text.charAt(i);
	    int charType = classifyChar(ch);
	    // every newline becomes a segment of its own
	    if ((charType != type) || (type == TYPE_NEWLINE)) {
		if (ptr != i) {
		    result.addElement(new TextSegment(text, ptr, i, type, 0));
		}
		type = charType;
		ptr = i;
	    }
	}
	if (ptr != end) {
	    result.addElement(new TextSegment(text, ptr, end, type, 0));
	}
	return result;
    }

    //---------- WRAP SEGMENT ----------

    public final TextSegment wrapAt(final int maxWidth) {
	// content must already be a Font, so layoutText must have run first.
	Font font = (Font) content;
	int pos = 0;
	for (int i = start; i < end; i++) {
	    int size = font.charWidth(text.charAt(i));
	    if ((pos + size) <= maxWidth) { pos += size; continue; }
	    // The first character that overflows ends the returned head. This segment keeps the rest.
	    // Example: 6-pixel chars and maxWidth 20 split "hello" into "hel" and "lo". If even the
	    // first char is too wide, the head is empty.
	    TextSegment result = new TextSegment(text, start, i, type,
		mode);
	    result.layoutText((Font) content, color, highlightColor,
		key, mode, false);
	    start = i;
	    length = end - start;
	    layoutText((Font) content, color, highlightColor, key, mode, false);
	    return result;
	}
	// null means the whole run fits and nothing was split.
	return null;
    }

    //---------- UTILS ----------

    public final String toString() {
	// Only words, spaces, newlines, images and alignment markers get their own text; every other
	// type prints as undefined.
	if (type == TYPE_WORD) return new StringBuffer().append("'").append
	    (text.substring(start, end)).append("'").toString();
	if (type == TYPE_SPACE) return "<sp>";
	if (type == TYPE_NEWLINE) return "<nl>";
	if (type == TYPE_IMAGE) return "<image>";
	if (type == TYPE_CENTER) return "<center>";
	if (type == TYPE_LEFT) return "<left>";
	if (type == TYPE_RIGHT) return "<right>";
	return "<undef>";
    }

    private int computeTop() {
	int h = 0;
	if ((content != null) && (content instanceof Font)) {
	    Font f = (Font) content;
	    // For fonts the top moves up by an extra offset that AppUtil derives from the face, style
	    // and size; images use only the ascent.
	    h = AppUtil.measureFontDigitOffset(f.getFace(), f.getStyle(), f.getSize());
	}
	return y - ascent - h;
    }

    private static int classifyChar(char ch) {
	switch (ch) {
	// Both line feed and carriage return count as newlines. Only the plain space is a space, so
	// tabs fall into words.
	case (char)10:
	case (char)13:
	    return TYPE_NEWLINE;
	case (char)32:
	    return TYPE_SPACE;
	default:
	    return TYPE_WORD;
	}
    }

    private static int maxWidth(Font font, Vector items) {
	int result = 0;
	// An empty list gives a width of 0.
	for (int i = 0; i < items.size(); i++) {
	    int itemWidth = font.stringWidth((String) items.elementAt(i));
	    if (itemWidth > result) result = itemWidth;
	}
	return result;
    }

    public final int getValue() {
	return (((Integer) ((Vector) this.data).elementAt(0)).intValue());
    }

    public final void stepValue(boolean up) {
	Vector gauge = (Vector) this.data;
	int value = (((Integer) gauge.elementAt(0)).intValue());
	int count = (((Integer) gauge.elementAt(1)).intValue());
	if (up) {
	    // The value is clamped to the range from 0 to count, so steps past either end leave it
	    // unchanged.
	    if (value < count) value = value + 1;
	} else if (value > 0) {
	    value = value - 1;
	}
	gauge.setElementAt(new Integer(value), 0);
    }

    private String getSelectedItem() {
	return (String) getItems().elementAt(getSelectedIndex());
    }

    private Vector getItems() {
	return (Vector) ((Hashtable) this.data).get("il");
    }

    private int getItemCount() {
	return getItems().size();
    }

    public final int getSelectedIndex() {
	return (((Integer) ((Hashtable) this.data).get("si")).
	    intValue());
    }

    private void setSelectedIndex(int value) {
	((Hashtable) this.data).put("si", new Integer(value));
    }

    public final void scrollUp() {
	// The tb list exists only after an open choice has been painted once, so scrolling must follow
	// that paint.
	TextList list = (TextList) ((Hashtable) this.data).
	    get("tb");
	list.selectPrevious();
	// The index the list settles on is copied back into si so the closed control shows the same
	// item.
	setSelectedIndex(list.selectedIndex);
    }

    public final void scrollDown() {
	TextList list = (TextList)
	    ((Hashtable) this.data).get("tb");
	list.selectNext();
	setSelectedIndex(list.selectedIndex);
    }

    private boolean isOpen() {
	Boolean value = (Boolean) ((Hashtable) this.data).get("ac");
	return value.booleanValue();
    }

    public final void setOpen(boolean value) {
	((Hashtable) this.data).put("ac", new Boolean(value));
	// Closing drops the popup, so the next opening rebuilds it for the current clip and position.
	if (!value) {
	    ((Hashtable) this.data).remove("tb");
	}
    }

    //---------- SHOW LIST ----------

    private void paintListBox(Graphics g, int x, int y, boolean boxOnly) {
	TextList list = (TextList) ((Hashtable) this.data).
	    get("tb");
	if (list == null) {
	    Vector items = getItems();
	    Font f = (Font) content;
	    int listHeight = f.getHeight();
	    int clipY = g.getClipY();
	    int clipHeight = g.getClipHeight();
	    // Rows that fit above and below the control are counted, keeping half a row of margin.
	    // Example: font 12, clip 0 to 120 and control top 60 give 4 above and 3 below.
	    int topCapacity = (computeTop() - clipY -
			       listHeight / 2) / listHeight;
	    int bottomCapacity = ((clipY + clipHeight) -
				  ((computeTop() + listHeight +
				    listHeight / 2))) / listHeight;
	    // Continuing the example, 10 items show 8 rows and 4 move above, so the list starts 48
	    // pixels higher and spans 12 to 110.
	    int visibleItems = Math.min(items.size(), topCapacity + bottomCapacity + 1);
	    // rows that do not fit below the control open upwards
	    int topExtras = Math.max(visibleItems -
				     (bottomCapacity + 1), 0);
	    list = new TextList(f, highlightColor, items);
	    list.setBorder(1, 0);
	    list.topIndex = 0;
	    // The popup is 8 pixels wider than the widest item and has 2 extra pixels of height for
	    // its border.
	    list.setWidth(maxWidth(f, items) + 8);
	    list.setHeight(f.getHeight() * visibleItems + 2);
	    list.x = x;
	    list.y = y - topExtras * listHeight;
	    list.layout();
	    ((Hashtable) this.data).put("tb", list);
	}
	// The highlight is synced with si on every paint, since other code may change the index.
	list.setSelected(getSelectedIndex());
	int boxX = list.x;
	int boxY = list.y;
	int boxWidth = list.width;
	int boxHeight = list.height;
	if (boxOnly) {
	    Panel.drawShadow(g, boxX, boxY, boxWidth, boxHeight,
			      2, 0x808080);
	} else {
	    if (background != null) {
		background.fillArea(g, boxX, boxY, boxWidth, boxHeight);
	    } else {
		g.setColor(0xFFFFFF);
		g.fillRect(boxX, boxY, boxWidth, boxHeight);
	    }
	    list.paint(g);
	}
    }

    //---------- FIELDS ----------

    public static final int TYPE_SPACE = 1;
    public static final int TYPE_NEWLINE = 2;
    public static final int TYPE_WORD = 3;

    public static final int TYPE_IMAGE = 4;

    public static final int TYPE_LEFT = 5;
    public static final int TYPE_RIGHT = 6;
    public static final int TYPE_CENTER = 7;

    public static final int TYPE_CHECKBOX = 10;
    public static final int TYPE_RADIOBUTTON = 11;
    public static final int TYPE_CHOICE = 12;
    public static final int TYPE_LINE = 13;
    public static final int TYPE_LABEL = 14;
    public static final int TYPE_TICKER = 15;
    public static final int TYPE_GAUGE = 16;
    /**
     * Shared by every segment: when set it fills choice controls and popups, otherwise they are
     * painted white.
     */
    public static Theme background = null;
}
