/*
 * Holds 96x96 ARGB pixels and renders a blurred bitmap from a per-thread copy of them, so
 * NativeDsp never touches the stored array.
 */
package unnamed;

import android.graphics.Bitmap;

import io.github.valvolin.hyperwave.audio.NativeDsp;

/** Processed 96x96 artwork pixels. */
public final class ArtworkPixels {
    public int[] pixels;

    /** Blurs a copy of the source pixels into a new 96x96 bitmap. */
    public Bitmap renderBlurred(final float blurRadius) {
        // Zero, negatives and NaN all fail the > test; infinity fails the finite test.
        if (!(blurRadius > 0.0f) || !(Math.abs(blurRadius) <= Float.MAX_VALUE)) {
            throw new IllegalArgumentException("Expected a finite positive logical size");
        }
        var buffer = (int[]) ArtworkProcessor.pixelBuffers.get();
        if (buffer == null) {
            buffer = new int[65536];
        }
        java.lang.System.arraycopy(pixels, 0, buffer, 0, pixels.length);
        // The radius shrinks as blurRadius grows: 6 gives 96, 12 gives 48, and 0.5 gives 1152,
        // which is clamped to 96.
        var radius = java.lang.Math.min(96, java.lang.Math.max(1, Math.round(6.0f / blurRadius * 96.0f)));
        if (!NativeDsp.blurArtwork(buffer, radius)) {
            throw new IllegalStateException("Rust rejected the artwork blur");
        }
        var rendered = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        rendered.getClass();
        rendered.setPixels(buffer, 0, 96, 0, 0, 96, 96);
        return rendered;
    }
}
