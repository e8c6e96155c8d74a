import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * ImageBank class manages a collection of images for rendering.
 */
public final class ImageBank
{
    // ========== Images ==========
    public Image[] images;
    
    /**
     * The bank starts empty, with a zero-length array rather than null.
     */
    public ImageBank()
    {
        this.clear();
    }
    
    /**
     * Gets the width of a specific image.
     * 
     * @param index Image index
     * @return Image width
     */
    public final int getImageWidth(int index)
    {
        // The index must be in the range 0 to images.length - 1. Indices are assigned in the order
        // add() was called.
        return this.images[index].getWidth();
    }
    
    /**
     * Gets the height of a specific image.
     * 
     * @param index Image index
     * @return Image height
     */
    public final int getImageHeight(int index)
    {
        return this.images[index].getHeight();
    }
    
    /**
     * Clears all images.
     */
    public final void clear()
    {
        // Replaces the array, so all earlier indices stop being valid.
        this.images = new Image[0];
    }
    
    /**
     * Adds an image to the bank.
     * 
     * @param image Image to add
     */
    public final void add(Image image)
    {
        // Grows the array by exactly one each call by copying it, so adding n images costs O(n²)
        // copies. Existing indices stay the same, and the new image goes at the old length.
        int length = this.images.length;
        Image[] temp = this.images;
        this.images = new Image[length + 1];
        System.arraycopy(temp, 0, this.images, 0, length);
        this.images[length] = image;
    }
    
    /**
     * Draws a full image anchored at its top-left corner.
     * 
     * @param g Graphics context
     * @param index Image index
     * @param x X position
     * @param y Y position
     */
    public final void drawImage(Graphics g, int index, int x, int y)
    {
        // (x, y) is the image's top-left corner.
        g.drawImage(this.images[index], x, y, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * Draws an image with rotation.
     * 
     * @param g Graphics context
     * @param index Image index
     * @param x X position
     * @param y Y position
     * @param rotation Rotation
     */
    public final void drawImageFrame(Graphics g, int index, int x, int y, int rotation)
    {
        CanvasUtils.drawRotatedImage(g, this.images[index], x, y, rotation);
    }
    
    /**
     * Draws a region of an image with alignment.
     * 
     * @param g Graphics context
     * @param index Image index
     * @param x X position
     * @param y Y position
     */
    public final void drawImageRegion(Graphics g, int index, int x, int y, int a, int b, int c, int d)
    {
        CanvasUtils.drawImageAligned(g, this.images[index], x, y, a, b, c, d);
    }
}
