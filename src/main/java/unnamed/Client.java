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
        throws AppException
    {
        transport.setProperty(name, value);
    }

    /**
     * Allowed once per connection. A second call throws "C:ISTATE" until disconnect.
     */
    public synchronized void connect(boolean active) throws AppException
    {
        if (!connected)
        {
            
            transport.setActive(active);
            connected = true;
        }else
            throw new AppException("C:ISTATE");
    }

    public final synchronized void disconnect() throws AppException
    {
        checkConnected();
        transport.wakeWaiters();
        connected = false;
    }

    /**
     * Does not require connect. The message is queued and signalled before config.transport is
     * disconnected.
     */
    public synchronized void send(Packet message) throws AppException
    {
        
        transport.add(message);
        transport.signal();
        Thread.yield();
        
        if(config.transport != null)
            config.transport.stop();
    }

    /**
     * Receive a Message.
     *
     * @return The next Message in the queue.
     * @exception AppException if there is a problem
     *            receiving the message. Also occurs if this is called while the
     *            connection is closed.
     */
    public final Packet receive(int timeout) throws AppException
    {
        return receiveWithFlags(timeout, 0);
    }

    public final Packet receiveWithFlags(int timeout, int flags)
        throws AppException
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
     * @exception AppException if the connection is closed.
     */
    public final synchronized int available() throws AppException
    {
        checkConnected();
        return transport.getCount();
    }

    private void checkConnected() throws AppException
    {
        if (!connected)
        {
            throw new AppException("C:ISTATE");
        }
    }
}
