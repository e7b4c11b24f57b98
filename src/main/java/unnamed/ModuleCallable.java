package unnamed;

import io.github.valvolin.hyperwave.module.HyperWaveModule;

import java.util.concurrent.Callable;

/**
 * Callable adapter: call runs provider and returns its result.
 */
public final class ModuleCallable implements Callable {
    public Producer provider;

    @Override
    public final Object call() {
        return provider.execute();
    }
}
