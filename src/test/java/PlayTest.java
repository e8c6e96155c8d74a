import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Test;

public class PlayTest extends GameTestBase {
    @Test
    public void firstDialogueWalkAndAttackHurtsAnEnemyInReach() throws Exception {
        GameDriver.startToMenu(false);
        GameDriver.newGameToPlay();
        GameDriver.waitFor("the first dialogue", () -> (Integer) GameDriver.get("GameCanvas.currentSceneId") == 5, 5000);
        assertEquals(7, GameDriver.get("GameCanvas.currentScene.talkIndex"));
        GameDriver.skipTutorial();
        int x = (Integer) GameDriver.get("GameCanvas.currentScene.player.posX");
        GameDriver.hold(GameDriver.RIGHT, 600);
        assertTrue((Integer) GameDriver.get("GameCanvas.currentScene.player.posX") > x + 20);
        int playerX = (Integer) GameDriver.get("GameCanvas.currentScene.player.posX");
        int playerY = (Integer) GameDriver.get("GameCanvas.currentScene.player.posY");
        GameDriver.call("GameCanvas.currentScene", "spawnEnemy", 1, playerX + 24, playerY, 1, (byte) 2);
        assertEquals(1, GameDriver.get("GameCanvas.currentScene.spriteGroups.groups[5].length"));
        GameDriver.display().keyPressed(GameDriver.FIRE);
        GameDriver.waitFor("the attack", () -> (Integer) GameDriver.get("GameCanvas.currentScene.player.subType") == 3, 2000);
        GameDriver.display().keyReleased(GameDriver.FIRE);
        GameDriver.waitFor("the enemy hurt", () -> (Short) GameDriver.get("GameCanvas.currentScene.spriteGroups.groups[5][0].stats[0]") < 100, 2000);
    }

    @Test
    public void aHeldArrowWalksAndStopsAndTwoTapsForwardDash() throws Exception {
        GameDriver.inPlay();
        GameDriver.display().keyPressed(GameDriver.RIGHT);
        GameDriver.waitFor("the walk", () -> (Integer) GameDriver.get("GameCanvas.currentScene.player.subType") == 1, 1000);
        for (int i = 0; i < 8; ++i) {
            Thread.sleep(100);
            assertEquals(1, GameDriver.get("GameCanvas.currentScene.player.subType"));
        }
        GameDriver.display().keyReleased(GameDriver.RIGHT);
        GameDriver.waitFor("the stop", () -> (Integer) GameDriver.get("GameCanvas.currentScene.player.subType") == 0, 1000);
        int x = (Integer) GameDriver.get("GameCanvas.currentScene.player.posX");
        Thread.sleep(300);
        assertEquals(x, GameDriver.get("GameCanvas.currentScene.player.posX"));
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.waitFor("the dash", () -> (Integer) GameDriver.get("GameCanvas.currentScene.player.subType") == 2, 1000);
    }

    @Test
    public void anEnemyWalksUpToAStillPlayer() throws Exception {
        GameDriver.inPlay();
        int playerX = (Integer) GameDriver.get("GameCanvas.currentScene.player.posX");
        int playerY = (Integer) GameDriver.get("GameCanvas.currentScene.player.posY");
        GameDriver.call("GameCanvas.currentScene", "spawnEnemy", 1, playerX + 150, playerY, 1, (byte) 2);
        GameDriver.waitFor("the enemy to come near", () -> Math.abs((Integer) GameDriver.get("GameCanvas.currentScene.spriteGroups.groups[5][0].posX")
                - (Integer) GameDriver.get("GameCanvas.currentScene.player.posX")) < 60, 10000);
    }

    @Test
    public void aDialogueLineWaitsForAKey() throws Exception {
        GameDriver.startToMenu(false);
        GameDriver.newGameToPlay();
        GameDriver.waitFor("the first dialogue", () -> (Integer) GameDriver.get("GameCanvas.currentSceneId") == 5, 5000);
        GameDriver.waitFor("the line shown", () -> (Integer) GameDriver.get("GameCanvas.currentScene.talkText.shownChars")
                >= (Integer) GameDriver.get("GameCanvas.currentScene.talkText.totalChars"), 5000);
        Thread.sleep(500);
        assertEquals((short) 2, GameDriver.get("GameCanvas.currentScene.talkPos"));
        GameDriver.press('#');
        GameDriver.waitFor("the next pair", () -> (Short) GameDriver.get("GameCanvas.currentScene.talkPos") == 4, 2000);
    }

    @Test
    public void hitsNeedOverlappingNonEmptyBoxesOfOtherSprites() throws Exception {
        GameDriver.startToMenu(false);
        GameDriver.newGameToPlay();
        Object player = sprite(0, 100, 180);
        Object near = sprite(1, 120, 180);
        Object far = sprite(1, 200, 180);
        Object fresh = GameDriver.call("Sprite2", "create", 1, 110, 180, (byte) 2);
        Object targets = Array.newInstance(player.getClass(), 4);
        Array.set(targets, 0, player);
        Array.set(targets, 1, near);
        Array.set(targets, 2, far);
        Array.set(targets, 3, fresh);
        // box 2 of the player reaches the enemy in front; never itself, a far one or an empty box
        assertArrayEquals(new byte[] {1}, (byte[]) GameDriver.call("SpriteGroups", "findHits", player, 2, targets, 1, false));
        // the empty box of a sprite whose boxes were never set hits nothing
        assertArrayEquals(new byte[0], (byte[]) GameDriver.call("SpriteGroups", "findHits", fresh, 2, targets, 1, false));
    }

    private static Object sprite(int type, int x, int y) {
        Object sprite = GameDriver.call("Sprite2", "create", type, x, y, (byte) 2);
        GameDriver.call(sprite, "animate", 0, false, false);
        return sprite;
    }
}
