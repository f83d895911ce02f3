/*
 * Lists the common assist entries of each account table that has one, as simple maps.
 * getCommonAssist queries account table rows together with their common assist entry rows.
 * buildResult turns each returned row into a map holding the table number and name and the entry's
 * key, number and name.
 */
package kd.fi.gl.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.model.schema.basedata.AccountTableSchema;

/**
 * 通用字段组合字段公共辅助接口实现
 */
public class CommonAssistServiceImpl implements CommonAssistService {

    private static final AccountTableSchema schema = AccountTableSchema.instance;
    
    @Override
    public List<Map<String, Object>> getCommonAssist() {
        // Filtering on a non-zero entry keeps only tables that have common assist entries, and
        // each entry row comes back as its own result row.
        DynamicObjectCollection commonAssistDyns = QueryServiceHelper.query(
                "bd_accounttable", 
                "number, name, comassistentry.seq seq,"
                + "comassistentry.comassistnumber comassistnumber, comassistentry.comassistname comassistname", 
                new QFilter[] {
                        new QFilter(schema.comAssistEntry.toString(), "!=", 0L)
                });
        return buildResult(commonAssistDyns);
    }
    
    // 通用字段组合字段数据
    private List<Map<String, Object>> buildResult(DynamicObjectCollection commonAssistDyns) {
        List<Map<String, Object>> result = new ArrayList<>(8);
        for (DynamicObject commonAssistDyn : commonAssistDyns) {
            Map<String, Object> commonAssistMap = new HashMap<>(8);
            commonAssistMap.put("accountTableNumber", commonAssistDyn.getString("number"));
            commonAssistMap.put("accountTableName", commonAssistDyn.getString("name"));
            // The key is "comassist" plus the entry's sequence, so sequence 2 gives "comassist2".
            commonAssistMap.put("commonAssistKey", "comassist" + commonAssistDyn.getInt("seq"));
            commonAssistMap.put("commonAssistNumber", commonAssistDyn.getString(schema.comAssistNumber.toString()));
            commonAssistMap.put("commonAssistName", commonAssistDyn.getString(schema.comAssistName.toString()));
            result.add(commonAssistMap);
        }
        return result;
    }

}
