package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import stubs.server.MessagingServer;

/**
 * Starts the messaging server stand-in on the ports of fenlenix.conf for a test class, and logs
 * users in through the MIDlet's screens.
 */
public abstract class Online {

    static MessagingServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new MessagingServer(17010, 17011, 17012);
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    static void set(Navigator nav, String name, String value) {
        HtmlFormRenderer.setFormValue(nav.context, name, value);
    }

    /**
     * Starts the MIDlet and registers the nickname from the register form.
     */
    static Navigator register(String nick, String password) throws Exception {
        return register(ShellTest.start(), nick, password);
    }

    /**
     * Registers the nickname from the register form, starting at the login screen shown.
     */
    static Navigator register(Navigator nav, String nick, String password) throws Exception {
        nav.menuItem(5106);
        assertEquals(3, nav.screenCode);
        set(nav, "nn", nick);
        set(nav, "pw", password);
        set(nav, "pw2", password);
        nav.menuItem(5106);
        assertEquals(nav.error, MessageTypes.MSG_CHANNEL_DETAIL, nav.screenCode);
        return nav;
    }

    /**
     * Logs in from the login screen shown.
     */
    static void login(final Navigator nav, String nick, String password) throws Exception {
        set(nav, "nn", nick);
        set(nav, "pw", password);
        nav.error = null;
        nav.onStateChanged(nav.page, 0, ShellTest.link("nav:login", null));
        waitUntil("logged in or refused", new Check() {
            public boolean done() {
                return nav.screenCode != 2 || nav.error != null;
            }
        });
    }

    static String page(Navigator nav) {
        return (String) nav.screenContent.getItem(0).data;
    }

    static void waitUntil(String what, Check check) throws Exception {
        for (long t = System.currentTimeMillis(); !check.done(); Thread.sleep(50)) {
            assertTrue(what, System.currentTimeMillis() - t < Phone.timeout);
        }
    }

    interface Check {
        boolean done() throws Exception;
    }
}
