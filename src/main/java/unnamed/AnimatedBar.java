/*
 * A sliding, animated striped bar whose vertical position and stripe scroll are stepped one frame
 * at a time. paint clips to the bar's box and then shifts the drawing down by barHeight, so at 12
 * the bar sits entirely below the clip and at 0 it is fully shown. update slides it in and expand
 * slides it back out, and both scroll the stripes by 2 pixels. Each returns true once its motion
 * is finished.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class AnimatedBar extends Panel
{

  public AnimatedBar(int posX, int posY, int barWidth, int unusedHeight, int lightColor, int darkColor, int stripeLightColor, int stripeDarkColor, int reserved)
  {
    this.stripeOffset = 0;
    this.stripePeriod = 24;
    this.barHeight = 12;
    this.lightColor = lightColor;
    this.darkColor = darkColor;
    this.stripeLightColor = stripeLightColor;
    this.stripeDarkColor = stripeDarkColor;
    this.x = posX;
    this.y = posY;
    this.setWidth(barWidth);
    this.setHeight(12);
  }

  public final void paint(Graphics g)
  {
    // The clip is set before the translate, so it stays fixed on the bar's own box while the
    // drawing moves below it.
    this.saveClip(g);
    g.setClip(this.x, this.y, this.width, this.height);
    g.translate(0, this.barHeight);
    AppUtil.drawGradientLine(g, this.lightColor, this.darkColor, this.x, this.y, this.width, 12, false, false);

    int cur = this.stripeOffset;

    // Stripes are stripePeriod wide and start every 2*stripePeriod, beginning at stripeOffset from
    // the bar's left edge, which may be negative.
    while (cur < this.width)
    {
      AppUtil.drawGradientLine(g, this.stripeLightColor, this.stripeDarkColor, this.x + cur, this.y, this.stripePeriod, 12, false, false);
      cur += this.stripePeriod * 2;
    }

    g.translate(0, -this.barHeight);
    this.restoreClip(g);
  }

  /**
   * From 12 it takes six calls to reach 0; further calls keep scrolling the stripes.
   */
  public final boolean update()
  {
    if (this.barHeight > 0)
    {
      this.barHeight -= 2;
    }

    this.stripeOffset += 2;

    // The stripe pattern repeats every 2*stripePeriod pixels, so subtracting that leaves the
    // picture unchanged. For example, 22 + 2 = 24 wraps to -24, so the offset stays within
    // -24..22.
    if (this.stripeOffset >= this.stripePeriod)
    {
      this.stripeOffset -= 2 * this.stripePeriod;
    }

    return this.barHeight == 0;
  }

  /**
   * This moves the bar the opposite way to update: it climbs back toward 12, which is the fully
   * hidden position.
   */
  public final boolean expand()
  {
    if (this.barHeight < 12)
    {
      this.barHeight += 2;
    }

    this.stripeOffset += 2;

    if (this.stripeOffset >= this.stripePeriod)
    {
      this.stripeOffset -= 2 * this.stripePeriod;
    }

    return this.barHeight == 12;
  }

  public int lightColor;
  public int darkColor;
  public int stripeLightColor;
  public int stripeDarkColor;
  public int stripeOffset;
  public int stripePeriod;
  public int barHeight;
}
