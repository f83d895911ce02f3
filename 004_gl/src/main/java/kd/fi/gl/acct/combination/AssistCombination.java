/*
 * Enumerates every combination of assist-item values, the Cartesian product, and hands each
 * complete combination to an IBiz callback. The public entry keeps only keys with non-empty value
 * sets and copies them into parallel key and value lists. The recursion then fixes one value per
 * key, level by level.
 */
package kd.fi.gl.acct.combination;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * @description 辅助组组合，获取辅助组多辅助项笛卡尔积
 */
public class AssistCombination {

    /**
     * description 多辅助组数据拆分
     *
     * @param map 需要拆分的数据
     * @param iBiz 业务
     */
    public static void parts(Map<String, Set<Object>> map, IBiz iBiz) {
        List<String> keys = new ArrayList<>(10);
        List<List<Object>> values = new ArrayList<>(10);
        for (Map.Entry<String, Set<Object>> entry : map.entrySet()) {
            String key = entry.getKey();
            Set<Object> valueSet = entry.getValue();
            // Null or empty sets are dropped here, because one empty list inside the recursion
            // would produce no combinations at all.
            if (null != valueSet && valueSet.size() != 0) {
                keys.add(key);
                values.add(new ArrayList<>(valueSet));
            }
        }
        // For example {a:[1,2], b:[x]} calls deal with {a=1,b=x} and then {a=2,b=x}. An empty map,
        // or one whose sets are all empty, makes no call.
        parts(0, keys, values, null, iBiz);
    }

    /**
     * description 递归拆分
     */
    private static void parts(int i, List<String> keys,
                              List<List<Object>> values,
                              Map<String, Object> ret,
                              IBiz iBiz) {
        Integer valSize = values.size();
        if (i >= valSize.intValue()) {
            return;
        }
        if (ret == null) {
            ret = new HashMap<>();
        }
        List<Object> objects = values.get(i);
        int nextIndex = i + 1;
        for (Object object : objects) {
            // Each value gets its own copy of the partial map, so every map passed to deal is a
            // distinct object the callback may keep.
            Map<String, Object> subRet = new HashMap<>();
            subRet.putAll(ret);
            subRet.put(keys.get(i), object);

            // Only the last key's level emits. The following recursive call then returns at once,
            // because nextIndex equals the list size.
            if (i >= valSize.intValue() - 1) {
                iBiz.deal(subRet);
            }
            parts(nextIndex, keys, values, subRet, iBiz);
        }
    }


}
