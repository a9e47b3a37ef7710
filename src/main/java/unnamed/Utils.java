/*
 * Static helpers for level- and tag-filtered logging, sleeping, runtime class checks and
 * reflective creation, string hashing, hex encoding, reading key=value config resources and
 * copying hashtables. loadConfig is a character-by-character state machine that fills the caller's
 * table.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public final class Utils 
{
	public static String version = "2.2.3b3";
	public static String appName = "Sampleco";
	
	private static Logger logger = new Logger();
	private static int logLevel = 0;
	private static String logTag = null;
			
	private static final boolean isLoggable(int level, String tag)
	{
		// Levels 0 and below always pass. A positive level passes only when a logger exists, the
		// level is at most logLevel, and either no tag filter is set or the tag matches it.
		if( level > 0 && (logger == null || level > logLevel || logTag != null && ! logTag.equals(tag)) )
			return false;
				
		return true;
	}

	public static final void log(int level, String tag, String method, Object msg)
	{
		if(isLoggable(level, tag))
			logger.log(level, tag, method, msg);
		
		if( level <= -2 )
			new StringBuffer().append("").append(msg).toString();
	}
	
	public static final void log(int level, String tag, String method, Object msg, Object msg2)
	{
		if( isLoggable(level, tag) )
			logger.logPair(level, tag, method, msg, msg2);
		
		if( level <= -2 )
			new StringBuffer().append("").append(msg).append(msg2).toString();
	}
	
	public static void sleep(long p_timeout)
	{
		try 
		{
			Thread.sleep(p_timeout);
		} 
		catch(Exception ignore) 
		{
		}
	}
	
	public static boolean hasPushRegistry()
	{
		try 
		{
			// Probing by class name reports whether the platform offers the push registry API,
			// without linking to it directly.
			Class.forName("javax.microedition.io.PushRegistry");
			return true;
		}
		catch(Throwable e) 
		{
			return false;
		}
	}
	
	public static Object createInstance(String p_classname) throws AppException
	{
		String locCause = "C:NOTSUP class " + p_classname;
		
		try
		{
			Class cls = Class.forName(p_classname);
			if( cls == null )
				throw new AppException(locCause);
		
			// Any failure, such as a missing class or no accessible no-argument constructor,
			// becomes the same AppException without the original cause.
			return cls.newInstance();		
		}
		catch(Throwable t)
		{
			throw new AppException(locCause);
		}
	}
	
	/**
	 *	Creates a hash value from an arbitrary string.
	 */
	public static long hashString(String s) 
	{		
		byte bytes[] = s.getBytes();
		int numBytes = bytes.length;
		
		if( numBytes == 0 ) 		
			return 0;		
		else 
		{			
			// Each step multiplies by 32 and adds the next byte, which is signed. For example,
			// "ab" gives 97*32+98 = 3202.
			long x = bytes[0];		
			for( int i = 1; i < numBytes; i++ ) 			
				x = (x * 32 + bytes[i]) % Long.MAX_VALUE;
			
			return x;
		}		
	}
	
	public static String toHex(byte []digest)
	{
		StringBuffer result = new StringBuffer(digest.length * 2);
		String hex = "0123456789ABCDEF";
		
		for( int i = 0; i < digest.length; i++ )
		{
			// The high nibble comes first, in upper case: byte 0x3C becomes "3C".
			result.append(hex.charAt((digest[i] & 0xff) >> 4));
			result.append(hex.charAt(digest[i] & 0xf));
		}
		
		return result.toString();
	}
	
	public static boolean loadConfig(String filePath, Hashtable parms)
	{
		InputStream confFile;
		int nextChar;
		boolean foundValue, readingKey, reset;
		StringBuffer parmBuff = new StringBuffer(80);
		String paramName = null;
		String paramValue = null;
		
		reset = false;
		readingKey = true;
				
		if( filePath == null )
			filePath = "/fenlenix.conf";
		
		// A missing resource logs and returns false, while a read error below is logged and still
		// returns true.
		if( ( confFile = version.getClass().getResourceAsStream(filePath) ) == null )
		{			
			log(1, "", "loadConfig", "no conf file: " + filePath);
			return false;
		}
		
		try {	
			while(true) {
				nextChar = confFile.read();
				
				if( nextChar == '=' && readingKey ) {
					// A line starting with '=' is ignored up to its end. Later '=' belong to the value.
					if( parmBuff.length() == 0 ) {						
						reset = true;
					} else {
						paramName = parmBuff.toString();
						parmBuff.setLength(0);
						readingKey = false;
					}
				} else if( nextChar == '\n' ||
						   nextChar == '\r' ||
						   nextChar == -1 ) {					
					// A line end or end of input closes the value. A line with no '=' is dropped,
					// because paramName is still null.
					if( paramName != null ) 
						paramValue = parmBuff.toString();
					
					parmBuff.setLength(0);
			 		reset = false;			 		
				} else if( nextChar == '#' ) { 
					// '#' stops non-blank characters from being appended until the line ends, so
					// text after it is left out of the key or value.
					reset = true;
				} else if( nextChar == ' ' ||
						 nextChar == '\t' ) {
					// Blanks are dropped from keys but kept in values: "a = b" stores key "a" with
					// value " b".
					if( !readingKey )
						parmBuff.append((char)nextChar);
				} else {
					if( !reset )						
						parmBuff.append((char)nextChar);			
				}
				
				if( paramName != null && paramValue != null ) {
					readingKey = true;
					parms.put(paramName, paramValue);					
					paramName = null;
					paramValue = null;
				}
				
				if( nextChar == -1 ) break;
			}
			
			confFile.close();
		}	
		catch( IOException ioe ) {
			log(-2, "", "loadConfig", "reading " + filePath, ioe);
		}
		
		return true;
	}
	
	/**
	 * Clones a Hashtable
	 */
	public static Hashtable copyTable(Hashtable parms)
	{
		Hashtable parmsCopy = new Hashtable(parms.size());
		Enumeration e = parms.keys();
		
		while( e.hasMoreElements() )
		{
			Object key = e.nextElement();
			// Keys and values are shared with the source table, not duplicated.
			parmsCopy.put(key, parms.get(key));
		}
		
		return parmsCopy;
	}
	
	public static void copyInto(Hashtable src, Hashtable dst)
	{
		Enumeration e = src.keys();
		
		while( e.hasMoreElements() )
		{		
			String key = (String)e.nextElement();
			// Existing keys in dst are overwritten. Keys must be Strings, or the cast throws
			// ClassCastException.
			dst.put(key, src.get(key));
		}		
	}
}
