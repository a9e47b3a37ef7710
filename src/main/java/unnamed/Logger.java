/*
 * Writes one line per call to standard error: a level prefix, then the tag, method and message
 * separated by ": ". For example, log(-2, "Inbox", "put", "x") prints "WARN : Inbox: put: x". Both
 * public methods turn their message into text and hand it to the shared static write.
 */
package unnamed;

public final class Logger
{
    /**
     * message must not be null, because toString is called on it directly.
     */
    public final void log(final int level, final String tag, final String method, final Object message) {
        write(level, tag, method, message.toString());
    }
    
    public final void logPair(final int level, final String tag, final String method, final Object message, final Object message2) {
        // message must not be null, while a null message2 is appended as "null".
        write(level, tag, method, new StringBuffer().append(message.toString()).append(message2).toString());
    }
    
    private static void write(final int level, final String tag, final String method, final String text) {
        final StringBuffer sb = new StringBuffer();
        switch (level) {
            case 0: {
                sb.append("DEBUG: ");
                break;
            }
            case -1: {
                sb.append("NOTE : ");
                break;
            }
            case -2: {
                sb.append("WARN : ");
                break;
            }
            case -3: {
                sb.append("PANIC: ");
                break;
            }
            default: {
                // Unrecognised levels print the number in brackets followed by "  :" with no
                // trailing space; for example, level 3 gives "[3]  :Inbox: put: x".
                sb.append("[").append(level).append("]  :");
                break;
            }
        }
        sb.append(tag).append(": ").append(method).append(": ").append(text);
        System.err.println(sb);
    }
}
