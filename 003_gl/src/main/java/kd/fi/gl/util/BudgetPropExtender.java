/*
 * Adds an accounting-type value to report detail rows whose organization and book type have
 * budgeting enabled. extend times extendInternal. extendInternal checks that the row type has
 * account, org_id and booktype_id properties, then loads the budget flag for each distinct account
 * book into an org-by-book-type table. It keeps the rows whose flag is true, clones the
 * accountingtype property from the full report type as entries.accountingtype, registers it on the
 * rows' type, and fills each kept row from its account. It returns false when the collection is
 * empty, the properties are missing or no row is budget-enabled.
 */
package kd.fi.gl.util;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.List;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.logging.LogFactory;
import kd.bos.util.ThreadLocals;
import kd.fi.bd.util.PerformanceWatch;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;

/**
 * 为启用预算的账簿对应的报表明细行追加“核算类型”字段，并按科目计算其值。
 */
public class BudgetPropExtender {
    private static final ThreadLocal<BeforeCreateListColumnsArgs> columnsArgsThreadLocal = ThreadLocals.create();

    private static final String VISIBLE = "visible";

    private static final String ENTRIES_ACCOUNT = "entries.account";
    private static final String ENTRIES_ACCOUNTINGTYPE = "entries.accountingtype";
    private static final String ORG_ID = "org_id";
    private static final String BOOKTYPE_ID = "booktype_id";

    /**
     * 报表查询出来的明细行
     */
    private final DynamicObjectCollection queryCol;
    /**
     * 报表执行类的全量MainEntityType（报表字段全集）
     */
    private final MainEntityType fullEntityType;


    /**
     * Created with the class name and used only to time the extend call.
     */
    private final PerformanceWatch watcher;

    /**
     * Set by initProperites; batchLoadBudgetStatus reads rows through these, so they must be
     * resolved first.
     */
    private DynamicProperty orgProperty;
    private DynamicProperty bookTypeProperty;

    public BudgetPropExtender(DynamicObjectCollection queryCol, MainEntityType fullEntityType) {
        this.queryCol = queryCol;
        this.fullEntityType = fullEntityType;

        this.watcher = new PerformanceWatch(this.getClass(), this.getClass().getName(), true);
    }

    /**
     * Starts the watcher, runs extendInternal, stops the watcher and passes its result through.
     */
    public boolean extend() {
        watcher.start("extend");

        boolean result = this.extendInternal();

        watcher.stop();

        return result;
    }

    public boolean extendInternal() {
        // The new field is registered on this shared row type, but values are written only to
        // budget-enabled rows, so the other rows keep no value in it.
        MainEntityType entityType = (MainEntityType) this.queryCol.getDynamicObjectType();
        // Returns false before any account-system lookup when the query returned no rows or when
        // any of the three required properties is absent.
        if (this.queryCol.isEmpty() || !this.matchProperties(entityType)) {
            return fail();
        }

        // Must run before batchLoadBudgetStatus, whose mapping lambda dereferences orgProperty and
        // bookTypeProperty.
        initProperites();

        Table<Long, Long, Boolean> orgBooktypeStatusTable = this.batchLoadBudgetStatus(queryCol);
        List<DynamicObject> budgetEnableRows = this.filterBudgetEnableRows(queryCol, orgBooktypeStatusTable);
        if (budgetEnableRows.isEmpty()) {
            return fail();
        }

        /**
         * 构造“核算类型”字段
         */
        DynamicSimpleProperty accountingTypeProperty = this.buildAccountingTypeProperty(fullEntityType);

        /**
         * 向查询结果的MainEntityType 追加字段
         */
        entityType.registerSimpleProperty(accountingTypeProperty);

        // Each kept row gets the string derived from its own entries.account value, written with
        // setValueFast on the new property.
        for (DynamicObject budgetEnableRow : budgetEnableRows){
            String accountingType = parseAccountingType(budgetEnableRow);

            accountingTypeProperty.setValueFast(budgetEnableRow, accountingType);
        }
        return true;
    }

    private void initProperites() {
        this.orgProperty = queryCol.getDynamicObjectType().getProperty(ORG_ID);
        this.bookTypeProperty = queryCol.getDynamicObjectType().getProperty(BOOKTYPE_ID);

    }

    /**
     * 查询会计核算系统， 并将结果构造成table
     * 其中 ，第一层key是组织id， 第二层key是账簿类型id， value是预算启用的状态
     *
     * @param queryCol 报表查询结果
     */
    private Table<Long, Long, Boolean> batchLoadBudgetStatus(DynamicObjectCollection queryCol) {
        // One account-system lookup per row; distinct then drops books that are equal under
        // AccountBookInfo.equals, so repeated org and book-type pairs reach the table as one
        // entry.
        return queryCol.stream()

                .map(row -> {
                    Long orgId = (Long) orgProperty.getValueFast(row);

                    Long bookTypeId = (Long) bookTypeProperty.getValueFast(row);
                    AccountBookInfo book = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
                    return book;
                })

                /**
                 * 去重
                 */
                .distinct()

                /**
                 * 归整为二维表
                 */
                .collect(Collector.of(HashBasedTable::create
                    , (table, book) -> {  Boolean b = table.put( book.getOrgId(), book.getBookTypeId(), book.isBudget()); }
                    , (left, right)-> {
                        // When partial tables are merged, entries from the right table overwrite
                        // equal org and book-type keys in the left one.
                        left.putAll(right);
                        return left;
                    }
                    , Collector.Characteristics.CONCURRENT));
    }

    private boolean fail() {
        return false;
    }

    /**
     * 构造“核算类型”字段
     * @param fullEntityType 报表执行类的全量MainEntityType
     */
    private DynamicSimpleProperty buildAccountingTypeProperty(MainEntityType fullEntityType) {
        try {
            // Copying the full report type's accountingtype property keeps its settings, and
            // renaming it to entries.accountingtype matches the entries.account naming. A failed
            // clone is logged and rethrown unchecked, which aborts extend.
            DynamicSimpleProperty property   = (DynamicSimpleProperty)fullEntityType.findProperty("accountingtype").clone();
            property.setName(ENTRIES_ACCOUNTINGTYPE);
            return property;
        } catch (CloneNotSupportedException e) {
            LogFactory.getLog(this.getClass()).error("clone failed", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * All three must exist: the account drives the value, and org and book type key the budget
     * table.
     */
    private boolean matchProperties(MainEntityType entityType) {
        return entityType.findProperty(ENTRIES_ACCOUNT) != null
                && entityType.findProperty(ORG_ID) != null
                && entityType.findProperty(BOOKTYPE_ID) != null;
    }

    /**
     * 从查询结果中筛选出启用预算的行
     */
    private List<DynamicObject> filterBudgetEnableRows(DynamicObjectCollection queryCol, Table<Long, Long, Boolean> bugetEnableTable){
        // Properties are taken from the first row's type, so every row is read as that type; the
        // caller has already rejected an empty collection.
        DynamicObjectType objectType = queryCol.get(0).getDynamicObjectType();

        DynamicProperty orgProp = objectType.getProperty("org_id");
        DynamicProperty bookTypeProp = objectType.getProperty("booktype_id");

        // A row is kept when the table holds true for its org id and book-type id, for example org
        // 1 with book type 2 whose book reports isBudget true.
        return queryCol.stream()
                .filter(row -> bugetEnableTable.get(orgProp.getValueFast(row), bookTypeProp.getValueFast(row)))
                .collect(Collectors.toList());
    }


    /**
     * Reads the row's account object and lets AccountUtils derive the accounting-type string from
     * it.
     */
    private static String parseAccountingType(DynamicObject rowDyn){
        DynamicObject accountDyn = rowDyn.getDynamicObject(ENTRIES_ACCOUNT);

        return AccountUtils.parseAccountingType(accountDyn);
    }

}
