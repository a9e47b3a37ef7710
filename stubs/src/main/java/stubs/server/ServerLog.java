/*
 * Stand-in for the product's messaging server (registry, TCP/HTTP sessions, backend), which cannot
 * be had. Written from the MIDlet's client code only; it shares no class with the MIDlet.
 *
 * ServerLog: one line per event on System.out, so a run shows what reached the server.
 */
package stubs.server;

import java.text.SimpleDateFormat;
import java.util.Date;

final class ServerLog {

    private ServerLog() {
    }

    static volatile boolean quiet = Boolean.getBoolean("fenlenix.server.quiet");

    static void line(String kind, String text) {
        if (quiet) {
            return;
        }
        String time;
        synchronized (ServerLog.class) {
            time = new SimpleDateFormat("HH:mm:ss.SSS").format(new Date());
        }
        System.out.println("[server " + time + "] " + kind + " " + text.replace('\n', ' ').replace('\r', ' '));
    }
}
