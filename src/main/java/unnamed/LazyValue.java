/*
 * Computes its value through a Producer on first access, using EasingCurves.INSTANCE as the
 * not-yet-computed marker and double-checked locking on lock.
 */
package unnamed;

import java.io.Serializable;

/** Thread-safe lazily initialized value. */
public final class LazyValue implements LazyProvider, Serializable {

    public Producer initializer;
    public volatile Object value;
    public Object lock;

    public final Object getValue() {
        Object v = this.value;
        // The second read inside the lock stops two threads from both running the initializer.
        if (v != EasingCurves.INSTANCE) return v;
        synchronized (lock) {
            v = this.value;
            if (v == EasingCurves.INSTANCE) {
                Producer f = initializer;
                v = f.execute();
                this.value = v;
                // Clearing the initializer releases what it references once the value exists.
                initializer = null;
            }
        }
        return v;
    }

    @Override
    public final String toString() {
        return value != EasingCurves.INSTANCE ? String.valueOf(getValue()
         ) : "Lazy value not initialized yet.";
    }
}
