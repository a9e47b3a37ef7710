/*
 * Stand-in for the product's messaging server (registry, TCP/HTTP sessions, backend), which cannot
 * be had. Written from the MIDlet's client code only (Packet, InfoContainer, AbstractTransport,
 * TcpTransport, HttpTransport, RegistrationClient, VipConnection, MessageManager, SocialClient);
 * it shares no class with the MIDlet and keeps its state in memory.
 *
 * MessagingServer: the program. It listens on this machine only (the loopback address):
 *   registry TCP port   (fenlenix.conf v-regporttcp, default 17010)
 *   session TCP port    (v-port, default 17011)
 *   HTTP port           (v-regporthttp, default 17012): registry on v-regpath (/netreg/reg3) and
 *                       HTTP sessions on v-httppath (/servlets/hcs)
 * Every port tells the protocol from the first bytes and takes all of them: a registry exchange
 * (SA 003), a TCP session (SA 001), and HTTP posts for the registry or an HTTP session (so
 * switching fenlenix.conf to v-transport=http works with v-port unchanged, and a client that
 * uses the registry's port for its session, RegistrationClient.lastPort, is served too).
 * Start: java -cp fenlenix-stubs.jar stubs.server.MessagingServer [regTcp sessionTcp http], or
 * set -Dfenlenix.server.regport=, -Dfenlenix.server.tcpport=, -Dfenlenix.server.httpport=;
 * -Dfenlenix.server.benick=NAME sets the backend nickname (x-benick, default "backend");
 * -Dfenlenix.server.minver=N refuses clients whose protocol version is below N (C:VERSIO);
 * -Dfenlenix.server.httpidle=MS is how long an HTTP session may go without polling before its user
 * counts as offline (default 30000); -Dfenlenix.server.quiet=true silences the log. A test uses new MessagingServer(a, b, c),
 * start(), stop() (port 0 picks free ports: see the getters).
 */
package stubs.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import stubs.server.Model.User;

public final class MessagingServer {

    public static final int DEFAULT_REGISTRY_TCP_PORT = 17010;
    public static final int DEFAULT_SESSION_TCP_PORT = 17011;
    public static final int DEFAULT_HTTP_PORT = 17012;
    public static final String DEFAULT_BACKEND_NICKNAME = "backend";

    private final int requestedRegPort;
    private final int requestedSessionPort;
    private final int requestedHttpPort;
    private String backendNick = DEFAULT_BACKEND_NICKNAME;
    private volatile int requiredVersion = Integer.getInteger("fenlenix.server.minver", 0).intValue();
    private long httpIdleMillis = Long.getLong("fenlenix.server.httpidle", 30000L).longValue();

    private Hub hub;
    private Backend backend;
    private final List<ServerSocket> listeners = new ArrayList<ServerSocket>();
    private final List<Thread> acceptors = new ArrayList<Thread>();
    private final Set<TcpConnection> connections = Collections.synchronizedSet(new HashSet<TcpConnection>());
    private HttpGateway gateway;
    private ScheduledExecutorService timer;
    private volatile boolean running;
    private int regPort;
    private int sessionPort;
    private int httpPort;

    public MessagingServer() {
        this(DEFAULT_REGISTRY_TCP_PORT, DEFAULT_SESSION_TCP_PORT, DEFAULT_HTTP_PORT);
    }

    /** Ports on the loopback address; 0 picks a free port (see the getters after start). */
    public MessagingServer(int regTcpPort, int sessionTcpPort, int httpPort) {
        this.requestedRegPort = regTcpPort;
        this.requestedSessionPort = sessionTcpPort;
        this.requestedHttpPort = httpPort;
    }

    /** The nickname requests are addressed to (fenlenix.conf x-benick); set before start. */
    public void setBackendNickname(String nick) {
        this.backendNick = nick;
    }

    /** Clients whose protocol version (SA 001 ver, HTTP vip.ver) is below this get C:VERSIO. */
    public void setRequiredVersion(int version) {
        this.requiredVersion = version;
    }

    /** How long an HTTP session may stay without polling before its user counts as offline. */
    public void setHttpIdleMillis(long millis) {
        this.httpIdleMillis = millis;
    }

    public synchronized void start() throws IOException {
        if (running) {
            return;
        }
        hub = new Hub(backendNick);
        backend = new Backend(hub, backendNick);
        ThreadFactory daemons = new ThreadFactory() {
            private int n;

            public synchronized Thread newThread(Runnable r) {
                Thread t = new Thread(r, "messaging-server-" + (++n));
                t.setDaemon(true);
                return t;
            }
        };
        InetAddress loopback = InetAddress.getLoopbackAddress();
        try {
            running = true;
            ServerSocket reg = listen(loopback, requestedRegPort);
            regPort = reg.getLocalPort();
            if (requestedSessionPort != 0 && requestedSessionPort == requestedRegPort) {
                sessionPort = regPort;
            } else {
                sessionPort = listen(loopback, requestedSessionPort).getLocalPort();
            }
            gateway = new HttpGateway(this, httpIdleMillis);
            if (requestedHttpPort != 0 && requestedHttpPort == requestedRegPort) {
                httpPort = regPort;
            } else if (requestedHttpPort != 0 && requestedHttpPort == requestedSessionPort) {
                httpPort = sessionPort;
            } else {
                httpPort = listen(loopback, requestedHttpPort).getLocalPort();
            }
            timer = Executors.newSingleThreadScheduledExecutor(daemons);
            timer.scheduleWithFixedDelay(new Runnable() {
                public void run() {
                    try {
                        gateway.reap();
                        backend.expireUploads(10 * 60 * 1000L);
                    } catch (RuntimeException e) {
                        ServerLog.line("ERROR", "housekeeping: " + e);
                    }
                }
            }, 2, 2, TimeUnit.SECONDS);
        } catch (IOException e) {
            stop();
            throw e;
        }
        ServerLog.line("START", "listening on " + loopback.getHostAddress() + ": registry " + regPort + ", session "
                + sessionPort + ", http " + httpPort + " (each port takes registry, TCP and HTTP sessions), backend '"
                + backendNick + "'"
                + (requiredVersion > 0 ? ", protocol version >= " + requiredVersion : ""));
    }

    private ServerSocket listen(InetAddress address, int port) throws IOException {
        final ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(address, port), 50);
        listeners.add(ss);
        Thread t = new Thread(new Runnable() {
            public void run() {
                accept(ss);
            }
        }, "accept-" + ss.getLocalPort());
        t.setDaemon(true);
        acceptors.add(t);
        t.start();
        return ss;
    }

    private void accept(ServerSocket ss) {
        while (running) {
            try {
                Socket s = ss.accept();
                s.setTcpNoDelay(true);
                TcpConnection c = new TcpConnection(this, s);
                connections.add(c);
                Thread t = new Thread(c, "tcp-" + ss.getLocalPort() + "-" + s.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (running) {
                    ServerLog.line("ERROR", "accept on " + ss.getLocalPort() + ": " + e);
                }
            }
        }
    }

    /** Closes every socket and stops every thread the server started. */
    public synchronized void stop() {
        boolean was = running;
        running = false;
        for (ServerSocket ss : listeners) {
            try {
                ss.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
        listeners.clear();
        List<TcpConnection> open;
        synchronized (connections) {
            open = new ArrayList<TcpConnection>(connections);
        }
        for (TcpConnection c : open) {
            c.close();
        }
        if (gateway != null) {
            gateway.closeAll();
        }
        if (timer != null) {
            timer.shutdownNow();
            timer = null;
        }
        for (Thread t : acceptors) {
            try {
                t.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        acceptors.clear();
        if (was) {
            ServerLog.line("STOP", "messaging server stopped");
        }
    }

    public boolean isRunning() {
        return running;
    }

    public int getRegistryTcpPort() {
        return regPort;
    }

    public int getSessionTcpPort() {
        return sessionPort;
    }

    public int getHttpPort() {
        return httpPort;
    }

    // ------------------------------------------------------------- inspection, for tests and runs

    /** Mails the server "sent" (invites, abuse reports, entries sent to addresses), oldest first. */
    public List<Map<String, String>> getMails() {
        return backend.mails();
    }

    public boolean isOnline(String nickname) {
        return hub.isOnline(Backend.stripAddress(nickname));
    }

    public List<String> getNicknames() {
        return backend.nicknames();
    }

    /** The sender id (vaddr) the registry gave a nickname, or null. */
    public String getSenderId(String nickname) {
        return backend.senderOf(nickname);
    }

    /** Ids of a user's blogs. */
    public List<String> getBlogIds(String nickname) {
        return backend.blogsOf(nickname);
    }

    /** Stored stream labels (from chunked uploads) and their bytes. */
    public List<String> getStreamLabels() {
        return backend.streamLabels();
    }

    public byte[] getStream(String label) {
        return backend.stream(label);
    }

    /** Pushes not yet acknowledged by the user's client. */
    public int getPendingPushCount(String nickname) {
        return hub.pendingCount(Backend.stripAddress(nickname));
    }

    /** Suspends (pushes c:err F:SUSPND, refuses requests with it) or lifts a suspension. */
    public boolean suspend(String nickname, boolean suspended) {
        return backend.suspend(nickname, suspended);
    }

    // ------------------------------------------------------------- shared by TCP and HTTP

    HttpGateway gateway() {
        return gateway;
    }

    Hub hub() {
        return hub;
    }

    Backend backend() {
        return backend;
    }

    boolean versionAccepted(String ver) {
        if (requiredVersion <= 0) {
            return true;
        }
        try {
            return ver != null && Integer.parseInt(ver.trim()) >= requiredVersion;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    void attach(Hub.Peer p, User u) {
        if (hub.attach(p)) {
            backend.cameOnline(u);
        }
    }

    void detach(Hub.Peer p, User u) {
        if (hub != null && hub.detach(p)) {
            backend.wentOffline(u);
        }
    }

    void forget(TcpConnection c) {
        connections.remove(c);
    }

    void scheduleClose(final TcpConnection c, long delay, TimeUnit unit) {
        ScheduledExecutorService t = timer;
        if (t != null) {
            t.schedule(new Runnable() {
                public void run() {
                    c.close();
                }
            }, delay, unit);
        }
    }

    /** SA 003 {op, nn, pw, regproto, ...} -> HA {vaddr, nn} or RA 999 {eid}. */
    Frame registryReply(Frame req, String via) {
        Map<String, String> p = req.properties;
        String pw = p.get("pw");
        String form = pw == null ? "none" : (pw.indexOf(':') > 0 ? pw.substring(0, pw.indexOf(':')) : "?");
        try {
            User u = backend.registry(p);
            ServerLog.line("REGISTRY", via + " " + p.get("op") + " " + p.get("nn") + " (" + form + ", regproto="
                    + p.get("regproto") + ") ok vaddr=" + u.sender);
            Frame f = new Frame("HA");
            f.service = "registry";
            f.messageId = hub.nextId("g");
            f.action = "";
            f.attributes.put("vaddr", u.sender);
            f.attributes.put("nn", u.nick);
            return f;
        } catch (Backend.Refused r) {
            ServerLog.line("REGISTRY", via + " " + p.get("op") + " " + p.get("nn") + " (" + form + ") refused: " + r.getMessage());
            return Frame.legacy("RA", "999", "eid", r.getMessage());
        }
    }

    /**
     * A client data frame: to the backend (its reply, if a request) or to another user (passed
     * on as a push). Returns the frames to send back: the acknowledgement first when the action
     * asks for one, then the reply.
     */
    List<Frame> receive(User user, Frame f) {
        List<Frame> out = new ArrayList<Frame>();
        String to = Backend.stripAddress(f.service);
        if (to != null && to.equalsIgnoreCase(backendNick)) {
            Container reply = backend.handle(user, f);
            if (f.wantsAck()) {
                out.add(Frame.legacy("RA", "100", "mid", f.messageId));
            }
            if (reply != null) {
                try {
                    out.add(hub.dataFrame(reply, hub.nextId("r"), "", f.attributes.get("vip.msg.corr")));
                } catch (IOException e) {
                    ServerLog.line("ERROR", "cannot encode reply " + reply.id() + ": " + e);
                }
            }
            return out;
        }
        User target = backend.user(to);
        if (target == null) {
            ServerLog.line("REFUSED", user.nick + " sent " + f.tagString() + " to unknown " + f.service);
            if (f.wantsAck()) {
                out.add(Frame.legacy("RA", "999", "eid", "C:NODEST"));
            }
            return out;
        }
        ServerLog.line("FORWARD", user.nick + " -> " + target.nick + " " + f.tagString());
        Frame copy = new Frame(f.tagString());
        copy.service = user.address();
        copy.messageId = hub.nextId("f");
        copy.user = f.user;
        copy.domain = f.domain;
        copy.action = "A";
        copy.attributes.putAll(f.attributes);
        copy.binary = f.binary;
        copy.text = f.text;
        hub.pushFrame(target.nick, copy);
        if (f.wantsAck()) {
            out.add(Frame.legacy("RA", "100", "mid", f.messageId));
        }
        return out;
    }

    // ------------------------------------------------------------- command line

    public static void main(String[] args) throws Exception {
        int reg = Integer.getInteger("fenlenix.server.regport", DEFAULT_REGISTRY_TCP_PORT).intValue();
        int tcp = Integer.getInteger("fenlenix.server.tcpport", DEFAULT_SESSION_TCP_PORT).intValue();
        int web = Integer.getInteger("fenlenix.server.httpport", DEFAULT_HTTP_PORT).intValue();
        String benick = System.getProperty("fenlenix.server.benick", DEFAULT_BACKEND_NICKNAME);
        if (args.length > 0 && (args[0].equals("-h") || args[0].equals("--help"))) {
            System.out.println("usage: java -cp fenlenix-stubs.jar stubs.server.MessagingServer [regTcpPort sessionTcpPort httpPort]");
            System.out.println("  defaults " + DEFAULT_REGISTRY_TCP_PORT + " " + DEFAULT_SESSION_TCP_PORT + " " + DEFAULT_HTTP_PORT
                    + " on the loopback address; -Dfenlenix.server.minver=N, -Dfenlenix.server.benick=NAME");
            return;
        }
        if (args.length > 0) {
            reg = Integer.parseInt(args[0]);
        }
        if (args.length > 1) {
            tcp = Integer.parseInt(args[1]);
        }
        if (args.length > 2) {
            web = Integer.parseInt(args[2]);
        }
        final MessagingServer server = new MessagingServer(reg, tcp, web);
        server.setBackendNickname(benick);
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                server.stop();
            }
        });
        Object forever = new Object();
        synchronized (forever) {
            while (true) {
                forever.wait();
            }
        }
    }
}
