/*
 * Stands in for the JSR-135 (MMAPI) interface javax.microedition.media.control.VideoControl,
 * which MicroEmulator 2.0.4 lacks. Only the members the MIDlet calls (unnamed.CameraCapture),
 * with the signatures of the JSR-135 specification. In the specification initDisplayMode comes
 * from GUIControl, which MicroEmulator lacks as well; it is declared here directly.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {

    /** Display mode: the video is drawn straight onto the canvas given to initDisplayMode. */
    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    void setDisplayLocation(int x, int y);

    void setVisible(boolean visible);

    void setDisplaySize(int width, int height) throws MediaException;

    int getSourceWidth();

    int getSourceHeight();

    byte[] getSnapshot(String imageType) throws MediaException;
}
