/*
 * Stand-in for the product's messaging server (registry, TCP/HTTP sessions, backend), which cannot
 * be had. Written from the MIDlet's client code only; it shares no class with the MIDlet.
 *
 * HttpGateway: the HTTP side (requests parsed by TcpConnection on any of the server's ports).
 *  - Registry (RegistrationClient, POST on v-regpath, /netreg/reg3): the body is an SA 003 frame;
 *    the answer is one frame (HA {vaddr} or RA 999 {eid}).
 *  - Session (HttpTransport, POST on v-httppath, /servlets/hcs): Authorization Basic
 *    base64(nick ":" stored password), headers vip.sess, vip.ver, vip.appid, vip.batch, ...; the
 *    body is one byte, then frames (an RA 100 for the last push, then outbox frames). The answer
 *    200 is one leading byte, then frames: an RA for a client frame that asked for one, the
 *    replies to requests, and at most one push (a data frame with "A"). Content-Length is always
 *    set; a session cookie is set once. 401 = bad nickname or password (C:NOAUTH), 499 = version
 *    refused (C:VERSIO).
 * A body that starts with an SA frame is taken as registration on any path, and a session body on
 * any path is a session.
 */
package stubs.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import stubs.server.Model.User;

final class HttpGateway {

    /** An HTTP answer. */
    static final class Response {
        final int code;
        final String reason;
        final Map<String, String> headers = new LinkedHashMap<String, String>();
        final byte[] body;

        Response(int code, String reason, String type, byte[] body) {
            this.code = code;
            this.reason = reason;
            this.body = body == null ? new byte[0] : body;
            headers.put("Content-Type", type);
            headers.put("Cache-Control", "no-cache");
        }
    }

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

    /**
     * @param headers request headers, names in lower case
     */
    Response serve(String method, String path, Map<String, String> headers, byte[] body) {
        try {
            if (!"POST".equalsIgnoreCase(method)) {
                return new Response(200, "OK", "text/plain",
                        "Messaging server stand-in: the client POSTs frames here.\n".getBytes("UTF-8"));
            }
            if (body.length >= 2 && body[0] == 'S' && body[1] == 'A') {
                return registry(path, body);
            }
            return session(headers, body);
        } catch (IOException e) {
            ServerLog.line("ERROR", "http " + path + ": " + e);
            return new Response(400, "Bad Request", "text/plain", null);
        } catch (RuntimeException e) {
            ServerLog.line("ERROR", "http " + path + ": " + e);
            e.printStackTrace(System.out);
            return new Response(500, "Server Error", "text/plain", null);
        }
    }

    private Response registry(String path, byte[] body) throws IOException {
        Frame f = Frame.read(new ByteArrayInputStream(body));
        Frame reply;
        if (f == null || !f.is("SA", "003")) {
            reply = Frame.legacy("RA", "999", "eid", "C:BDDATA");
        } else {
            reply = server.registryReply(f, "http" + path);
        }
        return new Response(200, "OK", "application/octet-stream", reply.encode());
    }

    private Response session(Map<String, String> headers, byte[] body) throws IOException {
        String[] credentials = basic(headers.get("authorization"));
        String ver = headers.get("vip.ver");
        if (!server.versionAccepted(ver)) {
            ServerLog.line("LOGIN", "http " + (credentials == null ? "?" : credentials[0]) + " refused: C:VERSIO (ver=" + ver + ")");
            return new Response(499, "Version Refused", "text/plain", null);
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
            return new Response(401, "Unauthorized", "text/plain", null);
        }
        String sess = headers.get("vip.sess");
        String key = user.key() + "|" + sess;
        HttpPeer peer = sessions.get(key);
        if (peer == null) {
            peer = new HttpPeer(user, sess);
            sessions.put(key, peer);
            ServerLog.line("LOGIN", "http " + user.nick + " ok (session " + sess + ", ver=" + ver + ", batch="
                    + headers.get("vip.batch") + ", reset=" + headers.get("vip.reset") + ")");
            server.attach(peer, user);
        }
        peer.lastSeen = System.currentTimeMillis();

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
        Response r = new Response(200, "OK", "application/octet-stream", resp.toByteArray());
        String cookie = headers.get("cookie");
        if (cookie == null || cookie.indexOf("FSESS=") < 0) {
            r.headers.put("Set-Cookie", "FSESS=" + Long.toString(System.nanoTime(), 36) + "; Path=/");
        }
        return r;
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
        } catch (UnsupportedEncodingException e) {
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
}
