/*
 * Robolectric tests that drive the controls of MainActivity and check what the appearance provider
 * then returns. views() walks the window's view tree breadth first, and the tests pick controls by
 * their index in that order. row() reads the provider's first row. drag() moves the seek bar and
 * fires its listener as a user change. launcherState() reads the enabled state of the launcher
 * alias. Each test reads the provider row and the views after it acts.
 */
package io.github.valvolin.hyperwave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSeekBar;

import java.util.ArrayList;
import java.util.List;

import unnamed.SettingsUris;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * JUnit makes a new test instance for each test method, so each test sets up its own activity
     * through this initializer.
     */
    private final MainActivity activity = Robolectric.setupActivity(MainActivity.class);

    /**
     * A FIFO queue gives level order: all children of one parent in child order, before any
     * grandchildren. The indices the tests use, such as get(2), depend on this order and on the
     * layout.
     */
    private <T extends View> List<T> views(Class<T> type) {
        final List<T> found = new ArrayList<>();
        final List<View> queue = new ArrayList<>(List.of(activity.getWindow().getDecorView()));
        while (!queue.isEmpty()) {
            final View view = queue.remove(0);
            if (type.isInstance(view)) found.add(type.cast(view));
            if (view instanceof ViewGroup group)
                for (int i = 0; i < group.getChildCount(); i++) queue.add(group.getChildAt(i));
        }
        return found;
    }

    private String[] row() {
        // The three columns are returned in the order the tests join them, as in "mios|180|0".
        // try-with-resources closes the cursor. The assertion fails the test when the provider
        // returns no row.
        try (Cursor cursor = activity.getContentResolver().query(SettingsUris.appearanceUri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            return new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2)};
        }
    }

    /**
     * The progress is read back after setProgress, so the listener gets the value the seek bar
     * kept and not the raw argument. For example, drag(500) passes the clamped progress. The last
     * argument, true, marks the change as coming from the user.
     */
    private void drag(int progress) {
        final SeekBar seek = views(SeekBar.class).get(0);
        seek.setProgress(progress);
        ((ShadowSeekBar) Shadow.extract(seek)).getOnSeekBarChangeListener().onProgressChanged(seek, seek.getProgress(), true);
    }

    private int launcherState() {
        // The alias is the package name plus ".Launcher"; the test compares the result with
        // PackageManager's explicit ENABLED and DISABLED states.
        return activity.getPackageManager().getComponentEnabledSetting(
                new ComponentName(activity, activity.getPackageName() + ".Launcher"));
    }

    @Test
    public void everyControlReachesTheProvider() {
        // Picks the third radio button, sets 180 and clicks the first switch. The row is then
        // expected to hold "mios", "180" and "0", and a label to read "180%".
        views(RadioButton.class).get(2).performClick();
        drag(180);
        views(Switch.class).get(0).performClick();
        assertEquals("MIOS", views(RadioButton.class).get(2).getText().toString());
        assertEquals("mios|180|0", String.join("|", row()));
        assertTrue(views(TextView.class).stream().anyMatch(text -> text.getText().toString().equals("180%")));
    }

    @Test
    public void freshInstallServesTheFallbacks() {
        // With nothing written yet, the provider serves "hyperos", 150 and 1, and the second radio
        // button starts checked.
        assertEquals("hyperos|150|1", String.join("|", row()));
        assertTrue(views(RadioButton.class).get(1).isChecked());
    }

    @Test
    public void hideLauncherTogglesTheAliasBothWays() {
        final Switch hide = views(Switch.class).get(1);
        // The first click is expected to disable the alias and the second to enable it again.
        hide.performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, launcherState());
        hide.performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, launcherState());
    }

    @Test
    public void seekEndsStayInRange() {
        // Both ends are checked through the stored value, not the bar: progress 0 is expected to
        // be stored as 50, and 500 as 200.
        drag(0);
        assertEquals("50", row()[1]);
        drag(500);
        assertEquals("200", row()[1]);
    }
}
