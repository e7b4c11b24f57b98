/*
 * Xposed hooker bound to one HyperWaveModule. Kind 0 routes the chain to onPluginShow and any
 * other kind to onHostLoaderHook, and the handler's result becomes the hook result.
 */
package unnamed;

import io.github.valvolin.hyperwave.module.HyperWaveModule;
import io.github.libxposed.api.XposedInterface;

public final class ModuleHookInterceptor implements XposedInterface.Hooker {
    public final int kind;

    public HyperWaveModule module;

    public ModuleHookInterceptor(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object intercept(XposedInterface.Chain chain) {
        switch (kind) {
            case 0:
                return module.onPluginShow(chain);
            default:
                return module.onHostLoaderHook(chain);
        }
    }
}
