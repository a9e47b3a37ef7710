/*
 * Holds the screen size, a small system font and the derived row height, and draws the header,
 * content and footer bands from them. Images are loaded from resources by name and cached after
 * the first successful load. getColor maps numeric ids either to layout metrics (200–207) or to
 * fixed color values, and unknown ids give 0.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Theme
{

  public Theme(int w, int h)
  {
    this.rowHeight = 20;
    this.font = null;
    this.width = 0;
    this.height = 0;
    this.imageCache = new Hashtable();
    this.width = w;
    this.height = h;
    this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    // A row is the font height plus 4; for example, a 12-pixel font gives 16.
    this.rowHeight = 4 + this.font.getHeight();
  }

  /**
   * Nothing is drawn while the size is zero or for unknown types. Type 1 is a 24-pixel header at
   * the top, and type 2 is a rowHeight footer at the bottom.
   */
  public final void drawBar(Graphics g, int type)
  {
    if (this.width > 0 && this.height > 0)
    {
      switch (type)
      {
      case 0:
        AppUtil.drawGradientLine(g, 8421504, 15658734, 0, 24, this.width, 7, false, false);
        g.setColor(15658734);
        // This fills from the end of the 7-pixel gradient to the footer's top. For example, height
        // 160 and rowHeight 16 fill 113 rows from 31 to 144, where the footer begins.
        g.fillRect(0, 31, this.width, this.height - 24 - this.rowHeight - 7);
        break;
      case 1:
        AppUtil.drawGradientLine(g, 16777215, 9879053, 0, 0, this.width, 24, false, true);
        break;
      case 2:
        AppUtil.drawGradientLine(g, 16777215, 9879053, 0, this.height - this.rowHeight, this.width, this.rowHeight, false, true);
      default:
      }
    }
  }

  public final void fillArea(Graphics g, int x, int y, int w, int h)
  {
    g.setColor(15658734);
    g.fillRect(x, y, w, h);
  }

  public final Font getFont()
  {
    return this.font;
  }

  /**
   * The name becomes "/name.png". A failed load prints the trace and returns null without caching,
   * so the next call tries again.
   */
  public final Image getImage(String name)
  {
    Image image;

    if ((image = (Image)this.imageCache.get(name)) == null)
    {
      try
      {
        image = Image.createImage("/" + name + ".png");
        this.imageCache.put(name, image);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }

    return image;
  }

  public final int getColor(int cid)
  {
    switch (cid)
    {
    case 200:
      return this.width;
    case 201:
      return this.height;
    case 202:
      return 24;
    case 203:
      return this.rowHeight;
    case 204:
      // This is the content height between the 24-pixel header and the footer row.
      return this.height - 24 - this.rowHeight;
    case 205:
      return 2;
    case 206:
      return 10;
    case 207:
      return 10;
    case 250:
    case 265:
    case 266:
    case 267:
      return 0;
    case 251:
      return 12973888;
    case 252:
      return 16777215;
    case 253:
      return 5268999;
    case 254:
      return 9879053;
    case 255:
      return 0;
    case 256:
      return 8421504;
    case 257:
      return 8421504;
    case 258:
      return 16777215;
    case 259:
      return 5268999;
    case 260:
      return 12973888;
    case 261:
      return 5268999;
    case 262:
      return 9945102;
    case 263:
      return 16777215;
    case 264:
      return 12905787;
    case 268:
      return '\uff00';
    case 269:
      return 9220864;
    case 270:
      return 3886080;
    case 271:
      return 15007616;
    case 272:
      return 7503936;
    case 273:
      return 16711680;
    default:
      // Any id not listed yields 0, the same as ids 250 and 265–267.
      return 0;
    }
  }

  private int rowHeight = 20;
  private Font font = null;
  private int width = 0;
  private int height = 0;
  private Hashtable imageCache = new Hashtable();
}
