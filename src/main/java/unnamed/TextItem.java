/*
 * A panel that shows one line of text in a given font and color. It sizes itself to the text plus
 * the inset on every side and paints its background, then the text, then its children.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**A list item that shows text. */
public final class TextItem extends Panel {

  public Font font = null;
  public String text;
  private int textColor;
  private int textY;

  public TextItem(Font font, String text, int textColor, int spacing) {
    this.spacing = spacing;
    this.font = font;
    this.textColor = textColor;
    setText(text);  
  }

  public final void layout() {
    super.layout();
    // textY is fixed at layout time, so a move after layout needs another layout call.
    textY = y + AppUtil.getFontDigitOffset(font);
  }

  public final void paint(Graphics g) {
    // Draw self.
    paintSelf(g);
    // Draw text.
    drawText(g);
    //paint children
    paintChildren(g);
  }

  private void drawText(Graphics g) {
    if (text == null)
      return;
    int inset = getInset();
    int textX = x + inset;
    g.setFont(font);
    g.setColor(textColor);
    g.drawString(text, textX, textY + inset, Graphics.TOP | Graphics.LEFT);
  }
  
  public final void setText(String text) {
    this.text = text;
    // A null text clears what is drawn but keeps the previous size.
    if (text == null)
      return;
    int pad = 2 * getInset();
    // Example: a string width of 40 and an inset of 3 give a width of 46.
    int textW = font.stringWidth(text) + pad;
    setWidth(textW);
    setHeight(font.getHeight() + pad);
  }
}
