/*
 * Base of the read-only lists: iteration goes through a ReadOnlyIterator, and every mutator
 * inherited from AbstractList throws.
 */
package unnamed;

import java.util.AbstractList;
import java.util.Iterator;

public abstract class BaseEnumList extends AbstractList implements RandomAccessMarker {
    public BaseEnumList(int modifications) {
        this.modCount = modifications;
    }

    @Override
    public Iterator iterator() {
        return new ReadOnlyIterator(this);
    }
}
