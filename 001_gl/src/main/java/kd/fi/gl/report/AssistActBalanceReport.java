/*
 * Report form plugin for the assist balance report, which handles drill-down from a row into the
 * subsidiary ledger and the showing or hiding of report columns. At initialize it registers a
 * hyperlink listener on reportlistap, so a click on a non-blank account number opens
 * gl_rpt_subsidiaryledger in a new main tab. The filter for that report is built from the current
 * query filter plus the clicked row's dimension value, account and currency. After columns are
 * created, it hides foreign-amount and currency columns for base-currency queries, and quantity
 * columns when showqty is off. Changing fieldname, or creating new data, recomputes which
 * entryentity rows enable textinput and whether that column shows.
 */
package kd.fi.gl.report;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.util.CommonAssistUtil;

/**
 * description:辅助余额表报表插件
 */
public class AssistActBalanceReport extends AbstractReportFormPlugin {
    /**
     * Key of the dimension field in entryentity rows; propertyChanged uses it to decide when
     * textinput visibility must be recomputed.
     */
    private static final String FIELD_NAME = "fieldname";

    @Override
    public void initialize() {
        super.initialize();
        // Registered once here, so every later hyperlink click on the report list is routed
        // through this single listener.
        addGridClickListners();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        if (FIELD_NAME.equals(propName)) {
            //如果修改为[自定义核算项]，则文本框框显示为可用
            setVisibleAssistEntry();
        }
    }

    private void addGridClickListners() {
        ReportList control = (ReportList) getControl("reportlistap");
        control.addHyperClickListener(e -> {
            String name = e.getFieldName();
            // The clicked row is taken as the model's current row of reportlistap, and its data is
            // then read from the report model by that index.
            int rowIndex = getModel().getEntryCurrentRowIndex("reportlistap");
            DynamicObject rowDyn = control.getReportModel().getRowData(rowIndex);
            if ("accountnumber".equals(name)) {
                String number = rowDyn.getString("accountnumber");
                // A null or whitespace-only account number opens nothing, so the drill-down only
                // runs for rows that carry an account.
                if (null != number && !"".equals(number.trim())) {
                    showSubsiDiaryRpt(rowDyn);
                }
            }
        });
    }

    /**
     * If getSubsiDiaryQueryParam returns null, it has already shown a tip and no form opens. The
     * accounttable id comes from this form's model, while the query filter comes from the copied
     * report filter.
     */
    private void showSubsiDiaryRpt(DynamicObject rowDyn) {
        // 科目明细表
        ReportShowParameter parameter = new ReportShowParameter();
        parameter.setFormId("gl_rpt_subsidiaryledger");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 带入过滤条件
        ReportQueryParam queryParam = getSubsiDiaryQueryParam(rowDyn);
        if (queryParam != null) {
            // 同时把过滤条件也记录下来
            parameter.setQueryParam(queryParam);
            parameter.setCustomParam("accounttable", ((DynamicObject)getModel().getValue("accounttable")).getString("id"));
            getView().showForm(parameter);
        }
    }

    /**
     * Copies every current filter item with its property, value and compare type, then adds the
     * row's flex dimension item, the account id and the currency id. Returns null after showing a
     * tip when the row's flexfield matches no entryentity row or the filter has no accounttable.
     */
    private ReportQueryParam getSubsiDiaryQueryParam(DynamicObject rowDyn) {
        FilterInfo filter = new FilterInfo();
        //原始过滤条件传递
        List<FilterItemInfo> items = getQueryParam().getFilter().getFilterItems();
        for (FilterItemInfo item : items) {
            filter.addFilterItem(item.getPropName(), item.getValue(), item.getCompareType());
        }
        //核算项过滤传递
        List<FilterItemInfo> flexFilter = filter.getFlexFilterItems();

        if (rowDyn.get("assvalname") != null) {
            String flexField = rowDyn.getString("flexfield");
            DynamicObject fieldDyn = getDynByFlex(flexField);
            if (fieldDyn == null) {
                getView().showTipNotification(
                        ResManager.loadKDString("当前行维度与过滤条件维度匹配不上，无法联查", "AssistActBalanceReport_0", "fi-gl-formplugin"));
                return null;
            }
            // A dimension whose valuetype is "3" is filtered by the row's displayed text. Any
            // other dimension is filtered by the numeric id parsed from assid, e.g. "1001" becomes
            // 1001L. A non-numeric assid would throw NumberFormatException.
            if ("3".equals(fieldDyn.getString("valuetype"))) {
                String ass = (String) rowDyn.get("assvalname");
                HashSet<Object> vals = new HashSet<>();
                vals.add(ass);
                flexFilter.add(new FilterItemInfo(flexField, vals, "in"));
            } else {
                String ass = (String) rowDyn.get("assid");
                HashSet<Long> vals = new HashSet<>();
                if (ass != null && !ass.isEmpty()) {
                    vals.add(Long.parseLong(ass));
                } else // 如果有辅助核算项为空的，也能进去正常查询登账明细
                {
                    // A null value set replaces the single-id set, so rows with an empty assid
                    // still add a flex item for that dimension.
                    vals = null;
                }
                flexFilter.add(new FilterItemInfo(flexField, vals, "in"));
            }
        }
        filter.setFlexFilterItems(flexFilter);

        if (rowDyn.get("accountid") != null) {
            // The account is resolved by number rather than by the row's accountid. It queries
            // bd_accountview by number, by the accounttable id from the copied filter, and by the
            // org base-data filter built from this model's org_id. The returned id becomes the
            // account filter item.
            QFilter faccountNumber = new QFilter("number", "=", rowDyn.getString("accountnumber"));
            long orgId = (long) getModel().getValue("org_id");
            QFilter fid = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);
            DynamicObject accountTableDyn = (DynamicObject) filter.getValue("accounttable");
            if (accountTableDyn == null) {
                getView().showTipNotification(
                        ResManager.loadKDString("科目表不能为空", "AssistActBalanceReport_1", "fi-gl-formplugin"));
                return null;
            }
            QFilter faccountType = new QFilter("accounttable","=", accountTableDyn.getLong("id"));
            DynamicObject accountDyn = QueryServiceHelper.queryOne("bd_accountview", "id",
                    new QFilter[] {faccountNumber, faccountType, fid});
            filter.addFilterItem("account", accountDyn.getLong("id"));
        }
        if (rowDyn.get("currencyid") != null) {
            // currencyid holds a DynamicObject, and its id becomes the currency filter item of the
            // linked report.
            DynamicObject currencyDyn = (DynamicObject) rowDyn.get("currencyid");
            filter.addFilterItem("currency", currencyDyn.getLong("id"));
        }

        ReportQueryParam queryParam = new ReportQueryParam();
        queryParam.setFilter(filter);
        // filter is already attached to queryParam, so whatever the helper adds to filter is part
        // of the returned parameter.
        CommonAssistUtil.addComassitHyperParam(getQueryParam(), rowDyn, filter);
        return queryParam;
    }

    /**
     * Scans entryentity rows in order, skips rows with no fieldname, and returns the first field
     * whose flexfield equals the argument, or null if none matches.
     */
    private DynamicObject getDynByFlex(String flexField) {
        DynamicObjectCollection coll = getModel().getEntryEntity("entryentity");
        for (DynamicObject row : coll) {
            DynamicObject fieldDyn = row.getDynamicObject("fieldname");
            if (Objects.isNull(fieldDyn)) {
                continue;
            }
            String rowFlex = fieldDyn.getString("flexfield");
            if (flexField.equals(rowFlex)) {
                return fieldDyn;
            }
        }
        return null;
    }

    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
        FilterInfo filter = event.getQueryParam().getFilter();
        // The currency filter is either "basecurrency" or an id string. For example, "7" with a
        // book base currency of 7L counts as base currency. A null currency leaves the flag false,
        // so no currency-based hiding happens.
        String currency = filter.getString("currency");
        AccountBookInfo book = AccSysUtil.getBookFromAccSys(filter.getLong("org"), filter.getLong("booktype"));
        Long baseCurrency = book.getBaseCurrencyId();
        boolean isBaseCurrency = false;
        if (currency != null) {
            isBaseCurrency = "basecurrency".equals(currency) || currency.equals(baseCurrency.toString());
        }
        // The same flag controls both hiding the currencyid column and hiding the foreign ("for")
        // amount columns.
        setColumnVisible(event.getColumns(), isBaseCurrency, isBaseCurrency,filter.getBoolean("showqty"));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //如果修改为[自定义核算项]，则文本框框显示为可用
        setVisibleAssistEntry();
    }

    /*
     * 功能 描述：如果捆绑了自定义核算项，则文本框显示为可用
     */
    private void setVisibleAssistEntry() {
        // Each row whose field has valuetype "3" gets textinput enabled, and the column is shown
        // only if at least one such row exists. Other rows are not disabled here.
        IDataModel model = getModel();
        IFormView view = getView();
        int size = model.getEntryRowCount("entryentity");
        boolean isManualAssist = false;
        for (int i = 0;i < size;i++) {
            DynamicObject fieldNameDyn = (DynamicObject) model.getValue(FIELD_NAME,i);
            if (fieldNameDyn != null && "3".equals(fieldNameDyn.getString("valuetype"))) {
                isManualAssist = true;
                view.setEnable(true,i,new String[] {"textinput"});
            }
        }
        view.setVisible(isManualAssist,new String[] {"textinput"});
    }

    /**
     * Quantity column keys; only these are hidden when quantities are off, even if another key
     * also ends in "qty".
     */
    private static final String[] Qty_List = new String[] {"measureunit","yearbeginqty","periodbeginqty","debitqty",
            "creditqty","yeardebitqty","yearcreditqty","endqty"};

    /**
     * Walks the columns recursively through ReportColumnGroup children. currencyid is set hidden
     * or shown by the flag. "for" and quantity columns are only ever set hidden, and any other
     * column keeps its state.
     */
    private void setColumnVisible(List<AbstractReportColumn> columns, boolean showCurrencyColumn, boolean isBaseCurrency,
            boolean showQty) {
        for (AbstractReportColumn column : (List<AbstractReportColumn>) columns) {
            if (column instanceof ReportColumn) {
                ReportColumn col = (ReportColumn) column;
                String key = col.getFieldKey();
                if (key.equals("currencyid")) {
                    col.setHide(showCurrencyColumn);
                } else {
                    // When isBaseCurrency is true, keys ending in "for" (for example debitfor) are
                    // hidden. When it is false they are left untouched.
                    if (isBaseCurrency && key.endsWith("for")) {
                        col.setHide(isBaseCurrency);
                    } else if (!showQty&&(key.endsWith("qty") || key.equals("measureunit"))
                            && java.util.Arrays.asList(Qty_List).contains(key)) {
                        // Reached only when showQty is false, so this always hides the column.
                        col.setHide(!showQty);
                    }
                }
            } else if (column instanceof ReportColumnGroup) {
                ReportColumnGroup colGroup = (ReportColumnGroup) column;
                setColumnVisible(colGroup.getChildren(), showCurrencyColumn, isBaseCurrency,showQty);
            }
        }
    }
}
