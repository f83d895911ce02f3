/*
 * Builds destination general-ledger vouchers from source vouchers and writes their entries to the
 * database in batches. createDestVoucher starts a header, and createNewEntry adds entries to it.
 * Once the unsaved vouchers hold 10000 entries, they are saved in a new transaction, their header
 * rows are deleted again, header copies are kept in destVoucherMap, and a fresh copy of the
 * current header is carried forward under the same id; saveLastEntries flushes whatever remains.
 * initDestAccIdDynMap maps source accounts to accounts valid in the destination period, using the
 * caller's account cache. handleLocalShortBatch moves each summary's local debit/credit gap onto
 * one entry through batched updates.
 */
package kd.fi.gl.operation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.bean.GlVoucherField;
import kd.fi.gl.finalprocess.VoucherEntryDBHelper;
import kd.fi.gl.synvoucher.AccountMapCache;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.QFBuilder;

public class VoucherConvertUtil {

    /**
     * Flush threshold, counted over the entries of every voucher in destVoucherList together, not
     * per voucher.
     */
    private static final int BATCH_SAVE_SIZE = 10000;
    private DynamicObjectType voucherDT;
    /**
     * Current header that createNewEntry appends to. After each flush it is replaced by a new
     * object carrying the same id and header values.
     */
    private DynamicObject destVoucher;
    /**
     * Vouchers whose entries are not yet saved. It holds the current destVoucher plus any started
     * since the last flush, and is cleared by copyHeadsToCache.
     */
    private List<DynamicObject> destVoucherList = new ArrayList<>(16);
    /**
     * Header-only copies of flushed vouchers, keyed by primary key. Because the header rows are
     * deleted in saveEntries, these copies are the only record of those headers kept by this
     * class.
     */
    private Map<Object, DynamicObject> destVoucherMap = new LinkedHashMap<>(16);

    /**
     * Nothing in this class adds to this map; handleLocalShortBatch reads every value and
     * clearVoucherCache removes the current voucher's value.
     */
    private Map<Object, VoucherSummary> destVoucherSummaryMap = new LinkedHashMap<>(16);
    private Map<Long, DynamicObject> destAccIdDynMap;
    /**
     * The caller's map instance is stored without copying, so accounts loaded by cacheAccDOs and
     * queryDestAccIdDynMap become visible to the caller too.
     */
    private Map<Long, DynamicObject> accDynCache;
    private AccountMapCache accountMapCache;
    private GlVoucherField glVoucherField;

    private static final Log logger = LogFactory.getLog(VoucherConvertUtil.class.getTypeName());

    public VoucherConvertUtil(Map<Long, DynamicObject> accDynCache, AccountMapCache accountMapCache, GlVoucherField glVoucherField) {
        this.accDynCache = accDynCache;
        this.accountMapCache = accountMapCache;
        this.voucherDT = EntityMetadataCache.getDataEntityType("gl_voucher");

        this.glVoucherField = glVoucherField;
    }


    public DynamicObjectType getVoucherDT() {
        return voucherDT;
    }

    public Map<Object, DynamicObject> getDestVoucherMap() {
        return destVoucherMap;
    }

    /**
     * Returns null when no summary is registered under the current voucher's primary key.
     */
    public VoucherSummary getDestVoucherSummary() {
        return destVoucherSummaryMap.get(destVoucher.getPkValue());
    }

    public Map<Object, VoucherSummary> getDestVoucherSummaryMap() {
        return destVoucherSummaryMap;
    }

    /**
     * The new header is added to destVoucherList right away, so its entries count toward the flush
     * threshold from the first createNewEntry call.
     */
    public DynamicObject createDestVoucher(Long destVid, DynamicObject srcVoucher) {
        destVoucher = new DynamicObject(voucherDT);
        destVoucherList.add(destVoucher);
        destVoucher.set("id", destVid);
        //复制单据头
        copyHeadFromSrc(srcVoucher, destVoucher);
        return destVoucher;
    }

    private void copyHeadFromSrc(DynamicObject srcVoucher, DynamicObject destVoucher) {
        destVoucher.set("bizdate", srcVoucher.get("bizdate"));
        destVoucher.set("bookeddate", srcVoucher.get("bookeddate"));
        destVoucher.set("description", srcVoucher.get("description"));
        destVoucher.set("vdescription", srcVoucher.get("vdescription"));
        destVoucher.set("mainstatus", srcVoucher.get("mainstatus"));
        destVoucher.set("suppstatus", srcVoucher.get("suppstatus"));
        destVoucher.set("debitlocamount", srcVoucher.get("debitlocamount"));
        destVoucher.set("creditlocamount", srcVoucher.get("creditlocamount"));
        destVoucher.set("attachment", srcVoucher.get("attachment"));
        destVoucher.set("vouchertype", srcVoucher.get("vouchertype"));
        destVoucher.set("period", srcVoucher.get("period"));
        //扩展字段透传
        setExpandField(srcVoucher, destVoucher);
    }

    /**
     * Copies the configured extension header fields. For base-data fields it also copies the
     * matching "_id" value. With no field configuration it copies nothing.
     */
    private void setExpandField(DynamicObject srcVoucher, DynamicObject destVoucher) {
        if (glVoucherField == null) {
            return;
        }
        List<String> allHeadFields = glVoucherField.getAllHeadFields();
        for (String headField : allHeadFields) {
            destVoucher.set(headField, srcVoucher.get(headField));
            if (glVoucherField.getAllHeadBaseDateFields().contains(headField)) {
                destVoucher.set(headField + "_id", srcVoucher.get(headField + "_id"));
            }
        }
    }

    /**
     * Unlike copyHeadFromSrc, this also copies the id and the status, audit, source and
     * book/org/period references, including their "_id" columns. The copy can therefore stand in
     * for the same voucher after a flush.
     */
    private void copyHead(DynamicObject srcVoucher, DynamicObject destVoucher) {
        copyHeadFromSrc(srcVoucher, destVoucher);
        destVoucher.set("id", srcVoucher.get("id"));

        destVoucher.set("errorstatus", srcVoucher.get("errorstatus"));
        destVoucher.set("errormsg", srcVoucher.get("errormsg"));
        destVoucher.set("isreverse", srcVoucher.get("isreverse"));
        destVoucher.set("billno", srcVoucher.get("billno"));
        destVoucher.set("sourcesys_id", srcVoucher.get("sourcesys_id"));
        destVoucher.set("sourcebilltype", srcVoucher.get("sourcebilltype"));
        destVoucher.set("sourcebill", srcVoucher.get("sourcebill"));
        destVoucher.set("sourcetype", srcVoucher.get("sourcetype"));
        destVoucher.set("creator_id", srcVoucher.get("creator_id"));
        destVoucher.set("auditor", srcVoucher.get("auditor"));
        destVoucher.set("poster", srcVoucher.get("poster"));
        destVoucher.set("cashier", srcVoucher.get("cashier"));
        destVoucher.set("ischeck", srcVoucher.get("ischeck"));
        destVoucher.set("createtime", srcVoucher.get("createtime"));
        destVoucher.set("auditdate", srcVoucher.get("auditdate"));
        destVoucher.set("posttime", srcVoucher.get("posttime"));
        destVoucher.set("ispost", srcVoucher.get("ispost"));
        destVoucher.set("billstatus", srcVoucher.get("billstatus"));
        destVoucher.set("localcur", srcVoucher.get("localcur"));
        destVoucher.set("localcur_id", srcVoucher.get("localcur_id"));
        destVoucher.set("book", srcVoucher.get("book"));
        destVoucher.set("book_id", srcVoucher.get("book_id"));
        destVoucher.set("org", srcVoucher.get("org"));
        destVoucher.set("org_id", srcVoucher.get("org_id"));
        destVoucher.set("booktype", srcVoucher.get("booktype"));
        destVoucher.set("booktype_id", srcVoucher.get("booktype_id"));
        destVoucher.set("period", srcVoucher.get("period"));
        destVoucher.set("period_id", srcVoucher.get("period_id"));
        destVoucher.set("vouchertype", srcVoucher.get("vouchertype"));
        destVoucher.set("vouchertype_id", srcVoucher.get("vouchertype_id"));
    }

    /**
     * Checks the threshold before adding, so the flush happens on the call after the 10000th
     * entry. The collection is fetched again after a flush because destVoucher is then a different
     * object, and the old reference belongs to a saved voucher.
     */
    public DynamicObject createNewEntry() {
        DynamicObjectCollection entries = destVoucher.getDynamicObjectCollection("entries");

        //保存
        if (sumTotalEntrySize() >= BATCH_SAVE_SIZE) {
            saveEntriesAndCopyHead();
            entries = destVoucher.getDynamicObjectCollection("entries");
        }
        DynamicObject entry = new DynamicObject(entries.getDynamicObjectType());
        entries.add(entry);
        return entry;
    }

    /**
     * Runs in its own transaction, so a failure rolls back only this batch and the exception
     * propagates to the caller. The voucher rows just written to t_gl_voucher are deleted by id in
     * the same transaction, while the entry rows from the save remain.
     */
    private void saveEntries(List<DynamicObject> destVoucherList) {
        try (TXHandle tx = TX.requiresNew("VoucherConvertUtil.saveEntries")) {
            try {
                BusinessDataWriter.save(voucherDT, destVoucherList.toArray(new DynamicObject[0]));
                List<Object> vids = destVoucherList.stream().map(e -> e.getPkValue()).collect(Collectors.toList());
                SqlBuilder sqlBuilder = new SqlBuilder();
                sqlBuilder.append("delete from t_gl_voucher where ");
                sqlBuilder.appendIn("fid", vids);
                DB.execute(DBRoute.of("gl"), sqlBuilder);
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * Flushes only when at least one unsaved entry exists. Like every flush, it also leaves a
     * fresh copy of the current header in destVoucherList.
     */
    public void saveLastEntries() {
        if (sumTotalEntrySize() >= 1) {
            saveEntriesAndCopyHead();
        }
    }

    private int sumTotalEntrySize() {
        return destVoucherList.stream().mapToInt(e -> e.getDynamicObjectCollection("entries").size()).sum();
    }

    /**
     * Order matters. copyHeadsToCache must run after the save and before the new header is
     * created, because it clears destVoucherList, and the new header must be the list's only
     * member afterwards.
     */
    private void saveEntriesAndCopyHead() {
        saveEntries(destVoucherList);
        copyHeadsToCache();
        //创建最新的单据头
        DynamicObject newVoucher = new DynamicObject(voucherDT);
        copyHead(destVoucher, newVoucher);
        destVoucher = newVoucher;
        destVoucherList.add(destVoucher);
    }

    /**
     * Each cached header is a fresh copy without entries. A later flush of the same id replaces
     * the earlier map value.
     */
    private void copyHeadsToCache() {
        //头备份
        for (DynamicObject destVoucher : destVoucherList) {
            DynamicObject newVoucher = new DynamicObject(voucherDT);
            copyHead(destVoucher, newVoucher);
            destVoucherMap.put(destVoucher.getPkValue(), newVoucher);
        }
        destVoucherList.clear();
    }

    public DynamicObject getDestVoucher() {
        return destVoucher;
    }

    /**
     * Requires destVoucher to have a period with an end date. Accounts are resolved against that
     * date.
     */
    public void initDestAccIdDynMap(Set<Long> srcAcctIds, VoucherConvertInfo voucherConvertInfo) {
        Date destPeriodEndDate = destVoucher.getDynamicObject("period").getDate("enddate");
        destAccIdDynMap = queryDestAccIdDynMap(srcAcctIds, voucherConvertInfo, destPeriodEndDate);
    }

    public Map<Long, DynamicObject> getDestAccIdDynMap() {
        return destAccIdDynMap;
    }

    /**
     * 解析目标帐簿对应科目
     *
     * @param srcAcctIds        源科目ID
     * @param voucherConvertInfo      结转信息
     * @param destPeriodEndDate 目标期间结束日期
     */
    private Map<Long, DynamicObject> queryDestAccIdDynMap(Set<Long> srcAcctIds, VoucherConvertInfo voucherConvertInfo, Date destPeriodEndDate) {
        // Loads the source accounts first, because both branches read their masterid and dates
        // from accDynCache.
        cacheAccDOs(srcAcctIds);
        Map<Long, DynamicObject> destAccIdDynMap = new HashMap<>(srcAcctIds.size());
        Map<Long, Long> srcAccDestAccMap = new HashMap<>(srcAcctIds.size());

        if (voucherConvertInfo.isSameAccountTable()) {
            //相同科目表直接取值
            Map<Long, Long> srcAccMasterIdMap = new HashMap<>(srcAcctIds.size());
            // An account whose validity range covers the destination period end date maps to
            // itself. For example, an account valid from January 1 to December 31 maps to itself
            // for a period ending June 30. Otherwise the account is matched through its masterid.
            for (Long srcAcctId : srcAcctIds) {
                DynamicObject srcAccDO = accDynCache.get(srcAcctId);
                Date endDate = srcAccDO.getDate("enddate");
                Date beginDate = srcAccDO.getDate("startdate");
                //开始日期小于等于期间结束日期，结束日期大于等于期间结束日期
                if ((beginDate.getTime() <= destPeriodEndDate.getTime()) && (endDate.getTime() >= destPeriodEndDate.getTime())) {
                    Long destAccId = srcAcctId;
                    srcAccDestAccMap.put(srcAcctId, destAccId);
                } else {
                    Long srcAccMasterId = srcAccDO.getLong("masterid");
                    srcAccMasterIdMap.put(srcAcctId, srcAccMasterId);
                }
            }

            if (!srcAccMasterIdMap.isEmpty()) {
                //通过源科目masterid，查询目标科目id
                QFBuilder accFilterBuilder = new QFBuilder();
                accFilterBuilder.add("masterid", "in", srcAccMasterIdMap.values());
                accFilterBuilder.add("accounttable", "=", voucherConvertInfo.getDestBook().getAccTabId());
                accFilterBuilder.add("enable", "=", true);
                accFilterBuilder.add("isleaf", "=", true);
                accFilterBuilder.add("startdate", "<=", destPeriodEndDate);
                accFilterBuilder.add("enddate", ">=", destPeriodEndDate);
                accFilterBuilder.add(voucherConvertInfo.getDestBook().getAccBaseDataFilter());
                Map<Object, DynamicObject> accDynMap = BusinessDataServiceHelper.loadFromCache("bd_accountview", accFilterBuilder.toArray());
                //按照ID加入缓存
                accDynCache.putAll(accDynMap.entrySet().stream().collect(Collectors.toMap(x -> Long.valueOf(x.getKey().toString()), Map.Entry::getValue)));
                //按masterid收集目标科目，用于取目标科目id
                Map<Long, DynamicObject> masterIdDynMap = accDynMap.entrySet().stream().collect(Collectors.toMap(x -> ((DynamicObject) x.getValue()).getLong("masterid"), Map.Entry::getValue, (oldVal, newVal) -> newVal));

                for (Map.Entry<Long, Long> entry : srcAccMasterIdMap.entrySet()) {
                    Long srcAccId = entry.getKey();
                    Long srcAccMasterId = entry.getValue();
                    DynamicObject descAccDO = masterIdDynMap.get(srcAccMasterId);
                    // An unmatched source account is only logged. It is then absent from the
                    // returned map.
                    if (null == descAccDO) {
                        logger.error("not found dest account, src account: {}, src account masterid: {}", srcAccId, srcAccMasterId);
                        continue;
                    }
                    long destAccId = descAccDO.getLong("id");
                    srcAccDestAccMap.put(srcAccId, destAccId);
                }
            }
        } else {
            //不同科目表，首先获取科目映射关系
            Map<Long, Long> mapCache = accountMapCache.getAccountMap(voucherConvertInfo.getSrcBook().getBookOrgId(), voucherConvertInfo.getSrcBook().getAccTabId(),
                    voucherConvertInfo.getDestBook().getBookOrgId(), voucherConvertInfo.getDestBook().getAccTabId(), destPeriodEndDate);
            for (Long srcAcctId : srcAcctIds) {
                //源科目
                DynamicObject srcAccDO = accDynCache.get(srcAcctId);
                // In this branch a source account missing from the cache stops the whole
                // conversion, whereas an unmapped masterid is logged and skipped.
                if (srcAccDO == null) {
                    logger.error("not found account: {}", srcAcctId);
                    throw new KDBizException("not found account: " + srcAcctId);
                }
                Long srcAccMasterId = srcAccDO.getLong("masterid");
                Long destAccId = mapCache.get(srcAccMasterId);
                if (destAccId == null) {
                    logger.error("not found dest account, src account: {}, src account masterid: {}", srcAcctId, srcAccMasterId);
                    continue;
                }
                srcAccDestAccMap.put(srcAcctId, destAccId);
            }
        }

        //查询目标科目
        cacheAccDOs(new HashSet<>(srcAccDestAccMap.values()));

        //源科目ID=》目标科目DO
        for (Map.Entry<Long, Long> entry : srcAccDestAccMap.entrySet()) {
            // If an account id could not be loaded, accDynCache.get gives null and the source id
            // maps to null.
            destAccIdDynMap.put(entry.getKey(), accDynCache.get(entry.getValue()));
        }
        return destAccIdDynMap;
    }

    private void cacheAccDOs(Set<Long> accIds) {
        //去掉已经缓存的
        Set<Long> copyIds = new HashSet<>(accIds);
        copyIds.removeAll(accDynCache.keySet());

        //查询缓存中没有的科目
        if (!copyIds.isEmpty()) {
            Map<Object, DynamicObject> accMap = BusinessDataServiceHelper.loadFromCache(copyIds.toArray(), "bd_accountview");
            Map<Long, DynamicObject> accIdMap = accMap.entrySet().stream().collect(Collectors.toMap(x -> Long.valueOf(x.getKey().toString()), Map.Entry::getValue));
            accDynCache.putAll(accIdMap);
        }
    }

    /**
     * Adjustments are queued per summary and written in batches. The final call writes whatever is
     * still queued.
     */
    public void handleLocalShortBatch() {
        //批量更新分录数据
        BatchUpdateEntriesUtil batchUpdateEntriesUtil = new BatchUpdateEntriesUtil();
        for (VoucherSummary voucherSummary : destVoucherSummaryMap.values()) {
            handleLocalShort(voucherSummary, batchUpdateEntriesUtil);
        }
        //剩余未更新的同步更新
        batchUpdateEntriesUtil.lastBatchUpdateLocalShort();
    }

    /**
     * 本位币尾差处理，将借贷差额调整到金额最大的分录上
     */
    private void handleLocalShort(VoucherSummary voucherSummary, BatchUpdateEntriesUtil batchUpdateEntriesUtil) {

        BigDecimal creditTotal = voucherSummary.creditTotal;
        BigDecimal debitTotal = voucherSummary.debitTotal;
        if (debitTotal.compareTo(creditTotal) == 0) return;

        DynamicObject maxOriCreditEntry = voucherSummary.maxOriCreditEntry;
        DynamicObject maxOriDebitEntry = voucherSummary.maxOriDebitEntry;
        DynamicObject maxLocalCreditEntry = voucherSummary.maxLocalCreditEntry;
        DynamicObject maxLocalDebitEntry = voucherSummary.maxLocalDebitEntry;
        DynamicObject updatedEntry = null;
        BigDecimal newCreditLoc = BigDecimal.ZERO;
        BigDecimal newDebitLoc = BigDecimal.ZERO;

        // With no original-currency entries, the larger of the biggest local debit and credit
        // entries absorbs the gap; ties go to the debit side. Example: debits 100.01, credits
        // 100.00, biggest debit 60.00 gives a new debit of 60.00 + (100.00 - 100.01) = 59.99.
        if (maxOriDebitEntry == null && maxOriCreditEntry == null) {
            //原币分录均为空，按本位币金额最大的分录调整
            if (maxLocalDebitEntry != null && (maxLocalCreditEntry == null || maxLocalDebitEntry.getBigDecimal("debitlocal").compareTo(maxLocalCreditEntry.getBigDecimal("creditlocal")) >= 0)) {
                newDebitLoc = maxLocalDebitEntry.getBigDecimal("debitlocal").add(creditTotal.subtract(debitTotal));
                updatedEntry = maxLocalDebitEntry;
                batchUpdateEntriesUtil.addToBatchUpdateMaxLocalDebitEntries(voucherSummary.vid, updatedEntry.getLong("id"), newDebitLoc);
            } else if (maxLocalCreditEntry != null) {
                newCreditLoc = maxLocalCreditEntry.getBigDecimal("creditlocal").add(debitTotal.subtract(creditTotal));
                updatedEntry = maxLocalCreditEntry;
                batchUpdateEntriesUtil.addToBatchUpdateMaxLocalCreditEntries(voucherSummary.vid, updatedEntry.getLong("id"), newCreditLoc);
            }
        } else if (maxOriCreditEntry != null && (maxOriDebitEntry == null || maxOriDebitEntry.getBigDecimal("debitlocal").compareTo(maxOriCreditEntry.getBigDecimal("creditlocal")) < 0)) {
            newCreditLoc = maxOriCreditEntry.getBigDecimal("creditlocal").add(debitTotal.subtract(creditTotal));
            updatedEntry = maxOriCreditEntry;
            BigDecimal creditori = maxOriCreditEntry.getBigDecimal("creditori");
            int localrateScale = maxOriCreditEntry.getBigDecimal("localrate").scale();
            if (creditori == null || creditori.compareTo(BigDecimal.ZERO) == 0) {
                batchUpdateEntriesUtil.addToBatchUpdateMaxOriCreditEntries(voucherSummary.vid, updatedEntry.getLong("id"), newCreditLoc);
            } else {
                // The rate is recomputed from the adjusted local amount at the existing rate's
                // scale. Example: 700.01 / 100 at scale 4 gives 7.0001. With zero or missing
                // original amount, only the local amount is queued.
                BigDecimal localrate = newCreditLoc.divide(creditori, localrateScale, BigDecimal.ROUND_HALF_UP);
                batchUpdateEntriesUtil.addToBatchUpdateMaxOriCreditEntries(voucherSummary.vid, updatedEntry.getLong("id"), newCreditLoc, localrate);
            }
        } else {//按原币借方分录调整
            newDebitLoc = maxOriDebitEntry.getBigDecimal("debitlocal").add(creditTotal.subtract(debitTotal));
            updatedEntry = maxOriDebitEntry;

            BigDecimal debitori = maxOriDebitEntry.getBigDecimal("debitori");
            int localrateScale = maxOriDebitEntry.getBigDecimal("localrate").scale();
            if (debitori == null || debitori.compareTo(BigDecimal.ZERO) == 0) {
                batchUpdateEntriesUtil.addToBatchUpdateMaxOriDebitEntries(voucherSummary.vid, updatedEntry.getLong("id"), newDebitLoc);
            } else {
                BigDecimal localrate = newDebitLoc.divide(debitori, localrateScale, BigDecimal.ROUND_HALF_UP);
                batchUpdateEntriesUtil.addToBatchUpdateMaxOriDebitEntries(voucherSummary.vid, updatedEntry.getLong("id"), newDebitLoc, localrate);
            }
        }

        //update voucher summary
        updateVoucherSummary(updatedEntry, newDebitLoc, newCreditLoc, voucherSummary);
    }

    /**
     * The entry object still holds its old amounts, because changes go only to the batch updater.
     * So the delta is the new net minus the old net. Example: old debit 60.00 and new debit 59.99
     * give -0.01.
     */
    private void updateVoucherSummary(DynamicObject updatedEntry, BigDecimal newDebitLoc, BigDecimal newCreditLoc, VoucherSummary voucherSummary) {

        if (null == updatedEntry) {
            return;
        }
        DynamicObject destAccDO = updatedEntry.getDynamicObject("account");
        BigDecimal localAmountV1 = updatedEntry.getBigDecimal("debitlocal").subtract(updatedEntry.getBigDecimal("creditlocal"));
        BigDecimal localAmountV2 = newDebitLoc.subtract(newCreditLoc);
        BigDecimal localAmount = localAmountV2.subtract(localAmountV1);
        if (GLUtil.isCashAcct(destAccDO)) {
            voucherSummary.newCashLocalAmount = voucherSummary.newCashLocalAmount.add(localAmount);
        }
        // An account that is both cash and profit-and-loss adds the delta to both totals.
        if (GLUtil.isPLAcct(destAccDO)) {
            voucherSummary.newcashSuppcfAmount = voucherSummary.newcashSuppcfAmount.add(localAmount);
        }
    }

    public void handleCfShortBatch() {
        //未启用
    }

    /**
     * Drops the current voucher from every in-memory structure and deletes its already saved
     * entries from the database. destVoucher itself still refers to the dropped object afterwards.
     */
    public void clearVoucherCache() {
        Long destVid = destVoucher.getLong("id");
        this.destVoucherSummaryMap.remove(destVid);
        this.destVoucherList.remove(this.destVoucher);
        this.destVoucherMap.remove(destVid);

        VoucherEntryDBHelper.deleteEntryById(destVid, getClass().getName() + ".clearVoucherCache");
    }
}
