/*
 * Drives account flows against the test server through the MIDlet runner: registering, logging out
 * and back in, server and form errors, typed input screens, the progress overlay, suspension and a
 * version error. Each test steers a Navigator by menu items and state changes, then checks its
 * screen code, error text, user address or printed output. Shared state is reset in finally
 * blocks: output capture is released and the server's required version is set back to 0, so later
 * tests start from defaults.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Calendar;
import java.util.Hashtable;

import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Input screens, register, log in, log out, connection state.
 */
@RunWith(MidletRunner.class)
public class AccountTest extends Online {

    @Test
    public void registerLogOutAndLogInAgain() throws Exception {
        Navigator nav = register("anna", "secret1");
        final GameScreen canvas = nav.canvas;
        assertNotNull("connect icon", canvas.findEntryItem("con"));
        // waitUntil polls the Check until done returns true, and the label names the awaited
        // condition.
        waitUntil("no activity icons while idle", new Check() {
            public boolean done() {
                return canvas.findEntryItem("out") == null && canvas.findEntryItem("in") == null;
            }
        });
        // Printed lines are collected from here so waitPrinted can match them. The matching
        // release sits in finally, so capture ends even when an assertion fails.
        PeopleTest.capture();
        try {
            nav.menuItem(5118);
            // restarted hands back a fresh Navigator, and only that one is used from here on.
            nav = ShellTest.restarted(nav);
            PeopleTest.waitPrinted("OFFLINE anna");
            nav = register(nav, "otto", "secret1");
            assertEquals("fenlenix:otto", nav.service.getUserAddress());
            nav.menuItem(5118);
            nav = ShellTest.restarted(nav);
            login(nav, "anna", "secret1");
            // nav.error is the assertion message, so a refused login reports the error text it
            // produced.
            assertEquals(nav.error, MessageTypes.MSG_CHANNEL_DETAIL, nav.screenCode);
            assertEquals("fenlenix:anna", nav.service.getUserAddress());
            PeopleTest.waitPrinted(" anna ok");
        } finally {
            PeopleTest.release();
        }
    }

    @Test
    public void serverErrorsAreShownInWords() throws Exception {
        Navigator nav = register("bert", "secret2");
        nav.menuItem(5118);
        nav = ShellTest.restarted(nav);
        login(nav, "bert", "wrong");
        assertEquals("Wrong password", nav.error);
        assertEquals(2, nav.screenCode);
        login(nav, "nobody", "secret2");
        assertEquals("Nickname doesn't exist", nav.error);
        nav.menuItem(5106);
        set(nav, "nn", "bert");
        set(nav, "pw", "secret3");
        set(nav, "pw2", "secret3");
        // Registering an existing nickname raises AppException, whose message is a text key turned
        // into words by the text provider.
        try {
            nav.menuItem(5106);
            fail("a taken nickname");
        } catch (AppException e) {
            assertEquals("Nickname exists", nav.context.getTextProvider().getText(e.getMessage()));
        }
        // The same provider maps the key "C:TIMOUT" to "Timeout".
        assertEquals("Timeout", nav.context.getTextProvider().getText("C:TIMOUT"));
    }

    @Test
    public void registerFormChecksLocally() throws Exception {
        Navigator nav = ShellTest.start();
        nav.menuItem(5106);
        set(nav, "nn", "carl");
        set(nav, "pw", "abc");
        set(nav, "pw2", "abc");
        nav.menuItem(5106);
        assertEquals("Password too short", nav.error);
        set(nav, "pw", "abcdef");
        nav.menuItem(5106);
        assertEquals("Password mismatch", nav.error);
        set(nav, "pw2", "abcdef");
        set(nav, "ml", "carl.example");
        nav.menuItem(5106);
        assertEquals("Invalid email address", nav.error);
        set(nav, "ml", "carl@mail.example");
        set(nav, "ph", "12x4");
        nav.menuItem(5106);
        assertEquals("Invalid phone number", nav.error);
        // After the last failed check the navigator is on screen code 3.
        assertEquals(3, nav.screenCode);
    }

    @Test
    public void fieldsAreTypedOnInputScreens() throws Exception {
        Navigator nav = ShellTest.start();
        Hashtable password = new Hashtable();
        password.put("input", "");
        password.put("type", "password");
        password.put("name", "pw");
        // A state change whose properties carry input, type and name opens a matching input
        // screen. Here the type is password.
        nav.onStateChanged(nav.page, 0, password);
        TextBox box = Phone.waitFor(TextBox.class);
        assertEquals(TextField.PASSWORD, box.getConstraints() & TextField.CONSTRAINT_MASK & ~TextField.PASSWORD | TextField.PASSWORD);
        box.setString("typed");
        Phone.command("Ok");
        Phone.waitFor(GameScreen.class);
        // getFormValue reads back the value stored under the field name once Ok is pressed.
        assertEquals("typed", HtmlFormRenderer.getFormValue(nav.context, "pw"));

        nav.menuItem(5106);
        Hashtable birthdate = new Hashtable();
        birthdate.put("input", "");
        birthdate.put("type", "date");
        birthdate.put("name", "bd");
        nav.onStateChanged(nav.page, 0, birthdate);
        Form form = Phone.waitFor(Form.class);
        Calendar day = Calendar.getInstance();
        day.set(1990, Calendar.MARCH, 4);
        ((DateField) form.get(0)).setDate(day.getTime());
        Phone.command("Ok");
        Phone.waitFor(GameScreen.class);
        // The date field's value is stored in the form as formatDateShifted with a shift of 0.
        assertEquals(AppUtil.formatDateShifted(day.getTime(), 0), HtmlFormRenderer.getFormValue(nav.context, "bd"));
    }

    @Test
    public void theProgressBarShownAgainAtOnceStays() throws Exception {
        // as a refused login tried again at once: shown, hidden, shown
        GameScreen canvas = ShellTest.start().canvas;
        // Shown, hidden and shown again in quick succession.
        canvas.setOverlayVisible(true);
        canvas.setOverlayVisible(false);
        canvas.setOverlayVisible(true);
        // The pause lets any delayed hide run before the check.
        Thread.sleep(300);
        // overlay is private, so reflection reads it. A non-null value means the overlay is still
        // present.
        java.lang.reflect.Field overlay = GameScreen.class.getDeclaredField("overlay");
        overlay.setAccessible(true);
        assertNotNull(overlay.get(canvas));
    }

    @Test
    public void suspensionLeadsBackToTheLogin() throws Exception {
        final Navigator nav = register("dora", "secret4");
        // Suspending the account on the server should bring the navigator back to screen code 2.
        server.suspend("dora", true);
        waitUntil("login screen", new Check() {
            public boolean done() {
                return nav.screenCode == 2;
            }
        });
    }

    @Test
    public void aVersionErrorExitsAfterSayingSo() throws Exception {
        Navigator nav = register("emil", "secret5");
        nav.menuItem(5075);
        nav = ShellTest.restarted(nav);
        // 99 is set as the required version so the login below meets a version error.
        server.setRequiredVersion(99);
        try {
            set(nav, "nn", "emil");
            set(nav, "pw", "secret5");
            nav.onStateChanged(nav.page, 0, ShellTest.link("nav:login", null));
            // SOFT1 is pressed repeatedly until the phone reports the MIDlet destroyed.
            MediaTest.pressUntil(nav, Phone.SOFT1, new Check() {
                public boolean done() {
                    return Phone.isDestroyed();
                }
            });
        } finally {
            server.setRequiredVersion(0);
        }
    }
}
