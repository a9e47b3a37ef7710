/*
 * Declares the data contract the application calls for accounts, channels, blogs, entries,
 * messages, conversations, friends, contacts, preferences, search, cache and connection. Lookups
 * return InfoContainer results, and raw content is opened as an InputStream. One AppController can
 * be registered as a listener.
 */
package unnamed;

import java.io.InputStream;
import java.util.Hashtable;

/**
 * Most operations report failure through AppException. clearAllUnread, clearUnreadConversation,
 * clearUnreadSender, hasUnread, getBytesDownloaded, isCacheEnabled, disconnect and setListener
 * declare no checked exception, so callers get no failure from them.
 */
public interface DataStore
{
  boolean isLoggedOut() throws AppException;
  
  /**
   * Beyond nick and password, registration takes any further fields as a Hashtable.
   */
  void register(String nick, String password, Hashtable params) throws AppException;
  void login(String nick, String password) throws AppException;
  
  String getUserAddress() throws AppException;
  
  /**
   * All five values are passed as strings, with no structure imposed by this interface.
   */
  void sendInvitation(String recipient, String subject, String text, String sender, String locale) throws AppException;
  
  void logout() throws AppException;
  
  InfoContainer getChannelPage()  throws AppException;
  
  InfoContainer getChannelList()  throws AppException;
  
  InfoContainer getNewestInChannel(String channel) throws AppException;
  
  InfoContainer getGenericPage(String id) throws AppException;
  
  InfoContainer getSubscriptions() throws AppException;
  
  void subscribe(String blogId) throws AppException;
  
  void unsubscribe(String blogId) throws AppException;
  
  /**
   * One method covers both ends of a conversation; the boolean selects the oldest entry when true
   * and the newest when false.
   */
  InfoContainer getNewestOrOldest(String conversationId, boolean oldest) throws AppException;
  
  InfoContainer getNextEntry(String conversationId) throws AppException;
  
  InfoContainer getPreviousEntry(String conversationId) throws AppException;
  
  InfoContainer fetchEntry(String id) throws AppException;
  
  /**
   * Coordinates, address and version are passed as strings.
   */
  void createBlog(String channel, String title, String description, String replyTo, String longitude, String latitude, String address, String version) throws AppException;
  
  /**
   * Takes the same fields as createBlog, with the blog id first to name the blog being changed.
   */
  void changeBlog(String blogId, String channel, String title, String description, String replyTo, String longitude, String latitude, String address, String version) throws AppException;
  
  void deleteBlog(String blogId) throws AppException;
  
  InfoContainer getEntry(String key) throws AppException;
  
  void publishEntry(String blogId, InfoContainer entry) throws AppException;
  
  void addComment(String entryId, String comment) throws AppException;
  
  void rateEntry(String entryId, int rating) throws AppException;
  
  void sendEntryTo(String entryId, String recipient, String comment, String text, String url) throws AppException;
  
  void deleteEntry(String entryId, String blogId) throws AppException;
  
  /**
   * Unlike createBlog, this takes only a longitude and no latitude or address.
   */
  void editEntry(String entryId, String subject, String text, String longitude) throws AppException;
  
  void reportAbuse(String entryId, String reason) throws AppException;
  
  void sendMessage(String nick, InfoContainer message) throws AppException;
  
  InfoContainer getConversations() throws AppException;
  
  void clearAllUnread();
  
  void clearUnreadConversation(String conversationId);
  
  void deleteConversation(String conversationId) throws AppException;
  
  void clearUnreadSender(String sender);
  
  boolean hasUnread();
  
  /**
   * Opens raw content by label; the caller owns the returned stream.
   */
  InputStream openStream(String label) throws AppException;
  
  /**
   * Reports a download byte count as an int with no checked failure, while resetDownload can throw
   * AppException.
   */
  int getBytesDownloaded();

  void resetDownload() throws AppException;
  
  InfoContainer getFriends() throws AppException;

  void addFriend(String nick) throws AppException;

  void requestFriendship(String nick, String text) throws AppException;

  void removeFriend(String nick) throws AppException;

  void setProfile(String nick, InfoContainer profile) throws AppException;

  InfoContainer getLanguages() throws AppException;

  InfoContainer getPreferences(String name) throws AppException;

  void save(InfoContainer container) throws AppException;

  InfoContainer getContacts() throws AppException;

  void addContact(String label, String nick) throws AppException;

  void removeContact(String nick) throws AppException;

  InfoContainer getByKey(String id) throws AppException;

  InfoContainer getEditableCopy(String id) throws AppException;

  /**
   * Both searches take their criteria as a Hashtable instead of fixed parameters.
   */
  InfoContainer searchUsers(Hashtable query) throws AppException;
  
  InfoContainer searchEntries(Hashtable query) throws AppException;

  void clearCache() throws AppException;

  void setCacheEnabled(boolean enabled) throws AppException;

  boolean isCacheEnabled();

  void connect() throws AppException;
  
  void disconnect();

  void setListener(AppController controller);

}
