package unnamed;

/**
 * A mutable holder of two objects and an int; MessageQueue carries values of this type.
 */
public final class Tuple {
  public Object first;
  public int number;
  public Object second;
  public Tuple(Object first, int number, Object second) {
    this.first = first; this.number = number; this.second = second;
  }
}
