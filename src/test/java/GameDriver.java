import java.io.File;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real game, GameMIDlet, in MicroEmulator's headless host inside the test JVM, sends
 * keys and taps through the host and reaches the running game through GameProbe, loaded by the
 * MIDlet class loader.
 */
public final class GameDriver {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    private static MIDlet midlet;
    // one probe per launch: repeated reflective construction would make the JDK generate an
    // accessor class inside the MIDlet loader, which cannot load it
    private static Object probe;

    /** Starts a new launch; keepSave false deletes the record store first. */
    public static void start(boolean keepSave) throws Exception {
        if (!keepSave) {
            // The host keeps its file record store under this directory, so deleting it starts
            // from an empty save.
            delete(new File(System.getProperty("user.home"), ".microemulator"));
        }
        // Remembered so the wait below does not take the last launch's MIDlet for the new one.
        MIDlet previous = MIDletBridge.getCurrentMIDlet();
        // Headless puts "--rms memory" first; "--rms file" keeps the store between launches
        Headless.main(new String[] {"--quiet", "--rms", "file", "--resizableDevice", "240", "320", "GameMIDlet", "--propertiesjad", "game.jad"});
        waitFor("the MIDlet starts", () -> MIDletBridge.getCurrentMIDlet() != previous
                && MIDletBridge.getCurrentMIDlet() != null && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GameMIDlet"), 10000);
        midlet = MIDletBridge.getCurrentMIDlet();
        // Loaded through the MIDlet's loader so the probe sees the running game's classes and
        // fields.
        probe = midlet.getClass().getClassLoader().loadClass("GameProbe").getDeclaredConstructor().newInstance();
    }

    public static void stop() throws Exception {
        // Destroys only the launch this driver started, and only while it is still current; a
        // MIDlet that already ended is left alone.
        if (midlet != null && MIDletBridge.getCurrentMIDlet() == midlet) {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        }
    }

    /** Starts the game and goes on through the title and the intro to the main menu. */
    public static void startToMenu(boolean keepSave) throws Exception {
        start(keepSave);
        // finished with sub-state 0 means the intro waits at its prompt; idle keeps the press from
        // landing during a fade or load.
        waitFor("the intro's prompt", () -> scene().equals("IntroScene") && (Boolean) get("GameCanvas.currentScene.finished")
                && (Integer) get("GameCanvas.currentSceneId") == 0 && idle(), 30000);
        press(FIRE);
        waitFor("the main menu", () -> (Integer) get("GameCanvas.currentSceneId") == 1 && idle(), 5000);
    }

    /** From the main menu, New game (item 3) through the stage intro and ResultScene to play. */
    public static void newGameToPlay() throws Exception {
        chooseMenuItem(3);
        // Sub-state 4 is the stage intro text, as NewGameTest also checks.
        waitFor("the stage intro", () -> scene().equals("GameScreen") && (Integer) get("GameCanvas.currentSceneId") == 4 && idle(), 15000);
        press(FIRE);
        waitFor("the result scene", () -> scene().equals("ResultScene") && idle(), 10000);
        press(FIRE);
        // the first stage opens with a dialogue (scene 5) as soon as play (scene 1) starts
        waitFor("play", () -> scene().equals("GameScreen") && (Integer) get("GameCanvas.currentSceneId") % 4 == 1 && idle(), 15000);
    }

    /** A new save, a new game and the first stage in play, past its tutorial. */
    public static void inPlay() throws Exception {
        startToMenu(false);
        newGameToPlay();
        skipTutorial();
    }

    /** Steps right through the current menu group to the item code and confirms it. */
    public static void chooseMenuItem(int code) throws Exception {
        // At most 8 steps; if the code is never reached, the item shown is confirmed anyway.
        for (int i = 0; i < 8 && menuItem() != code; ++i) {
            // Read before the press so the wait can tell the index has moved.
            byte index = (Byte) get("GameCanvas.menuIndex");
            press(RIGHT);
            waitFor("the next item", () -> (Byte) get("GameCanvas.menuIndex") != index, 3000);
        }
        press(FIRE);
    }

    public static int menuItem() {
        // menuItems is indexed by group, then position; the value is the item code chooseMenuItem
        // compares.
        return (Byte) get("GameCanvas.menuItems[" + get("GameCanvas.menuGroup") + "][" + get("GameCanvas.menuIndex") + "]");
    }

    /** No fade and no loading screen running. */
    public static boolean idle() {
        return (Integer) get("GameCanvas.transitionState") == 0 && !(Boolean) get("GameCanvas.loadingActive");
    }

    public static String scene() {
        Object scene = get("GameCanvas.currentScene");
        return scene == null ? "" : scene.getClass().getName();
    }

    public static boolean running() {
        return MIDletBridge.getCurrentMIDlet() == midlet;
    }

    public static Object get(String path) {
        return probe("get", path);
    }

    public static void set(String path, Object value) {
        probe("set", path, value);
    }

    /** Calls a method of the object at path (a class for static methods), or of the object itself. */
    public static Object call(Object path, String method, Object... args) {
        // Laid out as {"call", path, method, arguments...}, the form GameProbe reads.
        Object[] all = new Object[args.length + 3];
        all[0] = "call";
        all[1] = path;
        all[2] = method;
        System.arraycopy(args, 0, all, 3, args.length);
        return probe(all);
    }

    @SuppressWarnings("unchecked")
    private static Object probe(Object... args) {
        try {
            // The test's own GameProbe class is not the one loaded by the MIDlet loader, so the
            // probe is reached through its public field and Callable, which both loaders share.
            probe.getClass().getField("args").set(probe, args);
            return ((Callable<Object>) probe).call();
        } catch (Exception e) {
            // Unchecked, so get and set can be called inside the BooleanSupplier lambdas of
            // waitFor.
            throw new IllegalStateException(e);
        }
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** A key pressed and released, long enough for a frame to see it. */
    public static void press(int code) throws InterruptedException {
        hold(code, 150);
    }

    public static void hold(int code, long millis) throws InterruptedException {
        display().keyPressed(code);
        Thread.sleep(millis);
        display().keyReleased(code);
        // The pause after release keeps two presses in a row from reading as one held key.
        Thread.sleep(100);
    }

    public static void tap(int x, int y) throws InterruptedException {
        display().pointerPressed(x, y);
        Thread.sleep(150);
        display().pointerReleased(x, y);
        Thread.sleep(100);
    }

    /** Taps the middle of the newest touch overlay with that Sprite button id, such as "backButton", once it is shown. */
    public static void tapOverlay(String button) throws InterruptedException {
        // Button ids are byte fields of Sprite, read from the running game.
        byte id = (Byte) get("Sprite." + button);
        int[] found = new int[1];
        waitFor("overlay " + button, () -> {
            // Searches from the end so the newest overlay with that id wins.
            for (int i = (Integer) get("GameCanvas.overlays.length") - 1; i >= 0; --i) {
                if ((Byte) get("GameCanvas.overlays[" + i + "].id") == id) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        }, 3000);
        String overlay = "GameCanvas.overlays[" + found[0] + "].";
        tap((Short) get(overlay + "screenX") + (Short) get(overlay + "width") / 2, (Short) get(overlay + "screenY") + (Short) get(overlay + "height") / 2);
    }

    /** In the first stage, ends the tutorial's chain of dialogues and leaves the current one. */
    public static void skipTutorial() throws InterruptedException {
        set("GameCanvas.currentScene.storyStep", 12);
        set("GameCanvas.currentScene.eventPending", false);
        leaveDialogue();
    }

    /** Reads through the dialogue on screen, if any, back to play. */
    public static void leaveDialogue() throws InterruptedException {
        // Up to 20 presses; each moves the dialogue on until play, sub-state 1, resumes.
        for (int i = 0; i < 20 && (Integer) get("GameCanvas.currentSceneId") != 1; ++i) {
            press('#');
        }
        waitFor("play", () -> (Integer) get("GameCanvas.currentSceneId") == 1, 3000);
    }

    public static void waitFor(String what, BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // Names the scene, sub-state, transition and loading flag to show where the wait
                // stuck.
                throw new AssertionError("timed out waiting for " + what + " in " + scene() + " " + get("GameCanvas.currentSceneId")
                        + ", transition " + get("GameCanvas.transitionState") + ", loading " + get("GameCanvas.loadingActive"));
            }
            Thread.sleep(30);
        }
    }

    private static void delete(File file) {
        // listFiles gives null for a plain file or a missing path, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
