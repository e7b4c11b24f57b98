/*
 * Builds the settings screen in code inside a ScrollView, with no layout resource. It has four
 * controls: a style radio group, an artwork flip switch, a height seek bar and a switch that hides
 * the launcher entry. The first three read their start state from the "appearance" preferences in
 * device-protected storage, the same file AppearanceProvider serves. The style and flip controls
 * write changes back with apply and then call notifyChange on SettingsUris.appearanceUri. Height
 * changes go to a HeightSeekListener that holds the value label and this activity. The launcher
 * switch enables or disables a ".Launcher" component through PackageManager.
 */
package io.github.valvolin.hyperwave;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import unnamed.AudioConfig;
import unnamed.ComponentToggleListener;
import unnamed.CompoundButtonListener;
import unnamed.EasingCurves;
import unnamed.HeightSeekListener;
import unnamed.RadioGroupListener;
import unnamed.ScrollInsetsListener;
import unnamed.SettingsUris;
import unnamed.Utils;

public final class MainActivity extends Activity {
    /**
     * These key strings must equal AppearanceProvider's column names, because the provider uses
     * those names as preference keys; renaming one side alone breaks the other.
     */
    private static final String PREFS_APPEARANCE = "appearance";
    private static final String KEY_STYLE = "style";
    private static final String KEY_HEIGHT_PERCENT = "height_percent";
    private static final String KEY_ARTWORK_FLIP = "artwork_flip";
    /**
     * Matches the provider's default of 150 when no height has been saved.
     */
    private static final int DEFAULT_HEIGHT = 150;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ScrollView root = new ScrollView(this);
        // Lets the page fill the screen height even when its content is shorter.
        root.setFillViewport(true);
        final LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        final int margin = dp(24);
        page.setPadding(margin, margin, margin, margin);
        root.addView(page, new android.widget.FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Padding is applied to the scroll view rather than the page, so content stays clear of
        // the system bars and cutout.
        final ScrollInsetsListener insetsListener = new ScrollInsetsListener();
        insetsListener.scrollView = root;
        root.setOnApplyWindowInsetsListener(insetsListener);

        final TextView title = new TextView(this);
        title.setText(R.string.app_name);
        title.setTextAppearance(android.R.style.TextAppearance_Material_Headline);
        page.addView(title);

        final TextView instructions = text(R.string.setup_instructions);
        instructions.setPadding(0, dp(16), 0, dp(28));
        page.addView(instructions);

        page.addView(section(R.string.appearance_title));
        final RadioGroup styles = new RadioGroup(this);
        final RadioButton ios = option(R.string.appearance_ios);
        final RadioButton hyperos = option(R.string.appearance_hyperos);
        final RadioButton mios = option(R.string.appearance_mios);
        styles.addView(ios);
        styles.addView(hyperos);
        styles.addView(mios);

        // Falls back to "hyperos" when no style has been stored yet.
        final AudioConfig currentStyle = EasingCurves.findEntryByName(
                createDeviceProtectedStorageContext()
                        .getSharedPreferences(PREFS_APPEARANCE, MODE_PRIVATE)
                        .getString(KEY_STYLE, "hyperos"));
        // This switch expression has no default branch, so adding an AudioConfig constant without
        // a case here stops compilation.
        final int checkedId = switch (currentStyle) {
            case IOS -> ios.getId();
            case MIOS -> mios.getId();
            case HYPEROS -> hyperos.getId();
        };
        // The initial check happens before the listener is attached, so showing the stored style
        // neither rewrites it nor sends a change notification.
        styles.check(checkedId);
        final RadioGroupListener styleListener = new RadioGroupListener();
        styleListener.activity = this;
        styleListener.firstButton = ios;
        styleListener.secondButton = hyperos;
        styleListener.thirdButton = mios;
        styles.setOnCheckedChangeListener(styleListener);
        page.addView(styles);

        final TextView appearanceHint = text(R.string.appearance_hint);
        appearanceHint.setPadding(0, dp(8), 0, dp(28));
        page.addView(appearanceHint);

        final Switch artworkFlip = new Switch(this);
        artworkFlip.setText(R.string.artwork_flip_title);
        artworkFlip.setTextSize(16);
        artworkFlip.setMinHeight(dp(56));
        artworkFlip.setPadding(dp(8), dp(8), dp(8), dp(8));
        // Defaults to true, as in the provider, and is set before the listener so the initial
        // state is not written back.
        artworkFlip.setChecked(createDeviceProtectedStorageContext()
                .getSharedPreferences(PREFS_APPEARANCE, MODE_PRIVATE)
                .getBoolean(KEY_ARTWORK_FLIP, true));
        final CompoundButtonListener artworkListener = new CompoundButtonListener();
        artworkListener.activity = this;
        artworkFlip.setOnCheckedChangeListener(artworkListener);
        final LinearLayout.LayoutParams artworkParams =
                new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        artworkParams.bottomMargin = dp(28);
        page.addView(artworkFlip, artworkParams);

        final LinearLayout heightRow = new LinearLayout(this);
        heightRow.setGravity(Gravity.CENTER_VERTICAL);
        final TextView heightTitle = section(R.string.height_title);
        // The placeholder text is replaced with the formatted percentage once the seek bar's
        // progress is known.
        final TextView heightValue = text(R.string.height_title);
        heightRow.addView(heightTitle, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        heightRow.addView(heightValue);
        page.addView(heightRow);

        final SeekBar height = new SeekBar(this);
        // A generated id is needed so the title can point to the seek bar via setLabelFor for
        // accessibility.
        height.setId(View.generateViewId());
        heightTitle.setLabelFor(height.getId());
        // The seek bar covers 50 to 200 percent.
        height.setMin(50);
        height.setMax(200);
        // The stored value, or 150 if none, passes through Utils.clampHeightPercent before it becomes
        // the progress.
        height.setProgress(Utils.clampHeightPercent(
                createDeviceProtectedStorageContext()
                        .getSharedPreferences(PREFS_APPEARANCE, MODE_PRIVATE)
                        .getInt(KEY_HEIGHT_PERCENT, DEFAULT_HEIGHT)));
        // For example, a progress of 150 is formatted through height_percent, and the same text
        // becomes the state description below.
        heightValue.setText(getString(R.string.height_percent, height.getProgress()));
        height.setStateDescription(heightValue.getText());
        // The listener takes its label and activity through fields, which must be set before it is
        // attached.
        final HeightSeekListener heightListener = new HeightSeekListener();
        heightListener.percentLabel = heightValue;
        heightListener.activity = this;
        height.setOnSeekBarChangeListener(heightListener);
        final LinearLayout.LayoutParams seekParams =
                new LinearLayout.LayoutParams(MATCH_PARENT, dp(48));
        seekParams.bottomMargin = dp(28);
        page.addView(height, seekParams);

        // The target component is named from the package name plus ".Launcher".
        final ComponentName componentLauncher =
                new ComponentName(this, getPackageName() + ".Launcher");
        final Switch launcherSwitch = new Switch(this);
        launcherSwitch.setText(R.string.hide_launcher_title);
        launcherSwitch.setTextSize(16);
        launcherSwitch.setMinHeight(dp(56));
        launcherSwitch.setPadding(dp(8), dp(8), dp(8), dp(8));
        // Only an explicit DISABLED state shows as checked; the default or an enabled state leaves
        // the switch off.
        launcherSwitch.setChecked(getPackageManager().getComponentEnabledSetting(componentLauncher)
                == PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
        // DONT_KILL_APP keeps this process running while the component state changes.
        final ComponentToggleListener launcherListener = new ComponentToggleListener();
        launcherListener.activity = this;
        launcherListener.component = componentLauncher;
        launcherSwitch.setOnCheckedChangeListener(launcherListener);
        page.addView(launcherSwitch, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        final TextView hint = text(R.string.hide_launcher_hint);
        hint.setPadding(0, dp(8), 0, 0);
        page.addView(hint);
        setContentView(root);
    }

    /**
     * Stores the style of the checked button (first IOS, second HYPEROS, third MIOS) and notifies
     * the settings URI.
     */
    public static void onRadioChecked(RadioButton first, RadioButton second, RadioButton third,
                                      MainActivity activity, RadioGroup group, int selected) {
        final AudioConfig selectedStyle;
        // An id matching none of the three buttons, such as -1 when the group is cleared,
        // returns without writing anything.
        if (selected == first.getId()) selectedStyle = AudioConfig.IOS;
        else if (selected == third.getId()) selectedStyle = AudioConfig.MIOS;
        else if (selected == second.getId()) selectedStyle = AudioConfig.HYPEROS;
        else return;
        // The stored string is the entry's key, and both this screen and the provider pass
        // it back through findEntryByName on the next read.
        activity.createDeviceProtectedStorageContext()
                .getSharedPreferences(PREFS_APPEARANCE, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_STYLE, selectedStyle.key)
                .apply();
        // apply updates the in-memory preferences at once and saves to disk in the background,
        // so this notification follows the new value.
        activity.getContentResolver().notifyChange(SettingsUris.appearanceUri, null);
    }

    /** Stores the artwork flip switch and notifies the settings URI. */
    public static void onSwitchChecked(MainActivity activity, CompoundButton button, boolean checked) {
        activity.createDeviceProtectedStorageContext()
                .getSharedPreferences(PREFS_APPEARANCE, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_ARTWORK_FLIP, checked)
                .apply();
        activity.getContentResolver().notifyChange(SettingsUris.appearanceUri, null);
    }

    /** Disables the launcher component while the switch is checked, enables it otherwise. */
    public static void onComponentSwitchChecked(MainActivity activity, ComponentName componentLauncher,
                                                CompoundButton button, boolean checked) {
        activity.getPackageManager()
                .setComponentEnabledSetting(componentLauncher,
                        checked ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                                : PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP);
    }

    /**
     * Pads the root by the combined system bar and display cutout insets, then returns the insets
     * unconsumed.
     */
    public static WindowInsets applyScrollInsets(ScrollView root, View ignored, WindowInsets windowInsets) {
        final Insets bars = windowInsets.getInsets(
                WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        root.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return windowInsets;
    }

    /**
     * Each option gets a generated id, because the style listener tells the buttons apart by
     * comparing ids.
     */
    private RadioButton option(int text) {
        final RadioButton option = new RadioButton(this);
        option.setId(View.generateViewId());
        option.setText(text);
        option.setTextSize(16);
        option.setMinHeight(dp(76));
        option.setPadding(dp(8), dp(8), dp(8), dp(8));
        option.setLayoutParams(new RadioGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return option;
    }

    private TextView text(int value) {
        final TextView text = new TextView(this);
        text.setTextAppearance(android.R.style.TextAppearance_Material_Body1);
        text.setText(value);
        return text;
    }

    /**
     * A section header restyles a body text view as a title and marks it as an accessibility
     * heading.
     */
    private TextView section(int value) {
        final TextView text = text(value);
        text.setTextAppearance(android.R.style.TextAppearance_Material_Title);
        text.setAccessibilityHeading(true);
        return text;
    }

    /**
     * Converts dp to pixels rounded to the nearest pixel; for example, 24 dp at density 2.75 is 66
     * px.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
