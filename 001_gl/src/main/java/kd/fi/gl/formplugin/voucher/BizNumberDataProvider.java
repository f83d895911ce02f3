/*
 * Lists account-current records with voucher details added, optionally narrowed by auxiliary-item
 * values passed to the constructor. getData first turns those values into a filter on
 * gl_acccurrent ids, then lets the base provider load the page, then fills in booked date, period,
 * voucher type, number and local amounts for each row with one batched voucher query. Rows with no
 * matching voucher entry take their debit or credit from their balance, and their account comes
 * from gl_initacccurrent. The account field of each row is replaced by a bd_accountview object
 * holding only the id, and the page is sorted newest booked date first.
 */
package kd.fi.gl.formplugin.voucher;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.util.FlexUtils;

import org.apache.commons.lang3.tuple.Triple;

/**
 * List data provider whose page is driven by an auxiliary-item filter set once in the constructor
 * and read on every getData call.
 */
class BizNumberDataProvider extends ListDataProvider {

    private static final String BOOKEDDATE = "bookeddate";
    private static final String PERIOD = "periodname";
    private static final String VOUCHERTYPE = "vouchertype";
    private static final String BILLNO = "billno";
    private static final String DEBITLOCAL = "debitlocal";
    private static final String CREDITLOCAL = "creditlocal";

    /**
     * Auxiliary property key mapped to the set of accepted values; null or empty means no
     * auxiliary filtering.
     */
    private Map<String, Set<Object>> assgrp = null;

    public BizNumberDataProvider(Map<String, Set<Object>> assgrp) {
        this.assgrp = assgrp;
    }

    /**
     * Returns one page of rows with the six extra columns added and filled, sorted by booked date
     * with rows that have no date at the end.
     */
    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        //先根据辅助项筛选出acccurrent
        Map<String, Set<Object>> assgrp = getAssgrp();
        // With auxiliary values present, the page's ids are found first on a dynamically built
        // gl_acccurrent entity, and the provider's filters are then swapped for an id list.
        if ((assgrp != null) && (!assgrp.isEmpty())) {
            Collection<FlexUtils.AssistFilterEntry> assistFilterEntries = buildAssistFilterInfo(assgrp);
            Triple<MainEntityType, List<QFilter>, List<String>> ormInfo = FlexUtils
                    .buildDynamicORMAssistOnBalance(assistFilterEntries, "gl_acccurrent", true);

            ORM orm = ORM.create();
            // The ORM must know the dynamic entity type before queryDataSet can resolve the
            // auxiliary fields named in the middle filters.
            orm.setDataEntityType("gl_acccurrent", (IDataEntityType) ormInfo.getLeft());
            List<QFilter> middle = ormInfo.getMiddle();
            //查询acccurrentDataSet
            List<QFilter> accQfilters = getQFilters();
            // The auxiliary conditions are added to the list filters so the id query respects
            // both.
            accQfilters.addAll(middle);
            //修改where
            List<QFilter> filters = new ArrayList<>(8);
            List<Long> ids = new ArrayList<>(9);
            // Paging is applied here, so super.getData below reads this page from its start.
            try (DataSet acccurrentDataSet = orm.queryDataSet(VoucherBizNumberList.class.getName(), "gl_acccurrent", "id",
                    accQfilters.toArray(new QFilter[0]), "id", start, limit)) {
                for (Row row : acccurrentDataSet) {
                    ids.add(row.getLong("id"));
                }
            }
            // The filters are replaced by this single id condition, so the base query returns
            // exactly the rows of the page already chosen.
            filters.add(new QFilter("id", "in", ids));
            setQFilters(filters);
        }

        // Offset 0 is used after auxiliary filtering because start was already applied to the id
        // query; otherwise start passes through. For example, start 40 and limit 20 fetch ids 41
        // to 60 above, and super then reads those 20 rows from offset 0.
        DynamicObjectCollection rows = super.getData((assgrp != null) && (!assgrp.isEmpty()) ? 0 : start, limit);
        // The extra columns are added to the row type so row.set can store voucher values that the
        // list query does not return.
        rows.getDynamicObjectType().addProperty(new DynamicSimpleProperty(BOOKEDDATE, Date.class, null));
        rows.getDynamicObjectType().addProperty(new DynamicSimpleProperty(PERIOD, String.class, ""));
        rows.getDynamicObjectType().addProperty(new DynamicSimpleProperty(VOUCHERTYPE, String.class, ""));
        rows.getDynamicObjectType().addProperty(new DynamicSimpleProperty(BILLNO, String.class, ""));
        rows.getDynamicObjectType().addProperty(new DynamicSimpleProperty(DEBITLOCAL, BigDecimal.class, null));
        rows.getDynamicObjectType().addProperty(new DynamicSimpleProperty(CREDITLOCAL, BigDecimal.class, null));

        // 查voucher 与 entry 对应信息
        List<Long> vchEntryIds = new ArrayList<>(20);
        List<Long> vchIds = new ArrayList<>(20);
        List<Long> acccurrentIds = new ArrayList<>(16);
        for (DynamicObject row : rows) {
            vchEntryIds.add(row.getLong("voucherentry"));
            vchIds.add(row.getLong("voucherid"));
            // A voucherid of 0 marks a row without a voucher; only these ids are sent to the
            // opening-data account lookup.
            if (row.getLong("voucherid") == 0) {
                acccurrentIds.add(row.getLong("id"));
            }
        }

        Map<Long, VoucherInfo> idAndVoucherMap = this.queryEntryAndVoucherMap(vchEntryIds, vchIds);
        Map<Long, Long> acccuAndAccountIdMap = this.queryAcccuAndAccountIdMap(acccurrentIds);
        // 根据voucher与entry赋值
        for (DynamicObject row : rows) {
            // A miss here means no voucher entry matched both the entry id and the voucher id, and
            // the row is treated as opening data.
            VoucherInfo info = idAndVoucherMap.get(row.getLong("voucherentry"));

            // 如果info为空，说明该条数据为期初数据
            Long accountId = null;
            if(info != null){
                row.set(BOOKEDDATE, info.getBookeddate());
                row.set(PERIOD, info.getPeriod());
                row.set(VOUCHERTYPE, info.getVouchertype());
                row.set(BILLNO, info.getBillno());
                row.set(DEBITLOCAL, info.getDebitlocal());
                row.set(CREDITLOCAL, info.getCreditlocal());
                accountId = info.getAccount();
            } else {
                // 根据余额转换为金额
                BigDecimal dc = row.getInt("account.dc") == 1 ? BigDecimal.ONE : new BigDecimal("-1");
                BigDecimal bal = row.getBigDecimal("amountbal").multiply(dc);
                boolean isdebit = (bal.compareTo(BigDecimal.ZERO) > 0);

                BigDecimal debitlocal = isdebit ? bal.abs() : BigDecimal.ZERO;
                BigDecimal creditlocal = isdebit ? BigDecimal.ZERO : bal.abs();
                row.set(DEBITLOCAL, debitlocal);
                row.set(CREDITLOCAL, creditlocal);
                // accountId stays null when no gl_initacccurrent record points to this row.
                accountId = acccuAndAccountIdMap.get(row.get("id"));
            }
            // The account is set as a new object carrying only the id, so other account fields on
            // the row are not filled.
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bd_accountview");
            dynamicObject.set("id", accountId);
            row.set("account", dynamicObject);
        }
        rows.sort(new Comparator<DynamicObject>() {

            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {
                // A row without a booked date sorts after the other row; otherwise later dates
                // come first.
                if (null == o1.getDate(BOOKEDDATE)) {
                    return 1;
                }
                if (null == o2.getDate(BOOKEDDATE)) {
                    return -1;
                }
                return o2.getDate(BOOKEDDATE).compareTo(o1.getDate(BOOKEDDATE));
            }
        });

        return rows;
    }

    /**
     * Maps each account-current id to the account of the gl_initacccurrent record whose
     * reciprocalrecord is that id. If several records share one id, the last one read wins. An
     * empty list returns an empty map without querying.
     */
    private Map<Long, Long> queryAcccuAndAccountIdMap(List<Long> acccurrentIds) {
        Map<Long, Long> accuAndAccountIdMap = new HashMap<>(8);
        if (acccurrentIds.size() > 0) {
            try (DataSet initAcccu = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    "gl_initacccurrent", "account, reciprocalrecord",
                    new QFilter[] {new QFilter("reciprocalrecord", "in", acccurrentIds)}, null)) {
                while (initAcccu.hasNext()) {
                    Row row = initAcccu.next();
                    accuAndAccountIdMap.put(row.getLong("reciprocalrecord"), row.getLong("account"));
                }
            }

        }
        return accuAndAccountIdMap;
    }

    /**
     * Loads voucher header and entry fields for the given entries, keyed by entry id, in one
     * query. Filtering on both entry ids and voucher ids limits the scan to the listed vouchers.
     * An empty entry list returns an empty map.
     */
    private Map<Long, VoucherInfo> queryEntryAndVoucherMap(List<Long> vchEntryIds, List<Long> vchIds) {
        Map<Long, VoucherInfo> idAndVoucherMap = new HashMap<>();
        if (vchEntryIds.size() > 0) {
            List<QFilter> lstFilters = new ArrayList<>();
            lstFilters.add(new QFilter("entries.id", "in", vchEntryIds));
            lstFilters.add(new QFilter("id", "in", vchIds));

            try (DataSet dSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_voucher",
                    "entries.id entryid,bookeddate,period.name period,vouchertype.name vouchertype,billno,entries.debitlocal debitlocal," +
                            "entries.creditlocal creditlocal,entries.account account",
                    lstFilters.toArray(new QFilter[0]), null)) {
                while (dSet.hasNext()) {
                    Row row = dSet.next();
                    VoucherInfo info = new VoucherInfo();
                    info.setBookeddate(row.getDate("bookeddate"));
                    info.setPeriod(row.getString("period"));
                    info.setVouchertype(row.getString("vouchertype"));
                    info.setBillno(row.getString("billno"));
                    info.setDebitlocal(row.getBigDecimal("debitlocal"));
                    info.setCreditlocal(row.getBigDecimal("creditlocal"));
                    info.setAccount(row.getLong("account"));
                    idAndVoucherMap.put(row.getLong("entryid"), info);
                }
            }
        }
        return idAndVoucherMap;
    }

    /**
     * Holds the voucher and entry values copied onto one list row; the account is the entry's
     * account id.
     */
    static class VoucherInfo {

        private Date bookeddate;
        
        private String period;
        
        private String vouchertype;
        
        private String billno;
        
        private BigDecimal debitlocal;
        
        private BigDecimal creditlocal;

        private Long account;

        public Long getAccount() {
            return account;
        }

        public void setAccount(Long account) {
            this.account = account;
        }

        public Date getBookeddate() {
            return bookeddate;
        }

        public void setBookeddate(Date bookeddate) {
            this.bookeddate = bookeddate;
        }

        public String getPeriod() {
            return period;
        }

        public void setPeriod(String period) {
            this.period = period;
        }

        public String getVouchertype() {
            return vouchertype;
        }
        
        public void setVouchertype(String vouchertype) {
            this.vouchertype = vouchertype;
        }
        
        public String getBillno() {
            return billno;
        }
        
        public void setBillno(String billno) {
            this.billno = billno;
        }

        public BigDecimal getDebitlocal() {
            return debitlocal;
        }

        public void setDebitlocal(BigDecimal debitlocal) {
            this.debitlocal = debitlocal;
        }

        public BigDecimal getCreditlocal() {
            return creditlocal;
        }

        public void setCreditlocal(BigDecimal creditlocal) {
            this.creditlocal = creditlocal;
        }

    }

    public Map<String, Set<Object>> getAssgrp() {
        return assgrp;
    }

    /**
     * Turns the auxiliary map into one filter entry per key, with the FlexProperty of each key
     * fetched in a single batch call. A key with no property found gets a null property in its
     * entry. An empty map returns an empty set without calling FlexUtils.
     */
    private Collection<FlexUtils.AssistFilterEntry> buildAssistFilterInfo(Map<String, Set<Object>> propValues) {
        Set<String> props = propValues.keySet();
        if (props.isEmpty()) {
            return Collections.emptySet();
        }

        Map<String, FlexProperty> propInfos = FlexUtils.batchGetFlexProperty(props.toArray(new String[0]));
        List<FlexUtils.AssistFilterEntry> result = new ArrayList<>(2);
        for (Map.Entry<String, Set<Object>> entry : propValues.entrySet()) {
            FlexProperty flexProperty = propInfos.get(entry.getKey());
            List<Object> values = (List<Object>)entry.getValue();
            //过滤重复
            Set vals = new HashSet(values);

            FlexUtils.AssistFilterEntry assistFilterEntry = new FlexUtils.AssistFilterEntry(entry.getKey(), vals, flexProperty);
            result.add(assistFilterEntry);
        }
        return result;
    }
}
