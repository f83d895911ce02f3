// Stand-in for the host platform: the record of calls to services that are not rebuilt.
package kd.bos.standin;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Calls to not-rebuilt host services, in order ("Type.method [args]"), for a caller or a test to read. */
public final class CallLog {
    private static final List<String> CALLS = Collections.synchronizedList(new ArrayList<>());

    private CallLog() {
    }

    public static void record(String call, Object... args) {
        CALLS.add(call + " " + Arrays.deepToString(args));
    }

    public static List<String> calls() {
        synchronized (CALLS) {
            return new ArrayList<>(CALLS);
        }
    }

    public static void clear() {
        CALLS.clear();
    }

    /** The empty or default answer of a not-rebuilt call returning {@code type}. */
    public static Object empty(Class<?> type) {
        if (type.isPrimitive()) {
            return type == void.class ? null : java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(type, 1), 0);
        }
        if (type == List.class || type == java.util.Collection.class) {
            return new ArrayList<>();
        }
        if (type == Set.class) {
            return new HashSet<>();
        }
        if (type == Map.class) {
            return new HashMap<>();
        }
        if (type.isArray()) {
            return java.lang.reflect.Array.newInstance(type.getComponentType(), 0);
        }
        return null;
    }

    /** An implementation of a not-rebuilt service interface: records each call and answers empty. */
    public static <T> T proxy(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            if (m.getDeclaringClass() == Object.class) {
                return m.getName().equals("equals") ? p == a[0] : m.getName().equals("hashCode") ? System.identityHashCode(p) : type.getName();
            }
            record(type.getSimpleName() + "." + m.getName(), a == null ? new Object[0] : a);
            return empty(m.getReturnType());
        }));
    }
}
