/*
 * Caches one bar's outline Path and its sampled corner profile, plus the bounds and radius it was
 * built for, so the view can skip rebuilding an unchanged shape.
 */
package unnamed;

import android.graphics.Path;

	public final class BarPath {
	    public Path path;
	    public float[] samples;

	    public float left;
	    public float top;
	    public float right;
	    public float bottom;
	    public float radius;
	    public boolean valid;

	    /**
	     * Compares bit patterns, not values, so NaN equals NaN while 0.0f and -0.0f count as
	     * different, and any change in bounds forces a rebuild.
	     */
	    public static boolean floatsEqual(float left, float right) {
	        int lBits = Float.floatToIntBits(left);
	        int rBits = Float.floatToIntBits(right);
	        return lBits == rBits;
	    }
	}
