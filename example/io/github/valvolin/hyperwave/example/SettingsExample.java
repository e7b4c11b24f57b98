/*
 * Starts the settings app the way this machine can host it: MainActivity under Robolectric. It
 * prints the screen, performs the taps and drags given in the system property "args" (style=ios|
 * hyperos|mios, height=50..200, flip=on|off, hide=on|off) on the real views, then prints the
 * screen again and the row that AppearanceProvider serves. Run through the README's command.
 */
package io.github.valvolin.hyperwave.example;

import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import io.github.valvolin.hyperwave.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSeekBar;

import java.util.ArrayList;
import java.util.List;

import unnamed.SettingsUris;

/**
 * Drives the settings screen only through its views. collect flattens the view tree and print
 * renders each switch, radio button, seek bar and text. apply turns every whitespace-separated
 * key=value argument into a click or a progress change on the matching view. After the arguments
 * are applied, the provider is queried through SettingsUris.appearanceUri and the first row is
 * printed column by column. With no arguments, only the first screen is printed.
 */
@RunWith(RobolectricTestRunner.class)
public final class SettingsExample {
    @Test
    public void run() {
        final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        System.out.println("== screen");
        print(activity.getWindow().getDecorView());
        // Defaults to an empty string and is trimmed, so an unset or blank property stops after
        // the first screen.
        final String args = System.getProperty("args", "").trim();
        if (args.isEmpty()) return;
        // Arguments run in the order given, so a later value for the same key wins.
        for (String arg : args.split("\\s+")) apply(activity, arg);
        System.out.println("== screen after " + args);
        print(activity.getWindow().getDecorView());
        System.out.println("== provider row");
        try (Cursor cursor = activity.getContentResolver().query(SettingsUris.appearanceUri, null, null, null, null)) {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getColumnCount(); i++)
                System.out.println(cursor.getColumnName(i) + "=" + cursor.getString(i));
        }
    }

    /** Performs one argument as a user would: a tap on a radio button or switch, or a drag. */
    public static void apply(MainActivity activity, String arg) {
        // A limit of 2 keeps any further '=' characters inside the value.
        final String[] pair = arg.split("=", 2);
        final List<View> views = new ArrayList<>();
        // The tree is collected anew for each argument, so views changed by an earlier argument
        // are seen as they are now.
        collect(activity.getWindow().getDecorView(), views);
        for (View view : views) {
            // The label is compared ignoring case, so style=IOS and style=ios pick the same
            // button.
            if (pair[0].equals("style") && view instanceof RadioButton radio
                    && radio.getText().toString().equalsIgnoreCase(pair[1])) radio.performClick();
            if (pair[0].equals("height") && view instanceof SeekBar seek) {
                // setProgress clamps the value to the bar's range and reports fromUser as false.
                // The stored listener is therefore called again with the clamped progress and
                // fromUser true, as a drag would do.
                seek.setProgress(Integer.parseInt(pair[1]));
                ((ShadowSeekBar) Shadow.extract(seek)).getOnSeekBarChangeListener()
                        .onProgressChanged(seek, seek.getProgress(), true);
            }
            // A switch is chosen by a substring of its lowercased label: artwork for flip,
            // launcher for hide, and a NUL character for any other key. It is clicked only when
            // its state differs from the wanted one, so flip=on on a switch that is already on
            // does nothing.
            if (view instanceof Switch toggle && toggle.getText().toString().toLowerCase()
                    .contains(pair[0].equals("flip") ? "artwork" : pair[0].equals("hide") ? "launcher" : "\0")
                    && toggle.isChecked() != pair[1].equals("on")) toggle.performClick();
        }
    }

    /**
     * Depth-first, with each parent listed before its children, so the printed order follows the
     * screen's layout order.
     */
    private static void collect(View view, List<View> views) {
        views.add(view);
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), views);
    }

    private static void print(View root) {
        final List<View> views = new ArrayList<>();
        collect(root, views);
        for (View view : views) {
            // Switch and RadioButton are subclasses of TextView, so they must be tested before the
            // TextView case, or they would print as plain text.
            if (view instanceof Switch toggle)
                System.out.println("[switch " + (toggle.isChecked() ? "on" : "off") + "] " + toggle.getText());
            else if (view instanceof RadioButton radio)
                System.out.println("(" + (radio.isChecked() ? "x" : " ") + ") " + radio.getText());
            else if (view instanceof SeekBar seek)
                System.out.println("[seek " + seek.getMin() + ".." + seek.getMax() + " at " + seek.getProgress() + "]");
            else if (view instanceof TextView text)
                System.out.println(text.getText());
        }
    }
}
