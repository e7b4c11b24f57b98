/*
 * Lifts the playback capture restriction of system_server for the module's own capture, so the
 * waveform's AudioRecord gets the full output rate. Only requests made by SystemUI, the process the
 * module captures in, are changed: their scope check is skipped, their format is accepted at any
 * valid rate and their mix is built in the requested format. Every other caller's request runs
 * the original code unchanged. In SystemUI itself nothing is hooked; its requests go through
 * system_server.
 */
package io.github.valvolin.hyperwave.module

import android.media.AudioFormat
import android.util.Log
import io.github.libxposed.api.XposedInterface
import unnamed.FullRateCaptureHooker
import unnamed.FullRateCaptureTask
import unnamed.FullRateChainTask

class FullRateCaptureHooks(
    private val module: XposedInterface,
    private val hooks: ReloadableHooks,
    private val inSystemServer: Boolean,
) {
    /**
     * Hooks the capture controller found through loader; a missing class or method throws, and the
     * caller reports it.
     */
    fun install(loader: ClassLoader?) {
        if (!inSystemServer) {
            module.log(Log.INFO, TAG, "full-rate capture is granted by system_server")
            return
        }
        val controller = Class.forName(CONTROLLER, false, loader)
        hooks.install(controller.getDeclaredMethod("checkCaptureScope", String::class.java), "capture.scope", hooker(0))
        hooks.install(
            controller.getDeclaredMethod("validateFormat", String::class.java, AudioFormat::class.java),
            "capture.validate", hooker(1),
        )
        hooks.install(
            controller.getDeclaredMethod("buildMixFormat", String::class.java, AudioFormat::class.java),
            "capture.build", hooker(2),
        )
        module.log(Log.INFO, TAG, "full-rate capture hooks installed")
    }

    private fun hooker(kind: Int) = FullRateCaptureHooker(kind).also { it.hooks = this }

    companion object {
        private const val CONTROLLER = "com.android.server.audio.PlaybackCaptureController"
        private const val SYSTEM_UI = "com.android.systemui"
        private const val TAG = "HyperWave"

        /** The first argument of every hooked method names the requesting package. */
        private fun ownRequest(chain: XposedInterface.Chain) = chain.getArg(0) == SYSTEM_UI

        /** The module's request passes the scope check without running it. */
        @JvmStatic
        fun skipScopedCall(hooks: FullRateCaptureHooks, chain: XposedInterface.Chain): Any? =
            if (ownRequest(chain)) true else chain.proceed()

        @JvmStatic
        fun interceptValidate(hooks: FullRateCaptureHooks, chain: XposedInterface.Chain): Any? =
            if (ownRequest(chain)) FullRateCaptureTask(0).also { it.hooks = hooks; it.chain = chain }.execute()
            else FullRateChainTask(0).also { it.chain = chain }.execute()

        @JvmStatic
        fun interceptBuild(hooks: FullRateCaptureHooks, chain: XposedInterface.Chain): Any? =
            if (ownRequest(chain)) FullRateCaptureTask(1).also { it.hooks = hooks; it.chain = chain }.execute()
            else FullRateChainTask(1).also { it.chain = chain }.execute()

        /** Any PCM format of one or two channels up to 192 kHz is accepted for the module. */
        @JvmStatic
        fun resolveMixFormat(hooks: FullRateCaptureHooks, chain: XposedInterface.Chain): Any? {
            val format = chain.getArg(1) as AudioFormat
            return format.sampleRate in 8000..192000 && format.channelCount in 1..2
        }

        /** The module's mix keeps the requested format. */
        @JvmStatic
        fun resolveBuildFormat(hooks: FullRateCaptureHooks, chain: XposedInterface.Chain): Any? = chain.getArg(1)

        @JvmStatic
        fun proceedValidate(chain: XposedInterface.Chain): Any? = chain.proceed()

        @JvmStatic
        fun proceedBuild(chain: XposedInterface.Chain): Any? = chain.proceed()
    }
}
