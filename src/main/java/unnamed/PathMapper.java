package unnamed;

public final class PathMapper
{
  
  /** Return path to message resources using object identifier. */
  private static String buildEntryPath(String oid, String dir)
  {
    int r = oid.lastIndexOf(':');
    int l = oid.lastIndexOf(':', r - 1);
    String path = dir + "e" + oid.substring(l + 1, r) + "-" + oid.substring(r + 1);
    return path;
  }

  private static String buildBlogPath(String oid)
  {
    int r = oid.lastIndexOf(':');
    String path = "blg/b" + oid.substring(r + 1);
    return path;
  }

  private static String buildUserPath(String oid)
  {
    int r = oid.lastIndexOf(':');
    String path = "usr/" + oid.substring(r + 1);
    return path;
  }

  /** Return path to message resources using object identifier. */
  public static String toPath(String oid)
  {
    String path = null;
    if( oid.startsWith("c:prof:") ) {
      // User entry has form: c:prof:HASHTEXT
      path = buildUserPath(oid);
    } 
    else if( oid.indexOf(':', "c:b:".length()) == -1 ) {
      // Blog entry has form: c:b:HASHTEXT
      path = buildBlogPath(oid);
    }
    else {
      // All else are message entries.
      path = buildEntryPath(oid, "ent/");
    }
    return path;
  }

}
