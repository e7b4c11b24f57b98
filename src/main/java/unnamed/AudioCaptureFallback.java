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
    public Object get() {
        return recorder.isStopRequested();
    }

    @Override
    public Object invoke(Object error) {
        CaptureWorker playerRecorder = this.recorder;
        // The argument must be an Exception; any other type fails this cast.
        Throwable th = (Exception) error;
        // Report the cause of a failed reflective call rather than its wrapper
        if (th instanceof InvocationTargetException) {
            Throwable target = th.getCause();
            if (target != null) {
                th = target;
            }
        }
        Log.w("HyperWave", "privileged capture rejected uid=" + playerRecorder.uid + "; retrying legacy 48000Hz mono float32", th);
        return UnitValue2.INSTANCE;
    }
}
