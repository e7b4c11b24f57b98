/*
 * Does the host's part for the module, the way LSPosed and SystemUI would, and prints what the
 * module did: load in SystemUI with the native library, package ready, the plugin loader made by
 * the plugin factory, then an island holder bound to a playing song, shown, animated, given
 * artwork colours, restyled from the settings provider, detached and rebound to a non-music icon;
 * then an album-art holder shown with track A, track B, track B again, and artwork flip turned off;
 * then system_server admitting a capture request from SystemUI and from another caller, and a
 * playing island fed a tone that rises and goes silent; with artwork shown again, a reload refused
 * while a hook call is in flight, then two hot reloads as the host does them; at last the island
 * paused and detached.
 * The module's own log lines are printed as they happen. Run through the README's command.
 */
package io.github.valvolin.hyperwave.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Icon;
import android.media.AudioFormat;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.android.server.audio.PlaybackCaptureController;
import com.android.systemui.shared.plugins.PluginInstance;
import com.android.systemui.statusbar.notification.mediaisland.MiuiIslandMediaControllerImpl;

import io.github.libxposed.api.HookRegistry;
import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;
import io.github.valvolin.hyperwave.audio.CaptureTest;
import io.github.valvolin.hyperwave.audio.CaptureWorker;
import io.github.valvolin.hyperwave.audio.NativeDsp;
import io.github.valvolin.hyperwave.module.HyperWaveModule;

import miui.systemui.dynamicisland.module.IslandIconViewHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import unnamed.BlurBackdropView;
import unnamed.SettingsUris;
import unnamed.WaveformView;

/**
 * Runs HyperWaveModule through one Robolectric test in which the test plays every host role in
 * turn. The module is attached and given load callbacks. IslandIconViewHolder instances are then
 * bound and shown. Preference writes followed by notifyChange on SettingsUris.appearanceUri stand
 * in for the settings app, and a second module instance stands in for system_server. The steps
 * share static state that the module exposes: HookRegistry, NativeDsp.loaded and loadedFile, and
 * CaptureWorker.activeWorkers. Later steps reuse the holders, controller and icons made earlier,
 * so the steps must run in the written order. The helper methods find the module's added child
 * views by type and print their state.
 */
@RunWith(RobolectricTestRunner.class)
public final class ModuleExample {
    @Test
    public void run() throws Exception {
        // Routing ShadowLog to standard output makes the module's own Log lines appear between
        // these prints, in the order they happen.
        ShadowLog.stream = System.out;
        // Clears the static hook registry, so the onShow hook count printed during the reloads
        // counts only hooks made in this run.
        HookRegistry.reset();
        final Activity systemUi = Robolectric.setupActivity(Activity.class);
        HyperWaveModule module = new HyperWaveModule();
        final ApplicationInfo info = new ApplicationInfo();
        // The path comes from a JVM system property; if that property is unset, the field is null.
        info.nativeLibraryDir = System.getProperty("hyperwave.native.dir");
        module.attach(info);
        System.out.println("== onModuleLoaded in com.android.systemui");
        module.onModuleLoaded(new XposedModuleInterface.ModuleLoadedParam(false, "com.android.systemui"));
        System.out.println("== onPackageReady");
        // The test's own class loader is passed as the package's loader, so classes the module
        // looks up by name resolve to those on this test classpath.
        module.onPackageReady(new XposedModuleInterface.PackageReadyParam("com.android.systemui", getClass().getClassLoader()));
        System.out.println("== plugin factory creates the island plugin's loader");
        final ApplicationInfo plugin = new ApplicationInfo();
        plugin.packageName = "miui.systemui.plugin";
        // The returned loader is discarded; only what happens while it is created, shown through
        // the log, matters here.
        new PluginInstance.PluginFactory(plugin).createClassLoader();

        final IslandIconViewHolder holder = new IslandIconViewHolder(systemUi);
        // Putting the holder's container into the activity gives the views the module adds to it a
        // window and a parent hierarchy.
        systemUi.setContentView(holder.iconContainer);
        System.out.println("== bind musicWave from com.example.player, onShow, playAnimation");
        holder.bind(new IslandIconViewHolder.PicInfo("musicWave", 0), music(systemUi));
        holder.onShow();
        holder.playAnimation();
        printIsland(holder);
        System.out.println("native animations run: " + holder.animations);
        System.out.println("== getLottieColor on orange artwork");
        // A 1x1 bitmap whose single pixel is rgb(255, 136, 0) serves as the artwork whose colour
        // is picked.
        holder.getLottieColor(Bitmap.createBitmap(new int[]{Color.rgb(255, 136, 0)}, 1, 1, Bitmap.Config.ARGB_8888));
        // Drains the main looper, so work queued on it by the colour pick has run before the
        // cached colours are read.
        shadowOf(Looper.getMainLooper()).idle();
        final WaveformView view = waveform(holder);
        System.out.println("waveform colours top=" + Integer.toHexString(view.cachedStartColor)
                + " bottom=" + Integer.toHexString(view.cachedEndColor));
        System.out.println("== settings change: style=ios height=180");
        // commit writes synchronously, so the new values are already stored when the change is
        // announced on the next line.
        systemUi.createDeviceProtectedStorageContext().getSharedPreferences("appearance", Context.MODE_PRIVATE)
                .edit().putString("style", "ios").putInt("height_percent", 180).commit();
        // Writing the preferences announces nothing; notifyChange on the appearance URI is what
        // reaches observers registered on it.
        systemUi.getContentResolver().notifyChange(SettingsUris.appearanceUri, null);
        // Polls at most 100 times with 20 ms sleeps, about two seconds, until the style leaves
        // hyperos. The sleep gives other threads time to work, and idling runs whatever they post.
        // If the style never changes, the loop just ends and hyperos is printed.
        for (int i = 0; i < 100 && view.style.key.equals("hyperos"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println("waveform style=" + view.style.key + " heightScale=" + view.heightScale);
        System.out.println("== onDetach, then bind a non-music icon");
        holder.onDetach();
        // After onDetach the same holder is rebound under the icon name call, which is not a music
        // state; the printout shows which children stay visible.
        holder.bind(new IslandIconViewHolder.PicInfo("call", 0), music(systemUi));
        printIsland(holder);

        // A second holder, shown without any bind, for the album-art path.
        final IslandIconViewHolder artwork = new IslandIconViewHolder(systemUi);
        systemUi.setContentView(artwork.iconContainer);
        artwork.onShow();
        final MiuiIslandMediaControllerImpl controller = new MiuiIslandMediaControllerImpl(systemUi);
        final Icon blue = album(Color.BLUE);
        final Icon red = album(Color.RED);
        System.out.println("== artwork flip on: track A (blue art)");
        showTrack(controller, artwork, "Song A", blue);
        printArtwork(artwork);
        System.out.println("== track B (red art)");
        showTrack(controller, artwork, "Song B", red);
        printArtwork(artwork);
        System.out.println("== track B again");
        // Showing the same song and icon again checks the repeated-track case; the printed flip
        // count shows whether another flip ran.
        showTrack(controller, artwork, "Song B", red);
        printArtwork(artwork);
        System.out.println("== artwork_flip turned off");
        systemUi.createDeviceProtectedStorageContext().getSharedPreferences("appearance", Context.MODE_PRIVATE)
                .edit().putBoolean("artwork_flip", false).commit();
        systemUi.getContentResolver().notifyChange(SettingsUris.appearanceUri, null);
        // Waits, for at most 100 polls of 20 ms, until no BlurBackdropView is left in the
        // container. If one remains, printArtwork still reports it.
        for (int i = 0; i < 100 && backdrop(artwork) != null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        printArtwork(artwork);

        System.out.println("== system_server: onModuleLoaded, onSystemServerStarting");
        // A separate instance on the same ApplicationInfo takes the system_server role; its start
        // callback gets the test class loader.
        final HyperWaveModule server = new HyperWaveModule();
        server.attach(info);
        server.onModuleLoaded(new XposedModuleInterface.ModuleLoadedParam(true, "system_server"));
        server.onSystemServerStarting(new XposedModuleInterface.SystemServerStartingParam(getClass().getClassLoader()));
        // The request is 48000 Hz, stereo, float PCM. FullRateCaptureHooks changes only requests
        // whose first argument is com.android.systemui, so the two callers' printed formats can
        // differ.
        final AudioFormat request = new AudioFormat.Builder().setSampleRate(48000)
                .setChannelMask(AudioFormat.CHANNEL_IN_STEREO).setEncoding(AudioFormat.ENCODING_PCM_FLOAT).build();
        for (String caller : new String[]{"com.android.systemui", "android"}) {
            final AudioFormat granted = PlaybackCaptureController.admit(caller, request);
            System.out.println("  " + caller + " asks 48000 Hz stereo, gets " + granted.getSampleRate()
                    + " Hz " + granted.getChannelCount() + " ch");
        }

        System.out.println("== playing island fed a 1 kHz tone that rises, then silence");
        // A one-element array, so the writes in the loops below reach the tone source, which was
        // handed this same array.
        final float[] amplitude = {0f};
        ShadowAudioRecord.setSource(CaptureTest.tone(amplitude));
        final IslandIconViewHolder live = new IslandIconViewHolder(systemUi);
        final LinearLayout page = new LinearLayout(systemUi);
        page.addView(live.iconContainer);
        // A view can have only one parent, and addView throws IllegalStateException if the artwork
        // container is still inside the previous content view.
        if (artwork.iconContainer.getParent() != null)
            ((ViewGroup) artwork.iconContainer.getParent()).removeView(artwork.iconContainer);
        page.addView(artwork.iconContainer);
        systemUi.setContentView(page);
        // The window manager's part: Robolectric leaves the activity's window app-invisible.
        ReflectionHelpers.callInstanceMethod(systemUi.getWindow().getDecorView().getViewRootImpl(),
                "dispatchAppVisibility", ReflectionHelpers.ClassParameter.from(boolean.class, true));
        live.bind(new IslandIconViewHolder.PicInfo("musicWave", 0), music(systemUi));
        live.onShow();
        final WaveformView wave = waveform(live);
        // Each level, 0.02, 0.1, 0.5 and then 0, is held for three 150 ms runs, so every level
        // prints three bar readings in a row.
        for (float level : new float[]{0.02f, 0.1f, 0.5f, 0f}) {
            amplitude[0] = level;
            for (int step = 0; step < 3; step++) {
                run(150);
                System.out.println("  tone " + level + ": bars" + bars(wave));
            }
        }

        System.out.println("== artwork_flip on, track A again, tone back on");
        systemUi.createDeviceProtectedStorageContext().getSharedPreferences("appearance", Context.MODE_PRIVATE)
                .edit().putBoolean("artwork_flip", true).commit();
        systemUi.getContentResolver().notifyChange(SettingsUris.appearanceUri, null);
        // Lets the flip setting take effect before track A is shown again.
        run(300);
        showTrack(controller, artwork, "Song A", blue);
        amplitude[0] = 0.5f;
        run(300);
        printArtwork(artwork);
        printLive(live);

        System.out.println("== reload requested while a hook call is in flight");
        // The lambda below cannot capture module, because module is reassigned later, so it
        // captures this final copy.
        final HyperWaveModule current = module;
        // Starts true, so a printed false can only come from onHotReloading called inside the
        // hook.
        final boolean[] accepted = {true};
        // Another hooker on onShow, running inside the module's own onShow hook.
        final XposedInterface.HookHandle inner = new XposedModule() {}.hook(
                IslandIconViewHolder.class.getDeclaredMethod("onShow"), chain -> {
                    // onHotReloading runs here while the module's own onShow hook, which wraps
                    // this hooker, has not returned yet.
                    accepted[0] = current.onHotReloading(new XposedModuleInterface.HotReloadingParam());
                    return chain.proceed();
                });
        live.onShow();
        // Removed before anything else happens, so later onShow calls and the printed onShow hook
        // count no longer include it.
        inner.unhook();
        System.out.println("  reload accepted: " + accepted[0]);
        run(300);
        printLive(live);

        for (int generation = 2; generation <= 3; generation++) {
            System.out.println("== hot reload to generation " + generation);
            // The capture thread and library copy are taken before onHotReloading, so the print
            // can show whether that call stopped the thread and removed the copy.
            final Thread oldThread = CaptureTest.worker();
            final File oldCopy = NativeDsp.loadedFile;
            // Collects the state the old generation saves; that state is passed on to the new
            // generation's onHotReloaded.
            final XposedModuleInterface.HotReloadingParam saving = new XposedModuleInterface.HotReloadingParam();
            System.out.println("  onHotReloading: " + module.onHotReloading(saving));
            System.out.println("  old capture thread alive: " + oldThread.isAlive() + ", workers: "
                    + CaptureWorker.activeWorkers.size() + ", old library copy "
                    + (oldCopy == null ? "none (loaded in place)" : oldCopy.exists() ? "still there" : "deleted"));
            final HyperWaveModule next = new HyperWaveModule();
            next.attach(info);
            // The host's part: the new generation's class loader starts with fresh statics.
            NativeDsp.loaded = false;
            // The new generation receives the old generation's saved state and hook handles.
            // ReloadableHooks adopts such handles and unhooks them once its own hooks are
            // installed, and the printed counts show the result.
            next.onHotReloaded(new XposedModuleInterface.HotReloadedParam(saving.getSavedInstanceState(),
                    module.getHookHandles(), false, "com.android.systemui"));
            System.out.println("  new library copy " + NativeDsp.loadedFile.getName()
                    + ", old generation's hooks left: " + module.getHookHandles().size()
                    + ", hooks on onShow: " + HookRegistry.count(IslandIconViewHolder.class.getDeclaredMethod("onShow")));
            // From here on module names the newest generation, so the next pass reloads from it
            // and the final steps act on it.
            module = next;
            run(300);
            printArtwork(artwork);
            printLive(live);
        }

        // The worker is taken before the pause and detach, so join waits on the thread that was
        // actually running.
        final Thread thread = CaptureTest.worker();
        System.out.println("== musicPause, then onDetach");
        live.bind(new IslandIconViewHolder.PicInfo("musicPause", 0), music(systemUi));
        live.onDetach();
        // Waits at most five seconds, so a thread that never stops is reported as alive instead of
        // blocking the run.
        thread.join(5000);
        System.out.println("  capture thread alive: " + thread.isAlive() + ", workers: " + CaptureWorker.activeWorkers.size());
        // Removes the tone source, so it does not outlive this test.
        ShadowAudioRecord.clearSource();
    }

    private static void printLive(IslandIconViewHolder holder) {
        final WaveformView wave = waveform(holder);
        System.out.println("  waveform style=" + wave.style.key + " heightScale=" + wave.heightScale
                + " bars" + bars(wave) + ", capture threads: " + CaptureWorker.activeWorkers.size());
    }

    /**
     * Formats every hyperHeights entry to two decimals, each after a space, so 0.5 becomes "
     * 0.50".
     */
    private static String bars(WaveformView wave) {
        final StringBuilder bars = new StringBuilder();
        for (float height : wave.hyperHeights) bars.append(String.format(" %.2f", height));
        return bars.toString();
    }

    /** Runs the main looper's posted work for about millis, a bounded number of tasks at a time. */
    private static void run(long millis) throws InterruptedException {
        // Sleeps 10 ms after each drain, so run(150) makes about fifteen passes. The deadline is
        // checked only between passes, so a long task can run past it.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(10))
            CaptureTest.runMainTasks();
    }

    /**
     * A 2x2 bitmap of a single colour; printArtwork reads pixel (0, 0) to tell the albums apart.
     */
    public static Icon album(int color) {
        return Icon.createWithBitmap(Bitmap.createBitmap(new int[]{color, color, color, color}, 2, 2, Bitmap.Config.ARGB_8888));
    }

    /** The host's steps for a new media state: right image, bind, then the fixed icon. */
    public static void showTrack(MiuiIslandMediaControllerImpl controller, IslandIconViewHolder holder, String song, Icon art) {
        final MiuiIslandMediaControllerImpl.MediaData media = new MiuiIslandMediaControllerImpl.MediaData();
        media.song = song;
        media.artist = "Artist";
        media.artwork = art;
        final Bundle pics = new Bundle();
        // generateRightImage fills pics. The bundle is then stored under miui.focus.pics in the
        // extras, so the holder finds the image in the data it is bound with.
        controller.generateRightImage("media", media, pics);
        final IslandIconViewHolder.IslandData data = music(controller.context);
        data.getExtras().putBundle("miui.focus.pics", pics);
        holder.bind(new IslandIconViewHolder.PicInfo("miui_media_album_icon", 1), data);
        holder.setFixIcon(art);
    }

    /**
     * Returns the first BlurBackdropView child, or null if there is none; the flip-off wait loop
     * relies on that null.
     */
    public static BlurBackdropView backdrop(IslandIconViewHolder holder) {
        for (int i = 0; i < holder.iconContainer.getChildCount(); i++)
            if (holder.iconContainer.getChildAt(i) instanceof BlurBackdropView view) return view;
        return null;
    }

    private static void printArtwork(IslandIconViewHolder holder) {
        final BlurBackdropView view = backdrop(holder);
        if (view == null) {
            System.out.println("  no BlurBackdropView");
        } else {
            // The cast requires a BitmapDrawable. Pixel (0, 0) gives the album colour; for
            // example, Color.BLUE prints as ff0000ff.
            final Bitmap bitmap = ((BitmapDrawable) view.drawable).getBitmap();
            System.out.println("  BlurBackdropView holds art #" + Integer.toHexString(bitmap.getPixel(0, 0))
                    + ", flips so far: " + (int) (-view.animator.targetAngle / 180));
        }
        System.out.println("  native ImageView " + (holder.fixIcon.getVisibility() == View.VISIBLE ? "visible" : "hidden"));
    }

    /**
     * The package name is the activity's own, the one the module is loaded under in this test.
     */
    public static IslandIconViewHolder.IslandData music(Context context) {
        final Bundle extras = new Bundle();
        extras.putString("miui.pkg.name", context.getPackageName());
        return new IslandIconViewHolder.IslandData(extras);
    }

    public static WaveformView waveform(IslandIconViewHolder holder) {
        for (int i = 0; i < holder.iconContainer.getChildCount(); i++)
            if (holder.iconContainer.getChildAt(i) instanceof WaveformView view) return view;
        return null;
    }

    /**
     * Any state other than VISIBLE, INVISIBLE included, is printed as gone.
     */
    private static void printIsland(IslandIconViewHolder holder) {
        final FrameLayout container = holder.iconContainer;
        for (int i = 0; i < container.getChildCount(); i++) {
            final View child = container.getChildAt(i);
            System.out.println("  " + child.getClass().getSimpleName() + " "
                    + (child.getVisibility() == View.VISIBLE ? "visible" : "gone"));
        }
    }
}
