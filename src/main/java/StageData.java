/**
 * Sprite data of the stages. Each sprite type 0-26 has one name, used for its .dat animation and
 * for its own .pak image, and the source rectangles {x, y, width, height} of its image's clips.
 * Types 0-5 are the player and the enemies, 6-15 effects, 16-23 pickups, 24 the decoration and
 * 25, 26 the projectiles.
 */
public interface StageData {
    /**
     * Indexed by sprite type, as clipRects is; a clipRects row packs four ints per clip, so the
     * player's eight ints are clips 0 and 1.
     */
    String[] resourceNames = { "player", "enemy1", "enemy2", "enemy3", "enemy4", "enemy5", "effect6", "effect7", "effect8",
            "effect9", "effect10", "effect11", "effect12", "effect13", "effect14", "effect15", "item16", "item17", "item18",
            "item19", "item20", "item21", "item22", "item23", "decor24", "shot25", "shot26" };
    // Clip 0 is the whole image, clip 1 the 16x8 piece drawn as a fist in attack frames.
    int[][][] clipRects = { { { 0, 0, 32, 48, 0, 0, 16, 8 } }, { { 0, 0, 32, 48, 0, 0, 16, 8 } }, { { 0, 0, 32, 48, 0, 0, 16, 8 } },
            { { 0, 0, 32, 48, 0, 0, 16, 8 } }, { { 0, 0, 40, 56, 0, 0, 16, 8 } }, { { 0, 0, 40, 56, 0, 0, 16, 8 } },
            { { 0, 0, 24, 24 } }, { { 0, 0, 24, 24 } }, { { 0, 0, 24, 24 } }, { { 0, 0, 24, 24 } }, { { 0, 0, 24, 24 } },
            { { 0, 0, 24, 24 } }, { { 0, 0, 24, 24 } }, { { 0, 0, 24, 24 } }, { { 0, 0, 24, 24 } }, { { 0, 0, 24, 24 } },
            { { 0, 0, 16, 16 } }, { { 0, 0, 16, 16 } }, { { 0, 0, 16, 16 } }, { { 0, 0, 16, 16 } }, { { 0, 0, 16, 16 } },
            { { 0, 0, 16, 16 } }, { { 0, 0, 16, 16 } }, { { 0, 0, 16, 16 } }, { { 0, 0, 16, 16 } }, { { 0, 0, 12, 8 } },
            { { 0, 0, 12, 8 } } };
    // The sprite slots filled from effect.pak, mapEat.pak and mapsprite.pak, in pack order.
    int[] effectSlots = { 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 25, 26 };
    /**
     * Each entry is a sprite type, an index into resourceNames and clipRects; the pack's n-th
     * image fills entry n.
     */
    int[] pickupSlots = { 16, 17, 18, 19, 20, 21, 22, 23 };
    /**
     * One slot only: the decoration, type 24.
     */
    int[] decorSlots = { 24 };
    // The sprite types whose own pack each level loads: the player and that level's enemies.
    int[][] levelSpriteTypes = { { 0, 1, 2, 4 }, { 0, 1 }, { 0, 2, 3 }, { 0, 1, 2 }, { 0, 1, 3, 5 }, { 0, 1, 2, 4 }, { 0, 1, 3 },
            { 0, 2, 3, 4 }, { 0, 1, 2, 3 }, { 0, 4, 5 } };
}
