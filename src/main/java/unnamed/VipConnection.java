package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

/**
 * A {@link javax.wireless.messaging.MessageConnection MessageConnection}
 * implementation that connects to the messaging server.
 */

public final class VipConnection implements MessageConnection {

    /**
     * The address used for outgoing messages that have none;
     * <code>null</code> for an unbound connection.
     */
    public String destination;
    private RegistrationClient registration;
    private MessageManager eventListener;
    /**
     * A table of application parameters; this table is stored in the
     * outbox database.
     */
    public final Hashtable appParams;
    /**
     * A table of connection settings: defaults, configuration and
     * the parameters passed to the constructor.
     */
    public final Hashtable settings = new Hashtable();
    private MessageStore outStorage;
    private MessageStore inStorage;
    /**
     * The storage for all messages to be sent.
     */
    public Client outbound;
    /**
     * The storage for all received messages.
     */
    public Inbox inbound;
    /**
     * The selected transport implementation.
     */
    public Transport transport;
    /**
     * True if and only if the connection has been {@link #close closed}.
     */
    private boolean closed;
    /**
     * True if and only if a {@link #setConnected connection} to the
     * messaging server is open.
     *
     * @see #send
     */
    public boolean connected;
    private int sequence;
    public boolean autoAcknowledge = true;
    private boolean resumable;
    private boolean hasInbound;
    /**
     * When enabled, new messages are created already marked as read.
     */
    public boolean flushMode;
    private final Status outboxFullEvent;
    /**
     * <code>true</code> once the transport has been created and
     * initialized for this connection.
     */
    private boolean registered;

    private long corrCounter;
    private final Vector pendingMessages = new Vector();
    private boolean cancelled;

    /**
     * Create a messaging connection with no extra parameters.
     *
     * @throws AppException if the connection cannot be initialized
     */
    public VipConnection() throws AppException, IOException {
        this(new Hashtable());
    }

    /**
     * Initialize a messaging connection using the specified
     * parameters, which override the configured settings.
     */
    public VipConnection(Hashtable appParams) throws AppException, IOException {
        this.destination = null;
        this.closed = false;
        this.connected = false;
        this.sequence = 0;
        this.flushMode = false;
        this.outboxFullEvent = new Status(4, "Outbox has messages");
        this.registered = false;
        this.appParams = new Hashtable();
        this.corrCounter = System.currentTimeMillis();

        init(appParams, true);
    }

    /**
     * Create a new message of the specified type with no destination.
     * Two types are supported: <code>text</code> and <code>binary</code>.
     *
     * @param msgType the message type
     * @return the created SMS message
     * @throws java.lang.IllegalArgumentException if the message type is not supported
     */
    public final Message newMessage(String msgType) throws IllegalArgumentException {
        SmsMessage msg;

        if (msgType.equals(MessageConnection.TEXT_MESSAGE)) {
            msg = new TextMessageImpl();
        } else if (msgType.equals(MessageConnection.BINARY_MESSAGE)) {
            msg = new PayloadMessage();
        } else {
            throw new IllegalArgumentException("C:NOTSUP");
        }

        // set the message's connection
        msg.connection = this;

        if (flushMode) {
            msg.setRead(true);
        }
        return msg;
    }

    /**
     * Create a new message with the specified type and destination.
     */
    public final Message newMessage(String msgType, String address) {
        Message msg = newMessage(msgType);

        msg.setAddress(address);
        return msg;
    }

    /**
     * Connects to the messaging server or disables the active connection.
     * The transport is created and initialized on first use.
     *
     * @throws IOException  thrown when connecting fails
     * @throws AppException thrown if no nickname is set or if
     *                      disconnecting is not allowed
     */
    public final void setConnected(boolean connected) throws IOException, AppException {
        checkOpen();
        synchronized (this) {
            if (this.connected) {
                if (connected) {
                    return;
                }
                throw new AppException("C:ISTATE");
            }
        }
        if (!registered) {
            if (appParams.get("v-nickname") == null) {
                throw new AppException("C:NONICK");
            }

            initTransport();
            transport.init(this);
            registered = true;
        }
        transport.setEnabled(connected);
        this.connected = connected;
    }

    /**
     * Stops the transport if connected: Transport.stop ends its worker (wakeUp only wakes it).
     */
    private synchronized void disconnect() {
        if (!connected) {
            return;
        }

        connected = false;
        transport.stop();
    }

    /**
     * Send a message to its destination. If the message has no address,
     * this field will be set to {@link #destination this connection's
     * destination}.
     * The message is put into the outbox queue.
     *
     * @param message A message of an unspecified type; only
     *                {@link SmsMessage SMS messages} are supported
     * @throws java.io.IOException if the connection has been closed, if no
     *                             destination is known or if encoding fails
     */
    public final synchronized void send(Message message) throws IOException {
        checkOpen();

        // set the address from this MessageConnection if necessary
        if (message.getAddress() == null) {
            if (destination == null) {
                throw new IOException("C:NODEST");
            }
            ((SmsMessage) message).setAddress(destination);
        }

        try {
            Packet packet = MessageCodec.encode((SmsMessage) message);

            packet.generateId(true, ((SmsMessage) message).retrieved, sequence++);
            // notify application when outbox is nonempty
            fireEvent(outboxFullEvent);
            // put the message into outbox queue
            outbound.send(packet);
        } catch (AppException e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Get the next message, waiting as long as necessary.
     *
     * @throws IOException if this connection has a destination or
     *                     reading fails
     */
    public final Message receive() throws IOException, InterruptedIOException {
        return receiveWithTimeout(Integer.MAX_VALUE);
    }

    /**
     * Get a message from the inbox, or return <code>null</code> if no
     * message arrives within the specified number of milliseconds.
     *
     * @see #receive
     */
    public final Message receiveWithTimeout(int timeout) throws IOException, InterruptedIOException {
        return receiveMessage(timeout, false);
    }

    private Message receiveMessage(int timeout, boolean isRequest) throws IOException, InterruptedIOException {
        if (destination != null) {
            throw new IOException("C:CTCONN");
        }

        // messages queued during a request are returned first
        if (!isRequest && pendingMessages.size() > 0) {
            SmsMessage msg = (SmsMessage) pendingMessages.elementAt(0);
            msg.connection = this;
            pendingMessages.removeElementAt(0);
            return msg;
        }

        Packet packet;

        try {
            packet = inbound.receive(timeout);
        } catch (AppException e) {
            throw new IOException(e.getMessage());
        }
        if (packet == null) {
            if (closed) {
                // closed in another thread
                throw new InterruptedIOException("C:ISTATE");
            }
            // timeout: give up
            return null;
        }

        try {
            SmsMessage msg = MessageCodec.decode(packet);

            msg.connection = this;
            acknowledge(msg);
            return msg;
        } catch (AppException e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Send a message to its destination, and wait for a message
     * that comes back with a matching correlation ID (the
     * <b>vip.msg.corr</b> header).
     * If a {@link #setMessageListener listener} is present, any message
     * without a correlation ID is queued and the listener is notified
     * when this method exits.
     *
     * @return the reply if it arrives in time, <code>null</code> otherwise
     */
    public final Message sendRequest(Message message, int timeout) throws IOException, AppException {
        String corr = "" + (corrCounter++);
        boolean autoConnect = "socket".equals(settings.get("v-transport"));
        MessageListener savedListener = this.messageListener;
        int retries = 3;
        boolean tempConnected = false;

        if (destination != null) {
            throw new AppException("C:CTCONN");
        }
        this.messageListener = null;
        cancelled = false;
        SmsMessage request = (SmsMessage) message;
        Hashtable headers = request.headers;

        headers.put("vip.msg.rr", "" + timeout);
        headers.put("vip.msg.corr", corr);
        send(message);

        if (autoConnect && !connected) {
            setConnected(true);
            tempConnected = true;
        }
        try {
            do {
                long start = System.currentTimeMillis();
                int attempts = 5;
                SmsMessage reply;

                if (!autoConnect && !connected) {
                    while (retries-- > 0) {
                        try {
                            setConnected(false);
                        } catch (IOException e) {
                            continue;
                        }
                        break;
                    }
                    reply = (SmsMessage) receiveMessage(0, true);
                } else {
                    do {
                        // each wait takes only what is left of the timeout
                        reply = (SmsMessage) receiveMessage(
                                Math.max(1, timeout - (int) (System.currentTimeMillis() - start)), true);
                    } while (reply == null && !transport.hasConnected() && attempts-- > 0
                            && System.currentTimeMillis() - start < timeout);
                }
                timeout = (int) (timeout - (System.currentTimeMillis() - start));
                if (timeout < 0) {
                    timeout = 0;
                }
                String replyCorr = reply == null ? null : reply.getHeader("vip.msg.corr");

                if (reply != null) {
                    if (replyCorr == null) {
                        if (savedListener == null) {
                            throw new AppException("C:ISTATE");
                        }
                        // keep unrelated messages for the listener
                        acknowledge(reply);
                        pendingMessages.addElement(reply);
                    } else {
                        if (corr.equals(replyCorr)) {
                            return reply;
                        }
                        if (timeout <= 0) {
                            return null;
                        }
                    }
                } else if (cancelled) {
                    throw new AppException("C:CANCEL");
                }
            } while (timeout > 0);
        } finally {
            if (tempConnected) {
                disconnect();
            }
            this.messageListener = savedListener;
            if (pendingMessages.size() > 0) {
                this.messageListener.notifyIncomingMessage(this);
            }
        }
        return null;
    }

    /**
     * Set the message listener. This is <code>null</code> by default.
     *
     * @throws IOException if this connection has a destination
     */
    public final void setMessageListener(MessageListener listener) throws IOException {
        if (destination != null) {
            throw new IOException("C:CTCONN");
        }

        this.messageListener = listener;
    }

    public MessageListener messageListener = null;

    /**
     * Messages are never segmented.
     */
    public final int numberOfSegments(Message msg) {
        return 1;
    }

    /**
     * Releases the currently allocated resources for this connection.
     *
     * @throws IOException failure while closing the connection
     */
    public final synchronized void close() throws IOException {
        if (closed) {
            return;
        }

        if (registration != null) {
            registration.interrupt();
        }
        try {
            disconnect();
            outbound.disconnect();
            if (destination == null) {
                inbound.disconnect();
            }
        } catch (AppException e) {
            throw new IOException(e.getMessage());
        }
        closed = true;
    }

    /**
     * Apply some default parameters.
     */
    private void applyDefaults() {
        // non-SSL by default
        settings.put("v-sec", "false");
        // application database for message store
        settings.put("v-dbdriver", "persistent");
        settings.put("v-domain", ".messaging.example");
        settings.put("v-registry", "registry");
        // default port for TCP connections
        settings.put("v-regporttcp", "12012");
        // default port for HTTP/WAP connections
        settings.put("v-regporthttp", "8080");
        // no inbox reset at startup (default)
        settings.put("v-resetdb", "false");
    }

    /**
     * Apply all parameters, open the message stores and register
     * if a nickname and password are configured.
     *
     * @param params   parameters that override the configuration
     * @param dispatch whether an inbox is created
     */
    private void init(Hashtable params, boolean dispatch) throws AppException, IOException {
        hasInbound = dispatch;
        applyDefaults();
        Utils.loadConfig(null, settings);
        Utils.copyInto(params, settings);

        if (settings.get("v-appid") == null) {
            throw new AppException("C:NOINIT");
        }

        initStorage();

        String nickname = (String) settings.get("v-nickname");
        String password = (String) settings.get("v-password");

        if (nickname != null && password != null) {
            String org = (String) settings.get("v-org");
            String sender = (String) settings.get("v-sender");

            if (org != null) {
                nickname = org + ':' + nickname;
            }

            if (sender == null) {
                performRegister(nickname, (String) settings.get("v-password"), null, true);
            } else {
                // a valid sender/password combination
                appParams.put("v-nickname", nickname);
                appParams.put("v-sender", sender);
                appParams.put("v-password", password);
                saveParameters();
            }
        }
        // stored transport and port take precedence over the settings
        Object it = appParams.get("v-transport");

        if (it != null) {
            settings.put("v-transport", it);
        }
        it = appParams.get("v-port");
        if (it != null) {
            settings.put("v-port", it);
        }
    }

    private void initStorage() throws AppException {
        if (settings.get("v-dbname") == null) {
            settings.put("v-dbname", settings.get("v-appid"));
        }
        String reset = (String) settings.get("v-resetdb");
        String name = (String) settings.get("v-dbname");
        String dbName = (String) settings.get("v-dbdriver");

        if (dbName.equals("persistent")) {
            dbName = "fenlenix.client.api.storage.pers.PersistentStorage";
        } else if (dbName.equals("volatile")) {
            dbName = "fenlenix.client.api.storage.mem.MemoryStorage";
        }

        outStorage = (MessageStore) Utils.createInstance(dbName);
        outStorage.name = Utils.appName + "Out" + name;
        outbound = new Client(outStorage, this);
        outbound.connect(resumable);
        resumable = outStorage.isNew() || reset.equals("true");
        if (hasInbound) {
            inStorage = (MessageStore) Utils.createInstance(dbName);
            inStorage.name = Utils.appName + "In" + name;
            inbound = new Inbox(inStorage, this);
            inbound.connect(resumable);
        }

        sequence = loadSequence() + 1;
        // restore application parameters
        outStorage.load(appParams);
    }

    /**
     * Acknowledge a received message if auto-acknowledge is enabled.
     */
    private void acknowledge(SmsMessage msg) throws IOException {
        if (!autoAcknowledge) {
            return;
        }
        try {
            msg.acknowledge(true);
        } catch (AppException e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Save application parameters from the current connection.
     */
    public final void saveParameters() {
        if (appParams == null) {
            return;
        }

        try {
            outStorage.save(appParams);
        } catch (AppException e) {
            Utils.log(-2, "MessageConnection", "saveAppParameters", e);
        }
    }

    /**
     * Return true if the connection is resumable or the outbox
     * store reports being closed.
     */
    public final boolean isReady() {
        return resumable || outStorage.isClosed();
    }

    /**
     * Set the event listener; if the transport has pending data,
     * the listener is notified at once.
     */
    public final void setEventListener(MessageManager handler) {
        eventListener = handler;
        if (handler != null && transport != null) {
            if (transport.isConnected()) {
                fireEvent(new Status(1));
                fireEvent(new Status(2));
            }
        }
    }

    public final void fireEvent(Status event) {
        MessageManager handlerRef = eventListener;

        if (handlerRef != null) {
            handlerRef.dispatchEvent(event);
        }
    }

    public final void addReceived(int amount) {
        receivedCount += amount;

    }

    public final void addSent(int amount) {
        sentCount += amount;
    }

    /**
     * Determines whether the destination is unknown.
     */
    public final boolean isUnbound() {
        return (destination == null);
    }

    public final String getNickname() {
        return (String) appParams.get("v-nickname");
    }

    /**
     * Register with the registry service under the given name and
     * password, prefixed with the organization if one is set.
     *
     * @param name     the nickname
     * @param password the password
     */
    public final void register(String name, String password, Hashtable extra, boolean newRegistration) throws AppException, IOException {
        String org = (String) settings.get("v-org");

        if (org != null) {
            name = org + ':' + name;
        }
        appParams.remove("v-sender");

        performRegister(name, password, extra, newRegistration);
    }

    /**
     * Throw if the connection has been closed.
     */
    private void checkOpen() throws IOException {
        if (closed) {
            throw new EOFException("C:ISTATE");
        }
    }

    /**
     * Read the last sequence number stored in the outbox database.
     *
     * @return the sequence number or -1 if the database is empty
     */
    private int loadSequence() throws AppException {
        String text = outStorage.getLastMessageId();

        if (text == null) {
            return -1;
        }
        return Integer.parseInt(text.substring(6));
    }

    /**
     * Choose a transport implementation to instantiate.
     */
    private void initTransport() throws AppException, IOException {
        String host = (String) settings.get("v-host");
        String transportName = (String) settings.get("v-transport");
        String sender = (String) appParams.get("v-sender");
        String transportImpl;

        // derive the host name from the sender ID
        if (host == null) {
            host = "a" + sender.substring(0, 3) + "n" + sender.substring(3, 8);
            settings.put("v-host", host);
        }

        if ("http".equals(transportName)) {
            transportImpl = "fenlenix.client.api.transport.http.HttpTransport";
        } else {
            transportImpl = "fenlenix.client.api.transport.tcp.TcpTransport";
        }

        transport = (Transport) Utils.createInstance(transportImpl);
    }

    private void performRegister(String name, String password, Hashtable extra, boolean newRegistration) throws AppException, IOException {

        registration = new RegistrationClient(this);
        String transportName = (String) settings.get("v-transport");
        String port = (String) settings.get("v-port");
        String alg = (String) settings.get("v-reghash");

        // the colon separates the hash prefix
        if (password.indexOf(':') != -1) {
            throw new AppException("C:BDPASS");
        }

        String pass = hashPassword(password, alg);
        String sender;

        if (newRegistration) {
            sender = registration.register(name, pass, extra);
        } else {
            sender = registration.reregister(name, pass, extra);
        }
        // a plain password is stored as its horner hash
        if (pass.startsWith("plain")) {
            pass = "horner:" + Utils.hashString(password);
        }

        // if the transport was not defined in the settings
        if (transportName == null) {
            appParams.put("v-transport", registration.lastTransport);
            // make it active for this session
            settings.put("v-transport", registration.lastTransport);
        }
        if (port == null) {
            appParams.put("v-port", registration.lastPort);
            settings.put("v-port", registration.lastPort);
        }
        appParams.put("v-nickname", name);
        appParams.put("v-sender", sender);
        appParams.put("v-password", pass);
        saveParameters();
        registration = null;
    }

    private static String hashPassword(String password, String alg) throws AppException {
        String pass;

        if ("horner".equals(alg)) {
            pass = "horner:" + Utils.hashString(password);
        } else if ("md5".equals(alg)) {
            Encodable cipher;

            cipher = (Encodable) Utils.createInstance("fenlenix.client.api.hash.MD5");
            byte[] data = password.getBytes();
            ((java.io.ByteArrayOutputStream) cipher).write(data, 0, data.length);
            pass = "md5:" + Utils.toHex(cipher.toBytes());
        } else if (alg == null || "plain".equals(alg)) {
            pass = "plain:" + password;
        } else {
            throw new AppException("C:NOTSUP", alg);
        }
        return pass;
    }

    private int sentCount;
    private int receivedCount;
}
