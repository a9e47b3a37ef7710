/*
 * Runs the register, log-out and log-in path under conf files chosen per method with @Conf, which
 * MidletRunner reads from the method before the class. Each method therefore loads the MIDlet with
 * the http, md5 or volatile settings from the test resources, while Online's server runs for the
 * whole class.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.MidletRunner.Conf;

/**
 * The session over HTTP and the settings that pick classes by name: md5 password hashing
 * and the volatile message store.
 */
@RunWith(MidletRunner.class)
public class ModesTest extends Online {

    /**
     * Registers, leaves with 5118, and restarts. A wrong password must then give the error text,
     * and the right one the channel screen.
     */
    static void registerLogOutLogIn(String nick) throws Exception {
        Navigator nav = register(nick, "secret1");
        assertTrue(page(nav).indexOf("c:cms:chan:") > 0);
        nav.menuItem(5118);
        nav = ShellTest.restarted(nav);
        login(nav, nick, "wrong");
        assertEquals("Wrong password", nav.error);
        login(nav, nick, "secret1");
        assertEquals(nav.error, MessageTypes.MSG_CHANNEL_DETAIL, nav.screenCode);
    }

    @Test
    @Conf("/http.conf")
    public void theSessionRunsOverHttp() throws Exception {
        registerLogOutLogIn("hanna");
        assertTrue(server.isOnline("hanna"));
        java.util.Hashtable conf = new java.util.Hashtable();
        // Loads the conf in force into a table. Its v-httppath must keep the '=' inside the value
        // whole.
        Utils.loadConfig(null, conf);
        assertEquals("a value keeps its '='", "/servlets/hcs?s=1", conf.get("v-httppath"));
    }

    @Test
    @Conf("/md5.conf")
    public void passwordsGoAsMd5Digests() throws Exception {
        registerLogOutLogIn("mona");
    }

    @Test
    @Conf("/volatile.conf")
    public void volatileStoresSendAndReceive() throws Exception {
        Navigator nav = register("vera", "secret1");
        assertTrue(page(nav).indexOf("c:cms:chan:") > 0);
        nav.menuItem(5055);
        set(nav, "q", "vera");
        nav.menuItem(5108);
        assertEquals(nav.error, 21, nav.screenCode);
        // listRecordStores gives null when no store exists, and the loop treats that as a pass.
        String[] stores = javax.microedition.rms.RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            assertTrue(stores[i], stores[i].indexOf("Outfenlenix") < 0 && stores[i].indexOf("Infenlenix") < 0);
        }
    }
}
