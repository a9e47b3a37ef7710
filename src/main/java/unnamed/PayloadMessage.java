/*
 * Binary message whose payload is a public byte array, reachable directly or through the
 * BinaryMessage accessors.
 */
package unnamed;

import javax.wireless.messaging.BinaryMessage;

public final class PayloadMessage extends SmsMessage implements BinaryMessage
{
    public byte[] data;
    
    public final byte[] getPayloadData() {
        return this.data;
    }
    
    public final void setPayloadData(final byte[] data) {
        this.data = data;
    }
}
