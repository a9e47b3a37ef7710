package unnamed;

/**
 * Maps type names and addresses to message type constants.
 */
public final class MessageTypes
{

    public static final int MSG_CHANNEL = 4;

    public static final int MSG_CHANNEL_DETAIL = 5;

    public static final int MSG_GENERIC = 6;

    public static final int MSG_POST_CONV = 11;

    public static final int MSG_POST = 18;

    public static final int MSG_LAST_POST = 24;

    public static final int MSG_MSG = 1300;

    public static final int MSG_PROFILE = 26;

    public static final int MSG_MEDIA = 1403;

    public static final int MSG_AUDIO = 1404;

    public static final int MSG_HTTP = 3601;

    public static final int MSG_XBIN = 3602;

    public static final int MSG_CONV_LIST = 23;

    public static final int MSG_HELP = 32;

    public static final int MSG_CROSS_REPLY = 2301;

    public static final int MSG_CROSS_ACCEPT = 2302;

    public static final int MSG_CROSS_REJECT = 2303;

    public static final int MSG_FRIENDS = 2904;

    /** The channel prefix used to check channel address against */
    public static final String CHANNEL_PREFIX = "c:cms:chan:";

    /** The base prefix used to check channel address against */
    public static final String BASE_PREFIX = "c:b:";

    /**
     * Returns type constant from type name.
     *
     * @param name the type name.
     * @return the type.
     */
    public static int typeFromName(String name) {
        // A null or empty name gives MSG_GENERIC, the same as an unknown name.
        if (name == null || name.length() == 0)
            return MSG_GENERIC;
        if (name.equals("ch"))
            return MSG_CHANNEL;
        if (name.equals("c"))
            return MSG_CHANNEL_DETAIL;
        if (name.equals("b"))
            return MSG_POST_CONV;
        if (name.equals("e"))
            return MSG_MSG;
        if (name.equals("p"))
            return MSG_POST;
        if (name.equals("m"))
            return MSG_CONV_LIST;
        if (name.equals("md"))
            return MSG_LAST_POST;
        if (name.equals("audio"))
            return MSG_AUDIO;
        if (name.equals("a"))
            return MSG_MEDIA;
        if (name.equals("ex"))
            return MSG_XBIN;
        return MSG_GENERIC;
    }

    /**
     * Returns type constant for the given address.
     *
     * @param url the address.
     * @param channel name compared with the profile address.
     * @param viewType the type of the current view.
     * @return the type.
     */
    public static int typeFromUrl(String url, String channel, int viewType) {
        // url must not be null. The literal here is the same as BASE_PREFIX.
        if (url.startsWith("c:b:")) {
            boolean basepost = viewType == MSG_POST_CONV || viewType == MSG_MSG;
            // The end-word check comes before the sub-path check. So "c:b:x:older" gives MSG_MSG
            // under a MSG_POST_CONV or MSG_MSG view, and MSG_LAST_POST otherwise.
            if (url.endsWith("newest") || url.endsWith("oldest") ||
                    url.endsWith("newer") || url.endsWith("older")) {
                return basepost ? MSG_MSG : MSG_LAST_POST;
            } else if (isBaseSubPath(url)) {
                return MSG_MSG;
            } else {
                return MSG_POST_CONV;
            }
        } else if (url.startsWith("c:cms:chan:")) {
            // Only the exact address is a detail view. "c:cms:chan:page:x" and every other channel
            // address give MSG_CHANNEL.
            if (url.equals("c:cms:chan:page")) {
                return MSG_CHANNEL_DETAIL;
            }
            return MSG_CHANNEL;
        } else if (url.startsWith("c:cms:help:")) {
            return MSG_HELP;
        } else if (url.startsWith("c:prof:")) {
            int index = "c:prof:".length();
            String to = url.substring(index);
            // "c:prof:x" with channel "x" gives MSG_PROFILE; any other name gives MSG_POST.
            if (to.equals(channel)) {
                return MSG_PROFILE;
            } else {
                return MSG_POST;
            }
        } else if (url.startsWith("c:friends:")) {
            return MSG_FRIENDS;
        } else if (url.startsWith("http:")) {
            return MSG_HTTP;
        } else if (url.startsWith("stream:")) {
            return MSG_AUDIO;
        } else if (url.equals("c:conv")) {
            return MSG_CONV_LIST;
        } else if (url.startsWith("c:x:")) {
            if (url.equals("c:x:rply")) {
                return MSG_CROSS_REPLY;
            } else if (url.equals("c:x:acc")) {
                return MSG_CROSS_ACCEPT;
            } else if (url.equals("c:x:dec")) {
                return MSG_CROSS_REJECT;
            }
            // Any other "c:x:" address is generic.
            return MSG_GENERIC;
        }
        return MSG_GENERIC;
    }

    /**
     * @param url the address.
     * @return true if url starts with c:cms:chan:
     */
    private static boolean isChannelPrefix(String url) {
        if (url != null && url.startsWith(CHANNEL_PREFIX)) {
            return true;
        }
        return false;
    }

    /**
     * @param url the address.
     * @return true if the part after c:cms:chan: contains a colon.
     */
    public static boolean isChannelSubPath(String url) {
        if (isChannelPrefix(url)) {
            int idx = CHANNEL_PREFIX.length();
            String sub = url.substring(idx);
            // "c:cms:chan:a:b" gives true, "c:cms:chan:a" gives false, and null gives false.
            if (sub.indexOf(':') != -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param url the address.
     * @return true if url starts with the base prefix.
     */
    public static boolean isBasePrefix(String url) {
        if (url != null && url.startsWith(BASE_PREFIX)) {
            return true;
        }
        return false;
    }

    /**
     * Checks if url is like c:b:name:abc.
     *
     * @param url the address.
     * @return true if the part after the base prefix contains a colon.
     */
    public static boolean isBaseSubPath(String url) {
        if (isBasePrefix(url)) {
            int idx = BASE_PREFIX.length();
            String sub = url.substring(idx);
            // "c:b:x:abc" gives true, "c:b:x" gives false, and null gives false.
            if (sub.indexOf(':') != -1) {
                return true;
            }
        }
        return false;
    }
}
