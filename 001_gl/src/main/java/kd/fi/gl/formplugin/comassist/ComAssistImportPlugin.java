/*
 * Runs a batch import that swaps the imported entity type for one matching the accounting
 * dimension table picked by each batch's organization and book type. save puts the first row of
 * each batch into a thread-local and then calls the base save. ImportHandler.getEntityType, called
 * later on the same thread, reads that row's organization and book type fields and looks up their
 * IDs. From those IDs it resolves a ComAssistTable and returns a modified entity type. If no row
 * is cached, or the fields cannot be resolved, it returns the original entity type unchanged.
 */
package kd.fi.gl.formplugin.comassist;

import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.ThreadLocals;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.comassist.service.ComAssistTableService;
import kd.fi.gl.constant.FieldConfig;

import org.apache.commons.beanutils.ConvertUtils;

public class ComAssistImportPlugin extends BatchImportPlugin {

    /**
     * Rows are saved in batches of 200, and each batch caches its own first row again.
     */
    protected int getBatchImportSize() {
        return 200;
    }

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        if (CollectionUtils.isNotEmpty(rowdatas)) {
            // Only the first row is cached, so its organization and book type decide the entity
            // type for the whole batch. An empty batch leaves whatever the thread already held.
            ImportHandler.cacheBillData(rowdatas.get(0).getData());
        }

        return super.save(rowdatas, logger);
    }

    /**
     * 支持会计核算体系对应的引入
     */
    public static class ImportHandler {

        /**
         * 当前线程缓存的引入数据
         */
        private static final ThreadLocal<Map<String, Object>> billDataThreadLocal = ThreadLocals.create();

        public static void cacheBillData(Map<String, Object> billData) {
            billDataThreadLocal.set(billData);
        }

        /**
         * 对模板的自定义基础资料类型进行核算维度过滤
         */
        public static MainEntityType getEntityType(MainEntityType originalEntityType) {
            // 已缓存引入数据时按其组织和账簿类型修改实体类型
            if (billDataThreadLocal.get() != null) {
                return parseToEntityType(billDataThreadLocal.get(), originalEntityType);
            }
            // 未缓存引入数据时返回原实体类型
            return originalEntityType;
        }

        /**
         * Keys are tried in insertion order, which ImmutableMap keeps: id as a Long first, then
         * number, then name, both as Strings.
         */
        private static final Map<String, Class<?>> convertMap = ImmutableMap.of("id", Long.class, "number", String.class, "name", String.class);

        /**
         * 通过导入模板上的组织、账簿信息计算核算维度，强行修改实体类型，hack核算维度过滤
         */
        private static MainEntityType parseToEntityType(Map<String, Object> billData, MainEntityType originalEntityType) {
            Optional<ComAssistTable> tableOptional = resolveBilldataToTable(billData, originalEntityType.getName());
            if (tableOptional.isPresent()) {
                // The modified type is kept in ThreadCache under the account table ID. Later rows
                // that resolve to the same table reuse it instead of rebuilding it.
                return ThreadCache.get(
                        String.format("tableIdToEntityType$%s", tableOptional.get().getAcctTableID()),
                        () -> (MainEntityType) ComAssistTableService.modifyEntityType(tableOptional.get(), originalEntityType));
            }

            // Reached when the row's organization or book type cannot be turned into a table. The
            // warning logs the whole row so the unresolved values can be inspected.
            LogFactory.getLog(ImportHandler.class).warn("resolveBilldataToTable error, billdata={}", billData);
            return originalEntityType;
        }

        /**
         * 从用户选择的模板中检索组织和账簿信息，转换成识别的核算体系
         */
        private static Optional<ComAssistTable> resolveBilldataToTable(Map<String, Object> billdata, String formId) {
            // FieldConfig maps the form ID to a pair of field keys, item1 for organization and
            // item2 for book type. Each value is expected to be a map carrying id, number or name.
            Object orgMap = billdata.get(FieldConfig.getOrgAndBookTypeFieldKey(formId).item1);
            Object bookTypeMap = billdata.get(FieldConfig.getOrgAndBookTypeFieldKey(formId).item2);

            // 模板里的组织或账簿类型无法识别则无法支持
            if (!(orgMap instanceof Map) || !(bookTypeMap instanceof Map)) {
                return Optional.empty();
            }

            // 组织信息根据id/number/name检索
            QFilter orgFilter = parseMapToQFilter((Map<String, Object>) orgMap);
            // 账簿类型信息根据id/number/name检索
            QFilter bookTypeFilter = parseMapToQFilter((Map<String, Object>) bookTypeMap);

            // An organization or book type with no matching row gives ID 0 from queryId, and the
            // lookup is then left to ComAssistTable.get.
            return ComAssistTable.get(queryId("bos_org", orgFilter), queryId("bd_accountbookstype", bookTypeFilter));
        }

        /**
         * 为了提高查询准确性，优先选择id>number>name的顺序查询
         */
        private static QFilter parseMapToQFilter(Map<String, Object> map) {
            for (Map.Entry<String, Class<?>> keyClassEntry : convertMap.entrySet()) {
                String propKey = keyClassEntry.getKey();
                Class<?> propType = keyClassEntry.getValue();
                Object valueBuf;
                if ((valueBuf = map.get(propKey)) != null) {
                    Object value = ConvertUtils.convert(valueBuf, propType);
                    // The first key present wins. A map holding number "01" and name "A" gives a
                    // filter on number = "01" only.
                    return new QFilter(propKey, "=", value);
                }
            }
            // A map with none of the three keys gets a filter that matches no rows, so queryId
            // returns 0 for it.
            return QFilter.of("1!=1");
        }

        private static long queryId(String entity, QFilter filter) {
            // 线程内缓存查询结果，避免重复查询
            return ThreadCache.get(String.join("$", entity, filter.toString()),
                    () -> {
                        DynamicObject dyo = QueryServiceHelper.queryOne(entity, "id", new QFilter[]{filter});
                        // A missing row is reported as 0. That result, like a found ID, is cached
                        // under the entity name joined to the filter text.
                        return dyo == null ? 0L : dyo.getLong("id");
                    });
        }
    }
}
