package kd.fi.gl.acct.param;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 按原始单据字段取核算维度值: a formula may pick the values of an assist dimension by a property of its base
 * data ("assist|field:v1,v2" takes the records whose field, or the number of the record the field refers
 * to, is v1 or v2). Resolves them, per assist number, to record ids and numbers (keys "assist*field*value"
 * and "assist*number").
 */
public class AcctPropertyParam {
    private static final String SEP = "*";

    /** assist*field*value -> ids of the records with that property value */
    private final Map<String, Set<Long>> assistFieldValToIdMap = new HashMap<>(16);
    /** assist*record number -> record id */
    private final Map<String, Object> assistNumToIdsMap = new HashMap<>(16);
    /** assist -> numbers of the matching records */
    private final Map<String, Set<String>> assistFieldToNumbersMap = new HashMap<>(16);
    /** assist*field -> the assist*field*value keys asked for */
    private final Map<String, Set<String>> filedMap = new HashMap<>(16);

    public AcctPropertyParam(Map<String, Set<String>> assistNumToDocumentFiledMap, Map<String, String> assistNumberToEntityMap,
                             Map<String, Set<String>> assistFieldToPropertyValMap, long orgId, Map<String, Long> numberToDetailGroupMap) {
        for (Map.Entry<String, Set<String>> entry : assistNumToDocumentFiledMap.entrySet()) {
            String assistNumber = entry.getKey();
            String entityId = assistNumberToEntityMap.get(assistNumber);
            Set<String> numbers = assistFieldToNumbersMap.computeIfAbsent(assistNumber, k -> new HashSet<>(16));
            for (String field : entry.getValue()) {
                String fieldKey = assistNumber + SEP + field;
                Set<String> values = assistFieldToPropertyValMap.getOrDefault(fieldKey, new HashSet<>());
                Set<String> keys = filedMap.computeIfAbsent(fieldKey, k -> new HashSet<>(16));
                values.forEach(v -> keys.add(fieldKey + SEP + v));
                if (entityId == null || values.isEmpty()) {
                    continue;
                }
                List<QFilter> filters = new ArrayList<>(3);
                if (orgId != 0L && !"bos_assistantdata_detail".equals(entityId)) {
                    QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(entityId, orgId);
                    if (baseDataFilter != null) {
                        filters.add(baseDataFilter);
                    }
                }
                Long groupId = numberToDetailGroupMap.get(assistNumber);
                if ("bos_assistantdata_detail".equals(entityId) && groupId != null) {
                    filters.add(new QFilter("group", "=", groupId));
                }
                // the property holds the value itself, or refers to a record whose number is the value
                for (String property : new String[] { field, field + ".number" }) {
                    List<QFilter> all = new ArrayList<>(filters);
                    all.add(new QFilter(property, "in", values));
                    for (DynamicObject record : QueryServiceHelper.query(entityId, "id,number," + property + " fieldval",
                            all.toArray(new QFilter[0]))) {
                        long id = record.getLong("id");
                        String number = record.getString("number");
                        numbers.add(number);
                        assistNumToIdsMap.put(assistNumber + SEP + number, id);
                        assistFieldValToIdMap.computeIfAbsent(fieldKey + SEP + record.get("fieldval"), k -> new HashSet<>(8)).add(id);
                    }
                }
            }
        }
    }

    public Map<String, Set<Long>> getAssistFieldValToIdMap() {
        return assistFieldValToIdMap;
    }

    public Map<String, Object> getAssistNumToIdsMap() {
        return assistNumToIdsMap;
    }

    public Map<String, Set<String>> getAssistFieldToNumbersMap() {
        return assistFieldToNumbersMap;
    }

    public Map<String, Set<String>> getFiledMap() {
        return filedMap;
    }
}
