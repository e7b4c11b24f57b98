/*
 * Runs once, during class initialisation, over the public methods of Throwable. The first
 * addSuppressed overload taking exactly one Throwable is stored, and addSuppressedMethod stays
 * null if none matches.
 */
package unnamed;

import java.lang.reflect.Method;

/**
 * Looks up {@code Throwable.addSuppressed(Throwable)} reflectively.
 */
public abstract class ThrowableSuppression {
    public static final Method addSuppressedMethod;

    static {
        Method[] methods = Throwable.class.getMethods();
        Method found = null;
        for (Method method : methods) {
            if (Utils.equalsNullSafe(method.getName(), "addSuppressed")) {
                Class[] parameterTypes = method.getParameterTypes();
                // Methods of any other arity map to null, which never equals Throwable.class, so
                // they are skipped.
                Object singleType = parameterTypes.length == 1 ? parameterTypes[0] : null;
                if (Utils.equalsNullSafe(singleType, Throwable.class)) {
                    found = method;
                    // Stops at the first match, so a later overload cannot replace it.
                    break;
                }
            }
        }
        addSuppressedMethod = found;
        // getSuppressed is searched for as well, but the result is not kept
        for (int i = 0; i < methods.length && !Utils.equalsNullSafe(methods[i].getName(), "getSuppressed"); i++) {
        }
    }
}
