package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.*;
import javax.microedition.midlet.MIDlet;
import org.microemu.*;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.*;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.*;
import org.microemu.device.ui.CommandUI;
import org.microemu.log.*;
import org.microemu.log.Logger; // not unnamed.Logger
import org.microemu.util.MemoryRecordStoreManager;

/**
 * The phone a {@link MidletRunner} test drives: MicroEmulator's default J2SE device (176x220) without a
 * window (AWT headless), memory RMS, set up as org.microemu.app.Headless does. Loaded by the ordinary
 * class loader only. Static: one phone, one MIDlet at a time; waits give up after {@link #timeout} ms.
 */
public final class Phone {
	/** Key codes of the default device; the digit keys are '0'..'9', '*', '#'. */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7, CLEAR = -8;
	public static long timeout = 10000;
	/** URLs the MIDlet passed to platformRequest (which answers false, as Headless does). */
	public static final List<String> platformRequests = new Vector<String>();
	/**
	 * Throwables MicroEmulator logged: t.printStackTrace() on a Throwable-typed t (not on an Exception-typed
	 * one, which goes straight to System.err), what ended a MIDlet Thread or TimerTask, paint, uncaught.
	 */
	public static final List<Throwable> errors = new Vector<Throwable>();
	private static Common emulator;
	private static MIDlet midlet;
	private static volatile boolean destroyed, eventThreadDied;

	static synchronized void boot() {
		if (emulator != null) return;
		System.setProperty("java.awt.headless", "true");
		Logger.removeAllAppenders();
		Logger.addAppender(new LoggerAppender() {
			final StdOutAppender out = new StdOutAppender();
			public void append(LoggingEvent e) {
				if (e.getMessage() != null && e.getMessage().startsWith("Loading MIDlet class")) return; // each class
				if (e.getThrowable() != null) errors.add(e.getThrowable());
				out.append(e);
			}
		});
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				eventThreadDied |= "event-thread".equals(t.getName());
				Logger.error("uncaught in " + t.getName(), e); // into errors
			}
		});
		emulator = new Common(new EmulatorContext() {
			private final DisplayComponent display = new NoUiDisplayComponent() {
				public void repaintRequest(int x, int y, int w, int h) { // paints on the event thread
					try { super.repaintRequest(x, y, w, h); } catch (RuntimeException e) { Logger.error("paint", e); }
				}
			};
			private final InputMethod inputMethod = new J2SEInputMethod();
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private final FontManager fontManager = new J2SEFontManager();
			public DisplayComponent getDisplayComponent() { return display; }
			public InputMethod getDeviceInputMethod() { return inputMethod; }
			public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
			public FontManager getDeviceFontManager() { return fontManager; }
			public InputStream getResourceAsStream(String name) {
				return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
			}
			public boolean platformRequest(String url) { platformRequests.add(url); return false; }
		}) {
			{ // the application properties that the MIDlet's JAD gives it
				try {
					jad.read(new ByteArrayInputStream("MIDlet-Name: Fenlenix\nMIDlet-Vendor: Fenlenix\nMIDlet-Version: 1.0.0\n".getBytes("UTF-8")));
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			}
			public void notifyDestroyed(MIDletContext context) { // as Common, without the launcher or System.exit
				destroyed = true;
				notifyImplementationMIDletDestroyed();
				destroy(context);
			}
		};
		emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory")),
				new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
	}

	/** Creates the MIDlet and calls startApp, as the emulator does; what startApp throws fails the test. */
	public static synchronized <T extends MIDlet> T start(Class<T> midletClass) throws Exception {
		if (midlet != null && !destroyed) throw new IllegalStateException("a MIDlet is running");
		destroyed = eventThreadDied = false;
		MIDletContext context = new MIDletContext();
		MIDletBridge.setThreadMIDletContext(context);
		try {
			T m = midletClass.newInstance();
			midlet = m;
			context.getMIDletAccess().startApp();
			emulator.getLauncher().setCurrentMIDlet(m);
			emulator.notifyImplementationMIDletStart();
			return m;
		} finally {
			MIDletBridge.setThreadMIDletContext(null);
		}
	}

	/** The MIDlet called notifyDestroyed (or was destroyed by {@link #stop}). */
	public static boolean isDestroyed() { return destroyed; }

	public static boolean waitDestroyed() throws InterruptedException {
		for (long end = System.currentTimeMillis() + timeout; !destroyed && System.currentTimeMillis() < end;) Thread.sleep(20);
		return destroyed;
	}

	/** The MIDlet's current Displayable; null once it is destroyed. */
	public static Displayable current() {
		return midlet == null || destroyed ? null : Display.getDisplay(midlet).getCurrent();
	}

	/** Waits until the current Displayable is a {@code type} (setCurrent is carried out on the event thread). */
	public static <T> T waitFor(Class<T> type) throws InterruptedException {
		for (long end = System.currentTimeMillis() + timeout; System.currentTimeMillis() < end; Thread.sleep(20)) {
			Displayable d = current();
			if (type.isInstance(d)) { sync(); return type.cast(d); }
		}
		throw new AssertionError("current is " + current() + ", not a " + type.getName() + "; errors: " + errors);
	}

	/** Waits until the event thread has handled all queued so far: keys, pointer, setCurrent, paint, callSerially. */
	public static void sync() throws InterruptedException {
		final boolean[] ran = new boolean[1];
		synchronized (ran) {
			if (destroyed) return;
			access().getDisplay().callSerially(new Runnable() {
				public void run() { synchronized (ran) { ran[0] = true; ran.notifyAll(); } }
			});
			for (long end = System.currentTimeMillis() + timeout;
					!ran[0] && !destroyed && !eventThreadDied && System.currentTimeMillis() < end;)
				ran.wait(50);
		}
		if (!ran[0] && !destroyed) throw new AssertionError("event thread busy or dead; errors: " + errors);
	}

	/** Presses and releases a key on the current Displayable, as the keypad does (a Canvas gets the raw codes). */
	public static void key(int keyCode) throws InterruptedException {
		DisplayAccess da = access(); // the press may end the MIDlet before the release
		da.keyPressed(keyCode);
		da.keyReleased(keyCode);
		sync();
	}

	/** Taps the screen at (x, y), in Canvas coordinates. */
	public static void tap(int x, int y) throws InterruptedException {
		access().pointerPressed(x, y);
		access().pointerReleased(x, y);
		sync();
	}

	/** Fires the current Displayable's Command labelled {@code label} (short or long label). */
	public static void command(String label) throws InterruptedException {
		DisplayAccess da = access();
		List<String> labels = new ArrayList<String>();
		for (Object ui : da.getCurrentUI().getCommandsUI()) {
			Command c = ((CommandUI) ui).getCommand();
			if (label.equals(c.getLabel()) || label.equals(c.getLongLabel())) {
				da.commandAction(c, da.getCurrent()); // on the test thread, as Swing runs it on its own thread
				sync();
				return;
			}
			labels.add(c.getLabel());
		}
		throw new AssertionError("no command '" + label + "' on " + da.getCurrent() + ", only " + labels);
	}

	/** Writes the screen as last painted to a PNG file. */
	public static void screenshot(File png) throws Exception {
		J2SEMutableImage image = (J2SEMutableImage) emulator.getDevice().getDeviceDisplay().getDisplayImage();
		ImageIO.write((BufferedImage) image.getImage(), "png", png);
	}

	/** Destroys the running MIDlet (destroyApp(true)), as closing it in the emulator does. */
	public static synchronized void stop() {
		if (midlet != null && !destroyed) {
			destroyed = true;
			destroy(MIDletBridge.getMIDletContext(midlet));
		}
	}

	private static DisplayAccess access() {
		MIDletAccess ma = midlet == null || destroyed ? null : MIDletBridge.getMIDletAccess(midlet);
		if (ma == null || ma.getDisplayAccess() == null) throw new IllegalStateException("no MIDlet display");
		return ma.getDisplayAccess();
	}

	private static void destroy(MIDletContext context) {
		try { if (context != null) context.getMIDletAccess().destroyApp(true); } catch (Throwable e) { Logger.error("destroyApp", e); }
	}

	/** Before each test: a (not started) MIDlet of the MIDlet class loader is the current one. */
	static void idle(ClassLoader loader, String idleClass) {
		MIDletBridge.setThreadMIDletContext(new MIDletContext());
		try {
			MIDletBridge.setCurrentMIDlet((MIDlet) loader.loadClass(idleClass).newInstance());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		} finally {
			MIDletBridge.setThreadMIDletContext(null);
		}
	}

	/** After each test: stop the MIDlet, empty the record stores and the lists. */
	static synchronized void reset() {
		stop();
		midlet = null;
		destroyed = false;
		timeout = 10000;
		((MemoryRecordStoreManager) emulator.getRecordStoreManager()).deleteStores();
		platformRequests.clear();
		errors.clear();
	}
}
