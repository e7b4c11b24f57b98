/*
 * Stand-in for the libxposed API's XposedModuleInterface (no registry serves it): the callbacks a
 * module receives from its host and the parameters the host hands in. The host (here the example
 * and the tests) builds each parameter with its constructor.
 */
package io.github.libxposed.api;

import java.util.List;

public interface XposedModuleInterface {
    final class ModuleLoadedParam {
        private final boolean systemServer;
        private final String processName;

        public ModuleLoadedParam(boolean systemServer, String processName) {
            this.systemServer = systemServer;
            this.processName = processName;
        }

        public boolean isSystemServer() { return systemServer; }

        public String getProcessName() { return processName; }
    }

    final class SystemServerStartingParam {
        private final ClassLoader classLoader;

        public SystemServerStartingParam(ClassLoader classLoader) { this.classLoader = classLoader; }

        public ClassLoader getClassLoader() { return classLoader; }
    }

    final class PackageReadyParam {
        private final String packageName;
        private final ClassLoader classLoader;

        public PackageReadyParam(String packageName, ClassLoader classLoader) {
            this.packageName = packageName;
            this.classLoader = classLoader;
        }

        public String getPackageName() { return packageName; }

        public ClassLoader getClassLoader() { return classLoader; }
    }

    /** The module keeps the state it hands to its next generation here. */
    class HotReloadingParam {
        private Object savedInstanceState;

        public void setSavedInstanceState(Object state) { savedInstanceState = state; }

        public Object getSavedInstanceState() { return savedInstanceState; }
    }

    final class HotReloadedParam {
        private final Object savedInstanceState;
        private final List<XposedInterface.HookHandle> oldHookHandles;
        private final boolean systemServer;
        private final String processName;

        public HotReloadedParam(Object savedInstanceState, List<XposedInterface.HookHandle> oldHookHandles,
                                boolean systemServer, String processName) {
            this.savedInstanceState = savedInstanceState;
            this.oldHookHandles = oldHookHandles;
            this.systemServer = systemServer;
            this.processName = processName;
        }

        public Object getSavedInstanceState() { return savedInstanceState; }

        public List<XposedInterface.HookHandle> getOldHookHandles() { return oldHookHandles; }

        public boolean isSystemServer() { return systemServer; }

        public String getProcessName() { return processName; }
    }

    default void onModuleLoaded(ModuleLoadedParam param) {}

    default void onSystemServerStarting(SystemServerStartingParam param) {}

    default void onPackageReady(PackageReadyParam param) {}

    /** Returns false when the module refuses to be replaced now. */
    default boolean onHotReloading(HotReloadingParam param) { return false; }

    default void onHotReloaded(HotReloadedParam param) {}
}
