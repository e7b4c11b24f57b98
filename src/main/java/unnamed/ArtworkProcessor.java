/*
 * Turns artwork into 96x96 pixel data whose colour is tuned by the image's average brightness.
 * processDrawable obtains a readable bitmap, copying hardware bitmaps or rasterising other
 * drawables, then passes it to processBitmap and recycles only bitmaps it created. processBitmap
 * streams the source through a per-thread buffer into NativeDsp.sumArtworkBrightness. It then
 * centre-crops and scales the source onto a 96x96 canvas with a saturation filter and a black or
 * white wash, and returns the pixels in ArtworkPixels. ArtworkPixels.renderBlurred later reuses
 * the same per-thread buffer.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import io.github.valvolin.hyperwave.audio.NativeDsp;

import java.lang.invoke.VarHandle;

/** Reduces artwork to 96x96 pixels balanced by its average brightness. */
public abstract class ArtworkProcessor {
    /**
     * One 65,536-int buffer per thread, shared by processBitmap and ArtworkPixels.renderBlurred,
     * so neither allocates a large array for each image.
     */
    public static final ThreadLocal pixelBuffers = ThreadLocal.withInitial(new PixelBufferSupplier());

    public static ArtworkPixels processBitmap(final Bitmap source) {
        var bandRows = (int[]) pixelBuffers.get();
        if (bandRows == null) {
            bandRows = new int[1024 * 64];
        }
        // A buffer replaced here is stored back, so later calls on this thread reuse it.
        if (bandRows.length < source.getWidth()) {
            // A width the buffer cannot cover: grow it to one full row.
            bandRows = new int[source.getWidth()];
            pixelBuffers.set(bandRows);
        }
        // Sum the brightness of every source pixel in row bands
        // instead of materializing one full-resolution pixel array.
        var rowsPerBand = bandRows.length / source.getWidth();
        var weightedLuminance = 0.0;
        for (var y0 = 0; y0 < source.getHeight(); y0 += rowsPerBand) {
            var bandHeight = java.lang.Math.min(rowsPerBand, source.getHeight() - y0);
            source.getPixels(bandRows, 0, source.getWidth(), 0, y0, source.getWidth(), bandHeight);
            // The running total goes in and the new total comes out; a negative result signals
            // rejection.
            weightedLuminance = NativeDsp.sumArtworkBrightness(bandRows, source.getWidth() * bandHeight, weightedLuminance);
            if (weightedLuminance < 0.0) {
                throw new IllegalStateException("Rust rejected the artwork pixels");
            }
        }
        // The dimensions are multiplied as doubles, so very large images cannot overflow int.
        var averageBrightness = weightedLuminance / ((double) source.getWidth() * (double) source.getHeight());
        // An average below 0.6 raises saturation and adds a white wash, and an average above 0.7
        // adds a black wash. For example, 0.2 gives darkness 0.4, saturation 2.85 and white alpha
        // 102, while 0.9 gives brightness 0.2, black alpha 51 and saturation 1.25. Averages
        // between 0.6 and 0.7 get neither wash.
        float darkness = (float) Math.max(0.0, 0.6 - averageBrightness);
        float brightness = (float) Math.max(0.0, averageBrightness - 0.7);

        var colorMatrix = new ColorMatrix();
        var saturation = 4.0f * darkness + 1.25f;
        colorMatrix.setSaturation(saturation);
        var finalPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        finalPaint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));

        // Center-crop the source to a square before downscaling.
        var artworkBitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        artworkBitmap.getClass();
        final var canvas = new Canvas(artworkBitmap);
        // For 300x200: min 200, left 50, top 0, giving (50, 0, 250, 200).
        var minDimension = java.lang.Math.min(source.getWidth(), source.getHeight());
        var sourceLeft = (source.getWidth() - minDimension) / 2;
        var sourceTop = (source.getHeight() - minDimension) / 2;
        var sourceRight = minDimension + sourceLeft;
        var sourceBottom = minDimension + sourceTop;

        var sourceRect = new Rect(sourceLeft, sourceTop, sourceRight, sourceBottom);
        var targetRect = new Rect(0, 0, 96, 96);

        canvas.drawBitmap(source, sourceRect, targetRect, finalPaint);

        var darkenAlphaFloat = brightness * 255.0f;
        var darkenAlphaInt = Math.round(darkenAlphaFloat);

        canvas.drawColor(Color.argb(darkenAlphaInt, 0, 0, 0));

        var brightenAlphaFloat = 255.0f * darkness;
        var brightenAlpha = Math.round(brightenAlphaFloat);

        canvas.drawColor(Color.argb(brightenAlpha, 255, 255, 255));

        final var dynamicSize = 96 * 96;
        var artworkPixels = new int[dynamicSize];
        var artworkWidth = 96;
        artworkBitmap.getPixels(artworkPixels, 0, artworkWidth, 0, 0, artworkWidth, 96);
        // Recycled at once, since only the pixel copy is kept.
        artworkBitmap.recycle();

        var artworkPixelsResult = new ArtworkPixels();
        artworkPixelsResult.pixels = artworkPixels;
        // Orders the stores above before any later store, so a reference published afterwards
        // carries the filled pixels.
        VarHandle.storeStoreFence();
        return artworkPixelsResult;
    }

    public static ArtworkPixels processDrawable(final Drawable drawable) {
        // Copy a HARDWARE-config bitmap before pixel access.
        Bitmap bitmap;
        var copy = false;
        if (drawable instanceof BitmapDrawable) {
            var sharedBitmap = ((BitmapDrawable) drawable).getBitmap();
            // A missing or recycled bitmap yields null instead of an exception.
            if (sharedBitmap == null) {
                return null;
            }
            var isRecycled = sharedBitmap.isRecycled();
            if (isRecycled) {
                return null;
            }
            var config = sharedBitmap.getConfig();
            var isHardware = config == Bitmap.Config.HARDWARE;
            // HARDWARE bitmaps cannot be read with getPixels, so they are copied to ARGB_8888
            // first. A failed copy leaves bitmap null, and the method then returns null.
            if (isHardware) {
                sharedBitmap = sharedBitmap.copy(Bitmap.Config.ARGB_8888, false);
                copy = true;
            }
            bitmap = sharedBitmap;
        } else {
            var intrinsicWidth = drawable.getIntrinsicWidth();
            var intrinsicHeight = drawable.getIntrinsicHeight();
            // A missing intrinsic size (-1) becomes 1 pixel. 2048x1024 scales by 0.5 to 1024x512,
            // while 300x200 stays unscaled because the scale never exceeds 1.
            var width = Math.max(1, intrinsicWidth);
            var height = Math.max(1, intrinsicHeight);
            var longEdge = Math.max(width, height);
            // Rasterize with the long edge capped at 1024 px.
            float longEdgeCap = 1024.0f;
            var rasterScale = Math.min(1.0f, longEdgeCap / longEdge);
            var rasterWidth = Math.max(1, Math.round(width * rasterScale));
            var rasterHeight = Math.max(1, Math.round(height * rasterScale));
            bitmap = Bitmap.createBitmap(rasterWidth, rasterHeight, Bitmap.Config.ARGB_8888);
            // The rasterized bitmap is owned here and recycled after processing.
            copy = true;
            final var previousBounds = drawable.copyBounds();
            previousBounds.getClass();
            try {
                drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                final var canvas = new Canvas(bitmap);
                drawable.draw(canvas);
            } finally {
                // Restores the caller's bounds even when drawing throws.
                drawable.setBounds(previousBounds);
            }
        }
        if (bitmap != null) {
            try {
                return processBitmap(bitmap);
            } finally {
                // Only bitmaps made here are recycled; the drawable's own bitmap is left alone.
                if (copy) {
                    bitmap.recycle();
                }
            }
        }
        return null;
    }
}
