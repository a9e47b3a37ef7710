package unnamed;

import java.io.IOException;

/**
 * Encodes messages to packets and decodes them back.
 */
public final class MessageCodec {

    /**
     * Encodes the supplied message to the correct packet type.
     */
    public static Packet encode(Message2 msg) throws IOException {
        String cn = msg.getClass().getName();
        // The name is checked before the instanceof test because an admin message is also a
        // BinaryMessage2 and would otherwise get TAG_BB. Any class name containing "AdminMessage"
        // matches.
        if (cn.indexOf("AdminMessage") != -1) {
            return encodeTyped((BinaryMessage2)msg, Packet.TAG_AB);
        } else if (msg instanceof BinaryMessage2) {
            return encodeTyped((BinaryMessage2)msg, Packet.TAG_BB);
        } else if (msg instanceof TextMessage2) {
            return encodeText((TextMessage2)msg);
        } else {
            Packet pkt = new Packet(Packet.TAG_HA);
            copyHeader(pkt, msg);
            return pkt;
        }
    }

    private static Packet encodeTyped(BinaryMessage2 msg, byte[] tag) throws IOException {
        Packet pkt = new Packet(tag);
        copyHeader(pkt, msg);
        pkt.payload = msg.payload3;
        // A null payload is sent as an empty array, so every binary packet carries one.
        if (pkt.payload == null) {
            pkt.payload = new byte[0];
        }
        return pkt;
    }

    private static Packet encodeText(TextMessage2 msg) throws IOException {
        Packet pkt = new Packet(Packet.TAG_TU);
        copyHeader(pkt, msg);
        pkt.payload = msg.payload2;
        if (pkt.payload == null) {
            pkt.payload = "";
        }
        return pkt;
    }

    /**
     * Copies the header of the message to the supplied packet.
     */
    private static void copyHeader(Packet pkt, Message2 msg) throws IOException {
        pkt.service = msg.getAddress();
        pkt.user = msg.body == null ? "*/*" : msg.body;
        // The priority is written as a decimal string. applyHeader parses it back and throws
        // NumberFormatException on anything else.
        pkt.domain = "" + msg.priority;
        // read adds "A" and retrieved adds "P". Both give "AP" and neither gives "".
        pkt.action = "" + (msg.read ? "A" : "") + (msg.retrieved ? "P" : "");
        pkt.messageId = msg.subject;
        pkt.attributes = Reflect.copyTable(msg.headers);
    }

    /**
     * Decodes the message from the supplied packet.
     */
    public static Message2 decode(Packet pkt) throws ProtocolException, IOException {
        byte[] tag = pkt.tag;

        // Only the first byte of the tag decides the message type.
        if (tag[0] == Packet.TAG_BB[0]) {
            return decodeBinary(pkt);
        } else if (tag[0] == Packet.TAG_TU[0]) {
            return decodeText(pkt);
        } else if (tag[0] == Packet.TAG_XU[0])  {
            // XML messages are not supported
            throw new ProtocolException("C:NOTSUP");
        } else if (tag[0] == Packet.TAG_AB[0]) {
            return decodeAdmin(pkt);
        } else {
            Message2 msg = new Message2();
            applyHeader(pkt, msg);
            return msg;
        }
    }

    private static BinaryMessage2 decodeBinary(Packet pkt) throws IOException {
        BinaryMessage2 msg = new BinaryMessage2();
        applyHeader(pkt, msg);
        msg.payload3 = (byte[])pkt.payload;
        return msg;
    }

    private static BinaryMessage2 decodeAdmin(Packet pkt) throws ProtocolException, IOException {
        // The admin class is created by name, so decoding an admin packet needs that class at run
        // time.
        BinaryMessage2 msg = (BinaryMessage2)Reflect.createInstance("com.fenlenix.server.messaging.AdminMessage");
        applyHeader(pkt, msg);
        msg.payload3 = (byte[])pkt.payload;
        return msg;
    }

    private static TextMessage2 decodeText(Packet pkt) throws IOException {
        TextMessage2 msg = new TextMessage2();
        applyHeader(pkt, msg);
        msg.payload2 = pkt.payload.toString();
        return msg;
    }

    private static void applyHeader(Packet pkt, Message2 msg) throws IOException {
        msg.setAddress(pkt.service);
        msg.subject = pkt.messageId;
        msg.body = pkt.user;
        msg.setPriority(Integer.parseInt(pkt.domain));
        msg.read = pkt.action.indexOf('A') >= 0;
        msg.retrieved = pkt.action.indexOf('P') >= 0;
        // The plain payload field comes from extra; the typed payloads are set separately after
        // this.
        msg.payload = pkt.extra;
        msg.headers = pkt.attributes;
    }
}
