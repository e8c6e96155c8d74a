import javax.microedition.lcdui.Graphics;

/**
 * Scene 10, between a stage's intro text and its play: the stage about to be played, the money
 * and the kills of the last stage cleared, from save slot 1, on black. Confirm (FIRE or 5) or a
 * tap starts the stage.
 */
public final class ResultScene implements Scene {
    private boolean leaving;

    public final void enterState() {
    }

    public final void update() {
        // leaving makes the change happen once, even while the key is still seen on later frames
        // before the scene is replaced.
        if (!this.leaving && (GameCanvas.isKeyPressed(262176) || GameCanvas.isKeyPressed(134217728))) {
            this.leaving = true;
            GameCanvas.requestScene(6, 0);
            SoundManager.closePlayer();
        }
    }

    public final void paintScene(final Graphics graphics) {
        GameCanvas.fillScreen(graphics, -16777216);
        // Top of the three lines, two font heights above the middle: with screenHeight 320 and
        // fontHeight 16 it is offsetY + 128.
        final int lineY = GameCanvas.offsetY + (GameCanvas.screenHeight >> 1) - CanvasUtils.fontHeight * 2;
        // Slot 1 holds the stage zero-based, so 0 shows as Stage 1.
        CanvasUtils.drawAlignedString(graphics, "Stage " + (GameCanvas.getSlotInt(1) + 1), -1, -16777216, GameCanvas.offsetX, lineY, GameCanvas.screenWidth, CanvasUtils.fontHeight, 0, 17);
        CanvasUtils.drawAlignedString(graphics, "Money " + GameCanvas.getSlotInt(4), -1, -16777216, GameCanvas.offsetX, lineY + CanvasUtils.fontHeight, GameCanvas.screenWidth, CanvasUtils.fontHeight, 0, 17);
        CanvasUtils.drawAlignedString(graphics, "Kills " + GameCanvas.getSlotInt(14), -1, -16777216, GameCanvas.offsetX, lineY + CanvasUtils.fontHeight * 2, GameCanvas.screenWidth, CanvasUtils.fontHeight, 0, 17);
        CanvasUtils.drawAlignedString(graphics, "5 / FIRE", -65536, -16777216, GameCanvas.offsetX, GameCanvas.offsetY, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, 33);
    }
}
