/*
 * Read-only List over an array of enum constants. Membership and index lookups read the one slot
 * at the constant's ordinal instead of scanning the array.
 */
package unnamed;

import java.io.Serializable;

/** Immutable list view over an array of enum constants. */
public final class EnumConstantList extends BaseEnumList implements IndexedList, Serializable {
    public Enum[] constants;

    @Override
    public int size() {
        return constants.length;
    }

    @Override
    public boolean contains(final Object element) {
        // Values that are not enums, null included, are never members.
        if (!(element instanceof Enum)) {
            return false;
        }
        // An enum constant sits at its own ordinal; identity confirms membership.
        var candidate = (Enum) element;
        var array = constants;
        var ordinal = candidate.ordinal();
        // An out-of-range ordinal maps to null, which never equals a non-null candidate. A
        // constant of another enum type whose ordinal slot holds a different constant also fails
        // the identity test.
        return (ordinal >= 0 && ordinal < array.length ? array[ordinal] : null) == candidate;
    }

    @Override
    public Object get(final int index) {
        var array = constants;
        var size = array.length;
        if (index < 0 || index >= size) {
            // The helper always throws, so the return below is never reached.
            AudioRecordTask.throwIndexOutOfBounds("index: ", index, ", size: ", size);
            return null;
        }
        return array[index];
    }

    @Override
    public int indexOf(final Object element) {
        if (!(element instanceof Enum)) {
            return -1;
        }
        var candidate = (Enum) element;
        var ordinal = candidate.ordinal();
        var array = constants;
        var owns = (ordinal >= 0 && ordinal < array.length ? array[ordinal] : null) == candidate;
        return owns ? ordinal : -1;
    }

    @Override
    public int lastIndexOf(final Object element) {
        // Lookup only ever examines the ordinal slot, so the first and last index are always the
        // same.
        return indexOf(element);
    }

    public EnumConstantList() {
        super(0);
    }
}
