/*
 * Xposed hooker that hands each intercepted chain, together with its stored hooks, to
 * ArtworkFlipHooks. Kind 0 routes to invokeInstallMetadata and any other kind to invokeInstall,
 * and the hooker returns that result.
 */
package unnamed;

import io.github.valvolin.hyperwave.module.ArtworkFlipHooks;
import io.github.libxposed.api.XposedInterface;

public final class ArtworkFlipHooker implements XposedInterface.Hooker {
    public ArtworkFlipHooks hooks;
    public final int kind;

    public ArtworkFlipHooker(final int kind) {
        this.kind = kind;
    }

    @Override
    public Object intercept(final XposedInterface.Chain chain) {
        return switch (kind) {
            case 0 -> hooks.invokeInstallMetadata(chain);
            default -> hooks.invokeInstall(chain);
        };
    }
}
