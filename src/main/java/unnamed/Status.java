/*
 * Status event value: a numeric code with a message prefixed by that code in brackets, or code -1
 * wrapping a local exception.
 */
package unnamed;

public final class Status
{
	public int code;
	public String message;
	public Throwable cause;

	public Status(int code)
	{
		// Status(7) gives the message "[7] Type=7".
		this(code, "Type=" + code);
	}
	
	public Status(int code, String message) 
	{
		this.code = code;
		this.message = "[" + code + "] " + message;		
	}
	
	public Status(Throwable cause) 
	{
		this.code = -1;
		this.message = "Local exception";
		this.cause = cause;
	}
	
	public final String toString() 
	{
		return message;
	}
}
