/*
 * Stand-in for the product's messaging server (registry, TCP/HTTP sessions, backend), which cannot
 * be had. Written from the MIDlet's client code only; it shares no class with the MIDlet.
 *
 * Markup: the page text (item 0 of a page container) in the small markup the client's
 * HtmlFormRenderer/XmlParser read: a root <html>, <p>, <b>, <br/>, <hr/>, <img src="obj:N"/> for
 * the container's item N, <a type="T" href="ID"> links (MessageTypes: ch channel, c channel
 * detail, b blog/conversation, e entry, p post/profile, m conversation list, md newest post,
 * audio stream), form inputs. Text is escaped with the entities XmlParser knows.
 */
package stubs.server;

final class Markup {

    private final StringBuilder sb = new StringBuilder("<html>");

    static String esc(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder b = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '<':
                b.append("&lt;");
                break;
            case '>':
                b.append("&gt;");
                break;
            case '&':
                b.append("&amp;");
                break;
            case '"':
                b.append("&quot;");
                break;
            case '\r':
                break;
            default:
                b.append(c);
            }
        }
        return b.toString();
    }

    /** Attribute values cannot carry quotes for XmlParser: they are dropped. */
    static String attr(String s) {
        return s == null ? "" : s.replace("\"", "").replace("\n", " ").replace("\r", "");
    }

    Markup title(String text) {
        sb.append("<p><b>").append(esc(text)).append("</b></p>");
        return this;
    }

    Markup para(String text) {
        sb.append("<p>").append(esc(text)).append("</p>");
        return this;
    }

    /** A paragraph keeping the line breaks of a user's text. */
    Markup text(String text) {
        if (text == null) {
            return this;
        }
        String[] lines = text.split("\n", -1);
        sb.append("<p>");
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                sb.append("<br/>");
            }
            sb.append(esc(lines[i]));
        }
        sb.append("</p>");
        return this;
    }

    Markup link(String type, String href, String text) {
        sb.append("<p>").append(anchor(type, href, text)).append("</p>");
        return this;
    }

    static String anchor(String type, String href, String text) {
        StringBuilder b = new StringBuilder("<a");
        if (type != null) {
            b.append(" type=\"").append(attr(type)).append('"');
        }
        b.append(" href=\"").append(attr(href)).append("\">").append(esc(text)).append("</a>");
        return b.toString();
    }

    Markup image(int item) {
        sb.append("<img src=\"obj:").append(item).append("\"/>");
        return this;
    }

    Markup rule() {
        sb.append("<hr/>");
        return this;
    }

    Markup input(String label, String type, String name, String value) {
        sb.append("<p>").append(esc(label)).append("</p>");
        sb.append("<input type=\"").append(attr(type)).append("\" name=\"").append(attr(name)).append('"');
        if (value != null && value.length() > 0) {
            sb.append(" value=\"").append(attr(value)).append('"');
        }
        sb.append("/>");
        return this;
    }

    Markup raw(String s) {
        sb.append(s);
        return this;
    }

    String done() {
        return sb.toString() + "</html>";
    }

    /** The inside of a text that already is markup, without its root element. */
    static String inner(String markup) {
        String t = markup.trim();
        int open = t.indexOf('>');
        int close = t.toLowerCase().lastIndexOf("</html");
        if (t.toLowerCase().startsWith("<html") && open > 0 && close > open) {
            return t.substring(open + 1, close);
        }
        return t;
    }

    static boolean isMarkup(String s) {
        return s != null && s.trim().startsWith("<") && s.trim().endsWith(">");
    }
}
