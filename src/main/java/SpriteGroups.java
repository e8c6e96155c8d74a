/**
 * The live sprites of a stage in ten groups: 0 map decorations, 2 pickups, 3 the player, 4
 * trails, 5 enemies, 6 projectiles and 9 short effects. Every group is an array, empty but never
 * null.
 */
public final class SpriteGroups {
    /**
     * Every group starts at length zero, so callers loop over it without a null check.
     */
    public Sprite2[][] groups = new Sprite2[10][0];

    public final void add(final int group, final Sprite2 sprite) {
        final int length = this.groups[group].length;
        this.groups[group] = Sprite2.insertSlots(this.groups[group], length, 1);
        this.groups[group][length] = sprite;
    }

    public final void insert(final int group, final Sprite2 sprite) {
        // Index 0 moves every other sprite up one, so indexes from an earlier findHits no longer
        // match.
        this.groups[group] = Sprite2.insertSlots(this.groups[group], 0, 1);
        this.groups[group][0] = sprite;
    }

    /**
     * Takes the sprite out of the group; a sprite that is not in it is ignored.
     */
    public final void remove(final int group, final Sprite2 sprite) {
        // Stops at the first match from the end, so a sprite added twice leaves one copy.
        for (int i = this.groups[group].length - 1; i >= 0; --i) {
            if (this.groups[group][i] == sprite) {
                this.removeAt(group, i);
                return;
            }
        }
    }

    public final void removeAt(final int group, final int index) {
        // A count of -1 takes out the slot at index.
        this.groups[group] = Sprite2.insertSlots(this.groups[group], index, -1);
    }

    /**
     * Returns the indexes of the targets whose box targetBox overlaps box actorBox of the actor,
     * both in world coordinates as animate last set them. The actor never hits itself, and an
     * empty box hits nothing.
     */
    public static final byte[] findHits(final Sprite2 actor, final int actorBox, final Sprite2[] targets, final int targetBox, final boolean itemPickup) {
        // Grows one byte per hit, so it stays empty when nothing overlaps.
        byte[] hits = new byte[0];
        final int left = actor.posX + actor.boxX(actorBox);
        final int top = actor.posY + actor.boxY(actorBox);
        final int width = actor.boxW(actorBox);
        final int height = actor.boxH(actorBox);
        for (int i = 0; i < targets.length; ++i) {
            final Sprite2 target = targets[i];
            final int targetLeft = target.posX + target.boxX(targetBox);
            final int targetTop = target.posY + target.boxY(targetBox);
            // Strict < on both sides, so boxes that only touch do not hit: a box at x 0 width 10
            // and one at x 10 miss.
            if (target != actor && width > 0 && height > 0 && target.boxW(targetBox) > 0 && target.boxH(targetBox) > 0
                    && left < targetLeft + target.boxW(targetBox) && targetLeft < left + width
                    && top < targetTop + target.boxH(targetBox) && targetTop < top + height) {
                hits = CanvasUtils.insertByte(hits, hits.length, 1);
                // Stored as a byte, an index is right only up to 127.
                hits[hits.length - 1] = (byte) i;
            }
        }
        return hits;
    }
}
