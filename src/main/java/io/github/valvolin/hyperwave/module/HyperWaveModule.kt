/*
 * Replaces the music icon in the SystemUI dynamic island plugin with a WaveformView by hooking the
 * plugin's icon view holder class through Xposed, keeping one Entry per holder object in entries.
 * In SystemUI, onModuleLoaded loads the native DSP library; onPackageReady then calls installHost,
 * which hooks plugin class loader creation, and installPlugin hooks the holder's bind, show,
 * animation and hide methods. Those hooks funnel into replace, which inserts or reuses the view
 * and applies style, colors and artwork. Appearance settings are queried on a single background
 * executor and applied on the main thread through postUpdate. onHotReloading pauses hooks, saves
 * state and retires every view and worker, and onHotReloaded reinstalls hooks and rebuilds entries
 * from that saved map.
 */
package io.github.valvolin.hyperwave.module

import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.graphics.Bitmap
import android.graphics.drawable.Icon
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import io.github.valvolin.hyperwave.audio.NativeDsp
import io.github.libxposed.api.XposedInterface
import io.github.libxposed.api.XposedModule
import io.github.libxposed.api.XposedModuleInterface
import unnamed.ArtworkPixels
import unnamed.ArtworkProcessor
import unnamed.AudioConfig
import unnamed.EasingCurves
import unnamed.ObjectHolder
import unnamed.Producer
import unnamed.SettingsUris
import unnamed.Utils
import unnamed.WaveformView
import java.io.File
import java.lang.reflect.Field
import java.util.ArrayList
import java.util.Collections
import java.util.IdentityHashMap
import java.util.WeakHashMap
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import kotlin.math.min

class HyperWaveModule : XposedModule() {
    /**
     * Plugin class loaders whose holder hooks are fully installed; weak keys let a discarded
     * loader drop out, and installPlugin checks this set so a loader is never hooked twice in one
     * generation.
     */
    private val installed: MutableSet<ClassLoader> = Collections.newSetFromMap(WeakHashMap<ClassLoader, Boolean>())
    /**
     * Holder object to inserted waveform state. Weak keys let a holder that SystemUI releases be
     * collected with its Entry; replace only adds to this map on the main looper.
     */
    private val entries = WeakHashMap<Any, Entry>()
    /**
     * Shared main-thread handler for onMain, postUpdate and the settings ContentObserver;
     * onHotReloading clears everything posted through it.
     */
    private val main by lazy { createMainHandler() }
    /**
     * Every hook is installed through this object, and its paused flag is checked by each callback
     * path so nothing new starts once a reload begins.
     */
    private val hooks = ReloadableHooks(this)
    /**
     * Lazy because it needs hooks plus the settings and error callbacks of this module.
     */
    private val artworkFlips by lazy { createArtworkFlips() }
    /**
     * Kept so saveReloadState can pass the SystemUI loader to the next generation.
     */
    private var hostLoader: ClassLoader? = null
    /**
     * Kept so saveReloadState can pass the system_server loader to the next generation.
     */
    private var serverLoader: ClassLoader? = null
    /**
     * Becomes true only after the native library loads; onPackageReady installs no island hooks
     * while it is false.
     */
    private var nativeReady = false
    private var settingsContext: Context? = null
    private var settingsObserver: ContentObserver? = null
    /**
     * Coalesces settings reads: while a read is queued but not yet started, further change
     * notifications return early in readSettings.
     */
    private var settingsReadQueued = false
    private var style = AudioConfig.HYPEROS
    /**
     * Percent of the base bar height; 150 matches the fallback in readSettings and restoreEntries.
     */
    private var heightPercent = 150
    /**
     * One palette per plugin class loader, shared by that loader's color hook and every Entry
     * created from its holders.
     */
    private val palettes = WeakHashMap<ClassLoader, Palette>()
    /**
     * Current single-thread executor, created lazily by inBackground and nulled on reload so the
     * next task gets a fresh one.
     */
    private var background: ExecutorService? = null
    /**
     * Every executor ever handed out, so onHotReloading can shut them all down and wait for them.
     */
    private val workers = ArrayList<ExecutorService>()
    /**
     * State received by onHotReloaded, held until restoration completes; if another reload starts
     * first, saveReloadState builds on it so unrestored holders and loaders carry forward.
     */
    private var pendingReloadState: Map<String, Any>? = null

    /**
     * In system_server this only logs, since capture hooks there come from onSystemServerStarting;
     * other processes except SystemUI are ignored.
     */
    override fun onModuleLoaded(param: XposedModuleInterface.ModuleLoadedParam) {
        if (param.isSystemServer) {
            log(Log.INFO, TAG, "loaded API $apiVersion in system_server")
            return
        }
        if (SYSTEM_UI != param.processName) return
        try {
            // A failure here is reported but does not stop the native library load below.
            FullRateCaptureHooks(this, hooks, false).install(HyperWaveModule::class.java.classLoader)
        } catch (throwable: Throwable) {
            report("Full-rate capture hooks unavailable; legacy capture remains available", throwable)
        }
        try {
            val nativeLibraryDir = moduleApplicationInfo.nativeLibraryDir
            // The lock and the loaded flag on NativeDsp keep the library from being loaded twice
            // in one process.
            synchronized(NativeDsp.INSTANCE) {
                if (!NativeDsp.loaded) {
                    System.load(File(nativeLibraryDir, "libhyperwave_dsp.so").absolutePath)
                    NativeDsp.loaded = true
                }
            }
            // If System.load throws, this is skipped, nativeReady stays false and the stock island
            // is left untouched.
            nativeReady = true
            log(Log.INFO, TAG, "loaded API $apiVersion in ${param.processName}")
        } catch (throwable: Throwable) {
            report("Rust library failed to load; original island retained", throwable)
        }
    }

    override fun onSystemServerStarting(param: XposedModuleInterface.SystemServerStartingParam) {
        installServer(param.classLoader)
    }

    /**
     * hostLoader is stored even when the library failed, so a later reload can still find it.
     */
    override fun onPackageReady(param: XposedModuleInterface.PackageReadyParam) {
        if (SYSTEM_UI != param.packageName) return
        hostLoader = param.classLoader
        if (nativeReady) installHost(param.classLoader)
    }

    /**
     * Rebuilds this generation from the map saved by onHotReloading: old hook handles are adopted
     * first, then hooks are reinstalled and entries restored, and finishAdoption always runs.
     */
    override fun onHotReloaded(param: XposedModuleInterface.HotReloadedParam) {
        val state = HashMap<String, Any>()
        (param.savedInstanceState as? Map<*, *>)?.forEach { (key, value) ->
            if (key is String && value != null && key != "context") state[key] = value
        }
        // Published before any install so a reload that interrupts this one still sees the saved
        // data.
        pendingReloadState = state
        hooks.adopt(param.oldHookHandles)
        try {
            if (param.isSystemServer) {
                val loader = state["serverLoader"] as? ClassLoader
                    ?: error("Missing system_server ClassLoader")
                // check throws when installServer returns false, leaving pendingReloadState set.
                check(installServer(loader)) { "System capture hook restoration failed" }
            } else if (param.processName == SYSTEM_UI) {
                val application = currentApplication()
                // Falls back to the running application's loader when the saved map has none.
                val loader = state["hostLoader"] as? ClassLoader
                    ?: application.classLoader
                hostLoader = loader
                // Written back so a later save carries the loader even if it came from the
                // fallback.
                state["hostLoader"] = loader
                // The previous generation deleted its own NativeDsp.loadedFile in onHotReloading.
                NativeDsp.INSTANCE.load(application, moduleApplicationInfo.nativeLibraryDir)
                nativeReady = true
                try {
                    FullRateCaptureHooks(this, hooks, false).install(HyperWaveModule::class.java.classLoader)
                } catch (throwable: Throwable) {
                    report("Full-rate capture hooks unavailable after reload; legacy capture remains available", throwable)
                }
                check(installHost(loader)) { "SystemUI hook restoration failed" }
                (state["plugins"] as? List<*>)?.filterIsInstance<ClassLoader>()?.forEach {
                    check(installPlugin(it)) { "Plugin hook restoration failed" }
                }
                // replace refuses to run off the main looper, so restoration is posted there;
                // onMain blocks until it finishes.
                onMain { restoreEntries(state) }
            }
            log(Log.INFO, TAG, "hot reload complete in ${param.processName}")
            // Cleared only after every step succeeded; on an exception it stays for the next
            // saveReloadState to merge.
            pendingReloadState = null
        } finally {
            hooks.finishAdoption()
        }
    }

    /**
     * Order matters: hooks pause first (rejected if a hook call is still running), then state is
     * saved and views removed on the main thread, then executors and audio threads are retired,
     * then views are released and the main queue cleared. Any failure resumes hooks and puts the
     * saved holders back, returning false.
     */
    override fun onHotReloading(param: XposedModuleInterface.HotReloadingParam): Boolean {
        if (!hooks.pause()) {
            log(Log.WARN, TAG, "Hot reload rejected; hook invocation is still in flight")
            return false
        }
        var state: Map<String, Any>? = null
        val saved = ObjectHolder()
        val views = ArrayList<WaveformView>()
        return try {
            // saved is also filled inside captureHotReloadState so that if a later step in this
            // block throws, the catch can still restore from the saved values.
            state = onMain { captureHotReloadState(saved, views) }
            // Under the module lock, clearing background and the queued flag makes any later
            // inBackground create a fresh executor and any later readSettings queue again.
            val retired = synchronized(this) {
                background = null
                settingsReadQueued = false
                ArrayList(workers)
            }
            // shutdownNow interrupts running tasks and discards queued ones.
            retired.forEach { it.shutdownNow() }
            check(Utils.joinAudioThreads()) { "Audio capture did not retire" }
            // One deadline shared by all executors: 5000 ms times 1_000_000 is 5e9 ns, and each
            // await gets only what is left, clamped to zero so an overrun fails immediately.
            val deadline = System.nanoTime() + RELOAD_TIMEOUT_MS * 1_000_000L
            retired.forEach {
                val remaining = (deadline - System.nanoTime()).coerceAtLeast(0)
                check(it.awaitTermination(remaining, TimeUnit.NANOSECONDS)) { "Background work did not retire" }
            }
            onMain { shutdownHotReloadViews(views) }
            // Handed over only after all workers are confirmed stopped.
            param.setSavedInstanceState(state)
            synchronized(NativeDsp.INSTANCE) {
                NativeDsp.loadedFile?.delete()
                NativeDsp.loadedFile = null
            }
            synchronized(this) {
                installed.clear()
                palettes.clear()
                workers.clear()
            }
            log(Log.INFO, TAG, "old generation ready for hot reload")
            true
        } catch (failure: Throwable) {
            report("Hot reload rejected; restoring current generation", failure)
            hooks.resume()
            (state ?: saved.value as? Map<*, *>)?.let { values -> onMain { restoreEntries(values) } }
            false
        }
    }

    /**
     * Main-thread part of onHotReloading: saves the reload state into holder and returns it,
     * collects the views into views, unregisters the settings observer and removes every entry.
     */
    fun captureHotReloadState(holder: ObjectHolder, views: ArrayList<WaveformView>): Map<String, Any> {
        val values = saveReloadState()
        holder.value = values
        // Views are collected before remove drops them from entries, so they can be
        // released again after workers have stopped.
        views.addAll(entries.values.map { it.view })
        settingsObserver?.let { observer -> settingsContext?.contentResolver?.unregisterContentObserver(observer) }
        settingsObserver = null
        artworkFlips.clear()
        entries.keys.toList().forEach { remove(it) }
        return values
    }

    /**
     * Main-thread part of onHotReloading once workers are stopped: releases the collected views
     * and drops everything posted through the main handler.
     */
    fun shutdownHotReloadViews(views: List<WaveformView>) {
        for (view in views) {
            view.paused = true
            view.hostVisible = false
            view.stopCapture()
            view.handler.removeCallbacksAndMessages(null)
            view.setArtwork(null)
        }
        // Drops every pending postUpdate task and observer callback posted through this
        // handler.
        main.removeCallbacksAndMessages(null)
    }

    /**
     * Reads the running Application reflectively through ActivityThread's static
     * currentApplication; a null result throws.
     */
    private fun currentApplication(): Application {
        val application = Class.forName("android.app.ActivityThread")
            .getMethod("currentApplication")
            .invoke(null) as? Application
        return application ?: error("SystemUI application is not ready")
    }

    /**
     * Hooks the plugin factory's createClassLoader so any later loader for the PLUGIN package gets
     * island hooks, then checks the static sClassLoaders cache for a loader created before this
     * hook existed. Any failure reports an unsupported build and returns false.
     */
    private fun installHost(hostLoader: ClassLoader): Boolean {
        this.hostLoader = hostLoader
        return try {
            artworkFlips.installMetadata(hostLoader)
            val factory = Class.forName(
                "com.android.systemui.shared.plugins.PluginInstance\$PluginFactory",
                false,
                hostLoader,
            )
            hooks.install(factory.getDeclaredMethod("createClassLoader"), "plugin.loader", ::onHostLoaderHook)
            val injector = Class.forName(
                "com.miui.systemui.plugin.PluginInstanceInjector",
                false,
                hostLoader,
            )
            // Static field, so get is called with a null receiver.
            val cacheField = injector.getDeclaredField("sClassLoaders").apply { isAccessible = true }
            val cache = cacheField.get(null) as? Map<*, *>
            val loader = cache?.get(PLUGIN) as? ClassLoader
            if (loader != null) check(installPlugin(loader)) { "Cannot install cached plugin hooks" }
            log(Log.INFO, TAG, "watching SystemUI plugin ClassLoader")
            true
        } catch (throwable: Throwable) {
            report("SystemUI build is unsupported", throwable)
            false
        }
    }

    /**
     * Hook body of createClassLoader: installs the island hooks on a loader made for the plugin.
     */
    fun onHostLoaderHook(chain: XposedInterface.Chain): Any? {
        val created = chain.proceed()
        try {
            val receiver = chain.thisObject ?: error("Hook without a receiver")
            val info = Reflect.field(receiver, "pluginAppInfo") as ApplicationInfo
            if (PLUGIN == info.packageName && created is ClassLoader) installPlugin(created)
        } catch (throwable: Throwable) {
            report("Cannot inspect plugin loader", throwable)
        }
        return created
    }

    /**
     * Synchronized because the loader hook, installHost and reload restoration can all reach it;
     * it returns false while paused and true at once for a loader already in installed.
     */
    @Synchronized
    private fun installPlugin(loader: ClassLoader): Boolean {
        if (hooks.paused) return false
        if (installed.contains(loader)) return true
        return try {
            val holder = Class.forName(HOLDER, false, loader)
            // Reuses a palette already created for this loader, for example by restoreEntries.
            val palette = palettes.getOrPut(loader) { Palette() }
            installColorHook(holder, palette)
            try {
                // Artwork flip hooks are optional; their failure does not stop the island hooks.
                artworkFlips.install(holder)
            } catch (throwable: Throwable) {
                report("Artwork flip hooks unavailable; retaining native artwork", throwable)
            }
            var animationHooks = 0
            // Methods are matched by name alone, so each overload with a listed name gets the same
            // hook.
            holder.declaredMethods.forEach { method ->
                when (val name = method.name) {
                    "bind" -> {
                        hooks.install(method, "island.bind") { chain -> onPluginBind(chain, palette) }
                    }
                    "onShow" -> hooks.install(method, "island.onShow", ::onPluginShow)
                    "playAnimation", "playBigAnimation" -> {
                        hooks.install(method, "island.$name") { chain ->
                            onPluginAnimation(chain, palette, name)
                        }
                        animationHooks++
                    }
                    "onHidden", "onDetach" -> {
                        hooks.install(method, "island.$name") { chain ->
                            onPluginDetach(chain, name)
                        }
                    }
                }
            }
            // Every method named playAnimation or playBigAnimation is counted, so exactly two in
            // total are required; otherwise this throws and the loader is not recorded.
            check(animationHooks == 2) { "Expected two island animation methods, found $animationHooks" }
            // Recorded only after all hooks succeed, so a failed loader is retried on the next
            // call.
            installed.add(loader)
            log(Log.INFO, TAG, "music island hooks installed for plugin $loader")
            true
        } catch (throwable: Throwable) {
            report("Cannot install plugin hooks", throwable)
            false
        }
    }

    /**
     * Stores the loader even on failure so saveReloadState can still pass it on.
     */
    private fun installServer(serverLoader: ClassLoader): Boolean {
        this.serverLoader = serverLoader
        return try {
            FullRateCaptureHooks(this, hooks, true).install(serverLoader)
            true
        } catch (throwable: Throwable) {
            report("Full-rate system capture unavailable; retaining format restrictions", throwable)
            false
        }
    }

    /**
     * Seeds the palette from the holder's static gradientTopColor and gradientBottomColor, then
     * hooks getLottieColor(Bitmap) to copy each returned pair into the palette and onto every view
     * sharing it. If setup fails the palette keeps its -1 defaults.
     */
    private fun installColorHook(holder: Class<*>, palette: Palette) {
        try {
            val method = holder.getDeclaredMethod("getLottieColor", Bitmap::class.java)
            val first = pairField(method.returnType, "first", "a")
            val second = pairField(method.returnType, "second", "b")
            val top = holder.getDeclaredField("gradientTopColor").apply { isAccessible = true }
            val bottom = holder.getDeclaredField("gradientBottomColor").apply { isAccessible = true }
            palette.top = top.getInt(null)
            palette.bottom = bottom.getInt(null)
            hooks.install(method, "island.color") { chain ->
                val pair = chain.proceed()
                // A null pair is returned unchanged and updates nothing.
                if (pair != null) {
                    try {
                        // Colors are read on the hook's thread; only the palette and view changes
                        // are posted to the main thread.
                        val topColor = (first.get(pair) as Number).toInt()
                        val bottomColor = (second.get(pair) as Number).toInt()
                        postUpdate {
                            palette.top = topColor
                            palette.bottom = bottomColor
                            for (entry in entries.values) {
                                if (entry.palette === palette) entry.view.updateGradient(topColor, bottomColor)
                            }
                            Log.i(
                                TAG,
                                "native island colors top=${Integer.toHexString(topColor)} bottom=${Integer.toHexString(bottomColor)}",
                            )
                        }
                    } catch (throwable: Throwable) {
                        report("Cannot read native island colors", throwable)
                    }
                }
                pair
            }
            log(Log.INFO, TAG, "native island color hook installed")
        } catch (throwable: Throwable) {
            report("Native island colors unavailable; keeping white bars", throwable)
        }
    }

    // The pair class may keep its Kotlin field names or carry shrunk ones.
    private fun pairField(type: Class<*>, name: String, fallback: String): Field {
        // A NoSuchFieldException from the fallback name propagates to installColorHook, which
        // reports it.
        val field = try {
            type.getDeclaredField(name)
        } catch (missing: NoSuchFieldException) {
            type.getDeclaredField(fallback)
        }
        field.isAccessible = true
        return field
    }

    /**
     * When replace succeeds the original animation is skipped and null is returned; on false or
     * any error the original runs.
     */
    private fun onPluginAnimation(chain: XposedInterface.Chain, palette: Palette, name: String): Any? {
        try {
            val holder = chain.thisObject ?: error("Hook without a receiver")
            if (replace(holder, palette, name == "playBigAnimation")) return null
        } catch (throwable: Throwable) {
            report("Music replacement failed; keeping original", throwable)
        }
        return chain.proceed()
    }

    /**
     * The original bind runs first so the holder's fields describe the new data; big is null, so
     * the existing nativeParams are kept.
     */
    private fun onPluginBind(chain: XposedInterface.Chain, palette: Palette): Any? {
        val result = chain.proceed()
        try {
            val holder = chain.thisObject ?: error("Hook without a receiver")
            // A holder that no longer shows a music icon loses its waveform and has its hidden
            // children restored.
            if (!replace(holder, palette, null)) remove(holder)
            artworkFlips.onBound(holder)
        } catch (throwable: Throwable) {
            report("Music bind failed", throwable)
        }
        return result
    }

    /**
     * Marks the waveform visible after the original show has run.
     */
    fun onPluginShow(chain: XposedInterface.Chain): Any? {
        val result = chain.proceed()
        try {
            val holder = chain.thisObject
            if (holder != null) {
                setHostVisible(holder, true)
                artworkFlips.setVisible(holder, true)
            }
        } catch (throwable: Throwable) {
            report("Music show failed", throwable)
        }
        return result
    }

    /**
     * Runs before the original; onDetach drops the holder's flip state entirely while onHidden
     * only hides it.
     */
    fun onPluginDetach(chain: XposedInterface.Chain, name: String): Any? {
        val holder = chain.thisObject
        if (holder != null) {
            setHostVisible(holder, false)
            if (name == "onDetach") {
                artworkFlips.remove(holder)
            } else {
                artworkFlips.setVisible(holder, false)
            }
        }
        return chain.proceed()
    }

    /**
     * Returns false, leaving the original icon, when paused, off the main looper, or when the
     * holder lacks picInfo, a musicWave or musicPause pic, extras, a source package or an icon
     * container. Otherwise it creates or reuses the Entry, hides sibling views and updates the
     * view's uid and playing state.
     */
    private fun replace(
        holder: Any,
        palette: Palette,
        big: Boolean?,
        params: FrameLayout.LayoutParams? = null,
        hostVisible: Boolean = true,
    ): Boolean {
        if (hooks.paused || Looper.myLooper() != Looper.getMainLooper()) return false
        val info = Reflect.field(holder, "picInfo") ?: return false
        val pic = Reflect.call(info, "getPic") as? String
        if (pic != "musicWave" && pic != "musicPause") return false
        val data = Reflect.field(holder, "data") ?: return false
        val extras = Reflect.call(data, "getExtras") as? Bundle ?: return false
        val source = extras.getString("miui.pkg.name")
        if (source.isNullOrEmpty()) return false
        val container = Reflect.field(holder, "iconContainer") as? FrameLayout ?: return false
        val context = container.context
        observeSettings(context)
        var uid = -1
        try {
            // Builds a full uid from user id and the app id: user 10 and app uid 1010123 give
            // 10*100000 + 10123 = 1010123. Without a user id in extras, SystemUI's own user is
            // used; an unknown package leaves uid at -1.
            uid = extras.getInt("miui.user.id", android.os.Process.myUid() / 100000) * 100000 +
                context.packageManager.getApplicationInfo(source, 0).uid % 100000
        } catch (ignored: PackageManager.NameNotFoundException) {
        }
        val existing = entries[holder]
        // A missing entry or a different container means a fresh view; the old one is removed
        // first so its hidden children get their visibility back.
        val entry = if (existing == null || existing.container !== container) {
            remove(holder)
            val created = WaveformView(context)
            created.setHostVisible(hostVisible)
            // Saved params from restoreEntries skip the reflective lookup.
            val nativeParams = params ?: nativeLayout(holder, big == true, context)
            // The view gets its own copy, so later changes to nativeParams do not touch its
            // layout.
            container.addView(created, FrameLayout.LayoutParams(nativeParams))
            val added = Entry(container, created, palette, nativeParams)
            added.hostVisible = hostVisible
            entries[holder] = added
            log(Log.INFO, TAG, "replaced $pic for $source uid=$uid")
            added
        } else {
            existing
        }
        // Only animation hooks pass big, and the size is re-measured for the big or small layout.
        if (big != null) entry.nativeParams = nativeLayout(holder, big, context)
        updateArtwork(entry, extras, source)
        applyAppearance(entry)
        // Every other visible child is hidden; putIfAbsent keeps the first recorded visibility, so
        // repeat calls never overwrite it.
        for (i in 0 until container.childCount) {
            val child = container.getChildAt(i)
            if (child !== entry.view && child.visibility == View.VISIBLE) {
                entry.hiddenViews.putIfAbsent(child, child.visibility)
                child.visibility = View.GONE
            }
        }
        entry.view.visibility = View.VISIBLE
        entry.view.updateGradient(palette.top, palette.bottom)
        val view = entry.view
        val playing = pic == "musicWave"
        val levels = view.hyperHeights
        // Bars are re-laid out only on a source or play-state change; a new uid zeroes the levels
        // so the previous app's bars do not carry over, and the transition lasts 80 ms when
        // playing or 900 ms when paused.
        if (view.playbackUid != uid || view.audioMode != playing) {
            val now = SystemClock.uptimeMillis()
            view.updateHeights(now)
            view.stopCapture()
            if (view.playbackUid != uid) levels.fill(0f)
            view.playbackUid = uid
            view.audioMode = playing
            view.fallback = false
            view.ready = false
            view.computeBarLayout(if (!playing) view.idleHeights else levels, false, view.heights)
            view.animator.setTarget(view.heights, now, if (view.audioMode) 80L else 900L)
            view.startCapture()
            view.invalidate()
        }
        return true
    }

    /**
     * Copies layout params from the lottie view or its stub when they are FrameLayout params with
     * positive size; otherwise it builds a centered square from the plugin's dimen resource or,
     * failing that, 26 or 20 dp.
     */
    private fun nativeLayout(holder: Any, big: Boolean, context: Context): FrameLayout.LayoutParams {
        val names = if (big) arrayOf("lottieBigView", "lottieBigViewStub") else arrayOf("lottieView", "lottieViewStub")
        for (name in names) {
            try {
                val params = (Reflect.field(holder, name) as? View)?.layoutParams
                if (params is FrameLayout.LayoutParams && params.width > 0 && params.height > 0) {
                    return FrameLayout.LayoutParams(params)
                }
            } catch (ignored: ReflectiveOperationException) {
            }
        }
        val dimension = if (big) "island_big_icon_size" else "island_fix_icon_size"
        val density = context.resources.displayMetrics.density
        val identifier = context.resources.getIdentifier(dimension, "dimen", PLUGIN)
        val size = if (identifier == 0) {
            // With density 2.75 the small fallback is round(20 * 2.75) = 55 px.
            Math.round((if (big) 26 else 20) * density)
        } else {
            context.resources.getDimensionPixelSize(identifier)
        }
        val params = FrameLayout.LayoutParams(size, size, Gravity.CENTER)
        if (!big) {
            // Small icons get a one-dp margin on each side: round(2.75) = 3 px at density 2.75.
            params.leftMargin = Math.round(density)
            params.rightMargin = params.leftMargin
        }
        return params
    }

    /**
     * Bumping artworkGeneration makes in-flight artwork tasks discard their results; the view is
     * then stopped, detached and the hidden siblings restored to their recorded visibility.
     */
    private fun remove(holder: Any) {
        val entry = entries.remove(holder) ?: return
        entry.artworkGeneration++
        val view = entry.view
        view.paused = true
        view.hostVisible = false
        view.stopCapture()
        view.handler.removeCallbacksAndMessages(null)
        view.setArtwork(null)
        entry.container.removeView(entry.view)
        for ((hidden, visibility) in entry.hiddenViews) {
            hidden.visibility = visibility
        }
        entry.hiddenViews.clear()
    }

    /**
     * Ignored while paused or for holders without an entry.
     */
    private fun setHostVisible(holder: Any, visible: Boolean) {
        if (hooks.paused) return
        val entry = entries[holder] ?: return
        entry.hostVisible = visible
        entry.view.setHostVisible(visible)
    }

    /**
     * Registers at most one observer per generation; the application context is kept for
     * unregistering at reload. The current values are read immediately, and a registration failure
     * clears the observer so a later call retries.
     */
    internal fun observeSettings(context: Context) {
        if (settingsObserver != null) return
        val settingsContext = context.applicationContext ?: context
        val observer = object : ContentObserver(main) {
            override fun onChange(selfChange: Boolean) {
                readSettings(settingsContext)
            }
        }
        settingsObserver = observer
        try {
            settingsContext.contentResolver.registerContentObserver(SettingsUris.appearanceUri, false, observer)
            this.settingsContext = settingsContext
            readSettings(settingsContext)
        } catch (failure: RuntimeException) {
            settingsObserver = null
            report("Cannot observe appearance settings", failure)
        }
    }

    /**
     * The queued flag is cleared as soon as the task starts, so a change arriving during the query
     * queues another read.
     */
    @Synchronized
    private fun readSettings(context: Context) {
        if (hooks.paused || settingsReadQueued) return
        settingsReadQueued = true
        inBackground { readAppearanceSettings(context) }
    }

    /**
     * Background part of readSettings: queries the provider and posts the values to applySettings.
     */
    fun readAppearanceSettings(context: Context) {
        synchronized(this) {
            settingsReadQueued = false
        }
        try {
            val values = context.contentResolver.query(SettingsUris.appearanceUri, null, null, null, null)
            values?.use { cursor ->
                if (cursor.moveToFirst()) {
                    // getColumnIndexOrThrow throws IllegalArgumentException, a
                    // RuntimeException caught below, when the style column is missing.
                    val selectedStyle = EasingCurves.findEntryByName(cursor.getString(cursor.getColumnIndexOrThrow("style")))
                    val heightIndex = cursor.getColumnIndex("height_percent")
                    // A missing height_percent column falls back to 150.
                    val selectedHeight = Utils.clampHeightPercent(if (heightIndex >= 0) cursor.getInt(heightIndex) else 150)
                    val artworkFlipIndex = cursor.getColumnIndex("artwork_flip")
                    // A missing artwork_flip column counts as enabled.
                    val flipEnabled = artworkFlipIndex < 0 || cursor.getInt(artworkFlipIndex) != 0
                    postUpdate { applySettings(selectedStyle, selectedHeight, flipEnabled) }
                }
            }
        } catch (throwable: RuntimeException) {
            report("Cannot read appearance settings; retaining current style", throwable)
        }
    }

    /**
     * Runs on the main thread through postUpdate and re-applies appearance to every entry.
     */
    fun applySettings(selectedStyle: AudioConfig, selectedHeight: Int, artworkFlipEnabled: Boolean) {
        style = selectedStyle
        heightPercent = selectedHeight
        artworkFlips.enabled = artworkFlipEnabled
        entries.values.forEach { applyAppearance(it) }
        Log.i(TAG, "appearance applied style=${selectedStyle.key} height=$selectedHeight% artworkFlip=$artworkFlipEnabled")
    }

    /**
     * Re-lays out bars only when style or icon size changed, choosing idle, frozen or live levels.
     * AudioConfig.HYPEROS keeps the native size; other styles use a centered square of 16 or 22
     * dp. Layout params are reassigned only when a compared field differs.
     */
    private fun applyAppearance(entry: Entry) {
        val view = entry.view
        val style = this.style
        val size = min(entry.nativeParams.width, entry.nativeParams.height).toFloat()
        if (view.style != style || view.explicitHeight != size) {
            val now = SystemClock.uptimeMillis()
            view.updateHeights(now)
            view.style = style
            view.explicitHeight = size
            view.computeBarLayout(
                if (!view.audioMode) view.idleHeights else if (view.fallback) view.animHeights else view.hyperHeights,
                view.fallback,
                view.heights,
            )
            view.animator.setTarget(view.heights, now, 80L)
            view.requestLayout()
            view.invalidate()
        }
        // 150 percent becomes a scale of 1.5.
        entry.view.setHeightScale(heightPercent / 100f)
        val parameters = if (this.style == AudioConfig.HYPEROS) {
            FrameLayout.LayoutParams(entry.nativeParams)
        } else {
            val density = entry.view.resources.displayMetrics.density
            // Native width 60 px at density 3 is 20 dp, above 16, so the square is 22 * 3 = 66 px.
            val bar = Math.round((if (entry.nativeParams.width / density <= 16f) 16 else 22) * density)
            FrameLayout.LayoutParams(bar, bar, Gravity.CENTER)
        }
        val current = entry.view.layoutParams as? FrameLayout.LayoutParams
        if (
            current == null
            || current.width != parameters.width
            || current.height != parameters.height
            || current.gravity != parameters.gravity
            || current.leftMargin != parameters.leftMargin
            || current.rightMargin != parameters.rightMargin
        ) entry.view.layoutParams = parameters
        prepareArtwork(entry)
    }

    /**
     * Builds artwork only for AudioConfig.IOS with an album icon, caching one backdrop per size
     * slot (0 for 16 dp, 1 for 22 dp). artworkGeneration is the cancel token: every invalidation
     * bumps it, and the background task checks it before decoding, after decoding and again on the
     * main thread before storing.
     */
    private fun prepareArtwork(entry: Entry) {
        if (style == AudioConfig.IOS && entry.artworkIcon != null) {
            val context = entry.view.context
            val density = context.resources.displayMetrics.density
            val sizeIndex = if (entry.nativeParams.width / density <= 16f) 0 else 1
            // A ready slot cancels any other in-flight preparation and shows the cached bitmap.
            if (entry.artworkPrepared[sizeIndex]) {
                if (entry.preparingArtworkSize != -1) {
                    entry.artworkGeneration++
                    entry.preparingArtworkSize = -1
                }
                showArtwork(entry, entry.artworkBackdrops[sizeIndex])
                return
            }
            // Skips starting a second task for the size already being prepared.
            if (entry.preparingArtworkSize != sizeIndex) {
                entry.artworkGeneration++
                val generation = entry.artworkGeneration
                entry.preparingArtworkSize = sizeIndex
                val icon = entry.artworkIcon
                if (icon != null) {
                    val source = entry.source
                    val sizeDp = if (sizeIndex != 0) 22f else 16f
                    inBackground {
                        try {
                            if (!hooks.paused && generation == entry.artworkGeneration) {
                                // The decoded icon is reused across both sizes once stored.
                                val base = entry.artworkBase ?: run {
                                    val drawable = icon.loadDrawable(context)
                                    if (hooks.paused || generation != entry.artworkGeneration) return@inBackground
                                    drawable?.let { ArtworkProcessor.processDrawable(it) }
                                }
                                if (!hooks.paused && generation == entry.artworkGeneration) {
                                    val backdrop = base?.renderBlurred(sizeDp)
                                    postUpdate {
                                        if (generation == entry.artworkGeneration) {
                                            entry.artworkBase = base
                                            entry.preparingArtworkSize = -1
                                            entry.artworkBackdrops[sizeIndex] = backdrop
                                            entry.artworkPrepared[sizeIndex] = true
                                            showArtwork(entry, backdrop)
                                            Log.i(TAG, "artwork applied source=$source ready=${backdrop != null}")
                                        }
                                    }
                                }
                            }
                        } catch (failure: RuntimeException) {
                            postUpdate {
                                if (generation == entry.artworkGeneration) entry.preparingArtworkSize = -1
                            }
                            report("Cannot prepare waveform artwork", failure)
                        }
                    }
                }
            }
        } else if (entry.preparingArtworkSize != -1) {
            entry.artworkGeneration++
            entry.preparingArtworkSize = -1
        }
    }

    /**
     * An unchanged source with the same Icon instance is a no-op; any change bumps the generation,
     * empties both size slots and clears the shown artwork. Comparison is by identity, so a new
     * Icon object counts as a change.
     */
    private fun updateArtwork(entry: Entry, extras: Bundle, source: String) {
        val icon = extras.getBundle("miui.focus.pics")?.getParcelable("miui_media_album_icon", Icon::class.java)
        if (source == entry.source && icon === entry.artworkIcon) return
        entry.source = source
        entry.artworkIcon = icon
        entry.artworkGeneration++
        entry.preparingArtworkSize = -1
        entry.artworkBackdrops.fill(null)
        entry.artworkBase = null
        entry.artworkPrepared.fill(false)
        showArtwork(entry, null)
    }

    private fun showArtwork(entry: Entry, bitmap: Bitmap?) {
        // Identity check avoids passing the same bitmap to the view again.
        if (entry.shownArtwork === bitmap) return
        entry.shownArtwork = bitmap
        entry.view.setArtwork(bitmap)
    }

    /**
     * Applies saved appearance with the same defaults as readSettings, then rebuilds each holder
     * record as [holder, params, top, bottom, hostVisible] through replace with those saved
     * params. A malformed record is reported and skipped.
     */
    fun restoreEntries(state: Map<*, *>) {
        style = EasingCurves.findEntryByName(state["style"] as? String)
        heightPercent = Utils.clampHeightPercent(state["height"] as? Int ?: 150)
        artworkFlips.enabled = state["artworkFlip"] as? Boolean ?: true
        (state["holders"] as? List<*> ?: emptyList<List<*>>()).forEach { value ->
            val saved = value as? List<*> ?: return@forEach
            val holder = saved.getOrNull(0) ?: return@forEach
            try {
                // Palettes are keyed by the holder's class loader, matching installPlugin; a
                // holder without one is skipped.
                val palette = palettes.getOrPut(holder.javaClass.classLoader ?: return@forEach) { Palette() }
                palette.top = saved[2] as Int
                palette.bottom = saved[3] as Int
                replace(holder, palette, null, FrameLayout.LayoutParams(saved[1] as FrameLayout.LayoutParams), saved[4] as Boolean)
            } catch (throwable: Throwable) {
                report("Cannot restore music island after reload", throwable)
            }
        }
        artworkFlips.restore(state["artworkHolders"] as? List<*> ?: emptyList<Any>())
    }

    /**
     * Starts from pendingReloadState so data not yet restored survives back-to-back reloads.
     * Plugin loaders are merged by identity, and appearance is overwritten only when there is no
     * pending state or this generation registered its own settings observer.
     */
    @Synchronized
    private fun saveReloadState(): Map<String, Any> {
        val pendingReloadState = this.pendingReloadState
        val values = HashMap<String, Any>(pendingReloadState ?: emptyMap())
        hostLoader?.let { values["hostLoader"] = it }
        serverLoader?.let { values["serverLoader"] = it }
        val loaders = ArrayList<ClassLoader>((values["plugins"] as? List<*>)?.filterIsInstance<ClassLoader>() ?: emptyList())
        installed.forEach { if (loaders.none { loader -> loader === it }) loaders.add(it) }
        values["plugins"] = loaders
        if (pendingReloadState == null || settingsObserver != null) {
            values["style"] = style.key
            values["height"] = heightPercent
            values["artworkFlip"] = artworkFlips.enabled
        }
        values["artworkHolders"] = mergeReloadHolders(values["artworkHolders"], artworkFlips.snapshot())
        val holders = ArrayList<Any>()
        // Each record's element order must match the indices read in restoreEntries.
        for ((holder, entry) in entries) {
            holders.add(
                arrayListOf(
                    holder,
                    FrameLayout.LayoutParams(entry.nativeParams),
                    entry.palette.top,
                    entry.palette.bottom,
                    entry.hostVisible,
                ),
            )
        }
        values["holders"] = mergeReloadHolders(values["holders"], holders)
        return values
    }

    /**
     * Runs the task inline on the main thread; otherwise it posts a FutureTask and blocks, and get
     * rethrows a task exception wrapped in ExecutionException.
     */
    private fun <T> onMain(task: () -> T): T {
        if (Looper.myLooper() == Looper.getMainLooper()) return task()
        val future = FutureTask(Callable { task() })
        if (!main.post(future)) throw IllegalStateException("Main looper is shutting down")
        return future.get()
    }

    /**
     * Tasks run one at a time on a single-thread executor; after a reload nulls background, a
     * fresh executor is created and terminated ones are pruned from workers. paused is checked
     * again when the task actually runs.
     */
    @Synchronized
    private fun inBackground(task: () -> Unit) {
        if (hooks.paused) return
        val queue = background ?: Executors.newSingleThreadExecutor().also {
            background = it
            workers.removeAll { worker -> isServiceTerminated(worker) }
            workers.add(it)
        }
        queue.execute {
            if (!hooks.paused) task()
        }
    }

    /**
     * paused is checked both when posting and when the task runs, so work queued before a reload
     * does not touch views after it.
     */
    @Synchronized
    private fun postUpdate(task: () -> Unit) {
        if (hooks.paused) return
        main.post { if (!hooks.paused) task() }
    }

    fun createArtworkFlips() = ArtworkFlipHooks(hooks, ::observeSettings, ::report)

    /**
     * Runs a queued task unless a reload has paused this generation since it was queued.
     */
    fun runUnlessPaused(task: Producer) {
        if (!hooks.paused) task.execute()
    }

    internal fun report(message: String, throwable: Throwable) {
        log(Log.ERROR, TAG, "$message: ${Log.getStackTraceString(throwable)}")
    }

    /**
     * Per-holder waveform state; it is mutated on the main thread except that background artwork
     * tasks read artworkBase and artworkGeneration, which are volatile.
     */
    class Entry(
        val container: FrameLayout,
        val view: WaveformView,
        val palette: Palette,
        var nativeParams: FrameLayout.LayoutParams,
    ) {
        @Volatile
        var artworkBase: ArtworkPixels? = null

        @Volatile
        var artworkGeneration = 0
        var artworkIcon: Icon? = null
        var shownArtwork: Bitmap? = null
        var source: String? = null
        var hostVisible = true
        /**
         * Identity keys so each hidden sibling view is tracked as a distinct object.
         */
        val hiddenViews = IdentityHashMap<View, Int>()
        /**
         * Slot 0 holds the 16 dp backdrop and slot 1 the 22 dp one; artworkPrepared marks which
         * slots are valid, even when the bitmap is null.
         */
        var artworkBackdrops = arrayOfNulls<Bitmap>(2)
        var artworkPrepared = BooleanArray(2)
        /**
         * -1 when nothing is being prepared, otherwise the slot index in progress.
         */
        var preparingArtworkSize = -1
    }

    /**
     * Colors stay at -1 until the native color fields or hook supply them.
     */
    class Palette {
        var top = -1
        var bottom = -1
    }

    companion object {
        @JvmStatic
        fun createMainHandler() = Handler(Looper.getMainLooper())

        @JvmStatic
        fun isServiceTerminated(worker: ExecutorService) = worker.isTerminated

        const val HOLDER = "miui.systemui.dynamicisland.module.IslandIconViewHolder"
        const val PLUGIN = "miui.systemui.plugin"
        /**
         * A single budget shared across all executors awaited in onHotReloading.
         */
        const val RELOAD_TIMEOUT_MS = 5000L
        const val SYSTEM_UI = "com.android.systemui"
        const val TAG = "HyperWave"
    }
}

/**
 * Keeps each saved record whose holder has no record in current, then adds every current record,
 * so holders not yet restored survive back-to-back reloads.
 */
fun mergeReloadHolders(saved: Any?, current: List<*>): ArrayList<Any> {
    val merged = ArrayList<Any>()
    (saved as? List<*>)?.forEach { record ->
        if (record is List<*> && current.none { it is List<*> && sameFirstElement(record, it) }) merged.add(record)
    }
    current.filterNotNullTo(merged)
    return merged
}

/**
 * True when both records start with the same holder object, compared by identity.
 */
fun sameFirstElement(first: List<*>, second: List<*>) =
    first.isNotEmpty() && second.isNotEmpty() && first[0] === second[0]
