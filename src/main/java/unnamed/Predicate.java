/*
 * Single-argument callback; ListFilters expects its result to be a Boolean.
 */
package unnamed;

public interface Predicate {

    /**
     * Executes the callback with the specified {@code arg0}.
     */
    public Object invoke(Object arg0);
}
