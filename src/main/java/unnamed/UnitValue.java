/*
 * Serializable type with one shared INSTANCE and no fields of its own.
 */
package unnamed;

import java.io.Serializable;

public final class UnitValue implements Serializable {
    public static final UnitValue INSTANCE = new UnitValue();
}
