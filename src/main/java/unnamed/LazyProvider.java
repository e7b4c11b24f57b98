/*
 * A value computed on first access, as LazyValue provides it.
 */
package unnamed;

public interface LazyProvider {
    public Object getValue();
}
