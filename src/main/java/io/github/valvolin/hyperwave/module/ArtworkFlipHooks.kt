/*
 * Replaces the album artwork of an island icon holder with a BlurBackdropView stacked just above
 * the native ImageView. The native view is hidden rather than removed, so the host's own layout
 * and visibility code keeps acting on it. A hook after setFixIcon runs capture, which keeps one
 * Entry per holder in a weak map and asks delivery whether to install new artwork, keep the
 * current one or clear it. A second hook after generateRightImage writes a seed bundle (song,
 * artist, session token, media id, image generation) that capture reads back to build a track
 * identity. onBound, setVisible, snapshot and restore keep entries consistent across view
 * recycling, visibility changes and hook reloads.
 */
package io.github.valvolin.hyperwave.module

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Icon
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import java.util.WeakHashMap
import io.github.libxposed.api.XposedInterface
import unnamed.BlurBackdropView

/** Replace island artwork while retaining HyperOS layout and visibility changes. */
class ArtworkFlipHooks(
    private val hooks: ReloadableHooks,
    private val observeSettings: (Context) -> Unit,
    private val report: (String, Throwable) -> Unit) {

    /**
     * Cached controller for the latest session token, reused by controller while the token
     * matches; guarded by the instance lock and dropped by clear.
     */
    private var metadataController: MediaController? = null
    /**
     * Pre-incremented by imageGeneration, so the first Icon gets 1 and 0 is never issued.
     */
    private var nextImageGeneration = 0L
    var enabled = true
        set(value) {
            // Disabling releases and detaches every replacement, forgets its tokens so re-enabling
            // treats the artwork as new, and re-shows a hidden native image; enabling re-runs
            // capture. Keys are copied first because capture may call remove, which mutates the
            // map.
            if (field == value) return
            field = value
            // Disable at source: never install a replacement, never animate it.
            entries.keys.toList().forEach { holder ->
                val entry = entries[holder] ?: return@forEach
                if (!value) {
                    entry.view?.release()
                    entry.view?.let(entry.container::removeView)
                    entry.view = null
                    entry.imageToken = null
                    entry.imageSeed = null
                    if (entry.original.visibility == View.INVISIBLE) entry.original.visibility = View.VISIBLE
                } else capture(holder)
            }
        }

    private fun capture(holder: Any) {
        // Does nothing when hooks are paused, off the main looper, or when the holder does not
        // show the album icon.
        if (hooks.paused || Looper.myLooper() != Looper.getMainLooper() || !eligible(holder)) return
        val original = Reflect.field(holder, "fixIcon") as? ImageView ?: return
        val container = Reflect.field(holder, "iconContainer") as? FrameLayout ?: return
        observeSettings(container.context)
        var entry = entries[holder]
        // A holder rebound to different views gets a fresh Entry; the old replacement is detached
        // and the native image restored.
        if (entry == null || entry.original !== original || entry.container !== container) {
            remove(holder)
            entry = Entry(container, original).also { entries[holder] = it }
        }
        // The Entry is still created while disabled so setVisible and snapshot keep tracking the
        // holder.
        if (!enabled) return
        val notification = Reflect.field(holder, "data") ?: return
        val extras = Reflect.call(notification, "getExtras") as? Bundle ?: return
        val miui = extras.getBundle("miui.focus.pics")
        val seed = miui?.getBundle(SEED) // present only when installMetadata attached it
        val icon = miui?.getParcelable("miui_media_album_icon", Icon::class.java)
        // With a seed, the identity is a list such as [package, user, token, mediaId]; without
        // one, the album Icon itself stands in.
        val metadataIdentity = if (seed != null) identity(
            extras.getString("miui.pkg.name"),
            extras.getInt("miui.user.id"),
            seed.getParcelable("session", MediaSession.Token::class.java),
            seed.getString("media_id"),
            seed.getString("song"),
            seed.getString("artist"))
        else icon
        // Artwork counts only while the native view is visible and the seed does not report
        // missing artwork; a seed without has_artwork is treated as having it.
        val drawable = original.drawable.takeIf {
            original.visibility == View.VISIBLE && (seed == null || seed.getBoolean("has_artwork", true))
        }
        // Token priority: seed generation number, then the Icon, then the drawable object itself.
        val imageToken = when {
            drawable == null -> null
            seed?.containsKey("image_generation") == true -> seed.getLong("image_generation")
            icon != null -> icon
            // Without a media Icon, identical replacement bitmaps cannot be distinguished.
            else -> drawable
        }
        // Never install without a token: the cleared image seed makes the next
        // real artwork look new instead of permanently overlaying an unidentified image.
        when (delivery(entry.imageSeed, entry.imageToken, metadataIdentity, imageToken)) {
            Delivery.HOLD -> {
                // HOLD keeps the current replacement; the native view is hidden again because the
                // host may have made it visible.
                if (entry.view != null && original.visibility == View.VISIBLE)
                    original.visibility = View.INVISIBLE
                return
            }
            Delivery.CLEAR -> {
                // CLEAR blanks the replacement but keeps it attached for the next install.
                entry.view?.setDrawable(null, null)
                entry.imageToken = null
                entry.imageSeed = null
                return
            }
            Delivery.INSTALL -> Unit
        }
        // Prepare the bitmap before it is first drawn.
        val preparedDrawable = checkNotNull(drawable)
        (preparedDrawable as? BitmapDrawable)?.bitmap?.prepareToDraw()
        // The replacement is created once, inserted right after the native view so it draws above
        // it, and given a copy of its layout params.
        val view = entry.view ?: BlurBackdropView(original.context).also { replacement ->
            replacement.sourceView = original
            replacement.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            replacement.isClickable = false
            replacement.isFocusable = false
            entry.view = replacement
            // Applies visibility recorded by setVisible before this view existed.
            replacement.setHostVisible(entry.visible)
            container.addView(replacement, container.indexOfChild(original) + 1,
                FrameLayout.LayoutParams(original.layoutParams as FrameLayout.LayoutParams))
        }
        // Fall back to the image token when no identity is known.
        view.setDrawable(preparedDrawable, metadataIdentity ?: imageToken)
        entry.imageToken = imageToken
        entry.imageSeed = metadataIdentity
        original.visibility = View.INVISIBLE
    }

    /**
     * Builds a new MediaController only when the session token changes.
     */
    @Synchronized private fun controller(context: Context, token: MediaSession.Token) =
        metadataController?.takeIf { current -> current.sessionToken == token }
            ?: MediaController(context, token).also { metadataController = it }

    /**
     * Eligible only when the pic info's getPic names the album icon key and getType returns 1.
     */
    private fun eligible(holder: Any): Boolean {
        val pic = Reflect.field(holder, "picInfo") ?: return false
        return Reflect.call(pic, "getPic") == "miui_media_album_icon" &&
            Reflect.call(pic, "getType") == 1
    }

    /**
     * Each Icon key maps to one stable number; weak keys let unused Icons drop their entries.
     */
    @Synchronized
    private fun imageGeneration(icon: Icon): Long =
        imageGenerations.getOrPut(icon) { ++nextImageGeneration }

    /**
     * Pass restore = false when the native view may no longer belong to this holder.
     */
    fun remove(holder: Any, restore: Boolean = true) {
        val entry = entries.remove(holder) ?: return
        entry.view?.release()
        entry.view?.let(entry.container::removeView)
        if (restore && entry.original.visibility == View.INVISIBLE)
            entry.original.visibility = View.VISIBLE
    }

    fun clear() {
        entries.keys.toList().forEach { remove(it) }
        synchronized(this) { metadataController = null }
    }

    fun install(holderClass: Class<*>) {
        // single throws unless exactly one one-argument setFixIcon exists. The original runs first
        // so capture sees the icon it just set.
        hooks.install(holderClass.declaredMethods.single { it.name == "setFixIcon" && it.parameterCount == 1 }, "artwork.image", ::invokeInstall)
    }

    /**
     * Hook body of setFixIcon: lets the original set the icon, then captures it for the flip.
     */
    fun invokeInstall(chain: XposedInterface.Chain): Any? {
        val result = chain.proceed()
        (chain.thisObject)?.let {
            try {
                // On failure the replacement is dropped and reported, and the original result
                // is still returned.
                capture(it)
            } catch (throwable: Throwable) {
                // Drop the replacement and keep the native image.
                remove(it); report("Cannot animate music artwork; retaining native image", throwable)
            }
        }
        return result
    }

    /** Attaches a stable artwork identity to the extras of the island's media notification. */
    fun installMetadata(loader: ClassLoader) {
        try {
            Class.forName("com.android.systemui.statusbar.notification.mediaisland.MiuiIslandMediaControllerImpl", false, loader)
                .declaredMethods.single {
                    it.name == "generateRightImage" && it.parameterCount == 3
                }.let { hooks.install(it, "artwork.seed", ::invokeInstallMetadata) }
        } catch (throwable: Throwable) {
            // Without this hook capture sees no seed and identifies artwork by the Icon alone.
            report("Stable artwork identity unavailable; using native icon identity", throwable)
        }
    }

    /**
     * Hook body of generateRightImage: writes the artwork identity seed into its Bundle.
     */
    fun invokeInstallMetadata(chain: XposedInterface.Chain): Any? {
        val result = chain.proceed()
        try {
            // Argument 1 is the media object and argument 2 the Bundle the seed is
            // written into.
            val media = chain.getArg(1) ?: return result
            val data = chain.getArg(2) as? Bundle ?: return result
            val thisObject = chain.thisObject
            val context = (thisObject?.let { Reflect.field(it, "context") }) as? Context
            val token = Reflect.field(media, "token") as? MediaSession.Token
            // capture later finds this bundle under SEED in the extras'
            // miui.focus.pics bundle.
            data.putBundle(SEED, Bundle().apply {
                putString("song", Reflect.field(media, "song")?.toString())
                putString("artist", Reflect.field(media, "artist")?.toString())
                putParcelable("session", token)
                val newIcon = Reflect.field(media, "artwork") as? Icon
                putBoolean("has_artwork", newIcon != null)
                // image_generation is written only when artwork exists, so capture
                // then falls back to the Icon token.
                if (newIcon != null) putLong("image_generation", imageGeneration(newIcon))
                // A failed metadata lookup leaves media_id null, so identity uses
                // title and artist instead.
                if (context != null && token != null) try {
                    putString("media_id",
                        controller(context, token).metadata?.getString(MediaMetadata.METADATA_KEY_MEDIA_ID))
                } catch (ignored: RuntimeException) {
                }
            })
        } catch (throwable: Throwable) { report("Cannot attach artwork identity", throwable) }
        return result
    }

    fun onBound(holder: Any) {
        val entry = entries[holder] ?: return
        // Guard against view recycling. Only reconcile the retained geometry here.
        if (!eligible(holder) || Reflect.field(holder, "fixIcon") !== entry.original ||
            Reflect.field(holder, "iconContainer") !== entry.container) {
            remove(holder, restore = false)
            return
        }
        val replacement = entry.view ?: return
        val source = entry.original.layoutParams as FrameLayout.LayoutParams
        val displayed = replacement.layoutParams as FrameLayout.LayoutParams
        // Copies the params only when they differ, avoiding needless layout requests.
        if (!sameAbsoluteLayout(displayed, source)) {
            // Copy the source's absolute geometry.
            replacement.layoutParams = FrameLayout.LayoutParams(source)
        }
    }

    /**
     * Each record is [holder, visible] as produced by snapshot; missing visibility defaults to
     * true.
     */
    fun restore(records: List<*>) = records.forEach { record ->
        val values = record as? List<*> ?: return@forEach
        val holder = values.getOrNull(0) ?: return@forEach
        try {
            // capture runs first so setVisible finds the entry.
            capture(holder)
            setVisible(holder, values.getOrNull(1) as? Boolean ?: true)
        } catch (throwable: Throwable) {
            // Drop the replacement and keep the native image usable.
            remove(holder); report("Cannot restore artwork after reload", throwable)
        }
    }

    fun setVisible(holder: Any, visible: Boolean) {
        entries[holder]?.let {
            it.visible = visible
            it.view?.setHostVisible(visible)
        }
    }

    /**
     * Only holder and visibility survive; capture rebuilds everything else on restore.
     */
    fun snapshot(): ArrayList<ArrayList<Any>> =
        ArrayList(entries.map { (holder, entry) -> arrayListOf(holder, entry.visible) })

    /** Tracks the replacement view of one island icon holder. */
    class Entry(val container: FrameLayout, val original: ImageView) {
        // Attached replacement, or null before the first install or after disable.
        var view: BlurBackdropView? = null
        // Token of the installed image, compared by delivery to skip reinstalling the same
        // artwork.
        var imageToken: Any? = null
        // Track identity of the installed image.
        var imageSeed: Any? = null
        // Last visibility passed to setVisible, kept for a replacement created later.
        var visible = true
    }

    enum class Delivery { HOLD, CLEAR, INSTALL }

    /**
     * Weak keys let holders that are no longer referenced drop their entries.
     */
    private val entries = WeakHashMap<Any, Entry>()
    private val imageGenerations = WeakHashMap<Icon, Long>()

    companion object {
        // Bundle key shared by the seed writer and capture.
        private const val SEED = "io.github.sampledev.hyperwave.artwork_seed"

        // A missing new token with a known old token and a changed identity gives HOLD; any other
        // missing token gives CLEAR. An equal token (stored 3, new 3) gives HOLD, and a different
        // one (stored 3, new 4) gives INSTALL.
        internal fun delivery(imageSeed: Any?, imageToken: Any?, identity: Any?, imageGeneration: Any?): Delivery = when {
            imageGeneration == null && imageToken != null && identity != null && imageSeed != identity -> Delivery.HOLD
            imageGeneration == null -> Delivery.CLEAR
            imageToken == imageGeneration -> Delivery.HOLD
            else -> Delivery.INSTALL
        }

        // With mediaId "id42" the result is [pkg, user, token, "id42"]; with mediaId "  " it is
        // [pkg, user, token, title, artist].
        internal fun identity(packageName: String?, user: Int, token: Any?, mediaId: String?, title: String?, subtitle: String?) =
            // Prefer a non-blank media id; otherwise the title and artist identify the track.
            listOf(packageName, user, token) +
                (if (mediaId?.any { !it.isWhitespace() } == true) listOf(mediaId) else listOf(title, subtitle))

        // Relative margins never compare equal here, so onBound always recopies such params.
        internal fun sameAbsoluteLayout(a: FrameLayout.LayoutParams, b: FrameLayout.LayoutParams) = !a.isMarginRelative &&
            !b.isMarginRelative && a.width == b.width && a.height == b.height && a.gravity == b.gravity &&
            a.leftMargin == b.leftMargin && a.topMargin == b.topMargin && a.rightMargin == b.rightMargin &&
            a.bottomMargin == b.bottomMargin && a.layoutDirection == b.layoutDirection
    }
}
