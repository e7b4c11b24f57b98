/*
 * Declared visibility of a callable, as Invocable reports it.
 */
package unnamed;

public enum Visibility { PUBLIC, PROTECTED, INTERNAL, PRIVATE }
