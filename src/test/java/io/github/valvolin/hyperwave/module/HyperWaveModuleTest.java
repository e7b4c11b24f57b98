package io.github.valvolin.hyperwave.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.android.systemui.shared.plugins.PluginInstance;

import io.github.libxposed.api.HookRegistry;
import io.github.libxposed.api.XposedModuleInterface;

import miui.systemui.dynamicisland.module.IslandIconViewHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.AudioConfig;
import unnamed.SettingsUris;
import unnamed.WaveformView;

@RunWith(RobolectricTestRunner.class)
public class HyperWaveModuleTest {
    /**
     * JUnit builds a new test instance for each test, so every test gets its own activity and
     * holder.
     */
    private final Activity systemUi = Robolectric.setupActivity(Activity.class);
    private final IslandIconViewHolder holder = new IslandIconViewHolder(systemUi);

    @Before
    public void reset() {
        HookRegistry.reset();
        // Attaches the container to the activity's window, so that views the module adds to it
        // belong to a live hierarchy.
        systemUi.setContentView(holder.iconContainer);
    }

    private HyperWaveModule load(String nativeDir) {
        final HyperWaveModule module = new HyperWaveModule();
        final ApplicationInfo info = new ApplicationInfo();
        info.nativeLibraryDir = nativeDir;
        // attach must come before onModuleLoaded, because getModuleApplicationInfo returns
        // whatever was attached.
        module.attach(info);
        module.onModuleLoaded(new XposedModuleInterface.ModuleLoadedParam(false, "com.android.systemui"));
        module.onPackageReady(new XposedModuleInterface.PackageReadyParam("com.android.systemui", getClass().getClassLoader()));
        return module;
    }

    private static void pluginLoader() {
        final ApplicationInfo plugin = new ApplicationInfo();
        plugin.packageName = "miui.systemui.plugin";
        // Runs createClassLoader through the hook dispatch, which gives any hooker the module
        // placed there a chance to run for this plugin package.
        new PluginInstance.PluginFactory(plugin).createClassLoader();
    }

    private IslandIconViewHolder.IslandData music() {
        final Bundle extras = new Bundle();
        // The package name is the activity's own, so the island data names a package that exists
        // in this process.
        extras.putString("miui.pkg.name", systemUi.getPackageName());
        return new IslandIconViewHolder.IslandData(extras);
    }

    private WaveformView waveform() {
        for (int i = 0; i < holder.iconContainer.getChildCount(); i++)
            if (holder.iconContainer.getChildAt(i) instanceof WaveformView view) return view;
        return null;
    }

    @Test
    public void musicIconBecomesAStyledWaveformAndComesBack() throws Exception {
        load(System.getProperty("hyperwave.native.dir"));
        pluginLoader();
        holder.bind(new IslandIconViewHolder.PicInfo("musicWave", 0), music());
        holder.playAnimation();
        final WaveformView view = waveform();
        assertNotNull(view);
        assertEquals(View.GONE, holder.fixIcon.getVisibility());
        assertEquals(0, holder.animations);
        // For the one pixel 0xFF2040C0, the original body returns a top of 0xFF2040C0 and a bottom
        // with each channel halved (0x20→0x10, 0x40→0x20, 0xC0→0x60), which gives 0xFF102060.
        holder.getLottieColor(Bitmap.createBitmap(new int[]{0xFF2040C0}, 1, 1, Bitmap.Config.ARGB_8888));
        // Runs the work posted to the main looper before the cached colours are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0xFF2040C0, view.cachedStartColor);
        assertEquals(0xFF102060, view.cachedEndColor);
        systemUi.createDeviceProtectedStorageContext().getSharedPreferences("appearance", Context.MODE_PRIVATE)
                .edit().putString("style", "mios").putInt("height_percent", 60).commit();
        systemUi.getContentResolver().notifyChange(SettingsUris.appearanceUri, null);
        // The settings change reaches the view asynchronously, so the loop polls for up to 200
        // rounds of 10 ms each.
        for (int i = 0; i < 200 && view.style != AudioConfig.MIOS; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(AudioConfig.MIOS, view.style);
        // A height_percent of 60 becomes a scale of 0.6.
        assertEquals(0.6f, view.heightScale, 0f);
        // Binding a pic other than musicWave must take the waveform out and show the fixed icon
        // again.
        holder.bind(new IslandIconViewHolder.PicInfo("call", 0), music());
        assertNull(waveform());
        assertEquals(View.VISIBLE, holder.fixIcon.getVisibility());
    }

    @Test
    public void aNewWaveformLaysOutItsIdleBarsAndDrawsThemCentred() {
        final WaveformView view = new WaveformView(systemUi);
        systemUi.setContentView(view);
        view.layout(0, 0, 66, 66);
        view.draw(new Canvas(Bitmap.createBitmap(66, 66, Bitmap.Config.ARGB_8888)));
        final float[] bars = view.animator.current;
        // The sixth HYPEROS bar is zero-sized, so the fifth is the last one drawn.
        assertEquals(0f, bars[20], 0f);
        assertEquals(bars[16], view.bounds.height(), 1e-4f);
        assertEquals(bars[17], view.bounds.width(), 1e-4f);
        // A 66 by 66 layout has its vertical centre at 33.
        assertEquals(33f, view.bounds.centerY(), 1e-4f);
    }

    @Test
    public void pluginHooksInstallOncePerLoader() throws Exception {
        final HyperWaveModule module = load(System.getProperty("hyperwave.native.dir"));
        // An anonymous subclass gives a loader that is distinct from the test's own, standing in
        // for a plugin loader created before the module loaded.
        final ClassLoader loader = new ClassLoader(getClass().getClassLoader()) {};
        com.miui.systemui.plugin.PluginInstanceInjector.sClassLoaders.put("miui.systemui.plugin", loader);
        try {
            module.onPackageReady(new XposedModuleInterface.PackageReadyParam("com.android.systemui", getClass().getClassLoader()));
            module.onPackageReady(new XposedModuleInterface.PackageReadyParam("com.android.systemui", getClass().getClassLoader()));
        } finally {
            com.miui.systemui.plugin.PluginInstanceInjector.sClassLoaders.clear();
        }
        // The second onPackageReady must not add a second hook on onShow for the same loader.
        assertEquals(1, HookRegistry.count(IslandIconViewHolder.class.getDeclaredMethod("onShow")));
    }

    @Test
    public void missingNativeLibraryLeavesTheIslandUnhooked() throws Exception {
        // A fresh SystemUI process, where no earlier load succeeded.
        io.github.valvolin.hyperwave.audio.NativeDsp.loaded = false;
        load("/nonexistent");
        pluginLoader();
        // Without the native library, no hook is placed on createClassLoader.
        assertEquals(0, HookRegistry.count(PluginInstance.PluginFactory.class.getDeclaredMethod("createClassLoader")));
        holder.playAnimation();
        // The original playAnimation body ran, so the native animation was not suppressed.
        assertEquals(1, holder.animations);
    }

    @Test
    public void holderWithoutPicInfoKeepsItsAnimation() {
        load(System.getProperty("hyperwave.native.dir"));
        pluginLoader();
        // No bind has happened, so picInfo is still null and the native animation runs.
        holder.playAnimation();
        assertEquals(1, holder.animations);
        assertNull(waveform());
    }
}
