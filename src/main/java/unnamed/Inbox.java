/*
 * Client for incoming packets. It drops a packet whose message ID equals the last one seen.
 * Otherwise it signals input activity on the connection, passes the packet to Client.send, records
 * its ID, and then notifies the connection's message listener. After a connect, the ID used for
 * the duplicate check comes from the message store.
 */
package unnamed;

import javax.wireless.messaging.MessageListener;

public final class Inbox extends Client
{
    private String lastMessageId;
    
    public Inbox(final MessageStore messageStore, final VipConnection vipConnection) {
        super(messageStore, vipConnection);
    }
    
    public final void send(final Packet message) throws AppException {
        // Only the single most recent ID is kept, so only a repeat of the immediately preceding
        // packet is dropped.
        if (this.lastMessageId != null && message.messageId.equals(this.lastMessageId)) {
            Utils.log(-2, "Inbox", "put", new StringBuffer().append("dup message ID: ").append(this.lastMessageId).toString());
            return;
        }
        final MessageListener messageListener = (this.connection == null) ? null : this.connection.messageListener;
        if (this.connection != null) {
            // Status code 6 is what MessageManager.dispatchEvent maps to setInputActive.
            this.connection.fireEvent(new Status(6));
        }
        super.send(message);
        // The ID is recorded only after super.send returns, so a packet whose send threw is not
        // treated as a duplicate when it arrives again.
        this.lastMessageId = message.messageId;
        if (this.connection != null && messageListener != null) {
            messageListener.notifyIncomingMessage(this.connection);
        }
    }
    
    public final void connect(final boolean force) throws AppException {
        super.connect(force);
        // After connecting, duplicate checking carries on from the ID held by the store.
        this.lastMessageId = this.store.getLastMessageId();
    }
}
