package kd.fi.gl.util;

import java.util.Arrays;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.utils.StringUtils;

/**
 * <p>
 * 财务组织&账簿类型分组工具类
 */
public class OrgBookTypeUtil {
    private OrgBookTypeUtil() {
    }

    /**
     * <p>
     * 使用财务组织&账簿类型ID拼出分组依据	创建完成后需要使用 {@link OrgBookTypeUtil#getIdArrayFromKeySplit(String)} 解析财务组织&账簿类型字符串
     *
     * @param ids “财务组织ID”和“账簿类型ID”组成的数组，调用时应保证数组顺序
     * @return 分组依据
     */
    public static String createGroupKey(Long... ids) {
        // Order matters: [org, bookType] = [100, 200] gives "100_200", which parses back in the
        // same order.
        return StringUtils.join(ids, '_');
    }

    /**
     * 根据【创建分组依据时提供的分组元素】拼出的 分组依据字符串 解析出单独的元素
     *
     * @param groupKey 创建分组依据时提供的分组元素 拼出的 分组依据字符串
     * @return 分组依据内的单独元素
     */
    public static Tuple<Long, Long> getOrgIdBookTypeIdTupleByGroupKey(String groupKey) {
        Long[] idArr = getIdArrayFromKeySplit(groupKey);
        // Exactly two IDs are required; a key built from one or three IDs is rejected.
        if (idArr.length != 2) {
            throw new IllegalArgumentException("group key error.");
        }
        return Tuple.create(idArr[0], idArr[1]);
    }

    /**
     * 将分组依据字符串按"_"拆分, 解析出创建时提供的各个ID
     *
     * @param groupKey 分组依据
     * @return 创建分组依据时提供的ID数组
     */
    public static Long[] getIdArrayFromKeySplit(String groupKey) {
        String[] split = groupKey.split("_");
        // A non-numeric part throws NumberFormatException; a negative ID's leading "-" survives
        // the split, as only "_" is a separator.
        return Arrays.stream(split).map(Long::parseLong).toArray(Long[]::new);
    }

}
