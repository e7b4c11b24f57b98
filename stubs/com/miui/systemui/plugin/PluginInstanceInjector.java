/*
 * Stand-in for SystemUI's cache of plugin class loaders (host program, not rebuilt): the loaders
 * created before the module was loaded, by plugin package.
 */
package com.miui.systemui.plugin;

import java.util.HashMap;
import java.util.Map;

public final class PluginInstanceInjector {
    public static final Map<String, ClassLoader> sClassLoaders = new HashMap<>();
}
