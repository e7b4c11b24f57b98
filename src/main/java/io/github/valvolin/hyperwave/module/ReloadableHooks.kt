/*
 * Installs every hook of one module generation and tracks hook calls in flight, so a hot reload
 * can pause the generation only while no hook is running. Each hooker is wrapped in a
 * HookInterceptor of kind 1, which routes the call through trackInFlightHook. Hook handles of the
 * previous generation are adopted on reload and unhooked once the new hooks are in place.
 */
package io.github.valvolin.hyperwave.module

import io.github.libxposed.api.XposedInterface
import unnamed.HookInterceptor
import java.lang.reflect.Method

class ReloadableHooks(private val module: XposedInterface) {
    /**
     * Set by pause and cleared by resume; every callback path of the module checks it.
     */
    @Volatile
    var paused = false
        private set
    private var inFlight = 0
    private val adopted = ArrayList<XposedInterface.HookHandle>()

    /**
     * Hooks method with hooker; name only labels the hook in the log.
     */
    fun install(method: Method, name: String, hooker: XposedInterface.Hooker): XposedInterface.HookHandle {
        val interceptor = HookInterceptor(1)
        interceptor.module = this
        interceptor.argument = hooker
        method.isAccessible = true
        return module.hook(method, interceptor).also {
            module.log(android.util.Log.DEBUG, "HyperWave", "hooked $name")
        }
    }

    /**
     * Refuses, returning false, while a hook call is running; otherwise pauses every hook.
     */
    @Synchronized
    fun pause(): Boolean {
        if (inFlight > 0) return false
        paused = true
        return true
    }

    @Synchronized
    fun resume() {
        paused = false
    }

    /**
     * Keeps the previous generation's handles until finishAdoption.
     */
    @Synchronized
    fun adopt(handles: List<XposedInterface.HookHandle>?) {
        handles?.let { adopted.addAll(it) }
    }

    /**
     * Unhooks every adopted handle, so only this generation's hooks remain.
     */
    @Synchronized
    fun finishAdoption() {
        adopted.forEach { it.unhook() }
        adopted.clear()
    }

    companion object {
        /**
         * A paused generation passes the call straight on; otherwise the hooker runs counted as in
         * flight.
         */
        @JvmStatic
        fun trackInFlightHook(hooks: ReloadableHooks, hooker: XposedInterface.Hooker, chain: XposedInterface.Chain): Any? {
            synchronized(hooks) {
                if (hooks.paused) return@trackInFlightHook chain.proceed()
                hooks.inFlight++
            }
            try {
                return hooker.intercept(chain)
            } finally {
                synchronized(hooks) { hooks.inFlight-- }
            }
        }
    }
}
