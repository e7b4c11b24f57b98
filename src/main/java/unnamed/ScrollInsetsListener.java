/*
 * Hands the view, the insets and the stored scrollView to MainActivity.applyScrollInsets and
 * returns its result; scrollView must be assigned before the listener is attached.
 */
package unnamed;

import android.view.View;
import android.view.WindowInsets;
import android.widget.ScrollView;

import io.github.valvolin.hyperwave.MainActivity;

/** Forwards window insets for the scroll view to the activity. */
public final class ScrollInsetsListener implements View.OnApplyWindowInsetsListener {
    public ScrollView scrollView;

    @Override
    public WindowInsets onApplyWindowInsets(final View view, final WindowInsets insets) {
        return MainActivity.applyScrollInsets(scrollView, view, insets);
    }
}
