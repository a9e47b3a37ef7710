/*
 * Turns commands from the navigator into device actions: text and date input screens, platform
 * requests, camera and audio capture, audio playback, exit, restart and a fatal-error screen. The
 * constructor builds the canvas and navigator, and show() puts the canvas up and opens login. The
 * navigator reports commands through onStateChanged with state 0, and handleCommand dispatches on
 * the "cmd" key, keeping the table in pendingParams. Results from input screens (via commandAction
 * and applyInput), the recorder and the camera are written into that same table and handed back to
 * navigator.handleCommand.
 */
package unnamed;

import com.fenlenix.messenger.FenlenixMidlet;

import java.io.InputStream;
import java.util.Date;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class CommandDispatcher implements ScreenCallback, CommandListener, PlayerListener
{

    /** MIDlet which started the application */
    private FenlenixMidlet midlet = null;

    /** Surrounding application context */
    private AppContext context = null;

    /** The canvas */
    private GameScreen canvas = null;

    /** Navigator which handles the commands */
    private Navigator navigator;

    private TextBox textBox;

    private Form textForm;

    private Form dateForm;

    /**
     * Table of the latest navigator command. Input results and capture results are added to it and
     * it is resent to the navigator.
     */
    private Hashtable pendingParams;
    /**
     * Table of the "ps" command that started audioPlayer; stopPlayback resends it to the
     * navigator.
     */
    private Hashtable lastParams;

    private Command okCommand = new Command("Ok", Command.OK, 1);

    private Command cancelCommand = new Command("Cancel", Command.CANCEL, 2);

    /**
     * Set while a "ps" playback runs, and a further "ps" is ignored until stopPlayback clears it.
     */
    private Player audioPlayer = null;

    /**
     * Set by "ap" so onStateChanged can tell camera callbacks apart; cleared once the result is
     * handled.
     */
    private CameraCapture camera = null;

    /**
     * Set by "aa" so onStateChanged can tell recorder callbacks apart; cleared once the result is
     * handled.
     */
    private AudioRecorder recorder = null;

    private boolean restarting;

    /**
     * Creates new command dispatcher.
     *
     * @param context the surrounding application context.
     * @param midlet the surrounding MIDlet, used to exit or restart.
     * @param restarting whether the MIDlet is restarting.
     */
    public CommandDispatcher(AppContext context, FenlenixMidlet midlet, boolean restarting) {
        this.context = context;
        this.midlet = midlet;
        this.restarting = restarting;
        // Must run here: show, close and every callback use canvas and navigator.
        initUi();
    }

    /** {@inheritDoc} **/
    public final void close(boolean setNull) {
        canvas.stopTimers();
        navigator.postStop();
        // The current displayable is cleared only when setNull is false.
        if (!setNull) {
            context.display.setCurrent(null);
        }
    }

    /** {@inheritDoc} **/
    public final void commandAction(Command c, Displayable d) {
        String vl = null;
        // Each input screen's field is nulled after its first command, so a later event from it
        // matches no branch. Cancel leaves vl null.
        if (d == textBox) {
            if (c == okCommand) {
                vl = textBox.getString();
            }
            applyInput(vl);
            textBox = null;
            return;
        }
        if (d == textForm) {
            if (c == okCommand) {
                vl = ((TextField)textForm.get(0)).getString();
            }
            applyInput(vl);
            textForm = null;
            return;
        }
        if (d == dateForm) {
            if (c == okCommand) {
                DateField df = (DateField)dateForm.get(0);
                Date date = df.getDate();
                // Shift 0 formats the picked date unchanged.
                vl = AppUtil.formatDateShifted(date, 0);
            }
            applyInput(vl);
            dateForm = null;
            return;
        }
    }

    /** {@inheritDoc} **/
    public final void onStateChanged(Object caller, int state, Object params) {
        if (caller instanceof Navigator) {
            // Only state 0 carries a command table; other navigator states are ignored.
            if (state == 0) {
                handleCommand((Hashtable)params);
            }
        } else if (caller == recorder) {
            switch (state) {
                // State 1 means a recording is ready: the table gains a name, the track list and a
                // drawn icon. Any other state rewrites cmd to "rl" before resending.
                case 1:
                    pendingParams.put("nm", "Audio");
                    pendingParams.put("ic", recorder.trackList);
                    pendingParams.put("icon", createIcon());
                    break;
                default:
                    pendingParams.put("cmd", "rl");
            }
            navigator.handleCommand(pendingParams);
            // The canvas listener goes back to the navigator and full-screen mode is restored,
            // since capture used the canvas.
            canvas.listener = navigator;
            canvas.setFullScreenMode(true);
            canvas.repaint();
            recorder = null;
        } else if (caller == camera) {
            switch (state) {
                case 1:
                    byte[] data = camera.snapshotData;
                    navigator.addImageEntry(pendingParams, "image/unknown", data, "Image");
                    break;
                default:
                    pendingParams.put("cmd", "rl");
            }
            navigator.handleCommand(pendingParams);
            canvas.listener = navigator;
            canvas.setFullScreenMode(true);
            // onShow is called before the field is cleared, while camera still refers to the
            // capture.
            camera.onShow();
            camera = null;
        }
    }

    /** {@inheritDoc} **/
    public final void playerUpdate(Player player, String event, Object eventData) {
        // Only end-of-media stops the shared player; other events are ignored.
        if (PlayerListener.END_OF_MEDIA.equals(event)) {
            stopPlayback();
        }
    }

    /**
     * Displays the canvas and opens the login view. Errors are only printed.
     */
    public final void show() {
        context.display.setCurrent(canvas);
        canvas.setMenu(null);
        canvas.setInputText("");
        try {
            navigator.openLogin();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void stopPlayback()
    {
        // Stop and close failures are swallowed so that audioPlayer is still cleared. The
        // navigator then gets lastParams whether or not a player was active.
        if (audioPlayer != null) {
            try {
                audioPlayer.stop();
            } catch (Exception ex) {
                // ignore this, possibly already stopped
            }
            try {
                audioPlayer.close();
            } catch (Exception ex) {
                // ignore this, possibly already closed
            }
            audioPlayer = null;
        }
        navigator.handleCommand(lastParams);
    }

    private void exitApp() {
        // Event 0 goes to the MIDlet; restart sends 1 and "fex" sends 2.
        midlet.handleEvent(this, 0);
    }

    private Image createIcon() {
        Theme theme = context.getStyle();
        Display display = context.display;
        Font font = theme.getFont();
        // The icon is at least font-high: MicroEmulator names no best size (it answers 0).
        int width = Math.max(display.getBestImageWidth(Display.CHOICE_GROUP_ELEMENT), font.getHeight());
        int height = Math.max(display.getBestImageHeight(Display.CHOICE_GROUP_ELEMENT), font.getHeight());
        Image icon = Image.createImage(width, height);
        Graphics g = icon.getGraphics();
        theme.fillArea(g, 0, 0, width, height);
        g.setColor(0x00);
        // The baseline at (height + ascent) / 2 centres the glyph vertically: height 14, ascent 10
        // gives y 12.
        g.drawString("A", width / 2, (height + AppUtil.getFontAscent(font)) / 2, Graphics.BASELINE | Graphics.HCENTER);
        // Width - 1 and height - 1 keep the border inside the image.
        g.drawRect(0, 0, width - 1, height - 1);
        return icon;
    }

    /**
     * Handles commands from the navigator.
     *
     * @param params command results.
     */
    private void handleCommand(Hashtable params) {
        // Stored first so that commandAction and the capture callbacks can add their results to
        // this table.
        pendingParams = params;
        String cmd = (String)params.get("cmd");
        String svolume = (String)params.get("vol");
        int volume = 100;
        if (svolume != null) {
            // The level is scaled by 20, so "3" gives 60. With no "vol" key it stays 100. A
            // non-numeric value throws NumberFormatException out of this method.
            volume = Integer.parseInt(svolume) * 20;
        }

        // Input request: vl is the initial value, lb the label, ty the input type and ml the
        // maximum length.
        if (cmd.equals("ti")) {
            String vl = (String)params.get("vl");
            String lb = (String)params.get("lb");
            String ty = (String)params.get("ty");
            String ml = (String)params.get("ml");

            Display d = null;
            Displayable screen = null;
            if ("date".equals(ty)) {
                dateForm = new Form(lb);
                DateField df = new DateField(lb, DateField.DATE);
                df.setDate(AppUtil.parseDate(vl));
                dateForm.append(df);
                dateForm.addCommand(okCommand);
                dateForm.addCommand(cancelCommand);
                dateForm.setCommandListener(this);
                d = context.display;
                screen = dateForm;
            } else {
                // TextField.ANY is used when the type matches none of the cases below.
                int constraints = TextField.ANY;
                int max = 128;
                if ("password".equals(ty)) {
                    constraints = TextField.PASSWORD;
                } else if ("url".equals(ty)) {
                    constraints = TextField.URL;
                } else if ("phone:".equals(ty)) {
                    constraints = TextField.PHONENUMBER;
                } else if ("mailto:".equals(ty)) {
                    constraints = TextField.EMAILADDR;
                }
                // A missing or empty ml keeps the 128-character limit.
                if (ml != null && ml.length() > 0) {
                    max = Integer.parseInt(ml);
                }
                textBox = new TextBox(lb, vl, max, constraints);
                textBox.addCommand(okCommand);
                textBox.addCommand(cancelCommand);
                textBox.setCommandListener(this);
                d = context.display;
                screen = textBox;
            }
            d.setCurrent(screen);
        } else if (cmd.equals("pr")) {
            String href = (String)params.get("href");
            boolean exit = params.get("ex") != null;
            try {
                // In MIDP, platformRequest returns true when the MIDlet must exit before the
                // request can be served. An "ex" key forces the exit. ConnectionNotFoundException
                // skips the exit even with "ex".
                if (context.midlet.platformRequest(href) || exit) {
                    exitApp();
                }
            } catch (ConnectionNotFoundException ex) {
                // The request could not be handled
            }
        } else if (cmd.equals("ap")) {
            String link = (String)params.get("enc");
            camera = new CameraCapture(context, this, canvas, link);
        } else if (cmd.equals("aa")) {
            recorder = new AudioRecorder(context, this, volume, canvas);
        } else if (cmd.equals("ex")) {
            exitApp();
        } else if (cmd.equals("fex")) {
            midlet.handleEvent(this, 2);
        } else if (cmd.equals("ss")) {
            stopPlayback();
        } else if (cmd.equals("pm3")) {
            // Plays a bundled mp3 resource
            try {
                String filename = (String)params.get("nm");
                String reference = "/" + filename + ".mp3";
                // This player is not kept in a field, so "ss" and END_OF_MEDIA do not affect it; it
                // closes itself, and its stream, at its end.
                InputStream stream = getClass().getResourceAsStream(reference);
                Player player = Manager.createPlayer(stream, "audio/mpeg");
                player.addPlayerListener(new PlayerListener() {
                    public void playerUpdate(Player p, String event, Object data) {
                        if (END_OF_MEDIA.equals(event)) p.close();
                    }
                });
                player.realize();
                AudioRecorder.setVolume(player, volume);
                player.start();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (cmd.equals("ps")) {
            // A new "ps" is dropped while one plays, and lastParams is kept.
            if (audioPlayer != null) {
                return;
            }
            String mimeType = (String)params.get("mt");
            InputStream stream = (InputStream)params.get("is");
            // Set before the player is built, so that the failure path's stopPlayback resends
            // these params.
            lastParams = params;
            try {
                audioPlayer = Manager.createPlayer(stream, mimeType);
                audioPlayer.addPlayerListener(this);
                audioPlayer.realize();
                AudioRecorder.setVolume(audioPlayer, volume);
                audioPlayer.start();
            } catch (Exception ex) {
                // On failure a choice is shown on the canvas and playback state is reset.
                canvas.showChoiceById(1029, 0, 1010);
                stopPlayback();
                return;
            }
        } else if (cmd.equals("re")) {
            restart();
        } else if (cmd.equals("fe")) {
            String errmsg = (String)params.get("errmsg");
            // The form has no commands, so nothing here returns from it to the canvas.
            Form fe = new Form("Fatal error");
            fe.append(errmsg);
            context.display.setCurrent(fe);
        }
    }

    /**
     * Creates the canvas and the navigator.
     */
    private void initUi() {
        canvas = new GameScreen(context);
        // The context must be an AppScreen, or this cast throws ClassCastException. The dispatcher
        // is passed in as the navigator's callback.
        navigator = new Navigator(this, ((AppScreen)context).service, canvas, context,
                                  canvas.isSmallScreen());
    }

    /**
     * Asks the MIDlet to restart the application.
     */
    private void restart() {
        midlet.handleEvent(this, 1);
    }

    private void applyInput(String vl) {
        // The canvas comes back even on cancel, but the navigator is called only with a value.
        context.display.setCurrent(canvas);
        canvas.setFullScreenMode(true);
        if (vl != null) {
            pendingParams.put("vl", vl);
            navigator.handleCommand(pendingParams);
        }
    }
}
