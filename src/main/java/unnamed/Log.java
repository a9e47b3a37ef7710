/*
 * Writes warnings to standard error with a fixed prefix and prints stack traces for exceptions.
 * stripPrefix cuts a tag after its first colon, so "a:b:c" becomes "b:c".
 */
package unnamed;

// Logging functions.
public final class Log {
  public static String stripPrefix(String tag) {
    int i;
    if ((i = tag.indexOf(':')) != -1) {
      return tag.substring(i + 1);
    }
    return tag;
  }
  
  public static void logWarning(String message)
  {
    System.err.println("FW WARN : " + message);
  }

  public static void logException(Exception e)
  {
    logWarning("exception: " + e.getMessage());
    if (e instanceof AppException) {
      ((AppException)e).getCause().printStackTrace();
    }
    else {
      e.printStackTrace();
    }
  }
  
}
