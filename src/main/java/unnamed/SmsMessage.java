/*
 * Holds one received message's address, read flags, priority and a header table, and derives the
 * timestamp and time-to-live from headers. acknowledge removes the message from its connection's
 * inbox at most once, and fires a status event when that inbox becomes empty.
 */
package unnamed;

import java.util.Date;
import java.util.Hashtable;

import javax.wireless.messaging.Message;

public class SmsMessage implements Message
{
	private String address = null;	
	public boolean retrieved = false;
	public boolean read = false;

	public byte  priority = 4; 
	public String messageId = null; 
	public String user = null;
	public Object storageKey;
	public VipConnection connection;	
	private boolean submitted = false;
	public Hashtable headers = new Hashtable();	
		
	public String getAddress() 
	{
		return address;
	}

	public void setAddress(String address)
	{
		this.address = address;
	}
	
	public Date getTimestamp() 
	{
		// The header holds milliseconds as decimal text. A non-numeric value makes parseLong throw
		// NumberFormatException.
		String time = getHeader("vip.msg.tstamp");		
		if( time == null ) return null;
		
		long value = Long.parseLong(time);
		return new Date(value);
	}
	
	public final void setRead(boolean p_read)
	{
		this.read = p_read;
		// Setting read also sets retrieved, and clearing read clears both.
		this.retrieved = p_read;
	}
	
	public final void setPriority(int p_priority)
	{
		// Only 0 to 9 are accepted, so the byte cast cannot change the value.
		if( p_priority >= 0 && p_priority <= 9 )
    		priority = (byte) p_priority;
    	else
    		throw new IllegalArgumentException("C:ILLARG");
	}

	public final void setTimeToLive(int p_ttl)
	{
		if( p_ttl < 0 )
			throw new IllegalArgumentException("C:ILLARG");
		
		setHeader("vip.msg.ttl", "" + p_ttl);
	}
	
	public final void setHeader(String p_param, String p_value)
	{
		headers.put(p_param, p_value);		
	}
	
	public final String getHeader(String p_param)
	{
		return (String)headers.get(p_param);
	}
	
	public final void acknowledge(boolean notifySent) throws AppException
	{		
		// An explicit acknowledgement (notifySent false) is refused when the connection
		// acknowledges automatically. This check runs before the submitted test, so it applies
		// even after an earlier acknowledgement.
		if( !notifySent && connection.autoAcknowledge )
			throw new AppException("C:ISTATE");
			
		if( submitted ) return;
	
		Inbox inbox;
		if( (inbox=connection.inbound) == null )
			throw new IllegalStateException("C:ISTATE");
			
		inbox.remove(messageId, storageKey);	
		// flagged only once sent, so a failed send can be tried again
		this.submitted = true;
	    
	    if( inbox.available() == 0 )
	    	connection.fireEvent(new Status(7));
	}
		
}
