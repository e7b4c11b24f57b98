/*
 * Loads the native DSP library and declares its entry points. load copies libhyperwave_dsp.so from
 * the given directory into a uniquely named file under the device-protected code cache, marks it
 * read-only and System.loads that copy. It does this at most once, guarded by the static loaded
 * flag. The three native methods can only work once that load has succeeded. capture drives a
 * CaptureCallback with one call per processed block and polls it for stop requests.
 */
package io.github.valvolin.hyperwave.audio;

import android.app.Application;
import android.media.AudioRecord;
import android.os.Process;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 本地 DSP 入口。
 */
public final class NativeDsp {
    public static final NativeDsp INSTANCE = new NativeDsp();
    public static File loadedFile;
    /**
     * volatile lets threads outside the lock see a completed load.
     */
    public static volatile boolean loaded;

    /** 每个 ClassLoader 复制并加载一份私有 native 模块。 */
    public final synchronized void load(Application host, String nativeLibraryDir) {
        try {
            // The check runs under the lock, so concurrent callers copy and load the library only
            // once.
            if (loaded) return;
            // Refuses to load unless the host application's uid equals the current process uid.
            if (host.getApplicationInfo().uid != Process.myUid())
                throw new IllegalStateException(
                        "Native reload requires the host application; package=" + host.getPackageName() +
                                ", uid=" + host.getApplicationInfo().uid +
                                ", processUid=" + Process.myUid());
            File nativeDir = new File(
                    host.createDeviceProtectedStorageContext().getCodeCacheDir(), "hyperwave-native");
            if (!nativeDir.isDirectory() && !nativeDir.mkdirs())
                throw new IllegalStateException("Cannot create native reload directory: " +
                        nativeDir.getAbsolutePath() + "; package=" + host.getPackageName() +
                        ", processUid=" + Process.myUid());
            // createTempFile gives each load attempt its own file name in the directory.
            File copy = File.createTempFile("libhyperwave_dsp-", ".so", nativeDir);
            boolean ready = false;
            try {
                try (InputStream input = new FileInputStream(new File(nativeLibraryDir, "libhyperwave_dsp.so"));
                     FileOutputStream output = new FileOutputStream(copy)) {
                    byte[] buffer = new byte[8192];
                    // Copies 8 KB at a time until read returns -1 at end of file.
                    for (int count = input.read(buffer); count >= 0; count = input.read(buffer))
                        output.write(buffer, 0, count);
                }
                // The copy is made read-only before it is loaded; if that fails, loading is
                // abandoned.
                if (!copy.setReadOnly()) throw new IllegalStateException("Cannot protect native reload copy");
                System.load(copy.getAbsolutePath());
                NativeDsp.loadedFile = copy;
                loaded = true;
                ready = true;
            } finally {
                // On any failure in copying, protecting or loading, the partial copy is deleted;
                // on success it is kept and recorded in loadedFile.
                if (!ready) copy.delete();
            }
        } catch (IOException e) {
            // IOException from file creation or copying leaves load as an undeclared checked
            // exception.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets the original throwable propagate unchanged; the RuntimeException
        // return type only allows the throw sneakyThrow(e) form at call sites.
        throw (T) thrown;
    }

    public interface CaptureCallback {
        void onBlock(float[] bars, float rms, long block);

        boolean isStopped();
    }

    public static native void capture(AudioRecord recorder, CaptureCallback callback);

    public static native double sumArtworkBrightness(int[] pixels, int length, double weight);

    public static native boolean blurArtwork(int[] pixels, int radius);
}
