/*
 * Builds the auxiliary-account subledger report dataset for the flex (assist) dimensions chosen in
 * the filter. query hands off to execute. execute first runs init, which resolves each flex
 * field's storage type, its selected values and the accounts that carry those fields. It then runs
 * getAssistValueMap, which also sets assistValCols, and both must finish before
 * AuxSubLedgerReportQuery is built. Voucher and balance selectors feed a collector, whose result
 * is joined to account info and sorted by assist number. Instance fields filled during query
 * (qpRpt, assistMap, assTypenameList) are read later by getColumns to shape the columns.
 */
package kd.fi.gl.report.auxi;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.VarcharProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.ReportUtils;
import kd.fi.gl.report.common.ISelector;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.ReportFieldSettingUtil;

/**
 * 辅助明细账 数据源
 */
public class AuxSubLedgerQueryRptOld extends AbstractReportListDataPlugin {

    private static final Log LOG = LogFactory.getLog(AuxSubLedgerQueryRptOld.class);

    /**
     * Maps each flex field name to its storage type and selected values, in filter order. An
     * entry's position decides which assval column (assval, assval1, ...) holds its value, so
     * insertion order must be kept.
     */
    private LinkedHashMap<String, Tuple2<String, Set<Object>>> assistMap = new LinkedHashMap<>();

    /**
     * Assist value tables: gl_assist_bd is read for TYPE_BASE_LONG fields, and gl_assist_txt for
     * text and string-keyed fields.
     */
    private static final String ASSIST_DB = "gl_assist_bd";

    private static final String ASSIST_TXT = "gl_assist_txt";

    /**
     * Assist type entity, looked up by flex field in fillAssistTypeName.
     */
    private static final String ASSIST_TYPE = "bd_asstacttype";

    // 辅助账 存储类型
    private static final String TYPE_TXT = "type_txt";
    /**
     * Base data whose primary key is a VarcharProp; queryAssistGroupSet reads it from the text
     * table, like TYPE_TXT.
     */
    private static final String TYPE_BASE_STRING = "type_base_str";
    /**
     * Not private, so AuxSubLedgerReportQuery can compare against it when it picks LongType
     * columns.
     */
    protected static final String TYPE_BASE_LONG = "type_base_long";

    /**
     * Holds one (type name, entity spec) pair per flex filter item, in filter order. The spec is
     * null for text types; otherwise it is the entity id, optionally followed by ",number" or
     * ",name,number".
     */
    private List<Tuple<String, String>> assTypenameList = new ArrayList<>();

    /**
     * The assval column names in join order, set by setAssitValCols. The field stays null until
     * getAssistValueMap has run.
     */
    private List<String> assistValCols;

    /**
     * Selected values of each flex filter item, in filter order; an empty set puts no restriction
     * on that dimension.
     */
    private LinkedList<Set<Object>> filterAssistValList = new LinkedList<>();

    private MulOrgQPRpt qpRpt;

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
        // Any Exception is logged and rethrown as a KDBizException with the system error code.
        try {
            return execute(queryParam);
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            throw new KDBizException(e, BosErrorCode.systemError);
        }
    }

    private DataSet execute(ReportQueryParam queryParam) {
        // init fills assistMap. getAssistValueMap then queries assist groups and sets
        // assistValCols, which the report query constructor reads, so these calls must stay first
        // and in this order.
        init(queryParam);
        Map<Long, List<Object>> assistValueMap = this.getAssistValueMap();
        AuxSubLedgerReportQuery reportQuery =
            new AuxSubLedgerReportQuery(qpRpt, assistValCols, assistMap);
        QFilter voucherFilter = queryParam.getFilter().getCommFilter("gl_voucher");
        AuxSubLedgerCollector collector = new AuxSubLedgerCollector(reportQuery);
        collector.addSelector(new AuxSubLedgerVouSelector(reportQuery, voucherFilter, assistValueMap));
        AuxSubLedgerBalSelector balSelector = new AuxSubLedgerBalSelector(reportQuery, assistValueMap);
        collector.initBeginValue(new ISelector[] {balSelector});
        DataSet finish = collector.finish();
        // Stores this run's currency type as JSON in the report distributed cache under one fixed
        // key.
        CacheHelper.getDistributeCache(CacheModule.report).put("AuxSubLedgerQueryRpt-qpRpt",
                SerializationUtils.toJsonString(qpRpt.getCurType()));
        List<String> dsFields = GLUtil.getDataSetCols(finish);
        // The collector's account column holds the account master id. It is dropped here and
        // replaced by the account field of the account info set, joined on masterid as of the end
        // period's end date.
        dsFields.remove("account");
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(qpRpt.getEndPeriod(), "bd_period");
        DataSet accSet = ReportUtils.getAccountInfos(qpRpt.getPorg(), qpRpt.getAccountTable(), period.getDate("enddate"));
        finish = finish.join(accSet, JoinType.LEFT).on("account", "masterid")
                .select(dsFields.toArray(new String[0]), new String[]{"account"}).finish();
        finish = orderByAssistNumber(finish, reportQuery, collector);
        return finish;
    }

    // 对辅助账维度取值按照辅助账编码排序
    private DataSet orderByAssistNumber(DataSet dataSet, AuxSubLedgerReportQuery reportQuery, AuxSubLedgerCollector collector) {
        List<String> dsFields = GLUtil.getDataSetCols(dataSet);
        // Each order index has the form "fieldIndex|...", and the part before the bar is a row
        // meta index. For example, "3|..." becomes the name of the field at index 3.
        List<String> order = reportQuery.getOutPutIndex().getOrderIndexes();
        List<String> orderField = order.stream().map(x ->
                reportQuery.getRowMeta().getFieldName(Integer.parseInt(x.split("\\|")[0]))).collect(Collectors.toList());
        List<Set<Object>> assistValues = collector.getAssistValues();
        // Position i is shared by assTypenameList, collector.getAssistValues() and the assval
        // columns, so entry i's entity is queried for the ids collected at i. Text types have no
        // entity and keep sorting by their raw value.
        for (int i = 0; i < assTypenameList.size(); i++) {
            String entityId = assTypenameList.get(i).item2;
            if (entityId != null) {
                String[] splitArray = entityId.split(",");
                DataSet assistNumberDataSet = QueryServiceHelper.queryDataSet(AuxSubLedgerQueryRptOld.class.getName() + "#orderByAssistNumber",
                        splitArray[0], "id,number", new QFilter("id", "in", assistValues.get(i)).toArray(), null);
                // Column names follow queryAssistGroupSet: position 0 is assval and position 1 is
                // assval1. So i=1 joins on assval1 and adds assval1num.
                String assprefix = i == 0 ? "assval" : "assval" + i;
                dataSet = dataSet.join(assistNumberDataSet, JoinType.LEFT).on(assprefix, "id")
                        .select(dsFields.toArray(new String[0]), new String[]{"number " + assprefix + "num"}).finish();
                dsFields.add(assprefix + "num");
                // Swaps the id column in the sort list for its number column, so base data sorts
                // by number and not by id. indexOf must find the assval column among the order
                // fields.
                orderField.set(orderField.indexOf(assprefix), assprefix + "num");
            }
        }
        dataSet = dataSet.orderBy(orderField.toArray(new String[0]));
        return dataSet;
    }

    private Map<Long, List<Object>> getAssistValueMap() {
        Map<Long, List<Object>> result = new HashMap<>();
        // Group id 0 maps to a one-element list holding 0, however many assist columns there are.
        result.put(0L, Collections.singletonList(0));
        try (DataSet assistGroupSet = this.queryAssistGroupSet()) {
            // Each row is one assist group (assisthg), with its values read in assistValCols
            // order. A repeated group id overwrites the earlier entry.
            for (Row row : assistGroupSet) {
                Long assgrpId = row.getLong("assisthg");
                List<Object> vals = new ArrayList<>(assistValCols.size());
                for (String valCol : assistValCols) {
                    vals.add(row.get(valCol));
                }
                result.put(assgrpId, vals);
            }
        }
        return result;
    }

    private void init(ReportQueryParam param) {
        // Builds qpRpt from the filter and records the storage type and selected values of each
        // flex filter item. It then limits accounts to those carrying the flex fields, plus all
        // their ancestors, and records which accounts carry every selected assist type.
        FilterInfo filter = param.getFilter();
        this.qpRpt = new MulOrgQPRpt(filter, "t_rpt_aux_subledger");
        this.qpRpt.setShowAssist(true);
        this.qpRpt.setShowOrg(true);
        boolean isAllEmptyAssgrp = true;
        Set<Long> asstactitemidSet = new HashSet<>(8);

        List<FilterItemInfo> items = filter.getFlexFilterItems();

        for (FilterItemInfo filterItemInfo : items) {
            String propName = filterItemInfo.getPropName();
            Tuple<String, Long> tuple = this.fillAssistTypeName(propName);
            String entityId = tuple.item1;
            asstactitemidSet.add(tuple.item2);
            // The filter value is cast to a HashSet of selected ids or texts, and the set may be
            // empty.
            Set<Object> value = (HashSet<Object>) filterItemInfo.getValue();

            // No entity means a text-type assist, stored as TYPE_TXT. Otherwise the entity's
            // primary key type picks string or long storage.
            if (entityId == null) {
                this.assistMap.put(propName, new Tuple2<>(TYPE_TXT, value));
            } else {
                IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityId);
                if (dataEntityType.getPrimaryKey() instanceof VarcharProp) {
                    this.assistMap.put(propName, new Tuple2<>(TYPE_BASE_STRING, value));
                } else {
                    this.assistMap.put(propName, new Tuple2<>(TYPE_BASE_LONG, value));
                }
            }
            // isAllEmptyAssgrp stays true only when no flex filter item has a selected value.
            if (!CollectionUtils.isEmpty(value)) {
                isAllEmptyAssgrp = false;
            }
            filterAssistValList.add(value);
        }
        FilterItemInfo openTypeFilter = filter.getFilterItem("openType");
        if (Objects.nonNull(openTypeFilter)) {
            String openType = (String)openTypeFilter.getValue();
            this.qpRpt.setOpenType(openType);
        }
        this.qpRpt.setAllEmptyAssgrp(isAllEmptyAssgrp);
        this.qpRpt.setFilterAssistValList(this.filterAssistValList);

        Set<Long> accIds =
                ReportUtils.getAccIdsByFlexFields(this.qpRpt.getOrgs(), this.qpRpt.getAccountTable(),
                        this.assistMap.keySet(), this.qpRpt.getEndPeriod());
        // Adds every ancestor of the matching accounts into the same set, so the account filter
        // also admits parent accounts.
        getAllSuperAccount(accIds, accIds);
        this.qpRpt.setFilterAccIds(accIds);
        QFilter[] filters = {new QFilter("id", "in", accIds)};
        Set<Long> filterMasteridSet = new HashSet<>();
        Set<Long> filterIDSet = new HashSet<>();
        // multimap links each account id to its assist item ids, and multimap1 links each master
        // id to its account ids. LinkedListMultimap returns a List from get, which the casts below
        // rely on.
        Multimap<Long, Long> multimap = LinkedListMultimap.create();
        Multimap<Long, Long> multimap1 = LinkedListMultimap.create();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "bd_accountview",
                "id,masterid,checkitementry.asstactitem assgrp", filters, null)) {
            for (Row row : dataSet) {
                filterMasteridSet.add(row.getLong("masterid"));
                filterIDSet.add(row.getLong("id"));
                multimap.put(row.getLong("id"), row.getLong("assgrp"));
                multimap1.put(row.getLong("masterid"), row.getLong("id"));
            }
        }
        Map<Long, Boolean> acctContainsgrpMap = new HashMap<>(8);
        // An account is marked true when its assist items include every selected assist type id.
        // For example, with {A, B} selected, items [A, B, C] give true and [A] gives false.
        for (Long id : multimap.keySet()) {
            List<Long> assgrpList = (List<Long>)multimap.get(id);
            if (assgrpList.containsAll(asstactitemidSet)) {
                acctContainsgrpMap.put(id, true);
            } else {
                acctContainsgrpMap.put(id, false);
            }
        }
        // A master id becomes true when any of its account ids is true. Master ids and account ids
        // share this one map as keys.
        for (Long masterid : multimap1.keySet()) {
            List<Long> idList = (List<Long>)multimap1.get(masterid);
            for (Long acctId : idList) {
                if (Objects.equals(acctContainsgrpMap.get(acctId), true)) {
                    acctContainsgrpMap.put(masterid, true);
                }
            }
        }
        this.qpRpt.setAcctContainsgrpMap(acctContainsgrpMap);
        // A master id set or account list already present in qpRpt is intersected with what was
        // found here. When none is present, the found set is used as is.
        Set<Long> masterIdSet = this.qpRpt.getMasterIdSet();
        if (masterIdSet == null) {
            this.qpRpt.setMasterIdSet(filterMasteridSet);
        } else {
            masterIdSet.retainAll(filterMasteridSet);
        }
        List<Long> accountIDList = this.qpRpt.getAccountList();
        if (accountIDList == null) {
            this.qpRpt.setAccountList(new ArrayList<>(filterIDSet));
        } else {
            accountIDList.retainAll(filterIDSet);
        }
    }

    // 获取所有的上级科目
    private void getAllSuperAccount(Set<Long> subAccList, Set<Long> allAccList) {
        // Queries the parents of the current level, adds them to allAccList and recurses with
        // them. Recursion ends when a level's query returns no rows. Called with one set for both
        // arguments, that set grows in place.
        QFilter qFilter = new QFilter("id", "in", subAccList);
        DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".account", "bd_accountview",
                "id,parent", new QFilter[] {qFilter}, null);
        if (ds.hasNext()) {
            Set<Long> superAccList = new HashSet<>();
            for (Row row : ds) {
                superAccList.add(row.getLong("parent"));
            }
            allAccList.addAll(superAccList);
            getAllSuperAccount(superAccList, allAccList);
        }
    }

    private Tuple<String, Long> fillAssistTypeName(String propName) {
        QFilter qFilter = new QFilter("flexfield", "=", propName);
        DynamicObject queryOne =
            QueryServiceHelper.queryOne(ASSIST_TYPE, "id,name,valuesource,valuetype,disprops", new QFilter[] {qFilter});
        String valType = queryOne.getString("valuetype");
        String entityId = null;
        // valuetype "1" takes the entity from valuesource, and "2" uses bos_assistantdata_detail.
        // Any other value leaves entityId null, which marks a text type.
        switch (valType) {
            case "1":
                entityId = queryOne.getString("valuesource");
                break;
            case "2":
                entityId = "bos_assistantdata_detail";
                break;
            default:
                break;
        }
        String disprops = queryOne.getString("disprops");
        // The disp.dispprop value inside disprops picks the entity spec: "1" appends ",number" and
        // "3" appends ",name,number". Any other value, or empty disprops, keeps the bare entity
        // id. For example, entity X with dispprop "3" gives "X,name,number".
        if (StringUtils.isNotEmpty(disprops)) {
            String dispProp = JSONObject.parseObject(disprops).getJSONObject("disp").getString("dispprop");
            if ("1".equals(dispProp)) {
                this.assTypenameList.add(new Tuple<>(queryOne.getString("name"), entityId + ",number"));
            } else if ("3".equals(dispProp)) {
                this.assTypenameList.add(new Tuple<>(queryOne.getString("name"), entityId + ",name,number"));
            } else {
                this.assTypenameList.add(new Tuple<>(queryOne.getString("name"), entityId));
            }
        } else {
            this.assTypenameList.add(new Tuple<>(queryOne.getString("name"), entityId));
        }
        // Returns the entity id (null for text types) and the assist type id; init collects the id
        // into asstactitemidSet.
        return new Tuple<>(entityId, queryOne.getLong("id"));
    }

    // 筛选辅助账组合
    private DataSet queryAssistGroupSet() {
        // Builds one dataset per flex field in assistMap order, and vals records for each position
        // whether that field has selected values. assistMap must hold at least one entry for
        // dsList.get(0).
        List<DataSet> dsList = new ArrayList<>(4);
        int index = 0;
        Map<Integer, Boolean> vals = new HashMap<>(10);
        for (Map.Entry<String, Tuple2<String, Set<Object>>> entry : assistMap.entrySet()) {
            String flexfield = entry.getKey();
            Tuple2<String, Set<Object>> tuple2 = entry.getValue();
            if (DebugTrace.enable()) {
                LOG.info("auxsubledger_queryAssistGroupSet: flexfield: {}, type: {}", flexfield, tuple2.t1);
            }
            DataSet ds;
            // Only TYPE_BASE_LONG reads gl_assist_bd; text and string-keyed base data both read
            // gl_assist_txt.
            if (tuple2.t1.equals(TYPE_BASE_LONG)) {
                ds = queryAssistSet(flexfield, tuple2.t2, ASSIST_DB);
            } else {
                ds = queryAssistSet(flexfield, tuple2.t2, ASSIST_TXT);
            }
            vals.put(index, !tuple2.t2.isEmpty());
            index++;
            dsList.add(ds);
        }
        DataSet ds = dsList.get(0);
        List<String> fieldList = new ArrayList<>(5);
        fieldList.add("assisthg");
        fieldList.add("assval");
        if (dsList.size() >= 2) {
            for (int i = 1; i < dsList.size(); i++) {
                List<String> list = new ArrayList<>();
                list.add("assval assval" + i);
                list.add("assisthg assisthg1");
                // vals(i-1) tells whether the groups joined so far are restricted, and vals(i)
                // whether field i is. Both restricted gives INNER, only the left gives LEFT, only
                // the right gives RIGHT, and neither gives FULL. For example, a filtered first
                // field and an unfiltered second field give LEFT, which keeps groups with the
                // selected first value even when they have no second value.
                JoinType joinType = JoinType.INNER;
                if (vals.get(i - 1)) {
                    if (!vals.get(i)) {
                        joinType = JoinType.LEFT;
                    }
                } else {
                    if (vals.get(i)) {
                        joinType = JoinType.RIGHT;
                    } else {
                        joinType = JoinType.FULL;
                    }
                }

                // Keeps the earlier assval columns and adds the new assvalI. It also fills
                // assisthg from the right side's assisthg1, which RIGHT and FULL joins need when
                // the left side has no row.
                List<String> nSel = new ArrayList<>(10);
                for (String field : fieldList) {
                    if (!field.equalsIgnoreCase("assisthg")) {
                        nSel.add(field);
                    }
                }
                for (String field : list) {
                    if (field.startsWith("assval assval")) {
                        nSel.add(field.split(" ")[1]);
                    }
                }
                nSel.add("case when assisthg is null then assisthg1 else assisthg end as assisthg");

                if (DebugTrace.enable()) {
                    LOG.info("auxsubledger_queryAssistGroupSet: join dataset: i={}, fieldList:{}, list:{}", i, String.join(",", fieldList), String.join(",", list));
                }

                ds = ds.join(dsList.get(i), joinType).on("assisthg", "assisthg")
                    .select(fieldList.toArray(new String[0]), list.toArray(new String[0])).finish();
                ds = ds.select(nSel.toArray(new String[0]));
                fieldList.add("assval" + i);
                // The joined result counts as restricted once any field so far is restricted.
                vals.put(i, vals.get(i - 1) || vals.get(i));
            }
        }
        // Column order is assval, assval1, ..., which matches assistMap order;
        // AuxSubLedgerReportQuery pairs them by position.
        this.setAssitValCols(GLUtil.getDataSetCols(ds));
        return ds;
    }

    private void setAssitValCols(List<String> list) {
        // Keeps the columns whose name starts with assval, ignoring case, and sets the default
        // group field to org followed by them. For example, assval and assval1 give
        // "org,assval,assval1".
        this.assistValCols = new ArrayList<>();
        for (String s : list) {
            if (s.matches("(?i)assval.*")) {
                this.assistValCols.add(s);
            }
        }
        StringBuilder grpField = new StringBuilder();
        for (String str : this.assistValCols) {
            grpField.append(str).append(",");
        }
        String defStr = grpField.toString();
        // Drops the trailing comma.
        defStr = defStr.substring(0, defStr.length() - 1);
        defStr = "org," + defStr;
        this.qpRpt.setDefGrpField(defStr);
    }

    private DataSet queryAssistSet(String ffield, Set<Object> assval, String entityname) {
        // Rows are aliased to assisthg (the group id) and assval. They are filtered by flex field,
        // and by the selected values when any are given. Rows with assval 0 are left out, with the
        // zero written as the char '0' for gl_assist_txt.
        String fields = "hg assisthg,asstype,assval";
        ArrayList<QFilter> qfList = new ArrayList<>();
        QFilter qFilter = new QFilter("asstype", "=", ffield);
        qfList.add(qFilter);
        if (assval != null && assval.size() > 0) {
            qFilter = new QFilter("assval", "in", assval);
            qfList.add(qFilter);
        }
        if (entityname.equals(ASSIST_TXT)) {
            qFilter = new QFilter("assval", "!=", '0');
        } else {
            qFilter = new QFilter("assval", "!=", 0);
        }

        qfList.add(qFilter);
        return QueryServiceHelper.queryDataSet(this.getClass().getName() + entityname, entityname, fields,
            qfList.toArray(new QFilter[0]), null);
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
        // Reads qpRpt and assTypenameList as set during query on this instance. Groups are
        // flattened first so that nested columns get their hide flags as well.
        List<AbstractReportColumn> reportColumn = new AuxSubLedgerHelper(qpRpt, assTypenameList).getReportColumn(columns);
        List<ReportColumn> list = getAllReportColumns(reportColumn);
        for (ReportColumn column : list) {
            String fieldKey = column.getFieldKey();
            switch (fieldKey) {
                case "debitrpt":
                case "creditrpt":
                case "endrpt":
                    column.setHide(!qpRpt.isShowRpt());
                    break;
                case "measureunit":
                    column.setHide(!qpRpt.isShowQty());
                    break;
                default:
                    break;
            }
        }
        // A hidden fentryid text column and the custom field-setting columns are appended after
        // the built columns.
        reportColumn.add(createVentryColumn());
        reportColumn.addAll(ReportFieldSettingUtil.createCustomColumns("t_rpt_aux_subledger"));
        return reportColumn;
    }

    // 新增分录ID字段
    private ReportColumn createVentryColumn() {
        ReportColumn ventryColumn = new ReportColumn();
        ventryColumn.setHide(true);
        ventryColumn.setFieldKey("fentryid");
        ventryColumn.setFieldType("text");
        return ventryColumn;
    }

    private List<ReportColumn> getAllReportColumns(List<AbstractReportColumn> columns) {
        // Recurses into column groups and returns only leaf ReportColumns, not the group headers.
        List<ReportColumn> list = new ArrayList<>();
        for (AbstractReportColumn column : columns) {
            if (column instanceof ReportColumn) {
                list.add((ReportColumn)column);
            } else if (column instanceof ReportColumnGroup) {
                ReportColumnGroup group = (ReportColumnGroup)column;
                list.addAll(getAllReportColumns(group.getChildren()));
            }
        }
        return list;
    }
}
