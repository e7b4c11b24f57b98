/*
 * Shared static helpers: fixed lookup tables, bar-count clamping, collection-to-array copying,
 * range checks, exception tidying, and shutdown of CaptureWorker's active workers. Both array-copy
 * methods use one loop that treats size() only as a first guess. The loop grows the buffer by
 * about half when the iterator yields more and trims it when it yields fewer. joinAudioThreads
 * reads CaptureWorker's static state: it starts each session thread at most once, then joins the
 * worker threads against a single five-second deadline.
 */
package unnamed;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import io.github.valvolin.hyperwave.audio.CaptureWorker;

public abstract class Utils {

    /**
     * Two rows of twelve ascending fractions from 0 to 1; the rows differ only in their fourth
     * value.
     */
    public static final float[][] TIME_STEPS = {
            {0.0f, 0.091f, 0.1818f, 0.273f, 0.3636f, 0.4545f, 0.5454f, 0.6363f, 0.7272f, 0.8181f, 0.909f, 1.0f},
            {0.0f, 0.091f, 0.1818f, 0.2727f, 0.3636f, 0.4545f, 0.5454f, 0.6363f, 0.7272f, 0.8181f, 0.909f, 1.0f},
    };

    /**
     * Each row is a permutation of the indexes 0 through 4.
     */
    public static final int[][] ORDERINGS = {
            {0, 1, 2, 3, 4},
            {4, 2, 0, 1, 3},
            {3, 0, 1, 2, 4},
    };

    /**
     * Five rows of twelve weights each, as wide as the TIME_STEPS rows; in every row the last
     * value repeats the first.
     */
    public static final float[][] BAR_WEIGHTS = {
            {0.49f, 0.51f, 0.429f, 0.789f, 0.655f, 0.31f, 0.473f, 0.51f, 0.532f, 0.688f, 0.709f, 0.49f},
            {0.77f, 0.48f, 0.77f, 0.552f, 0.451f, 0.461f, 0.881f, 0.7f, 0.907f, 0.534f, 0.519f, 0.77f},
            {0.6f, 0.68f, 0.58f, 0.829f, 0.68f, 0.79f, 0.614f, 0.88f, 0.571f, 0.829f, 0.62f, 0.6f},
            {0.33f, 0.589f, 0.68f, 0.469f, 0.937f, 0.599f, 0.717f, 0.52f, 0.688f, 0.44f, 0.73f, 0.33f},
            {0.4f, 0.24f, 0.489f, 0.57f, 0.421f, 0.339f, 0.25f, 0.72f, 0.29f, 0.588f, 0.501f, 0.4f},
    };

    /**
     * Shared result for empty input in copyToArray, so callers must not expect a fresh array
     * there.
     */
    public static final Object[] EMPTY_ARRAY = new Object[0];

    /**
     * Clamps to 50..200 inclusive: 10 gives 50, 120 stays 120, 500 gives 200.
     */
    public static int clampHeightPercent(int percent) {
        if (percent < 50) return 50;
        return Math.min(percent, 200);
    }

    /** Copies a collection into a new array, growing it if the collection grows while iterating. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static final Object[] copyToArray(Collection collection) {
        int size = collection.size();
        if (size == 0) return EMPTY_ARRAY;
        Iterator iterator = collection.iterator();
        // A collection that reports a nonzero size but yields nothing also gets the shared empty
        // array.
        if (!iterator.hasNext()) return EMPTY_ARRAY;
        Object[] result = new Object[size];
        int index = 0;
        while (true) {
            int count = index + 1;
            result[index] = iterator.next();
            // The buffer is full: return it as is when the iterator is done, otherwise grow it.
            if (count >= result.length) {
                if (!iterator.hasNext()) {
                    return result;
                }
                // Grows by about half, so a full buffer of 4 becomes (4*3+1)>>>1 = 6; the unsigned
                // shift keeps the result positive when count*3 exceeds the int range.
                int newCapacity = (count * 3 + 1) >>> 1;
                // When growth gains nothing because the product wrapped past the unsigned range,
                // jump to the cap of 2147483645; a buffer already at the cap cannot grow and
                // throws OutOfMemoryError.
                if (newCapacity <= count) {
                    if (count >= 2147483645) {
                        throw new OutOfMemoryError();
                    }
                    newCapacity = 2147483645;
                }
                result = Arrays.copyOf(result, newCapacity);
            } else if (!iterator.hasNext()) {
                // The iterator gave fewer elements than size() promised, so trim to the count
                // actually read.
                return Arrays.copyOf(result, count);
            }
            index = count;
        }
    }

    /**
     * Two nulls are equal, a null a matches only a null b, and otherwise the result is
     * a.equals(b).
     */
    public static boolean equalsNullSafe(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Checks a half-open range within size, bounds first: for size 5, (2, 5) passes, (-1, 2) and
     * (0, 6) throw IndexOutOfBoundsException, and (3, 2) throws IllegalArgumentException.
     */
    public static void checkRangeIndexes(int fromIndex, int toIndex, int size) {
        if (fromIndex < 0 || toIndex > size) {
            throw new IndexOutOfBoundsException("fromIndex: " + fromIndex + ", toIndex: " + toIndex + ", size: " + size);
        }
        if (fromIndex > toIndex) {
            throw new IllegalArgumentException("fromIndex: " + fromIndex + " > toIndex: " + toIndex);
        }
    }

    /** Drops every stack frame up to and including the last one from the given class. */
    public static void trimStackTrace(RuntimeException e, String className) {
        StackTraceElement[] trace = e.getStackTrace();
        int size = trace.length;
        // -1 means no frame matched, so the copy starts at 0 and keeps the whole trace.
        int n = -1;
        // The loop never stops early, so n ends at the last matching frame.
        for (int i = 0; i < size; i++) {
            if (className.equals(trace[i].getClassName())) {
                n = i;
            }
        }
        e.setStackTrace(Arrays.copyOfRange(trace, n + 1, size));
    }

    public static void addSuppressedSafe(Throwable throwable, Throwable exception) throws IllegalAccessException, InvocationTargetException {
        // Self-suppression is skipped because Throwable.addSuppressed rejects it with
        // IllegalArgumentException.
        if (throwable != exception) {
            Integer version = PlatformVersion.version;
            // A known version below 19 goes through a stored reflective Method, doing nothing if
            // that Method is null; an unknown version uses the direct call.
            if (version != null && version.intValue() < 19) {
                Method addSuppressed = ThrowableSuppression.addSuppressedMethod;
                if (addSuppressed != null) {
                    addSuppressed.invoke(throwable, exception);
                }
                return;
            }
            throwable.addSuppressed(exception);
        }
    }

    /** Starts the session threads of all active workers and waits up to five seconds for them to end. */
    public static boolean joinAudioThreads() throws InterruptedException {
        ConcurrentHashMap.KeySetView set = CaptureWorker.activeWorkers;
        // Both loops below walk this one list, so the same workers are started and then joined.
        List<CaptureWorker> list = new java.util.ArrayList<CaptureWorker>(set);
        for (CaptureWorker worker : list) {
            AudioRecorderSession session = worker.session;
            // compareAndSet lets only one caller start a given session thread, so it is never
            // started twice.
            if (session.started.compareAndSet(false, true)) {
                session.thread.start();
            }
        }
        // 5000 ms in nanoseconds; the single deadline caps the total wait at five seconds rather
        // than five per worker.
        long timeoutNs = 5000L * 1000000;
        long deadline = System.nanoTime() + timeoutNs;
        for (CaptureWorker worker : list) {
            long remaining = deadline - System.nanoTime();
            if (remaining <= 0) {
                return false;
            }
            // Joins the worker's own thread, not the session thread started above; a thread still
            // alive afterwards means failure.
            TimeUnit.NANOSECONDS.timedJoin(worker.thread, remaining);
            if (worker.thread.isAlive()) {
                return false;
            }
        }
        // Success also needs the shared set to be empty and CaptureWorker.stopFailed to be false.
        return CaptureWorker.activeWorkers.isEmpty() && !CaptureWorker.stopFailed;
    }

    /**
     * Same loop as copyToArray, following the Collection.toArray(T[]) contract: destination is
     * reused when it is large enough, otherwise a new array of its component type is made.
     */
    public static final Object[] copyToArrayInto(Collection collection, Object[] destination) {
        int size = collection.size();
        if (size == 0) {
            // As in toArray(T[]), a null just after the last element, here at index 0, marks where
            // the data ends in a reused array.
            if (destination.length > 0) {
                destination[0] = null;
            }
            return destination;
        }
        Iterator iterator = collection.iterator();
        if (!iterator.hasNext()) {
            if (destination.length > 0) {
                destination[0] = null;
            }
            return destination;
        }
        // Allocating with the component type keeps the runtime array type, so a String[]
        // destination yields a String[].
        Object[] target = size <= destination.length
                ? destination
                : (Object[]) Array.newInstance(
                destination.getClass().getComponentType(), size);
        int index = 0;
        while (true) {
            int count = index + 1;
            target[index] = iterator.next();
            if (count >= target.length) {
                if (!iterator.hasNext()) {
                    return target;
                }
                int newCapacity = (count * 3 + 1) >>> 1;
                if (newCapacity <= count) {
                    if (count >= 2147483645) {
                        throw new OutOfMemoryError();
                    }
                    newCapacity = 2147483645;
                }
                target = Arrays.copyOf(target, newCapacity);
            } else if (!iterator.hasNext()) {
                // A grown or newly allocated buffer is trimmed to the exact count read.
                if (target != destination) {
                    return Arrays.copyOf(target, count);
                }
                // In range because count < target.length on this branch; the null marks the end
                // of the data in the reused array.
                destination[count] = null;
                return destination;
            }
            index = count;
        }
    }
}
