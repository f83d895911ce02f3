package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.ExtendedDataEntity;

/**
 * 期末处理工具：笛卡尔积、公共维度非明细值检查
 */
public class FinalProcessUtil {

    /**
     * Every combination taking one value from each list, in list order; e.g. [[a,b],[1,2]] gives
     * [a,1],[a,2],[b,1],[b,2]. An empty list gives no combination.
     */
    public static List<List<Object>> getCartesianProduct(List<List<Object>> lists) {
        List<List<Object>> result = new ArrayList<>();
        result.add(new ArrayList<>());
        for (List<Object> values : lists) {
            List<List<Object>> next = new ArrayList<>(result.size() * Math.max(1, values.size()));
            for (List<Object> prefix : result) {
                for (Object value : values) {
                    List<Object> combination = new ArrayList<>(prefix);
                    combination.add(value);
                    next.add(combination);
                }
            }
            result = next;
        }
        return result;
    }

    /**
     * Whether any value chosen in the entity's common assist fields (comassist*) is a non-leaf
     * node of a tree base data.
     */
    public static boolean isComAssistExistsNoLeaf(ExtendedDataEntity dataEntity) {
        DynamicObject entity = dataEntity.getDataEntity();
        for (IDataEntityProperty prop : entity.getDataEntityType().getProperties()) {
            if (!prop.getName().startsWith("comassist")) {
                continue;
            }
            for (DynamicObject value : entity.getDynamicObjectCollection(prop.getName())) {
                DynamicObject baseData = value.getDynamicObject("fbasedataid");
                if (baseData != null && Boolean.FALSE.equals(baseData.get("isleaf"))) {
                    return true;
                }
            }
        }
        return false;
    }
}
