package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.MidletRunner.Conf;

/**
 * On the offline build: alert sounds and web links.
 */
@RunWith(MidletRunner.class)
@Conf(Conf.NONE)
public class MediaTest {

    static void pressUntil(final Navigator nav, int key, Online.Check done) throws Exception {
        for (long t = System.currentTimeMillis(); !done.done(); Thread.sleep(300)) {
            assertTrue(System.currentTimeMillis() - t < Phone.timeout);
            Phone.key(key);
        }
    }

    @Test
    public void alertsPlayTheirBundledSound() throws Exception {
        Navigator nav = ShellTest.start();
        Online.login(nav, "someone", "");
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        System.setOut(new PrintStream(played, true));
        try {
            nav.playMessageAlert();
            for (long t = System.currentTimeMillis(); played.toString().indexOf("[speaker]") < 0; Thread.sleep(50)) {
                assertTrue(System.currentTimeMillis() - t < Phone.timeout);
            }
        } finally {
            // System.out in this class is MicroEmulator's redirector, so the real one is made anew
            System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true));
        }
        // Once the marker has been seen, the same text must name the sound's type and size; on
        // failure the assertion message is that text.
        assertTrue(played.toString(), played.toString().indexOf("audio/mpeg 768 bytes") > 0);
    }

    @Test
    public void webLinksGoToThePhone() throws Exception {
        Navigator nav = ShellTest.start();
        // An http link with no second argument goes to the phone rather than being opened as a
        // page.
        nav.follow("http://www.example.com/", null);
        assertNotNull(Phone.platformRequests);
        assertTrue(Phone.platformRequests.contains("http://www.example.com/"));
    }
}
