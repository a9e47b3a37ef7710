/*
 * Stands in for MicroEmulator 2.0.4's javax.microedition.media.Manager (JSR-135), which gives no
 * player for a capture locator and plays sound through the host's sound device, which this
 * machine lacks. It takes that class's place because the stubs jar comes first on the
 * classpath. Only the members the MIDlet calls:
 *   createPlayer("capture://video" or "capture://image")  the camera   (stubs.devices.CameraPlayer)
 *   createPlayer("capture://audio[?encoding=...]")         the microphone (stubs.devices.MicrophonePlayer)
 *   createPlayer(InputStream, type)                       the speaker  (stubs.devices.SpeakerPlayer)
 * System properties: fenlenix.camera.file, fenlenix.microphone.file (the picture or sound the
 * device takes in; generated when unset), fenlenix.speaker.rate (bytes played a second).
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import stubs.devices.CameraPlayer;
import stubs.devices.MicrophonePlayer;
import stubs.devices.SpeakerPlayer;

public final class Manager {

    private Manager() {}

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator == null) {
            throw new IllegalArgumentException("locator is null");
        }
        String device = locator;
        int q = device.indexOf('?');
        if (q != -1) {
            device = device.substring(0, q);
        }
        if (device.equals("capture://video") || device.equals("capture://image")) {
            return CameraPlayer.open();
        }
        if (device.equals("capture://audio")) {
            return MicrophonePlayer.open(locator);
        }
        throw new MediaException("no player for " + locator);
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (stream == null) {
            throw new IllegalArgumentException("stream is null");
        }
        if (type != null && !type.toLowerCase().startsWith("audio/")) {
            throw new MediaException("the speaker plays no " + type);
        }
        return new SpeakerPlayer(stream, type == null ? "audio/unknown" : type);
    }
}
