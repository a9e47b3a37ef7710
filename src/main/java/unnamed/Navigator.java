/*
 * Drives the client's screens, where each screen is a numeric code plus an address. open loads the
 * content for an address, either from the data service or, for "nav:" addresses, as markup built
 * here. show then wraps that content in a new HtmlFormRenderer, builds the menu for the code and
 * records the pair in the history. Menu picks, link follows and Back each run on a new thread that
 * holds the navigator's lock, so the screen fields and the form values change one action at a
 * time. Field edits, media capture and playback go to the dispatcher as command tables, and their
 * answers come back through handleCommand, which redraws the current screen. Form submits dispatch
 * on screenCode to the data service, after which closeForm returns to the previous history entry.
 */
package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The application's controller. It shows pages (HtmlFormRenderer) on the canvas with a menu
 * (MenuBuilder) per screen code, keeps the page history for Back, and carries out what the user
 * picks through the data service. Device work (input screens, camera, recorder, sounds, links)
 * goes to the dispatcher as command tables.
 *
 * A screen is a code (MessageTypes and MenuBuilder codes) and an address: server addresses such as
 * "c:b:blog:3", or "nav:..." for the pages built here (forms and lists).
 */
public final class Navigator implements StateListener, AppController
{
    /**
     * Receives every table built by command through send, as state 0 with this navigator as its
     * source.
     */
    private final StateListener dispatcher;
    final DataStore service;
    final GameScreen canvas;
    final AppContext context;
    private final boolean smallScreen;
    /**
     * Holds one (code, address) pair per screen opened with push; peek hands the top back as a
     * ChannelInfo whose number is the code and whose title is the address. back and closeForm pop
     * it. When one entry is left, Back asks whether to exit instead.
     */
    private final PageHistory history = new PageHistory();

    /** The screen shown: code, address, content and its renderer. */
    int screenCode;
    /**
     * These four fields are assigned only in show, after the renderer is built. handleCommand,
     * submit and the menu actions read them to know which screen is shown and where its content
     * came from.
     */
    String screenHref;
    InfoContainer screenContent;
    HtmlFormRenderer page;

    /**
     * Set by enter once login or registration has connected, and cleared by openLogin. Sound
     * alerts, the friends screen and the unread icon only appear while it is true.
     */
    private boolean loggedIn = false;
    /**
     * Never reset once postStop sets it. After that, state events are dropped and the polling loop
     * in download returns.
     */
    private boolean stopped = false;
    /**
     * Maps each field name of the page built last to {input type, label text, max length}. build
     * clears the map first, so editField only finds the fields of the current form.
     */
    private Hashtable fieldTypes = new Hashtable();

    /** The last error shown. */
    String error;

    /** What the entry being written carries besides its text. */
    byte[] pictureData;
    /**
     * Set by addImageEntry and added with pictureData as the binary part in publish.
     */
    private String pictureType;
    /**
     * Set from the "ic" value of an "aa" answer. publish turns each of its parts into a stream
     * link and clears it after the entry is posted.
     */
    InfoContainer recording;

    /** The entry being edited: its subject, text and the markup after the text. */
    private String[] edited;

    /** The stream being downloaded or played, and its content type. */
    private String streamLabel;
    /**
     * Chosen in download from the name of the matching stream part, and "audio/midi" when no part
     * matches.
     */
    private String streamType;
    /**
     * True from sending "ps" until the dispatcher's "ps" answer reaches handleCommand. The stream
     * page and menu item 5116 choose between play and stop on it.
     */
    boolean playing = false;

    public Navigator(StateListener dispatcher, DataStore service, GameScreen canvas,
                     AppContext context, boolean smallScreen)
    {
        this.dispatcher = dispatcher;
        this.service = service;
        this.canvas = canvas;
        this.context = context;
        this.smallScreen = smallScreen;
        // Both listeners are registered before anything is shown, so canvas events and data
        // service reports reach this navigator from the start.
        canvas.setListener(this);
        service.setListener(this);
        // Starts with the bundled labels as text overrides. loadLabels later lays the server's
        // labels over a fresh read of the same file.
        context.getTextProvider().setOverrides(readLabels());
    }

    //---------- what the dispatcher and the MIDlet call ----------

    /**
     * Shows the login page; the session, the history and the form values start anew.
     */
    public final void openLogin() {
        loggedIn = false;
        // Pops until pop returns zero or less, which empties the history; home clears it the same
        // way.
        while (history.pop() > 0) {
        }
        // Cleared so that a nick or password typed in an earlier session does not prefill the
        // login form.
        HtmlFormRenderer.resetFormValues(context);
        // Pushed as the only history entry, so Back on the login page asks whether to exit.
        open(2, "nav:login", true);
    }

    /**
     * Takes back a command table that the dispatcher carried out: "ti" with the typed value, "ap"
     * and "aa" with a picture or recording taken, "ps" when playback ended, "rl" when nothing came
     * of it.
     */
    public final void handleCommand(Hashtable params) {
        String cmd = (String) params.get("cmd");
        // The typed value is stored under the field's name, and the redraw below shows it through
        // the field's stored value.
        if ("ti".equals(cmd)) {
            HtmlFormRenderer.setFormValue(context, (String) params.get("name"),
                                          (String) params.get("vl"));
        } else if ("aa".equals(cmd)) {
            recording = (InfoContainer) params.get("ic");
        } else if ("ps".equals(cmd)) {
            playing = false;
        }
        // Every command, including "ap" and "rl", redraws the shown screen. Server content is
        // redrawn from screenContent without loading it again.
        if (screenHref.startsWith("nav:")) {
            // A page built here shows the typed value, the note or the playing state when built anew.
            open(screenCode, screenHref, false);
        } else {
            show(screenCode, screenHref, screenContent, true);
        }
        // The reset comes after the redraw, so the stream page still shows the byte count of the
        // download that just played.
        if ("ps".equals(cmd)) {
            // The stream page has shown the bytes downloaded; the download is cleared after it.
            try {
                service.resetDownload();
            } catch (AppException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keeps a picture taken with the camera for the entry being written.
     */
    public final void addImageEntry(Hashtable params, String type, byte[] data, String name) {
        pictureData = data;
        // Bytes 1 and 2 of a PNG file are the letters 'P' and 'N', so such data is labelled
        // image/png whatever type the caller passed. Null data or data of four bytes or fewer
        // keeps the given type.
        pictureType = (data != null && data.length > 3 && data[1] == 'P' && data[2] == 'N')
            ? "image/png" : type;
        // The name is written into the caller's own table under "nm".
        params.put("nm", name);
    }

    /**
     * Stops what runs on behalf of the navigator: playback and the data service's listener.
     */
    public final void postStop() {
        stopped = true;
        if (playing) {
            // "ss" stops the stream that was sent with "ps".
            send(command("ss"));
        }
        // Detached last, so no more service reports reach a navigator that has stopped.
        service.setListener(null);
    }

    //---------- events from the canvas, the menus and the pages ----------

    public final void onStateChanged(Object src, int state, Object val) {
        if (stopped) {
            return;
        }
        if (src instanceof Menu) {
            // A menu event carries the picked item's text id, which menuItem switches on.
            final int item = ((Integer) val).intValue();
            run(new Runnable() {
                public void run() {
                    try {
                        menuItem(item);
                    } catch (AppException e) {
                        handleError(e.getMessage(), null);
                    }
                }
            });
        } else if (src instanceof HtmlFormRenderer) {
            final Hashtable element = (Hashtable) val;
            // A form input is handed straight to the dispatcher's input screen, on the event
            // thread and without taking the lock. Only links go through follow.
            if (element.get("input") != null) {
                editField(element);
                return;
            }
            run(new Runnable() {
                public void run() {
                    try {
                        follow((String) element.get("href"), (String) element.get("type"));
                    } catch (AppException e) {
                        handleError(e.getMessage(), null);
                    }
                }
            });
        } else if (src == canvas) {
            // Canvas state 0 goes Back, states 2 and 3 close the open dialog, and state 6 asks the
            // dispatcher to exit. Any other state is ignored.
            switch (state) {
            case 0:
                run(new Runnable() {
                    public void run() {
                        back();
                    }
                });
                break;
            case 2:
            case 3:
                canvas.closeDialog();
                break;
            case 6:
                send(command("ex"));
                break;
            }
        }
    }

    //---------- AppController ----------

    public final void handleError(String message, Throwable cause) {
        // The message wins when it is non-empty; otherwise the cause's message is used. A null
        // message with a null cause gives "", and a cause whose message is null gives the text
        // "null".
        String text = message == null || message.length() == 0
            ? (cause == null ? "" : String.valueOf(cause.getMessage())) : message;
        // The text is passed through the text provider before it is kept in error and shown in the
        // dialog.
        error = context.getTextProvider().getText(text);
        canvas.showDialog(error, 1012, 0);
    }

    public final void openHome() {
        run(new Runnable() {
            public void run() {
                // Runs openLogin on the locked action thread, so it cannot interleave with an
                // action that is already running.
                openLogin();
            }
        });
    }

    public final void reopenFriendsScreen() {
        run(new Runnable() {
            public void run() {
                // Redraws only while the friends list (code 2900) is shown, and keeps the focus
                // because push is false.
                if (screenCode == 2900) {
                    open(screenCode, screenHref, false);
                }
            }
        });
    }

    public final void openFriendsScreen() {
        run(new Runnable() {
            public void run() {
                if (loggedIn) {
                    // Pushes only when the friends list is not already shown. Repeated calls then
                    // rebuild it in place instead of stacking history entries.
                    open(2900, "nav:friends", screenCode != 2900);
                }
            }
        });
    }

    public final void playArrivalAlert() {
        if (!loggedIn) {
            return;
        }
        // "pm3" plays the sound named under "nm". The hint below tells the user what the sound was
        // for.
        Hashtable params = command("pm3");
        params.put("nm", "arrival");
        send(params);
        canvas.showHintById(5003);
    }

    public final void playMessageAlert() {
        if (!loggedIn) {
            return;
        }
        Hashtable params = command("pm3");
        params.put("nm", "message");
        send(params);
        canvas.showHintById(2084);
    }

    public final void showConnectIcon() {
        // The connect and disconnect icons share slot 0, so each one removes the other before it
        // is put.
        canvas.removeEntry("dis");
        canvas.putEntry("con", icon("connect"), 0);
    }

    public final void showDisconnectIcon() {
        canvas.removeEntry("con");
        canvas.putEntry("dis", icon("disconnect"), 0);
    }

    public final void setOutputActive() {
        // Output, input and unread markers use slots 1, 2 and 3 respectively.
        canvas.putEntry("out", icon("output"), 1);
    }

    public final void clearOutputActive() {
        canvas.removeEntry("out");
    }

    public final void setInputActive() {
        canvas.putEntry("in", icon("input"), 2);
    }

    public final void clearInputActive() {
        canvas.removeEntry("in");
    }

    /**
     * The server does not take this version: the user is told so, then the MIDlet exits for good.
     */
    public final void waitAndExit() {
        // Not behind the lock: the action that connected may still wait for the refused session.
        new Thread() {
            public void run() {
                canvas.showChoiceById(2117, 1012, 0);
                // "fex" is sent once showChoiceById returns.
                send(command("fex"));
            }
        }.start();
    }

    public final void showStatus(String message) {
        canvas.setTitle(message);
    }

    //---------- screens ----------

    /**
     * Loads the screen for code and address and shows it; push adds it to the history.
     */
    final void open(int code, String href, boolean push) {
        InfoContainer content;
        // Only a push opens a form anew. Redraws with push false keep the values the user typed.
        if (push && href.startsWith("nav:")) {
            // A form opened anew starts from its own values, not another form's.
            HtmlFormRenderer.resetFormValues(context);
        }
        try {
            // On a load error the dialog is shown and the current screen, fields and history stay
            // as they were.
            content = load(code, href);
        } catch (AppException e) {
            handleError(e.getMessage(), null);
            return;
        }
        // Content that is null, has no items or has the id "c:emp" is replaced by a page holding
        // text 2116, so a screen always has something to render.
        if (content == null || content.getItemCount() == 0 || "c:emp".equals(content.getId())) {
            content = page("", "<p>" + text(2116) + "</p>");
        }
        show(code, href, content, push);
    }

    private void show(int code, String href, InfoContainer content, boolean push) {
        Integer offset = null;
        Integer index = null;
        // A redraw of the same code carries over the focus offset and index. After a "ti" answer,
        // for example, the rebuilt form keeps focus on the field just edited.
        if (push) {
            history.push(code, href);
        } else if (page != null && code == screenCode) {
            offset = page.getFocusOffset();
            index = page.getFocusIndex();
        }
        Theme theme = context.getStyle();
        // The login and register pages take the renderer's write-back path, which masks a password.
        page = new HtmlFormRenderer(context, content, this, theme.getColor(200),
                                    theme.getColor(204), smallScreen, code != 2 && code != 3, false, true,
                                    offset, index);
        // Called after the constructor and before the screen fields change.
        page.restoreState();
        screenContent = content;
        screenHref = href;
        screenCode = code;
        Menu menu = MenuBuilder.buildMenu(code, context);
        // While the cache is off, the 5114 menu item takes label 2090 in place of its own.
        if (!service.isCacheEnabled()) {
            menu.setLabelById(5114, 2090);
        }
        menu.setListener(this);
        // Redrawn on every show, so the unread marker follows the service's state each time a
        // screen changes.
        if (loggedIn && service.hasUnread()) {
            canvas.putEntry("new", icon("message"), 3);
        } else {
            canvas.removeEntry("new");
        }
        canvas.setMenu(page);
        canvas.setActiveItem(menu);
        // The right soft key reads 1010 when there is a screen to go back to, and 1011 on the
        // bottom screen.
        canvas.setSoftKeyLabels(1002, history.size() > 1 ? 1010 : 1011);
    }

    private void back() {
        // open reloads the previous screen's content rather than reusing a kept copy, so it shows
        // the current data.
        if (history.size() > 1) {
            history.pop();
            ChannelInfo top = history.peek();
            open(top.number.intValue(), top.title, false);
        } else if (canvas.showChoiceById(2131, 1008, 1009) == 2) {
            send(command("ex"));
        }
    }

    /**
     * Gets the content of a screen: from the data service, or built here.
     */
    private InfoContainer load(int code, String href) throws AppException {
        if (href.startsWith("nav:")) {
            // The prefix is cut before build: "nav:post:c:b:x" builds page "post:c:b:x".
            return build(code, href.substring(4));
        }
        switch (code) {
        case MessageTypes.MSG_CHANNEL:
            return service.getNewestInChannel(href);
        case MessageTypes.MSG_CHANNEL_DETAIL:
            return service.getChannelPage();
        case MessageTypes.MSG_MSG:
            return service.fetchEntry(href);
        case MessageTypes.MSG_LAST_POST: {
            // blogOf strips the last segment when MessageTypes.isBaseSubPath accepts the address.
            // The conversation's unread mark is cleared before the entry is fetched, and an
            // address ending in "oldest" fetches the oldest entry instead of the newest.
            service.clearUnreadConversation(blogOf(href));
            InfoContainer entry = service.getNewestOrOldest(blogOf(href), href.endsWith("oldest"));
            // The sender's own unread mark is cleared as well, taken from the entry's "vip.frm"
            // header.
            if (entry != null && entry.getHeader("vip.frm") != null) {
                service.clearUnreadSender(entry.getHeader("vip.frm"));
            }
            return entry;
        }
        case MessageTypes.MSG_GENERIC:
            return service.getGenericPage(href);
        default:
            return service.getByKey(href);
        }
    }

    /**
     * Follows a link: by its type name, else by its address.
     */
    void follow(String href, String type) throws AppException {
        // A link without an address does nothing.
        if (href == null) {
            return;
        }
        if (href.startsWith("nav:")) {
            navAction(href.substring(4));
            return;
        }
        // A type name on the link decides the code. Without one, the address, the user's own
        // address and the current code decide it.
        int code = type != null ? MessageTypes.typeFromName(type)
            : MessageTypes.typeFromUrl(href, service.getUserAddress(), screenCode);
        // When a type name maps to the generic code, the address is asked instead, so a typed link
        // can still resolve to a specific screen.
        if (code == MessageTypes.MSG_GENERIC && type != null) {
            code = MessageTypes.typeFromUrl(href, service.getUserAddress(), screenCode);
        }
        switch (code) {
        case MessageTypes.MSG_HTTP:
            // Web links leave the application through the dispatcher's "pr" command.
            Hashtable params = command("pr");
            params.put("href", href);
            send(params);
            return;
        case MessageTypes.MSG_AUDIO:
            // Everything after the first colon is the stream label: "stream:a1" downloads "a1".
            download(href.substring(href.indexOf(':') + 1));
            return;
        case MessageTypes.MSG_CONV_LIST:
            open(23, "nav:conv", true);
            return;
        case MessageTypes.MSG_FRIENDS:
            open(2900, "nav:friends", true);
            return;
        case MessageTypes.MSG_CROSS_ACCEPT:
            // Accept, reject and reply act on the sender in the shown content's "vip.frm" header,
            // or on "" when it has none.
            service.addFriend(author());
            canvas.showHintById(5051);
            return;
        case MessageTypes.MSG_CROSS_REJECT:
            service.removeContact(author());
            canvas.showHintById(5094);
            return;
        case MessageTypes.MSG_CROSS_REPLY:
            open(1701, "nav:msg:" + author(), true);
            return;
        case MessageTypes.MSG_POST_CONV:
            if (MessageTypes.isBaseSubPath(href)) {
                code = MessageTypes.MSG_MSG;
            }
            break;
        case MessageTypes.MSG_PROFILE:
        case MessageTypes.MSG_POST:
            // Only the user's own profile address gets MSG_PROFILE. Any other address of these two
            // codes opens as MSG_POST.
            code = href.equals("c:prof:" + service.getUserAddress())
                ? MessageTypes.MSG_PROFILE : MessageTypes.MSG_POST;
            break;
        }
        open(code, href, true);
    }

    //---------- pages built here ----------

    private InfoContainer build(int code, String name) throws AppException {
        // The argument is everything after the first colon: "comment:c:b:x:3" gives "c:b:x:3", and
        // "login" gives "".
        String arg = name.indexOf(':') < 0 ? "" : name.substring(name.indexOf(':') + 1);
        // Cleared before any field is declared, so the map holds the fields of this page only.
        fieldTypes.clear();
        if (name.equals("login")) {
            // The "nav:login" link runs login through navAction with the values stored under nn
            // and pw.
            return page(text(2135), field(2026, "nn", "text", "", 16) + field(2027, "pw", "password", "", 16)
                        + "<p><a href=\"nav:login\">" + text(2136) + "</a></p><p>" + text(2000)
                        + "</p><p><a href=\"nav:register\">" + text(5106) + "</a></p>");
        } else if (name.equals("register")) {
            // The radios carry no stored value of their own in the markup. checked marks the one
            // whose value matches the stored "gd", and bd, ml and ph are checked in register.
            return page(text(2025), field(2026, "nn", "text", "", 16) + field(2027, "pw", "password", "", 16)
                        + field(2028, "pw2", "password", "", 16) + "<p>" + text(2031) + "</p><p>"
                        + "<input type=\"radio\" name=\"gd\" value=\"m\"" + checked("gd", "m") + "></input>"
                        + text(2032) + " <input type=\"radio\" name=\"gd\" value=\"f\"" + checked("gd", "f")
                        + "></input>" + text(2033) + "</p>"
                        + field(2111, "bd", "date", "", 10) + field(2129, "ml", "mailto:", "", 64)
                        + field(2130, "ph", "phone:", "", 20) + "<p class=\"s\">" + text(2112)
                        + "</p><p><a href=\"nav:submit\">" + text(5106) + "</a></p>");
        } else if (name.equals("channels")) {
            InfoContainer list = service.getChannelList();
            // Item 0 of the list holds the addresses and item 1 the labels. Item 3, used for
            // subscriptions and conversations, holds the unread flags.
            return listPage(text(5001), (Vector) list.getItem(0).data, (Vector) list.getItem(1).data, null, "ch");
        } else if (name.equals("subs")) {
            InfoContainer list = service.getSubscriptions();
            return listPage(text(5002), (Vector) list.getItem(0).data, (Vector) list.getItem(1).data,
                            (Vector) list.getItem(3).data, "b");
        } else if (name.equals("conv")) {
            // Seeing the list answers the alerts; each conversation keeps its own marker.
            service.clearAllUnread();
            InfoContainer list = service.getConversations();
            Vector ids = (Vector) list.getItem(0).data;
            Vector links = new Vector();
            for (int i = 0; i < ids.size(); i++) {
                // Each conversation id gets the ":newest" suffix, which blogOf strips again and
                // which the last-post case in load reads as the newest rather than the oldest
                // entry.
                links.addElement(ids.elementAt(i) + ":newest");
            }
            return listPage(text(5003), links, (Vector) list.getItem(1).data, (Vector) list.getItem(3).data, "md");
        } else if (name.equals("friends") || name.equals("contacts")) {
            boolean friends = name.equals("friends");
            InfoContainer list = friends ? service.getFriends() : service.getContacts();
            Vector labels = (Vector) list.getItem(0).data;
            Vector nicks = (Vector) list.getItem(1).data;
            Vector states = (Vector) list.getItem(2).data;
            StringBuffer b = new StringBuffer();
            for (int i = 0; i < nicks.size(); i++) {
                String nick = (String) nicks.elementAt(i);
                String label = (String) labels.elementAt(i);
                // An empty label falls back to the nick. The state text id is 3000 plus the state,
                // so state "1" shows text 3001. A non-numeric state throws NumberFormatException,
                // which the action thread reports with "fe".
                b.append("<p><a href=\"c:prof:").append(escape(nick)).append("\" type=\"p\">")
                    .append(escape(label.length() > 0 ? label : nick)).append("</a> ")
                    .append(text(3000 + Integer.parseInt((String) states.elementAt(i))))
                    .append("</p>");
            }
            return page(text(friends ? 5004 : 5005), b.toString());
        } else if (name.equals("settings")) {
            InfoContainer settings = service.getPreferences("settings");
            Hashtable table = (Hashtable) settings.getItem(0).data;
            InfoContainer langs = service.getLanguages();
            Vector codes = (Vector) langs.getItem(0).data;
            Vector names = (Vector) langs.getItem(1).data;
            StringBuffer b = new StringBuffer("<p>" + text(2155) + "</p><p><select name=\"pl\">");
            for (int i = 0; i < codes.size(); i++) {
                b.append("<option value=\"").append(escape((String) codes.elementAt(i))).append("\">")
                    .append(escape((String) names.elementAt(i))).append("</option>");
            }
            b.append("</select></p>");
            // The select gets the stored language only when the user has not picked one yet.
            preset("pl", (String) table.get("pl"));
            // The "pf" field allows at most two characters.
            return page(text(5119), b.toString() + field(2156, "pf", "text", (String) table.get("pf"), 2)
                        + "<p><a href=\"nav:submit\">" + text(5074) + "</a></p>");
        } else if (name.equals("stream")) {
            // While playing, the page shows text 2158 and a stop link. Otherwise it shows text
            // 2157, the bytes downloaded so far and a play link.
            return page(text(5116), "<p>" + (playing ? text(2158) : text(2157) + " " + service.getBytesDownloaded())
                        + "</p><p><a href=\"nav:" + (playing ? "stop" : "play") + "\">"
                        + text(playing ? 2160 : 2159) + "</a></p>");
        }
        int title = formTitle(code, arg);
        String body;
        if (code == 1400 || code == 1401) {
            // An edit (1401) prefills subject and text from edited, which menuItem sets before it
            // opens the form. A new entry (1400) adds a note for each attached picture or
            // recording and links to take them.
            body = field(2141, "sj", "text", code == 1401 ? edited[0] : "", 64)
                + field(2142, "tx", "text", code == 1401 ? edited[1] : "", 500) + (code == 1401 ? ""
                : "<p>" + (pictureData != null ? text(2143) : "") + (recording != null ? " " + text(2144) : "")
                + "</p><p><a href=\"nav:picture\">" + text(5040) + "</a> <a href=\"nav:record\">"
                + text(5041) + "</a></p>");
        } else if (code == 1200 || code == 1201) {
            // A blog changed starts from what its container holds.
            InfoContainer blog = code == 1201 ? service.getByKey(arg) : new InfoContainer();
            // Headers missing from the container become "" through preset and escape.
            body = field(2145, "bti", "text", blog.getHeader("bti"), 64)
                + field(2146, "bde", "text", blog.getHeader("bde"), 200)
                + field(2147, "ch", "text", blog.getHeader("ch"), 32) + (code == 1201
                ? "<p><a href=\"nav:delete\">" + text(2149) + "</a></p>" : "");
        } else if (code == 27) {
            // The rating starts at 3 of 5 levels until the user moves the gauge.
            preset("st", "3");
            body = "<p><input type=\"gauge\" name=\"st\" value=\"3\" levels=\"5\"></input></p>";
        } else if (code == 16) {
            // Prefilled from the user's own profile, where the text field comes from the "about"
            // header.
            InfoContainer own = service.getByKey("c:prof:" + service.getUserAddress());
            body = field(2150, "nk", "text", own.getHeader("nk"), 64)
                + field(2129, "ml", "mailto:", own.getHeader("ml"), 64)
                + field(2142, "tx", "text", own.getHeader("about"), 200);
        } else if (code == 19 || code == 20) {
            // Code 19 asks for a phone number with up to 120 characters of text; code 20 asks for
            // a mail address with up to 200.
            body = field(code == 19 ? 2130 : 2129, "to", code == 19 ? "phone:" : "mailto:", "", 64)
                + field(2142, "tx", "text", "", code == 19 ? 120 : 200);
        } else if (code == 30) {
            body = field(2026, "nk", "text", "", 16) + field(2142, "tx", "text", "", 200);
        } else if (code == 2901 || code == 2902) {
            body = field(2152, "q", "text", "", 64);
        } else {
            // An abuse report with a "to:" argument (send-to) adds a recipient field, and a
            // message (1701) with no recipient in its address adds a nick field. Every form of
            // this branch has a text field of up to 500 characters.
            body = (code == 31 && arg.startsWith("to:") ? field(2151, "to", "text", "", 64) : "")
                + (code == 1701 && arg.length() == 0 ? field(2026, "nk", "text", "", 16) : "")
                + field(2142, "tx", "text", "", 500);
        }
        return page(text(title), body + "<p><a href=\"nav:submit\">" + text(submitItem(code)) + "</a></p>");
    }

    /**
     * Gives the text id of a form's title. submit reuses it for the hint after a report or
     * send-to.
     */
    private static int formTitle(int code, String arg) {
        switch (code) {
        case 1400: return 5124;
        case 1401: return 5034;
        case 1200: return 5086;
        case 1201: return 5087;
        case 15: return 5032;
        case 27: return 5033;
        case 16: return 5080;
        case 31: return arg.startsWith("to:") ? 5037 : 5036;
        case 19: return 5013;
        case 20: return 5014;
        case 30: return 5093;
        case 2901: return 5055;
        case 2902: return 5056;
        default: return 5128;
        }
    }

    /**
     * Gives the text id of a form's submit link. menuItem treats a menu item with this same id as
     * a submit.
     */
    private static int submitItem(int code) {
        switch (code) {
        case 1400:
        case 1401: return 5039;
        case 1200:
        case 1201: return 5027;
        case 15: return 5044;
        case 27: return 5082;
        case 16:
        case 31: return 5110;
        case 19:
        case 20: return 5053;
        case 30: return 5098;
        case 2901:
        case 2902: return 5108;
        default: return 5048;
        }
    }

    /**
     * The labels, and the unread flags when given, must hold at least as many elements as the
     * addresses.
     */
    private InfoContainer listPage(String title, Vector hrefs, Vector labels, Vector unread, String type) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < hrefs.size(); i++) {
            b.append("<p><a href=\"").append(escape((String) hrefs.elementAt(i))).append("\" type=\"")
                .append(type).append("\">")
                // channel names (getChannelList) are markup already
                .append("ch".equals(type) ? (String) labels.elementAt(i) : escape((String) labels.elementAt(i)))
                .append("</a>");
            // An unread flag of "1" adds a bold star after the link.
            if (unread != null && "1".equals(unread.elementAt(i))) {
                b.append(" <b>*</b>");
            }
            b.append("</p>");
        }
        return page(title, b.toString());
    }

    private InfoContainer page(String title, String body) {
        // The container id is "nav:" plus the raw title. entryId uses screenHref for these pages
        // rather than this id.
        InfoContainer c = new InfoContainer("nav:" + title);
        // An empty title adds no heading paragraph.
        c.addText("<html>" + (title.length() > 0 ? "<p class=\"b\">" + escape(title) + "</p>" : "") + body + "</html>");
        return c;
    }

    /**
     * A labelled form field; its input type for the dispatcher is kept by name.
     */
    private String field(int label, String name, String type, String value, int max) {
        // The label is stored already resolved, as text, so editField can show it on the input
        // screen.
        fieldTypes.put(name, new String[] { type, text(label), "" + max });
        preset(name, value);
        // Types ending in a colon ("mailto:" and "phone:") render as plain text inputs, while the
        // dispatcher still receives the full type.
        String markup = type.endsWith(":") ? "text" : type;
        // The value attribute stays empty. The shown value is the stored form value, which preset
        // leaves alone once the user has typed something.
        return "<p>" + text(label) + ":</p><p><input type=\"" + markup + "\" name=\"" + name
            + "\" value=\"\">" + escape(value(name)) + "</input></p>";
    }

    /**
     * Gives a form value its first value; a value the user set stays.
     */
    private void preset(String name, String value) {
        // Only a missing value is set, and a null value is stored as "".
        if (HtmlFormRenderer.getFormValue(context, name) == null) {
            HtmlFormRenderer.setFormValue(context, name, value == null ? "" : value);
        }
    }

    /**
     * Sends a form field to the dispatcher's input screen; the value comes back through
     * handleCommand.
     */
    private void editField(Hashtable element) {
        String name = (String) element.get("name");
        // A field not declared through field, such as a radio or the select, has no entry. It then
        // goes out with its own name as label, the element's type and a limit of 128.
        String[] info = (String[]) fieldTypes.get(name);
        Hashtable params = command("ti");
        params.put("name", name);
        String value = HtmlFormRenderer.getFormValue(context, name);
        params.put("vl", value == null ? "" : value);
        params.put("lb", info == null ? name : info[1]);
        params.put("ty", info == null ? (String) element.get("type") : info[0]);
        params.put("ml", info == null ? "128" : info[2]);
        send(params);
    }

    //---------- actions ----------

    private void navAction(String name) throws AppException {
        if (name.equals("login")) {
            login();
        } else if (name.equals("register")) {
            open(3, "nav:register", true);
        } else if (name.equals("submit")) {
            submit();
        } else if (name.equals("picture")) {
            // The camera is asked for a PNG encoding.
            Hashtable params = command("ap");
            params.put("enc", "encoding=png");
            send(params);
        } else if (name.equals("record")) {
            send(command("aa"));
        } else if (name.equals("delete")) {
            // For "nav:blog:c:b:x", blogOf gives "c:b:x", the blog this form was opened for.
            service.deleteBlog(blogOf(screenHref));
            closeForm(2149);
        } else if (name.equals("play")) {
            play();
        } else if (name.equals("stop")) {
            send(command("ss"));
        }
    }

    private void login() throws AppException {
        String nick = value("nn");
        String password = value("pw");
        // The overlay covers the screen during the network calls, and finally hides it even when
        // login or connect throws. The AppException then reaches the action's handler, which shows
        // it.
        canvas.showHintById(2164);
        canvas.setOverlayVisible(true);
        try {
            service.login(nick, password);
            service.connect();
        } finally {
            canvas.setOverlayVisible(false);
        }
        // Reached only when both login and connect succeeded.
        enter();
    }

    private void register() throws AppException {
        String nick = value("nn");
        String password = value("pw");
        String mail = value("ml");
        String phone = value("ph");
        // The checks run in order and stop at the first failure, leaving the form as typed. The
        // password needs at least four characters and must match pw2.
        if (password.length() < 4) {
            handleError(text(2082), null);
            return;
        }
        if (!password.equals(value("pw2"))) {
            handleError(text(2083), null);
            return;
        }
        if (mail.length() > 0 && (mail.indexOf('@') < 1 || mail.indexOf('.', mail.indexOf('@')) < 0)) {
            handleError(text(2132), null);
            return;
        }
        // An empty phone is accepted. Otherwise only digits are allowed, with '+' as the first
        // character: "+4912" passes, "12-3" fails.
        for (int i = 0; i < phone.length(); i++) {
            char c = phone.charAt(i);
            if ((c < '0' || c > '9') && !(c == '+' && i == 0)) {
                handleError(text(2133), null);
                return;
            }
        }
        Hashtable params = new Hashtable();
        params.put("gd", value("gd"));
        params.put("bd", value("bd"));
        params.put("ml", mail);
        params.put("ph", phone);
        canvas.setOverlayVisible(true);
        try {
            service.register(nick, password, params);
            service.connect();
        } finally {
            canvas.setOverlayVisible(false);
        }
        enter();
        // Shown after enter, so the hint appears over the channel page.
        canvas.showHintById(2113);
    }

    /**
     * After login: the server's labels, then the channel page.
     */
    private void enter() throws AppException {
        // Set before the labels and the home page load, so the first show already offers the
        // unread marker.
        loggedIn = true;
        loadLabels();
        home();
    }

    /**
     * The channel page, with the history and the form values cleared.
     */
    private void home() {
        while (history.pop() > 0) {
        }
        HtmlFormRenderer.resetFormValues(context);
        // Pushed onto the emptied history, so the channel page becomes the bottom screen.
        open(MessageTypes.MSG_CHANNEL_DETAIL, "c:cms:chan:page", true);
    }

    private void loadLabels() {
        try {
            // On any failure the labels in use stay as they were.
            InfoContainer labels = service.getByKey("c:cms:res:labels");
            if (labels != null && labels.getItemCount() > 0) {
                // The bundled file is read anew and the server's values are laid over it, so
                // bundled keys the server lacks keep their text.
                Hashtable table = readLabels();
                Hashtable server = (Hashtable) labels.getItem(0).data;
                java.util.Enumeration keys = server.keys();
                while (keys.hasMoreElements()) {
                    Object key = keys.nextElement();
                    table.put(key, server.get(key));
                }
                context.getTextProvider().setOverrides(table);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void submit() throws AppException {
        // For a form address, blogOf gives the rest after the second colon: "nav:comment:c:b:x:3"
        // gives "c:b:x:3", and "nav:msg" gives "".
        String arg = blogOf(screenHref);
        switch (screenCode) {
        case 2:
            login();
            return;
        case 3:
            register();
            return;
        case 1400:
        case 1401:
            publish(arg);
            return;
        case 1200:
            service.createBlog(value("ch"), value("bti"), value("bde"), null, null, null, null, null);
            closeForm(5086);
            return;
        case 1201:
            service.changeBlog(arg, value("ch"), value("bti"), value("bde"), null, null, null, null, null);
            closeForm(5087);
            return;
        case 15:
            service.addComment(arg, value("tx"));
            closeForm(5032);
            return;
        case 27:
            // The gauge value is stored as text and parsed here; it starts at "3" through preset.
            service.rateEntry(arg, Integer.parseInt(value("st")));
            closeForm(5033);
            return;
        case 16:
            InfoContainer profile = new InfoContainer();
            Hashtable table = new Hashtable();
            table.put("nk", value("nk"));
            table.put("ml", value("ml"));
            table.put("tx", value("tx"));
            profile.addTable(table);
            service.setProfile(service.getUserAddress(), profile);
            closeForm(5080);
            return;
        case 31:
            if (arg.startsWith("to:")) {
                // "to:" is cut from the argument, leaving the entry id.
                service.sendEntryTo(arg.substring(3), value("to"), value("tx"), "", "");
            } else {
                service.reportAbuse(arg, value("tx"));
            }
            closeForm(formTitle(screenCode, arg));
            return;
        case 19:
        case 20:
            // The kind prefix is put back in front of the typed address, according to the form's
            // code.
            service.sendInvitation((screenCode == 19 ? "phone:" : "mailto:") + value("to"), text(2148), value("tx"),
                              service.getUserAddress(), "");
            closeForm(5053);
            return;
        case 2901:
        case 2902:
            Hashtable query = new Hashtable();
            query.put("q", value("q"));
            InfoContainer result = screenCode == 2901 ? service.searchEntries(query) : service.searchUsers(query);
            // With no result the search form stays open. Otherwise the form's history entry is
            // replaced by the result, shown as code 21 under the result's id.
            if (result == null) {
                canvas.showHintById(2116);
            } else {
                history.pop();
                show(21, result.getId(), result, true);
            }
            return;
        case 25:
            InfoContainer settings = service.getPreferences("settings");
            // The stored preferences table is changed in place and saved back with its container.
            Hashtable prefs = (Hashtable) settings.getItem(0).data;
            prefs.put("pl", value("pl"));
            prefs.put("pf", value("pf"));
            service.save(settings);
            // The cache is cleared: the labels come in the new language at the next login, which
            // a new client (after Log out or Restart) makes with the language saved.
            service.clearCache();
            closeForm(5074);
            return;
        case 30:
            service.requestFriendship(value("nk"), value("tx"));
            closeForm(5093);
            return;
        default:
            // The message id is the current time. The recipient is the address argument, or the
            // typed nick when the form was opened without one.
            InfoContainer msg = new InfoContainer("" + System.currentTimeMillis());
            msg.addText("<p>" + escape(value("tx")) + "</p>");
            service.sendMessage(arg.length() > 0 ? arg : value("nk"), msg);
            closeForm(5048);
        }
    }

    /**
     * Posts the entry written (text, picture, recording) to a blog, or changes an entry.
     */
    private void publish(String target) throws AppException {
        // An edit rebuilds the first paragraph from the typed text and appends the kept tail
        // (edited[2]), so the picture and recording markup survive the edit.
        if (screenCode == 1401) {
            service.editEntry(target, value("sj"), "<p>" + escape(value("tx")) + "</p>" + edited[2], "");
            closeForm(5034);
            return;
        }
        // The id joins the chunks of its stream parts.
        InfoContainer entry = new InfoContainer("" + System.currentTimeMillis());
        StringBuffer markup = new StringBuffer("<p>" + escape(value("tx")) + "</p>");
        if (pictureData != null) {
            // The picture is added right after the text, which makes it item 1 of the entry.
            markup.append("<img src=\"obj:1\"></img>");
        }
        Vector parts = new Vector();
        if (recording != null) {
            for (int i = 0; i < recording.getItemCount(); i++) {
                MessagePart part = recording.getItem(i);
                // Each recording part gets an audio link whose address is "stream:" plus the
                // part's label, which follow later sends to download.
                markup.append("<p><a type=\"audio\" href=\"stream:").append(escape(part.label))
                    .append("\">").append(text(2144)).append("</a></p>");
                parts.addElement(part);
            }
        }
        entry.addText(markup.toString());
        if (pictureData != null) {
            entry.addBinary(pictureType, pictureData);
        }
        for (int i = 0; i < parts.size(); i++) {
            entry.addItem((MessagePart) parts.elementAt(i));
        }
        entry.setHeader("sj", value("sj"));
        service.publishEntry(target, entry);
        // The attachments are cleared only after publishEntry returns. A failed post keeps them
        // for another try.
        pictureData = null;
        recording = null;
        closeForm(5039);
    }

    /**
     * Leaves the screen shown for the one before it, with the form values cleared, and tells what
     * was done.
     */
    private void closeForm(int done) {
        // Pops the form and reopens the entry below it without push. An empty history leaves only
        // the hint.
        history.pop();
        ChannelInfo top = history.peek();
        // Reset before the reopen, because open with push false keeps the stored values and would
        // otherwise show this form's values on the previous form.
        HtmlFormRenderer.resetFormValues(context);
        if (top != null) {
            open(top.number.intValue(), top.title, false);
        }
        canvas.showHintById(done);
    }

    void menuItem(int item) throws AppException {
        // Resolved before the switch, from the screen shown when the item was picked.
        String entry = entryId();
        switch (item) {
        case 5001: open(MessageTypes.MSG_CHANNEL, "nav:channels", true); break;
        case 5002: open(28, "nav:subs", true); break;
        case 5003: open(23, "nav:conv", true); break;
        case 5004: open(2900, "nav:friends", true); break;
        case 5005:
        case 5096: open(2900, "nav:contacts", true); break;
        case 5006: open(MessageTypes.MSG_PROFILE, "c:prof:" + service.getUserAddress(), true); break;
        case 5055: open(2901, "nav:search", true); break;
        case 5007:
        case 5056: open(2902, "nav:search", true); break;
        case 5008: open(MessageTypes.MSG_HELP, "c:cms:help:main", true); break;
        case 5013: open(19, "nav:invite", true); break;
        case 5014: open(20, "nav:invite", true); break;
        case 5102: home(); break;
        // The suffixes are read by the last-post case of load, which strips them again through
        // blogOf.
        case 5019: open(MessageTypes.MSG_LAST_POST, screenHref + ":newest", true); break;
        case 5123: open(MessageTypes.MSG_LAST_POST, screenHref + ":oldest", true); break;
        case 5124: open(1400, "nav:post:" + blogOf(screenHref), true); break;
        case 5125:
            service.subscribe(blogOf(screenHref));
            canvas.showHintById(5125);
            break;
        case 5126:
            service.unsubscribe(blogOf(screenHref));
            canvas.showHintById(5126);
            break;
        case 5029:
        case 5060: step(false); break;
        case 5030:
        case 5061: step(true); break;
        case 5032:
        case 5064: open(15, "nav:comment:" + entry, true); break;
        case 5033:
        case 5065: open(27, "nav:rate:" + entry, true); break;
        case 5034:
        case 5068: {
            // The editable copy: publish posted the text as its first paragraph, then the picture
            // and the recording, which an edit keeps.
            InfoContainer copy = service.getEditableCopy(entry);
            // publish posts the text as the first paragraph, so the copy is split there:
            // "<p>Hi</p><img src=\"obj:1\"></img>" gives the text "Hi" and the tail "<img
            // src=\"obj:1\"></img>". Content that does not start with "<p>" is all text with an
            // empty tail.
            String posted = copy == null ? "" : (String) copy.getItem(0).data;
            int end = posted.startsWith("<p>") ? posted.indexOf("</p>") + 4 : posted.length();
            edited = new String[] { copy == null ? "" : copy.getHeader("sj"), plain(posted.substring(0, end)),
                                    posted.substring(end) };
            open(1401, "nav:edit:" + entry, true);
            break;
        }
        case 5035:
        case 5069:
            // The entry's blog is derived from the entry id with blogOf, which drops its last
            // segment.
            service.deleteEntry(entry, blogOf(entry));
            closeForm(5035);
            break;
        case 5036:
        case 5070: open(31, "nav:abuse:" + entry, true); break;
        case 5037:
        case 5066: open(31, "nav:sendto:to:" + entry, true); break;
        case 5062: open(1701, "nav:msg:" + author(), true); break;
        case 5128: open(1701, "nav:msg:" + profileNick(), true); break;
        case 5071:
        case 5121: {
            // On the conversation list the focused link decides the conversation; on other screens
            // the shown address does. Nothing happens when no link has focus.
            String conv = screenCode == 23 ? focusedBlog() : blogOf(screenHref);
            if (conv != null) {
                service.deleteConversation(conv);
                service.clearUnreadConversation(conv);
                canvas.showHintById(5121);
            }
            break;
        }
        case 5058: open(1701, "nav:msg", true); break;
        case 5080: open(16, "nav:profile", true); break;
        case 5050:
        case 5091:
            service.addContact("", profileNick());
            canvas.showHintById(5050);
            break;
        case 5051:
        case 5092:
            service.addFriend(profileNick());
            canvas.showHintById(5051);
            break;
        case 5093: open(30, "nav:request", true); break;
        case 5094:
            service.removeContact(profileNick());
            // Reopened without push, so the profile or list shows the removal.
            open(screenCode, screenHref, false);
            break;
        case 5095:
            service.removeFriend(profileNick());
            open(screenCode, screenHref, false);
            break;
        // The focused link is followed as a profile, with the type name "p".
        case 5089: follow(page.getFocusHref(), "p"); break;
        case 5086: open(1200, "nav:newblog", true); break;
        case 5087: {
            String blog = focusedBlog();
            if (blog != null) {
                open(1201, "nav:blog:" + blog, true);
            }
            break;
        }
        case 5116: navAction(playing ? "stop" : "play"); break;
        case 5099:
            // These act on the nick typed in the request form, then return to the previous screen.
            service.addContact("", value("nk"));
            closeForm(5050);
            break;
        case 5100:
            service.addFriend(value("nk"));
            closeForm(5051);
            break;
        case 5078:
            closeForm(1001);
            break;
        case 5113:
        case 5076:
            service.clearCache();
            canvas.showHintById(5113);
            break;
        case 5114:
        case 5077:
            // setCacheEnabled(true) turns the cache on; isCacheEnabled tells whether it is
            service.setCacheEnabled(!service.isCacheEnabled());
            show(screenCode, screenHref, screenContent, false);
            break;
        case 5104:
            if (canvas.showChoiceById(2131, 1008, 1009) == 2) {
                send(command("ex"));
            }
            break;
        case 5118:
            // Ends the session as a restart does: a new client, which reads the language anew.
            service.logout();
            send(command("re"));
            break;
        case 5119:
        case 5074:
            // On the settings page this item saves the settings; elsewhere it opens them.
            if (screenCode == 25) {
                submit();
            } else {
                open(25, "nav:settings", true);
            }
            break;
        case 5075: send(command("re")); break;
        case 5040: navAction("picture"); break;
        case 5041: navAction("record"); break;
        case 5042:
        case 5083:
        case 5111:
            closeForm(1001);
            break;
        case 5106:
            if (screenCode == 3) {
                register();
            } else {
                open(3, "nav:register", true);
            }
            break;
        default:
            // Any other item submits the form when its id equals the form's submit label, so the
            // menu and the link do the same thing.
            if (item == submitItem(screenCode)) {
                submit();
            }
        }
    }

    /**
     * Next or previous entry of the blog or conversation shown.
     */
    private void step(boolean next) throws AppException {
        // The "bid" header of the shown content wins, and the address is the fallback.
        String blog = screenContent.getHeader("bid");
        if (blog == null) {
            blog = blogOf(screenHref);
        }
        InfoContainer entry = next ? service.getNextEntry(blog) : service.getPreviousEntry(blog);
        if (entry == null) {
            canvas.showHintById(2116);
            return;
        }
        if (entry.getHeader("vip.frm") != null) {
            service.clearUnreadSender(entry.getHeader("vip.frm"));
        }
        // Each step pushes, so Back walks back through the entries stepped over.
        show(MessageTypes.MSG_MSG, entry.getId(), entry, true);
    }

    /**
     * Downloads a stream chunk by chunk, showing the bytes received, then plays it.
     */
    private void download(String label) throws AppException {
        if (screenCode != 1404) {
            // The type is the stream part's on the page whose link was followed; a replay keeps it.
            streamLabel = label;
            streamType = "audio/midi";
            // Item 0 is skipped, as it holds the text. Only parts of type 32 whose label matches
            // can set the type.
            for (int i = 1; i < screenContent.getItemCount(); i++) {
                MessagePart part = screenContent.getItem(i);
                if (part.type == 32 && label.equals(part.label)) {
                    streamType = part.name;
                }
            }
        }
        service.resetDownload();
        open(1404, "nav:stream", true);
        InputStream stream;
        // Polls until the service hands out the stream, redrawing the byte count on each turn. The
        // action thread keeps the navigator's lock throughout, so other actions queue until the
        // stream opens or the navigator stops.
        while ((stream = service.openStream(label)) == null) {
            if (stopped) {
                return;
            }
            show(1404, "nav:stream", build(1404, "stream"), false);
        }
        Hashtable params = command("ps");
        params.put("is", stream);
        params.put("mt", streamType);
        // Set before the command is sent, so the following redraw already shows the stop link.
        playing = true;
        send(params);
        show(1404, "nav:stream", build(1404, "stream"), false);
    }

    private void play() throws AppException {
        if (streamLabel != null && !playing) {
            download(streamLabel);
        }
    }

    //---------- helpers ----------

    private static Hashtable command(String cmd) {
        Hashtable params = new Hashtable();
        params.put("cmd", cmd);
        return params;
    }

    private void send(Hashtable params) {
        // Every command reaches the dispatcher as state 0 with this navigator as its source.
        dispatcher.onStateChanged(this, 0, params);
    }

    /**
     * Runs an action away from the event thread, so that network calls and choices can wait.
     */
    private void run(final Runnable action) {
        new Thread() {
            public void run() {
                // The lock makes actions run one after another, in the order their threads obtain
                // it.
                synchronized (Navigator.this) {
                    try {
                        action.run();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                        Hashtable params = command("fe");
                        params.put("errmsg", e.toString());
                        send(params);
                    }
                }
            }
        }.start();
    }

    /**
     * The checked attribute of a radio whose value is the one stored.
     */
    private String checked(String name, String v) {
        // Compares with the stored value, so a missing value checks no radio.
        return v.equals(value(name)) ? " checked=\"true\"" : "";
    }

    private String value(String name) {
        String v = HtmlFormRenderer.getFormValue(context, name);
        return v == null ? "" : v;
    }

    private String text(int id) {
        return context.getTextProvider().getIdText(id);
    }

    private String entryId() {
        // A built page (or no content yet) is identified by its address, such as
        // "nav:edit:c:b:x:3". Server content is identified by the content's own id.
        return screenContent == null || screenHref.startsWith("nav:") ? screenHref : screenContent.getId();
    }

    private String author() {
        String from = screenContent == null ? null : screenContent.getHeader("vip.frm");
        return from == null ? "" : from;
    }

    private String profileNick() throws AppException {
        if (screenHref.startsWith("c:prof:")) {
            // Cuts "c:prof:", seven characters, leaving the nick. Off a profile, the focused
            // profile link is used, and "" when there is none.
            return screenHref.substring(7);
        }
        String href = page.getFocusHref();
        return href != null && href.startsWith("c:prof:") ? href.substring(7) : "";
    }

    private String focusedBlog() {
        String href = page.getFocusHref();
        // Null when no link has focus; callers then do nothing.
        return href == null ? null : blogOf(href);
    }

    /**
     * The blog of an entry or address: "c:b:x:3" and "c:b:x:newest" give "c:b:x".
     */
    private static String blogOf(String href) {
        if (href.startsWith("nav:")) {
            // "nav:post:c:b:x" gives "c:b:x", and "nav:login", with no second colon, gives "".
            return href.indexOf(':', 4) < 0 ? "" : href.substring(href.indexOf(':', 4) + 1);
        }
        return MessageTypes.isBaseSubPath(href) ? href.substring(0, href.lastIndexOf(':')) : href;
    }

    private Panel icon(String name) {
        Image image = context.getStyle().getImage(name);
        // A missing image still fills the slot with an empty Panel.
        return image == null ? new Panel() : new ImageView(image);
    }

    /**
     * The text of markup, without its tags and with its entities decoded.
     */
    private static String plain(String markup) {
        StringBuffer b = new StringBuffer();
        boolean inTag = false;
        for (int i = 0; i < markup.length(); i++) {
            char c = markup.charAt(i);
            // Every character from '<' through the next '>' is dropped. The rest is trimmed before
            // unescape.
            if (c == '<' || c == '>') {
                inTag = c == '<';
            } else if (!inTag) {
                b.append(c);
            }
        }
        return XmlParser.unescape(b.toString().trim());
    }

    private static String escape(String s) {
        StringBuffer b = new StringBuffer();
        // A null string gives "". The four escaped characters keep typed text from breaking the
        // built markup, both inside elements and inside attribute values.
        for (int i = 0; s != null && i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '<') {
                b.append("&lt;");
            } else if (c == '>') {
                b.append("&gt;");
            } else if (c == '&') {
                b.append("&amp;");
            } else if (c == '"') {
                b.append("&quot;");
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    /**
     * The bundled labels (labels.prop: UTF-8 key=value lines).
     */
    private static Hashtable readLabels() {
        Hashtable table = new Hashtable();
        // Without the file the table is empty and the provider keeps its own texts.
        InputStreamReader reader = new ResourceLoader().openReader("labels.prop");
        if (reader == null) {
            return table;
        }
        StringBuffer b = new StringBuffer();
        String key = null;
        try {
            int c;
            while ((c = reader.read()) != -1) {
                // Only the first '=' of a line splits key from value; later ones belong to the
                // value. '\r' is dropped, so CRLF files read the same as LF files.
                if (c == '=' && key == null) {
                    key = b.toString();
                    b.setLength(0);
                } else if (c == '\n') {
                    // A line without '=' is skipped. A pair is stored only when its newline is
                    // read, so a last line without one is not stored.
                    if (key != null) {
                        table.put(key, b.toString());
                    }
                    key = null;
                    b.setLength(0);
                } else if (c != '\r') {
                    b.append((char) c);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return table;
    }
}
