/*
 * Builds a tax report's row amounts for a parent organization by adding up its child
 * organizations' figures. By default handle lays out the parent's sheet rows keyed by master id
 * and collects each child's balances on the GL thread pool. It adds those balances into the rows
 * through the subclass, then fills the total rows from the parent's cell expressions. When
 * isReCaculateTotalRow returns false, child result lists are instead added position by position.
 * Subclasses supply sheet rows, expressions, child balances, and the per-row adding and conversion
 * to a row-id keyed map.
 */
package kd.fi.gl.taxreport;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.gl.common.ManageItemCell;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.service.GLThreadService;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.TaxReportFormHelper;
import kd.fi.gl.util.TaxReportParam;

public abstract class AbstractTaxReportDataHandler implements ITaxReportDataHandler {
	/**
	 * Field names read from expression rows to build cell keys and expression strings.
	 */
	private static final String BALROWID = "balrowid";
	private static final String ISTOTALROW = "istotalrow";
	private static final String FETCHRULE = "fetchrule";
	private static final String ITEMID = "itemid";
	private static final String SIGN = "sign";
	private static final String COLUMNKEY = "columnkey";
	private static final String MASTERID = "masterid";

	/**
	 * Entry entity types for the asset and equity sides; any other entity type is read as a
	 * project sheet when picking master ids.
	 */
	private static final String assetEntryKey = "assetentryentity";
	private static final String equityEntryKey = "equityentryentity";

	private static Log log = LogFactory.getLog(AbstractTaxReportDataHandler.class);
	
    @Override
    public List<List<BigDecimal>> handle(TaxReportParam param) {
        // Recalculating total rows is the default path; the plain summing path below does no
        // total-row handling.
        if (this.isReCaculateTotalRow()) {
            // 以父组织的表达式为基础做汇总计算
            DynamicObjectCollection parentBalSheet = this.getParentBalSheet(param);
            // 构建该父组织对应表单所存在的行维度
            Map<Long, Tuple<String, BigDecimal[]>> itemAndAmtMap = new HashMap<>(parentBalSheet.size());
            // Keeps the parent's master ids in sheet order, which the hash map alone would lose;
            // transToMap walks this list to emit rows.
            List<Long> rowAndItemMap = new ArrayList<>(parentBalSheet.size());
            // Must run before the children are collected: it seeds every parent row with two zero
            // amounts that handleSingleOrgRowAmt adds into, so child rows whose master id the
            // parent lacks have nowhere to go.
            this.buildParentOrgSheetMap(parentBalSheet, rowAndItemMap, itemAndAmtMap, param);
            // 汇总多组织
            Map<String, List<BigDecimal>> resultMap = this.groupChildOrgSheetAmount(param, itemAndAmtMap, rowAndItemMap);
            // 计算合计行
            return this.handleMultOrgTotalRows(param, resultMap, parentBalSheet, param.getEntityType());
        } else {
            return this.sumChildOrgSheetAmount(param);
        }
    }

    /**
     * Hook for subclasses; returning false switches handle to the position-by-position sum.
     */
    protected boolean isReCaculateTotalRow() {
        return true;
    }

    /**
     * 获取父组织表达式
     * @param param
     * @return
     */
    protected abstract DynamicObjectCollection getParentBalSheet(TaxReportParam param);

    /**
     * 获取子组织表达式
     * @param childOrg 子组织
     * @param param
     * @return
     */
    protected abstract DynamicObjectCollection getChildBalSheet(Long childOrg, TaxReportParam param);

    /**
     * 收集子组织账表取数结果
     * @param childOrg 子组织
     * @param param
     * @return
     */
    protected abstract List<List<BigDecimal>> collectChildOrgBal(Long childOrg, TaxReportParam param);

    /**
     * 构建父组织表单映射（按单据体行号）
     * @param parentBalSheet
     * @param rowAndItemMap
     * @param rowAndAmtMap
     * @param param
     */
    private void buildParentOrgSheetMap(DynamicObjectCollection parentBalSheet, List<Long> rowAndItemMap, Map<Long, Tuple<String, BigDecimal[]>> rowAndAmtMap, TaxReportParam param) {
        // Each parent row maps its master id (asset, equity or project master, chosen by entity
        // type) to its dbrowid and a two-slot amount array starting at zero; the id is also
        // appended to the order list.
        for (DynamicObject row : parentBalSheet) {
            Long masterId = null;
            if (assetEntryKey.equals(param.getEntityType())) {
                masterId = row.getLong("assetmasterid");
            } else if (equityEntryKey.equals(param.getEntityType())) {
                masterId = row.getLong("equitymasterid");
            } else {
                masterId = row.getLong("projectmasterid");
            }
            String rowId = row.getString("dbrowid");
            rowAndAmtMap.put(masterId, new Tuple<>(rowId, new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO}));
            rowAndItemMap.add(masterId);
        }
    }

    /**
     * 获取父组织表达式，同父组织表单取值
     * @param param
     * @return
     */
    protected abstract DynamicObjectCollection getSheetExps(TaxReportParam param);

    /**
     * 子组织表单金额汇总处理
     * @param itemAndAmtMap 此数据用来存放汇总结果，也即最终父组织汇总结果
     * @param childBalSheet
     * @param resultList
     * @param param
     */
    protected abstract void handleSingleOrgRowAmt(Map<Long, Tuple<String, BigDecimal[]>> itemAndAmtMap, DynamicObjectCollection childBalSheet, List<List<BigDecimal>> resultList, TaxReportParam param);

    /**
     * 汇总结果转换为{行号，数值}得Map映射
     * @param itemAndAmtMap
     * @param rowAndItemMap
     * @param param
     * @return
     */
    protected abstract Map<String, List<BigDecimal>> transToMap(Map<Long, Tuple<String, BigDecimal[]>> itemAndAmtMap, List<Long> rowAndItemMap, TaxReportParam param);

    /**
     * 计算合计行并返回最终计算结果
     *
     * @param resultList
     * @param collection
     * @return
     */
    private List<List<BigDecimal>> handleMultOrgTotalRows(TaxReportParam param, Map<String, List<BigDecimal>> resultList, DynamicObjectCollection collection, String entityType ) {
        // Expressions of the parent sheet give, per 'row,column' cell, the total-row cells and
        // their expression strings. Each sheet row then stamps its item id onto those cells so
        // detail cells can be found. The helper writes totals into resultList, whose values become
        // the returned rows in insertion order.
        String type = param.getType();
        Map<String, ManageItemCell> cellAndItemMap = new HashMap<>();

        Map<String, List<String>> expKeyMap = new HashMap<>();
        DynamicObjectCollection expCollection = this.getSheetExps(param);
        buildCellMapping(expCollection, cellAndItemMap, expKeyMap);

        Map<Long, String> itemIdAndRowIndexMap = new HashMap<>();
        for (DynamicObject dyn : collection) {
            // Rows keyed by balrowid cover columns 1 to 4. Asset and equity entries are keyed by
            // seq instead: asset covers columns 1 to 2 (index 1, size 3) and equity columns 3 to 4
            // (index 3, size 5).
            int index = 1;
            int size = 5;
            String balRowId;
            // 根据不同的参数将值存放到对应得单元格
            if (!assetEntryKey.equals(entityType) && !equityEntryKey.equals(entityType)) {
                balRowId = dyn.getString(BALROWID);
            } else {
                balRowId = dyn.getString("seq");
                index = assetEntryKey.equals(entityType) ? 1 : 3;
                size = assetEntryKey.equals(entityType) ? 3 : 5;
            }
            // An income report only has columns 1 and 2, so size is cut to 3 whatever the entity
            // type.
            if ("income".equals(type)) {
                size = 3;
            }
            for (int i = index; i < size; i++) {
                String key = balRowId + "," + i;
                ManageItemCell cell = cellAndItemMap.get(key);
                if (cell != null) {
                    // For a balance sheet, columns 1 and 2 take the asset item and later columns
                    // the equity item; for income the project item is used.
                    Long itemId = getItemId(type, dyn, i);
                    cell.setItemId(itemId);
                    // Records each item's row so detail item ids can later become cell keys; a
                    // later row with the same item id replaces the earlier one.
                    itemIdAndRowIndexMap.put(itemId, balRowId);
                }
            }
        }
        // Must follow the stamping loop, because it resolves detail item ids through the
        // item-to-row map filled there.
        this.loadDetailCellRowAndColIdx(cellAndItemMap, itemIdAndRowIndexMap);
        TaxReportFormHelper.handleTotalRows(type, param.getEntityType(), Collections.singleton(param.getParentOrg()), param.getAccTableId(), resultList, expKeyMap, cellAndItemMap);
        return new ArrayList<>(resultList.values());
    }

    /**
     * For each total-row cell, turns its detail item ids into 'row,column' keys in the cell's own
     * column, skipping ids with no known row. Example: a cell in column 2 with detail item 7 found
     * on row 12 gains detail cell '12,2'.
     */
    private void loadDetailCellRowAndColIdx(Map<String, ManageItemCell> cellAndItemMap, Map<Long, String> itemIdAndRowIndexMap) {
        for (ManageItemCell cell : cellAndItemMap.values()) {
            Set<Long> detailItemIds = cell.getDetailItemIds();
            String colIndex = cell.getColIdx();
            for (Long detailItemId : detailItemIds) {
                String rowIndex = itemIdAndRowIndexMap.get(detailItemId);
                if (!StringUtils.isEmpty(rowIndex)) {
                    cell.addDetailCell(rowIndex + "," + colIndex);
                }
            }
        }
    }

    /**
     * 根据报表类型和列号获取资产、权益或利润项目id
     *
     * @param type
     * @param dyn
     * @param colKey
     * @return
     */
    private static Long getItemId(String type, DynamicObject dyn, int colKey) {
        // Stays 0 for a report type other than income or balancesheet.
        Long itemId = 0L;
        if ("income".equals(type)) {
            itemId = dyn.getLong("project");
        } else if ("balancesheet".equals(type)) {
            if (colKey >= 1 && colKey <= 2) {
                itemId = dyn.getLong("asset");
            } else {
                itemId = dyn.getLong("equity");
            }
        }
        return itemId;
    }

    /**
     * 构建表达式key
     *
     * @param expCollection 所有展开的行列表达式集合
     * @param cellAndItemMap
     * @param expKeyMap
     */
    private void buildCellMapping(DynamicObjectCollection expCollection, Map<String, ManageItemCell> cellAndItemMap, Map<String, List<String>> expKeyMap) {
        // A null expression collection leaves both maps empty.
        if (expCollection != null) {
            // 根据行号+列号构建每个单元格的表达式，map存储
            for (DynamicObject dyn : expCollection) {
                // Rows whose fetch rule is null or the text 'null' are skipped.
                if (dyn.getString(FETCHRULE) != null && !"null".equals(dyn.getString(FETCHRULE))) {
                    // Cell key is 'balrowid,columnkey'; for example, row 5 column 2 gives '5,2'.
                    String key = dyn.getString(BALROWID) + "," + dyn.getString(COLUMNKEY);
                    Boolean isTotalRow = dyn.getBoolean(ISTOTALROW);
                    String val = "";
                    // Total-row expressions refer to other items by item id and sign and register
                    // that item as a detail of the cell; ordinary rows carry master id, sign and
                    // fetch rule.
                    if (isTotalRow) {
                        val = dyn.get(ITEMID) + "," + dyn.get(SIGN);
                        ManageItemCell cell = cellAndItemMap.computeIfAbsent(key, p -> {
                            return new ManageItemCell(dyn.getString(BALROWID), dyn.getString(COLUMNKEY));
                        });
                        cell.addDetailItemId(dyn.getLong(ITEMID));
                    } else {
                        val = dyn.getLong(MASTERID) + "," + dyn.getString(SIGN) + "," + dyn.getString(FETCHRULE);
                    }
                    // Appends to the cell's expression list, creating it on first use, so several
                    // expressions for one cell keep their order.
                    if (expKeyMap.containsKey(key)) {
                        List<String> list = expKeyMap.get(key);
                        list.add(val);
                        expKeyMap.put(key, list);
                    } else {
                        List<String> expList = new ArrayList<>();
                        expList.add(val);
                        expKeyMap.put(key, expList);
                    }
                }
            }
        }
    }

    /**
     * 多线程汇总多组织
     * 数据收集：加速子组织汇总收集效率
     * 数据分组并求和
     * @param param
     * @param itemAndAmtMap
     * @param rowAndItemMap
     * @return
     */
    private Map<String, List<BigDecimal>> groupChildOrgSheetAmount(TaxReportParam param, Map<Long, Tuple<String, BigDecimal[]>> itemAndAmtMap, List<Long> rowAndItemMap) {
        // Submits one collection task per child organization before waiting on any, so child
        // balances are fetched concurrently; reading sheets and adding stay on the calling thread,
        // so itemAndAmtMap is changed by this thread only.
        Map<Long, Future<List<List<BigDecimal>>>> futures = new HashMap<>(param.getChildOrgSet().size());
        for (Long childOrgId : param.getChildOrgSet()) {
            Future<List<List<BigDecimal>>> future = GLThreadService.submitAndGetResult(AbstractTaxReportDataHandler.class.getName(), new Callable<List<List<BigDecimal>>>() {
                @Override
                public List<List<BigDecimal>> call() throws Exception {
                    return AbstractTaxReportDataHandler.this.collectChildOrgBal(childOrgId, param);
                }
            });
            futures.put(childOrgId, future);
        }
        for (Map.Entry<Long, Future<List<List<BigDecimal>>>> entry : futures.entrySet()) {
            try {
                // get blocks until that child's task finishes; an exception from the task or from
                // the adding becomes a KDBizException and stops the whole summary.
                List<List<BigDecimal>> resultList = entry.getValue().get();
                Long childOrgId = entry.getKey();
                // 获取单组织表达式
                DynamicObjectCollection childBalSheet = this.getChildBalSheet(childOrgId, param);
                // Balance rows line up with sheet rows by index, so a child is added only when it
                // has sheet rows and the counts agree; otherwise it is logged and left out.
                // Example: 40 sheet rows against 38 balance rows skips that child.
                if (!childBalSheet.isEmpty() && resultList.size() == childBalSheet.size()) {
                    // 汇总
                    this.handleSingleOrgRowAmt(itemAndAmtMap, childBalSheet, resultList, param);
                } else {
                    this.logInfo(String.format(ResManager.loadKDString("组织%1$s表达式取值行数%2$s，项目行数%3$s，汇总失败", "AbstractTaxReportDataHandler_0", "fi-gl-common"), childOrgId, resultList.size(), childBalSheet.size()));
                }
            } catch (Exception e) {
                throw new KDBizException(GLUtil.printError(e));
            }
        }
        // Builds the row-id keyed result in the parent's sheet order.
        return this.transToMap(itemAndAmtMap, rowAndItemMap, param);
    }

    /**
     * 累加汇总多组织行列数值
     * @param param
     * @return
     */
    private List<List<BigDecimal>> sumChildOrgSheetAmount(TaxReportParam param) {
        // The first non-empty child list becomes the accumulator itself, and later children are
        // added into its rows in place. Children with no rows are skipped, and those with a
        // different row count are logged and left out. An empty child set gives an empty list.
        List<List<BigDecimal>> resultList = new ArrayList<>(1024);
        for (Long childOrgId : param.getChildOrgSet()) {
            List<List<BigDecimal>> childBal = this.collectChildOrgBal(childOrgId, param);
            if (childBal.isEmpty()) {
                continue;
            }
            if (resultList.isEmpty()) {
                resultList = childBal;
                continue;
            }
            if (childBal.size() != resultList.size()) {
                this.logInfo(String.format(ResManager.loadKDString("组织%1$s表达式取值行数%2$s，和结果集取值行数%3$s不同，汇总失败", "AbstractTaxReportDataHandler_1", "fi-gl-common"), childOrgId, childBal.size(), resultList.size()));
                continue;
            }
            // 汇总
            this.commonSumEachRow(resultList, childBal);
        }
        return resultList;
    }

    /**
     * 行汇总
     * @param resultList
     * @param childBal
     */
    private void commonSumEachRow(List<List<BigDecimal>> resultList, List<List<BigDecimal>> childBal) {
        // Adds element by element at the same row and column, so each child row must be at least
        // as long as its result row. Example: result row [10, 20] plus child row [1, 2] becomes
        // [11, 22].
        for (int i = 0; i < childBal.size(); i++) {
            List<BigDecimal> childRow = childBal.get(i);
            List<BigDecimal> resultRow = resultList.get(i);
            // 单行内期初期末逐个相加
            for (int j = 0; j < resultRow.size(); j++) {
                resultRow.set(j, resultRow.get(j).add(childRow.get(j)));
            }
        }
    }

    /**
     * Messages are written to the log at error level.
     */
    private void logInfo(String msg) {
        log.error(msg);
    }
}
