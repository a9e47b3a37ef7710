/*
 * Stands in for the phone's microphone, which MicroEmulator lacks (its Manager gives no player
 * for "capture://audio"): a capture Player with a RecordControl. What it "hears" is the sound
 * file named by the system property fenlenix.microphone.file (its type told by its first bytes,
 * else by its name: WAV, AMR, MP3, MIDI, AU), or, when that property is unset, a generated
 * one-second 440 Hz tone as an 8 kHz 8-bit mono WAV. A locator asking for an encoding
 * ("capture://audio?encoding=amr") is refused with a MediaException unless the sound is in that
 * encoding, as a phone without that codec would. The sound's bytes are written to the record
 * stream when a recording that was started is committed, and one line goes to System.out:
 *     [microphone] recorded audio/x-wav 8044 bytes from /path/to/sound.wav
 */
package stubs.devices;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.RecordControl;

public final class MicrophonePlayer extends DevicePlayer implements RecordControl {

    public static final String FILE_PROPERTY = "fenlenix.microphone.file";

    private static final String RECORD_STARTED = "recordStarted";
    private static final String RECORD_STOPPED = "recordStopped";

    private final byte[] sound;
    private final String source;

    private OutputStream recordStream;
    /** startRecord was called and commit not yet. */
    private boolean recordRequested;
    /** Something was recorded: startRecord was called while the player was started. */
    private boolean recorded;
    private boolean recording;

    private MicrophonePlayer(byte[] sound, String type, String source) {
        super(type);
        this.sound = sound;
        this.source = source;
    }

    /**
     * Opens the microphone for a "capture://audio" locator: reads the named sound (or makes the
     * tone) and checks it against the encoding the locator asks for.
     */
    public static MicrophonePlayer open(String locator) throws MediaException {
        String name = System.getProperty(FILE_PROPERTY);
        byte[] bytes;
        String type;
        String source;
        if (name == null || name.length() == 0) {
            bytes = tone();
            type = "audio/x-wav";
            source = "generated tone";
        } else {
            File file = new File(name);
            try {
                bytes = Files.readAllBytes(file.toPath());
            } catch (IOException e) {
                System.out.println("[microphone] cannot read " + FILE_PROPERTY + "=" + name + ": " + e);
                throw new MediaException("microphone: cannot read " + name + ": " + e);
            }
            type = Media.soundTypeOf(bytes, name);
            if (type == null) {
                System.out.println("[microphone] " + FILE_PROPERTY + "=" + name + " is not a sound file");
                throw new MediaException("microphone: " + name + " is not a sound file");
            }
            source = file.getPath();
        }
        String encoding = Media.param(locator, "encoding");
        if (encoding != null && !Media.soundTypeNamed(encoding).equals(type)) {
            throw new MediaException("microphone: encoding " + encoding + " not available (the sound is " + type + ")");
        }
        return new MicrophonePlayer(bytes, type, source);
    }

    /** One second of a 440 Hz sine, 8000 Hz, 8-bit unsigned mono PCM, in a RIFF WAVE file. */
    private static byte[] tone() {
        int rate = 8000;
        int samples = rate;
        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + samples);
        writeAscii(out, "RIFF");
        writeLE(out, 36 + samples, 4);
        writeAscii(out, "WAVE");
        writeAscii(out, "fmt ");
        writeLE(out, 16, 4);       // chunk size
        writeLE(out, 1, 2);        // PCM
        writeLE(out, 1, 2);        // mono
        writeLE(out, rate, 4);     // sample rate
        writeLE(out, rate, 4);     // byte rate
        writeLE(out, 1, 2);        // block align
        writeLE(out, 8, 2);        // bits per sample
        writeAscii(out, "data");
        writeLE(out, samples, 4);
        for (int i = 0; i < samples; i++) {
            double v = Math.sin(2 * Math.PI * 440 * i / rate);
            out.write(128 + (int) Math.round(v * 100));
        }
        return out.toByteArray();
    }

    private static void writeAscii(ByteArrayOutputStream out, String s) {
        for (int i = 0; i < s.length(); i++) {
            out.write(s.charAt(i));
        }
    }

    private static void writeLE(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write((value >> (8 * i)) & 0xFF);
        }
    }

    // ---------- Player hooks ----------

    Control findControl(String shortName) {
        return "RecordControl".equals(shortName) ? this : null;
    }

    Control[] allControls() {
        return new Control[] {this};
    }

    void started() {
        if (recordRequested && !recording) {
            beginRecording();
        }
    }

    void stopped() {
        if (recording) {
            endRecording();
        }
    }

    void closed() {
        // A recording not committed is dropped, as on a phone.
        recording = false;
        recordRequested = false;
        recordStream = null;
    }

    private void beginRecording() {
        recording = true;
        recorded = true;
        post(RECORD_STARTED, new Long(getMediaTime()));
    }

    private void endRecording() {
        recording = false;
        post(RECORD_STOPPED, new Long(getMediaTime()));
    }

    // ---------- RecordControl ----------

    public synchronized void setRecordStream(OutputStream stream) {
        checkRealized();
        if (stream == null) {
            throw new IllegalArgumentException("record stream is null");
        }
        if (recordRequested) {
            throw new IllegalStateException("startRecord was called and commit was not");
        }
        recordStream = stream;
    }

    public synchronized String getContentType() {
        checkRealized();
        return type();
    }

    public synchronized void startRecord() {
        checkRealized();
        if (recordStream == null) {
            throw new IllegalStateException("setRecordStream was not called");
        }
        recordRequested = true;
        if (getState() == STARTED && !recording) {
            beginRecording();
        }
    }

    /** Stops recording; what was recorded is written out by commit. */
    public synchronized void stopRecord() {
        checkRealized();
        if (recording) {
            endRecording();
        }
    }

    public synchronized void commit() throws IOException {
        checkRealized();
        if (recordStream == null) {
            throw new IllegalStateException("setRecordStream was not called");
        }
        stopRecord();
        OutputStream out = recordStream;
        boolean any = recorded;
        recordStream = null;
        recordRequested = false;
        recorded = false;
        if (any) {
            out.write(sound, 0, sound.length);
            System.out.println("[microphone] recorded " + type() + " " + sound.length + " bytes from " + source);
        }
    }
}
