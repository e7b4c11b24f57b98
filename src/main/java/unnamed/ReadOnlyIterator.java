/*
 * Iterates over either a BaseEnumList (kind 0) or an Object[] (kind 1), keeping the index of the
 * next element in position. Removal is rejected for both kinds.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

	public class ReadOnlyIterator implements Iterator, RandomAccessMarker {
	    /**
	     * Index of the element the next call to next returns; next advances it by one after each
	     * successful read.
	     */
	    public int position;
	    // 0 iterates a BaseEnumList, 1 iterates an Object[]
	    public final int kind;
	    public Object source;

	    public ReadOnlyIterator(BaseEnumList source) {
	        this.kind = 0;
	        this.source = source;
	    }

	    @Override
	    final public boolean hasNext() {
	        switch (this.kind) {
	            case 0:
	                return this.position < ((BaseEnumList) this.source).size();
	            default:
	                return this.position < ((Object[]) this.source).length;
	        }
	    }

	    @Override
	    final public Object next() {
	        switch (this.kind) {
	            case 0:
	                // The list path checks the bound before reading, so an exhausted iterator
	                // throws NoSuchElementException without touching the list.
	                if (!this.hasNext()) {
	                    throw new NoSuchElementException();
	                }
	                BaseEnumList array = (BaseEnumList) this.source;
	                int i = this.position++;
	                return array.get(i);
	            default:
	                // The array path reads first and lets the bounds exception mark the end
	                // instead of calling hasNext.
	                try {
	                    return ((Object[]) this.source)[this.position++];
	                } catch (ArrayIndexOutOfBoundsException e) {
	                    // Undoes the increment done by the failed read, so repeated calls after
	                    // the end keep position equal to the array length.
	                    --this.position;
	                    throw new NoSuchElementException(e.getMessage());
	                }
	        }
	    }

	    @Override
	    final public void remove() {
	        switch (this.kind) {
	            case 0:
	                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
	            default:
	                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
	        }
	    }

	    public ReadOnlyIterator() {
	        this.kind = 1;
	    }
	}
