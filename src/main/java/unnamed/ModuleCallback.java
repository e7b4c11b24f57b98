/*
 * A callback whose behaviour is chosen by kind, with target supplying the object it acts on. As a
 * Producer, kind 0 passes target to HyperWaveModule.createArtworkFlips and any other kind sets a
 * BooleanHolder's value to true. As a Predicate, kind 1 compares two lists with sameFirstElement,
 * and any other kind checks and starts an AudioRecord, then runs the ModuleCallback held in
 * target.
 */
package unnamed;

import android.media.AudioFormat;
import android.media.AudioRecord;

import io.github.valvolin.hyperwave.module.HyperWaveModule;
import io.github.valvolin.hyperwave.module.HyperWaveModuleKt;

import java.util.List;

public final class ModuleCallback implements Producer, Predicate {

    /**
     * Assigned after construction; its required type depends on kind and on which method runs, and
     * a mismatch fails with ClassCastException.
     */
    public Object target;
    public final int kind;

    public ModuleCallback(int kind) {
        this.kind = kind;
    }

    @Override
    public Object execute() {
        switch (this.kind) {
            default:
                ((BooleanHolder) this.target).value = true;
                return UnitValue2.INSTANCE;
            case 0:
                return ((HyperWaveModule) this.target).createArtworkFlips();
        }
    }

    @Override
    public Object invoke(Object argument) {
        switch (this.kind) {
            default:
                ModuleCallback callback = (ModuleCallback) this.target;
                AudioRecord record = (AudioRecord) argument;
                // Only an initialized 48 kHz mono float PCM record is accepted before recording starts.
                if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                    throw new IllegalStateException("Playback AudioRecord not initialized");
                }
                if (record.getSampleRate() != 48000
                        || record.getChannelCount() != 1
                        || record.getAudioFormat() != AudioFormat.ENCODING_PCM_FLOAT) {
                    throw new IllegalStateException("Unexpected playback capture format");
                }
                record.startRecording();
                // The recording state is confirmed before the held callback is allowed to run.
                if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    throw new IllegalStateException("Playback AudioRecord did not start");
                }
                callback.execute();
                return UnitValue2.INSTANCE;
            case 1:
                return HyperWaveModuleKt.sameFirstElement(
                        (List) this.target, (List) argument);
        }
    }
}
