/*
 * Each task carries a generation number and acts only when it equals the renderer's current
 * generation, so a task from an earlier generation does nothing. The payload holds the data for
 * the task's kind: a float[] of bar levels for the default kind, or a String reason for kind 0.
 */
package unnamed;

import android.os.SystemClock;
import android.util.Log;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Render {@code Runnable}s: one applies the latest bar levels to the renderer and schedules
 * a frame, the other reports the renderer unavailable. Both act only while the renderer's
 * generation matches and it is active in audio mode.
 */
public final class RenderTask implements Runnable {
    public int generation;
    public WaveformView renderer;
    public Serializable payload;
    public final int kind;

    public RenderTask(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            default:
                int generation = this.generation;
                WaveformView renderer = this.renderer;
                float[] bars = (float[]) this.payload;
                if (generation == renderer.generation && renderer.isActive() && renderer.audioMode) {
                    // One uptime reading serves both the height update and the new animation
                    // targets, so both use the same time.
                    long now = SystemClock.uptimeMillis();
                    renderer.updateHeights(now);
                    renderer.fallback = false;
                    BezierLookup.copyArray(bars, renderer.hyperHeights, 6);
                    // The ready flag limits the live log line to the first update after ready was
                    // cleared, not every update.
                    if (!renderer.ready) {
                        renderer.ready = true;
                        Log.i("HyperWave", "renderer live uid=" + renderer.playbackUid + " bars=" + Arrays.toString(bars));
                    }
                    renderer.computeBarLayout(renderer.hyperHeights, false, renderer.heights);
                    // A frame is scheduled only when setTargets returns true.
                    if (renderer.animator.setTarget(renderer.heights, now, 80L)) {
                        renderer.scheduleFrame();
                    }
                }
                return;
            case 0:
                int generation2 = this.generation;
                WaveformView renderer2 = this.renderer;
                String reason = (String) this.payload;
                if (generation2 == renderer2.generation && renderer2.isActive() && renderer2.audioMode) {
                    WaveformView.markUnavailable(renderer2, reason);
                }
                return;

        }
    }
}
