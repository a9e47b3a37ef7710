/*
 * A mutable integer rectangle. Its union grows it in place to the bounding box, and contains
 * treats the right and bottom edges as exclusive.
 */
package unnamed;

/** Rectangle represents a bitmap area. */
public final class Rect {
  public int x;
  public int y;
  public int width;
  public int height;

  public Rect() {
    this(0, 0, 0, 0);
  }

  public Rect(int x, int y, int width, int height) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  /** Show contents of rect. */
  public final String toString() {
    return "[" + x + " " + y + " " + width + " " + height + "]";
  }

  public final void unionWith(Rect other) {
    Rect union = unionBounds(other);
    x = union.x;
    y = union.y;
    width = union.width;
    height = union.height;
  }

  /** Return this rectangle unioned with other. */
  private Rect unionBounds(Rect other) {
    Rect union = new Rect();
    union.x = Math.min(x, other.x);
    union.y = Math.min(y, other.y);
    // These are the far edges, converted to sizes below. Example: (0,0,10,10) with (5,5,10,10)
    // gives right 15, so width is 15 - 0 = 15.
    union.width  = Math.max(x + width, other.x + other.width);
    union.height = Math.max(y + height, other.y + other.height);
    union.width  = union.width - union.x;
    union.height = union.height - union.y;
    return union;
  }

  /**
   * Grows each side by the given amounts, so the total width rises by twice the width argument.
   */
  public final void inflate(int width, int height) {
    x -= width;  y -= height;
    this.width  += 2 * width;
    this.height += 2 * height;
  }

  public final boolean contains(int x, int y) {
    return (x >= this.x && y >= this.y &&
            x < this.x + this.width && y < this.y + this.height);
  }
}
