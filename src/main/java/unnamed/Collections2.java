/*
 * Base of the static list helpers such as ListFilters; it holds no members.
 */
package unnamed;

public abstract class Collections2 {}
