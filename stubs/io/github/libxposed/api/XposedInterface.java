/*
 * Stand-in for the libxposed API's XposedInterface (no registry serves it): the hooking and
 * logging calls the module makes, with Chain, Hooker and HookHandle. hook records the hooker in
 * HookRegistry, whose dispatch runs the hookers' chain and then the original body.
 */
package io.github.libxposed.api;

import android.content.pm.ApplicationInfo;

import java.lang.reflect.Executable;
import java.util.List;

public interface XposedInterface {
    /** One call of a hooked method as the hookers see it. */
    interface Chain {
        Executable getExecutable();

        Object getThisObject();

        List<Object> getArgs();

        Object getArg(int index);

        /** Runs the next hooker, or the original body after the last one. */
        Object proceed() throws Throwable;
    }

    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    interface HookHandle {
        Executable getExecutable();

        void unhook();
    }

    HookHandle hook(Executable origin, Hooker hooker);

    int getApiVersion();

    ApplicationInfo getModuleApplicationInfo();

    void log(int priority, String tag, String message);
}
