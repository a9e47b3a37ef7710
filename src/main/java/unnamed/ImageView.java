/*
 * Panel that shows a single image at its top-left corner and takes the image's exact width and
 * height. Both constructors end in setImage, which zeroes padding, border and spacing before
 * sizing. A null argument or a resource that fails to load leaves image null and setImage
 * uncalled.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageView extends Panel
{
    public Image image;
    
    public ImageView(final Image image) {
        this.image = null;
        if (image != null) {
            this.setImage(image);
        }
    }
    
    public ImageView(final String path) {
        this.image = null;
        if (path != null) {
            try {
                // A load failure only prints the stack trace, so construction never throws and the
                // view simply has no image.
                this.setImage(Image.createImage(path));
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    
    public final void paintSelf(final Graphics graphics) {
        super.paintSelf(graphics);
        if (this.image != null) {
            // In MIDP, anchor 0 is treated as TOP|LEFT, so the image's corner sits at the panel's
            // x and y.
            graphics.drawImage(this.image, this.x, this.y, 0);
        }
    }
    
    private void setImage(final Image image) {
        this.image = image;
        // Padding, border and spacing are cleared first so that the width and height set below are
        // exactly the image's pixel size.
        this.padding = 0;
        this.setBorder(0, 0);
        this.spacing = 0;
        int width = 0;
        int height = 0;
        if (this.image != null) {
            width = this.image.getWidth();
            height = this.image.getHeight();
        }
        this.setWidth(width);
        this.setHeight(height);
    }
}
