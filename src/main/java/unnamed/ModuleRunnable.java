/*
 * Runnable whose kind, fixed at construction, selects the call. Kind 0 passes module and provider
 * to HyperWaveModule.runUnlessPaused, and every other kind does the same for a posted update.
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
                module.runUnlessPaused(provider);
                break;
            default:
                module.runUnlessPaused(provider);
                break;
        }
    }
}
