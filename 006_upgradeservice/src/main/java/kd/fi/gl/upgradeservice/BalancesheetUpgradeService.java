/*
 * Copies balance sheet and income statement formats from one book of each organisation to the
 * organisation's other book types that have no format yet. The copy covers the header, its entry
 * rows and its expression records. afterExecuteSqlWithResult runs upgrade for the balance sheet
 * entity and then the income entity inside one new transaction. upgrade groups the existing
 * headers by organisation (and by type for income statements), picks a template header and
 * collects the book types already covered. dealSheetForOrg then builds, fills and saves a header
 * for each uncovered book type, and dealSheetProject clones the template's expression records onto
 * each new header.
 */
package kd.fi.gl.upgradeservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.util.GLUtil;

/**
 * 资产负债表、利润表格式多账簿升级，原来在账簿下的方案按组织复制给该组织下的其它账簿。
 */
public class BalancesheetUpgradeService implements IUpgradeService {
    private static final String INCOME_EDIT = "gl_incomeedit";
    private static final String INCOM_EXPRESSION_FORM_ID = "gl_incomeexpression";
    private static final String ENTITY_BALANCESHEET_EDIT = "gl_balancesheetedit";
    private static final String BALANCE_EXPRESSION_FORM_ID = "gl_balancesheetexpression";

    private static final String ENTITY_BD_ACCOUNTBOOKSTYPE = "bd_accountbookstype";
    private static final String EXPRESSION_FORM_ID = "gl_balancesheetexpression";
    private static final String COLUMNKEY = "columnkey";
    private static final String RPTITEM = "rptitem";
    private static final String ISTOTALROW = "istotalrow";
    private static final String ORG = "org";
    private static final String ORG_VIEW = "orgview";
    private static final String BOOK_TYPE = "booktype";
    private static final String ACCTABLE = "accounttable";
    private static final String ENTRY_KEY = "entryentity";
    private static final String ASSET_ROW = "assetrow";
    private static final String EQUITY_ROW = "equityrow";
    private static final String ASSET = "asset";
    private static final String EQUITY = "equity";
    private static final String BALROW_ID = "balrowid";
    private static final String ASSET_BEGIN = "assetbegin";
    private static final String ASSET_CLOSE = "assetclose";
    private static final String EQUITY_BEGIN = "equitybegin";
    private static final String EQUITY_CLOSE = "equityclose";
    private static final String SIGN = "sign";
    private static final String FETCH_RULE = "fetchrule";
    private static final String ACCOUNT_TYPE = "accounttype";
    private static final String TYPE = "type";
    private static final String INDEX = "index";
    private static final String PROJECT = "project";

    private static final String CURRENT_PERIOD = "currentperiod";
    private static final String YEAR_COUNT = "yearcount";

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
    	// Both entities share this transaction, so an exception in the income pass also rolls back
    	// the balance sheet copies already saved.
    	try(TXHandle txHandle= TX.requiresNew()){
        UpgradeResult result = new UpgradeResult();
        try {
        	upgrade(ENTITY_BALANCESHEET_EDIT);
            upgrade(INCOME_EDIT);
            result.setSuccess(true);
        } catch (Exception ex) {
            // The failure is marked for rollback and returned as a result carrying the error text,
            // not rethrown.
            txHandle.markRollback();
            result.setErrorInfo(GLUtil.printError(ex));
            result.setSuccess(false);
        }
        return result;
    	}
    }

    private void upgrade(String entityName) {
        // 按财务主体分组，主体相同时各账簿下的分录数据以主账簿为准
    	List<String> groupField = new ArrayList<>();
    	// For income statements the filter becomes, for example, org = 100 and type = 'A'. For
    	// balance sheets String.format ignores the extra type argument because the format has only
    	// one specifier.
    	String filterString = ORG + " = %d";
        groupField.add(ORG);
        String selectFields = "id, org, orgview, booktype, accounttable";
        if (INCOME_EDIT.equals(entityName)) {
            selectFields += ", type";
            filterString += " and type = '%s'";
            groupField.add(TYPE);
        }
        // The headers are read once with no filter, and each pass below works on a copy so the
        // same data can be scanned again for every group.
        DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityName, selectFields, null, null);
        // The grouping yields one row per distinct organisation, or per distinct organisation and
        // type for income statements.
        DataSet groupByOrgDataSet = ds.copy().groupBy(groupField.toArray(new String[0])).finish();
        while (groupByOrgDataSet.hasNext()) {
            Row row = groupByOrgDataSet.next();
            long orgId = row.getLong(ORG);
            String type = "";
            if (INCOME_EDIT.equals(entityName)) {
                type = row.getString(TYPE);
            }
            DataSet dsGroupByOrg = ds.copy().filter(String.format(filterString, orgId, type));

            // 查询财务主体下的数据集，找到主账簿下的分录数据
            List<Long> bookTypeIds = new ArrayList<>();
            // The template is an unsaved object holding only header fields; setBalanceSheet later
            // reloads its entries by the copied id.
            DynamicObject mainAccountSheet = BusinessDataServiceHelper.newDynamicObject(entityName);
            int index = 0;
            for (Row rowData : dsGroupByOrg) {
                // The first row seeds the template, and every later row whose book type counts as
                // main overwrites it, so the last main row wins. When no row is main, the first
                // row stays the template. Because of short-circuiting, isMainAccount runs a query
                // only for rows after the first.
                if (index == 0 || isMainAccount(rowData)) {
                    mainAccountSheet.set("id", rowData.get("id"));
                    mainAccountSheet.set(ORG, rowData.get(ORG));
                    mainAccountSheet.set(ORG_VIEW, rowData.get(ORG_VIEW));
                    mainAccountSheet.set(BOOK_TYPE, rowData.get(BOOK_TYPE));
                    mainAccountSheet.set(ACCTABLE, rowData.get(ACCTABLE));
                    if (INCOME_EDIT.equals(entityName)) {
                        mainAccountSheet.set(TYPE, rowData.get(TYPE));
                    }
                }
                // Every row's book type is recorded, the template's included, so none of these
                // book types is given a second header.
                bookTypeIds.add(rowData.getLong(BOOK_TYPE));
                index++;
            }
            // 处理财务主体下的数据，处理方式为：找到主账簿下的分录数据，复制给该主体下的其它账簿
            dealSheetForOrg(mainAccountSheet, bookTypeIds, entityName);
        }
    }

    /**
     * 处理财务主体下的数据
     * @param mainAccountSheet 主账簿下的报表表头
     * @param bookTypeIds 已有报表格式的账簿类型ID
     * @param entityName 实体
     */
    private boolean dealSheetForOrg(DynamicObject mainAccountSheet, List<Long> bookTypeIds, String entityName) {
        // 查询此财务主体下的所有账簿
        Map<Object, DynamicObject> accounts = BusinessDataServiceHelper.loadFromCache("gl_accountbook",
                new QFilter(ORG, "=", mainAccountSheet.getLong(ORG)).toArray());
        // 若账簿为空，return
        if (CollectionUtils.isEmpty(accounts)) {
            // An organisation without books has nothing to copy to; the method returns TRUE on
            // every path and the caller does not read the result.
            return Boolean.TRUE;
        }
        // This defaults to the balance expression entity and switches to the income one only when
        // an income header is actually created. That is enough, because dealSheetProject returns
        // at once when no header was created.
        String sheetProjectName = BALANCE_EXPRESSION_FORM_ID;
        List<DynamicObject> records = new ArrayList<>();
        // 遍历账簿
        for (Map.Entry<Object, DynamicObject> accountEntry : accounts.entrySet()) {
            DynamicObject account = accountEntry.getValue();
            // 若不在原本已存在的账簿类型ID集合内，创建新的表头数据
            // booktype，表头原数据 + 账簿数据
            long bookTypeId = account.getLong(GLField.id_("bookstype"));
            // Books with book type 0, and book types that already have a header, are skipped. For
            // example, with existing types [10, 20] and books of types 10, 20 and 30, only type 30
            // gets a new header.
            if (0 != bookTypeId && !bookTypeIds.contains(bookTypeId)) {
                DynamicObject balanceSheet = BusinessDataServiceHelper.newDynamicObject(entityName);
                balanceSheet.set(BOOK_TYPE, bookTypeId);
                // The account table comes from the book itself, not from the template.
                balanceSheet.set(ACCTABLE, account.get(GLField.id_(ACCTABLE)));
                if (INCOME_EDIT.equals(entityName)) {
                    balanceSheet.set(TYPE, mainAccountSheet.getString(TYPE));
                    sheetProjectName = INCOM_EXPRESSION_FORM_ID;
                }
                // 以主账簿的表头为蓝本，set表头与分录
                setBalanceSheet(mainAccountSheet, balanceSheet, entityName);
                records.add(balanceSheet);
            }
        }
        // 若不为空，保存复制的表头
        if (!records.isEmpty()) {
            // All new headers of the organisation are saved in one call before their expression
            // records are cloned.
            SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        }

        // 处理复制成功的报表的项目部分
        dealSheetProject(mainAccountSheet, records, sheetProjectName);
        return Boolean.TRUE;
    }

    /**
     * 处理复制成功的报表的项目部分
     * @param mainAccountSheet 主账簿报表表头数据
     * @param copyBalanceSheet 遍历出来的新建的表头实体
     * @param entityName 实体
     */
    private boolean dealSheetProject(DynamicObject mainAccountSheet, List<DynamicObject> copyBalanceSheet,
                                     String entityName) {
        // 若复制的表头为空，return
        if (CollectionUtils.isEmpty(copyBalanceSheet)) {
            return Boolean.TRUE;
        }
        // 需要新增项目的DynamicObject集合
        List<DynamicObject> records = new ArrayList<>(1000);

        // 查询原本主账簿数据的项目数据
        List<QFilter> qFilters = new ArrayList<>(4);
        // The template's expression records are found by its organisation, book type and account
        // table, plus type for income statements.
        qFilters.add(new QFilter(ORG, "=", mainAccountSheet.getLong(ORG)));
        qFilters.add(new QFilter(BOOK_TYPE, "=", mainAccountSheet.getLong(GLField.id_(BOOK_TYPE))));
        qFilters.add(new QFilter(ACCTABLE, "=", mainAccountSheet.getLong(ACCTABLE)));
        // 若为利润表，多一个类型
        if (INCOM_EXPRESSION_FORM_ID.equals(entityName)) {
            qFilters.add(new QFilter(TYPE, "=", mainAccountSheet.getString(TYPE)));
        }
        Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache(entityName,
                qFilters.toArray(new QFilter[0]));
        // When the template has no expression records, the new headers stay saved without any.
        if (CollectionUtils.isEmpty(objectDynamicObjectMap)) {
            return Boolean.TRUE;
        }

        // 遍历新复制出来的表头数据
        for (DynamicObject balanceSheet : copyBalanceSheet) {
            // 遍历原本主账簿下所有的项目设置，以此为模板克隆入新的项目设置
            // 克隆入新项目设置的数据有：组织、booktype、账表等；booktype与账表取新表头的
            for (Map.Entry<Object, DynamicObject> objectDynamicObjectEntry : objectDynamicObjectMap.entrySet()) {
                DynamicObject balanceExpression = objectDynamicObjectEntry.getValue();
                // Each new header gets one clone of every template expression. For example, 3
                // headers and 400 expressions give 1200 records, saved as 1000 and then 200.
                DynamicObject newBalanceExpression = newExpDyn(balanceExpression, balanceSheet, entityName);
                records.add(newBalanceExpression);
                // 达到1000条时汇总保存
                if (records.size() >= 1000) {
                    SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
                    records.clear();
                }
            }
        }
        // The records left over after the last full batch are saved here.
        if (!records.isEmpty()) {
            SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        }
        return Boolean.TRUE;
    }

    /**
     * 以主账簿的表头为蓝本，set到需要复制的账簿的表头上
     * @param mainAccountSheet 主账簿的表头
     * @param balanceSheet 需要复制的账簿的表头
     * @param entityName 报表实体
     */
    private void setBalanceSheet(DynamicObject mainAccountSheet, DynamicObject balanceSheet, String entityName) {
        // Only organisation and org view come from the template; the caller has already set book
        // type and account table.
        balanceSheet.set(ORG, mainAccountSheet.get(ORG));
        balanceSheet.set(ORG_VIEW, mainAccountSheet.get(ORG_VIEW));
        DynamicObjectCollection dynamicObjectCollection = balanceSheet.getDynamicObjectCollection(ENTRY_KEY);

        // 原来的表头数据
        Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache(
                new Object[] {mainAccountSheet.getLong("id")}, entityName);
        if (CollectionUtils.isEmpty(objectDynamicObjectMap)) {
            return;
        }

        for (Map.Entry<Object, DynamicObject> objectDynamicObjectEntry : objectDynamicObjectMap.entrySet()) {
            DynamicObject value = objectDynamicObjectEntry.getValue();
            DynamicObjectCollection entryDatas = value.getDynamicObjectCollection(ENTRY_KEY);
            if (CollectionUtils.isEmpty(entryDatas)) {
                continue;
            }
            // 新建分录并复制
            for (DynamicObject entryData : entryDatas) {
                // Each entry is a new object of the source entry type, and only the fields listed
                // below are copied onto it.
                DynamicObject entry = new DynamicObject(entryDatas.getDynamicObjectType());
                entry.set(BALROW_ID, entryData.getInt(BALROW_ID));
                // Balance sheets copy the asset and equity row data and referenced ids; income
                // statements copy the index and the project id.
                if (ENTITY_BALANCESHEET_EDIT.equals(entityName)) {
                    entry.set(ASSET_ROW, entryData.getInt(ASSET_ROW));
                    entry.set(ASSET_BEGIN, entryData.getString(ASSET_BEGIN));
                    entry.set(ASSET_CLOSE, entryData.getString(ASSET_CLOSE));
                    entry.set(EQUITY_ROW, entryData.getString(EQUITY_ROW));
                    entry.set(EQUITY_BEGIN, entryData.getString(EQUITY_BEGIN));
                    entry.set(EQUITY_CLOSE, entryData.getString(EQUITY_CLOSE));
                    entry.set(ASSET, entryData.getInt(GLField.id_(ASSET)));
                    entry.set(EQUITY, entryData.getInt(GLField.id_(EQUITY)));
                } else if (INCOME_EDIT.equals(entityName)) {
                    entry.set(INDEX, entryData.getInt(INDEX));
                    entry.set(PROJECT, entryData.getLong(GLField.id_(PROJECT)));
                }
                dynamicObjectCollection.add(entry);
            }
        }
    }

    /**
     * 复制主账簿的报表项目设置信息
     * @param expDyn 主账簿的表达式实体数据
     * @param balanceSheet 新表头
     * @param entityName 实体名
     * @return 新复制的实体表达式数据
     */
    private DynamicObject newExpDyn(DynamicObject expDyn, DynamicObject balanceSheet, String entityName) {
        // 需要克隆的数据的实体名设置
        DynamicObject newExpDyn = BusinessDataServiceHelper.newDynamicObject(entityName);
        // 新建表达式实体数据，复制其组织、booktype等信息
        newExpDyn.set(ORG, expDyn.get(ORG));
        // Book type and account table are taken from the new header, and every other field is
        // taken from the template expression.
        newExpDyn.set(BOOK_TYPE, balanceSheet.getLong(GLField.id_(BOOK_TYPE)));
        newExpDyn.set(BALROW_ID, expDyn.getString(BALROW_ID));
        newExpDyn.set(COLUMNKEY, expDyn.getString(COLUMNKEY));
        newExpDyn.set(ACCTABLE, balanceSheet.getLong(GLField.id_(ACCTABLE)));
        newExpDyn.set(ISTOTALROW, expDyn.get(ISTOTALROW));
        if (INCOM_EXPRESSION_FORM_ID.equals(entityName)) {
            newExpDyn.set(TYPE, expDyn.get(TYPE));
        }

        // 复制分录信息
        DynamicObjectCollection newColl = newExpDyn.getDynamicObjectCollection(ENTRY_KEY);
        DynamicObjectCollection coll = expDyn.getDynamicObjectCollection(ENTRY_KEY);
        // The entry collection is cleared first, so it holds only the copied rows.
        newColl.clear();
        if (coll.isEmpty()) {
            return newExpDyn;
        }
        for (int i = 0; i < coll.size(); ++i) {
            DynamicObject row = (DynamicObject)coll.get(i);
            DynamicObject newRow = new DynamicObject(coll.getDynamicObjectType());
            // Project and report item are copied from the source rows' reference id fields.
            newRow.set(PROJECT, row.get(GLField.id_(PROJECT)));
            newRow.set(SIGN, row.get(SIGN));
            newRow.set(FETCH_RULE, row.get(FETCH_RULE));
            newRow.set(RPTITEM, row.get(GLField.id_(RPTITEM)));
            newColl.add(newRow);
        }
        return newExpDyn;
    }


    /**
     * 判断是不是主账簿
     * @param row 本次遍历的行次
     * @return boolean
     */
    private boolean isMainAccount(Row row) {
        // A book type counts as main when a bd_accountbookstype record has this id and account
        // type "1". Each call makes one database query.
        Long bookTypeId = row.getLong(BOOK_TYPE);
        return QueryServiceHelper.exists(ENTITY_BD_ACCOUNTBOOKSTYPE,
                new QFilter("id", "=", bookTypeId), new QFilter(ACCOUNT_TYPE, "=", "1"));
    }
}
