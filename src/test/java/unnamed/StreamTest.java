/*
 * Runs two media tests online. In the first, one user posts a blog entry with a camera picture and
 * a recording. After a restart, a second user opens it, streams the recording, stops it, plays it
 * to its end, and the speaker output captured through PeopleTest is checked. In the second, the
 * microphone is a named pipe, so the recorder stays blocked until the test writes a sound into it.
 * Record presses made while it is blocked must log no errors.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Online: an entry posted with a picture and a recording is read back by
 * another user, its recording downloaded in chunks, played and stopped.
 */
@RunWith(MidletRunner.class)
public class StreamTest extends Online {

    @Test
    public void postedMediaIsReadBackAndPlayed() throws Exception {
        Navigator nav = register("una", "secret1");
        String blog = ContentTest.newBlog(nav, "una", "Sounds");
        nav.follow(blog, "b");
        nav.menuItem(5124);
        final Navigator writer = nav;
        nav.follow("nav:picture", null);
        // SOFT1 is pressed until the picture is taken and the canvas is handed back to the
        // writer's Navigator.
        MediaTest.pressUntil(nav, Phone.SOFT1, new Check() {
            public boolean done() {
                return writer.pictureData != null && writer.canvas.listener == writer;
            }
        });
        nav.follow("nav:record", null);
        Thread.sleep(500);
        // The same for the recording. The pause before it gives the record screen time to appear.
        MediaTest.pressUntil(nav, Phone.SOFT1, new Check() {
            public boolean done() {
                return writer.recording != null && writer.canvas.listener == writer;
            }
        });
        assertTrue(page(nav).indexOf("Picture attached Recording") > 0);
        set(nav, "sj", "Birds");
        set(nav, "tx", "Morning birds");
        nav.menuItem(5039);
        assertEquals(MessageTypes.MSG_POST_CONV, nav.screenCode);
        nav.menuItem(5019);
        nav.menuItem(5068);
        // Reopening the draft must show the text typed before it was sent.
        assertEquals("Morning birds", HtmlFormRenderer.getFormValue(nav.context, "tx"));
        nav.menuItem(5039);

        nav.menuItem(5075);
        // The restarted MIDlet's login Navigator registers the second user, so the entry is read
        // by a different account.
        final Navigator reader = register(ShellTest.restarted(nav), "vic", "secret1");
        reader.follow(blog, "b");
        reader.menuItem(5019);
        String page = page(reader);
        assertTrue(page, page.indexOf("Morning birds") > 0 && page.indexOf("<img") > 0 && page.indexOf(">Recording<") > 0);
        assertEquals(16, reader.screenContent.getItem(1).type);
        // The stream href runs from "stream:" to the next double quote in the page's markup.
        String stream = page.substring(page.indexOf("stream:"), page.indexOf('"', page.indexOf("stream:")));
        PeopleTest.capture();
        try {
            reader.follow(stream, "audio");
            assertTrue(reader.playing);
            assertEquals(1404, reader.screenCode);
            reader.menuItem(5116);
            // Menu item 5116 stops playback. The page must then offer Play and report some
            // downloaded bytes, which shows chunks arrived before the stop.
            waitUntil("stopped, the page offers Play", new Check() {
                public boolean done() {
                    return !reader.playing && page(reader).indexOf("nav:play") > 0;
                }
            });
            assertTrue(page(reader), page(reader).indexOf("Downloaded bytes: 0<") < 0);
            reader.menuItem(5116);
            // The same item replays the recording, which must end on its own. Its speaker line
            // must name an audio type other than MIDI.
            waitUntil("replayed to its end", new Check() {
                public boolean done() {
                    return !reader.playing;
                }
            });
            String played = PeopleTest.printed.toString();
            assertTrue(played, played.indexOf("[speaker] played audio/") >= 0 && played.indexOf("audio/midi") < 0);
        } finally {
            PeopleTest.release();
        }
    }

    @Test
    public void aRecordPressBeforeTheMicrophoneIsOpenIsIgnored() throws Exception {
        final Navigator nav = register("wes", "secret1");
        // a microphone slow to open: a pipe the recorder's capture thread waits on
        File mic = new File(System.getProperty("java.io.tmpdir"), "fenlenix-mic-" + System.nanoTime() + ".amr");
        // Needs a system with mkfifo. Opening a pipe blocks until the other end is opened too, so
        // the capture thread waits here until the test writes.
        new ProcessBuilder("mkfifo", mic.getPath()).start().waitFor();
        System.setProperty("fenlenix.microphone.file", mic.getPath());
        try {
            nav.follow("nav:record", null);
            // the first press may only clear a note on the screen
            Phone.key(Phone.SOFT1);
            Thread.sleep(100);
            Phone.key(Phone.SOFT1);
            // Opening the pipe for writing meets the capture thread's read side. The AMR header
            // line and the close then give it a short, finished sound.
            FileOutputStream sound = new FileOutputStream(mic);
            sound.write("#!AMR\n".getBytes());
            sound.close();
            MediaTest.pressUntil(nav, Phone.SOFT1, new Check() {
                public boolean done() {
                    return nav.recording != null && nav.canvas.listener == nav;
                }
            });
            // Presses made while the microphone was blocked must not have logged any Throwable
            // through MicroEmulator.
            assertTrue(Phone.errors.toString(), Phone.errors.isEmpty());
        } finally {
            System.clearProperty("fenlenix.microphone.file");
            mic.delete();
        }
    }
}
