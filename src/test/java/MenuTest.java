/*
 * Drives the running game through GameDriver from the main menu and checks each menu path by
 * reading the game's own fields: stepping through the items and leaving, the volume setting and
 * its saved value, the help text's scrolling and wrapping, and the About text. Each test starts
 * with the save deleted, and GameTestBase stops the launch afterwards. Waits poll the fields until
 * they change, because a key only takes effect on a later frame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest extends GameTestBase {
    @Test
    public void itemsChangeArrowsSwingBackReturnsToPromptAndExitEnds() throws Exception {
        GameDriver.startToMenu(false);
        // min starts high and max low so that the first sample replaces both.
        int min = 100;
        int max = 0;
        // about two swings of the arrows
        for (int i = 0; i < 50; ++i) {
            // 50 samples 50 ms apart cover about 2.5 seconds.
            int spread = (Integer) GameDriver.get("GameCanvas.menuSpread");
            min = Math.min(min, spread);
            max = Math.max(max, spread);
            Thread.sleep(50);
        }
        // The spread must reach about 46 or 47 at its low end and 53 or 54 at its high end; the
        // message shows the range that was seen.
        assertTrue(min + ".." + max, min >= 46 && min <= 47 && max >= 53 && max <= 54);
        assertEquals(3, GameDriver.menuItem());
        // From item 3, RIGHT gives 7, and two LEFTs go back past 3 to 2.
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.waitFor("the next item", () -> GameDriver.menuItem() == 7, 2000);
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.LEFT);
        GameDriver.waitFor("the last item", () -> GameDriver.menuItem() == 2, 2000);
        // The back overlay returns to the prompt (sub-state 0), and FIRE there reopens the menu
        // (sub-state 1).
        GameDriver.tapOverlay("backButton");
        GameDriver.waitFor("the prompt", () -> (Integer) GameDriver.get("GameCanvas.currentSceneId") == 0, 2000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the main menu", () -> (Integer) GameDriver.get("GameCanvas.currentSceneId") == 1, 2000);
        // Item 2 ends the MIDlet.
        GameDriver.chooseMenuItem(2);
        GameDriver.waitFor("the MIDlet to end", () -> !GameDriver.running(), 5000);
    }

    @Test
    public void volumeStepsAndIsSavedWhenTheSubmenuIsLeft() throws Exception {
        GameDriver.startToMenu(false);
        // A fresh save starts at volume 0.
        assertEquals((byte) 0, GameDriver.get("SoundManager.volume"));
        GameDriver.chooseMenuItem(7);
        GameDriver.waitFor("the settings", () -> GameDriver.menuItem() == 8, 2000);
        // Each confirm tap steps the volume by 33 up to 100 and then back to 0, so six taps end at
        // 66.
        int[] volumes = {33, 66, 100, 0, 33, 66};
        for (int volume : volumes) {
            byte before = (Byte) GameDriver.get("SoundManager.volume");
            GameDriver.tapOverlay("confirmButton");
            // Waiting for any change before asserting the exact value keeps a slow frame from
            // failing the check.
            GameDriver.waitFor("volume " + volume, () -> (Byte) GameDriver.get("SoundManager.volume") != before, 2000);
            assertEquals((byte) volume, GameDriver.get("SoundManager.volume"));
        }
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitFor("the main menu", () -> GameDriver.menuItem() == 7, 2000);
        // Relaunching with keepSave true keeps the record store, so reading 66 back shows the
        // volume was saved when the settings were left.
        GameDriver.stop();
        GameDriver.startToMenu(true);
        assertEquals((byte) 66, GameDriver.get("SoundManager.volume"));
        GameDriver.chooseMenuItem(7);
        GameDriver.waitFor("the settings", () -> GameDriver.menuItem() == 10, 2000);
    }

    @Test
    public void helpShowsItsTextAndScrollsDown() throws Exception {
        GameDriver.startToMenu(false);
        GameDriver.chooseMenuItem(5);
        GameDriver.waitFor("the help", () -> (Byte) GameDriver.get("GameCanvas.menuMode") == 1 && GameDriver.idle(), 3000);
        assertEquals("HELP", GameDriver.get("GameCanvas.menuWidget.lines[0]"));
        assertEquals(0, GameDriver.get("GameCanvas.menuWidget.scroll"));
        // DOWN and UP each move the help text by exactly one line.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.waitFor("a line down", () -> (Integer) GameDriver.get("GameCanvas.menuWidget.scroll") == 1, 2000);
        GameDriver.press(GameDriver.UP);
        GameDriver.waitFor("a line up", () -> (Integer) GameDriver.get("GameCanvas.menuWidget.scroll") == 0, 2000);
        // wrapping: at spaces where there are some, inside a word longer than the box otherwise
        String words = "Walk right and defeat every enemy on the way to the end of the stage, then the next stage opens.";
        // A break at a space drops only that space, so joining the lines with spaces rebuilds the
        // text.
        assertEquals(words, String.join(" ", wrap(words)));
        String longWord = "Anunbrokenwordthatislongerthanthewholewidthofthetextboxonthescreen";
        // A word with no space is cut inside the word without losing a character, so joining with
        // nothing rebuilds it.
        assertEquals(longWord, String.join("", wrap(longWord)));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitFor("the main menu", () -> (Byte) GameDriver.get("GameCanvas.menuMode") == 0, 3000);
    }

    /**
     * Replaces the live widget's text, then checks that it wrapped into at least two lines and
     * that every line fits the widget's width as measured in the same font.
     */
    private static String[] wrap(String text) {
        GameDriver.call("GameCanvas.menuWidget", "setText", text);
        String[] lines = (String[]) GameDriver.get("GameCanvas.menuWidget.lines");
        assertTrue(lines.length >= 2);
        for (String line : lines) {
            assertTrue(line, (Integer) GameDriver.call("CanvasUtils.font", "stringWidth", line) <= (Integer) GameDriver.get("GameCanvas.menuWidget.width"));
        }
        return lines;
    }

    @Test
    public void aboutShowsTheMidletProperties() throws Exception {
        GameDriver.startToMenu(false);
        GameDriver.chooseMenuItem(6);
        GameDriver.waitFor("the About text", () -> (Byte) GameDriver.get("GameCanvas.menuMode") == 2, 3000);
        // The three lines are the MIDlet-Name, MIDlet-Version and MIDlet-Vendor properties, one
        // per line because TitleScene joins them with newlines.
        assertEquals("Beat-em-up", GameDriver.get("GameCanvas.menuWidget.lines[0]"));
        assertEquals("1.0", GameDriver.get("GameCanvas.menuWidget.lines[1]"));
        assertEquals("Game developers", GameDriver.get("GameCanvas.menuWidget.lines[2]"));
        // The About text scrolls, so it is not done right after it opens.
        assertFalse((Boolean) GameDriver.call("GameCanvas.menuWidget", "isDone"));
    }
}
