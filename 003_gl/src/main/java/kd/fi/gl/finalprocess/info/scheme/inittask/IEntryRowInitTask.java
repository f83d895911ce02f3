/*
 * Strategy for one property: each implementation computes a value from a source entry row and a
 * shared context map.
 */
package kd.fi.gl.finalprocess.info.scheme.inittask;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.finalprocess.info.scheme.PropertyKey;

/**
 * 初始化方案实例的某一个分录，由于分录中存在条件属性，因此在选中或创建分录时需要通过不同手段进行属性初始化
 * 本类定义基本初始化策略，即获取分录表单中name作为参数的对应分录属性。
 * 但是,有时需要二次赋值,来初始化属性值,如:通过分配层级和币别计算出汇率
 */
public interface IEntryRowInitTask {

    /**
     * 初始化分录行的属性值
     * @param entryRow 待初始化的行
     * @param context 初始化任务需要依赖的信息
     */
    Object init(DynamicObject entryRow, Map<String,Object> context);

    /**
     * Reads the field named by the key alone, without entity or entry prefixes.
     */
    default Object getValOfSimpleProp(DynamicObject entryRow, PropertyKey prop){
        return entryRow.get(prop.toString());
    }
}
