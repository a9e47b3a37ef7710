/*
 * Stand-in for the product's messaging server (registry, TCP/HTTP sessions, backend), which cannot
 * be had. Written from the MIDlet's client code only; it shares no class with the MIDlet.
 *
 * TcpConnection: one accepted socket, on any of the server's ports. Its first bytes decide what
 * it is:
 *  - an HTTP request (HttpTransport, or RegistrationClient over HTTP): each request is answered by
 *    HttpGateway, then the connection closes (Connection: close);
 *  - SA 003 (RegistrationClient over TCP): one registry exchange, then the connection closes;
 *  - SA 001 (AbstractTransport.connect): a session. The server answers SA 001 {ok: true} or
 *    {ok: false, err: code}; every client data frame whose action holds "A" is acknowledged with
 *    RA 100 {mid} (RA 999 {eid: C:NODEST} for an unknown recipient), a request's reply follows as a
 *    data frame carrying the request's vip.msg.corr; pushes are data frames with "A", which the
 *    client acknowledges with RA 100 {mid}; SA 999 is a ping (no answer); SA 002 ends the session
 *    with an SA 002 answer after what is queued.
 * Frames are written by one writer thread per connection, in the order they were queued.
 */
package stubs.server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.server.Model.User;

final class TcpConnection implements Runnable, Hub.Peer {

    private static final byte[] END = new byte[0];

    private final MessagingServer server;
    private final Socket socket;
    private final LinkedBlockingQueue<byte[]> outbound = new LinkedBlockingQueue<byte[]>();
    private final Thread writer;
    private volatile boolean closed;
    private User user;

    TcpConnection(MessagingServer server, Socket socket) {
        this.server = server;
        this.socket = socket;
        this.writer = new Thread(new Runnable() {
            public void run() {
                write();
            }
        }, "tcp-writer-" + socket.getPort());
        this.writer.setDaemon(true);
    }

    public String nick() {
        return user.nick;
    }

    public boolean isTcp() {
        return true;
    }

    public void offer(Frame f) {
        if (closed) {
            return;
        }
        try {
            outbound.add(f.encode());
        } catch (IOException e) {
            ServerLog.line("ERROR", "cannot encode " + f + ": " + e.getMessage());
        }
    }

    private void write() {
        try {
            OutputStream out = socket.getOutputStream();
            while (true) {
                byte[] b = outbound.take();
                if (b == END) {
                    break;
                }
                out.write(b);
                out.flush();
            }
        } catch (InterruptedException e) {
            // stopping
        } catch (IOException e) {
            close();
        }
    }

    /** Lets the writer send what is queued, then closes the socket. */
    private void finish(long waitMillis) {
        outbound.add(END);
        try {
            writer.join(waitMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        close();
    }

    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        writer.interrupt();
        try {
            socket.close();
        } catch (IOException e) {
            // closed anyway
        }
    }

    public void run() {
        writer.start();
        String who = "tcp:" + socket.getLocalPort() + "<-" + socket.getPort();
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            socket.setSoTimeout(60000); // a first frame or request is due at once
            if (isHttp(in)) {
                http(in);
                finish(5000);
                return;
            }
            Frame first = Frame.read(in);
            if (first == null) {
                return;
            }
            if (first.is("SA", "003")) {
                offer(server.registryReply(first, "tcp:" + socket.getLocalPort()));
                finish(5000);
                return;
            }
            if (!first.is("SA", "001")) {
                ServerLog.line("REFUSED", who + " first frame " + first);
                return;
            }
            if (!login(first)) {
                finish(5000);
                return;
            }
            socket.setSoTimeout(0); // a session may stay quiet between pings
            session(in);
        } catch (SocketTimeoutException e) {
            // the client did not close after SA 002
        } catch (IOException e) {
            if (!closed && user != null) {
                ServerLog.line("TCP", user.nick + " connection ended: " + e);
            }
        } finally {
            if (user != null) {
                server.detach(this, user);
                ServerLog.line("TCP", user.nick + " disconnected");
            }
            close();
            server.forget(this);
        }
    }

    private static boolean isHttp(InputStream in) throws IOException {
        in.mark(8);
        byte[] b = new byte[4];
        int n = 0;
        while (n < 4) {
            int r = in.read(b, n, 4 - n);
            if (r < 0) {
                break;
            }
            n += r;
        }
        in.reset();
        String start = new String(b, 0, n, "ISO-8859-1");
        return start.equals("POST") || start.equals("GET ") || start.equals("HEAD") || start.equals("PUT ");
    }

    /** One HTTP/1.x request: request line, headers, body (Content-Length or chunked). */
    private void http(InputStream in) throws IOException {
        socket.setSoTimeout(30000);
        String line = httpLine(in);
        while (line != null && line.length() == 0) {
            line = httpLine(in);
        }
        if (line == null) {
            return;
        }
        String[] request = line.split(" ");
        if (request.length < 2) {
            respond(new HttpGateway.Response(400, "Bad Request", "text/plain", null));
            return;
        }
        Map<String, String> headers = new LinkedHashMap<String, String>();
        String h;
        while ((h = httpLine(in)) != null && h.length() > 0) {
            int colon = h.indexOf(':');
            if (colon > 0) {
                String name = h.substring(0, colon).trim().toLowerCase();
                String value = h.substring(colon + 1).trim();
                headers.put(name, headers.containsKey(name) ? headers.get(name) + ", " + value : value);
            }
        }
        if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
            outbound.add("HTTP/1.1 100 Continue\r\n\r\n".getBytes("ISO-8859-1"));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            while (true) {
                String size = httpLine(in);
                if (size == null) {
                    throw new EOFException("chunk size");
                }
                int semi = size.indexOf(';');
                int n = Integer.parseInt((semi >= 0 ? size.substring(0, semi) : size).trim(), 16);
                if (n == 0) {
                    while ((h = httpLine(in)) != null && h.length() > 0) {
                        // trailers
                    }
                    break;
                }
                copy(in, body, n);
                httpLine(in);
            }
        } else if (headers.get("content-length") != null) {
            copy(in, body, Integer.parseInt(headers.get("content-length").trim()));
        }
        String path = request[1];
        if (path.indexOf('?') >= 0) {
            path = path.substring(0, path.indexOf('?'));
        }
        respond(server.gateway().serve(request[0], path, headers, body.toByteArray()));
    }

    private void respond(HttpGateway.Response r) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("HTTP/1.1 ").append(r.code).append(' ').append(r.reason).append("\r\n");
        for (Map.Entry<String, String> e : r.headers.entrySet()) {
            sb.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
        }
        sb.append("Content-Length: ").append(r.body.length).append("\r\n");
        sb.append("Connection: close\r\n\r\n");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(sb.toString().getBytes("ISO-8859-1"));
        out.write(r.body);
        outbound.add(out.toByteArray());
    }

    private static String httpLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0) {
                return sb.length() == 0 ? null : sb.toString();
            }
            if (sb.length() > 16384) {
                throw new IOException("HTTP line too long");
            }
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }

    private static void copy(InputStream in, ByteArrayOutputStream out, int n) throws IOException {
        if (n < 0 || n > 4 * Frame.MAX_BODY) {
            throw new IOException("bad HTTP body length " + n);
        }
        byte[] buf = new byte[8192];
        while (n > 0) {
            int r = in.read(buf, 0, Math.min(buf.length, n));
            if (r < 0) {
                throw new EOFException("HTTP body");
            }
            out.write(buf, 0, r);
            n -= r;
        }
    }

    private boolean login(Frame f) {
        String nn = f.properties.get("nn");
        String err = null;
        User u = null;
        try {
            u = server.backend().authenticate(nn, f.properties.get("pwd"));
            if (!server.versionAccepted(f.properties.get("ver"))) {
                err = "C:VERSIO";
            }
        } catch (Backend.Refused r) {
            err = r.getMessage();
        }
        if (err != null) {
            ServerLog.line("LOGIN", "tcp:" + socket.getLocalPort() + " " + nn + " refused: " + err + " (ver=" + f.properties.get("ver") + ")");
            offer(Frame.legacy("SA", "001", "ok", "false", "err", err));
            return false;
        }
        user = u;
        ServerLog.line("LOGIN", "tcp:" + socket.getLocalPort() + " " + u.nick + " ok (ver=" + f.properties.get("ver") + " snd=" + f.properties.get("snd")
                + " conn=" + f.properties.get("conn") + " rst=" + f.properties.get("rst") + ")");
        offer(Frame.legacy("SA", "001", "ok", "true", "vaddr", u.sender));
        server.attach(this, u);
        return true;
    }

    private void session(InputStream in) throws IOException {
        Frame f;
        boolean ending = false;
        while ((f = Frame.read(in)) != null) {
            if (f.isData()) {
                for (Frame out : server.receive(user, f)) {
                    offer(out);
                }
            } else if (f.is("RA", "100")) {
                server.hub().ack(user.nick, f.properties.get("mid"));
            } else if (f.is("SA", "999")) {
                // ping
            } else if (f.is("SA", "002")) {
                ServerLog.line("LOGOUT", "tcp " + user.nick + (f.properties.isEmpty() ? "" : " " + f.properties));
                offer(Frame.legacy("SA", "002", "ok", "true"));
                if (!ending) {
                    ending = true;
                    // read on (acknowledgements) until the client closes, at most a few seconds
                    socket.setSoTimeout(8000);
                    server.scheduleClose(this, 10, TimeUnit.SECONDS);
                }
            } else {
                ServerLog.line("TCP", user.nick + " sent unexpected " + f);
            }
        }
    }
}
