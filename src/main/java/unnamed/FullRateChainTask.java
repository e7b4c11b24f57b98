/*
 * Producer that applies FullRateCaptureHooks to its stored chain: kind 0 calls proceedValidate and
 * any other kind calls proceedBuild. chain must be assigned before produce.
 */
package unnamed;

import io.github.valvolin.hyperwave.module.FullRateCaptureHooks;
import io.github.libxposed.api.XposedInterface;

public final class FullRateChainTask implements Producer {
    public XposedInterface.Chain chain;
    public final int kind;

    public FullRateChainTask(final int kind) {
        this.kind = kind;
    }

    @Override
    public Object execute() {
        return switch (kind) {
            case 0 -> FullRateCaptureHooks.proceedValidate(chain);
            default -> FullRateCaptureHooks.proceedBuild(chain);
        };
    }
}
