package unnamed;

import java.io.Serializable;

/**
 * Mutable serializable box for any object; toString prints the value, or "null".
 */
public final class ObjectHolder implements Serializable {
    public Object value;

    @Override
    public final String toString() {
        return String.valueOf(value);
    }
}
