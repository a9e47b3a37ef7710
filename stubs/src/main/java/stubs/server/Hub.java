/*
 * Stand-in for the product's messaging server (registry, TCP/HTTP sessions, backend), which cannot
 * be had. Written from the MIDlet's client code only; it shares no class with the MIDlet.
 *
 * Hub: who is connected, and the frames pushed to each user. A push is a data frame with "A" in
 * its action: it stays in the user's mailbox until the client answers RA 100 {mid}. A TCP session
 * gets pushes written at once (and again after a reconnect while unacknowledged); an HTTP session
 * takes the oldest unacknowledged push with each poll (one per response, as HttpTransport keeps a
 * single pending acknowledgement).
 */
package stubs.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Hub {

    /** A live client session: a TCP connection or an HTTP polling session. */
    interface Peer {
        String nick();

        boolean isTcp();

        /** Queues a frame for this peer without blocking. */
        void offer(Frame f);

        void close();
    }

    private static final int MAILBOX_LIMIT = 500;

    private final String backendNick;
    private final String idPrefix = "s" + Long.toString(System.currentTimeMillis(), 36) + ":";
    private long counter;
    private final Map<String, LinkedHashMap<String, Frame>> mailboxes = new LinkedHashMap<String, LinkedHashMap<String, Frame>>();
    private final Map<String, List<Peer>> peers = new LinkedHashMap<String, List<Peer>>();

    Hub(String backendNick) {
        this.backendNick = backendNick;
    }

    static String key(String nick) {
        return nick.toLowerCase();
    }

    synchronized String nextId(String kind) {
        return idPrefix + kind + (++counter);
    }

    /** @return true if this is the user's first live session (the user comes online). */
    synchronized boolean attach(Peer p) {
        List<Peer> l = peers.get(key(p.nick()));
        if (l == null) {
            l = new ArrayList<Peer>();
            peers.put(key(p.nick()), l);
        }
        boolean first = l.isEmpty();
        l.remove(p);
        l.add(p);
        if (p.isTcp()) {
            for (Frame f : mailbox(p.nick()).values()) {
                p.offer(f);
            }
        }
        return first;
    }

    /** @return true if that was the user's last live session (the user goes offline). */
    synchronized boolean detach(Peer p) {
        List<Peer> l = peers.get(key(p.nick()));
        if (l == null || !l.remove(p)) {
            return false;
        }
        if (l.isEmpty()) {
            peers.remove(key(p.nick()));
            return true;
        }
        return false;
    }

    synchronized boolean isOnline(String nick) {
        List<Peer> l = peers.get(key(nick));
        return l != null && !l.isEmpty();
    }

    synchronized List<Peer> peersOf(String nick) {
        List<Peer> l = peers.get(key(nick));
        return l == null ? new ArrayList<Peer>() : new ArrayList<Peer>(l);
    }

    synchronized List<Peer> allPeers() {
        List<Peer> all = new ArrayList<Peer>();
        for (List<Peer> l : peers.values()) {
            all.addAll(l);
        }
        return all;
    }

    private LinkedHashMap<String, Frame> mailbox(String nick) {
        LinkedHashMap<String, Frame> m = mailboxes.get(key(nick));
        if (m == null) {
            m = new LinkedHashMap<String, Frame>();
            mailboxes.put(key(nick), m);
        }
        return m;
    }

    /**
     * Pushes a container to a user. With onlyIfOnline, nothing is kept for a user who is not
     * connected (presence changes are stale by the next login).
     */
    synchronized void push(String nick, Container c, boolean onlyIfOnline) {
        if (onlyIfOnline && !isOnline(nick)) {
            return;
        }
        Frame f;
        try {
            f = dataFrame(c, nextId("p"), "A", null);
        } catch (IOException e) {
            ServerLog.line("ERROR", "cannot encode push for " + nick + ": " + e);
            return;
        }
        ServerLog.line("PUSH", "-> " + nick + " " + c.id() + describe(c) + " mid=" + f.messageId
                + (isOnline(nick) ? "" : " (kept until login)"));
        pushFrame(nick, f);
        LinkedHashMap<String, Frame> box = mailbox(nick);
        while (box.size() > MAILBOX_LIMIT) {
            Iterator<String> it = box.keySet().iterator();
            it.next();
            it.remove();
        }
    }

    /** Passes a frame from one user on to another, kept like any push until acknowledged. */
    synchronized void pushFrame(String nick, Frame f) {
        mailbox(nick).put(f.messageId, f);
        List<Peer> l = peers.get(key(nick));
        if (l != null) {
            for (int i = l.size() - 1; i >= 0; i--) {
                if (l.get(i).isTcp()) {
                    l.get(i).offer(f);
                    break;
                }
            }
        }
    }

    private static String describe(Container c) {
        StringBuilder sb = new StringBuilder();
        for (String k : new String[] { "new", "p2", "st", "nn" }) {
            if (c.header(k) != null) {
                sb.append(' ').append(k).append('=').append(c.header(k));
            }
        }
        return sb.toString();
    }

    synchronized void ack(String nick, String mid) {
        if (mid != null) {
            mailbox(nick).remove(mid);
        }
    }

    /** The oldest push not yet acknowledged, for an HTTP poll. */
    synchronized Frame oldestPush(String nick) {
        LinkedHashMap<String, Frame> box = mailboxes.get(key(nick));
        if (box == null || box.isEmpty()) {
            return null;
        }
        return box.values().iterator().next();
    }

    synchronized int pendingCount(String nick) {
        LinkedHashMap<String, Frame> box = mailboxes.get(key(nick));
        return box == null ? 0 : box.size();
    }

    /**
     * A data frame from the backend carrying a container: tag BB, service = the backend's
     * nickname (the client makes it the container's vip.frm), the container's vip.id and vip.frm
     * repeated as attributes (attributes override the payload's headers on the client).
     */
    Frame dataFrame(Container c, String messageId, String action, String corr) throws IOException {
        Frame f = new Frame("BB");
        f.service = backendNick;
        f.messageId = messageId;
        f.user = "*/*";
        f.domain = "4";
        f.action = action;
        if (corr != null) {
            f.attributes.put("vip.msg.corr", corr);
        }
        if (c.id() != null) {
            f.attributes.put("vip.id", c.id());
        }
        if (c.header("vip.frm") != null) {
            f.attributes.put("vip.frm", c.header("vip.frm"));
        }
        f.attributes.put("vip.msg.tstamp", Long.toString(System.currentTimeMillis()));
        f.binary = c.toBytes();
        return f;
    }
}
