/*
 * Read-only view of a contiguous range of a BaseEnumList that reads through to the source. Every
 * index is shifted by offset.
 */
package unnamed;

import java.util.List;
import java.util.RandomAccess;

public final class ListSlice extends BaseEnumList implements RandomAccess {
	public final BaseEnumList source;
	public final int size;
	public final int offset;

	/**
	 * The third argument is an exclusive end index, not a count; e.g. (list, 2, 5) covers source
	 * indices 2..4, so size is 3.
	 */
	public ListSlice(BaseEnumList source, int offset, int count) {
		super(0);
		this.source = source;
		this.offset = offset;
		Utils.checkRangeIndexes(offset, count, source.size());
		this.size = count - offset;
	}

	@Override
	public final int size() {
		return this.size;
	}

	@Override
	public final Object get(int index) {
		int size = this.size;
		if (index >= 0 && index < size) {
			return this.source.get(this.offset + index);
		}
		AudioRecordTask.throwIndexOutOfBounds("index: ", index, ", size: ", size);
		return null;
	}

	@Override
	public final List subList(int fromIndex, int toIndex) {
		Utils.checkRangeIndexes(fromIndex, toIndex, this.size);
		// Re-bases onto the original source, so slices of slices never nest.
		return new ListSlice(this.source, fromIndex + this.offset, this.offset + toIndex);
	}
}
