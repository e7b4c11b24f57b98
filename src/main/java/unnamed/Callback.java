/*
 * One capture attempt of a CaptureWorker: an AudioRecord on the output mix, mono float32, that a
 * ModuleCallback checks and starts. The first attempt is privileged and asks for the device's
 * native output rate; any later attempt is the legacy 48000 Hz record. privilegedTried
 * records that the privileged attempt was made and recordStarted that a record started, so
 * AudioCaptureFallback retries only a privileged attempt that failed before recording. The record
 * is attached to the worker's session, read by NativeDsp.capture until the worker stops, and
 * always released through the session.
 */
package unnamed;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import io.github.valvolin.hyperwave.audio.CaptureWorker;
import io.github.valvolin.hyperwave.audio.NativeDsp;
import io.github.valvolin.hyperwave.audio.PcmCaptureCallback;

public final class Callback implements Producer {
    public CaptureWorker worker;
    public AudioManager audioManager;
    public BooleanHolder privilegedTried;
    public BooleanHolder recordStarted;

    @Override
    public Object execute() {
        final boolean privileged = !privilegedTried.value;
        privilegedTried.value = true;
        int rate = 48000;
        if (privileged && audioManager != null) {
            final String nativeRate = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
            if (nativeRate != null) rate = Integer.parseInt(nativeRate);
        }
        final AudioFormat format = new AudioFormat.Builder()
                .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
                .setSampleRate(rate)
                .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                .build();
        final AudioRecord record = new AudioRecord.Builder()
                .setAudioSource(MediaRecorder.AudioSource.REMOTE_SUBMIX)
                .setAudioFormat(format)
                .setBufferSizeInBytes(Math.max(rate / 10 * 4,
                        AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_FLOAT)))
                .build();
        final AudioRecorderSession session = worker.session;
        final ModuleCallback started = new ModuleCallback(2);
        started.target = recordStarted;
        final ModuleCallback starter = new ModuleCallback(2);
        starter.target = started;
        try {
            // Returns false when the worker was stopped before the record could start.
            if (!session.attachRecorder(record, starter)) return UnitValue2.INSTANCE;
            final PcmCaptureCallback callback = new PcmCaptureCallback();
            callback.worker = worker;
            NativeDsp.capture(record, callback);
        } finally {
            session.releaseRecorder();
        }
        return UnitValue2.INSTANCE;
    }
}
