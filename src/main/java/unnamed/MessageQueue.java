/*
 * A blocking FIFO of Tuples shared between threads. put appends and wakes one waiter; take waits
 * until a message exists, rechecks after each wake and returns null if the wait throws.
 */
package unnamed;

import java.util.Vector;

public final class MessageQueue
{

  private Vector queue = new Vector();
  private String name;
  
  public MessageQueue(String name) 
  { 
    this.name = name; 
  }

  public final synchronized void put(Tuple message) 
  {
    queue.addElement(message);
    notify();
  }

  public final synchronized Tuple take() 
  {
    // No messages - wait for them.
    while( queue.size() == 0 )
    {
      try { wait(); } 
      catch (Exception e) { return null; }
    }
    Tuple message = (Tuple)queue.elementAt(0);
    queue.removeElementAt(0);
    return message;
  }

  public final synchronized String toString() 
  {
    return name + ": " + queue.toString();
  }
}
