/*
 * Wraps a Class for KClassLike and Annotated. equals and hashCode go through
 * BezierLookup.toWrapperClass, so two references are equal when it maps them to equal classes, and
 * toString appends a fixed note to the class. The static initialiser numbers 23 function
 * interfaces from 0 to 22 in list order as TypeIndexPair entries.
 */
package unnamed;

import java.lang.invoke.VarHandle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import kotlin.jvm.functions.*;
import java.util.Map;

public final class ClassReference2 implements KClassLike, Annotated {
    public Class type;

    static {
        // Builds a lookup from function types to their arity; the result is not kept
        List list = Arrays.asList(new Class[]{Producer.class, Predicate.class, Function2.class, Function3.class,
                Function4.class, Function5.class, Function6.class, Function7.class, Function8.class, Function9.class,
                Function10.class, Function11.class, Function12.class, Function13.class, Function14.class,
                Function15.class, Function16.class, Function17.class, Function18.class, Function19.class,
                Function20.class, Function21.class, Function22.class});
        ArrayList pairs = new ArrayList<>(list.size());
        Iterator iterator = list.iterator();
        int i = 0;
        int index = 0;
        while (iterator.hasNext()) {
            Object o = iterator.next();
            int next = index + 1;
            // Guards against int wrap-around: index turns negative only after Integer.MAX_VALUE
            // entries.
            if (index < 0) {
                throw new ArithmeticException("Index overflow has happened.");
            }
            TypeIndexPair pair = new TypeIndexPair();
            pair.type = (Class) o;
            pair.index = index;
            // The store-store fence orders the writes to the pair's fields before the pair is
            // added to the list.
            VarHandle.storeStoreFence();
            pairs.add(pair);
            index = next;
        }
        int size = pairs.size();
        // An empty list builds nothing, a single entry uses singletonMap, and more entries fill a
        // LinkedHashMap that keeps list order.
        if (size != 0) {
            if (size != 1) {
                int count = pairs.size();
                // Capacity is sized so count entries fit under the 0.75 load factor: 23 gives 23 /
                // 0.75 + 1 = 31.67, truncated to 31. Counts below 3 use count + 1, and counts of
                // 2^30 or more use Integer.MAX_VALUE.
                Map map = new LinkedHashMap<>(count >= 0
                        ? count < 3 ? count + 1 : count < 1073741824 ? (int) (count / 0.75F + 1.0F) : Integer.MAX_VALUE
                        : count);
                int total = pairs.size();
                while (i < total) {
                    TypeIndexPair pair = (TypeIndexPair) pairs.get(i);
                    i++;
                    map.put(pair.type, pair.index);
                }
            } else {
                TypeIndexPair pair = (TypeIndexPair) pairs.get(0);
                Collections.singletonMap(pair.type, pair.index);
            }
        }
    }

    @Override
    public final boolean equals(Object other) {
        // Any object that is not a ClassReference2 is unequal, including a bare Class.
        return (other instanceof ClassReference2)
                && BezierLookup.toWrapperClass(this)
                .equals(BezierLookup.toWrapperClass((ClassReference2) other));
    }

    @Override
    public final int hashCode() {
        return BezierLookup.toWrapperClass(this).hashCode();
    }

    @Override
    public final String toString() {
        return this.type + " (Kotlin reflection is not available)";
    }

    @Override
    public final List getAnnotations() {
        return Arrays.asList(this.type.getAnnotations());
    }
}
