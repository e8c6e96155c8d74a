import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    private static byte reserved = 0;

    public short x; 
    public short y; 
    public short screenX; 
    public short screenY; 
    public byte depth = 0; 
    
    public static byte HCENTER = 1;
    public static byte VCENTER = 2;
    public static byte LEFT = 3;
    public static byte RIGHT = 5;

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

    public Sprite(final int depth, final Image img) {
        this.depth = (byte)depth;
        this.img = img;
    }

    public final void setWorldPosition(final int x, final int y) {
        this.x = (short)x;
        this.y = (short)y;
    }

    public final void updateScreenPosition(final int offsetX, final int offsetY, final int width, final int height, final int alignment) {
        this.screenX = (short)CanvasUtils.alignX(this.x, offsetX, width, alignment);
        
        this.screenY = (short)CanvasUtils.alignY(this.y, offsetY, height, alignment);
    }

    public final void draw(final Graphics graphics) {
        if (this.visible && this.img != null) {
            CanvasUtils.drawImageAligned(graphics, this.img, this.screenX, this.screenY, this.x, this.y, 0, this.anchor);
        }
    }

    public static final Sprite[] insertSlot(final Sprite[] sprites, final int index, final int extra) {
        final int length = sprites.length;
        final Sprite[] source = sprites;
        final Sprite[] result = new Sprite[length + 1];
        System.arraycopy(source, 0, result, 0, index);
        System.arraycopy(source, index, result, index + 1, length - index);
        return result;
    }
}
