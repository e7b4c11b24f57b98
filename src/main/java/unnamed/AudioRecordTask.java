/*
 * Holds a small task whose kind, fixed at construction, picks what invoke does with its argument.
 * produce ignores kind and always returns HyperWaveModule.createMainHandler(). invoke either asks
 * HyperWaveModule whether an ExecutorService is terminated, or stops or releases an AudioRecord
 * and returns UnitValue.INSTANCE.
 */
package unnamed;

import android.media.AudioRecord;

import io.github.valvolin.hyperwave.module.HyperWaveModule;

import java.util.concurrent.ExecutorService;

public final class AudioRecordTask implements Producer, Predicate {
    public final int kind;

    public AudioRecordTask(final int kind) {
        this.kind = kind;
    }

    /**
     * Always throws, with the four parts joined in order: ("index: ", 5, ", size: ", 3) gives
     * "index: 5, size: 3".
     */
    public static void throwIndexOutOfBounds(final String label, final int index, final Object separator, final int size) {
        throw new IndexOutOfBoundsException(new StringBuilder(label).append(index).append(separator).append(size).toString());
    }

    @Override
    public Object execute() {
        return HyperWaveModule.createMainHandler();
    }

    @Override
    public Object invoke(final Object arg) {
        return switch (kind) {
            case 2 -> HyperWaveModule.isServiceTerminated((ExecutorService) arg);
            // Stop the record; a record that is already stopped or never started is ignored.
            case 3 -> {
                var audioRecord = (AudioRecord) arg;
                // getClass() throws NullPointerException for a null record before stop is tried.
                audioRecord.getClass();
                try {
                    audioRecord.stop();
                } catch (IllegalStateException expected) {
                    // already stopped or never started
                }
                yield UnitValue.INSTANCE;
            }
            // Any kind other than 2 or 3 releases the record.
            default -> {
                var audioRecord = (AudioRecord) arg;
                audioRecord.getClass();
                audioRecord.release();
                yield UnitValue.INSTANCE;
            }
        };
    }
}
