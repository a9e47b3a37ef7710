/*
 * Process-wide singleton that sends requests and one-way packets to a configured backend nickname
 * over a VipConnection. It routes incoming packets and connection status events to a SocialClient.
 * The constructor reads four required settings. The channel is created lazily, and ensureOpen also
 * switches it to connected. encodePacket serializes outgoing InfoContainers into binary
 * PayloadMessages addressed to the backend; decodePacket turns replies and incoming messages back
 * into containers, adding sender and transport headers. close drops the channel and the singleton,
 * so the next getInstance builds a fresh manager.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

public final class MessageManager implements MessageListener
{
    /**
     * Null until first use and again after a successful close.
     */
    private VipConnection channel;
    private static MessageManager instance;
    private String backendNickname;
    private int requestTimeout;
    private int requestTtl;
    /**
     * Copied into the read flag of every request message.
     */
    private boolean guaranteed;
    public SocialClient listener;
    private final Hashtable properties;
    private String clientNickname;
    
    /**
     * The arguments are used only when no instance exists; later calls return the existing manager
     * and ignore them until close clears it.
     */
    public static synchronized MessageManager getInstance(final String profile, final String clientNickname, final String appVersion) throws AppException {
        if (MessageManager.instance == null) {
            MessageManager.instance = new MessageManager(profile, clientNickname, appVersion);
        }
        return MessageManager.instance;
    }
    
    public final synchronized void close() {
        if (this.channel != null) {
            try {
                this.channel.close();
                // The reference is cleared only when close succeeds; on IOException the old
                // channel stays referenced, though the singleton is still dropped below.
                this.channel = null;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        MessageManager.instance = null;
    }
    
    public final void clearNickname() throws AppException {
        if (this.channel == null) {
            // Unlike the sending methods, this does not create a channel and fails when none
            // exists.
            throw new AppException("M:ISTATE", "Connection not initialized");
        }
        final Hashtable appParams = this.channel.appParams;
        // The nickname is removed from the application parameters, and saveParameters persists the
        // change.
        appParams.remove("v-nickname");
        this.channel.saveParameters();
    }
    
    public final InfoContainer request(final String id, final String service, final String command, final Hashtable headers, final String locale) throws AppException {
        this.ensureOpen();
        final InfoContainer infoContainer = new InfoContainer();
        if (headers != null) {
            // The caller's table is assigned directly, not copied, so headers added below go into
            // the same Hashtable object the caller passed.
            infoContainer.headers = headers;
        }
        if (id != null) {
            infoContainer.setHeader("vip.id", id);
        }
        final StringBuffer sb = new StringBuffer();
        sb.append("requesting ID ").append(id).append(" from ").append(service);
        infoContainer.setHeader("vip.srv", service);
        infoContainer.setHeader("vip.cmd", command);
        if (locale != null) {
            infoContainer.setHeader("lc", locale);
        }
        final PayloadMessage payloadMessage = this.encodePacket(infoContainer);
        payloadMessage.retrieved = false;
        payloadMessage.read = this.guaranteed;
        payloadMessage.setTimeToLive(this.requestTtl);
        final PayloadMessage reply;
        try {
            // Blocks for up to requestTimeout waiting for the reply. A null result means no reply
            // arrived and becomes M:TIMOUT, while transport failures become M:COMERR.
            reply = (PayloadMessage)this.channel.sendRequest(payloadMessage, this.requestTimeout);
        }
        catch (IOException ex) {
            throw new AppException("M:COMERR", ex);
        }
        if (reply == null) {
            throw new AppException("M:TIMOUT");
        }
        final InfoContainer response = decodePacket(reply);
        final String responseId = response.getId();
        // A reply whose ID is "c:err" carries an error: the data of its first item becomes the
        // exception code, which Localizer can then turn into text.
        if (responseId != null && responseId.equals("c:err")) {
            throw new AppException((String)response.getItem(0).data);
        }
        return response;
    }
    
    public final void send(final String service, final String command, final Hashtable headers) throws AppException {
        this.ensureOpen();
        final InfoContainer infoContainer = new InfoContainer();
        // The headers go into a fresh container before service and command are set on it.
        Utils.copyInto(headers, infoContainer.headers);
        this.sendPacket(service, command, infoContainer);
    }
    
    /**
     * One-way send: nothing waits for or reads a reply. The service and command headers are set on
     * the caller's container before encoding.
     */
    public final void sendPacket(final String service, final String command, final InfoContainer infoContainer) throws AppException {
        this.ensureOpen();
        try {
            infoContainer.setHeader("vip.srv", service);
            infoContainer.setHeader("vip.cmd", command);
            this.channel.send(this.encodePacket(infoContainer));
        }
        catch (IOException ex) {
            throw new AppException("M:COMERR", ex);
        }
    }
    
    /**
     * Creates the channel without connecting it and registers this object as both message and
     * event listener. ensureOpen, by contrast, registers only the message listener when it is the
     * one that creates the channel.
     */
    private VipConnection ensureChannel() throws AppException {
        try {
            if (this.channel == null) {
                this.channel = new VipConnection(this.properties);
                this.channel.setMessageListener(this);
                this.channel.setEventListener(this);
            }
            return this.channel;
        }
        catch (IOException ex) {
            // The IOException cause is not passed on; only the F:INTERN code reaches the caller.
            throw new AppException("F:INTERN");
        }
    }
    
    public final String getLocalAddress() throws AppException {
        final String nickname;
        if ((nickname = this.ensureChannel().getNickname()) == null) {
            return null;
        }
        // Returns null while the channel has no nickname; otherwise the nickname is prefixed with
        // a fixed scheme string.
        return new StringBuffer().append("fenlenix:").append(nickname).toString();
    }
    
    public final void register(final String name, final String password, final Hashtable extra, final boolean newRegistration) throws AppException {
        try {
            if (this.channel == null) {
                this.channel = new VipConnection(this.properties);
                this.channel.setMessageListener(this);
                this.channel.setEventListener(this);
            }
        }
        catch (IOException ex) {
            throw new AppException("F:INTERN");
        }
        try {
            // Registration is delegated to the channel; an IOException from it surfaces as
            // M:COMERR.
            this.channel.register(name, password, extra, newRegistration);
        }
        catch (IOException ex2) {
            throw new AppException("M:COMERR", ex2);
        }
    }
    
    public final void notifyIncomingMessage(final MessageConnection connection) {
        try {
            final VipConnection vipConnection = (VipConnection)connection;
            PayloadMessage payloadMessage;
            // drain all pending messages, passing them on when someone listens
            while ((payloadMessage = (PayloadMessage)vipConnection.receiveWithTimeout(0)) != null) {
                // Messages received while no listener is set are still taken off the connection
                // and discarded. Any exception stops the draining and is only printed.
                if (this.listener != null) {
                    this.listener.handleIncoming(decodePacket(payloadMessage));
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Maps status codes to AppController calls; for example, code 6 (fired by Inbox) turns on the
     * input indicator. listener must be non-null because its controller is read directly, and
     * codes not listed here are ignored.
     */
    public final void dispatchEvent(final Status status) {
        final int code = status.code;
        final AppController appController;
        if ((appController = this.listener.listener) == null) {
            return;
        }
        if (code == 2) {
            appController.showConnectIcon();
        }
        else if (code == -3) {
            appController.showDisconnectIcon();
        }
        else if (code == 5) {
            appController.clearOutputActive();
        }
        else if (code == 4) {
            appController.setOutputActive();
        }
        else if (code == 7) {
            appController.clearInputActive();
        }
        else if (code == 6) {
            appController.setInputActive();
        }
        else if (code == -4) {
            appController.waitAndExit();
        }
        else if (code == 9) {
            appController.showStatus(status.message);
        }
        else if (code == -1) {
            appController.handleError("", status.cause);
        }
    }
    
    /**
     * Synchronized so that concurrent callers cannot create two channels or connect twice.
     */
    public final synchronized void ensureOpen() throws AppException {
        try {
            if (this.channel == null) {
                this.channel = new VipConnection(this.properties);
                this.channel.setMessageListener(this);
            }
            if (!this.channel.connected) {
                // Connects only when the channel is not already connected, and then enables
                // flushMode.
                this.channel.setConnected(true);
                this.channel.flushMode = true;
            }
        }
        catch (IOException ex) {
            throw new AppException("F:INTERN");
        }
    }
    
    private MessageManager(final String profile, final String clientNickname, final String appVersion) throws AppException {
        this.properties = new Hashtable();
        final Hashtable hashtable = new Hashtable();
        // Each of the four keys below is required. A missing key throws M:CONFIG with the key
        // name, and the two numeric values go through Integer.parseInt, so a non-numeric value
        // throws NumberFormatException.
        Utils.loadConfig((String)null, hashtable);
        if ((this.backendNickname = (String)hashtable.get("x-benick")) == null) {
            throw new AppException("M:CONFIG", "x-benick");
        }
        final String timeoutValue;
        if ((timeoutValue = (String)hashtable.get("x-reqtimeout")) == null) {
            throw new AppException("M:CONFIG", "x-reqtimeout");
        }
        this.requestTimeout = Integer.parseInt(timeoutValue);
        final String ttlValue;
        if ((ttlValue = (String)hashtable.get("x-reqttl")) == null) {
            throw new AppException("M:CONFIG", "x-reqttl");
        }
        this.requestTtl = Integer.parseInt(ttlValue);
        final String guaranteedValue;
        if ((guaranteedValue = (String)hashtable.get("x-guaranteed")) == null) {
            throw new AppException("M:CONFIG", "x-guaranteed");
        }
        // Only the exact string "true" enables guaranteed requests; any other value disables them.
        this.guaranteed = guaranteedValue.equals("true");
        // profile must be non-null, since Hashtable.put rejects null values.
        this.properties.put("v-profile", profile);
        if (appVersion != null) {
            this.properties.put("v-appversion", appVersion);
        }
        this.clientNickname = clientNickname;
    }
    
    private static InfoContainer decodePacket(final PayloadMessage payloadMessage) throws AppException {
        final ByteArrayInputStream in = new ByteArrayInputStream(payloadMessage.data);
        final DataInputStream dataInputStream = new DataInputStream(in);
        final String header;
        // The container takes its ID from the vip.id header when present, which request then
        // checks against "c:err".
        final InfoContainer infoContainer = ((header = payloadMessage.getHeader("vip.id")) == null) ? new InfoContainer() : new InfoContainer(header);
        try {
            infoContainer.readFrom(dataInputStream);
        }
        catch (IOException ex) {
            // A payload that cannot be parsed is reported as F:BDDATA.
            throw new AppException("F:BDDATA");
        }
        // The sender address is stored as vip.frm, and then the message's own headers are added.
        // The cast is valid because PayloadMessage extends SmsMessage.
        infoContainer.setHeader("vip.frm", payloadMessage.getAddress());
        Utils.copyInto(((SmsMessage)payloadMessage).headers, infoContainer.headers);
        return infoContainer;
    }
    
    private PayloadMessage encodePacket(final InfoContainer infoContainer) throws AppException {
        // Encoding itself calls ensureOpen, so every path that builds a packet also creates and
        // connects the channel.
        this.ensureOpen();
        final PayloadMessage payloadMessage = (PayloadMessage)this.channel.newMessage("binary");
        // byteCount only sizes the initial buffer; the stream still grows if the written data is
        // larger.
        final ByteArrayOutputStream out = new ByteArrayOutputStream(infoContainer.byteCount);
        final DataOutputStream dataOutputStream = new DataOutputStream(out);
        try {
            infoContainer.writeTo(dataOutputStream);
        }
        catch (IOException ex) {
            throw new AppException("F:INTERN");
        }
        // Every outgoing packet is addressed to the backend nickname from the configuration.
        payloadMessage.setAddress(this.backendNickname);
        payloadMessage.data = out.toByteArray();
        return payloadMessage;
    }
}
