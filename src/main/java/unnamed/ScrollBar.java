package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScrollBar extends Panel
{
    public int trackLength;
    public int thumbLength;
    public int thumbOffset;
    public int trackStartColor;
    public int trackEndColor;
    public int thumbStartColor;
    public int thumbEndColor;
    
    public ScrollBar(final int width, final int trackStartColor, final int trackEndColor, final int thumbStartColor, final int thumbEndColor) {
        this.setWidth(width);
        this.trackStartColor = trackStartColor;
        this.trackEndColor = trackEndColor;
        this.thumbStartColor = thumbStartColor;
        this.thumbEndColor = thumbEndColor;
    }
    
    /**
     * With contentSize = 0 the thumb fills the whole track, which also avoids dividing by zero.
     * Example with a 100-pixel track, contentSize = 50, viewSize = 10 and position = 20: the thumb
     * is 20 long at offset 40.
     */
    public final void setScroll(final int contentSize, final int viewSize, final int position) {
        final int inset = this.getInset();
        this.trackLength = this.height - 2 * inset;
        if (contentSize == 0) {
            this.thumbLength = this.trackLength;
            this.thumbOffset = 0;
        }
        else {
            this.thumbLength = viewSize * this.trackLength / contentSize;
            this.thumbOffset = position * this.trackLength / contentSize;
        }
        // Integer division can leave a one-pixel gap at the end of the track. With track 10,
        // contentSize = 3, viewSize = 1 and position = 2, the thumb is 3 at offset 6, so it grows
        // to 4.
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
        AppUtil.drawGradientLine(graphics, this.trackStartColor, this.trackEndColor, this.x + n, this.y + n, this.width - 2 * n, this.height - 2 * n, true, false);
    }
    
    private void paintThumb(final Graphics graphics) {
        final int inset = this.getInset();
        AppUtil.drawGradientLine(graphics, this.thumbStartColor, this.thumbEndColor, this.x + inset, this.y + inset + this.thumbOffset, this.width - 2 * inset, this.thumbLength, true, false);
    }
}
