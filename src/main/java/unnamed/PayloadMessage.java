package unnamed;

import javax.wireless.messaging.BinaryMessage;

/**
 * Binary message holding its payload by reference. The getter and setter do not copy it.
 */
public final class PayloadMessage extends SmsMessage implements BinaryMessage
{
    public byte[] payload3;
    
    public final byte[] getPayloadData() {
        return this.payload3;
    }
    
    public final void setPayloadData(final byte[] payload3) {
        this.payload3 = payload3;
    }
}
