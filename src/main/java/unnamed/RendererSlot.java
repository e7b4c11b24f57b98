/*
 * Mutable pair of a renderer and an integer index, with no behaviour.
 */
package unnamed;

public final class RendererSlot {

    public WaveformView renderer;
    public int generation;
}
