import javax.microedition.lcdui.Graphics;

/**
 * Scene 1, the first after the splash: the game's title, its MIDlet-Name, on black. After about
 * two seconds, or on any key, it moves on to the intro and menus. It also sets the About text
 * from the MIDlet's own properties.
 */
public final class TitleScene implements Scene {
    private final String title;
    private int frameCount;
    private boolean leaving;

    public TitleScene() {
        this.title = CanvasUtils.midlet.getAppProperty("MIDlet-Name");
        // Set only if nothing filled pendingText before; the About text is three lines: name,
        // version and vendor.
        if (GameCanvas.pendingText == null) {
            GameCanvas.pendingText = new StringBuffer(this.title).append('\n').append(CanvasUtils.midlet.getAppProperty("MIDlet-Version")).append('\n')
                    .append(CanvasUtils.midlet.getAppProperty("MIDlet-Vendor")).toString();
        }
    }

    public final void enterState() {
    }

    public final void update() {
        // 30 frames is the two seconds of the class comment; leaving keeps changeScene from being
        // asked again while the change runs.
        if (!this.leaving && (++this.frameCount >= 30 || GameCanvas.isKeyPressed(-1))) {
            this.leaving = true;
            GameCanvas.changeScene(2);
        }
    }

    public final void paintScene(final Graphics graphics) {
        GameCanvas.fillScreen(graphics, -16777216);
        CanvasUtils.drawAlignedString(graphics, this.title, -1, -16777216, GameCanvas.offsetX, GameCanvas.offsetY, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, 3);
    }
}
