/*
 * Kotlin Robolectric tests of the album-art flip in the media island. The end-to-end test loads
 * the module as SystemUI. It then passes tracks through the media controller's right image and the
 * holder's bind and setFixIcon calls, and checks the BlurBackdropView that appears in place of the
 * native icon. Other tests drive BlurBackdropView directly, checking fitting, flipping and
 * snapping. The last two check the pure delivery and identity decisions of ArtworkFlipHooks.
 */
package io.github.valvolin.hyperwave.module

import android.app.Activity
import android.content.Context
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Icon
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.ImageView
import com.android.systemui.shared.plugins.PluginInstance
import com.android.systemui.statusbar.notification.mediaisland.MiuiIslandMediaControllerImpl
import io.github.libxposed.api.HookRegistry
import io.github.libxposed.api.XposedModuleInterface
import miui.systemui.dynamicisland.module.IslandIconViewHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.BlurBackdropView
import unnamed.SettingsUris

@RunWith(RobolectricTestRunner::class)
class ArtworkFlipHooksTest {
    private val systemUi = Robolectric.setupActivity(Activity::class.java)
    private val holder = IslandIconViewHolder(systemUi)
    private val controller = MiuiIslandMediaControllerImpl(systemUi)

    /**
     * Every pixel of the 2 by 2 bitmap has the one colour, so pixel (0,0) tells which album is
     * shown.
     */
    private fun album(color: Int) =
        Icon.createWithBitmap(Bitmap.createBitmap(intArrayOf(color, color, color, color), 2, 2, Bitmap.Config.ARGB_8888))

    private fun show(song: String, art: Icon) {
        // MediaData carries song, artist and artwork. The song string is what differs between
        // tracks here.
        val media = MiuiIslandMediaControllerImpl.MediaData().apply {
            this.song = song
            artist = "Artist"
            artwork = art
        }
        val pics = Bundle()
        // The controller writes the picture into pics first. The extras pass pics and the package
        // name to bind, and setFixIcon then hands the same icon to the holder.
        controller.generateRightImage("media", media, pics)
        val extras = Bundle().apply {
            putString("miui.pkg.name", systemUi.packageName)
            putBundle("miui.focus.pics", pics)
        }
        holder.bind(IslandIconViewHolder.PicInfo("miui_media_album_icon", 1), IslandIconViewHolder.IslandData(extras))
        holder.setFixIcon(art)
    }

    /**
     * Returns null when the container has no backdrop.
     */
    private fun backdrop() = (0 until holder.iconContainer.childCount)
        .map { holder.iconContainer.getChildAt(it) }.filterIsInstance<BlurBackdropView>().firstOrNull()

    private fun shownColor() = ((backdrop()!!.drawable as BitmapDrawable).bitmap).getPixel(0, 0)

    @Test
    fun newTrackFlipsSameTrackHoldsAndOffRestoresTheNativeImage() {
        HookRegistry.reset()
        systemUi.setContentView(holder.iconContainer)
        val module = HyperWaveModule()
        module.attach(ApplicationInfo().apply { nativeLibraryDir = System.getProperty("hyperwave.native.dir") })
        module.onModuleLoaded(XposedModuleInterface.ModuleLoadedParam(false, "com.android.systemui"))
        module.onPackageReady(XposedModuleInterface.PackageReadyParam("com.android.systemui", javaClass.classLoader))
        PluginInstance.PluginFactory(ApplicationInfo().apply { packageName = "miui.systemui.plugin" }).createClassLoader()
        holder.onShow()
        show("A", album(0xFF0000FF.toInt()))
        // The first track is expected to show without a flip (angle 0) and to hide the native
        // icon.
        assertEquals(0xFF0000FF.toInt(), shownColor())
        assertEquals(0.0, backdrop()!!.animator.targetAngle, 0.0)
        assertEquals(View.INVISIBLE, holder.fixIcon.visibility)
        val red = album(0xFFFF0000.toInt())
        show("B", red)
        assertEquals(0xFFFF0000.toInt(), shownColor())
        // A new track is expected to flip to -180. Showing the same track again keeps -180 and
        // starts no second flip.
        assertEquals(-180.0, backdrop()!!.animator.targetAngle, 0.0)
        show("B", red)
        assertEquals(-180.0, backdrop()!!.animator.targetAngle, 0.0)
        assertEquals(View.INVISIBLE, holder.fixIcon.visibility)
        // The preference is written to the "appearance" file in device-protected storage. The
        // provider URI is then notified so the module rereads it.
        systemUi.createDeviceProtectedStorageContext().getSharedPreferences("appearance", Context.MODE_PRIVATE)
            .edit().putBoolean("artwork_flip", false).commit()
        systemUi.contentResolver.notifyChange(SettingsUris.appearanceUri, null)
        // Runs up to 200 rounds of idling the main looper with 10 ms sleeps, stopping the work
        // once the backdrop is gone.
        repeat(200) {
            if (backdrop() != null) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
        }
        assertNull(backdrop())
        // Turning the flip off is expected to remove the backdrop and show the native icon again.
        assertEquals(View.VISIBLE, holder.fixIcon.visibility)
    }

    @Test
    fun backdropFitsTheArtFlipsToANewTagAndSnapsWhenHiddenOrDetached() {
        val view = BlurBackdropView(systemUi).apply { sourceView = ImageView(systemUi) }
        systemUi.setContentView(view)
        view.setDrawable(BitmapDrawable(systemUi.resources, Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)), "A")
        view.layout(0, 0, 200, 100)
        view.draw(Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)))
        // A 300 by 200 drawable in a 200 by 100 view is scaled by 100/200 = 0.5 to 150 by 100 and
        // centred: (200 - 150) / 2 = 25, which gives left 25 and right 175.
        assertEquals(RectF(25f, 0f, 175f, 100f), view.targetRect)
        view.setHostVisible(true)
        view.setDrawable(BitmapDrawable(systemUi.resources, Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)), "B")
        // While the host is visible, a drawable with a new tag ("B") is expected to flip to -180.
        assertEquals(-180.0, view.animator.targetAngle, 0.0)
        view.setHostVisible(false)
        // Hiding the host is expected to snap the angle back to 0 and make the current drawable
        // the animator's value.
        assertEquals(0.0, view.animator.targetAngle, 0.0)
        assertSame(view.drawable, view.animator.currentValue)
        // Replacing the content view detaches the backdrop, and no frame is then expected to stay
        // scheduled.
        systemUi.setContentView(View(systemUi))
        assertFalse(view.frameScheduled)
    }

    @Test
    fun deliveryDecidesFromTokensAndIdentity() {
        val track = listOf("pkg", 0, null, "id")
        // The assertions pin down each case. A different earlier identity with a null token holds.
        // The same identity with a null token clears, and so do all nulls. The same token 3 holds,
        // and a change from 3 to 4 installs.
        assertEquals(ArtworkFlipHooks.Delivery.HOLD, ArtworkFlipHooks.delivery(listOf("old"), 3L, track, null))
        assertEquals(ArtworkFlipHooks.Delivery.CLEAR, ArtworkFlipHooks.delivery(track, 3L, track, null))
        assertEquals(ArtworkFlipHooks.Delivery.CLEAR, ArtworkFlipHooks.delivery(null, null, null, null))
        assertEquals(ArtworkFlipHooks.Delivery.HOLD, ArtworkFlipHooks.delivery(track, 3L, track, 3L))
        assertEquals(ArtworkFlipHooks.Delivery.INSTALL, ArtworkFlipHooks.delivery(track, 3L, track, 4L))
    }

    @Test
    fun identityPrefersANonBlankMediaId() {
        // A non-blank media id is kept and the two trailing strings are dropped. A blank id ("  ")
        // is replaced by those two strings.
        assertEquals(listOf("pkg", 10, null, "id42"), ArtworkFlipHooks.identity("pkg", 10, null, "id42", "t", "a"))
        assertEquals(listOf("pkg", 10, null, "t", "a"), ArtworkFlipHooks.identity("pkg", 10, null, "  ", "t", "a"))
    }
}
