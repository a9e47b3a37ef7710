/*
 * Stand-in for the product's messaging server (registry, TCP/HTTP sessions, backend), which cannot
 * be had. Written from the MIDlet's client code only; it shares no class with the MIDlet.
 *
 * Passwords: the three forms the client sends ("plain:TEXT", "horner:N", "md5:HEX") and their
 * comparison with what registration stored. A plain registration keeps the plain password, so a
 * later "horner:" or "md5:" form of it is checked by computing the same hash here; a hashed
 * registration keeps its hash, which only the same form can match.
 */
package stubs.server;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashSet;
import java.util.Set;

final class Passwords {

    private Passwords() {
    }

    /** True if the text has one of the three accepted forms. */
    static boolean wellFormed(String pw) {
        if (pw == null) {
            return false;
        }
        if (pw.startsWith("plain:")) {
            return pw.length() > "plain:".length();
        }
        if (pw.startsWith("horner:")) {
            try {
                Long.parseLong(pw.substring(7));
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        if (pw.startsWith("md5:")) {
            String hex = pw.substring(4);
            return hex.length() == 32 && hex.matches("[0-9a-fA-F]+");
        }
        return false;
    }

    /**
     * Polynomial hash: first byte, then x = (x * 32 + byte) % Long.MAX_VALUE with Java long
     * arithmetic over the signed bytes of the text (the client's "horner:" form).
     */
    static long horner(byte[] bytes) {
        if (bytes.length == 0) {
            return 0;
        }
        long x = bytes[0];
        for (int i = 1; i < bytes.length; i++) {
            x = (x * 32 + bytes[i]) % Long.MAX_VALUE;
        }
        return x;
    }

    static String md5Hex(byte[] bytes) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(bytes);
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append("0123456789ABCDEF".charAt((b & 0xff) >> 4)).append("0123456789ABCDEF".charAt(b & 0xf));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The client hashes String.getBytes() with the platform charset: try the likely ones. */
    private static Set<Charset> charsets() {
        Set<Charset> s = new LinkedHashSet<Charset>();
        s.add(Charset.defaultCharset());
        s.add(Charset.forName("UTF-8"));
        s.add(Charset.forName("ISO-8859-1"));
        return s;
    }

    /**
     * @param stored the credential kept at registration (one of the three forms)
     * @param given the credential a client presents now
     */
    static boolean matches(String stored, String given) {
        if (stored == null || given == null) {
            return false;
        }
        if (stored.startsWith("plain:")) {
            String plain = stored.substring(6);
            if (given.startsWith("plain:")) {
                return plain.equals(given.substring(6));
            }
            if (given.startsWith("horner:")) {
                for (Charset cs : charsets()) {
                    if (("horner:" + horner(plain.getBytes(cs))).equals(given)) {
                        return true;
                    }
                }
                return false;
            }
            if (given.startsWith("md5:")) {
                for (Charset cs : charsets()) {
                    if (md5Hex(plain.getBytes(cs)).equalsIgnoreCase(given.substring(4))) {
                        return true;
                    }
                }
                return false;
            }
            return false;
        }
        if (stored.startsWith("md5:") && given.startsWith("md5:")) {
            return stored.substring(4).equalsIgnoreCase(given.substring(4));
        }
        return stored.equals(given);
    }
}
