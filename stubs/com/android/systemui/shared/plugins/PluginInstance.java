/*
 * Stand-in for SystemUI's plugin instance (host program, not rebuilt): only its PluginFactory,
 * whose createClassLoader makes the class loader of a plugin APK. Here the plugin's classes share
 * the host's class path, so the new loader only delegates to it. The call runs through the
 * stand-in hook dispatch.
 */
package com.android.systemui.shared.plugins;

import android.content.pm.ApplicationInfo;

import io.github.libxposed.api.HookRegistry;

public final class PluginInstance {
    public static final class PluginFactory {
        public final ApplicationInfo pluginAppInfo;

        public PluginFactory(ApplicationInfo pluginAppInfo) {
            this.pluginAppInfo = pluginAppInfo;
        }

        public ClassLoader createClassLoader() {
            return (ClassLoader) HookRegistry.dispatch(PluginFactory.class, "createClassLoader", new Class<?>[0],
                    this, new Object[0], args -> new ClassLoader(PluginFactory.class.getClassLoader()) {});
        }
    }
}
