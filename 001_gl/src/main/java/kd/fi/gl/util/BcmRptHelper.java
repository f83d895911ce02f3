/*
 * Resolves ids and numbers of consolidation models, templates and scenario members through cached
 * single and batch loads. Lookups by number return 0L when nothing matches. The scenario and
 * template lookups also return 0L straight away for model id 0, so findModelIDByNumber's result
 * can be passed to them directly without a null check.
 */
package kd.fi.gl.util;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * BCM union report helper
 */
public class BcmRptHelper {
    /**
     * Finds the model id by its show number, restricted to report types 1, 2 and 5.
     * Returns 0 when no model is found.
     */
    public static Long findModelIDByNumber(String modelNumber) {
        QFilter reportTypeFilter = new QFilter("ReportType", "in", new String[]{"1", "2", "5"});
        QFilter numberFilter = new QFilter("shownumber", "=", modelNumber);

        DynamicObject modelDyo = BusinessDataServiceHelper.loadSingleFromCache("bcm_model", "id", new QFilter[]{reportTypeFilter, numberFilter});
        return modelDyo == null ? Long.valueOf(0L) : (Long) modelDyo.getPkValue();
    }

    public static Map<Long, String> findModelNumberByID(Set<Long> modelID) {
        return findEntityNumberByID("bcm_model", modelID);
    }

    public static Map<Long, String> findTemplateNumberByID(Set<Long> modelID) {
        return findEntityNumberByID("bcm_templateentity", modelID);
    }

    public static Map<Long, String> findScenarioNumberByID(Set<Long> modelID) {
        return findEntityNumberByID("bcm_scenemembertree", modelID);
    }

    /**
     * Maps each found primary key to its number: the "shownumber" field for models and "number"
     * for the other entities. Ids with no matching record are simply absent from the map.
     */
    public static Map<Long, String> findEntityNumberByID(String entity, Set<Long> pks) {
        return (Map) BusinessDataServiceHelper.loadFromCache(
                entity,
                entity.equals("bcm_model") ? "shownumber" : "number",
                new QFilter("id", "in", pks).toArray())
                .entrySet().stream().collect(Collectors.toMap(entry -> entry.getKey(), entry -> entry.getValue().getString(entity.equals("bcm_model") ? "shownumber" : "number")));
    }

    public static Long findScenarioIDByModelNumber(Long modelID, String sceneNumber) {
        // 0L is findModelIDByNumber's result when no model matched, so no query is made.
        if (modelID.equals(0L)) {
            return 0L;
        }
        QFilter numberFilter = new QFilter("number", "=", sceneNumber);
        QFilter modelFilter = new QFilter("model", "=", modelID);
        // Only leaf members of the scenario tree match.
        QFilter isLeafFilter = new QFilter("isleaf", "=", "1");
        DynamicObject modelDyo = BusinessDataServiceHelper.loadSingleFromCache("bcm_scenemembertree", "id", new QFilter[]{numberFilter, modelFilter, isLeafFilter});
        return modelDyo == null ? Long.valueOf(0L) : (Long) modelDyo.getPkValue();
    }

    public static Long findTemplateID(Long modelID, String modelNumber, Date curAcctDate) {
        if (modelID.equals(0L)) {
            return 0L;
        }
        // The modelNumber argument is matched against the template's "number" field.
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model", "=", modelID);
        qfBuilder.add("number", "=", modelNumber);

        // newest effective template first
        Map<Object, DynamicObject> templateLoadRes = BusinessDataServiceHelper.loadFromCache("bcm_templateentity", "id, effectivedate", qfBuilder.toArray(), "effectivedate desc");
        Iterator<Object> templatePKIterator = templateLoadRes.keySet().iterator();
        // Takes the first key of the result, which was loaded in "effectivedate desc" order;
        // returns 0L when no template matches.
        return templatePKIterator.hasNext() ? (Long) templatePKIterator.next() : Long.valueOf(0L);
    }
}
