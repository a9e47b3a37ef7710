/*
 * Drives the MIDlet through Online's helpers and checks two settings. The first checks that a
 * language saved as "de" still gives German labels after two restarts and logins. The second
 * checks that the page cache answers repeated visits until a menu item toggles it off, counting
 * page requests in the output PeopleTest captures.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Settings read and saved, languages and the server's labels, the cache on and off.
 */
@RunWith(MidletRunner.class)
public class SettingsTest extends Online {

    @Test
    public void aSavedLanguageIsKeptAndBringsItsLabels() throws Exception {
        Navigator nav = register("lena", "secret1");
        nav.menuItem(5119);
        assertEquals(25, nav.screenCode);
        assertTrue(page(nav).indexOf("Deutsch") > 0);
        set(nav, "pl", "de");
        nav.menuItem(5074);
        nav.menuItem(5118);
        nav = ShellTest.restarted(nav);
        login(nav, "lena", "secret1");
        // Text id 2164 is read from the restarted MIDlet's text provider, so a label starting
        // "Ihre" shows the language was loaded after login and not just kept in the old Navigator.
        assertTrue(nav.context.getTextProvider().getIdText(2164).startsWith("Ihre"));
        nav.menuItem(5075);
        nav = ShellTest.restarted(nav);
        login(nav, "lena", "secret1");
        assertTrue(nav.context.getTextProvider().getIdText(2164).startsWith("Ihre"));
        nav.menuItem(5119);
        assertEquals("de", HtmlFormRenderer.getFormValue(nav.context, "pl"));
    }

    /**
     * Counts each occurrence of the page request id in the captured output. The search resumes one
     * character past the last match, so two logged requests give 2 and output without captures
     * gives 0.
     */
    static int pageRequests() {
        String out = PeopleTest.printed.toString();
        int n = 0;
        for (int i = out.indexOf("id=c:cms:chan:page"); i >= 0; i = out.indexOf("id=c:cms:chan:page", i + 1)) {
            n++;
        }
        return n;
    }

    @Test
    public void theCacheServesPagesUntilTurnedOff() throws Exception {
        Navigator nav = register("carl", "secret1");
        PeopleTest.capture();
        try {
            nav.menuItem(5102);
            nav.menuItem(5102);
            // Neither visit reached the server before the toggle. After menu item 5114 both visits
            // fetch (2), and after the second toggle only one of the two does (3 in all).
            assertEquals(0, pageRequests());
            nav.menuItem(5114);
            nav.menuItem(5102);
            nav.menuItem(5102);
            assertEquals(2, pageRequests());
            nav.menuItem(5114);
            nav.menuItem(5102);
            nav.menuItem(5102);
            assertEquals(3, pageRequests());
        } finally {
            PeopleTest.release();
        }
    }
}
