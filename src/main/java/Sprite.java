import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    private static byte reserved = 0;

    public short worldX;
    public short worldY;
    public short screenX; 
    public short screenY; 
    public byte layer = 0; 
    
    public static byte modeA = 1;
    public static byte modeB = 2;
    public static byte modeC = 3;
    public static byte modeD = 5;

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
        this.layer = (byte)depth;
        this.img = img;
    }

    public final void setWorldPosition(final int x, final int y) {
        this.worldX = (short)x;
        this.worldY = (short)y;
    }

    public final void updateScreenPosition(final int offsetX, final int offsetY, final int width, final int height, final int alignment) {
        this.screenX = (short)CanvasUtils.alignX(this.worldX, offsetX, width, alignment);
        
        this.screenY = (short)CanvasUtils.alignY(this.worldY, offsetY, height, alignment);
    }

    public final void draw(final Graphics graphics) {
        if (this.visible && this.img != null) {
            CanvasUtils.drawImageAligned(graphics, this.img, this.screenX, this.screenY, this.worldX, this.worldY, 0, this.anchor);
        }
    }

    public static final Sprite[] growArray(final Sprite[] sprites, final int index, final int extra) {
        final int length = sprites.length;
        final Sprite[] result = new Sprite[length + 1];
        System.arraycopy(sprites, 0, result, 0, index);
        System.arraycopy(sprites, index, result, index + 1, length - index);
        return result;
    }
}
