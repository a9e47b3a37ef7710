/*
 * Checked exception with a message and an optional detail, which is either text or a cause.
 * getCause and toString read that detail back.
 */
package unnamed;

public final class AppException extends Exception
{
	private Object detail;
	
	public AppException()
	{
	}
	
	public AppException(String p_msg)
	{
		super(p_msg);
	}
	
	public AppException(String p_msg, String p_detail)
	{
		super(p_msg);
		detail = p_detail;
	}
	
	public AppException(String p_msg, Throwable p_cause) 
	{
		super(p_msg); 
		detail = p_cause;
	}

	public final Throwable getCause() 
	{
		// A text detail gives null here. Only the Throwable constructor supplies a cause.
		return (detail instanceof Throwable) ? (Throwable) detail : null;
	}
	
	public final String toString() 
	{
		return getMessage() + ((detail != null) ? (": " + detail) : "");
	}

}
