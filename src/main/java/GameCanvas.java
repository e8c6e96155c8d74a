/*
 * Runs the game's canvas and its main loop. update() runs a fixed-rate frame loop: it takes a
 * snapshot of key and pointer input, builds the scene named by nextScene, hands control to the
 * current Scene each frame, and repaints. paint draws the letterboxed play area, the screen
 * transitions that gate scene switches, and a loading screen whose progress bar a separate thread
 * (run) eases toward a target. Shared static state ties this together: input masks written by the
 * event callbacks, two save slots stored as records, and a carousel menu with overlay buttons that
 * scenes drive through showMenu, updateMenu and paintMenu. Every method first compares one
 * integrityTag field with the same-numbered SplashCanvas.seedTable entry and returns early, or
 * with a default, when they differ.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The class is both the canvas and the frame driver: as a Scene it has only empty hooks, and as a
 * Runnable it supplies the loading-bar thread body.
 */
public final class GameCanvas extends Canvas implements Scene, Runnable {

    /**
     * Size of the play area, never more than 240 by 320. sizeChanged recomputes it from the canvas
     * size, and these defaults hold until then; the arrow tables in the static block are computed
     * from these defaults.
     */
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    /**
     * Top-left corner that centres the play area inside the canvas; every draw call in the play
     * area adds these offsets.
     */
    public static int offsetX;
    public static int offsetY;
    /**
     * Largest canvas size reported so far; sizeChanged only ever grows it.
     */
    public static int canvasWidth;
    public static int canvasHeight;
    /**
     * Target frame time in milliseconds for update() and the loading thread. At 66 ms this is
     * about 15 frames a second, and each scene build resets it to 66.
     */
    public static int frameDelay = 66;
    private static boolean quit = false;
    public static boolean hidden = false;
    public static Image[] images;
    /**
     * Per-slot field counts, indexed by slot 0 or 1. loadSlots and saveSlots loop over these
     * counts, so changing one changes the record layout and existing records would then be
     * misread.
     */
    private static byte[] intCounts;
    private static byte[] shortCounts;
    private static byte[] byteCounts;
    private static byte[] stringCounts;
    /**
     * Storage for both slots; the static block sizes each row from the counts above.
     */
    private static int[][] intSlots;
    private static short[][] shortSlots;
    private static byte[][] byteSlots;
    private static String[][] stringSlots;

    /**
     * Bits of keys held right now; the event callbacks set and clear them as keys go down and up.
     */
    private static int keyState;

    /**
     * Bits of keys that went down since the last frame snapshot. A release does not clear them, so
     * a tap that ends before the snapshot still counts as a press for one frame.
     */
    private static int keyPressedMask;

    /**
     * Bits of released keys; update() clears this along with the press mask each frame.
     */
    private static int keyReleasedMask;
    private static boolean pointerDragging;
    private static int pointerX;

    private static int pointerY;
    /**
     * Copy of keyPressedMask taken once per frame, read by isKeyPressed.
     */
    public static int pressedKeys;
    /**
     * Copy of keyState taken once per frame, read by isKeyDown.
     */
    private static int downKeys;
    /**
     * Pointer position copied at the same snapshot; hitTest compares it against rectangles.
     */
    private static int snapshotPointerX;
    public static int snapshotPointerY;
    /**
     * Set by the constructor so that static code (startLoading) can start run() on the canvas and
     * repaint it.
     */
    private static GameCanvas instance;
    private static Scene currentScene;
    /**
     * Scene id to build on the next frame the loop allows it, or -1 for none. It starts at 1, the
     * title scene, so the first frame builds it.
     */
    private static int nextScene;

    /**
     * State id handed to the current scene as currentSceneId, followed by enterState; -1 means
     * none. Its default of 0 means the first scene built also receives enterState with id 0.
     */
    private static int pendingScene;
    static int currentSceneId;
    /**
     * Stays true until the first non-title scene is built; loadResources loads assets only while
     * it holds.
     */
    public static boolean showSplash;
    /**
     * Read from the Display at start-up and not used elsewhere in this class.
     */
    private static int alphaLevels;
    /**
     * Number of steps in each phase for transition types 0 to 6, indexed by transitionType.
     */
    private static final byte[] transitionSteps;
    /**
     * 0 when idle, 2 while covering the screen, 1 while uncovering it.
     */
    private static int transitionState = 0;
    /**
     * -1 switches transitions off; -2 makes setTransition pick a random type for each phase.
     */
    private static int transitionType;
    private static boolean transitionRandomize;
    private static byte transitionTotal;
    /**
     * Steps done in the current phase. paint advances it by transitionSpeed, up to
     * transitionTotal.
     */
    private static byte transitionProgress;
    private static byte transitionSpeed;
    private static int transitionColor;
    /**
     * While true, paint shows only the loading screen, update() skips scene work and input is
     * cleared every frame.
     */
    private static boolean loadingActive;
    private static int loadingProgress;
    /**
     * Spinner image index, cycled by paint. It is an instance field, while the angle beside it is
     * static.
     */
    private int spinFrame;
    private static int spinAngle;
    private static int orbitX1;
    private static int orbitY1;
    private static int orbitX2;
    private static int orbitY2;
    private static int orbitX3;
    private static int orbitY3;
    /**
     * For each menu group g, the item value that opens that group. Group 1 opens from item 7; -1
     * matches no item value built here, so groups 0 and 2 are never opened this way.
     */
    private static byte[] menuKeys;
    /**
     * Item values per group. Each value is also the menuSprites image index that paintMenu draws
     * for it, and groups that are not built stay null.
     */
    public static byte[][] menuItems;
    /**
     * Root group of the current menu; pressing back while on this group makes updateMenu return
     * -2.
     */
    private static byte menuType;
    private static ImageBank menuSprites;
    private static ImageBank loadingSprites;
    private static MenuWidget menuWidget;
    /**
     * Group and position currently shown by the carousel.
     */
    private static byte menuGroup;
    private static byte menuIndex;
    private static byte savedMenuType;
    private static byte savedMenuIndex;
    /**
     * Mode that the next updateMenu switches to, or -1 for none; showMenu sets it to 0 so that the
     * first update builds the buttons.
     */
    private static byte menuPending;
    /**
     * Set when a settings choice changed slot 0, so that leaving the group saves slot 0 once
     * rather than after every change.
     */
    private static boolean soundPending;
    private static Sprite[] overlays;
    private static boolean showOverlays;
    /**
     * Centre of the carousel, 36 px above the bottom of the play area.
     */
    private static int menuCenterX;
    private static int menuCenterY;
    private static int spareCounter;
    private static int spareColor;
    private static int spareDelay;
    /**
     * Distance from menuCenterX to the left and right arrow hit boxes, recomputed every menu
     * frame.
     */
    private static int menuSpread;
    /**
     * Arrow triangles for menu mode 1. They are computed once at class load from the default 240
     * by 320 size: x 112, 120 and 128; top y 15, 0 and 15; bottom y 305, 320 and 305.
     */
    private static int[] arrowXs;
    private static int[] arrowTopYs;
    private static int[] arrowBottomYs;
    /**
     * Timed line effects, one row each: kind, remaining frames, two endpoints and a colour.
     */
    private static int[][] effects;
    /**
     * Text shown by menu mode 2.
     */
    public static String pendingText;
    /**
     * 0 is the icon carousel; 1 and 2 are scrolling text pages.
     */
    public static byte menuMode;
    public static int integrityTag8;
    public static int integrityTag9;
    public static int integrityTag10;
    public static int integrityTag11;
    public static int integrityTag12;
    public static int integrityTag13;

    static {
        // Sets the tags that each method compares with SplashCanvas.seedTable before doing
        // anything, then sizes the slot arrays from the counts, so every row is exactly as long as
        // the serialization loops expect.
        GameCanvas.integrityTag8 = 35572;
        GameCanvas.integrityTag9 = 25339;
        GameCanvas.integrityTag10 = 6581;
        GameCanvas.integrityTag11 = 46687;
        GameCanvas.integrityTag12 = 14401;
        GameCanvas.integrityTag13 = 35247;
        GameCanvas.intCounts = new byte[] { 13, 16 };
        GameCanvas.shortCounts = new byte[2];
        GameCanvas.byteCounts = new byte[] { 4, 0 };
        GameCanvas.stringCounts = new byte[] { 12, 0 };
        GameCanvas.intSlots = new int[][] { new int[GameCanvas.intCounts[0]], new int[GameCanvas.intCounts[1]] };
        GameCanvas.shortSlots = new short[][] { new short[GameCanvas.shortCounts[0]], new short[GameCanvas.shortCounts[1]] };
        GameCanvas.byteSlots = new byte[][] { new byte[GameCanvas.byteCounts[0]], new byte[GameCanvas.byteCounts[1]] };
        GameCanvas.stringSlots = new String[][] { new String[GameCanvas.stringCounts[0]], new String[GameCanvas.stringCounts[1]] };
        GameCanvas.keyState = 0;
        GameCanvas.keyPressedMask = 0;
        GameCanvas.keyReleasedMask = 0;
        GameCanvas.pointerDragging = false;
        GameCanvas.downKeys = 0;
        GameCanvas.pressedKeys = 0;
        GameCanvas.currentScene = null;
        GameCanvas.nextScene = 1;
        GameCanvas.showSplash = true;
        transitionSteps = new byte[] { 8, 10, 10, 8, 8, 16, 16 };
        GameCanvas.transitionState = 0;
        GameCanvas.transitionType = -2;
        // Evaluated once here from the initial type -2; changing transitionType later does not
        // turn randomizing on or off.
        GameCanvas.transitionRandomize = (GameCanvas.transitionType == -2);
        GameCanvas.transitionSpeed = 1;
        // Opaque black in ARGB, used by the transition effects.
        GameCanvas.transitionColor = -16777216;
        GameCanvas.loadingActive = false;
        GameCanvas.loadingProgress = 0;
        // Only item 7 opens another group (group 1, the sound setting); see updateMenu.
        GameCanvas.menuKeys = new byte[] { -1, 7, -1 };
        GameCanvas.menuWidget = null;
        GameCanvas.menuMode = 0;
        GameCanvas.menuPending = 0;
        GameCanvas.soundPending = false;
        // Overlays start empty, so the paint and hit loops run zero times until a menu adds
        // buttons.
        GameCanvas.overlays = new Sprite[0];
        GameCanvas.showOverlays = true;
        GameCanvas.spareCounter = 0;
        GameCanvas.spareColor = -7680;
        GameCanvas.spareDelay = 9600;
        GameCanvas.arrowXs = new int[] { (GameCanvas.screenWidth >> 1) - 8, GameCanvas.screenWidth >> 1, (GameCanvas.screenWidth >> 1) + 8 };
        GameCanvas.arrowTopYs = new int[] { 15, 0, 15 };
        GameCanvas.arrowBottomYs = new int[] { GameCanvas.screenHeight - 15, GameCanvas.screenHeight, GameCanvas.screenHeight - 15 };
        GameCanvas.effects = new int[0][];
    }

    /**
     * Restores a slot's defaults. Every number becomes zero and every string empty; slot 0 then
     * gets byte 1 and byte 3 set to 1 with byte 0 (the sound level) at 0, and slot 1 gets int 0
     * set to -1 and is saved at once. That -1 keeps item 4 out of the root menu, because
     * buildMenuItems adds it only when int 0 of slot 1 is zero or more.
     */
    private static void resetSlots(final int slot) {
        if (GameCanvas.integrityTag8 != SplashCanvas.seedTable[8]) {
            return;
        }
        for (int i = 0; i < GameCanvas.intCounts[slot]; ++i) {
            GameCanvas.intSlots[slot][i] = 0;
        }
        for (int j = 0; j < GameCanvas.shortCounts[slot]; ++j) {
            GameCanvas.shortSlots[slot][j] = 0;
        }
        for (int k = 0; k < GameCanvas.byteCounts[slot]; ++k) {
            GameCanvas.byteSlots[slot][k] = 0;
        }
        for (int l = 0; l < GameCanvas.stringCounts[slot]; ++l) {
            GameCanvas.stringSlots[slot][l] = "";
        }
        // Values that differ from zero after the reset.
        switch (slot) {
            case 0: {
                setSlotByte(0, 0);
                setSlotByte(1, 1);
                GameCanvas.byteSlots[0][3] = 1;
                break;
            }

            case 1: {
                setSlotInt(0, -1);
                saveSlots(1);
                break;
            }
        }
    }

    /**
     * Fills a slot from its record in a fixed order, the same one saveSlots writes: all ints, then
     * shorts, then bytes, then strings in modified UTF-8. A missing record returns false, and so
     * does a record shorter than the layout, through the EOFException from DataInputStream; in
     * that case fields read so far keep their new values and the rest keep their old ones. Callers
     * reset the slot on false. With the current counts, slot 0 reads 13 ints, 4 bytes and 12
     * strings, and slot 1 reads 16 ints.
     */
    public static boolean loadSlots(final int slot) {
        if (GameCanvas.integrityTag10 != SplashCanvas.seedTable[10]) {
            return false;
        }
        int recordId = slot;
        // Slot 1's record id adds CanvasUtils.clamp of slot 0's byte 2, with both bounds 0; slot 0
        // always uses record 0.
        if (slot == 1) {
            recordId += CanvasUtils.clamp(GameCanvas.byteSlots[0][2], 0, 0);
        }
        final byte[] data;
        if ((data = CanvasUtils.readRecord(recordId)) == null) {
            return false;
        }
        try {
            final DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
            for (int i = 0; i < GameCanvas.intCounts[slot]; ++i) {
                GameCanvas.intSlots[slot][i] = input.readInt();
            }
            for (int j = 0; j < GameCanvas.shortCounts[slot]; ++j) {
                GameCanvas.shortSlots[slot][j] = input.readShort();
            }
            for (int k = 0; k < GameCanvas.byteCounts[slot]; ++k) {
                GameCanvas.byteSlots[slot][k] = input.readByte();
            }
            for (int l = 0; l < GameCanvas.stringCounts[slot]; ++l) {
                GameCanvas.stringSlots[slot][l] = input.readUTF();
            }
            input.close();
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Serializes a slot in the layout that loadSlots reads and writes it as one record under the
     * same id rule. Any IOException skips the write and leaves the earlier record in place. One
     * example is writeUTF rejecting a string longer than 65535 encoded bytes.
     */
    public static void saveSlots(final int slot) {
        if (GameCanvas.integrityTag12 != SplashCanvas.seedTable[12]) {
            return;
        }
        int recordId = slot;
        if (slot == 1) {
            recordId += CanvasUtils.clamp(GameCanvas.byteSlots[0][2], 0, 0);
        }
        // The whole record is built in memory first, so a failure part-way writes nothing at all.
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        final DataOutputStream output = new DataOutputStream(buffer);
        try {
            for (int i = 0; i < GameCanvas.intCounts[slot]; ++i) {
                output.writeInt(GameCanvas.intSlots[slot][i]);
            }
            for (int j = 0; j < GameCanvas.shortCounts[slot]; ++j) {
                output.writeShort(GameCanvas.shortSlots[slot][j]);
            }
            for (int k = 0; k < GameCanvas.byteCounts[slot]; ++k) {
                output.writeByte(GameCanvas.byteSlots[slot][k]);
            }
            for (int l = 0; l < GameCanvas.stringCounts[slot]; ++l) {
                output.writeUTF(GameCanvas.stringSlots[slot][l]);
            }
            output.close();
            final byte[] data = buffer.toByteArray();
            buffer.close();
            CanvasUtils.writeRecord(recordId, data);
        } catch (IOException ex) {}
    }

    /**
     * Writes byte index of slot 0.
     */
    private static void setSlotByte(final int index, final int value) {
        // Index 0 holds the sound level and index 1 is set by menu choices 12 and 13; the value is
        // cut to a byte.
        if (GameCanvas.integrityTag13 != SplashCanvas.seedTable[13]) {
            return;
        }
        GameCanvas.byteSlots[0][index] = (byte) value;
    }

    /**
     * Reads int index of slot 1. setSlotInt below writes it.
     */
    public static int getSlotInt(final int index) {
        // Returns 0, not the stored value, when the tag check fails.
        if (GameCanvas.integrityTag13 != SplashCanvas.seedTable[13]) {
            return 0;
        }
        return GameCanvas.intSlots[1][index];
    }

    /**
     * Changes memory only; the value lasts only once saveSlots(1) runs. The tag checked here is
     * 11, while getSlotInt checks 13.
     */
    public static void setSlotInt(final int index, final int value) {
        if (GameCanvas.integrityTag11 != SplashCanvas.seedTable[11]) {
            return;
        }
        GameCanvas.intSlots[1][index] = value;
    }

    /**
     * Gives each key code one bit, so any set of keys fits in one int mask. KEY_NUM0 to KEY_NUM9,
     * KEY_POUND and KEY_STAR take bits 0 to 11 (1 to 2048), and the other listed codes take higher
     * bits, often two codes to one bit. Code -8 returns two bits, 0x200000 and 0x4000000; the
     * second is shared with -31. Every other code returns Integer.MIN_VALUE, the sign bit, so
     * unknown keys all register as one shared key.
     */
    private static final int keyToMask(final int keyCode) {
        if (GameCanvas.integrityTag9 != SplashCanvas.seedTable[9]) {
            return 0;
        }
        switch (keyCode) {
            case -1:
            case 1: {
                return 4096;
            }
            case -2:
            case 6: {
                return 8192;
            }
            case -3:
            case 2: {
                return 16384;
            }
            case -4:
            case 5: {
                return 32768;
            }
            case -6:
            case -21:
            case 21: {
                return 65536;
            }
            case -7:
            case -22:
            case 22: {
                return 131072;
            }
            case -5:
            case -20:
            case 20: {
                return 262144;
            }
            case -9:
            case -30: {
                return 33554432;
            }
            case -8: {
                return 69206016;
            }
            case -10:
            case 10: {
                return 524288;
            }
            case -11: {
                return 1048576;
            }
            case -23:
            case 23: {
                return 8388608;
            }
            case -12: {
                return 16777216;
            }
            case -31: {
                return 67108864;
            }
            case -50: {
                return 4194304;
            }
            case Canvas.KEY_NUM0: {
                return 1;
            }
            case Canvas.KEY_NUM1: {
                return 2;
            }
            case Canvas.KEY_NUM2: {
                return 4;
            }
            case Canvas.KEY_NUM3: {
                return 8;
            }
            case Canvas.KEY_NUM4: {
                return 16;
            }
            case Canvas.KEY_NUM5: {
                return 32;
            }
            case Canvas.KEY_NUM6: {
                return 64;
            }
            case Canvas.KEY_NUM7: {
                return 128;
            }
            case Canvas.KEY_NUM8: {
                return 256;
            }
            case Canvas.KEY_NUM9: {
                return 512;
            }
            case Canvas.KEY_POUND: {
                return 1024;
            }
            case Canvas.KEY_STAR: {
                return 2048;
            }
            default: {
                return Integer.MIN_VALUE;
            }
        }
    }

    protected final void keyPressed(final int keyCode) {
        if (GameCanvas.integrityTag8 != SplashCanvas.seedTable[8]) {
            return;
        }
        // Sets the bit in both the edge mask and the held mask; update() reads and clears them
        // between frames.
        final int mask = keyToMask(keyCode);
        GameCanvas.keyPressedMask |= mask;
        GameCanvas.keyState |= mask;
    }

    protected final void keyReleased(final int keyCode) {
        if (GameCanvas.integrityTag12 != SplashCanvas.seedTable[12]) {
            return;
        }
        // Clears only the held bit and leaves a pending press bit, so a press and release between
        // two snapshots still reads as pressed for one frame.
        final int mask = keyToMask(keyCode);
        GameCanvas.keyReleasedMask |= mask;
        GameCanvas.keyState &= ~mask;
    }

    protected final void pointerPressed(final int x, final int y) {
        if (GameCanvas.integrityTag10 != SplashCanvas.seedTable[10]) {
            return;
        }
        // The pointer acts as a key with bit 0x8000000 (134217728), the bit that hitTest checks.
        // The position is stored for the next snapshot.
        GameCanvas.keyPressedMask |= 0x8000000;
        GameCanvas.keyState |= 0x8000000;
        GameCanvas.pointerDragging = false;
        GameCanvas.pointerX = x;
        GameCanvas.pointerY = y;
    }

    protected final void pointerReleased(final int x, final int y) {
        if (GameCanvas.integrityTag10 != SplashCanvas.seedTable[10]) {
            return;
        }
        GameCanvas.keyReleasedMask |= 0x8000000;
        // 0xF7FFFFFF is the complement of 0x8000000, so only the pointer bit is cleared.
        GameCanvas.keyState &= 0xF7FFFFFF;
        GameCanvas.pointerDragging = false;
        GameCanvas.pointerX = x;
        GameCanvas.pointerY = y;
    }

    /**
     * Updates the position only. The press bit is left as it was, so a drag never counts as a new
     * press.
     */
    protected final void pointerDragged(final int x, final int y) {
        if (GameCanvas.integrityTag11 != SplashCanvas.seedTable[11]) {
            return;
        }
        GameCanvas.pointerDragging = true;
        GameCanvas.pointerX = x;
        GameCanvas.pointerY = y;
    }

    /**
     * Drops all input, both the masks being collected and the frame snapshots. update() calls it
     * every frame during transitions and loading, and showNotify calls it on return, so keys held
     * while the canvas was hidden do not stay down.
     */
    private static final void clearInput() {
        if (GameCanvas.integrityTag10 != SplashCanvas.seedTable[10]) {
            return;
        }
        GameCanvas.keyReleasedMask = (GameCanvas.keyPressedMask = GameCanvas.keyState = 0);
        GameCanvas.pointerDragging = false;
        GameCanvas.downKeys = (GameCanvas.pressedKeys = 0);
    }

    /**
     * pressedKeys holds the presses from the last frame's snapshot, so this is true only on the
     * frame a key went down.
     */
    public static final boolean isKeyPressed(final int mask) {
        if (GameCanvas.integrityTag8 != SplashCanvas.seedTable[8]) {
            return false;
        }
        return (GameCanvas.pressedKeys & mask) != 0x0;
    }

    /**
     * downKeys is the keyState snapshot, so this is true for every frame the key stays down.
     */
    public static final boolean isKeyDown(final int mask) {
        if (GameCanvas.integrityTag8 != SplashCanvas.seedTable[8]) {
            return false;
        }
        return (GameCanvas.downKeys & mask) != 0x0;
    }

    /**
     * True on the frame a key went down or while it is held. The press part catches taps released
     * before the snapshot, when downKeys is already clear.
     */
    public static final boolean isKeyActive(final int mask) {
        if (GameCanvas.integrityTag9 != SplashCanvas.seedTable[9]) {
            return false;
        }
        return ((GameCanvas.pressedKeys | GameCanvas.downKeys) & mask) != 0x0;
    }

    /**
     * True only on the frame the pointer went down and only if the snapshot position lies in the
     * rectangle, so a held press or a drag into the area does not count.
     */
    private static boolean hitTest(final int x, final int y, final int w, final int h) {
        if (GameCanvas.integrityTag9 != SplashCanvas.seedTable[9]) {
            return false;
        }
        return isKeyPressed(134217728) && CanvasUtils.pointInRect(GameCanvas.snapshotPointerX, GameCanvas.snapshotPointerY, x, y, w, h);
    }

    public static final void fillScreen(final Graphics graphics, final int fillColor) {
        if (GameCanvas.integrityTag13 != SplashCanvas.seedTable[13]) {
            return;
        }
        graphics.setColor(fillColor);
        // Covers only the play area; the letterbox bars outside it are drawn by paint.
        graphics.fillRect(GameCanvas.offsetX, GameCanvas.offsetY, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    public GameCanvas() {
        // Keeps the latest instance for the static loading and repaint calls.
        GameCanvas.instance = this;
    }

    public final void enterState() {
        // Has no body past the tag check. The loop calls these hooks only on currentScene, and
        // shown code never sets that to this canvas.
        if (GameCanvas.integrityTag13 != SplashCanvas.seedTable[13]) {
            return;
        }
    }

    /**
     * Runs only while showSplash is true, so assets and save slots load once, before the first
     * non-title scene. The loadingTarget increments drive the loading bar that run() animates.
     */
    private static void loadResources() {
        if (GameCanvas.integrityTag8 != SplashCanvas.seedTable[8]) {
            return;
        }
        // The image table is reallocated on every call, including calls made after the first
        // scene.
        GameCanvas.images = new Image[27];
        if (GameCanvas.showSplash) {
            // The first three images of loading.pak become the spinner frames that paint cycles
            // through; the resources are cleared right after.
            CanvasUtils.loadResources("/loading.pak");
            GameCanvas.loadingSprites = new ImageBank();
            for (int i = 0; i < 3; ++i) {
                GameCanvas.loadingSprites.add(CanvasUtils.getResourceImage(i));
            }
            CanvasUtils.clearResources();
            // Shows the loading screen from here on. The target increments below move the bar as
            // each stage finishes.
            startLoading();
            CanvasUtils.loadingTarget += 2;
            if (!loadSlots(0)) {
                resetSlots(0);
            }
            // Int 0 of slot 0 goes up by one on every such load and is saved straight away.
            ++GameCanvas.intSlots[0][0];
            // Passes byte 0 plus 8 through CanvasUtils.clamp with bounds 8 and 11 and takes the 8
            // off again. It uses the same offset as menu icons 8 to 11, which show the sound
            // level.
            setSlotByte(0, CanvasUtils.clamp(8 + GameCanvas.byteSlots[0][0], 8, 11) - 8);
            saveSlots(0);
            CanvasUtils.loadingTarget += 2;
            // Slot 1 is reset only when its record can't be read, so saved progress survives a
            // restart.
            if (!loadSlots(1)) {
                resetSlots(1);
                saveSlots(1);
            }
            CanvasUtils.loadResources("/sound.pak");
            // Five sounds, each adding 4 to the target as it is registered.
            for (int j = 0; j < 5; ++j) {
                CanvasUtils.loadingTarget += 4;
                SoundManager.addSound(j, -1);
            }
            // Sound level 0, 1, 2 or 3 becomes volume 0, 33, 66 or 100 through integer division.
            SoundManager.setVolume(100 * GameCanvas.byteSlots[0][0] / 3);
            CanvasUtils.clearResources();
        }
    }

    /**
     * Centres a play area of at most 240 by 320 inside the canvas. The shift binds after the
     * subtraction, so the offset is half the spare space: a 360 by 640 canvas gives a 240 by 320
     * area at offset 60, 160. The canvas size is only raised to the largest size seen, so a later,
     * smaller report keeps the old values.
     */
    protected final synchronized void sizeChanged(final int width, final int height) {
        if (GameCanvas.integrityTag10 != SplashCanvas.seedTable[10]) {
            return;
        }
        GameCanvas.canvasWidth = Math.max(width, GameCanvas.canvasWidth);
        GameCanvas.canvasHeight = Math.max(height, GameCanvas.canvasHeight);
        GameCanvas.screenWidth = ((GameCanvas.canvasWidth > 240) ? 240 : GameCanvas.canvasWidth);
        GameCanvas.screenHeight = ((GameCanvas.canvasHeight > 320) ? 320 : GameCanvas.canvasHeight);
        GameCanvas.offsetX = GameCanvas.canvasWidth - GameCanvas.screenWidth >> 1;
        GameCanvas.offsetY = GameCanvas.canvasHeight - GameCanvas.screenHeight >> 1;
    }

    // Runs the main loop until the game quits.
    public final void update() {
        if (GameCanvas.integrityTag11 != SplashCanvas.seedTable[11]) {
            return;
        }
        // Shows the canvas in full-screen mode, then applies the current size directly so the play
        // area is set before the first frame.
        Display.getDisplay(CanvasUtils.midlet).setCurrent(this);
        this.setFullScreenMode(true);
        GameCanvas.alphaLevels = Display.getDisplay(CanvasUtils.midlet).numAlphaLevels();
        this.sizeChanged(this.getWidth(), this.getHeight());
        try {
            while (!GameCanvas.quit) {
                final long frameStart = System.currentTimeMillis();
                // During a transition or loading, input is wiped every frame so nothing typed then
                // reaches the scene.
                if (GameCanvas.transitionState != 0 || GameCanvas.loadingActive) {
                    clearInput();
                } else {
                    // Input snapshot for this frame; the collecting masks restart empty for the
                    // next one.
                    GameCanvas.pressedKeys = GameCanvas.keyPressedMask;
                    GameCanvas.downKeys = GameCanvas.keyState;
                    GameCanvas.snapshotPointerX = GameCanvas.pointerX;
                    GameCanvas.snapshotPointerY = GameCanvas.pointerY;
                    GameCanvas.keyPressedMask = 0;
                    GameCanvas.keyReleasedMask = 0;
                }
                // Scene work pauses while the screen is being covered (state 2). When covering
                // completes, paint switches to state 1 with progress 0, so the swap below runs
                // behind a fully covered screen.
                if (GameCanvas.transitionState != 2 && !GameCanvas.loadingActive) {
                    if (GameCanvas.nextScene >= 0) {
                        // Menu assets and overlay buttons are dropped before every scene build, so
                        // a new scene starts without the old menu.
                        clearMenu();
                        GameCanvas.currentScene = null;
                        CanvasUtils.setFontSize(Font.SIZE_SMALL);
                        GameCanvas.frameDelay = 66;
                        // The title scene skips asset loading; any other scene triggers it, and it
                        // loads only while showSplash holds.
                        if (GameCanvas.nextScene != 1) {
                            loadResources();
                        }
                        // Stays -1 until a pending state id is delivered below.
                        GameCanvas.currentSceneId = -1;
                        switch (GameCanvas.nextScene) {
                            case 1: {
                                GameCanvas.currentScene = new TitleScene();
                                break;
                            }
                            case 2: {
                                GameCanvas.currentScene = new IntroScene();
                                break;
                            }
                            case 6: {
                                GameCanvas.currentScene = new GameScreen();
                                break;
                            }
                            case 10: {
                                GameCanvas.currentScene = new ResultScene();
                                break;
                            }
                            // An unknown scene id quits the game: the loop ends and releases
                            // the sound. This includes 0, which menu choice 2 requests.
                            default: {
                                // Ends the loop on the next condition check; the continue skips
                                // the rest of this frame.
                                GameCanvas.quit = true;
                                setTransition(2);
                                continue;
                            }
                        }
                        // showSplash stays true through any number of title scenes and clears once
                        // another scene exists.
                        if (GameCanvas.nextScene != 1) {
                            GameCanvas.showSplash = false;
                        }
                        GameCanvas.nextScene = -1;
                    }
                    // A state id is delivered after any scene build, so a newly built scene gets
                    // enterState before its first update, and requestSceneNow reaches the existing
                    // scene.
                    if (GameCanvas.pendingScene >= 0) {
                        GameCanvas.currentSceneId = GameCanvas.pendingScene;
                        GameCanvas.pendingScene = -1;
                        GameCanvas.currentScene.enterState();
                    }
                    GameCanvas.currentScene.update();
                }
                // serviceRepaints makes paint finish before the frame is timed, so transition
                // steps and frames keep pace.
                this.repaint();
                this.serviceRepaints();
                ++CanvasUtils.counter;
                long elapsed;
                // Sleeps out the rest of the frame. For example, a 20 ms frame with a 66 ms delay
                // sleeps 46 ms, and an over-long frame only yields.
                if ((elapsed = System.currentTimeMillis() - frameStart) < GameCanvas.frameDelay) {
                    Thread.sleep(GameCanvas.frameDelay - elapsed);
                } else {
                    Thread.yield();
                }
            }
            SoundManager.release();
        } catch (Exception ex) {}
    }

    /**
     * Starts a phase: 2 covers the screen and 1 uncovers it. With type -1 there is no effect and
     * the state drops to 0 at once, so a requested scene change happens on the next frame. When
     * randomizing, a new type is drawn for each phase, so the cover and uncover phases may differ.
     * transitionSteps has seven entries, one for each type 0 to 6.
     */
    private static final void setTransition(final int direction) {
        if (GameCanvas.integrityTag12 != SplashCanvas.seedTable[12]) {
            return;
        }
        if (GameCanvas.transitionType == -1) {
            GameCanvas.transitionState = 0;
            return;
        }
        GameCanvas.transitionState = direction;
        GameCanvas.transitionProgress = 0;
        if (GameCanvas.transitionRandomize) {
            GameCanvas.transitionType = CanvasUtils.randomRange(0, 6);
        }
        GameCanvas.transitionTotal = GameCanvas.transitionSteps[GameCanvas.transitionType];
    }

    /**
     * Builds the given scene with state id 0 behind a transition.
     */
    public static final void changeScene(final int sceneId) {
        if (GameCanvas.integrityTag9 != SplashCanvas.seedTable[9]) {
            return;
        }
        requestScene(sceneId, 0);
    }

    /**
     * Records the scene to build and the state id to deliver, then starts covering; update() acts
     * on both once the cover phase ends.
     */
    public static final void requestScene(final int sceneId, final int followScene) {
        if (GameCanvas.integrityTag12 != SplashCanvas.seedTable[12]) {
            return;
        }
        GameCanvas.nextScene = sceneId;
        GameCanvas.pendingScene = followScene;
        setTransition(2);
    }

    /**
     * No transition. The id is delivered on the next frame that scene work runs.
     */
    public static final void setPendingScene(final int sceneId) {
        if (GameCanvas.integrityTag9 != SplashCanvas.seedTable[9]) {
            return;
        }
        GameCanvas.pendingScene = sceneId;
    }

    /**
     * Keeps the current scene but delivers a new state id behind a transition.
     */
    public static final void requestSceneNow(final int sceneId) {
        if (GameCanvas.integrityTag13 != SplashCanvas.seedTable[13]) {
            return;
        }
        GameCanvas.pendingScene = sceneId;
        setTransition(2);
    }

    /**
     * Starts the loading thread, run(). loadingTarget is the target percentage that the bar eases
     * toward, and it is reset to 0 here.
     */
    private static void startLoading() {
        // Resets target and progress before the thread starts, so the bar always begins empty; the
        // immediate repaint shows the loading screen at once.
        if (GameCanvas.integrityTag10 != SplashCanvas.seedTable[10]) {
            return;
        }
        CanvasUtils.loadingTarget = 0;
        GameCanvas.loadingProgress = 0;
        GameCanvas.loadingActive = true;
        new Thread(GameCanvas.instance).start();
        GameCanvas.instance.repaint();
        GameCanvas.instance.serviceRepaints();
    }

    public static void finishLoading() {
        if (GameCanvas.integrityTag8 != SplashCanvas.seedTable[8]) {
            return;
        }
        // Starts a fresh loading screen and moves its target forward in eight steps.
        startLoading();
        CanvasUtils.loadingTarget += 2;
        CanvasUtils.loadingTarget += 10;
        CanvasUtils.loadingTarget += 20;
        CanvasUtils.loadingTarget += 20;
        CanvasUtils.loadingTarget += 15;
        CanvasUtils.loadingTarget += 10;
        CanvasUtils.loadingTarget += 10;
        CanvasUtils.loadingTarget += 5;
    }

    /**
     * Loading-bar thread. Each tick, progress moves a quarter of the remaining gap toward
     * loadingTarget, and always by at least 1. For example, going from 0 to 40 runs 10, 17, 22
     * and so on. paint ends loading once progress reaches 100, so a target below 100 keeps this
     * thread, and input, blocked.
     */
    public final void run() {
        if (GameCanvas.integrityTag13 != SplashCanvas.seedTable[13]) {
            return;
        }
        long elapsed;
        // The loop ends when paint clears loadingActive on reaching 100.
        for (long now = System.currentTimeMillis(); GameCanvas.loadingActive; now = System.currentTimeMillis()) {
            // Moves progress by a quarter of the remaining gap, but at least 1, and never past the
            // target.
            if ((GameCanvas.loadingProgress += Math.max(1, CanvasUtils.loadingTarget - GameCanvas.loadingProgress >> 2)) > CanvasUtils.loadingTarget) {
                GameCanvas.loadingProgress = CanvasUtils.loadingTarget;
            }
            this.repaint();
            this.serviceRepaints();
            try {
                elapsed = System.currentTimeMillis() - now;
                // Sleeps for the rest of the frame time, at least 1 ms, so the thread always gives
                // up the processor.
                Thread.sleep(Math.max(1L, GameCanvas.frameDelay - elapsed));
            } catch (InterruptedException ex) {}
        }
    }

    /**
     * Fills the letterbox bars in black, clips to the play area, and draws one of three things:
     * the loading screen alone, or the scene with its overlays and then any transition on top. For
     * a 360 by 640 canvas with a 240 by 320 area, the bars are 160 px tall above and below and 60
     * px wide on each side.
     */
    public final void paint(final Graphics graphics) {
        if (GameCanvas.integrityTag11 != SplashCanvas.seedTable[11]) {
            return;
        }
        graphics.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
        graphics.setColor(-16777216);
        final int y = GameCanvas.canvasHeight - GameCanvas.screenHeight >> 1;
        if (GameCanvas.screenHeight < GameCanvas.canvasHeight) {
            graphics.fillRect(0, 0, GameCanvas.canvasWidth, y);
            graphics.fillRect(0, GameCanvas.screenHeight + y, GameCanvas.canvasWidth, GameCanvas.canvasHeight - GameCanvas.screenHeight - y);
        }
        if (GameCanvas.screenWidth < GameCanvas.canvasWidth) {
            final int x = GameCanvas.canvasWidth - GameCanvas.screenWidth >> 1;
            graphics.fillRect(0, y, x, GameCanvas.screenHeight);
            graphics.fillRect(x + GameCanvas.screenWidth, y, GameCanvas.canvasWidth - GameCanvas.screenWidth - x, GameCanvas.screenHeight);
        }
        graphics.setClip(GameCanvas.offsetX, GameCanvas.offsetY, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // Loading returns before the scene and transition code, so transitions pause while
        // loading.
        if (GameCanvas.loadingActive) {
            fillScreen(graphics, -16777216);
            final int x2 = GameCanvas.offsetX + 1;
            final int y2 = GameCanvas.offsetY + (GameCanvas.screenHeight - (GameCanvas.screenHeight >> 2));
            final int width = GameCanvas.screenWidth - 2;
            CanvasUtils.drawFrame(graphics, x2, y2, width, 8, 1, -65536);
            // The inner bar is 4 px narrower than the frame: on a 240 px screen the frame is 238
            // wide, and 50 percent fills 234 * 50 / 100 = 117 px.
            CanvasUtils.fillColorRect(graphics, x2 + 2, y2 + 2, (width - 4) * GameCanvas.loadingProgress / 100, 4, -45233);
            final int centerX = GameCanvas.offsetX + (GameCanvas.screenWidth >> 1);
            final int centerY = GameCanvas.offsetY + (GameCanvas.screenHeight >> 1) - 20;
            // The spinner turns 5 degrees per paint and wraps at 360.
            if ((GameCanvas.spinAngle += 5) >= 360) {
                GameCanvas.spinAngle = 0;
            }
            // The post-increment test makes the frame run 1, 2, 0, 1, and so on, which stays
            // within the three spinner images.
            if (this.spinFrame++ >= 2) {
                this.spinFrame = 0;
            }
            // First triangle: points at 0, 120 and 240 degrees on a 50 px radius around a centre
            // 20 px above the middle of the screen.
            GameCanvas.orbitX1 = (int) (centerX + Math.cos(Math.toRadians(GameCanvas.spinAngle)) * 50.0);
            GameCanvas.orbitY1 = (int) (centerY + Math.sin(Math.toRadians(GameCanvas.spinAngle)) * 50.0);
            GameCanvas.orbitX2 = (int) (centerX + Math.cos(Math.toRadians(GameCanvas.spinAngle + 120)) * 50.0);
            GameCanvas.orbitY2 = (int) (centerY + Math.sin(Math.toRadians(GameCanvas.spinAngle + 120)) * 50.0);
            GameCanvas.orbitX3 = (int) (centerX + Math.cos(Math.toRadians(GameCanvas.spinAngle + 240)) * 50.0);
            GameCanvas.orbitY3 = (int) (centerY + Math.sin(Math.toRadians(GameCanvas.spinAngle + 240)) * 50.0);
            CanvasUtils.drawColoredLine(graphics, GameCanvas.orbitX1, GameCanvas.orbitY1, GameCanvas.orbitX2, GameCanvas.orbitY2, -16711936);
            CanvasUtils.drawColoredLine(graphics, GameCanvas.orbitX2, GameCanvas.orbitY2, GameCanvas.orbitX3, GameCanvas.orbitY3, -16711936);
            CanvasUtils.drawColoredLine(graphics, GameCanvas.orbitX3, GameCanvas.orbitY3, GameCanvas.orbitX1, GameCanvas.orbitY1, -16711936);
            GameCanvas.loadingSprites.drawImage(graphics, this.spinFrame, GameCanvas.orbitX1 - GameCanvas.loadingSprites.getImageWidth(0), GameCanvas.orbitY1 - GameCanvas.loadingSprites.getImageHeight(0));
            GameCanvas.loadingSprites.drawImage(graphics, this.spinFrame, GameCanvas.orbitX2 - GameCanvas.loadingSprites.getImageWidth(0), GameCanvas.orbitY2 - GameCanvas.loadingSprites.getImageHeight(0));
            GameCanvas.loadingSprites.drawImage(graphics, this.spinFrame, GameCanvas.orbitX3 - GameCanvas.loadingSprites.getImageWidth(0), GameCanvas.orbitY3 - GameCanvas.loadingSprites.getImageHeight(0));
            // Second triangle, turned 60 degrees from the first. Together they make a six-pointed
            // figure, with a spinner sprite drawn at each point.
            GameCanvas.orbitX1 = (int) (centerX + Math.cos(Math.toRadians(GameCanvas.spinAngle + 60)) * 50.0);
            GameCanvas.orbitY1 = (int) (centerY + Math.sin(Math.toRadians(GameCanvas.spinAngle + 60)) * 50.0);
            GameCanvas.orbitX2 = (int) (centerX + Math.cos(Math.toRadians(GameCanvas.spinAngle + 180)) * 50.0);
            GameCanvas.orbitY2 = (int) (centerY + Math.sin(Math.toRadians(GameCanvas.spinAngle + 180)) * 50.0);
            GameCanvas.orbitX3 = (int) (centerX + Math.cos(Math.toRadians(GameCanvas.spinAngle + 300)) * 50.0);
            GameCanvas.orbitY3 = (int) (centerY + Math.sin(Math.toRadians(GameCanvas.spinAngle + 300)) * 50.0);
            CanvasUtils.drawColoredLine(graphics, GameCanvas.orbitX2, GameCanvas.orbitY2, GameCanvas.orbitX3, GameCanvas.orbitY3, -16711936);
            CanvasUtils.drawColoredLine(graphics, GameCanvas.orbitX3, GameCanvas.orbitY3, GameCanvas.orbitX1, GameCanvas.orbitY1, -16711936);
            CanvasUtils.drawColoredLine(graphics, GameCanvas.orbitX1, GameCanvas.orbitY1, GameCanvas.orbitX2, GameCanvas.orbitY2, -16711936);
            GameCanvas.loadingSprites.drawImage(graphics, this.spinFrame, GameCanvas.orbitX2 - GameCanvas.loadingSprites.getImageWidth(0), GameCanvas.orbitY2 - GameCanvas.loadingSprites.getImageHeight(0));
            GameCanvas.loadingSprites.drawImage(graphics, this.spinFrame, GameCanvas.orbitX3 - GameCanvas.loadingSprites.getImageWidth(0), GameCanvas.orbitY3 - GameCanvas.loadingSprites.getImageHeight(0));
            GameCanvas.loadingSprites.drawImage(graphics, this.spinFrame, GameCanvas.orbitX1 - GameCanvas.loadingSprites.getImageWidth(0), GameCanvas.orbitY1 - GameCanvas.loadingSprites.getImageHeight(0));
            CanvasUtils.drawEllipseOutline(graphics, centerX, centerY, 100, 100, 0, 360, -2891712);
            CanvasUtils.drawEllipseOutline(graphics, centerX, centerY, 115, 115, 0, 360, -2891712);
            // The number and the percent sign are drawn as two separate strings, the number 20 px
            // further left.
            CanvasUtils.drawAlignedString(graphics, String.valueOf(GameCanvas.loadingProgress), -65536, -16777216, GameCanvas.offsetX, GameCanvas.offsetY, GameCanvas.screenWidth - 20, GameCanvas.screenHeight - 20, 0, 40);
            CanvasUtils.drawAlignedString(graphics, "%", -65536, -16777216, GameCanvas.offsetX, GameCanvas.offsetY, GameCanvas.screenWidth, GameCanvas.screenHeight - 20, 0, 40);
            // This is the only place that ends loading, and it also stops the loop in run(), so a
            // finished load must bring the target to 100.
            if (GameCanvas.loadingProgress >= 100) {
                GameCanvas.loadingActive = false;
            }
            return;
        }
        if (GameCanvas.currentScene != null) {
            GameCanvas.currentScene.paintScene(graphics);
        }
        if (GameCanvas.showOverlays) {
            paintOverlays(graphics);
        }
        // Each type draws from the same measure: progress during covering (state 2), or total
        // minus progress during uncovering, so the uncover phase plays the cover effect backwards.
        if (GameCanvas.transitionState != 0) {
            switch (GameCanvas.transitionType) {
                case 0: {
                    // Squares on a 16 px grid grow from the centre of each cell. For example,
                    // progress 4 of 8 gives 8 px squares inset by 4. The loops include the final
                    // partial row and column.
                    final int particleSize = 16 * ((GameCanvas.transitionState == 2) ? GameCanvas.transitionProgress : (GameCanvas.transitionTotal - GameCanvas.transitionProgress)) / GameCanvas.transitionTotal;
                    for (int i = GameCanvas.screenHeight / 16; i >= 0; --i) {
                        for (int j = GameCanvas.screenWidth / 16; j >= 0; --j) {
                            CanvasUtils.fillColorRect(graphics, GameCanvas.offsetX + (j << 4) + (16 - particleSize) / 2, GameCanvas.offsetY + (i << 4) + (16 - particleSize) / 2, particleSize, particleSize, GameCanvas.transitionColor);
                        }
                    }
                    break;
                }
                case 1: {
                    // Bars close in from the top and bottom. Each reaches (height + 1) / 2, so
                    // together they cover an odd height too: with height 320 and total 10,
                    // progress 5 gives 321 * 5 / 20 = 80 px each.
                    final int half = (GameCanvas.screenHeight + 1) * ((GameCanvas.transitionState == 2) ? GameCanvas.transitionProgress : (GameCanvas.transitionTotal - GameCanvas.transitionProgress)) / (GameCanvas.transitionTotal << 1);
                    CanvasUtils.fillColorRect(graphics, GameCanvas.offsetX, GameCanvas.offsetY, GameCanvas.screenWidth, half, GameCanvas.transitionColor);
                    CanvasUtils.fillColorRect(graphics, GameCanvas.offsetX, GameCanvas.offsetY + GameCanvas.screenHeight - half, GameCanvas.screenWidth, half, GameCanvas.transitionColor);
                    break;
                }
                case 2: {
                    // The same closing bars, from the left and right.
                    final int half = (GameCanvas.screenWidth + 1) * ((GameCanvas.transitionState == 2) ? GameCanvas.transitionProgress : (GameCanvas.transitionTotal - GameCanvas.transitionProgress)) / (GameCanvas.transitionTotal << 1);
                    CanvasUtils.fillColorRect(graphics, GameCanvas.offsetX, GameCanvas.offsetY, half, GameCanvas.screenHeight, GameCanvas.transitionColor);
                    CanvasUtils.fillColorRect(graphics, GameCanvas.offsetX + GameCanvas.screenWidth - half, GameCanvas.offsetY, half, GameCanvas.screenHeight, GameCanvas.transitionColor);
                    break;
                }
                case 3: {
                    // A full-screen fill whose alpha rises from 0 to 255, keeping
                    // transitionColor's RGB. Progress 4 of 8 gives alpha 127.
                    final int alpha = 255 * ((GameCanvas.transitionState == 2) ? GameCanvas.transitionProgress : (GameCanvas.transitionTotal - GameCanvas.transitionProgress)) / GameCanvas.transitionTotal;
                    CanvasUtils.fillColorRect(graphics, GameCanvas.offsetX, GameCanvas.offsetY, GameCanvas.screenWidth, GameCanvas.screenHeight, alpha << 24 | (GameCanvas.transitionColor & 0xFFFFFF));
                    break;
                }
                case 4: {
                    int width5;
                    int height4;
                    if (GameCanvas.transitionState == 1) {
                        // A centred ellipse that grows to 1.5 times the screen size, enough to
                        // cover the corners. A 240 px width with total 8 reaches 240 * 3 * 8 / 16
                        // = 360.
                        width5 = GameCanvas.screenWidth * 3 * (GameCanvas.transitionTotal - GameCanvas.transitionProgress) / (GameCanvas.transitionTotal << 1);
                        height4 = GameCanvas.screenHeight * 3 * (GameCanvas.transitionTotal - GameCanvas.transitionProgress) / (GameCanvas.transitionTotal << 1);
                    } else {
                        width5 = GameCanvas.screenWidth * 3 * GameCanvas.transitionProgress / (GameCanvas.transitionTotal << 1);
                        height4 = GameCanvas.screenHeight * 3 * GameCanvas.transitionProgress / (GameCanvas.transitionTotal << 1);
                    }
                    graphics.setColor(GameCanvas.transitionColor);
                    graphics.fillArc(GameCanvas.offsetX + (GameCanvas.screenWidth - width5 >> 1), GameCanvas.offsetY + (GameCanvas.screenHeight - height4 >> 1), width5, height4, 0, 360);
                    break;
                }
                case 5: {
                    int numStrips = 10;
                    int stripHeight;
                    // Horizontal strips of height / 10 pixels, with one more strip when that
                    // leaves a remainder: a height of 315 gives 31 px strips and 11 strips.
                    if ((stripHeight = GameCanvas.screenHeight / 10) * 10 < GameCanvas.screenHeight) {
                        ++numStrips;
                    }
                    for (int i = 0; i <= numStrips; ++i) {
                        // Strip i starts growing at progress i and grows over total minus strip
                        // count steps, so the strips fill in a staggered way. With height 320 and
                        // total 16, the divisor is 6 and strip 0 is 16 px deep at progress 3.
                        final int stripSize = stripHeight * (GameCanvas.transitionProgress - i) / (GameCanvas.transitionTotal - numStrips);
                        if (GameCanvas.transitionState == 1) {
                            CanvasUtils.fillColorRect(graphics, GameCanvas.offsetX, GameCanvas.offsetY + stripSize + i * stripHeight, GameCanvas.screenWidth, stripHeight - stripSize, GameCanvas.transitionColor);
                        } else {
                            CanvasUtils.fillColorRect(graphics, GameCanvas.offsetX, GameCanvas.offsetY + i * stripHeight, GameCanvas.screenWidth, stripSize, GameCanvas.transitionColor);
                        }
                    }
                    break;
                }
                case 6: {
                    int numStrips = 10;
                    int stripWidth;
                    // The same staggered pattern with vertical strips of width / 10.
                    if ((stripWidth = GameCanvas.screenWidth / 10) * 10 < GameCanvas.screenWidth) {
                        ++numStrips;
                    }
                    for (int i = 0; i <= numStrips; ++i) {
                        final int stripSize = stripWidth * (GameCanvas.transitionProgress - i) / (GameCanvas.transitionTotal - numStrips);
                        if (GameCanvas.transitionState == 1) {
                            CanvasUtils.fillColorRect(graphics, GameCanvas.offsetX + stripSize + i * stripWidth, GameCanvas.offsetY, stripWidth - stripSize, GameCanvas.screenHeight, GameCanvas.transitionColor);
                        } else {
                            CanvasUtils.fillColorRect(graphics, GameCanvas.offsetX + i * stripWidth, GameCanvas.offsetY, stripSize, GameCanvas.screenHeight, GameCanvas.transitionColor);
                        }
                    }
                    break;
                }
                default: {
                    // A type with no effect ends the transition on this paint.
                    GameCanvas.transitionState = 0;
                    break;
                }
            }
            // A finished cover phase starts the uncover phase and a finished uncover phase ends
            // the transition. The steps advance once per paint, so their speed follows the repaint
            // rate.
            if (GameCanvas.transitionProgress >= GameCanvas.transitionTotal) {
                if (GameCanvas.transitionState == 2) {
                    setTransition(1);
                } else {
                    GameCanvas.transitionState = 0;
                }
            } else if ((GameCanvas.transitionProgress += GameCanvas.transitionSpeed) > GameCanvas.transitionTotal) {
                GameCanvas.transitionProgress = GameCanvas.transitionTotal;
            }
        }
    }

    public final void hideNotify() {
        if (GameCanvas.integrityTag12 != SplashCanvas.seedTable[12]) {
            return;
        }
        // Stops sound whenever the canvas is hidden, and marks it hidden.
        SoundManager.stop();
        if (!GameCanvas.hidden) {
            GameCanvas.hidden = true;
        }
    }

    public final void showNotify() {
        if (GameCanvas.integrityTag8 != SplashCanvas.seedTable[8]) {
            return;
        }
        // Drops any input collected before or while the canvas was hidden.
        clearInput();
    }

    /**
     * Sets up the carousel for a menu type and loads its 18 images from menu.pak. When percent is
     * above prevProgress, it also drives the loading bar across that range, starting loading if
     * prevProgress is 0. From 0 to 100 the target goes to 5, then 35, then 65, and finally to
     * exactly 100, which ends loading.
     */
    public static void showMenu(final int menuType, final int prevProgress, final int percent) {
        if (GameCanvas.integrityTag11 != SplashCanvas.seedTable[11]) {
            return;
        }
        final int delta;
        final boolean updateLoading;
        if (updateLoading = ((delta = percent - prevProgress) > 0)) {
            if (prevProgress == 0) {
                startLoading();
            }
            CanvasUtils.loadingTarget += delta * 5 / 100;
        }
        // The carousel centre follows the current play area.
        GameCanvas.menuCenterX = GameCanvas.offsetX + (GameCanvas.screenWidth >> 1);
        GameCanvas.menuCenterY = GameCanvas.offsetY + GameCanvas.screenHeight - 36;
        GameCanvas.menuPending = 0;
        GameCanvas.menuGroup = GameCanvas.menuType = (byte) menuType;
        GameCanvas.menuIndex = 0;
        GameCanvas.savedMenuType = GameCanvas.menuType;
        GameCanvas.savedMenuIndex = 0;
        if (updateLoading) {
            CanvasUtils.loadingTarget += delta * 30 / 100;
        }
        CanvasUtils.loadResources("/menu.pak");
        GameCanvas.menuSprites = new ImageBank();
        for (int i = 0; i < 18; ++i) {
            GameCanvas.menuSprites.add(CanvasUtils.getResourceImage(i));
        }
        CanvasUtils.clearResources();
        if (updateLoading) {
            CanvasUtils.loadingTarget += delta * 30 / 100;
        }
        // One group per menuKeys entry. Groups that are not built stay null, and the searches in
        // updateMenu skip them.
        GameCanvas.menuItems = new byte[GameCanvas.menuKeys.length][];
        buildMenuItems();
        if (updateLoading) {
            CanvasUtils.loadingTarget = percent;
        }
    }

    /**
     * update() calls this before every scene build; it releases the menu images and items and
     * removes all overlay buttons.
     */
    public static void clearMenu() {
        if (GameCanvas.integrityTag12 != SplashCanvas.seedTable[12]) {
            return;
        }
        GameCanvas.menuSprites = null;
        GameCanvas.menuItems = null;
        GameCanvas.overlays = new Sprite[0];
    }

    /**
     * Builds the root group for menu type 0 or 2 and always rebuilds group 1. Group 1 holds a
     * single item, 8 plus the sound level, so its icon and value change with the level; any other
     * menu type leaves its root group null.
     */
    private static void buildMenuItems() {
        if (GameCanvas.integrityTag9 != SplashCanvas.seedTable[9]) {
            return;
        }
        switch (GameCanvas.menuType) {
            case 0: {
                // Item 4 appears only when int 0 of slot 1 is zero or more; a freshly reset slot
                // holds -1.
                if (GameCanvas.intSlots[1][0] < 0) {
                    GameCanvas.menuItems[0] = new byte[] { 3, 7, 5, 6, 2 };
                    break;
                }
                GameCanvas.menuItems[0] = new byte[] { 4, 3, 7, 5, 6, 2 };
                break;
            }

            case 2: {
                GameCanvas.menuItems[2] = new byte[] { 0, 1, 7, 5, 6 };
                break;
            }
        }
        GameCanvas.menuItems[1] = new byte[] { (byte) (8 + GameCanvas.byteSlots[0][0]) };
    }

    /**
     * Adds the confirm button (image 14) only when includePrimary is true, and always adds the
     * back button (image 15). Both are sized from image 14, so the two images should match in
     * size.
     */
    private static final void buildMenuOverlays(final boolean includePrimary, final boolean includeSecondary) {
        if (GameCanvas.integrityTag12 != SplashCanvas.seedTable[12]) {
            return;
        }
        CanvasUtils.setFontSize(Font.SIZE_SMALL);
        final int iconWidth = GameCanvas.menuSprites.getImageWidth(14);
        final int iconHeight = GameCanvas.menuSprites.getImageHeight(14);
        final int drawX = GameCanvas.offsetX + 1;
        final int drawY = GameCanvas.offsetY + 1;
        final int width = GameCanvas.screenWidth - 2;
        final int height = GameCanvas.screenHeight - 2;
        if (includePrimary) {
            addOverlay(new Sprite(Sprite.confirmButton, GameCanvas.menuSprites.images[14]), iconWidth, iconHeight, drawX, drawY, width, height, 36);
        }
        addOverlay(new Sprite(Sprite.backButton, GameCanvas.menuSprites.images[15]), iconWidth, iconHeight, drawX, drawY, width, height, 40);
    }

    /**
     * Sizes and places the sprite within the given area using the style value, then appends it to
     * the overlay list, growing the list by one.
     */
    public static final void addOverlay(final Sprite element, final int iconWidth, final int iconHeight, final int drawX, final int drawY, final int width, final int height, final int style) {
        if (GameCanvas.integrityTag12 != SplashCanvas.seedTable[12]) {
            return;
        }
        element.setSize(iconWidth, iconHeight);
        element.updateScreenPosition(drawX, drawY, width, height, style);
        final int length = GameCanvas.overlays.length;
        GameCanvas.overlays = Sprite.growArray(GameCanvas.overlays, length, 1);
        GameCanvas.overlays[length] = element;
    }

    public static final void clearOverlays() {
        if (GameCanvas.integrityTag8 != SplashCanvas.seedTable[8]) {
            return;
        }
        // Starts a new, empty list; the old buttons no longer paint or take hits.
        GameCanvas.overlays = new Sprite[0];
    }

    /**
     * True when the pointer went down this frame inside a button with this id.
     */
    public static final boolean isOverlayHit(final int type) {
        if (GameCanvas.integrityTag11 != SplashCanvas.seedTable[11]) {
            return false;
        }
        // Checks from the newest overlay back.
        for (int i = GameCanvas.overlays.length - 1; i >= 0; --i) {
            if (GameCanvas.overlays[i].id == type && hitTest(GameCanvas.overlays[i].screenX, GameCanvas.overlays[i].screenY, GameCanvas.overlays[i].width, GameCanvas.overlays[i].height)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws from the last button to the first, so overlays[0] ends up on top.
     */
    private static final void paintOverlays(final Graphics graphics) {
        if (GameCanvas.integrityTag9 != SplashCanvas.seedTable[9]) {
            return;
        }
        for (int i = GameCanvas.overlays.length - 1; i >= 0; --i) {
            GameCanvas.overlays[i].draw(graphics);
        }
    }

    /**
     * Runs one frame of the menu and returns -1 when nothing was chosen, -2 when back is pressed
     * on the root group, or the value of the item chosen. Choices that this method handles itself,
     * such as the sound settings, are still returned. A pending mode is applied first: all buttons
     * are rebuilt, and modes 1 and 2 create a scrolling text widget.
     */
    public static int updateMenu() {
        if (GameCanvas.integrityTag8 != SplashCanvas.seedTable[8]) {
            return 0;
        }
        if (GameCanvas.menuPending >= 0) {
            GameCanvas.menuMode = GameCanvas.menuPending;
            GameCanvas.menuPending = -1;
            GameCanvas.menuWidget = null;
            GameCanvas.overlays = new Sprite[0];
            switch (GameCanvas.menuMode) {
                case 0: {
                    buildMenuOverlays(true, true);
                    break;
                }

                case 1: {
                    buildMenuOverlays(false, true);
                    // The back button is the only overlay here, so overlays[0] is it, and the text
                    // area stops above it.
                    GameCanvas.menuWidget = new MenuWidget(0, GameCanvas.screenWidth, GameCanvas.screenHeight - 1 - GameCanvas.overlays[0].height, -1, -16777216, 0, 0);
                    GameCanvas.menuWidget.setText(CanvasUtils.decodeUtf8(CanvasUtils.readResourceEntry("/menu.pak", 18)));
                    break;
                }

                case 2: {
                    buildMenuOverlays(false, true);
                    GameCanvas.menuWidget = new MenuWidget(2, GameCanvas.screenWidth, GameCanvas.screenHeight - 1 - GameCanvas.overlays[0].height, -1, -16777216, 0, 0);
                    GameCanvas.menuWidget.setText(GameCanvas.pendingText);
                    GameCanvas.menuWidget.style = 3;
                    break;
                }
            }
        }
        byte result = -1;
        switch (GameCanvas.menuMode) {
            case 0: {
                final byte prevIndex = GameCanvas.menuIndex;
                // Recomputed from the frame counter each frame, so the arrow hit boxes move with
                // what paintMenu draws.
                GameCanvas.menuSpread = 50 + (FixedMath.scale(CanvasUtils.counter << 10) >> 4);
                // Back is the key with bit 131072, the back button, or confirm on an item with
                // value 0. Item 0 appears in the type 2 root group, so confirming it acts like
                // back.
                if (isKeyPressed(131072) || isOverlayHit(Sprite.backButton) || (GameCanvas.menuItems[GameCanvas.menuGroup][GameCanvas.menuIndex] == 0 && (isKeyPressed(327712) || isOverlayHit(Sprite.confirmButton)))) {
                    if (GameCanvas.soundPending) {
                        GameCanvas.soundPending = false;
                        saveSlots(0);
                    }
                    // Back from a subgroup finds the item that opened it. For example, from group
                    // 1 it searches for value 7, which in root list 3, 7, 5, 6, 2 returns to group
                    // 0 at index 1.
                    if (GameCanvas.menuGroup != GameCanvas.menuType) {
                        boolean matched = false;
                        for (byte groupIndex = 0; groupIndex < GameCanvas.menuItems.length; ++groupIndex) {
                            if (GameCanvas.menuItems[groupIndex] != null) {
                                for (byte itemIndex = 0; itemIndex < GameCanvas.menuItems[groupIndex].length; ++itemIndex) {
                                    if (GameCanvas.menuItems[groupIndex][itemIndex] == GameCanvas.menuKeys[GameCanvas.menuGroup]) {
                                        GameCanvas.menuGroup = groupIndex;
                                        GameCanvas.menuIndex = itemIndex;
                                        matched = true;
                                        break;
                                    }
                                }
                                if (matched) {
                                    break;
                                }
                            }
                        }
                    } else {
                        result = -2;
                    }
                } else if (isKeyPressed(327712) || isOverlayHit(Sprite.confirmButton)) {
                    boolean matchedGroup = false;
                    for (byte groupIndex = 0; groupIndex < GameCanvas.menuKeys.length; ++groupIndex) {
                        if (GameCanvas.menuItems[GameCanvas.menuGroup][GameCanvas.menuIndex] == GameCanvas.menuKeys[groupIndex] && GameCanvas.menuItems[groupIndex] != null) {
                            GameCanvas.menuGroup = groupIndex;
                            GameCanvas.menuIndex = 0;
                            matchedGroup = true;
                            break;
                        }
                    }
                    if (!matchedGroup) {
                        final byte choice = GameCanvas.menuItems[GameCanvas.menuGroup][GameCanvas.menuIndex];
                        result = choice;
                        // Items 8 to 11 advance the sound level by one, wrapping around. Each sets
                        // the next level in byte 0 and the matching volume, and rebuilding group 1
                        // turns the shown item into 8 plus the new level.
                        switch (choice) {
                            case 2: {
                                requestScene(0, 0);
                                break;
                            }

                            case 8: {
                                // Level 0 (item 8) changes to level 1. The first call is
                                // overwritten at once, so only the value 1 remains; then sound 0
                                // plays at the new volume.
                                setSlotByte(0, 2);
                                setSlotByte(0, 1);
                                SoundManager.setVolume(33);
                                GameCanvas.soundPending = true;
                                buildMenuItems();
                                SoundManager.play(0);
                                break;
                            }

                            case 9: {
                                setSlotByte(0, 2);
                                SoundManager.setVolume(66);
                                GameCanvas.soundPending = true;
                                buildMenuItems();
                                break;
                            }

                            case 10: {
                                setSlotByte(0, 3);
                                SoundManager.setVolume(100);
                                GameCanvas.soundPending = true;
                                buildMenuItems();
                                break;
                            }

                            case 11: {
                                setSlotByte(0, 0);
                                SoundManager.setVolume(0);
                                GameCanvas.soundPending = true;
                                buildMenuItems();
                                break;
                            }

                            case 12:
                            case 13: {
                                // Stores 1 for item 12 and 0 for item 13 in byte 1 of slot 0.
                                setSlotByte(1, 13 - choice);
                                GameCanvas.soundPending = true;
                                buildMenuItems();
                                break;
                            }

                            case 5: {
                                // Items 5 and 6 open text pages behind a transition; the mode
                                // switch happens on the next updateMenu call.
                                setTransition(2);
                                GameCanvas.menuPending = 1;
                                break;
                            }

                            case 6: {
                                setTransition(2);
                                GameCanvas.menuPending = 2;
                                break;
                            }
                        }
                    }
                } else if (isKeyPressed(32832) || hitTest(GameCanvas.menuCenterX + GameCanvas.menuSpread - 5, GameCanvas.menuCenterY - 5, 10, 10)) {
                    ++GameCanvas.menuIndex;
                } else if (isKeyPressed(16400) || hitTest(GameCanvas.menuCenterX - GameCanvas.menuSpread - 5, GameCanvas.menuCenterY - 5, 10, 10)) {
                    GameCanvas.menuIndex += GameCanvas.menuItems[GameCanvas.menuGroup].length - 1;
                }
                // The remainder wraps the index only when it changed: with five items, left from 0
                // gives 4 and right from 4 gives 0.
                if (prevIndex != GameCanvas.menuIndex) {
                    GameCanvas.menuIndex %= GameCanvas.menuItems[GameCanvas.menuGroup].length;
                    break;
                }
                break;
            }

            case 1:
            case 2: {
                // The text widget scrolls first, then back returns to the carousel behind a
                // transition.
                GameCanvas.menuWidget.update();
                if (isKeyPressed(131072) || isOverlayHit(Sprite.backButton)) {
                    setTransition(2);
                    GameCanvas.menuPending = 0;
                    break;
                }
                break;
            }
        }
        return result;
    }

    /**
     * Modes 0, 3 and 4 draw the current item's icon at the centre and two regions of image 16
     * spread across twice menuSpread. Modes 1 and 2 clear the play area to black and draw the text
     * widget; only mode 1 adds the two arrow triangles.
     */
    public static void paintMenu(final Graphics graphics) {
        if (GameCanvas.integrityTag8 != SplashCanvas.seedTable[8]) {
            return;
        }
        switch (GameCanvas.menuMode) {
            case 0:
            case 3:
            case 4: {
                final int iconIndex = GameCanvas.menuItems[GameCanvas.menuGroup][GameCanvas.menuIndex];
                GameCanvas.menuSprites.drawImageRegion(graphics, iconIndex, GameCanvas.menuCenterX, GameCanvas.menuCenterY, 0, 0, 0, 3);
                GameCanvas.menuSprites.drawImageRegion(graphics, 16, GameCanvas.menuCenterX - GameCanvas.menuSpread, GameCanvas.menuCenterY - 6, GameCanvas.menuSpread << 1, 12, 0, 6);
                GameCanvas.menuSprites.drawImageRegion(graphics, 16, GameCanvas.menuCenterX - GameCanvas.menuSpread, GameCanvas.menuCenterY - 6, GameCanvas.menuSpread << 1, 12, 2, 10);
                break;
            }

            case 1:
            case 2: {
                CanvasUtils.fillColorRect(graphics, GameCanvas.offsetX, GameCanvas.offsetY, GameCanvas.screenWidth, GameCanvas.screenHeight, -16777216);
                GameCanvas.menuWidget.draw(graphics, GameCanvas.offsetX, GameCanvas.offsetY);
                if (GameCanvas.menuMode != 2) {
                    CanvasUtils.fillPolygon(graphics, GameCanvas.arrowXs, GameCanvas.arrowTopYs, -65536);
                    CanvasUtils.fillPolygon(graphics, GameCanvas.arrowXs, GameCanvas.arrowBottomYs, -65536);
                    break;
                }
                break;
            }
        }
    }

    /**
     * Draws each timed line effect and counts down its frames. Kind 0 is a straight line and kind
     * 1 a jagged one. A row is removed on the first paint after its count reaches 0, so a row with
     * count 2 is drawn twice. The loop runs backwards so that removing a row does not skip the
     * next one.
     */
    public static void paintEffects(final Graphics graphics) {
        if (GameCanvas.integrityTag10 != SplashCanvas.seedTable[10]) {
            return;
        }
        for (int i = GameCanvas.effects.length - 1; i >= 0; --i) {
            final int[] effect;
            if ((effect = GameCanvas.effects[i])[1] <= 0) {
                GameCanvas.effects = CanvasUtils.removeRow(GameCanvas.effects, i, -1);
            } else {
                switch (effect[0]) {
                    case 0: {
                        CanvasUtils.drawColoredLine(graphics, effect[2], effect[3], effect[4], effect[5], effect[6]);
                        break;
                    }

                    case 1: {
                        CanvasUtils.drawJaggedLine(graphics, effect[2], effect[3], effect[4], effect[5], 2, 4, 10, effect[6]);
                        break;
                    }
                }
                --effect[1];
            }
        }
    }

    /**
     * Has no body past the tag check; scenes provide their own painting.
     */
    public final void paintScene(final Graphics graphics) {
        if (GameCanvas.integrityTag8 != SplashCanvas.seedTable[8]) {
            return;
        }
    }
}
