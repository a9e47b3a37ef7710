/*
 * Runs the offline build with no conf, and so with no server, and walks its bundled screens: login
 * by nickname, key shortcuts to the conversations, channels, entries, profiles, lists, help and
 * search, then an audio stream. page repeats Online's helper because this class has no server to
 * start and so does not extend Online.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.MidletRunner.Conf;

/**
 * The build without fenlenix.conf runs on DemoContentSource and its bundled pages.
 */
@RunWith(MidletRunner.class)
@Conf(Conf.NONE)
public class DemoTest {

    static String page(Navigator nav) {
        return (String) nav.screenContent.getItem(0).data;
    }

    @Test
    public void walksTheDemo() throws Exception {
        final Navigator nav = ShellTest.start();
        assertTrue(nav.service instanceof DemoContentSource);
        // Only a nickname is set, and the login link is followed directly rather than through
        // Online.login.
        HtmlFormRenderer.setFormValue(nav.context, "nn", "someone");
        nav.follow("nav:login", null);
        assertEquals(MessageTypes.MSG_CHANNEL_DETAIL, nav.screenCode);
        assertTrue(page(nav).indexOf("Demo Channels") > 0);
        // digits go to the menu's shortcuts: 3 opens the conversations after 0 and 4; the demo's
        // message alert, due 5 s after the start, would take a key, so it is held back meanwhile
        nav.service.setListener(null);
        Phone.key(Phone.UP);
        // For i = 0, 1, 2 the loop presses '0', '4' and '3' in turn, 100 ms apart.
        for (int i = 0; i < 3; i++) {
            Thread.sleep(100);
            Phone.key("043".charAt(i));
        }
        nav.service.setListener(nav);
        // Screen 23 is polled rather than asserted, since the key presses may take effect after
        // Phone.key returns.
        Online.waitUntil("conversations", new Online.Check() {
            public boolean done() {
                return nav.screenCode == 23;
            }
        });

        nav.menuItem(5001);
        // The page is HTML, so the '>' in the channel path appears escaped.
        assertTrue(page(nav).indexOf(">Sports &gt; Soccer<") > 0);
        nav.follow("c:cms:chan:8", "ch");
        assertEquals(MessageTypes.MSG_CHANNEL, nav.screenCode);
        nav.follow("c:b:11:newest", "md");
        assertEquals(MessageTypes.MSG_LAST_POST, nav.screenCode);
        assertTrue(page(nav).indexOf("camel") > 0);
        nav.follow("c:b:11:11", "e");
        assertEquals(MessageTypes.MSG_MSG, nav.screenCode);
        nav.follow("c:prof:user01", "p");
        assertEquals(MessageTypes.MSG_POST, nav.screenCode);
        nav.follow("c:prof:user02", null);
        assertEquals(MessageTypes.MSG_PROFILE, nav.screenCode);

        nav.menuItem(5004);
        assertTrue(page(nav).indexOf("Peter Pan") > 0);
        nav.menuItem(5005);
        assertTrue(page(nav).indexOf("User10") > 0);
        nav.menuItem(5008);
        assertEquals(MessageTypes.MSG_HELP, nav.screenCode);
        nav.menuItem(5055);
        nav.menuItem(5108);
        // With no search text entered, this state change is followed by a return to help, which is
        // polled.
        nav.onStateChanged(nav.canvas, 0, null);
        Online.waitUntil("a search with no result goes back to help", new Online.Check() {
            public boolean done() {
                return nav.screenCode == MessageTypes.MSG_HELP;
            }
        });
        // 5007 then 5108 lands on screen 21, the same code the searches in PeopleTest end on.
        nav.menuItem(5007);
        nav.menuItem(5108);
        assertEquals(21, nav.screenCode);

        nav.follow("stream:2", "audio");
        assertTrue(nav.playing);
        // Waits, within Phone.timeout, for the stream to stop playing before checking the byte
        // count it left.
        for (long t = System.currentTimeMillis(); nav.playing; Thread.sleep(50)) {
            assertTrue("playback ends", System.currentTimeMillis() - t < Phone.timeout);
        }
        assertTrue(nav.service.getBytesDownloaded() > 47544);
    }
}
