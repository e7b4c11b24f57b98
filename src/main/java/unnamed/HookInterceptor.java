/*
 * Xposed hooker whose kind picks the handler. Kind 0 casts module and argument to HyperWaveModule
 * and String for onPluginDetach. Any other kind casts them to ReloadableHooks and Hooker for
 * trackInFlightHook. The chain is passed through either way.
 */
package unnamed;

import io.github.valvolin.hyperwave.module.HyperWaveModule;
import io.github.valvolin.hyperwave.module.ReloadableHooks;
import io.github.libxposed.api.XposedInterface;

public final class HookInterceptor implements XposedInterface.Hooker {
    public final int kind;
    public Object module;

    public Object argument;

    public HookInterceptor(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object intercept(XposedInterface.Chain chain) {
        switch (kind) {
            case 0:
                return ((HyperWaveModule) module).onPluginDetach(chain, (String) argument);
            default:
                return ReloadableHooks.trackInFlightHook((ReloadableHooks) module, (XposedInterface.Hooker) argument, chain);
        }
    }
}
