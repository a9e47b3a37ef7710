/*
 * Stands in for the JSR-135 (MMAPI) interface javax.microedition.media.control.RecordControl,
 * which MicroEmulator 2.0.4 lacks. Only the members the MIDlet calls (unnamed.AudioRecorder),
 * with the signatures of the JSR-135 specification.
 */
package javax.microedition.media.control;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.Control;

public interface RecordControl extends Control {

    void setRecordStream(OutputStream stream);

    String getContentType();

    void startRecord();

    void commit() throws IOException;
}
