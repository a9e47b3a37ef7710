/*
 * Reader over an in-memory string. Each read() call returns the next character and advances a
 * position, then returns -1 once the string's length is reached.
 */
package unnamed;

import java.io.IOException;
import java.io.Reader;

public final class StringTextReader extends Reader
{
	private String text;
	private int position = 0;
	private int length;
	
	public StringTextReader(String p_text)
	{
		this.text = p_text;
		// The length is fixed at construction. A null text throws NullPointerException here.
		this.length = p_text.length();
	}
	
	public final void close() throws IOException 
	{		
	}
	
	public final int read() throws IOException
	{
		int ch = -1;
		
		if( this.position < length )
			ch = text.charAt(this.position++);

		return ch;
	}
	
	public final int read(char[] p_chars, int p_pos, int p_len) throws IOException
	{
		return -1;
	}	
	
}
