package unnamed;

/**
 * A state listener that can also be closed: the dispatcher, which the MIDlet closes on exit and
 * restart.
 */
public interface ScreenCallback extends StateListener
{

  /**
   * Stops what the listener runs; setNull keeps the current displayable.
   */
  public abstract void close(boolean setNull);

}
