/*
 * Merges the entries of a set of source vouchers into entries under newly reserved voucher ids.
 * merge reads the entry rows through VoucherEntryDBHelper and passes each row to mergeByRow. That
 * method assigns a new voucher id whenever fid changes and folds the row into entriesCache, keyed
 * by EntryMergeKey, so rows with matching key fields add up in one EntryMergeValue. When the cache
 * reaches its size limit, and once at the end, the values are finished by finishCalc, turned into
 * parameter arrays and saved; only then are the source entries deleted. init must be called before
 * merge, and the per-run fields are never reset.
 */
package kd.fi.gl.finalprocess.merge;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.sequence.SequenceReader;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.bean.EntryFieldInfo;
import kd.fi.gl.bean.GlVoucherField;
import kd.fi.gl.finalprocess.VoucherEntryDBHelper;

/**
 * 用于合并EntryDataSet的辅助类。
 * 主要实现Entry分录的合并
 *
 */
public class VoucherEntryDSMergeHelper {
    /**
     * Static, so the field set passed to init is shared by every instance. EntryMergeValue.init
     * and transToParamList both read it to fill and size the extra entry columns.
     */
    private static GlVoucherField glVoucherField;
    /**
     * saveEntriesFromCache writes only once entriesCache holds at least this many keys. The final
     * flush in merge uses BATCH_SIZE_MIN, so any nonempty remainder is written.
     */
    private static final int BATCH_SIZE = 10000;
    private static final int BATCH_SIZE_MIN = 1;

    private EntryMergeOption entryMergeOption;

    /*上一组 未合并的凭证id*/
    private long lastUnMergedId = 0L;
    /*当前 未合并的凭证id*/
    private long currentUnMergedId = 0L;
    /*当前 合并后新凭证id*/
    private long currentMergedId = 0L;

    /**
     * New voucher ids handed out so far; on failure, the entries stored under them are deleted.
     */
    private Set<Object> mergedIds = new HashSet<>(16);

    private static final Log logger = LogFactory.getLog(VoucherEntryDSMergeHelper.class.getTypeName());

    /**
     * Group of the previous row, compared with currentEntryGroup in checkSameGroup to decide
     * whether to attempt a flush.
     */
    private EntryGroup lastEntryGroupCache = null;
    private EntryGroup currentEntryGroup = EntryGroup.create();

    /*待保存的分录缓存，一定条数后batch保存并removeAll*/
    private LinkedHashMap<EntryMergeKey, EntryMergeValue> entriesCache = new LinkedHashMap<>(BATCH_SIZE);
    /*币别缓存*/
    private Map<Long, DynamicObject> currencyMap = new HashMap<>(8);

    /**
     * Sequence counter shared by mergeByRow, which resets it per source voucher, and
     * transToParamList, which numbers the saved entries.
     */
    private int seq = 1;
    /**
     * Last merged voucher id seen by transToParamList, kept across flushes, so numbering restarts
     * only when a value's mergedId differs from the previous one written.
     */
    private Long id = Long.valueOf(0);

    /**
     * 静态工厂方法
     */
    public static VoucherEntryDSMergeHelper create() {
        return new VoucherEntryDSMergeHelper();
    }

    /**
     * Must run before merge: it supplies the options that shape each EntryMergeKey and the field
     * set for the extra columns. It returns this so it can be chained after create().
     */
    public VoucherEntryDSMergeHelper init(EntryMergeOption entryMergeOption, GlVoucherField glVoucherField) {
        this.entryMergeOption = entryMergeOption;
        VoucherEntryDSMergeHelper.glVoucherField = glVoucherField;
        return this;
    }

    /**
     * 合并凭证分录
     *
     * @param destVids UnMergedIds
     */
    public Map<Long, Long> merge(Set<Object> destVids) {
        // Maps each source voucher id to the new id its entries were merged into; only vouchers
        // that actually return rows appear.
        Map<Long, Long> mergedDestVidMap = new HashMap<>(destVids.size());
        // One new id per source voucher is reserved up front. mergeByRow takes the next one each
        // time fid changes, so the query must not return more distinct fids than destVids holds.
        Iterator<Long> mergedVoucherIDItr = genVids(destVids.size());
        logger.info("destVids: {}", destVids);
        // Rows are consumed in query order. Rows of one fid must arrive together, because a
        // voucher seen again after another one is treated as new and gets a second id.
        DataSet sortedEntries = VoucherEntryDBHelper.querySortedEntries(destVids, glVoucherField);
        try {
            // 迭代处理分录
            while (sortedEntries.hasNext()) {
                // A pair comes back only on the first row of each voucher, so each source id is
                // put once.
                Tuple<Long, Long> destVidAndMergedDestVid = mergeByRow(sortedEntries.next(), mergedVoucherIDItr);
                if (destVidAndMergedDestVid != null) {
                    mergedDestVidMap.put(destVidAndMergedDestVid.item1, destVidAndMergedDestVid.item2);
                }
            }
            // 处理完毕后把最后的相关缓存存库
            saveEntriesFromCache(BATCH_SIZE_MIN);
        } catch (Exception e) {
            // Entries already saved under the new ids are removed before the exception is
            // rethrown. The source entries are deleted only after this block, so they remain in
            // place.
            logger.error("VoucherEntryDSMergeHelper.merge error: ", e);
            deleteEntriesMergedInException();
            throw e;
        }
        // Runs only after every merged entry has been saved, so the source entries are removed
        // last.
        clearEntriesUnMerged(destVids);
        return mergedDestVidMap;
    }

    /**
     * 按行合并
     */
    private Tuple<Long, Long> mergeByRow(Row entry, Iterator<Long> mergedVoucherIDItr) {
        // For a row whose fid differs from the previous row's, this starts a new merged voucher
        // and returns the source-to-new id pair; otherwise it returns null. In both cases it may
        // flush the cache and then folds the row into it.
        Tuple<Long, Long> destVidAndMergedDestVid = null;
        Long vid = entry.getLong("fid");
        boolean sameVoucher = checkSameVoucher(vid);
        if (!sameVoucher) {
            // 更新缓存 lastUnMergedId/currentUnMergedId/currentMergedId
            lastUnMergedId = vid;
            // lastUnMergedId is what checkSameVoucher compares against, so later rows with the
            // same fid stay on this merged voucher.
            currentUnMergedId = vid;
            // Iterator.next throws NoSuchElementException if more distinct fids arrive than ids
            // were reserved in merge.
            currentMergedId = mergedVoucherIDItr.next();
            // Recorded before any entry of this voucher is saved, so a failure at any later point
            // still deletes its entries.
            mergedIds.add(currentMergedId);
            seq = 1;
            destVidAndMergedDestVid = Tuple.create(currentUnMergedId, currentMergedId);
        }
        // 检查分录是否同组，如果不是的话表明本组分录已经全部完成，将分录缓存
        boolean sameGroup = checkSameGroup(entry);
        if (!sameGroup) {
            // A flush here writes only when the cache already holds BATCH_SIZE keys; a smaller
            // cache keeps growing across groups.
            saveEntriesFromCache(BATCH_SIZE);
        }

        updateEntriesCache(entry);
        return destVidAndMergedDestVid;
    }

    private boolean checkSameVoucher(Long vid) {
        // lastUnMergedId starts at 0, so the first row counts as a new voucher unless its fid is
        // 0.
        boolean sameVid = Objects.equals(vid, lastUnMergedId);
        return sameVid;
    }


    private void updateEntriesCache(Row entry) {
        // A key equal to an existing one adds this row's amounts to that value. Keys are equal
        // when voucher, account, assist group, currency, cash-flow items, unit and rate match,
        // along with the fields the options don't blank. Otherwise the row opens a new value
        // tagged with the current merged voucher id.
        EntryMergeKey entryMergeKey = EntryMergeKey.create().init(entry, entryMergeOption);
        EntryMergeValue entryMergeValue = entriesCache.get(entryMergeKey);
        if (entryMergeValue == null) {
            entryMergeValue = EntryMergeValue.create().init(entry, entryMergeOption, currentMergedId);
            entriesCache.put(entryMergeKey, entryMergeValue);
        } else {
            entryMergeValue.merge(entry, entryMergeOption);
        }
    }

    /**
     * 存库
     */
    private void saveEntriesFromCache(int batchSize) {
        // batchSize is a threshold. With BATCH_SIZE nothing is written below 10000 keys; with
        // BATCH_SIZE_MIN any nonempty cache is written and an empty one is skipped.
        if (entriesCache.size() >= batchSize) {
            List<Object[]> paramList = transToParamList();
            VoucherEntryDBHelper.saveMergedEntries(paramList, glVoucherField);
            // Clearing after the save means a key seen again in later rows starts a fresh value.
            entriesCache.clear();
        }
    }

    /**
     * 将entriesCache转参数list
     */
    private List<Object[]> transToParamList() {
        // Builds one insert parameter array per cached value, in cache insertion order, finishing
        // each value's direction, netting and price along the way.
        List<Object[]> paramList = new ArrayList<>(entriesCache.size());

        //初始化一下id
        SequenceReader sReader = new SequenceReader(new DBRoute("gl"));
        // Reserves exactly as many new entry ids as there are cached values, so the iterator
        // advances once per loop pass.
        Iterator<Long> newVoucherEntryIDItr = Arrays.stream(sReader.getSequences(new Long[entriesCache.size()], "T_GL_VOUCHERENTRY", entriesCache.size())).iterator();

        for (Map.Entry<EntryMergeKey, EntryMergeValue> e : entriesCache.entrySet()) {
            // There are 26 fixed columns, then one slot per extra entry field from glVoucherField.
            // For example, 3 extra fields give 29 slots, filled from index 26.
            Object[] param = new Object[26 + glVoucherField.getAllEntryFieldInfos().size()];
            EntryMergeKey entryMergeKey = e.getKey();
            EntryMergeValue entryMergeValue = e.getValue();
            // Must run before the amounts are copied: with dcMerge it nets debit against credit,
            // and with priceMerge it recomputes the price from the cached currency precision.
            entryMergeValue.finishCalc(entryMergeOption, this::getCachedCurrencyDO);
            param[0] = entryMergeValue.mergedId;
            param[1] = newVoucherEntryIDItr.next();
            param[2] = entryMergeKey.accountId;
            param[3] = entryMergeKey.assgrpId;
            param[4] = entryMergeKey.currencyId;
            param[5] = entryMergeKey.localExchangeRate;
            param[6] = entryMergeKey.measureUnitId;
            param[7] = entryMergeKey.mainCfItemId;
            param[8] = entryMergeKey.mainCfAssgrpId;
            param[9] = entryMergeValue.mainCfAmount;
            param[10] = entryMergeKey.suppCfItemId;
            param[11] = entryMergeValue.suppCfAmount;
            param[12] = entryMergeValue.oriDebit;
            param[13] = entryMergeValue.oriCredit;
            param[14] = entryMergeValue.localDebit;
            param[15] = entryMergeValue.localCredit;
            param[16] = entryMergeValue.qty;
            param[17] = entryMergeValue.price;
            param[18] = entryMergeValue.eDesc;
            param[19] = entryMergeValue.entryDc;
            param[20] = entryMergeValue.expireDate;
            param[21] = entryMergeValue.businessNum;
            param[22] = entryMergeValue.bizNumRecordId;
            param[23] = entryMergeValue.orgId;
            param[24] = entryMergeValue.periodId;
            // 重新排序，每次id变化就重排
            if (Long.compare(id.longValue(), entryMergeValue.mergedId) != 0) {
                // Entries are numbered per merged voucher in cache order; values with mergedIds
                // 101, 101, 102 get seq 1, 2, 1.
                id = entryMergeValue.mergedId;
                seq = 1;
                param[25] = seq;
            } else {
                seq++;
                param[25] = seq;
            }

            // propertyName2Value keeps the insertion order of getAllEntryFieldInfos, so slot 26
            // onward follows the order the values were read in.
            if (!entryMergeValue.propertyName2Value.isEmpty()) {
                Set<String> propertys = entryMergeValue.propertyName2Value.keySet();
                int index = 26;
                for (String property : propertys) {
                    param[index] = entryMergeValue.propertyName2Value.get(property);
                    index++;
                }
            }

            paramList.add(param);
        }
        return paramList;
    }

    /**
     * 检查是否同组
     */
    private boolean checkSameGroup(Row entry) {
        // initKey overwrites currentEntryGroup in place with the row's voucher, account, assist
        // group, currency and both cash-flow item ids before the comparison.
        currentEntryGroup.initKey(entry);
        if (lastEntryGroupCache == null) {
            lastEntryGroupCache = currentEntryGroup;
            return true;
        } else if (Objects.equals(lastEntryGroupCache, currentEntryGroup)) {
            return true;
        }
        lastEntryGroupCache = currentEntryGroup;
        return false;
    }

    /**
     * 生成合并后凭证的新id
     */
    private Iterator<Long> genVids(int count) {
        // Reserves count ids from the T_GL_VOUCHER sequence on the gl route; they become the
        // merged voucher ids in the order vouchers appear.
        SequenceReader sReader = new SequenceReader(new DBRoute("gl"));
        Iterator<Long> mergedVoucherIDItr = Arrays.stream(sReader.getSequences(new Long[count], "T_GL_VOUCHER", count)).iterator();
        return mergedVoucherIDItr;
    }

    /**
     * 清除合并前原凭证的分录
     *
     * @param destVids UnMergedIds
     */
    private void clearEntriesUnMerged(Set<Object> destVids) {
        String sqlTag = "clearEntriesUnMerged";
        // Deletes the entries of the source vouchers, whose merged copies have all been saved by
        // this point.
        VoucherEntryDBHelper.deleteEntryById(destVids, sqlTag);
    }

    private void deleteEntriesMergedInException() {
        String sqlTag = "VoucherEntryDSMergeHelper.merge.error";
        // Deletes the entries stored under every new voucher id handed out so far, including
        // vouchers whose entries were never flushed.
        VoucherEntryDBHelper.deleteEntryById(mergedIds, sqlTag);
    }

    // 缓存查询币别
    private DynamicObject getCachedCurrencyDO(long currencyId) {
        // Each currency is loaded once per helper with only its amount and price precision. A null
        // result is stored too, but get returns null for it, so that currency is loaded again next
        // time.
        DynamicObject curr = currencyMap.get(currencyId);
        if (curr == null) {
            curr = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(currencyId), "bd_currency", "amtprecision,priceprecision");
            currencyMap.put(currencyId, curr);
        }
        return curr;
    }

    /**
     * 分录归组，用来确认分录是否是同组
     */
    private static class EntryGroup {
        /**
         * 凭证id
         */
        private long id;
        /**
         * 科目
         */
        private long accountId;
        /**
         * 辅助项
         */
        private long assgrpId;
        /**
         * 币别
         */
        private long currencyId;

        private long mainCfItemId;
        private long suppCfItemId;

        /**
         * 静态工厂方法
         */
        public static EntryGroup create() {
            return new EntryGroup();
        }

        /**
         * Equal only when all six ids match; hashCode mixes the same six fields, so the two stay
         * consistent.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            EntryGroup that = (EntryGroup) o;

            if (id != that.id) return false;
            if (accountId != that.accountId) return false;
            if (assgrpId != that.assgrpId) return false;
            if (currencyId != that.currencyId) return false;
            if (mainCfItemId != that.mainCfItemId) return false;
            return suppCfItemId == that.suppCfItemId;
        }

        @Override
        public int hashCode() {
            int result = (int) (id ^ (id >>> 32));
            result = 31 * result + (int) (accountId ^ (accountId >>> 32));
            result = 31 * result + (int) (assgrpId ^ (assgrpId >>> 32));
            result = 31 * result + (int) (currencyId ^ (currencyId >>> 32));
            result = 31 * result + (int) (mainCfItemId ^ (mainCfItemId >>> 32));
            result = 31 * result + (int) (suppCfItemId ^ (suppCfItemId >>> 32));
            return result;
        }

        /**
         * Refills this instance from the row and returns it, so one object can be reused for each
         * row.
         */
        public EntryGroup initKey(Row entry) {
            this.id = entry.getLong("fid");
            this.accountId = entry.getLong("faccountid");
            this.assgrpId = entry.getLong("fassgrpid");
            this.currencyId = entry.getLong("fcurrencyid");
            this.mainCfItemId = entry.getLong("fmaincfitemid");
            this.suppCfItemId = entry.getLong("fsuppcfitemid");
            return this;
        }
    }

    /**
     * 分录合并key，用来实现相同科目，辅助项，币别的分录合并
     */
    private static class EntryMergeKey {
        /**
         * 凭证id
         */
        private long id;
        /**
         * 科目
         */
        private long accountId;
        /**
         * 辅助项
         */
        private long assgrpId;
        /**
         * 币别
         */
        private long currencyId;

        /**
         * These key fields always come from the row, so entries that differ in cash-flow assist
         * group, measure unit or exchange rate never merge.
         */
        private long mainCfItemId;
        private long suppCfItemId;
        private long mainCfAssgrpId;
        private long measureUnitId;
        private BigDecimal localExchangeRate;

        private String eDesc;
        private int entryDc;

        private BigDecimal price;

        public EntryMergeKey() {
        }

        /**
         * 静态工厂方法
         */
        public static EntryMergeKey create() {
            return new EntryMergeKey();
        }

        public EntryMergeKey init(Row entry, EntryMergeOption entryMergeOption) {
            this.id = entry.getLong("fid");
            this.accountId = entry.getLong("faccountid");
            this.assgrpId = entry.getLong("fassgrpid");
            this.currencyId = entry.getLong("fcurrencyid");
            this.mainCfItemId = entry.getLong("fmaincfitemid");
            this.suppCfItemId = entry.getLong("fsuppcfitemid");
            this.mainCfAssgrpId = entry.getLong("fmaincfassgrpid");
            this.measureUnitId = entry.getLong("fmeasureunitid");
            this.localExchangeRate = entry.getBigDecimal("flocalexchangerate");
            // With description merge on, every key gets the same empty description, so rows that
            // differ only in description share one value.
            this.eDesc = entryMergeOption.isDescriptionMerge() ? "" : entry.getString("fdescription");
            // With dcMerge on, the direction is fixed at 1, so debit and credit rows of the same
            // account fall into one key; finishCalc later nets them.
            this.entryDc = entryMergeOption.isDcMerge() ? 1 : entry.getInteger("fentrydc");
            // With priceMerge on, price is fixed at zero, so rows with different prices merge and
            // finishCalc recomputes the price. Without it, BigDecimal.equals is scale sensitive,
            // so prices 5.0 and 5.00 form different keys.
            this.price = entryMergeOption.isPriceMerge() ? BigDecimal.ZERO : entry.getBigDecimal("fprice");
            return this;
        }

        /**
         * Compares all twelve fields. BigDecimal fields use equals, which also compares scale, and
         * a null field equals only null.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            EntryMergeKey that = (EntryMergeKey) o;

            if (id != that.id) return false;
            if (accountId != that.accountId) return false;
            if (assgrpId != that.assgrpId) return false;
            if (currencyId != that.currencyId) return false;
            if (mainCfItemId != that.mainCfItemId) return false;
            if (suppCfItemId != that.suppCfItemId) return false;
            if (mainCfAssgrpId != that.mainCfAssgrpId) return false;
            if (measureUnitId != that.measureUnitId) return false;
            if (entryDc != that.entryDc) return false;
            if (localExchangeRate != null ? !localExchangeRate.equals(that.localExchangeRate) : that.localExchangeRate != null)
                return false;
            if (eDesc != null ? !eDesc.equals(that.eDesc) : that.eDesc != null) return false;
            return price != null ? price.equals(that.price) : that.price == null;
        }

        @Override
        public int hashCode() {
            int result = (int) (id ^ (id >>> 32));
            result = 31 * result + (int) (accountId ^ (accountId >>> 32));
            result = 31 * result + (int) (assgrpId ^ (assgrpId >>> 32));
            result = 31 * result + (int) (currencyId ^ (currencyId >>> 32));
            result = 31 * result + (int) (mainCfItemId ^ (mainCfItemId >>> 32));
            result = 31 * result + (int) (suppCfItemId ^ (suppCfItemId >>> 32));
            result = 31 * result + (int) (mainCfAssgrpId ^ (mainCfAssgrpId >>> 32));
            result = 31 * result + (int) (measureUnitId ^ (measureUnitId >>> 32));
            result = 31 * result + (localExchangeRate != null ? localExchangeRate.hashCode() : 0);
            result = 31 * result + (eDesc != null ? eDesc.hashCode() : 0);
            result = 31 * result + entryDc;
            result = 31 * result + (price != null ? price.hashCode() : 0);
            return result;
        }
    }

    /**
     * 分录合并对值，此处的Value主要为金额/数量合并变量。
     */
    private static class EntryMergeValue {
        /**
         * Scale used for the recomputed price when no currency record is found.
         */
        private static final int DEFAULT_PRICE_PRECISION = 4;
        /**
         * 凭证id
         */
        private long mergedId;
        /**
         * 币别
         */
        private long currencyId;

        private BigDecimal mainCfAmount;
        private BigDecimal suppCfAmount;
        private BigDecimal oriDebit;
        private BigDecimal oriCredit;
        private BigDecimal localDebit;
        private BigDecimal localCredit;
        private BigDecimal qty;

        private BigDecimal price;
        private String eDesc;
        private int entryDc;
        private Date expireDate;
        private String businessNum;
        private long bizNumRecordId;
        private long orgId;
        private long periodId;


        /**
         * Extra entry fields by alias, in getAllEntryFieldInfos order, taken only from the first
         * row of the key; merge does not update them.
         */
        private LinkedHashMap<String, Object> propertyName2Value = new LinkedHashMap<>();

        public EntryMergeValue() {
        }

        /**
         * 静态工厂方法
         */
        public static EntryMergeValue create() {
            return new EntryMergeValue();
        }


        /**
         * Copies the first row of a key: its amounts become the running totals, and mergedDestVid
         * ties the value to the new voucher.
         */
        public EntryMergeValue init(Row entry, EntryMergeOption entryMergeOption, long mergedDestVid) {
            this.mergedId = mergedDestVid;
            this.currencyId = entry.getLong("fcurrencyid");
            this.mainCfAmount = entry.getBigDecimal("fmaincfamount");
            this.suppCfAmount = entry.getBigDecimal("fsuppcfamount");
            this.oriDebit = entry.getBigDecimal("foriginaldebit");
            this.oriCredit = entry.getBigDecimal("foriginalcredit");
            this.localDebit = entry.getBigDecimal("flocaldebit");
            this.localCredit = entry.getBigDecimal("flocalcredit");
            if (entryMergeOption.isDcMerge()) {
                // Quantity is multiplied by fentrydc. With 1 and -1 as the debit and credit marks
                // used in finishCalc, 5 on a debit row and 2 on a credit row total 3.
                this.qty = entry.getBigDecimal("fquantity").multiply(new BigDecimal(entry.getInteger("fentrydc")));
                // 合并后,借贷方均为直接存正数，方向标记为借
                this.entryDc = 1;
            } else {
                this.qty = entry.getBigDecimal("fquantity");
                this.entryDc = entry.getInteger("fentrydc");
            }
            this.price = entry.getBigDecimal("fprice");
            this.eDesc = entry.getString("fdescription");
            this.expireDate = entry.getDate("fexpiredate");
            this.businessNum = entry.getString("fbusinessnum");
            this.bizNumRecordId = entry.getLong("fbiznumrecordid");
            this.orgId = entry.getLong("forgid");
            this.periodId = entry.getLong("fperiodid");
            // 其他字段处理
            if (glVoucherField != null) {
                List<EntryFieldInfo> allEntryFieldInfos = glVoucherField.getAllEntryFieldInfos();
                for (EntryFieldInfo entryFieldInfo : allEntryFieldInfos) {
                    // Each extra value is converted to its field's declared data type before it is
                    // stored under the alias.
                    Object value = DataType.convertValue(entryFieldInfo.getDataType(), entry.get(entryFieldInfo.getAlias()));
                    propertyName2Value.put(entryFieldInfo.getAlias(), value);
                }
            }
            return this;
        }

        public void merge(Row entry, EntryMergeOption entryMergeOption) {
            // Amounts are summed into the running totals; BigDecimal.add throws if a row amount is
            // null.
            this.mainCfAmount = this.mainCfAmount.add(entry.getBigDecimal("fmaincfamount"));
            this.suppCfAmount = this.suppCfAmount.add(entry.getBigDecimal("fsuppcfamount"));
            this.oriDebit = this.oriDebit.add(entry.getBigDecimal("foriginaldebit"));
            this.oriCredit = this.oriCredit.add(entry.getBigDecimal("foriginalcredit"));
            this.localDebit = this.localDebit.add(entry.getBigDecimal("flocaldebit"));
            this.localCredit = this.localCredit.add(entry.getBigDecimal("flocalcredit"));
            if (entryMergeOption.isDcMerge()) {
                // Same signing as in init, so credit quantities subtract from the running total.
                this.qty = this.qty.add(entry.getBigDecimal("fquantity").multiply(new BigDecimal(entry.getInteger("fentrydc"))));
            } else {
                this.qty = this.qty.add(entry.getBigDecimal("fquantity"));
            }

            // Price and description are overwritten, so the saved value carries the last row's
            // description, and its price unless finishCalc recomputes it.
            this.price = entry.getBigDecimal("fprice");
            this.eDesc = entry.getString("fdescription");
        }

        /**
         * Turns the running totals into the figures that are saved; transToParamList calls it once
         * per value just before reading them.
         */
        public void finishCalc(EntryMergeOption entryMergeOption, Function<Long, DynamicObject> getCachedCurrencyDOFun) {
            // 合并相反方向
            if (entryMergeOption.isDcMerge()) {
                // 以原币为标准，算出合并后方向，并用合并后正向的金额
                boolean isDebitDc = (oriDebit.signum() != 0 && oriCredit.signum() == 0)
                        || (oriDebit.signum() != 0 && oriCredit.signum() != 0 && oriDebit.compareTo(oriCredit) > 0);
                // Direction follows the original-currency amounts only. A nonzero debit wins when
                // credit is zero or smaller; otherwise the credit side is used. Debit 100 and
                // credit 30 give debit 70, debit 30 and credit 100 give credit 70, and both at 50
                // give credit 0.
                if (isDebitDc) {
                    // 合并后方向为借，用借方正数
                    this.entryDc = 1;
                    // Local amounts are netted in the direction chosen from the original amounts,
                    // even if the local balance points the other way.
                    this.oriDebit = oriDebit.subtract(oriCredit);
                    this.oriCredit = BigDecimal.ZERO;
                    this.localDebit = localDebit.subtract(localCredit);
                    this.localCredit = BigDecimal.ZERO;
                } else {
                    this.entryDc = -1;
                    this.oriCredit = oriCredit.subtract(oriDebit);
                    this.oriDebit = BigDecimal.ZERO;
                    this.localCredit = localCredit.subtract(localDebit);
                    this.localDebit = BigDecimal.ZERO;
                    // qty was accumulated as debit minus credit, so on the credit side it is
                    // negated to match the direction; -3 becomes 3.
                    this.qty = this.qty.negate();
                }
            }

            if (entryMergeOption.isPriceMerge()) {
                // A zero total quantity gives price 0 and avoids dividing by zero.
                if (this.qty.compareTo(BigDecimal.ZERO) == 0) {
                    this.price = BigDecimal.ZERO;
                } else {
                    // Without dcMerge, both sides are added into one amount; after netting, only
                    // one of them can be nonzero.
                    BigDecimal oriAmount = this.oriDebit.add(this.oriCredit);
                    DynamicObject currencyDO = getCachedCurrencyDOFun.apply(currencyId);
                    // Price is the summed original amount divided by quantity, rounded half up at
                    // the currency's price precision, or 4 places when the currency is missing; 70
                    // / 3 at 4 places gives 23.3333.
                    this.price = oriAmount.divide(this.qty, currencyDO == null ? DEFAULT_PRICE_PRECISION : currencyDO.getInt("priceprecision"), RoundingMode.HALF_UP);

                }
            }
        }
    }
}
