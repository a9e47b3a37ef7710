package unnamed;

/**
 * Every operation except isEnabled and close can fail with AppException.
 */
public interface Session
{
    InfoContainer load(final String id) throws AppException;
    
    void save(final InfoContainer container) throws AppException;
    
    boolean remove(final String id) throws AppException;
    
    void clear() throws AppException;
    
    void setEnabled(final boolean enabled) throws AppException;
    
    boolean isEnabled();
    
    void close();
}
