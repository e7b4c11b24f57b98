/*
 * Stand-in for the hook table of the Xposed framework that loads the module. Hooks are recorded
 * against their Method or Constructor; a host stand-in class routes each hookable method through
 * dispatch, which runs the hookers in the order they were added and the original body last.
 */
package io.github.libxposed.api;

import java.lang.reflect.Executable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class HookRegistry {
    /** The original body of a hooked method, run after the last hooker. */
    public interface Original {
        Object run(Object[] args) throws Throwable;
    }

    private static final Map<Executable, List<Handle>> hooks = new ConcurrentHashMap<>();

    private HookRegistry() {}

    static XposedInterface.HookHandle add(Executable origin, XposedInterface.Hooker hooker) {
        if (origin == null || hooker == null) throw new IllegalArgumentException("Cannot hook null");
        final Handle handle = new Handle(origin, hooker);
        hooks.computeIfAbsent(origin, key -> new CopyOnWriteArrayList<>()).add(handle);
        return handle;
    }

    static boolean isActive(XposedInterface.HookHandle handle) {
        final List<Handle> list = hooks.get(handle.getExecutable());
        return list != null && list.contains(handle);
    }

    /** Number of active hooks on a method. */
    public static int count(Executable origin) {
        final List<Handle> list = hooks.get(origin);
        return list == null ? 0 : list.size();
    }

    /** Removes every hook, as a fresh process would start. */
    public static void reset() { hooks.clear(); }

    /** Calls a hookable method of a host stand-in: hookers first, then the original body. */
    public static Object dispatch(Class<?> owner, String name, Class<?>[] types, Object thisObject,
                                  Object[] args, Original original) {
        try {
            final Executable method = name == null ? owner.getDeclaredConstructor(types)
                    : owner.getDeclaredMethod(name, types);
            final List<Handle> list = hooks.get(method);
            final Handle[] chain = list == null ? new Handle[0] : list.toArray(new Handle[0]);
            return new ChainImpl(method, thisObject, args, chain, 0, original).proceed();
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    private static final class Handle implements XposedInterface.HookHandle {
        private final Executable origin;
        private final XposedInterface.Hooker hooker;

        Handle(Executable origin, XposedInterface.Hooker hooker) {
            this.origin = origin;
            this.hooker = hooker;
        }

        @Override public Executable getExecutable() { return origin; }

        @Override public void unhook() {
            final List<Handle> list = hooks.get(origin);
            if (list != null) list.remove(this);
        }
    }

    private static final class ChainImpl implements XposedInterface.Chain {
        private final Executable method;
        private final Object thisObject;
        private final Object[] args;
        private final Handle[] hookers;
        private final int index;
        private final Original original;

        ChainImpl(Executable method, Object thisObject, Object[] args, Handle[] hookers, int index,
                  Original original) {
            this.method = method;
            this.thisObject = thisObject;
            this.args = args;
            this.hookers = hookers;
            this.index = index;
            this.original = original;
        }

        @Override public Executable getExecutable() { return method; }

        @Override public Object getThisObject() { return thisObject; }

        @Override public List<Object> getArgs() { return Arrays.asList(args); }

        @Override public Object getArg(int index) { return args[index]; }

        @Override
        public Object proceed() throws Throwable {
            if (index == hookers.length) return original.run(args);
            return hookers[index].hooker.intercept(
                    new ChainImpl(method, thisObject, args, hookers, index + 1, original));
        }
    }
}
