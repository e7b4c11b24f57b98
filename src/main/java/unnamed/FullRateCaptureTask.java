/*
 * Producer that forwards its stored hooks and chain to FullRateCaptureHooks when run: kind 0 calls
 * resolveMixFormat, and any other kind calls resolveBuildFormat. Both fields must be assigned
 * before produce.
 */
package unnamed;

import io.github.valvolin.hyperwave.module.FullRateCaptureHooks;
import io.github.libxposed.api.XposedInterface;

public final class FullRateCaptureTask implements Producer {
    public FullRateCaptureHooks hooks;
    public XposedInterface.Chain chain;
    public final int kind;

    public FullRateCaptureTask(final int kind) {
        this.kind = kind;
    }

    @Override
    public Object execute() {
        return switch (kind) {
            case 0 -> FullRateCaptureHooks.resolveMixFormat(hooks, chain);
            default -> FullRateCaptureHooks.resolveBuildFormat(hooks, chain);
        };
    }
}
