/*
 * Stand-in for the product's messaging server (registry, TCP/HTTP sessions, backend), which cannot
 * be had. Written from the MIDlet's client code only; it shares no class with the MIDlet.
 *
 * Model: the state the backend keeps in memory (users, channels, blogs and conversations with
 * numbered entries, comments and ratings, uploads being joined from chunks).
 */
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class Model {

    private Model() {
    }

    /** A friend or contact as the user named it, with a group label. */
    static final class Link {
        final String nick;
        String label;

        Link(String nick, String label) {
            this.nick = nick;
            this.label = label == null ? "" : label;
        }
    }

    static final class User {
        final String nick;
        final String sender;
        String credential;
        final long created = System.currentTimeMillis();
        /** Registration fields and profile fields (gender, birthdate, mail, phone, ...). */
        final Map<String, String> fields = new LinkedHashMap<String, String>();
        String about;
        byte[] picture;
        String pictureType;
        /** Settings containers by name ("settings", ...), as the client saved them. */
        final Map<String, Container> settings = new LinkedHashMap<String, Container>();
        /** Other containers the client saved (cms set), by id. */
        final Map<String, Container> saved = new LinkedHashMap<String, Container>();
        final LinkedHashMap<String, Link> friends = new LinkedHashMap<String, Link>();
        final LinkedHashMap<String, Link> contacts = new LinkedHashMap<String, Link>();
        /** Friend requests this user sent that the other side has not answered (status "0"). */
        final Set<String> requested = new LinkedHashSet<String>();
        final Set<Integer> subscriptions = new LinkedHashSet<Integer>();
        /** Blog or conversation number -> number of the last entry this user has read. */
        final Map<Integer, Integer> readMarks = new LinkedHashMap<Integer, Integer>();
        /** Conversations this user deleted from the list (dlc) until a new message arrives. */
        final Set<Integer> hiddenConversations = new LinkedHashSet<Integer>();
        /** A status the user set (presence set of c:status:), shown while online. */
        String statusOverride;
        boolean suspended;

        User(String nick, String sender, String credential) {
            this.nick = nick;
            this.sender = sender;
            this.credential = credential;
        }

        String key() {
            return Hub.key(nick);
        }

        String address() {
            return Backend.ADDRESS_PREFIX + nick;
        }
    }

    static final class Channel {
        final String id;
        final String name;
        final String description;
        final boolean listed;

        Channel(String id, String name, String description, boolean listed) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.listed = listed;
        }
    }

    static final class Comment {
        final String author;
        final String text;
        final long time = System.currentTimeMillis();

        Comment(String author, String text) {
            this.author = author;
            this.text = text;
        }
    }

    static final class Entry {
        final Blog blog;
        final int number;
        final String author;
        String subject;
        String text;
        /** Images (binary parts) and stream descriptors (label = stored stream label). */
        final List<Container.Part> parts = new ArrayList<Container.Part>();
        /** Other headers the client sent with the entry (location and the like). */
        final Map<String, String> extra = new LinkedHashMap<String, String>();
        final long time = System.currentTimeMillis();
        long edited;
        boolean friendRequest;
        final List<Comment> comments = new ArrayList<Comment>();
        final Map<String, Integer> ratings = new LinkedHashMap<String, Integer>();

        Entry(Blog blog, int number, String author) {
            this.blog = blog;
            this.number = number;
            this.author = author;
        }

        String id() {
            return blog.id() + ":" + number;
        }

        String rating() {
            if (ratings.isEmpty()) {
                return "0";
            }
            int sum = 0;
            for (int r : ratings.values()) {
                sum += r;
            }
            return String.format(java.util.Locale.ROOT, "%.1f", sum / (double) ratings.size());
        }

        double ratingValue() {
            return ratings.isEmpty() ? 0 : Double.parseDouble(rating());
        }
    }

    static final class Blog {
        final int number;
        final String owner;
        String title;
        String description;
        String channel;
        final boolean conversation;
        /** For a conversation: the two members' nicknames. */
        final String[] members;
        final Map<String, String> extra = new LinkedHashMap<String, String>();
        final TreeMap<Integer, Entry> entries = new TreeMap<Integer, Entry>();
        int nextEntry = 1;
        long lastActivity = System.currentTimeMillis();
        boolean deleted;

        Blog(int number, String owner, String title, String channel, boolean conversation, String[] members) {
            this.number = number;
            this.owner = owner;
            this.title = title;
            this.channel = channel;
            this.conversation = conversation;
            this.members = members;
        }

        String id() {
            return "c:b:" + number;
        }

        boolean hasMember(String nick) {
            if (members == null) {
                return false;
            }
            for (String m : members) {
                if (m.equalsIgnoreCase(nick)) {
                    return true;
                }
            }
            return false;
        }

        String partnerOf(String nick) {
            if (members == null) {
                return null;
            }
            for (String m : members) {
                if (!m.equalsIgnoreCase(nick)) {
                    return m;
                }
            }
            return members[0];
        }

        int newest() {
            return entries.isEmpty() ? 0 : entries.lastKey();
        }
    }

    /** A published container whose stream parts are still arriving in chunks. */
    static final class Upload {
        final String key;
        final String command;
        final Container head;
        final Map<String, ByteArrayOutputStream> data = new LinkedHashMap<String, ByteArrayOutputStream>();
        final Set<String> done = new LinkedHashSet<String>();
        final long started = System.currentTimeMillis();

        Upload(String key, String command, Container head) {
            this.key = key;
            this.command = command;
            this.head = head;
            for (Container.Part p : head.items) {
                if (p.type == Container.STREAM) {
                    data.put(p.label, new ByteArrayOutputStream());
                }
            }
        }

        boolean complete() {
            return done.containsAll(data.keySet());
        }
    }
}
