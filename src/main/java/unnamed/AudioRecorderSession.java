/*
 * Coordinates one AudioRecord with a worker thread. attachRecorder installs a recorder;
 * stopRecorder runs stopCallback on it at most once per attach; releaseRecorder stops it and
 * hands it to releaseCallback; joinAndGetError starts the thread at most once and waits for it.
 * lock guards recorder and stopped, and stopRecorder takes no lock itself, so callers hold lock,
 * as releaseRecorder and RecordingWorker do.
 */
package unnamed;

import android.media.AudioRecord;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AudioRecorderSession {
    public Object lock;
    public AtomicBoolean started;
    public CountDownLatch finishedLatch;
    public Thread thread;
    public AudioRecordTask stopCallback;
    public AudioRecordTask releaseCallback;
    public Throwable failure;
    public AudioRecord recorder;
    public boolean stopped;

    public final Throwable joinAndGetError() {
        Throwable th;
        Thread thread = this.thread;
        // compareAndSet ensures repeated or concurrent calls start the thread only once.
        if (this.started.compareAndSet(false, true)) {
            thread.start();
        }
        // Wait for the worker to finish, keeping any interrupt for the caller
        boolean interrupted = false;
        while (true) {
            try {
                // An interrupt is noted and the wait retried, so the method returns only after the
                // latch and the thread have both finished.
                this.finishedLatch.await();
                thread.join();
                th = this.failure;
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            } catch (Throwable th2) {
                // Any other failure still restores the interrupt before it is rethrown.
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
                throw th2;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        return th;
    }

    public final void releaseRecorder() {
        synchronized (this.lock) {
            AudioRecord record = this.recorder;
            if (record == null) {
                return;
            }
            try {
                this.stopRecorder();
            } finally {
                // The finally clears recorder and hands it to releaseCallback even if stopping
                // throws.
                this.recorder = null;
                this.releaseCallback.invoke(record);
            }
        }
    }

    public final boolean attachRecorder(AudioRecord owner, ModuleCallback observer) {
        boolean fallback;
        synchronized (this.lock) {
            if (this.recorder != null) {
                throw new IllegalStateException("Previous recorder has not been released");
            }
            this.recorder = owner;
            this.stopped = false;
            // Before the worker has started, observer receives the recorder and true is returned;
            // afterwards false is returned and observer is not called.
            if (!this.started.get()) {
                observer.invoke(owner);
                fallback = true;
            } else {
                fallback = false;
            }
        }
        return fallback;
    }

    public final void stopRecorder() {
        AudioRecord record = this.recorder;
        // Returns early when nothing is attached or the recorder is already stopped, so repeated
        // calls are harmless.
        if (record == null || this.stopped) {
            return;
        }
        this.stopCallback.invoke(record);
        this.stopped = true;
    }
}
