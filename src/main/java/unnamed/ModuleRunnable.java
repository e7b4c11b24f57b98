/*
 * Runnable whose kind, fixed at construction, selects the call. Kind 0 passes module and provider
 * to HyperWaveModule.runUnlessPaused, and every other kind passes them to runPostUpdate.
 */
package unnamed;

import io.github.valvolin.hyperwave.module.HyperWaveModule;

public final class ModuleRunnable implements Runnable {
    public final int kind;
    public HyperWaveModule module;

    public Producer provider;

    public ModuleRunnable(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                HyperWaveModule.runUnlessPaused(module, provider);
                break;
            default:
                HyperWaveModule.runPostUpdate(module, provider);
                break;
        }
    }
}
