/*
 * Xposed hooker that forwards each intercepted chain, with its stored hooks, to one
 * FullRateCaptureHooks method chosen by kind. Kind 0 calls skipScopedCall, 1 calls
 * interceptValidate, and anything else calls interceptBuild. hooks must be set before the hook
 * first fires.
 */
package unnamed;

import io.github.valvolin.hyperwave.module.FullRateCaptureHooks;
import io.github.libxposed.api.XposedInterface;

public final class FullRateCaptureHooker implements XposedInterface.Hooker {
    public FullRateCaptureHooks hooks;
    public final int kind;

    public FullRateCaptureHooker(final int kind) {
        this.kind = kind;
    }

    @Override
    public Object intercept(final XposedInterface.Chain chain) {
        return switch (kind) {
            case 0 -> FullRateCaptureHooks.skipScopedCall(hooks, chain);
            case 1 -> FullRateCaptureHooks.interceptValidate(hooks, chain);
            default -> FullRateCaptureHooks.interceptBuild(hooks, chain);
        };
    }
}
