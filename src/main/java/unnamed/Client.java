package unnamed;

/**
 * Wraps a MessageStore. receive and available require connect to have been called first.
 */
public class Client
{
    public  MessageStore     store;
    public VipConnection connection;
    private boolean          connected = false;

    public Client(MessageStore store, VipConnection connection)
    {
        this.store = store;
        this.connection = connection;
    }

    public final synchronized void remove(String messageId, Object storageKey)
        throws AppException
    {
        store.remove(messageId, storageKey);
    }

    /**
     * Allowed once per connection. A second call throws "C:ISTATE" until disconnect.
     */
    public synchronized void connect(boolean force) throws AppException
    {
        if (!connected)
        {
            
            store.open(force);
            connected = true;
        }else
            throw new AppException("C:ISTATE");
    }

    public final synchronized void disconnect() throws AppException
    {
        checkConnected();
        store.close();
        connected = false;
    }

    /**
     * Does not require connect. The message is queued and signalled before connection.transport is
     * woken up.
     */
    public synchronized void send(Packet message) throws AppException
    {
        
        store.add(message);
        store.signal();
        Thread.yield();
        
        if(connection.transport != null)
            connection.transport.wakeUp();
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
        return receiveAt(timeout, 0);
    }

    public final Packet receiveAt(int timeout, int index)
        throws AppException
    {
        MessageStore inbox;
        // The lock covers only the state check. The wait happens outside it, so other synchronized
        // calls such as send and disconnect are not blocked while a receive waits.
        synchronized (this)
        {
            checkConnected();
            inbox = store;
        }
        return inbox.waitForItem(timeout, index);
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
        return store.getCount();
    }

    private void checkConnected() throws AppException
    {
        if (!connected)
        {
            throw new AppException("C:ISTATE");
        }
    }
}
