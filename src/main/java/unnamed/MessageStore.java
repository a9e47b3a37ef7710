package unnamed;

import java.util.Hashtable;

public abstract class MessageStore
{

  public String name;
  private boolean wakeupPending = false;

  // Opens the store; force empties an existing one first.
  public abstract void open(boolean force) throws AppException;
  public abstract int getCount() throws AppException;
  public abstract boolean isNew();
  public abstract boolean isClosed(); 

  public abstract Packet getItem(int index) throws AppException;
  
  public abstract String getLastMessageId() throws AppException; 

  public abstract void remove(String messageId, Object storageKey) throws AppException;
  
  public abstract void load(Hashtable settings) throws AppException;
  public abstract void save(Hashtable settings) throws AppException;

  public synchronized void close() throws AppException 
  {
    notifyAll();
  }
  
  public abstract void add(Packet msg) throws AppException;
 
  public final synchronized void signal() 
  { 
    notifyAll(); 
  }
  
  /**
   * Wakes all waiters and sets a flag, so the next waiter that finds no new item returns at once.
   */
  public final synchronized void wakeUp() 
  {
    notifyAll();
    wakeupPending = true;
  }
 
  /**
   * Returns the item at lastSeen if it already exists. Otherwise it returns null at once when
   * timeout is 0 or a wakeUp is pending, clearing that flag. Otherwise it waits up to timeout ms
   * and returns null on timeout or interrupt.
   */
  public final synchronized Packet waitForItem(int timeout, int lastSeen) throws AppException 
  {
    if( lastSeen < getCount() ) 
    {
      return getItem(lastSeen);
    }
    if( timeout == 0 || wakeupPending ) 
    {
      wakeupPending = false;
      return null;
    }
    Packet msg = null;
    try {
      wait(timeout);
      if( lastSeen < getCount() ) 
      {
        msg = getItem(lastSeen);
      }
    } catch (InterruptedException ie) { 
      // Interrupted: return nothing.
    }
    return msg;
  }
}
