package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Builds the app context with a data service, localizer and theme. The screen size goes to the
 * theme; the soft key codes go to the superclass.
 */
public final class AppScreen extends AppContext {
    public DataStore service;

    public boolean nokia;

    public ResourceLoader cache = new ResourceLoader();

    public AppScreen(MIDlet midlet, Display display, int screenWidth, int screenHeight, int leftSoftKey, int rightSoftKey) {
        super(midlet, display, leftSoftKey, rightSoftKey);
        initService();
        this.textProvider = new Localizer();
        this.style = new Theme(screenWidth, screenHeight);
    }

    public final void disconnect(boolean isFinal) {
        try {
            // The listener is cleared first, so a sync callback does not reach it. With the demo
            // source, sync then only sleeps.
            this.service.setListener(null);
            if (!isFinal) {
                this.service.disconnect();
                System.err.println("connection closed");
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private void initService() {
        // Offline demo source stays in place if the real client cannot be created
        this.service = new DemoContentSource(cache);
        try {
            this.service = SocialClient.getInstance(midlet);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
