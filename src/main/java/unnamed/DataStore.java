package unnamed;

import java.io.InputStream;
import java.util.Hashtable;

/**
 * Most operations report failure through AppException. clearAll, markDirty, touch, isOpen, count,
 * isReady, sync and setListener declare no checked exception, so callers get no failure from them.
 */
public interface DataStore
{
  boolean isConnected() throws AppException;
  
  void sendRequest(String host, String message, Hashtable headers) throws AppException;
  void writeValue(String entryId, String text) throws AppException;
  
  String getSessionId() throws AppException;
  
  void addRecord(String type, String identifier, String author, String title, String content) throws AppException;
  
  void flush() throws AppException;
  
  InfoContainer getRoot()  throws AppException;
  
  InfoContainer getCurrent()  throws AppException;
  
  InfoContainer getNode(String info) throws AppException;
  
  InfoContainer getChild(String filename) throws AppException;
  
  InfoContainer getParent() throws AppException;
  
  void removeNode(String info) throws AppException;
  
  void createNode(String filename) throws AppException;
  
  InfoContainer lookup(String filename, boolean create) throws AppException;
  
  InfoContainer findNode(String filename) throws AppException;
  
  InfoContainer resolve(String path) throws AppException;
  
  InfoContainer fetch(String info) throws AppException;
  
  void storeFull(String allFilesString, String mailDirString, String blockStatusString, String attparentString, String attchunkString, String progressGroupString, String outstandingMailBoxString, String outstandingProxyString) throws AppException;
  
  void storeDetailed(String unsentString, String signatureString, String unsavedString, String recipientsString, String attfileString, String attcountString, String filePathString, String mailString, String fileString) throws AppException;
  
  void deleteNode(String filepath) throws AppException;
  
  InfoContainer getEntry(String key) throws AppException;
  
  void setEntry(String key, InfoContainer value) throws AppException;
  
  void setValue(String maildirstoreactivemsgini, String string) throws AppException;
  
  void setIntValue(String progressGroup, int value) throws AppException;
  
  void storeFields(String filename, String imr, String imrTime, String mdb, String mdbTime) throws AppException;
  
  void appendValue(String info, String value) throws AppException;
  
  void storeFour(String blockString, String statusString, String typeString, String keyString) throws AppException;
  
  void copyValue(String info, String value) throws AppException;
  
  void setNode(String info, InfoContainer childMsgIds) throws AppException;
  
  InfoContainer getTree() throws AppException;
  
  void clearAll();
  
  void markDirty(String key);
  
  void refresh(String filename) throws AppException;
  
  void touch(String host);
  
  boolean isOpen();
  
  InputStream openStream(String filename) throws AppException;
  
  int count();

  void commit() throws AppException;
  
  InfoContainer getDefault() throws AppException;

  void select(String baseFileName) throws AppException;

  void selectPath(String rns, String baseFileName) throws AppException;

  void discard(String baseFileName) throws AppException;

  void attach(String rns, InfoContainer isReferenced) throws AppException;

  InfoContainer getSelected() throws AppException;

  InfoContainer findByKey(String baseFileName) throws AppException;

  void add(InfoContainer aapTransport) throws AppException;

  InfoContainer getLast() throws AppException;

  void removeEntry(String fileBaseName, String fileExtension) throws AppException;

  void removeByKey(String baseFileName) throws AppException;

  InfoContainer getByKey(String baseFileName) throws AppException;

  InfoContainer getByName(String newBaseFileName) throws AppException;

  InfoContainer queryFirst(Hashtable queryWords) throws AppException;
  
  InfoContainer query(Hashtable lookups) throws AppException;

  void open() throws AppException;

  void setReadOnly(boolean rms) throws AppException;

  boolean isReady();

  void close() throws AppException;
  
  void sync();

  void setListener(AppController controller);

}
