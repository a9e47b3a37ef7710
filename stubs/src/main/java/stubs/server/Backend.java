/*
 * Stand-in for the product's messaging server (registry, TCP/HTTP sessions, backend), which cannot
 * be had. Written from the MIDlet's client code only; it shares no class with the MIDlet.
 *
 * Backend: the registry's accounts and everything MessageManager asks of the backend nickname
 * (x-benick): a request is a container with headers vip.srv, vip.cmd, vip.id, lc and parameters;
 * a request (frame attribute vip.msg.corr) gets one reply container, a send gets none. State is
 * kept in memory; what one call stores, a later call returns. All state changes run under this
 * object's lock; pushes only queue frames (Hub), so nothing blocks while the lock is held.
 */
package stubs.server;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stubs.server.Model.Blog;
import stubs.server.Model.Channel;
import stubs.server.Model.Comment;
import stubs.server.Model.Entry;
import stubs.server.Model.Link;
import stubs.server.Model.Upload;
import stubs.server.Model.User;

final class Backend {

    /** The client's own address is "fenlenix:" + nickname (MessageManager.getLocalAddress). */
    static final String ADDRESS_PREFIX = "fenlenix:";

    static final String CONVERSATION_CHANNEL = "c:cms:chan:999";

    /** Expiry (ms, header "exp") of replies that change on the server side. */
    static final String EXP_LIST = "60000";
    static final String EXP_PAGE = "120000";

    static final int STREAM_CHUNK = 16 * 1024;
    static final int MIN_NICK = 3;
    static final int MAX_NICK = 32;

    /**
     * Status values in friend and contact lists: "0" offline, "1" online, "2" away (the client's
     * texts 3000-3002); a friend request not yet answered shows "0", as the client itself writes.
     */
    static final String ST_OFFLINE = "0";
    static final String ST_ONLINE = "1";
    static final String ST_AWAY = "2";
    static final String ST_PENDING = ST_OFFLINE;

    private final Hub hub;
    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<Integer, Blog> blogs = new LinkedHashMap<Integer, Blog>();
    private final Map<String, Channel> channels = new LinkedHashMap<String, Channel>();
    private final Map<String, byte[]> streams = new LinkedHashMap<String, byte[]>();
    private final Map<String, Upload> uploads = new LinkedHashMap<String, Upload>();
    private final List<Map<String, String>> mails = new ArrayList<Map<String, String>>();
    private final Map<String, Map<String, String>> labels = new LinkedHashMap<String, Map<String, String>>();
    private final Map<String, String> languages = new LinkedHashMap<String, String>();
    private final Map<String, String[]> help = new LinkedHashMap<String, String[]>();
    private final String backendNick;
    private int nextBlog = 1;
    private int nextSender = 10000001;
    private int nextStream = 1;

    Backend(Hub hub, String backendNick) {
        this.hub = hub;
        this.backendNick = backendNick;
        seed();
    }

    // =================================================================== seed data

    private void seed() {
        addChannel("1", "World", "News and views from everywhere");
        addChannel("2", "Music", "Bands, songs and concerts");
        addChannel("3", "Sports", "Games, teams and results");
        addChannel("4", "Travel", "Trips, places and tips");
        addChannel("5", "Technology", "Phones, gadgets and code");
        addChannel("6", "Fun", "Jokes and everything else");
        channels.put(CONVERSATION_CHANNEL, new Channel(CONVERSATION_CHANNEL, "Private messages",
                "Conversations between two users", false));

        languages.put("en", "English");
        languages.put("de", "Deutsch");

        Map<String, String> en = new LinkedHashMap<String, String>();
        en.put("2164", "Your network settings are being tested. This might take a while. Please be patient...");
        en.put("2117", "Wrong version. Please install again.");
        en.put("C_TIMOUT", "Timeout");
        en.put("C_NOTFND", "Not found");
        en.put("C_NOTSUP", "Not supported");
        en.put("C_NODEST", "Unknown recipient");
        en.put("C_SRVERR", "Server error");
        en.put("F_SUSPND", "Your account has been suspended");
        en.put("M_TOOLNG", "Message too long");
        labels.put("en", en);
        Map<String, String> de = new LinkedHashMap<String, String>();
        de.put("2164", "Ihre Netzwerkeinstellungen werden getestet. Das kann etwas dauern. Bitte haben Sie Geduld...");
        de.put("2117", "Falsche Version. Bitte installieren Sie neu.");
        de.put("C_TIMOUT", "Zeit\u00fcberschreitung");
        de.put("C_NOTFND", "Nicht gefunden");
        de.put("C_NOTSUP", "Nicht unterst\u00fctzt");
        de.put("C_NODEST", "Unbekannter Empf\u00e4nger");
        de.put("C_SRVERR", "Serverfehler");
        de.put("F_SUSPND", "Ihr Konto wurde gesperrt");
        de.put("M_TOOLNG", "Nachricht zu lang");
        labels.put("de", de);

        help.put("main", new String[] { "Help",
                "Channels list the blogs of a topic. Subscribe to a blog to see its new entries in your "
                        + "subscriptions. Your own blogs are listed there too.",
                "Send a private message to any user by nickname; conversations are listed under "
                        + "messages, with new ones marked.",
                "Add friends and contacts to see when they are online." });
        help.put("reg", new String[] { "Registration",
                "Choose a nickname of at least " + MIN_NICK + " characters: letters, digits, '.', '-' "
                        + "and '_'. Type your password twice." });
        help.put("login", new String[] { "Log in", "Log in with the nickname and password you registered." });
        help.put("blogs", new String[] { "Blogs",
                "Create a blog in a channel, then post entries with text, a picture or a recording. "
                        + "Others can comment on and rate your entries." });
        help.put("friends", new String[] { "Friends and contacts",
                "A friend request carries a message; the other user accepts it by adding you as a "
                        + "friend. Contacts need no confirmation." });
        help.put("settings", new String[] { "Settings",
                "Choose your language and how entries are shown. The cache keeps pages on the phone." });

        // A first blog, so a new server has something to show in a channel.
        User editor = new User("editor", Integer.toString(nextSender++), "plain:" + Long.toHexString(System.nanoTime()));
        editor.about = "The editors of this server.";
        users.put(editor.key(), editor);
        Blog welcome = newBlog(editor, "Welcome", "c:cms:chan:1");
        welcome.description = "News about this service";
        Entry e = newEntry(welcome, editor.nick);
        e.subject = "Welcome!";
        e.text = "Welcome to the service. Open the channels to find blogs, create your own blog, and "
                + "send messages to your friends.";
    }

    private void addChannel(String n, String name, String description) {
        String id = "c:cms:chan:" + n;
        channels.put(id, new Channel(id, name, description, true));
    }

    // =================================================================== registry

    /** Registry failure: the code goes back in RA 999 {eid}. */
    static final class Refused extends Exception {
        private static final long serialVersionUID = 1L;

        Refused(String code) {
            super(code);
        }
    }

    /**
     * SA 003 {op = reg | rereg, nn, pw, regproto, extra fields}. Returns the user (with its sender
     * id) or throws Refused with the code.
     */
    synchronized User registry(Map<String, String> p) throws Refused {
        String op = p.get("op");
        String nn = stripAddress(p.get("nn"));
        String pw = p.get("pw");
        if (nn == null || nn.length() == 0) {
            throw new Refused("C:NONICK");
        }
        if ("reg".equals(op)) {
            if (nn.length() < MIN_NICK) {
                throw new Refused("C:SHNICK");
            }
            if (nn.length() > MAX_NICK || !validNick(nn)) {
                throw new Refused("C:BDNICK");
            }
            if (users.containsKey(Hub.key(nn)) || nn.equalsIgnoreCase(backendNick)
                    || (ADDRESS_PREFIX.startsWith(nn.toLowerCase() + ":"))) {
                throw new Refused("C:EXNICK");
            }
            if (!Passwords.wellFormed(pw)) {
                throw new Refused("C:BDPASS");
            }
            User u = new User(nn, Integer.toString(nextSender++), pw);
            for (Map.Entry<String, String> e : p.entrySet()) {
                String k = e.getKey();
                if (!k.equals("op") && !k.equals("nn") && !k.equals("pw") && !k.equals("regproto")) {
                    u.fields.put(k, e.getValue());
                }
            }
            users.put(u.key(), u);
            return u;
        } else if ("rereg".equals(op)) {
            User u = users.get(Hub.key(nn));
            if (u == null) {
                throw new Refused("C:NONICK");
            }
            if (!Passwords.matches(u.credential, pw)) {
                throw new Refused("C:NOAUTH");
            }
            return u;
        }
        throw new Refused("C:NOTSUP");
    }

    static boolean validNick(String nn) {
        // an organisation prefix ("org:nick", VipConnection v-org) is allowed once
        int colon = nn.indexOf(':');
        if (colon != nn.lastIndexOf(':') || colon == 0 || colon == nn.length() - 1) {
            return false;
        }
        for (int i = 0; i < nn.length(); i++) {
            char c = nn.charAt(i);
            boolean ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_'
                    || c == '-' || c == '.' || c == ':';
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    /** Session login (TCP SA 001 or HTTP Basic): the user, or Refused(C:NONICK / C:NOAUTH). */
    synchronized User authenticate(String nick, String password) throws Refused {
        User u = nick == null ? null : users.get(Hub.key(stripAddress(nick)));
        if (u == null) {
            throw new Refused("C:NONICK");
        }
        if (!Passwords.matches(u.credential, password)) {
            throw new Refused("C:NOAUTH");
        }
        return u;
    }

    synchronized User user(String nick) {
        return nick == null ? null : users.get(Hub.key(stripAddress(nick)));
    }

    static String stripAddress(String s) {
        if (s == null) {
            return null;
        }
        s = s.trim();
        if (s.startsWith(ADDRESS_PREFIX)) {
            s = s.substring(ADDRESS_PREFIX.length());
        }
        return s;
    }

    // =================================================================== presence

    synchronized void cameOnline(User u) {
        ServerLog.line("ONLINE", u.nick);
        announceStatus(u);
    }

    synchronized void wentOffline(User u) {
        ServerLog.line("OFFLINE", u.nick);
        announceStatus(u);
    }

    /** The status of a user as the given viewer sees it in a list. */
    private String statusOf(String nick, User viewer, boolean friendList) {
        if (friendList && viewer.requested.contains(Hub.key(nick))) {
            return ST_PENDING;
        }
        User other = users.get(Hub.key(stripAddress(nick)));
        if (other == null || !hub.isOnline(other.nick)) {
            return ST_OFFLINE;
        }
        return other.statusOverride != null ? other.statusOverride : ST_ONLINE;
    }

    /** Pushes {st, nn} under c:friends:/c:contacts: to every online user who lists u. */
    private void announceStatus(User u) {
        for (User v : users.values()) {
            if (v == u || !hub.isOnline(v.nick)) {
                continue;
            }
            Link f = v.friends.get(u.key());
            if (f != null && !v.requested.contains(u.key())) {
                pushStatus(v, f.nick, statusOf(u.nick, v, true), true);
            }
            Link c = v.contacts.get(u.key());
            if (c != null) {
                pushStatus(v, c.nick, statusOf(u.nick, v, false), false);
            }
        }
    }

    private void pushStatus(User to, String nick, String status, boolean friends) {
        Container c = new Container((friends ? "c:friends:" : "c:contacts:") + to.address());
        c.header("st", status);
        c.header("nn", nick);
        hub.push(to.nick, c, true);
    }

    // =================================================================== requests

    /** One client data frame addressed to the backend. */
    static final class Request {
        User user;
        String srv;
        String cmd;
        String id;
        String lc;
        Container c;
        boolean reply;

        String param(String key) {
            return c.header(key);
        }
    }

    /**
     * Handles a data frame's payload; returns the reply container for a request, null for a send.
     */
    Container handle(User user, Frame f) {
        Request r = new Request();
        r.user = user;
        r.reply = f.attributes.get("vip.msg.corr") != null;
        try {
            r.c = Container.parse(f.binary == null ? new byte[0] : f.binary);
        } catch (IOException e) {
            ServerLog.line("ERROR", user.nick + " sent an unreadable container: " + e.getMessage());
            return r.reply ? error("F:BDDATA") : null;
        }
        r.srv = r.c.header("vip.srv");
        r.cmd = r.c.header("vip.cmd");
        r.id = r.c.id();
        r.lc = r.c.header("lc");
        // chunk containers of a published entry or message (stream/get carries vip.chunk too: the
        // index of the chunk it asks for)
        boolean chunk = r.c.header("vip.chunk") != null && "blogs".equals(r.srv)
                && ("pub".equals(r.cmd) || "p2p".equals(r.cmd));
        ServerLog.line(r.reply ? "REQ" : "SEND", user.nick + " " + r.srv + "/" + r.cmd + (r.id != null ? " id=" + r.id : "")
                + (chunk ? " chunk" + (r.c.header("vip.last") != null ? " last" : "") : "") + params(r.c));
        synchronized (this) {
            Container reply;
            try {
                if (chunk) {
                    chunk(r);
                    reply = null;
                } else if (user.suspended) {
                    reply = error("F:SUSPND");
                } else {
                    reply = dispatch(r);
                }
            } catch (RuntimeException e) {
                ServerLog.line("ERROR", r.srv + "/" + r.cmd + ": " + e);
                e.printStackTrace(System.out);
                reply = error("C:SRVERR");
            }
            if (!r.reply) {
                return null;
            }
            if (reply == null) {
                reply = new Container(r.id == null ? "c:ok" : r.id);
                reply.addText("ok");
            }
            ServerLog.line("REPLY", user.nick + " " + reply.id() + " (" + reply.items.size() + " items)");
            return reply;
        }
    }

    private static String params(Container c) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : c.headers.entrySet()) {
            String k = e.getKey();
            if (k.startsWith("vip.") || k.equals("lc")) {
                continue;
            }
            String v = e.getValue();
            sb.append(' ').append(k).append('=').append(Container.abbreviate(v));
        }
        if (!c.items.isEmpty()) {
            sb.append(" items=").append(c.items.size());
        }
        return sb.toString();
    }

    static Container error(String code) {
        return new Container("c:err").addText(code);
    }

    static Container empty() {
        return new Container("c:emp").addText("");
    }

    private Container dispatch(Request r) {
        String key = r.srv + "/" + r.cmd;
        if ("cms/get".equals(key)) {
            return cmsGet(r);
        } else if ("cms/getn".equals(key)) {
            return channelNewest(r);
        } else if ("cms/set".equals(key)) {
            return saveContainer(r);
        } else if ("blogs/get".equals(key)) {
            return blogsGet(r);
        } else if ("blogs/getn".equals(key) || "blogs/geto".equals(key)) {
            return blogEnd(r, r.cmd.equals("getn"));
        } else if ("blogs/gete".equals(key) || "blogs/getl".equals(key)) {
            return blogStep(r, r.cmd.equals("gete"));
        } else if ("blogs/set".equals(key)) {
            return blogSet(r);
        } else if ("blogs/add".equals(key)) {
            return blogAdd(r);
        } else if ("blogs/rem".equals(key)) {
            return blogRemove(r);
        } else if ("blogs/sub".equals(key) || "blogs/unsb".equals(key)) {
            return subscribe(r, r.cmd.equals("sub"));
        } else if ("blogs/dlc".equals(key)) {
            return deleteConversation(r);
        } else if ("blogs/com".equals(key)) {
            return comment(r);
        } else if ("blogs/rae".equals(key)) {
            return rate(r);
        } else if ("blogs/dle".equals(key)) {
            return deleteEntry(r);
        } else if ("blogs/ede".equals(key)) {
            return editEntry(r);
        } else if ("blogs/sel".equals(key)) {
            return sendEntry(r);
        } else if ("blogs/pub".equals(key) || "blogs/p2p".equals(key)) {
            return publish(r);
        } else if ("settings/get".equals(key)) {
            return settingsGet(r);
        } else if ("settings/set".equals(key)) {
            return settingsSet(r);
        } else if ("profile/get".equals(key)) {
            return profileGet(r);
        } else if ("profile/set".equals(key)) {
            return profileSet(r);
        } else if ("presence/get".equals(key)) {
            return presenceGet(r);
        } else if ("presence/add".equals(key)) {
            return presenceAdd(r);
        } else if ("presence/rem".equals(key)) {
            return presenceRemove(r);
        } else if ("presence/set".equals(key)) {
            return presenceSet(r);
        } else if ("blacklist/get".equals(key)) {
            return blacklist(r);
        } else if ("top/get".equals(key)) {
            return top(r);
        } else if ("search/sec".equals(key)) {
            return searchEntries(r);
        } else if ("search/seu".equals(key)) {
            return searchUsers(r);
        } else if ("stream/get".equals(key)) {
            return streamGet(r);
        } else if ("mail/send".equals(key)) {
            return mail(r);
        }
        ServerLog.line("UNKNOWN", r.user.nick + " " + key);
        return error("C:NOTSUP");
    }

    // =================================================================== cms

    private Container cmsGet(Request r) {
        String id = r.id == null ? "" : r.id;
        Container saved = r.user.saved.get(id);
        if (saved != null) {
            return copy(saved);
        }
        if (id.equals("c:cms:chan:page")) {
            Markup m = new Markup().title("Channels");
            for (Channel ch : channels.values()) {
                if (ch.listed) {
                    m.raw("<p>" + Markup.anchor("ch", ch.id, ch.name) + " (" + blogsIn(ch.id).size() + ")</p>");
                }
            }
            m.link("m", "c:conv", "My messages");
            Container c = new Container(id).addText(m.done());
            return c.header("exp", EXP_PAGE);
        } else if (id.equals("c:cms:chan:list")) {
            List<String> ids = new ArrayList<String>();
            List<String> names = new ArrayList<String>();
            for (Channel ch : channels.values()) {
                if (ch.listed) {
                    ids.add(ch.id);
                    names.add(Markup.esc(ch.name));
                }
            }
            return new Container(id).addList(ids).addList(names);
        } else if (id.startsWith("c:cms:chan:")) {
            Channel ch = channels.get(id);
            if (ch == null) {
                return error("C:NOTFND");
            }
            return channelPage(ch, r.user);
        } else if (id.startsWith("c:cms:help:")) {
            return helpPage(id, id.substring("c:cms:help:".length()));
        } else if (id.equals("c:cms:res:lang")) {
            return new Container(id).addList(new ArrayList<String>(languages.keySet()))
                    .addList(new ArrayList<String>(languages.values()));
        } else if (id.equals("c:cms:res:labels")) {
            return new Container(id).addTable(labelsFor(r.lc)).header("lng", languageOf(r.lc));
        }
        return error("C:NOTFND");
    }

    private String languageOf(String lc) {
        if (lc != null && lc.length() >= 2 && labels.containsKey(lc.substring(0, 2).toLowerCase())) {
            return lc.substring(0, 2).toLowerCase();
        }
        return "en";
    }

    private Map<String, String> labelsFor(String lc) {
        return labels.get(languageOf(lc));
    }

    private Container helpPage(String id, String topic) {
        String[] text = help.get(topic);
        Markup m = new Markup();
        if (text == null) {
            text = help.get("main");
        }
        m.title(text[0]);
        for (int i = 1; i < text.length; i++) {
            m.para(text[i]);
        }
        m.rule();
        for (Map.Entry<String, String[]> e : help.entrySet()) {
            if (!e.getKey().equals(topic)) {
                m.link(null, "c:cms:help:" + e.getKey(), e.getValue()[0]);
            }
        }
        return new Container(id).addText(m.done());
    }

    private List<Blog> blogsIn(String channel) {
        List<Blog> l = new ArrayList<Blog>();
        for (Blog b : blogs.values()) {
            if (!b.deleted && !b.conversation && channel.equals(b.channel)) {
                l.add(b);
            }
        }
        Collections.sort(l, new Comparator<Blog>() {
            public int compare(Blog a, Blog b) {
                return Long.compare(b.lastActivity, a.lastActivity);
            }
        });
        return l;
    }

    private Container channelPage(Channel ch, User viewer) {
        Markup m = new Markup().title(ch.name).para(ch.description);
        List<Blog> l = ch.listed ? blogsIn(ch.id) : new ArrayList<Blog>();
        if (!ch.listed) {
            m.link("m", "c:conv", "My messages");
        } else if (l.isEmpty()) {
            m.para("No blogs yet.");
        }
        for (Blog b : l) {
            Entry newest = b.entries.isEmpty() ? null : b.entries.lastEntry().getValue();
            m.raw("<p>" + Markup.anchor("b", b.id(), b.title) + " (" + b.owner + ", " + b.entries.size() + ")</p>");
            if (newest != null) {
                m.raw("<p>" + Markup.anchor("e", newest.id(), "- " + subjectOf(newest)) + "</p>");
            }
        }
        Container c = new Container(ch.id).addText(m.done());
        c.header("ch", ch.id).header("chn", ch.name).header("cnt", Integer.toString(l.size()));
        return c.header("exp", EXP_LIST);
    }

    /** cms/getn {vip.id = channel}: the newest entry of the channel's blogs, or c:emp. */
    private Container channelNewest(Request r) {
        if (r.id == null) {
            return empty();
        }
        Entry newest = null;
        for (Blog b : blogs.values()) {
            if (b.deleted || b.conversation || !b.channel.equals(r.id) || b.entries.isEmpty()) {
                continue;
            }
            Entry e = b.entries.lastEntry().getValue();
            if (newest == null || e.time >= newest.time) {
                newest = e;
            }
        }
        return newest == null ? empty() : renderEntry(newest, r.user, false);
    }

    private Container saveContainer(Request r) {
        if (r.id == null) {
            return error("C:ILLARG");
        }
        Container c = stripRequestHeaders(r.c);
        r.user.saved.put(r.id, c);
        return null;
    }

    // =================================================================== blogs: reading

    /** {blog number, entry number or 0 for the blog, -1 newest, -2 oldest}; null if not c:b:. */
    private static int[] parseBlogId(String id) {
        if (id == null || !id.startsWith("c:b:")) {
            return null;
        }
        String rest = id.substring(4);
        int colon = rest.indexOf(':');
        try {
            if (colon < 0) {
                return new int[] { Integer.parseInt(rest), 0 };
            }
            int blog = Integer.parseInt(rest.substring(0, colon));
            String tail = rest.substring(colon + 1);
            if (tail.equals("newer") || tail.equals("newest")) {
                return new int[] { blog, -1 };
            }
            if (tail.equals("oldest") || tail.equals("older")) {
                return new int[] { blog, -2 };
            }
            return new int[] { blog, Integer.parseInt(tail) };
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private Blog blog(String id) {
        int[] p = parseBlogId(id);
        if (p == null) {
            return null;
        }
        Blog b = blogs.get(p[0]);
        return b == null || b.deleted ? null : b;
    }

    private Entry entry(String id) {
        int[] p = parseBlogId(id);
        Blog b = blog(id);
        if (b == null || p[1] == 0) {
            return null;
        }
        if (p[1] == -1) {
            return b.entries.isEmpty() ? null : b.entries.lastEntry().getValue();
        }
        if (p[1] == -2) {
            return b.entries.isEmpty() ? null : b.entries.firstEntry().getValue();
        }
        return b.entries.get(p[1]);
    }

    private boolean mayRead(User u, Blog b) {
        return !b.conversation || b.hasMember(u.nick);
    }

    private Container blogsGet(Request r) {
        String id = r.id == null ? "" : r.id;
        boolean editable = r.param("edtbl") != null;
        if (id.startsWith("c:subs")) {
            return subscriptionList(ownerOf(id, "c:subs", r.user));
        } else if (id.startsWith("c:conv")) {
            return conversationList(ownerOf(id, "c:conv", r.user));
        }
        int[] p = parseBlogId(id);
        if (p == null) {
            return error("C:NOTFND");
        }
        Blog b = blog(id);
        if (b == null || !mayRead(r.user, b)) {
            return error("C:NOTFND");
        }
        if (p[1] == 0) {
            return editable ? blogForm(b, r.user) : renderBlog(b, r.user);
        }
        Entry e = entry(id);
        if (e == null) {
            return error("C:NOTFND");
        }
        markRead(r.user, e);
        return renderEntry(e, r.user, editable);
    }

    /** The user named after a list prefix ("c:subs:fenlenix:NICK"), else the requester. */
    private User ownerOf(String id, String prefix, User requester) {
        if (id.length() > prefix.length() + 1) {
            User u = users.get(Hub.key(stripAddress(id.substring(prefix.length() + 1))));
            if (u != null) {
                return u;
            }
        }
        return requester;
    }

    private void markRead(User u, Entry e) {
        Integer mark = u.readMarks.get(e.blog.number);
        if (mark == null || mark < e.number) {
            u.readMarks.put(e.blog.number, e.number);
        }
    }

    private boolean unread(User u, Blog b) {
        Integer mark = u.readMarks.get(b.number);
        for (Entry e : b.entries.values()) {
            if (!e.author.equalsIgnoreCase(u.nick) && (mark == null || e.number > mark)) {
                return true;
            }
        }
        return false;
    }

    /** c:subs:ADDR: lists ids, titles, channel names, unread flags, kinds ("cp" own, "c" other). */
    private Container subscriptionList(User u) {
        List<String> ids = new ArrayList<String>();
        List<String> titles = new ArrayList<String>();
        List<String> cats = new ArrayList<String>();
        List<String> flags = new ArrayList<String>();
        List<String> kinds = new ArrayList<String>();
        for (Blog b : blogs.values()) {
            boolean own = b.owner.equalsIgnoreCase(u.nick);
            if (b.deleted || b.conversation || !(own || u.subscriptions.contains(b.number))) {
                continue;
            }
            ids.add(b.id());
            titles.add(b.title);
            Channel ch = channels.get(b.channel);
            cats.add(ch == null ? b.channel : ch.name);
            flags.add(unread(u, b) ? "1" : "0");
            kinds.add(own ? "cp" : "c");
        }
        Container c = new Container("c:subs:" + u.address());
        c.addList(ids).addList(titles).addList(cats).addList(flags).addList(kinds);
        return c.header("exp", EXP_LIST);
    }

    /** c:conv:ADDR: lists conversation ids, partner addresses, channel, unread flags. */
    private Container conversationList(User u) {
        List<Blog> convs = conversationsOf(u);
        List<String> ids = new ArrayList<String>();
        List<String> partners = new ArrayList<String>();
        List<String> chans = new ArrayList<String>();
        List<String> flags = new ArrayList<String>();
        for (Blog b : convs) {
            ids.add(b.id());
            partners.add(ADDRESS_PREFIX + b.partnerOf(u.nick));
            chans.add(CONVERSATION_CHANNEL);
            flags.add(unread(u, b) ? "1" : "0");
        }
        Container c = new Container("c:conv:" + u.address());
        c.addList(ids).addList(partners).addList(chans).addList(flags);
        return c.header("exp", EXP_LIST);
    }

    private List<Blog> conversationsOf(User u) {
        List<Blog> l = new ArrayList<Blog>();
        for (Blog b : blogs.values()) {
            if (!b.deleted && b.conversation && b.hasMember(u.nick) && !u.hiddenConversations.contains(b.number)) {
                l.add(b);
            }
        }
        Collections.sort(l, new Comparator<Blog>() {
            public int compare(Blog a, Blog b) {
                return Long.compare(b.lastActivity, a.lastActivity);
            }
        });
        return l;
    }

    /**
     * blogs/getn and geto {pf, ls?}: the newest (oldest) entry; when the client names its last
     * entry (ls), c:new (c:old) naming the entry to load, which the client may hold already;
     * c:emp for an empty blog.
     */
    private Container blogEnd(Request r, boolean newest) {
        Blog b = blog(r.id);
        if (b == null || !mayRead(r.user, b)) {
            return error("C:NOTFND");
        }
        if (b.entries.isEmpty()) {
            return empty();
        }
        Entry e = newest ? b.entries.lastEntry().getValue() : b.entries.firstEntry().getValue();
        if (newest) {
            r.user.readMarks.put(b.number, b.newest());
        } else {
            markRead(r.user, e);
        }
        if (r.param("ls") != null && !r.param("ls").equals(e.id())) {
            return new Container(newest ? "c:new" : "c:old").addText(e.id());
        }
        return renderEntry(e, r.user, false);
    }

    /** blogs/gete and getl {eid}: the entry after (before) eid in the blog, or c:emp. */
    private Container blogStep(Request r, boolean next) {
        Blog b = blog(r.id != null ? r.id : r.param("eid"));
        if (b == null || !mayRead(r.user, b)) {
            return error("C:NOTFND");
        }
        int[] p = parseBlogId(r.param("eid"));
        int from = p == null || p[1] <= 0 ? (next ? 0 : Integer.MAX_VALUE) : p[1];
        Map.Entry<Integer, Entry> found = next ? b.entries.higherEntry(from) : b.entries.lowerEntry(from);
        if (found == null) {
            return empty();
        }
        markRead(r.user, found.getValue());
        return renderEntry(found.getValue(), r.user, false);
    }

    // =================================================================== blogs: rendering

    private static String date(long t) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date(t));
    }

    private static String subjectOf(Entry e) {
        if (e.subject != null && e.subject.trim().length() > 0) {
            return e.subject.trim();
        }
        String t = e.text == null ? "" : (Markup.isMarkup(e.text) ? e.text.replaceAll("<[^>]*>", " ") : e.text);
        t = t.trim().replace('\n', ' ');
        return t.length() == 0 ? "(no subject)" : (t.length() > 30 ? t.substring(0, 27) + "..." : t);
    }

    /** An entry page: item 0 markup, then its images and stream descriptors. */
    private Container renderEntry(Entry e, User viewer, boolean editable) {
        Blog b = e.blog;
        Container c = new Container(e.id());
        c.header("bid", b.id()).header("bti", b.title).header("sj", subjectOf(e)).header("ch", b.channel);
        c.header("vip.frm", ADDRESS_PREFIX + e.author).header("au", e.author);
        c.header("tm", Long.toString(e.time)).header("rt", e.rating());
        c.header("rn", Integer.toString(e.ratings.size())).header("cn", Integer.toString(e.comments.size()));
        Integer mine = viewer == null ? null : e.ratings.get(viewer.key());
        if (mine != null) {
            c.header("rm", mine.toString());
        }
        for (Map.Entry<String, String> x : e.extra.entrySet()) {
            if (c.header(x.getKey()) == null) {
                c.header(x.getKey(), x.getValue());
            }
        }
        if (b.conversation) {
            c.header("p2", viewer == null ? e.author : b.partnerOf(viewer.nick));
        }
        if (e.friendRequest) {
            c.header("frs", "true");
        }
        if (editable) {
            // the editable copy (getEditableCopy, edtbl): item 0 is the entry's own text, as posted
            c.header("etxt", e.text == null ? "" : e.text);
            c.header("sj", e.subject == null ? "" : e.subject);
            c.addText(e.text == null ? "" : e.text);
            for (Container.Part p : e.parts) {
                c.items.add(p.copy());
            }
            return c;
        }
        Markup m = new Markup();
        String own = e.text == null ? "" : e.text;
        m.title(subjectOf(e));
        m.para((b.conversation ? "From " : "By ") + e.author + ", " + date(e.time)
                + (e.edited != 0 ? " (edited " + date(e.edited) + ")" : ""));
        if (own.length() > 0) {
            if (Markup.isMarkup(own)) {
                m.raw(Markup.inner(own));
            } else {
                m.text(own);
            }
        }
        for (int i = 0; i < e.parts.size(); i++) {
            // parts the posted markup does not show already
            Container.Part p = e.parts.get(i);
            if (p.type == Container.BINARY && p.name != null && p.name.startsWith("image")
                    && !(Markup.isMarkup(own) && own.indexOf("obj:" + (i + 1) + "\"") >= 0)) {
                m.image(i + 1);
            } else if (p.type == Container.STREAM && own.indexOf("stream:" + p.label + "\"") < 0) {
                m.link("audio", "stream:" + p.label, "Play " + p.name + " (" + p.size + " bytes)");
            }
        }
        if (e.friendRequest) {
            m.raw("<p>" + Markup.anchor(null, "c:x:acc", "Accept") + " " + Markup.anchor(null, "c:x:dec", "Decline")
                    + "</p>");
        }
        if (b.conversation) {
            m.link(null, "c:x:rply", "Reply");
        } else {
            m.para("Rating: " + e.rating() + " (" + e.ratings.size() + (e.ratings.size() == 1 ? " vote)" : " votes)"));
            if (!e.comments.isEmpty()) {
                m.title("Comments (" + e.comments.size() + ")");
                for (Comment cm : e.comments) {
                    m.raw("<p><b>" + Markup.esc(cm.author) + "</b>: " + Markup.esc(cm.text) + "</p>");
                }
            }
            m.link("b", b.id(), b.title);
        }
        c.addText(m.done());
        for (Container.Part p : e.parts) {
            c.items.add(p.copy());
        }
        return c.header("exp", EXP_PAGE);
    }

    /** A blog (or conversation) page: title, owner, channel and its entries, newest first. */
    private Container renderBlog(Blog b, User viewer) {
        Container c = blogHeaders(b, viewer);
        Markup m = new Markup();
        if (b.conversation) {
            String partner = b.partnerOf(viewer.nick);
            m.title("Conversation with " + partner);
            m.link("p", "c:prof:" + ADDRESS_PREFIX + partner, "Profile of " + partner);
        } else {
            m.title(b.title);
            if (b.description != null) {
                m.text(b.description);
            }
            m.link("p", "c:prof:" + ADDRESS_PREFIX + b.owner, "By " + b.owner);
            Channel ch = channels.get(b.channel);
            m.link("ch", b.channel, ch == null ? b.channel : ch.name);
        }
        if (b.entries.isEmpty()) {
            m.para("No entries yet.");
        } else {
            m.raw("<p>" + Markup.anchor("md", b.id() + ":newest", "Newest") + " "
                    + Markup.anchor("md", b.id() + ":oldest", "Oldest") + "</p>");
            int n = 0;
            for (Entry e : b.entries.descendingMap().values()) {
                if (++n > 30) {
                    break;
                }
                m.link("e", e.id(), subjectOf(e) + " - " + e.author + ", " + date(e.time));
            }
        }
        c.addText(m.done());
        return c.header("exp", EXP_LIST);
    }

    private Container blogHeaders(Blog b, User viewer) {
        Container c = new Container(b.id());
        c.header("bid", b.id()).header("bti", b.title).header("ch", b.channel);
        Channel ch = channels.get(b.channel);
        c.header("chn", ch == null ? b.channel : ch.name);
        if (b.description != null) {
            c.header("bde", b.description);
        }
        c.header("vip.frm", ADDRESS_PREFIX + b.owner).header("ow", b.owner);
        c.header("cnt", Integer.toString(b.entries.size()));
        c.header("sb", viewer.subscriptions.contains(b.number) ? "1" : "0");
        for (Map.Entry<String, String> x : b.extra.entrySet()) {
            if (c.header(x.getKey()) == null) {
                c.header(x.getKey(), x.getValue());
            }
        }
        if (b.conversation) {
            c.header("p2", b.partnerOf(viewer.nick));
        }
        return c;
    }

    /** getEditableCopy (edtbl) of a blog: a form with the fields blogs/set takes. */
    private Container blogForm(Blog b, User viewer) {
        Container c = blogHeaders(b, viewer);
        Markup m = new Markup().title("Edit blog").raw("<form>");
        m.input("Title", "text", "bti", b.title);
        m.input("Description", "text", "bde", b.description);
        m.raw("<p>Channel</p><select name=\"ch\">");
        for (Channel ch : channels.values()) {
            if (ch.listed) {
                m.raw("<option value=\"" + ch.id + "\"" + (ch.id.equals(b.channel) ? " selected=\"true\"" : "") + ">"
                        + Markup.esc(ch.name) + "</option>");
            }
        }
        m.raw("</select></form>");
        return c.addText(m.done());
    }

    // =================================================================== blogs: changing

    private Blog newBlog(User owner, String title, String channel) {
        Blog b = new Blog(nextBlog++, owner.nick, title, channel, false, null);
        blogs.put(b.number, b);
        return b;
    }

    private Entry newEntry(Blog b, String author) {
        Entry e = new Entry(b, b.nextEntry++, author);
        b.entries.put(e.number, e);
        b.lastActivity = System.currentTimeMillis();
        return e;
    }

    private String channelParam(String ch) {
        if (ch == null || ch.length() == 0) {
            return "c:cms:chan:1";
        }
        if (channels.containsKey(ch)) {
            return ch;
        }
        if (channels.containsKey("c:cms:chan:" + ch)) {
            return "c:cms:chan:" + ch;
        }
        for (Channel c : channels.values()) {
            if (c.name.equalsIgnoreCase(ch)) {
                return c.id;
            }
        }
        return ch;
    }

    private static final String[] BLOG_FIELDS = { "bta", "la", "pv", "cp", "pp" };

    /** blogs/add {ch, bti, bde?, bta?, la?, pv?, cp?, pp?}: a new blog of the sender. */
    private Container blogAdd(Request r) {
        String title = r.param("bti");
        if (title == null || title.trim().length() == 0) {
            title = "Blog of " + r.user.nick;
        }
        Blog b = newBlog(r.user, title.trim(), channelParam(r.param("ch")));
        b.description = r.param("bde");
        for (String f : BLOG_FIELDS) {
            if (r.param(f) != null) {
                b.extra.put(f, r.param(f));
            }
        }
        ServerLog.line("BLOG", r.user.nick + " created " + b.id() + " '" + b.title + "' in " + b.channel);
        hub.push(r.user.nick, subscriptionList(r.user), false);
        return null;
    }

    /**
     * blogs/set: as a request {bid, ch, bti, ...} it changes a blog and replies with the blog page;
     * as a send of a full c:b: container it takes that container's subject/text (entry) or
     * title/description/channel (blog) headers.
     */
    private Container blogSet(Request r) {
        String bid = r.param("bid");
        if (bid == null) {
            bid = r.id;
        }
        int[] p = parseBlogId(bid);
        Blog b = blog(bid);
        if (b == null) {
            return error("C:NOTFND");
        }
        if (p[1] > 0) {
            Entry e = entry(bid);
            if (e == null) {
                return error("C:NOTFND");
            }
            if (!e.author.equalsIgnoreCase(r.user.nick)) {
                return error("C:NOAUTH");
            }
            if (r.param("sj") != null) {
                e.subject = r.param("sj");
            }
            if (r.param("etxt") != null) {
                e.text = r.param("etxt");
            }
            e.edited = System.currentTimeMillis();
            return renderEntry(e, r.user, false);
        }
        if (!b.owner.equalsIgnoreCase(r.user.nick)) {
            return error("C:NOAUTH");
        }
        if (r.param("bti") != null && r.param("bti").trim().length() > 0) {
            b.title = r.param("bti").trim();
        }
        if (r.param("bde") != null) {
            b.description = r.param("bde");
        }
        if (r.param("ch") != null && !b.conversation) {
            b.channel = channelParam(r.param("ch"));
        }
        for (String f : BLOG_FIELDS) {
            if (r.param(f) != null) {
                b.extra.put(f, r.param(f));
            }
        }
        ServerLog.line("BLOG", r.user.nick + " changed " + b.id() + " '" + b.title + "' in " + b.channel);
        return renderBlog(b, r.user);
    }

    private Container blogRemove(Request r) {
        Blog b = blog(r.param("bid"));
        if (b == null || b.conversation || !b.owner.equalsIgnoreCase(r.user.nick)) {
            ServerLog.line("REFUSED", r.user.nick + " rem " + r.param("bid"));
            return error("C:NOAUTH");
        }
        b.deleted = true;
        for (User u : users.values()) {
            u.subscriptions.remove(b.number);
        }
        ServerLog.line("BLOG", r.user.nick + " deleted " + b.id());
        hub.push(r.user.nick, subscriptionList(r.user), false);
        return null;
    }

    private Container subscribe(Request r, boolean on) {
        Blog b = blog(r.param("bid"));
        if (b == null || b.conversation) {
            ServerLog.line("REFUSED", r.user.nick + " " + r.cmd + " " + r.param("bid"));
            return error("C:NOTFND");
        }
        if (on) {
            r.user.subscriptions.add(b.number);
        } else {
            r.user.subscriptions.remove(b.number);
        }
        hub.push(r.user.nick, subscriptionList(r.user), false);
        return null;
    }

    private Container deleteConversation(Request r) {
        Blog b = blog(r.param("bid"));
        if (b == null) {
            return error("C:NOTFND");
        }
        if (b.conversation && b.hasMember(r.user.nick)) {
            r.user.hiddenConversations.add(b.number);
        } else {
            r.user.subscriptions.remove(b.number);
        }
        return null;
    }

    private Container comment(Request r) {
        Entry e = entry(r.param("eid"));
        String text = r.param("cm");
        if (e == null || !mayRead(r.user, e.blog) || text == null) {
            return error("C:NOTFND");
        }
        e.comments.add(new Comment(r.user.nick, text));
        if (!e.author.equalsIgnoreCase(r.user.nick) && !e.blog.conversation) {
            // the author's cached copy of the entry is refreshed (no "new": no alert)
            User author = users.get(Hub.key(e.author));
            if (author != null) {
                hub.push(author.nick, renderEntry(e, author, false), true);
            }
        }
        return null;
    }

    private Container rate(Request r) {
        Entry e = entry(r.param("eid"));
        if (e == null || !mayRead(r.user, e.blog)) {
            return error("C:NOTFND");
        }
        try {
            e.ratings.put(r.user.key(), Integer.valueOf(Integer.parseInt(r.param("st").trim())));
        } catch (RuntimeException x) {
            return error("C:ILLARG");
        }
        return null;
    }

    private Container deleteEntry(Request r) {
        Entry e = entry(r.param("eid"));
        if (e == null) {
            return error("C:NOTFND");
        }
        if (!e.author.equalsIgnoreCase(r.user.nick) && !e.blog.owner.equalsIgnoreCase(r.user.nick)) {
            ServerLog.line("REFUSED", r.user.nick + " dle " + e.id());
            return error("C:NOAUTH");
        }
        e.blog.entries.remove(e.number);
        ServerLog.line("ENTRY", r.user.nick + " deleted " + e.id());
        return null;
    }

    private Container editEntry(Request r) {
        Entry e = entry(r.param("eid"));
        if (e == null) {
            return error("C:NOTFND");
        }
        if (!e.author.equalsIgnoreCase(r.user.nick)) {
            ServerLog.line("REFUSED", r.user.nick + " ede " + e.id());
            return error("C:NOAUTH");
        }
        if (r.param("sj") != null) {
            e.subject = r.param("sj");
        }
        if (r.param("etxt") != null) {
            e.text = r.param("etxt");
        }
        if (r.param("lo") != null) {
            e.extra.put("lo", r.param("lo"));
        }
        e.edited = System.currentTimeMillis();
        ServerLog.line("ENTRY", r.user.nick + " edited " + e.id());
        return null;
    }

    /** blogs/sel {eid, ad, cm, url}: an entry sent to a user (private message) or a mail address. */
    private Container sendEntry(Request r) {
        Entry e = entry(r.param("eid"));
        String to = r.param("ad");
        if (e == null || to == null) {
            return error("C:NOTFND");
        }
        String note = r.param("cm") == null ? "" : r.param("cm");
        if (to.startsWith("mailto:") || to.indexOf('@') > 0) {
            Map<String, String> mail = new LinkedHashMap<String, String>();
            mail.put("from", r.user.nick);
            mail.put("to", to);
            mail.put("tm", "entry");
            mail.put("sj", subjectOf(e));
            mail.put("text", note + " " + e.id() + (r.param("url") != null ? " " + r.param("url") : ""));
            recordMail(mail);
            return null;
        }
        User target = users.get(Hub.key(stripAddress(to)));
        if (target == null) {
            ServerLog.line("REFUSED", r.user.nick + " sel to unknown " + to);
            return error("C:NODEST");
        }
        Container msg = new Container();
        msg.header("sj", "Entry: " + subjectOf(e));
        msg.addText("<html><p>" + Markup.esc(note) + "</p>" + "<p>" + Markup.anchor("e", e.id(), subjectOf(e)) + "</p></html>");
        privateMessage(r.user, target, msg);
        return null;
    }

    // =================================================================== publishing

    /** blogs/pub (entry to a blog, header bid) and blogs/p2p (private message, header nn). */
    private Container publish(Request r) {
        Container head = stripRequestHeaders(r.c);
        boolean streams = false;
        for (Container.Part p : head.items) {
            streams |= p.type == Container.STREAM;
        }
        if (streams) {
            String key = uploadKey(r.user, r.id);
            uploads.put(key, new Upload(key, r.cmd, head));
            ServerLog.line("UPLOAD", r.user.nick + " " + r.cmd + " waiting for chunks (" + key + ")");
            return null;
        }
        return finish(r.user, r.cmd, head);
    }

    private static String uploadKey(User u, String id) {
        return u.key() + "|" + (id == null ? "" : id);
    }

    /** A chunk container (vip.chunk; vip.last ends one stream part) of an upload, joined by id. */
    private void chunk(Request r) {
        Upload up = uploads.get(uploadKey(r.user, r.id));
        if (up == null) {
            ServerLog.line("REFUSED", r.user.nick + " chunk without an upload: " + r.id);
            return;
        }
        for (Container.Part p : r.c.items) {
            if (p.type == Container.CHUNK && up.data.containsKey(p.label)) {
                byte[] b = (byte[]) p.data;
                up.data.get(p.label).write(b, 0, b.length);
                if (r.c.header("vip.last") != null) {
                    up.done.add(p.label);
                }
            }
        }
        if (up.complete()) {
            uploads.remove(up.key);
            for (Container.Part p : up.head.items) {
                if (p.type == Container.STREAM) {
                    byte[] data = up.data.get(p.label).toByteArray();
                    String stored = "s" + (nextStream++) + "-" + safeLabel(p.label);
                    streams.put(stored, data);
                    ServerLog.line("STREAM", r.user.nick + " stored " + stored + " (" + p.name + ", " + data.length + " bytes)");
                    relink(up.head, p.label, stored);
                    p.label = stored;
                    p.size = data.length;
                }
            }
            finish(r.user, up.command, up.head);
        }
    }

    /** Links in the posted text to a stream part ("stream:LABEL") follow its stored label. */
    private static void relink(Container head, String label, String stored) {
        for (Container.Part p : head.items) {
            if (p.type == Container.TEXT) {
                p.data = ((String) p.data).replace("stream:" + label + "\"", "stream:" + stored + "\"")
                        .replace("stream:" + Markup.attr(label) + "\"", "stream:" + stored + "\"");
            }
        }
    }

    private static String safeLabel(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : (s == null ? "" : s).toCharArray()) {
            b.append(Character.isLetterOrDigit(c) || c == '.' || c == '-' || c == '_' ? c : '_');
        }
        return b.length() == 0 ? "stream" : b.toString();
    }

    private Container finish(User u, String cmd, Container head) {
        if ("p2p".equals(cmd)) {
            User to = users.get(Hub.key(stripAddress(head.header("nn"))));
            if (to == null) {
                ServerLog.line("REFUSED", u.nick + " p2p to unknown " + head.header("nn"));
                return error("C:NODEST");
            }
            privateMessage(u, to, head);
            return null;
        }
        Blog b = blog(head.header("bid"));
        if (b == null || b.conversation) {
            ServerLog.line("REFUSED", u.nick + " pub to unknown blog " + head.header("bid"));
            return error("C:NOTFND");
        }
        if (!b.owner.equalsIgnoreCase(u.nick)) {
            ServerLog.line("REFUSED", u.nick + " pub to " + b.id() + " of " + b.owner);
            return error("C:NOAUTH");
        }
        Entry e = newEntry(b, u.nick);
        fill(e, head);
        markRead(u, e);
        ServerLog.line("ENTRY", u.nick + " published " + e.id() + " '" + subjectOf(e) + "' (" + e.parts.size() + " parts)");
        for (User s : users.values()) {
            if (s != u && s.subscriptions.contains(b.number)) {
                hub.push(s.nick, renderEntry(e, s, false).header("new", ""), false);
            }
        }
        return null;
    }

    private static final String[] ENTRY_HEADERS_TAKEN = { "bid", "nn", "sj", "frs", "exp", "etxt", "text" };

    /** Text, subject, images, stream descriptors and other headers of a posted container. */
    private void fill(Entry e, Container head) {
        e.subject = head.header("sj");
        for (Container.Part p : head.items) {
            if (p.type == Container.TEXT && e.text == null) {
                e.text = (String) p.data;
            } else if (p.type == Container.BINARY && p.data instanceof byte[]) {
                e.parts.add(p.copy());
            } else if (p.type == Container.STREAM) {
                e.parts.add(p.copy());
            } else if (p.type == Container.TABLE) {
                Map<?, ?> t = (Map<?, ?>) p.data;
                for (Map.Entry<?, ?> x : t.entrySet()) {
                    String k = String.valueOf(x.getKey());
                    String v = String.valueOf(x.getValue());
                    if (k.equals("sj")) {
                        e.subject = v;
                    } else if ((k.equals("etxt") || k.equals("text") || k.equals("txt")) && e.text == null) {
                        e.text = v;
                    } else {
                        e.extra.put(k, v);
                    }
                }
            }
        }
        if (e.text == null) {
            e.text = head.header("etxt") != null ? head.header("etxt") : head.header("text");
        }
        e.friendRequest = "true".equals(head.header("frs"));
        outer: for (Map.Entry<String, String> x : head.headers.entrySet()) {
            for (String taken : ENTRY_HEADERS_TAKEN) {
                if (taken.equals(x.getKey())) {
                    continue outer;
                }
            }
            e.extra.put(x.getKey(), x.getValue());
        }
    }

    /** Finds or opens the conversation of two users. */
    private Blog conversation(User a, User b) {
        for (Blog x : blogs.values()) {
            if (!x.deleted && x.conversation && x.hasMember(a.nick) && x.hasMember(b.nick)
                    && (a != b || x.members[0].equalsIgnoreCase(x.members[1]))) {
                return x;
            }
        }
        Blog x = new Blog(nextBlog++, a.nick, a.nick + " - " + b.nick, CONVERSATION_CHANNEL, true,
                new String[] { a.nick, b.nick });
        blogs.put(x.number, x);
        ServerLog.line("CONV", "opened " + x.id() + " between " + a.nick + " and " + b.nick);
        return x;
    }

    /**
     * A private message: an entry in the two users' conversation, pushed to the recipient as a
     * c:b: entry with "new" and "p2", followed by the recipient's c:conv: list.
     */
    private void privateMessage(User from, User to, Container head) {
        Blog conv = conversation(from, to);
        Entry e = newEntry(conv, from.nick);
        fill(e, head);
        markRead(from, e);
        from.hiddenConversations.remove(conv.number);
        to.hiddenConversations.remove(conv.number);
        ServerLog.line("MESSAGE", from.nick + " -> " + to.nick + " " + e.id() + " '" + subjectOf(e) + "'"
                + (e.friendRequest ? " (friend request)" : ""));
        if (to != from) {
            hub.push(to.nick, renderEntry(e, to, false).header("new", ""), false);
            hub.push(to.nick, conversationList(to), false);
        }
    }

    // =================================================================== settings and profiles

    /** c:s:pref:NAME:ADDR -> {NAME, ADDR}. */
    private static String[] settingName(String id) {
        if (id == null || !id.startsWith("c:s:")) {
            return null;
        }
        String rest = id.substring(4);
        if (rest.startsWith("pref:")) {
            rest = rest.substring(5);
        }
        int colon = rest.indexOf(':');
        return colon < 0 ? new String[] { rest, "" } : new String[] { rest.substring(0, colon), rest.substring(colon + 1) };
    }

    private Container settingsGet(Request r) {
        String[] n = settingName(r.id);
        if (n == null) {
            return error("C:NOTFND");
        }
        User u = n[1].length() == 0 ? r.user : users.get(Hub.key(stripAddress(n[1])));
        if (u == null) {
            return error("C:NONICK");
        }
        if (u != r.user) {
            return error("C:NOAUTH");
        }
        Container saved = u.settings.get(n[0]);
        if (saved != null) {
            return copy(saved).setId(r.id);
        }
        Map<String, String> t = new LinkedHashMap<String, String>();
        if (n[0].equals("settings")) {
            t.put("pf", "3");
            t.put("hb", "0");
        }
        return new Container(r.id).addTable(t);
    }

    private Container settingsSet(Request r) {
        String[] n = settingName(r.id);
        if (n == null) {
            return error("C:NOTFND");
        }
        User u = n[1].length() == 0 ? r.user : users.get(Hub.key(stripAddress(n[1])));
        if (u != r.user) {
            ServerLog.line("REFUSED", r.user.nick + " settings/set " + r.id);
            return error("C:NOAUTH");
        }
        Container c = stripRequestHeaders(r.c);
        u.settings.put(n[0], c);
        ServerLog.line("SETTINGS", u.nick + " saved " + n[0] + " " + (c.tableItem(0) != null ? c.tableItem(0) : c));
        return null;
    }

    private static final String[][] FIELD_NAMES = { { "nk", "Name" }, { "gender", "Gender" }, { "gd", "Gender" }, { "sex", "Gender" },
            { "birthdate", "Birthdate" }, { "bd", "Birthdate" }, { "bday", "Birthdate" }, { "dob", "Birthdate" },
            { "mail", "Mail" }, { "email", "Mail" }, { "ml", "Mail" }, { "phone", "Phone" }, { "ph", "Phone" },
            { "tel", "Phone" }, { "name", "Name" }, { "city", "City" }, { "country", "Country" } };

    private static boolean privateField(String k) {
        String l = k.toLowerCase();
        return l.equals("mail") || l.equals("email") || l.equals("ml") || l.equals("phone") || l.equals("ph")
                || l.equals("tel") || l.equals("imei");
    }

    private static boolean technicalField(String k) {
        return k.startsWith("MIDlet-") || k.startsWith("vip.") || k.equals("imei") || k.equals("download")
                || k.equals("exp") || k.equals("lc") || k.equals("about") || k.equals("nn");
    }

    private static String fieldLabel(String k) {
        for (String[] f : FIELD_NAMES) {
            if (f[0].equalsIgnoreCase(k)) {
                return f[1];
            }
        }
        return k;
    }

    /** c:prof:NICK (or c:prof:fenlenix:NICK): a profile page; the owner also sees private fields. */
    private Container profileGet(Request r) {
        String nick = r.id == null || !r.id.startsWith("c:prof:") ? r.user.nick : r.id.substring(7);
        User u = users.get(Hub.key(stripAddress(nick)));
        if (u == null) {
            return error("C:NONICK");
        }
        boolean own = u == r.user;
        Container c = new Container(r.id == null ? "c:prof:" + u.address() : r.id);
        c.header("nn", u.nick).header("vip.frm", u.address());
        c.header("ol", hub.isOnline(u.nick) ? ST_ONLINE : ST_OFFLINE);
        Markup m = new Markup().title(u.nick);
        if (u.picture != null) {
            m.image(1);
        }
        m.para(hub.isOnline(u.nick) ? "Online" : "Offline");
        for (Map.Entry<String, String> f : u.fields.entrySet()) {
            if (technicalField(f.getKey()) || (!own && privateField(f.getKey())) || f.getValue() == null
                    || f.getValue().length() == 0) {
                continue;
            }
            c.header(f.getKey(), f.getValue());
            m.para(fieldLabel(f.getKey()) + ": " + f.getValue());
        }
        if (u.about != null && u.about.length() > 0) {
            c.header("about", u.about);
            if (Markup.isMarkup(u.about)) {
                m.raw(Markup.inner(u.about));
            } else {
                m.text(u.about);
            }
        }
        m.para("Member since " + date(u.created).substring(0, 10));
        boolean any = false;
        for (Blog b : blogs.values()) {
            if (!b.deleted && !b.conversation && b.owner.equalsIgnoreCase(u.nick)) {
                if (!any) {
                    m.title("Blogs");
                    any = true;
                }
                m.link("b", b.id(), b.title);
            }
        }
        c.addText(m.done());
        if (u.picture != null) {
            c.addBinary(u.pictureType == null ? "image/png" : u.pictureType, u.picture);
        }
        return c.header("exp", EXP_PAGE);
    }

    /** profile/set of c:prof:OWN: headers, a field table, the text (about) and a picture. */
    private Container profileSet(Request r) {
        String nick = r.id == null || !r.id.startsWith("c:prof:") ? r.user.nick : r.id.substring(7);
        User u = users.get(Hub.key(stripAddress(nick)));
        if (u != r.user) {
            ServerLog.line("REFUSED", r.user.nick + " profile/set " + r.id);
            return error("C:NOAUTH");
        }
        Container c = stripRequestHeaders(r.c);
        for (Map.Entry<String, String> h : c.headers.entrySet()) {
            if (!technicalField(h.getKey()) && !h.getKey().equals("st")) {
                u.fields.put(h.getKey(), h.getValue());
            }
        }
        if (c.header("about") != null) {
            u.about = c.header("about");
        }
        boolean text = false;
        for (Container.Part p : c.items) {
            if (p.type == Container.TABLE) {
                for (Map.Entry<?, ?> x : ((Map<?, ?>) p.data).entrySet()) {
                    String k = String.valueOf(x.getKey());
                    if (k.equals("about") || k.equals("tx")) {
                        u.about = String.valueOf(x.getValue());
                    } else {
                        u.fields.put(k, String.valueOf(x.getValue()));
                    }
                }
            } else if (p.type == Container.TEXT && !text) {
                text = true;
                u.about = (String) p.data;
            } else if (p.type == Container.BINARY && p.data instanceof byte[] && p.name != null && p.name.startsWith("image")) {
                u.picture = (byte[]) p.data;
                u.pictureType = p.name;
            }
        }
        ServerLog.line("PROFILE", u.nick + " saved fields " + u.fields.keySet() + (u.picture != null ? " with picture" : ""));
        return null;
    }

    // =================================================================== presence

    private Container presenceList(User u, boolean friends) {
        List<String> labelsList = new ArrayList<String>();
        List<String> nicks = new ArrayList<String>();
        List<String> states = new ArrayList<String>();
        for (Link l : (friends ? u.friends : u.contacts).values()) {
            labelsList.add(l.label);
            nicks.add(l.nick);
            states.add(statusOf(l.nick, u, friends));
        }
        Container c = new Container((friends ? "c:friends:" : "c:contacts:") + u.address());
        return c.addList(labelsList).addList(nicks).addList(states).header("exp", EXP_LIST);
    }

    private Container presenceGet(Request r) {
        String id = r.id == null ? "" : r.id;
        boolean friends;
        String rest;
        if (id.startsWith("c:friends")) {
            friends = true;
            rest = id.substring("c:friends".length());
        } else if (id.startsWith("c:contacts")) {
            friends = false;
            rest = id.substring("c:contacts".length());
        } else {
            return error("C:NOTFND");
        }
        User u = rest.length() > 1 ? users.get(Hub.key(stripAddress(rest.substring(1)))) : r.user;
        if (u == null) {
            return error("C:NONICK");
        }
        if (u != r.user) {
            return error("C:NOAUTH");
        }
        return presenceList(u, friends);
    }

    /**
     * presence/add {nn, frlbl}: a contact; {nn, isfrnd}: a friend (answering a request of nn
     * confirms it); {nn, "0", frlbl}: a friend request, status "0" until nn adds the sender.
     */
    private Container presenceAdd(Request r) {
        // the list keeps the name as the client wrote it ("bob" or "fenlenix:bob"): its cached
        // copy and the status pushes ({nn}) then name the user the same way
        String nn = r.param("nn") == null ? null : r.param("nn").trim();
        User other = nn == null ? null : users.get(Hub.key(stripAddress(nn)));
        if (other == null) {
            ServerLog.line("REFUSED", r.user.nick + " presence/add unknown " + nn);
            return error("C:NONICK");
        }
        User u = r.user;
        String label = r.param("frlbl");
        boolean asFriend = "true".equals(r.param("isfrnd"));
        boolean request = "true".equals(r.param("0"));
        if (!asFriend && !request) {
            Link old = u.contacts.get(other.key());
            u.contacts.put(other.key(), new Link(nn, label != null ? label : old != null ? old.label : ""));
            ServerLog.line("PRESENCE", u.nick + " added contact " + nn);
            return null;
        }
        u.contacts.remove(other.key());
        Link old = u.friends.get(other.key());
        u.friends.put(other.key(), new Link(nn, label != null ? label : old != null ? old.label : ""));
        boolean otherHasMe = other.friends.containsKey(u.key());
        if (request && !otherHasMe) {
            u.requested.add(other.key());
            ServerLog.line("PRESENCE", u.nick + " asked " + nn + " to be friends");
        } else {
            u.requested.remove(other.key());
            ServerLog.line("PRESENCE", u.nick + " added friend " + nn);
        }
        if (other.requested.remove(u.key())) {
            // u answered other's friend request: other's list changes from "0" to a status
            ServerLog.line("PRESENCE", nn + " and " + u.nick + " are friends");
            hub.push(other.nick, presenceList(other, true), true);
        }
        return null;
    }

    private Container presenceRemove(Request r) {
        String nn = stripAddress(r.param("nn"));
        if (nn == null) {
            return error("C:ILLARG");
        }
        String k = Hub.key(nn);
        boolean had = r.user.friends.remove(k) != null | r.user.contacts.remove(k) != null;
        r.user.requested.remove(k);
        ServerLog.line("PRESENCE", r.user.nick + " removed " + nn + (had ? "" : " (not listed)"));
        return null;
    }

    /** presence/set of c:friends:/c:contacts: (the lists) or c:status: (own status). */
    private Container presenceSet(Request r) {
        String id = r.id == null ? "" : r.id;
        if (id.startsWith("c:status")) {
            String st = r.c.header("st");
            if (st == null) {
                st = r.c.textItem(0);
            }
            r.user.statusOverride = st == null || st.length() == 0 || st.equals(ST_ONLINE) ? null : st;
            ServerLog.line("PRESENCE", r.user.nick + " status " + st);
            announceStatus(r.user);
            return null;
        }
        boolean friends = id.startsWith("c:friends");
        if (!friends && !id.startsWith("c:contacts")) {
            return error("C:NOTFND");
        }
        Container.Part l0 = r.c.item(0);
        Container.Part l1 = r.c.item(1);
        if (l0 == null || l1 == null || l0.type != Container.LIST || l1.type != Container.LIST) {
            return error("C:ILLARG");
        }
        List<?> labelsList = (List<?>) l0.data;
        List<?> nicks = (List<?>) l1.data;
        LinkedHashMap<String, Link> target = friends ? r.user.friends : r.user.contacts;
        target.clear();
        for (int i = 0; i < nicks.size(); i++) {
            String nn = String.valueOf(nicks.get(i)).trim();
            if (users.containsKey(Hub.key(stripAddress(nn)))) {
                target.put(Hub.key(stripAddress(nn)), new Link(nn, i < labelsList.size() ? String.valueOf(labelsList.get(i)) : ""));
            }
        }
        ServerLog.line("PRESENCE", r.user.nick + " saved " + (friends ? "friends " : "contacts ") + target.keySet());
        return null;
    }

    private Container blacklist(Request r) {
        Container c = new Container(r.id == null ? "c:bl:" + r.user.address() : r.id);
        c.addText(new Markup().title("Blocked users").para("Nobody is blocked.").done());
        return c.addList(new ArrayList<String>());
    }

    // =================================================================== top, search

    private List<Entry> publicEntries(String channel) {
        List<Entry> l = new ArrayList<Entry>();
        for (Blog b : blogs.values()) {
            if (!b.deleted && !b.conversation && (channel == null || channel.equals(b.channel))) {
                l.addAll(b.entries.values());
            }
        }
        return l;
    }

    private Container top(Request r) {
        String id = r.id == null ? "c:top:newest:" : r.id;
        boolean best = id.startsWith("c:top:top5:");
        String suffix = id.substring(best ? "c:top:top5:".length() : Math.min(id.length(), "c:top:newest:".length()));
        String channel = channels.containsKey(suffix) ? suffix : null;
        List<Entry> l = publicEntries(channel);
        Collections.sort(l, best ? new Comparator<Entry>() {
            public int compare(Entry a, Entry b) {
                int c = Double.compare(b.ratingValue(), a.ratingValue());
                return c != 0 ? c : b.ratings.size() - a.ratings.size();
            }
        } : new Comparator<Entry>() {
            public int compare(Entry a, Entry b) {
                return Long.compare(b.time, a.time);
            }
        });
        Markup m = new Markup().title(best ? "Top 5" : "Newest");
        int n = 0;
        for (Entry e : l) {
            if (++n > 5) {
                break;
            }
            m.link("e", e.id(), subjectOf(e) + " - " + e.author + (best ? " (" + e.rating() + ")" : ""));
        }
        if (n == 0) {
            m.para("Nothing yet.");
        }
        return new Container(id).addText(m.done()).header("exp", EXP_LIST);
    }

    /** The search words: every parameter value of the query table (not vip.*, lc). */
    private static List<String> terms(Container c) {
        List<String> t = new ArrayList<String>();
        for (Map.Entry<String, String> h : c.headers.entrySet()) {
            String k = h.getKey();
            if (k.startsWith("vip.") || k.equals("lc") || k.equals("exp") || h.getValue() == null) {
                continue;
            }
            for (String w : h.getValue().toLowerCase().split("\\s+")) {
                if (w.length() > 0 && !w.equals("true") && !w.equals("false")) {
                    t.add(w);
                }
            }
        }
        return t;
    }

    private static boolean matchesAll(String hay, List<String> terms) {
        String h = hay.toLowerCase();
        for (String t : terms) {
            if (h.indexOf(t) < 0) {
                return false;
            }
        }
        return true;
    }

    private Container searchEntries(Request r) {
        List<String> t = terms(r.c);
        Markup m = new Markup().title("Entries found");
        int n = 0;
        List<Entry> l = publicEntries(null);
        Collections.reverse(l);
        for (Entry e : l) {
            String hay = subjectOf(e) + " " + (e.text == null ? "" : e.text) + " " + e.blog.title + " " + e.author;
            if (!t.isEmpty() && matchesAll(hay, t) && n < 20) {
                n++;
                m.link("e", e.id(), subjectOf(e) + " - " + e.author + " (" + e.blog.title + ")");
            }
        }
        if (n == 0) {
            m.para(t.isEmpty() ? "Nothing to search for." : "No entries found.");
        }
        ServerLog.line("SEARCH", r.user.nick + " entries " + t + ": " + n);
        return new Container("c:search:e").addText(m.done()).header("cnt", Integer.toString(n));
    }

    private Container searchUsers(Request r) {
        List<String> t = terms(r.c);
        Markup m = new Markup().title("Users found");
        int n = 0;
        for (User u : users.values()) {
            StringBuilder hay = new StringBuilder(u.nick);
            for (Map.Entry<String, String> f : u.fields.entrySet()) {
                if (!technicalField(f.getKey()) && !privateField(f.getKey())) {
                    hay.append(' ').append(f.getValue());
                }
            }
            if (!t.isEmpty() && matchesAll(hay.toString(), t) && n < 20) {
                n++;
                m.link("p", "c:prof:" + u.address(), u.nick + (hub.isOnline(u.nick) ? " (online)" : ""));
            }
        }
        if (n == 0) {
            m.para(t.isEmpty() ? "Nothing to search for." : "No users found.");
        }
        ServerLog.line("SEARCH", r.user.nick + " users " + t + ": " + n);
        return new Container("c:search:u").addText(m.done()).header("cnt", Integer.toString(n));
    }

    // =================================================================== streams and mail

    /** stream/get {vip.id = label, vip.chunk = i}: item 0 = bytes of chunk i; vip.last on the last. */
    private Container streamGet(Request r) {
        String label = r.id == null ? "" : r.id;
        if (label.startsWith("stream:")) {
            label = label.substring(7);
        }
        byte[] data = streams.get(label);
        if (data == null) {
            return error("C:NOTFND");
        }
        int i;
        try {
            i = Integer.parseInt(r.param("vip.chunk") == null ? "0" : r.param("vip.chunk").trim());
        } catch (NumberFormatException e) {
            return error("C:ILLARG");
        }
        int from = i * STREAM_CHUNK;
        if (i < 0 || (from >= data.length && !(data.length == 0 && i == 0))) {
            return error("C:NOTFND");
        }
        int to = Math.min(data.length, from + STREAM_CHUNK);
        byte[] part = new byte[to - from];
        System.arraycopy(data, from, part, 0, part.length);
        Container c = new Container("stream:" + label + ":" + i);
        c.addBinary("application/octet-stream", part);
        c.header("sz", Integer.toString(data.length));
        if (to >= data.length) {
            c.header("vip.last", "");
        }
        return c;
    }

    private Container mail(Request r) {
        Map<String, String> mail = new LinkedHashMap<String, String>();
        mail.put("from", r.user.nick);
        mail.put("to", r.c.header("vip.to"));
        mail.put("tm", r.c.header("tm"));
        mail.put("sj", r.c.header("sj"));
        if (r.c.header("lc") != null) {
            mail.put("lc", r.c.header("lc"));
        }
        StringBuilder text = new StringBuilder();
        for (Container.Part p : r.c.items) {
            if (p.type == Container.TEXT) {
                if (text.length() > 0) {
                    text.append(" | ");
                }
                text.append((String) p.data);
            }
        }
        mail.put("text", text.toString());
        recordMail(mail);
        return null;
    }

    private void recordMail(Map<String, String> mail) {
        mails.add(mail);
        ServerLog.line("MAIL", "from=" + mail.get("from") + " to=" + mail.get("to") + " tm=" + mail.get("tm") + " sj="
                + mail.get("sj") + " text=" + mail.get("text"));
    }

    // =================================================================== helpers and test access

    private static Container copy(Container c) {
        Container x = new Container();
        x.headers.putAll(c.headers);
        for (Container.Part p : c.items) {
            x.items.add(p.copy());
        }
        return x;
    }

    /** A client container without the request headers MessageManager adds. */
    private static Container stripRequestHeaders(Container c) {
        Container x = copy(c);
        for (Iterator<String> it = x.headers.keySet().iterator(); it.hasNext();) {
            String k = it.next();
            if (k.equals("vip.srv") || k.equals("vip.cmd") || k.equals("lc") || k.equals("vip.frm")
                    || k.equals("vip.to") || k.startsWith("vip.msg.")) {
                it.remove();
            }
        }
        return x;
    }

    synchronized List<Map<String, String>> mails() {
        List<Map<String, String>> l = new ArrayList<Map<String, String>>();
        for (Map<String, String> m : mails) {
            l.add(new LinkedHashMap<String, String>(m));
        }
        return l;
    }

    synchronized boolean suspend(String nick, boolean on) {
        User u = users.get(Hub.key(stripAddress(nick)));
        if (u == null) {
            return false;
        }
        u.suspended = on;
        ServerLog.line("SUSPEND", u.nick + " " + on);
        if (on) {
            hub.push(u.nick, error("F:SUSPND"), false);
        }
        return true;
    }

    synchronized List<String> nicknames() {
        List<String> l = new ArrayList<String>();
        for (User u : users.values()) {
            l.add(u.nick);
        }
        return l;
    }

    synchronized String senderOf(String nick) {
        User u = users.get(Hub.key(stripAddress(nick)));
        return u == null ? null : u.sender;
    }

    synchronized byte[] stream(String label) {
        byte[] b = streams.get(label);
        return b == null ? null : b.clone();
    }

    synchronized List<String> streamLabels() {
        return new ArrayList<String>(streams.keySet());
    }

    /** The ids of a user's blogs (own, not deleted). */
    synchronized List<String> blogsOf(String nick) {
        List<String> l = new ArrayList<String>();
        for (Blog b : blogs.values()) {
            if (!b.deleted && !b.conversation && b.owner.equalsIgnoreCase(stripAddress(nick))) {
                l.add(b.id());
            }
        }
        return l;
    }

    /** Drops uploads whose chunks stopped coming. */
    synchronized void expireUploads(long olderThanMillis) {
        long limit = System.currentTimeMillis() - olderThanMillis;
        for (Iterator<Upload> it = uploads.values().iterator(); it.hasNext();) {
            Upload u = it.next();
            if (u.started < limit) {
                ServerLog.line("UPLOAD", "dropped unfinished " + u.key);
                it.remove();
            }
        }
    }
}
