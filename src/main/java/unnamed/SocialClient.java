package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Client front end over the server connection and the local container cache: blogs, channels, settings, profiles,
 * presence, search, mail and SMS invitations.
 */

public final class SocialClient implements DataStore {
    /**
     * Maps a conversation id to the id of the last entry fetched from it. Used by the {@code getn}, {@code geto},
     * {@code gete} and {@code getl} requests.
     */
    private final Hashtable lastKeys = new Hashtable();

    private MessageManager network;
    private Session cache;
    private MIDlet midlet;

    /**
     * The preferred locale ("pl" setting in local db)
     */
    private String locale;

    /**
     * Build order: settings must supply a numeric "x-cachesize" before the cache can be created.
     * If that value is missing, Integer.parseInt throws NumberFormatException rather than
     * AppException. The network listener is set to this, so incoming containers reach
     * handleIncoming.
     */
    private SocialClient(final MIDlet midlet) throws AppException {
        // With no MIDlet the info URL is "" and the app version is "1". With a MIDlet, a property
        // it does not define stays null.
        final String infoUrl = midlet == null ? "" : midlet.getAppProperty("MIDlet-Info-URL");
        final String appVersion = midlet == null ? "1" : midlet.getAppProperty("MIDlet-Version");
        final Hashtable settings = new Hashtable();
        Utils.loadConfig(null, settings);
        final int cacheSize = Integer.parseInt((String) settings.get("x-cachesize"));
        this.midlet = midlet;
        this.network = MessageManager.getInstance(
                buildDeviceInfo(),
                midlet == null ? null : infoUrl,
                appVersion);
        this.cache = new RecordStoreCache(cacheSize, appVersion);
        this.network.listener = this;
        // Restores what disconnect() saved. The channel map is item 0 of "c:cms:chan:newest". The unread
        // maps are items 0 and 1 of "c:s:unrd", in the order sync() adds them. If either container
        // is absent, empty maps are used.
        if (newestChannels == null) {
            final InfoContainer pack = this.cache.load("c:cms:chan:newest");
            this.newestChannels = pack == null ? new Hashtable() : (Hashtable) pack.getItem(0).data;
        }
        if (this.unreadConversations == null) {
            final InfoContainer pack = this.cache.load("c:s:unrd");
            if (pack == null) {
                this.unreadConversations = new Hashtable();
                this.unreadSubscriptions = new Hashtable();
            } else {
                this.unreadConversations = (Hashtable) pack.getItem(0).data;
                this.unreadSubscriptions = (Hashtable) pack.getItem(1).data;
            }
        }
    }

    private static SocialClient instance;

    /**
     * The MIDlet is used only by the first call. Later calls return the existing instance,
     * whatever they pass, until disconnect() clears it.
     */
    public synchronized static SocialClient getInstance(final MIDlet midlet)
            throws AppException {
        if (instance == null)
            instance = new SocialClient(midlet);
        return instance;
    }

    /**
     * Until this runs, locale is null and every request is sent without one. The locale is loaded
     * once and kept for the life of the instance.
     */
    public void connect() throws AppException {
        this.network.ensureOpen();
        if (this.locale == null)
            this.loadLocale();
    }

    /**
     * Gets the channel page
     *
     * @throws AppException In case of error
     */
    public InfoContainer getChannelPage() throws AppException {
        return this.getByKey("c:cms:chan:page");
    }

    /**
     * Gets the channel list
     */
    public InfoContainer getChannelList() throws AppException {
        return this.fetchCached(
                "c:cms:chan:list", "cms", true, null);
    }

    /**
     * Gets the newest container of a channel, from the cache if its id is known and cached, else from the server.
     */
    public InfoContainer getNewestInChannel(final String channel)
            throws AppException {
        InfoContainer pack;

        // newestChannels maps a channel to the id of its newest container and is saved by disconnect().
        // An id whose container is no longer cached leads to a server fetch. A "c:emp" reply
        // returns null and keeps the old mapping.
        final String cachedId = (String) this.newestChannels.get(channel);
        if (cachedId == null || (pack = this.cache.load(cachedId)) == null) {
            pack = this.network.request(channel, "cms",
                    "getn", null, this.locale);
            final String id = pack.getId();
            if (id.equals("c:emp"))
                return null;
            this.newestChannels.put(channel, id);
            this.cache.save(pack);
        }
        return pack;
    }

    public InfoContainer getGenericPage(final String id)
            throws AppException {
        final InfoContainer pack = this.getByKey(id);
        pack.getId();
        return pack;
    }

    /**
     * Fetches the subscription list
     */
    public InfoContainer getSubscriptions() throws AppException {
        return this.fetchCached("c:subs:" + this.network.getLocalAddress(),
                "blogs", true, null);
    }

    public void subscribe(final String blogId) throws AppException {
        final Hashtable params = new Hashtable();
        params.put("bid", blogId);
        this.network.send("blogs", "sub", params);
    }

    public void unsubscribe(final String blogId) throws AppException {
        final Hashtable params = new Hashtable();
        params.put("bid", blogId);
        this.network.send("blogs", "unsb", params);
        this.cache.remove("c:subs:" + this.network.getLocalAddress());
    }

    /**
     * Fetches messages from some conversation. Uses an internal map. Only the preferred profile type is fetched.
     *
     * @param conversationId An id of some nonempty conversation
     * @throws AppException In case of error
     */
    public InfoContainer getNewestOrOldest(final String conversationId,
                                        final boolean oldest)
            throws AppException {
        final Object lastId = lastKeys.get(conversationId);
        final Hashtable params = new Hashtable();
        // The profile type is read once from settings and then kept; without a "pf" setting it is
        // "3".
        params.put("pf", this.getProfileType());
        if (lastId != null)
            params.put("ls", lastId);
        // The reply is one of three kinds. "c:emp" means nothing is there: null is returned and
        // lastKeys is kept. Otherwise it is a regular entry, or "c:new"/"c:old", which only points
        // to another container.
        final InfoContainer result = this.network.request(conversationId, "blogs",
                oldest ? "geto" : "getn", params, this.locale);

        final String id = result.getId();
        if (id.equals("c:emp"))
            return null;
        // A regular entry is cached and becomes the conversation's last key. It also sets the read
        // flag to "0" in the list selected by header "p2".
        if (!id.equals("c:new") && !id.equals("c:old")) {
            this.updateReadFlag(conversationId, "0",
                    result.getHeader("p2") != null);
            this.cache.save(result);
            this.lastKeys.put(conversationId, id);
            return this.markFlags(result);
        }
        // The reply only names the container to load
        final InfoContainer target = this.fetchEntry((String) result.getItem(0).data);
        // fetchEntry may take the target from the cache and records it under its own "bid" header; here
        // it is recorded under conversationId too. On this path the read flag is not updated, and
        // markFlags applies only if the target id starts with "c:b:".
        this.lastKeys.put(conversationId, target.getId());
        return target;
    }

    /**
     * Fetches the next entry of a conversation
     */
    public InfoContainer getNextEntry(final String conversationId) throws AppException {
        return this.markFlags(this.navigateEntry(conversationId, true));
    }

    /**
     * Fetches the previous entry of a conversation
     *
     * @param conversationId The conversation id
     * @throws AppException In case of error
     */
    public InfoContainer getPreviousEntry(final String conversationId) throws AppException {
        return this.markFlags(this.navigateEntry(conversationId, false));
    }

    public void createBlog(final String channel, final String title,
                                 final String description, final String replyTo,
                                 final String longitude,
                                 final String latitude,
                                 final String address, final String version)
            throws AppException {
        final Hashtable params = this.buildEntryParams(channel, title, description,
                replyTo, longitude, latitude, address, version);
        this.network.send("blogs", "add", params);
    }

    /**
     * Changes an existing blog; the other values are passed as in {@link #createBlog}.
     *
     * @param blogId The blog id
     * @throws AppException In case of error
     */
    public void changeBlog(final String blogId,
                                 final String channel,
                                 final String title,
                                 final String description,
                                 final String replyTo,
                                 final String longitude,
                                 final String latitude,
                                 final String address,
                                 final String version) throws AppException {
        final Hashtable params = this.buildEntryParams(channel, title,
                description, replyTo, longitude, latitude, address, version);
        params.put("bid", blogId);
        this.network.request(null, "blogs", "set", params, this.locale);
        // The blog and the lists that name it are fetched anew with the new title
        this.cache.remove(blogId);
        this.cache.remove("c:subs:" + this.network.getLocalAddress());
        this.cache.remove("c:prof:" + this.network.getLocalAddress());
    }

    /**
     * Fetches an entry from cache or from network. Entry has a full id.
     *
     * @param id An item id
     * @throws AppException In case of error
     */
    public InfoContainer getEntry(final String id)
            throws AppException {
        final InfoContainer result = this.getByKey(id);
        // Requires a non-null local address. For own entries pd and pm are blanked here, on top of
        // what markFlags does for "c:b:" ids.
        if (this.network.getLocalAddress()
                .equals(result.getHeader("vip.frm"))) {
            result.setHeader("pd", "");
            result.setHeader("pm", "");
        }
        return result;
    }

    public void deleteBlog(final String blogId)
            throws AppException {
        final Hashtable params = new Hashtable();
        params.put("bid", blogId);
        this.network.send("blogs", "rem", params);
        this.cache.remove("c:subs:" + this.network.getLocalAddress());
        this.cache.remove("c:prof:" + this.network.getLocalAddress());
    }

    public void addComment(final String id,
                                final String comment)
            throws AppException {
        final Hashtable params = new Hashtable();
        params.put("eid", id);
        params.put("cm", comment);
        this.cache.remove(id);
        this.network.send("blogs", "com", params);
    }

    public void deleteEntry(final String id, final String blogId)
            throws AppException {
        final Hashtable params = new Hashtable();
        params.put("eid", id);
        this.lastKeys.remove(blogId); // Invalidate fetched replies
        this.cache.remove(id);
        // With id "c:b:x:42" this also touches "c:b:x". The id must contain a colon, or substring
        // throws.
        this.cache.remove(stripSequence(id));

        this.network.send("blogs", "dle", params);
    }

    public void editEntry(final String entryId, final String subject,
                                 final String text, final String longitude)
            throws AppException {
        final Hashtable params = new Hashtable();
        params.put("eid", entryId);
        params.put("sj", subject);
        params.put("etxt", text);
        params.put("lo", longitude);
        this.network.send("blogs", "ede", params);
    }

    public void rateEntry(final String id, final int rating)
            throws AppException {
        final Hashtable params = new Hashtable();
        params.put("eid", id);
        params.put("st", rating + "");
        // Update means a refetch
        this.cache.remove(id);
        this.network.send("blogs", "rae", params);
    }

    public void reportAbuse(final String id, final String reason)
            throws AppException {
        final InfoContainer msg = new InfoContainer();
        msg.setHeader("vip.to", "abuse");
        msg.setHeader("sj", "Possible abuse in entry " + id);
        msg.setHeader("tm", "abuse");
        msg.addText(reason);
        this.network.sendPacket("mail", "send", msg);
    }

    public void sendEntryTo(final String entryId, final String recipient,
                                   final String comment, final String text,
                                   final String url)
            throws AppException {
        // A "phone:" target is sent as an SMS of comment, newline, text and the PathMapper value,
        // within sendSms's 160-byte limit. Anything else becomes a "sel" request.
        if (recipient.startsWith("phone:")) {
            String path = PathMapper.toPath(entryId);
            this.sendSms(Log.stripPrefix(recipient),
                    comment + "\n" + text + path);
        } else {
            final Hashtable params = new Hashtable();
            params.put("eid", entryId);
            params.put("ad", recipient);
            params.put("cm", comment);
            params.put("url", url);
            this.network.send("blogs", "sel", params);
        }
    }

    /**
     * Publishes a container, chunk by chunk, to a blog
     *
     * @param blogId The blog id
     * @param entry  The container to publish
     */
    public void publishEntry(final String blogId,
                                final InfoContainer entry) throws AppException {
        // The header is set on the container itself, which is sent first; nextChunk then yields
        // follow-up packets until it returns null. An IOException part way through throws
        // M:COMERR, with the earlier chunks already sent and the cache left untouched.
        entry.setHeader("bid", blogId);
        this.network.sendPacket("blogs", "pub", entry);
        try {
            InfoContainer pack;
            while ((pack = entry.nextChunk()) != null)
                this.network.sendPacket("blogs", "pub", pack);
        } catch (final IOException e) {
            throw new AppException("M:COMERR", e);
        }
        this.cache.remove(blogId);
    }

    /**
     * Fetches a container by its full id and, if it belongs to a blog, remembers it as that blog's last entry.
     *
     * @param id The full item id
     * @throws AppException In case of error
     */
    public InfoContainer fetchEntry(final String id)
            throws AppException {
        // Recording under "bid" keeps later getn, geto, gete and getl requests for that blog
        // relative to this entry.
        final InfoContainer result = this.getByKey(id);

        final String blogId = result.getHeader("bid");
        if (blogId != null)
            this.lastKeys.put(blogId, result.getId());
        return result;
    }

    public void sendMessage(final String nick, final InfoContainer msg)
            throws AppException {
        msg.setHeader("nn", nick);
        this.network.sendPacket("blogs", "p2p", msg);
        try {
            InfoContainer pack;
            while ((pack = msg.nextChunk()) != null) {
                this.network.sendPacket("blogs", "p2p", pack);
            }
        } catch (final IOException e) {
            throw new AppException("M:COMERR", e);
        }
    }

    /**
     * Fetches conversation list
     */
    public InfoContainer getConversations() throws AppException {
        return this.fetchCached("c:conv:" + this.network.getLocalAddress(),
                "blogs", true, null);
    }

    private Hashtable newestChannels;
    private Hashtable unreadConversations = null;
    private Hashtable unreadSubscriptions = null;

    /**
     * Clears all unread markers
     */
    public void clearAllUnread() {
        this.unreadSubscriptions.clear();
        this.unreadConversations.clear();
    }

    /**
     * Clears the unread marker of a conversation
     *
     * @param id A conversation id
     */
    public void clearUnreadConversation(final String id) {
        this.unreadConversations.remove(id);
    }

    /**
     * Sends a {@code dlc} request for a blog
     *
     * @param id The blog id
     */
    public void deleteConversation(final String id) throws AppException {
        final Hashtable params = new Hashtable();
        params.put("bid", id);
        this.network.send("blogs", "dlc", params);
        this.cache.remove("c:conv:" + this.network.getLocalAddress());
    }

    /**
     * Clears the unread marker of a sender
     */
    public void clearUnreadSender(final String id) {
        this.unreadSubscriptions.remove(id);
    }

    /**
     * Whether anything is marked unread
     */
    public boolean hasUnread() {
        // True while any conversation or sender is marked unread. The markers persist across
        // restarts through disconnect().
        return this.unreadConversations.size() > 0 || this.unreadSubscriptions.size() > 0;
    }

    private OutputStream outputStream;
    private int chunkIndex = 0;
    private int bytesWritten = 0;

    /**
     * Downloads a stream chunk by chunk into a record store. Each call fetches one chunk.
     *
     * @return An input stream if download has been done, null if the fetch must continue
     * @throws AppException In case of error
     */
    public InputStream openStream(final String path)
            throws AppException {
        // Call protocol: with chunkIndex at 0 a new download starts in the "stream" record store,
        // and each call then fetches exactly one chunk. With three chunks, the first two calls
        // return null and move chunkIndex to 1 and then 2. The third call sees "vip.last" and
        // returns the stream. chunkIndex is not reset after the last chunk. resetDownload() sets it back
        // to 0, and only that lets the next call open a fresh store.
        if (this.chunkIndex == 0) {
            try {
                this.outputStream = new RecordStoreOutputStream("stream", false);
            } catch (final RecordStoreException e) {
                throw new AppException("M:STORAG");
            }
        }
        final Hashtable params = new Hashtable();
        params.put("vip.chunk", this.chunkIndex + "");
        // If this request throws, chunkIndex is unchanged, so calling again requests the same
        // chunk.
        final InfoContainer pack = this.network.request(path, "stream", "get",
                params, this.locale);

        final MessagePart info = pack.getItem(0);
        final byte[] chunk = (byte[]) info.data;
        try {
            this.outputStream.write(chunk);
            // getBytesDownloaded() reports this running total over all chunks written since the
            // last resetDownload().
            this.bytesWritten += chunk.length;
        } catch (IOException e) {
            e.printStackTrace();
            throw new AppException("M:STORAG", e.getMessage());
        }

        if (pack.getHeader("vip.last") != null) { // last chunk
            try {
                this.outputStream.close();
                return new RecordStoreInputStream("stream", false);
            } catch (final Exception e) {
                throw new AppException("M:STORAG:" + e.getClass().getName());
            }
        } else {
            // Advanced only after the chunk was written, so a write failure leaves the index on
            // the failed chunk.
            ++this.chunkIndex;
            return null; // Incomplete process
        }
    }

    public int getBytesDownloaded() {
        return this.bytesWritten;
    }

    /**
     * Resets the chunked download and deletes its record store.
     *
     * @throws AppException In case of error
     */
    public void resetDownload() throws AppException {
        if (this.outputStream != null) {
            try {
                // The counters are reset before the delete. If deleting the store throws, they are
                // already 0 while outputStream stays set.
                this.chunkIndex = 0;
                this.bytesWritten = 0;
                // The cast holds because openStream only ever assigns a RecordStoreOutputStream.
                RecordStore.deleteRecordStore(((RecordStoreOutputStream)
                        this.outputStream).storeName);
                this.outputStream = null;
            } catch (final Exception e) {
                throw new AppException("M:STORAG", e);
            }
        }
    }

    /**
     * @param id     User
     * @param status Status code
     * @param friends Whether the friend list is updated instead of the contact list
     */
    private void updateFriendStatus(final String id, final String status, final boolean friends) {
        InfoContainer pack = null;
        try {
            if (friends) {
                pack = this.cache.load("c:friends:" + this.network.getLocalAddress());
            } else {
                pack = this.cache.load("c:contacts:" + this.network.getLocalAddress());
            }
        } catch (final AppException e) {
            e.printStackTrace();
        }
        // Contact and friend lists keep nicknames at item 1 and statuses at item 2, and only that
        // one status cell changes. Errors are logged and swallowed because this runs from
        // handleIncoming.
        if (pack != null) {
            final Vector parts = pack.items;
            final Vector addresses = (Vector) ((MessagePart) parts.elementAt(1)).data;
            final Vector statuses = (Vector) ((MessagePart) parts.elementAt(2)).data;
            final int index = addresses.indexOf(id);
            if (index == -1) {
                return; // Presence status has not been fetched yet
            } else {
                statuses.setElementAt(status, index);
            }

            try {
                this.cache.save(pack);
            } catch (AppException e) {
                e.printStackTrace();
            }
        }
    }

    public void setProfile(String nick, InfoContainer profile)
            throws AppException {
        profile.setId("c:prof:" + nick);
        this.cache.remove(profile.getId());
        this.network.sendPacket("profile", "set", profile);
    }

    /**
     * Gets a resource by the full id, including the type prefix. Supports {@code c:b} (blogs), {@code c:s} (settings),
     * {@code c:cms} (channel), {@code c:l} (local storage).
     *
     * @param storageId Full item id
     */
    public InfoContainer getByKey(final String storageId)
            throws AppException {
        return this.fetchByPrefix(storageId, null);
    }

    /**
     * Refetches a resource by the full id with the {@code edtbl} flag, leaving no cached copy behind.
     *
     * @param id Full item id
     * @throws AppException In case of error
     */
    public InfoContainer getEditableCopy(final String id)
            throws AppException {
        this.cache.remove(id);
        final Hashtable params = new Hashtable();
        params.put("edtbl", "");
        final InfoContainer result = this.fetchByPrefix(id, params);
        this.cache.remove(id);
        return result;
    }

    /**
     * Only "c:b:" ids pass through markFlags. "c:l:" ids are read from the cache only and come
     * back null on a miss. "c:subs:", "c:conv:" and "c:contacts:" are not matched here, so
     * getByKey on them throws M:NOTFND with the id.
     */
    private InfoContainer fetchByPrefix(final String id,
                                        final Hashtable params)
            throws AppException {
        if (id.startsWith("c:b:")) { // Blog entry
            return this.markFlags(this.fetchCached(id, "blogs", true, params));
        } else if (id.startsWith("c:s:")) {
            return this.fetchCached(id, "settings", true, params);
        } else if (id.startsWith("c:cms:")) { // Channel entry
            return this.fetchCached(id, "cms", true, params);
        } else if (id.startsWith("c:prof:")) {
            return this.fetchCached(id, "profile", true, params);
        } else if (id.startsWith("c:friends:")) {
            return this.fetchCached(id, "presence", true, params);
        } else if (id.startsWith("c:bl:")) {
            return this.fetchCached(id, "blacklist", true, params);
        } else if (id.startsWith("c:top:top5:") ||
                id.startsWith("c:top:newest:")) {
            return this.fetchCached(id, "top", true, params);
        } else if (id.startsWith("c:l:")) {
            return this.fetchCached(id, null, false, params);
        } else {
            throw new AppException("M:NOTFND", id);
        }
    }

    /**
     * Stores and transmits the package.
     */
    private void storeAndSend(final InfoContainer pack)
            throws AppException {
        // The pack is cached before its prefix is checked, so an id rejected with M:NOTFND is
        // still stored locally. The accepted prefixes differ from fetchByPrefix: "c:status:" and
        // "c:contacts:" are sent here, while "c:prof:", "c:bl:", "c:top:" and "c:l:" are not.
        final String id = pack.getId();
        this.cache.save(pack);
        if (id.startsWith("c:b:")) {
            this.network.sendPacket("blogs", "set", pack);
        } else if (id.startsWith("c:s:")) {
            this.network.sendPacket("settings", "set", pack);
        } else if (id.startsWith("c:cms:")) {
            this.network.sendPacket("cms", "set", pack);
        } else if (id.startsWith("c:friends:") ||
                id.startsWith("c:status:") ||
                id.startsWith("c:contacts:")) {
            this.network.sendPacket("presence", "set", pack);
        } else {
            throw new AppException("M:NOTFND", id);
        }
    }

    /**
     * Reads "pl" from item 0 of the settings container, whose id is "c:s:pref:settings:" plus the
     * local address. For example, address "abc" gives "c:s:pref:settings:abc". That fetch itself
     * runs with a null locale.
     */
    private void loadLocale() throws AppException {
        String locale;
        final InfoContainer settings = this.getPreferences("settings");
        final Hashtable table = (Hashtable) settings.getItem(0).data;
        if ((locale = (String) table.get("pl")) == null) {
            // Default preferred locale
            locale = System.getProperty("microedition.locale");
            // A device locale shorter than two characters falls back to "en".
            if (locale == null || locale.length() < 2)
                locale = "en";
            else
                locale = locale.trim();
        }
        this.locale = locale; // Used for commands like getn, getl
    }

    /**
     * With fromServer true, a cache miss goes to the server; with false, only the cache is used. A
     * "c:err" reply throws its item 0 text as the AppException message. A "c:emp" reply is
     * returned rather than null and is not cached, so the next call asks again. Callers that care
     * test for "c:emp" themselves.
     */
    private InfoContainer fetchCached(final String id,
                                             final String area,
                                             final boolean fromServer,
                                             final Hashtable extraParams)
            throws AppException {
        InfoContainer result = this.cache.load(id);
        if (result == null) {
            if (fromServer) {
                result = this.network.request(id, area, "get", extraParams,
                        this.locale);
                if (result.getId().equals("c:err")) {
                    throw new AppException((String) result.getItem(0).data);
                }
                if (!result.getId().equals("c:emp"))
                    this.cache.save(result);
            }
        }
        return result;
    }

    /**
     * Requires a non-null local address, since equals is called on it. Entries from others get
     * only pr blanked.
     */
    private InfoContainer markFlags(final InfoContainer result)
            throws AppException {
        if (result == null)
            return null;
        if (this.network.getLocalAddress()
                .equals(result.getHeader("vip.frm"))) {
            // Own entries get more header fields cleared
            result.setHeader("pd", "");
            result.setHeader("pm", "");
            result.setHeader("cp", "");
            result.setHeader("pp", "");
        } else {
            result.setHeader("pr", "");
        }
        return result;
    }

    private String profileType = null;

    /**
     * Lookups current profile type
     *
     * @throws AppException In case of error
     */
    private String getProfileType() throws AppException {
        if (this.profileType == null) {
            final InfoContainer settings = this.getPreferences("settings");
            final Hashtable table = (Hashtable) settings.getItem(0).data;
            this.profileType = (String) table.get("pf");
            if (this.profileType == null)
                this.profileType = "3";
        }
        return this.profileType;
    }

    public String getUserAddress() throws AppException {
        return this.network.getLocalAddress();
    }

    public boolean isLoggedOut() throws AppException {
        // No address up = fetch from offline
        return this.network.getLocalAddress() == null;
    }

    public void login(final String nick, final String password)
            throws AppException {
        this.network.register(nick, password, null, false);
    }

    public void register(final String nick, final String password,
                             final Hashtable params) throws AppException {
        // Fields are added only when a MIDlet is present, and then params must be non-null. The
        // four IMEI properties all map to "imei", so the last one the device defines wins.
        if (this.midlet != null) {
            copyAppProperty(this.midlet, "MIDlet-Version",
                    params, null);
            copyAppProperty(this.midlet, "MIDlet-Name", params, null);
            copyAppProperty(this.midlet, "Fenlenix-Referer", params,
                    "download");
            copyAppProperty(this.midlet, "Fenlenix-Phone", params, "phone");

            copySystemProperty("com.siemens.IMEI", params, "imei");
            copySystemProperty("com.nokia.mid.imei", params, "imei");
            copySystemProperty("com.sonyericsson.imei", params, "imei");
            copySystemProperty("phone.imei", params, "imei");
        }
        this.network.register(nick, password, params, true);
    }

    public void sendInvitation(final String recipient, final String subject,
                                 final String text,
                                 final String sender, final String locale)
            throws AppException {
        // "phone:" sends an SMS of text and sender on separate lines, so the two together must
        // fit in 160 bytes. "mailto:" sends an invite mail whose text parts are text, sender
        // and locale, in that order, while "lc" carries the client locale. Any other scheme throws
        // M:NOIMPL.
        if (recipient.startsWith("phone:")) {
            this.sendSms(Log.stripPrefix(recipient),
                    text + "\n" + sender);
        } else if (recipient.startsWith("mailto:")) {
            final InfoContainer mail = new InfoContainer();
            mail.setHeader("vip.to", recipient);
            mail.setHeader("sj", subject);
            mail.setHeader("lc", this.locale);
            mail.setHeader("tm", "invite");
            mail.addText(text);
            mail.addText(sender);
            mail.addText(locale);
            this.network.sendPacket("mail", "send", mail);
        } else {
            throw new AppException("M:NOIMPL");
        }
    }

    /**
     * After disconnect() network is null, and this check reports that as M:ISTATE.
     */
    public void logout() throws AppException {
        if (this.network == null) {
            throw new AppException("M:ISTATE",
                    "Connection not initialized");
        }
        this.clearCache();
        this.network.clearNickname();
    }

    public InfoContainer searchEntries(final Hashtable params) throws AppException {
        final InfoContainer pack = this.network.request(null, "search", "sec",
                params, this.locale);
        pack.setExpiry(-2);
        // Search results are kept only locally: the "c:l:" prefix makes getByKey read them from
        // the cache and never refetch. The id is the current time in milliseconds, such as
        // "c:l:1234567", so two searches in the same millisecond share an id.
        pack.setId("c:l:" + System.currentTimeMillis());
        this.cache.save(pack);
        return pack;
    }

    public InfoContainer searchUsers(final Hashtable params) throws AppException {
        final InfoContainer pack = this.network.request(null, "search", "seu",
                params, this.locale);
        pack.setExpiry(-2);
        pack.setId("c:l:" + System.currentTimeMillis());
        this.cache.save(pack);
        return pack;
    }

    /**
     * Sends a message asynchronously (the caller will not receive send failure events).
     *
     * @param address       An address (phone number in everyday terms)
     * @param messageString A message to send
     * @throws AppException In case of error
     */
    private void sendSms(final String address, final String messageString)
            throws AppException {
        // The 160-byte limit is checked on the default-encoding bytes and thrown to the caller
        // before any thread starts. Every later failure only reaches listener.handleError.
        if (messageString.getBytes().length > 160) {
            throw new AppException("M:TOOLNG");
        }
        new Thread() {
            public void run() {
                final String uri = "sms://" + address;
                MessageConnection connection = null;
                try {
                    connection = (MessageConnection) Connector.open(uri);
                    if (connection == null) {
                        listener.handleError("Cannot use SMS", null);
                        return;
                    }
                    final TextMessage message = (TextMessage)
                            connection.newMessage(MessageConnection.TEXT_MESSAGE);
                    message.setAddress(uri);
                    message.setPayloadText(messageString);
                    connection.send(message);
                } catch (final Exception e) {
                    listener.handleError("SMS to " + uri +
                            " failed: " + e, null);
                } finally {
                    // If Connector.open throws, connection is still null, and the
                    // NullPointerException from close is swallowed by the empty catch.
                    try {
                        connection.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }.start();
    }

    /**
     * Saves the channel map and both unread maps with expiry -1, under the ids the constructor
     * reads back. The two unread maps must stay in this order. Save failures are only logged, so
     * shutdown always continues.
     */
    public void disconnect() {
        if (this.newestChannels != null) {
            InfoContainer pack = new InfoContainer("c:cms:chan:newest");
            pack.setExpiry(-1);
            pack.addTable(this.newestChannels);
            final InfoContainer unreads = new InfoContainer("c:s:unrd");
            unreads.setExpiry(-1);
            unreads.addTable(this.unreadConversations);
            unreads.addTable(this.unreadSubscriptions);
            try {
                this.cache.save(pack);
                this.cache.save(unreads);
            } catch (AppException e) {
                e.printStackTrace();
            }
        }

        // After this the instance is unusable: network is null, and logout() reports M:ISTATE.
        // Clearing instance makes the next getInstance build a new client.
        this.cache.close();
        this.network.close();
        this.network = null;
        instance = null;
    }

    public InfoContainer getPreferences(final String settingId)
            throws AppException {
        return this.getByKey("c:s:pref:" + settingId + ":" +
                this.network.getLocalAddress());
    }

    public void save(final InfoContainer pack) throws AppException {
        this.storeAndSend(pack);
    }

    public InfoContainer getLanguages() throws AppException {
        return this.getByKey("c:cms:res:lang");
    }

    public AppController listener;

    public void setCacheEnabled(final boolean enabled) throws AppException {
        this.cache.setEnabled(enabled);
    }

    public boolean isCacheEnabled() {
        return this.cache.isEnabled();
    }

    public void clearCache() throws AppException {
        this.cache.clear();
    }

    public void setListener(final AppController listener) {
        this.listener = listener;
    }

    /**
     * Runs as the network listener and never throws; AppExceptions are logged. Among error
     * containers only "F:SUSPND" reaches the listener, and the rest are dropped.
     */
    public void handleIncoming(final InfoContainer pack) {
        final String id = pack.getId();
        Log.logWarning("*** handleIncomingContainer id=" + id);
        if (id.equals("c:err")) {
            final String error = (String) pack.getItem(0).data;
            if (error.equals("F:SUSPND") && this.listener != null) {
                this.listener.openHome();
            }
            return;
        }

        final String nick = pack.getHeader("nn");
        final String status = pack.getHeader("st");
        // A container with "st" is a single status change. It patches the cached list and is not
        // itself cached.
        if (status != null) {
            if (id.startsWith("c:friends:")) {
                this.updateFriendStatus(nick, status, true);
            } else if (id.startsWith("c:contacts:")) {
                this.updateFriendStatus(nick, status, false);
            }
            if (this.listener != null)
                this.listener.reopenFriendsScreen();
            return;
        }

        try {
            // Cached before dispatch, so the data is kept even when no listener is set.
            this.cache.save(pack);
            if (id.startsWith("c:friends:") || id.startsWith("c:contacts:")) {
                this.cache.remove(id);
                System.err.println("presenceListChanged(): " + id);

                if (this.listener == null)
                    return;
                this.listener.openFriendsScreen();
            } else if (id.startsWith("c:subs:")) {
                if (this.listener == null)
                    return;
                this.cache.remove("c:prof:" + this.network.getLocalAddress());
            } else if (id.startsWith("c:conv:")) {
                // Without a listener the conversation is not added to unreadConversations.
                if (this.listener == null)
                    return;
                this.listener.playArrivalAlert();
                this.unreadConversations.put(id, "");
            } else if (id.startsWith("c:b:")) {
                final String bid = pack.getHeader("bid");
                boolean forumEntry = pack.getHeader("p2") != null;
                // Runs before the "new" check, so a "p2" entry adds its conversation even when it
                // is not new.
                if (forumEntry)
                    this.addConversation(pack.getHeader("vip.frm"), bid);
                if (pack.getHeader("new") == null)
                    return; // Not a new message
                // Header "p2" selects the conversation list, otherwise the subscription list.
                this.updateReadFlag(bid, "1",
                        pack.getHeader("p2") != null);
                if (this.listener == null)
                    return;
                if (pack.getHeader("p2") != null) {
                    final String from = pack.getHeader("vip.frm");
                    this.listener.playMessageAlert();
                    // Unread subscriptions are keyed by sender, not by blog id.
                    this.unreadSubscriptions.put(from, "");
                }
            }
        } catch (final AppException e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves one step through a conversation, starting from the entry last recorded in lastKeys.
     * The target id is the conversation id plus the last key's numeric suffix, plus or minus one.
     * For example, last key "c:b:x:41" with forward true gives conversationId + ":42". Returns null
     * when nothing was fetched from the conversation yet or the server answers "c:emp". In both
     * cases lastKeys is left as it was.
     */
    private InfoContainer navigateEntry(final String conversationId,
                                        final boolean forward)
            throws AppException {
        String lastKey = (String) this.lastKeys.get(conversationId);
        if (lastKey == null) {
            return null; // No last message
        }
        // The part after the last colon must parse as a long, or NumberFormatException is thrown.
        final long sequence = extractSequence(lastKey);
        final String id = joinKey(conversationId, sequence + (forward ? 1 : -1));
        lastKey = (String) this.lastKeys.get(conversationId);
        if (lastKey == null)
            throw new AppException("M:INTERN");
        // A cached neighbour is used without asking the server, and it still becomes the new last
        // key.
        InfoContainer result = this.cache.load(id);
        if (result == null) {
            final Hashtable params = new Hashtable();
            // The server is asked relative to the full last key, not the computed id.
            params.put("eid", lastKey); // Last/current id
            result = this.network.request(conversationId, "blogs",
                    forward ? "gete" : "getl", params, this.locale);
            if (result.getId().equals("c:emp")) { // No such entry
                return null;
            } else {
                this.lastKeys.put(conversationId,
                        result.getId());
                this.cache.save(result);
            }
            return result;
        } else {
            this.lastKeys.put(conversationId, result.getId());
        }
        return result;
    }

    /**
     * Builds the request parameters of a blog; optional values that are null are left out.
     */
    private Hashtable buildEntryParams(final String channel,
                                       final String title,
                                       final String description,
                                       final String replyTo,
                                       final String longitude,
                                       final String latitude,
                                       final String address,
                                       final String version)
            throws AppException {
        // Hashtable rejects null values, so channel and title must be non-null. The other fields
        // are left out when null.
        final Hashtable result = new Hashtable();
        result.put("ch", channel);
        result.put("bti", title);
        putIfNotNull(result, "bde", description);
        putIfNotNull(result, "bta", replyTo);
        putIfNotNull(result, "la", longitude);
        putIfNotNull(result, "pv", latitude);
        putIfNotNull(result, "cp", address);
        putIfNotNull(result, "pp", version);
        return result;
    }

    /**
     * Updates the cached unread flag of an entry in the conversation or subscription list
     *
     * @param id         Entry id
     * @param readStatus Read status, {@code "1"} or {@code "0"}
     * @param isConv     Whether this is conversation
     */
    private void updateReadFlag(final String id,
                                final String readStatus,
                                final boolean isConv) {
        try {
            InfoContainer pack;
            if (isConv)
                pack = this.cache.load("c:conv:" +
                        this.network.getLocalAddress());
            else
                pack = this.cache.load("c:subs:" +
                        this.network.getLocalAddress());
            // The list layout is ids, addresses, names and unread flags at items 0 to 3. Only the
            // first matching id is changed, and the list is written back even when no id matches.
            // getNewestOrOldest writes "0" when a conversation is read, and a new incoming entry writes "1".
            if (pack != null) {
                final Vector vector = (Vector) pack.getItem(0).data;
                final MessagePart addresses = pack.getItem(1);
                final MessagePart mainNames = pack.getItem(2);
                final Vector unread = (Vector) pack.getItem(3).data;
                for (int i = 0; i < vector.size(); ++i) {
                    if (id.equals(vector.elementAt(i))) {
                        unread.setElementAt(readStatus, i);
                        break;
                    }
                }
                this.cache.save(pack);
            }
        } catch (final AppException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a conversation, or marks it unread if it is already listed
     *
     * @param sender The sender
     * @param cid    The conversation id
     */
    private void addConversation(final String sender, final String cid) {
        // Works on the conversation list only; if it is not cached, the new conversation is not
        // recorded. A known id is just flagged "1". A new one is appended to all four parallel
        // vectors with flag "1".
        try {
            InfoContainer pack = this.cache.load("c:conv:" + this.network.getLocalAddress());
            if (pack != null) {
                final Vector vector = (Vector) pack.getItem(0).data;
                final Vector addresses = (Vector) pack.getItem(1).data;
                final Vector mainNames = (Vector) pack.getItem(2).data;
                final Vector unread = (Vector) pack.getItem(3).data;
                for (int i = 0; i < vector.size(); ++i) {
                    if (cid.equals(vector.elementAt(i))) {
                        this.updateReadFlag(cid, "1", true);
                        return;
                    }
                }
                vector.addElement(cid);
                addresses.addElement(sender);
                mainNames.addElement("c:cms:chan:999");
                unread.addElement("1");
                this.cache.save(pack);
            }
        } catch (final AppException e) {
            e.printStackTrace();
        }
    }

    /**
     * Without a colon the whole key is parsed; a non-numeric suffix throws NumberFormatException.
     */
    private static long extractSequence(final String lastKey) {
        final int i = lastKey.lastIndexOf(':');
        final String s = lastKey.substring(i + 1);
        return Long.parseLong(s);
    }

    private static String stripSequence(final String id) {
        return id.substring(0, id.lastIndexOf(':'));
    }

    private static String joinKey(final String conversationId, final long sequence) {
        return conversationId + ':' + sequence;
    }

    /**
     * Produces comma-separated pairs such as "vr=1.2,ph=..."; a property that is not set appears
     * as the text "null". Without a MIDlet the app pairs are skipped and the string starts with
     * "mp=".
     */
    private String buildDeviceInfo() {
        final StringBuffer b = new StringBuffer(200);
        appendAppProperty("vr", "MIDlet-Version", b);
        appendAppProperty("ph", "Fenlenix-Phone", b);
        appendAppProperty("di", "Fenlenix-DeviceID", b);
        appendSystemProperty("mp", "microedition.platform", b);
        appendSystemProperty("lo", "microedition.locale", b);
        return b.toString();
    }

    private void appendAppProperty(final String shortName, final String fullName,
                                   final StringBuffer buffer) {
        if (this.midlet == null)
            return;
        final String value = this.midlet.getAppProperty(fullName);
        if (fullName != null) {
            if (buffer.length() > 0)
                buffer.append(',');
            buffer.append(shortName + "=" + value);
        }
    }

    private static void appendSystemProperty(final String shortName, final String fullName,
                                             final StringBuffer buffer) {
        final String value = System.getProperty(fullName);
        if (fullName != null) {
            if (buffer.length() > 0)
                buffer.append(',');
            buffer.append(shortName + "=" + value);
        }
    }

    private static void copyAppProperty(final MIDlet midlet,
                                        final String name,
                                        final Hashtable params,
                                        final String key) {
        final String appProperty = midlet.getAppProperty(name);
        if (appProperty != null)
            params.put(key == null ? name : key, appProperty);
    }

    private static void copySystemProperty(final String name,
                                           final Hashtable params,
                                           final String key) {
        final String value = System.getProperty(name);
        if (value != null)
            params.put(key == null ? name : key, value);
    }

    private static void putIfNotNull(final Hashtable result,
                                     final String key, final String value) {
        if (value != null)
            result.put(key, value);
    }

    public InfoContainer getContacts() throws AppException {
        final String fullId = "c:contacts:" + this.network.getLocalAddress();
        return this.fetchCached(fullId, "presence", true, null);
    }

    public InfoContainer getFriends() throws AppException {
        final String fullId = "c:friends:" + this.network.getLocalAddress();
        return this.fetchCached(fullId, "presence", true, null);
    }

    public void addContact(final String groupLabel,
                             final String nickname) throws AppException {
        final Hashtable params = new Hashtable();
        params.put("nn", nickname);
        params.put("frlbl", groupLabel);
        // The contact row is written locally before the request is sent, so it stays even if send
        // throws.
        this.updateContactList(groupLabel, nickname, "2", false);
        this.network.send("presence", "add", params);
    }

    public void requestFriendship(final String nick, final String text) throws AppException {
        final InfoContainer request = new InfoContainer("");
        request.addText(text);
        request.setHeader("frs", "true");
        // The user's label must be read before updateContactList removes the user from the
        // contact list, or the lookup would return "".
        final String label = this.findContactLabel(nick);
        this.updateContactList(label, nick, "0", true);
        this.sendMessage(nick, request);
        this.cache.remove("c:prof:" + nick);
        final Hashtable params = new Hashtable();
        params.put("nn", nick);
        params.put("0", "true");
        params.put("frlbl", label);
        this.network.send("presence", "add", params);
    }

    public void addFriend(final String nick) throws AppException {
        final Hashtable params = new Hashtable();
        params.put("nn", nick);
        params.put("isfrnd", "true");
        this.updateContactList("", nick, "2", true);
        this.cache.remove("c:prof:" + nick);
        this.network.send("presence", "add", params);
    }

    /**
     * removeContact and removeFriend send the same request and differ only in which cached list
     * they edit: contacts here, friends in removeFriend.
     */
    public void removeContact(final String memberId) throws AppException {
        final Hashtable params = new Hashtable();
        params.put("nn", memberId);
        this.network.send("presence", "rem", params);
        this.removeFromList(memberId, false);
    }

    public void removeFriend(final String memberId) throws AppException {
        final Hashtable params = new Hashtable();
        params.put("nn", memberId);
        this.network.send("presence", "rem", params);
        this.removeFromList(memberId, true);
    }

    /**
     * Looks up the label of a contact in the cached contact list
     *
     * @param nickname User id
     * @return The label, or an empty string
     */
    private String findContactLabel(final String nickname) {
        // Labels are item 0 and nicknames item 1 of the cached contact list. Returns "" when the
        // list is not cached, the user is absent or the cache read fails.
        InfoContainer pack = null;
        String label = "";
        try {
            pack = this.cache.load("c:contacts:" + this.network.getLocalAddress());
        } catch (final AppException e) {
            e.printStackTrace();
        }
        if (pack != null) {
            final Vector parts = pack.items;
            final Vector labels = (Vector) ((MessagePart) parts.firstElement()).data;
            final Vector nicknames = (Vector) ((MessagePart) parts.elementAt(1)).data;

            if (nicknames.contains(nickname)) {
                label = (String) labels.elementAt(nicknames.indexOf(nickname));
            }
        }
        return label;
    }

    /**
     * Removes an entry from the cached friend or contact list
     *
     * @param nickname User nickname
     * @param friends  Whether the friend list is meant
     */
    private void removeFromList(final String nickname, final boolean friends) {
        // Removes the same index from all three parallel vectors. A user not in the list, or a
        // list that is not cached, leaves everything unchanged.
        InfoContainer pack = null;
        try {
            if (friends) {
                pack = this.cache.load("c:friends:" + this.network.getLocalAddress());
            } else {
                pack = this.cache.load("c:contacts:" + this.network.getLocalAddress());
            }
        } catch (final AppException e) {
            e.printStackTrace();
        }
        if (pack != null) {
            final Vector parts = pack.items;
            final Vector labels = (Vector) ((MessagePart) parts.firstElement()).data;
            final Vector nicknames = (Vector) ((MessagePart) parts.elementAt(1)).data;
            final Vector statuses = (Vector) ((MessagePart) parts.elementAt(2)).data;
            final int index = nicknames.indexOf(nickname);
            if (index == -1) {
                return; // Presence status has not been fetched yet
            }
            labels.removeElementAt(index);
            nicknames.removeElementAt(index);
            statuses.removeElementAt(index);
            try {
                this.cache.save(pack);
            } catch (AppException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds or replaces a user in the cached friend list (removing the user from the contact list) or in the cached
     * contact list
     *
     * @param label   Label
     * @param nick    User id
     * @param status  Status
     * @param friends Whether the friend list is meant
     */
    private void updateContactList(final String label, final String nick, final String status,final boolean friends) {
        // Each list is three parallel vectors (labels, nicknames, statuses) at items 0, 1 and 2,
        // and every change must touch all three at the same index. With friends set, the user is
        // first taken out of the contact list, which is written back at once, and then upserted
        // into the friend list. Otherwise the contact list is upserted. An existing row is removed
        // and the new one appended, so an update moves the user to the end. If the target list is
        // not cached, nothing is added.
        InfoContainer allPack = null, pack = null;
        if (friends){
            try {
                allPack = this.cache.load("c:contacts:" + this.network.getLocalAddress());
                pack = this.cache.load("c:friends:" + this.network.getLocalAddress());
            }catch(AppException e){
                e.printStackTrace();
            }
            if(allPack!=null){
                final Vector allParts = allPack.items;
                final Vector all_labels = (Vector) ((MessagePart)allParts.firstElement()).data;
                final Vector all_nicknames = (Vector) ((MessagePart) allParts.elementAt(1)).data;
                final Vector all_statuses = (Vector) ((MessagePart) allParts.elementAt(2)).data;
                if (all_nicknames.contains(nick)){
                    final int index = all_nicknames.indexOf(nick);
                    all_labels.removeElementAt(index);
                    all_nicknames.removeElementAt(index);
                    all_statuses.removeElementAt(index);
                    try { // Update database
                        this.cache.save(allPack);
                    } catch (AppException e) {
                        e.printStackTrace();
                    }
                }
            }
        }else {
            try {
                pack = this.cache.load("c:contacts:" + this.network.getLocalAddress());
            } catch (final AppException e){
                e.printStackTrace();
            }
        }
        if (pack != null) {
            final Vector parts = pack.items;
            final Vector labels = (Vector) ((MessagePart) parts.firstElement()).data;
            final Vector nicknames = (Vector) ((MessagePart) parts.elementAt(1)).data;
            final Vector statuses = (Vector) ((MessagePart) parts.elementAt(2)).data;
            if (nicknames.contains(nick)) {
                final int index = nicknames.indexOf(nick);
                labels.removeElementAt(index);
                nicknames.removeElementAt(index);
                statuses.removeElementAt(index);
            }
            labels.addElement(label);
            nicknames.addElement(nick);
            statuses.addElement(status);
            try {
                this.cache.save(pack);
            } catch (AppException e) {
                e.printStackTrace();
            }
        }
    }

}
