package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScrollBar extends Panel
{
    public int trackLength;
    public int thumbLength;
    public int thumbOffset;
    public int trackX;
    public int trackY;
    public int thumbX;
    public int thumbY;
    
    public ScrollBar(final int width, final int trackX, final int trackY, final int thumbX, final int thumbY) {
        this.setWidth(width);
        this.trackX = trackX;
        this.trackY = trackY;
        this.thumbX = thumbX;
        this.thumbY = thumbY;
    }
    
    /**
     * With n = 0 the thumb fills the whole track, which also avoids dividing by zero. Example with
     * a 100-pixel track, n = 50, n2 = 10 and n3 = 20: the thumb is 20 long at offset 40.
     */
    public final void setScroll(final int n, final int n2, final int n3) {
        final int inset = this.getInset();
        this.trackLength = this.height - 2 * inset;
        if (n == 0) {
            this.thumbLength = this.trackLength;
            this.thumbOffset = 0;
        }
        else {
            this.thumbLength = n2 * this.trackLength / n;
            this.thumbOffset = n3 * this.trackLength / n;
        }
        // Integer division can leave a one-pixel gap at the end of the track. With track 10, n =
        // 3, n2 = 1 and n3 = 2, the thumb is 3 at offset 6, so it grows to 4.
        if (this.thumbOffset + this.thumbLength + 1 == this.trackLength) {
            ++this.thumbLength;
        }
    }
    
    public final void paint(final Graphics graphics) {
        if (this.visible) {
            this.paintSelf(graphics);
            this.paintThumb(graphics);
        }
    }
    
    public final void paintSelf(final Graphics graphics) {
        super.paintSelf(graphics);
        final int n = this.padding + this.borderWidth;
        AppUtil.drawGradientLine(graphics, this.trackX, this.trackY, this.x + n, this.y + n, this.width - 2 * n, this.height - 2 * n, true, false);
    }
    
    private void paintThumb(final Graphics graphics) {
        final int inset = this.getInset();
        AppUtil.drawGradientLine(graphics, this.thumbX, this.thumbY, this.x + inset, this.y + inset + this.thumbOffset, this.width - 2 * inset, this.thumbLength, true, false);
    }
}
