package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The scrolling body of a rendered page. setText takes the page's flat text, the builders turn
 * ranges of it into TextSegments (text not covered by any builder is plain text in the default
 * font), and layout breaks the segments into lines within the widget's width. The focus is an
 * element index: every segment laid out with that key is highlighted. focusOffset is the scroll
 * offset in pixels, the top of the view in content coordinates.
 */
public final class InputCursor extends Panel {
    /** Scroll offset in pixels; 0 shows the top of the page. */
    public int focusOffset;
    /** Height of all laid-out lines. */
    public int contentHeight;
    /** Height of the visible content area. */
    public int viewHeight;
    /** Origin of the content area, in the coordinates the pointer events arrive in. */
    public int cursorX;
    public int cursorY;

    // Marker set after every newline of the plain text, which ends a paragraph (</p>, </form>):
    // alignment and script direction return to their defaults there.
    private static final int TYPE_PARAGRAPH = 20;
    static final int SCRIPT_LTR = 8;
    static final int SCRIPT_RTL = 9;

    private final int textColor;
    private final int fieldColor;
    private final int fieldBackground;
    private final Font font;
    private final boolean wrap;

    private String text = "";
    // Segments made by the builders, in the order they were added.
    private Vector spans = new Vector();
    // The whole page in text order: builder segments, plain text and markers.
    private Vector flow = new Vector();
    private boolean dirty = true;
    private boolean laidOut = false;
    private int contentWidth;

    // Laid-out segments in paint order, their hit rectangles (null when not focusable), and the
    // lines as {top, height, first segment, end segment}.
    private Vector laid = new Vector();
    private Vector segRects = new Vector();
    private Vector lines = new Vector();
    // Focusable element indices in text order, and the union of each one's rectangles.
    private Vector focusKeys = new Vector();
    private Hashtable keyBounds = new Hashtable();
    // Frames of text input fields, one per field and line.
    private Vector frameRects = new Vector();
    private Vector frameKeys = new Vector();

    private int focus = -1;
    private boolean focusChosen = false;
    private int openSelect = -1;

    // State of the line being built.
    private Vector lineSegs = new Vector();
    private int lineX;
    private int lineTop;
    private int align;
    private boolean alignSet;
    private boolean rtl;

    /**
     * textColor is the plain text colour and the frame of input fields, fieldColor the highlight
     * of plain text, fieldBackground the fill of input fields (the renderer passes its "link"
     * colour, which the theme makes white: as a text colour it would hide links). With wrap, a
     * word wider than the whole line is broken between characters; without it, such a word runs
     * past the right edge and is clipped. Lines always break between words.
     */
    public InputCursor(int textColor, int fieldColor, int fieldBackground, Font font,
                       boolean wrap) {
        this.textColor = textColor;
        this.fieldColor = fieldColor;
        this.fieldBackground = fieldBackground;
        this.font = font;
        this.wrap = wrap;
    }

    //---------- TEXT AND BUILDERS ----------

    /**
     * Starts a new page: drops the segments, the focus and the scroll position.
     */
    public void setText(String text) {
        this.text = (text == null) ? "" : text;
        spans.removeAllElements();
        flow.removeAllElements();
        clearLayout();
        dirty = true;
        laidOut = false;
        focus = -1;
        focusChosen = false;
        openSelect = -1;
        focusOffset = 0;
        contentHeight = 0;
    }

    /**
     * Text in its own font and colours. active marks the text of an input field, which is framed
     * instead of filled when focused; half halves the height of the line breaks in the range.
     */
    public void addText(int start, int end, Font font, int color, int highlightColor,
                        int elementIndex, boolean active, boolean half) {
        if (start < 0) start = 0;
        if (end > text.length()) end = text.length();
        if (start >= end) return;
        TextSegment range = new TextSegment(text, start, end, TextSegment.TYPE_WORD, 0);
        Vector parts = range.split();
        for (int i = 0; i < parts.size(); i++) {
            TextSegment part = (TextSegment) parts.elementAt(i);
            part.layoutText(font, color, highlightColor, elementIndex, active ? 1 : 0, half);
            addSpan(part);
        }
    }

    /**
     * A text input without a value: an empty box four font heights wide.
     */
    public void addEmptyField(int start, int end, Font font, int highlightColor, int elementIndex) {
        TextSegment s = new TextSegment(text, start, end, TextSegment.TYPE_TICKER, 0);
        s.layoutTicker(font, highlightColor, elementIndex);
        s.color = textColor;
        addSpan(s);
    }

    public void addCheckbox(int start, int end, Font font, int color, int highlightColor,
                            int elementIndex, boolean checked) {
        TextSegment s = new TextSegment(text, start, end, TextSegment.TYPE_CHECKBOX, 0);
        s.layoutCheckBox(font, color, highlightColor, checked, elementIndex);
        addSpan(s);
    }

    public void addRadio(int start, int end, Font font, int color, int highlightColor,
                         int elementIndex, boolean checked) {
        TextSegment s = new TextSegment(text, start, end, TextSegment.TYPE_RADIOBUTTON, 0);
        s.layoutRadioButton(font, color, highlightColor, checked, elementIndex);
        addSpan(s);
    }

    public void addGauge(int start, int end, Font font, int highlightColor, int elementIndex,
                         int value, int levels) {
        TextSegment s = new TextSegment(text, start, end, TextSegment.TYPE_GAUGE, 0);
        // layoutGauge divides by the level count.
        s.layoutGauge(font, highlightColor, elementIndex, value, (levels < 1) ? 1 : levels);
        addSpan(s);
    }

    public void addSelect(int start, int end, Font font, int color, int highlightColor,
                          Vector items, int selectedIndex, int elementIndex) {
        TextSegment s = new TextSegment(text, start, end, TextSegment.TYPE_CHOICE, 0);
        s.layoutList(font, color, highlightColor, items, selectedIndex, elementIndex);
        addSpan(s);
    }

    public void addImage(int start, int end, Image image, int color, int highlightColor,
                         int elementIndex) {
        if (image == null) return;
        TextSegment s = new TextSegment(text, start, end, TextSegment.TYPE_IMAGE, 0);
        s.layoutImage(image, color, highlightColor, elementIndex);
        addSpan(s);
    }

    /**
     * A horizontal rule on a line of its own.
     */
    public void addRule(int start, int end, int color) {
        TextSegment s = new TextSegment(text, start, end, TextSegment.TYPE_LINE, 0);
        s.layoutLine(color);
        addSpan(s);
    }

    /**
     * A one-character label centred in a square cell (half as wide with half).
     */
    public void addTab(int start, int end, Font font, String label, int color, int highlightColor,
                       int elementIndex, boolean half) {
        TextSegment s = new TextSegment(text, start, end, TextSegment.TYPE_LABEL, 0);
        s.layoutLabel(font, label, color, highlightColor, half);
        s.key = elementIndex;
        addSpan(s);
    }

    /**
     * command is TextSegment.TYPE_LEFT, TYPE_RIGHT or TYPE_CENTER for the alignment of the lines
     * that follow, or 8 (left to right) / 9 (right to left) for the script direction. A command
     * starts a new line and takes the place of the text in its range.
     */
    public void addLayoutCommand(int start, int end, int command) {
        addSpan(new TextSegment(text, start, end, command, 0));
    }

    private void addSpan(TextSegment s) {
        spans.addElement(s);
        dirty = true;
    }

    //---------- FORM CONTROLS ----------

    /**
     * Sets the checkbox or radio button of the element.
     */
    public void setChecked(int elementIndex, boolean value) {
        TextSegment s = findSegment(elementIndex, true);
        if (s != null) {
            s.data = new Boolean(value);
        }
    }

    /**
     * Flips the checkbox or radio button of the element and returns its new state.
     */
    public boolean toggleChecked(int elementIndex) {
        TextSegment s = findSegment(elementIndex, true);
        if (s == null) {
            return false;
        }
        boolean value = !((Boolean) s.data).booleanValue();
        s.data = new Boolean(value);
        return value;
    }

    /**
     * The option chosen in the open select list, or in the focused select when none is open; -1
     * when there is neither.
     */
    public int getSelectedOption() {
        TextSegment s = findChoice(openSelect);
        if (s == null) {
            s = findChoice(focus);
        }
        return (s == null) ? -1 : s.getSelectedIndex();
    }

    /**
     * Opens the option list of the select with this element index; -1 closes the open one.
     */
    public void setOpenSelect(int elementIndex) {
        TextSegment s = findChoice(openSelect);
        if (s != null) {
            s.setOpen(false);
        }
        openSelect = -1;
        s = findChoice(elementIndex);
        if (s != null) {
            s.setOpen(true);
            openSelect = elementIndex;
        }
    }

    //---------- FOCUS ----------

    public int getFocusIndex() {
        return focus;
    }

    /**
     * Focuses the element and scrolls it into view. An index with nothing laid out for it clears
     * the focus.
     */
    public void setFocusIndex(int index) {
        focusChosen = true;
        if ((index != -1) && (findSegment(index, false) == null)) {
            index = -1;
        }
        setFocus(index);
        if (laidOut && (focus != -1)) {
            Rect r = boundsOf(focus);
            if (r != null) {
                scrollIntoView(r);
            }
        }
    }

    /**
     * Sets the scroll offset, kept within the page.
     */
    public void setFocusOffset(int offset) {
        focusOffset = offset;
        clampScroll();
    }

    public int getScrollPosition() {
        return focusOffset;
    }

    /**
     * The first segment of the focused element, or null.
     */
    public TextSegment getFocusedSegment() {
        if (focus == -1) {
            return null;
        }
        return findSegment(focus, false);
    }

    /**
     * Moves the selection of an open select list up. Otherwise focuses the previous element when
     * it is in view or comes into view by scrolling one line, and else scrolls up one line
     * (page: one view height). An element scrolled out of view loses the focus.
     */
    public boolean moveUp(boolean page) {
        return move(false, page);
    }

    public boolean moveDown(boolean page) {
        return move(true, page);
    }

    /**
     * Lowers a focused gauge; otherwise focuses the previous element wherever it is, and with no
     * previous element scrolls up one view height (so page makes no difference here).
     */
    public boolean moveLeft(boolean page) {
        return moveAcross(false);
    }

    public boolean moveRight(boolean page) {
        return moveAcross(true);
    }

    /**
     * Repeats a held direction key (a Canvas game action). Returns whether anything changed. A
     * held key does not step a gauge: the form value is synchronized only on a key press.
     */
    public boolean moveByKey(int action) {
        switch (action) {
        case Canvas.UP:
            return moveUp(false);
        case Canvas.DOWN:
            return moveDown(false);
        case Canvas.LEFT:
        case Canvas.RIGHT:
            TextSegment s = getFocusedSegment();
            if ((openSelect != -1) || ((s != null) && (s.type == TextSegment.TYPE_GAUGE))) {
                return false;
            }
            return (action == Canvas.LEFT) ? moveLeft(false) : moveRight(false);
        default:
            return false;
        }
    }

    /**
     * x and y are relative to (cursorX, cursorY). Returns the element index of the focusable
     * segment there, or -1. A tap on a row of the open select list also chooses that row.
     */
    public int findIndexAt(int x, int y) {
        if (!laidOut || (x < 0) || (y < 0) || (x >= contentWidth) || (y >= viewHeight)) {
            return -1;
        }
        int cy = y + focusOffset;
        TextSegment open = findChoice(openSelect);
        if (open != null) {
            Hashtable props = (Hashtable) open.data;
            TextList list = (TextList) props.get("tb");
            if ((list != null) && (x >= list.x) && (x < list.x + list.width) &&
                (cy >= list.y) && (cy < list.y + list.height)) {
                int row = (cy - list.y - list.getInset()) / list.font.getHeight();
                if (row < 0) row = 0;
                if (row >= list.drawnRows) row = list.drawnRows - 1;
                int index = list.topIndex + row;
                if ((index >= 0) && (index < list.items.size())) {
                    props.put("si", new Integer(index));
                }
                return openSelect;
            }
        }
        for (int i = 0; i < laid.size(); i++) {
            Rect r = (Rect) segRects.elementAt(i);
            if ((r != null) && r.contains(x, cy)) {
                return ((TextSegment) laid.elementAt(i)).key;
            }
        }
        return -1;
    }

    //---------- LAYOUT ----------

    public void layout() {
        super.layout();
        int d = getInset();
        cursorX = getAbsoluteX() + d;
        cursorY = getAbsoluteY() + d;
        contentWidth = width - 2 * d;
        viewHeight = height - 2 * d;
        if (viewHeight < 0) viewHeight = 0;
        if (dirty) {
            buildFlow();
            dirty = false;
        }
        layoutLines();
        registerBounds();
        laidOut = true;
        clampScroll();
        // A new page focuses its first element that is wholly in view.
        if (!focusChosen) {
            focusChosen = true;
            if (focus == -1) {
                focus = firstInView(true, focusOffset);
            }
        }
        if ((focus != -1) && (keyBounds.get(new Integer(focus)) == null)) {
            focus = -1;
        }
        updateSelected();
    }

    /**
     * Merges the builder segments with the plain text between them, in text order.
     */
    private void buildFlow() {
        Vector sorted = new Vector();
        for (int i = 0; i < spans.size(); i++) {
            TextSegment s = (TextSegment) spans.elementAt(i);
            // Stable: a segment goes after every one starting at or before it.
            int j = sorted.size();
            while ((j > 0) && (((TextSegment) sorted.elementAt(j - 1)).start > s.start)) {
                j--;
            }
            sorted.insertElementAt(s, j);
        }
        flow.removeAllElements();
        int pos = 0;
        for (int i = 0; i < sorted.size(); i++) {
            TextSegment s = (TextSegment) sorted.elementAt(i);
            if (s.start > pos) {
                addPlainText(pos, s.start);
                pos = s.start;
            }
            // Text overlapping text already placed would be drawn twice.
            if (isText(s) && (s.start < pos)) {
                continue;
            }
            flow.addElement(s);
            if (s.end > pos) pos = s.end;
        }
        addPlainText(pos, text.length());
    }

    private void addPlainText(int start, int end) {
        if (start >= end) return;
        Vector parts = new TextSegment(text, start, end, TextSegment.TYPE_WORD, 0).split();
        for (int i = 0; i < parts.size(); i++) {
            TextSegment part = (TextSegment) parts.elementAt(i);
            part.layoutText(font, textColor, fieldColor, -1, 0, false);
            flow.addElement(part);
            if (part.type == TextSegment.TYPE_NEWLINE) {
                flow.addElement(new TextSegment(text, part.end, part.end, TYPE_PARAGRAPH, 0));
            }
        }
    }

    private void clearLayout() {
        laid.removeAllElements();
        segRects.removeAllElements();
        lines.removeAllElements();
        focusKeys.removeAllElements();
        keyBounds.clear();
        frameRects.removeAllElements();
        frameKeys.removeAllElements();
        lineSegs.removeAllElements();
    }

    /**
     * Breaks the flow into lines. Breaks fall at spaces, around form controls and images, at
     * newlines and at layout commands; words written together (a link followed by a comma) stay
     * together unless they cannot fit a line of their own.
     */
    private void layoutLines() {
        clearLayout();
        lineX = 0;
        lineTop = 0;
        align = TextSegment.TYPE_LEFT;
        alignSet = false;
        rtl = false;
        int n = flow.size();
        int i = 0;
        while (i < n) {
            TextSegment s = (TextSegment) flow.elementAt(i);
            switch (s.type) {
            case TextSegment.TYPE_NEWLINE:
                lineSegs.addElement(s);
                finishLine();
                i++;
                break;
            case TextSegment.TYPE_LEFT:
            case TextSegment.TYPE_RIGHT:
            case TextSegment.TYPE_CENTER:
                if (!lineSegs.isEmpty()) finishLine();
                align = s.type;
                alignSet = true;
                i++;
                break;
            case SCRIPT_LTR:
            case SCRIPT_RTL:
                if (!lineSegs.isEmpty()) finishLine();
                rtl = (s.type == SCRIPT_RTL);
                i++;
                break;
            case TYPE_PARAGRAPH:
                align = TextSegment.TYPE_LEFT;
                alignSet = false;
                rtl = false;
                i++;
                break;
            case TextSegment.TYPE_LINE:
                if (!lineSegs.isEmpty()) finishLine();
                addToLine(s);
                finishLine();
                i++;
                break;
            case TextSegment.TYPE_SPACE:
                // Spaces do not start a line; trailing ones are dropped in finishLine.
                if (!lineSegs.isEmpty()) addToLine(s);
                i++;
                break;
            case TextSegment.TYPE_WORD: {
                int j = i;
                int runWidth = 0;
                while ((j < n) && (((TextSegment) flow.elementAt(j)).type == TextSegment.TYPE_WORD)) {
                    runWidth += ((TextSegment) flow.elementAt(j)).width;
                    j++;
                }
                if (lineX + runWidth <= contentWidth) {
                    for (; i < j; i++) addToLine((TextSegment) flow.elementAt(i));
                } else if (!lineSegs.isEmpty()) {
                    // Tried again on the next line.
                    finishLine();
                } else {
                    for (; i < j; i++) placeWord((TextSegment) flow.elementAt(i));
                }
                break;
            }
            default:
                if ((s.width > 0) || (s.height > 0)) {
                    if (!lineSegs.isEmpty() && (lineX + s.width > contentWidth)) finishLine();
                    addToLine(s);
                }
                i++;
                break;
            }
        }
        if (!lineSegs.isEmpty()) finishLine();
        contentHeight = lineTop;
    }

    /**
     * Places one word of a run too wide for a line, cutting it between characters with wrap.
     */
    private void placeWord(TextSegment word) {
        if (lineX + word.width <= contentWidth) {
            addToLine(word);
            return;
        }
        if (!lineSegs.isEmpty()) finishLine();
        if (!wrap || (contentWidth <= 0) || (word.width <= contentWidth)) {
            addToLine(word);
            return;
        }
        // The flow keeps the whole word, so a later layout at another width starts afresh.
        TextSegment rest = copyText(word, word.start, word.end);
        while (rest.width > contentWidth) {
            TextSegment head = rest.wrapAt(contentWidth);
            if (head == null) break;
            if (head.length <= 0) {
                // Not even one character fits: it gets a line of its own.
                head = copyText(rest, rest.start, rest.start + 1);
                rest = copyText(rest, rest.start + 1, rest.end);
            }
            addToLine(head);
            finishLine();
            if (rest.length <= 0) return;
        }
        addToLine(rest);
    }

    private static TextSegment copyText(TextSegment s, int start, int end) {
        TextSegment c = new TextSegment(s.text, start, end, s.type, s.mode);
        c.layoutText((Font) s.content, s.color, s.highlightColor, s.key, s.mode, false);
        return c;
    }

    private void addToLine(TextSegment s) {
        lineSegs.addElement(s);
        lineX += s.width;
    }

    /**
     * Positions the segments of the current line and starts the next one below it.
     */
    private void finishLine() {
        TextSegment newline = null;
        int count = lineSegs.size();
        if ((count > 0) &&
            (((TextSegment) lineSegs.elementAt(count - 1)).type == TextSegment.TYPE_NEWLINE)) {
            newline = (TextSegment) lineSegs.elementAt(--count);
            lineSegs.removeElementAt(count);
        }
        while ((count > 0) &&
               (((TextSegment) lineSegs.elementAt(count - 1)).type == TextSegment.TYPE_SPACE)) {
            lineSegs.removeElementAt(--count);
        }
        // Extents above and below the baseline. A segment's box starts at y - ascent minus the
        // digit offset of its font (see TextSegment.paint), so that offset counts as ascent.
        int above = 0;
        int below = 0;
        int lineWidth = 0;
        for (int i = 0; i <= count; i++) {
            TextSegment s = (i < count) ? (TextSegment) lineSegs.elementAt(i) : newline;
            if (s == null) break;
            if (i < count) lineWidth += s.width;
            int up = s.ascent;
            if (s.content instanceof Font) {
                up += AppUtil.getFontDigitOffset((Font) s.content);
            }
            if (up > above) above = up;
            if (s.height - up > below) below = s.height - up;
        }
        int a = align;
        if (rtl && !alignSet) a = TextSegment.TYPE_RIGHT;
        int x = 0;
        if (a == TextSegment.TYPE_CENTER) {
            x = (contentWidth - lineWidth) / 2;
        } else if (a == TextSegment.TYPE_RIGHT) {
            x = contentWidth - lineWidth;
        }
        if (x < 0) x = 0;
        int baseline = lineTop + above;
        int first = laid.size();
        for (int i = 0; i < count; i++) {
            TextSegment s = (TextSegment) lineSegs.elementAt(rtl ? count - 1 - i : i);
            s.x = x;
            s.y = baseline;
            x += s.width;
            laid.addElement(s);
        }
        int lineHeight = above + below;
        if ((count > 0) || (newline != null)) {
            lines.addElement(new int[] { lineTop, lineHeight, first, laid.size() });
            lineTop += lineHeight;
        }
        lineSegs.removeAllElements();
        lineX = 0;
    }

    /**
     * Records the hit rectangle of every focusable segment, the union per element, and the
     * frames of input fields.
     */
    private void registerBounds() {
        Hashtable one = new Hashtable();
        Rect frame = null;
        int frameKey = -1;
        for (int l = 0; l < lines.size(); l++) {
            int[] line = (int[]) lines.elementAt(l);
            // A field running over several lines gets a frame on each.
            frame = null;
            for (int i = line[2]; i < line[3]; i++) {
                TextSegment s = (TextSegment) laid.elementAt(i);
                Rect r = null;
                if ((s.key != -1) && (s.width > 0)) {
                    one.clear();
                    s.registerBounds(one, true);
                    Integer key = new Integer(s.key);
                    r = (Rect) one.get(key);
                    Rect union = (Rect) keyBounds.get(key);
                    if (union == null) {
                        keyBounds.put(key, new Rect(r.x, r.y, r.width, r.height));
                        focusKeys.addElement(key);
                    } else {
                        union.unionWith(r);
                    }
                    if (isField(s)) {
                        if ((frame != null) && (frameKey == s.key)) {
                            frame.unionWith(r);
                        } else {
                            frame = new Rect(r.x, r.y, r.width, r.height);
                            frameKey = s.key;
                            frameRects.addElement(frame);
                            frameKeys.addElement(key);
                        }
                    }
                }
                segRects.addElement(r);
            }
        }
    }

    //---------- PAINT ----------

    public void paint(Graphics g) {
        if (!visible) return;
        paintSelf(g);
        if (!laidOut) return;
        beginClip(g, false);
        g.translate(0, -focusOffset);
        int top = focusOffset;
        int bottom = focusOffset + viewHeight;
        TextSegment open = null;
        // Input fields: the fill goes under their text, the frame over it.
        for (int i = 0; i < frameRects.size(); i++) {
            Rect r = (Rect) frameRects.elementAt(i);
            if ((r.y + r.height <= top) || (r.y >= bottom)) continue;
            r = insideContent(r);
            g.setColor(fieldBackground);
            g.fillRect(r.x, r.y, r.width, r.height);
        }
        for (int l = 0; l < lines.size(); l++) {
            int[] line = (int[]) lines.elementAt(l);
            if (line[0] + line[1] <= top) continue;
            if (line[0] >= bottom) break;
            for (int i = line[2]; i < line[3]; i++) {
                TextSegment s = (TextSegment) laid.elementAt(i);
                if (s.type == TextSegment.TYPE_CHOICE && s.key == openSelect) {
                    // Painted last, so its list covers the segments after it.
                    open = s;
                } else if (s.type != TextSegment.TYPE_TICKER) {
                    // An empty field is only its box, drawn with the frames.
                    s.paint(g);
                }
            }
        }
        for (int i = 0; i < frameRects.size(); i++) {
            Rect r = (Rect) frameRects.elementAt(i);
            if ((r.y + r.height <= top) || (r.y >= bottom)) continue;
            int key = ((Integer) frameKeys.elementAt(i)).intValue();
            TextSegment s = findSegment(key, false);
            r = insideContent(r);
            if (key == focus) {
                g.setColor(s.highlightColor);
                g.drawRect(r.x, r.y, r.width - 1, r.height - 1);
                g.drawRect(r.x + 1, r.y + 1, r.width - 3, r.height - 3);
            } else {
                g.setColor(s.color);
                g.drawRect(r.x, r.y, r.width - 1, r.height - 1);
            }
        }
        if (open != null) {
            open.paint(g);
        }
        g.translate(0, focusOffset);
        endClip(g);
    }

    //---------- HELPERS ----------

    /**
     * The rectangle cut to the content width: the one-pixel pad of a field at the left edge
     * would be clipped away with its frame.
     */
    private Rect insideContent(Rect r) {
        int x = (r.x < 0) ? 0 : r.x;
        int right = r.x + r.width;
        if (right > contentWidth) right = contentWidth;
        return new Rect(x, r.y, right - x, r.height);
    }

    private boolean move(boolean down, boolean page) {
        if (openSelect != -1) {
            return stepOpenSelect(down);
        }
        if (!laidOut) {
            return false;
        }
        int top = focusOffset;
        int target = scrollTarget(down, page);
        if (page) {
            int before = focus;
            focusOffset = target;
            if (!inView(focus, focusOffset)) {
                setFocus(firstInView(down, focusOffset));
            }
            return (target != top) || (focus != before);
        }
        int next = nextFocusable(down);
        if (next != -1) {
            Rect r = boundsOf(next);
            // Focused when it shows after a one-line scroll, or when there is nothing to scroll.
            boolean reached = down ? (r.y < target + viewHeight) : (r.y + r.height > target);
            if (reached || (target == top)) {
                setFocus(next);
                scrollIntoView(r);
                return true;
            }
        }
        if (target != top) {
            focusOffset = target;
            if (!intersectsView(focus)) {
                setFocus(-1);
            }
            return true;
        }
        return false;
    }

    private boolean moveAcross(boolean forward) {
        if (openSelect != -1) {
            return false;
        }
        TextSegment s = getFocusedSegment();
        if ((s != null) && (s.type == TextSegment.TYPE_GAUGE)) {
            int value = s.getValue();
            s.stepValue(forward);
            return s.getValue() != value;
        }
        if (!laidOut) {
            return false;
        }
        int index = (focus == -1) ? -1 : focusKeys.indexOf(new Integer(focus));
        if (index != -1) {
            index += forward ? 1 : -1;
            if ((index >= 0) && (index < focusKeys.size())) {
                int key = ((Integer) focusKeys.elementAt(index)).intValue();
                setFocus(key);
                scrollIntoView(boundsOf(key));
                return true;
            }
        }
        return move(forward, true);
    }

    /**
     * Moves the selection of the open list. The key is used even at the ends of the list.
     */
    private boolean stepOpenSelect(boolean down) {
        TextSegment s = findChoice(openSelect);
        if (s == null) {
            openSelect = -1;
            return false;
        }
        Hashtable props = (Hashtable) s.data;
        if (props.get("tb") != null) {
            if (down) {
                s.scrollDown();
            } else {
                s.scrollUp();
            }
        } else {
            // The list is built on the first paint; until then only the index moves.
            int count = ((Vector) props.get("il")).size();
            int index = s.getSelectedIndex() + (down ? 1 : -1);
            if (index >= count) index = count - 1;
            if (index < 0) index = 0;
            props.put("si", new Integer(index));
        }
        return true;
    }

    /**
     * The scroll offset one line (or one view) further. Scrolling down brings the whole of the
     * first cut line into view; scrolling up shows the top of the line above. A step is never
     * more than a view height.
     */
    private int scrollTarget(boolean down, boolean page) {
        int top = focusOffset;
        int bottom = top + viewHeight;
        int max = maxScroll();
        int target;
        if (down) {
            if (top >= max) return top;
            target = top + viewHeight;
            for (int l = 0; l < lines.size(); l++) {
                int[] line = (int[]) lines.elementAt(l);
                if (line[0] + line[1] > bottom) {
                    if (page) {
                        // The cut line becomes the top line.
                        if (line[0] > top) target = line[0];
                    } else if (line[0] + line[1] - viewHeight < target) {
                        target = line[0] + line[1] - viewHeight;
                    }
                    break;
                }
            }
            if (target <= top) target = top + 1;
            if (target > max) target = max;
        } else {
            if (top <= 0) return 0;
            target = top - viewHeight;
            if (!page) {
                for (int l = lines.size() - 1; l >= 0; l--) {
                    int[] line = (int[]) lines.elementAt(l);
                    if (line[0] < top) {
                        if (line[0] > target) target = line[0];
                        break;
                    }
                }
            }
            if (target >= top) target = top - 1;
            if (target < 0) target = 0;
        }
        return target;
    }

    /**
     * The element after (or before) the focused one, when the focus is in view. Without one, the
     * first element starting at or below the top of the view (or the last ending at or above its
     * bottom).
     */
    private int nextFocusable(boolean down) {
        int size = focusKeys.size();
        if ((focus != -1) && intersectsView(focus)) {
            int index = focusKeys.indexOf(new Integer(focus)) + (down ? 1 : -1);
            return ((index >= 0) && (index < size)) ?
                ((Integer) focusKeys.elementAt(index)).intValue() : -1;
        }
        int top = focusOffset;
        int bottom = top + viewHeight;
        for (int i = 0; i < size; i++) {
            Integer key = (Integer) focusKeys.elementAt(down ? i : size - 1 - i);
            Rect r = (Rect) keyBounds.get(key);
            if (down ? (r.y >= top) : (r.y + r.height <= bottom)) {
                return key.intValue();
            }
        }
        return -1;
    }

    /**
     * The first (or last) element wholly inside the view at this offset, or -1.
     */
    private int firstInView(boolean first, int offset) {
        int size = focusKeys.size();
        for (int i = 0; i < size; i++) {
            Integer key = (Integer) focusKeys.elementAt(first ? i : size - 1 - i);
            if (inView(key.intValue(), offset)) {
                return key.intValue();
            }
        }
        return -1;
    }

    private boolean inView(int key, int offset) {
        Rect r = boundsOf(key);
        return (r != null) && (r.y >= offset) && (r.y + r.height <= offset + viewHeight);
    }

    private boolean intersectsView(int key) {
        Rect r = boundsOf(key);
        return (r != null) && (r.y + r.height > focusOffset) && (r.y < focusOffset + viewHeight);
    }

    /**
     * Scrolls as little as shows the rectangle; its top wins when it is taller than the view.
     */
    private void scrollIntoView(Rect r) {
        if (r == null) return;
        if (r.y + r.height > focusOffset + viewHeight) {
            focusOffset = r.y + r.height - viewHeight;
        }
        if (r.y < focusOffset) {
            focusOffset = r.y;
        }
        clampScroll();
    }

    private int maxScroll() {
        return (contentHeight > viewHeight) ? contentHeight - viewHeight : 0;
    }

    private void clampScroll() {
        if (!laidOut) return;
        if (focusOffset > maxScroll()) focusOffset = maxScroll();
        if (focusOffset < 0) focusOffset = 0;
    }

    private Rect boundsOf(int key) {
        return (key == -1) ? null : (Rect) keyBounds.get(new Integer(key));
    }

    private void setFocus(int key) {
        focus = key;
        updateSelected();
    }

    private void updateSelected() {
        for (int i = 0; i < laid.size(); i++) {
            TextSegment s = (TextSegment) laid.elementAt(i);
            s.selected = (s.key != -1) && (s.key == focus);
        }
    }

    /**
     * The first segment with the key: a laid-out one once there is a layout, else one from the
     * builders. With control, only a checkbox or radio button.
     */
    private TextSegment findSegment(int key, boolean control) {
        if (key == -1) return null;
        Vector v = laidOut ? laid : spans;
        for (int i = 0; i < v.size(); i++) {
            TextSegment s = (TextSegment) v.elementAt(i);
            if (s.key != key) continue;
            if (control && (s.type != TextSegment.TYPE_CHECKBOX) &&
                (s.type != TextSegment.TYPE_RADIOBUTTON)) continue;
            return s;
        }
        return null;
    }

    private TextSegment findChoice(int key) {
        if (key == -1) return null;
        for (int i = 0; i < spans.size(); i++) {
            TextSegment s = (TextSegment) spans.elementAt(i);
            if ((s.key == key) && (s.type == TextSegment.TYPE_CHOICE)) return s;
        }
        return null;
    }

    private static boolean isText(TextSegment s) {
        return (s.type == TextSegment.TYPE_WORD) || (s.type == TextSegment.TYPE_SPACE) ||
            (s.type == TextSegment.TYPE_NEWLINE);
    }

    /**
     * The box of an empty input or the text of a filled one.
     */
    private static boolean isField(TextSegment s) {
        return (s.type == TextSegment.TYPE_TICKER) ||
            ((s.mode == 1) && ((s.type == TextSegment.TYPE_WORD) ||
                               (s.type == TextSegment.TYPE_SPACE)));
    }
}
