/*
 * Parses the appearance settings URI once, during static initialisation, and exposes the result as
 * a shared constant.
 */
package unnamed;

import android.net.Uri;

/** Content URI notified when the appearance settings change. */
public abstract class SettingsUris {
    public static final Uri appearanceUri;

    static {
        final var parsed = Uri.parse("content://hyperwave.settings.example/appearance");
        parsed.getClass();
        appearanceUri = parsed;
    }
}
