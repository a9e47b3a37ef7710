/*
 * Provides a stream transport in which subclasses open, close and read frames, and this class runs
 * the session protocol on top. init copies tuning values and the inbound and outbound queues from
 * a VipConnection, so it must be called before setEnabled. With setEnabled(true), a worker thread
 * loops over three steps: connect sends an "001" login and checks the reply, sendQueued writes
 * queued packets and delivers incoming data packets, and disconnect sends "002". After an
 * IOException the worker reconnects with a growing backoff. stop clears the active flag, wakes any
 * waits and joins the worker.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

public abstract class AbstractTransport
implements Transport, Runnable {
	public Hashtable headers;
	public DataInputStream input;
	public DataOutputStream output;
	
	/**
	 * Sets the ceiling in ms for the reconnect backoff; the v-reconnect setting can change it.
	 */
	private int reconnectDelay = 15000;

	/**
	 * Holds the current wait in ms before a reconnect. It grows by 500 after each IOException up
	 * to reconnectDelay, and a successful login resets it to 1.
	 */
	private int backoff = 1;

	private int pollMin = 200;

	private int pollMax = 10000;

	/**
	 * The interval drops back to pollMin after activity and grows by 50 ms for each idle round, so
	 * going from 200 to the default 10000 takes 196 idle rounds.
	 */
	private int pollInterval = pollMin;

	private boolean replyRequested = false;

	/**
	 * A value of -1 disables pings, and the v-ping setting enables them.
	 */
	private int pingInterval = -1;

	private long lastPing;

	/**
	 * The reconnect backoff waits on this monitor, so stop and wakeUp can cut the wait short.
	 */
	private final Object lock = new Object();

	private int receivedCount = 0;

	private int sentCount = 0;
	
	/**
	 * Opens the underlying stream connection.
	 */
	public abstract void openConnection(boolean encrypted, String address, String port)
	throws IOException;

	/**
	 * Closes the underlying stream connection.
	 */
	public abstract void closeConnection();
	
	/**
	 * Callers treat a return of 0 as "no frame"; any other value is added to the received total.
	 */
	public abstract int readFrame(Packet target, int timeout)
	throws IOException, AppException;
	
	/**
	 * Is true only between a finished connect and the end of the send loop, and isConnected
	 * reports it.
	 */
	private boolean loopRunning = false;

	/**
	 * Integer.parseInt throws NumberFormatException if a setting is not numeric.
	 */
	public final void init(VipConnection conn) throws AppException {
		config = conn;
		resumed = conn.isReady();
		headers = conn.settings;

		messageStore = config.inbound;
		outbox = config.outbound;
		
		String value;
		if((value = (String)headers.get("v-ping")) != null) {
			lastPing = System.currentTimeMillis();
			pingInterval = Integer.parseInt(value);
		}
		
		if((value = (String)headers.get("v-reconnect")) != null)
			reconnectDelay = Integer.parseInt(value);
		
		if((value = (String)headers.get("v-recvto")) != null)
			receiveTimeout = Integer.parseInt(value);
		
		if((value = (String)headers.get("v-discto")) != null)
			disconnectTimeout = Integer.parseInt(value);

		if((value = (String)headers.get("v-idle")) != null) {
			pollMax = Integer.parseInt(value);
			// Keeps pollMin at or below the new pollMax.
			if(pollMin > pollMax)
				pollMin = pollMax;
		}
	}
	
	private Client outbox;

	private Inbox messageStore;

	private VipConnection config;
	
	/**
	 * The same Status instance is fired each time the outbox becomes empty.
	 */
	private final Status outboxEmptyStatus = new Status(5, "Outbox empty");

	private int receiveTimeout = 15000;
	
	private int disconnectTimeout = 5000;

	private boolean connected = false;

	public final boolean hasConnected() {
		return connected;
	}
	
	public final boolean isConnected() {
		return loopRunning;
	}
	
	/**
	 * Clearing active ends run's loops. Waking the outbox store and the lock breaks blocking waits
	 * before the join.
	 */
	public final synchronized void stop() {
		if(!active)
			return;
		active = false;
		outbox.store.wakeUp();
		synchronized(lock) { lock.notify(); }
		try {
			worker.join();
		} catch(InterruptedException _ex) { }
	}

	private boolean resumed;

	private boolean active;

	private Thread worker;

	/**
	 * Returns at once if the transport is already active. With false, it runs one session on the
	 * caller's thread and lets exceptions propagate; force makes a refused login throw.
	 */
	public final synchronized void setEnabled(boolean active)
	throws AppException, IOException {
		if(this.active)
			return;
		if((this.active = active) == true) {
			worker = new Thread(this);
			worker.start();
		} else {
			connect(true);
			sendQueued();
			disconnect(true);
		}
	}
	
	public void run() {
		do {
			try {
				connect(false);
				loopRunning = true;
				do {
					sendQueued();
					if(outbox.receive(pollInterval) != null)
						pollInterval = pollMin;
					else if(pollInterval < pollMax)
						pollInterval += 50;
				} while(active || outbox.available() > 0);
				disconnect(false);
			} catch(AppException _ex) {
				Utils.log(-2, "AbstractStreamTransport", "run", _ex);
				config.fireEvent(new Status(_ex));
				closeConnection();
			} catch(IOException _ex) {
				if(loopRunning)
					config.fireEvent(new Status(-3, "Connection broken"));
				closeConnection();
				String _name = _ex.getClass().getName();
				Utils.log(2, "AbstractStreamTransport", "run", "IOException");
				// SSL and certificate failures are recognised by the exception class name and stop
				// the transport instead of retrying.
				if(_name.indexOf("SSL") != -1 || _name.indexOf("Certif") != -1) {
					Utils.log(-2, "AbstractStreamTransport", "run", "SSL exception: ", _ex);
					config.fireEvent(new Status(_ex));
					active = false;
					break;
				}
				// Inside a do-while, continue jumps to the condition, which is false here, so the
				// loop ends.
				if(!active)
					continue;
				synchronized(lock) {
					try {
						// The first retry waits 1 ms, then 501, 1001 and so on, capped at
						// reconnectDelay.
						lock.wait(backoff);
					} catch(InterruptedException _ex2) { }
					backoff += 500;
					if(backoff > reconnectDelay)
						backoff = reconnectDelay;
				}
			} catch(SecurityException _ex) {
				Utils.log(2, "AbstractStreamTransport", "run", _ex.getMessage());
				config.fireEvent(new Status(_ex));
				active = false;
			} catch(Throwable _ex) {
				config.fireEvent(new Status(_ex));
				closeConnection();
			} finally {
				loopRunning = false;
			}
		} while(active);
	}
	
	public final void wakeUp() {
		synchronized(lock) {
			lock.notifyAll();
		}
	}
	
	/**
	 * Sends a ping if one is due, then writes each queued packet. It removes a packet only after
	 * it is flushed and any required server answer has arrived, and finally drains whatever
	 * incoming frames are ready.
	 */
	private void sendQueued()
	throws AppException, IOException {
		Packet msg = null;
		
		if(pingInterval > 0)
			sendPing();

		while((msg = outbox.receive(0)) != null) {
			config.addSent(msg.write(output));
			
			String replyTimeout;
			if((replyTimeout = (String)msg.attributes.get("vip.msg.rr")) !=
				null) {
				replyRequested = true;
				pollInterval = pollMin; // reset
			} else
				replyRequested = false;

			output.flush();

			++sentCount;

			if(msg.action.indexOf('A') >= 0) { // wait for the server's response
				Packet reply;
				// receiveMessage delivers data packets to the inbox, so this loop skips them and
				// stops at the first control reply.
				while((reply = receiveMessage(-1)).isDataTag())
					;
				if(reply.isFatalError()) {
					String errorCode = (String)reply.properties.get("eid");
					Utils.log(-2, "AbstractStreamTransport", "shuffle", errorCode);
					config.fireEvent(new Status(-2, errorCode));
					// Breaking here skips the remove, so the message stays in the outbox.
					if(!"C:NODEST".equals(errorCode))
						break;
				}
			}

			outbox.remove(msg.messageId, msg.extra);
			
			if(outbox.available() == 0)
				config.fireEvent(outboxEmptyStatus);
			
			if(replyRequested)
				receiveMessage(Integer.parseInt(replyTimeout));
		}
		while(receiveMessage(0) != null)
			;
	}
	
	private void sendPing()
	throws AppException, IOException {
		long _now = System.currentTimeMillis();
		// With an interval of 60000, a ping "999" is sent on the first call more than 60000 ms
		// after the last one.
		if(lastPing + pingInterval < _now) {
			Packet _ping = Packet.createAuth("999", null);
			lastPing = _now;
			config.addSent(_ping.write(output));
			output.flush();
		}
	}
	
	/**
	 * Returns null when readFrame yields nothing. Data packets go to the inbox and are
	 * acknowledged with "100" carrying their id when their action contains 'A'. Every frame is
	 * returned to the caller.
	 */
	private Packet receiveMessage(int timeout)
	throws IOException, AppException {
		Packet inc = new Packet();
		int count;
		if((count = readFrame(inc, timeout)) == 0)
			return null;
		config.addReceived(count);
		if(inc.isDataTag()) {
			messageStore.send(inc);
			++receivedCount;
			if(inc.action.indexOf('A') >= 0) {
				Hashtable ackParams = new Hashtable();
				ackParams.put("mid", inc.messageId);
				Packet ack = Packet.createRedirect("100", ackParams);
				config.addSent(ack.write(output));
				output.flush();
			}
		}
		return inc;
	}

	private void connect(boolean force)
	throws AppException, IOException {
		String timestamp = System.currentTimeMillis() + "";
		Hashtable clav = new Hashtable();
		Hashtable headers = config.settings;
		String secret = (String)config.appParams.get("v-password");
		String userId = config.getNickname();

		String host = (String) headers.get("v-host");
		boolean encrypted = "true".equals(config.settings.get("v-sec"));
		String port;
		// Fails with C:NOINIT before opening anything if the password or nickname is missing.
		if((secret == null) ||
				(userId == null)) {
			throw new AppException("C:NOINIT");
		}
		   
		if((port = (String) headers.get("v-port")) == null)
			port = (encrypted ? "12013" : "12012");
		
			openConnection(encrypted, host, port);
			connected  = true;
			config.fireEvent(new Status(1, "Connection established"));
			
			String version = (String)headers.get("ver");
			String appVersion = (String)headers.get("v-appversion");
			String profile = (String)headers.get("v-profile");
			clav.put("ver", (version != null) ? version : "2");
			clav.put("snd", config.appParams.get("v-sender"));
			clav.put("nn", userId);
			clav.put("pwd", secret);
			// resumed reflects the connection's ready state from init; it is set to false right
			// after the first login, so later reconnects send false.
			clav.put("rst", "" + resumed);
			clav.put("appid", headers.get("v-appid"));
			clav.put("conn", (messageStore == null) ? "c" : "s");
			clav.put("push", "" + Utils.hasPushRegistry());
			clav.put("sid", timestamp);
			if(appVersion != null)
				clav.put("v-appversion", appVersion);
			if(profile != null)
				clav.put("prof", profile);
			
			Packet auth = Packet.createAuth("001", clav);
			config.addSent(auth.write(output));
			output.flush();
			
			// retrieve authorization response
			resumed = false;
			Packet msg = new Packet();
			int count;
			// If no reply arrives within receiveTimeout, the connection is closed and C:TIMOUT is
			// thrown.
			if((count = readFrame(msg, receiveTimeout)) == 0) {
				closeConnection();
				throw new AppException("C:TIMOUT");
			}
			config.addReceived(count);
			if(msg.code.equals("001") && (msg.properties.size() != 0)) {
				if("true".equals(msg.properties.get("ok"))) {
					config.fireEvent(new Status(2, "Authenticated"));
					backoff = 1;

				} else {
					String errCode = (String)msg.properties.get("err");
					Utils.log(-2, "AbstractStreamTransport", "doConnect", errCode);
					// A version error clears active, which ends run's loops; without force, any
					// refusal is only reported and connect returns normally.
					if(errCode.indexOf("C:VERSIO") != -1) {
						config.fireEvent(new Status(-4, errCode));
						active = false;
					} else
						config.fireEvent(new Status(-2, errCode));

					if(force)
						throw new AppException(errCode);
				}
			} else
				throw new AppException("C:BDDATA");
	}

	/**
	 * Sends "002", adding poll=true when unbinding an unbound connection. It then delivers data
	 * packets until a control packet arrives or disconnectTimeout passes without a frame, and
	 * closes the connection.
	 */
	private void disconnect(boolean unbind)
	throws AppException, IOException {
		Hashtable h = new Hashtable(1);
		if(unbind && config.isUnbound())
			h.put("poll", "true");
		
		Packet out = Packet.createAuth("002", h);
		config.addSent(out.write(output));
		output.flush();
		Packet incoming;
		while((incoming = receiveMessage(disconnectTimeout)) != null) {
			if(!incoming.isDataTag())
				break;
		}
		closeConnection();
		config.fireEvent(new Status(3, "Disconnected"));
	}
	
}
