/*
 * A shared marker instance plus static numeric helpers: a bisection-based easing curve, a guard
 * for positive values, and a lookup of AudioConfig entries by key with a fixed fallback.
 */
package unnamed;

/**
 * Marker for a lazy value that is not initialized yet, plus easing helpers.
 */
public final class EasingCurves {
    public static final EasingCurves INSTANCE = new EasingCurves();

    /** Solves the curve's x(t) = normalizedTime by bisection and returns its y(t). */
    public static final double solveEase(double normalizedTime, boolean symmetric) {
        // Inputs at or beyond 0 and 1 return the endpoints without iterating.
        if (normalizedTime <= 0.0d) return 0.0d;
        if (normalizedTime >= 1.0d) return 1.0d;
        double low = 0.0d;
        double high = 1.0d;
        // Eighteen halvings narrow t to within 2^-18 of the root; x(t) uses control x-values 0.42,
        // or 0 when symmetric, and 0.58.
        for (int i = 0; i < 18; i++) {
            double mid = (low + high) / 2.0d;
            double oneMinusT = 1.0d - mid;
            double threeOneMinusT = 3.0d * oneMinusT;
            double axis = mid * mid * mid
                    + (threeOneMinusT * mid * mid * 0.58d
                    + oneMinusT * threeOneMinusT * mid * (symmetric ? 0.0d : 0.42d));
            if (axis < normalizedTime) low = mid;
            else high = mid;
        }
        double mid = (low + high) / 2.0d;
        // y(t) uses control y-values 0 and 1, so t = 0.5 gives 0.125 + 0.375 = 0.5.
        return mid * mid * mid + (1.0d - mid) * 3.0d * mid * mid;
    }

    /** Returns the value if it is finite and positive, otherwise 1. */
    public static final double requirePositive(double value) {
        // The abs check rejects infinities, and NaN fails both comparisons, so -2, 0, NaN and
        // infinity all give 1.
        if (Math.abs(value) <= Double.MAX_VALUE && value > 0.0d) {
            return value;
        }
        return 1.0d;
    }

    public static AudioConfig findEntryByName(String name) {
        EnumConstantList entries = AudioConfig.entries;
        ReadOnlyIterator iterator = new ReadOnlyIterator(entries);
        AudioConfig r = null;
        while (iterator.hasNext()) {
            AudioConfig e = (AudioConfig) iterator.next();
            if (e.key.equals(name)) { r = e; break; }
        }
        // With no key match the result is the fixed default entry, never null.
        return r != null ? r : AudioConfig.HYPEROS;
    }
}
