/*
 * Drives a cash flow statement report form. It checks and formats the query filter, and it
 * reshapes each batch of result rows: names are indented by level, first-level items get ordinal
 * prefixes, and repeated item and org cells are blanked. It also turns amount cells into
 * drill-down links. A click opens an account balance report (by period or daily) for cash,
 * cash-equivalent or profit rows, or else the cash flow list filtered by item, dates, org, assist
 * groups and common assist values. packageData and the hyperlink listener share the isShowAccBal
 * and isShowCFItem rules. The prefix counter and exported item names live in the distributed
 * report cache under the page id: verifyQuery and beforeItemClick reset them and processRowData
 * carries them across batches.
 */
package kd.fi.gl.report;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.FormatShowFilterEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.comassist.service.ComAssistTableService;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.util.GLUtil;

public class CashFlowFormRpt extends AssistRptFilterPlugin {
    /**
     * Thirty-nine localized ordinal prefixes, indexed by getNumber with the running counter modulo
     * the array length, so a fortieth first-level item wraps back to the first prefix.
     */
    private String[] numberPrefixes = {
            ResManager.loadKDString("一、", "CashFlowFormRpt_0", "fi-gl-formplugin", new Object[0]),
            ResManager.loadKDString("二、", "CashFlowFormRpt_1", "fi-gl-formplugin", new Object[0]),
            ResManager.loadKDString("三、", "CashFlowFormRpt_2", "fi-gl-formplugin", new Object[0]),
            ResManager.loadKDString("四、", "CashFlowFormRpt_3", "fi-gl-formplugin", new Object[0]),
            ResManager.loadKDString("五、", "CashFlowFormRpt_4", "fi-gl-formplugin", new Object[0]),
            ResManager.loadKDString("六、", "CashFlowFormRpt_5", "fi-gl-formplugin", new Object[0]),
            ResManager.loadKDString("七、", "CashFlowFormRpt_6", "fi-gl-formplugin", new Object[0]),
            ResManager.loadKDString("八、", "CashFlowFormRpt_7", "fi-gl-formplugin", new Object[0]),
            ResManager.loadKDString("九、", "CashFlowFormRpt_8", "fi-gl-formplugin", new Object[0]),
            ResManager.loadKDString("十、", "CashFlowFormRpt_9", "fi-gl-formplugin", new Object[0]),
            ResManager.loadKDString("十一、", "CashFlowFormRpt_10", "fi-gl-formplugin", new Object[0]),
            ResManager.loadKDString("十二、", "CashFlowFormRpt_11", "fi-gl-formplugin", new Object[0]),
            ResManager.loadKDString("十三、", "CashFlowFormRpt_12", "fi-gl-formplugin", new Object[0]),
            ResManager.loadKDString("十四、", "CashFlowFormRpt_13", "fi-gl-formplugin", new Object[0]),
            ResManager.loadKDString("十五、", "CashFlowFormRpt_14", "fi-gl-formplugin", new Object[0]),
            ResManager.loadKDString("十六、", "CashFlowFormRpt_15", "fi-gl-formplugin", new Object[0]),
            ResManager.loadKDString("十七、", "CashFlowFormRpt_16", "fi-gl-formplugin", new Object[0]),
            ResManager.loadKDString("十八、", "CashFlowFormRpt_17", "fi-gl-formplugin", new Object[0]),
            ResManager.loadKDString("十九、", "CashFlowFormRpt_18", "fi-gl-formplugin", new Object[0]),
            ResManager.loadKDString("二十、", "CashFlowFormRpt_19", "fi-gl-formplugin", new Object[0]),
            ResManager.loadKDString("二十一、", "CashFlowFormRpt_20", "fi-gl-formplugin", new Object[0]),
            ResManager.loadKDString("二十二、", "CashFlowFormRpt_21", "fi-gl-formplugin", new Object[0]),
            ResManager.loadKDString("二十三、", "CashFlowFormRpt_22", "fi-gl-formplugin", new Object[0]),
            ResManager.loadKDString("二十四、", "CashFlowFormRpt_23", "fi-gl-formplugin", new Object[0]),
            ResManager.loadKDString("二十五、", "CashFlowFormRpt_24", "fi-gl-formplugin", new Object[0]),
            ResManager.loadKDString("二十六、", "CashFlowFormRpt_25", "fi-gl-formplugin", new Object[0]),
            ResManager.loadKDString("二十七、", "CashFlowFormRpt_26", "fi-gl-formplugin", new Object[0]),
            ResManager.loadKDString("二十八、", "CashFlowFormRpt_27", "fi-gl-formplugin", new Object[0]),
            ResManager.loadKDString("二十九、", "CashFlowFormRpt_28", "fi-gl-formplugin", new Object[0]),
            ResManager.loadKDString("三十、", "CashFlowFormRpt_29", "fi-gl-formplugin", new Object[0]),
            ResManager.loadKDString("三十一、", "CashFlowFormRpt_30", "fi-gl-formplugin", new Object[0]),
            ResManager.loadKDString("三十二、", "CashFlowFormRpt_31", "fi-gl-formplugin", new Object[0]),
            ResManager.loadKDString("三十三、", "CashFlowFormRpt_32", "fi-gl-formplugin", new Object[0]),
            ResManager.loadKDString("三十四、", "CashFlowFormRpt_33", "fi-gl-formplugin", new Object[0]),
            ResManager.loadKDString("三十五、", "CashFlowFormRpt_34", "fi-gl-formplugin", new Object[0]),
            ResManager.loadKDString("三十六、", "CashFlowFormRpt_35", "fi-gl-formplugin", new Object[0]),
            ResManager.loadKDString("三十七、", "CashFlowFormRpt_36", "fi-gl-formplugin", new Object[0]),
            ResManager.loadKDString("三十八、", "CashFlowFormRpt_37", "fi-gl-formplugin", new Object[0]),
            ResManager.loadKDString("三十九、", "CashFlowFormRpt_38", "fi-gl-formplugin", new Object[0])};
    private static final Log logger = LogFactory.getLog(CashFlowFormRpt.class);
    public static final String EXPORTEXCEL = "exportexcel";
    public static final String COUNT = "count";
    public static final String EXPORT_ITEM_MAP = "exportItemMap";
    /**
     * Shared report cache whose keys are the page id followed by "count" or "exportItemMap", so
     * separate processRowData calls for one page continue the same numbering.
     */
    private DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.report);

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject eventObject) {
        // Calls the parent first so its listeners are registered before this form adds the
        // hyperlink, toolbar and label listeners.
        super.registerListener(eventObject);
        ReportList control = (ReportList)this.getControl("reportlistap");
        FilterInfo filter = this.getQueryParam().getFilter();
        // These four flags are copied into locals here, so every click uses these values; only
        // showcomassist is read from the captured filter object at click time.
        boolean isQueryByPeriod = filter.getBoolean("isquerybyperiod");
        boolean isShowAssist = filter.getBoolean("showassist");
        boolean isUnShowInsideCf = filter.getBoolean("unshowinsidecf");
        boolean isOnlyShowInsideCf = filter.getBoolean("onlyshowinsidecf");
        control.addHyperClickListener((e) -> {
            // The clicked row is the model's current entry row of the report list, so the
            // hyperlink event itself carries only the column name.
            int rowIndex = this.getModel().getEntryCurrentRowIndex("reportlistap");
            IReportListModel listModel = control.getReportModel();
            DynamicObject rowData = listModel.getRowData(rowIndex);
            String name = e.getFieldName();
            String number = rowData.getString("number");
            String cfItemName = rowData.getString("name");
            long orgId = rowData.getLong("orgid_id");
            // A null map stands for no common assist values; isShowCFItem treats it the same as an
            // empty map.
            Map<String, Long> comassistVals = filter.getBoolean("showcomassist") ? this.getComassistVals(rowData) : null;
            Set<Long> assgrpSet = new HashSet(8);
            if (isShowAssist) {
                // With assists shown, one item spans consecutive rows, one per assist group. A row
                // whose predecessor has the same number is a detail row and passes only its own
                // group. Otherwise the clicked row heads the block and the groups of the rows that
                // follow it are gathered.
                if (rowIndex != 1 && number.equals(listModel.getRowData(rowIndex - 1).getString("number"))) {
                    assgrpSet.add(rowData.getLong("assgrp_id"));
                } else {
                    // collect the assist groups of the following rows with the same item number
                    int rowCount = listModel.getRowCount();
                    for (int i = rowIndex + 1; i < rowCount; ++i) {
                        DynamicObject row = listModel.getRowData(i);
                        if (!number.equals(row.getString("number"))) {
                            break;
                        }

                        assgrpSet.add(row.getLong("assgrp_id"));
                    }
                }
            } else if (isUnShowInsideCf || isOnlyShowInsideCf) {
                // Without assist rows but with one of the internal cash flow toggles, the list is
                // restricted to the assist groups whose counterparties are internal.
                assgrpSet = this.getIntAssgrp(filter, orgId, rowData.getLong("cfitemid_id"));
            }

            boolean isleaf = rowData.getBoolean("isleaf");
            // Named profit rows are checked first and "{" numbers second; both open a balance
            // report, by period or daily, before the cash flow list path is considered.
            if (cfItemName != null && rowData.getBoolean("isprefit")) {
                if (isQueryByPeriod) {
                    this.showAccountBalance(cfItemName, rowData);
                } else {
                    this.showDailyAccountBalance(cfItemName, rowData);
                }
            } else if (this.isShowAccBal(number)) {
                if (isQueryByPeriod) {
                    this.showAccountBalance(cfItemName, rowData);
                } else {
                    this.showDailyAccountBalance(cfItemName, rowData);
                }
            } else if (this.isShowCFItem(number, orgId, assgrpSet.size() == 0 ? 0L : (Long)assgrpSet.iterator().next(), isleaf, comassistVals)) {
                this.showCFItem(number, name, orgId, assgrpSet, rowData, filter, comassistVals);
            }

        });
        // The toolbar listener feeds itemClick and beforeItemClick, and the label listeners feed
        // click, which switches between period and date mode.
        this.addItemClickListeners(new String[]{"toolbarap"});
        this.addClickListeners(new String[]{"labelperiod", "labeldate"});
    }

    // Assist groups of the cash flow item whose customer, supplier, partner or org values are internal
    private Set<Long> getIntAssgrp(FilterInfo filter, long orgId, long cfItemId) {
        // Keys are the value sources customer, supplier, business partner and org, and each maps
        // to the flexfield names that assist types of that source use inside assist group JSON.
        Map<String, List<String>> flexfieldMap = this.getBaseFlwxfield();
        List<String> customerFlexfield = (List)flexfieldMap.getOrDefault("bd_customer", new ArrayList());
        List<String> supplierFlexfield = (List)flexfieldMap.getOrDefault("bd_supplier", new ArrayList());
        List<String> bizpartnerFlexfield = (List)flexfieldMap.getOrDefault("bd_bizpartner", new ArrayList());
        List<String> orgresultFlexfield = (List)flexfieldMap.getOrDefault("bos_org", new ArrayList());
        List<String> allFlexfield = new ArrayList(customerFlexfield);
        allFlexfield.addAll(supplierFlexfield);
        allFlexfield.addAll(bizpartnerFlexfield);
        allFlexfield.addAll(orgresultFlexfield);
        Set<Long> intCustomer = new HashSet(16);
        Set<Long> intSupplier = new HashSet(16);
        Set<Long> intBizpartner = new HashSet(16);
        Set<Long> intOrgresult = new HashSet(16);
        Map<Long, Set<Long>> baseId2AssgrpId = new HashMap(16);
        List<QFilter> list = new ArrayList(8);
        // The row's own org is used when present; rows with org id 0 fall back to the org chosen
        // in the filter.
        list.add(new QFilter("org", "=", orgId == 0L ? filter.getLong("org") : orgId));
        list.add(new QFilter("booktype", "=", filter.getLong("booktype")));
        // Cash flow records refer to the item by its master id, so the clicked item id is
        // translated through the cached item first.
        DynamicObject cashflow = BusinessDataServiceHelper.loadSingleFromCache(cfItemId, "gl_cashflowitem", "masterid");
        list.add(new QFilter("cfitem", "=", cashflow.getLong("masterid")));
        list.add(new QFilter("assgrp", "!=", 0L));
        list.add(new QFilter("currency", "=", filter.getLong("currency")));
        // In period mode both ends are the start period; in date mode each end becomes the period
        // containing datebegin or dateend when such a period exists.
        Long periodId = filter.getLong("startperiod");
        Long periodEndId = periodId;
        if (!filter.getBoolean("isquerybyperiod")) {
            DynamicObject periodBegin = GLUtil.getPeriodByDate(filter.getDate("datebegin"), filter.getLong("periodtype"));
            if (periodBegin != null) {
                periodId = periodBegin.getLong("id");
            }

            DynamicObject periodEnd = GLUtil.getPeriodByDate(filter.getDate("dateend"), filter.getLong("periodtype"));
            if (periodEnd != null) {
                periodEndId = periodEnd.getLong("id");
            }
        }

        // The records are bounded by three period conditions: the end period lies after the start
        // period, the period is at most the end period, and the period is at least the start id
        // rounded down to a multiple of GLUtil.TYPE_PERIOD_L.
        list.add(new QFilter("endperiod", "in", PeriodUtil.getPeriodIds(">", periodId)));
        list.add(new QFilter("period", "<=", periodEndId));
        list.add(new QFilter("period", ">=", periodId / GLUtil.TYPE_PERIOD_L * GLUtil.TYPE_PERIOD_L));
        // Sorting by assgrp puts rows of the same group next to each other, which the loop relies
        // on to parse each group's values once.
        DataSet ds = QueryServiceHelper.queryDataSet("CashFlowFormRpt", "gl_cashflow", "assgrp,assgrp.assvals", (QFilter[])list.toArray(new QFilter[0]), "assgrp");
        Throwable primaryError = null;

        try {
            long assgrp = 0L;
            for (Row row : ds) {
                // Consecutive duplicates are skipped; for groups 5, 5, 7 the JSON is parsed only
                // for 5 and 7.
                if (assgrp != 0L && assgrp == row.getLong("assgrp")) {
                    continue;
                }

                assgrp = row.getLong("assgrp");
                // assvals holds a JSON object from flexfield name to base data id; a null or blank
                // value yields null and the row adds nothing.
                Map<String, Object> assgrpValueMap = this.getAssgrpValueMap(row.getString("assgrp.assvals"));
                if (assgrpValueMap != null) {
                    for (Map.Entry<String, Object> entry : assgrpValueMap.entrySet()) {
                        String flexfield = entry.getKey();
                        if (allFlexfield.contains(flexfield)) {
                            // The value goes through toString before parsing, so ids stored as
                            // JSON numbers or strings both become a long.
                            long value = Long.parseLong(entry.getValue().toString());
                            // Reverse index from base data id to every assist group that contains
                            // it, used at the end to turn the internal ids back into groups.
                            baseId2AssgrpId.compute(value, (k, v) -> {
                                if (v == null) {
                                    v = new HashSet(16);
                                }

                                v.add(row.getLong("assgrp"));
                                return v;
                            });
                            // The first list containing the flexfield wins; anything left over
                            // belongs to the org list, since allFlexfield is the union of the
                            // four.
                            if (customerFlexfield.contains(flexfield)) {
                                intCustomer.add(value);
                            } else if (supplierFlexfield.contains(flexfield)) {
                                intSupplier.add(value);
                            } else if (bizpartnerFlexfield.contains(flexfield)) {
                                intBizpartner.add(value);
                            } else {
                                intOrgresult.add(value);
                            }
                        }
                    }
                }
            }
        } catch (Throwable error) {
            // The data set is closed on every path; a close failure during an error is attached as
            // suppressed so the original error still propagates.
            primaryError = error;
            throw error;
        } finally {
            if (ds != null) {
                if (primaryError != null) {
                    try {
                        ds.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    ds.close();
                }
            }

        }

        // Candidates are narrowed to internal ones. Customers, suppliers and partners need a
        // nonzero internal_company; orgs must be children of the filter org in the chosen org
        // view.
        intCustomer = this.getIntValue("bd_customer", intCustomer);
        intSupplier = this.getIntValue("bd_supplier", intSupplier);
        intBizpartner = this.getIntValue("bd_bizpartner", intBizpartner);
        intOrgresult = this.getIntOrg(intOrgresult, filter.getLong("org"), filter.getLong("orgview"));
        // The overload below maps the surviving base data ids back to their assist groups.
        return this.getIntAssgrp(intCustomer, intSupplier, intBizpartner, intOrgresult, baseId2AssgrpId);
    }

    /**
     * A value source with no assist type gets no key at all, which is why getIntAssgrp reads the
     * map with getOrDefault.
     */
    private Map<String, List<String>> getBaseFlwxfield() {
        Map<String, List<String>> map = new HashMap(3);
        QFilter sourceF = new QFilter("valuesource", "in", new String[]{"bd_customer", "bd_supplier", "bos_org", "bd_bizpartner"});
        DataSet ds = QueryServiceHelper.queryDataSet("", "bd_asstacttype", "valuesource,flexfield", new QFilter[]{sourceF}, "valuesource");
        Throwable primaryError = null;

        try {
            for (Row row : ds) {
                map.compute(row.getString("valuesource"), (k, v) -> {
                    if (v == null) {
                        v = new ArrayList(16);
                    }

                    v.add(row.getString("flexfield"));
                    return v;
                });
            }
        } catch (Throwable error) {
            primaryError = error;
            throw error;
        } finally {
            if (ds != null) {
                if (primaryError != null) {
                    try {
                        ds.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    ds.close();
                }
            }

        }

        return map;
    }

    /**
     * Returns null for null or blank text; unparsable JSON becomes a KDBizException that quotes
     * the raw value.
     */
    private Map<String, Object> getAssgrpValueMap(String assgrpValue) {
        if (assgrpValue != null && !assgrpValue.trim().equals("")) {
            Map<String, Object> assgrpValueMap = null;

            try {
                assgrpValueMap = (Map)JSONUtils.cast(assgrpValue, Map.class);
                return assgrpValueMap;
            } catch (IOException e) {
                throw new KDBizException(String.format(ResManager.loadKDString("维度解析异常：sassval:%s", "CashFlowFormRpt_51", "fi-gl-formplugin", new Object[0]), assgrpValue));
            }
        } else {
            return null;
        }
    }

    /**
     * An empty set is returned as the same instance with no query. Otherwise the ids come from the
     * keys of the cached load that keeps only records with a nonzero internal_company.
     */
    private Set<Long> getIntValue(String entityName, Set<Long> ids) {
        if (ids.isEmpty()) {
            return ids;
        } else {
            Set<Long> intIds = new HashSet(16);
            QFilter idf = new QFilter("id", "in", ids);
            QFilter uFilter = new QFilter("internal_company", "!=", 0);
            Map<Object, DynamicObject> intCustomers = BusinessDataServiceHelper.loadFromCache(entityName, "id", new QFilter[]{idf, uFilter});
            for (Object key : intCustomers.keySet()) {
                intIds.add(Long.valueOf(key.toString()));
            }

            return intIds;
        }
    }

    /**
     * Keeps only candidates that are child orgs of orgId under the given org view; retainAll
     * narrows the set returned by AccSysUtil, which is then returned.
     */
    private Set<Long> getIntOrg(Set<Long> ids, Long orgId, Long orgViewId) {
        if (ids.isEmpty()) {
            return ids;
        } else {
            Set<Long> childOrgs = AccSysUtil.getChildOrgsByView(orgId, orgViewId, "gl_rpt_cashflow");
            childOrgs.retainAll(ids);
            return childOrgs;
        }
    }

    /**
     * Union of the assist groups of every internal id. Each id here was added together with a
     * baseId2AssgrpId entry and the earlier steps only narrow the sets, so each lookup finds its
     * group set.
     */
    private Set<Long> getIntAssgrp(Set<Long> intCustomer, Set<Long> intSupplier, Set<Long> intBizpartner, Set<Long> intOrgresult, Map<Long, Set<Long>> baseId2AssgrpId) {
        Set<Long> intAssgrps = new HashSet(16);
        for (Long id : intCustomer) {
            intAssgrps.addAll(baseId2AssgrpId.get(id));
        }

        for (Long id : intSupplier) {
            intAssgrps.addAll(baseId2AssgrpId.get(id));
        }

        for (Long id : intBizpartner) {
            intAssgrps.addAll(baseId2AssgrpId.get(id));
        }

        for (Long id : intOrgresult) {
            intAssgrps.addAll(baseId2AssgrpId.get(id));
        }

        return intAssgrps;
    }

    /**
     * Appends either the start period name or the date range in yyyy-MM-dd to the filter summary
     * shown above the report.
     */
    public void formatDisplayFilterField(FormatShowFilterEvent evt) {
        boolean isQueryByPeriod = evt.getFilter().getBoolean("isquerybyperiod");
        StringBuilder sb;
        if (isQueryByPeriod) {
            sb = new StringBuilder(evt.getFormatedFilterString());
            DynamicObject startperiod = evt.getFilter().getDynamicObject("startperiod");
            // Without a start period the summary is left unchanged.
            if (startperiod != null) {
                String name = startperiod.getString("name");
                sb.append(ResManager.loadKDString(";  期间：", "CashFlowFormRpt_39", "fi-gl-formplugin", new Object[0])).append(name);
                evt.setFormatedFilterString(sb.toString());
            }
        } else {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            sb = new StringBuilder(evt.getFormatedFilterString());
            sb.append(ResManager.loadKDString(";  日期：", "CashFlowFormRpt_40", "fi-gl-formplugin", new Object[0]));
            // A missing begin or end date leaves that side of the " ~ " separator empty instead of
            // failing.
            Date date = (Date)evt.getFilter().getFilterItem("datebegin").getValue();
            if (date != null) {
                sb.append(format.format(date));
            }

            sb.append(" ~ ");
            date = (Date)evt.getFilter().getFilterItem("dateend").getValue();
            if (date != null) {
                sb.append(format.format(date));
            }

            evt.setFormatedFilterString(sb.toString());
        }

    }

    @Override
    public void packageData(PackageDataEvent packageDataEvent) {
        // Only the amount and yearamount columns carry drill links; every other column keeps its
        // value as is.
        ReportColumn column = (ReportColumn)packageDataEvent.getSource();
        String fieldKey = column.getFieldKey();
        if ("amount".equals(fieldKey) || "yearamount".equals(fieldKey)) {
            DynamicObject rowData = packageDataEvent.getRowData();
            String number = rowData.getString("number");
            long orgId = rowData.getLong("orgid_id");
            FilterInfo filter = this.getQueryParam().getFilter();
            // Unlike the click handler, this check uses the row's own assist group, and 0 unless
            // assists are shown.
            long assgrp = filter.getBoolean("showassist") ? rowData.getLong("assgrp_id") : 0L;
            boolean isleaf = rowData.getBoolean("isleaf");
            Map<String, Long> comassistVals = filter.getBoolean("showcomassist") ? this.getComassistVals(rowData) : null;
            // Cells that neither drill path would handle are marked with "<nolink>" so they do not
            // render as hyperlinks; the rules match those in the hyperlink listener.
            if (!this.isShowAccBal(number) && !this.isShowCFItem(number, orgId, assgrp, isleaf, comassistVals)) {
                Object formatValue = packageDataEvent.getFormatValue();
                if (formatValue != null) {
                    if (formatValue instanceof Object[]) {
                        // For array values only the first element is kept behind the marker.
                        Object[] arr = (Object[])formatValue;
                        packageDataEvent.setFormatValue("<nolink>" + arr[0]);
                    } else {
                        packageDataEvent.setFormatValue("<nolink>" + formatValue);
                    }
                }
            }

        }
    }

    private boolean isShowAccBal(String number) {
        // Numbers containing "{" mark rows that drill into an account balance report instead of
        // the cash flow list.
        return number != null && number.contains("{");
    }

    private boolean isShowCFItem(String number, long orgId, long assgrp, boolean isleaf, Map<String, Long> comassistVals) {
        // Only leaf rows whose number has no "、" qualify, so first-level rows with ordinal
        // numbering never link to the list.
        if (isleaf && number != null && !number.contains("、")) {
            if (!this.getModel().getValue("orgtype").equals(OrgType.ENTITY.getValue())) {
                // For org types other than entity, a row links only if it has an org, an assist
                // group or a common assist value. orgId 0, assgrp 0 and a null map give false.
                return orgId != 0L || assgrp != 0L || !CollectionUtils.isEmpty(comassistVals);
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    private Map<String, Long> getComassistVals(DynamicObject rowData) {
        // The account table id is unboxed from the model, so the common assist keys come from the
        // table currently selected on the form.
        long accountTable = (Long)this.getModel().getValue(GLField.id_("accounttable"));
        // Maps each common assist key to the row's "<key>id" value and drops keys whose value is
        // 0. Keys a and b with values 12 and 0 give {a=12}.
        Map<String, Long> map = (Map)ComAssistTable.get(accountTable).getAllCommonAssistKeys().stream().filter((comassist) -> {
            return rowData.getLong(GLField.id_(comassist + "id")) != 0L;
        }).collect(Collectors.toMap((k) -> {
            return k;
        }, (v) -> {
            return rowData.getLong(GLField.id_(v + "id"));
        }));
        return map;
    }

    /**
     * Opens the cash flow list in a new main tab. bookeddate carries a begin and an end date, and
     * the other custom parameters narrow it to the item, org, book type, assist groups and common
     * assist values.
     */
    private void showCFItem(String cfItemNumber, String name, Long orgId, Set<Long> assgrps, DynamicObject rowData, FilterInfo filterInfo, Map<String, Long> comassistVals) {
        ReportQueryParam param = this.getQueryParam();
        FilterInfo info = param.getFilter();
        boolean isQueryByPeriod = info.getBoolean("isquerybyperiod");
        ListShowParameter para = new ListShowParameter();
        para.setBillFormId("gl_cashflowlist");
        para.setFormId("bos_list");
        para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        para.getOpenStyle().setTargetKey("_submaintab_");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        List<String> dateList = new ArrayList();
        DynamicObject period = info.getDynamicObject("startperiod");
        Date begindate;
        // The amount column uses the start period's begin date or datebegin. The year column
        // instead starts at the earliest period of the year, found by the query below.
        if ("amount".equals(name)) {
            if (isQueryByPeriod) {
                begindate = period.getDate("begindate");
            } else {
                begindate = info.getDate("datebegin");
            }

            dateList.add(format.format(begindate));
        } else {
            List<QFilter> qFilters = new ArrayList();
            // Periods of the query's period type, limited to one year and to ids up to the start
            // period, ordered by begin date.
            QFilter filter = new QFilter("periodtype", "=", info.getDynamicObject("periodtype").getLong("id"));
            qFilters.add(filter);
            if (isQueryByPeriod) {
                filter = new QFilter("periodyear", "=", period.get("periodyear"));
            } else {
                // In date mode the year comes from the period containing dateend. When none is
                // found, no year condition is added and only the period type filter applies.
                DynamicObject periodByDate = GLUtil.getPeriodByDate(info.getDate("dateend"), info.getLong("periodtype"));
                if (periodByDate != null) {
                    filter = new QFilter("periodyear", "=", periodByDate.get("periodyear"));
                }
            }

            qFilters.add(filter);
            // The upper bound is the start period's id in both modes.
            qFilters.add(new QFilter("id", "<=", period.getPkValue()));
            DynamicObjectCollection dync = QueryServiceHelper.query("bd_period", "id, begindate, enddate", (QFilter[])qFilters.toArray(new QFilter[0]), "begindate");
            // When no period matches, bookeddate ends up holding only the end date, and no
            // "periods" parameter is set.
            if (dync != null && dync.size() > 0) {
                begindate = ((DynamicObject)dync.get(0)).getDate("begindate");
                dateList.add(format.format(begindate));
                List<Object> periodIds = (List)dync.stream().map((m) -> {
                    return m.getLong("id");
                }).collect(Collectors.toList());
                para.setCustomParam("periods", periodIds);
            }
        }

        Date enddate;
        if (isQueryByPeriod) {
            enddate = period.getDate("enddate");
        } else {
            enddate = info.getDate("dateend");
        }

        dateList.add(format.format(enddate));
        // A null or 0 row org falls back to the filter's org.
        if (orgId != null && orgId != 0L) {
            para.setCustomParam("org", orgId);
        } else {
            para.setCustomParam("org", info.getDynamicObject("org").get("id"));
        }

        // When orgs are shown and the row has an org, group 0 is dropped, so {0, 42} becomes {42}.
        if (!CollectionUtils.isEmpty(assgrps) && filterInfo.getBoolean("showorg") && orgId != null && orgId != 0L) {
            assgrps = (Set)assgrps.stream().filter((e) -> {
                return e != 0L;
            }).collect(Collectors.toSet());
        }

        // The filter mode decides how the groups are passed. showassist sends them as assgrp; the
        // two inside-cash-flow modes send them as intassgrp with showinsidecf false to exclude
        // them or true to keep only them.
        if (!CollectionUtils.isEmpty(assgrps)) {
            if (filterInfo.getBoolean("showassist")) {
                para.setCustomParam("assgrp", assgrps);
            } else if (filterInfo.getBoolean("unshowinsidecf")) {
                para.setCustomParam("showinsidecf", false);
                para.setCustomParam("intassgrp", assgrps);
            } else if (filterInfo.getBoolean("onlyshowinsidecf")) {
                para.setCustomParam("showinsidecf", true);
                para.setCustomParam("intassgrp", assgrps);
            }
        }

        para.setCustomParam("bookeddate", dateList);
        para.setCustomParam("cfitemnumber", cfItemNumber);
        para.setCustomParam("type", rowData.getString("type"));
        // The book type id is passed as a string through concatenation.
        para.setCustomParam("booktype", info.getDynamicObject("booktype").getLong("id") + "");
        para.setCustomParam("comassist", comassistVals);
        this.getView().showForm(para);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        // Only label clicks matter here; labelperiod and labeldate switch the filter between
        // period and date mode.
        if (source instanceof Label) {
            Label label = (Label)source;
            String key = label.getKey();
            switch(key) {
                case "labelperiod":
                    this.showPeriod();
                    break;
                case "labeldate":
                    this.showDate();
            }
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch(key) {
            // The close toolbar item closes the report view.
            case "close":
                this.getView().close();
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        // After every data bind the form is put back into period mode.
        this.showPeriod();
    }

    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Starting an Excel export sets a page-cache flag that makes processRowData keep repeated
        // cells. It also resets the shared counter to 0, so the exported rows are numbered from
        // the first ordinal again.
        switch(itemKey) {
            case "exportexcel":
                this.getPageCache().put("exportexcel", "true");
                this.cache.put(this.getView().getPageId() + "count", "0");
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Clearing the flag after the export makes later row processing blank repeated cells
        // again.
        if (args.getOperateKey().equals("exportexcel")) {
            this.getPageCache().remove("exportexcel");
        }

    }

    private void showDate() {
        IReportView view = this.getView();
        // The visible control and isquerybyperiod are changed together; verifyQuery and the
        // drill-downs choose between period and dates by that flag.
        view.setVisible(false, new String[]{"startperiod"});
        view.setVisible(true, new String[]{"daterange"});
        this.getModel().setValue("isquerybyperiod", false);
    }

    private void showPeriod() {
        IReportView view = this.getView();
        // Mirror of showDate: shows the period field, hides the date range and sets
        // isquerybyperiod.
        view.setVisible(true, new String[]{"startperiod"});
        view.setVisible(false, new String[]{"daterange"});
        this.getModel().setValue("isquerybyperiod", true);
    }

    private void showDailyAccountBalance(String cfItemName, DynamicObject rowData) {
        ReportShowParameter parameter = new ReportShowParameter();
        // Passes flag true, so the daily report gets the single org plus the date range.
        parameter.setFormId("gl_rpt_daily");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        ReportQueryParam queryParam = this.getABQueryParam(cfItemName, true, rowData);
        parameter.setQueryParam(queryParam);
        this.getView().showForm(parameter);
    }

    private void showAccountBalance(String cfItemName, DynamicObject rowData) {
        ReportShowParameter parameter = new ReportShowParameter();
        // Passes flag false, so the balance report gets the org under the orgs key and no dates.
        parameter.setFormId("gl_rpt_accountbalance");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        ReportQueryParam queryParam = this.getABQueryParam(cfItemName, false, rowData);
        parameter.setQueryParam(queryParam);
        this.getView().showForm(parameter);
    }

    private ReportQueryParam getABQueryParam(String cfItemName, Boolean flag, DynamicObject rowData) {
        ReportQueryParam param = this.getQueryParam();
        FilterInfo info = param.getFilter();
        // Cash means cash or bank accounts; cash equivalents is a separate flag on the account.
        QFilter isCash = (new QFilter("iscash", "=", true)).or(new QFilter("isbank", "=", true));
        QFilter isCashEQ = new QFilter("iscashequivalent", "=", true);
        List<QFilter> qFilters = new ArrayList();
        // The localized item name selects the accounts. A "cash and cash equivalents" name takes
        // both kinds, another "cash equivalents" name only equivalents, and a plain "cash" name
        // only cash or bank accounts. The longer terms are tested first because they contain
        // "cash".
        if (cfItemName.contains(ResManager.loadKDString("现金等价物", "CashFlowFormRpt_41", "fi-gl-formplugin", new Object[0]))) {
            if (cfItemName.contains(ResManager.loadKDString("现金及现金等价物", "CashFlowFormRpt_42", "fi-gl-formplugin", new Object[0]))) {
                qFilters.add(isCash.or(isCashEQ));
            } else {
                qFilters.add(isCashEQ);
            }
        } else if (cfItemName.contains(ResManager.loadKDString("现金", "CashFlowFormRpt_43", "fi-gl-formplugin", new Object[0]))) {
            qFilters.add(isCash);
        } else if (rowData.getBoolean("isprefit")) {
            // Profit rows whose name matches none of the cash terms take accounts whose pltype is
            // not '0'; any other name adds no type condition.
            qFilters.add(new QFilter("pltype", "!=", '0'));
        }

        long accountTableId = info.getLong("accounttable");
        long orgId = info.getLong("org");
        long bookTypeId = info.getLong("booktype");
        qFilters.add(new QFilter("accounttable", "=", accountTableId));
        // Accounts must belong to the filter's account table and be visible to the filter org
        // under the base data rules.
        qFilters.add(BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId));
        DynamicObject[] account = BusinessDataServiceHelper.load("bd_accountview", "id,name,number", (QFilter[])qFilters.toArray(new QFilter[0]));
        List<Object> arrList = new ArrayList(account.length);
        for (DynamicObject anAccount : account) {
            arrList.add(anAccount.getPkValue());
        }

        // The account level is the table's maximum level, so the target report includes accounts
        // at every level.
        int accountLevel = BusinessDataServiceHelper.loadSingle(accountTableId, "bd_accounttable").getInt("maxlevel");
        FilterInfo filter = new FilterInfo();
        filter.addFilterItem("orgview", info.getLong("orgview"));
        filter.addFilterItem("booktype", bookTypeId);
        filter.addFilterItem("periodtype", info.getLong("periodtype"));
        filter.addFilterItem("startperiod", info.getLong("startperiod"));
        filter.addFilterItem("endperiod", info.getLong("endperiod"));
        // The currency item is the literal "basecurrency" rather than a currency id.
        filter.addFilterItem("currency", "basecurrency");
        filter.addFilterItem("accounttable", accountTableId);
        filter.addFilterItem("accountlevel", accountLevel);
        filter.addFilterItem("account", arrList);
        filter.addFilterItem("issubstractpl", true);
        // Both reports get the same account and period items; they differ only in how the org and
        // dates are passed.
        if (flag) {
            filter.addFilterItem("org", orgId);
            filter.addFilterItem("datebegin", info.getDate("datebegin"));
            filter.addFilterItem("dateend", info.getDate("dateend"));
        } else {
            filter.addFilterItem("orgs", orgId);
        }

        ReportQueryParam queryParam = new ReportQueryParam();
        queryParam.setFilter(filter);
        return queryParam;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // A new form starts with item levels for its org, dates taken from the default start
        // period and common assist fields for its account table.
        this.setItemLevel(this.getModel().getValue("org_id"));
        DynamicObject period = (DynamicObject)this.getModel().getValue("startperiod");
        this.setDate(period);
        this.setComassistFilds();
    }

    private void setItemLevel(Object orgId) {
        // The combo is rebuilt from the org's deepest cash flow item level, and the entry at
        // position max is selected by default.
        int max = GLUtil.getCFItemMaxLevel(orgId);
        List<ComboItem> com = ReportFormUtil.createItemList(max);
        if (com != null && !com.isEmpty()) {
            ComboEdit levelEdit = (ComboEdit)this.getControl("itemlevel");
            levelEdit.setComboItems(com);
            this.getModel().setValue("itemlevel", com.get(max - 1).getValue());
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        IReportView view = this.getView();
        // A null parameter or filter is rejected without a message.
        if (queryParam != null && queryParam.getFilter() != null) {
            FilterInfo filterInfo = queryParam.getFilter();
            String itemlevel = filterInfo.getString("itemlevel");
            if (itemlevel == null) {
                view.showTipNotification(ResManager.loadKDString("请输入项目级次", "CashFlowFormRpt_45", "fi-gl-formplugin", new Object[0]));
                return false;
            } else if (OrgType.VIRTUAL_M.getValue().equals(filterInfo.getString("orgtype"))) {
                view.showTipNotification(ResManager.loadKDString("该虚体下的核算组织本位币不同，不允许查询", "CashFlowFormRpt_46", "fi-gl-formplugin", new Object[0]));
                return false;
            } else {
                boolean isQueryByPeriod = queryParam.getFilter().getBoolean("isquerybyperiod");
                DynamicObject period;
                // Period mode needs a start period and date mode needs both dates, each with its
                // own tip.
                if (isQueryByPeriod) {
                    period = filterInfo.getDynamicObject("startperiod");
                    if (period == null) {
                        view.showTipNotification(ResManager.loadKDString("请先选择期间", "CashFlowFormRpt_47", "fi-gl-formplugin", new Object[0]));
                        return false;
                    }
                } else if (filterInfo.getDate("datebegin") == null || filterInfo.getDate("dateend") == null) {
                    view.showTipNotification(ResManager.loadKDString("请先选择日期", "CashFlowFormRpt_48", "fi-gl-formplugin", new Object[0]));
                    return false;
                }

                this.beforeQuerySetParam(queryParam);
                // Removing the counter and the exported names makes the new query start numbering
                // at the first ordinal, since processRowData reads a missing count as 0.
                this.cache.remove(this.getView().getPageId() + "count");
                this.cache.remove(this.getView().getPageId() + "exportItemMap");
                return true;
            }
        } else {
            return false;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        Object value = e.getChangeSet()[0].getNewValue();
        // Cleared values are ignored, so clearing a field never cascades into the others.
        if (value != null) {
            IDataModel model = this.getModel();
            Date dateBegin;
            if ("startperiod".equals(propertyName)) {
                DynamicObject period = (DynamicObject)value;
                // Choosing a start period sets the end period to the same value and copies the
                // period's begin and end dates into the date range.
                model.setValue("endperiod", value);
                this.setDate(period);
            } else if ("org".equals(propertyName)) {
                DynamicObject org = (DynamicObject)value;
                this.setItemLevel(org.getPkValue());
            } else if ("datebegin".equals(propertyName)) {
                dateBegin = (Date)value;
                Date dateEnd = (Date)this.getModel().getValue("dateend");
                // The date range is kept ordered: a begin later than the end pulls the end forward
                // to it, and the end branch below does the reverse.
                if (dateEnd == null || dateEnd.before(dateBegin)) {
                    this.getModel().setValue("dateend", dateBegin);
                }
            } else if ("dateend".equals(propertyName)) {
                Date dateEnd = (Date)value;
                dateBegin = (Date)this.getModel().getValue("datebegin");
                if (dateBegin == null || dateBegin.after(dateEnd)) {
                    this.getModel().setValue("datebegin", dateEnd);
                }
            } else if ("unshowinsidecf".equals(propertyName)) {
                // The two inside-cash-flow options exclude each other. beginInit and endInit wrap
                // the reset so it does not fire propertyChanged again, and updateView then
                // refreshes the control.
                model.beginInit();
                model.setValue("onlyshowinsidecf", false);
                model.endInit();
                this.getView().updateView("onlyshowinsidecf");
            } else if ("onlyshowinsidecf".equals(propertyName)) {
                model.beginInit();
                model.setValue("unshowinsidecf", false);
                model.endInit();
                this.getView().updateView("unshowinsidecf");
            } else if ("accounttable".equals(propertyName)) {
                // A new account table brings a different set of common assist fields, so they are
                // rebuilt and their values cleared.
                this.setComassistFilds();
            }

        }
    }

    protected void cleanComAssistValue() {
        // Every model field whose key starts with "comassist" is set to null if it currently holds
        // a value.
        Set<String> comAssistFields = (Set)this.getModel().getDataEntityType().getAllFields().keySet().stream().filter((field) -> {
            return field.startsWith("comassist");
        }).collect(Collectors.toSet());
        comAssistFields.forEach((comAssistField) -> {
            Object value = this.getModel().getValue(comAssistField);
            if (Objects.nonNull(value)) {
                this.getModel().setValue(comAssistField, null);
            }

        });
    }

    private void setDate(DynamicObject period) {
        // A null period leaves the dates unchanged; otherwise both date fields take the period's
        // begin and end dates.
        if (period != null) {
            Date begindate = (Date)period.get("begindate");
            Date enddate = (Date)period.get("enddate");
            this.getModel().setValue("datebegin", begindate);
            this.getModel().setValue("dateend", enddate);
        }

    }

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        logger.info("processRowData----start--rowData:" + rowData.size() + "gridPK:" + gridPK);
        FilterInfo filter = queryParam.getFilter();
        String pageId;
        // Without a view, the page id comes from the query's custom parameters so that the same
        // cache keys are used.
        if (this.getView() != null) {
            pageId = this.getView().getPageId();
        } else {
            pageId = (String)queryParam.getCustomParam().get("pageId");
        }

        // last value per key, used to blank repeated numbers and orgs in consecutive rows
        Map<String, String> accMap = new HashMap();
        accMap.put("number", "");
        // The org column is tracked for blanking only when orgs are shown in the report.
        if (existOrg(filter)) {
            accMap.put("orgid_id", "");
        }

        List<String> exportCfitemNames = new ArrayList();
        String exportCfitemNamesCache = this.cache.get(pageId + "exportItemMap");
        // Names numbered in earlier batches of an export are restored, so setPrefixNumber does not
        // prefix or count them twice.
        if (StringUtils.isNotEmpty(exportCfitemNamesCache)) {
            exportCfitemNames = (List)SerializationUtils.deSerializeFromBase64(exportCfitemNamesCache);
        }

        String cacheCount = this.cache.get(pageId + "count");
        int count = cacheCount == null ? 0 : Integer.parseInt(cacheCount);
        for (DynamicObject obj : rowData) {
            // setStyle runs first; level 1 rows get no tab, so the ordinal is prefixed directly to
            // the name.
            this.setStyle(obj);
            count = this.setPrefixNumber(count, obj, exportCfitemNames);
            obj.set("rownumber", obj.getInt("fseq"));
            // During export every row keeps its number, name and org, so the blanking loop is
            // skipped.
            if (this.getPageCache() != null && this.getPageCache().get("exportexcel") != null) {
                continue;
            }

            for (Map.Entry<String, String> entry : accMap.entrySet()) {
                String key = entry.getKey();
                String newValue;
                if ("orgid_id".equals(key)) {
                    newValue = String.valueOf(obj.get(key));
                    // A row with the same org as the row before has orgid cleared, the key without
                    // its "_id" suffix, so the org shows once per block.
                    if (entry.getValue().equals(newValue)) {
                        if (key.endsWith("_id")) {
                            obj.set(key.replace("_id", ""), null);
                        } else {
                            obj.set(key, "");
                        }
                    }
                } else {
                    // Rows without a cash flow item are skipped for the number key and do not
                    // update the remembered value.
                    if (obj.get("cfitemid") == null) {
                        continue;
                    }

                    newValue = String.valueOf(((DynamicObject)obj.get("cfitemid")).get(key));
                    String newName = String.valueOf(obj.get("name"));
                    // For a repeated item number the name cell is blanked, except for names ending
                    // in "net amount" or "subtotal", which stay visible.
                    if (entry.getValue().equals(newValue)) {
                        if (key.endsWith("_id")) {
                            obj.set(key.replace("_id", ""), null);
                        } else if (newName != null && !newName.endsWith(ResManager.loadKDString("净额", "CashFlowFormRpt_49", "fi-gl-report", new Object[0])) && !newName.endsWith(ResManager.loadKDString("小计", "CashFlowFormRpt_50", "fi-gl-report", new Object[0]))) {
                            obj.set("name", "");
                        }
                    }
                }

                // The current value becomes the comparison value for the next row, including rows
                // whose cells were just blanked.
                accMap.put(key, newValue);
            }
        }

        // The counter is saved for the next batch of the same page; the list of numbered names is
        // saved only while exporting.
        this.cache.put(pageId + "count", count + "");
        if (this.getPageCache() != null && this.getPageCache().get("exportexcel") != null) {
            this.cache.put(pageId + "exportItemMap", SerializationUtils.serializeToBase64(exportCfitemNames));
        }

        logger.info("processRowData----end");
    }

    // Prefixes first-level item names with a sequential ordinal such as "一、"
    private int setPrefixNumber(int count, DynamicObject obj, List<String> exportCfitemNames) {
        String oldName = obj.getString("name");
        String newName;
        if (obj.getInt("level") == 1) {
            // A name already numbered in this export returns without using a number.
            if (exportCfitemNames.contains(oldName)) {
                return count;
            }

            String newPrefix = this.getNumber(count++);
            int length = newPrefix.length();
            // The prefix without its last character is tested against the name. With count 1, "二、"
            // gives "二", and a name "X" becomes "二、X". A name already containing "二" is left as
            // is, although the counter still advances.
            newName = newPrefix.substring(0, length - 1);
            if (!oldName.contains(newName)) {
                obj.set("name", newPrefix + oldName);
                exportCfitemNames.add(oldName);
            }
        }

        return count;
    }

    private static boolean existOrg(FilterInfo filter) {
        // The showorg flag decides whether the org column exists and should be blanked for
        // repeats.
        return filter.getBoolean("showorg");
    }

    private void setStyle(DynamicObject obj) {
        int level = obj.getInt("level");
        StringBuilder sb = new StringBuilder();

        // Each level below the first adds one tab before the name, so a level 3 row gets two tabs.
        for(int i = 1; i < level; ++i) {
            sb.append("\t");
        }

        sb.append(obj.getString("name"));
        obj.set("name", sb.toString());
    }

    private String getNumber(int i) {
        // The modulo keeps the index in range for any non-negative counter.
        return this.numberPrefixes[i % this.numberPrefixes.length];
    }

    private void setComassistFilds() {
        long accountTable = (Long)this.getModel().getValue(GLField.id_("accounttable"));
        // A zero id means no account table is selected, and the common assist fields are left
        // untouched.
        if (accountTable > 0L) {
            ComAssistTable comAssistTable = ComAssistTable.get(accountTable);
            // The common assist fields on the view are rebuilt for this table before the old
            // values are cleared.
            ComAssistTableService.modifyCommonAssistFields(comAssistTable, this.getView());
            this.cleanComAssistValue();
        }
    }
}
