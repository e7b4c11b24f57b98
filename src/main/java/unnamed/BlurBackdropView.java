/*
 * Draws one drawable fitted inside the view and clips it to a rounded rect taken from sourceView's
 * outline. It turns the drawable about the vertical axis by SpringState.position with a
 * perspective term, and on hardware canvases blurs it through a cached RenderNode recording under
 * a dimming overlay. setDrawable clones the drawable and hands it to SpringState.applyState;
 * scheduleFrame and doFrame then drive SpringState.step through Choreographer while the state
 * still reports motion, timed by advanceTime's scaled clock. clearBlur runs on detach, hiding and
 * release: it snaps the state without animation and drops the cached recording.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RecordingCanvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.RenderEffect;
import android.graphics.RenderNode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.Choreographer;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;

/** Draws the artwork clipped to the source view's outline, skewed by the animated angle,
 *  with an animated blur and darkening overlay. */
public final class BlurBackdropView extends View implements Choreographer.FrameCallback {
    /**
     * Offscreen node whose display list holds the drawable drawn at targetRect; the blur is set as
     * its RenderEffect.
     */
    public RenderNode renderNode;
    public Drawable drawable;
    /**
     * Opaque tag passed to SpringState.applyState alongside the drawable.
     */
    public Object drawableTag;
    public Paint overlayPaint;
    /**
     * Reused on every draw so onDraw allocates nothing; the rects, outline, matrix and value array
     * below are reused the same way.
     */
    public Path clipPath;
    public RectF targetRect;
    public ImageView sourceView;
    public Outline outline;
    public Rect outlineRect;
    public Matrix matrix;
    /**
     * Nine-value 3x3 matrix buffer that onDraw fills row by row.
     */
    public float[] matrixValues;
    /**
     * Part of the recording's cache key, together with cachedGeneration and lastBounds. All three
     * must match before the recording is reused.
     */
    public BitmapDrawable cachedDrawable;
    public int cachedGeneration;
    public Rect lastBounds;
    public Rect boundsRect;
    /**
     * True while a Choreographer callback is posted, so scheduleFrame never posts twice.
     */
    public boolean frameScheduled;
    public boolean hostVisible;
    public boolean released;
    /**
     * Animation clock in seconds; only advanceTime moves it.
     */
    public double animationTime;
    public long lastUptime;
    public SpringState animator;

    /**
     * Tears the view down for good. released turns scheduleFrame and doFrame into no-ops, the
     * state is reset to no drawable with ratio 1.0 without animating, and the node's display list
     * is freed.
     */
    public void release() {
        clearBlur();
        released = true;
        drawable = null;
        drawableTag = null;
        SpringState.applyState(animator, null, null, 1.0, advanceTime(), false);
        renderNode.discardDisplayList();
    }

    /**
     * Draws content stretched to targetRect truncated to ints, then puts its previous bounds back
     * so the drawable's own layout is unchanged. boundsRect holds those bounds in the meantime.
     */
    public void drawDrawable(final Canvas canvas, final Drawable content) {
        var savedBounds = boundsRect;
        savedBounds.set(content.getBounds());
        content.setBounds(
                (int) targetRect.left,
                (int) targetRect.top,
                (int) targetRect.right,
                (int) targetRect.bottom
        );
        content.draw(canvas);
        content.setBounds(savedBounds);
    }

    /**
     * Adds the elapsed uptime in seconds, divided by the system animator duration scale: 16 ms at
     * scale 2 adds 0.008 s.
     */
    public double advanceTime() {
        var now = SystemClock.uptimeMillis();
        final var delta = now - this.lastUptime;
        var negative = delta < 0; // negative delta clamps to zero.
        final var effectiveDelta = !negative ? delta : 0;

        var durationScale = ValueAnimator.getDurationScale();
        // A zero (animations off), negative or non-finite scale falls back to 1, which keeps the
        // division finite.
        final var animationRate = Math.abs(durationScale) <= Float.MAX_VALUE && durationScale > 0.0f ? durationScale : 1.0f;

        this.animationTime += effectiveDelta / 1000.0 / animationRate;
        this.lastUptime = now;
        return this.animationTime;
    }

    public void scheduleFrame() {
        // At most one callback is posted, and only while the view is not released, the host is
        // visible, and the view is attached and shown.
        if (frameScheduled || released || !hostVisible || !isAttachedToWindow() || !isShown()) {
            return;
        }
        var state = animator;
        var now = animationTime;
        // A frame is needed while position differs from targetPosition or velocity is non-zero, a
        // pendingValue or queuedValue waits, a change between differing ratios is under 0.25 s
        // old, a fade is running, or a value change is under 0.15 s old.
        var needsFrame = state.position != state.targetAngle || state.velocity != 0.0
                || state.pendingValue != null || state.delayUntil != null
                || now < state.lastUpdateTime + 0.25 && state.baseValue != state.blend
                || now < state.transitionStart + state.transitionDuration
                || now < state.lastChangeTime + 0.15;
        if (!needsFrame) return;
        frameScheduled = true;
        Choreographer.getInstance().postFrameCallback(this);
    }

    @Override
    public void doFrame(final long frameTimeNanos) {
        // Cleared first so the scheduleFrame call at the end can post the next frame.
        frameScheduled = false;
        if (released || !hostVisible || !isShown()) return;
        var now = advanceTime();
        // With animators disabled by the system, the state is snapped through clearBlur instead of
        // stepped.
        if (!ValueAnimator.areAnimatorsEnabled()) {
            clearBlur();
        } else {
            animator.step(now);
        }
        invalidate();
        scheduleFrame();
    }

    /**
     * Cancels any posted frame and snaps the state to the current drawable without animation. It
     * also removes the blur and the recorded display list; clearing cachedDrawable forces the next
     * blurred draw to record again.
     */
    public void clearBlur() {
        var capturedRenderNode = renderNode;
        if (frameScheduled) {
            Choreographer.getInstance().removeFrameCallback(this);
        }
        frameScheduled = false;

        final double ratio = calculateAspectRatio(this.drawable);
        SpringState.applyState(this.animator, this.drawable, this.drawableTag, ratio, advanceTime(), false);
        capturedRenderNode.setRenderEffect(null);
        capturedRenderNode.discardDisplayList();
        cachedDrawable = null;
        invalidate();
    }

    /**
     * Divides intrinsic width by intrinsic height, so 300x200 gives 1.5. A null drawable, or a
     * non-positive dimension such as the -1 reported when a drawable has no intrinsic size, gives
     * 1.0.
     */
    private double calculateAspectRatio(final Drawable drawable) {
        var drawableValid = drawable != null;
        final var widthValid = drawableValid && drawable.getIntrinsicWidth() > 0;
        final var sizeValid = widthValid && drawable.getIntrinsicHeight() > 0;
        return sizeValid ? (double) drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight() : 1.0;
    }

    public void setDrawable(final Drawable incomingDrawable, final Object packageTag) {
        var preparedDrawable = incomingDrawable;
        // A mutated copy taken from the constant state lets drawDrawable change bounds without
        // touching instances that share that state. The incoming drawable is kept when there is no
        // state or no copy.
        if (incomingDrawable != null) {
            var constantState = incomingDrawable.getConstantState();
            if (constantState != null) {
                var clonedDrawable = constantState.newDrawable(getResources());
                var mutatedDrawable = clonedDrawable == null ? null : clonedDrawable.mutate();
                preparedDrawable = mutatedDrawable != null ? mutatedDrawable : incomingDrawable;
            }
        }

        this.drawable = preparedDrawable;
        this.drawableTag = packageTag;

        final double aspectRatio = calculateAspectRatio(preparedDrawable);
        var time = advanceTime();
        // The change animates only while the host is visible and system animators are on;
        // otherwise applyState receives false.
        var animatorsEnabled = hostVisible && ValueAnimator.areAnimatorsEnabled();
        SpringState.applyState(this.animator, preparedDrawable, packageTag, aspectRatio, time, animatorsEnabled);

        invalidate();
        scheduleFrame();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Attachment is one of scheduleFrame's conditions, so an animation stalled while detached
        // resumes here.
        scheduleFrame();
    }

    @Override
    public void onDetachedFromWindow() {
        // Cancels the frame callback and drops the blur before the window goes away.
        clearBlur();
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(final Canvas canvas) {
        Paint sharedOverlayPaint = this.overlayPaint;
        Rect cachedLastBounds = this.lastBounds;
        float[] cachedMatrixValues = this.matrixValues;

        ImageView sourceImageView = this.sourceView;
        Path clipPath = this.clipPath;
        Outline outlineSnapshot = this.outline;
        Matrix transformMatrix = this.matrix;

        RectF targetRect = this.targetRect;

        var renderNode = this.renderNode;

        super.onDraw(canvas);

        SpringState currentAnimator = this.animator;

        Object currentValue = currentAnimator.currentValue;
        Drawable activeDrawable = (Drawable) currentValue;

        // Nothing is drawn until SpringState has a current drawable and the view has a size.
        var isEmpty = activeDrawable == null || getWidth() <= 0 || getHeight() <= 0;
        if (isEmpty) return;

        // displayValue is used as a width/height ratio, and the box is the largest box of that
        // ratio that fits the view. For example, a 200x100 view with ratio 1.0 gives a 100x100 box
        // at (50, 0, 150, 100).
        float drawableRatio = (float) currentAnimator.displayValue;
        final float maxFittedWidth = getHeight() * drawableRatio;
        final float drawWidth = java.lang.Math.min(getWidth(), maxFittedWidth);
        final float maxFittedHeight = getWidth() / drawableRatio;
        final float drawHeight = java.lang.Math.min(getHeight(), maxFittedHeight);

        final float left = (getWidth() - drawWidth) / 2.0f;
        final float top = (getHeight() - drawHeight) / 2.0f;

        final float rightEdge = (getWidth() + drawWidth) / 2.0f;
        final float bottomEdge = (getHeight() + drawHeight) / 2.0f;
        targetRect.set(left, top, rightEdge, bottomEdge);

        ViewOutlineProvider outlineProvider = sourceImageView.getOutlineProvider();
        if (outlineProvider != null) {
            outlineProvider.getOutline(sourceImageView, outlineSnapshot);
        }

        // An outline that is not a rounded rect gives radius 0, and so does a negative radius. The
        // radius is then capped at half the box's shorter side.
        var isInvalidOutline = !outlineSnapshot.getRect(this.outlineRect);
        final float cornerRadius = !isInvalidOutline ? outlineSnapshot.getRadius() : 0.0f;
        var hasValidRadius = cornerRadius >= 0.0f;
        final float safeRadius = hasValidRadius ? cornerRadius : 0.0f;

        clipPath.rewind();
        final float xRadius = java.lang.Math.min(safeRadius, java.lang.Math.min(drawWidth / 2.0f, drawHeight / 2.0f));
        final float yRadius = java.lang.Math.min(safeRadius, java.lang.Math.min(drawWidth / 2.0f, drawHeight / 2.0f));
        clipPath.addRoundRect(targetRect, xRadius, yRadius, Path.Direction.CW);

        // Saved before the transform and clip so that the final restoreToCount undoes both.
        final int saveLayerId = canvas.save();

        var angle = currentAnimator.position;
        // Reduce the angle to the nearest half turn before skewing.
        var signum = Math.signum(angle);
        // 190 gives floor(1.06 + 0.5) = 1, so 190 - 180 = 10 degrees, and -170 gives -1, so -170 +
        // 180 = 10. The result always lies within [-90, 90].
        var radians = Math.toRadians(angle - (int) (Math.floor(Math.abs(angle / 180.0) + 0.5) * signum) * 180.0);

        var sine = Math.sin(radians);
        final double shear = sine * 0.1;
        // The cosine narrows the box horizontally and reaches zero width at 90 degrees. The
        // perspective term, sin times 0.1 divided by drawWidth, gives the two side edges different
        // heights.
        var cosTheta = (float) Math.cos(radians);
        var scaledShear = (float) (shear / drawWidth);

        cachedMatrixValues[0] = cosTheta; // sx
        cachedMatrixValues[1] = 0.0f; // kx
        cachedMatrixValues[2] = 0.0f; // tx
        cachedMatrixValues[3] = 0.0f; // ky
        cachedMatrixValues[4] = 1.0f; // sy
        cachedMatrixValues[5] = 0.0f; // ty
        cachedMatrixValues[6] = scaledShear; // p0
        cachedMatrixValues[7] = 0.0f; // p1
        cachedMatrixValues[8] = 1.0f; // p2

        // Apply the transform around the view centre.
        transformMatrix.setValues(cachedMatrixValues);

        final float transWidth = getWidth() / 2.0f;
        final float transHeight = getHeight() / 2.0f;

        // Pre- then post-translating yields T(c)·M·T(-c), so the transform pivots on the view
        // centre instead of the origin.
        transformMatrix.preTranslate(-transWidth, -transHeight);
        transformMatrix.postTranslate(transWidth, transHeight);

        canvas.concat(transformMatrix);
        canvas.clipPath(clipPath);

        // Layer alpha comes from SpringState.alpha: 0.5 gives (int) 127.5 = 127.
        final double alphaValue = currentAnimator.alpha;
        final int alphaInt = (int) (alphaValue * 255.0);
        final int baseLayerId = this.saveLayerAlphaCompat(canvas, targetRect, alphaInt);

        double densityMultiplier = this.getResources().getDisplayMetrics().density;
        // Blur radius in pixels: fadeAlpha 0.5 at density 2.75 gives 0.5 × 15 × 2.75 ≈ 20.6.
        float currentBlurRadius = (float) (currentAnimator.fadeAlpha * 15 * densityMultiplier);

        // Tiny radii and software canvases skip the node and draw directly without blur, because
        // RenderNode drawing is only supported on hardware canvases.
        if (currentBlurRadius > 0.01f && canvas.isHardwareAccelerated()) {
            // setPosition reports whether the bounds changed, and a change invalidates the cached
            // recording below.
            var boundsChanged = renderNode.setPosition(0, 0, getWidth(), getHeight());

            var tileMode = Shader.TileMode.CLAMP;
            renderNode.setRenderEffect(RenderEffect.createBlurEffect(currentBlurRadius, currentBlurRadius, tileMode));

            BitmapDrawable bitmapDrawable = null;
            if (activeDrawable instanceof BitmapDrawable) {
                bitmapDrawable = (BitmapDrawable) activeDrawable;
            }

            BitmapDrawable activeBitmapDrawable = bitmapDrawable;
            // Subclasses of BitmapDrawable are excluded from caching, so they are re-recorded on
            // every frame.
            boolean isExactType = activeBitmapDrawable != null && activeBitmapDrawable.getClass().equals(BitmapDrawable.class);
            if (!isExactType) {
                activeBitmapDrawable = null;
            }

            Bitmap bitmap = activeBitmapDrawable == null ? null : activeBitmapDrawable.getBitmap();
            var generationId = bitmap != null ? bitmap.getGenerationId() : 0;

            var cachedMatch = activeBitmapDrawable != null && cachedDrawable == activeBitmapDrawable;
            var matchValid = !boundsChanged && renderNode.hasDisplayList() && cachedGeneration == generationId;
            boolean dynamicBoundsMatch = cachedLastBounds.left == (int) targetRect.left &&
                    cachedLastBounds.top == (int) targetRect.top &&
                    cachedLastBounds.right == (int) targetRect.right &&
                    cachedLastBounds.bottom == (int) targetRect.bottom;

            // The recording is reused only if the same exact BitmapDrawable, bitmap generation,
            // node position and int bounds still hold and the node still has a display list.
            var isCacheHit = cachedMatch && matchValid && dynamicBoundsMatch;

            if (!isCacheHit) {
                RecordingCanvas recordingCanvas = renderNode.beginRecording();
                recordingCanvas.getClass();

                this.drawDrawable(recordingCanvas, activeDrawable);

                renderNode.endRecording();
                cachedDrawable = activeBitmapDrawable;
                cachedGeneration = generationId;
                cachedLastBounds.set((int) targetRect.left, (int) targetRect.top, (int) targetRect.right, (int) targetRect.bottom);
            }
            canvas.drawRenderNode(renderNode);
        } else {
            renderNode.setRenderEffect(null);
            this.drawDrawable(canvas, activeDrawable);
        }

        double fadeValue = currentAnimator.fadeAlpha;
        if (fadeValue > 0.0) {
            // Darken the artwork as the blur fades in.
            final int alphaIntOverlay = (int) (fadeValue * 0.3 * 255.0);
            sharedOverlayPaint.setAlpha(alphaIntOverlay);

            canvas.drawRect(targetRect, sharedOverlayPaint);
        }

        // Pops the alpha layer first, compositing it, and then the transform and clip.
        canvas.restoreToCount(baseLayerId);

        canvas.restoreToCount(saveLayerId);
    }

    private int saveLayerAlphaCompat(final Canvas canvas, final RectF targetRect, final int alpha) {
        return canvas.saveLayerAlpha(targetRect, alpha);
    }

    @Override
    public void onVisibilityAggregated(final boolean isVisible) {
        super.onVisibilityAggregated(isVisible);
        // When hidden, drop the blur and any pending frame; when shown, resume the animation if it
        // still needs frames.
        if (!isVisible) {
            clearBlur();
        } else {
            scheduleFrame();
        }
    }

    public void setHostVisible(final boolean isVisible) {
        // Repeated values return early, so a redundant clearBlur never snaps a running animation.
        if (hostVisible == isVisible) return;
        hostVisible = isVisible;
        if (!isVisible) {
            clearBlur();
        } else {
            invalidate();
            scheduleFrame();
        }
    }

    public BlurBackdropView(final Context context) {
        super(context);
        renderNode = new RenderNode("HyperWaveArtwork");
        overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        clipPath = new Path();
        targetRect = new RectF();
        outline = new Outline();
        outlineRect = new Rect();
        matrix = new Matrix();
        matrixValues = new float[9];
        lastBounds = new Rect();
        boundsRect = new Rect();
        animator = new SpringState();
        lastUptime = SystemClock.uptimeMillis();
    }
}
