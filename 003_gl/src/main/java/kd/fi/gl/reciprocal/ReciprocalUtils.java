/*
 * Builds reciprocal (current-account) records in gl_acccurrent from voucher entries, matches and
 * unmatches them against each other, and answers the lookups those flows need. Saving resolves
 * each record's assist group against the account's reciprocal check items, creating new assist
 * groups where needed, and inserts rows in chunks, each in a new transaction. Write-off and
 * un-write-off lock the vouchers first and reload the records inside a new transaction. They then
 * adjust balances and statuses in memory, save or delete gl_reciprocal_log rows, and finally
 * batch-update every row sharing a record's masterid. Other helpers choose the reciprocal scheme
 * by account/currency priority, build account and special-permission filters, and check whether
 * reciprocal initialisation has ended. processReciprocalRecord rebuilds records when vouchers are
 * submitted and then recalculates balances.
 */
package kd.fi.gl.reciprocal;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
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
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.flex.FlexService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.gl.accountref.utils.BalanceTransferUtils;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.balcal.AbstractCalculatorVersionBal;
import kd.fi.gl.balcal.AcccurrentVersionBalCal;
import kd.fi.gl.business.service.PeriodService;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.common.Task;
import kd.fi.gl.enums.WriteOffMode;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.exception.GLException;
import kd.fi.gl.flex.FlexValueJson;
import kd.fi.gl.service.GLThreadService;
import kd.fi.gl.util.AccountUtils;
import kd.fi.gl.util.ContextUtil;
import kd.fi.gl.util.FlexUtils;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.QFBuilder;
import kd.fi.gl.util.SpecialPermItemHelper;
import kd.fi.gl.util.SubsiDiaryHelper;

/**
 * 往来工具类
 */
public class ReciprocalUtils {

    /**
     * Parameters go in the order amount balance, foreign balance, status, modify time, write-off
     * person, master id; because the WHERE clause is on FMASTERID, one update changes every row
     * that shares that master id.
     */
    private static final String UPDATE_ACCCURRENT_SQL = "UPDATE T_GL_ACCCURRENT SET FAMOUNTBAL=?, FAMOUNTBALFOR=?, FSTATUS=?, FMODIFYTIME=?, FWRITEOFFPERSONID=? WHERE FMASTERID=?";

    private static final String MASTERID = "masterid";
    private static final String T_GL_ACCCURRENT = "T_GL_ACCCURRENT";
    /**
     * "0" marks a record with nothing written off; doWriteOffLogic uses "1" for partly and "2" for
     * fully written off, and buildRecord also reuses this constant as the source type.
     */
    private static final String STATUS_NOT_WRITEOFF = "0";
    private static final String BIZNUM = "biznum";
    private static final String SOURCETYPE = "sourcetype";
    private static final String DESCRIPTION = "description";
    private static final int INIT_RECORD_CAPACITY = 8;

    private static final String ID = "id";
    /**
     * 优先级
     */
    private static final int LEVEL_ONE = 1;
    /**
     * Priority levels returned by getSchemePriorityLevel; a higher number wins, so
     * account+currency (4) beats account only (3), currency only (2) and neither (1).
     */
    private static final int LEVEL_TWO = 2;
    private static final int LEVEL_THREE = 3;
    private static final int LEVEL_FOUR = 4;
    private static final String CURRENCY_BASEDATAID = "currency.fbasedataid";

    /* 字段 */
    private static final String WRITEOFFENTRY = "writeoffentry";
    private static final String BUYERENTRY = "buyerentry";
    private static final String VOUCHERID = "voucherid";
    private static final String VOUCHERENTRY = "voucherentry";
    private static final String MODIFYTIME = "modifytime";
    private static final String CREATETIME = "createtime";
    private static final String BIZDATE = "bizdate";
    private static final String AMOUNTBAL = "amountbal";
    private static final String AMOUNT = "amount";
    private static final String AMOUNTBALFOR = "amountbalfor";
    private static final String WRITEOFFDATE = "writeoffdate";
    private static final String LOCALCURRENCY = "localcurrency";
    private static final String AMOUNTFOR = "amountfor";

    /**
     * 单据
     */
    private static final String RECIPROCAL_LOG = "gl_reciprocal_log";
    private static final String RECIPROCAL_SCHEME = "gl_reciprocal_scheme";

    private static final String EXPIREDATE = "expiredate";
    private static final String ORG = "org";
    private static final String BOOKTYPE = "booktype";
    private static final String PERIOD = "period";
    private static final String ACCOUNT = "account";
    private static final String ASSGRP = "assgrp";
    private static final String CURRENCY = "currency";
    private static final String BUSINESSNUM = "businessnum";
    private static final String STATUS = "status";
    private static final String ENTYRDC = "entrydc";
    private static final String ACCOUNTTABLE = "accounttable";
    private static final String BD_ACCOUNTTABLEREF = "bd_accounttableref";
    private static final String CREATOR = "creator";
    private static final String EDESCRIPTION = "edescription";
    private static final String BOOKEDDATE = "bookeddate";

    private static final String ACCCURRENTFIELD = "id,voucherentry";
    /**
     * Column list for gl_acccurrent reads; voucherentry is aliased to vchentryid and the reference
     * fields to plain names, which is what getRecord reads back.
     */
    private static final String SELECTFIELDS = "id, masterid, org.id org, booktype.id booktype,"
            + "accounttable.id accounttable, period.id period,"
            + "account.id account, assgrp.id assgrp,"
            + "currency.id currency,amountfor,amountbalfor,"
            + "localcurrency,amount,amountbal,biznum,voucherid,voucherentry vchentryid,"
            + "sourcetype,modifytime,status, effectivedate, uneffectivedate";

    private static final Log logger = LogFactory.getLog(ReciprocalUtils.class);
    private static final DistributeCache reciEndInitCache = CacheHelper.getDistributeCache(CacheModule.reciEndInit);
    /**
     * The %s is filled with a comma-joined list of voucher ids; only rows still in status '0' are
     * deleted, so written-off rows survive.
     */
    private static final String DELACCCSQL = "delete from t_gl_acccurrent where fstatus = '0' and  fvoucherid in(%s)";
    private static final String ENDINITPERIOD = "endinitperiod";
    private static final String ISENDINIT = "isendinit";

    /**
     * Builds a record from a voucher entry row whose columns use entity paths (account.masterid,
     * assgrp.value and so on). The header values come from the caller. Foreign and local amounts
     * are signed, and both balances start equal to the amounts because nothing has been written
     * off yet. The book date is not set here.
     */
    public static ReciprocalRecord buildReciprocalRecord(DynamicObject entryRow, Long orgId, Long bookType, Long period,
                                                         Date bizDate, Long acctTable, Long localCurrency,
                                                         Long voucherid, String sourceType, Long creatorId) {
        ReciprocalRecord record = new ReciprocalRecord();
        record.setOrg(orgId);
        record.setBookType(bookType);
        record.setPeriod(period);
        record.setAccountTable(acctTable);
        record.setCreatorId(creatorId);

        record.setAccount(entryRow.getLong("account.masterid"));
        record.setAccountPkId(entryRow.getLong("account.id"));
        record.setAssgrp(entryRow.getLong("assgrp.id"));
        String assgrpVal = entryRow.getString("assgrp.value");
        if (StringUtils.isNotEmpty(assgrpVal)) {
            record.setAssgrpVals(JSONObject.parseObject(assgrpVal));
        }
        record.setCurrency(entryRow.getLong("currency.id"));
        record.setLocalCurrency(localCurrency);
        // 借方正，贷方负
        int accountDC = Integer.parseInt(entryRow.getString("account.dc"));
        // The account direction and entry direction are parsed as integers, so a non-numeric dc
        // value throws NumberFormatException before any amount is read.
        BigDecimal debit = (BigDecimal) entryRow.getBigDecimal("debitori");
        BigDecimal credit = (BigDecimal) entryRow.getBigDecimal("creditori");
        BigDecimal debitlocal = (BigDecimal) entryRow.getBigDecimal("debitlocal");
        BigDecimal creditlocal = (BigDecimal) entryRow.getBigDecimal("creditlocal");
        int entryDC = Integer.parseInt(entryRow.getString("entrydc"));
        // An entry direction of 1 takes the debit columns; any other value takes the credit
        // columns.
        BigDecimal amount = (entryDC == 1) ? debit : credit;
        BigDecimal amountlocal = (entryDC == 1) ? debitlocal : creditlocal;

        // 金额乘以科目方向和分录方向
        amountlocal = amountlocal.multiply(BigDecimal.valueOf(accountDC)).multiply(BigDecimal.valueOf(entryDC));
        // Sign rule, traced: a debit-natured account (dc 1) with a credit entry (entrydc -1) of
        // 100 gives 100 × 1 × -1 = -100, while a credit-natured account (dc -1) with the same
        // credit entry gives 100 × -1 × -1 = 100.
        amount = amount.multiply(BigDecimal.valueOf(accountDC)).multiply(BigDecimal.valueOf(entryDC));

        record.setAmountFor(amount);
        record.setAmountBalFor(amount);
        record.setAmount(amountlocal);
        record.setAmountBal(amountlocal);
        record.setBizDate(bizDate);
        record.setExpireDate(entryRow.getDate("expiredate"));
        record.setBizNum(entryRow.getString("businessnum"));
        record.setDescription(entryRow.getString("edescription"));
        record.setVoucherId(voucherid);
        record.setVchEntryId(entryRow.getLong("id"));
        record.setSourceType(sourceType);
        record.setEntryDc(entryRow.getString("entrydc"));
        return record;
    }

    /**
     * Finds the ids of every voucher matching buildFilter, then saves their reciprocal records in
     * groups of 1000 vouchers, each group in its own transaction through
     * saveReciprocalRecordEndInitOnce. The last call handles the remainder; when the count is an
     * exact multiple of 1000 it receives an empty list.
     */
    public static void batchSaveReciprocalRecordsEndInit(Long org, Long bookType, Long period, Long localCurrency,
                                                         Long acctTable, Long accountid, DynamicObject reciprocalInitState) {
        long tick = System.currentTimeMillis();
        List<QFilter> lstFilters = buildFilter(reciprocalInitState, org, bookType, period, accountid);
        List<Object> pkIds = VoucherQueryUtils.queryPrimaryKeys(lstFilters.toArray(new QFilter[0]),
                null, -1);
        logger.info("endreciprocalinit VoucherQueryUtils_queryPrimaryKeys cost:{}ms", System.currentTimeMillis() - tick);
        List<Long> voucherIds = new ArrayList<>(pkIds.size());
        int splitSize = 1000;
        for (Object pkId : pkIds) {
            voucherIds.add((Long) pkId);
            if (voucherIds.size() >= splitSize) {
                saveReciprocalRecordEndInitOnce(localCurrency, acctTable, lstFilters, voucherIds);
                voucherIds.clear();
            }
        }
        saveReciprocalRecordEndInitOnce(localCurrency, acctTable, lstFilters, voucherIds);
    }

    /**
     * Filter for vouchers that feed reciprocal records at end of initialisation: same org and book
     * type, period on or after the given one, an entry on the given account master id, and bill
     * status B or C. When an init state is given, only vouchers modified since its modifydate are
     * taken, which makes the run incremental.
     */
    public static List<QFilter> buildFilter(DynamicObject reciInitState, long org, long bookType, long period, long accountid) {
        List<QFilter> lstFilters = new ArrayList<>();
        lstFilters.add(new QFilter(ORG, "=", org));
        lstFilters.add(new QFilter(BOOKTYPE, "=", bookType));
        lstFilters.add(new QFilter(PERIOD, ">=", period));
        lstFilters.add(new QFilter("entries.account.masterid", "=", accountid));
        Set<String> status = new HashSet<>();
        status.add("B");
        status.add("C");
        lstFilters.add(new QFilter("billstatus", "in", status));
        if (reciInitState != null) {
            lstFilters.add(new QFilter("modifytime", ">=", reciInitState.getDate("modifydate")));
        }
        return lstFilters;
    }

    /**
     * Runs in a new transaction. It locks the batch's vouchers before reading them, reads one row
     * per entry, and builds records. Every 1000 distinct entry ids it asks gl_acccurrent which
     * entries already have records, and saves only the others. Any failure marks the transaction
     * for rollback and is rethrown as a KDBizException carrying the printed error. The return
     * value counts the entry rows read, including those skipped as existing.
     */
    public static int saveReciprocalRecordEndInitOnce(Long localCurrency, Long acctTable,
                                                      Collection<QFilter> lstFilters, List<Long> voucherIds) {
        int voucherEntryCount = 0;
        try (TXHandle tx = TX.requiresNew()) {
            try {
                lockVoucher(voucherIds);
                // The caller's filters are copied so that adding the voucher-id condition does not
                // change the collection reused for later batches.
                List<QFilter> batchFilters = new ArrayList<>(lstFilters);
                batchFilters.add(new QFilter(ID, "in", voucherIds));
                String selectFields = "id,org.id org, booktype.id booktype, period.id period,bizDate,bookeddate, entries.id entryid,"
                        + " entries.account.masterid account, entries.account.id actpkid, entries.assgrp.id assgrp, " +
                        "entries.assgrp.value assgrpVal, entries.currency.id currency, entries.account.dc accountdc, entries.debitori debitori," +
                        "entries.creditori creditori, entries.debitlocal debitlocal, entries.creditlocal creditlocal," +
                        "entries.entrydc entrydc, entries.businessnum businessnum," +
                        "entries.edescription edescription, entries.expiredate expiredate,"
                        + "creator";

                // Voucher ids are never cleared between flushes, so each existence check still
                // covers every voucher seen so far; the entry-id set is what narrows the check to
                // the current chunk.
                Set<Long> vchId = new HashSet<>(1000);
                Set<Long> vchEntryId = new HashSet<>();
                Set<ReciprocalRecord> lstRecords = new HashSet<>();
                int splitSize = 1000;
                // 只查询本批凭证的分录
                try (DataSet dSet = QueryServiceHelper.queryDataSet("ReciprocalUtils.batchBuildReciprocalRecords",
                        "gl_voucher", selectFields, batchFilters.toArray(new QFilter[0]), null)) {
                    while (dSet.hasNext()) {
                        voucherEntryCount++;
                        Row entryRow = dSet.next();
                        ReciprocalRecord record = buildRecord(entryRow, acctTable, localCurrency);
                        vchId.add(entryRow.getLong(ID));
                        vchEntryId.add(entryRow.getLong("entryid"));
                        lstRecords.add(record);
                        // Flushing at 1000 entries bounds both the IN list sent to
                        // queryExistsVchentryIds and the number of records resolved and saved at
                        // once.
                        if (vchEntryId.size() >= splitSize) {
                            Set<Long> existsVchentryIds = queryExistsVchentryIds(vchId, vchEntryId);
                            saveReciprocalRecord(lstRecords, existsVchentryIds);
                            vchEntryId.clear();
                            lstRecords.clear();
                        }
                    }
                }

                // Saves the entries left after the last full chunk; when the data set was empty or
                // ended exactly on a flush, nothing remains and no query runs.
                if (vchEntryId.size() > 0) {
                    Set<Long> existsVchentryIds = queryExistsVchentryIds(vchId, vchEntryId);
                    saveReciprocalRecord(lstRecords, existsVchentryIds);
                }
            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(String.format(ResManager.loadKDString("往来初始化增量新增往来账出错：%s",
                        "ReciprocalUtils_0", "fi-gl-common", new Object[0]), GLUtil.printError(e)));
            }
        }
        return voucherEntryCount;
    }

    /**
     * Same construction and sign rule as buildReciprocalRecord, but reads the aliased columns from
     * saveReciprocalRecordEndInitOnce's query and takes org, book type, period, voucher id and
     * creator from the row. The source type is set to the same "0" as the not-written-off status.
     */
    private static ReciprocalRecord buildRecord(Row entryRow, long acctTable, long localCurrency) {
        ReciprocalRecord record = new ReciprocalRecord();
        record.setOrg(entryRow.getLong(ORG));
        record.setBookType(entryRow.getLong(BOOKTYPE));
        record.setPeriod(entryRow.getLong(PERIOD));
        record.setAccountTable(acctTable);

        record.setAccount(entryRow.getLong(ACCOUNT));
        record.setAccountPkId(entryRow.getLong("actpkid"));
        record.setAssgrp(entryRow.getLong(ASSGRP));
        String assgrpVal = entryRow.getString("assgrpVal");
        if (StringUtils.isNotEmpty(assgrpVal)) {
            record.setAssgrpVals(JSONObject.parseObject(assgrpVal));
        }
        record.setCurrency(entryRow.getLong(CURRENCY));
        record.setLocalCurrency(localCurrency);
        // 借方正，贷方负
        int accountDC = Integer.parseInt(entryRow.getString("accountdc"));
        BigDecimal debit = (BigDecimal) entryRow.getBigDecimal("debitori");
        BigDecimal credit = (BigDecimal) entryRow.getBigDecimal("creditori");
        BigDecimal debitlocal = (BigDecimal) entryRow.getBigDecimal("debitlocal");
        BigDecimal creditlocal = (BigDecimal) entryRow.getBigDecimal("creditlocal");
        int entryDC = Integer.parseInt(entryRow.getString("entrydc"));
        BigDecimal amount = (entryDC == 1) ? debit : credit;
        BigDecimal amountlocal = (entryDC == 1) ? debitlocal : creditlocal;

        // 金额乘以科目方向和分录方向
        amountlocal = amountlocal.multiply(BigDecimal.valueOf(accountDC)).multiply(BigDecimal.valueOf(entryDC));
        amount = amount.multiply(BigDecimal.valueOf(accountDC)).multiply(BigDecimal.valueOf(entryDC));

        record.setAmountFor(amount);
        record.setAmountBalFor(amount);
        record.setAmount(amountlocal);
        record.setAmountBal(amountlocal);
        record.setBizDate(entryRow.getDate("bizDate"));
        record.setExpireDate(entryRow.getDate(EXPIREDATE));
        record.setBizNum(entryRow.getString(BUSINESSNUM));
        record.setDescription(entryRow.getString(EDESCRIPTION));
        record.setVoucherId(entryRow.getLong(ID));
        // 分录id
        long entryId = entryRow.getLong("entryid");
        record.setVchEntryId(entryId);
        record.setSourceType(ReciprocalUtils.STATUS_NOT_WRITEOFF);
        record.setCreatorId(entryRow.getLong(CREATOR));
        record.setEntryDc(entryRow.getString(ENTYRDC));
        record.setBookeddate(entryRow.getDate(BOOKEDDATE));
        return record;
    }

    /**
     * 查询往来核算维度的id
     *
     * @param records
     * @param acctAndFieldMap
     * @return
     */
    private static Map<Long, Map<String, Long>> queryReciprocalAssgrp(Set<ReciprocalRecord> records,
                                                                      Map<Long, List<String>> acctAndFieldMap) {

        // Returns, per account pk id, a map from an assist-value string (the value map's toString)
        // to an assist group id. Records whose value has as many entries as the account has
        // reciprocal check items keep their own assgrp id. Others get a trimmed value saved as a
        // new assist group, and their original string is then mapped to the new id.
        // createSingleRecord looks records up in this map by the same string.
        Map<Long, Map<String, Long>> accIdAndAssValAndIdMap = new HashMap<>(INIT_RECORD_CAPACITY);
        // 科目id和需要新保存的核算维度数据
        Map<Long, List<FlexEntireData>> accIdAndFlexEntireDataMap = new HashMap<>(INIT_RECORD_CAPACITY);
        // 科目id和value为新的code和原value组合
        Map<Long, Map<String, String>> accIdAndOldAndNewValMap = new HashMap<>(INIT_RECORD_CAPACITY);

        // First pass only sorts records: direct string-to-id pairs go straight into the result,
        // while trimmed values and their concatenated flex strings are collected per account.
        for (ReciprocalRecord record : records) {
            addRecordAssgrpToMap(acctAndFieldMap, accIdAndAssValAndIdMap, accIdAndFlexEntireDataMap,
                    accIdAndOldAndNewValMap, record);
        }

        // Second pass saves the collected assist groups account by account and copies their ids
        // back under each record's original value string.
        for (Map.Entry<Long, List<FlexEntireData>> flexEntireDataEntry : accIdAndFlexEntireDataMap.entrySet()) {
            Long accountId = flexEntireDataEntry.getKey();
            Map<String, Long> assValAndIdMap = accIdAndAssValAndIdMap
                    .computeIfAbsent(accountId, m -> new HashMap<>(INIT_RECORD_CAPACITY));

            Map<String, String> oldValAndNewValMap = accIdAndOldAndNewValMap.get(accountId);
            List<FlexEntireData> flexEntireDatas = flexEntireDataEntry.getValue();
            // The saved ids are looked up by the concatenated flex string recorded in
            // addRecordAssgrpToMap, so the two must come from the same FlexEntireData.
            Map<String, Long> map = saveNewAssgrpVal(flexEntireDatas);
            if (map != null && oldValAndNewValMap != null) {
                addValAndIdMap(assValAndIdMap, oldValAndNewValMap, map);
            }
        }

        return accIdAndAssValAndIdMap;
    }

    /**
     * 将核算项值和flexcode对应map添加到id和value对应map中
     *
     * @param valAndIdMap
     * @param oldAndNewValMap
     * @param map
     */
    private static void addValAndIdMap(Map<String, Long> valAndIdMap, Map<String, String> oldAndNewValMap,
                                       Map<String, Long> map) {
        // For each original value string, looks up the id saved for its trimmed form; when a
        // trimmed form has no id in the result, the original string is left unmapped and
        // createSingleRecord falls back to assgrp 0.
        for (Map.Entry<String, String> entry : oldAndNewValMap.entrySet()) {
            String oriVal = entry.getKey();
            String newVal = entry.getValue();
            Long id = map.get(newVal);
            if (id != null) {
                valAndIdMap.put(oriVal, id);
            }
        }
    }

    /**
     * Records whose account has no check-item list, or that carry no assist value, are skipped and
     * later saved with assgrp 0. The size comparison counts entries only. For example, an account
     * with two reciprocal items and a value holding two entries keeps its id even if the keys
     * differ, while a value with three entries is trimmed to the account's items.
     */
    private static void addRecordAssgrpToMap(Map<Long, List<String>> acctAndFieldMap,
                                             Map<Long, Map<String, Long>> accIdAndAssValAndIdMap,
                                             Map<Long, List<FlexEntireData>> accIdAndFlexEntireDataMap,
                                             Map<Long, Map<String, String>> accIdAndOldAndNewValMap,
                                             ReciprocalRecord record) {
        Long lAssgrpId = record.getAssgrp();
        Map<String, Object> valueMap = record.getAssgrpVals();
        Long lAcctId = record.getAccountPkId();
        List<String> lstAssgrps = acctAndFieldMap.get(lAcctId);

        if (lstAssgrps == null || valueMap == null) {
            return;
        }

        // Equal counts are taken to mean the value already fits the account, so the record's
        // existing assist group id is reused without saving anything.
        if (valueMap.size() == lstAssgrps.size()) {
            Map<String, Long> assValAndIdMap = accIdAndAssValAndIdMap.computeIfAbsent(lAcctId,
                    m -> new HashMap<>());
            assValAndIdMap.put(valueMap.toString(), lAssgrpId);
            accIdAndAssValAndIdMap.put(lAcctId, assValAndIdMap);
        } else {
            // 维度个数与科目的往来核算项不一致时，只保留科目的往来核算项重新构建value的值
            Map<String, Object> newValueMap = createValueMap(valueMap, lstAssgrps);
            FlexEntireData flexEntireData = buildFlexEntireData(newValueMap);
            Map<String, String> oldAssValAndIdMap = accIdAndOldAndNewValMap.computeIfAbsent(lAcctId,
                    m -> new HashMap<>(INIT_RECORD_CAPACITY));
            // Maps the untrimmed value string to the concatenated form of the trimmed one;
            // addValAndIdMap later uses this link to find the saved id.
            oldAssValAndIdMap.put(valueMap.toString(), flexEntireData.concatFlexData());
            accIdAndOldAndNewValMap.put(lAcctId, oldAssValAndIdMap);

            List<FlexEntireData> flexEntireDatas = accIdAndFlexEntireDataMap.computeIfAbsent(lAcctId,
                    f -> new ArrayList<>(INIT_RECORD_CAPACITY));
            flexEntireDatas.add(flexEntireData);
            accIdAndFlexEntireDataMap.put(lAcctId, flexEntireDatas);
        }
    }

    /**
     * 创建valueMap
     *
     * @param valueMap
     * @param lstAssgrps
     * @return
     */
    private static Map<String, Object> createValueMap(Map<String, Object> valueMap, List<String> lstAssgrps) {
        // Keeps only the account's reciprocal fields, in the order of lstAssgrps, and drops fields
        // that are absent or null, so the result can be smaller than the list. For example, fields
        // [f1, f2] over {f1:5, f3:9} give {f1:5}.
        Map<String, Object> newValueMap = new JSONObject();
        for (String assgrpField : lstAssgrps) {
            Object value = valueMap.get(assgrpField);
            if (value != null) {
                newValueMap.put(assgrpField, value);
            }
        }
        return newValueMap;
    }

    /**
     * 查询往来核算维度的科目和核算项
     *
     * @param lstAcctIds         往来核算维度的科目集合
     * @param acctAndAcctRefDateMap 科目id和科目的起止日期的tuple的map
     * @return
     */
    public static Map<Long, List<String>> queryAccountAndAssgrpMap(Collection<Long> lstAcctIds,
                                                                   Map<Long, Tuple<Date, Date>> acctAndAcctRefDateMap) {
        // Loads the accounts by pk id from the cache. Accounts not found are simply absent from
        // both the returned map and the date map.
        Map<Object, DynamicObject> accounts = BusinessDataServiceHelper
                .loadFromCache(lstAcctIds.toArray(new Long[0]),
                        EntityMetadataCache.getDataEntityType("bd_accountview"));
        Map<Long, List<String>> map = new HashMap<>(lstAcctIds.size());
        for (DynamicObject account : accounts.values()) {
            Long id = account.getLong(ID);
            DynamicObjectCollection assistEntry = account.getDynamicObjectCollection("checkitementry");
            List<String> lstFields = new ArrayList<>();
            // Only check items flagged enaccheck count as reciprocal items, and their flex field
            // names are what record assist values are compared against.
            for (DynamicObject assistRow : assistEntry) {
                Boolean enaccheck = assistRow.getBoolean("enaccheck");
                if (enaccheck) {
                    String fieldName = assistRow.getString("asstactitem.flexfield");
                    lstFields.add(fieldName);
                }
            }
            map.put(id, lstFields);

            //存储科目的生效截止日期信息
            Date startDate = account.getDate("startdate");
            Date endDate = account.getDate("enddate");
            // Fills the caller's map as a second output: start and end dates per account.
            // createSingleRecord only tests whether an entry is present.
            acctAndAcctRefDateMap.put(id, new Tuple(startDate, endDate));
        }
        return map;
    }

    /**
     * 保存往来账单据
     *
     * @param records
     */
    public static void saveReciprocalRecord(Set<ReciprocalRecord> records, Set<Long> existsVchentryIds) {
        // Inserts records whose voucher entry id is not in existsVchentryIds. Account data and
        // assist ids are resolved for all records first, including skipped ones. Each new row gets
        // a freshly generated id that also serves as its masterid. Rows are saved in chunks of
        // 999, each through persistentTODb in its own new transaction.
        Date modifyDate = TimeServiceHelper.now();
        Set<Long> lstAcctIds = new HashSet<>();
        records.forEach(p -> lstAcctIds.add(p.getAccountPkId()));

        Map<Long, Tuple<Date, Date>> acctAndAcctRefDateMap = new HashMap<>(INIT_RECORD_CAPACITY);
        Map<Long, List<String>> acctAndAssgrpMap = queryAccountAndAssgrpMap(lstAcctIds, acctAndAcctRefDateMap);
        Map<Long, Map<String, Long>> assgrpValAndIdMap = queryReciprocalAssgrp(records, acctAndAssgrpMap);

        List<ReciprocalRecord> newReciprocalRecords = new ArrayList<>(INIT_RECORD_CAPACITY);

        int size = 999;
        for (ReciprocalRecord record : records) {
            Long entryId = record.getVchEntryId();
            if (!existsVchentryIds.contains(entryId)) {
                newReciprocalRecords.add(record);
            }
        }
        if (!newReciprocalRecords.isEmpty()) {
            // 新建的往来账记录
            List<DynamicObject> newData = new ArrayList<>(1024);
            DynamicObjectType recordType = EntityMetadataCache.getDataEntityType("gl_acccurrent");
            // One id is generated per new record, and index i pairs newRecordIds[i] with
            // newReciprocalRecords.get(i).
            long[] newRecordIds = DB.genLongIds(T_GL_ACCCURRENT, newReciprocalRecords.size());
            for (int i = 0; i < newReciprocalRecords.size(); i++) {
                ReciprocalRecord record = newReciprocalRecords.get(i);
                DynamicObject saveObj = new DynamicObject(recordType);
                long newRecordId = newRecordIds[i];
                saveObj.set("id", newRecordId);
                // id equal to masterid marks the row as a parent record, which makes
                // createSingleRecord set the account, assist group and effective dates.
                saveObj.set("masterid", newRecordId);
                // createSingleRecord takes a list, so the single new object is wrapped; it is
                // filled in place and then added to newData.
                List<DynamicObject> saveObjs = new ArrayList<>(INIT_RECORD_CAPACITY);
                saveObjs.add(saveObj);
                createSingleRecord(modifyDate, assgrpValAndIdMap, acctAndAcctRefDateMap, record, saveObjs, true);

                newData.add(saveObj);
                if (newData.size() >= size) {
                    persistentTODb(newData);
                    newData.clear();
                }
            }
            if (!newData.isEmpty()) {
                persistentTODb(newData);
                newData.clear();
            }
        }
    }

    /**
     * Same insertion flow as the overload above but with no existence check: every record in the
     * set becomes a new row.
     */
    public static void saveReciprocalRecord(Set<ReciprocalRecord> records) {
        Date modifyDate = TimeServiceHelper.now();
        Set<Long> lstAcctIds = new HashSet<>(32);
        records.forEach(p -> lstAcctIds.add(p.getAccountPkId()));

        Map<Long, Tuple<Date, Date>> acctAndAcctRefDateMap = new HashMap<>(INIT_RECORD_CAPACITY);
        Map<Long, List<String>> acctAndAssgrpMap = queryAccountAndAssgrpMap(lstAcctIds, acctAndAcctRefDateMap);
        Map<Long, Map<String, Long>> assgrpValAndIdMap = queryReciprocalAssgrp(records, acctAndAssgrpMap);

        List<ReciprocalRecord> newReciprocalRecords = new ArrayList<>(records);
        int size = 999;

        // 新建的往来账记录
        List<DynamicObject> newData = new ArrayList<>(1024);
        DynamicObjectType recordType = EntityMetadataCache.getDataEntityType("gl_acccurrent");
        long[] newRecordIds = DB.genLongIds(T_GL_ACCCURRENT, newReciprocalRecords.size());
        for (int i = 0; i < newReciprocalRecords.size(); i++) {
            ReciprocalRecord record = newReciprocalRecords.get(i);
            DynamicObject saveObj = new DynamicObject(recordType);
            long newRecordId = newRecordIds[i];
            saveObj.set("id", newRecordId);
            saveObj.set("masterid", newRecordId);
            List<DynamicObject> saveObjs = new ArrayList<>(INIT_RECORD_CAPACITY);
            saveObjs.add(saveObj);
            createSingleRecord(modifyDate, assgrpValAndIdMap, acctAndAcctRefDateMap, record, saveObjs, true);

            newData.add(saveObj);
            if (newData.size() >= size) {
                persistentTODb(newData);
                newData.clear();
            }
        }
        if (!newData.isEmpty()) {
            persistentTODb(newData);
            newData.clear();
        }
    }

    /**
     * Saves one chunk in a new transaction, separate from any caller transaction. On failure that
     * transaction is marked for rollback and the exception propagates unchanged.
     */
    private static void persistentTODb(List<DynamicObject> lstSaveDatas) {
        try (TXHandle tx = TX.requiresNew("kd.fi.gl.reciprocal.ReciprocalUtils.persistentTODb")) {
            try {
                SaveServiceHelper.save(lstSaveDatas.toArray(new DynamicObject[0]));
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * 精准核销
     *
     * @param orgId
     * @param bookTypeId
     * @param accountTable
     * @param acctMasterIds
     * @param acctIds
     * @param accCurIds
     */
    public static void preciseWriteOff(Long orgId, Long bookTypeId, Long accountTable, List<Long> acctMasterIds,
                                       List<Long> acctIds, Set<Long> accCurIds) {
        // The account lists and record ids are passed to the operation as Base64-serialised
        // strings through OperateOption variables.
        String acctMasterIdsStr = SerializationUtils.serializeToBase64(acctMasterIds);
        String acctIdsStr = SerializationUtils.serializeToBase64(acctIds);
        String reciIdsStr = SerializationUtils.serializeToBase64(accCurIds);

        OperateOption option = OperateOption.create();
        option.setVariableValue("org", orgId.toString());
        option.setVariableValue("booktype", bookTypeId.toString());
        option.setVariableValue("accounttable", accountTable.toString());
        option.setVariableValue("autoByPage", "1");
        option.setVariableValue("accountmater", acctMasterIdsStr);
        option.setVariableValue("account", acctIdsStr);
        option.setVariableValue("reciIds", reciIdsStr);
        option.setVariableValue("manualWriteoff", "true");

        // The write-off runs the reciprocal_writeoff operation on a new, unsaved
        // gl_reci_autowriteoff object inside an asynchronous page-loading task, so this method
        // returns before the write-off completes and reports no result.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("gl_reci_autowriteoff");
        // 使用异步线程
        Runnable writeOffTask = new Task(() -> OperationServiceHelper.executeOperate("reciprocal_writeoff",
                "gl_reci_autowriteoff", new DynamicObject[]{dynamicObject}, option));

        GLThreadService.ayncPageLoadingTask(ReciprocalUtils.class.getName(), writeOffTask);
    }

    /**
     * Copies a record onto each target object. A missing status counts as "0". Unwritten-off rows
     * get every field overwritten, and parent rows (id equal to masterid) also get the account
     * table, account and a resolved assist group. Written-off rows only get their period, dates,
     * description, modify time and book date refreshed. isCreateNew adds effective dates to new
     * parent rows.
     */
    private static void createSingleRecord(Date modifyDate,
                                           Map<Long, Map<String, Long>> assgrpValAndIdMap,
                                           Map<Long, Tuple<Date, Date>> acctAndAcctRefDateMap,
                                           ReciprocalRecord record,
                                           List<DynamicObject> saveObjs,
                                           boolean isCreateNew) {
        for (DynamicObject saveObj : saveObjs) {
            String status = saveObj.getString(STATUS) == null ? STATUS_NOT_WRITEOFF : saveObj.getString(STATUS);

            // 如果此单据未核销调整日期
            if (STATUS_NOT_WRITEOFF.equals(status)) {
                saveObj.set(ORG, record.getOrg());
                saveObj.set(BOOKTYPE, record.getBookType());
                saveObj.set(PERIOD, record.getPeriod());
                // 当前记录是父记录
                if (saveObj.getLong("id") == saveObj.getLong(MASTERID)) {
                    saveObj.set(ACCOUNTTABLE, record.getAccountTable());
                    saveObj.set(ACCOUNT, record.getAccount());
                    Long newAssgrpId = 0L;
                    Map<String, Object> assgrpVal = record.getAssgrpVals();
                    // 匹配核算项信息，若为空则按核算项id为0处理
                    if (assgrpVal != null) {
                        Map<String, Long> assValAndIdMap = assgrpValAndIdMap.get(record.getAccountPkId());
                        if (assValAndIdMap != null) {
                            // The lookup key is the record's assist value map as a string, which
                            // must match the key written by addRecordAssgrpToMap; when the account
                            // or string is unknown the group stays 0.
                            Long tmpId = assValAndIdMap.get(assgrpVal.toString());
                            if (tmpId != null) {
                                newAssgrpId = tmpId;
                            }
                        }
                    }

                    saveObj.set(ASSGRP, newAssgrpId);
                }
                saveObj.set(CURRENCY, record.getCurrency());
                saveObj.set(AMOUNTFOR, record.getAmountFor());
                saveObj.set(AMOUNTBALFOR, record.getAmountBalFor());
                saveObj.set(LOCALCURRENCY, record.getLocalCurrency());
                saveObj.set(AMOUNT, record.getAmount());
                saveObj.set(AMOUNTBAL, record.getAmountBal());
                saveObj.set(BIZDATE, record.getBizDate());
                saveObj.set(EXPIREDATE, record.getExpireDate());
                saveObj.set(BIZNUM, record.getBizNum());
                saveObj.set(DESCRIPTION, record.getDescription());
                saveObj.set(VOUCHERENTRY, record.getVchEntryId());
                saveObj.set(VOUCHERID, record.getVoucherId());
                saveObj.set(STATUS, status);
                saveObj.set(SOURCETYPE, record.getSourceType());
                saveObj.set(MODIFYTIME, modifyDate);
                // Create time is set to the same timestamp as modify time on every call for
                // unwritten-off rows.
                saveObj.set(CREATETIME, modifyDate);
                saveObj.set(CREATOR, record.getCreatorId());
                saveObj.set(ENTYRDC, record.getEntryDc());
                saveObj.set(BOOKEDDATE, record.getBookeddate());
            } else { // 如果此往来账有过核销的，只更改期间、日期和描述等字段
                saveObj.set(PERIOD, record.getPeriod());
                saveObj.set(BIZDATE, record.getBizDate());
                saveObj.set(EXPIREDATE, record.getExpireDate());
                saveObj.set(DESCRIPTION, record.getDescription());
                saveObj.set(MODIFYTIME, modifyDate);
                saveObj.set(BOOKEDDATE, record.getBookeddate());
            }

            // 新建的父记录，生效截止日期取初始开始日期和结束日期
            if (isCreateNew && saveObj.getLong("id") == saveObj.getLong(MASTERID)) {
                // 获取科目的开始和截止日期
                Tuple<Date, Date> dateTpl = acctAndAcctRefDateMap.get(record.getAccountPkId());

                // The account's own start and end dates are not copied; their presence only
                // confirms the account was found, and the effective range comes from
                // BalanceTransferUtils' initial begin date and end date.
                if (dateTpl != null) {
                    //更新往来记录的生效截止日期
                    saveObj.set("effectivedate", BalanceTransferUtils.getInitBeginDate());
                    saveObj.set("uneffectivedate", BalanceTransferUtils.getEndDate());
                }
            }
        }
    }

    /**
     * Returns the voucher entry ids that already have a gl_acccurrent row, limited by both voucher
     * id and entry id sets; an empty result means every entry is new.
     */
    private static Set<Long> queryExistsVchentryIds(Set<Long> vchId, Set<Long> lstEntryId) {
        // 过滤条件：凭证id在单据集合中，且分录id在单据集合
        QFilter vchIdFilter = new QFilter(VOUCHERID, "in", vchId);
        QFilter vchentryFilter = new QFilter(VOUCHERENTRY, "in", lstEntryId);
        Set<Long> accVchentryIds = new HashSet<>(16);
        try (DataSet reciDs = QueryServiceHelper.queryDataSet(ReciprocalUtils.class.getName(),
                "gl_acccurrent", "voucherentry", new QFilter[]{vchIdFilter, vchentryFilter}, null)) {
            for (Row row : reciDs) {
                accVchentryIds.add(row.getLong(VOUCHERENTRY));
            }
        }
        return accVchentryIds;
    }

    /**
     * 根据id，查找往来记录单据
     *
     * @param id
     * @return ReciprocalRecord 单据
     */
    public static ReciprocalRecord queryOneRecordById(Long id) {
        // Returns null when no record has the id; otherwise returns the single match.
        Set<Long> ids = new HashSet<>(1);
        ids.add(id);
        Map<Long, ReciprocalRecord> map = queryRecordsById(ids);
        return map.isEmpty() ? null : map.values().iterator().next();
    }

    /**
     * 根据id集合，查找往来记录单
     *
     * @param ids
     * @return Map<Long, ReciprocalRecord> map
     */
    private static Map<Long, ReciprocalRecord> queryRecordsById(Set<Long> ids) {
        // Result is keyed by record id; ids with no row are simply absent, which callers use to
        // detect records deleted concurrently.
        List<QFilter> lstFilters = new ArrayList<>();
        lstFilters.add(new QFilter(ID, "in", ids));
        Map<Long, ReciprocalRecord> records = new HashMap<>();
        try (DataSet ds = QueryServiceHelper.queryDataSet("ReciprocalUtils.queryOneRecord",
                "gl_acccurrent", SELECTFIELDS, lstFilters.toArray(new QFilter[0]), null)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                ReciprocalRecord record = getRecord(row);
                records.put(record.getId(), record);
            }
        }
        return records;
    }

    /**
     * @param customFilters
     * @param orderByString
     * @param rowSize       往来核销时，限制最大返回条数，没有则传-1
     * @return Map<Long, ReciprocalRecord> map
     */
    public static Map<Long, ReciprocalRecord> queryRecords(Collection<QFilter> customFilters,
                                                           String orderByString, int rowSize) {
        // With no filters the method returns an empty map instead of querying the whole table.
        Map<Long, ReciprocalRecord> map = new HashMap<>();
        if (customFilters == null || customFilters.isEmpty()) {
            return map;
        }
        List<QFilter> lstAllFilters = new ArrayList<>();
        lstAllFilters.addAll(customFilters);
        try (DataSet ds = QueryServiceHelper.queryDataSet("ReciprocalUtils.queryRecords",
                "gl_acccurrent", SELECTFIELDS, lstAllFilters.toArray(new QFilter[0]), orderByString)) {
            // The row cap is counted with a pre-decrement after each row: rowSize 3 reads rows
            // until the counter hits 0 after the third, while -1 (or 0) never reaches 0 and reads
            // every row.
            do {
                if (!ds.hasNext()) {
                    break;
                }
                Row row = ds.next();
                ReciprocalRecord record = getRecord(row);
                map.put(record.getId(), record);
            } while (--rowSize != 0);
        }
        return map;
    }

    /**
     * @param customFilters
     * @return Map<Long, ReciprocalRecord> map
     */
    public static Map<Long, ReciprocalRecord> queryRecords(Collection<QFilter> customFilters) {
        return queryRecords(customFilters, null, -1);
    }

    /**
     * Maps one SELECTFIELDS row to a record; the entry id comes from the vchentryid alias, and the
     * account pk id, assist values and entry direction are not filled.
     */
    private static ReciprocalRecord getRecord(Row row) {
        ReciprocalRecord record = new ReciprocalRecord();
        record.setId(row.getLong(ID));
        record.setOrg(row.getLong(ORG));
        record.setAccountTable(row.getLong(ACCOUNTTABLE));
        record.setBookType(row.getLong(BOOKTYPE));
        record.setPeriod(row.getLong(PERIOD));
        record.setAccount(row.getLong(ACCOUNT));
        record.setAssgrp(row.getLong(ASSGRP));
        record.setCurrency(row.getLong(CURRENCY));
        record.setAmountFor(row.getBigDecimal(AMOUNTFOR));
        record.setAmountBalFor(row.getBigDecimal(AMOUNTBALFOR));
        record.setLocalCurrency(row.getLong(LOCALCURRENCY));
        record.setAmount(row.getBigDecimal(AMOUNT));
        record.setAmountBal(row.getBigDecimal(AMOUNTBAL));
        record.setBizNum(row.getString(BIZNUM));
        record.setVoucherId(row.getLong(VOUCHERID));
        record.setVchEntryId(row.getLong("vchentryid"));
        String key = row.getString(SOURCETYPE);
        record.setSourceType(key);
        record.setModifyTime(row.getDate(MODIFYTIME));
        record.setStatus(row.getString(STATUS));
        record.setMasterId(row.getLong(MASTERID));
        record.setEffectiveDate(row.getDate("effectivedate"));
        record.setUneffectiveDate(row.getDate("uneffectivedate"));
        return record;
    }

    /**
     * @param record
     * @return Map<Long, ReciprocalLog>
     */
    public static Map<Long, ReciprocalLog> queryOppReciprocalLog(ReciprocalRecord record) {
        // 只查出此往来账的日志
        Long masterId = record.getMasterId();
        // 借方和贷方可能有多条masterid相同的往来账
        Set<Long> acctRefIds = new HashSet<>(INIT_RECORD_CAPACITY);
        // Several gl_acccurrent rows can share a masterid, so the log search is widened to all of
        // their ids.
        try (DataSet dSet = QueryServiceHelper.queryDataSet("ReciprocalUtils.queryOppReciprocalLog",
                "gl_acccurrent", ID, new QFilter[]{new QFilter(MASTERID, "=", masterId)},
                "effectivedate")) {
            for (Row row : dSet) {
                acctRefIds.add(row.getLong(ID));
            }
        }

        List<QFilter> lstFilters = new ArrayList<>();
        String selectFields = "id, buyerentry, writeoffentry, amountfor, amount, writeoffdate,writer";
        String entryFieldKey = "";
        // A record whose entry type is "0" sits on the buyer side of logs, so its logs are found
        // by buyerentry and keyed by writeoffentry; otherwise the roles swap. Either way the map
        // key is the opposite record's id.
        if ("0".equals(record.entryType())) {
            lstFilters.add(new QFilter(BUYERENTRY, "in", acctRefIds));
            entryFieldKey = WRITEOFFENTRY;
        } else {
            lstFilters.add(new QFilter(WRITEOFFENTRY, "in", acctRefIds));
            entryFieldKey = BUYERENTRY;
        }
        Map<Long, ReciprocalLog> map = new HashMap<>();
        try (DataSet ds = QueryServiceHelper.queryDataSet("ReciprocalUtils.queryOppReciprocalLog",
                RECIPROCAL_LOG, selectFields, lstFilters.toArray(new QFilter[0]), null)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                ReciprocalLog rcpLog = new ReciprocalLog();
                rcpLog.setId(row.getLong(ID));
                rcpLog.setAmount(row.getBigDecimal(AMOUNT));
                rcpLog.setAmountFor(row.getBigDecimal(AMOUNTFOR));
                rcpLog.setBuyerEntryId(row.getLong(BUYERENTRY));
                rcpLog.setWriteOffEntryId(row.getLong(WRITEOFFENTRY));
                rcpLog.setWriteOffDate(row.getDate(WRITEOFFDATE));
                rcpLog.setWriter(row.getLong("writer"));
                // Keyed by opposite record id, so when several logs link to the same opposite
                // record only the last one read remains in the map.
                map.put(row.getLong(entryFieldKey), rcpLog);
            }
        }
        return map;
    }

    /**
     * 反核销主方法
     *
     * @param srcRecord
     * @param tgtRecords
     * @return String msg
     */
    public static String doUnWriteOff(ReciprocalRecord srcRecord, Map<Long, ReciprocalRecord> tgtRecords) {
        // Un-writes-off one source record against several targets inside a new transaction. It
        // locks the vouchers of all records first, then reloads the records so balances come from
        // the database, not from the caller. It reverses the amounts of the logs that link source
        // and targets, deletes those logs and writes the balances back. Any exception rolls back
        // and is rethrown as a system-error KDBizException. The returned string joins the step
        // messages with commas.
        List<Long> vchids = new ArrayList<>(tgtRecords.size() + 1);
        Set<Long> recordIds = new HashSet<>(tgtRecords.size() + 1);
        Long srcRecordId = srcRecord.getId();
        recordIds.add(srcRecordId);
        vchids.add(srcRecord.getVoucherId());
        for (ReciprocalRecord record : tgtRecords.values()) {
            recordIds.add(record.getId());
            vchids.add(record.getVoucherId());
        }
        List<String> operationMsgs = new ArrayList<>();
        try (TXHandle handler = TX.requiresNew()) {
            try {
                // 先锁凭证，再锁record
                lockVoucher(vchids);
                Map<Long, ReciprocalRecord> recordMap = queryRecordsById(recordIds);
                // The source is taken out of the reloaded map so that what remains in recordMap is
                // exactly the targets that still exist.
                srcRecord = recordMap.remove(srcRecordId);
                tgtRecords = recordMap;

                // A missing source or no surviving targets produces only a message; nothing is
                // changed, and the transaction still commits normally.
                if (srcRecord == null || tgtRecords.isEmpty()) {
                    operationMsgs.add(ResManager.loadKDString("选择的核销记录不存在，可能已被删除。",
                            "ReciprocalUtils_1", "fi-gl-common", new Object[0]));
                } else {
                    Map<Long, ReciprocalLog> map = queryOppReciprocalLog(srcRecord);
                    List<Long> logIds = doUnWriteOffLogic(srcRecord, tgtRecords, map);
                    String logMsg = delReciprocalLog(logIds);
                    operationMsgs.add(logMsg);

                    // 重新往records里放元素
                    Map<Long, ReciprocalRecord> records = new HashMap<>();
                    records.put(srcRecord.getId(), srcRecord);
                    records.putAll(tgtRecords);
                    String recordMsg = reWriteReciprocalRecord(records, false);
                    operationMsgs.add(recordMsg);
                }
            } catch (Exception e) {
                handler.markRollback();
                logger.error(e.getMessage(), e);
                throw new KDBizException(e, BosErrorCode.systemError);
            }
        }
        return String.join(",", operationMsgs.toArray(new String[0]));
    }

    /**
     * 按核销日志反核销
     *
     * @param logIds
     * @return String msg 提示信息
     */
    public static String doUnWriteOff(List<Long> logIds) {
        // Un-writes-off by log ids. Logs and records are read once before locking only to learn
        // which vouchers to lock; both are read again after the lock so concurrent deletions are
        // seen. Logs whose records are gone add a message and are not deleted. Exceptions roll
        // back and propagate unchanged.
        List<ReciprocalLog> logs = queryLogInfo(logIds);
        Set<Long> entryIds = new HashSet<>(logs.size() * 2);
        for (ReciprocalLog log : logs) {
            entryIds.add(log.getBuyerEntryId());
            entryIds.add(log.getWriteOffEntryId());
        }
        Set<Long> vchIds = new HashSet<>();
        Map<Long, ReciprocalRecord> recordMap = queryRecordsById(entryIds);
        recordMap.values().forEach(p -> vchIds.add(p.getVoucherId()));
        List<String> operationMsgs = new ArrayList<>();
        try (TXHandle handler = TX.requiresNew()) {
            try {
                // 先锁凭证，再锁record
                lockVoucher(new ArrayList<>(vchIds));
                recordMap = queryRecordsById(entryIds);
                // 再次查询log是因为有可能在并发的情况下，log已被删除
                logs = queryLogInfo(logIds);
                List<Long> delLogIds = new ArrayList<>();
                unWriteOffRecord(logs, recordMap, operationMsgs, delLogIds);
                String logMsg = delReciprocalLog(delLogIds);
                operationMsgs.add(logMsg);
                String recordMsg = reWriteReciprocalRecord(recordMap, false);
                operationMsgs.add(recordMsg);
            } catch (Exception e) {
                handler.markRollback();
                throw e;
            }
        }
        return String.join(",", operationMsgs.toArray(new String[0]));
    }

    /**
     * Records are shared through recordMap, so a record named in several logs accumulates every
     * reversal on the same object before being written back.
     */
    private static void unWriteOffRecord(List<ReciprocalLog> logs, Map<Long, ReciprocalRecord> recordMap,
                                         List<String> operationMsgs, List<Long> delLogIds) {
        for (ReciprocalLog log : logs) {
            ReciprocalRecord srcRecord = recordMap.get(log.getBuyerEntryId());
            ReciprocalRecord tgtRecord = recordMap.get(log.getWriteOffEntryId());
            if (srcRecord != null && tgtRecord != null) {
                unWriteOffRecordAmount(log, srcRecord, tgtRecord);
                delLogIds.add(log.getId());
            } else {
                operationMsgs.add(ResManager.loadKDString("选择的核销记录不存在，可能已被删除。",
                        "ReciprocalUtils_1", "fi-gl-common", new Object[0]));
            }
        }
    }

    /**
     * Loads only the fields needed to reverse a write-off: both record ids and the local and
     * foreign amounts.
     */
    private static List<ReciprocalLog> queryLogInfo(List<Long> logIds) {
        List<ReciprocalLog> logs = new ArrayList<>();
        try (DataSet dSet = QueryServiceHelper.queryDataSet("ReciprocalUtils.doUnWriteOff",
                RECIPROCAL_LOG, "id,buyerentry,writeoffentry,amount,amountfor",
                new QFilter[]{new QFilter(ID, "in", logIds)}, null)) {
            while (dSet.hasNext()) {
                Row row = dSet.next();
                ReciprocalLog log = new ReciprocalLog();
                log.setId(row.getLong(ID));
                log.setBuyerEntryId(row.getLong(BUYERENTRY));
                log.setWriteOffEntryId(row.getLong(WRITEOFFENTRY));
                log.setAmount(row.getBigDecimal(AMOUNT));
                log.setAmountFor(row.getBigDecimal(AMOUNTFOR));
                logs.add(log);
            }
        }
        return logs;
    }

    /**
     * Targets with no log in the opposite-log map are skipped; only the reversed logs' ids are
     * returned for deletion.
     */
    private static List<Long> doUnWriteOffLogic(ReciprocalRecord srcRecord, Map<Long, ReciprocalRecord> tgtRecords,
                                                Map<Long, ReciprocalLog> map) {
        List<Long> lstLogs = new ArrayList<>(tgtRecords.size());
        for (ReciprocalRecord targetRecord : tgtRecords.values()) {
            ReciprocalLog log = map.get(targetRecord.getId());
            if (log == null) {
                continue;
            }
            unWriteOffRecordAmount(log, srcRecord, targetRecord);
            lstLogs.add(log.getId());
        }
        return lstLogs;
    }

    private static void unWriteOffRecordAmount(ReciprocalLog log, ReciprocalRecord srcRecord,
                                               ReciprocalRecord targetRecord) {
        // 反核销未核销部分为原来核销的相反操作
        BigDecimal writeOffAmt = log.getAmount();
        BigDecimal writeOffAmtFor = log.getAmountFor();
        // The logged local and foreign amounts are applied back to both records through
        // addBalLocal and addBalFor.
        srcRecord.addBalLocal(writeOffAmt);
        srcRecord.addBalFor(writeOffAmtFor);
        targetRecord.addBalLocal(writeOffAmt);
        targetRecord.addBalFor(writeOffAmtFor);

        // 判断核销状态
        if (srcRecord.getAmountBalFor().compareTo(srcRecord.getAmountFor()) == 0) {
            srcRecord.setStatus(STATUS_NOT_WRITEOFF);
        } else {
            srcRecord.setStatus("1");
        }
        if (targetRecord.getAmountBalFor().compareTo(targetRecord.getAmountFor()) == 0) {
            targetRecord.setStatus(STATUS_NOT_WRITEOFF);
        } else {
            targetRecord.setStatus("1");
        }
    }

    /**
     * 删除核销日志
     *
     * @param logIds
     * @return String msg
     */
    private static String delReciprocalLog(Collection<Long> logIds) {
        // Deletes through the platform delete operation. A failed result comes back as a message
        // instead of an exception, so the surrounding transaction goes on to rewrite the records.
        OperationResult result = OperationServiceHelper.executeOperate("delete", RECIPROCAL_LOG,
                logIds.toArray(new Long[0]), OperateOption.create());
        if (result.isSuccess()) {
            return ResManager.loadKDString("删除核销日志成功", "ReciprocalUtils_2", "fi-gl-common", new Object[0]);
        } else {
            return String.format(ResManager.loadKDString("删除核销日志失败：%s", "ReciprocalUtils_3", "fi-gl-common",
                    new Object[0]), result.getMessage());
        }
    }

    /**
     * 核销主方法
     *
     * @param vchids
     * @param recordAndOppRecordMap
     * @return String msg
     */
    public static String doWriteOff(List<Long> vchids, Map<Long, Long> recordAndOppRecordMap) {
        // 查询核销记录
        Set<Long> recordIds = new HashSet<>(recordAndOppRecordMap.size() * 2);
        // Write-off entry point. Every key and value of the pair map is loaded in one query after
        // the caller's vouchers are locked in a new transaction. Each pair is validated and
        // written off in turn. Because the reloaded records are shared, a record in several pairs
        // carries the balance left by earlier pairs into later ones. Logs are saved before
        // balances are written back. Exceptions roll back and propagate unchanged.
        for (Map.Entry<Long, Long> entry : recordAndOppRecordMap.entrySet()) {
            recordIds.add(entry.getKey());
            recordIds.add(entry.getValue());
        }
        List<String> operationMsgs = new ArrayList<>();

        try (TXHandle handler = TX.requiresNew()) {
            try {
                // 先锁凭证，再锁record
                lockVoucher(vchids);

                Map<Long, ReciprocalRecord> reWriteRecords = new HashMap<>();
                List<ReciprocalLog> saveLogs = new ArrayList<>();

                Map<Long, ReciprocalRecord> recordMap = queryRecordsById(recordIds);

                for (Map.Entry<Long, Long> entry : recordAndOppRecordMap.entrySet()) {
                    ReciprocalRecord srcRecord = recordMap.get(entry.getKey());
                    ReciprocalRecord tgtRecord = recordMap.get(entry.getValue());
                    // Invalid pairs are skipped with a message, if any, while the remaining pairs
                    // still proceed in the same transaction.
                    if (!checkRecordValidate(srcRecord, tgtRecord, operationMsgs)) {
                        continue;
                    }
                    // doSingleWriteOff accepts a set of opposite ids; here each call gets just the
                    // pair's target.
                    Set<Long> oppRecordIds = new HashSet<>();
                    oppRecordIds.add(tgtRecord.getId());
                    // 另一方记录
                    doSingleWriteOff(srcRecord, operationMsgs, oppRecordIds, recordMap, reWriteRecords, saveLogs);
                }

                // 保存核销日志并重新写入record
                if (!saveLogs.isEmpty()) {
                    String logMsg = saveReciprocalLog(saveLogs);
                    operationMsgs.add(logMsg);
                }

                if (!reWriteRecords.isEmpty()) {
                    String recordMsg = reWriteReciprocalRecord(reWriteRecords, true);
                    operationMsgs.add(recordMsg);
                }
            } catch (Exception e) {
                handler.markRollback();
                throw e;
            }
        }
        return String.join(",", operationMsgs.toArray(new String[0]));
    }

    /**
     * 校验当前记录的有效性
     *
     * @param srcRecord
     * @param tgtRecord
     * @param operationMsgs
     * @return 是否有效
     */
    private static Boolean checkRecordValidate(ReciprocalRecord srcRecord, ReciprocalRecord tgtRecord, List<String> operationMsgs) {
        // A missing record returns false without a message; doWriteOff then skips the pair
        // silently.
        if (srcRecord == null || tgtRecord == null) {
            return false;
        }
        // Status "2" means the record's foreign balance already reached zero, so there is nothing
        // left to match.
        if ("2".equals(srcRecord.getStatus()) || "2".equals(tgtRecord.getStatus())) {
            operationMsgs.add(String.format(ResManager.loadKDString("核销记录%1$s,%2$s已存在完全核销，不允许核销",
                    "ReciprocalUtils_4", "fi-gl-common", new Object[0]), srcRecord.getId(),
                tgtRecord.getId()));
            return false;
        }
        // 借借、贷贷不可核销
        if (srcRecord.entryType().equals(tgtRecord.entryType())) {
            // Records with the same entry type (debit with debit, credit with credit) cannot
            // offset each other.
            operationMsgs.add(String.format(ResManager.loadKDString("核销记录%1$s,%2$s方向相同，不允许核销",
                    "ReciprocalUtils_5", "fi-gl-common", new Object[0]), srcRecord.getId(),
                tgtRecord.getId()));
            return false;
        }
        // Both records must share account, assist group, currency and business number. For
        // example, equal accounts with different business numbers are rejected.
        if (!(srcRecord.getAccount().equals(tgtRecord.getAccount()) && srcRecord.getAssgrp().equals(tgtRecord.getAssgrp())
                && srcRecord.getCurrency().equals(tgtRecord.getCurrency()) && srcRecord.getBizNum().equals(tgtRecord.getBizNum()))) {
            operationMsgs.add(String.format(ResManager.loadKDString("核销记录%1$s,%2$s科目、币别、核算维度、业务编号存在不相同，不允许核销",
                    "ReciprocalUtils_6", "fi-gl-common", new Object[0]), srcRecord.getId(),
                tgtRecord.getId()));
            return false;
        }
        return true;
    }

    /**
     * 将当前记录与其余所有记录逐一核销
     *
     * @param srcRecord
     * @param operationMsgs
     * @param recordIds
     * @param map
     * @param reWriteRecords 需要反写的记录
     * @param saveLogs       需要保存的核销日志
     */
    private static void doSingleWriteOff(ReciprocalRecord srcRecord, List<String> operationMsgs, Set<Long> recordIds, Map<Long,
            ReciprocalRecord> map, Map<Long, ReciprocalRecord> reWriteRecords, List<ReciprocalLog> saveLogs) {
        // Writes the source off against each listed record in turn, using the objects in map so
        // balances carry between iterations. Its own id is skipped. Missing or already fully
        // written-off records add a message instead. Each successful match adds a log and marks
        // both records for rewriting.
        Long srcRecordId = srcRecord.getId();
        for (Long tgtRecordId : recordIds) {
            // 跳过自身
            if (srcRecordId.equals(tgtRecordId)) {
                continue;
            }
            ReciprocalRecord tgtRecord = map.get(tgtRecordId);
            if (srcRecord == null || tgtRecord == null) {
                operationMsgs.add(ResManager.loadKDString("选择的核销记录不存在，可能已被删除。",
                        "ReciprocalUtils_1", "fi-gl-common", new Object[0]));
                continue;
            }
            // Checked on every iteration because an earlier iteration may already have brought the
            // source to "2".
            if ("2".equals(srcRecord.getStatus()) || "2".equals(tgtRecord.getStatus())) {
                operationMsgs.add(ResManager.loadKDString("选择的核销记录已完全核销。",
                        "ReciprocalUtils_7", "fi-gl-common", new Object[0]));
                continue;
            }

            ReciprocalLog log = doWriteOffLogic(srcRecord, tgtRecord);
            saveLogs.add(log);
            reWriteRecords.put(tgtRecordId, tgtRecord);
            reWriteRecords.put(srcRecordId, srcRecord);
        }
    }

    /**
     * 锁凭证
     *
     * @param vchids
     */
    public static void lockVoucher(List<Long> vchids) {
        // Write-off and un-write-off call this before reading records, which serialises concurrent
        // changes on the same vouchers.
        GLUtil.lockVouchers(vchids);
    }

    /**
     * 核销操作。不调用数据库，只在内存中修改数值。
     *
     * @param srcRecord
     * @param targetRecord
     * @return
     */
    public static ReciprocalLog doWriteOffLogic(ReciprocalRecord srcRecord, ReciprocalRecord targetRecord) {
        // Changes only the two objects in memory and returns the log to save. The source is the
        // buyer when its entry type is "0", otherwise the target is. The matched amount is the
        // smaller absolute balance, chosen separately for local and foreign amounts, and that
        // amount is subtracted from both records.
        ReciprocalRecord buyerRecord = null;
        ReciprocalRecord writeOffRecord = null;

        // 判断买方和卖方
        if ("0".equals(srcRecord.entryType())) {
            buyerRecord = srcRecord;
            writeOffRecord = targetRecord;
        } else {
            buyerRecord = targetRecord;
            writeOffRecord = srcRecord;
        }

        // 买卖方的实时未核销本位币、原币
        BigDecimal srcAmt = srcRecord.getAmountBal().abs();
        // Absolute values make the comparison independent of sign, since one side of a pair is
        // normally positive and the other negative.
        BigDecimal srcAmtFor = srcRecord.getAmountBalFor().abs();
        BigDecimal tgtAmt = targetRecord.getAmountBal().abs();
        BigDecimal tgtAmtFor = targetRecord.getAmountBalFor().abs();
        // 取金额小的作为核销金额
        BigDecimal writeOffAmtLocal = srcAmt.compareTo(tgtAmt) <= 0 ? srcAmt : tgtAmt;
        // Worked example: source balances local 700 / foreign 100 and target local -420 / foreign
        // -60 give a write-off of 420 local and 60 foreign. Local and foreign minimums are picked
        // independently, so they may come from different records.
        BigDecimal writeOffAmtFor = srcAmtFor.compareTo(tgtAmtFor) <= 0 ? srcAmtFor : tgtAmtFor;

        buyerRecord.substractBalLocal(writeOffAmtLocal);
        buyerRecord.substractBalFor(writeOffAmtFor);
        writeOffRecord.substractBalLocal(writeOffAmtLocal);
        writeOffRecord.substractBalFor(writeOffAmtFor);

        // 按原币余额判断核销标志
        if (writeOffRecord.getAmountBalFor().compareTo(BigDecimal.ZERO) == 0) {
            // A record whose foreign balance reaches exactly zero is marked fully written off
            // ("2"); any other balance leaves it partly written off ("1").
            writeOffRecord.setStatus("2");
        } else {
            writeOffRecord.setStatus("1");
        }

        if (buyerRecord.getAmountBalFor().compareTo(BigDecimal.ZERO) == 0) {
            buyerRecord.setStatus("2");
        } else {
            buyerRecord.setStatus("1");
        }
        return buildReciprocalLog(buyerRecord, writeOffRecord, writeOffAmtLocal, writeOffAmtFor);
    }

    /**
     * 生成核销日志
     *
     * @param buyerRecord
     * @param writeOffRecord
     * @param writeOffAmount
     * @param writeOffAmountFor
     * @return 核销日志
     */
    protected static ReciprocalLog buildReciprocalLog(ReciprocalRecord buyerRecord, ReciprocalRecord writeOffRecord,
                                                      BigDecimal writeOffAmount, BigDecimal writeOffAmountFor) {
        // Org, book, period, account, assist group and currencies are taken from the buyer record.
        // The write-off time is now, and the writer is the current user.
        ReciprocalLog rcpLog = new ReciprocalLog();
        rcpLog.setOrg(buyerRecord.getOrg());
        rcpLog.setBookType(buyerRecord.getBookType());
        rcpLog.setPeriod(buyerRecord.getPeriod());
        rcpLog.setWriteOffDate(TimeServiceHelper.now());

        rcpLog.setAcctTable(buyerRecord.getAccountTable());
        rcpLog.setAccount(buyerRecord.getAccount());
        rcpLog.setAssgrp(buyerRecord.getAssgrp());
        rcpLog.setCurrency(buyerRecord.getCurrency());
        rcpLog.setLocalCurrency(buyerRecord.getLocalCurrency());

        rcpLog.setAmount(writeOffAmount);
        rcpLog.setAmountFor(writeOffAmountFor);

        rcpLog.setBuyerEntryId(buyerRecord.getId());
        rcpLog.setWriteOffEntryId(writeOffRecord.getId());
        rcpLog.setWriter(ContextUtil.getUserId());
        return rcpLog;
    }

    /**
     * 保存核销日志
     *
     * @param logs
     * @return String 保存结果信息
     */
    private static String saveReciprocalLog(List<ReciprocalLog> logs) {
        // Saves every log through the platform save operation in one call and tags each with
        // writeofftype "0"; as with deletion, a failure is returned as a message, not thrown.
        DynamicObjectType logType = EntityMetadataCache.getDataEntityType(RECIPROCAL_LOG);

        List<DynamicObject> lstSaveDatas = new ArrayList<>(logs.size());
        for (ReciprocalLog log : logs) {
            DynamicObject saveObj = (DynamicObject) logType.createInstance();
            saveObj.set(ORG, log.getOrg());
            saveObj.set(BOOKTYPE, log.getBookType());
            saveObj.set(PERIOD, log.getPeriod());
            saveObj.set(WRITEOFFDATE, log.getWriteOffDate());

            saveObj.set(ACCOUNTTABLE, log.getAcctTable());
            saveObj.set(ACCOUNT, log.getAccount());
            saveObj.set(ASSGRP, log.getAssgrp());
            saveObj.set(CURRENCY, log.getCurrency());
            saveObj.set(AMOUNTFOR, log.getAmountFor());
            saveObj.set(LOCALCURRENCY, log.getLocalCurrency());
            saveObj.set(AMOUNT, log.getAmount());
            saveObj.set(BUYERENTRY, log.getBuyerEntryId());
            saveObj.set(WRITEOFFENTRY, log.getWriteOffEntryId());
            saveObj.set("writer", log.getWriter());
            saveObj.set("writeofftype", "0");
            lstSaveDatas.add(saveObj);
        }
        OperationResult result = OperationServiceHelper.executeOperate("save", RECIPROCAL_LOG,
                lstSaveDatas.toArray(new DynamicObject[0]), OperateOption.create());
        if (result.isSuccess()) {
            return ResManager.loadKDString("核销日志保存成功", "ReciprocalUtils_8", "fi-gl-common", new Object[0]);
        } else {
            return String.format(ResManager.loadKDString("核销日志保存失败：%s", "ReciprocalUtils_9", "fi-gl-common",
                    new Object[0]), result.getMessage());
        }
    }

    /**
     * Writes balances and status back with raw SQL by masterid, so every row sharing a master id
     * gets the same values. Records whose master id is 0 are skipped. The write-off person is the
     * current user when isWriteOff is true and 0 when undoing. The success message is returned
     * even when no row qualified.
     */
    private static String reWriteReciprocalRecord(Map<Long, ReciprocalRecord> records, boolean isWriteOff) {
        Date modifyDate = TimeServiceHelper.now();
        List<Object[]> updateParams = new ArrayList<>(INIT_RECORD_CAPACITY);
        Long zeroId = 0L;
        for (ReciprocalRecord record : records.values()) {
            if (record.getMasterId().equals(zeroId)) {
                continue;
            }
            updateParams.add(new Object[]{record.getAmountBal(), record.getAmountBalFor(),
                    record.getStatus(), modifyDate, isWriteOff ? ContextUtil.getUserId() : 0L, record.getMasterId()});
        }
        if (!updateParams.isEmpty()) {
            DB.executeBatch(new DBRoute("gl"), UPDATE_ACCCURRENT_SQL, updateParams);
        }
        return ResManager.loadKDString("往来账记录反写成功", "ReciprocalUtils_10", "fi-gl-common", new Object[0]);
    }

    /**
     * 保存往来账核算项信息
     *
     * @param flexEntireDatas
     * @return
     */
    public static Map<String, Long> saveNewAssgrpVal(List<FlexEntireData> flexEntireDatas) {
        // A bare entity type with alias T_GL_ASSIST routed to gl is enough for the flex save
        // service to know which assist table to write.
        MainEntityType mainEntity = new MainEntityType();
        mainEntity.setAlias("T_GL_ASSIST");
        mainEntity.setDBRouteKey("gl");
        return FlexSaveService.batchSaveFlexData(mainEntity, flexEntireDatas);
    }

    /**
     * Builds flex data from field→value pairs. String values are typed STRING and every other
     * value LONG. The index comes from the per-thread cache when the field is known, and null
     * values are left out. For example, {f1:"A", f2:7, f3:null} gives two flex entries.
     */
    public static FlexEntireData buildFlexEntireData(Map<String, Object> flexFieldValueMap) {
        Map<String, Integer> map = getFlexIndexCache();
        FlexEntireData flexEntireData = new FlexEntireData();
        List<FlexEntireData.FlexData> flexDatas = new ArrayList<>();
        for (Map.Entry<String, Object> entry : flexFieldValueMap.entrySet()) {
            String flexField = entry.getKey();
            Object value = entry.getValue();
            FlexEntireData.FlexData flexData = flexEntireData.new FlexData();
            if (value instanceof String) {
                flexData.setDbType(FlexEntireData.FlexFieldDataType.STRING);
            } else {
                flexData.setDbType(FlexEntireData.FlexFieldDataType.LONG);
            }
            if (Objects.nonNull(map.get(flexField))) {
                flexData.setIndex(map.get(flexField).intValue());
            }
            flexData.setPropId(flexField);
            flexData.setValue(value);
            if (value != null) {
                // 跳过值为null的字段
                flexDatas.add(flexData);
            }
        }
        flexEntireData.setFlexDatas(flexDatas);
        return flexEntireData;
    }

    /**
     * Reads all flexfield→index pairs of bd_asstacttype once and keeps them in the thread cache.
     * Later calls on the same thread reuse the map without querying, so index changes made
     * meanwhile are not seen by that thread.
     */
    private static Map<String, Integer> getFlexIndexCache() {
        // 线程缓存，仅当前线程可用
        Map<String, Integer> map = (Map<String, Integer>) ThreadCache.get("flexproperty-index");
        if (map == null) {
            map = new HashMap<>(50);
            try (DataSet ds = QueryServiceHelper.queryDataSet("kd.fi.gl.reciprocal.ReciprocalUtils.getFlexIndexCache",
                    "bd_asstacttype", "flexfield,index", null, null)) {
                for (Row row : ds) {
                    map.put(row.getString("flexfield"), row.getInteger("index"));
                }
            }
            ThreadCache.put("flexproperty-index", map);
        }
        return map;
    }

    /**
     * Like buildFlexEntireData, but only Long and Integer values are typed LONG, and values of
     * other non-String types get no type. The data is saved at once and the resulting assist group
     * id is returned.
     */
    public static Long rebuildAssgrpId(Map<String, Object> flexFieldValueMap) {
        Map<String, Integer> map = getFlexIndexCache();
        List<FlexEntireData.FlexData> flexDatas = new ArrayList<>();
        FlexEntireData flexEntireData = new FlexEntireData();
        for (Map.Entry<String, Object> entry : flexFieldValueMap.entrySet()) {
            String flexField = entry.getKey();
            Object value = entry.getValue();
            FlexEntireData.FlexData flexData = flexEntireData.new FlexData();
            if (value instanceof Long || value instanceof Integer) {
                flexData.setDbType(FlexEntireData.FlexFieldDataType.LONG);
            } else if (value instanceof String) {
                flexData.setDbType(FlexEntireData.FlexFieldDataType.STRING);
            }

            if (Objects.nonNull(map.get(flexField))) {
                flexData.setIndex(map.get(flexField).intValue());
            }
            flexData.setPropId(flexField);
            flexData.setValue(value);
            if (value != null) {// 跳过值为null的字段
                flexDatas.add(flexData);
            }
        }
        flexEntireData.setFlexDatas(flexDatas);
        MainEntityType mainEntity = new MainEntityType();
        mainEntity.setAlias("T_GL_ASSIST");
        mainEntity.setDBRouteKey("gl");
        return FlexService.saveFlexData(mainEntity, flexEntireData);
    }

    /**
     * 加载往来核算方案
     *
     * @param filterInfo
     * @return
     */
    public static List<ReciprocalScheme> loadRcpSchemes(FilterInfo filterInfo) {
        // The org comes from the parentOrg common filter, and stays 0 when that filter is absent.
        long orgId = 0L;

        // 解析组织
        QFilter pOrgF = (QFilter) filterInfo.getCommFilter().get("parentOrg");
        if (pOrgF != null) {
            String s = pOrgF.getValue().toString();
            orgId = Long.parseLong(s);
        }

        Long actTableId = (Long) filterInfo.getLong(ACCOUNTTABLE);
        // 解析币别
        Long currencyId = 0L;
        String curStr = filterInfo.getString(CURRENCY);
        // "basecurrency" resolves to the base currency of the book of the first selected org, and
        // "allcurrency" keeps 0, which later means every currency; any other text must parse as a
        // currency id.
        if ("basecurrency".equals(curStr)) {
            DynamicObjectCollection orgs = filterInfo.getDynamicObjectCollection("orgs");
            AccountBookInfo bookInfo = AccSysUtil
                    .getBookFromAccSys(orgs.get(0).getLong(ID), (Long) filterInfo.getLong(BOOKTYPE));
            currencyId = bookInfo.getBaseCurrencyId();
        } else if ("allcurrency".equals(curStr)) {
            // 全币别时币别id保持为0
        } else {
            currencyId = Long.valueOf(curStr);
        }

        // 解析科目
        List<Long> accountids = new ArrayList<>();
        FilterItemInfo itemInfo = filterInfo.getFilterItem(ACCOUNT);
        // Picked accounts contribute their master ids; a present but empty account item means
        // every leaf account with reciprocal checking in the table. Without the account item the
        // list stays empty and no scheme is returned.
        if (itemInfo != null) {
            List<DynamicObject> value = (List<DynamicObject>) itemInfo.getValue();
            if (value != null) {
                for (DynamicObject dyn : value) {
                    accountids.add(dyn.getLong(MASTERID));
                }
            } else {
                // 如果科目为空，则取所有科目
                List<QFilter> filters = new ArrayList<>();
                filters.add(new QFilter(ACCOUNTTABLE, "=", actTableId));
                filters.add(new QFilter("isleaf", "=", Boolean.TRUE));
                filters.add(new QFilter("accheck", "=", "1"));
                try (DataSet dSet = QueryServiceHelper.queryDataSet(ReciprocalUtils.class.getName(),
                        "bd_accountview", "masterid", filters.toArray(new QFilter[0]), null)) {
                    while (dSet.hasNext()) {
                        accountids.add(dSet.next().getLong(MASTERID));
                    }
                }
            }
        }

        return loadRcpSchemes(orgId, actTableId, accountids, currencyId);
    }

    /**
     * 加载往来核算方案
     *
     * @param orgId
     * @param acctTableId
     * @param accountids
     * @param currencyId
     * @return
     */
    public static List<ReciprocalScheme> loadRcpSchemes(Long orgId, Long acctTableId, Iterable<Long> accountids, Long currencyId) {
        // Loads the enabled schemes once, then picks the best match per account. A scheme matched
        // by several accounts is kept once and collects those accounts and the currency in its
        // lists. Account 0 and currency 0 are never added because they mean "all". The scheme's
        // org is overwritten with orgId.
        Map<Long, ReciprocalScheme> schemes = new HashMap<>();

        DynamicObjectCollection schemeCollection = getScheDynamicObjects(orgId, acctTableId);

        // 逐一科目加载方案，加载过的方案不重复添加
        for (Long account : accountids) {
            ReciprocalScheme curScheme = loadReciScheme(account, currencyId, schemeCollection);
            if (curScheme == null) {
                continue;
            }
            ReciprocalScheme scheme = schemes.get(curScheme.getId());
            if (scheme == null) {
                scheme = curScheme;
                schemes.put(scheme.getId(), scheme);
            }

            // 写入范围

            scheme.setOrg(orgId);
            if (account != 0L && !scheme.getAccountList().contains(account)) {
                scheme.getAccountList().add(account);
            }
            if (currencyId != 0L && !scheme.getCurrencyList().contains(currencyId)) {
                scheme.getCurrencyList().add(currencyId);
            }
        }

        List<ReciprocalScheme> schemesList = new ArrayList<>(schemes.size());
        for (ReciprocalScheme scheme : schemes.values()) {
            schemesList.add(scheme);
        }
        return schemesList;
    }

    private static DynamicObjectCollection getScheDynamicObjects(Long orgId, Long acctTableId) {
        // Returns the enabled schemes of the account table that the org may use under the base
        // data filter. In loadReciScheme, a row whose account or currency reads 0 covers all
        // accounts or all currencies.
        String selectFields = "id,number,name,useorg org,writeoffmode,verifiorder,reverordersamedire,verifidiffbusino," +
                "noverifibusinoempty,moneyequacanverfi,excluunpostvoucher, account.fbasedataid.masterid account," +
                " currency.fbasedataid currency,voucherfilterjson,equalamountpriority";
        List<QFilter> filters = new ArrayList<>(8);
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("gl_reciprocal_scheme", orgId);
        if (orgFilter != null) {
            filters.add(orgFilter);
        }
        filters.add(new QFilter(ACCOUNTTABLE, "=", acctTableId));
        filters.add(new QFilter("enable", "=", "1"));
        DynamicObjectCollection schemeCollection = QueryServiceHelper.query(RECIPROCAL_SCHEME, selectFields, filters.toArray(new QFilter[0]), null);
        return schemeCollection;
    }

    /**
     * 寻找优先级最高的方案
     * 优先级：(科目，币别)>(科目，全币别)>(全科目，币别)
     *
     * @param orgId
     * @param acctTableId
     * @param accountid
     * @param currencyId
     * @return ReciprocalScheme scheme
     */
    public static ReciprocalScheme loadRcpScheme(Long orgId, Long acctTableId, Long accountid, Long currencyId) {
        // Database-side version of loadReciScheme: getSchemeFilter narrows the rows, and the
        // highest priority level wins. For example, rows (account A, no currency) at level 3 and
        // (no account, currency C) at level 2 yield the first. Equal levels keep the first row
        // read because the comparison is strict.
        ReciprocalScheme rstScheme = null;

        String selectFields = "id,number,name,useorg org,verifiorder,reverordersamedire,equalamountpriority," +
                "verifidiffbusino,noverifibusinoempty,moneyequacanverfi,excluunpostvoucher, account.fbasedataid.masterid account, " +
                "currency.fbasedataid currency,voucherfilterjson,writeoffmode";

        List<QFilter> filters = getSchemeFilter(orgId, acctTableId, accountid, currencyId);

        try (DataSet dSet = QueryServiceHelper.queryDataSet("ReciprocalUtils.loadRcpScheme",
                RECIPROCAL_SCHEME, selectFields, filters.toArray(new QFilter[0]), null)) {
            int matchLevel = 0;
            while (dSet.hasNext()) {
                Row row = dSet.next();
                long account = row.getLong(ACCOUNT);
                long currency = row.getLong(CURRENCY);
                Integer level = getSchemePriorityLevel(account, currency);
                if (level > matchLevel) {
                    rstScheme = buildScheme(row);
                    matchLevel = level;
                }
            }
        }
        return rstScheme;
    }

    /**
     * In-memory scheme match over a preloaded collection. A scheme matches when its account is the
     * given one or empty, and its currency is the given one or empty. A requested currency of 0
     * accepts any scheme currency. Among matches the highest level wins, and the first wins on
     * ties. For example, account 1001 with currency 0 matches scheme (1001, 7) at level 4.
     */
    public static ReciprocalScheme loadReciScheme(Long accountid, Long currencyId, DynamicObjectCollection schemeCollection) {
        ReciprocalScheme rstScheme = null;
        int matchLevel = 0;
        for (DynamicObject schDynamicObj : schemeCollection) {
            long account = schDynamicObj.getLong(ACCOUNT);
            long currency = schDynamicObj.getLong(CURRENCY);
            boolean flag = false;
            //情况1：如果方案科目与币别均不为空且与核销科目与币别相同，则此方案匹配
            if (account != 0L && account == accountid && currency != 0L && (currency == currencyId || currencyId == 0L)) {
                flag = true;
            } else if (account != 0L && account == accountid && currency == 0L) {
                //情况2：如果方案科目不为空与核销科目相同，而方案币别为全币别，则此方案也匹配
                flag = true;
            } else if (account == 0L && currency != 0L && (currency == currencyId || currencyId == 0L)) {
                //情况3：如果方案科目为全科目，而方案币别不为空且等于币别，或此笔记录为全币别也匹配
                flag = true;
            } else if (account == 0L && currency == 0L) {
                //情况4：如果方案的科目与币别均为全科目、全币别也匹配
                flag = true;
            }

            if (!flag) {
                continue;
            }

            Integer level = getSchemePriorityLevel(account, currency);
            if (level > matchLevel) {
                rstScheme = buildSchemeByDynamicObject(schDynamicObj);
                matchLevel = level;
            }
        }
        return rstScheme;
    }

    /**
     * 确定方案优先级
     *
     * @param account
     * @param currency
     * @return Integer level
     */
    private static Integer getSchemePriorityLevel(long account, long currency) {
        // Any combination outside the four cases, such as a negative id, yields 0, which never
        // beats the starting level of 0 and so is never chosen.
        Integer level = 0;
        if (account > 0L && currency > 0L) {
            level = LEVEL_FOUR;
        } else if (account > 0L && currency == 0L) {
            level = LEVEL_THREE;
        } else if (account == 0L && currency > 0L) {
            level = LEVEL_TWO;
        } else if (account == 0L && currency == 0L) {
            level = LEVEL_ONE;
        }
        return level;
    }

    /**
     * 将account与currency构造成过滤条件
     *
     * @param orgId
     * @param acctTableId
     * @param accountid
     * @param currencyId
     * @return List<QFilter> filters
     */
    private static List<QFilter> getSchemeFilter(Long orgId, Long acctTableId, Long accountid, Long currencyId) {
        // A non-zero account allows schemes for that account or with no account, and 0 allows only
        // schemes with no account. Currency follows the same rule, so here, unlike loadReciScheme,
        // currency 0 excludes currency-specific schemes.
        List<QFilter> filters = new ArrayList<>();
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(RECIPROCAL_SCHEME, orgId);
        if (orgFilter != null) {
            filters.add(orgFilter);
        }
        filters.add(new QFilter(ACCOUNTTABLE, "=", acctTableId));
        if (accountid != 0L) {
            filters.add(new QFilter("account.fbasedataid.masterid", "=", accountid)
                    .or(new QFilter("account.fbasedataid", "is null", null)));
        } else {
            filters.add(new QFilter("account.fbasedataid", "is null", null));
        }
        if (currencyId != 0L) {
            filters.add(new QFilter(CURRENCY_BASEDATAID, "=", currencyId)
                    .or(new QFilter(CURRENCY_BASEDATAID, "is null", null)));
        } else {
            filters.add(new QFilter(CURRENCY_BASEDATAID, "is null", null));
        }
        filters.add(new QFilter("enable", "=", "1"));
        return filters;
    }

    /**
     * 根据查询行生成方案
     *
     * @param row
     */
    private static ReciprocalScheme buildScheme(Row row) {
        // The ordered-matching options are read only when the write-off mode is ORDER; in any
        // other mode they keep the scheme object's defaults.
        ReciprocalScheme scheme = new ReciprocalScheme();
        scheme.setId(row.getLong(ID));
        scheme.setNumber(row.getString("number"));
        scheme.setOrg(row.getLong(ORG));
        scheme.setAccountList(new ArrayList<>());
        scheme.setCurrencyList(new ArrayList<>());
        scheme.setWriteOffMode(row.getString("writeoffmode"));
        if (scheme.getWriteOffMode() == WriteOffMode.ORDER) {
            scheme.setVerifiOrder(row.getString("verifiorder"));
            scheme.setReverOrderSameDire(row.getBoolean("reverordersamedire"));
            scheme.setEqualamountpriority(row.getBoolean("equalamountpriority"));
            scheme.setVerifiDiffBusiNo(row.getBoolean("verifidiffbusino"));
            scheme.setNoVerifiBusiNoEmpty(row.getBoolean("noverifibusinoempty"));
            scheme.setEquaCanVerfi(row.getBoolean("moneyequacanverfi"));
            scheme.setExculdeUnPostVoucher(row.getBoolean("excluunpostvoucher"));
            scheme.setVoucherFilterJson(row.getString("voucherfilterjson"));
        }
        return scheme;
    }

    private static ReciprocalScheme buildSchemeByDynamicObject(DynamicObject row) {
        ReciprocalScheme scheme = new ReciprocalScheme();
        scheme.setId(row.getLong(ID));
        scheme.setNumber(row.getString("number"));
        scheme.setOrg(row.getLong(ORG));
        scheme.setAccountList(new ArrayList<>(INIT_RECORD_CAPACITY));
        scheme.setCurrencyList(new ArrayList<>(INIT_RECORD_CAPACITY));
        scheme.setWriteOffMode(row.getString("writeoffmode"));
        if (scheme.getWriteOffMode() == WriteOffMode.ORDER) {
            scheme.setVerifiOrder(row.getString("verifiorder"));
            scheme.setReverOrderSameDire(row.getBoolean("reverordersamedire"));
            scheme.setVerifiDiffBusiNo(row.getBoolean("verifidiffbusino"));
            scheme.setNoVerifiBusiNoEmpty(row.getBoolean("noverifibusinoempty"));
            scheme.setEquaCanVerfi(row.getBoolean("moneyequacanverfi"));
            scheme.setExculdeUnPostVoucher(row.getBoolean("excluunpostvoucher"));
            scheme.setVoucherFilterJson(row.getString("voucherfilterjson"));
            scheme.setEqualamountpriority(row.getBoolean("equalamountpriority"));
        }
        return scheme;
    }

    /**
     * 获取已经初始化过的组织
     *
     * @param orgs
     * @param bookType
     * @param accountids
     * @return Set<Long>
     */
    public static Set<Long> queryEndInitOrgs(Set<Long> orgs, Long bookType, Set<Long> accountids) {
        // Returns the orgs that have at least one of the given accounts with reciprocal
        // initialisation ended for the book type.
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter(ORG, "in", orgs));
        filters.add(new QFilter(BOOKTYPE, "=", bookType));
        filters.add(new QFilter("isendinit", "=", "1"));
        filters.add(new QFilter("account.masterid", "in", accountids));
        Set<Long> orgSet = new HashSet<>();
        try (DataSet dSet = QueryServiceHelper.queryDataSet("ReciprocalInitUtil.queryIsEndInitReciprocalInit",
                "gl_reci_init_state", ORG, filters.toArray(new QFilter[0]), null)) {
            while (dSet.hasNext()) {
                Row row = dSet.next();
                orgSet.add(row.getLong(ORG));
            }
        }
        return orgSet;
    }

    /**
     * 获取已经完成初始化的科目
     *
     * @param orgs
     * @param bookType
     * @return QFilter
     */
    public static QFilter queryEndInitActFilter(Set<Long> orgs, Long bookType) {
        // Collects the master ids of accounts whose initialisation has ended in any of the orgs
        // and wraps them in a masterid IN filter; with none found the set is empty.
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter(ORG, "in", orgs));
        filters.add(new QFilter(BOOKTYPE, "=", bookType));
        filters.add(new QFilter("isendinit", "=", "1"));
        Set<Long> masterIds = new HashSet<>();
        try (DataSet dSet = QueryServiceHelper.queryDataSet("ReciprocalInitUtil.queryIsEndInitReciprocalInit",
                "gl_reci_init_state", "account.masterid masterid", filters.toArray(new QFilter[0]), null)) {
            while (dSet.hasNext()) {
                Row row = dSet.next();
                masterIds.add(row.getLong(MASTERID));
            }
        }
        return new QFilter(MASTERID, "in", masterIds);
    }

    /**
     * @param orgId
     * @param bookTypeId
     * @param accountTableId
     * @return List<QFilter>
     */
    public static List<QFilter> getAccAccountFilter(Long orgId, Long bookTypeId, Long accountTableId) {
        List<QFilter> acctFilters = new ArrayList<>(INIT_RECORD_CAPACITY);
        // Starts from the same filters as the reciprocal account picker; if the book or its
        // current period cannot be found, only those base filters are returned.
        ReciprocalInitUtils.addReciprocalAccountF7Filter(acctFilters, orgId, accountTableId, true);

        Set<Long> acctIds = new HashSet<>(INIT_RECORD_CAPACITY);
        QFilter oldAcctFilter = null;
        Map<String, Long> masterAndIdMap = new HashMap<>(INIT_RECORD_CAPACITY);
        Map<Long, Set<Long>> parentAndIdMap = new HashMap<>(INIT_RECORD_CAPACITY);

        AccountBookInfo accountBookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
        if (Objects.isNull(accountBookInfo)) {
            return acctFilters;
        }
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(accountBookInfo.getCurPeriodId(),
                "bd_period");
        if (period == null) {
            return acctFilters;
        }
        Date curPeriodDate = period.getDate("enddate");

        // Rows are ordered by parent and create time so that siblings arrive together, which the
        // preParentId comparison below relies on.
        String fields = "id,masterid,startdate,enddate,parent,createtime";
        try (DataSet dSet = QueryServiceHelper.queryDataSet("ReciprocalUtils.getAccAccountFilter",
                "bd_accountview", fields, acctFilters.toArray(new QFilter[0]), "parent,createtime")) {
            Long preParentId = 0L;
            Date initBeginDate = BalanceTransferUtils.getInitBeginDate();
            for (Row row : dSet) {
                Long masterId = row.getLong(MASTERID);
                Long acctId = row.getLong(ID);
                Date startDate = row.getDate("startdate");
                Long parentId = row.getLong("parent");
                if (startDate == null) {
                    continue;
                }
                // A version starting on the initial begin date is always kept.
                if (startDate.compareTo(initBeginDate) == 0) {
                    // 科目生效日期等于初始开始日期，直接添加
                    acctIds.add(acctId);
                } else if (masterId.compareTo(acctId) == 0) {
                    // First versions (masterid equal to id) are kept when they have no parent. For
                    // a child, the first child of each parent is held under that parent until the
                    // parent is checked, while the next siblings in row order are kept directly.
                    // For example, children c1 and c2 of parent P put c1 under P and add c2.
                    if (parentId.compareTo(0L) == 0) {
                        acctIds.add(acctId);
                    } else {
                        // 保存父子科目的映射关系
                        if (preParentId.compareTo(parentId) == 0) {
                            // 如果与上一条数据的父科目相同，则直接添加至set集合中
                            acctIds.add(acctId);
                        } else {
                            // 如果不相同则记录到父科目对应的集合中
                            Set<Long> accts = parentAndIdMap.computeIfAbsent(parentId, k -> new HashSet<>(8));
                            accts.add(acctId);
                        }
                    }
                } else {
                    // 当前期间处于该科目版本的有效期内
                    Date endDate = row.getDate("enddate");
                    // A later version counts only when the current period's end date lies inside
                    // its validity range. Its previous version is looked up by masterid with an
                    // end date equal to this version's start date.
                    if (startDate.compareTo(curPeriodDate) <= 0 && endDate.compareTo(curPeriodDate) >= 0) {
                        QFilter tmpFilter = new QFilter(MASTERID, "=", masterId).and(new QFilter("enddate", "=", startDate));
                        if (oldAcctFilter == null) {
                            oldAcctFilter = tmpFilter;
                        } else {
                            oldAcctFilter = oldAcctFilter.or(tmpFilter);
                        }
                        // The key masterid-startDate lets the previous-version query map its
                        // masterid-enddate back to this version's id.
                        masterAndIdMap.put(masterId + "-" + startDate, acctId);
                        acctIds.add(acctId);
                    }
                }
                preParentId = parentId;
            }
        }
        // 查询科目的上一版本，上一版本未启用往来核算时保留新版本
        if (oldAcctFilter != null) {
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);
            try (DataSet dSet = QueryServiceHelper.queryDataSet("ReciprocalUtils.getAccAccountFilter",
                    "bd_accountview", "accheck,masterid,enddate", new QFilter[]{oldAcctFilter, baseDataFilter}, null)) {
                for (Row row : dSet) {
                    // Previous versions that already had reciprocal checking are skipped; for the
                    // others the new version id is added through the shared key.
                    if (row.getBoolean("accheck")) {
                        // 如果是已核算，则不处理，此时默认为最新的版本已添加
                        continue;
                    }
                    // 通过masterid和enddate组装出原有版本的key，来获取新版本的id
                    Long acctId = masterAndIdMap.get(row.get(MASTERID) + "-" + row.get("enddate"));
                    if (acctId != null) {
                        acctIds.add(acctId);
                    }
                }
            }
        }
        // 父科目未启用往来核算时添加其子科目
        if (!parentAndIdMap.isEmpty()) {
            // Held-back children are added only when their parent is found with reciprocal
            // checking off under the org's base data filter.
            QFilter parentFilter = new QFilter(ID, "in", parentAndIdMap.keySet());
            QFilter isAccFilter = new QFilter("accheck", "=", Boolean.valueOf(false));
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);
            try (DataSet dSet = QueryServiceHelper.queryDataSet("ReciprocalUtils.getAccAccountFilter",
                    "bd_accountview", "id", new QFilter[]{parentFilter, isAccFilter, baseDataFilter}, null)) {
                for (Row row : dSet) {
                    Long pAcctId = row.getLong(ID);
                    Set<Long> cAcctIds = parentAndIdMap.get(pAcctId);
                    if (cAcctIds != null) {
                        acctIds.addAll(cAcctIds);
                    }
                }
            }
        }
        // 去掉科目变更业务的科目
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(BD_ACCOUNTTABLEREF, orgId);
        // Maps old account master ids to the new accounts that replaced them in account-table
        // mappings, limited to new accounts still in the set.
        Map<Long, Long> oldAcctAndNewAcctMap = new HashMap<>(INIT_RECORD_CAPACITY);
        try (DataSet dSet = QueryServiceHelper.queryDataSet("ReciprocalUtils.getAccAccountFilter",
                BD_ACCOUNTTABLEREF, "mappingentry.oldaccount.masterid oldaccount, mappingentry.newaccount newaccount",
                new QFilter[]{new QFilter("mappingentry.newaccount", "in", acctIds), baseDataFilter}, null)) {
            for (Row row : dSet) {
                oldAcctAndNewAcctMap.put(row.getLong("oldaccount"), row.getLong("newaccount"));
            }
        }
        QFilter filter = new QFilter("account.masterid", "in", oldAcctAndNewAcctMap.keySet());
        filter.and(new QFilter(BOOKTYPE, "=", bookTypeId));
        filter.and(new QFilter(ORG, "=", orgId));
        try (DataSet dSet = QueryServiceHelper.queryDataSet("ReciprocalUtils.getAccAccountFilter", "gl_reci_init_state",
                "account.masterid account", new QFilter[]{filter}, null)) {
            for (Row row : dSet) {
                // A new account is removed when its old account already has an init state record.
                Long newAcct = oldAcctAndNewAcctMap.get(row.getLong("account"));
                if (newAcct != null) {
                    acctIds.remove(newAcct);
                }
            }
        }
        // Returned filters keep accounts of the table that are valid on the current period end
        // date and whose ids survived the steps above.
        List<QFilter> lstFilters = new ArrayList<>(INIT_RECORD_CAPACITY);
        lstFilters.add(new QFilter(ACCOUNTTABLE, "=", accountTableId));
        lstFilters.add(new QFilter("startdate", "<=", curPeriodDate));
        lstFilters.add(new QFilter("enddate", ">=", curPeriodDate));
        lstFilters.add(new QFilter(ID, "in", acctIds));
        return lstFilters;
    }

    /**
     * 判断期间内启用往来核算的科目是否均已结束往来初始化
     *
     * @param orgId
     * @param bookTypeId
     * @param periodId
     * @return
     */
    public static boolean isEndInit(long orgId, long bookTypeId, long periodId) {
        // Returns true when every reciprocal-checked account of the period has ended
        // initialisation. It fails early when the period is missing. An account with an init state
        // blocks only when not ended and its end-init period is not after periodId. Accounts with
        // no state at all are judged by the balance table: any balance in the year up to this
        // period makes the result false.
        long curPeriodAccountTableId = AccSysUtil.getCurPeriodAccountTableId(orgId, bookTypeId, periodId);

        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(ID, "=", Long.valueOf(periodId));
        DynamicObject periodDO = BusinessDataServiceHelper.loadSingleFromCache("bd_period", String.join(",", "begindate",
                "enddate"), qfBuilder.toArray());
        if (Objects.isNull(periodDO)) {
            throw new GLException(GLErrorCode.common,
                    String.format(ResManager.loadKDString("ID：%s对应的期间数据不存在，可能被删除。",
                            "ReciprocalUtils_11", "fi-gl-common", new Object[0]), periodId));
        }

        // Only accounts with accheck that are valid during the period's begin and end dates are
        // checked; with none, the result is true at once.
        try (DataSet accountDataSet = AccountUtils.getAccountDataSet(orgId, curPeriodAccountTableId, periodDO.getDate("begindate"),
                periodDO.getDate("enddate"), false, new QFilter("accheck", "=", Boolean.valueOf(true)), "masterid")) {
            Set<Long> acAccountIds = new HashSet<>(10);
            for (Row row : accountDataSet) {
                acAccountIds.add(row.getLong(MASTERID));
            }
            if (CollectionUtils.isEmpty(acAccountIds)) {
                return true;
            }
            qfBuilder.clear();
            qfBuilder.add(ORG, "=", Long.valueOf(orgId));
            qfBuilder.add(BOOKTYPE, "=", Long.valueOf(bookTypeId));
            qfBuilder.add("account.masterid", "in", acAccountIds);
            try (DataSet reciprotalInitStates = QueryServiceHelper.queryDataSet(ReciprocalUtils.class.getName(), "gl_reci_init_state",
                    String.join(",", "account.masterid", ISENDINIT, ENDINITPERIOD), qfBuilder.toArray(), null)) {
                for (Row row : reciprotalInitStates) {
                    // Every account that has an init state row and does not trigger the early
                    // false is removed, including unfinished ones whose end-init period lies after
                    // periodId.
                    if (!row.getBoolean(ISENDINIT) && row.getLong(ENDINITPERIOD) <= periodId) {
                        // 存在未结束初始化且初始化期间不晚于当前期间的往来科目
                        return false;
                    } else {
                        // 剩下acAccountIds为已启用核算但没有初始化状态记录的，拿去找余额表来判断
                        acAccountIds.remove(row.getLong("account.masterid"));
                    }
                }
            }
            if (CollectionUtils.isEmpty(acAccountIds)) {
                return true;
            } else {
                // Remaining accounts have no init state row. The year-start bound is periodId
                // divided by GLUtil.TYPE_PERIOD_L with integer truncation, then multiplied back,
                // which the code uses as the first period of the year.
                qfBuilder.clear();
                qfBuilder.add(ORG, "=", Long.valueOf(orgId));
                qfBuilder.add(BOOKTYPE, "=", Long.valueOf(bookTypeId));
                // 处理剩余科目的取数条件
                qfBuilder.add(ACCOUNT, "in", acAccountIds);
                // 当前期间及之前的余额表
                qfBuilder.add(PERIOD, "<=", Long.valueOf(periodId));
                // 当前年份的余额表
                qfBuilder.add(PERIOD, ">=", Long.valueOf(periodId / GLUtil.TYPE_PERIOD_L * GLUtil.TYPE_PERIOD_L));
                // 当前年度截至当前期间存在余额表则返回false
                return !QueryServiceHelper.exists("gl_balance", qfBuilder.toArray());
            }
        }
    }

    /**
     * 判断特殊权限是否存在
     *
     * @param isWrite true表示写检测，否则为读检测
     * @return 规则id，或null
     */
    public static String checkSpecialPerm(boolean isWrite) {
        // Returns the operation rule id of the active special-permission controller, with separate
        // controllers for write and read checks, or null when none is active.
        DynamicObject permCon;
        if (isWrite) {
            permCon = SpecialPermItemHelper.getInstance().getActivePermController("1ZXGXDQW=R57", "id,operationrule");
        } else {
            permCon = SpecialPermItemHelper.getInstance().getActivePermController("1ZXHPDFDC/4C", "id,operationrule");
        }
        if (permCon != null) {
            return permCon.getString("operationrule");
        }
        return null;
    }

    /**
     * 获取特殊权限过滤条件
     *
     * @param ruleId      特殊权限id
     * @param timeService 时间
     * @param userService 用户
     * @return
     */
    public static QFilter getSpecialPermFilter(String ruleId, ITimeService timeService, IUserService userService) {
        // The rule's stored condition is deserialised and built against gl_acccurrent metadata
        // with the given time and user services, so date and user placeholders resolve at call
        // time.
        DynamicObject rule = SpecialPermItemHelper.getInstance().getActivePermRuleController(ruleId);
        FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(rule.getString("rule"),
                FilterCondition.class);

        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("gl_acccurrent");
        FilterBuilder filterBuilder = new FilterBuilder(dataEntityType, filterCondition);
        filterBuilder.setTimeService(timeService);
        filterBuilder.setUserService(userService);
        filterBuilder.buildFilter();
        QFilter qFilter = filterBuilder.getQFilter();
        // 无凭证的记录（期初）始终可见
        qFilter.or(VOUCHERID, "=", 0);
        return qFilter;
    }

    /**
     * 检查是否有权限反核销
     *
     * @param recordId
     * @param timeService
     * @param userService
     * @return boolean
     */
    public static boolean checkPermForUnWriteOff(Long recordId, ITimeService timeService, IUserService userService) {
        // Allowed by default. Only when an active controller carries a non-empty rule is the
        // record required to appear as buyer or write-off side in a gl_reciprocal_log row matching
        // that rule; finding none denies the un-write-off.
        boolean result = true;
        DynamicObject permCon = SpecialPermItemHelper.getInstance().getActivePermController("1ZCUN6OZ1TWD",
                "id,operationrule");
        if (permCon != null) {
            String ruleId = permCon.getString("operationrule");
            if (StringUtils.isNotEmpty(ruleId)) {
                QFilter qFilter = getSpecialPermFilter(ruleId, timeService, userService);
                QFilter qFilter1 = new QFilter(BUYERENTRY, "=", recordId).or(WRITEOFFENTRY, "=", recordId);
                DynamicObject[] dyn = BusinessDataServiceHelper.load(RECIPROCAL_LOG, ID,
                        new QFilter[]{qFilter, qFilter1});
                if (dyn.length == 0) {
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * 提交流程处理往来账记录逻辑
     */
    public static void processReciprocalRecord(Set<Long> voucherIds) {
        // Rebuilds reciprocal records for submitted vouchers. It reads the vouchers' entries on
        // reciprocal accounts, stores existing written-off records, and deletes the rest.
        // Written-off records then get their dates refreshed, and other entries get new records if
        // their account finished initialisation by the voucher's period. Every entry's account is
        // queued for balance recalculation. A null or empty id set does nothing.
        if (voucherIds == null || voucherIds.isEmpty()) {
            return;
        }
        Date modifyDate = TimeServiceHelper.now();
        Set<ReciprocalRecord> newReciRecordList = new HashSet<>(32);
        Map<String, Map<Long, List<Long>>> bookAndAcctMap = new HashMap<>(voucherIds.size());

        String VCHFIELD = "id,bizdate,period.id,entries.expiredate,modifytime,sourcetype,isreverse,booktype,booktype.id," +
                "localcur,creator,creator.id,bookeddate,entries.currency.id currency,entries.account.dc,entries.debitori " +
                "debitori,entries.creditori creditori,entries.debitlocal debitlocal,entries.creditlocal creditlocal," +
                "entries.entrydc entrydc,entries.businessnum businessnum,org,org.id,suppstatus,entries.id,entries.account,entries.account.accounttable accounttable," +
                "entries.account.id,entries.account.masterid masterid, entries.account.accheck accheck,entries.assgrp," +
                "entries.assgrp.id,entries.assgrp.value,entries.edescription edescription";

        // Only entries whose account has reciprocal checking are read; ordering by id keeps the
        // rows of one voucher together.
        DataSet vchdataSet = QueryServiceHelper.queryDataSet("ReciprocalUtil_processReciprocalRecord_queryVch", "gl_voucher", VCHFIELD,
                new QFilter[]{new QFilter("id", "in", voucherIds),
                        new QFilter("entries.account.accheck", "=", "1")}, "id ");
        //查询已经核销的往来账记录
        Map<Long, List<DynamicObject>> writeoffedReciMap = queryWriteoffedReciMap(voucherIds);
        //删除未核销的往来账记录
        deleteNotWriteoffRecord(voucherIds);

        // A DataSet can be iterated once, so the init-state lookup consumes a copy and the loop
        // below reads the original.
        Map<String, DynamicObject> reciInitMap = getReciInitMap(vchdataSet.copy());
        //批量保存的往来账记录
        List<DynamicObject> lstSaveDatas = new ArrayList<>(32);

        for (Row row : vchdataSet) {
            long periodId = row.getLong("period.id");
            long orgId = row.getLong("org.id");
            long bookTypeId = row.getLong("booktype.id");
            long acctTableId = AccSysUtil.getCurPeriodAccountTableId(orgId, bookTypeId, periodId);
            //来源类型
            String sourcetype = null;
            // Reversal vouchers get source type "1", vouchers with source type "4" get "3", and
            // all others get "0".
            if (row.getBoolean("isreverse")) {
                sourcetype = "1";
            } else if ("4".equals(row.getString("sourcetype"))) {
                sourcetype = "3";
            } else {
                sourcetype = "0";
            }
            //1、如果往来账记录核销过，则不重写记录的数据，只修改期间、业务日期、到期日和分录描述等字段
            //2、如果往来账记录未被核销，并且已经初始化对应的科目，则生成往来账记录
            if (writeoffedReciMap.containsKey(row.getLong("entries.id"))) {
                // Entries with written-off records are never rebuilt, so their write-off amounts
                // and logs stay intact.
                buildWriteoffedReci(writeoffedReciMap, lstSaveDatas, row, modifyDate);
            } else {
                Long acctMasterId = row.getLong("masterid");
                String key = orgId + "-" + bookTypeId + "-" + acctMasterId;
                if (reciInitMap.containsKey(key)) {
                    DynamicObject reciInit = reciInitMap.get(key);
                    long initPeriod = reciInit.getLong(ENDINITPERIOD);
                    boolean isEndInit = reciInit.getBoolean(ISENDINIT);
                    //只生成结束初始化并且期间大于等于结束初始化期间的往来账记录,若单据的期间小于往来的基期，不允许提交
                    if (isEndInit && periodId >= initPeriod) {
                        // Record built only when initialisation has ended and the voucher period
                        // is on or after the end-init period; entries whose account has no init
                        // state, or whose initialisation has not ended, get no record and raise no
                        // error.
                        ReciprocalRecord rc = buildReciprocalRecord(row, orgId, bookTypeId, acctTableId, sourcetype);
                        newReciRecordList.add(rc);
                        // New records are flushed once the set exceeds 10000 so memory stays
                        // bounded on large submissions.
                        if (newReciRecordList.size() > 10000) {
                            saveReciprocalRecord(newReciRecordList);
                            newReciRecordList.clear();
                        }
                    } else if (isEndInit && periodId < initPeriod) {
                        // A voucher in a period before the account's end-init period is rejected,
                        // which rolls back with the caller's transaction if one is active.
                        throw new KDBizException(ResManager.loadKDString("科目结束往来初始化期间大于凭证当前期间，不允许提交凭证。",
                                "VoucherSubmitValidator_22", "fi-gl-opplugin", new Object[0]));
                    }
                }
            }
            //需要计算余额的科目
            putAcctMap(bookAndAcctMap, periodId, orgId, bookTypeId, acctTableId, row.getLong("masterid"));
        }
        // Closed by hand because the data set is not opened with try-with-resources.
        vchdataSet.close();
        //保存修改过的已核销往来记录
        if (!lstSaveDatas.isEmpty()) {
            persistentTODb(lstSaveDatas);
            lstSaveDatas.clear();
        }
        //新建往来账记录
        if (!newReciRecordList.isEmpty()) {
            saveReciprocalRecord(newReciRecordList);
        }
        //重算余额表
        if (!bookAndAcctMap.isEmpty()) {
            // Balances are recalculated per book and account table for every period and account
            // gathered in the loop, including entries that produced no new record.
            AbstractCalculatorVersionBal bal = new AcccurrentVersionBalCal();
            bal.updateBal(bookAndAcctMap, false);
        }
    }

    /**
     * 更新已经核销数据的期间、业务日期、到期日和描述
     *
     * @param writeoffedReciMap
     * @param lstSaveDatas
     * @param voucher
     * @param modifyDate
     */
    private static void buildWriteoffedReci(Map<Long, List<DynamicObject>> writeoffedReciMap, List<DynamicObject> lstSaveDatas,
                                            Row voucher, Date modifyDate) {
        // Refreshes period, business date, due date, description, book date and modify time on
        // every written-off row of the entry. Amounts and status are left untouched. The shared
        // list is flushed once it reaches 999 objects.
        Long vchEntryId = voucher.getLong("entries.id");
        List<DynamicObject> saveObjs = writeoffedReciMap.get(vchEntryId);
        for (DynamicObject saveObj : saveObjs) {
            saveObj.set(PERIOD, voucher.getLong("period.id"));
            saveObj.set(BIZDATE, voucher.getDate(BIZDATE));
            saveObj.set(EXPIREDATE, voucher.getDate("entries.expiredate"));
            saveObj.set(DESCRIPTION, voucher.getString(EDESCRIPTION));
            saveObj.set(MODIFYTIME, modifyDate);
            saveObj.set(BOOKEDDATE, voucher.getDate(BOOKEDDATE));
        }
        lstSaveDatas.addAll(saveObjs);
        if (lstSaveDatas.size() >= 999) {
            persistentTODb(lstSaveDatas);
            lstSaveDatas.clear();
        }
    }

    /**
     * 初始化一条往来账记录
     *
     * @param row
     * @param orgId
     * @param bookTypeId
     * @param acctTableId
     * @param sourcetype
     * @return
     */
    private static ReciprocalRecord buildReciprocalRecord(Row row, long orgId, long bookTypeId, long acctTableId,
                                                          String sourcetype) {
        // Same sign rule and fields as buildReciprocalRecord for entry objects, read from
        // processReciprocalRecord's voucher columns; the local currency comes from the voucher and
        // the book date is included.
        ReciprocalRecord record = new ReciprocalRecord();
        record.setOrg(orgId);
        record.setBookType(bookTypeId);
        record.setPeriod(row.getLong("period.id"));
        record.setAccountTable(acctTableId);
        record.setCreatorId(row.getLong("creator.id"));
        record.setAccount(row.getLong("masterid"));
        record.setAccountPkId(row.getLong("entries.account.id"));
        record.setAssgrp(row.getLong("entries.assgrp.id"));
        String assgrpVal = row.getString("entries.assgrp.value");
        if (StringUtils.isNotEmpty(assgrpVal)) {
            record.setAssgrpVals(JSONObject.parseObject(assgrpVal));
        }
        record.setCurrency(row.getLong("currency"));
        record.setLocalCurrency(row.getLong("localcur"));
        // 借方正，贷方负
        int accountDC = Integer.parseInt(row.getString("entries.account.dc"));
        BigDecimal debit = (BigDecimal) row.getBigDecimal("debitori");
        BigDecimal credit = (BigDecimal) row.getBigDecimal("creditori");
        BigDecimal debitlocal = (BigDecimal) row.getBigDecimal("debitlocal");
        BigDecimal creditlocal = (BigDecimal) row.getBigDecimal("creditlocal");
        int entryDC = Integer.parseInt(row.getString("entrydc"));
        BigDecimal amount = (entryDC == 1) ? debit : credit;
        BigDecimal amountlocal = (entryDC == 1) ? debitlocal : creditlocal;

        // 金额乘以科目方向和分录方向
        amountlocal = amountlocal.multiply(BigDecimal.valueOf(accountDC)).multiply(BigDecimal.valueOf(entryDC));
        amount = amount.multiply(BigDecimal.valueOf(accountDC)).multiply(BigDecimal.valueOf(entryDC));

        record.setAmountFor(amount);
        record.setAmountBalFor(amount);
        record.setAmount(amountlocal);
        record.setAmountBal(amountlocal);
        record.setBizDate(row.getDate(BIZDATE));
        record.setExpireDate(row.getDate("entries.expiredate"));
        record.setBizNum(row.getString(BUSINESSNUM));
        record.setDescription(row.getString(EDESCRIPTION));
        record.setVoucherId(row.getLong(ID));
        record.setVchEntryId(row.getLong("entries.id"));
        record.setSourceType(sourcetype);
        record.setEntryDc(row.getString("entrydc"));
        record.setBookeddate(row.getDate(BOOKEDDATE));
        return record;
    }

    /**
     * 整合凭证科目的往来初始化状态信息
     *
     * @param vchDataSet
     * @return
     */
    private static Map<String, DynamicObject> getReciInitMap(DataSet vchDataSet) {
        // Builds an org-booktype-accountMasterId key to init-state map. It first reads the
        // distributed cache, where each book's value is JSON mapping account master id strings to
        // end-init periods. A hit becomes a detached state with isendinit true. Database rows for
        // the same orgs, book types and accounts are read afterwards and replace any cache entry
        // with the same key.
        Set<Long> orgIds = new HashSet<>(32);
        Set<Long> bookTypeIds = new HashSet<>(32);
        Map<String, DynamicObject> reciInitMap = new HashMap<>(8);
        Set<Long> acctMasterIds = new HashSet<>(8);
        DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.reciEndInit);
        // The result of this query is used only for its dynamic object type, which creates the
        // detached init-state objects below.
        DynamicObjectCollection reciInitObj = QueryServiceHelper.query("gl_reci_init_state",
                "org,booktype,account.masterid,endinitperiod,isendinit",
                new QFilter[]{new QFilter(ID, "=", Long.valueOf(0L)), null});
        for (Row vch : vchDataSet) {
            Long orgId = vch.getLong("org.id");
            orgIds.add(orgId);
            Long bookTypeId = vch.getLong("booktype.id");
            bookTypeIds.add(bookTypeId);

            if (vch.getBoolean("accheck")) {
                Long acctMastreId = vch.getLong("masterid");
                acctMasterIds.add(acctMastreId);
                try {
                    // A runtime failure while reading or parsing the cache is logged and rethrown
                    // as a system KDBizException, stopping the submit.
                    String cacheValue = cache.get(getAccountBookKey(orgId, bookTypeId));
                    //当前科目是否满足是结束初始化科目
                    if (Objects.nonNull(cacheValue)) {
                        Map<String, Long> acctMstIdMapPeriod = SerializationUtils.fromJsonString(cacheValue, Map.class);
                        String acctMstIdStr = String.valueOf(acctMastreId);
                        if (Objects.nonNull(acctMstIdMapPeriod) && Objects.nonNull(acctMstIdMapPeriod.get(acctMstIdStr))) {
                            String key = orgId + "-" + bookTypeId + "-" + acctMastreId;
                            DynamicObject obj = (DynamicObject) reciInitObj.getDynamicObjectType().createInstance();
                            obj.set(ORG, orgId);
                            obj.set(BOOKTYPE, bookTypeId);
                            obj.set("account.masterid", acctMastreId);
                            obj.set(ISENDINIT, true);
                            obj.set(ENDINITPERIOD, acctMstIdMapPeriod.get(acctMstIdStr));
                            reciInitMap.put(key, obj);
                        }
                    }
                } catch (RuntimeException e) {
                    logger.error(e);
                    throw new KDBizException(e, GLErrorCode.SYS_ERR);
                }
            }
        }
        // The IN filters combine orgs, book types and accounts independently, so states for
        // combinations that no voucher row uses may also be loaded; they are never looked up.
        if (!acctMasterIds.isEmpty()) {
            QFilter orgFilter = new QFilter(ORG, "in", orgIds);
            QFilter bookTypeFilter = new QFilter(BOOKTYPE, "in", bookTypeIds);
            QFilter reciInitFilter = new QFilter("account.masterid", "in", acctMasterIds);
            DynamicObjectCollection reciInitObjs = QueryServiceHelper.query("gl_reci_init_state",
                    "org,booktype,account.masterid,endinitperiod,isendinit",
                    new QFilter[]{orgFilter, bookTypeFilter, reciInitFilter});
            for (DynamicObject obj : reciInitObjs) {
                String key = obj.getLong(ORG) + "-" + obj.getLong(BOOKTYPE) + "-" + obj.getLong("account.masterid");
                reciInitMap.put(key, obj);
            }
        }

        return reciInitMap;
    }

    /**
     * 根据传入的凭证id删除未核销的往来账记录
     *
     * @param voucherIds
     */
    private static void deleteNotWriteoffRecord(Set<Long> voucherIds) {
        // Deletes by raw SQL in groups of 999 voucher ids. After each group it checks that no
        // status-"0" row remains for those vouchers, and otherwise logs the ids and throws, which
        // stops the rebuild before new records are inserted.
        List<Long> voucherIdList = new ArrayList<>(voucherIds);
        List<List<Long>> vchIdList = Lists.partition(voucherIdList, 999);
        for (List<Long> vchIds : vchIdList) {
            String idsStr = kd.bos.dataentity.utils.StringUtils.join(vchIds.toArray(), ",");
            DB.execute(DBRoute.of("gl"), String.format(DELACCCSQL, idsStr));
            if (existAcccurrent(vchIds)) {
                logger.info("ReciprocalUtils_deleteNotWriteoffRecord_vchIds:{}", idsStr);
                throw new KDBizException(String.format(ResManager.loadKDString("删除未核销往来账记录异常：%s",
                        "ReciprocalUtils_12", "fi-gl-common", new Object[0]), JSON.toJSONString(vchIds)));
            }
        }
    }

    /**
     * True when any not-written-off gl_acccurrent row still exists for the given vouchers.
     */
    private static boolean existAcccurrent(List<Long> vchIds) {
        QFilter vchIdsFilter = new QFilter(VOUCHERID, "in", vchIds);
        QFilter statusFilter = new QFilter(STATUS, "=", STATUS_NOT_WRITEOFF);
        return QueryServiceHelper.exists("gl_acccurrent", new QFilter[]{vchIdsFilter, statusFilter});
    }

    /**
     * 查询已经核销的往来账记录
     *
     * @param voucherIds
     * @return
     */
    private static Map<Long, List<DynamicObject>> queryWriteoffedReciMap(Set<Long> voucherIds) {
        // 分录id和对应往来账记录的map
        Map<Long, List<DynamicObject>> writeoffedReciMap = new HashMap<>();
        // Selects every row whose status is not "0", that is partly or fully written off, for the
        // vouchers.
        List<QFilter> reciFilters = new ArrayList<>(2);
        QFilter vchFilter = new QFilter(VOUCHERID, "in", voucherIds);
        // 只处理状态不为未核销的往来账数据
        QFilter statusFilter = new QFilter(STATUS, "!=", "0");

        reciFilters.add(vchFilter);
        reciFilters.add(statusFilter);

        List<Long> acctIds = new ArrayList<>(16);
        try (DataSet reciDs = QueryServiceHelper.queryDataSet("ReciprocalVchTask.run." +
                "queryReciprocalVchentry", "gl_acccurrent", "id,voucherentry", reciFilters.toArray(new QFilter[0]), null)) {
            for (Row row : reciDs) {
                acctIds.add(row.getLong(ID));
            }
        }
        //如果存在已核销的往来记录，则加载出来按分录分组
        if (!acctIds.isEmpty()) {
            // Full objects are loaded so buildWriteoffedReci can change fields and save them. They
            // are grouped by voucher entry because one entry can own several rows.
            DynamicObject[] col = BusinessDataServiceHelper.load(acctIds.toArray(), MetadataServiceHelper
                    .getDataEntityType("gl_acccurrent"));
            for (DynamicObject obj : col) {
                long vchEnryId = obj.getLong(VOUCHERENTRY);
                List<DynamicObject> records = writeoffedReciMap.computeIfAbsent(vchEnryId, k ->
                        new ArrayList<>(INIT_RECORD_CAPACITY));
                records.add(obj);
            }
        }

        return writeoffedReciMap;
    }


    /**
     * 设置映射map，用来余额初始化
     *
     * @param bookAndAcctMap 需要重新计算余额的科目和期间信息
     * @param periodId
     * @param orgId
     * @param bookTypeId
     * @param acctTableId
     * @param acctMasterId
     */
    private static void putAcctMap(Map<String, Map<Long, List<Long>>> bookAndAcctMap, long periodId, long orgId, long bookTypeId,
                                   long acctTableId, long acctMasterId) {
        // Groups account master ids by balance-transfer key (org, book type, account table) and
        // then by period. Lists keep duplicates, so an account appears once per voucher entry that
        // used it.
        String key = BalanceTransferUtils.getBalTranferKey(orgId, bookTypeId, acctTableId);
        if (bookAndAcctMap.containsKey(key)) {
            Map<Long, List<Long>> map = bookAndAcctMap.get(key);
            List<Long> tmpAcctIds = map.computeIfAbsent(periodId, k -> new ArrayList<Long>(8));
            tmpAcctIds.add(acctMasterId);
        } else {
            Map<Long, List<Long>> map = bookAndAcctMap.computeIfAbsent(key, k -> new HashMap<>());
            List<Long> tmpAcctIds = new ArrayList<Long>(10);
            tmpAcctIds.add(acctMasterId);
            map.put(periodId, tmpAcctIds);
        }
    }

    /**
     * 根据记录id和操作人组装参数
     *
     * @param recordId
     * @param writerId
     * @param params
     */
    public static void getUpdateWriterByLog(Long recordId, Long writerId, List<Object[]> params) {

        // Adds an (writer, record id) pair only when the record exists and its current write-off
        // person differs. The pair order matches the placeholders of updateWriteoffPersonByLog.
        QFilter qFilter = new QFilter(ID, "=", recordId);
        DynamicObject result = QueryServiceHelper.queryOne("gl_acccurrent", "id,writeoffperson", new QFilter[]{qFilter});
        if (result != null) {
            Long writeOffPerson = result.getLong("writeoffperson");
            if (!writerId.equals(writeOffPerson)) {
                params.add(new Object[]{writerId, recordId});
            }
        }
    }

    /**
     * 更新核销用户
     *
     * @param params
     */
    public static void updateWriteoffPersonByLog(List<Object[]> params) {
        // Updates by fid, one row per pair, on the fi route; an empty or null list does nothing.
        if (!CollectionUtils.isEmpty(params)) {
            DB.executeBatch(new DBRoute("fi"), "update t_gl_acccurrent set fwriteoffpersonid = ? where fid = ? ", params);
        }
    }

    /**
     * 删除结束初始化期间之前的往来账记录
     *
     * @param orgId
     * @param bookTypeId
     * @param acctMasterId
     * @param periodId
     */
    public static void delAcccBeforePeroid(Long orgId, Long bookTypeId, Long acctMasterId, Long periodId) {
        // All four ids are required. Each period returned by PeriodService has its rows for the
        // org, book type and account deleted, whatever their write-off status, in a separate new
        // transaction.
        if (orgId == null || bookTypeId == null || acctMasterId == null || periodId == null) {
            throw new KDBizException(ResManager.loadKDString("往来初始化删除期间之前往来账记录出错。",
                    "ReciprocalInitEndInitPlugin_10", "fi-gl-formplugin", new Object[0]));
        }
        List<Long> periodIds = PeriodService.getAvailablePeriodIds(orgId, bookTypeId, periodId, acctMasterId);

        for (Long pid : periodIds) {
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append("delete from t_gl_acccurrent where ");
            sqlBuilder.append(" forgid = ?", new Object[]{orgId});
            sqlBuilder.append(" and fbooktypeid = ?", new Object[]{bookTypeId});
            sqlBuilder.append(" and faccountid = ?", new Object[]{acctMasterId});
            sqlBuilder.append(" and fperiodid = ? ", new Object[]{pid});
            executeSqlDelete(sqlBuilder);
        }
    }

    private static void executeSqlDelete(SqlBuilder sqlBuilder) {
        try (TXHandle tx = TX.requiresNew("delAcccBeforePeroid")) {
            DB.execute(DBRoute.of("fi"), sqlBuilder);
        }
    }

    /**
     * 获取核算项扁平化的数据
     */
    public static Map<String, Set<Object>> getPropValues(DynamicObject assgrp, DynamicObject acct) {
        // Returns every reciprocal check field of the account as a key, with the assist group's
        // value in a one-element set or an empty set when the group lacks it. For example, fields
        // [f1, f2] over {f1:5} give {f1:[5], f2:[]}.
        DynamicObject account = BusinessDataServiceHelper.loadSingleFromCache(acct.getLong(ID), EntityMetadataCache
                .getDataEntityType("bd_accountview"));
        DynamicObjectCollection assistEntry = account.getDynamicObjectCollection("checkitementry");
        List<String> lstFields = new ArrayList<>(8);
        for (DynamicObject assistRow : assistEntry) {
            if (assistRow.getBoolean("enaccheck")) {
                String fieldName = assistRow.getString("asstactitem.flexfield");
                lstFields.add(fieldName);
            }
        }

        String flexValue = assgrp.getString("value");
        Map<String, Object> valueMap = SerializationUtils.fromJsonString(flexValue, Map.class);
        Map<String, Object> flexFieldToValue = new HashMap<>(8);
        for (String lstField : lstFields) {
            Object value = valueMap.get(lstField);
            if (value != null) {
                flexFieldToValue.put(lstField, value);
            }
        }

        Map<String, Set<Object>> propValues = new HashMap<>(8);
        for (String propName : lstFields) {
            Object value = flexFieldToValue.get(propName);
            if (null != value) {
                propValues.computeIfAbsent(propName, v -> new HashSet<>(1)).add(value);
            } else {
                propValues.computeIfAbsent(propName, v -> new HashSet<>(1));
            }
        }
        return propValues;
    }

    /**
     * 判断核算维度变更后是否需要清除业务编号相关的记录
     *
     * @param data
     * @param m
     * @return
     */
    public static boolean needClearBizNumRecord(ChangeData data, IDataModel m) {
        // True only when the entry row has a business number, both old and new assist groups are
        // non-zero, the row's account has reciprocal checking, and at least one reciprocal field
        // is missing from either value or differs. For example, f1 changing from 5 to 6 gives
        // true, while a change only in a non-reciprocal field gives false.
        int index = data.getRowIndex();
        DynamicObject currentEntryRow = (DynamicObject) m.getEntryRowEntity("entries", index);
        String currentBusinessNum = currentEntryRow.getString(BUSINESSNUM);
        if (StringUtils.isBlank(currentBusinessNum)) {
            return false;
        }
        if (data.getOldValue() == null || data.getNewValue() == null) {
            return false;
        }
        long oldId = ((DynamicObject) data.getOldValue()).getLong(ID);
        long newId = ((DynamicObject) data.getNewValue()).getLong(ID);
        if (oldId == 0L || newId == 0L) {
            return false;
        }
        DynamicObject currentRowAccount = currentEntryRow.getDynamicObject(ACCOUNT);
        boolean accheck = currentRowAccount.getBoolean("accheck");
        long accountId = currentRowAccount.getLong(ID);
        if (!accheck) {
            return false;
        }
        DynamicObject accountDyn = BusinessDataServiceHelper.loadSingleFromCache(accountId, "bd_accountview");
        DynamicObjectCollection col = accountDyn.getDynamicObjectCollection("checkitementry");
        List<String> accheckFlexFields = new ArrayList<>(6);
        for (DynamicObject obj : col) {
            if (obj.getBoolean("enaccheck")) {
                DynamicObject asstactitem = (DynamicObject) obj.get("asstactitem");
                if (asstactitem != null) {
                    accheckFlexFields.add(asstactitem.getString("flexfield"));
                }
            }
        }

        String oldFlexValue = ((DynamicObject) data.getOldValue()).getString("value");
        Map<String, Object> oldFlexMap = (Map<String, Object>) SerializationUtils.fromJsonString(oldFlexValue, Map.class);
        String newFlexValue = ((DynamicObject) data.getNewValue()).getString("value");
        Map<String, Object> newFlexMap = (Map<String, Object>) SerializationUtils.fromJsonString(newFlexValue, Map.class);
        if (!accheckFlexFields.isEmpty()) {
            for (String flexField : accheckFlexFields) {
                if ((oldFlexMap.get(flexField) == null || newFlexMap.get(flexField) == null) ||
                        (!oldFlexMap.get(flexField).equals(newFlexMap.get(flexField)))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 当变更科目时，用于更新往来账的核算项，需要结合当前往来账record值，当前分录的核算项值
     *
     * @param acccurrent    往来账record
     * @param vchEntryAssgrp    凭证分录的核算项的值，可能存在核算项被删除的情况
     * @param vchEntryAccount 修改科目后的新的凭证分录的科目
     * @param vchEntryRefAcccu 凭证分录的往来账record
     *
     * @return
     */
    public static long getNewAssgrpId(DynamicObject acccurrent, DynamicObject vchEntryAssgrp, Long vchEntryAccount, DynamicObject vchEntryRefAcccu) {
        // Merges assist values in priority order: the record's own value, overridden by the
        // entry's assist value when present, then filled with missing keys from the entry's own
        // record. When that record's account differs from the new account, only the new account's
        // check-item fields are filled. The merged map is saved and its id returned.
        String accheckFlexValue = acccurrent.getString("assgrpvalue");
        FlexValueJson accheckFlexValueJson = new FlexValueJson(accheckFlexValue);
        final Map<String, Object> flexValueMap = accheckFlexValueJson.getValueMap();
        // 若分录的核算项值有保存
        if (vchEntryAssgrp != null) {
            String entryFlexValue = vchEntryAssgrp.getString("value");
            FlexValueJson entryFlexValueJson = new FlexValueJson(entryFlexValue);
            final Map<String, Object> entryFlexValueMap = entryFlexValueJson.getValueMap();
            flexValueMap.putAll(entryFlexValueMap);
        }
        // 若分录有往来账记录
        if (vchEntryRefAcccu != null) {
            long vchEntryAcctIdRefAcccu = vchEntryRefAcccu.getLong("accountid");
            // 确认是否为版本科目
            boolean isVersionAccount = false;
            //往来账中的科目与凭证分录的科目不一致时，按版本科目处理
            if(vchEntryAccount.longValue() != vchEntryAcctIdRefAcccu){
                isVersionAccount = true;
            }
            List<String> vchEntryAsstactitems = null;
            // 若为版本科目，则获取分录的科目的所有核算项
            if (isVersionAccount) {
                vchEntryAsstactitems = new ArrayList<>(8);
                DynamicObject vchEntryAccountObj = BusinessDataServiceHelper.loadSingleFromCache(vchEntryAccount, "bd_accountview", "id,checkitementry.id,checkitementry.asstactitem");
                DynamicObjectCollection checkitementry = vchEntryAccountObj.getDynamicObjectCollection("checkitementry");
                vchEntryAsstactitems = checkitementry.stream()
                        .map(c -> c.getString("asstactitem.flexfield"))
                        .collect(Collectors.toList());
            }
            String entryRefAcccuFlexValue = vchEntryRefAcccu.getString("assgrpvalue");
            FlexValueJson entryRefAcccuFlexValueJson = new FlexValueJson(entryRefAcccuFlexValue);
            Map<String, Object> entryRefAcccuFlexValueMap = entryRefAcccuFlexValueJson.getValueMap();
            for (Map.Entry<String, Object> entry : entryRefAcccuFlexValueMap.entrySet()) {
                String vchEntryFlex = entry.getKey();
                if ((vchEntryAsstactitems != null && !vchEntryAsstactitems.contains(vchEntryFlex))) {
                    continue;
                }
                // computeIfAbsent never overwrites, so values already set by the record or the
                // entry win over those of the entry's record.
                flexValueMap.computeIfAbsent(vchEntryFlex, k -> entry.getValue());
            }
        }
        return FlexUtils.saveFlexData(flexValueMap);
    }

    /**
     * 构建核算维度过滤条件的入参
     * @param reportFilter
     * @param obj
     * @return
     */
    public static Collection<FlexUtils.AssistFilterEntry> buildAssistFilterInfo(FilterInfo reportFilter, Object obj) {
        // Builds one filter entry per flex filter item. For an export the values come from each
        // item's value set; otherwise each item's value is the id of the matching property on obj,
        // when obj has that property. Items with no values get an empty set, and no flex items
        // give an empty collection.
        Map<String, Set<Object>> propValues = new HashMap<>(8);
        List<String> props = (List<String>) reportFilter.getFlexFilterItems().stream().map(FilterItemInfo::getPropName).collect(Collectors.toList());
        if (SubsiDiaryHelper.isExport(reportFilter)) {
            for (FilterItemInfo itemInfo : reportFilter.getFlexFilterItems()) {
                String assType = itemInfo.getPropName();
                HashSet valSet = (HashSet)itemInfo.getValue();
                if (valSet.isEmpty()) {
                    propValues.computeIfAbsent(assType, v -> new HashSet<>());
                } else {
                    propValues.computeIfAbsent(assType, v -> new HashSet<>(1)).addAll(valSet);
                }
            }
        } else {
            for (FilterItemInfo itemInfo : reportFilter.getFlexFilterItems()) {
                String assType = itemInfo.getPropName();
                if (((DynamicObject) obj).containsProperty(assType)) {
                    DynamicObject valueDyn = ((DynamicObject) obj).getDynamicObject(assType);
                    propValues.computeIfAbsent(assType, v -> new HashSet<>(1)).add(valueDyn.get(ID));
                }
            }
        }

        if (props.isEmpty()) {
            return Collections.EMPTY_SET;
        }
        Map<String, FlexProperty> propInfos = FlexUtils.batchGetFlexProperty(props.toArray(new String[0]));
        return props.stream().map(
                k -> new FlexUtils.AssistFilterEntry(k, propValues.get(k) == null ? new HashSet<>(0) : propValues.get(k), propInfos.get(k))
        ).collect(Collectors.toList());
    }

    /**
     * 获取所有下级明细科目
     * @return
     */
    public static Set<Long> getAllLeafAccount(Set<Long> accountId) {
        // Walks down the account tree by parent master id. Leaf children are collected and
        // non-leaf children are searched again recursively, one query per level. The given
        // accounts themselves are not included unless they appear as children.
        Set<Long> masterIds = new HashSet<>();
        Set<Long> pmIds = new HashSet<>();
        try (DataSet dSet = QueryServiceHelper.queryDataSet(
                ReciprocalUtils.class.getName() + ".account", "bd_accountview",
                "id, masterid,isleaf", new QFilter[]{new QFilter("parent.masterid", "in", accountId)}, null)) {
            for (Row row : dSet) {
                Long masterId = row.getLong("masterid");
                Boolean isLeaf = row.getBoolean("isleaf");
                if (isLeaf) {
                    masterIds.add(masterId);
                } else {
                    pmIds.add(masterId);
                }
            }
        }
        if (!pmIds.isEmpty()) {
            masterIds.addAll(getAllLeafAccount(pmIds));
        }
        return masterIds;
    }

    /**
     * Only entries on reciprocal-checked accounts are checked. A row with no saved id, or no
     * account, returns false; otherwise any gl_acccurrent row for the entry that is not in status
     * "0" returns true.
     */
    public static boolean existsWriteOffRecord(IDataModel model, int row) {
        DynamicObject entryRow = (DynamicObject) model.getEntryRowEntity("entries", row);
        long entryId = 0;
        DynamicObject account = entryRow.getDynamicObject(ACCOUNT);
        if (account != null && account.getBoolean("accheck")) {
            entryId = entryRow.getLong(ID);
        }
        if (entryId != 0) {
            QFilter entryIdFilter = new QFilter(VOUCHERENTRY, "=", Long.valueOf(entryId));
            QFilter statusFilter = new QFilter(STATUS, "!=", STATUS_NOT_WRITEOFF);
            return QueryServiceHelper.exists("gl_acccurrent", new QFilter[]{entryIdFilter, statusFilter});
        }
        return false;
    }

    /**
     * Cache key read by getReciInitMap; for org 10 and book type 20 it yields
     * "CurrentAcctEndInit-10-20".
     */
    public static String getAccountBookKey(Object orgId, Object bookTypeId){
        return "CurrentAcctEndInit" + "-" + orgId + "-" + bookTypeId;
    }
}
