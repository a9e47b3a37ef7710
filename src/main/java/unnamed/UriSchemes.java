package unnamed;

public final class UriSchemes
{
  
  public UriSchemes() {}
  
  /**
   * A fixed list of four URI scheme prefixes, each ending in a colon.
   */
  public static final String[] schemes = new String[] {
    "fenlenix:",
    "mailto:",
    "skype:",
    "phone:",
  };
}
