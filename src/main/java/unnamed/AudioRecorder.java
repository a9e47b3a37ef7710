/*
 * Records one audio clip from the device microphone into a record store and lets the user replay
 * it before it is handed to a callback. The constructor takes over the GameScreen's menu and key
 * listener, enters ACTIVATED and starts a thread that opens a capture player. FIRE presses and
 * onStateChanged requests drive the synchronized transition method. It moves ACTIVATED to
 * RECORDING to RECORDED and adds the finished clip to trackList. On a close request it shuts the
 * capture player and deletes the record stores. Every state change goes through setState, which
 * updates the soft keys and the text that paint shows; errors switch to STATE_ERROR and are
 * reported to the callback.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class AudioRecorder implements PlayerListener,
					  StateListener, Widget {

    //---------- STATE MACHINE ----------

    public final void onStateChanged(Object source, int newState, Object result) {
	// A notice with value 0 is treated as a close request (3). Any other value reaches transition
	// unchanged, and there only 1, 2 and 3 have an effect.
	switch (newState) {
	case 0:
	    newState = 3;
	    break;
	}
	transition(newState);
    }

    // requests 1 and 2 advance the recording, request 3 closes the recorder
    private synchronized void transition(int requestedState) {
	// The lock orders key presses against callback requests. startCapture runs on its own thread
	// outside this lock, so the player may still be null or unstarted here.
	switch (requestedState) {
	case 1:
	case 2:
	    switch (state) {
	    case STATE_ACTIVATED:
		// A press before the capture thread has started the player may find no record control or stream yet.
		if (player == null || player.getState() != Player.STARTED) break;
		// The record control starts writing to recordStream only now. player.start in startCapture
		// only opened the capture.
		startRecord();
		setState(STATE_RECORDING);
		break;
	    case STATE_RECORDING:
		stopRecord();
		// stopRecord reports its own failures through reportError, which sets STATE_ERROR; this
		// check keeps that state instead of overwriting it with RECORDED.
		if (state != STATE_ERROR) setState(STATE_RECORDED);
		break;
	    case STATE_RECORDED:
		// A further advance from RECORDED hands the clip over by sending 1 to the callback; the
		// recorder's state does not change.
		notifyRecorded();
		break;
	    }
	    break;
	case 3:
	    switch (state) {
	    case STATE_ACTIVATED:
	    case STATE_RECORDED:
		// Requests to close during RECORDING, PLAYBACK or ERROR fall through and are ignored.
		stopPlayback();
		break;
	    }
	    break;
	}
    }

    //---------- INPUT ----------

    public final void onKeyPressed(int keyCode, int gameAction) {
	// In RECORDED this starts playback, which sets its own state, and the press does nothing more.
	switch (gameAction) {
	case Canvas.FIRE:
	    switch (state) {
	    case STATE_RECORDED:
		playTrack(trackList, 0);
		return;
	    }
	    break;
	}
	// FIRE in any state other than RECORDED becomes advance request 2. In PLAYBACK or ERROR,
	// transition has no matching case, so the press has no effect.
	if (gameAction == Canvas.FIRE) transition(2);
    }
    public final void onPointerReleased(int x, int code) {}

    //---------- PAINT ----------

    public final boolean onKeyRepeated(int gameAction) { return false; }
    public final boolean isSelectable() { return false; }
    public final boolean isActive() { return false; }

    /**
     * Only the status text is drawn. In STATE_ERROR messageCode is 0, so nothing is painted and
     * the error appears only as the transient message.
     */
    public final void paint(Graphics g) {
	g.setColor(0x000000);
	if (messageCode != 0) {
	    g.drawString(messages.getIdText(messageCode),
			 2, 2,
			 Graphics.LEFT | Graphics.TOP);
	}
    }

    //---------- PLAYER ----------

    public final void playerUpdate(Player player, String event, Object object) {
	// Releases the playback player and stream on end or stop and returns to RECORDED so the clip
	// can be replayed.
	if (event.equals(PlayerListener.END_OF_MEDIA) ||
	    event.equals(PlayerListener.STOPPED)) {
	    // The parameter shadows the field, so this closes the playback player that sent the event,
	    // not the capture player.
	    player.close();
	    try {
		if (playbackStream != null) {
		    playbackStream.close();
		    playbackStream = null;
		}
		// Only PLAYBACK returns to RECORDED; if an error has changed the state meanwhile, it is
		// left as is.
		switch (state) {
		case STATE_PLAYBACK:
		    setState(STATE_RECORDED);
		    break;
		}
	    } catch (IOException e) {
		e.printStackTrace();
	    }
	}
    }

    //---------- CONTROL ----------

    private void stopPlayback() {
	try {
	    if (player != null) {
		player.close();
		player = null;
	    }
	    if (state == STATE_ACTIVATED && recordStream != null) {
		// Nothing was recorded, so no track owns this stream and its record store.
		recordStream.close();
		deleteRecord(recordingName);
	    }
	    // This also deletes the record store of every recorded track. After a close, none of the
	    // stores this recorder made remain.
	    releaseStreams();
	    callback.onStateChanged(this, 0, null);
	} catch (Exception e) {
	    // Any failure on this path, including one thrown by the callback, is reported as a general
	    // audio error.
	    reportError(MESSAGE_AUDIO_ERROR, e);
	}
    }

    private void releaseStreams() throws IOException {
	// Parts with a label are taken to hold an InputStream over the record store the label names. A
	// failed delete is printed and skipped.
	for (int i = 0; i < trackList.getItemCount(); i++) {
	    MessagePart part = trackList.getItem(i);
	    if (part.label != null) {
		((InputStream) part.data).close();
		deleteRecord(part.label);
	    }
	}
    }

    private static void deleteRecord(String recordName) {
	try { RecordStore.deleteRecordStore(recordName); }
	catch (RecordStoreException e) { e.printStackTrace(); }
    }

    /**
     * The state is set before the thread starts, so an early FIRE press already finds ACTIVATED;
     * transition then waits until the player reports STARTED.
     */
    private void startRecordingThread() {
	setState(STATE_ACTIVATED);
	new Thread() {
	    public final void run() { startCapture(); }
	}.start();
    }

    private void notifyRecorded() {
	callback.onStateChanged(this, 1, null);
    }
    
    /**
     * Only parts whose content type starts with audio are played. label names the record store and
     * name is passed to createPlayer as the content type. The listener and PLAYBACK are set before
     * start so an early END_OF_MEDIA still returns the state to RECORDED.
     */
    private void playTrack(InfoContainer c, int i) {
	MessagePart part = c.getItem(i);
    	if (part.name.startsWith("audio")) {
	    try {
		playbackStream = new RecordStoreInputStream((String)part.label, false);
		Player trackPlayer;
		trackPlayer = Manager.createPlayer(playbackStream, part.name);
		trackPlayer.addPlayerListener(this);
		trackPlayer.realize();
		setVolume(trackPlayer, volume);
		setState(STATE_PLAYBACK);
		trackPlayer.start();
	    } catch (Exception e) {
	    	reportError(MESSAGE_AUDIO_PLAYBACK_ERROR, e);
	    }
	}
    }

    /**
     * The exception's message is used if it has one; otherwise its toString text is used. The
     * localized prefix and the reason are joined with a space.
     */
    private void reportError(int id, Exception e) {
	String reason; if (e.getMessage() != null) {
	    reason = e.getMessage();
	} else {
	    reason = e.toString();
	}
	showError(new StringBuffer().append(messages.getIdText(id)).append(" ").append(reason).toString());
    }

    private void showError(String reason) {
	// The state is switched before the callback hears -1, so a callback that calls back in finds
	// STATE_ERROR and transition ignores it.
	setState(STATE_ERROR);
	display.showTransientMessage(reason);
	callback.onStateChanged(this, STATE_ERROR, null);
    }

    /**
     * Any state without a case, such as STATE_ERROR, leaves both soft key labels and messageCode
     * at 0.
     */
    private void setState(int newState) {
	state = newState;
	int leftLabel = 0;
	int rightLabel = 0;
	messageCode = 0;
	switch (state) {
	case STATE_ACTIVATED:
	    leftLabel = 1017;
	    rightLabel = 1001;
	    messageCode = MESSAGE_AUDIO_RECORD_READY;
	    break;
	case STATE_RECORDING:
	    leftLabel = 1018;
	    messageCode = MESSAGE_AUDIO_RECORD_RECORDING;
	    break;
	case STATE_PLAYBACK:
	    messageCode = MESSAGE_AUDIO_RECORD_PLAYING;
	    break;
	case STATE_RECORDED:
	    leftLabel = 1015;
	    rightLabel = 1001;
	    messageCode = MESSAGE_AUDIO_RECORD_RECORDED;
	    break;
	}
	display.setFullScreenMode(true);
	display.setSoftKeyLabels(leftLabel, rightLabel);
    }

    private void startCapture() {
	try {
	    /* capture AMR encoded audio if supported,
	     * otherwise the default encoding
	     */
	    try {
		player = Manager.createPlayer("capture://audio?encoding=amr");
	    } catch (Exception e) {
		player = Manager.createPlayer("capture://audio");
	    }
	    player.realize();

	    // The record stream is attached now, while the player is only realized. Recording itself
	    // waits for startRecord in transition.
	    recordControl = (RecordControl) player.getControl("RecordControl");

	    /* name the RecordStore after the current time */
	    recordingName = new StringBuffer().append("audio").append(System.currentTimeMillis() / 1000L).toString();
	    recordStream = new RecordStoreOutputStream(recordingName, false);

	    /* link the output streams and start
	       recording */
	    recordControl.setRecordStream(recordStream);
	    player.start();
	} catch (Exception e) {
	    // A capture failure leaves STATE_ERROR, after which FIRE presses do nothing.
	    reportError(MESSAGE_AUDIO_RECORD_ERROR, e);
	}
    }

    //---------- RECORD ----------

    private void startRecord() {
	/* start a new recording segment */
	recordControl.startRecord();
    }

    private void stopRecord() {
	// The content type is read before commit and decides below whether the clip becomes a track.
	String contentType = recordControl.getContentType();
	try {
	    /* stop the recording session */
	    recordControl.commit();
	    player.close();

            try {
	        // A failing close is ignored, so the committed clip is still added to the track list.
	        recordStream.close();
	    } catch (Exception ignore) {}

	    // A clip whose type does not start with audio is not kept, yet the state still becomes
	    // RECORDED.
	    if (contentType.startsWith("audio")) {
		trackList.addStream(contentType, new RecordStoreInputStream(recordingName, true), recordingName, recordStream.bytesWritten);
	    }
	} catch (Exception e) {
	    this.reportError(MESSAGE_AUDIO_SAVE_ERROR, e);
	}
    }

    //---------- UTILS ----------

    public static void setVolume(Player player, int value) {
	VolumeControl volume = ((VolumeControl) player.getControl("VolumeControl"));
	// MMAPI's setLevel takes a level on its 0 to 100 scale, so volume is expected in that range.
	volume.setLevel(value);
    }
    
    //---------- CONSTRUCTOR ----------

    public AudioRecorder(AppContext context, StateListener callback,
			 int volume, GameScreen display) {
	this.callback = callback;
	this.volume = volume;
	this.display = display;
	this.messages = context.getTextProvider();
	// Clearing the active item and installing this object as menu and listener sends painting and
	// key events here; capture begins only after that wiring.
	display.setActiveItem(null);
	display.setMenu(this);
	display.listener = this;
	startRecordingThread();
    }

    //---------- FIELDS ----------

    private static final int STATE_ERROR = -1;
    /**
     * State codes. STATE_ERROR is also the value sent to the callback by showError.
     */
    private static final int STATE_ACTIVATED = 2;
    private static final int STATE_RECORDING = 4;
    private static final int STATE_PLAYBACK = 6;
    private static final int STATE_RECORDED = 8;

    /**
     * Text ids resolved through messages.getIdText, both for the status line and for error
     * prefixes.
     */
    private static final int MESSAGE_AUDIO_RECORD_RECORDING = 1019;
    private static final int MESSAGE_AUDIO_RECORD_PLAYING = 1020;
    private static final int MESSAGE_AUDIO_RECORD_RECORDED = 1021;
    private static final int MESSAGE_AUDIO_RECORD_READY = 1022;
    private static final int MESSAGE_AUDIO_RECORD_ERROR = 1023;
    private static final int MESSAGE_AUDIO_ERROR = 1024;
    private static final int MESSAGE_AUDIO_PLAYBACK_ERROR = 1025;
    private static final int MESSAGE_AUDIO_SAVE_ERROR = 1026;

    /**
     * Public so the callback can read the recorded clips. It holds at most the one clip that
     * stopRecord adds.
     */
    public final InfoContainer trackList = new InfoContainer("" + System.currentTimeMillis());
    /**
     * Stays 0 until the constructor's setState, and afterwards is changed only through setState.
     */
    private int state;
    private StateListener callback;
    /**
     * The capture player, assigned on the capture thread and set to null by stopPlayback.
     */
    private Player player = null;
    private int messageCode = 0;

    private String recordingName;
    private RecordControl recordControl = null;
    private RecordStoreOutputStream recordStream;
    /**
     * The stream of the clip being replayed. playerUpdate closes it and clears it when playback
     * ends.
     */
    private RecordStoreInputStream playbackStream;
    private int volume;
    private GameScreen display;
    private Localizer messages;

}
