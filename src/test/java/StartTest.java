/*
 * Launches the game fresh and follows it from the splash through the title and the intro to the
 * main menu, checking the state each scene leaves behind.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends GameTestBase {
    @Test
    public void splashTitleIntroThenMenuOnAKey() throws Exception {
        GameDriver.start(false);
        GameDriver.waitFor("the title scene", () -> GameDriver.scene().equals("TitleScene"), 20000);
        // the splash has decoded the seed table that every guard compares with
        assertEquals(14401, GameDriver.get("SplashCanvas.seedTable[18]"));
        // The title scene leaves these three lines in pendingText.
        assertEquals("Beat-em-up\n1.0\nGame developers", GameDriver.get("GameCanvas.pendingText"));
        GameDriver.waitFor("the intro's prompt", () -> GameDriver.scene().equals("IntroScene") && (Boolean) GameDriver.get("GameCanvas.currentScene.finished")
                && GameDriver.idle(), 30000);
        // The intro runs as scene id 0, and FIRE moves to id 1, the main menu.
        assertEquals(0, GameDriver.get("GameCanvas.currentSceneId"));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the main menu", () -> (Integer) GameDriver.get("GameCanvas.currentSceneId") == 1, 5000);
        assertTrue(GameDriver.running());
        // The MIDlet is still running, and a fresh launch selects item 3.
        assertEquals(3, GameDriver.menuItem());
    }
}
