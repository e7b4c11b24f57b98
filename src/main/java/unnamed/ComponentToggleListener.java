/*
 * Passes each toggle change to the static MainActivity.onComponentSwitchChecked, together with the
 * stored activity and ComponentName. Both fields must be assigned before the switch first fires.
 */
package unnamed;

import android.content.ComponentName;
import android.widget.CompoundButton;

import io.github.valvolin.hyperwave.MainActivity;

/** Forwards toggle changes, together with a ComponentName, to the activity. */
public final class ComponentToggleListener implements CompoundButton.OnCheckedChangeListener {
    public MainActivity activity;
    public ComponentName component;

    @Override
    public void onCheckedChanged(final CompoundButton button, final boolean isChecked) {
        MainActivity.onComponentSwitchChecked(activity, component, button, isChecked);
    }
}
