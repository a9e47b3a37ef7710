/*
 * Stand-in for the product's messaging server (registry, TCP/HTTP sessions, backend), which cannot
 * be had. Written from the MIDlet's client code only; it shares no class with the MIDlet.
 *
 * HttpGateway: the HTTP side, one port for both paths the client uses.
 *  - Registry (RegistrationClient, POST on v-regpath, /netreg/reg3): the body is an SA 003 frame;
 *    the answer is one frame (HA {vaddr} or RA 999 {eid}).
 *  - Session (HttpTransport, POST on v-httppath, /servlets/hcs): Authorization Basic
 *    base64(nick ":" stored password), headers vip.sess, vip.ver, vip.appid, vip.batch, ...; the
 *    body is one byte, then frames (an RA 100 for the last push, then outbox frames). The answer
 *    200 is one leading byte, then frames: an RA for a client frame that asked for one, the
 *    replies to requests, and at most one push (a data frame with "A"). Content-Length is always
 *    set. 401 = bad nickname or password (C:NOAUTH), 499 = version refused (C:VERSIO).
 * A body that starts with an SA 003 frame is taken as registration on any path, and a session
 * body on any path is a session, so the registry port can also carry the session (the client
 * falls back to the registry's port when v-port is not set: RegistrationClient.lastPort).
 */
package stubs.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import stubs.server.Model.User;

final class HttpGateway implements HttpHandler {

    /** An HTTP polling session: online while it polls. */
    static final class HttpPeer implements Hub.Peer {
        final User user;
        final String session;
        volatile long lastSeen = System.currentTimeMillis();

        HttpPeer(User user, String session) {
            this.user = user;
            this.session = session;
        }

        public String nick() {
            return user.nick;
        }

        public boolean isTcp() {
            return false;
        }

        public void offer(Frame f) {
            // HTTP peers take pushes from the hub's mailbox when they poll
        }

        public void close() {
        }
    }

    private final MessagingServer server;
    private final Map<String, HttpPeer> sessions = new ConcurrentHashMap<String, HttpPeer>();
    private final long idleMillis;

    HttpGateway(MessagingServer server, long idleMillis) {
        this.server = server;
        this.idleMillis = idleMillis;
    }

    public void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = readAll(ex.getRequestBody());
            if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
                respond(ex, 200, "text/plain", "Messaging server stand-in: POST frames here.\n".getBytes("UTF-8"), null);
                return;
            }
            if (body.length >= 2 && body[0] == 'S' && body[1] == 'A') {
                registry(ex, body);
            } else {
                session(ex, body);
            }
        } catch (RuntimeException e) {
            ServerLog.line("ERROR", "http " + ex.getRequestURI() + ": " + e);
            e.printStackTrace(System.out);
            respond(ex, 500, "text/plain", new byte[0], null);
        } finally {
            ex.close();
        }
    }

    private void registry(HttpExchange ex, byte[] body) throws IOException {
        Frame f = Frame.read(new ByteArrayInputStream(body));
        Frame reply;
        if (f == null || !f.is("SA", "003")) {
            reply = Frame.legacy("RA", "999", "eid", "C:BDDATA");
        } else {
            reply = server.registryReply(f, "http:" + server.getHttpPort() + ex.getRequestURI().getPath());
        }
        respond(ex, 200, "application/octet-stream", reply.encode(), null);
    }

    private void session(HttpExchange ex, byte[] body) throws IOException {
        String[] credentials = basic(ex.getRequestHeaders().getFirst("Authorization"));
        String ver = ex.getRequestHeaders().getFirst("vip.ver");
        if (!server.versionAccepted(ver)) {
            ServerLog.line("LOGIN", "http " + (credentials == null ? "?" : credentials[0]) + " refused: C:VERSIO (ver=" + ver + ")");
            respond(ex, 499, "text/plain", new byte[0], null);
            return;
        }
        User user;
        try {
            if (credentials == null) {
                throw new Backend.Refused("C:NOAUTH");
            }
            user = server.backend().authenticate(credentials[0], credentials[1]);
        } catch (Backend.Refused r) {
            ServerLog.line("LOGIN", "http " + (credentials == null ? "(no credentials)" : credentials[0]) + " refused: "
                    + r.getMessage());
            respond(ex, 401, "text/plain", new byte[0], null);
            return;
        }
        String sess = ex.getRequestHeaders().getFirst("vip.sess");
        String key = user.key() + "|" + sess;
        HttpPeer peer = sessions.get(key);
        if (peer == null) {
            peer = new HttpPeer(user, sess);
            sessions.put(key, peer);
            ServerLog.line("LOGIN", "http " + user.nick + " ok (session " + sess + ", ver=" + ver + ", batch="
                    + ex.getRequestHeaders().getFirst("vip.batch") + ")");
            server.attach(peer, user);
        }
        peer.lastSeen = System.currentTimeMillis();
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        String setCookie = null;
        if (cookie == null || cookie.indexOf("FSESS=") < 0) {
            setCookie = "FSESS=" + Long.toString(System.nanoTime(), 36) + "; Path=/";
        }

        List<Frame> out = new ArrayList<Frame>();
        InputStream in = new ByteArrayInputStream(body);
        in.read(); // the leading byte
        Frame f;
        while ((f = Frame.read(in)) != null) {
            if (f.isData()) {
                out.addAll(server.receive(user, f));
            } else if (f.is("RA", "100")) {
                server.hub().ack(user.nick, f.properties.get("mid"));
            } else if (f.is("SA", "002")) {
                ServerLog.line("LOGOUT", "http " + user.nick);
                sessions.remove(key);
                server.detach(peer, user);
            } else if (!f.is("SA", "999")) {
                ServerLog.line("HTTP", user.nick + " sent unexpected " + f);
            }
        }
        Frame push = server.hub().oldestPush(user.nick);
        if (push != null) {
            out.add(push);
        }
        ByteArrayOutputStream resp = new ByteArrayOutputStream();
        resp.write(out.isEmpty() ? 0 : 1);
        for (Frame o : out) {
            resp.write(o.encode());
        }
        respond(ex, 200, "application/octet-stream", resp.toByteArray(), setCookie);
    }

    /** Ends HTTP sessions that stopped polling. */
    void reap() {
        long limit = System.currentTimeMillis() - idleMillis;
        for (Iterator<Map.Entry<String, HttpPeer>> it = sessions.entrySet().iterator(); it.hasNext();) {
            HttpPeer p = it.next().getValue();
            if (p.lastSeen < limit) {
                it.remove();
                ServerLog.line("HTTP", p.user.nick + " stopped polling (session " + p.session + ")");
                server.detach(p, p.user);
            }
        }
    }

    void closeAll() {
        for (HttpPeer p : sessions.values()) {
            server.detach(p, p.user);
        }
        sessions.clear();
    }

    /** {nickname, password} from "Basic base64(nick:password)"; the password is one of the known forms. */
    static String[] basic(String header) {
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        String decoded;
        try {
            decoded = new String(java.util.Base64.getDecoder().decode(header.substring(6).trim()), "UTF-8");
        } catch (IllegalArgumentException e) {
            return null;
        } catch (java.io.UnsupportedEncodingException e) {
            return null;
        }
        for (String form : new String[] { ":horner:", ":md5:", ":plain:" }) {
            int i = decoded.indexOf(form);
            if (i > 0) {
                return new String[] { decoded.substring(0, i), decoded.substring(i + 1) };
            }
        }
        int colon = decoded.indexOf(':');
        return colon < 0 ? null : new String[] { decoded.substring(0, colon), decoded.substring(colon + 1) };
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            b.write(buf, 0, n);
        }
        return b.toByteArray();
    }

    private static void respond(HttpExchange ex, int code, String type, byte[] body, String setCookie) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        if (setCookie != null) {
            ex.getResponseHeaders().set("Set-Cookie", setCookie);
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream os = ex.getResponseBody();
            os.write(body);
            os.close();
        }
    }
}
