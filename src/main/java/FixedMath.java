/**
 * Fixed-point helpers with 6 fraction bits, so 1.0 is 64.
 */
public final class FixedMath {
    /**
     * The square root of a fixed-point value, in the same fixed point: the root of x * 64. For
     * example 2500 << 6 gives 50 << 6.
     */
    public static final int sqrt(final int x) {
        return (int) Math.sqrt(x * 64.0);
    }

    /**
     * The sine of a fixed-point angle in degrees, from -64 to 64.
     */
    public static final int scale(final int degrees) {
        // Divides out the 64 to get whole degrees and scales the sine back, so 90 << 6 gives 64;
        // the cast truncates toward zero.
        return (int) (Math.sin(Math.toRadians(degrees / 64.0)) * 64.0);
    }
}
