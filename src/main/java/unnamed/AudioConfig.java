/*
 * The island waveform styles. key is the string stored in the "appearance" preferences, served by
 * AppearanceProvider and saved across hot reloads; EasingCurves.findEntryByName maps it back.
 */
package unnamed;

public enum AudioConfig {
    IOS("ios"),
    HYPEROS("hyperos"),
    MIOS("mios");

    public static final EnumConstantList entries;

    static {
        entries = new EnumConstantList();
        entries.constants = values();
    }

    public final String key;

    AudioConfig(String key) {
        this.key = key;
    }
}
