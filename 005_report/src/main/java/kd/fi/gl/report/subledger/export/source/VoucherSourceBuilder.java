/*
 * Builds the voucher-entry detail DataSet for the subledger export. build() assembles the select
 * fields, an ORDER BY string and a filter array, runs ExportDimVchQuery, and tags every row with
 * rowtype "2". The ordering starts from the context's order dimensions and then takes either a
 * default bookeddate/vouchertype/billno tail or the user's custom sort rows. The filters combine
 * org, book type, common-assistant conditions, a period or date range, bill status, currency,
 * extra common filters and an optional account filter. The account filter expands the selected
 * account numbers to every accountview id that shares their master ids.
 */
package kd.fi.gl.report.subledger.export.source;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.util.QFBuilder;
import kd.fi.gl.comassist.service.ComAssistTableService;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.report.subledger.export.SubLedgerQueryContext;
import kd.fi.gl.report.subledger.export.cms.SubLedgerColumnManager;

/**
 * 凭证明细取数building
 */
public class VoucherSourceBuilder extends BaseBuilder{

    public VoucherSourceBuilder(Long[] orgs) {
        super(orgs);
    }

    @Override
    public DataSet build() {
        SubLedgerQueryContext.getCurrent().timer.time("voucher begin.");
        String selectField = getSelectField(SubLedgerColumnManager::getVoucherSelectors);
        String voucherOrder = getVoucherOrder(filterInfo);
        QFilter[] vchFilters = buildVoucherFilter(filterInfo, orgs);
        DataSet set = (DataSet) new ExportDimVchQuery(context.getFilterInfo()).query(vchFilters, selectField, voucherOrder, -1);
        SubLedgerQueryContext.getCurrent().timer.time("voucher done.");
        // Rowtype "2" marks detail rows. The summary workers test this value to tell details apart
        // from begin rows ("1") and daily totals ("3").
        return set.addField("2", "rowtype");
    }

    /**
     * Maps order-dimension keys to voucher query fields. Any key not listed here falls back to
     * "entries." + key in getVoucherOrder.
     */
    protected static final Map<String, String> orderFieldsMap = new HashMap<>(4);
    protected static final Map<String, String> voucherOrderFieldsMap;

    static {
        orderFieldsMap.put("org","org");
        orderFieldsMap.put("accountnumber","entries.account.number");
        orderFieldsMap.put("currency","entries.currency");
        orderFieldsMap.put("measureunit","entries.measureunit");
        orderFieldsMap.put("period","period");

        // Maps the fieldcombo values of custom sort rows to voucher fields. Unmapped values are
        // used as field names unchanged.
        voucherOrderFieldsMap = new HashMap<>(8);
        voucherOrderFieldsMap.put("bookdate","bookeddate");
        voucherOrderFieldsMap.put("bizdate","bizdate");
        voucherOrderFieldsMap.put("typenumber","vouchertype");
        voucherOrderFieldsMap.put("billno","billno");
        voucherOrderFieldsMap.put("dc","entries.entrydc");
    }

    //凭证排序
    private String getVoucherOrder(FilterInfo filter) {
        StringBuilder orderBy = new StringBuilder();
        // Example: the dimensions [org, accountnumber, assgrp] give "org, entries.account.number,
        // entries.assgrp".
        String baseDimensionOrderBy = SubLedgerQueryContext.getCurrent().getOrderDimensions().stream()
                .map(key -> orderFieldsMap.getOrDefault(key,"entries." + key))
                .collect(Collectors.joining(", "));
        orderBy.append(baseDimensionOrderBy);

        // Each customsortentry row yields a tuple of (fieldcombo, sortcombo). item2 is appended
        // verbatim as the sort direction.
        List<Tuple<String, String>> customOrders = ((List<DynamicObject>)filter.getOtherEntryFilter().get("customsortentry"))
                .stream()
                .map(sortRow -> new Tuple<>(
                        sortRow.getString("fieldcombo"),
                        sortRow.getString("sortcombo"))
                )
                .collect(Collectors.toList());

        if(customOrders.isEmpty()){
            orderBy.append(", bookeddate, vouchertype, billno");
        }else{
            customOrders.forEach(customOrder -> {
                // The indexOf check is a substring test on the whole ORDER BY text, so a field
                // already present, for example from the dimensions, is not appended a second time.
                if(voucherOrderFieldsMap.get(customOrder.item1) != null
                        && orderBy.indexOf(voucherOrderFieldsMap.get(customOrder.item1)) == -1) {
                    orderBy.append(", ").append(voucherOrderFieldsMap.get(customOrder.item1)).append(" ");
                    // The dc sort is always descending, whatever direction the user picked.
                    if ("dc".equals(customOrder.item1)) {
                        orderBy.append("desc");
                    } else {
                        orderBy.append(customOrder.item2);
                    }
                }else if(orderBy.indexOf(customOrder.item1) == -1) {
                    orderBy.append(", ").append(customOrder.item1).append(" ");
                    if ("entries.entrydc".equals(customOrder.item1)) {
                        orderBy.append("desc");
                    } else {
                        orderBy.append(customOrder.item2);
                    }
                }
            });
        }

        return orderBy.toString();
    }

    protected QFilter [] buildVoucherFilter(FilterInfo filter, Long[] orgs){
        QueryParamRpt qpRpt = new QueryParamRpt(filter);
        qpRpt.setShowAssist(true);
        List<QFilter> list = new ArrayList<>(8);
        list.add(new QFilter("org", "in", orgs));
        list.add(new QFilter("booktype", "=", qpRpt.getBookType()));
        // Common-assistant filters are built against the voucher entries by prefixing each key
        // with "entries." and matching on "id".
        list.addAll(ComAssistTableService.getComAssistFilters(context.getComAssistTable(),
                Arrays.asList(SubLedgerQueryContext.getCurrent().getOrgIDs()),
                filterInfo,
                key -> "entries." + key, "id"
        ));

        int searchType = qpRpt.getSearchType();
        // Search type 2 is a date-range search. It selects every period of the chosen period type
        // that overlaps [startDate, endDate], because begindate <= end and enddate >= start.
        if(searchType == 2){
            Date startDate = context.getStartDate();
            Date endDate = context.getEndDate();

            QFBuilder periodFilterBuilder = new QFBuilder("periodtype","=",qpRpt.getPeriodType());
            periodFilterBuilder.add("begindate","<=",endDate);
            periodFilterBuilder.add("enddate", ">=",startDate);
            List<Long> periodPkValueList = QueryServiceHelper.queryPrimaryKeys("bd_period", periodFilterBuilder.toArray(), null, -1)
                    .stream()
                    .map(x -> (Long) x)
                    .collect(Collectors.toList());
            // When no period overlaps, only the bookeddate bounds below restrict the range. The
            // start and end periods of qpRpt then stay unchanged.
            if(!periodPkValueList.isEmpty()){
                list.add(new QFilter("period", "in", periodPkValueList));
                // The start and end periods become the smallest and largest matching primary keys.
                qpRpt.setStartPeriod(Collections.min(periodPkValueList));
                qpRpt.setEndPeriod(Collections.max(periodPkValueList));
            }
            list.add(new QFilter("bookeddate", "<=", endDate));
            list.add(new QFilter("bookeddate", ">=", startDate));
        }else {
            list.add(new QFilter("period", ">=", qpRpt.getStartPeriod()));
            list.add(new QFilter("period", "<=", qpRpt.getEndPeriod()));
        }

        // Only vouchers with bill status B or C are included.
        list.add(new QFilter("billstatus", "in", new String[]{"B", "C"}));
        if (qpRpt.isSubstractPL()){
            list.add(new QFilter("sourcetype", "!=", "1"));
        }
        // The currency filter applies only when the query is neither synthesized across currencies
        // nor for all currencies.
        if (!qpRpt.isSynCurrency() && !qpRpt.isAllCurrency()) {
            list.add(new QFilter("entries.currency", "=", qpRpt.getCurrency()));
        }
        QFilter acctF = getAcctF(filter);
        if (acctF != null) {
            list.add(acctF);
        }
        //过滤其他条件
        Optional.ofNullable(filter.getCommFilter("gl_voucher")).ifPresent(list::add);
        return list.toArray(new QFilter[0]);
    }

    /**
     * Returns null when no account is selected, so no account condition is added. Otherwise it
     * returns an "entries.account in ids" filter.
     */
    QFilter getAcctF (FilterInfo filter){
        DynamicObjectCollection selectAccts = filter.getDynamicObjectCollection("account");
        QFilter acctF = null;
        if (selectAccts != null) {
            Set<String> selectedAcctNums = selectAccts.stream().map(dyo -> dyo.getString("number")).collect(Collectors.toSet());
            if(!selectedAcctNums.isEmpty()) {
                // Each selected number becomes a prefix match joined by OR. Example: {1001, 2202}
                // gives "number like ? or number like ?" with the parameters "1001%" and "2202%",
                // which also matches their sub-accounts.
                acctF = QFilter.of(selectedAcctNums.stream().map(num -> "number like ? ").collect(Collectors.joining(" or ")),
                        selectedAcctNums.stream().map(num -> num + "%").toArray());
                Set<Long> selectedMasterIds = new HashSet<>(selectAccts.size());
                // Collects master ids from the context's account table, limited by the base-data
                // filter of the first org only.
                QueryServiceHelper.queryDataSet(getClass().getSimpleName(),
                        "bd_accountview",
                        "masterid",
                        new QFilter[]{acctF,
                                new QFilter("accounttable", "=", context.getAcctTable()),
                                BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgs[0])
                        }, null)
                        .forEach(row -> selectedMasterIds.add(row.getLong("masterid")));
                // Takes every accountview id that shares those master ids, so entries booked to
                // any version of a matched account are included.
                List<Object> acctIds = QueryServiceHelper.queryPrimaryKeys("bd_accountview", new QFilter("masterid", "in", selectedMasterIds).toArray(), null, -1);
                acctF = new QFilter("entries.account", "in", acctIds);
            }
        }
        return acctF;
    }
}
