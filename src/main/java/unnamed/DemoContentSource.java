/*
 * Serves canned offline data through the DataStore interface. Most reads funnel into getByKey. It
 * waits a random delay and maps the key to a numbered XML page read through the ResourceLoader. It
 * then attaches a PNG, fixed headers and sometimes a simulated audio stream. Lists such as
 * subscriptions, contacts, conversations, channels and languages are built in memory as parallel
 * column Vectors added to an InfoContainer, one Vector per column. Most write methods do nothing
 * and sendInvitation throws. The listener given to setListener receives connect and disconnect
 * icon calls and timer alerts, while getByKey, openStream and getBytesDownloaded share the
 * bytesServed counter.
 */
package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public final class DemoContentSource implements DataStore {
    /**
     * The "&gt;" entities are there because getChannelPage inserts these names into HTML.
     */
    private static final String[] categoryNames = { "World", "Music", "Sports", "Sports &gt; Soccer",
            "Sports &gt; Baseball", "Sports &gt; Basketball", "Travel" };

    /**
     * Each row holds four columns; getConversations turns column n of every row into the n-th list
     * of its container.
     */
    private static final String[][] contacts = {
            { "c:b:24", "user01", "c:cms:chan:999", "1" },
            { "c:b:24", "user02", "c:cms:chan:999", "0" },
            { "c:b:24", "user03", "c:cms:chan:999", "0" },
            { "c:b:24", "user04", "c:cms:chan:999", "0" },
            { "c:b:24", "user05", "c:cms:chan:999", "1" },
            { "c:b:24", "user06", "c:cms:chan:999", "0" },
            { "c:b:24", "user07", "c:cms:chan:999", "0" },
            { "c:b:24", "mailto:user01@mail.example", "c:cms:chan:999", "0" },
            { "c:b:24", "user08", "c:cms:chan:999", "0" },
            { "c:b:24", "user09", "c:cms:chan:999", "0" } };

    /**
     * Null until setListener is called; every callback site checks it for null first.
     */
    private AppController listener;

    /**
     * Shared by delay for its jitter and by getByKey for the one-in-four header coin flip.
     */
    private Random random = new Random();

    /**
     * Counts simulated download progress: getByKey resets it when it attaches the audio stream,
     * openStream raises it, getBytesDownloaded reports it.
     */
    private int bytesServed = 0;

    /**
     * Only stored and returned; clearCache does not read it.
     */
    private boolean enabled = true;

    public ResourceLoader resources;

    /** The alerts' timer, from the first listener set until the listener is cleared. */
    private Timer timer;

    /**
     * Created once here and scheduled by setListener.
     */
    private TimerTask timerTask;

    public DemoContentSource(ResourceLoader loader) {
        this.resources = loader;
        // Calls the listener's playMessageAlert() first 5 s after a listener is set and then every
        // 500 s, for as long as the timer lives. It does nothing while no listener is set.
        timerTask = new TimerTask() {
            public final void run() {
                if (listener != null)
                    listener.playMessageAlert();
            }
        };
    }

    /**
     * The write operations below are no-ops that accept any input and never throw.
     */
    public final void addComment(String entryId, String comment) throws AppException {}

    public final void createBlog(String channel, String title, String description, String replyTo, String longitude, String latitude, String address, String version) throws AppException {}

    public final void deleteBlog(String blogId) throws AppException {}

    public final void deleteEntry(String entryId, String blogId) throws AppException {}

    public final void changeBlog(String blogId, String channel, String title, String description, String replyTo, String longitude, String latitude, String address, String version) throws AppException {}

    public final void editEntry(String entryId, String subject, String text, String longitude) throws AppException {}

    /**
     * These lookups all delegate to getByKey, so they share its delay, key mapping and null
     * results.
     */
    public final InfoContainer getEntry(String id) throws AppException {
        return getByKey(id);
    }

    public final InfoContainer getEditableCopy(String id) throws AppException {
        return getByKey(id);
    }

    public final InfoContainer fetchEntry(String id) throws AppException {
        return getByKey(id);
    }

    public final InfoContainer getPreviousEntry(String conversationId) throws AppException {
        return getByKey(conversationId);
    }

    public final InfoContainer getNewestOrOldest(String conversationId, boolean oldest) throws AppException {
        // This id is redirected to "c:b:13:13", which getByKey turns into 1301.xml; any other id
        // is looked up as given.
        if (conversationId.equals("c:b:11"))
            return getByKey("c:b:13:13");
        return getByKey(conversationId);
    }

    /**
     * Each row holds five columns, and the loop splits them into five lists in column order, so
     * list n holds column n of all three rows.
     */
    public final InfoContainer getSubscriptions() throws AppException {
        String[][] arrayOfString = { { "c:b:1:11", "Chad in Ciad", "Music", "1", "cp" },
                { "c:b:2:11", "Saharian Nights", "Travel", "1", "cp" },
                { "c:b:3:11", "White House", "World", "0", "c" } };
        Vector vector1 = new Vector();
        Vector vector2 = new Vector();
        Vector vector3 = new Vector();
        Vector vector4 = new Vector();
        Vector vector5 = new Vector();
        for (byte b = 0; b < arrayOfString.length; b++) {
            vector1.addElement(arrayOfString[b][0]);
            vector2.addElement(arrayOfString[b][1]);
            vector3.addElement(arrayOfString[b][2]);
            vector4.addElement(arrayOfString[b][3]);
            vector5.addElement(arrayOfString[b][4]);
        }
        // The lists are added in column order, so readers must index them in the same order.
        InfoContainer infoContainer = new InfoContainer("c:subs:");
        infoContainer.addList(vector1);
        infoContainer.addList(vector2);
        infoContainer.addList(vector3);
        infoContainer.addList(vector4);
        infoContainer.addList(vector5);
        return infoContainer;
    }

    public final void publishEntry(String blogId, InfoContainer entry) throws AppException {}

    public final void rateEntry(String entryId, int rating) throws AppException {}

    public final void reportAbuse(String entryId, String reason) throws AppException {}

    public final void sendEntryTo(String entryId, String recipient, String comment, String text, String url) throws AppException {}

    public final void subscribe(String blogId) throws AppException {}

    public final void unsubscribe(String blogId) throws AppException {}

    public final void clearCache() throws AppException {}

    /**
     * Reflects only the last setCacheEnabled value, true by default.
     */
    public final boolean isCacheEnabled() {
        return this.enabled;
    }

    public final void setCacheEnabled(boolean enabled) throws AppException {
        this.enabled = enabled;
    }

    public final InfoContainer getNewestInChannel(String channel) throws AppException {
        return getByKey(channel);
    }

    public final InfoContainer getChannelPage() throws AppException {
        // Pauses before building the page.
        delay(1000, 2000);
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("<html>");
        stringBuffer.append("<p><b>Demo Channels</b></p><br />");
        // Every link carries the same href, so every category opens the same channel regardless of
        // the name shown.
        for (byte b = 0; b < categoryNames.length; b++)
            stringBuffer.append("<p><a type=\"ch\" href=\"" + "c:cms:chan:8"
                    + "\">" + categoryNames[b] + "</a></p>");
        stringBuffer.append("</html>");
        InfoContainer infoContainer = new InfoContainer("c:cms:chan:page");
        infoContainer.addText(stringBuffer.toString());
        return infoContainer;
    }

    public final InfoContainer getChannelList() throws AppException {
        InfoContainer infoContainer = new InfoContainer();
        Vector vector = new Vector();
        Vector vector1 = new Vector();
        for (byte b = 0; b < categoryNames.length; b++) {
            // Unlike getChannelPage, ids here are numbered by position, so "World" is
            // "c:cms:chan:0" and "Travel" is "c:cms:chan:6".
            vector.addElement("c:cms:chan:" + b);
            vector1.addElement(categoryNames[b]);
        }
        infoContainer.addList(vector);
        infoContainer.addList(vector1);
        return infoContainer;
    }

    /**
     * Always null, so callers must handle a missing generic page.
     */
    public final InfoContainer getGenericPage(String id) throws AppException {
        return null;
    }

    public final void disconnect() {
        if (this.listener != null)
            this.listener.showDisconnectIcon();
        // The second argument is 0, so this is a fixed 500 ms pause with no jitter.
        delay(500, 0);
    }

    public final void connect() throws AppException {
        // Unlike disconnect, connect pauses first and notifies the listener afterwards.
        delay(500, 0);
        if (this.listener != null)
            this.listener.showConnectIcon();
    }

    public final void addContact(String label, String nick) throws AppException {}

    /**
     * Nine hard-coded contacts, each with the same status value "2".
     */
    public final InfoContainer getContacts() throws AppException {
        String[][] arrayOfString = {
                { "demo:user02", "User02" },
                { "demo:user03", "User03" },
                { "demo:user01", "User01" },
                { "demo:user04", "User04" },
                { "demo:user05", "User05" },
                { "demo:user10", "User10" },
                { "demo:user11", "user11" },
                { "demo:user12", "user12" },
                { "demo:user13", "user13" } };
        Vector vector1 = new Vector();
        Vector vector2 = new Vector();
        Vector vector3 = new Vector();
        for (byte b = 0; b < arrayOfString.length; b++) {
            vector1.addElement(arrayOfString[b][0]);
            vector2.addElement(arrayOfString[b][1]);
            vector3.addElement("2");
        }
        InfoContainer infoContainer = new InfoContainer();
        // Labels are added before ids, the reverse of the row layout, so the first list holds
        // display names.
        infoContainer.addList(vector2);
        infoContainer.addList(vector1);
        infoContainer.addList(vector3);
        return infoContainer;
    }

    /**
     * Accepts any nick and changes nothing.
     */
    public final void removeContact(String nick) {}

    /**
     * Prefixed keys are rewritten to ":N" so the generic path below loads N.xml. For example,
     * "c:prof:user02" matches the user address and becomes ":26", which loads 26.xml.
     */
    public final InfoContainer getByKey(String str) throws AppException {
        delay(1000, 2000);
        // Prefix checks run in this order, and only a key that is not rewritten to a number or
        // answered in place reaches the generic page loader below.
        if (str.startsWith("c:prof:")) {
            int i = str.lastIndexOf(':');
            str = str.substring(i + 1);
            // Only the segment after the last ':' is compared, so "c:prof:x:user02" also counts as
            // the user's own profile.
            str = str.equals(getUserAddress()) ? ":26" : ":18";
        } else if (str.startsWith("c:cms:help:")) {
            // Every help key, whatever its suffix, loads the same 32.xml page.
            str = ":32";
        } else if (str.startsWith("c:friends:")) {
            // Answered in memory without touching resources; the rest of the key is ignored.
            InfoContainer infoContainer = new InfoContainer();
            String[][] rows = {
                    { "", "", "", "Peter Pan" },
                    { "demo:user01", "demo:user02", "demo:user14",
                            "demo:ppan" }, { "2", "1", "2", "0" } };
            Vector names = new Vector();
            Vector ids = new Vector();
            Vector statuses = new Vector();
            int column;
            // The rows are stored column-major, so index n of names, ids and statuses together
            // describe friend n.
            for (column = 0; column < rows[0].length; column++) {
                names.addElement(rows[0][column]);
                ids.addElement(rows[1][column]);
                statuses.addElement(rows[2][column]);
            }
            infoContainer.addList(names);
            infoContainer.addList(ids);
            infoContainer.addList(statuses);
            return infoContainer;
        } else if (str.equals("c:cms:res:labels")) {
            InfoContainer infoContainer = new InfoContainer();
            // If the reader is null, the first read throws, the exception is logged, and an empty
            // container is returned.
            InputStreamReader inputStreamReader = this.resources
                    .openReader("labels.prop");
            // Parses "key=value" lines into a table
            try {
                StringBuffer stringBuffer = new StringBuffer();
                Hashtable labels = new Hashtable();
                String key = null;
                while (true) {
                    int ch;
                    if ((ch = inputStreamReader.read()) == -1) {
                        // A last line with no trailing newline is kept too.
                        if (key != null)
                            labels.put(key, stringBuffer.toString());
                        // The table is added only on a clean end of stream, so a read error
                        // returns the container with no table.
                        infoContainer.addTable(labels);
                        break;
                    }
                    // 61 is '=', 10 is '\n' and 13 is '\r', which is skipped. With "a=b=c" the key
                    // becomes "b". Lines without '=' are dropped.
                    switch (ch) {
                    case 61:
                        key = stringBuffer.toString();
                        stringBuffer.setLength(0);
                        continue;
                    case 10:
                        if (key != null)
                            labels.put(key, stringBuffer.toString());
                        stringBuffer.setLength(0);
                        key = null;
                        continue;
                    case 13:
                        continue;
                    }
                    stringBuffer.append((char) ch);
                }
            } catch (Exception exception) {
                Log.logException(exception);
            } finally {
                close(inputStreamReader);
            }
            return infoContainer;
        }
        // If the key ends with ':', or is empty, i reaches the length and the method returns null
        // without opening anything.
        int i = str.lastIndexOf(':') + 1;
        if (i >= str.length())
            return null;
        String number = str.substring(i);
        // "1" is replaced before parsing, so both the file name and the image index use 4.
        if (number.equals("1"))
            number = "4";
        // The segment after the last ':' must be numeric. Otherwise NumberFormatException escapes,
        // since it is not a AppException. For example, "c:b:1:11" loads 11.xml, and a bare
        // "...:1" loads 4.xml.
        int page = Integer.parseInt(number);
        String fileName = number + ".xml";
        // Page 13 is the one number whose file name differs from its page number.
        if (page == 13)
            fileName = "1301.xml";
        InputStreamReader inputStreamReader = this.resources.openReader(fileName);
        // A missing page file yields null rather than an exception.
        if (inputStreamReader == null)
            return null;
        StringBuffer stringBuffer = new StringBuffer();
        try {
            int ch;
            while ((ch = inputStreamReader.read()) != -1)
                stringBuffer.append((char) ch);
        } catch (Exception exception) {
            Log.logException(exception);
        } finally {
            close(inputStreamReader);
        }
        // An empty or unreadable file also yields null, so callers cannot tell it from a missing
        // file.
        if (stringBuffer.length() <= 0)
            return null;
        InfoContainer infoContainer = new InfoContainer(str);
        infoContainer.addText(stringBuffer.toString());
        // Some pages share their image with another page
        switch (page) {
        // Only the image index changes here; the text already came from the page's own file.
        case 8:
            page = 13;
            break;
        // For page 24, a quarter of the calls, when the two low bits of nextInt are zero, also get
        // the "frs" header.
        case 24:
            if ((this.random.nextInt() & 0x3) == 0)
                infoContainer.setHeader("frs", "true");
            infoContainer.setHeader("vip.frm", "demo:user01");
            infoContainer.setHeader("p2", "user01");
        // Page 24 has no break and falls through, so it also takes img.18.png, the same image as
        // page 26.
        case 26:
            page = 18;
            break;
        }
        // For example, "c:b:1:11" looks for img.11.png; when absent, the container carries text
        // only.
        byte[] image = this.resources.readBytes("img." + page + ".png");
        if (image != null)
            infoContainer.addBinary("image/png", image);
        // These headers are set on every generic page, so "bid" always echoes the key after any
        // prefix rewrite, e.g. ":26".
        infoContainer.setHeader("bid", str);
        infoContainer.setHeader("bti", "blog " + str);
        infoContainer.setHeader("sj", "Sleep, oh camel!");
        // When getItemCount reports 2, an audio stream labelled "2" of 47544 bytes is attached and
        // the counter reset, starting a fresh simulated download for openStream.
        if (infoContainer.getItemCount() == 2) {
            infoContainer.addStream("audio/midi", null, "2", 47544);
            this.bytesServed = 0;
        }
        return infoContainer;
    }

    /**
     * Always null.
     */
    public final InfoContainer getNextEntry(String conversationId) throws AppException {
        return null;
    }

    public final void addFriend(String nick) throws AppException {}

    public final InfoContainer getFriends() throws AppException {
        // Builds "c:friends:user02", which getByKey answers from its in-memory friends list after
        // its delay.
        return getByKey("c:friends:" + getUserAddress());
    }

    public final void requestFriendship(String nick, String text) throws AppException {}

    public final void removeFriend(String nick) throws AppException {}

    public final void deleteConversation(String conversationId) {}

    public final InfoContainer getConversations() throws AppException {
        InfoContainer infoContainer = new InfoContainer();
        Vector vector1 = new Vector();
        Vector vector2 = new Vector();
        Vector vector3 = new Vector();
        Vector vector4 = new Vector();
        int i;
        // Ten rows become four parallel lists; duplicate first and third columns are kept as they
        // are.
        for (i = 0; i < contacts.length; i++) {
            vector1.addElement(contacts[i][0]);
            vector2.addElement(contacts[i][1]);
            vector3.addElement(contacts[i][2]);
            vector4.addElement(contacts[i][3]);
        }
        infoContainer.addList(vector1);
        infoContainer.addList(vector2);
        infoContainer.addList(vector3);
        infoContainer.addList(vector4);
        return infoContainer;
    }

    /**
     * Always false, so the unread-clearing methods below have nothing to act on.
     */
    public final boolean hasUnread() {
        return false;
    }

    public final void clearAllUnread() {}

    public final void clearUnreadConversation(String conversationId) {}

    public final void clearUnreadSender(String sender) {}

    public final void sendMessage(String nick, InfoContainer message) throws AppException {}

    /**
     * One language only: code "en" in the first list, name "English" in the second.
     */
    public final InfoContainer getLanguages() throws AppException {
        InfoContainer infoContainer = new InfoContainer();
        Vector vector1 = new Vector();
        vector1.addElement("en");
        Vector vector2 = new Vector();
        vector2.addElement("English");
        infoContainer.addList(vector1);
        infoContainer.addList(vector2);
        return infoContainer;
    }

    /**
     * Fixed address used by getByKey to pick the own-profile page and by getFriends to build its
     * key.
     */
    public final String getUserAddress() throws AppException {
        return "user02";
    }

    public final void sendInvitation(String recipient, String subject, String text, String sender, String locale) throws AppException {
        // The only operation here that reports failure instead of silently succeeding.
        throw new AppException("M:NOIMPL");
    }

    public final boolean isLoggedOut() throws AppException {
        return false;
    }

    public final void login(String nick, String password) throws AppException {
        // Sleeps about 1 to 999 ms, since the jitter can be negative; credentials are not checked.
        delay(500, 500);
    }

    public final void register(String nick, String password, Hashtable params) throws AppException {}

    public final void logout() throws AppException {}

    public final InfoContainer getPreferences(String name) throws AppException {
        Hashtable hashtable = new Hashtable();
        // A single preference "hb" set to "0", whatever name is asked for.
        hashtable.put("hb", "0");
        InfoContainer infoContainer = new InfoContainer();
        infoContainer.addTable(hashtable);
        return infoContainer;
    }

    public final void save(InfoContainer container) throws AppException {}

    public final void setProfile(String nick, InfoContainer profile) throws AppException {}

    public final InfoContainer searchEntries(Hashtable query) throws AppException {
        return null;
    }

    public final InfoContainer searchUsers(Hashtable query) throws AppException {
        // Loads page 21, 21.xml, whatever the query holds.
        return getByKey("c:b:21:21");
    }

    /**
     * The alert task reads this field on each run, so clearing it also silences alerts that are
     * still pending.
     */
    public final void setListener(AppController listener) {
        this.listener = listener;
        // A source replaced before it gets a listener starts no timer; clearing the listener ends it.
        if (listener != null && timer == null) {
            timer = new Timer();
            timer.schedule(timerTask, 5000L, 500000L);
        } else if (listener == null && timer != null) {
            timer.cancel();
        }
    }

    public final void resetDownload() throws AppException {}

    public final InputStream openStream(String label) throws AppException {
        // Simulates a download: the stream is only handed out once enough bytes were "served"
        if (label.equals("2")) {
            delay(500, 200);
            // One step of the simulated download: after six calls bytesServed equals 47544, which
            // is not greater, so null is returned; the seventh call reaches 55468 and returns the
            // stream.
            this.bytesServed += 7924;
            if (this.bytesServed > 47544)
                return this.resources.openStream("ipanema.mid");
        }
        return null;
    }

    /**
     * Read by callers to show progress between openStream calls.
     */
    public final int getBytesDownloaded() {
        return this.bytesServed;
    }

    /**
     * Sleeps i ms plus a jitter in the open range of -j to j, since nextInt can be negative.
     */
    private void delay(int i, int j) {
        int k = i;
        // With j equal to 0 no jitter is drawn, so delay(500, 0) always sleeps exactly 500 ms.
        if (j > 0)
            k += this.random.nextInt() % j;
        // With i = 1000 and j = 2000, k ranges from -999 to 2999, and any k at or below zero skips
        // the sleep.
        if (k <= 0)
            return;
        try {
            // An interrupted sleep is swallowed, so the pause may end early without notice.
            Thread.sleep(k);
        } catch (Exception exception) {
        }
    }

    /**
     * Tolerates a null reader and ignores close failures, so it is safe inside the finally blocks
     * above.
     */
    private static void close(InputStreamReader reader) {
        try {
            if (reader != null)
                reader.close();
        } catch (Exception exception) {
        }
    }
}
