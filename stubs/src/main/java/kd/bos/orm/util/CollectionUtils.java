// Stand-in for the host platform: CollectionUtils, written from its callers.
package kd.bos.orm.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class CollectionUtils {
    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> m) {
        return m == null || m.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> c) {
        return !isEmpty(c);
    }

    public static boolean isNotEmpty(Map<?, ?> m) {
        return !isEmpty(m);
    }

    public static List<Long> arrayToList(long[] a) {
        List<Long> r = new ArrayList<>();
        for (long x : a) {
            r.add(x);
        }
        return r;
    }

    public static List<Integer> arrayToList(int[] a) {
        List<Integer> r = new ArrayList<>();
        for (int x : a) {
            r.add(x);
        }
        return r;
    }
}
