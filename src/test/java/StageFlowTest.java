/*
 * Follows a run across stages: clearing a stage and continuing after a relaunch, dying then
 * retrying or quitting, and clearing the last stage. The tests reach a stage end through
 * reachTheEnd and then wait on currentSceneId for the scene that follows. Progress is kept in
 * GameCanvas.intSlots[1]: the first test reads it after a clear, and the last one writes and saves
 * it before choosing continue.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

public class StageFlowTest extends GameTestBase {
    /** Puts the player at the right end of the map, with no enemy left. */
    private static void reachTheEnd() {
        GameDriver.set("GameCanvas.currentScene.spawnCooldown", 0);
        // The player is placed 30 px short of the map width.
        GameDriver.set("GameCanvas.currentScene.player.posX", (Integer) GameDriver.get("GameCanvas.currentScene.tileMap.mapWidth") - 30);
    }

    @Test
    public void stageClearSavesAndContinueResumesThereAfterANewLaunch() throws Exception {
        GameDriver.startToMenu(false);
        GameDriver.newGameToPlay();
        GameDriver.skipTutorial();
        reachTheEnd();
        // Scene id 4 is the intro of the next stage, titled Stage 2.
        GameDriver.waitFor("the next stage's intro", () -> (Integer) GameDriver.get("GameCanvas.currentSceneId") == 4, 5000);
        assertEquals("Stage 2", GameDriver.get("GameCanvas.currentScene.titleText.lines[0]"));
        // The saved level is counted from 0, so stage 2 is stored as 1, matching the level of 1
        // checked after continuing.
        assertEquals(1, GameDriver.get("GameCanvas.intSlots[1][1]"));
        GameDriver.stop();
        // After stopping, a relaunch with the save present starts the main menu on item 4,
        // continue.
        GameDriver.startToMenu(true);
        assertEquals(4, GameDriver.menuItem());
        GameDriver.chooseMenuItem(4);
        GameDriver.waitFor("the result scene", () -> GameDriver.scene().equals("ResultScene") && GameDriver.idle(), 20000);
        GameDriver.press(GameDriver.FIRE);
        // Any scene id leaving remainder 1 when divided by 4, such as 1 or 5, counts as play in
        // the stage.
        GameDriver.waitFor("play in stage 2", () -> GameDriver.scene().equals("GameScreen") && (Integer) GameDriver.get("GameCanvas.currentSceneId") % 4 == 1, 15000);
        assertEquals(1, GameDriver.get("GameCanvas.currentScene.level"));
    }

    @Test
    public void deathLeadsToTheCountdownRetryRespawnsAndQuitReturnsToTheIntro() throws Exception {
        GameDriver.startToMenu(false);
        GameDriver.newGameToPlay();
        GameDriver.skipTutorial();
        // The player's health is set to 0 and moveSprite is called with 13, 0, 0, and scene id 2
        // then shows the game-over countdown.
        GameDriver.set("GameCanvas.currentScene.player.stats[0]", (short) 0);
        GameDriver.call("GameCanvas.currentScene", "moveSprite", GameDriver.get("GameCanvas.currentScene.player"), 13, 0, 0);
        GameDriver.waitFor("the game over countdown", () -> (Integer) GameDriver.get("GameCanvas.currentSceneId") == 2, 10000);
        Object dead = GameDriver.get("GameCanvas.currentScene.player");
        int x = (Integer) GameDriver.get("GameCanvas.currentScene.player.posX");
        // Retrying gives scene id 1 with a new player object at the same posX and with health 100.
        GameDriver.tapOverlay("confirmButton");
        GameDriver.waitFor("play again", () -> (Integer) GameDriver.get("GameCanvas.currentSceneId") == 1, 3000);
        assertNotSame(dead, GameDriver.get("GameCanvas.currentScene.player"));
        assertEquals(x, GameDriver.get("GameCanvas.currentScene.player.posX"));
        assertEquals((short) 100, GameDriver.get("GameCanvas.currentScene.player.stats[0]"));
        // The grace counter is cleared before the player is downed a second time.
        GameDriver.set("GameCanvas.currentScene.player.counters[1]", (byte) 0);
        GameDriver.set("GameCanvas.currentScene.player.stats[0]", (short) 0);
        GameDriver.call("GameCanvas.currentScene", "moveSprite", GameDriver.get("GameCanvas.currentScene.player"), 13, 0, 0);
        GameDriver.waitFor("the game over countdown", () -> (Integer) GameDriver.get("GameCanvas.currentSceneId") == 2, 10000);
        // backButton is tapped at most 12 times, and the loop stops as soon as the scene is no
        // longer GameScreen.
        for (int i = 0; i < 12 && GameDriver.scene().equals("GameScreen"); ++i) {
            GameDriver.tapOverlay("backButton");
        }
        GameDriver.waitFor("the intro", () -> GameDriver.scene().equals("IntroScene"), 5000);
    }

    @Test
    public void clearingTheLastStageShowsTheEndingThenTheIntro() throws Exception {
        GameDriver.startToMenu(false);
        // Level 9 is stage 10, the last one; the slots are saved and the menu rebuilt so that
        // continue resumes there.
        GameDriver.set("GameCanvas.intSlots[1][0]", 9);
        GameDriver.set("GameCanvas.intSlots[1][1]", 9);
        GameDriver.set("GameCanvas.intSlots[1][5]", 100);
        GameDriver.call("GameCanvas", "saveSlots", 1);
        GameDriver.call("GameCanvas", "buildMenuItems");
        GameDriver.chooseMenuItem(4);
        GameDriver.waitFor("the result scene", () -> GameDriver.scene().equals("ResultScene") && GameDriver.idle(), 20000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("play in stage 10", () -> GameDriver.scene().equals("GameScreen") && (Integer) GameDriver.get("GameCanvas.currentSceneId") % 4 == 1
                && GameDriver.idle(), 15000);
        assertEquals(9, GameDriver.get("GameCanvas.currentScene.level"));
        // Group 5, which the tests read as the enemy group, is replaced by group 1's array before
        // the end is reached.
        GameDriver.set("GameCanvas.currentScene.spriteGroups.groups[5]", GameDriver.get("GameCanvas.currentScene.spriteGroups.groups[1]"));
        GameDriver.leaveDialogue();
        reachTheEnd();
        // Scene id 6 is the ending, titled THE END, which then moves on to the intro.
        GameDriver.waitFor("the ending", () -> (Integer) GameDriver.get("GameCanvas.currentSceneId") == 6, 5000);
        assertEquals("THE END", GameDriver.get("GameCanvas.currentScene.titleText.lines[0]"));
        GameDriver.waitFor("the intro", () -> GameDriver.scene().equals("IntroScene"), 20000);
    }
}
