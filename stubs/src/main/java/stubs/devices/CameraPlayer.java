/*
 * Stands in for the phone's camera, which MicroEmulator lacks (its Manager gives no player for
 * "capture://video"): a capture Player with a VideoControl whose getSnapshot returns the picture
 * in the file named by the system property fenlenix.camera.file (any format the JDK's ImageIO
 * reads), or, when that property is unset, a generated 160x120 test picture. The picture is
 * encoded as getSnapshot is asked ("encoding=png|jpeg|gif|bmp" or an image/... type, with
 * optional width and height; null means PNG); a file already in the asked format and size is
 * returned byte for byte. Each snapshot prints one line to System.out:
 *     [camera] snapshot image/jpeg 160x120 5120 bytes from /path/to/picture.jpg
 * The viewfinder (USE_DIRECT_VIDEO) paints nothing: initDisplayMode returns null.
 */
package stubs.devices;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VideoControl;

public final class CameraPlayer extends DevicePlayer implements VideoControl {

    public static final String FILE_PROPERTY = "fenlenix.camera.file";

    /** The picture the camera sees. */
    private final BufferedImage picture;
    /** The file's bytes and format name (ImageIO's), or null for the generated picture. */
    private final byte[] fileBytes;
    private final String fileFormat;
    private final String source;

    private boolean displayInitialized;
    private boolean visible;
    private int displayX, displayY, displayWidth, displayHeight;

    private CameraPlayer(BufferedImage picture, byte[] fileBytes, String fileFormat, String source) {
        super("video/x-capture");
        this.picture = picture;
        this.fileBytes = fileBytes;
        this.fileFormat = fileFormat;
        this.source = source;
        this.displayWidth = picture.getWidth();
        this.displayHeight = picture.getHeight();
    }

    /** Opens the camera: reads the named picture, or makes the test picture. */
    public static CameraPlayer open() throws MediaException {
        String name = System.getProperty(FILE_PROPERTY);
        if (name == null || name.length() == 0) {
            return new CameraPlayer(testPicture(), null, null, "generated picture");
        }
        File file = new File(name);
        try {
            byte[] bytes = Files.readAllBytes(file.toPath());
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
            if (image == null) {
                throw new IOException("not a picture ImageIO can read");
            }
            return new CameraPlayer(image, bytes, Media.imageFormatOf(bytes), file.getPath());
        } catch (IOException e) {
            System.out.println("[camera] cannot read " + FILE_PROPERTY + "=" + name + ": " + e);
            throw new MediaException("camera: cannot read " + name + ": " + e);
        }
    }

    /** Colour bars with a gradient band and a disc: small, and clearly a picture. */
    private static BufferedImage testPicture() {
        int w = 160, h = 120;
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Color[] bars = {Color.WHITE, Color.YELLOW, Color.CYAN, Color.GREEN,
                        Color.MAGENTA, Color.RED, Color.BLUE, Color.BLACK};
        for (int i = 0; i < bars.length; i++) {
            g.setColor(bars[i]);
            g.fillRect(i * w / bars.length, 0, w / bars.length + 1, h * 2 / 3);
        }
        g.setPaint(new GradientPaint(0, 0, Color.BLACK, w, 0, Color.WHITE));
        g.fillRect(0, h * 2 / 3, w, h - h * 2 / 3);
        g.setColor(new Color(255, 128, 0));
        g.fillOval(w / 2 - 20, h / 3 - 20, 40, 40);
        g.dispose();
        return image;
    }

    // ---------- Player hooks ----------

    Control findControl(String shortName) {
        return "VideoControl".equals(shortName) ? this : null;
    }

    Control[] allControls() {
        return new Control[] {this};
    }

    // ---------- VideoControl ----------

    public synchronized Object initDisplayMode(int mode, Object arg) {
        checkRealized();
        if (displayInitialized) {
            throw new IllegalStateException("display mode already set");
        }
        if (mode != USE_DIRECT_VIDEO) {
            throw new IllegalArgumentException("only USE_DIRECT_VIDEO is offered");
        }
        if (!(arg instanceof javax.microedition.lcdui.Canvas)) {
            throw new IllegalArgumentException("USE_DIRECT_VIDEO needs a Canvas");
        }
        displayInitialized = true;
        return null;
    }

    /**
     * Location, size and visibility are only stored and nothing is drawn on the Canvas, whereas a
     * JSR-135 camera in USE_DIRECT_VIDEO mode shows its viewfinder there.
     */
    public synchronized void setDisplayLocation(int x, int y) {
        checkDisplay();
        displayX = x;
        displayY = y;
    }

    public synchronized void setVisible(boolean visible) {
        checkDisplay();
        this.visible = visible;
    }

    /**
     * Any positive size is accepted, and it has no effect on what is shown or on snapshots.
     */
    public synchronized void setDisplaySize(int width, int height) throws MediaException {
        checkDisplay();
        if (width < 1 || height < 1) {
            throw new IllegalArgumentException("display size " + width + "x" + height);
        }
        displayWidth = width;
        displayHeight = height;
    }

    public synchronized int getSourceWidth() {
        checkRealized();
        return picture.getWidth();
    }

    public synchronized int getSourceHeight() {
        checkRealized();
        return picture.getHeight();
    }

    /**
     * Unlike a real camera, the picture is the same on every call. A file already in the asked
     * format and at its own size comes back as its original bytes, unencoded. Otherwise the
     * picture is rescaled and encoded; with only a width or only a height given, the other keeps
     * the aspect ratio (width=80 on 160x120 gives 80x60).
     */
    public synchronized byte[] getSnapshot(String imageType) throws MediaException {
        checkDisplay();
        String spec = imageType == null ? "encoding=png" : imageType;
        String encoding = Media.param(spec, "encoding");
        String format = Media.imageFormatNamed(encoding);
        if (format == null) {
            throw new MediaException("camera: unsupported snapshot encoding " + spec);
        }
        int width = parseSize(spec, "width");
        int height = parseSize(spec, "height");
        if (width == -1 && height != -1) {
            width = Math.max(1, picture.getWidth() * height / picture.getHeight());
        } else if (height == -1 && width != -1) {
            height = Math.max(1, picture.getHeight() * width / picture.getWidth());
        } else if (width == -1) {
            width = picture.getWidth();
            height = picture.getHeight();
        }
        byte[] data;
        if (fileBytes != null && format.equals(fileFormat)
                && width == picture.getWidth() && height == picture.getHeight()) {
            data = fileBytes;
        } else {
            data = encode(scaled(width, height, format), format);
        }
        System.out.println("[camera] snapshot image/" + format + " " + width + "x" + height + " "
                + data.length + " bytes from " + source);
        return data;
    }

    private static int parseSize(String spec, String name) throws MediaException {
        String value = Media.param(spec, name);
        if (value == null) {
            return -1;
        }
        try {
            int n = Integer.parseInt(value);
            if (n > 0) {
                return n;
            }
        } catch (NumberFormatException e) {
            // below
        }
        throw new MediaException("camera: bad " + name + " in " + spec);
    }

    private BufferedImage scaled(int width, int height, String format) {
        // JPEG and BMP writers take no alpha channel.
        boolean opaque = format.equals("jpeg") || format.equals("bmp");
        int type = opaque ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB;
        if (picture.getType() == type && width == picture.getWidth() && height == picture.getHeight()) {
            return picture;
        }
        BufferedImage out = new BufferedImage(width, height, type);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        if (opaque) {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, width, height);
        }
        g.drawImage(picture, 0, 0, width, height, null);
        g.dispose();
        return out;
    }

    private static byte[] encode(BufferedImage image, String format) throws MediaException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (!ImageIO.write(image, format, out)) {
                throw new MediaException("camera: no " + format + " writer");
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new MediaException("camera: encoding " + format + " failed: " + e.getMessage());
        }
    }

    private void checkDisplay() {
        checkRealized();
        if (!displayInitialized) {
            throw new IllegalStateException("initDisplayMode was not called");
        }
    }
}
