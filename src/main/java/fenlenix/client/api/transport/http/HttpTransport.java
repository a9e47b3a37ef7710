/*
 * Exchanges messages with a server over repeated HTTP POST requests. init builds the URL and
 * header values from the connection settings; setEnabled(true) starts a worker thread whose run
 * loop calls poll and then queue.receive with the poll interval until stop clears running. Each
 * request carries a batch from the outbound Client queue written by writeMessages, and each
 * response is parsed by readMessages, which passes data messages to the Inbox sink. Delivery state
 * kept in fields links the two: sent messages leave the queue only after a 200 response, a message
 * needing a reply stays pending until a redirect answers it, and an incoming message needing a
 * reply produces a control message sent with the next request.
 */
package fenlenix.client.api.transport.http;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.AppException;
import unnamed.Client;
import unnamed.Inbox;
import unnamed.Packet;
import unnamed.Status;
import unnamed.Transport;
import unnamed.Utils;
import unnamed.VipConnection;

/**
 * Polling HTTP transport. Messages are exchanged in batches over
 * POST requests.
 */
public class HttpTransport
    implements Transport, Runnable
{
    /** Message service URL */
	public String url;

	/**
	 * Read by init to pick the scheme and default port, so it must be set before init.
	 */
	public boolean secure = false;

	/** basic authorization credentials */
    private String credentials;

	/** value of the reset header */
    private String resetHeader;

	/** Current user */
    private String user;

	/** Current password */
    private String password;

	/** Application identifier */
    private String appId;

    /** Cookie for active session */
    private String cookie;

	/** currently in use session id */
	private String sessionId;

    /**
     * Loop flag for run; cleared by stop and by poll on a 401 or 499 response.
     */
    private boolean running = false;

    /** Poll interval in milliseconds */
    private int pollInterval = 5000;

	/** Maximum amount of messages retrieved in one batch */
    private int batchSize = 5;

	/** Batch size as header value */
    private String batchHeader;

	/** VipConnection implementation */
	private VipConnection connection;

	/** where to send new messages */
    private Inbox sink;

	/** where to read outbound messages */
	private Client queue;

	/** reference to the polling thread */
	private Thread worker;

    /** Id of the sent message waiting for a reply */
    private String pendingId;

    /** Storage key of the sent message waiting for a reply */
    private Object pendingKey;

    /** List of sent messages */
    private final Vector sentMessages = new Vector();

    /** Pending control message */
    private Packet pendingControl;

    // Statistics
	/** Number of request-reply messages sent over HTTP */
	private int sentCount = 0;

	/** Number of request-reply messages received over HTTP */
	private int receivedCount = 0;

	/** Whether the connected events have been fired */
    private boolean connected = false;

    /**
     * Set once poll has opened any connection; reported by hasConnected.
     */
    private boolean requested = false;

	/**
	 * Fired whenever the outbound queue is found empty after a message is removed from it.
	 */
	private final Status outboxEmptyEvent = new Status( 5,
		"Outbox empty" );

	private HttpWrapper http;

    /**
     * Configures the transport from the connection settings.
     */
	public final synchronized void init(VipConnection connection) throws AppException {
        Hashtable localSettings = connection.settings;
        String pass = (String)connection.appParams.get("v-password");

        this.connection = connection;
        sink = connection.inbound;
        queue = connection.outbound;

        // The session id is the current time in milliseconds, fixed for this transport's lifetime
        // and sent as vip.sess.
        sessionId = "" + System.currentTimeMillis();
        resetHeader = connection.isReady() ? "true" : "false";

		String path = (String)localSettings.get("v-httppath");
		String portStr = (String)localSettings.get("v-port");
		int port = (portStr == null) ? (secure ? 8443 : 8080) : Integer.parseInt(portStr);
		String portSuffix = (port == 80 || port == 443) ? "" : (":" + port);

		url =  (secure ? "https://" : "http://") + localSettings.get("v-host") +
				localSettings.get("v-domain") + portSuffix +
				(path == null ? "/servlets/hcs" : path);

		Utils.log( 2, "HttpTransport", "init", "url=" + url );

		String batch = (String)localSettings.get("v-http-batch");
		// Non-numeric batch or poll values throw NumberFormatException out of init.
		if (batch != null)
			batchSize = Integer.parseInt(batch);

		String poll = (String)localSettings.get("v-http-poll");
		if (poll != null)
			pollInterval = Integer.parseInt(poll);

        this.batchHeader = "" + batchSize;

        user = this.connection.getNickname();
        password = pass;

		appId = (String)localSettings.get("v-appid");
		// The Basic authorization value is computed once here from the nickname and password.
		credentials = base64( this.user + ":" + password );

		http = (HttpWrapper) Utils.createInstance("fenlenix.client.api.transport.http.HttpWrapper");
	}

	/**
	 * Enabling starts a new worker thread; disabling runs one synchronous poll, in which failures
	 * throw instead of firing events.
	 */
	public final void setEnabled( boolean enabled ) throws AppException, IOException {
		if (enabled) {
			running = true;
			worker = new Thread(this);
			worker.start();
		} else {
			poll(false);
		}
	}

	/**
	 * Keeps posting requests while something is left: writeMessages filled a batch or stopped at a
	 * message needing a reply, the last response ended with a message, a control message waits, or
	 * a reply is pending. Returns true only when that loop ends; any non-200 response ends it with
	 * false.
	 */
	public final boolean poll(final boolean async) throws IOException, AppException {
		Hashtable localSettings = connection.settings;
		String protoVer = (String)localSettings.get("ver");
		String appVersion = (String)localSettings.get("v-appversion");
		String profile = (String)localSettings.get("v-profile");
		Object connection = null;
		InputStream iStream = null;
		final Status disconnectEvent = new Status(8);
		boolean again;
		boolean requestResult = false;
		do {
			try {
				// Request headers must all be set before the output stream is opened, because
				// HttpConnection accepts them only before the request is sent.
				connection = http.openConnection( url, "POST" );
				requested = true;
				http.setRequestProperty( connection, "Content-Type",
				"text/plain;charset=UTF-8" );
				http.setRequestProperty( connection, "Cache-Control", "no-cache" );
				http.setRequestProperty( connection, "Pragma", "no-cache" );
				http.setRequestProperty( connection, "Connection", "Keep-Alive" );
				http.setRequestProperty( connection, "Authorization",
				"Basic " + credentials );
				http.setRequestProperty( connection, "vip.sess", sessionId );
				if(cookie!=null)
					http.setRequestProperty(connection, "Cookie",cookie);
				http.setRequestProperty( connection, "vip.ver",
				protoVer == null ? "3" : protoVer );
				http.setRequestProperty( connection, "vip.appid", appId );
				http.setRequestProperty( connection, "vip.push", "false" );
				http.setRequestProperty( connection, "vip.batch", batchHeader );
				http.setRequestProperty( connection, "vip.reset", resetHeader );
				// vip.cconn is "true" only when no inbox sink was configured.
				http.setRequestProperty( connection, "vip.cconn",
				String.valueOf(sink == null) );

				if (appVersion != null) {
					http.setRequestProperty( connection, "vip.aver", appVersion );
				}

				if (profile != null) {
					http.setRequestProperty( connection, "vip.prof", profile );
				}

				DataOutputStream out = http.openOutputStream( connection );
				again = writeMessages(out);
				out.close();

				int responseCode = http.getResponseCode(connection);
				long contentLength = http.getContentLength(connection);
				// Fixed amounts are added to the connection's received and sent counters on every
				// exchange, beside the per-message sizes counted by writeMessages and
				// readMessages.
				this.connection.addReceived(260);
				this.connection.addSent(410);
				this.connection.fireEvent(disconnectEvent);

				if (responseCode == 200) {
					iStream = http.openInputStream(connection);
					// The response body begins with one byte read here, before any messages are
					// parsed.
					int firstByte = iStream.read();
					// A 200 response confirms the batch: each message in sentMessages is removed
					// from the queue by its storage key. Messages needing a reply are not in this
					// list; they wait for the redirect handled by readMessages.
					for (Enumeration e = sentMessages.elements(); e.hasMoreElements();) {
						Packet sent = (Packet)e.nextElement();
						queue.remove(sent.messageId, sent.extra);
						if (queue.available() == 0) {
							this.connection.fireEvent(outboxEmptyEvent);
						}
					}

					sentMessages.removeAllElements();

					// getLength gives -1 when the length is unknown, so a length of -1 with a
					// first byte of 0 parses nothing and leaves requestResult false.
					if (contentLength > 1 || firstByte > 0) {
						requestResult = readMessages(new DataInputStream(iStream),
							contentLength);
					} else {
						requestResult = false;
					}
					iStream.close();
					String cookieTmp;
					if((cookieTmp = (http.getHeaderField(connection, "Set-Cookie")) ) != null)
					{
						// Only the name=value part is kept: "sid=abc; Path=/" becomes "sid=abc",
						// which later requests send back as the Cookie header.
						int end = cookieTmp.indexOf(';');
						this.cookie = end >= 0 ? cookieTmp.substring(0, end) : cookieTmp;
					}
					// continue jumps to the while condition after the finally block has closed the
					// connection; every other path below returns false.
					continue;
				}
				// These two codes stop polling for good: fail reports them and running is cleared
				// so run leaves its loop.
				if(responseCode == 499) {
					fail(async, -4, "C:VERSIO" );
					running = false;
					return false;
				} else if (responseCode == 401) {
					fail(async, -5, "C:NOAUTH" );
					running = false;
					return false;
				}

				Utils.log( -2, "HttpTransport", "httpPoll", "HTTP error " +
					responseCode + ": " + http.getResponseMessage(connection)
					+ " url=" + url);
				// Other codes are reported as C:COMERR and the poll waits five seconds before
				// returning false; in synchronous mode fail throws first, so the wait is skipped.
				fail(async, -2, "C:COMERR" );
				Utils.sleep(5000L);
			} finally {
				if (connection != null) {
					http.closeConnection(connection);
				}
				System.gc();
			}
			return false;
		} while (again || requestResult || pendingControl != null ||
		pendingId != null);
		return true;
	}


	/**
	 * Asynchronous callers get a status event and connected is reset, so the next successful poll
	 * fires the connect events again; synchronous callers get an AppException with the same
	 * description.
	 */
	private void fail( boolean async, int code,String description )
		throws AppException
	{

		Utils.log( -2, "HttpTransport", "HttpTransport", description );

		if (async) {
			connection.fireEvent(new Status(code, description));
			connected = false;
		} else {
			throw new AppException(description );
		}
	}

	public void run() {
		do {
			try {
			    // Statuses 1 and 2 fire only on the first successful poll after start or after a
			    // failure.
			    if( poll(true) && !connected )
                {
			        connected = true;
			        connection.fireEvent( new Status( 1 ) );
                    connection.fireEvent( new Status( 2 ) );
                }
			} catch( IOException e ) {
			    // An IOException with message "-36" is retried after five seconds without firing
			    // an event; continue still checks running.
			    if( "-36".equals( e.getMessage()) ) {//no connection
			        Utils.sleep(5000L);
			        continue;
			    }
                connection.fireEvent( new Status( e ) );
			    Utils.sleep(5000L);
			} catch( Throwable e) {
				connection.fireEvent( new Status( e ) );
				Utils.sleep(5000L);
				return;
			}
			try{
				// Between polls the thread calls queue.receive with the poll interval; an
				// AppException there is only logged.
				queue.receive(pollInterval);
			} catch(AppException exc){
                Utils.log( -2, "HttpTransport", "run", exc );
			}
		} while (running);
	}

	/**
	 * Stops the polling thread.
	 */
    public final synchronized void stop() {
		if(worker != null) {
			// running is cleared before wakeUp is called on the queue's store and the worker is
			// joined; an interrupted join is ignored.
			running = false;
			queue.store.wakeUp();
			try{
				worker.join();
			}catch(InterruptedException exc){};
			worker = null;
		}
    }

	public final synchronized boolean isConnected() {
		return connected;
	}

	public final boolean hasConnected() { return requested; }

	public final void wakeUp() {}

    /**
     * Base64 encoding
     */
	public static String base64 (String s) {
		// Base64 with '=' padding over the platform default encoding of s. Each pass of the loop
		// consumes up to three bytes and emits four characters, and the masks keep only the needed
		// bits, so negative bytes are handled. Example: "Ma" is bytes 77 and 97, giving indexes
		// 19, 22 and 4 and then padding: "TWE=".
		byte[] a = s.getBytes();
		int aLen = a.length;

		StringBuffer dst = new StringBuffer((aLen / 3 + 1) * 4);

		final String encoder =
			"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

		for (int i=0; i<aLen; i++) {
			int bits = a[i] << 4 & 0x3F;
			dst.append (encoder.charAt (a[i] >> 2 & 0x3F));
			if (++i < aLen) {
				bits |= a[i] >> 4 & 0x0F;
			}
			dst.append (encoder.charAt (bits));
			if (i < aLen) {
				bits = a[i] << 2 & 0x3F;
				if (++i < aLen) {
					bits |= a[i] >> 6 & 0x03;
				}
				dst.append (encoder.charAt (bits));
			} else {
				// When the second byte was missing, i is stepped past aLen so the final check pads
				// as well.
				i++;
				dst.append ('=');
			}

			if (i < aLen) {
				dst.append (encoder.charAt (a[i] & 0x3f));
			} else {
				dst.append ('=');
			}
		}
		return dst.toString();
	}

	/**
	 * Creates a batch of outgoing messages.
	 * <p>
	 * Outgoing messages are written into the output stream and moved into
	 * the sentMessages list.
	 * <p>
	 * If a sent message requires a reply, its id and storage key are kept in
	 * pendingId and pendingKey and the batch ends there.
	 */
	private boolean writeMessages(DataOutputStream out)
	    throws IOException, AppException
	{
		boolean again = false;
		// Every request body starts with a 0 byte, before any messages.
		out.write(0);

		// A waiting acknowledgement built by readMessages goes first and is cleared, so it is sent
		// only once.
		if (pendingControl != null) {
			pendingControl.write(out);
			pendingControl = null;
		}

		// Example: with batchSize 5 and 8 messages queued, five are written and again is set at i
		// = 4, so poll sends another request; with 3 queued, i never reaches 4 and again stays
		// false.
		int size = Math.min(batchSize, queue.available());
		for (int i=0; i<size; i++) {
			Packet msg = queue.receiveAt(0, i);
            if (msg == null)
                break;

			int msgSize = msg.write(out);
			connection.addSent(msgSize);
			sentCount++; //increase sent message count.

			// A message whose action contains 'A' ends the batch; its id and key are held until a
			// redirect response arrives, and it is not added to sentMessages, so a 200 response
			// alone does not remove it.
			if (msg.action.indexOf('A') >= 0) {
				pendingId = msg.messageId;
				pendingKey = msg.extra;
				again = true;
				break;
			}

			sentMessages.addElement(msg);

            if( i == batchSize - 1 )
                again = true;
		}
		return again;
	}

	/**
	 * Processes a batch of incoming messages.
	 * <p>
	 * Returns true if the last message header read had a non-zero size.
	 */
	private boolean readMessages(DataInputStream is,
	            long available)
	    throws IOException, AppException
	{
		int size = 0;
    	// A length of -1 means unknown, and messages are then read until EOF. Otherwise available
    	// counts down by each message's size and reading stops at 1 or less, one byte being the
    	// leading byte poll already read: a 51-byte body with one 50-byte message ends at 1.
    	boolean unknownSize = available == -1;
        while( unknownSize || available > 1 )
        {
			Packet msg = new Packet();
            try {
				size = msg.read( is );
				connection.addReceived(size);
				available -= size;
            } catch (EOFException e)
			{ if (size > 0) return true; else return false;
			} catch (IOException e) {
				connection.fireEvent( new Status( e ) );
                return false;
			}

			if( msg.isRedirect() )
			{
				// A redirect answers the pending message, which is removed from the queue unless
				// the redirect is a fatal error other than C:NODEST; pendingId is cleared either
				// way.
				if (!msg.isFatalError() || "C:NODEST".equals(msg.properties.get("eid"))) {
					// being tolerant for No Destination Error:
					queue.remove( pendingId, pendingKey );
				}
				pendingId = null;
				if (queue.available() == 0) {
					connection.fireEvent( outboxEmptyEvent );
				}

				if (msg.isFatalError()) {
					String errMsg = (String)msg.properties.get("eid");
					Utils.log( -2, "HttpTransport", "processResponse", errMsg);
					connection.fireEvent( new Status( -2, errMsg ) );
				}
            } else if( msg.isDataTag() ) {
				sink.send( msg );
				receivedCount++;
				// An incoming message needing a reply gets an acknowledgement redirect with code
				// "100" and its id under "mid", sent at the start of the next request; a second
				// such message before that one is sent fails with C:BDDATA.
				if (msg.action.indexOf('A') >= 0) {
					if (pendingControl != null)
						throw new AppException( "C:BDDATA");

					Hashtable at = new Hashtable(1);
					at.put("mid", msg.messageId);
					pendingControl = Packet.createRedirect("100", at);
				}
			}
		}
		// A true result makes poll send another request.
		if (size > 0) return true; else return false;
	}



}
