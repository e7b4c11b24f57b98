/*
 * Producer whose kind picks one of five calls and how the two untyped fields are cast. For kinds 0
 * to 3, first is the HyperWaveModule and second is a Context, HashMap, ArrayList or Map, handed to
 * the matching HyperWaveModule method. Any other kind reads both fields as BooleanHolders. A field
 * whose type does not match its kind fails with ClassCastException only when get runs.
 */
package unnamed;

import android.content.Context;

import io.github.valvolin.hyperwave.module.HyperWaveModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class ModuleSupplier implements Producer {
    public final int kind;
    public Object first, second;

    public ModuleSupplier(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object execute() {
        switch (kind) {
            case 0: {
                HyperWaveModule module = (HyperWaveModule) first;
                Context context = (Context) second;
                module.readAppearanceSettings(context);
                return UnitValue2.INSTANCE;
            }
            case 1: {
                HyperWaveModule module = (HyperWaveModule) first;
                HashMap state = (HashMap) second;
                module.restoreEntries(state);
                return UnitValue2.INSTANCE;
            }
            case 2: {
                HyperWaveModule module = (HyperWaveModule) first;
                ArrayList states = (ArrayList) second;
                // Here the states list comes before the module in the argument order.
                module.shutdownHotReloadViews(states);
                return UnitValue2.INSTANCE;
            }
            case 3: {
                HyperWaveModule module = (HyperWaveModule) first;
                Map states = (Map) second;
                module.restoreEntries(states);
                return UnitValue2.INSTANCE;
            }
            default:
                BooleanHolder started = (BooleanHolder) first;
                BooleanHolder privilegedTried = (BooleanHolder) second;
                // True only when first is false and second is true: false with true gives true,
                // while true with true gives false.
                return !started.value && privilegedTried.value;
        }
    }
}
