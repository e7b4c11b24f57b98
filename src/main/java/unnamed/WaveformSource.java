/*
 * Interface adding no members to BaseSource.
 */
package unnamed;

public interface WaveformSource extends BaseSource {
}
