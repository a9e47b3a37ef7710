/*
 * Builds a tree of rectangular widgets whose x and y are relative to their parent, and lays them
 * out and paints them. layout places each child by layoutMode (0 overlay, 1 vertical stack, 2
 * horizontal row) and then recurses into it. Children with no fixed size share the leftover space,
 * while fixed ones are aligned. paint draws the widget's own shadow, background and border, then
 * translates into its frame to paint the children. Each widget keeps a single saved-clip slot, so
 * saveClip/restoreClip and beginClip/endClip must be called in matching pairs.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Panel
{

  /**
   * Draws a drop shadow depth pixels thick along the bottom and right edges, just outside the
   * box. With x=y=0, w=h=10 and depth=2, it fills 10x2 at (2,10) and 2x8 at (10,2).
   */
  public static void drawShadow(Graphics g, int x, int y, int w, int h, int depth, int color)
  {
    g.setColor(color);
    g.fillRect(x + depth, y + h, w, depth);
    g.fillRect(x + w, y + depth, depth, h - depth);
  }

  /**
   * Sums x up the parent chain, giving the position in the root's coordinates.
   */
  public final int getAbsoluteX()
  {
    return this.parent == null ? this.x : this.x + this.parent.getAbsoluteX();
  }

  public final int getAbsoluteY()
  {
    return this.parent == null ? this.y : this.y + this.parent.getAbsoluteY();
  }

  public Panel()
  {
    this.children = new Vector();
    this.layoutMode = 0;
    this.hasBackground = false;
    this.x = this.y = 0;
    this.fixedHeight = false;
    this.fixedWidth = false;
    this.width = this.height = 0;
    this.borderWidth = 0;
    this.padding = 0;
    this.spacing = 1;
    this.alignment = Graphics.HCENTER | Graphics.VCENTER;
  }

  public final void addChild(Panel child)
  {
    this.children.addElement(child);
    child.parent = this;
  }

  /**
   * Parent links are cleared before truncating, so detached children no longer add this widget's
   * offset to their absolute position.
   */
  public final void removeAllChildren()
  {
    int i;
    for (i = 0; i < this.children.size(); ++i)
    {
      ((Panel)this.children.elementAt(i)).parent = null;
    }
    this.children.setSize(0);
  }

  public void paint(Graphics g)
  {
    if (this.visible)
    {
      this.paintSelf(g);
      this.paintChildren(g);
    }
  }

  public final Panel getChild(int idx)
  {
    return idx < 0 || idx >= this.children.size() ? null : (Panel)this.children.elementAt(idx);
  }

  public void onAttach()
  {
  }

  public boolean update()
  {
    return false;
  }

  public void onDetach()
  {
  }

  /**
   * This is the distance from each edge to the content area. For example, padding 2, border 1 and
   * spacing 1 give 4.
   */
  public final int getInset()
  {
    return this.padding + this.borderWidth + this.spacing;
  }

  public final int getChildCount()
  {
    return this.children.size();
  }

  /**
   * px and py are in the parent's coordinate space. Children are tried first in insertion order,
   * so the deepest and earliest match wins over this widget. A hidden widget and its children are
   * never found.
   */
  public final Panel findChildAt(int px, int py)
  {
    if (!this.visible)
    {
      return null;
    }

    int dx = px - this.x;
    int dy = py - this.y;
    Enumeration e = this.children.elements();

    while (e.hasMoreElements())
    {
      Panel found;
      if ((found = ((Panel)e.nextElement()).findChildAt(dx, dy)) != null)
      {
        return found;
      }
    }

    // The bounds test comes after the children, so a child that sticks out past this widget's box
    // can still be hit.
    return dx < 0 || dy < 0 || dx >= this.width || dy >= this.height ? null : this;
  }

  /**
   * A hidden widget is skipped, and its children keep their previous geometry. Modes other than 0,
   * 1 or 2 do nothing.
   */
  public void layout()
  {
    if (this.visible)
    {
      switch (this.layoutMode)
      {
      case 0:
        this.layoutOverlay();
        break;
      case 1:
        this.layoutVertical();
        break;
      case 2:
        this.layoutHorizontal();
        break;
      default:
      }
    }
  }

  public final void setBackgroundColor(int c)
  {
    this.backgroundColor = c;
    this.hasBackground = true;
  }

  public final void setBorder(int width, int c)
  {
    this.borderWidth = width;
    this.borderColor = c;
  }

  public final void setHeight(int h)
  {
    this.height = h;
    this.fixedHeight = true;
  }

  public final void setShadow(int depth, int c)
  {
    this.hasShadow = true;
    this.shadowDepth = depth;
    this.shadowColor = c;
  }

  public final void setSize(int w, int h)
  {
    this.width = w;
    this.height = h;
    this.fixedHeight = this.fixedWidth = true;
  }

  public final void setWidth(int w)
  {
    this.width = w;
    this.fixedWidth = true;
  }

  /**
   * ux is the available width and dx the left offset in the parent. A flexible widget takes the
   * whole width. A fixed one is aligned, and HCENTER is tested before RIGHT, so centering wins if
   * both are set.
   */
  private void positionX(int ux, int dx)
  {
    if (!this.fixedWidth)
    {
      this.width = ux;
      this.x = dx;
    }
    else if ((this.alignment & Graphics.HCENTER) != 0)
    {
      // The +1 rounds the left gap up. For example, ux 100, width 41 and dx 4 give 4 + 60/2 = 34.
      this.x = dx + (ux - this.width + 1) / 2;
    }
    else if ((this.alignment & Graphics.RIGHT) != 0)
    {
      this.x = dx + ux - this.width;
    }
    else
    {
      this.x = dx;
    }
  }

  /**
   * Every child gets the same full content area. Hidden children are still positioned, but their
   * own layout returns early.
   */
  private void layoutOverlay()
  {
    int cw = this.width - 2 * (this.padding + this.borderWidth + this.spacing);
    int ch = this.height - 2 * (this.padding + this.borderWidth + this.spacing);
    Enumeration e = this.children.elements();

    while (e.hasMoreElements())
    {
      Panel child;
      (child = (Panel)e.nextElement()).positionX(cw, this.padding + this.borderWidth + this.spacing);
      child.positionY(ch, this.padding + this.borderWidth + this.spacing);
      child.layout();
    }
  }

  /**
   * Two passes are used: the first measures fixed widths and counts flexible children, and the
   * second places them left to right.
   */
  private void layoutHorizontal()
  {
    int cw = this.width - 2 * (this.padding + this.borderWidth + this.spacing);
    int cx;
    int ch = this.height - 2 * (this.padding + this.borderWidth + this.spacing);
    // The gaps are counted for every child, hidden ones included. For example, width 100 with
    // inset 3 gives cw 94, and three children at spacing 1 give rw 92. A fixed child of 30 leaves
    // 62, so two flexible children get 31 each.
    int rw = cw - (this.children.size() - 1) * this.spacing;
    int flexibleCount = 0;
    Enumeration e = this.children.elements();

    while (e.hasMoreElements())
    {
      Panel child;
      if ((child = (Panel)e.nextElement()).visible)
      {
        child.positionY(ch, this.padding + this.borderWidth + this.spacing);

        if (child.fixedWidth)
        {
          rw -= child.width;
        }
        else
        {
          ++flexibleCount;
        }
      }
    }

    cx = this.padding + this.borderWidth + this.spacing;
    e = this.children.elements();

    while (e.hasMoreElements())
    {
      Panel child;
      if ((child = (Panel)e.nextElement()).visible)
      {
        child.x = cx;

        if (!child.fixedWidth)
        {
          // Division happens only for flexible children, so flexibleCount is at least 1 here. The
          // integer remainder is left empty at the right end.
          child.width = rw / flexibleCount;
        }

        cx += child.width + this.spacing;
        child.layout();
      }
    }

  }

  /**
   * This mirrors layoutHorizontal on the vertical axis. Each child's height is settled before its
   * layout and before cy advances.
   */
  private void layoutVertical()
  {
    int cw = this.width - 2 * (this.padding + this.borderWidth + this.spacing);
    int cy;
    int rh = this.height - 2 * (this.padding + this.borderWidth + this.spacing) - (this.children.size() - 1) * this.spacing;
    int flexibleCount = 0;
    Enumeration e = this.children.elements();

    while (e.hasMoreElements())
    {
      Panel child;
      if ((child = (Panel)e.nextElement()).visible)
      {
        child.positionX(cw, this.borderWidth + this.spacing + this.padding);

        if (child.fixedHeight)
        {
          rh -= child.height;
        }
        else
        {
          ++flexibleCount;
        }
      }
    }

    cy = this.padding + this.borderWidth + this.spacing;
    e = this.children.elements();

    while (e.hasMoreElements())
    {
      Panel child;
      if ((child = (Panel)e.nextElement()).visible)
      {
        child.y = cy;

        if (!child.fixedHeight)
        {
          child.height = rh / flexibleCount;
        }

        child.layout();
        cy += child.height + this.spacing;
      }
    }

  }

  /**
   * Centering here rounds the top gap down, unlike positionX. For example, uy 10 and height 5 give
   * dy + 2.
   */
  private void positionY(int uy, int dy)
  {
    if (!this.fixedHeight)
    {
      this.height = uy;
      this.y = dy;
    }
    else if ((this.alignment & Graphics.VCENTER) != 0)
    {
      this.y = dy + (uy - this.height) / 2;
    }
    else if ((this.alignment & Graphics.BOTTOM) != 0)
    {
      this.y = dy + uy - this.height;
    }
    else
    {
      this.y = dy;
    }
  }

  /**
   * The shadow is drawn first and sits outside the box. The background is inset by padding plus
   * border, so the border ring painted last does not cover it.
   */
  public void paintSelf(Graphics g)
  {
    // The shadow box is inset by padding so it lines up with the border ring.
    if (this.hasShadow)
    {
      drawShadow(g, this.x + this.padding, this.y + this.padding, this.width - 2 * this.padding, this.height - 2 * this.padding, this.shadowDepth, this.shadowColor);
    }

    int d;
    if (this.hasBackground)
    {
      d = this.padding + this.borderWidth;
      g.setColor(this.backgroundColor);
      g.fillRect(this.x + d, this.y + d, this.width - 2 * d, this.height - 2 * d);
    }

    if (this.borderWidth > 0)
    {
      drawBorder(g, this.x + this.padding, this.y + this.padding, this.width - 2 * this.padding, this.height - 2 * this.padding, this.borderWidth, this.borderColor);
    }

  }

  /**
   * Top and bottom span the full width, while the sides fill only between them, so no pixel is
   * drawn twice. With w=h=10 and width 2, this gives two 10x2 strips and two 2x6 strips. A width
   * below 1 draws nothing.
   */
  public static void drawBorder(Graphics g, int x, int y, int w, int h, int width, int color)
  {
    if (width >= 1)
    {
      g.setColor(color);
      g.fillRect(x, y, w, width);
      g.fillRect(x, y + h - width, w, width);
      g.fillRect(x, y + width, width, h - 2 * width);
      g.fillRect(x + w - width, y + width, width, h - 2 * width);
    }
  }

  public final void paintChildren(Graphics g)
  {
    Enumeration e = this.children.elements();

    while (e.hasMoreElements())
    {
      Panel child = (Panel)e.nextElement();
      // The translation is applied around each child and undone afterwards, so each child's x,y is
      // read relative to this widget's origin.
      g.translate(this.x, this.y);
      child.paint(g);
      g.translate(-this.x, -this.y);
    }
  }

  public final void restoreClip(Graphics g)
  {
    g.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
  }

  /**
   * The single set of fields is overwritten by every save, so nested saves on the same widget lose
   * the outer clip.
   */
  public final void saveClip(Graphics g)
  {
    this.clipX = g.getClipX();
    this.clipY = g.getClipY();
    this.clipWidth = g.getClipWidth();
    this.clipHeight = g.getClipHeight();
  }

  /**
   * This moves the origin to the content area's corner and then clips to it. The saved clip is
   * read after the translate, so accumulate keeps the caller's horizontal clip in content
   * coordinates, while the vertical range is always 0..ch.
   */
  public final void beginClip(Graphics g, boolean accumulate)
  {
    int d;
    int cw = this.width - 2 * (d = this.getInset());
    int ch = this.height - 2 * d;
    g.translate(this.x + d, this.y + d);
    this.saveClip(g);
    g.setClip(accumulate ? this.clipX : 0, 0, accumulate ? this.clipWidth : cw, ch);
  }

  /**
   * The clip is restored before the translate is undone, because it was saved in the translated
   * coordinates.
   */
  public final void endClip(Graphics g)
  {
    int d = this.getInset();
    this.restoreClip(g);
    g.translate(-this.x - d, -this.y - d);
  }

  private int clipX;
  private int clipY;
  private int clipWidth;
  private int clipHeight;
  private boolean hasShadow = false;
  private int shadowColor;
  private int shadowDepth;
  public boolean visible = true;
  public Panel parent = null;
  public Vector children;
  public int layoutMode;
  public boolean hasBackground = false;
  public int backgroundColor;
  public int x = 0;
  public int y = 0;
  public boolean fixedWidth = false;
  public int width = 0;
  public boolean fixedHeight = false;
  public int height = 0;
  public int alignment = Graphics.HCENTER | Graphics.VCENTER;
  public int borderWidth = 0;
  public int borderColor;
  public int padding = 0;
  public int spacing = 1;
}
