/*
 * Stops the session's recorder under its lock and records any throwable in failure. finishedLatch
 * is counted down even on failure, so waiters always wake.
 */
package unnamed;

public final class RecordingWorker implements Runnable {

    public AudioRecorderSession session;

    @Override
    public final void run() {
        AudioRecorderSession session = this.session;
        try {
            synchronized (session.lock) {
                session.stopRecorder();
            }
        } catch (Throwable t) {
            session.failure = t;
        } finally {
            session.finishedLatch.countDown();
        }
    }
}
