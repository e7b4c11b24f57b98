/*
 * Keeps a percentage label and the seek bar's accessibility state description in step with
 * progress. Only for user changes, it also saves the value and signals observers. The progress
 * passes through Utils.clampHeightPercent into the "height_percent" key of the private "appearance"
 * preferences in device-protected storage. A change notification on SettingsUris.appearanceUri
 * then follows.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.widget.SeekBar;
import android.widget.TextView;

import io.github.valvolin.hyperwave.MainActivity;
import io.github.valvolin.hyperwave.R;

public final class HeightSeekListener implements SeekBar.OnSeekBarChangeListener {
    public TextView percentLabel;
    public MainActivity activity;

    @Override
    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
        seekBar.getClass();
        final CharSequence percent = this.activity.getString(R.string.height_percent, progress);
        this.percentLabel.setText(percent);
        // Reuses the formatted label text so screen readers announce the same percentage as shown.
        seekBar.setStateDescription(this.percentLabel.getText());
        if (fromUser) {
            final Uri appearanceUri = SettingsUris.appearanceUri;
            final Context deviceProtectedContext = activity.createDeviceProtectedStorageContext();
            deviceProtectedContext.getSharedPreferences("appearance", Context.MODE_PRIVATE).edit()
                    .putInt("height_percent", Utils.clampHeightPercent(progress))
                    .apply();
            this.activity.getContentResolver().notifyChange(appearanceUri, null);
        }
    }

    @Override
    public void onStartTrackingTouch(final SeekBar seekBar) {
        seekBar.getClass();
    }

    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) {
        seekBar.getClass();
    }
}
