package unnamed;

import java.io.IOException;

/**
 * Encodes messages to packets and decodes them back.
 */
public final class MessageCodec {

    /**
     * Encodes the supplied message to the correct packet type.
     */
    public static Packet encode(SmsMessage msg) throws IOException {
        String cn = msg.getClass().getName();
        // The name is checked before the instanceof test because an admin message is also a
        // PayloadMessage and would otherwise get TAG_BB. Any class name containing "AdminMessage"
        // matches.
        if (cn.indexOf("AdminMessage") != -1) {
            return encodeTyped((PayloadMessage)msg, Packet.TAG_AB);
        } else if (msg instanceof PayloadMessage) {
            return encodeTyped((PayloadMessage)msg, Packet.TAG_BB);
        } else if (msg instanceof TextMessageImpl) {
            return encodeText((TextMessageImpl)msg);
        } else {
            Packet pkt = new Packet(Packet.TAG_HA);
            copyHeader(pkt, msg);
            return pkt;
        }
    }

    private static Packet encodeTyped(PayloadMessage msg, byte[] tag) throws IOException {
        Packet pkt = new Packet(tag);
        copyHeader(pkt, msg);
        pkt.payload = msg.data;
        // A null payload is sent as an empty array, so every binary packet carries one.
        if (pkt.payload == null) {
            pkt.payload = new byte[0];
        }
        return pkt;
    }

    private static Packet encodeText(TextMessageImpl msg) throws IOException {
        Packet pkt = new Packet(Packet.TAG_TU);
        copyHeader(pkt, msg);
        pkt.payload = msg.text;
        if (pkt.payload == null) {
            pkt.payload = "";
        }
        return pkt;
    }

    /**
     * Copies the header of the message to the supplied packet.
     */
    private static void copyHeader(Packet pkt, SmsMessage msg) throws IOException {
        pkt.service = msg.getAddress();
        pkt.user = msg.user == null ? "*/*" : msg.user;
        // The priority is written as a decimal string. applyHeader parses it back and throws
        // NumberFormatException on anything else.
        pkt.domain = "" + msg.priority;
        // read adds "A" and retrieved adds "P". Both give "AP" and neither gives "".
        pkt.action = "" + (msg.read ? "A" : "") + (msg.retrieved ? "P" : "");
        pkt.messageId = msg.messageId;
        pkt.attributes = Utils.copyTable(msg.headers);
    }

    /**
     * Decodes the message from the supplied packet.
     */
    public static SmsMessage decode(Packet pkt) throws AppException, IOException {
        byte[] tag = pkt.tag;

        // Only the first byte of the tag decides the message type.
        if (tag[0] == Packet.TAG_BB[0]) {
            return decodeBinary(pkt);
        } else if (tag[0] == Packet.TAG_TU[0]) {
            return decodeText(pkt);
        } else if (tag[0] == Packet.TAG_XU[0])  {
            // XML messages are not supported
            throw new AppException("C:NOTSUP");
        } else if (tag[0] == Packet.TAG_AB[0]) {
            return decodeAdmin(pkt);
        } else {
            SmsMessage msg = new SmsMessage();
            applyHeader(pkt, msg);
            return msg;
        }
    }

    private static PayloadMessage decodeBinary(Packet pkt) throws IOException {
        PayloadMessage msg = new PayloadMessage();
        applyHeader(pkt, msg);
        msg.data = (byte[])pkt.payload;
        return msg;
    }

    private static PayloadMessage decodeAdmin(Packet pkt) throws AppException, IOException {
        // The admin class is created by name, so decoding an admin packet needs that class at run
        // time.
        PayloadMessage msg = (PayloadMessage)Utils.createInstance("com.fenlenix.server.messaging.AdminMessage");
        applyHeader(pkt, msg);
        msg.data = (byte[])pkt.payload;
        return msg;
    }

    private static TextMessageImpl decodeText(Packet pkt) throws IOException {
        TextMessageImpl msg = new TextMessageImpl();
        applyHeader(pkt, msg);
        msg.text = pkt.payload.toString();
        return msg;
    }

    private static void applyHeader(Packet pkt, SmsMessage msg) throws IOException {
        msg.setAddress(pkt.service);
        msg.messageId = pkt.messageId;
        msg.user = pkt.user;
        msg.setPriority(Integer.parseInt(pkt.domain));
        msg.read = pkt.action.indexOf('A') >= 0;
        msg.retrieved = pkt.action.indexOf('P') >= 0;
        // The storageKey field comes from extra; the typed payloads are set separately after
        // this.
        msg.storageKey = pkt.extra;
        msg.headers = pkt.attributes;
    }
}
