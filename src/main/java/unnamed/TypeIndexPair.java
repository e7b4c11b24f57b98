/*
 * Serializable pair of a class and an integer index, compared by value. type may be null, but
 * index is dereferenced directly in equals and hashCode.
 */
package unnamed;

import java.io.Serializable;

public final class TypeIndexPair implements Serializable {
    public Class type;
    public Integer index;

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TypeIndexPair)) {
            return false;
        }
        TypeIndexPair other = (TypeIndexPair) o;
        return Utils.equalsNullSafe(this.type, other.type) && this.index.equals(other.index);
    }

    @Override
    public final int hashCode() {
        // Example: index 2 with a null type hashes to 2 + 0 * 31 = 2.
        return this.index.hashCode() + ((this.type == null ? 0 : this.type.hashCode()) * 31);
    }

    @Override
    public final String toString() {
        return "(" + this.type + ", " + this.index + ")";
    }
}
