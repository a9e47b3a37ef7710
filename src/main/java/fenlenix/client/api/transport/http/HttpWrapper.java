/*
 * Thin adapter over the MIDP HttpConnection: HttpTransport holds connections as Object, and each
 * method here casts back to HttpConnection and delegates a single call.
 */
package fenlenix.client.api.transport.http;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 *
 * This is a wrapper for handling the connections to the server. The wrapping introduced for the
 * sake of abstact the differnces between the versions of Micro Edition Platform.
 */
public class HttpWrapper {

    /**
     * An IOException on close is ignored, so callers can close in a finally block without hiding
     * an earlier error.
     */
    public final void closeConnection(Object connection)
    {
        try{
        	((HttpConnection) connection).close();
        }catch(IOException exc){}
    }

    public final int getResponseCode(Object connection) throws IOException
    {
        return ((HttpConnection)connection).getResponseCode();
    }

    public final String getResponseMessage(Object connection) throws IOException
    {
        return ((HttpConnection)connection).getResponseMessage();
    }

    public final long getContentLength(Object connection) throws IOException
    {
 		// Gives -1 when the server sends no length, which HttpTransport reads as unknown.
 		return ((HttpConnection) connection).getLength();
 	}

	public final Object openConnection(String url, String method) throws IOException
    {
        // READ_WRITE allows both writing the request body and reading the response; the method is
        // set while the connection is still in setup, before any stream is opened.
        HttpConnection con = (HttpConnection)Connector.open(url,
														  Connector.READ_WRITE);
        con.setRequestMethod(method);
        return con;
    }

	public final DataInputStream openInputStream(Object connection) throws IOException
    {
        return ((HttpConnection)connection).openDataInputStream();
	}

	public final DataOutputStream openOutputStream(Object connection) throws IOException
    {
        return ((HttpConnection)connection).openDataOutputStream();
    }

	/**
	 * HttpConnection accepts request properties only while still in setup, before the request is
	 * sent.
	 */
	public final void setRequestProperty(Object connection, String key, String value) throws IOException
    {        
        ((HttpConnection)connection).setRequestProperty(key,value);
    }

	public final String getHeaderField(Object connection, String key) throws IOException
    {
        return ((HttpConnection)connection).getHeaderField(key);
    }
}
