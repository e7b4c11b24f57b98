/*
 * Keyframe tables and curve helpers for WaveformView's scripted HYPEROS fallback and for the
 * rounded bar outlines of the other styles. Times are 60 Hz frames of a 50-frame loop, heights are
 * bar heights in the 66-unit design grid (10.962 to 44.718), and offsets are the gradient edge
 * half-heights divided by 3. CY_LOOKUP picks, per bar and segment, the easing curve in
 * ALL_BEZIER_TABLES. AR_POINTS and FOR4_POINTS are the aspect-ratio and radius-ratio grids the
 * outline lookup interpolates over.
 */
package unnamed;

public final class BezierLookup {
    public static final float[][] KEYFRAME_TIMES = {
            {0f, 12f, 25f, 37f, 50f},
            {0f, 10f, 22f, 35f, 50f},
            {0f, 14f, 27f, 40f, 50f},
            {0f, 8f, 20f, 33f, 50f},
    };
    public static final float[][] KEYFRAME_HEIGHTS = {
            {17.4f, 30.0f, 20.5f, 38.0f, 17.4f},
            {17.4f, 40.0f, 24.0f, 33.0f, 17.4f},
            {17.4f, 26.0f, 44.0f, 22.0f, 17.4f},
            {17.4f, 35.0f, 19.0f, 41.0f, 17.4f},
    };
    public static final float[][] KEYFRAME_OFFSETS = {
            {2.5f, 4.0f, 3.0f, 5.0f, 2.5f},
            {2.5f, 5.5f, 3.3f, 4.4f, 2.5f},
            {2.5f, 3.5f, 6.0f, 3.0f, 2.5f},
            {2.5f, 4.7f, 2.8f, 5.6f, 2.5f},
    };
    /** Each row holds the control points x1, y1, x2, y2 of one easing curve. */
    public static final float[][] ALL_BEZIER_TABLES = {
            {0.333f, 0f, 0.667f, 1f},
            {0.42f, 0f, 0.58f, 1f},
            {0.33f, 1f, 0.67f, 1f},
    };
    public static final int[][] CY_LOOKUP = {
            {0, 1, 2, 1},
            {1, 0, 1, 2},
            {2, 1, 0, 1},
            {1, 2, 1, 0},
    };
    public static final float[] AR_POINTS = {0f, 0.5f, 1f, 1.5f, 2f, 3f, 4f, 6f, 8f, Float.MAX_VALUE};
    public static final float[] FOR4_POINTS = {0f, 0.125f, 0.25f, 0.375f, 0.5f};

    /** Solves x(u) = t on the curve through (0,0), (x1,y1), (x2,y2), (1,1) and returns y(u). */
    public static float evaluateCubicBezier(float t, float x1, float y1, float x2, float y2) {
        if (t <= 0f) return 0f;
        if (t >= 1f) return 1f;
        float low = 0f;
        float high = 1f;
        float u = t;
        for (int i = 0; i < 24; i++) {
            u = (low + high) / 2f;
            if (cubic(u, x1, x2) < t) low = u;
            else high = u;
        }
        return cubic(u, y1, y2);
    }

    private static float cubic(float u, float p1, float p2) {
        final float v = 1f - u;
        return 3f * v * v * u * p1 + 3f * v * u * u * p2 + u * u * u;
    }

    /**
     * Inset, as a fraction of the bar width, of a rounded outline at height y (also in widths)
     * from its end. The corner radius blends between FOR4_POINTS[ratioIndex] and the next point
     * by ratioWeight; the aspect-ratio cell flattens the corner as bars grow taller than wide.
     */
    public static float bilinearLookup(int arIndex, int ratioIndex, float arWeight, float ratioWeight, float y) {
        final float radius = FOR4_POINTS[ratioIndex]
                + (FOR4_POINTS[ratioIndex + 1] - FOR4_POINTS[ratioIndex]) * ratioWeight;
        if (radius <= 0f || y >= radius) return 0f;
        final float exponent = 2f + Math.min(arIndex + arWeight, 8f) / 8f;
        final float dy = (radius - y) / radius;
        final float dx = (float) Math.pow(1.0 - Math.pow(dy, exponent), 1.0 / exponent);
        return radius * (1f - dx);
    }

    public static void copyArray(float[] source, float[] destination, int length) {
        System.arraycopy(source, 0, destination, 0, length);
    }

    /** The class a reference names, with primitives replaced by their wrapper classes. */
    public static Class toWrapperClass(ClassReference2 reference) {
        final Class type = reference.type;
        if (!type.isPrimitive()) return type;
        if (type == int.class) return Integer.class;
        if (type == boolean.class) return Boolean.class;
        if (type == char.class) return Character.class;
        if (type == void.class) return Void.class;
        if (type == long.class) return Long.class;
        if (type == double.class) return Double.class;
        if (type == float.class) return Float.class;
        if (type == short.class) return Short.class;
        return Byte.class;
    }
}
