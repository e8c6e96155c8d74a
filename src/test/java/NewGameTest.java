/*
 * Follows a new game from the main menu through stage one's intro and ResultScene into play,
 * checking the intro's title, the saved values that ResultScene shows, and the level being played.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest extends GameTestBase {
    @Test
    public void newGameShowsStageOneIntroThenResultThenPlay() throws Exception {
        GameDriver.startToMenu(false);
        GameDriver.chooseMenuItem(3);
        GameDriver.waitFor("the stage intro", () -> GameDriver.scene().equals("GameScreen") && (Integer) GameDriver.get("GameCanvas.currentSceneId") == 4, 15000);
        assertEquals("Stage 1", GameDriver.get("GameCanvas.currentScene.titleText.lines[0]"));
        // With no key pressed, the intro scrolls until it is done and then gives way to
        // ResultScene.
        GameDriver.waitFor("the result scene", () -> GameDriver.scene().equals("ResultScene") && GameDriver.idle(), 15000);
        // ResultScene shows slot 1 plus one, so 0 here reads "Stage 1"; slot 4 is the money, 0 at
        // the start.
        assertEquals(0, GameDriver.call("GameCanvas", "getSlotInt", 1));
        assertEquals(0, GameDriver.call("GameCanvas", "getSlotInt", 4));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("play", () -> GameDriver.scene().equals("GameScreen") && (Integer) GameDriver.get("GameCanvas.currentSceneId") == 1, 15000);
        assertEquals(0, GameDriver.get("GameCanvas.currentScene.level"));
    }
}
