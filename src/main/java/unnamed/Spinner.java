/*
 * Busy indicator that draws twelve small dots on a ring inside a 20 by 20 panel, with one dot in
 * the active colors. advance moves the highlight one step around the ring and wraps after twelve.
 * activeIndex starts at -1, so no dot is highlighted before the first advance.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Spinner extends Panel
{
    public int innerColor;
    public int outerColor;
    public int activeInnerColor;
    public int activeOuterColor;
    private int activeIndex;
    private static final int[] ringOffsets;
    
    public Spinner(final int innerColor, final int outerColor, final int activeInnerColor, final int activeOuterColor) {
        this.activeIndex = -1;
        this.innerColor = innerColor;
        this.outerColor = outerColor;
        this.activeInnerColor = activeInnerColor;
        this.activeOuterColor = activeOuterColor;
        this.spacing = 0;
        this.setWidth(20);
        this.setHeight(20);
    }
    
    /**
     * Draws a 4 by 4 plus shape in outerColor with a 2 by 2 centre in innerColor.
     */
    private static void drawDot(final Graphics graphics, final int x, final int y, final int innerColor, final int outerColor) {
        graphics.setColor(outerColor);
        graphics.fillRect(x, y + 1, 4, 2);
        graphics.fillRect(x + 1, y, 2, 4);
        graphics.setColor(innerColor);
        graphics.fillRect(x + 1, y + 1, 2, 2);
    }
    
    public final void paint(final Graphics graphics) {
        if (!this.visible) {
            return;
        }
        int i = 0;
        // The y index runs nine places ahead of the x index in the same offset table, so the
        // points trace a circle: dot 0 lands at (8, 0) and dot 3 at (16, 8).
        int n = 9;
        while (i < 12) {
            if (n >= 12) {
                n -= 12;
            }
            drawDot(graphics, this.x + Spinner.ringOffsets[i], this.y + Spinner.ringOffsets[n], (i == this.activeIndex) ? this.activeInnerColor : this.innerColor, (i == this.activeIndex) ? this.activeOuterColor : this.outerColor);
            ++i;
            ++n;
        }
    }
    
    public final void advance() {
        ++this.activeIndex;
        if (this.activeIndex >= 12) {
            this.activeIndex -= 12;
        }
    }
    
    static {
        // Offsets run from 0 to 16, and each dot is 4 pixels wide, so every dot fits within the
        // 20-pixel panel.
        ringOffsets = new int[] { 8, 12, 15, 16, 15, 12, 8, 4, 1, 0, 1, 4 };
    }
}
