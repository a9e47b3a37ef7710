package unnamed;

import javax.wireless.messaging.MessageListener;

public final class Inbox extends Client
{
    private String lastMessageId;
    
    public Inbox(final MessageStore messageStore, final VipConnection vipConnection) {
        super(messageStore, vipConnection);
    }
    
    /**
     * Only the immediately previous message ID is checked, and a repeat is logged and dropped.
     * Status 6 is fired before storing, and the listener is notified after storing.
     */
    public final void send(final Packet message2) throws AppException {
        if (this.lastMessageId != null && message2.messageId.equals(this.lastMessageId)) {
            Utils.log(-2, "Inbox", "put", new StringBuffer().append("dup message ID: ").append(this.lastMessageId).toString());
            return;
        }
        final MessageListener messageListener = (this.config == null) ? null : this.config.messageListener;
        if (this.config != null) {
            this.config.fireEvent(new Status(6));
        }
        super.send(message2);
        this.lastMessageId = message2.messageId;
        if (this.config != null && messageListener != null) {
            messageListener.notifyIncomingMessage(this.config);
        }
    }
    
    public final void connect(final boolean b) throws AppException {
        super.connect(b);
        // After connecting, duplicate checking carries on from the ID held by the transport.
        this.lastMessageId = this.transport.getText();
    }
}
