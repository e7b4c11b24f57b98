/*
 * Marker type with no members of its own; the project's types that name it add none.
 */
package unnamed;

public interface BaseSource {}
