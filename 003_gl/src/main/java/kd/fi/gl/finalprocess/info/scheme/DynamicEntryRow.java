/*
 * Holds one entry row's values in a map keyed by PropertyKey, filled once when the object is
 * built. For each requested key the constructor takes a task from a shared static table and runs
 * it against the source row and context. Keys without a task just read the field of the same name.
 * The quantity and rate keys get computed values, and the two source-type keys become enums. The
 * typed getters then read this map and return 0, an empty string, zero or null when a key was
 * never filled or holds null.
 */
package kd.fi.gl.finalprocess.info.scheme;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.gl.enums.AutoTransAmtTypeEnum;
import kd.fi.gl.enums.AutoTransQtyTypeEnum;
import kd.fi.gl.finalprocess.constant.AutoTransConstant;
import kd.fi.gl.finalprocess.info.scheme.inittask.IEntryRowInitTask;
import kd.fi.gl.finalprocess.info.scheme.inittask.tasklibrary.autotrans.QtyInitTask;
import kd.fi.gl.finalprocess.info.scheme.inittask.tasklibrary.autotrans.RateInitTask;

/**
 * 在动态表单中，存在着许多的下分录，本类描述了动态分录行
 */
public class DynamicEntryRow {
    /**
     * 储存该方案属性及属性值
     */
    private final Map<PropertyKey,Object> propertyStorage = new HashMap<>(8);

    /**
     * Filled once in the static block below and only read afterwards.
     */
    private static final Map<PropertyKey,IEntryRowInitTask> INIT_TASK_REPOSITORY = new HashMap<>(8);

    /**
     * 设计初始化任务库中的内容
     */
    static {
        INIT_TASK_REPOSITORY.put(AutoTransConstant.Entry_QTY,new QtyInitTask());
        INIT_TASK_REPOSITORY.put(AutoTransConstant.Entry_Rate,new RateInitTask());
        // The two source-type keys are stored as enum values, not raw strings, so getProperty on
        // them returns an AutoTransAmtTypeEnum or AutoTransQtyTypeEnum.
        INIT_TASK_REPOSITORY.put(AutoTransConstant.Entry_AMT_FROM,(IEntryRowInitTask) (entryRow, context) -> AutoTransAmtTypeEnum.valueOfHash(entryRow.getString(AutoTransConstant.Entry_AMT_FROM.toString())));
        INIT_TASK_REPOSITORY.put(AutoTransConstant.Entry_QTY_FROM,(IEntryRowInitTask) (entryRow, context) -> AutoTransQtyTypeEnum.valueOfHash(entryRow.getString(AutoTransConstant.Entry_QTY_FROM.toString())));
    }


    /**
     * 构造动态的分录信息
     * @param propToInit 需要初始化的属性（key）
     * @param entryDyo 分录行
     * @param taskContext 初始化任务所依赖的信息
     */
    public DynamicEntryRow(Set<PropertyKey> propToInit,DynamicObject entryDyo, Map<String, Object> taskContext){

        // Each key runs its own task against the same source row. The set's order does not change
        // the result, because the tasks only read entryDyo and taskContext.
        propToInit.forEach(prop->{
            initDynamicEntryProperty(prop,getInitTaskWithPropKey(prop).init(entryDyo,taskContext));
        });
    }

    public DynamicEntryRow(DynamicObject entryDyo, Map<String, Object> taskContext ,PropertyKey... props){
        // Copying into a HashSet drops repeated keys, so each key's task runs once.
        Set<PropertyKey> propToInit = new HashSet<>(Arrays.asList(props));

        propToInit.forEach(prop->{
            initDynamicEntryProperty(prop,getInitTaskWithPropKey(prop).init(entryDyo,taskContext));
        });
    }

    /**
     * 由PK找到相应的IEntryRowInitTask并返回
     */
    public static IEntryRowInitTask getInitTaskWithPropKey(PropertyKey prop){
        // Fallback for keys with no registered task: it returns the raw value of the field named
        // by the key alone, ignoring entityKey and entryKey.
        IEntryRowInitTask simpleInitTask = (entryRowDyo, taskContext)->entryRowDyo.get(prop.toString());
        return INIT_TASK_REPOSITORY.getOrDefault(prop,simpleInitTask);
    }

    public DynamicEntryRow() {
    }

    //==================================get/init方法==================================

    public void initDynamicEntryProperty(PropertyKey property,Object value){
        propertyStorage.put(property,value);
    }

    public Object getProperty(PropertyKey prop){
        return propertyStorage.get(prop);
    }

    public Object getInnerProperty(PropertyKey... props){
        // Walks a chain of references. The first key is read from this row, and each later key is
        // read from the object found so far. A null at any step ends the walk with null. At least
        // one key is required, and every intermediate value must be a DynamicObject.
        Object curPropDyo =  getDynamicObject(props[0]);
        int i = 1;
        while (i < props.length && curPropDyo != null){
            curPropDyo = ((DynamicObject) curPropDyo).get(props[i].key);
            i++;
        }
        return curPropDyo;
    }

    public int getInnerInt(PropertyKey... props){
        Object prop = getInnerProperty(props);
        // Missing values become 0; a non-null value must be an Integer or the cast fails.
        return prop == null ? 0 : (int)prop;
    }

    public Long getInnerLong(PropertyKey... props){
        Object prop = getInnerProperty(props);
        return prop == null ? 0L : (Long) prop;
    }

    public String getInnerString(PropertyKey... props){
        Object prop = getInnerProperty(props);
        return prop == null ? "" : (String)prop;
    }

    public Object getPropertyPK(PropertyKey prop){
        Object obj = getProperty(prop);
        // Only for keys holding a DynamicObject; returns its primary key, or null when the key is
        // unset.
        return obj == null ? null : ((DynamicObject)obj).getPkValue();
    }

    public int getInt(PropertyKey prop){
        Object obj = getProperty(prop);
        return obj == null ? 0 : (int)obj;
    }

    public String getString(PropertyKey prop){
        Object obj = getProperty(prop);
        return obj == null ? "" : (String)obj;
    }

    public BigDecimal getBigDecimal(PropertyKey prop){
        Object obj = getProperty(prop);
        return obj == null ? BigDecimal.ZERO : (BigDecimal)obj;
    }

    public DynamicObject getDynamicObject(PropertyKey prop){
        Object obj = getProperty(prop);
        return obj == null ? null : (DynamicObject) obj;
    }

    public DynamicObjectCollection getDynamicObjectCollection(PropertyKey prop){
        Object obj = getProperty(prop);
        return obj == null ? null : (DynamicObjectCollection)obj;
    }

}
