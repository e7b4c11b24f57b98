/*
 * Shared easing mode read by the EasingCurves helpers; 0 is the only mode they implement.
 */
package unnamed;

public final class CurveDefaults {
    public static int mode;
}
