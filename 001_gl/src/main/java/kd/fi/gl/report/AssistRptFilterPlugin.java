/*
 * Report filter plugin that filters by assist dimensions. Choosing accounts rebuilds the dimension
 * entry with one row for each assist type enabled on every chosen account, and changing a row's
 * type clears its value. The F7 pickers limit types to the allowed value types and open the value
 * list on the type's own entity. beforeQuerySetParam turns each typed row into an in filter on the
 * type's flex field and replaces the filter's flex items.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 报表过滤的核算维度分录（entryentity：fieldname 核算维度类型、value 维度值、textinput 手工录入值）：
 * 选科目后列出科目共有的核算维度，查询前把各行转成核算维度过滤（FilterInfo 的 flexFilterItems）。
 */
public class AssistRptFilterPlugin extends AbstractReportFormPlugin {
    protected static final String ENTRY = "entryentity";
    /** 有分组（组别）的基础资料：客户、供应商、物料 */
    protected static final List<String> grpEntity = Arrays.asList("bd_customer", "bd_supplier", "bd_material");

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit fieldName = this.getControl("fieldname");
        if (fieldName != null) {
            // The type picker shows only the value types from getAssistValueType, so a subclass
            // can widen it by overriding that method.
            fieldName.addBeforeF7SelectListener(evt -> evt.addCustomQFilter(new QFilter("valuetype", "in", Arrays.asList(getAssistValueType()))));
        }
        BasedataEdit value = this.getControl("value");
        if (value != null) {
            value.addBeforeF7SelectListener(evt -> {
                // The row's chosen type picks the listed entity; with no type, or a picker that is
                // not a list, the default form is kept.
                String entity = getValueEntity((DynamicObject) getModel().getValue("fieldname", evt.getRow()));
                if (entity != null && evt.getFormShowParameter() instanceof ListShowParameter) {
                    ((ListShowParameter) evt.getFormShowParameter()).setBillFormId(entity);
                }
            });
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (e.getProperty().getName()) {
            case "account":
                // Clearing the account selection keeps the current dimension rows.
                if (newValue instanceof DynamicObjectCollection && !((DynamicObjectCollection) newValue).isEmpty()) {
                    setFlexField((DynamicObjectCollection) newValue);
                }
                break;
            case "fieldname":
                // A new type makes the old value meaningless, so the value in the changed row is
                // cleared.
                getModel().setValue("value", null, e.getChangeSet()[0].getRowIndex());
                break;
            default:
                break;
        }
    }

    /**
     * 查询前：核算维度分录的每一行转成一个核算维度过滤项（维度字段 in 所选值）
     */
    protected void beforeQuerySetParam(ReportQueryParam queryParam) {
        FilterInfo filter = queryParam.getFilter();
        IDataModel model = getModel();
        List<FilterItemInfo> flexItems = new ArrayList<>();
        int rows = model.getEntryRowCount(ENTRY);
        for (int i = 0; i < rows; i++) {
            DynamicObject assistType = (DynamicObject) model.getValue("fieldname", i);
            // Rows without a type are skipped, while a row with a type but no values still adds an
            // in filter on an empty set.
            if (assistType == null) {
                continue;
            }
            FilterItemInfo item = new FilterItemInfo(assistType.getString("flexfield"), new HashSet<Object>(), "in");
            // Value type 3 goes to setAssistTxtValue, which here leaves the empty set in place.
            if ("3".equals(assistType.getString("valuetype"))) {
                setAssistTxtValue(model, i, item);
            } else {
                Set<Object> ids = new HashSet<>();
                DynamicObjectCollection values = (DynamicObjectCollection) model.getValue("value", i);
                if (values != null) {
                    // Each selected id is read from fbasedataid_id of the multi-select collection.
                    values.forEach(v -> ids.add(v.get("fbasedataid_id")));
                }
                item.setValue(ids);
            }
            flexItems.add(item);
        }
        // This replaces any flex items already on the filter; it does not merge with them.
        filter.setFlexFilterItems(flexItems);
    }

    /**
     * 可选的核算维度值类型：1 基础资料，2 辅助资料
     */
    protected String[] getAssistValueType() {
        // If a subclass adds 3, rows of that type are routed to setAssistTxtValue.
        return new String[] {"1", "2"};
    }

    /**
     * 手工录入（值类型 3）的维度行的过滤值；这里不提供该类型，不设值
     */
    protected void setAssistTxtValue(IDataModel model, int rowIndex, FilterItemInfo item) {
    }

    /**
     * 按所选科目列出核算维度：各科目都启用的维度
     */
    protected void setFlexField(DynamicObjectCollection accounts) {
        // common stays null until the first account, so it starts as that account's set and each
        // later account narrows it by intersection; accounts with {1,2,3} and {2,3,4} leave {2,3}.
        Set<Long> common = null;
        for (DynamicObject account : accounts) {
            Set<Long> assists = getAssistByAcc(account.getLong("fbasedataid_id"));
            if (common == null) {
                common = assists;
            } else {
                common.retainAll(assists);
            }
        }
        // An empty account list gives null, which becomes an empty set and clears the entry.
        setEntryEntity(common == null ? new LinkedHashSet<>() : common);
    }

    /**
     * 科目启用核算的核算维度类型id
     */
    protected Set<Long> getAssistByAcc(long accId) {
        Set<Long> result = new LinkedHashSet<>();
        // The query returns one row per check-item entry, and only entries with enaccheck set are
        // counted.
        DynamicObjectCollection cols = QueryServiceHelper.query("bd_accountview",
                "checkitementry.asstactitem assist,checkitementry.enaccheck enaccheck", new QFilter("id", "=", accId).toArray());
        for (DynamicObject col : cols) {
            if (col.getBoolean("enaccheck")) {
                result.add(col.getLong("assist"));
            }
        }
        return result;
    }

    protected Set<Long> getUnion(List<Set<Long>> assists) {
        // Merges all the sets and keeps first-seen order.
        Set<Long> union = new LinkedHashSet<>();
        assists.forEach(union::addAll);
        return union;
    }

    /**
     * 核算维度分录重建为每个核算维度类型一行
     */
    protected void setEntryEntity(Set<Long> assistTypeIds) {
        IDataModel model = getModel();
        // Existing rows and their chosen values are removed before the new rows are added.
        model.deleteEntryData(ENTRY);
        for (Long assistTypeId : assistTypeIds) {
            // createNewEntryRow returns the new row's index, and that row receives the type id.
            model.setValue("fieldname", assistTypeId, model.createNewEntryRow(ENTRY));
        }
        // updateView refreshes the entry so the rebuilt rows are shown.
        getView().updateView(ENTRY);
    }

    /**
     * 维度值所在的实体：辅助资料为 bos_assistantdata_detail，基础资料为其来源
     */
    private static String getValueEntity(DynamicObject assistType) {
        if (assistType == null) {
            return null;
        }
        // Value type 2 always lists bos_assistantdata_detail; other types use the id of their
        // valuesource object, or null when it is absent.
        if ("2".equals(assistType.getString("valuetype"))) {
            return "bos_assistantdata_detail";
        }
        DynamicObject source = assistType.getDynamicObject("valuesource");
        return source == null ? null : source.getString("id");
    }
}
