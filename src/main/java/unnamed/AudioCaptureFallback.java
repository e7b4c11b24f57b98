/*
 * Serves two callbacks around a CaptureWorker. get reports whether a stop was requested. invoke
 * unwraps an InvocationTargetException to its cause, logs a warning with the worker's uid and
 * returns the UnitValue2 instance.
 */
package unnamed;

import android.util.Log;

import io.github.valvolin.hyperwave.audio.CaptureWorker;

import java.lang.reflect.InvocationTargetException;

public final class AudioCaptureFallback implements Producer, Predicate {
    public CaptureWorker recorder;

    @Override
    public Object execute() {
        return recorder.isStopRequested();
    }

    @Override
    public Object invoke(Object error) {
        // The argument must be an Exception; any other type fails this cast.
        Throwable th = (Exception) error;
        // Report the cause of a failed reflective call rather than its wrapper
        if (th instanceof InvocationTargetException) {
            Throwable target = th.getCause();
            if (target != null) {
                th = target;
            }
        }
        Log.w("HyperWave", "privileged capture rejected uid=" + this.recorder.uid + "; retrying legacy 48000Hz mono float32", th);
        return UnitValue2.INSTANCE;
    }

    /**
     * Runs capture; when it fails before a stop request and retry answers true, the failure goes to
     * onRetry and capture runs once more, so its second failure reaches the caller.
     */
    public static Object invokeWithFallback(Producer stopRequested, Producer retry, Producer capture, Predicate onRetry) {
        try {
            return capture.execute();
        } catch (RuntimeException failure) {
            if ((Boolean) stopRequested.execute() || !(Boolean) retry.execute()) throw failure;
            onRetry.invoke(failure);
            return capture.execute();
        }
    }
}
