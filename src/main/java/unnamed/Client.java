package unnamed;

/**
 * Wraps a MessageStore. receive and available require connect to have been called first.
 */
public class Client
{
    public  MessageStore     transport;
    public VipConnection config;
    private boolean          connected = false;

    public Client(MessageStore transport, VipConnection config)
    {
        this.transport = transport;
        this.config = config;
    }

    public final synchronized void setOption(String name, Object value)
        throws ProtocolException
    {
        transport.setProperty(name, value);
    }

    /**
     * Allowed once per connection. A second call throws "C:ISTATE" until disconnect.
     */
    public synchronized void connect(boolean active) throws ProtocolException
    {
        if (!connected)
        {
            
            transport.setActive(active);
            connected = true;
        }else
            throw new ProtocolException("C:ISTATE");
    }

    public final synchronized void disconnect() throws ProtocolException
    {
        checkConnected();
        transport.wakeWaiters();
        connected = false;
    }

    /**
     * Does not require connect. The message is queued and signalled before config.transport is
     * disconnected.
     */
    public synchronized void send(Message2 message) throws ProtocolException
    {
        
        transport.add(message);
        transport.signal();
        Thread.yield();
        
        if(config.transport != null)
            config.transport.disconnect();
    }

    /**
     * Receive a Message.
     *
     * @return The next Message in the queue.
     * @exception ProtocolException if there is a problem
     *            receiving the message. Also occurs if this is called while the
     *            connection is closed.
     */
    public final Message2 receive(int timeout) throws ProtocolException
    {
        return receiveWithFlags(timeout, 0);
    }

    public final Message2 receiveWithFlags(int timeout, int flags)
        throws ProtocolException
    {
        MessageStore inbox;
        // The lock covers only the state check. The wait happens outside it, so other synchronized
        // calls such as send and disconnect are not blocked while a receive waits.
        synchronized (this)
        {
            checkConnected();
            inbox = transport;
        }
        return inbox.waitForItem(timeout, flags);
    }

    /**
     * Returns how many messages are available for receipt.
     *
     * @return The number of messages available for receipt.
     * @exception ProtocolException if the connection is closed.
     */
    public final synchronized int available() throws ProtocolException
    {
        checkConnected();
        return transport.getCount();
    }

    private void checkConnected() throws ProtocolException
    {
        if (!connected)
        {
            throw new ProtocolException("C:ISTATE");
        }
    }
}
