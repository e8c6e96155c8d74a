/*
 * Checks play in the first stage: walking, dashing, dialogue, enemy movement and attacks, hit
 * boxes and the gauge. The tests read the live scene through GameDriver's dotted paths and also
 * call game methods such as spawnEnemy, moveSprite and findHits directly by name. Spawned enemies
 * appear in spriteGroups.groups[5], which the tests read back. The value helper reads public
 * fields from a sprite object the test already holds, so it keeps following that sprite while the
 * group array changes.
 */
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
        // Scene id 5 marks the first dialogue, and talkIndex must be 7 when it opens.
        GameDriver.waitFor("the first dialogue", () -> (Integer) GameDriver.get("GameCanvas.currentSceneId") == 5, 5000);
        assertEquals(7, GameDriver.get("GameCanvas.currentScene.talkIndex"));
        GameDriver.skipTutorial();
        int x = (Integer) GameDriver.get("GameCanvas.currentScene.player.posX");
        GameDriver.hold(GameDriver.RIGHT, 600);
        // Holding RIGHT for 600 ms must move the player more than 20 px.
        assertTrue((Integer) GameDriver.get("GameCanvas.currentScene.player.posX") > x + 20);
        // At 24 px the enemy is within the attack's reach, and group 5 then holds exactly this one
        // enemy.
        spawnBesidePlayer(1, 24);
        assertEquals(1, GameDriver.get("GameCanvas.currentScene.spriteGroups.groups[5].length"));
        // The key is pressed and released separately, not with press, so it stays down until
        // subType 3, the attack, is seen.
        GameDriver.display().keyPressed(GameDriver.FIRE);
        GameDriver.waitFor("the attack", () -> (Integer) GameDriver.get("GameCanvas.currentScene.player.subType") == 3, 2000);
        GameDriver.display().keyReleased(GameDriver.FIRE);
        // The enemy's stats[0] dropping below 100 shows that the hit landed.
        GameDriver.waitFor("the enemy hurt", () -> (Short) GameDriver.get("GameCanvas.currentScene.spriteGroups.groups[5][0].stats[0]") < 100, 2000);
    }

    @Test
    public void aHeldArrowWalksAndStopsAndTwoTapsForwardDash() throws Exception {
        GameDriver.inPlay();
        GameDriver.display().keyPressed(GameDriver.RIGHT);
        // subType 1 is walking, and the loop checks that it stays 1 over eight checks 100 ms apart
        // while the key is held.
        GameDriver.waitFor("the walk", () -> (Integer) GameDriver.get("GameCanvas.currentScene.player.subType") == 1, 1000);
        for (int i = 0; i < 8; ++i) {
            Thread.sleep(100);
            assertEquals(1, GameDriver.get("GameCanvas.currentScene.player.subType"));
        }
        GameDriver.display().keyReleased(GameDriver.RIGHT);
        // subType 0 is standing, and posX must not change during the next 300 ms.
        GameDriver.waitFor("the stop", () -> (Integer) GameDriver.get("GameCanvas.currentScene.player.subType") == 0, 1000);
        int x = (Integer) GameDriver.get("GameCanvas.currentScene.player.posX");
        Thread.sleep(300);
        assertEquals(x, GameDriver.get("GameCanvas.currentScene.player.posX"));
        // the standing animation loops through all its frames, the last one too
        GameDriver.waitFor("the last standing frame", () -> (Integer) GameDriver.get("GameCanvas.currentScene.player.frame")
                == (Integer) GameDriver.get("GameCanvas.currentScene.player.frames.length") - 1, 2000);
        // Two quick presses in the same direction give subType 2, the dash.
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.waitFor("the dash", () -> (Integer) GameDriver.get("GameCanvas.currentScene.player.subType") == 2, 1000);
    }

    @Test
    public void anEnemyWalksUpToAStillPlayer() throws Exception {
        GameDriver.inPlay();
        // Spawned 150 px away, the enemy must come within 60 px on its own while the player stands
        // still.
        spawnBesidePlayer(1, 150);
        GameDriver.waitFor("the enemy to come near", () -> Math.abs((Integer) GameDriver.get("GameCanvas.currentScene.spriteGroups.groups[5][0].posX")
                - (Integer) GameDriver.get("GameCanvas.currentScene.player.posX")) < 60, 10000);
    }

    @Test
    public void anEnemyAttacksAfterItsOwnCooldownAndADownedLargeOneKnocksOutTheRest() throws Exception {
        GameDriver.inPlay();
        spawnBesidePlayer(1, 24);
        Object small = GameDriver.get("GameCanvas.currentScene.spriteGroups.groups[5][0]");
        // the player's grace time refuses every touch, so the cooldown runs on for 140 frames
        int end = (Integer) GameDriver.get("GameCanvas.currentScene.frameCounter") + 140;
        while ((Integer) GameDriver.get("GameCanvas.currentScene.frameCounter") < end) {
            // The grace counter is set back to 50 every half second so it never runs out before
            // the 140 frames have passed.
            GameDriver.set("GameCanvas.currentScene.player.counters[1]", (byte) 50);
            Thread.sleep(500);
        }
        // counters[2] is the enemy's cooldown, which must have run down to zero or below.
        assertTrue(value(small, "counters", 2) <= 0);
        GameDriver.set("GameCanvas.currentScene.player.counters[1]", (byte) 0);
        // With the grace time cleared the enemy attacks, shown by subType 9.
        GameDriver.waitFor("the attack", () -> value(small, "subType", -1) == 9, 3000);
        // type 1 keeps the cooldown of 15 as given
        assertEquals(15, value(small, "counters", 2));
        // a large enemy downed at zero health knocks out the others, not itself
        GameDriver.set("GameCanvas.currentScene.player.counters[1]", (byte) 100);
        // A grace value of 100 keeps the player from being hurt while the large enemy is placed 60
        // px away.
        spawnBesidePlayer(4, 60);
        // more enemies have come by now: the large one is the last of type 4
        Object large = null;
        // The search starts at the last index, so it finds the type 4 enemy added last.
        for (int i = (Integer) GameDriver.get("GameCanvas.currentScene.spriteGroups.groups[5].length") - 1; large == null; --i) {
            Object enemy = GameDriver.get("GameCanvas.currentScene.spriteGroups.groups[5][" + i + "]");
            large = value(enemy, "type", -1) == 4 ? enemy : null;
        }
        ((short[]) large.getClass().getField("stats").get(large))[0] = 0;
        // With its health already 0, moveSprite is called on the large enemy with 5, 0, 0.
        // Afterwards the small one's health must turn -1 while the large one's stays 0.
        GameDriver.call("GameCanvas.currentScene", "moveSprite", large, 5, 0, 0);
        GameDriver.waitFor("the small one knocked out", () -> value(small, "stats", 0) == -1, 3000);
        assertEquals(0, value(large, "stats", 0));
    }

    @Test
    public void aDialogueLineWaitsForAKey() throws Exception {
        GameDriver.startToMenu(false);
        GameDriver.newGameToPlay();
        GameDriver.waitFor("the first dialogue", () -> (Integer) GameDriver.get("GameCanvas.currentSceneId") == 5, 5000);
        // shownChars reaching totalChars means the whole line has been written out.
        GameDriver.waitFor("the line shown", () -> (Integer) GameDriver.get("GameCanvas.currentScene.talkText.shownChars")
                >= (Integer) GameDriver.get("GameCanvas.currentScene.talkText.totalChars"), 5000);
        Thread.sleep(500);
        // 500 ms after the line is complete, talkPos is still 2, so the line waits; '#' moves it
        // on to 4.
        assertEquals((short) 2, GameDriver.get("GameCanvas.currentScene.talkPos"));
        GameDriver.press('#');
        GameDriver.waitFor("the next pair", () -> (Short) GameDriver.get("GameCanvas.currentScene.talkPos") == 4, 2000);
    }

    @Test
    public void hitsNeedOverlappingNonEmptyBoxesOfOtherSpritesAndRaiseTheGaugeOnce() throws Exception {
        GameDriver.startToMenu(false);
        GameDriver.newGameToPlay();
        // The player sits at x 100, one enemy 20 px ahead, another at 200, and a fresh sprite at
        // 110 whose boxes were never set because animate is not called on it.
        Object player = sprite(0, 100, 180);
        Object near = sprite(1, 120, 180);
        Object far = sprite(1, 200, 180);
        Object fresh = GameDriver.call("Sprite2", "create", 1, 110, 180, (byte) 2);
        // The array is built with the player's runtime class, so it has the element type findHits
        // takes without the test naming that class.
        Object targets = Array.newInstance(player.getClass(), 4);
        Array.set(targets, 0, player);
        Array.set(targets, 1, near);
        Array.set(targets, 2, far);
        Array.set(targets, 3, fresh);
        // box 2 of the player reaches the enemy in front; never itself, a far one or an empty box
        assertArrayEquals(new byte[] {1}, (byte[]) GameDriver.call("SpriteGroups", "findHits", player, 2, targets, 1, false));
        // the empty box of a sprite whose boxes were never set hits nothing
        assertArrayEquals(new byte[0], (byte[]) GameDriver.call("SpriteGroups", "findHits", fresh, 2, targets, 1, false));
        // a hit raises the special gauge by its amount, once
        player.getClass().getField("stats").set(player, new short[] {100, 10, 0});
        // The gauge is stats[1], so 10 plus 2 gives 12.
        GameDriver.call("GameScreen", "addClampedGauge", player, (short) 2);
        assertEquals(12, value(player, "stats", 1));
    }

    /** Spawns an enemy of that type dx px to the right of the player, at his height. */
    private static void spawnBesidePlayer(int type, int dx) {
        // The enemy takes the player's posY as it is, and the arguments 1 and (byte) 2 are passed
        // unchanged.
        GameDriver.call("GameCanvas.currentScene", "spawnEnemy", type, (Integer) GameDriver.get("GameCanvas.currentScene.player.posX") + dx,
                GameDriver.get("GameCanvas.currentScene.player.posY"), 1, (byte) 2);
    }

    /** A field of a sprite the test holds, or with index >= 0 an element of it. */
    private static int value(Object sprite, String field, int index) {
        try {
            Object value = sprite.getClass().getField(field).get(sprite);
            // Array.getInt widens byte and short elements to int, so one helper reads both the
            // byte counters and the short stats.
            return index < 0 ? (Integer) value : Array.getInt(value, index);
        } catch (ReflectiveOperationException e) {
            // The checked reflection exception is wrapped as an unchecked one so the lambdas
            // passed to waitFor can call this helper.
            throw new IllegalStateException(e);
        }
    }

    private static Object sprite(int type, int x, int y) {
        Object sprite = GameDriver.call("Sprite2", "create", type, x, y, (byte) 2);
        // animate(0, false, false) runs right after create; sprites that skip it keep empty boxes,
        // as the fresh sprite in the hit test shows.
        GameDriver.call(sprite, "animate", 0, false, false);
        return sprite;
    }
}
