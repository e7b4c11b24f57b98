/*
 * Single shared instance returned by callbacks that have no meaningful result.
 */
package unnamed;

/**
 * The Java counterpart of {@code kotlin.Unit}.
 */
public final class UnitValue2 {
    public static final UnitValue2 INSTANCE = new UnitValue2();

    @Override
    public final String toString() {
        return "kotlin.Unit";
    }
}
