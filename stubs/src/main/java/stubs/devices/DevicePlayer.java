/*
 * Part of the stand-ins for the media devices MicroEmulator lacks (camera, microphone, speaker):
 * the javax.microedition.media.Player life cycle they share (UNREALIZED, REALIZED, PREFETCHED,
 * STARTED, CLOSED), their controls, and PlayerListener events delivered in order on a thread of
 * the player's own, as JSR-135 asks.
 */
package stubs.devices;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.microemu.MIDletBridge;

abstract class DevicePlayer implements Player {

    private static final String CONTROL_PACKAGE = "javax.microedition.media.control.";

    private final String contentType;
    private int state = UNREALIZED;
    private final List<PlayerListener> listeners = new ArrayList<PlayerListener>();
    private final LinkedList<Object[]> events = new LinkedList<Object[]>();
    private Thread eventThread;

    DevicePlayer(String contentType) {
        this.contentType = contentType;
        // MicroEmulator closes the players it knows of when the MIDlet ends.
        MIDletBridge.addMediaPlayer(this);
    }

    /** The controls this device offers, each with its short JSR-135 interface name. */
    abstract Control findControl(String shortName);

    abstract Control[] allControls();

    /** Called with the player lock held when the player has entered STARTED. */
    void started() {}

    /** Called with the player lock held when a started player leaves STARTED. */
    void stopped() {}

    /** Called with the player lock held when the player is closed. */
    void closed() {}

    // ---------- life cycle ----------

    public synchronized void realize() throws MediaException {
        checkNotClosed();
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public synchronized void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public synchronized void start() throws MediaException {
        prefetch();
        if (state == STARTED) {
            return;
        }
        state = STARTED;
        post(PlayerListener.STARTED, new Long(getMediaTime()));
        started();
    }

    public synchronized void stop() throws MediaException {
        checkNotClosed();
        if (state != STARTED) {
            return;
        }
        state = PREFETCHED;
        stopped();
        post(PlayerListener.STOPPED, new Long(getMediaTime()));
    }

    public synchronized void deallocate() {
        checkNotClosed();
        if (state == STARTED) {
            try {
                stop();
            } catch (MediaException e) {
                // stop() of this player throws none
            }
        }
        if (state == PREFETCHED) {
            state = REALIZED;
        }
    }

    public synchronized void close() {
        if (state == CLOSED) {
            return;
        }
        if (state == STARTED) {
            stopped();
        }
        state = CLOSED;
        closed();
        post(PlayerListener.CLOSED, null);
        MIDletBridge.removeMediaPlayer(this);
    }

    public synchronized int getState() {
        return state;
    }

    /**
     * Called by a device's worker when the media ran out: a started player goes back to
     * PREFETCHED and END_OF_MEDIA is posted. Returns false if the player was no longer started.
     */
    synchronized boolean endOfMedia() {
        if (state != STARTED) {
            return false;
        }
        state = PREFETCHED;
        post(PlayerListener.END_OF_MEDIA, new Long(getMediaTime()));
        return true;
    }

    // ---------- media properties ----------

    public synchronized long setMediaTime(long now) throws MediaException {
        checkRealized();
        throw new MediaException("the media time of this device cannot be set");
    }

    public long getMediaTime() {
        return TIME_UNKNOWN;
    }

    public synchronized long getDuration() {
        checkNotClosed();
        return TIME_UNKNOWN;
    }

    public synchronized String getContentType() {
        checkRealized();
        return contentType;
    }

    /** The content type, without the state checks of getContentType. */
    final String type() {
        return contentType;
    }

    public synchronized void setLoopCount(int count) {
        checkNotClosed();
        if (count == 0) {
            throw new IllegalArgumentException("loop count 0");
        }
        if (state == STARTED) {
            throw new IllegalStateException("player is started");
        }
        // Every device plays its media once.
    }

    // ---------- controls ----------

    public synchronized Control[] getControls() {
        checkRealized();
        return allControls();
    }

    public synchronized Control getControl(String type) {
        if (type == null) {
            throw new IllegalArgumentException("control type is null");
        }
        checkRealized();
        String shortName = type.startsWith(CONTROL_PACKAGE)
                ? type.substring(CONTROL_PACKAGE.length()) : type;
        if (shortName.indexOf('.') != -1) {
            return null;
        }
        return findControl(shortName);
    }

    // ---------- listeners and events ----------

    public synchronized void addPlayerListener(PlayerListener listener) {
        checkNotClosed();
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removePlayerListener(PlayerListener listener) {
        checkNotClosed();
        listeners.remove(listener);
    }

    /** Queues an event; the event thread hands it to the listeners after the earlier ones. */
    final void post(String event, Object data) {
        synchronized (events) {
            events.addLast(new Object[] {event, data});
            if (eventThread == null) {
                eventThread = new Thread("player events " + contentType) {
                    public void run() {
                        deliverEvents();
                    }
                };
                eventThread.setDaemon(true);
                eventThread.start();
            }
            events.notifyAll();
        }
    }

    private void deliverEvents() {
        while (true) {
            Object[] next;
            synchronized (events) {
                if (events.isEmpty()) {
                    try {
                        events.wait(1000);
                    } catch (InterruptedException e) {
                        // end this thread as when idle
                    }
                }
                if (events.isEmpty()) {
                    // Idle: the next post starts a new thread, so an unclosed player keeps none.
                    eventThread = null;
                    return;
                }
                next = events.removeFirst();
            }
            String event = (String) next[0];
            PlayerListener[] targets;
            synchronized (this) {
                targets = listeners.toArray(new PlayerListener[listeners.size()]);
            }
            for (int i = 0; i < targets.length; i++) {
                try {
                    targets[i].playerUpdate(this, event, next[1]);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }

    // ---------- state checks ----------

    final void checkNotClosed() {
        if (state == CLOSED) {
            throw new IllegalStateException("player is closed");
        }
    }

    final void checkRealized() {
        checkNotClosed();
        if (state == UNREALIZED) {
            throw new IllegalStateException("player is not realized");
        }
    }
}
