/*
 * Parses a tag-and-text stream from a Reader into calls on an HtmlFormRenderer: text runs go to
 * appendText after entity unescaping, opening tags go to startTag with a lowercased name and an
 * attribute table, and closing or self-closing tags go to endTag. parse alternates readText and
 * parseTag, both pulling characters through readUntil and readChar. Parsing stops when EndOfParse
 * is thrown, either at end of input or when the first opened tag's name is closed back to depth
 * zero. The root name and depth are instance state shared by every parseTag call, and processing
 * instructions starting with '?' are dropped.
 */
package unnamed;

import java.io.IOException;
import java.io.Reader;
import java.util.Hashtable;

final public class XmlParser
{
    // Data fields
    private HtmlFormRenderer      handler;
    private Reader           reader;
    /**
     * While false, readChar returns each char from the reader unchanged; while true, it treats
     * each char's low 8 bits as one UTF-8 byte and reassembles multi-byte sequences.
     */
    private boolean          utf8;
    /**
     * Name of the first opened tag; rootDepth counts how many tags of that name are open, and
     * closing back to zero stops parse.
     */
    private String           rootName  = null;
    private int              rootDepth = 0;
    private boolean          lowerCase;

    private final static String[][] entities =
        { { "<", "&lt;" }, { ">", "&gt;" }, { "&", "&amp;" },
          { "'", "&#39;" }, { "\"", "&quot;" } };


    // Constructor
    public XmlParser(HtmlFormRenderer xmlHandler)
    {
        this.handler = xmlHandler;
        // Tag names are lowercased before they reach the handler; attribute names keep their case.
        lowerCase = true;
    }

    /**
     * -1 means end of stream to every caller, and an unrecognized lead byte also yields -1, so it
     * ends reading like end of input. A following byte outside the 10xxxxxx form raises
     * IOException instead.
     */
    private int readChar() throws IOException
    {
        int ch = -1;

        if ((ch = reader.read()) == -1) {
            return -1;
        }

        if (!utf8) {
            return ch;
        } else {
            ch &= 0xff; // Align unsigned
            if ((ch & 0x80) == 0) {
                // Single-byte character
                return ch;
            } else if ((ch & 0xf8) == 0xf0) {
                // Four-byte character
                int h = (ch & 0x1f) << 6;
                ch = reader.read() & 0xff;
                if ((ch & 0xc0) != 0x80) {
                    throw new IOException("Invalid UTF-8 format");
                }
                h += (ch & 0x3f) << 6;
                ch = reader.read() & 0xff;
                if ((ch & 0xc0) != 0x80) {
                    throw new IOException("Invalid UTF-8 format");
                }
                h += (ch & 0x3f) << 6;
                ch = reader.read() & 0xff;
                if ((ch & 0xc0) != 0x80) {
                    throw new IOException("Invalid UTF-8 format");
                }
                return h + (ch & 0x3f);
            } else if ((ch & 0xf0) == 0xe0) {
                // Three-byte character
                int l = (ch & 0x1f) << 6;
                ch = reader.read() & 0xff;
                if ((ch & 0xc0) != 0x80) {
                    throw new IOException("Invalid UTF-8 format");
                }
                l += (ch & 0x3f) << 6;
                ch = reader.read() & 0xff;
                if ((ch & 0xc0) != 0x80) {
                    throw new IOException("Invalid UTF-8 format");
                }
                return l + (ch & 0x3f);
            } else if ((ch & 0xe0) == 0xc0) {
                // Two-byte character
                int h = (ch & 0x1f) << 6;
                ch = reader.read() & 0xff;
                if ((ch & 0xc0) != 0x80) {
                    throw new IOException("Invalid UTF-8 format");
                }
                return h + (ch & 0x3f);
            } else {
                // Invalid lead byte
                return -1;
            }
        }
    }

    private String readUntil(char end) throws IOException, EndOfParse
    {
        StringBuffer buffer = new StringBuffer();
        // EndOfParse is thrown only when the very first read hits end of stream, so text that runs
        // to end of input is still returned once and the next call stops the parse.
        int ch = readChar();
        if (ch == -1) {
            throw new EndOfParse();
        }

        while (ch != -1 && ch != end) {
            buffer.append((char)ch);
            ch = readChar();
        }

        // A '<' or '>' terminator is consumed but not included in the result, nor is end of stream.
        if (ch != -1 && ch != '<' && ch != '>') {
            buffer.append((char)(ch));
        }

        return buffer.toString();
    }

    private static boolean isWhitespace(char ch)
    {
        return ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n';
    }

    /**
     * Parses name=value pairs from the text after the tag name, e.g. name="a b" x=1 gives {name=a
     * b, x=1}. Keys are taken verbatim up to '=', so a space before '=' stays in the key. A
     * trailing key without '=' is dropped, a key with '=' at the very end maps to "", and values
     * are not unescaped.
     */
    private Hashtable parseAttributes(String s)
    {
        Hashtable h = new Hashtable();
        for (int i = 0, length = s.length(); i<length;)
        {
            StringBuffer sb = new StringBuffer();
            char ch = s.charAt(i);
            while (isWhitespace(ch) && i < length)
            {
                i++;
                if (i == length)
                    break;
                ch = s.charAt(i);
            }

            if (ch == '>' || i == length)
                break;

            while (ch != '=')
            {
                sb.append(ch);
                i++;
                if (i == length)
                    break;
                ch = s.charAt(i);
            }

            if (i == length)
                return h;

            String key = sb.toString();
            i++; /* skip '='*/
            if (i == length)
            {
                h.put(key, "");
                return h;
            }

            ch = s.charAt(i);
            while (isWhitespace(ch) && i < length)
            {
                i++;
                if (i == length)
                    break;
                ch = s.charAt(i);
            }

            // Quote type 1 ends the value at a double quote and type 2 at a single quote; an
            // unquoted value ends at whitespace and keeps its first char, which the quoted case
            // skips as the opening quote.
            boolean quoted = false;
            int quotetype = 0;
            if (ch == '"')
            {
                quotetype = 1;
                quoted = true;
            } else if (ch == '\'')
            {
                quotetype = 2;
                quoted = true;
            }

            sb = new StringBuffer();
            if (!quoted)
                sb.append(ch);

            i++;
            while (i < length)
            {
                ch = s.charAt(i);
                i++;
                if ((!quoted && isWhitespace(ch))
                    || (quotetype == 1 && ch == '"')
                    || (quotetype == 2 && ch == '\''))
                    break;
                else
                    sb.append(ch);
            }

            String value = sb.toString();
            h.put(key, value);
        }
        return h;
    }

    /**
     * For the text between '<' and '>': "/form" gives only endTag("form"), "br/" gives startTag
     * then endTag, and "input type=text" gives startTag("input", {type=text}). Attributes stay
     * null when no whitespace follows the name.
     */
    private void parseTag() throws IOException, EndOfParse
    {
        boolean open = true;
        boolean selfClosing = false;
        String tagName = null;
        Hashtable attributes = null;
        String s = readUntil('>');

        if (s.startsWith("?"))
        {
            return; // consume <? ?> w/o doing anything
        }

        int start = 0, end = s.length();
        if (s.startsWith("/"))
        {
            start++;
            open = false;
        }

        if (s.endsWith("/"))
        {
            end--;
            selfClosing = true;
        }

        s = s.substring(start, end); // remove leading and trailing '/'
        // split tag name and attributes

        start = 0;
        end = s.length();
        while (start < end && !isWhitespace(s.charAt(start)))
        {
            start++;
        }

        tagName = s.substring(0, start);

        if (lowerCase)
            tagName = tagName.toLowerCase();

        if (start != end)
        {
            attributes = parseAttributes(s.substring(start + 1));
        }

        if (open)
        {
            // If the first tag seen is self-closing, e.g. <br/>, it becomes the root and rootDepth
            // goes to 1 and straight back to 0, so parsing ends after that one tag.
            if (rootName == null)
                rootName = tagName;
            if (tagName.equals(rootName))
                rootDepth++;

            handler.startTag(tagName, attributes);
        }

        if (selfClosing || !open)
        {
            handler.endTag(tagName);
            // Closing the root ends parsing even if more input follows. A nested tag of the root's
            // name closes only itself.
            if (rootName != null && tagName.equals(rootName) && --rootDepth <= 0)
            {
                throw new EndOfParse();
            }
        }
    }

    /**
     * Text goes to the handler even when empty, as between two adjacent tags; the '<' that ends it
     * is consumed, so parseTag starts at the tag name.
     */
    private void readText() throws IOException, EndOfParse
    {
        String s = readUntil('<');

        handler.appendText(unescape(s));
    }

    /**
     * rootName and rootDepth are not reset here, so a second call on the same parser keeps the
     * root name found by the first; an IOException propagates to the caller.
     */
    public final void parse(Reader r) throws IOException
    {
        reader = r;
        try
        {
            while (true)
            {
                readText();
                parseTag();
            }
        } catch (EndOfParse e)
        {
            // end of input or closing root tag reached
        }
    }

    /**
     * Turns the five entities in the table back into characters, e.g. "a &lt; b &amp; c" becomes
     * "a < b & c"; other entities such as &nbsp; stay as written.
     */
    static String unescape(String s)
    {
        return replaceAll(s, entities, true);
    }

    /**
     * Scans left to right, replacing the earliest match among all patterns; on a tie the earlier
     * row wins. Replaced text is not rescanned, so "&amp;lt;" becomes "&lt;", not "<".
     */
    private static String replaceAll(String s, String[][] replacements,
                                     boolean selectSecond)
    {
        StringBuffer result = new StringBuffer();
        int pos = 0;

        while (true)
        {
            int nearestIndex = -1;
            String nearestOriginal = null;
            String nearestReplacement = null;

            for (int i = 0; i < replacements.length; i++)
            {
                // With selectSecond true the escaped column is searched and the plain one
                // substituted; false does the reverse.
                String pattern = replacements[i][selectSecond ? 1 : 0];
                int j = s.indexOf(pattern, pos);
                if (j != -1 && (nearestIndex == -1 || j < nearestIndex))
                {
                    nearestIndex = j;
                    nearestOriginal = pattern;
                    nearestReplacement = replacements[i][selectSecond ? 0 : 1];
                }
            }

            if (nearestIndex != -1)
            {
                result.append(s.substring(pos, nearestIndex));
                result.append(nearestReplacement);
                pos = nearestIndex + nearestOriginal.length();
                // Trace for "x&gt;": "x" and ">" are appended and pos becomes 5, the string's
                // length, so the result is returned with nothing left to copy; otherwise the scan
                // resumes from pos.
                if (pos < s.length())
                    continue;
            } else
                result.append(s.substring(pos));

            return result.toString();
        }
    }
}
