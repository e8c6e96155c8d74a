/**
 * The name of each level's map (.bin and .dat) and of its background pack, which holds the
 * tileset, for levels 0 to 9.
 */
public interface LevelNames {
    /**
     * Indexed by level number, so ten entries cover levels 0 to 9.
     */
    String[] names = { "stage0", "stage1", "stage2", "stage3", "stage4", "stage5", "stage6", "stage7", "stage8", "stage9" };
}
