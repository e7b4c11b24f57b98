/*
 * Receives each processed PCM block from native capture and hands the bar values to the renderer's
 * thread. Unless the owning worker has requested a stop, it logs occasionally and posts a
 * RenderTask of kind 1 carrying the bars and the slot's current generation to the renderer's
 * handler. isStopped reports the worker's stop flag. The worker field must be set before capture
 * starts.
 */
package io.github.valvolin.hyperwave.audio;

import android.os.Handler;
import android.util.Log;

import java.util.Arrays;

import unnamed.RenderTask;
import unnamed.RendererSlot;
import unnamed.WaveformView;

/**
 * JNI 回调。
 *
 * <p>把每个 PCM 块的 bars 投递到渲染线程。
 */
public final class PcmCaptureCallback implements NativeDsp.CaptureCallback {
    public CaptureWorker worker;

    @Override
    public boolean isStopped() {
        return worker.isStopRequested();
    }

    @Override
    public void onBlock(float[] bars, float rms, long block) {
        final var callback = worker;
        if (callback.isStopRequested()) return;
        // Logs the first block and every 24th after it, e.g. blocks 1, 24, 48.
        if (block == 1L || block % BARS_LOG_INTERVAL == 0L)
            Log.i("HyperWave", "PCM block=" + block + " uid=" + callback.uid + " peak=" + rms +
                    " bars=" + Arrays.toString(bars));
        final RendererSlot sink = callback.sink;
        final WaveformView renderer = sink.renderer;
        final Handler handler = renderer.handler;
        final RenderTask task = new RenderTask(1);
        // The generation is copied when the task is posted, not when it runs on the handler.
        task.generation = sink.generation;
        task.renderer = renderer;
        task.payload = bars;
        handler.post(task);
    }

    // 日志密度。
    private static final long BARS_LOG_INTERVAL = 24;
}
