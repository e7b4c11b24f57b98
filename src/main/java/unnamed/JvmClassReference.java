/*
 * Two instances are equal when their wrapped Class values are equal, compared null-safely, and
 * they hash by that Class. toString prints the Class followed by a fixed notice.
 */
package unnamed;

/** Reference to a Java class for which Kotlin reflection is unavailable. */
public final class JvmClassReference implements ClassHolder {
    public Class type;

    @Override
    public boolean equals(final Object other) {
        return other instanceof JvmClassReference
                && Utils.equalsNullSafe(this.type, ((JvmClassReference) other).type);
    }

    @Override
    public int hashCode() {
        return this.type.hashCode();
    }

    @Override
    public String toString() {
        return this.type + " (Kotlin reflection is not available)";
    }
}
