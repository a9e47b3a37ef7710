/*
 * Stands in for the phone's speaker, which this machine lacks (MicroEmulator plays sampled audio
 * through the host's sound device): a Player for an InputStream that "plays" by consuming the
 * stream and prints what it played to System.out as one line,
 *     [speaker] played audio/mpeg 1234 bytes
 * when the stream ends, or, with " (stopped)" added, when the player is closed before that.
 * Closing the player closes the stream.
 * Events STARTED, STOPPED, END_OF_MEDIA, VOLUME_CHANGED, CLOSED reach the listeners on the
 * player's event thread. The stream is consumed at fenlenix.speaker.rate bytes a second
 * (default 16000, about 128 kbit/s; 0 reads as fast as the stream gives), so playback takes
 * time and can be stopped.
 */
package stubs.devices;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Control;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SpeakerPlayer extends DevicePlayer implements VolumeControl {

    private static final int DEFAULT_RATE = 16000;

    private final InputStream stream;
    private final int rate;
    private Thread worker;
    private long played;
    private boolean ended;
    private boolean reported;
    private int level = 100;
    private boolean muted;

    public SpeakerPlayer(InputStream stream, String contentType) {
        super(contentType);
        if (stream == null) {
            throw new IllegalArgumentException("stream is null");
        }
        this.stream = stream;
        this.rate = readRate();
    }

    private static int readRate() {
        String value = System.getProperty("fenlenix.speaker.rate");
        if (value != null) {
            try {
                int r = Integer.parseInt(value.trim());
                if (r >= 0) {
                    return r;
                }
            } catch (NumberFormatException e) {
                // default below
            }
        }
        return DEFAULT_RATE;
    }

    // ---------- Player hooks ----------

    Control findControl(String shortName) {
        return "VolumeControl".equals(shortName) ? this : null;
    }

    Control[] allControls() {
        return new Control[] {this};
    }

    void started() {
        if (ended) {
            // Played to the end already: a stream cannot be rewound, so it ends again at once.
            endOfMedia();
            return;
        }
        if (worker == null) {
            worker = new Thread("speaker " + type()) {
                public void run() {
                    consume();
                }
            };
            worker.setDaemon(true);
            worker.start();
        }
        notifyAll();
    }

    void stopped() {
        notifyAll();
    }

    void closed() {
        notifyAll();
        report(true);
        // The stream is the player's resource: closing the player releases it (a record store
        // behind it can then be deleted).
        try {
            stream.close();
        } catch (IOException e) {
            // already unusable
        }
    }

    public synchronized long getMediaTime() {
        if (getState() == CLOSED) {
            return TIME_UNKNOWN;
        }
        return rate > 0 ? played * 1000000L / rate : TIME_UNKNOWN;
    }

    // ---------- playing ----------

    private void consume() {
        byte[] buffer = new byte[Math.max(512, Math.min(rate > 0 ? rate / 10 : 4096, 4096))];
        long begin = System.currentTimeMillis();
        long paced = 0; // bytes played since begin
        while (true) {
            synchronized (this) {
                while (getState() != STARTED && getState() != CLOSED) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                    begin = System.currentTimeMillis();
                    paced = 0;
                }
                if (getState() == CLOSED) {
                    return;
                }
            }
            int n;
            try {
                n = stream.read(buffer, 0, buffer.length);
            } catch (Exception e) {
                synchronized (this) {
                    if (getState() == CLOSED) {
                        return; // the stream was closed with the player
                    }
                }
                post(PlayerListener.ERROR, "read failed: " + e);
                n = -1;
            }
            synchronized (this) {
                if (getState() == CLOSED) {
                    return;
                }
                if (n < 0) {
                    ended = true;
                    worker = null;
                    report(false);
                    endOfMedia();
                    return;
                }
                played += n;
            }
            paced += n;
            if (rate > 0) {
                long due = begin + paced * 1000L / rate;
                long now = System.currentTimeMillis();
                if (due > now) {
                    try {
                        Thread.sleep(due - now);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }
    }

    /** Prints the one line that shows what reached the speaker, once per player. */
    private void report(boolean cut) {
        if (reported || (played == 0 && worker == null && !ended)) {
            return; // never played
        }
        reported = true;
        System.out.println("[speaker] played " + type() + " " + played + " bytes"
                + (cut && !ended ? " (stopped)" : ""));
    }

    // ---------- VolumeControl ----------

    public synchronized void setMute(boolean mute) {
        if (mute != muted) {
            muted = mute;
            post(PlayerListener.VOLUME_CHANGED, this);
        }
    }

    public synchronized boolean isMuted() {
        return muted;
    }

    public synchronized int setLevel(int value) {
        int next = value < 0 ? 0 : (value > 100 ? 100 : value);
        if (next != level) {
            level = next;
            post(PlayerListener.VOLUME_CHANGED, this);
        }
        return level;
    }

    public synchronized int getLevel() {
        return level;
    }
}
