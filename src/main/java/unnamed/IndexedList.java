/*
 * Marker interface joining List with RandomAccessMarker; it declares no members of its own.
 */
package unnamed;

import java.util.List;

public interface IndexedList extends List, RandomAccessMarker {}
