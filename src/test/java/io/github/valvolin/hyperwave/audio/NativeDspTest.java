/*
 * Tests of NativeDsp: loading the native library, the capture loop, and the artwork brightness and
 * blur helpers. load() runs before each test with the directory taken from the
 * hyperwave.native.dir system property. The capture tests install a ShadowAudioRecord source and
 * pass a started record to NativeDsp.capture, and a CaptureCallback records the blocks. Capture
 * stops when isStopped() returns true or when a read fails.
 */
package io.github.valvolin.hyperwave.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeDspTest {
    @Before
    public void load() {
        NativeDsp.INSTANCE.load(RuntimeEnvironment.getApplication(), System.getProperty("hyperwave.native.dir"));
    }

    private static AudioRecord record() {
        // The record is set to 48000 Hz, mono and float, from REMOTE_SUBMIX, with a 48000-byte
        // buffer. It is started so the shadow delivers reads.
        final AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.REMOTE_SUBMIX, 48000,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_FLOAT, 48000);
        record.startRecording();
        return record;
    }

    @Test
    public void loadsAPrivateReadOnlyCopy() throws Exception {
        // Other tests share this class loader, and the module's first load in SystemUI keeps no copy.
        NativeDsp.loaded = false;
        // After the reload, the copied file is expected to exist and to lack owner write
        // permission.
        NativeDsp.INSTANCE.load(RuntimeEnvironment.getApplication(), System.getProperty("hyperwave.native.dir"));
        assertTrue(NativeDsp.loaded);
        assertTrue(NativeDsp.loadedFile.isFile());
        assertFalse(Files.getPosixFilePermissions(NativeDsp.loadedFile.toPath()).contains(PosixFilePermission.OWNER_WRITE));
    }

    @Test
    public void captureTurnsAToneIntoBarsUntilStopped() {
        // The frame counter runs across reads, so the tone ends after frame 4095 no matter how the
        // loop splits its reads.
        final long[] frames = {0};
        // 1 kHz at half scale for 4096 frames, then silence.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInFloatArray(float[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, frames[0]++)
                    data[offset + i] = frames[0] < 4096 ? (float) (0.5 * Math.sin(2 * Math.PI * 1000 * frames[0] / 48000.0)) : 0f;
                return size;
            }
        });
        final List<float[]> blocks = new ArrayList<>();
        final List<Long> indices = new ArrayList<>();
        // isStopped turns true after six blocks, so exactly six arrive. Their indices are expected
        // to run 1 to 6.
        NativeDsp.capture(record(), new NativeDsp.CaptureCallback() {
            @Override public void onBlock(float[] bars, float rms, long block) {
                blocks.add(bars);
                indices.add(block);
            }

            @Override public boolean isStopped() { return blocks.size() == 6; }
        });
        assertEquals(List.of(1L, 2L, 3L, 4L, 5L, 6L), indices);
        // In the first block, bar 3 is expected to pass 0.8 and to beat bar 0. The sixth block,
        // read from silence, is expected to be six zeros.
        assertTrue(blocks.get(0)[3] > 0.8f);
        assertTrue(blocks.get(0)[3] > blocks.get(0)[0]);
        assertArrayEquals(new float[6], blocks.get(5), 0f);
    }

    @Test
    public void captureEndsWhenAReadFails() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInFloatArray(float[] data, int offset, int size, boolean blocking) {
                // Every read reports an error. isStopped never returns true, so only the failed
                // read can end the loop, and it must end before any block is delivered.
                return AudioRecord.ERROR_INVALID_OPERATION;
            }
        });
        final int[] calls = {0};
        NativeDsp.capture(record(), new NativeDsp.CaptureCallback() {
            @Override public void onBlock(float[] bars, float rms, long block) { calls[0]++; }

            @Override public boolean isStopped() { return false; }
        });
        assertEquals(0, calls[0]);
    }

    @Test
    public void brightnessAddsLuminanceAndRejectsABadLength() {
        // The second call passes 2 pixels with a count of 3, and that mismatch is expected to
        // return -1.
        assertEquals(2.5, NativeDsp.sumArtworkBrightness(new int[]{0xffffffff, 0xff000000, 0xffffffff}, 3, 0.5), 1e-9);
        assertEquals(-1.0, NativeDsp.sumArtworkBrightness(new int[2], 3, 0.0), 0.0);
    }

    @Test
    public void blurSpreadsAPixelAndRejectsAZeroRadius() {
        // A single white pixel sits in the middle of a 96 by 96 image. After a radius-6 blur, its
        // right neighbour's low byte is expected to be nonzero and its own to have dropped below
        // 0xff. A radius of 0 is expected to be rejected with false.
        final int[] pixels = new int[96 * 96];
        pixels[48 * 96 + 48] = 0xffffffff;
        assertTrue(NativeDsp.blurArtwork(pixels, 6));
        assertTrue((pixels[48 * 96 + 49] & 0xff) > 0);
        assertTrue((pixels[48 * 96 + 48] & 0xff) < 0xff);
        assertFalse(NativeDsp.blurArtwork(pixels, 0));
    }
}
