package unnamed;

import io.github.valvolin.hyperwave.module.HyperWaveModule;

import java.util.ArrayList;

/**
 * Deferred call: get passes module, holder and items to HyperWaveModule.captureHotReloadState and
 * returns its result.
 */
public final class ModuleListTask implements Producer {
    public HyperWaveModule module;
    public ObjectHolder holder;
    public ArrayList items;

    @Override
    public final Object execute() {
        return module.captureHotReloadState(holder, items);
    }
}
