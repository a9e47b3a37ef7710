/*
 * Stands in for MicroEmulator's org.microemu.cldc.sms.Connection (microemu-jsr-120 2.0.3), the
 * JSR-120 "sms://" connection, which does nothing (it opens no connection at all). This class
 * takes its place because the stubs jar comes first on the classpath; MicroEmulator's connector
 * finds it by the URL scheme ("org.microemu.cldc." + scheme + ".Connection") and opens it through
 * ConnectionImplementation.openConnection. There is no SMS network: send(Message) prints what the
 * message carried to System.out as one line,
 *     [sms] to +15551234567: TEXT
 * the address without its "sms://" scheme, and the text with line breaks written as \n (a
 * backslash as \\), so that one message is one line. Only text messages are made; nothing is
 * ever received.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {

    private static final String SCHEME = "sms://";

    /** The address of a client connection ("sms://+123"), or null for a server one ("sms://:5000"). */
    private String address;
    private boolean closed;

    public Connection() {
    }

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
            throws IOException {
        if (name == null || !name.startsWith(SCHEME)) {
            throw new IllegalArgumentException("not an sms URL: " + name);
        }
        Connection c = new Connection();
        String host = name.substring(SCHEME.length());
        c.address = (host.length() == 0 || host.charAt(0) == ':') ? null : name;
        return c;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, String address) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("only text messages: " + type);
        }
        SmsText message = new SmsText();
        message.setAddress(address);
        return message;
    }

    public int numberOfSegments(Message message) {
        String text = (message instanceof TextMessage) ? ((TextMessage) message).getPayloadText() : null;
        int length = (text == null) ? 0 : text.length();
        return length <= 160 ? 1 : (length + 152) / 153;
    }

    public Message receive() throws IOException {
        checkOpen();
        throw new IOException("sms: no SMS network to receive from");
    }

    public void send(Message message) throws IOException {
        checkOpen();
        if (message == null) {
            throw new NullPointerException("message is null");
        }
        if (!(message instanceof TextMessage)) {
            throw new IllegalArgumentException("only text messages");
        }
        String to = message.getAddress();
        if (to == null) {
            throw new IllegalArgumentException("message has no address");
        }
        if (to.startsWith(SCHEME)) {
            to = to.substring(SCHEME.length());
        }
        String text = ((TextMessage) message).getPayloadText();
        System.out.println("[sms] to " + to + ": " + oneLine(text == null ? "" : text));
    }

    public void setMessageListener(MessageListener listener) throws IOException {
        checkOpen();
        // Nothing ever arrives.
    }

    public void close() throws IOException {
        closed = true;
    }

    private void checkOpen() throws IOException {
        if (closed) {
            throw new IOException("sms connection is closed");
        }
    }

    private static String oneLine(String text) {
        StringBuffer sb = new StringBuffer(text.length() + 8);
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '\\') {
                sb.append("\\\\");
            } else if (ch == '\n') {
                sb.append("\\n");
            } else if (ch == '\r') {
                sb.append("\\r");
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    /** The TextMessage this connection makes. */
    private static final class SmsText implements TextMessage {
        private String address;
        private String text;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return null; // set on received messages only
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
