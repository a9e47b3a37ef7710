/*
 * Registers or re-registers a nickname with a registry server. It tries each configured TCP port
 * and then each HTTP port until one exchange succeeds. The constructor reads transport switches,
 * path, ports, content type, registry host and domain from the connection's settings. Each
 * exchange opens a fresh transport, writes one auth packet, waits for the reply and closes the
 * transport in all cases. On success it records the transport and port that worked and returns the
 * reply's "vaddr" attribute. interrupt sets a flag that makes a waiting exchange give up.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import fenlenix.client.api.transport.http.HttpWrapper;

public final class RegistrationClient
{
    private HttpWrapper httpWrapper;
    private AbstractTransport tcpTransport;
    private boolean tcpDisabled;
    private boolean httpDisabled;
    private boolean secure;
    public String lastTransport;
    public String lastPort;
    private String path;
    private String registry;
    private String domain;
    private final Vector httpPorts;
    private final Vector tcpPorts;
    private String contentType;
    private VipConnection channel;
    /**
     * Set only by interrupt and never cleared, so once it is set every later exchange on this
     * client fails.
     */
    private boolean interrupted;
    
    public RegistrationClient(final VipConnection channel) throws AppException {
        this.tcpDisabled = false;
        this.httpDisabled = false;
        this.secure = false;
        this.path = "/netreg/reg3";
        this.httpPorts = new Vector();
        // Both port lists stay empty unless their setting is present, and a transport with an
        // empty list is skipped entirely.
        this.tcpPorts = new Vector();
        this.contentType = "text/plain;charset=UTF-8";
        this.interrupted = false;
        final Hashtable settings = channel.settings;
        this.channel = channel;
        if ("true".equals(settings.get("v-regnotcp"))) {
            this.tcpDisabled = true;
        }
        if ("true".equals(settings.get("v-regnohttp"))) {
            this.httpDisabled = true;
        }
        if ("true".equals(settings.get("v-regsec"))) {
            this.secure = true;
        }
        final String regPath;
        if ((regPath = (String)settings.get("v-regpath")) != null) {
            this.path = regPath;
        }
        final String httpPortList;
        if ((httpPortList = (String)settings.get("v-regporthttp")) != null) {
            parsePorts(httpPortList, this.httpPorts);
        }
        final String tcpPortList;
        if ((tcpPortList = (String)settings.get("v-regporttcp")) != null) {
            parsePorts(tcpPortList, this.tcpPorts);
        }
        final String regContentType;
        if ((regContentType = (String)settings.get("v-regctype")) != null) {
            this.contentType = regContentType;
        }
        this.registry = (String)settings.get("v-registry");
        this.domain = (String)settings.get("v-domain");
        // Registration is impossible with both transports disabled or without registry and domain,
        // so construction fails with C:ILLARG.
        if ((this.tcpDisabled && this.httpDisabled) || this.registry == null || this.domain == null) {
            throw new AppException("C:ILLARG");
        }
    }
    
    public final String register(final String name, final String password, final Hashtable extra) throws IOException, AppException {
        return this.submitRequest("reg", name, password, extra);
    }
    
    public final String reregister(final String name, final String password, final Hashtable extra) throws IOException, AppException {
        return this.submitRequest("rereg", name, password, extra);
    }
    
    public final void interrupt() {
        this.interrupted = true;
    }
    
    /**
     * A C:COMERR AppException or an IOException moves on to the next port. Any other AppException,
     * such as a server-side code, stops the search at once. Other Throwables are printed and the
     * next port is tried. If every port fails, the result is C:COMERR.
     */
    private String submitRequest(final String operation, final String name, final String password, final Hashtable extra) throws IOException, AppException {
        if (!this.tcpDisabled) {
            for (int i = 0; i < this.tcpPorts.size(); ++i) {
                try {
                    return this.exchange(operation, name, password, extra, true, (String)this.tcpPorts.elementAt(i));
                }
                catch (AppException ex) {
                    if (!"C:COMERR".equals(ex.getMessage())) {
                        throw ex;
                    }
                }
                catch (IOException ex2) {
                    // try the next port
                }
                catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
        if (!this.httpDisabled) {
            for (int j = 0; j < this.httpPorts.size(); ++j) {
                try {
                    return this.exchange(operation, name, password, extra, false, (String)this.httpPorts.elementAt(j));
                }
                catch (AppException ex3) {
                    if (!"C:COMERR".equals(ex3.getMessage())) {
                        throw ex3;
                    }
                }
                catch (IOException ex4) {
                    // try the next port
                }
                catch (Throwable t2) {
                    t2.printStackTrace();
                }
            }
        }
        throw new AppException("C:COMERR");
    }
    
    private String exchange(final String operation, final String name, final String password, Hashtable params, final boolean overTcp, final String port) throws IOException, AppException {
        DataInputStream input = null;
        Object connection = null;
        DataOutputStream dataOutputStream = null;
        StringBuffer sb;
        final Packet reply = new Packet();
        try {
            if (overTcp) {
                this.tcpTransport = (AbstractTransport)Utils.createInstance("fenlenix.client.api.transport.tcp.TcpTransport");
                this.tcpTransport.init(this.channel);
                this.tcpTransport.openConnection(this.secure, this.registry, port);
                input = this.tcpTransport.input;
                dataOutputStream = this.tcpTransport.output;
                sb = new StringBuffer().append(this.secure ? "ssl:" : "tcp:");
            }
            else {
                String portSuffix = "";
                if (!port.equals("80") && !port.equals("443")) {
                    portSuffix = new StringBuffer().append(":").append(port).toString();
                }
                final String url = new StringBuffer().append(this.secure ? "https://" : "http://").append(this.registry).append(this.domain).append(portSuffix).append(this.path).toString();
                this.httpWrapper = (HttpWrapper)Utils.createInstance("fenlenix.client.api.transport.http.HttpWrapper");
                connection = this.httpWrapper.openConnection(url, "POST");
                this.httpWrapper.setRequestProperty(connection, "Content-Type", this.contentType);
                this.httpWrapper.setRequestProperty(connection, "Cache-Control", "no-cache");
                this.httpWrapper.setRequestProperty(connection, "Pragma", "no-cache");
                dataOutputStream = this.httpWrapper.openOutputStream(connection);
                sb = new StringBuffer().append(this.secure ? "https:" : "http:");
            }
            // Protocol tag sent with the request, for example "http:8080" or "ssl:443".
            final String regProto = sb.append(port).toString();
            if (params == null) {
                params = new Hashtable();
            }
            // When the caller passed extra, these four entries are written into that same table,
            // so it gains op, nn, pw and regproto.
            params.put("op", operation);
            params.put("nn", name);
            params.put("pw", password);
            params.put("regproto", regProto);
            Packet.createAuth("003", params).write(dataOutputStream);
            // TCP only flushes because the same socket must stay open for the reply; HTTP closes
            // the output to finish the request body before the response stream is opened.
            if (overTcp) {
                dataOutputStream.flush();
            }
            else {
                dataOutputStream.close();
            }
            if (!overTcp) {
                input = this.httpWrapper.openInputStream(connection);
            }
            // wait up to 30 seconds for the reply
            for (int i = 0; !this.interrupted && i < 60 && input.available() == 0; ++i) {
                // The loop polls every 500 ms and checks the interrupt flag between sleeps. If
                // nothing is available after 60 polls, reading is still attempted.
                Utils.sleep(500L);
            }
            if (this.interrupted) {
                // This IOException is caught in submitRequest, which moves on to the next port.
                // Because the flag stays set, the remaining ports fail the same way and the call
                // ends in C:COMERR.
                throw new IOException("intr");
            }
            reply.read(input);
        }
        finally {
            // the connection and its streams are closed whether the exchange worked or not
            if (overTcp) {
                if (this.tcpTransport != null) {
                    this.tcpTransport.closeConnection();
                }
                this.tcpTransport = null;
            }
            else {
                try {
                    if (input != null) {
                        input.close();
                    }
                    if (dataOutputStream != null) {
                        dataOutputStream.close();
                    }
                }
                catch (IOException ex) {
                    // closing only
                }
                if (connection != null) {
                    this.httpWrapper.closeConnection(connection);
                }
                this.httpWrapper = null;
            }
        }
        // Recorded after the reply is read but before throwIfFatal, so a reply that is then
        // rejected still updates lastTransport and lastPort.
        this.lastTransport = (overTcp ? "socket" : "http");
        this.lastPort = port;
        reply.throwIfFatal();
        return (String)reply.attributes.get("vaddr");
    }
    
    /**
     * Splits on commas without trimming and keeps empty pieces: "80,8080" gives "80" and "8080",
     * while "" or a trailing comma adds an empty entry.
     */
    private static void parsePorts(final String list, final Vector ports) {
        int start = 0;
        int index;
        while ((index = list.indexOf(',', start)) != -1) {
            ports.addElement(list.substring(start, index));
            start = index + 1;
        }
        ports.addElement(list.substring(start));
    }
}
