/*
 * Draws six bars centred in the largest square that fits the view, redrawing on Choreographer
 * frames while the view is active. computeBarLayout turns six normalized values into 24 floats,
 * four per bar (height, width, corner radius, x centre), in a 66-unit design grid. onDraw always
 * reads those floats from animator.current. Normally a TweenState moves current toward targets set
 * by setHeightScale and onSizeChanged. When audio mode falls back, updateHeights instead computes
 * scripted keyframe curves on each frame and writes the result straight into current. Attach,
 * visibility and host-visibility changes start or stop a capture worker, and each start and stop
 * increments generation.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.Choreographer;
import android.view.View;
import android.view.animation.PathInterpolator;

import io.github.valvolin.hyperwave.audio.CaptureWorker;

import java.lang.invoke.VarHandle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;

	public final class WaveformView extends View implements Choreographer.FrameCallback {

	    public static final PathInterpolator EASE_OUT_INTERPOLATOR = new PathInterpolator(0.0f, 0.0f, 0.58f, 1.0f);
	    public static final PathInterpolator EASE_OUT_CUBIC_INTERPOLATOR = new PathInterpolator(0.33f, 1.0f, 0.67f, 1.0f);

	    /**
	     * Picks the layout and drawing variant: HYPEROS uses interpolated heights and plain
	     * rounded rects, IOS paints with the artwork shader, and the rest use the gradient.
	     */
	    public AudioConfig style;

	    public int playbackUid;
	    public int fallbackColor;
	    public float heightScale;
	    public float explicitHeight;
	    public boolean audioMode;
	    /**
	     * Incremented on every capture start and stop; the value current at start is stored in the
	     * RendererSlot handed to the worker.
	     */
	    public volatile int generation;
	    public CaptureWorker audioCapture;

	    public boolean sized;
	    public float[] idleHeights;
	    public float[] hyperHeights;
	    /**
	     * Layout output of 24 floats, four per bar, used as the tween's target and as the
	     * destination of the fallback layout.
	     */
	    public float[] heights;

	    public Paint paint;
	    public Matrix matrix;
	    public LinearGradient gradient;
	    /**
	     * Holds the two ints last passed to updateGradient, which are used as the gradient's start
	     * and end colours, so an unchanged pair skips rebuilding it.
	     */
	    public int cachedStartColor;
	    public int cachedEndColor;

	    public RectF bounds;
	    public BarPath[] barPaths;

	    public Handler handler;
	    public TweenState animator;
	    public boolean ready;

	    public long startTime;
	    /**
	     * Six normalized 0..1 heights produced by the fallback script; the sixth is always zero.
	     */
	    public float[] animHeights;
	    /**
	     * Per-bar gradient edges in design units, filled only by the HYPEROS fallback script and
	     * read by onDraw for the first five bars while fallback is set.
	     */
	    public float[] tangentsIn;
	    public float[] tangentsOut;

	    public boolean hostVisible;
	    public boolean paused;

	    public boolean fallback;
	    /**
	     * Row of Utils.ORDERINGS used by the non-HYPEROS fallback script, chosen at random from 0
	     * to 2 when fallback starts.
	     */
	    public int phase;

	    public BitmapShader artworkShader;
	    public int artworkWidth;
	    /**
	     * True while a frame callback is posted, so scheduleFrame never posts the same callback
	     * twice.
	     */
	    public boolean frameScheduled;

	    public static final void markUnavailable(WaveformView view, String reason) {
	        view.setUnavailable(reason);
	    }

	    /**
	     * Only the first switch into fallback resets startTime and phase, so repeated failures
	     * don't restart the scripted animation.
	     */
	    private final void setUnavailable(String reason) {
	        if (!this.fallback) {
	            this.startTime = SystemClock.uptimeMillis();
	            this.phase = ThreadLocalRandom.current().nextInt(3);
	        }
	        this.fallback = true;
	        Log.w("HyperWave", "waveform fallback: " + reason);
	        this.scheduleFrame();
	    }

	    /**
	     * Every condition must hold: not paused, host visible, attached, window visible and the
	     * view shown.
	     */
	    public final boolean isActive() {
	        return !this.paused
	                && this.hostVisible
	                && this.isAttachedToWindow()
	                && this.getWindowVisibility() == View.VISIBLE
	                && this.isShown();
	    }

	    /**
	     * Sizes come from size = min(width, height); e.g. size 66 gives barWidth 6.875, wideWidth
	     * 7.7 and pitch (66 - 46.2) / 5 + 7.7 = 11.66. Centres are then 3.85 + i * 11.66, so the
	     * last bar's right edge lands at 66. values needs at least six entries, and output at
	     * least 24.
	     */
	    public final void computeBarLayout(float[] values, boolean isFallback, float[] output) {
	        float size = Math.min(this.getWidth(), this.getHeight());
	        boolean notHyperOS = (this.style != AudioConfig.HYPEROS);
	        boolean audioMode = this.audioMode;
	        float base = this.explicitHeight;
	        // Written as a negated comparison so zero, negative and NaN heights all fall back to
	        // size.
	        if (!(base > 0.0f)) {
	            base = size;
	        }
	        float gain = this.heightScale;
	        float barWidth = size * 5.0f / 48.0f;
	        float wideWidth = 1.12f * barWidth;
	        float pitch = (size - 6.0f * wideWidth) / 5.0f + wideWidth;
	        for (int i = 0; i < 6; i++) {
	            int offset = i * 4;
	            if (notHyperOS) {
	                float value = Math.max(0.0f, Math.min(1.0f, values[i]));
	                // In fallback the first five bars are drawn wider (size / 8) and keep an
	                // unrounded radius.
	                boolean isAudioWave = isFallback && i < 5;
	                float displayWidth = (0.12f * value + 1.0f) * (isAudioWave ? size / 8.0f : barWidth);
	                // Height never drops below barWidth; e.g. base 66 and value 1 give 44.718, and
	                // value 0 gives barWidth.
	                output[offset] = Math.max(barWidth, value * base * 44.718f / 66.0f);
	                output[offset + 1] = displayWidth;
	                float radius = displayWidth / 2.0f;
	                if (!isAudioWave) {
	                    radius = Math.round(radius);
	                }
	                output[offset + 2] = radius;
	                output[offset + 3] = wideWidth / 2.0f + i * pitch;
	            } else {
	                // Spreads six bars over value indices 0..6.25; bar 2 maps to 2.5, halfway
	                // between values[2] and values[3]. Both indices are clamped at 5.
	                float position = i * 5.0f / 4.0f;
	                int minIndex = Math.min(5, (int) position);
	                int nextIndex = Math.min(5, minIndex + 1);
	                float value;
	                if (isFallback) {
	                    value = values[Math.min(i, 4)];
	                } else {
	                    float startValue = values[minIndex];
	                    value = (position - minIndex) * (values[nextIndex] - startValue) + startValue;
	                }
	                value = Math.max(0.0f, Math.min(1.0f, value));
	                // The sixth HYPEROS bar gets zero height and width, so onDraw skips it. Audio
	                // heights run from 10.962 to 44.718 units of 66; e.g. value 0.5 gives 27.84
	                // units. Without audio they stay at 17.4 units.
	                output[offset] = i == 5 ? 0.0f : size / 66.0f * (audioMode ? value * 33.756f + 10.962f : 17.4f);
	                float barThickness;
	                if (i == 5) {
	                    barThickness = 0.0f;
	                } else {
	                    barThickness = 5.4f * size / 66.0f;
	                }
	                output[offset + 1] = barThickness;
	                output[offset + 2] = barThickness / 2.0f;
	                // Centres sit at 9, 21, 33, 45 and 57 units; the hidden sixth bar reuses the
	                // fifth position.
	                output[offset + 3] = (Math.min(i, 4) * 12 + 9) * size / 66.0f;
	            }
	            if (audioMode) {
	                // Gain is applied after the layout, so heights can exceed the square; onDraw
	                // clamps them to its side.
	                output[offset] *= gain;
	            }
	        }
	    }

	    /**
	     * Does nothing unless active. It always schedules a frame, and in audio mode with no
	     * current worker it builds a CaptureWorker, its AudioRecorderSession and both threads,
	     * then registers and starts the worker.
	     */
	    public final void startCapture() {
	        if (this.isActive()) {
	            this.scheduleFrame();
	            if (this.audioMode && this.audioCapture == null) {
	                // A negative UID switches to the scripted fallback instead of capturing.
	                if (this.playbackUid < 0) {
	                    this.setUnavailable("No playback UID");
	                    return;
	                }
	                this.generation++;
	                int activeGeneration = this.generation;
	                RendererSlot rendererSlot = new RendererSlot();
	                rendererSlot.renderer = this;
	                rendererSlot.generation = activeGeneration;
	                // Orders the slot's field stores before the stores that hand it to the worker.
	                VarHandle.storeStoreFence();
	                boolean enabled = CaptureWorker.enabled;
	                Context context = this.getContext();
	                int uid = this.playbackUid;
	                CaptureWorker worker = new CaptureWorker();
	                worker.context = context;
	                worker.uid = uid;
	                worker.sink = rendererSlot;
	                String stopName = "HyperWave-stop-" + uid;
	                AudioRecordTask stopTask = new AudioRecordTask(3);
	                AudioRecordTask releaseTask = new AudioRecordTask(4);
	                AudioRecorderSession session = new AudioRecorderSession();
	                session.stopCallback = stopTask;
	                session.releaseCallback = releaseTask;
	                session.lock = new Object();
	                session.started = new AtomicBoolean(false);
	                session.finishedLatch = new CountDownLatch(1);
	                RecordingWorker stopper = new RecordingWorker();
	                stopper.session = session;
	                VarHandle.storeStoreFence();
	                // The stop thread runs a RecordingWorker on the session; it is started only
	                // from stopCapture.
	                session.thread = new Thread(stopper, stopName);
	                VarHandle.storeStoreFence();
	                worker.session = session;
	                String name = "HyperWave-capture-" + uid;
	                Thread thread = worker.thread = new Thread(worker, name);
	                VarHandle.storeStoreFence();
	                this.audioCapture = worker;
	                ConcurrentHashMap.KeySetView<CaptureWorker, Boolean> activeWorkers = CaptureWorker.activeWorkers;
	                // The worker is registered before its thread starts and removed again if start
	                // throws.
	                activeWorkers.add(worker);
	                boolean success = false;
	                try {
	                    thread.start();
	                    success = true;
	                } finally {
	                    if (!success) {
	                        activeWorkers.remove(worker);
	                    }
	                }
	            }
	        }
	    }

	    @Override
	    public final void doFrame(long frameTimeNanos) {
	        // Cleared first so scheduleFrame inside this callback can post the next frame.
	        this.frameScheduled = false;
	        if (!this.isActive()) return;
	        long now = SystemClock.uptimeMillis();
	        this.updateHeights(now);
	        this.invalidate();
	        // The fallback script has no end, so it keeps requesting frames; otherwise frames stop
	        // once the tween is finished or its duration has elapsed.
	        if (!this.audioMode || !this.fallback) {
	            TweenState animator = this.animator;
	            if (animator.finished || now - animator.startTime >= animator.duration) return;
	        }
	        this.scheduleFrame();
	    }

	    /**
	     * In audio fallback it evaluates the scripted curves for now, lays them out and copies the
	     * result into animator.current. In every other case it just advances the tween.
	     */
	    public final void updateHeights(long now) {
	        TweenState animator = this.animator;
	        float[] targets = this.heights;
	        float[] animHeights = this.animHeights;
	        // Without captured audio the bars follow a scripted keyframe animation
	        if (this.audioMode && this.fallback) {
	            long startTime = this.startTime;
	            if (this.style != AudioConfig.HYPEROS) {
	                // The cycle repeats every 2660 ms; e.g. 4000 ms elapsed gives cycles 1.5037 and
	                // fraction 0.5037.
	                double cycles = (now - startTime) / 2660.0;
	                int pos = this.phase;
	                float fraction = (float) (cycles - Math.floor(cycles));
	                int index = 0;
	                while (true) {
	                    if (index < 5) {
	                        // The ordering row decides which curve each bar follows; curve 0 uses
	                        // the first time table and the others use the second.
	                        int i = Utils.ORDERINGS[pos][index];
	                        float[] stepTable = Utils.TIME_STEPS[i == 0 ? 0 : 1];
	                        float[] weightTable = Utils.BAR_WEIGHTS[i];
	                        int segment = 0;
	                        // Finds the keyframe interval holding fraction, stopping at length - 2
	                        // so segment + 1 stays valid.
	                        while (segment < stepTable.length - 2) {
	                            int n = segment + 1;
	                            if (!(fraction > stepTable[n])) {
	                                break;
	                            }
	                            segment = n;
	                        }
	                        // Cubic Hermite interpolation between keyframes
	                        float left = stepTable[segment];
	                        float right = stepTable[segment + 1];
	                        float span = right - left;
	                        float t = (fraction - left) / span;
	                        float t3 = t * t * t;
	                        float t2 = t * t;
	                        float startValue = (2.0f * t3 - 3.0f * t2 + 1.0f) * weightTable[segment];
	                        // Each end tangent is a finite difference across the neighbouring
	                        // keyframes, with indices clamped at the table ends, scaled by the
	                        // Hermite basis and the segment span.
	                        float startDerivative = (weightTable[Math.min(weightTable.length - 1, segment + 1)] - weightTable[Math.max(0, segment - 1)])
	                                / (stepTable[Math.min(weightTable.length - 1, segment + 1)] - stepTable[Math.max(0, segment - 1)])
	                                * ((t3 - 2.0f * t2 + t) * span);
	                        float endValue = (-2.0f * t3 + 3.0f * t2) * weightTable[segment + 1];
	                        float endDerivative = (weightTable[Math.min(weightTable.length - 1, segment + 2)] - weightTable[Math.max(0, segment)])
	                                / (stepTable[Math.min(weightTable.length - 1, segment + 2)] - stepTable[Math.max(0, segment)])
	                                * ((t3 - t2) * span);
	                        animHeights[index] = startValue + startDerivative + endValue + endDerivative;
	                    } else {
	                        // The sixth bar is always hidden in the scripted animation.
	                        animHeights[5] = 0.0f;
	                        break;
	                    }
	                    ++index;
	                }
	            } else {
	                float[] tangentsIn = this.tangentsIn;
	                float[] tangentsOut = this.tangentsOut;
	                // Converts milliseconds to 60-per-second frames, wrapping near 50; e.g. 1000
	                // ms gives 60 % 49.99 = 10.01.
	                float elapsed = (float) ((now - startTime) * 0.06 % 49.99);
	                int index = 0;
	                while (index < 4) {
	                    float[] anchors = BezierLookup.KEYFRAME_TIMES[index];
	                    int seg = 0;
	                    while (seg < anchors.length - 2 && elapsed > anchors[seg + 1]) {
	                        seg++;
	                    }
	                    float segmentStart = anchors[seg];
	                    int next = seg + 1;
	                    // Clamped at 1 so time past the last anchor holds the final keyframe.
	                    float segmentTime = Math.min(1.0f, (elapsed - segmentStart) / (anchors[next] - segmentStart));
	                    float[] ease = BezierLookup.ALL_BEZIER_TABLES[BezierLookup.CY_LOOKUP[index][seg]];
	                    float eased = BezierLookup.evaluateCubicBezier(segmentTime, ease[0], ease[1], ease[2], ease[3]);
	                    float[] anchorSeries = BezierLookup.KEYFRAME_HEIGHTS[index];
	                    float startHeight = anchorSeries[seg];
	                    // Inverts computeBarLayout's value * 33.756 + 10.962 mapping, turning a
	                    // keyframe height in design units back into a 0..1 value.
	                    animHeights[index] = ((anchorSeries[next] - startHeight) * eased + startHeight - 10.962f) / 33.756f;
	                    // A second easing curve with per-bar, per-segment control points blends
	                    // the keyframe offsets that become the gradient edges.
	                    float tangent = BezierLookup.evaluateCubicBezier(segmentTime, 0.333f,
	                            seg == 0 && (index == 1 || index == 4) ? 0.576f : seg == 0 && index == 3 ? 0.621f : 0.0f, 0.667f,
	                            seg == anchors.length - 2 ? index != 0 && index != 2 ? index != 3 ? 0.498f : 0.651f : 0.938f : 1.0f);
	                    float[] weights = BezierLookup.KEYFRAME_OFFSETS[index];
	                    float startOffset = weights[seg];
	                    float mixed = (weights[next] - startOffset) * tangent + startOffset;
	                    // The edges are symmetric about the bar centre: in at -3 * mixed, out at
	                    // +3 * mixed.
	                    tangentsIn[index] = -3.0f * mixed;
	                    if ((index == 1 || index == 4) && seg == anchors.length - 2) {
	                        mixed -= tangent * 0.001f;
	                    }
	                    tangentsOut[index] = 3.0f * mixed;
	                    ++index;
	                }

	                // The loop fills only bars 0 to 3, so bar 4 mirrors bar 1.
	                animHeights[4] = animHeights[1];
	                tangentsIn[4] = tangentsIn[1];
	                tangentsOut[4] = tangentsOut[1];
	                animHeights[5] = 0.0f;
	            }
	            this.computeBarLayout(animHeights, true, targets);
	            BezierLookup.copyArray(targets, animator.current, 24);
	            // Marking the tween finished leaves current holding the scripted frame, so onDraw
	            // shows it without tweening.
	            animator.finished = true;
	            return;
	        }
	        animator.update(now);
	    }

	    public final void scheduleFrame() {
	        // Posts nothing while inactive, and at most one pending callback.
	        if (!this.frameScheduled && this.isActive()) {
	            this.frameScheduled = true;
	            Choreographer.getInstance().postFrameCallback(this);
	        }
	    }

	    public final void updateGradient(int startColor, int endColor) {
	        if (this.cachedStartColor == startColor && this.cachedEndColor == endColor) return;
	        this.cachedStartColor = startColor;
	        this.cachedEndColor = endColor;
	        // The gradient runs vertically from y 0 to 1, so onDraw's local matrix must stretch it
	        // over each bar.
	        this.gradient = new LinearGradient(0.f, 0.f, 0.f, 1.f, startColor, endColor, Shader.TileMode.CLAMP);
	        this.invalidate();
	    }

	    public final void stopCapture() {
	        // Incremented even when no worker exists, so any slot handed out earlier no longer
	        // matches generation.
	        this.generation++;
	        CaptureWorker worker = this.audioCapture;
	        if (worker != null) {
	            AudioRecorderSession session = worker.session;
	            // compareAndSet makes sure the stop thread is started at most once, because
	            // Thread.start throws on a second call.
	            if (session.started.compareAndSet(false, true)) {
	                session.thread.start();
	            }
	        }
	        this.audioCapture = null;
	        // Removes any pending frame and clears the flag, so a later startCapture can post
	        // again.
	        Choreographer.getInstance().removeFrameCallback(this);
	        this.frameScheduled = false;
	    }

	    @Override
	    public final void onAttachedToWindow() {
	        super.onAttachedToWindow();
	        this.startCapture();
	    }

	    @Override
	    public final void onDetachedFromWindow() {
	        this.stopCapture();
	        super.onDetachedFromWindow();
	    }

	    @Override
	    public final void onDraw(Canvas canvas) {
	        TweenState animator = this.animator;
	        RectF bounds = this.bounds;
	        Paint paint = this.paint;
	        Matrix matrix = this.matrix;
	        super.onDraw(canvas);
	        // Skips drawing before the first layout from onSizeChanged or while the host is
	        // hidden.
	        if (!this.sized || !this.hostVisible) {
	            return;
	        }
	        float r = Math.min(this.getWidth(), this.getHeight());
	        float barLeft = (this.getWidth() - r) / 2.0f;
	        float centerY = this.getHeight() / 2.0f;
	        boolean isIOS = this.style == AudioConfig.IOS;
	        BitmapShader artworkShader = this.artworkShader;
	        LinearGradient gradient = this.gradient;
	        // Opaque white lets the shader colours show unchanged; IOS without artwork has no
	        // shader and uses fallbackColor.
	        paint.setColor(isIOS && artworkShader == null ? this.fallbackColor : Color.WHITE);
	        paint.setShader(isIOS ? artworkShader : gradient);
	        if (isIOS && artworkShader != null) {
	            // Scales the bitmap so its width spans the square and aligns it with the square's
	            // top-left corner.
	            float scale = r / this.artworkWidth;
	            matrix.setScale(scale, scale);
	            matrix.postTranslate(barLeft, centerY - r / 2.0f);
	            artworkShader.setLocalMatrix(matrix);
	        }
	        int index = 0;
	        while (index < 6) {
	            int offset = index * 4;
	            float[] current = animator.current;
	            float barHeight = Math.min(r, current[offset]);
	            float barWidth = current[offset + 1];
	            float radius = current[offset + 2];
	            // Zero-sized bars, such as the sixth HYPEROS bar, are not drawn.
	            if (!(barHeight <= 0.0f) && !(barWidth <= 0.0f)) {
	                float centered = barLeft + current[offset + 3] - barWidth / 2.0f;
	                float half = barHeight / 2.0f;
	                bounds.set(centered, centerY - half, centered + barWidth, centerY + half);
	                if (!isIOS && gradient != null) {
	                    if (this.style == AudioConfig.MIOS) {
	                        // Stretches the unit gradient over the bar's height, running downward
	                        // from the top in audio mode and upward from the bottom otherwise.
	                        matrix.setScale(1.0f, this.audioMode ? barHeight : -barHeight);
	                        matrix.postTranslate(0.0f, this.audioMode ? bounds.top : bounds.bottom);
	                    } else if (this.audioMode) {
	                        // Removes the gain to recover the raw layout height, then maps it back
	                        // to a 0..1 value.
	                        float rawHeight = current[offset] / this.heightScale;
	                        float value = Math.max(0.0f, Math.min(1.0f, (rawHeight * 66.0f / r - 10.962f) / 33.756f));
	                        // Pixels per design unit, scaled by the gain ratio, so the gradient
	                        // edges grow with the drawn bar.
	                        float unitScale = r / 66.0f * barHeight / rawHeight;
	                        // Default edges sit at ±edgeBase units from the centre, from 5.313 to
	                        // 19.659; e.g. value 0.5 gives 12.486.
	                        float edgeBase = value * 14.346001f + 5.313f;
	                        float edgeTop = this.fallback && index < 5 ? this.tangentsIn[index] : -edgeBase;
	                        float edgeBottom = this.fallback && index < 5 ? this.tangentsOut[index] : edgeBase;
	                        matrix.setScale(1.0f, (edgeBottom - edgeTop) * unitScale);
	                        matrix.postTranslate(0.0f, edgeTop * unitScale + centerY);
	                    } else {
	                        // Without audio the gradient spans from 6 units below the centre to 6
	                        // units above it.
	                        matrix.setScale(1.0f, -12.0f * r / 66.0f);
	                        matrix.postTranslate(0.0f, 6.0f * r / 66.0f + centerY);
	                    }
	                    gradient.setLocalMatrix(matrix);
	                }
	                if (this.style != AudioConfig.HYPEROS) {
	                    BarPath barPath = this.barPaths[index];
	                    float[] shape = barPath.samples;
	                    Path shapePath = barPath.path;
	                    // Rebuild the outline only when the bar's bounds or radius changed
	                    if (!barPath.valid
	                            || !BarPath.floatsEqual(barPath.left, bounds.left)
	                            || !BarPath.floatsEqual(barPath.top, bounds.top)
	                            || !BarPath.floatsEqual(barPath.right, bounds.right)
	                            || !BarPath.floatsEqual(barPath.bottom, bounds.bottom)
	                            || !BarPath.floatsEqual(barPath.radius, radius)) {
	                        barPath.left = bounds.left;
	                        barPath.top = bounds.top;
	                        barPath.right = bounds.right;
	                        barPath.bottom = bounds.bottom;
	                        barPath.radius = radius;
	                        barPath.valid = true;
	                        shapePath.rewind();
	                        float boundsWidth = bounds.width();
	                        float boundsHeight = bounds.height();
	                        // Builds an outline only for positive, finite bounds; otherwise the
	                        // path is left empty.
	                        if (boundsWidth > 0.0f && boundsHeight > 0.0f && Math.abs(boundsWidth) <= Float.MAX_VALUE
	                                && Math.abs(boundsHeight) <= Float.MAX_VALUE) {
	                            // A non-positive or infinite radius gives a plain rectangle.
	                            if (radius > 0.0f && !(Math.abs(radius) > Float.MAX_VALUE)) {
	                                // ar is height over width and radiusRatio is radius over width; both
	                                // index a grid of precomputed corner profiles.
	                                float ar = boundsHeight / boundsWidth;
	                                float radiusRatio = radius / boundsWidth;
	                                int arIndex = 0;
	                                while (arIndex < 8) {
	                                    // Stops at the last cell so arIndex + 1 stays in range;
	                                    // the same holds for ratioIndex below.
	                                    if (!(ar > BezierLookup.AR_POINTS[arIndex + 1])) {
	                                        break;
	                                    }
	                                    arIndex++;
	                                }
	                                int ratioIndex = 0;
	                                while (ratioIndex < 3) {
	                                    if (!(radiusRatio > BezierLookup.FOR4_POINTS[ratioIndex + 1])) {
	                                        break;
	                                    }
	                                    ratioIndex++;
	                                }
	                                float arLow = BezierLookup.AR_POINTS[arIndex];
	                                float arHigh = BezierLookup.AR_POINTS[arIndex + 1];
	                                // Position inside each grid cell, clamped to 0..1 for bilinear
	                                // blending.
	                                float arWeight = Math.max(0.0f, Math.min(1.0f, (ar - arLow) / (arHigh - arLow)));
	                                float ratioLow = BezierLookup.FOR4_POINTS[ratioIndex];
	                                float ratioWeight = Math.max(0.0f, Math.min(1.0f, (radiusRatio - ratioLow) / (BezierLookup.FOR4_POINTS[ratioIndex + 1] - ratioLow)));
	                                // Corner depth in bar widths, capped at 1; e.g. a bar 10 wide
	                                // and 40 tall gives ar 4, so each corner spans 10 px.
	                                float cornerDepth = Math.min(1.0f, ar / 2.0f);
	                                // Samples the corner's horizontal inset at 49 evenly spaced
	                                // depths, from 0 to cornerDepth widths.
	                                for (int sample = 0; sample < 49; sample++) {
	                                    shape[sample] = BezierLookup.bilinearLookup(arIndex, ratioIndex, arWeight, ratioWeight, sample * cornerDepth / 48.0f);
	                                }
	                                shape[49] = cornerDepth * 48 / 48 == cornerDepth ? shape[48] : BezierLookup.bilinearLookup(arIndex, ratioIndex, arWeight, ratioWeight, cornerDepth);
	                                // Traces the outline from the top centre: the top-left corner,
	                                // the left edge, the bottom-left corner, the bottom-right
	                                // corner, the right edge, then the top-right corner. All four
	                                // corners mirror the single sampled profile.
	                                shapePath.moveTo(boundsWidth / 2.0f + barPath.left, barPath.top);
	                                for (int shapeIndex = 1; shapeIndex < 49; shapeIndex++) {
	                                    shapePath.lineTo(shape[shapeIndex] * boundsWidth + barPath.left, shapeIndex * cornerDepth / 48.0f * boundsWidth + barPath.top);
	                                }
	                                float cornerHeight = boundsWidth * cornerDepth;
	                                shapePath.lineTo(shape[49] * boundsWidth + barPath.left, barPath.bottom - cornerHeight);
	                                for (int shapeIndex = 47; shapeIndex >= 0; shapeIndex--) {
	                                    shapePath.lineTo(shape[shapeIndex] * boundsWidth + barPath.left, barPath.bottom - shapeIndex * cornerDepth / 48.0f * boundsWidth);
	                                }
	                                for (int shapeIndex = 1; shapeIndex < 49; shapeIndex++) {
	                                    shapePath.lineTo(barPath.right - shape[shapeIndex] * boundsWidth, barPath.bottom - shapeIndex * cornerDepth / 48.0f * boundsWidth);
	                                }
	                                shapePath.lineTo(barPath.right - shape[49] * boundsWidth, barPath.top + cornerHeight);
	                                for (int shapeIndex = 47; shapeIndex >= 0; shapeIndex--) {
	                                    shapePath.lineTo(barPath.right - shape[shapeIndex] * boundsWidth, shapeIndex * cornerDepth / 48.0f * boundsWidth + barPath.top);
	                                }
	                                shapePath.close();
	                            } else {
	                                shapePath.addRect(bounds, Path.Direction.CW);
	                            }
	                        }
	                    }
	                    canvas.drawPath(shapePath, paint);
	                } else {
	                    // HYPEROS bars are plain rounded rectangles using the layout radius.
	                    canvas.drawRoundRect(bounds, radius, radius, paint);
	                }
	            }
	            index++;
	        }
	    }

	    @Override
	    public final void onSizeChanged(int w, int h, int pw, int ph) {
	        super.onSizeChanged(w, h, pw, ph);
	        // The initial layout snaps current, start and target together with zero duration, so
	        // the first frame shows it at once.
	        this.computeBarLayout(this.audioMode ? this.hyperHeights : this.idleHeights, false, this.heights);
	        TweenState tween = this.animator;
	        BezierLookup.copyArray(this.heights, tween.current, 24);
	        BezierLookup.copyArray(this.heights, tween.start, 24);
	        BezierLookup.copyArray(this.heights, tween.target, 24);
	        tween.finished = false;
	        tween.duration = 0L;
	        // Lets onDraw start drawing.
	        this.sized = true;
	        this.scheduleFrame();
	    }

	    @Override
	    public final void onVisibilityChanged(View changedView, int visibility) {
	        super.onVisibilityChanged(changedView, visibility);
	        // isShown covers ancestors too; startCapture still checks isActive.
	        if (this.isShown()) {
	            this.startCapture();
	        } else {
	            this.stopCapture();
	        }
	    }

	    @Override
	    public final void onWindowVisibilityChanged(int visibility) {
	        super.onWindowVisibilityChanged(visibility);
	        if (visibility == View.VISIBLE) {
	            this.startCapture();
	        } else {
	            this.stopCapture();
	        }
	    }

	    public final void setArtwork(Bitmap bitmap) {
	        Shader.TileMode tileMode = Shader.TileMode.CLAMP;
	        // A null bitmap clears the shader, so IOS bars fall back to fallbackColor.
	        this.artworkShader = bitmap != null ? new BitmapShader(bitmap, tileMode, tileMode) : null;
	        // Stored for the artwork scale computed in onDraw.
	        this.artworkWidth = bitmap != null ? bitmap.getWidth() : 0;
	        this.invalidate();
	    }

	    public final void setHeightScale(float scale) {
	        // Exact equality check, so an unchanged scale does not restart the tween.
	        if (this.heightScale == scale) return;
	        long now = SystemClock.uptimeMillis();
	        // Brings current up to now before retargeting, so the new tween starts from what is on
	        // screen.
	        this.updateHeights(now);
	        this.heightScale = scale;
	        // Source values: idleHeights without audio, the scripted animHeights in fallback,
	        // otherwise hyperHeights.
	        this.computeBarLayout(!this.audioMode ? this.idleHeights : this.fallback ? this.animHeights : this.hyperHeights, this.fallback, this.heights);
	        // Eases to the new layout over 80 ms.
	        this.animator.setTarget(this.heights, now, 80L);
	        this.scheduleFrame();
	        this.invalidate();
	    }

	    public final void setHostVisible(boolean visible) {
	        // An unchanged value does nothing, so repeated calls don't restart or stop capture.
	        if (this.hostVisible == visible) return;
	        this.hostVisible = visible;
	        if (visible) {
	            this.startCapture();
	        } else {
	            this.stopCapture();
	        }
	        this.invalidate();
	    }

	    public WaveformView(Context context) {
	        super(context);
	        this.style = AudioConfig.HYPEROS;
	        this.playbackUid = -1;
	        this.fallbackColor = -1;
	        this.heightScale = 1.0f;
	        this.hostVisible = true;
	        this.idleHeights = new float[6];
	        this.hyperHeights = new float[6];
	        this.heights = new float[24];
	        this.animHeights = new float[6];
	        this.tangentsIn = new float[5];
	        this.tangentsOut = new float[5];
	        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	        this.matrix = new Matrix();
	        this.bounds = new RectF();
	        this.barPaths = new BarPath[6];
	        for (int i = 0; i < 6; i++) {
	            BarPath barPath = new BarPath();
	            barPath.path = new Path();
	            barPath.samples = new float[50];
	            this.barPaths[i] = barPath;
	        }
	        this.handler = new Handler(android.os.Looper.getMainLooper());
	        TweenState tween = new TweenState();
	        tween.defaultInterpolator = new InterpolatorFunction(0);
	        tween.alternateInterpolator = new InterpolatorFunction(1);
	        tween.start = new float[24];
	        tween.target = new float[24];
	        tween.current = new float[24];
	        tween.finished = true;
	        this.animator = tween;
	    }
	}
