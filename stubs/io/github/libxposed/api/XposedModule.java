/*
 * Stand-in for the libxposed API's XposedModule (no registry serves it). The host attaches the
 * module's ApplicationInfo before the first callback; hooks go to HookRegistry and are kept per
 * module, so a host can hand them to the next generation on hot reload.
 */
package io.github.libxposed.api;

import android.content.pm.ApplicationInfo;
import android.util.Log;

import java.lang.reflect.Executable;
import java.util.ArrayList;
import java.util.List;

public abstract class XposedModule implements XposedInterface, XposedModuleInterface {
    /** The API level this stand-in follows: the one with Chain hookers and hot reload. */
    public static final int API_VERSION = 101;
    private ApplicationInfo moduleApplicationInfo;
    private final List<HookHandle> handles = new ArrayList<>();

    /** Called by the host before onModuleLoaded. */
    public final void attach(ApplicationInfo info) { moduleApplicationInfo = info; }

    /** Every hook this module installed that is still active, for HotReloadedParam. */
    public final synchronized List<HookHandle> getHookHandles() {
        handles.removeIf(handle -> !HookRegistry.isActive(handle));
        return new ArrayList<>(handles);
    }

    @Override
    public final synchronized HookHandle hook(Executable origin, Hooker hooker) {
        final HookHandle handle = HookRegistry.add(origin, hooker);
        handles.add(handle);
        return handle;
    }

    @Override public final int getApiVersion() { return API_VERSION; }

    @Override public final ApplicationInfo getModuleApplicationInfo() { return moduleApplicationInfo; }

    @Override
    public final void log(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }
}
