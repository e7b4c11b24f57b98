/*
 * Passes each checked change to the static MainActivity.onRadioChecked, together with the three
 * stored buttons and the activity. Every field must be assigned before the group first fires.
 */
package unnamed;

import android.widget.RadioButton;
import android.widget.RadioGroup;

import io.github.valvolin.hyperwave.MainActivity;

/** Forwards radio group selection changes to the activity. */
public final class RadioGroupListener implements RadioGroup.OnCheckedChangeListener {
    public MainActivity activity;
    public RadioButton firstButton;
    public RadioButton secondButton;
    public RadioButton thirdButton;

    @Override
    public void onCheckedChanged(final RadioGroup group, final int checkedId) {
        MainActivity.onRadioChecked(firstButton, secondButton, thirdButton, activity, group, checkedId);
    }
}
