/*
 * Clears a report template's cached formula data when a cell on a balance sheet, income or cash
 * flow edit form is emptied. A static registry maps each form key to its formula entity, its entry
 * entity and its pairs of value columns. columnAt turns an edited property name into a 1-based
 * column number and records which column pair it belongs to. expressionCacheClear and doCacheClear
 * build the page cache key "rowId&column" and take the cached formula object, or load it from the
 * database when the cache has none. They then empty its entries and write it back.
 * clearAllExpressionCache drops every such key at once.
 */
package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ReportClearUtil {
    /**
     * Selects the entry of relatedColumnMap that every lookup in this instance uses.
     */
    private String formKey;

    /**
     * Report type read from the form's custom parameter "type"; it filters the database load for
     * forms other than the balance sheet.
     */
    private String projectType = "";

    // 项目变化对应列（左）位置
    private int changedProjectAt;

    // 行次变化对应列的key
    private int changedColumnAt;

    // 编辑界面key
    private static final String ENTITY_CASHFLOW_EDIT        = "gl_cashflowedit";
    private static final String ENTITY_INCOME_EDIT          = "gl_incomeedit";
    private static final String ENTITY_BALANCESHEET_EDIT    = "gl_balancesheetedit";

    private static final String KEY_RPTITEM     = "rptitem";
    private static final String KEY_ISTOTALROW  = "isTotalRow";

    // 行次表体
    private static final String KEY_balrowId    = "balrowid";
    private static final String KEY_COLUMN_KEY  = "columnkey";
    // 公用条件
    private static final String KEY_org         = "org";
    private static final String KEY_accTable    = "accounttable";
    private static final String KEY_bookType    = "booktype";

    // 表样类型参数
    private static final String KEY_REPORT_TYPE = "type";

    // 组织视图
    private static final String KEY_ORG_VIEW    = "orgview";

    // 界面key与相关联列Map
    private static HashMap<String, ReportClearInfo> relatedColumnMap = new HashMap<>(12);
    /**
     * Lookups fall back to the plain property name when this map has no "formKey_property" entry.
     */
    private static HashMap<String, String> specialKey = new HashMap<>(12);

    static {
        // The balance sheet has two column pairs, numbered 1–2 for asset and 3–4 for equity.
        relatedColumnMap.put(ENTITY_BALANCESHEET_EDIT, new ReportClearInfo(
                "gl_balancesheetexpression", "entryentity",
                new DoubleColumns("assetbegin", "assetclose", "asset"),
                new DoubleColumns("equitybegin", "equityclose", "equity")));

        // Income and cash flow share one instance, so both use columns 1–2 with "project" as the
        // project column.
        ReportClearInfo incomeClearInfo = new ReportClearInfo(
                "gl_incomeexpression", "entryentity",
                new DoubleColumns("currentperiod", "yearcount", "project"));
        relatedColumnMap.put(ENTITY_INCOME_EDIT, incomeClearInfo);
        relatedColumnMap.put(ENTITY_CASHFLOW_EDIT, incomeClearInfo);
    }

    /**
     * 构造函数
     * @param formKey   当前工具类处理的表样
     */
    public ReportClearUtil(String formKey) {
        this.formKey = formKey;

        // 默认项目变化对应的列（左）为 -1
        this.changedProjectAt = -1;
    }

    /**
     * 通过 formKey 得到表样的相应处理数据类
     * @return java bean
     */
    private ReportClearInfo getReportClearInfo() {
        return relatedColumnMap.get(formKey);
    }

    /**
     * 根据propertyChanged事件判断是否new出cache对应的动态对象并清除
     * @param e     propertiesChanged 事件
     * @param p     当前插件
     */
    public void expressionCacheClear(PropertyChangedArgs e, AbstractFormPlugin p, String balrowid) {
        // 找到具体行次列字段
        String propertyName = e.getProperty().getName();
        // 发生变化的列
        int columnKey = getReportClearInfo().columnAt(this, propertyName);

        // The report type is read on every event, so a later database load uses the current form
        // parameter.
        projectType = (String)p.getView().getFormShowParameter().getCustomParam(KEY_REPORT_TYPE);


        // A negative value means the property had no name; a name outside every pair gives 0,
        // which is not caught here.
        if (null == e || columnKey < 0) {
            return;
        }

        // 仅可处理单行问题
        ChangeData changeData = e.getChangeSet()[0];
        // Only the first change in the set is handled; any other rows in a multi-row change are
        // ignored.
        int changedRow = changeData.getRowIndex();

        // 是否因为变化清空导致的事件触发
        if (propertyName != null && (null == changeData.getNewValue() || "".equals(changeData.getNewValue()))) {
            // The row id from the given balrowid field, joined with the column number, names this
            // cell's cache entry.
            IDataModel m = p.getView().getModel();
            // 获得发生变化的行次id
            String balRowID = String.valueOf(m.getValue(balrowid, changedRow));
            // 发生变化行次行和列在界面缓存对应的key
            doCacheClear(changeData.getRowIndex(), getCachedValueKey(balRowID, columnKey), p, balrowid);
        }
    }

    /**
     * Works in two steps. It first uses the cached JSON if there is any, and otherwise loads the
     * formula from the database. It then saves the formula back with its entry collection emptied.
     * A database load reads changedColumnAt and changedProjectAt, so columnAt must have run first.
     */
    public void doCacheClear(int changedRow, String cachedValueKey, AbstractFormPlugin p, String balrowid) {
        // 找到界面缓存获取表达式动态对象字符串
        String expressionDyoStr = p.getView().getPageCache().get(cachedValueKey);
        DynamicObject expressionDyo = StringUtils.isEmpty(expressionDyoStr) ?
                loadExpressionFromDB(p.getView().getModel(), changedRow, balrowid) :
                GlFormUtil.fromDynamicString(expressionDyoStr,
                        EntityMetadataCache.getDataEntityType(getReportClearInfo().expressionMainEntity));

        // 找不到对应动态对象
        if (expressionDyo == null) {
            return;
        }
        // 处理找到表达式动态对象，情况1：从缓存找到，情况2：从数据库加载的
        // todo 若之前提交的参数中不包含 isTotalRow，那此时数据库加载的数据可能不唯一
        expressionDyo.set(getReportClearInfo().entryEntity, null);
        // The emptied object is stored under the same key, so later reads of this cell see no
        // formula entries.
        p.getView().getPageCache().put(cachedValueKey, GlFormUtil.toDynamicObjectJson(expressionDyo));
    }

    /**
     * 清空界面缓存的对应重复key
     * @param c     界面缓存
     */
    public static void clearAllExpressionCache(IPageCache c) {

        // Keys are gathered first and removed only after the scan over the cache has finished.
        Set<String> cacheToRemove = new HashSet<>(12);

        // Any key containing "&" is treated as a cell key made by getCachedValueKey.
        c.getAll().entrySet().stream()
                .filter(entry -> entry.getKey().matches(".*&.*"))
                .forEach(entry -> cacheToRemove.add(entry.getKey()));

        cacheToRemove.forEach(key -> c.remove(key));
    }

    /**
     * 直接从当前页面动态模型中得到相应对象，加载后由调用方自行处理逻辑
     * @param m     当前页面动态数据模型
     */
    private DynamicObject loadExpressionFromDB(IDataModel m, int changedRow, String balrowid) {
        // Uses the column recorded by the last columnAt call, not a parameter.
        String columnKey = changedColumnAt + "";
        String balRowID = String.valueOf(m.getValue(balrowid, changedRow));
        //构建表达式主表过滤条件
        QFilter qFilter = buildBaseDataQFilterFromModel(m, null)
                .and(new QFilter(getPropertyKey(KEY_COLUMN_KEY), "=", columnKey))
                .and(new QFilter(getPropertyKey(KEY_balrowId), "=", balRowID))
                .and(buildBaseDataQFilterFromModel(m, KEY_accTable))
                .and(buildBaseDataQFilterFromModel(m, KEY_org))
                .and(buildBaseDataQFilterFromModel(m, KEY_bookType));

        // When the row has no project item there is nothing to match, so no load is attempted.
        QFilter totalRowFilter = getTotalRowFilter(m, changedRow);

        if (null == totalRowFilter) {
            return null;
        }

        qFilter.and(totalRowFilter);

        // 仅有id可加载
        DynamicObject dyo = BusinessDataServiceHelper.loadSingleFromCache(getReportClearInfo().expressionMainEntity,
                "id",
                putReportTypeFilter(qFilter, m).toArray());

        // The first query fetches only the id. The full object is then loaded by that primary key.
        if (dyo == null) {
            return null;
        }

        return BusinessDataServiceHelper.loadSingleFromCache(dyo.getPkValue(), getReportClearInfo().expressionMainEntity);
    }

    /**
     * 获取是否 isTotalRow 对应过滤条件
     * @param m         数据模型
     * @param changedRow    增量修改行次
     */
    private QFilter getTotalRowFilter(IDataModel m, int changedRow) {
        // Reads the project column of the pair that columnAt last recorded, in the edited row.
        DynamicObject projectItem = (DynamicObject) m.getValue(
                getReportClearInfo().doubleColumnsList.get(changedProjectAt).projectRelated,
                changedRow);

        if (null == projectItem) {
            return null;
        }

        // 现金流量表适配
        if (ENTITY_CASHFLOW_EDIT.equalsIgnoreCase(m.getDataEntityType().getName())) {
            // On the cash flow form, any formula whose isTotalRow is set matches, whatever the
            // project item holds.
            return QFilter.isNotNull(KEY_ISTOTALROW);
        }

        // On the other forms, the formula's isTotalRow must equal the project item's own value.
        return new QFilter(KEY_ISTOTALROW, "=", projectItem.get(KEY_ISTOTALROW));
    }



    /**
     * 通过数据模型，获取对应属性过滤
     * @param m     数据模型
     * @param propertyKey   属性名
     */
    private QFilter buildBaseDataQFilterFromModel(IDataModel m, String propertyKey) {
        if (propertyKey == null) {
            // With no property given, returns an always-true filter that serves as the start of
            // the chain.
            return new QFilter("id", "is not null", null);
        }

        String key = getPropertyKey(propertyKey);
        // Compares against the model's "<key>_id" value. For example, "org" reads "org_id" from
        // the form.
        return new QFilter(key, "=", m.getValue(key + "_id"));
    }

    /**
     * 返回界面缓存key
     */
    private String getCachedValueKey(String balRowID, int columnKey) {
        // For example, row id "1001" and column 2 give "1001&2".
        return balRowID + "&" + columnKey;
    }

    /**
     * 针对特殊界面属性名，通过Map返回正确属性名
     * @param property  属性名
     */
    private String getPropertyKey(String property) {
        // For example, formKey "gl_incomeedit" and property "org" look up "gl_incomeedit_org".
        return specialKey.getOrDefault(formKey + "_" + property, property);
    }

    private QFilter putReportTypeFilter(QFilter curFilter, IDataModel m) {
        m.getDataEntityType().getName();

        // 对应构建不同表样报表类型过滤条件
        String projectType = this.projectType;
        QFilter res = curFilter;

        // The balance sheet template has no report type condition, so only the other forms add
        // one.
        if (!ENTITY_BALANCESHEET_EDIT.equalsIgnoreCase(m.getDataEntityType().getName())) {
            return res = curFilter.and(KEY_REPORT_TYPE, "=", projectType);
        }

        return res;
    }

    /**
     * 报表清空相应信息
     */
    private static class ReportClearInfo {
        // 表达式主实体
        protected String expressionMainEntity;
        // 表达式分录实体
        protected String entryEntity;
        // 需要处理的两列
        protected List<DoubleColumns> doubleColumnsList;

        /**
         * The varargs list holds one or more column pairs, in display order; that order decides
         * the column numbers.
         */
        public ReportClearInfo(String expressionMainEntity, String entryEntity,
                               DoubleColumns ... doubleColumns) {

            this.expressionMainEntity = expressionMainEntity;
            this.entryEntity = entryEntity;

            this.doubleColumnsList = new ArrayList<>(2);
            Arrays.stream(doubleColumns)
                    .forEach(c -> doubleColumnsList.add(c));
        }


        /**
         * 根据特定界面属性名，判断其位于第几列（从1开始）
         * 属性名为空返回-1，不属于相关列返回0
         * @param util  该工具类
         * @param column    属性名
         */
        public int columnAt(ReportClearUtil util, String column) {
            // Returns -1 only for a null name.
            if (column == null) {
                return -1;
            }

            // Each pair takes two numbers: the left column is odd and the right one is even.
            int columnKey = 1;
            for (DoubleColumns columns : doubleColumnsList) {
                // 每次处理增量行次，都意味着有一次修改行次操作，存储更新一次修改行次
                util.changedProjectAt = doubleColumnsList.indexOf(columns);
                // Example for the balance sheet: "equityclose" misses pair 0 (columns 1–2), then
                // matches the right column of pair 1 and returns 4, with changedProjectAt set to
                // 1.
                if (columns.columnLeft.equals(column)) {
                    return util.changedColumnAt = columnKey;
                } else if (columns.columnRight.equals(column)) {
                    ++columnKey;
                    return util.changedColumnAt = columnKey;
                }

                // Skips past both columns of the pair that did not match.
                columnKey += 2;
            }

            // When nothing matches, changedProjectAt is left at the last pair's index.
            return 0;
        }
    }

    /**
     * 两列一行的两列，要处理的是之间存在的关系
     */
    private static class DoubleColumns {
        /**
         * Property name of the pair's first (odd-numbered) value column.
         */
        protected String columnLeft;
        protected String columnRight;
        /**
         * Property name of the row's project item, whose isTotalRow value helps pick the formula.
         */
        protected String projectRelated;

        public DoubleColumns(String columnLeft, String columnRight, String projectRelated) {
            this.columnLeft = columnLeft;
            this.columnRight = columnRight;
            this.projectRelated = projectRelated;
        }
    }
}
