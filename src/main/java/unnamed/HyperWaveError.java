/*
 * Unchecked Error type that carries only a message string.
 */
package unnamed;

public final class HyperWaveError extends Error {
    public HyperWaveError(final String message) {
        super(message);
    }
}
