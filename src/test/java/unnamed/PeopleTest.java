package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Private messages, friends and contacts, profiles, search, invites.
 */
@RunWith(MidletRunner.class)
public class PeopleTest extends Online {

    /** What the stand-ins print (the speaker, the SMS network) while a test runs. */
    static ByteArrayOutputStream printed;

    static void capture() {
        printed = new ByteArrayOutputStream();
        // Autoflush makes each println visible to waitPrinted at once.
        System.setOut(new PrintStream(printed, true));
    }

    static void release() {
        // System.out in this class is MicroEmulator's redirector, so the real one is made anew
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true));
    }

    /**
     * Polls printed for the text up to Phone.timeout; the same text serves as the failure message.
     */
    static void waitPrinted(final String text) throws Exception {
        waitUntil(text, new Check() {
            public boolean done() {
                return printed.toString().indexOf(text) >= 0;
            }
        });
    }

    @Test
    public void aPrivateMessageReachesItsRecipient() throws Exception {
        Navigator nav = register("kim", "secret1");
        nav.menuItem(5075);
        nav = register(ShellTest.restarted(nav), "lee", "secret1");
        nav.menuItem(5003);
        nav.menuItem(5058);
        set(nav, "nk", "kim");
        set(nav, "tx", "See you at noon");
        // lee's message to kim is sent, then lee leaves and kim logs in on a fresh start.
        nav.menuItem(5048);
        nav.menuItem(5075);
        nav = ShellTest.restarted(nav);
        capture();
        try {
            login(nav, "kim", "secret1");
            waitPrinted("[speaker] played audio/mpeg");
        } finally {
            release();
        }
        nav.menuItem(5003);
        // An unread conversation carries a bold star in the list.
        assertTrue(page(nav), page(nav).indexOf("<b>*</b>") > 0);
        // Cuts the conversation link from its c:b: prefix through :newest, which is 7 characters
        // long, so a list holding c:b:5:newest yields exactly that string.
        String conv = page(nav).substring(page(nav).indexOf("c:b:"), page(nav).indexOf(":newest") + 7);
        nav.follow(conv, "md");
        assertTrue(page(nav).indexOf("See you at noon") > 0);
        nav.menuItem(5003);
        // Reading the conversation cleared the star.
        assertTrue(page(nav).indexOf("<b>*</b>") < 0);
        nav.follow(conv, "md");
        nav.menuItem(5071);
        nav.menuItem(5003);
        // After 5071 on the conversation, the list holds no conversation link at all.
        assertTrue(page(nav), page(nav).indexOf("c:b:") < 0);
    }

    @Test
    public void friendsAndContacts() throws Exception {
        Navigator nav = register("max", "secret1");
        nav.menuItem(5075);
        final Navigator ned = register(ShellTest.restarted(nav), "ned", "secret1");
        // max's profile, reached by the c:prof:fenlenix: prefix and the nick, is where both lists
        // are added to: 5050 then list 5005, and 5051 then list 5004.
        ned.follow("c:prof:fenlenix:max", "p");
        assertEquals(MessageTypes.MSG_POST, ned.screenCode);
        ned.menuItem(5050);
        ned.menuItem(5005);
        assertTrue(page(ned).indexOf("max") > 0);
        // 5094 on the 5005 list, and 5095 on the 5004 list, each take max off again.
        ned.menuItem(5094);
        assertTrue(page(ned).indexOf("max") < 0);
        ned.follow("c:prof:fenlenix:max", "p");
        ned.menuItem(5051);
        ned.menuItem(5004);
        assertTrue(page(ned).indexOf("max") > 0);
        ned.menuItem(5095);
        assertTrue(page(ned).indexOf("max") < 0);
        ned.menuItem(5093);
        assertTrue(page(ned).indexOf("Friend request") > 0);
        set(ned, "nk", "max");
        set(ned, "tx", "Be my friend");
        ned.menuItem(5098);
        ned.menuItem(5075);
        Navigator max = ShellTest.restarted(ned);
        login(max, "max", "secret1");
        max.menuItem(5003);
        // The same cut as in aPrivateMessageReachesItsRecipient: the request arrives as a
        // conversation.
        String conv = page(max).substring(page(max).indexOf("c:b:"), page(max).indexOf(":newest") + 7);
        max.follow(conv, "md");
        assertTrue(page(max).indexOf("Be my friend") > 0);
        max.follow("c:x:acc", null);
        max.menuItem(5004);
        // After c:x:acc, ned is on max's 5004 list.
        assertTrue(page(max), page(max).indexOf("ned") > 0);
    }

    @Test
    public void profilesAreShownAndSaved() throws Exception {
        Navigator nav = register("pat", "secret1");
        nav.menuItem(5006);
        assertEquals(MessageTypes.MSG_PROFILE, nav.screenCode);
        nav.menuItem(5080);
        set(nav, "nk", "Pat Smith");
        set(nav, "tx", "Likes tea");
        nav.menuItem(5110);
        // Reopening the form shows the saved name. The second save sets only ml, yet the profile
        // then shows all three values.
        nav.menuItem(5080);
        assertEquals("Pat Smith", HtmlFormRenderer.getFormValue(nav.context, "nk"));
        set(nav, "ml", "pat@example.org");
        nav.menuItem(5110);
        nav.menuItem(5006);
        assertTrue(page(nav), page(nav).indexOf("Likes tea") > 0 && page(nav).indexOf("Pat Smith") > 0
                   && page(nav).indexOf("pat@example.org") > 0);
    }

    @Test
    public void searchFindsUsersAndEntries() throws Exception {
        Navigator nav = register("sam", "secret1");
        nav.menuItem(5056);
        set(nav, "q", "sam");
        nav.menuItem(5108);
        assertEquals(21, nav.screenCode);
        assertTrue(page(nav), page(nav).indexOf("c:prof:") > 0);
        nav.menuItem(5055);
        // 5055 opens the search form with q empty, even right after a search has run.
        assertEquals("", HtmlFormRenderer.getFormValue(nav.context, "q"));
        set(nav, "q", "Welcome");
        nav.menuItem(5108);
        // A text query lists entry links, c:b:, where the nick query listed profile links.
        assertTrue(page(nav), page(nav).indexOf("c:b:") > 0);
    }

    @Test
    public void invitesGoByMailAndSms() throws Exception {
        Navigator nav = register("ivy", "secret1");
        nav.menuItem(5014);
        set(nav, "to", "friend@mail.example");
        set(nav, "tx", "Join me");
        nav.menuItem(5053);
        waitUntil("mail recorded", new Check() {
            public boolean done() {
                return server.getMails().toString().indexOf("friend@mail.example") > 0;
            }
        });
        capture();
        try {
            nav.menuItem(5013);
            set(nav, "to", "5551234");
            set(nav, "tx", "Join me");
            nav.menuItem(5053);
            waitPrinted("[sms] to 5551234: ");
        } finally {
            release();
        }
    }

    @Test
    public void aContactsStatusChangeShowsLive() throws Exception {
        final Navigator amy = register("amy", "secret1");
        // a second user beside the MIDlet: the client's own connection, with stores of its own
        Hashtable params = new Hashtable();
        // A volatile store named after bob keeps this connection's data apart from the MIDlet's.
        params.put("v-dbdriver", "volatile");
        params.put("v-dbname", "bob");
        params.put("v-nickname", "bob");
        params.put("v-password", "secret1");
        VipConnection bob = new VipConnection(params);
        amy.follow("c:prof:fenlenix:bob", "p");
        amy.menuItem(5050);
        amy.menuItem(5005);
        // page(amy) is read again without any follow, so the list must change on its own when bob
        // connects and when he closes.
        bob.setConnected(true);
        waitUntil("bob shown online", new Check() {
            public boolean done() {
                return page(amy).indexOf("bob</a> online") > 0;
            }
        });
        bob.close();
        waitUntil("bob shown offline", new Check() {
            public boolean done() {
                return page(amy).indexOf("bob</a> offline") > 0;
            }
        });
    }
}
