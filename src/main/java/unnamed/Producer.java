/*
 * No-argument callback returning an Object; the deferred tasks and lazy initializers implement it.
 */
package unnamed;

public interface Producer {
    public Object execute();
}
