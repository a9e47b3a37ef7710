package unnamed;

/**
 * Every operation except isConnected and disconnect can fail with AppException.
 */
public interface Session
{
    InfoContainer receive(final String p0) throws AppException;
    
    void send(final InfoContainer p0) throws AppException;
    
    boolean contains(final String p0) throws AppException;
    
    void open() throws AppException;
    
    void setConnected(final boolean p0) throws AppException;
    
    boolean isConnected();
    
    void disconnect();
}
