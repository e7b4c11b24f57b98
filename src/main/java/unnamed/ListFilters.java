/*
 * Removes from a list every element for which the predicate returns true. Random-access lists are
 * compacted in place: kept elements shift left in order, then the surplus tail is removed. Other
 * lists are filtered through their iterator, and a RandomAccessMarker list without RandomAccess is
 * rejected.
 */
package unnamed;

import java.util.Iterator;
import java.util.List;
import java.util.RandomAccess;

public abstract class ListFilters extends Collections2 {

    public static void removeIf(List list, Predicate predicate) {
        if (list instanceof RandomAccess) {
            int i = 0;
            int keptCount = 0;
            // An empty list skips the scan and leaves i at 0.
            int last = list.size() - 1;
            if (last >= 0) {
                while (true) {
                    Object obj = list.get(i);
                    if (!((Boolean) predicate.invoke(obj)).booleanValue()) {
                        // keptCount is where the next kept element goes; no write is needed while
                        // nothing has been dropped yet.
                        if (keptCount != i) {
                            list.set(keptCount, obj);
                        }
                        keptCount++;
                    }
                    if (i == last) {
                        break;
                    }
                    i++;
                }
                // i becomes the count of kept elements: removing evens from [1,2,3,4] keeps 2, so
                // indexes 3 and then 2 are removed.
                i = keptCount;
            }
            if (i >= list.size()) {
                return;
            }
            int index = list.size() - 1;
            if (i > index) {
                return;
            }
            while (true) {
                // Removing from the end keeps the remaining kept elements from shifting.
                list.remove(index);
                if (index != i) {
                    index--;
                } else {
                    return;
                }
            }
        } else if (!(list instanceof RandomAccessMarker)) {
            Iterator it = list.iterator();
            while (it.hasNext()) {
                if (((Boolean) predicate.invoke(it.next())).booleanValue()) {
                    it.remove();
                }
            }
        } else {
            ClassCastException e = new ClassCastException(
                    list.getClass().getName() + " cannot be cast to kotlin.collections.MutableIterable");
            // The stack trace is cut up to the last BezierLookup frame.
            Utils.trimStackTrace(e, BezierLookup.class.getName());
            throw e;
        }
    }
}
