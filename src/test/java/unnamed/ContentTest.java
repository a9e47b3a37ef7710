package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Channels, subscriptions, reading, own blogs, posting, acting on entries.
 */
@RunWith(MidletRunner.class)
public class ContentTest extends Online {

    /**
     * Creates a blog from the subscription list and opens it.
     */
    static String newBlog(Navigator nav, final String nick, String title) throws Exception {
        // The screen reached by 5002 must be code 28 before 5086 opens the form whose fields bti,
        // bde and ch are filled next.
        nav.menuItem(5002);
        assertEquals(28, nav.screenCode);
        nav.menuItem(5086);
        set(nav, "bti", title);
        set(nav, "bde", "about " + title);
        set(nav, "ch", "c:cms:chan:2");
        nav.menuItem(5027);
        // Creation reaches the server only after 5027 returns, so the blog list for the nick is
        // polled until it is non-empty; get(0) below then cannot hit an empty list.
        waitUntil("blog created", new Check() {
            public boolean done() {
                return server.getBlogIds(nick).size() > 0;
            }
        });
        return (String) server.getBlogIds(nick).get(0);
    }

    /**
     * Does not wait for the server. Callers that read the entry back reopen the blog or channel,
     * and readingWalksTheEntries expects the third call's entry at blog:3.
     */
    static void post(Navigator nav, String blog, String text) throws Exception {
        nav.follow(blog, "b");
        assertEquals(MessageTypes.MSG_POST_CONV, nav.screenCode);
        nav.menuItem(5124);
        set(nav, "sj", text);
        set(nav, "tx", text + " text");
        nav.menuItem(5039);
    }

    @Test
    public void channels() throws Exception {
        Navigator nav = register("chan", "secret1");
        // A new user's first page already lists c:cms:chan:2, the channel newBlog files its blogs
        // under.
        assertTrue(page(nav).indexOf("c:cms:chan:2") > 0);
        nav.menuItem(5001);
        assertTrue(page(nav).indexOf("Music") > 0);
        assertEquals(MessageTypes.MSG_CHANNEL, nav.screenCode);
        nav.follow("c:cms:chan:2", "ch");
        // The channel is empty before newBlog, and since Tunes is filed under this same channel,
        // the second follow below lists the post's subject.
        assertTrue(page(nav).indexOf("Nothing there") > 0);
        String blog = newBlog(nav, "chan", "Tunes");
        post(nav, blog, "First song");
        nav.follow("c:cms:chan:2", "ch");
        assertTrue(page(nav).indexOf("First song") > 0);
        nav.follow("c:cms:help:main", null);
        assertEquals(MessageTypes.MSG_HELP, nav.screenCode);
    }

    @Test
    public void subscriptions() throws Exception {
        Navigator nav = register("ola", "secret1");
        final String blog = newBlog(nav, "ola", "Ola's");
        nav.menuItem(5075);
        final Navigator reader = register(ShellTest.restarted(nav), "pia", "secret1");
        // nav is reassigned here, so the anonymous Checks capture the final reader instead; both
        // refer to the same Navigator.
        nav = reader;
        nav.follow(blog, "b");
        nav.menuItem(5125);
        waitUntil("subscribed", new Check() {
            public boolean done() throws Exception {
                // Each poll reopens the 5002 screen, so the page is rendered anew and shows the
                // blog id once the server has the subscription.
                reader.menuItem(5002);
                return page(reader).indexOf(blog) > 0;
            }
        });
        nav.follow(blog, "b");
        nav.menuItem(5126);
        waitUntil("unsubscribed", new Check() {
            public boolean done() throws Exception {
                reader.menuItem(5002);
                return page(reader).indexOf(blog) < 0;
            }
        });
    }

    @Test
    public void readingWalksTheEntries() throws Exception {
        Navigator nav = register("rita", "secret1");
        String blog = newBlog(nav, "rita", "Diary");
        post(nav, blog, "Monday");
        post(nav, blog, "Tuesday");
        post(nav, blog, "Wednesday");
        nav.follow(blog, "b");
        // From the blog, 5019 opens the newest entry, Wednesday; 5060 steps to Tuesday, 5029 on to
        // Monday, and 5030 back to Tuesday.
        nav.menuItem(5019);
        assertEquals(MessageTypes.MSG_LAST_POST, nav.screenCode);
        assertTrue(page(nav).indexOf("Wednesday") > 0);
        nav.menuItem(5060);
        assertTrue(page(nav).indexOf("Tuesday") > 0);
        nav.menuItem(5029);
        assertTrue(page(nav).indexOf("Monday") > 0);
        nav.menuItem(5030);
        assertTrue(page(nav).indexOf("Tuesday") > 0);
        nav.follow(blog, "b");
        nav.menuItem(5123);
        assertTrue(page(nav).indexOf("Monday") > 0);
        // Entries are addressed as the blog id, a colon, and a number counted from 1 in posting
        // order, so :3 is the third post.
        nav.follow(blog + ":3", "e");
        assertTrue(page(nav).indexOf("Wednesday") > 0);
    }

    @Test
    public void ownBlogsAreChangedAndDeleted() throws Exception {
        final Navigator nav = register("olga", "secret1");
        final String blog = newBlog(nav, "olga", "Drafts");
        nav.follow(blog, "b");
        nav.menuItem(5002);
        nav.menuItem(5087);
        // 5002 then 5087 from the blog gives the edit form, screen 1201, filled from the blog: its
        // bde holds the description newBlog set.
        assertEquals(1201, nav.screenCode);
        assertEquals("about Drafts", HtmlFormRenderer.getFormValue(nav.context, "bde"));
        set(nav, "bti", "Final");
        // 5027 saves the form, as it did when the blog was created. Reopening the blog then shows
        // the new title beside the unchanged description and channel.
        nav.menuItem(5027);
        assertTrue(page(nav), page(nav).indexOf("Final") > 0);
        nav.follow(blog, "b");
        assertTrue(page(nav), page(nav).indexOf("Final") > 0 && page(nav).indexOf("about Drafts") > 0
                   && page(nav).indexOf("c:cms:chan:2") > 0);
        nav.menuItem(5002);
        nav.menuItem(5087);
        // The same form's nav:delete link removes the blog, and the removal is polled on the
        // server side.
        nav.follow("nav:delete", null);
        waitUntil("deleted", new Check() {
            public boolean done() {
                return server.getBlogIds("olga").size() == 0;
            }
        });
    }

    @Test
    public void entriesAreCommentedRatedEditedAndDeleted() throws Exception {
        final Navigator nav = register("emma", "secret1");
        String blog = newBlog(nav, "emma", "Notes");
        post(nav, blog, "Hello");
        // Each action below takes one menu item to open a form and one to submit it: 5064/5044
        // comment, 5065/5082 rating, 5068/5039 edit, 5070/5110 abuse report, 5066/5110 mail.
        nav.follow(blog + ":newest", "md");
        nav.menuItem(5064);
        set(nav, "tx", "Nice one");
        nav.menuItem(5044);
        nav.menuItem(5065);
        set(nav, "st", "4");
        nav.menuItem(5082);
        nav.menuItem(5068);
        // The edit form comes pre-filled: sj carries the subject Hello that post set.
        assertEquals("Hello", HtmlFormRenderer.getFormValue(nav.context, "sj"));
        set(nav, "tx", "Hello again");
        nav.menuItem(5039);
        nav.menuItem(5070);
        assertTrue(page(nav).indexOf("Report abuse") > 0);
        set(nav, "tx", "spam");
        nav.menuItem(5110);
        nav.menuItem(5066);
        set(nav, "to", "emma");
        set(nav, "tx", "Look at this");
        PeopleTest.capture();
        try {
            nav.menuItem(5110);
            PeopleTest.waitPrinted("cm=Look at this");
        } finally {
            PeopleTest.release();
        }
        // Hello was the blog's only post, so its entry is number 1.
        final String entry = blog + ":1";
        // Each poll refollows the entry, so the page shows the server's current state.
        waitUntil("comment, rating and edit shown", new Check() {
            public boolean done() throws Exception {
                nav.follow(entry, "e");
                String p = page(nav);
                return p.indexOf("Nice one") > 0 && p.indexOf("Rating: 4") > 0 && p.indexOf("Hello again") > 0;
            }
        });
        // The abuse report's text reaches the server's mail record.
        assertTrue(server.getMails().toString().indexOf("spam") > 0);
        // 5035 on the entry deletes it, and the poll ends once its edited text is gone.
        nav.menuItem(5035);
        waitUntil("deleted", new Check() {
            public boolean done() throws Exception {
                nav.follow(entry, "e");
                return page(nav).indexOf("Hello again") < 0;
            }
        });
    }
}
