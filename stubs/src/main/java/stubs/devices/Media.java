/*
 * Part of the stand-ins for the media devices MicroEmulator lacks: reading JSR-135 locator and
 * encoding parameters ("capture://audio?encoding=amr", "encoding=jpeg&width=160"), and telling
 * picture and sound formats by their first bytes or file name.
 */
package stubs.devices;

final class Media {

    private Media() {}

    /** The value of name in "a=1&name=2", or in the query of a locator; null when absent. */
    static String param(String spec, String name) {
        if (spec == null) {
            return null;
        }
        int q = spec.indexOf('?');
        String query = (q == -1) ? spec : spec.substring(q + 1);
        int start = 0;
        while (start <= query.length()) {
            int end = query.indexOf('&', start);
            if (end == -1) {
                end = query.length();
            }
            String pair = query.substring(start, end);
            int eq = pair.indexOf('=');
            if (eq != -1 && pair.substring(0, eq).trim().equalsIgnoreCase(name)) {
                return pair.substring(eq + 1).trim();
            }
            start = end + 1;
        }
        return null;
    }

    /** ImageIO's format name for a JSR-135 image encoding ("png", "jpeg", "image/gif", ...). */
    static String imageFormatNamed(String encoding) {
        if (encoding == null) {
            return "png";
        }
        String e = encoding.toLowerCase();
        if (e.startsWith("image/")) {
            e = e.substring(6);
        }
        if (e.equals("png")) return "png";
        if (e.equals("jpeg") || e.equals("jpg")) return "jpeg";
        if (e.equals("gif")) return "gif";
        if (e.equals("bmp")) return "bmp";
        return null;
    }

    /** ImageIO's format name of a picture by its first bytes, or null. */
    static String imageFormatOf(byte[] b) {
        if (starts(b, new int[] {0x89, 'P', 'N', 'G'})) return "png";
        if (starts(b, new int[] {0xFF, 0xD8})) return "jpeg";
        if (starts(b, new int[] {'G', 'I', 'F', '8'})) return "gif";
        if (starts(b, new int[] {'B', 'M'})) return "bmp";
        return null;
    }

    /** The content type of a sound by its first bytes, then by its file name; null if neither. */
    static String soundTypeOf(byte[] b, String fileName) {
        if (b.length >= 12 && starts(b, new int[] {'R', 'I', 'F', 'F'})
                && b[8] == 'W' && b[9] == 'A' && b[10] == 'V' && b[11] == 'E') return "audio/x-wav";
        if (starts(b, new int[] {'#', '!', 'A', 'M', 'R'})) return "audio/amr";
        if (starts(b, new int[] {'M', 'T', 'h', 'd'})) return "audio/midi";
        if (starts(b, new int[] {'.', 's', 'n', 'd'})) return "audio/basic";
        if (starts(b, new int[] {'I', 'D', '3'})
                || (b.length >= 2 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xE0) == 0xE0)) return "audio/mpeg";
        String n = fileName == null ? "" : fileName.toLowerCase();
        if (n.endsWith(".wav")) return "audio/x-wav";
        if (n.endsWith(".amr")) return "audio/amr";
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".mid") || n.endsWith(".midi")) return "audio/midi";
        if (n.endsWith(".au")) return "audio/basic";
        return null;
    }

    /** The content type a JSR-135 audio encoding asks for ("pcm", "amr", "audio/amr", ...). */
    static String soundTypeNamed(String encoding) {
        String e = encoding.toLowerCase();
        if (e.indexOf('/') != -1) return e.equals("audio/wav") ? "audio/x-wav" : e;
        if (e.equals("pcm") || e.equals("wav")) return "audio/x-wav";
        if (e.equals("amr")) return "audio/amr";
        if (e.equals("ulaw")) return "audio/basic";
        if (e.equals("mp3") || e.equals("mpeg")) return "audio/mpeg";
        return "audio/" + e;
    }

    private static boolean starts(byte[] b, int[] magic) {
        if (b.length < magic.length) {
            return false;
        }
        for (int i = 0; i < magic.length; i++) {
            if ((b[i] & 0xFF) != magic[i]) {
                return false;
            }
        }
        return true;
    }
}
