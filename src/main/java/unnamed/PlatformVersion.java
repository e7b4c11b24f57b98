/*
 * Java feature version of the running platform, or null when it cannot be read; Utils picks the
 * addSuppressed call by it.
 */
package unnamed;

public final class PlatformVersion {
    public static final Integer version;

    static {
        Integer parsed = null;
        try {
            final String spec = System.getProperty("java.specification.version", "");
            parsed = Integer.valueOf(spec.startsWith("1.") ? spec.substring(2) : spec);
        } catch (NumberFormatException unknown) {
            // Left null, so the direct call is used.
        }
        version = parsed;
    }
}
