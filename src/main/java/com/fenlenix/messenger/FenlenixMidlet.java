/*
 * Acts as the application's MIDlet entry point: startApp shows a splash canvas and starts a worker
 * thread that runs run(). That thread waits for the splash to report ready, then builds the
 * AppScreen from the splash's size and soft keys and creates the CommandDispatcher. It keeps the
 * splash up for about splashDelay ms in total before showing the dispatcher. Events from the
 * dispatcher exit, restart or unbind-and-exit, and each of these first tears down both objects in
 * closeResources.
 */
package com.fenlenix.messenger;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.AppScreen;
import unnamed.CommandDispatcher;
import unnamed.SplashCanvas;

public class FenlenixMidlet extends MIDlet implements Runnable {
	private AppScreen context = null;
	
	private CommandDispatcher sessionManager = null;
	
	private Thread worker;
	
	private SplashCanvas splash = null;
	
	private int splashDelay = 2000;
	
	private boolean restarting = false;
	
	/**
	 * Only events whose source is a CommandDispatcher are handled, and any code other than 0, 1 or
	 * 2 is ignored.
	 */
	public final void handleEvent(Object source, int code) {
		if(source instanceof CommandDispatcher) {
			switch(code) {
				case 0: { // exit
					closeResources(false, false);
					notifyDestroyed();
					break;
				}
				case 1: { // restart
					closeResources(true, false);
					// The flag is set after closeResources has nulled both fields, so startApp's
					// guard lets the restart proceed, and run later passes the flag to the new
					// dispatcher.
					restarting = true;
					try {
						startApp();
					} catch(Exception _ex) {
						_ex.printStackTrace();
					}
					break;
				}
				case 2: { // unbind & exit
					closeResources(false, true);
					notifyDestroyed();
					break;
				}
			}
		}
	}

	public void run() {
		try {
			long startTime = System.currentTimeMillis();
			// The width, height and soft keys read below are only used once the splash reports
			// ready, which is checked every 100 ms.
			while (!splash.ready)
				Thread.sleep(100L);
			
			context = new AppScreen(this, Display.getDisplay(this),
			    splash.getWidth(), splash.getHeight(), 
			    splash.leftSoftKey, splash.rightSoftKey);
			context.nokia = splash.isNokia;
			
			sessionManager = new CommandDispatcher(context, this, restarting);
			
			// If setup took 700 ms, remaining is 1300 and the thread sleeps that long, so the
			// splash shows for about 2000 ms; if setup took longer, remaining is negative and
			// there is no sleep.
			long remaining = splashDelay - (System.currentTimeMillis() - startTime);
			if(remaining > 0 && remaining <= splashDelay)
				Thread.sleep(remaining);
			
		} catch(Exception _ex) {
			_ex.printStackTrace();
		}
		splash.stopTimer();
		sessionManager.show();
		splash = null;
	}
	
	/**
	 * closeTransport is passed to the dispatcher and unbind to the context; nulling both fields
	 * lets startApp run again.
	 */
	private void closeResources(boolean closeTransport, boolean unbind) {
		System.err.println("closing manager");
		if(sessionManager != null) {
			sessionManager.close(closeTransport);
			sessionManager = null;
		}
		System.err.println("closing context");
		if(context != null) {
			context.disconnect(unbind);
			context = null;
		}
		System.err.println("closed");
	}
	
	public void destroyApp(boolean unconditional) 
	throws MIDletStateChangeException {
		closeResources(false, false);
		notifyDestroyed();
	}

	public void pauseApp() {}

	public void startApp() throws MIDletStateChangeException {
		if(context != null || sessionManager != null)
			return;
		
		splash = new SplashCanvas();
		Display.getDisplay(this).setCurrent(splash);
		worker  = new Thread(this);
		worker.start();
	}
}
