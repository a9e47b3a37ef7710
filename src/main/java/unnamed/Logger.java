package unnamed;

public final class Logger
{
    /**
     * o must not be null, because toString is called on it directly.
     */
    public final void log(final int n, final String s, final String s2, final Object o) {
        write(n, s, s2, o.toString());
    }
    
    public final void logPair(final int n, final String s, final String s2, final Object o, final Object o2) {
        // o must not be null, while a null o2 is appended as "null".
        write(n, s, s2, new StringBuffer().append(o.toString()).append(o2).toString());
    }
    
    /**
     * Level 0 is DEBUG, -1 NOTE, -2 WARN and -3 PANIC. Other levels print as "[n]  :". Example:
     * "WARN : Inbox: put: dup message ID: 7".
     */
    private static void write(final int n, final String s, final String s2, final String s3) {
        final StringBuffer sb = new StringBuffer();
        switch (n) {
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
                sb.append("[").append(n).append("]  :");
                break;
            }
        }
        sb.append(s).append(": ").append(s2).append(": ").append(s3);
        System.err.println(sb);
    }
}
