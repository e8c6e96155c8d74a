/*
 * Drives the running game through GameDriver to check the pause menu, a pause sent by the host,
 * and the music tracks, reading game state by dotted paths such as GameCanvas.menuItems. Each test
 * first brings the game to play or to the main menu, then sends key presses or overlay taps and
 * waits on a condition over that state before the next step, so every step relies on the screen
 * the wait before it confirmed. assertPlaying checks a track through the SoundManager's player.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest extends GameTestBase {
    @Test
    public void pauseMenuResumesOpensItsScreensAndQuitsToTheMenu() throws Exception {
        GameDriver.inPlay();
        GameDriver.press(GameDriver.SOFT_LEFT);
        // A non-null menuItems marks the pause menu as open, and it turns null again once play
        // resumes, which the wait after FIRE relies on.
        GameDriver.waitFor("the pause menu", () -> GameDriver.get("GameCanvas.menuItems") != null, 2000);
        // Item 0 is selected on opening, so the FIRE that follows chooses it and resumes play.
        assertEquals(0, GameDriver.menuItem());
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("play", () -> GameDriver.get("GameCanvas.menuItems") == null, 2000);
        GameDriver.tapOverlay("pauseButton");
        GameDriver.waitFor("the pause menu", () -> GameDriver.get("GameCanvas.menuItems") != null, 2000);
        // Item 7 opens the settings, recognised by the selection moving to 8, and SOFT_RIGHT backs
        // out with item 7 selected again.
        GameDriver.chooseMenuItem(7);
        GameDriver.waitFor("the settings", () -> GameDriver.menuItem() == 8, 2000);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitFor("the pause menu", () -> GameDriver.menuItem() == 7, 2000);
        // Items 5 and 6 open screens whose menuMode equals the loop index, 1 and 2, and SOFT_RIGHT
        // returns to mode 0.
        for (int screen = 1; screen <= 2; ++screen) {
            GameDriver.chooseMenuItem(4 + screen);
            // The loop index is copied to a byte local so the lambda captures an effectively final
            // value that compares directly with the unboxed Byte.
            byte mode = (byte) screen;
            GameDriver.waitFor("the help or About screen", () -> (Byte) GameDriver.get("GameCanvas.menuMode") == mode && GameDriver.idle(), 3000);
            GameDriver.press(GameDriver.SOFT_RIGHT);
            GameDriver.waitFor("the pause menu", () -> (Byte) GameDriver.get("GameCanvas.menuMode") == 0 && GameDriver.idle(), 3000);
        }
        // Item 1 quits the game and leads back to the intro.
        GameDriver.chooseMenuItem(1);
        GameDriver.waitFor("the intro", () -> GameDriver.scene().equals("IntroScene"), 5000);
    }

    @Test
    public void hostPauseShowsThePromptAndAKeyResumes() throws Exception {
        GameDriver.inPlay();
        // pauseApp is called the way the host would call it, not through any game key.
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).pauseApp();
        GameDriver.waitFor("the prompt", () -> (Boolean) GameDriver.get("GameCanvas.currentScene.anyKeyPrompt"), 2000);
        // The frame count taken while paused is compared at the end to show that frames advance
        // again.
        int frame = (Integer) GameDriver.get("GameCanvas.currentScene.frameCounter");
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).startApp();
        // The sleep gives the game time to react to startApp, and hidden must still be true
        // afterwards, so startApp alone leaves the game behind the prompt.
        Thread.sleep(300);
        assertTrue((Boolean) GameDriver.get("GameCanvas.hidden"));
        GameDriver.press('#');
        GameDriver.waitFor("play again", () -> !(Boolean) GameDriver.get("GameCanvas.currentScene.anyKeyPrompt"), 2000);
        assertFalse((Boolean) GameDriver.get("GameCanvas.hidden"));
        assertTrue((Integer) GameDriver.get("GameCanvas.currentScene.frameCounter") > frame);
    }

    @Test
    public void withAVolumeTheMenuAndStageTracksArePlayed() throws Exception {
        GameDriver.startToMenu(false);
        // With no volume set, no sound stream exists at the menu.
        assertNull(GameDriver.get("SoundManager.soundStream"));
        GameDriver.chooseMenuItem(7);
        GameDriver.waitFor("the settings", () -> GameDriver.menuItem() == 8, 2000);
        // FIRE in the settings starts the menu track, seen as soundStream turning non-null.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the menu track", () -> GameDriver.get("SoundManager.soundStream") != null, 3000);
        assertPlaying(0);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitFor("the main menu", () -> GameDriver.menuItem() == 7, 2000);
        GameDriver.newGameToPlay();
        // The first stage plays track 3.
        assertPlaying(3);
    }

    /** Waits until the track's player is started and its media time grows. */
    private static void assertPlaying(int track) throws InterruptedException {
        // 400 is Player.STARTED in javax.microedition.media, and currentSound must also match, so
        // an earlier track still playing does not pass.
        GameDriver.waitFor("track " + track, () -> GameDriver.get("SoundManager.player") != null
                && (Byte) GameDriver.get("SoundManager.currentSound") == track
                && (Integer) GameDriver.call("SoundManager.player", "getState") == 400, 5000);
        // The media time must grow past this reading, proving playback advances and not only that
        // the player was marked started.
        long time = (Long) GameDriver.call("SoundManager.player", "getMediaTime");
        GameDriver.waitFor("the media time", () -> (Long) GameDriver.call("SoundManager.player", "getMediaTime") > time, 3000);
    }
}
