/*
 * Passes every toggle change and the stored activity to the static MainActivity.onSwitchChecked,
 * so activity must be set before the switch fires.
 */
package unnamed;

import android.widget.CompoundButton;

import io.github.valvolin.hyperwave.MainActivity;

/** Forwards toggle changes to the activity. */
public final class CompoundButtonListener implements CompoundButton.OnCheckedChangeListener {
    public MainActivity activity;

    @Override
    public void onCheckedChanged(final CompoundButton button, final boolean isChecked) {
        MainActivity.onSwitchChecked(activity, button, isChecked);
    }
}
