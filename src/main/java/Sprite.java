/*
 * Holds one image with its size and screen position. updateScreenPosition places it within an area
 * through CanvasUtils alignment, and draw paints it there with the stored anchor, but only while
 * visible and when an image is set.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    private static byte reserved = 0;

    public short width;
    public short height;
    public short screenX; 
    public short screenY; 
    public byte id = 0; 
    
    public static byte confirmButton = 1;
    public static byte backButton = 2;
    public static byte pauseButton = 3;
    public static byte continueButton = 5;

    private boolean visible = true;

    private byte anchor = 3;

    private byte animFrame = 0;

    private Image img = null;

    private int alpha = -16777216;

    private int colorKey = -1;

    private byte mode = 3;

    private short limit = 495;

    private int spacing = 8;

    private String label = null;

    public Sprite(final int id, final Image img) {
        this.id = (byte)id;
        this.img = img;
    }

    public final void setSize(final int width, final int height) {
        this.width = (short)width;
        this.height = (short)height;
    }

    /**
     * The computed positions are cast to short, so values outside the short range wrap.
     */
    public final void updateScreenPosition(final int offsetX, final int offsetY, final int areaWidth, final int areaHeight, final int alignment) {
        this.screenX = (short)CanvasUtils.alignX(this.width, offsetX, areaWidth, alignment);
        
        this.screenY = (short)CanvasUtils.alignY(this.height, offsetY, areaHeight, alignment);
    }

    public final void draw(final Graphics graphics) {
        if (this.visible && this.img != null) {
            CanvasUtils.drawImageAligned(graphics, this.img, this.screenX, this.screenY, this.width, this.height, 0, this.anchor);
        }
    }

    /**
     * Returns a copy one element longer, with a null gap at index and later elements shifted up,
     * e.g. [a, b, c] with index 1 gives [a, null, b, c]. index must lie between 0 and the length,
     * or arraycopy throws.
     */
    public static final Sprite[] growArray(final Sprite[] sprites, final int index, final int extra) {
        final int length = sprites.length;
        final Sprite[] result = new Sprite[length + 1];
        System.arraycopy(sprites, 0, result, 0, index);
        System.arraycopy(sprites, index, result, index + 1, length - index);
        return result;
    }
}
