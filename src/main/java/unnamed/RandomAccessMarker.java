/*
 * Marks a collection as read-only: ListFilters refuses to remove elements from one.
 */
package unnamed;

public interface RandomAccessMarker {}
