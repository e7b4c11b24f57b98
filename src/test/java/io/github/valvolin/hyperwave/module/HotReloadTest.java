/*
 * Tests of hot reloading HyperWaveModule while a music island plays, reusing the helpers and
 * static fields of CaptureTest. The saving step must stop the capture thread before it returns.
 * The next generation takes over the old hook handles, loads the native library again and puts
 * back a new waveform with a new worker. A reload is expected to be refused while a hook runs.
 * When the save step throws, the teardown is undone and capture resumes.
 */
package io.github.valvolin.hyperwave.module;

import static io.github.valvolin.hyperwave.audio.CaptureTest.await;
import static io.github.valvolin.hyperwave.audio.CaptureTest.loudest;
import static io.github.valvolin.hyperwave.audio.CaptureTest.worker;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;
import io.github.valvolin.hyperwave.audio.CaptureTest;
import io.github.valvolin.hyperwave.audio.CaptureWorker;
import io.github.valvolin.hyperwave.audio.NativeDsp;

import miui.systemui.dynamicisland.module.IslandIconViewHolder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import unnamed.WaveformView;

@RunWith(RobolectricTestRunner.class)
public class HotReloadTest {
    /**
     * Stays at 0.5, so each restored waveform can reach the 0.8 threshold.
     */
    private final float[] amplitude = {0.5f};

    @After
    public void clear() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void aPlayingIslandSurvivesAReloadAndTheOldThreadsRetire() throws Exception {
        final WaveformView old = CaptureTest.playingIsland(CaptureTest.tone(amplitude));
        await(() -> loudest(old.hyperHeights) > 0.8f);
        final Thread oldThread = worker();
        final HyperWaveModule oldModule = CaptureTest.module;
        final XposedModuleInterface.HotReloadingParam saving = new XposedModuleInterface.HotReloadingParam();
        // The return value is checked straight away, with no await, so the old thread must already
        // be dead and the worker set empty when onHotReloading returns.
        assertTrue(oldModule.onHotReloading(saving));
        assertFalse(oldThread.isAlive());
        assertTrue(CaptureWorker.activeWorkers.isEmpty());

        final HyperWaveModule next = new HyperWaveModule();
        // Reuses the same ApplicationInfo, so the new generation loads from the same native
        // directory.
        next.attach(CaptureTest.info);
        // The host gives the new generation a fresh class loader, so its NativeDsp starts unloaded.
        NativeDsp.loaded = false;
        // Afterwards the old handle list is expected to be empty and the native library copy to
        // exist. A new WaveformView, not the old one, is expected to play on a different worker
        // thread.
        next.onHotReloaded(new XposedModuleInterface.HotReloadedParam(saving.getSavedInstanceState(),
                oldModule.getHookHandles(), false, "com.android.systemui"));
        assertTrue(oldModule.getHookHandles().isEmpty());
        assertTrue(NativeDsp.loadedFile.isFile());
        final WaveformView restored = CaptureTest.waveform();
        assertNotSame(old, restored);
        await(() -> loudest(restored.hyperHeights) > 0.8f);
        assertNotSame(oldThread, worker());
    }

    @Test
    public void aReloadIsRefusedWhileAHookRunsAndUndoneWhenAStepFails() throws Exception {
        final WaveformView view = CaptureTest.playingIsland(CaptureTest.tone(amplitude));
        await(() -> loudest(view.hyperHeights) > 0.8f);
        final IslandIconViewHolder holder = CaptureTest.holder;
        final boolean[] accepted = {true};
        // Another hooker on onShow runs inside the module's own onShow hook.
        new XposedModule() {}.hook(IslandIconViewHolder.class.getDeclaredMethod("onShow"), chain -> {
            accepted[0] = CaptureTest.module.onHotReloading(new XposedModuleInterface.HotReloadingParam());
            return chain.proceed();
        });
        holder.onShow();
        assertFalse(accepted[0]);
        assertTrue(view.isAttachedToWindow());
        final Thread thread = worker();
        assertTrue(thread.isAlive());

        // A param whose setSavedInstanceState throws makes the save step fail partway.
        final XposedModuleInterface.HotReloadingParam refusing = new XposedModuleInterface.HotReloadingParam() {
            @Override
            public void setSavedInstanceState(Object state) {
                throw new IllegalStateException("state rejected");
            }
        };
        // The failed reload is expected to return false yet still end the old thread. A waveform
        // then plays again, so the teardown was undone.
        assertFalse(CaptureTest.module.onHotReloading(refusing));
        final WaveformView restored = CaptureTest.waveform();
        await(() -> loudest(restored.hyperHeights) > 0.8f);
        assertFalse(thread.isAlive());
        // Hooks run again: a detach reaches the module and stops the new capture.
        final Thread current = worker();
        // The detach reaching the module shows its hooks are active again. It is expected to stop
        // the new worker and empty the active set.
        holder.onDetach();
        current.join(5000);
        assertTrue(CaptureWorker.activeWorkers.isEmpty());
    }
}
