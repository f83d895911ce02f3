// Stand-in for the host platform: ArrayUtils, written from its callers.
package kd.bos.dataentity.utils;

import java.util.Arrays;
import java.util.Objects;

public class ArrayUtils {
    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isNotEmpty(Object[] array) {
        return !isEmpty(array);
    }

    public static boolean contains(Object[] array, Object value) {
        if (array != null) {
            for (Object o : array) {
                if (Objects.equals(o, value)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static <T> T[] addAll(T[] a, T[] b) {
        if (a == null) {
            return b == null ? null : b.clone();
        }
        if (b == null) {
            return a.clone();
        }
        T[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    public static long[] toPrimitive(Long[] array) {
        if (array == null) {
            return null;
        }
        long[] r = new long[array.length];
        for (int i = 0; i < array.length; i++) {
            r[i] = array[i];
        }
        return r;
    }
}
