/*
 * Starts the MIDlet with no server configuration and checks its shell: the login screen it opens
 * on, the confirmation before exit, a restart back to a fresh login screen, and the Form shown
 * when a page fails. start and restarted hand the other tests a Navigator for the login screen,
 * taken from the current GameScreen's listener. The tests rely on Phone's static state, one MIDlet
 * at a time.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.fenlenix.messenger.FenlenixMidlet;

import unnamed.MidletRunner.Conf;

/**
 * The MIDlet starts to its login screen; exit, restart and the fatal-error screen.
 */
@RunWith(MidletRunner.class)
@Conf(Conf.NONE)
public class ShellTest {

    static Navigator start() throws Exception {
        FenlenixMidlet midlet = Phone.start(FenlenixMidlet.class);
        // the start thread sets the login page's menu and soft keys after its screen code: keys and
        // taps reach that page once the thread has ended
        Field worker = FenlenixMidlet.class.getDeclaredField("worker");
        worker.setAccessible(true);
        ((Thread) worker.get(midlet)).join(Phone.timeout);
        // The Navigator is reached as the listener of the current GameScreen; waitFor also syncs
        // with the event thread, so the screen code read next is settled.
        Navigator nav = (Navigator) Phone.waitFor(GameScreen.class).listener;
        assertEquals("login screen", 2, nav.screenCode);
        return nav;
    }

    @Test
    public void startsToTheLoginScreen() throws Exception {
        Navigator nav = start();
        assertEquals("nav:login", nav.screenHref);
        assertTrue(((String) nav.screenContent.getItem(0).data).indexOf("Log in") > 0);
        // the left soft key, tapped, runs the menu's only item (Register) as the key does
        Theme theme = nav.context.getStyle();
        Phone.tap(theme.getColor(205) + 2, theme.getColor(201) - theme.getColor(203) / 2);
        // Polls every 50 ms until the tap has opened screen 3, failing once Phone.timeout has
        // passed.
        for (long t = System.currentTimeMillis(); nav.screenCode != 3; Thread.sleep(50)) {
            assertTrue("register form", System.currentTimeMillis() - t < Phone.timeout);
        }
    }

    @Test
    public void exitAsksFirst() throws Exception {
        start();
        // The first SOFT2 asks whether to exit and the second answers No, which the assertion
        // below checks.
        Phone.key(Phone.SOFT2);
        Thread.sleep(500);
        Phone.key(Phone.SOFT2);
        Thread.sleep(500);
        assertTrue("No keeps the MIDlet", !Phone.isDestroyed());
        // After waiting over three seconds, SOFT2 asks again and SOFT1 confirms, which must end
        // the MIDlet.
        Thread.sleep(3100);
        Phone.key(Phone.SOFT2);
        Thread.sleep(500);
        Phone.key(Phone.SOFT1);
        assertTrue(Phone.waitDestroyed());
    }

    @Test
    public void restartShowsTheLoginAgain() throws Exception {
        Navigator nav = start();
        nav.menuItem(5075);
        restarted(nav);
        assertTrue(!Phone.isDestroyed());
    }

    /**
     * The login screen of the MIDlet restarted.
     */
    static Navigator restarted(Navigator old) throws Exception {
        Navigator nav = old;
        // A new Navigator is needed as well as screen 2, so the old one, still showing the login,
        // does not end the loop. When the current Displayable is not a GameScreen, nav falls back
        // to old and the wait goes on until the timeout.
        for (long t = System.currentTimeMillis(); nav == old || nav.screenCode != 2; Thread.sleep(100)) {
            assertTrue("login screen again", System.currentTimeMillis() - t < Phone.timeout);
            nav = Phone.current() instanceof GameScreen ? (Navigator) ((GameScreen) Phone.current()).listener : old;
        }
        return nav;
    }

    @Test
    public void aBrokenPageShowsTheFatalErrorScreen() throws Exception {
        Navigator nav = start();
        // A link element with an unusable href and no type is fed straight to the state change,
        // and the MIDlet is expected to replace its screen with a Form titled "Fatal error".
        nav.onStateChanged(nav.page, 0, link("c:b:11:x", null));
        Form form = Phone.waitFor(Form.class);
        assertEquals("Fatal error", form.getTitle());
    }

    /**
     * Builds the Hashtable shape that onStateChanged takes as a link: always an "href", and a
     * "type" only when one is given.
     */
    static java.util.Hashtable link(String href, String type) {
        java.util.Hashtable element = new java.util.Hashtable();
        element.put("href", href);
        if (type != null) {
            element.put("type", type);
        }
        return element;
    }
}
