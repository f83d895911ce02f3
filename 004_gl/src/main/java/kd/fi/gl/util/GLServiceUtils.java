/*
 * Static helpers for general-ledger queries: grouping dimension values by field, reading column
 * aliases from a DataSet, mapping master ids to record ids, and building a cash-flow entity type
 * at runtime. getCashflowMainEntityType loads the dimension type records for the requested flex
 * fields and clones the cached cash-flow type. It passes both to registerProperty, which adds one
 * basedata property per dimension and takes each value type from getFlexDataType.
 */
package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.exception.BOSException;

/**
 * 描述: 总账公共类，提供一些特定的业务需求
 */
public class GLServiceUtils {
    /**
     *  获取每一列辅助核算编码对应的值的集合
     * @param assgrpMap 包含辅助核算字段及值
     * @param flexEmptyValFields 存放异常辅助项值为空的辅助核算字段
     * @param flexToValsMap 存放每一辅助核算字段下的值的集合
     */
    public static void getFlexAndVals(Map<String, Object> assgrpMap,
                                      Set<String> flexEmptyValFields,
                                      Map<String, Set<Object>> flexToValsMap){
        // A null map leaves both output collections untouched.
        if(assgrpMap == null) {
            return;
        }
        // 分组，分别存放作为不同字段的核算项值
        for(Map.Entry<String, Object> mapEntry : assgrpMap.entrySet()){
            String flexField = mapEntry.getKey();
            // A field already marked empty stays empty, and later non-null values for it are
            // ignored. Example: entries {f1=A}, then {f1=null}, then {f1=B} leave f1 in
            // flexEmptyValFields and give it no set in flexToValsMap.
            if(!flexEmptyValFields.contains(flexField) && mapEntry.getValue() != null){
                Set<Object> assVals = flexToValsMap.computeIfAbsent(flexField, x->new HashSet<>(8));
                assVals.add(mapEntry.getValue());
            } else {//存在一个不存在值，则跳下当前辅助核算分录的其他语句执行，便于为该辅助核算字段的轮训查库
                flexEmptyValFields.add(flexField);
                // Dropping the collected values keeps a field out of both outputs at the same
                // time.
                flexToValsMap.remove(flexField);
            }
        }
    }

    public static List<String> getFieldsByDs(DataSet dataSet){
        List<String> fieldNames = new ArrayList<>();
        if(dataSet != null){
            RowMeta rowMeta = dataSet.getRowMeta();
            Field[] fields = rowMeta.getFields();
            for(Field field : fields) {
                // Aliases, not names, are collected in the row meta's field order; a null DataSet
                // yields an empty list.
                String fieldAlias = field.getAlias();
                fieldNames.add(fieldAlias);
            }
        }
        return fieldNames;
    }

    /**
     *  创建masterid-id映射
     */
    public static Map<Long,Long> masterToIDMap(Set<Long> ids, String entityId){
        Map<Long,Long> masterToIDMap = new HashMap<>();
        QFilter fid = new QFilter("id", "in", ids);
        DataSet acctSet = QueryServiceHelper.queryDataSet("acctIdToMasterIDMap", entityId,
                "id,masterid", new QFilter[] { fid }, null);
        // When several rows share a masterid, the last row read wins, so each master keeps exactly
        // one id.
        for(Row row : acctSet){
            long masterId = row.getLong("masterid");
            long id = row.getLong("id");
            masterToIDMap.put(masterId, id);
        }
        return  masterToIDMap;
    }

    /**
     * 现金流量表存在辅助核算项，不固定，每次查询需要重新生成类型，从EntityMetadataCache中取出最新
     */
    public static MainEntityType getCashflowMainEntityType(Set<String> flexfieldSet) {
        QFilter qFilter = new QFilter("flexfield", "in", flexfieldSet);
        Map<Object, DynamicObject> assistMap = BusinessDataServiceHelper.loadFromCache("bd_asstacttype", "valuesource, flexfield", new QFilter[]{qFilter}, null);
        // Collectors.toMap throws an IllegalStateException if two loaded records have the same
        // flexfield value.
        Map<String, DynamicObject> flexMap = assistMap.values().stream().collect(Collectors.toMap(x -> x.getString("flexfield"), x -> x));

        try {
            // 获取现金流量表类型
            MainEntityType mainEntity = (MainEntityType)EntityMetadataCache.getDataEntityType("gl_cashflow").clone();
            registerProperty(mainEntity, flexMap);
            return mainEntity;
        } catch (CloneNotSupportedException e) {
            throw new BOSException(e);
        }
    }

    private static void  registerProperty(MainEntityType mainEntity, Map<String, DynamicObject> assistMap){
        for(Map.Entry<String,DynamicObject> entry : assistMap.entrySet()){
            DynamicObject assistDyn = entry.getValue();
            if(assistDyn == null){
                continue;
            }
            String valueSource = assistDyn.getString("valuesource");
            String flexField = assistDyn.getString("flexfield");
            DynamicObjectType type = getFlexDataType(valueSource);
            BasedataProp prop = new BasedataProp();
            // Every added property uses the same column alias, fassgrpid, and the properties are
            // told apart by name: assgrp_ followed by the flex field.
            prop.setAlias("fassgrpid");
            prop.setName("assgrp_" + flexField);
            prop.setComplexType(type);
            ((LongProp)type.getProperties().get("id")).setAlias("fid");
            mainEntity.addProperty(prop);
        }
    }

    private  static  DynamicObjectType getFlexDataType(String valueSource) {
        String tableName;
        // A blank value source, null included, selects the text table; any other value selects the
        // basedata table.
        if (StringUtils.isBlank(valueSource)) {
            //简单类型
            tableName = "gl_assist_txt";
        } else {
            //引用类型
            tableName = "gl_assist_bd";
        }
        try {
            return (DynamicObjectType)EntityMetadataCache.getDataEntityType(tableName).clone();
        } catch (CloneNotSupportedException e) {
            throw new BOSException(e);
        }
    }
}
