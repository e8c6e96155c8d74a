/*
 * Plays the title screen. The constructor loads thirteen images from the cover pack and places
 * each layer at or beyond a screen edge. update moves the layers in on a fixed frame schedule, and
 * paintScene draws them. When the schedule ends, update handles input instead: scene 0 waits for a
 * key, and scene 1 runs the shared menu and picks the next scene. The frame counter, layer
 * positions and finished flag are shared by update and paint, so the animation advances only as
 * update runs.
 */
import javax.microedition.lcdui.Graphics;

public final class IntroScene
implements Scene {
    private ImageBank spriteSheet;
    private int frameCount;
    private boolean finished;

    private int titleX;
    private int titleY;
    private int creditsX;
    private int creditsY;
    private int logoX;
    private int logoY;
    private int logoSpriteIndex;
    private int bannerX;
    private int bannerY;
    private int blinkX;
    private int blinkY;
    private int slideX;

    public IntroScene() {
        CanvasUtils.loadResources("/cover.pak");
        this.spriteSheet = new ImageBank();
        for (int i = 0; i < 13; ++i) {
            this.spriteSheet.add(CanvasUtils.getResourceImage(i));
        }
        CanvasUtils.clearResources();
        this.finished = false;
        this.frameCount = 0;
        this.titleX = GameCanvas.offsetX;
        this.titleY = GameCanvas.offsetY;
        this.creditsX = GameCanvas.offsetX;
        this.creditsY = GameCanvas.offsetY + GameCanvas.screenHeight;
        this.logoSpriteIndex = 6;
        // The logo starts centred horizontally and one screen below the top, so it rises into
        // view; >> 1 halves the spare width, e.g. a screen 240 wide and an image 100 wide give x
        // 70.
        this.logoX = GameCanvas.screenWidth - this.spriteSheet.getImageWidth(6) >> 1;
        this.logoY = GameCanvas.offsetY + GameCanvas.screenHeight;
        this.bannerX = GameCanvas.screenWidth;
        this.bannerY = this.spriteSheet.getImageHeight(9) >> 2;
        this.blinkX = (GameCanvas.screenWidth - this.spriteSheet.getImageWidth(9) >> 1) + 21;
        this.blinkY = (this.spriteSheet.getImageHeight(9) >> 2) + 11;
        // The slide layer starts fully left of the visible area, by the width of image 12.
        this.slideX = GameCanvas.offsetX - this.spriteSheet.getImageWidth(12);
        GameCanvas.showMenu(0, GameCanvas.showSplash ? CanvasUtils.loadingTarget : 0, 100);
    }

    @Override
    public final void enterState() {
    }

    @Override
    public final void update() {
        // The logo cycles through images 6, 7, 8 and back to 6, advancing only on even counter
        // ticks.
        if (CanvasUtils.counter % 2 == 0) {
            this.logoSpriteIndex = this.logoSpriteIndex >= 8 ? 6 : this.logoSpriteIndex + 1;
        }
        if (!this.finished) {
            ++this.frameCount;
            if (this.frameCount == 1) {
                SoundManager.play(0);
            }
            // This is the title's scroll floor: the title rises one pixel per frame until it has
            // moved by the difference between its height and the screen height, e.g. an image 400
            // high on a 320 screen stops at -80.
            final int limit = -Math.abs(this.spriteSheet.getImageHeight(4) - GameCanvas.screenHeight);
            this.titleY = Math.max(this.titleY - 1, limit);
            // From frame 45 the credits rise up to 6 pixels per frame (3, then 3 more if the
            // target is not yet reached), clamped so they sit flush with the bottom edge.
            if (this.frameCount >= 45) {
                this.creditsY -= 3;
                if (this.creditsY <= GameCanvas.screenHeight - this.spriteSheet.getImageHeight(5)) {
                    this.creditsY = GameCanvas.screenHeight - this.spriteSheet.getImageHeight(5);
                } else {
                    this.creditsY -= 3;
                }
            }
            // The logo starts earlier, at frame 35, and rises up to 8 pixels per frame toward its
            // bottom-aligned rest position.
            if (this.frameCount >= 35) {
                this.logoY -= 4;
                if (this.logoY <= GameCanvas.screenHeight - this.spriteSheet.getImageHeight(6)) {
                    this.logoY = GameCanvas.screenHeight - this.spriteSheet.getImageHeight(6);
                } else {
                    this.logoY -= 4;
                }
            }
            // From frame 65 both layers snap to their rest positions, whatever the screen height,
            // before the banner starts at frame 68.
            if (this.frameCount >= 65) {
                this.creditsY = GameCanvas.screenHeight - this.spriteSheet.getImageHeight(5);
                this.logoY = GameCanvas.screenHeight - this.spriteSheet.getImageHeight(6);
            }
            // The banner slides left and the slide layer right, each up to 30 pixels per frame;
            // the slide layer stops with its right edge as far from the screen's right side as the
            // banner is from the left.
            if (this.frameCount >= 68) {
                final int centerX = GameCanvas.screenWidth - this.spriteSheet.getImageWidth(9) >> 1;
                this.bannerX -= 15;
                if (this.bannerX <= centerX) {
                    this.bannerX = centerX;
                } else {
                    this.bannerX -= 15;
                }
                this.slideX += 15;
                if (this.slideX >= GameCanvas.screenWidth - centerX - this.spriteSheet.getImageWidth(12)) {
                    this.slideX = GameCanvas.screenWidth - centerX - this.spriteSheet.getImageWidth(12);
                } else {
                    this.slideX += 15;
                }
            }
            // finished turns true on frame 76, after which only input is handled, so frameCount
            // stays at 76 and keeps drawSprites' blink layers on.
            if (this.frameCount > 75) {
                this.finished = true;
            }
        } else {
            switch (GameCanvas.currentSceneId) {
                case 0: {
                    if (GameCanvas.isKeyPressed(-1)) {
                        GameCanvas.setPendingScene(1);
                    }
                    return;
                }
                case 1: {
                    // Menu result -2 returns to scene 0. Result 3 zeroes slots 0, 1, 4 and 6 to
                    // 13, sets slot 5 to 100 and saves set 1, while result 4 loads set 1. Both
                    // request scene 6 with argument 4 and close the player started on frame 1;
                    // other results leave the menu open.
                    switch (GameCanvas.updateMenu()) {
                        case -2: {
                            GameCanvas.setPendingScene(0);
                            break;
                        }
                        case 3: {
                            GameCanvas.requestScene(6, 4);
                            GameCanvas.setSlotInt(0, 0);
                            GameCanvas.setSlotInt(1, 0);
                            GameCanvas.setSlotInt(5, 100);
                            GameCanvas.setSlotInt(6, 0);
                            GameCanvas.setSlotInt(7, 0);
                            GameCanvas.setSlotInt(8, 0);
                            GameCanvas.setSlotInt(9, 0);
                            GameCanvas.setSlotInt(10, 0);
                            GameCanvas.setSlotInt(11, 0);
                            GameCanvas.setSlotInt(12, 0);
                            GameCanvas.setSlotInt(13, 0);
                            GameCanvas.setSlotInt(4, 0);
                            GameCanvas.saveSlots(1);
                            SoundManager.closePlayer();
                            break;
                        }
                        case 4: {
                            GameCanvas.requestScene(6, 4);
                            GameCanvas.loadSlots(1);
                            SoundManager.closePlayer();
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    @Override
    public final void paintScene(final Graphics graphics) {
        GameCanvas.fillScreen(graphics, -16777216);
        if (!this.finished) {
            this.drawSprites(graphics);
            return;
        }
        // Mask 0x19 has bits 0, 3 and 4 set, so the screen is cleared again for menu modes 0, 3
        // and 4; e.g. mode 3 gives 1 << 3 = 8, and 8 & 0x19 = 8.
        if (GameCanvas.currentSceneId == 0 || GameCanvas.currentSceneId == 1 && (1 << GameCanvas.menuMode & 0x19) != 0) {
            GameCanvas.fillScreen(graphics, -16777216);
        }
        this.drawSprites(graphics);
        switch (GameCanvas.currentSceneId) {
            case 0: {
                // Image 0 is drawn on 7 of every 10 counter ticks, which makes it blink.
                if (CanvasUtils.counter % 10 < 7) {
                    this.spriteSheet.drawImageRegion(graphics, 0, GameCanvas.offsetX, GameCanvas.offsetY - 30, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, 33);
                    break;
                }
                break;
            }
            case 1: {
                GameCanvas.paintMenu(graphics);
                break;
            }
        }
    }

    private final void drawSprites(final Graphics graphics) {
        // Title, credits and logo are drawn relative to the game offset, while the banner uses raw
        // screen coordinates.
        this.spriteSheet.drawImage(graphics, 4, GameCanvas.offsetX + this.titleX, GameCanvas.offsetY + this.titleY);
        this.spriteSheet.drawImage(graphics, 5, GameCanvas.offsetX + this.creditsX, GameCanvas.offsetY + this.creditsY);
        this.spriteSheet.drawImage(graphics, this.logoSpriteIndex, this.logoX + GameCanvas.offsetX, this.logoY + GameCanvas.offsetY);
        this.spriteSheet.drawImage(graphics, 9, this.bannerX, this.bannerY);
        if (this.frameCount > 75) {
            if (CanvasUtils.counter % 2 == 0) {
                this.spriteSheet.drawImage(graphics, 10, this.blinkX, this.blinkY);
            }
            // Image 11 appears when the counter is a multiple of a divisor drawn anew from
            // randomRange(8, 15) on each paint, giving an irregular flash.
            if (CanvasUtils.counter % CanvasUtils.randomRange(8, 15) == 0) {
                this.spriteSheet.drawImage(graphics, 11, this.blinkX, this.blinkY);
            }
        }
    }
}
