/*
 * Captures audio on its own thread and reports either bar data or a failure to a renderer slot.
 * Before run is called, the context, uid, sink and session fields must be set. captureAudio links
 * one worker, two shared capability flags, a lookup and a callback, then calls
 * AudioCaptureFallback.invokeWithFallback. A failure that happens without a stop request is posted
 * to the renderer as a RenderTask of kind 0 with the error text. After capture, run always joins
 * the session, records any stop error and removes the worker from activeWorkers.
 */
package io.github.valvolin.hyperwave.audio;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Process;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.AudioCaptureFallback;
import unnamed.AudioRecorderSession;
import unnamed.BooleanHolder;
import unnamed.Callback;
import unnamed.ModuleSupplier;
import unnamed.RenderTask;
import unnamed.RendererSlot;
import unnamed.WaveformView;

/**
 * 在独立线程上采集音频，并把结果或错误交给渲染槽。
 */
public final class CaptureWorker implements Runnable {
    /**
     * A concurrent set, so workers can remove themselves from their own threads without extra
     * locking.
     */
    public static final ConcurrentHashMap.KeySetView<CaptureWorker, Boolean> activeWorkers =
            ConcurrentHashMap.newKeySet();
    /**
     * Set once any worker fails to stop its recorder; nothing here resets it.
     */
    public static volatile boolean stopFailed;
    /**
     * Read by WaveformView each time it starts a worker; capture is on unless a host turns it off.
     */
    public static volatile boolean enabled = true;

    public Context context;
    public int uid;
    public RendererSlot sink;
    public AudioRecorderSession session;
    public Thread thread;

    public boolean isStopRequested() { return session.started.get(); }

    @Override
    public void run() {
        try {
            captureAudio();
        } finally {
            try {
                // The nested finally removes this worker from the set even if joining the session
                // throws.
                final var stopError = session.joinAndGetError();
                if (stopError != null) {
                    stopFailed = true;
                    Log.e("HyperWave", "Cannot stop audio record", stopError);
                }
            } finally {
                activeWorkers.remove(this);
            }
        }
    }

    public void captureAudio() {
        // Raises this thread to audio priority before capture starts.
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
        var audioManager = context.getSystemService(AudioManager.class);
        // Both flags are shared by the lookup and the callback, so they see the same checked
        // state.
        final BooleanHolder recordStarted = new BooleanHolder();
        final BooleanHolder privilegedTried = new BooleanHolder();
        try {
            final AudioCaptureFallback workerSupplier = new AudioCaptureFallback();
            workerSupplier.recorder = this;
            final ModuleSupplier lookup = new ModuleSupplier(4);
            lookup.first = recordStarted;
            lookup.second = privilegedTried;
            final Callback captureCallback = new Callback();
            captureCallback.privilegedTried = privilegedTried;
            captureCallback.worker = this;
            captureCallback.audioManager = audioManager;
            captureCallback.recordStarted = recordStarted;
            final AudioCaptureFallback fallbackSupplier = new AudioCaptureFallback();
            fallbackSupplier.recorder = this;
            AudioCaptureFallback.invokeWithFallback(workerSupplier, lookup, captureCallback, fallbackSupplier);
        } catch (Throwable ex) {
            var failure = ex;
            // Unwraps a reflective call failure, so the reported error is the underlying
            // exception.
            if (failure instanceof InvocationTargetException reflectionFailure)
                if (reflectionFailure.getCause() != null)
                    failure = reflectionFailure.getCause();
            // Failures after a stop request are dropped, so a deliberate stop never shows as an
            // error.
            if (!isStopRequested()) {
                Log.e("HyperWave", "capture unavailable uid=" + uid, failure);
                final RendererSlot slot = sink;
                // The text is "SimpleName: message", e.g. "SecurityException: null" when the
                // exception has no message.
                final var error = failure.getClass().getSimpleName() + ": " + failure.getMessage();
                final WaveformView renderer = slot.renderer;
                final Handler handler = renderer.handler;
                // Kind 0 carries an error string, unlike the kind 1 bar tasks posted by
                // PcmCaptureCallback.
                final var task = new RenderTask(0);
                task.generation = slot.generation;
                task.renderer = renderer;
                task.payload = error;
                handler.post(task);
            }
        }
    }
}
