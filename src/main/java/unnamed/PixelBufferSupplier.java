/*
 * Returns a new 65,536-int array (256 KiB) each time a thread first asks for its buffer.
 */
package unnamed;

import java.util.function.Supplier;

/** Creates the per-thread pixel buffer used by {@link ArtworkProcessor}. */
public final class PixelBufferSupplier implements Supplier {
    @Override
    public Object get() {
        return new int[1024 * 64];
    }
}
