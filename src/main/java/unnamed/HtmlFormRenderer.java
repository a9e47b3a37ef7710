/*
 * Builds a scrollable, focusable view of a marked-up form from a content container and keeps the
 * values of its controls in a table stored on the application context. The renderer passes itself
 * to XmlParser, and startTag, endTag and appendText flatten the markup into one text buffer while
 * recording spans: start and end offsets, a tag name and merged attributes, held in four parallel
 * vectors. rebuildLayout then turns each span into a segment of the InputCursor, and appends every
 * focusable link, input and select to elements, whose positions are the focus indices the cursor
 * reports. Key and pointer events move that focus and activate elements: radios, checkboxes,
 * selects and gauges update the shared form-value table directly, while links and text fields are
 * passed to linkHandler. writeBack decides whether values written in the markup go into the table,
 * or whether stored values replace them.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HtmlFormRenderer implements Widget {
    /**
     * Flattened text of the whole document; every recorded start and end offset indexes into this
     * buffer.
     */
    private StringBuffer text = new StringBuffer();
    /**
     * This and the next three vectors are parallel, one entry per span, and are always appended
     * together in appendLineBreak and appendTextElement; rebuildLayout reads index i from all
     * four, so they must stay the same length.
     */
    private Vector attributesList = new Vector();
    private Vector tagNames = new Vector();
    private Vector startOffsets = new Vector();
    private Vector endOffsets = new Vector();
    /**
     * Stacks of the open elements, pushed in startTag and popped in endTag; entries in
     * attributeStack already hold the attributes inherited from outer elements.
     */
    private Vector attributeStack = new Vector();
    private Vector tagStack = new Vector();

    private int textColor;
    private int fieldColor;
    private int linkColor;
    private Theme resources;
    private Localizer stringTable;
    private AppContext context;
    private boolean bold;
    
    private Panel rootPanel;
    private InputCursor formCursor;
    private ScrollBar scrollBar;

    /**
     * The inverse of autoSubmit: when true, values written in the markup are stored into the form
     * table; when false, stored values override the markup.
     */
    private boolean writeBack;
    private boolean forceVisible;

    /**
     * One Hashtable per focusable element in layout order; an element's position here is the
     * elementIndex handed to the cursor.
     */
    private Vector elements = new Vector();
    /**
     * Position in elements of the select whose option list is open, or -1 while none is.
     */
    private int activeSelect = -1;

    private Vector spans = new Vector();
    private Vector tableCells = new Vector();
    /**
     * One entry per container part after the first, null where the part gave no image, so the
     * entry for part n sits at index n-1.
     */
    private Vector images = new Vector();

    private StateListener linkHandler;

    /* The current option list if in a select element */
    private Vector options;

    /**
     * Parser state: inDate formats text as a date, inTab keeps only one character, inOption sends
     * text to the last option, inSelect drops loose text, and inInput with inputStart marks where
     * a text field's body begins in text.
     */
    private boolean inDate = false;
    private boolean inTab = false;
    private boolean inOption = false;
    private boolean inSelect = false;
    private boolean inInput = false;
    private int inputStart;

    public HtmlFormRenderer(AppContext context,
                            InfoContainer content, 
                            StateListener linkHandler,
                            int width, 
                            int height,
                            boolean bold, 
                            boolean autoSubmit,
                            boolean forceVisible,
                            boolean wrap,
                            Integer focusOffset, Integer focusIndex)
    {
        // Order matters here: the colors are read before initLayout because the InputCursor takes
        // them, initLayout must run before loadContent because rebuildLayout uses the panels, and
        // the focus is restored last so its index refers to elements that already exist.
        this.context = context;
        this.resources = context.getStyle();
        // Assigned through the class name, so this theme is shared by every TextSegment and not
        // only by this renderer's segments.
        TextSegment.background = resources;
        this.stringTable = context.getTextProvider();
        this.linkHandler = linkHandler;

        this.textColor = resources.getColor(250);
        this.fieldColor = resources.getColor(251);
        this.linkColor = resources.getColor(252);
        this.bold = bold;
        this.writeBack = !autoSubmit;
        this.forceVisible = forceVisible;

        initLayout(width, height, wrap);
        loadContent(content);
        restoreCursor(focusOffset, focusIndex);
    }

    /**
     * Returns the href of the focused element, or null when nothing has focus; inputs and selects
     * are recorded without an href, so they also give null.
     */
    public String getFocusHref() {
        int focusPos = formCursor.getFocusIndex();
        if (focusPos == -1) {
            return null;
        }

        Hashtable element = (Hashtable) elements.elementAt(focusPos);
        if (element == null) {
            return null;
        }

        return (String) element.get("href");
    }

    public void restoreState() {
        // These keys are written by activateElement when a text field is activated; they are
        // removed after use so that a later call does not restore the same focus again.
        Integer focusOffset = (Integer) context.getAttribute("k.ty");
        Integer focusIndex = (Integer) context.getAttribute("k.si");
        restoreCursor(focusOffset, focusIndex);
        context.removeAttribute("k.si");
        context.removeAttribute("k.ty");
    }

    /**
     * Either value may be null and is then left alone; the index is set before the offset, and the
     * scroll bar is resynced afterwards.
     */
    private void restoreCursor(Integer focusOffset, Integer focusIndex) {
        if (focusIndex != null) {
            formCursor.setFocusIndex(focusIndex.intValue());
        }
        if (focusOffset != null) {
            formCursor.setFocusOffset(focusOffset.intValue());
        }
        scrollBar.setScroll(formCursor.contentHeight, formCursor.viewHeight, formCursor.getScrollPosition());
    }

    public void onKeyPressed(int keyCode, int action) {
        // The focus is read before any movement, so FIRE activates the element that was focused
        // when the key was pressed.
        int pos = formCursor.getFocusIndex();

        switch (action) {
        case Canvas.UP:
            formCursor.moveUp(false);
            break;

        case Canvas.LEFT:
            formCursor.moveLeft(false);
            break;

        case Canvas.RIGHT:
            formCursor.moveRight(false);
            break;

        case Canvas.DOWN:
            formCursor.moveDown(false);
            break;

        case Canvas.FIRE:
            if (pos != -1) {
                activateElement(pos);
            }
            break;

        default: {
            // While a select list is open, a key code equal to context.rightSoftKey closes it
            // through activateElement.
            if ((activeSelect != -1) &&
                (keyCode == context.rightSoftKey)) {
                activateElement(pos);
            } else {
                // Any other key typed on a focused text field (date excluded) is appended as a
                // character to its stored value, e.g. stored "ab" and key code 99 give "abc".
                // activateElement then records the focus and passes the field to linkHandler.
                Hashtable input;
                if ((input = getActiveInput()) != null) {
                    String inputName = (String) input.get("name");
                    String oldValue = getFormValue(context, inputName);
                    StringBuffer newValue = new StringBuffer(oldValue == null ? "" : oldValue);
                    newValue.append((char) keyCode);
                    setFormValue(context, inputName, newValue.toString());
                    activateElement(pos);
                }
            }
        }
        }

        // Keep the form value of a focused gauge in sync
        TextSegment t;
        // Runs after every key, so a gauge moved with LEFT or RIGHT stores its new level as a
        // decimal string under its name.
        if (((t = formCursor.getFocusedSegment()) != null) &&
            (t.type == TextSegment.TYPE_GAUGE)) {
            Hashtable gauge = getActiveGauge();
            String gaugeName = (String) gauge.get("name");
            setFormValue(context, gaugeName, t.getValue()+"");
        }

        // The scroll bar is refreshed after every key, whether or not the focus moved.
        scrollBar.setScroll(formCursor.contentHeight, formCursor.viewHeight, formCursor.getScrollPosition());
    }

    public void onPointerReleased(int x, int y) {
        // Taps outside the root panel are ignored.
        if ((x < 0) || (y < 0) ||
            (x >= rootPanel.width) ||
            (y >= rootPanel.height)) {
            return;
        }

        Panel target = rootPanel.findChildAt(x, y);
        if (target != null) {
            if (target instanceof InputCursor) {
                // Did we tap on a link/button/etc?
                int pos;
                // The tap is converted to cursor-local coordinates before the hit test; the first
                // tap on an element focuses it, and a second tap on the focused element activates
                // it.
                if ((pos = 
                     formCursor.findIndexAt(x-formCursor.cursorX, 
                                            y-formCursor.cursorY)) 
                    != -1) {
                    // Ok, we tapped on a link/button. If
                    // it was already the active link then
                    // execute the action, else make it the
                    // current link.
                    if (formCursor.getFocusIndex() != 
                        pos) {
                        formCursor.setFocusIndex(pos);
                    } else {
                        activateElement(pos);
                    }
                }
            } else if (target instanceof ScrollBar) {
                // Did we tap above or below the scroll
                // bar? Then treat it as a UP or DOWN.
                int scrollTopY = scrollBar.thumbOffset;
                // Taps on the track act only when the thumb is shorter than the track. With
                // thumbOffset 20 and thumbLength 30, y 10 moves up, y 60 moves down, and y 35, on
                // the thumb, does nothing.
                int scrollLength = scrollBar.thumbLength;
                if (scrollLength < scrollBar.trackLength) {
                    if (y < scrollTopY) {
                        formCursor.moveUp(false);
                    } else if (y > (scrollTopY+scrollLength)) {
                        formCursor.moveDown(false);
                    }
                    scrollBar.setScroll(formCursor.contentHeight,
                                        formCursor.viewHeight,
                                        formCursor.getScrollPosition());
                }
            }
        }
    }

    public void paint(Graphics g) {
        rootPanel.paint(g);
    }

    public boolean isSelectable() {
        // Selectable when forced, or when the focus is on a text field (date excluded) or a gauge.
        if (forceVisible) {
            return true;
        }
        
        return ((getActiveInput() != null) ||
                (getActiveGauge() != null));
    }

    public boolean isActive() {
        // True while a select's option list is open; activateElement closes it again.
        return activeSelect != -1;
    }

    /**
     * The focus index is boxed so that it can be kept as an attribute; null stands for no focus.
     */
    public Integer getFocusIndex() {
        int focusPos = formCursor.getFocusIndex();
        if (focusPos == -1) {
            return null;
        }
        
        return new Integer(focusPos);
    }

    public Integer getFocusOffset() {
        // A zero offset is reported as null, so restoreCursor then leaves the offset unchanged
        // instead of setting it to zero.
        if (formCursor.focusOffset == 0) {
            return null;
        }
        
        return new Integer(formCursor.focusOffset);
    }

    /**
     * Returns whether the cursor moved for the repeated key; the scroll bar is only updated when
     * it did.
     */
    public boolean onKeyRepeated(int action) {
        if (formCursor.moveByKey(action)) {
            scrollBar.setScroll(formCursor.contentHeight,
                                formCursor.viewHeight,
                                formCursor.getScrollPosition());
            return true;
        } else {
            return false;
        }
    }

    /**
     * Gives the focused element only when it is an input of type text, password or url; date is
     * left out because the filter argument is false.
     */
    private Hashtable getActiveInput() {
        int pos;
        if ((pos = formCursor.getFocusIndex()) == -1) {
            return null;
        }

        Hashtable element = (Hashtable) elements.elementAt(pos);
        if (element.get("input") == null) {
            return null;
        }

        String type = (String) element.get("type");
        if (!isTextInputType(type, false)) {
            return null;
        }

        return element;
    }

    /**
     * Gives the focused element only when it is an input of type gauge.
     */
    private Hashtable getActiveGauge() {
        int pos;
        if ((pos = formCursor.getFocusIndex()) == -1) {
            return null;
        }

        Hashtable element = (Hashtable) elements.elementAt(pos);
        if (element.get("input") == null) {
            return null;
        }

        String type = (String) element.get("type");
        if (!type.equals("gauge")) {
            return null;
        }

        return element;
    }

    /**
     * Radios, checkboxes and selects are handled here and return early; links and text fields,
     * date included, fall through to linkHandler.
     */
    private void activateElement(int pos) {
        Hashtable element =(Hashtable) elements.elementAt(pos);
        String type;
        String name;
        String value;
        if (element.get("input") != null) {
            type = (String) element.get("type");
            name = (String) element.get("name");

            // Radios are grouped by name: the activated one is checked and its value stored, and
            // every other radio with the same name is unchecked.
            if (type.equals("radio")) {
                for (int i = 0;i < elements.size();i++) {
                    Hashtable radio = (Hashtable) elements.elementAt(i);
                    // type is reused for each element's own type; elements without a type, such as
                    // selects, are skipped.
                    if ((type = (String) radio.get("type")) != null) {
                        if (!type.equals("radio")) {
                            continue;
                        }
                        if (name.equals((String) radio.get("name"))) {
                            if (i == pos) {
                                formCursor.setChecked(i, true);
                                value = (String) radio.get("value");
                                setFormValue(context, name, value);
                            } else {
                                formCursor.setChecked(i, false);
                            }
                        }
                    }
                }
                return;
            } else if (type.equals("checkbox")) {
                // The loop only finds the activated checkbox; it is toggled and its new state
                // stored as "1" or "0", and other checkboxes with the same name are left alone.
                for (int i = 0;i < elements.size();i++) {
                    Hashtable radio = (Hashtable) elements.elementAt(i);
                    if ((type = (String) radio.get("type")) != null) {
                        if (!type.equals("checkbox")) {
                            continue;
                        }
                        if (name.equals((String) radio.get("name"))) {
                            if (i == pos) {
                                boolean state = formCursor.toggleChecked(i);
                                setFormValue(context, name, 
                                             state ? "1" : "0");
                            }
                        }
                    }
                }
                return;
            } else if (HtmlFormRenderer.isTextInputType(type, true)) {
                // The focus index and offset are kept on the context so restoreState can bring the
                // cursor back to this field later.
                context.setAttribute("k.si", new Integer(pos));
                context.setAttribute("k.ty", new Integer(formCursor.focusOffset));
            }
        } else if (element.get("select") != null) {
            name = (String) element.get("name");
            Vector options = (Vector) element.get("options");

            // The first activation opens the list, but only when there is more than one option to
            // choose from; the next activation stores the value of the option under the cursor and
            // closes the list.
            if (activeSelect == -1) {
                if (options.size() > 1) {
                    activeSelect = pos;
                }
            } else {
                int selected = formCursor.getSelectedOption();
                Hashtable option = (Hashtable) options.elementAt(selected);
                value = (String) option.get("value");
                setFormValue(context, name, value);
                activeSelect = -1;
            }
            // The cursor is told the new state in both cases, and -1 closes the list it shows.
            formCursor.setOpenSelect(activeSelect);
            return;
        }

        // Reached by links and text fields; the element table is passed with event code 0.
        linkHandler.onStateChanged(this, 0, element);
    }

    private void loadContent(InfoContainer content) 
    {
        // A container with no parts is rejected before anything is parsed.
        if (content.getItemCount() == 0) {
            // No data
            throw new RuntimeException("F:BDDATA");
        }

        // The parts after the first one hold the images
        if (content.getItemCount() > 1) {
            // Every later part adds exactly one entry to images, null included, so the entries
            // stay aligned with the part indices that src values refer to.
            for (int i = 1;i < content.getItemCount();i++) {
                MessagePart part = content.getItem(i);
                Image image;
                switch (part.type) {
                // Only part type 16 whose name starts with "image" is decoded; "image/subqcif"
                // goes through AppUtil.decodeImage, and any other image name through
                // Image.createImage.
                case 16:
                    if (part.name.startsWith("image")) {
                        byte[] data = (byte[]) part.data;
                        if (part.name.equals("image/subqcif")) {
                            image = AppUtil.decodeImage(data);
                        } else {
                            image = Image.createImage(data, 0, data.length);
                        }
                    } else {
                        StringBuffer s = new StringBuffer("ic=")
                            .append(content.getId())
                            .append(" co=")
                            .append(i)
                            .append(": unknown mime type ")
                            .append(part.name);
                        Log.logWarning(s.toString());
                        image = null;
                    }
                    break;
                    
                // Part type 32 gives a null entry without a warning.
                case 32:
                    image = null;
                    break;

                default:
                    {
                        StringBuffer s = new StringBuffer("ic=");
                        s.append(content.getId())
                            .append(" co=")
                            .append(i)
                            .append(": unsupported type ")
                            .append(part.type);
                        Log.logWarning(s.toString());
                        image = null;
                    }
                }
                images.addElement(image);
            }
        }

        // Always true here, since an empty container already threw above.
        if (content.getItemCount() > 0) {
            // The first part is always the HTML text
            MessagePart part = content.getItem(0);
            // Part 0 must be of type 1, and its data is read as a String.
            if (part.type != 1) {
                throw new RuntimeException("Illegal container type for index 0: "+
                                           part.type);
            }

            String xml = (String) part.data;
            XmlParser xmlParser = new XmlParser(this);
            StringTextReader r = new StringTextReader(xml);
            try {
                // The buffers are cleared before parsing, and the layout is only rebuilt after the
                // whole text has been parsed. Any exception, including a date that does not parse
                // or a failure in layout, is rethrown as a RuntimeException.
                resetParser();
                xmlParser.parse(r);
                rebuildLayout();
            } catch (Exception exc) {
                exc.printStackTrace();
                throw new RuntimeException("Parsing error: "+exc.toString());
            }
        }
    }

    private void rebuildLayout() {
        // The cursor gets the full text first, because every span added below is given as offsets
        // into it.
        formCursor.setText(text.toString());

        // Spans are laid out in document order, so the indices in elements follow the reading
        // order of links and controls.
        for (int i = 0;i < attributesList.size();i++) {
            Hashtable attr = (Hashtable) attributesList.elementAt(i);
            Integer startOffsetObj = (Integer) startOffsets.elementAt(i);
            Integer endOffsetObj = (Integer) endOffsets.elementAt(i);
            String tagName = (String) tagNames.elementAt(i);
            layoutElement(formCursor, tagName, attr, 
                          startOffsetObj.intValue(), 
                          endOffsetObj.intValue());
        }

        rootPanel.layout();

        // The scroll bar is shown only when the content is taller than the view.
        scrollBar.visible = formCursor.contentHeight > formCursor.viewHeight;
        scrollBar.setScroll(formCursor.contentHeight, formCursor.viewHeight,
                            formCursor.getScrollPosition());
    }

    /**
     * Clears only the parser buffers and flags; elements and images are left as they are.
     */
    private void resetParser() {
        text.setLength(0);
        attributesList.setSize(0);
        tagNames.setSize(0);
        startOffsets.setSize(0);
        endOffsets.setSize(0);
        attributeStack.setSize(0);
        tagStack.setSize(0);
        inDate = false;
        inOption = false;
        inSelect = false;
    }

    public void startTag(String tagName, Hashtable attr) {
        // The tag is pushed first, so any span recorded below is named after this tag by peekTag.
        pushTag(tagName);
        boolean style = false;
        if (tagName.equals("p") ||
            tagName.equals("form")) {
            style = true;
        } else if (tagName.equals("select")) {
            inSelect = true;
            options = new Vector();
        } else if (tagName.equals("option")) {
            inOption = true;
            options.addElement(attr);
        } else if (tagName.equals("date")) {
            inDate = true;
        } else if (tagName.equals("tab")) {
            inTab = true;
        } else if (tagName.equals("img") || 
                   tagName.equals("hr")) {
            // img, hr, radio, checkbox and gauge are recorded at their start as a one-character
            // placeholder span. The same table is then passed to pushAttributes, which adds the
            // inherited keys to it in place, so the recorded span sees them as well.
            if (attr == null) {
                attr = new Hashtable();
            }
            appendLineBreak(attr);
        } else if (tagName.equals("input")) {
            String type;
            // An input must carry a type attribute. Text-like types start capturing their body
            // text at the current end of text.
            if (((type =(String) attr.get("type")).equals("radio")) ||
                (type.equals("checkbox")) ||
                (type.equals("gauge"))) {
                appendLineBreak(attr);
            } else if (isTextInputType(type, true)) {
                inInput = true;
                inputStart = text.length();
            }
        } else if (tagName.equals("b")) {
            // b drops its own attributes for a class of "b"; pushAttributes still merges the
            // inherited ones, e.g. an enclosing class "l" becomes "lb".
            attr = new Hashtable();
            attr.put("class", "b");
        }

        pushAttributes(attr);

        if (style) {
            // The merged table is read back, so align and script can also come from an outer
            // element. Each one adds its own placeholder span carrying "cmd", which layoutElement
            // turns into a layout command.
            attr = peekAttributes();
            if (attr != null) {
                Object align = attr.get("align");
                Object script = attr.get("script");
                if (align != null) {
                    Hashtable line = new Hashtable();
                    line.put("cmd", "");
                    line.put("align", align);
                    appendLineBreak(line);
                }
                if (script != null) {
                    Hashtable line = new Hashtable();
                    line.put("cmd", "");
                    line.put("script", script);
                    appendLineBreak(line);
                }
            }
        }
    }

    public void endTag(String tagName) {
        // The top of the stack belongs to the element being closed, as long as start and end tags
        // are balanced.
        Hashtable attr = peekAttributes();

        if (tagName.equals("p") ||
            tagName.equals("form")) {
            text.append("\n");
        } else if (tagName.equals("option")) {
            inOption = false;
        } else if (tagName.equals("select")) {
            // A select without options records no span and so never becomes an element.
            if (options.size() > 0) {
                attr.put("options", options);
                appendLineBreak(attr);
            }
            inSelect = false;
        } else if (tagName.equals("date")) {
            inDate = false;
        } else if (tagName.equals("tab")) {
            // A tab that got no text gets a single space.
            if (inTab) {
                attr.put("text", " ");
                appendLineBreak(attr);
                inTab = false;
            }
        } else if (tagName.equals("br")) {
            appendLineBreak(attr);
        } else {
            if (inInput) {
                inInput = false;
                String value;
                String name = (String) attr.get("name");
                // The field had no body. With writeBack, the markup value is stored; otherwise the
                // stored value is written into attr so that layoutElement puts it into the
                // element. An empty result is laid out as an empty field, and any other value as
                // the field's text.
                if (text.length() == inputStart) {
                    if (writeBack) {
                        value = (String) attr.get("value");
                        setFormValue(context, name, value);
                    } else {
                        value = getFormValue(context, name);
                        // A field with no stored value yet shows empty.
                        attr.put("value", value == null ? "" : value);
                    }
                    if ((value == null) || 
                        (value.length() == 0)) {
                        attr.put("empty", "");
                        appendLineBreak(attr);
                    } else {
                        appendTextElement(attr, value);
                    }
                } else {
                    // With writeBack, the body typed in the markup becomes the stored value, and a
                    // password's characters are then replaced in place; the length stays the same,
                    // so the span's offsets still match.
                    if (writeBack) {
                        setFormValue(context, name, text.toString().substring(inputStart));
                        String type = (String) attr.get("type");
                        if ("password".equals(type)) {
                            maskPassword(text, inputStart, text.length());
                        }
                    } else {
                        // Without writeBack, any body is cut back to inputStart and the stored
                        // value is shown instead.
                        text.setLength(inputStart);
                        if (((value = getFormValue(context, name)) == null) ||
                            (value.length() == 0)) {
                            attr.put("empty", "");
                            appendLineBreak(attr);
                        } else {
                            appendTextElement(attr, value);
                        }
                    }
                }
            }
        }

        // Exactly one attribute entry and one tag are popped per end tag, matching the pushes in
        // startTag.
        popAttributes();
        popTag();
    }

    public void appendText(String inText) {
        // Empty text and a lone "\r\n" or "\r" are dropped before any other handling.
        if ((inText.length() == 0) ||
            (inText.equals("\r\n")) ||
            (inText.equals("\r"))) {
            return;
        }

        // Without writeBack, a text field's body is never collected, because endTag shows the
        // stored value instead.
        if (inInput && !writeBack) {
            return;
        }

        Hashtable attr = peekAttributes();
        if (inTab) {
            // Only the first character is kept for a tab
            if (attr == null) {
                attr = new Hashtable();
            }
            // A tab keeps only the first character of its text, and any further text inside the
            // tab is handled as ordinary text because inTab is cleared.
            attr.put("text", inText.substring(0,1));
            appendLineBreak(attr);
            inTab = false;
            return;
        }
            
        // Option text is attached to the most recently started option; text inside a select but
        // outside any option is discarded.
        if (inOption) {
            Hashtable t;
            int optionIdx = options.size()-1;
            t = (Hashtable) options.elementAt(optionIdx);
            t.put("text", inText);
        } else if (!inSelect) {
            appendTextElement(attr, inText);
        }
    }

    /**
     * Records a one-character span holding a newline at the end of text, as the placeholder for an
     * element that draws something other than text; with a text length of 10 the span is 10 to 11.
     */
    private void appendLineBreak(Hashtable attr) {
        startOffsets.addElement(new Integer(text.length()));
        text.append("\n");
        endOffsets.addElement(new Integer(text.length()));
        attributesList.addElement(attr);
        tagNames.addElement(peekTag());
    }

    private void appendTextElement(Hashtable attr, String inText) {
        // Only text with attributes gets a span. Text with a null or empty table is appended
        // without one, so layoutElement never sees it.
        if ((attr != null) && (attr.size() > 0)) {
            startOffsets.addElement(new Integer(text.length()));
            appendCollapsed(inText, text);
            endOffsets.addElement(new Integer(text.length()));
            attributesList.addElement(attr);
            tagNames.addElement(peekTag());
        } else {
            appendCollapsed(inText, text);
        }
    }

    /**
     * The third parameter is an end index: characters from start up to but not including length
     * become '*'.
     */
    private static void maskPassword(StringBuffer s, int start, int length) 
    {
        for (int i = start;i < length;i++) {
            s.setCharAt(i, '*');
        }
    }

    private void appendCollapsed(String inText, StringBuffer out) {
        boolean whitespace = false;

        // Inside a date, the text is parsed as a long and formatted, and text containing "@@"
        // appends nothing at all.
        if (inDate) {
            if (inText.indexOf("@@") == -1) {
                out.append(AppUtil.formatDateTime(Long.parseLong(inText)));
            }
            return;
        }

        // String macros are expanded first, so the text they insert is also collapsed. Any run of
        // the four whitespace characters then becomes a single space, e.g. "a \r\n b" becomes "a
        // b". The flag is local, so runs are not collapsed across calls.
        StringBuffer decodedText = new StringBuffer();
        decodeStrings(inText, decodedText);

        for (int i = 0;i < decodedText.length();i++) {
            int ch = decodedText.charAt(i);
            if (whitespace) {
                if (!isWhitespace(ch)) {
                    whitespace = false;
                    out.append((char) ch);
                }
            } else {
                if (isWhitespace(ch)) {
                    out.append(' ');
                    whitespace = true;
                } else {
                    out.append((char) ch);
                }
            }
        }
    }

    /**
     * text, password and url always count as text input; date counts only when filter is true.
     */
    public static boolean isTextInputType(String type, boolean filter) {
        if (type.equals("text") ||
            type.equals("password") ||
            (filter && type.equals("date")) ||
            type.equals("url")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only space, CR, LF and tab are treated as whitespace here.
     */
    private static boolean isWhitespace(int ch) 
    {
        return ((ch == ' ') ||
                 (ch == '\r') ||
                 (ch == '\n') ||
                 (ch == '\t'));
    }

    /**
     * Both peek methods return null when their stack is empty, and both pop methods do nothing on
     * an empty stack.
     */
    private Hashtable peekAttributes() {
        if (attributeStack.size()>0) {
            return (Hashtable) attributeStack.elementAt(attributeStack.size()-1);
        }
        return null;
    }

    private String peekTag() {
        if (tagStack.size()>0) {
            return (String) tagStack.elementAt(tagStack.size()-1);
        }
        return null;
    }

    private void popAttributes() {
        int j;
        if ((j = attributeStack.size()) > 0) {
            attributeStack.setSize(j-1);
        }
    }

    private void popTag() {
        int j;
        if ((j = tagStack.size()) > 0) {
            tagStack.setSize(j-1);
        }
    }

    private void initLayout(int width, int height, boolean wrap) 
    {
        // Children are added left to right: a 4-pixel spacer, the cursor, a 3-pixel spacer and the
        // scroll bar.
        rootPanel = new Panel();
        rootPanel.padding = 0;
        rootPanel.setWidth(width);
        rootPanel.setHeight(height);
        rootPanel.layoutMode = 2;
        
        Panel spacer;

        spacer = new Panel();
        spacer.setWidth(4);
        rootPanel.addChild(spacer);

        // When bold is set the cursor font is the small size, otherwise the medium size;
        // layoutElement uses the same rule for its default size.
        formCursor = new InputCursor(textColor, fieldColor, linkColor,
                                     Font.getFont(Font.FACE_SYSTEM, 
                                                  Font.STYLE_PLAIN,
                                                  bold ? Font.SIZE_SMALL : 
                                                  Font.SIZE_MEDIUM),
                                     wrap);
        rootPanel.addChild(formCursor);
        
        spacer = new Panel();
        spacer.setWidth(3);
        rootPanel.addChild(spacer);
        
        scrollBar = new ScrollBar(5,
                                  resources.getColor(257),
                                  resources.getColor(258),
                                  resources.getColor(259),
                                  resources.getColor(260));
        scrollBar.padding = 0;
        rootPanel.addChild(scrollBar);
        
        // Clears the element and image lists so that loadContent starts from empty ones.
        elements.setSize(0);
        spans.setSize(0);
        tableCells.setSize(0);
        images.setSize(0);
    }

    private void pushAttributes(Hashtable attr) {
        // A null table is replaced by an empty one, so the stack never holds null and the search
        // below always stops at the top entry.
        if (attr == null) {
            attr = new Hashtable();
        }

        // Inherit the attributes of the nearest enclosing element
        Hashtable parent = null;
        for (int i = attributeStack.size()-1;i >= 0;i--) {
            Hashtable candidate;
            if ((candidate = (Hashtable) attributeStack.elementAt(i)) != null) {
                parent = candidate;
                break;
            }
        }

        // Merges into the child's own table. Parent classes come first, e.g. parent {class "l",
        // align "center"} and child {class "b"} give {class "lb", align "center"}. Keys such as
        // href, name and type therefore also reach text nested inside a link or field.
        if (parent != null) {
            Enumeration keys = parent.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                String inherited = (String) parent.get(key);
                if (key.equals("class")) {
                    // Style classes are concatenated
                    String own;
                    if ((own = (String) attr.get(key)) == null) {
                        attr.put(key, inherited);
                    } else {
                        attr.put(key, inherited + own);
                    }
                } else if (attr.get(key) == null) {
                    // Any other key is inherited only where the element has no value of its own.
                    attr.put(key, inherited);
                }
            }
        }

        attributeStack.addElement(attr);
    }

    private void pushTag(String tagName) {
        tagStack.addElement(tagName);
    }

    /**
     * Turns one recorded span into a segment of the cursor.
     */
    private void layoutElement(InputCursor cursor, 
                               String tagName, 
                               Hashtable attr,
                               int startOffset,
                               int endOffset)
    {
        // Spans recorded with a null table, such as a br outside any element, draw nothing.
        if (attr == null) {
            return;
        }
        
        // An elementIndex of -1 marks a segment that cannot take focus; only links and controls
        // set it.
        int elementIndex = -1;
        int color = textColor;
        int fontStyle = 0;
        int fontSize = bold ? Font.SIZE_SMALL : Font.SIZE_MEDIUM;

        boolean textCommand = false;
        int textAlign = 0;
        int scriptAlign = 0;
        Image image = null;
        String href = null;
        String type = null;
        String name = null;
        String value;
        boolean isTabElement = false;
        boolean active = false;

        Enumeration keys = attr.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            // Values that are not Strings, such as a select's option Vector, are skipped in this
            // scan.
            if (attr.get(key) instanceof String) {
                String val = (String) attr.get(key);
                if (key.equals("name")) {
                    name = val;
                } else if (key.equals("type")) {
                    type = val;
                } else if (key.equals("href")) {
                    href = val;
                } else if (key.equals("cmd")) {
                    // Only the presence of "cmd" matters; its value is never read.
                    textCommand = true;
                } else if (key.equals("align")) {
                    if (val.equals("center")) {
                        textAlign = TextSegment.TYPE_CENTER;
                    } else if (val.equals("right")) {
                        textAlign = TextSegment.TYPE_RIGHT;
                    } else {
                        textAlign = TextSegment.TYPE_LEFT;
                    }
                } else if (key.equals("script")) {
                    if (val.equals("rtl")) {
                        scriptAlign = InputCursor.SCRIPT_RTL;
                    } else {
                        scriptAlign = InputCursor.SCRIPT_LTR;
                    }
                } else if (key.equals("src")) {
                    try {
                        // "obj:n" takes images[n-1], which is container part n, while a plain
                        // number n takes images[n-2]; so "obj:2" and "3" pick the same image. Any
                        // parse or lookup failure is printed, the image stays null, and the img
                        // then draws nothing.
                        if (val.startsWith("obj:")) {
                            int idx = Integer.parseInt(val.substring(4))-1;
                            image = (Image) images.elementAt(idx);
                        } else if (val.startsWith("icon:")) {
                            String key2 = val.substring(5);
                            if (resources != null) {
                                image = resources.getImage(key2);
                            }
                        } else if (val.startsWith("global:")) {
                            String key2 = val.substring(7);
                            image = (Image) context.getAttribute(key2);
                        } else {
                            int idx = Integer.parseInt(val)-2;
                            image = (Image) images.elementAt(idx);
                        }
                    } catch (Exception exc) {
                        System.err.println("could not create image "+val);
                    }
                } else if (key.equals("class")) {
                    // Decode abbreviated style attributes
                    for (int i = 0;i < val.length();i++) {
                        char c = val.charAt(i);
                        switch (c) {
                        case 'b':
                            fontStyle |= Font.STYLE_BOLD;
                            break;
                        case 'l':
                            fontSize = bold ? 
                                Font.SIZE_MEDIUM : Font.SIZE_LARGE;
                            break;
                        case 'm':
                            fontSize = bold ? 
                                Font.SIZE_SMALL : Font.SIZE_MEDIUM;
                            break;
                        case 's':
                            fontSize = Font.SIZE_SMALL;
                            break;
                        case 'i':
                            fontStyle |= Font.STYLE_ITALIC;
                            break;
                        case 'u':
                            fontStyle |= Font.STYLE_UNDERLINED;
                            break;
                        case 'h':
                            isTabElement = true;
                            break;
                        default:
                            color = AppUtil.colorForCode(c);
                        }
                    }
                }
            }
        }

        // Built before the tag checks, so form controls get this font without the link underline.
        Font font = Font.getFont(Font.FACE_SYSTEM, fontStyle, fontSize);

        if (tagName.equals("a")) {
            // A link's element stores its href, its type and the text covered by its span; setting
            // elementIndex makes its text segment focusable.
            elementIndex = elements.size();
            Hashtable e = new Hashtable();
            if (href != null)
                e.put("href", href);
            if (type != null)
                e.put("type", type);
            e.put("text", text.toString().substring(startOffset, endOffset));
            e.put("a", "");
            elements.addElement(e);
            fontStyle |= Font.STYLE_UNDERLINED;
        } else if (tagName.equals("input")) {
            // Each input becomes an element with its type, name, optional value and maxlength, and
            // an "input" marker, before its kind is decided.
            value = (String) attr.get("value");

            String maxLength = (String) attr.get("maxlength");
            elementIndex = elements.size();

            Hashtable e = new Hashtable();
            e.put("type", type);
            e.put("name", name);
            if (value != null) {
                e.put("value", value);
            }
            if (maxLength != null) {
                e.put("maxlength", maxLength);
            }
            e.put("input", "");
            elements.addElement(e);

            boolean checked = attr.get("checked") != null;

            if (isTextInputType(type, true)) {
                // A text field marked empty gets an empty-field segment; any other text field
                // falls through to addText as an active segment.
                if (attr.get("empty") != null) {
                    cursor.addEmptyField(startOffset, endOffset, font, 
                                        fieldColor, elementIndex);
                    return;
                }
                active = true;
            } else {
                if (type.equals("checkbox")) {
                    // With writeBack, the checked attribute is stored as "1" or "0"; otherwise the
                    // box is checked only when the stored value is exactly "1".
                    if (writeBack) {
                        setFormValue(context, name, checked ? "1" : "0");
                    } else {
                        checked = "1".equals(getFormValue(context, name));
                    }
                    cursor.addCheckbox(startOffset, endOffset, font, 
                            color, fieldColor, elementIndex, checked);
                    return;
                } else if (type.equals("radio")) {
                    // With writeBack, only a checked radio stores its value, so the last checked
                    // radio of a group wins; otherwise a radio is checked when its value equals
                    // the stored one.
                    if (writeBack) {
                        if (checked) {
                            setFormValue(context, name, value);
                        }
                    } else {
                        checked = value.equals(getFormValue(context, name));
                    }
                    cursor.addRadio(startOffset, endOffset, font, 
                            color, fieldColor, elementIndex, checked);
                    return;
                } else if (type.equals("gauge")) {
                    // With writeBack the markup value is stored; otherwise the stored value is
                    // used as the gauge's starting level.
                    if (writeBack) {
                        setFormValue(context, name, value);
                    } else {
                        value = getFormValue(context, name);
                    }
                    // Gauge values must parse as integers; a gauge without one starts at 0, and
                    // levels defaults to 5.
                    int idx = value == null || value.length() == 0 ? 0 : Integer.parseInt(value);
                    String levelsStr;
                    int levels = (((levelsStr = (String) attr.get("levels")) == null) ? 
                                  5 : Integer.parseInt(levelsStr));
                    cursor.addGauge(startOffset, endOffset, font, 
                            fieldColor, elementIndex, idx, levels);
                    return;
                }
            }
        } else if (tagName.equals("select")) {
            // Option labels are decoded for display, while their value attributes are what gets
            // stored.
            Vector optionEntries = new Vector();
            int selectedIdx = -1;

            value = null;
            Vector options = (Vector) attr.get("options");
            if (!writeBack) {
                value = getFormValue(context, name);
            }
                
            for (int i = 0;i < options.size();i++) {
                Hashtable t;
                t = (Hashtable) options.elementAt(i);
                String formValue;
                formValue = (String) t.get("value");
                    
                optionEntries.addElement(decodeText((String) t.get("text")));
                // With writeBack, the last option marked selected wins and its value is stored;
                // otherwise the option whose value equals the stored value is chosen, e.g. values
                // a, b, c with "b" stored give index 1.
                if (writeBack) {
                    if (t.get("selected") != null) {
                        selectedIdx = i;
                        setFormValue(context, name, formValue);
                    }
                } else {
                    if (formValue.equals(value)) {
                        selectedIdx = i;
                    }
                }
            }

            // Default to the first option
            if (selectedIdx == -1) {
                selectedIdx = 0;
            }

            // The option list is kept in the element so activateElement can map the cursor's
            // selected index back to a value.
            elementIndex = elements.size(); 
            Hashtable e = new Hashtable();
            e.put("name", name);
            e.put("options", options);
            e.put("select", "");
            elements.addElement(e);

            cursor.addSelect(startOffset, endOffset, font, 
                    color, fieldColor, optionEntries, 
                    selectedIdx, elementIndex);
            return;
        }

        // The font is made again here because a link adds underline to fontStyle after the first
        // call. Form controls above return with the font from before that change.
        font = Font.getFont(Font.FACE_SYSTEM, fontStyle, fontSize);

        if (tagName.equals("img")) {
            if (image != null) {
                // The second color is the complement of the first within 24 bits, e.g. 0x000000
                // gives 0xFFFFFF.
                cursor.addImage(startOffset, endOffset, image, 
                                color, ~color & 0xffffff,
                                elementIndex);
            }
        } else if (tagName.equals("hr")) {
            cursor.addRule(startOffset, endOffset, color);
        } else if (tagName.equals("tab")) {
            // The tab's text comes from appendText or, when none arrived, is the space set in
            // endTag.
            value = (String) attr.get("text");
            cursor.addTab(startOffset, endOffset, font, value,
                                color, fieldColor, elementIndex,
                                isTabElement);
        } else if (textCommand) {
            // A command span may get two commands, alignment first and then script direction, on
            // the same offsets.
            if (textAlign != 0) {
                cursor.addLayoutCommand(startOffset, endOffset, textAlign);
            }
            if (scriptAlign != 0) {
                cursor.addLayoutCommand(startOffset, endOffset, scriptAlign);
            }
        } else {
            // Plain text, links and non-empty text fields end here; active is true only for text
            // fields.
            cursor.addText(startOffset, endOffset, font, 
                            color, fieldColor, elementIndex,
                            active, isTabElement);
        }
    }

    private void decodeStrings(String inText, StringBuffer out) {
        int pos = 0;
        int macroIdx;

        while (pos < inText.length()) {
            if ((macroIdx = inText.indexOf("@@C:STR:", pos))
                == -1) {
                out.append(inText.substring(pos));
                return;
            }

            if (macroIdx > pos) {
                out.append(inText.substring(pos, macroIdx));
            }

            int end;
            // 8 is the length of the macro prefix, so key starts at the first character of the
            // name.
            int key = macroIdx+8;
            // A macro with no closing "@@" loses its prefix, and the rest of the text is copied as
            // it is.
            if ((end = inText.indexOf("@@", key))
                == -1) {
                out.append(inText.substring(key));
                return;
            }

            String str = inText.substring(key, end);
            String decoded = stringTable.getText(str);
            out.append(decoded);
            pos = end+2;
        }
    }

    /**
     * Same expansion as decodeStrings, returned as a new String; used for option labels, which
     * skip whitespace collapsing.
     */
    private String decodeText(String inText) {
        StringBuffer sb = new StringBuffer();
        decodeStrings(inText, sb);
        return sb.toString();
    }

    /**
     * Returns null when no value is stored under the key.
     */
    public static String getFormValue(AppContext context, String key) {
        Hashtable f = getFormValues(context);
        return (String) f.get(key);
    }

    public static void setFormValue(AppContext context, String key, String value) {
        Hashtable f = getFormValues(context);
        // Hashtable rejects null values, so null is stored as an empty string.
        if (value == null) {
            value = "";
        }
        f.put(key, value);
    }
    
    /**
     * Replaces the shared table with an empty one, discarding every stored value.
     */
    public static void resetFormValues(AppContext context) 
    {
        context.setAttribute("k.fv", new Hashtable());
    }
    
    /**
     * The table lives on the context under "k.fv" and is created on first use, so all these static
     * helpers, and every renderer using the same context, share one set of values.
     */
    public static Hashtable getFormValues(AppContext context) {
        Hashtable table;
        if ((table = (Hashtable) context.getAttribute("k.fv")) == null) {
            table = new Hashtable();
            context.setAttribute("k.fv", table);
        }
        return table;
    }
    
    /**
     * Installs the given table as the shared one; later reads and writes go to it.
     */
    public static void setFormValues(AppContext context, Hashtable values) {
        context.setAttribute("k.fv", values);
    }
}
