/*
 * Caches, per thread, the master data a voucher import batch needs, loading it in bulk so rows
 * need not be queried one by one. init takes a VoucherImportDataCollection, copies its org, book
 * type and period numbers, and fills the maps in a fixed order, because each step reads what an
 * earlier one produced. Lookup maps persist across init calls on the same context, so a later
 * batch queries only numbers not yet cached, while books and opened periods are queried again each
 * time. The instance lives in a ThreadLocal, and remove() clears it for the current thread.
 */
package kd.fi.gl.formplugin.voucher.ipt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ThreadLocals;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.enums.AccountBooksType;
import kd.fi.gl.util.PermissonType;
import kd.fi.gl.util.QFBuilder;

/**
 * @desc: 凭证导入上下文
 */
public class VoucherImportContext {

    /**
     * Each thread has its own context. getOrCreate installs a new one on first use, and later
     * calls on that thread return it until remove() runs.
     */
    private static final ThreadLocal<VoucherImportContext> CONTEXT = ThreadLocals.create();

    private static final String ACCOUNT_TYPE = "accounttype";

    /**
     * 当前批次组织编号
     */
    private Set<String> curBatchOrgNumberSet;

    /**
     * 当前批次组织主键id
     */
    private Set<Long> curBatchOrgIdSet;

    /**
     * 当前批次账簿类型编号
     */
    private Set<String> curBatchBookTypeNumSet;

    /**
     * 当前批次账簿类型主键id
     */
    private Set<Long> curBatchBookTypeIdSet;

    /**
     * 当前批次会计期间编号
     */
    private Set<String> curBatchPeriodNumberSet;

    /**
     * kes:org number value: org id
     */
    private Map<String, Long> orgNumberIdMap;

    /**
     * kes:bookType number value: bookType id
     */
    private Map<String, Long> bookTypeNumberIdMap;

    /**
     * key:bookTypeNumber  value:bookTypeId
     */
    private Tuple<String, Long> mainBookType;

    /**
     * org id, booktype id, bookinfo
     */
    private Map<Long, Map<Long, VoucherImportBookInfo>> bookInfoMap;

    /**
     * key: period id value: end date
     */
    private Map<Long, Date> periodIdEndDateMap;

    /**
     * key: period number
     *      key : period type id
     *      value : period info
     */
    private Map<String, Map<Long, VoucherImportPeriodInfo>> periodNumberTypeInfoMap;

    /**
     * key: period type
     * value: period  valued collection
     */
    private Map<Long, List<VoucherImportPeriodInfo>> periodTypePeriodInfoMap;

    /**
     *  key : org id
     *  value :
     *          key : booktype id
     *          value : period id set
     */
    private Map<Long, Map<Long,Set<Long>>> openedPeriodIdMap;

    /**
     * Holds the first date range seen by initPeriodTypePeriodInfoMap. It is set once and not
     * widened by later batches.
     */
    private Date maxDate;

    private Date minDate;


    /**
     * Returns the thread's context, creating and registering a new one when none exists.
     */
    protected static VoucherImportContext getOrCreate() {
        VoucherImportContext voucherImportContext = get();
        if (voucherImportContext == null) {
            voucherImportContext = create(Boolean.TRUE);
        }
        return voucherImportContext;
    }

    /**
     * With isSet false the new context is returned without being bound to the thread, so get()
     * will not see it.
     */
    protected static VoucherImportContext create(boolean isSet) {
        VoucherImportContext voucherImportContext = new VoucherImportContext();
        if (isSet) {
            set(voucherImportContext);
        }
        return voucherImportContext;
    }

    protected static VoucherImportContext get() {
        return CONTEXT.get();
    }

    protected static void set(VoucherImportContext voucherImportContext) {
        CONTEXT.set(voucherImportContext);
    }

    protected static void remove() {
        CONTEXT.remove();
    }


    protected Map<String, Long> getOrgNumberIdMap() {
        return orgNumberIdMap;
    }

    protected Map<String, Long> getBookTypeNumberIdMap() {
        return bookTypeNumberIdMap;
    }

    protected Tuple<String, Long> getMainBookType() {
        return mainBookType;
    }

    protected Map<Long, Map<Long, VoucherImportBookInfo>> getBookInfoMap() {
        return bookInfoMap;
    }

    protected Map<Long, Date> getPeriodIdEndDateMap() {
        return periodIdEndDateMap;
    }

    protected Map<String, Map<Long, VoucherImportPeriodInfo>> getPeriodNumberTypeInfoMap() {
        return periodNumberTypeInfoMap;
    }

    protected Map<Long, List<VoucherImportPeriodInfo>> getPeriodTypePeriodInfoMap() {
        return periodTypePeriodInfoMap;
    }

    protected Map<Long, Map<Long,Set<Long>>> getOpenedPeriodIdMap() {
        return openedPeriodIdMap;
    }


    /**
     * The order matters. initCurBatchSet must run first. The org and book type steps fill the id
     * sets that initBookInfoMap and initOpenedPeriodMap query with. initOpenedPeriodMap sizes its
     * map from bookInfoMap, so initBookInfoMap must run before it. initPeriodNumberTypeIdMap
     * creates periodIdEndDateMap, which the last step writes into.
     */
    protected void init(VoucherImportDataCollection voucherImportDataCollection) {
        initCurBatchSet(voucherImportDataCollection);

        initOrgNumberIdMap();

        initBookTypeNumberIdMap();

        initBookInfoMap();

        initPeriodNumberTypeIdMap();

        initOpenedPeriodMap();

        initPeriodTypePeriodInfoMap(voucherImportDataCollection.getMinDate(), voucherImportDataCollection.getMaxDate());
    }

    private void initCurBatchSet(VoucherImportDataCollection voucherImportDataCollection) {
        // The sets are copied so that adding the main book type later does not change the
        // collection's own set.
        this.curBatchOrgNumberSet = new HashSet<>(voucherImportDataCollection.getOrgNumberSet());
        this.curBatchBookTypeNumSet = new HashSet<>(voucherImportDataCollection.getBookTypeNumberSet());
        this.curBatchPeriodNumberSet = new HashSet<>(voucherImportDataCollection.getPeriodNumberSet());
        // These id sets start empty and are replaced once the number-to-id maps have been
        // resolved.
        this.curBatchOrgIdSet = new HashSet<>(this.curBatchOrgNumberSet.size());
        this.curBatchBookTypeIdSet = new HashSet<>(this.curBatchBookTypeNumSet.size());
    }

    private void initOrgNumberIdMap() {
        if (this.orgNumberIdMap == null) {
            this.orgNumberIdMap = new HashMap<>(curBatchOrgNumberSet.size());
        }
        // Blank numbers are skipped, and numbers already cached by an earlier batch are not
        // queried again. Numbers with no match stay uncached and are queried again on the next
        // batch.
        Set<String> filterNumberSet = this.curBatchOrgNumberSet.stream().filter(StringUtils::isNotBlank).collect(Collectors.toSet());
        filterNumberSet.removeAll(this.orgNumberIdMap.keySet());
        if (!filterNumberSet.isEmpty()) {
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add("number", "in", filterNumberSet);
            // 判断是否有对应组织的查看功能权限
            List<Long> hasPermOrgIdList = AccSysUtil.getAcctOrgPkList("gl_voucher", Boolean.FALSE, PermissonType.VIEW);
            // Only orgs the user may view in gl_voucher are loaded. A number for an org without
            // that right therefore resolves to nothing, behaves like an unknown number and drops
            // out of curBatchOrgIdSet.
            qfBuilder.add("id", "in", hasPermOrgIdList);
            Collection<DynamicObject> orgDyns = BusinessDataServiceHelper.loadFromCache("bos_org", String.join(",", "id", "number"), qfBuilder.toArray()).values();
            for (DynamicObject orgDyn : orgDyns) {
                Long orgId = orgDyn.getLong("id");
                this.orgNumberIdMap.put(orgDyn.getString("number"), orgId);
            }
        }
        // 添加 当前批次组织下 有权限的组织id
        this.curBatchOrgIdSet = this.curBatchOrgNumberSet.stream()
                .map(x -> this.orgNumberIdMap.get(x))
                .filter(Objects::nonNull).collect(Collectors.toSet());
    }

    private void initBookTypeNumberIdMap() {
        if (this.bookTypeNumberIdMap == null) {
            this.bookTypeNumberIdMap = new HashMap<>(this.curBatchBookTypeNumSet.size());
        }
        Set<String> filterNumberSet = this.curBatchBookTypeNumSet.stream().filter(StringUtils::isNotBlank).collect(Collectors.toSet());
        filterNumberSet.removeAll(bookTypeNumberIdMap.keySet());
        if (!filterNumberSet.isEmpty()) {
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add("number", "in", filterNumberSet);
            Collection<DynamicObject> bookTypeDyns = BusinessDataServiceHelper.loadFromCache("bd_accountbookstype", String.join(",", "id", "number", ACCOUNT_TYPE), qfBuilder.toArray()).values();
            for (DynamicObject bookTypeDyn : bookTypeDyns) {
                Long bookTypeId = bookTypeDyn.getLong("id");
                String bookTypeNum = bookTypeDyn.getString("number");
                bookTypeNumberIdMap.put(bookTypeNum, bookTypeId);
                // If the batch names a main-type book type, it becomes mainBookType. If the batch
                // names several, the last one loaded wins.
                if (AccountBooksType.MAIN_BOOK.getValue().equals(bookTypeDyn.getString(ACCOUNT_TYPE))) {
                    this.mainBookType = Tuple.create(bookTypeNum, bookTypeId);
                }
            }
        }
        // If no batch book type is the main type, a single main-type book type is loaded from all
        // book types. Once found, it stays set for the life of the context.
        if (this.mainBookType == null) {
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add(ACCOUNT_TYPE, "=", AccountBooksType.MAIN_BOOK.getValue());
            DynamicObject bookTypeDyn = BusinessDataServiceHelper.loadSingleFromCache("bd_accountbookstype", String.join(",", "id", "number"), qfBuilder.toArray());
            if (bookTypeDyn != null) {
                Long bookTypeId = bookTypeDyn.getLong("id");
                String bookTypeNum = bookTypeDyn.getString("number");
                this.mainBookType = Tuple.create(bookTypeNum, bookTypeId);
            }
        }
        // 将主账簿类型添加至 当前批次账簿类型下
        if (null != this.mainBookType) {
            // The main book type is always added, so its books and opened periods are loaded even
            // when no row names it. Example: a batch naming only book type "B2" still queries
            // books for B2 and for the main type.
            this.curBatchBookTypeNumSet.add(this.mainBookType.item1);
            this.bookTypeNumberIdMap.put(this.mainBookType.item1, this.mainBookType.item2);
        }
        // 根据当前批次账簿类型的编号 初始化 当前批次账簿类型的id
        this.curBatchBookTypeIdSet = this.curBatchBookTypeNumSet.stream()
                .map(x -> this.bookTypeNumberIdMap.get(x))
                .filter(Objects::nonNull).collect(Collectors.toSet());
    }

    private void initBookInfoMap() {
        if (this.bookInfoMap == null) {
            this.bookInfoMap = new HashMap<>(this.orgNumberIdMap.size());
        }
        // Loads only enabled business-unit books whose org and book type are in the batch id sets.
        // The query runs again on every init call.
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("org", "in", this.curBatchOrgIdSet);
        qfBuilder.add("bookstype", "in", this.curBatchBookTypeIdSet);
        qfBuilder.add("isbizunit", "=", Boolean.TRUE);
        qfBuilder.add("enable", "=", Boolean.TRUE);
        Map<Object, DynamicObject> bookDynMap = BusinessDataServiceHelper.loadFromCache("gl_accountbook",
                String.join(",", "id", "org.id", "bookstype.id", "periodtype.id", "curperiod.id", "basecurrency.id", "basecurrency.number"),
                qfBuilder.toArray());
        Collection<DynamicObject> bookDyns = bookDynMap.values();
        for (DynamicObject bookDyn : bookDyns) {
            long orgId = bookDyn.getLong("org.id");
            long bookTypeId = bookDyn.getLong("bookstype.id");
            Map<Long, VoucherImportBookInfo> bookTypeBookInfoMap = this.bookInfoMap.computeIfAbsent(orgId,
                    (k) -> new HashMap<>(16));
            // At most one book is kept per org and book type pair. A pair already filled, either
            // earlier in this loop or by a previous batch, keeps its first book.
            if (bookTypeBookInfoMap.containsKey(bookTypeId)) {
                continue;
            }
            long periodTypeId = bookDyn.getLong("periodtype.id");
            long curPeriodId = bookDyn.getLong("curperiod.id");
            long baseCurId = bookDyn.getLong("basecurrency.id");
            String baseCurNum = bookDyn.getString("basecurrency.number");
            bookTypeBookInfoMap.put(bookTypeId, new VoucherImportBookInfo(bookDyn.getLong("id"), orgId, bookTypeId, periodTypeId, curPeriodId, baseCurId, baseCurNum));
        }
    }

    /**
     * Period numbers repeat across period types, so info is keyed by number and then by period
     * type id. Example: number "P01" existing under types 1 and 2 yields two entries under "P01".
     * Each loaded period also records its end date by id.
     */
    private void initPeriodNumberTypeIdMap() {
        if (this.periodNumberTypeInfoMap == null) {
            this.periodNumberTypeInfoMap = new HashMap<>(this.curBatchPeriodNumberSet.size());
        }
        // 初始化期间与期间结束日期映射关系
        if(this.periodIdEndDateMap == null) {
            this.periodIdEndDateMap = new HashMap<>(this.curBatchPeriodNumberSet.size());
        }
        Set<String> filterNumberSet = this.curBatchPeriodNumberSet.stream().filter(StringUtils::isNotBlank).collect(Collectors.toSet());
        // Period numbers already present in the map are not queried again.
        filterNumberSet.removeAll(periodNumberTypeInfoMap.keySet());
        if (!filterNumberSet.isEmpty()) {
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add("number", "in", filterNumberSet);
            Collection<DynamicObject> periodDyns = BusinessDataServiceHelper.loadFromCache("bd_period", String.join(",", "number", "id", "begindate", "enddate", "periodtype.id"), qfBuilder.toArray()).values();
            for (DynamicObject periodDyn : periodDyns) {
                long periodTypeId = periodDyn.getLong("periodtype.id");
                String periodNumber = periodDyn.getString("number");
                long id = periodDyn.getLong("id");
                Date endDate = periodDyn.getDate("enddate");
                Map<Long, VoucherImportPeriodInfo> periodTypeInfoMap = this.periodNumberTypeInfoMap.computeIfAbsent(periodNumber,
                        (k)->new HashMap<>(16));
                periodTypeInfoMap.put(periodTypeId, new VoucherImportPeriodInfo(id, periodTypeId, periodNumber, periodDyn.getDate("begindate"), endDate));
                this.periodIdEndDateMap.put(id, endDate);
            }
        }
    }

    private void initOpenedPeriodMap() {
        if (this.openedPeriodIdMap == null) {
            // The map is sized from bookInfoMap, which must already be initialised.
            this.openedPeriodIdMap = new HashMap<>(this.bookInfoMap.size());
        }
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("org", "in", this.curBatchOrgIdSet);
        qfBuilder.add("booktype", "in", this.curBatchBookTypeIdSet);
        // Opened periods are reloaded on each call and merged into the existing sets, so ids from
        // earlier batches stay.
        Map<Object, DynamicObject> openPeriodDynMap = BusinessDataServiceHelper.loadFromCache("gl_openedperiod", String.join(",", "org.id", "booktype.id", "period.id"), qfBuilder.toArray());
        Collection<DynamicObject> openPeriodDyns = openPeriodDynMap.values();
        for (DynamicObject openPeriodDyn : openPeriodDyns) {
            // Builds a map from org id to book type id to the set of opened period ids. A repeated
            // row adds the same id to the set again, which has no effect.
            this.openedPeriodIdMap.compute(openPeriodDyn.getLong("org.id"), (k, v) -> {
               if (v == null) {
                   v = new HashMap<>(16);
               }
               Set<Long> periodIds = v.computeIfAbsent(openPeriodDyn.getLong("booktype.id"),
                       (bookTypeId)-> new HashSet<>(16));
               periodIds.add(openPeriodDyn.getLong("period.id"));
               return v;
            });
        }
    }

    /**
     * Loads every period, of any period type, that overlaps [minDate, maxDate] and groups it by
     * period type. The load is skipped when either bound is null.
     */
    private void initPeriodTypePeriodInfoMap(Date minDate, Date maxDate) {
        if (this.periodTypePeriodInfoMap == null) {
            this.periodTypePeriodInfoMap = new HashMap<>(16);
        }
        if (minDate == null || maxDate == null) {
            return;
        }
        // 是否需要加载期间信息
        boolean update = true;
        // The first call with both bounds records the range it loads.
        if (this.maxDate == null || this.minDate == null) {
            this.maxDate = maxDate;
            this.minDate = minDate;
        }
        // 判断 minDate-maxDate 是否都在已记录的最小日期和最大日期之内
        if (this.maxDate.compareTo(maxDate) > 0 && this.minDate.compareTo(minDate) < 0) {
            update = false;
        }
        if (update) {
            QFBuilder qfBuilder = new QFBuilder();
            // This is an overlap test: a period is included when it ends on or after minDate and
            // begins on or before maxDate, so periods straddling either bound are kept.
            qfBuilder.add("enddate", ">=", minDate);
            qfBuilder.add("begindate", "<=", maxDate);
            // try-with-resources closes the DataSet even when reading a row throws.
            try (DataSet periodDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_period",
                    String.join(",", "number", "id", "begindate", "enddate", "periodtype"),
                    qfBuilder.toArray(), "id")) {
                for (Row row : periodDataSet) {
                    Long periodTypeId = row.getLong("periodtype");
                    String periodNumber = row.getString("number");
                    Long id = row.getLong("id");
                    Date endDate = row.getDate("enddate");
                    // A period already loaded by an earlier batch is not added again.
                    this.periodTypePeriodInfoMap.compute(periodTypeId, (k, v) -> {
                        if (null == v) {
                            v = new ArrayList<>();
                        }
                        // The id check is a linear scan of that period type's list, so its cost
                        // grows with the number of periods already held for the type.
                        if (v.stream().noneMatch(p -> p.getId() == id)) v.add(new VoucherImportPeriodInfo(id, periodTypeId, periodNumber, row.getDate("begindate"), endDate));
                        return v;
                    });
                    // End dates are recorded here as well, so periods found by date range, not
                    // only by number, can be looked up by id.
                    this.periodIdEndDateMap.put(id, endDate);
                }
            }
        }
    }

}
