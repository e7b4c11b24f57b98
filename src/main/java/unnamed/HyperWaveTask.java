/*
 * Deferred call: get passes the four captured fields to HyperWaveModule.applySettings and returns
 * its result.
 */
package unnamed;

import io.github.valvolin.hyperwave.module.HyperWaveModule;

public final class HyperWaveTask implements Producer {
    public HyperWaveModule module;
    public AudioConfig config;
    public int heightPercent;
    public boolean artworkFlip;

    @Override
    public final Object execute() {
        module.applySettings(config, heightPercent, artworkFlip);
        return UnitValue2.INSTANCE;
    }
}
