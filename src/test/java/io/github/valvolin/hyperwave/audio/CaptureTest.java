/*
 * Robolectric tests of the capture path. They feed ShadowAudioRecord a synthetic source, load
 * HyperWaveModule as SystemUI does, show a playing music island and watch the bars of its
 * WaveformView. They also check the retry rule of AudioCaptureFallback and how system_server
 * admits capture formats per package. The helpers and the holder, module and info fields are
 * public static because HotReloadTest reuses them. clear() removes the source after each test so
 * no later record reads it.
 */
package io.github.valvolin.hyperwave.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.media.AudioFormat;
import android.os.Bundle;
import android.os.Looper;

import com.android.server.audio.PlaybackCaptureController;
import com.android.systemui.shared.plugins.PluginInstance;

import io.github.libxposed.api.HookRegistry;
import io.github.libxposed.api.XposedModuleInterface;
import io.github.valvolin.hyperwave.module.HyperWaveModule;

import miui.systemui.dynamicisland.module.IslandIconViewHolder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import unnamed.AudioCaptureFallback;
import unnamed.AudioRecorderSession;
import unnamed.BooleanHolder;
import unnamed.ModuleSupplier;
import unnamed.Producer;
import unnamed.WaveformView;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    /** A 1 kHz sine at amplitude[0], delivered at about real time. */
    public static ShadowAudioRecord.AudioRecordSource tone(float[] amplitude) {
        // The frame counter sits in an array so the anonymous source can advance it. The phase
        // then runs on across reads: at 48000 frames per second, a 1000 Hz period is 48 frames.
        final long[] frame = {0};
        return new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInFloatArray(float[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, frame[0]++)
                    data[offset + i] = (float) (amplitude[0] * Math.sin(2 * Math.PI * 1000 * frame[0] / 48000.0));
                try {
                    // There are 48 frames per millisecond at 48000 Hz, so a 4800-frame read sleeps
                    // 100 ms and the feed keeps to about real time. When the reading thread is
                    // interrupted, the read returns 0 frames instead of throwing.
                    Thread.sleep(size / 48);
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        };
    }

    @After
    public void clear() {
        ShadowAudioRecord.clearSource();
    }

    /** Runs what the main looper has posted, bounded: the fallback script keeps posting frames. */
    public static void runMainTasks() {
        // The loop stops after at most 100 tasks, because the fallback keeps posting frames and
        // the main looper may never go idle.
        for (int task = 0; task < 100 && !shadowOf(Looper.getMainLooper()).isIdle(); task++)
            shadowOf(Looper.getMainLooper()).runOneTask();
    }

    public static void await(BooleanSupplier done) throws InterruptedException {
        // It polls up to 500 times with 10 ms sleeps, about five seconds plus task time. The final
        // assertion turns a timeout into a test failure.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            runMainTasks();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    public static float loudest(float[] levels) {
        float max = 0f;
        // Starting from 0, an empty array yields 0 and negative levels never count.
        for (float level : levels) max = Math.max(max, level);
        return max;
    }

    /** The thread of the one running capture worker. */
    public static Thread worker() {
        // iterator().next() throws when no worker is running. When several are running, the one
        // returned is whichever the set yields first.
        return CaptureWorker.activeWorkers.iterator().next().thread;
    }

    public static IslandIconViewHolder holder;
    public static HyperWaveModule module;
    public static ApplicationInfo info;

    /** Loads the module in SystemUI and shows a playing music island fed by source. */
    public static WaveformView playingIsland(ShadowAudioRecord.AudioRecordSource source) {
        // The source is installed before the module loads, so the first record the worker builds
        // reads from it.
        ShadowAudioRecord.setSource(source);
        // Clears the hooks left by earlier tests in the same class loader.
        HookRegistry.reset();
        final ActivityController<Activity> window = Robolectric.buildActivity(Activity.class).create();
        final Activity systemUi = window.get();
        holder = new IslandIconViewHolder(systemUi);
        systemUi.setContentView(holder.iconContainer);
        window.start().resume().visible();
        // The window manager's part: Robolectric leaves the activity's window app-invisible.
        ReflectionHelpers.callInstanceMethod(systemUi.getWindow().getDecorView().getViewRootImpl(),
                "dispatchAppVisibility", ReflectionHelpers.ClassParameter.from(boolean.class, true));
        shadowOf(Looper.getMainLooper()).idle();
        module = new HyperWaveModule();
        info = new ApplicationInfo();
        info.nativeLibraryDir = System.getProperty("hyperwave.native.dir");
        // The calls run in a set order: attach with the native library dir, then load as the
        // SystemUI process, then get the package ready with this class loader, and only then
        // create the plugin's class loader.
        module.attach(info);
        module.onModuleLoaded(new XposedModuleInterface.ModuleLoadedParam(false, "com.android.systemui"));
        module.onPackageReady(new XposedModuleInterface.PackageReadyParam("com.android.systemui", CaptureTest.class.getClassLoader()));
        final ApplicationInfo plugin = new ApplicationInfo();
        plugin.packageName = "miui.systemui.plugin";
        new PluginInstance.PluginFactory(plugin).createClassLoader();
        final Bundle extras = new Bundle();
        extras.putString("miui.pkg.name", systemUi.getPackageName());
        // The island is bound as "musicWave", with extras naming the SystemUI package, and shown.
        // The helper then expects a WaveformView among the icon container's children.
        holder.bind(new IslandIconViewHolder.PicInfo("musicWave", 0), new IslandIconViewHolder.IslandData(extras));
        holder.onShow();
        return waveform();
    }

    public static WaveformView waveform() {
        // Returns the first WaveformView child and fails the test when there is none.
        for (int i = 0; i < holder.iconContainer.getChildCount(); i++)
            if (holder.iconContainer.getChildAt(i) instanceof WaveformView view) return view;
        throw new AssertionError("no waveform");
    }

    @Test
    public void toneDrivesTheBarsAndStopEndsTheThread() throws Exception {
        // The array is shared with the source, so the test can silence the tone while capture
        // runs.
        final float[] amplitude = {0.5f};
        final WaveformView view = playingIsland(tone(amplitude));
        await(() -> loudest(view.hyperHeights) > 0.8f);
        amplitude[0] = 0f;
        await(() -> loudest(view.hyperHeights) == 0f);
        // The thread is taken while the worker still runs; worker() fails once the set is empty.
        final Thread thread = worker();
        // Detaching is expected to end the thread within five seconds, empty the active set and
        // clear the view's capture reference.
        holder.onDetach();
        thread.join(5000);
        assertFalse(thread.isAlive());
        assertTrue(CaptureWorker.activeWorkers.isEmpty());
        assertEquals(null, view.audioCapture);
    }

    @Test
    public void aFailingRecordSwitchesTheViewToItsFallback() throws Exception {
        // Every read throws, and the view is expected to switch to its fallback with no worker
        // left running.
        final WaveformView view = playingIsland(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInFloatArray(float[] data, int offset, int size, boolean blocking) {
                throw new IllegalStateException("capture device lost");
            }
        });
        await(() -> view.fallback);
        await(CaptureWorker.activeWorkers::isEmpty);
    }

    @Test
    public void onlyAPrivilegedAttemptThatNeverStartedIsRetried() {
        // The worker and session are built by hand, with a session that has not started, so no
        // capture thread is involved.
        final CaptureWorker worker = new CaptureWorker();
        worker.uid = 10123;
        final AudioRecorderSession session = new AudioRecorderSession();
        session.started = new AtomicBoolean(false);
        worker.session = session;
        final AudioCaptureFallback stop = new AudioCaptureFallback();
        stop.recorder = worker;
        final BooleanHolder started = new BooleanHolder();
        final BooleanHolder privilegedTried = new BooleanHolder();
        // started and privilegedTried are handed to the supplier. While started is false, the
        // first failure of a privileged attempt is retried and the second call returns "legacy".
        // Once started is true, the same failure is expected to propagate.
        final ModuleSupplier retry = new ModuleSupplier(4);
        retry.first = started;
        retry.second = privilegedTried;
        final int[] attempts = {0};
        final Producer failsFirst = () -> {
            privilegedTried.value = true;
            if (attempts[0]++ == 0) throw new IllegalStateException("Unexpected playback capture format");
            return "legacy";
        };
        assertEquals("legacy", AudioCaptureFallback.invokeWithFallback(stop, retry, failsFirst, stop));
        started.value = true;
        attempts[0] = 0;
        assertThrows(IllegalStateException.class, () -> AudioCaptureFallback.invokeWithFallback(stop, retry, failsFirst, stop));
    }

    @Test
    public void systemServerWidensOnlyTheModulesRequest() {
        HookRegistry.reset();
        final HyperWaveModule server = new HyperWaveModule();
        server.attach(new ApplicationInfo());
        server.onModuleLoaded(new XposedModuleInterface.ModuleLoadedParam(true, "system_server"));
        server.onSystemServerStarting(new XposedModuleInterface.SystemServerStartingParam(getClass().getClassLoader()));
        // Asks for 48000 Hz stereo float.
        final AudioFormat request = new AudioFormat.Builder().setSampleRate(48000)
                .setChannelMask(AudioFormat.CHANNEL_IN_STEREO).setEncoding(AudioFormat.ENCODING_PCM_FLOAT).build();
        // The test expects the format to depend on the calling package. SystemUI keeps 48000 Hz
        // stereo, "android" is cut to RESTRICTED_RATE in mono, and any other package is refused
        // with SecurityException.
        final AudioFormat own = PlaybackCaptureController.admit("com.android.systemui", request);
        assertEquals(48000, own.getSampleRate());
        assertEquals(2, own.getChannelCount());
        final AudioFormat foreign = PlaybackCaptureController.admit("android", request);
        assertEquals(PlaybackCaptureController.RESTRICTED_RATE, foreign.getSampleRate());
        assertEquals(1, foreign.getChannelCount());
        assertThrows(SecurityException.class, () -> PlaybackCaptureController.admit("com.example.player", request));
    }
}
