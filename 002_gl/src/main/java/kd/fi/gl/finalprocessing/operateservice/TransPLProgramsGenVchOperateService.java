/*
 * Builds the voucher that carries profit-and-loss balances over to the year-profit account for one
 * accounting book and period. Balance rows for accounts of type "4" are read in batches of
 * batchSize. Each row is deduplicated, its assist group is remapped to one the year-profit account
 * can hold, and its amounts are added to key-based sums. A reversing entry is written for the
 * account at the same time. The sums then become year-profit entries. initField must run before
 * constructVoucher, and the head must be built before the entries. When a voucher reaches
 * batchSize entries, those entries are saved early and isHugeEntries is set. updateSeq and
 * deleteDirtyEntryRows act only after that has happened.
 */
package kd.fi.gl.finalprocessing.operateservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.FlexEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.rate.RateServiceHelper;
import kd.fi.bd.rate.RateType;
import kd.fi.bd.service.balance.AppHelper;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.common.VoucherEntryCollection;
import kd.fi.gl.common.VoucherEntryInfo;
import kd.fi.gl.common.VoucherInfo;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.exception.GLException;
import kd.fi.gl.finalprocessing.info.TransPLProgramInfo;
import kd.fi.gl.finalprocessing.validate.TransPLProgramsGenVchValidator;
import kd.fi.gl.reciprocal.FlexSaveService;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.GLUtil;

/**
 * Keeps per-run state in instance fields: the dedup keys, the assist-group remapping, the
 * huge-entry bookkeeping, timing totals and the rate precision cache. One instance therefore
 * carries that state across its calls.
 */
public class TransPLProgramsGenVchOperateService extends AbstractFinalProcessingOperateService {
    private static final Log logger = LogFactory.getLog(TransPLProgramsGenVchOperateService.class);
    /**
     * Set by initField. It supplies the book, period, account sets, assist options, zero value and
     * voucher description used by every later step.
     */
    private TransPLProgramInfo info;
    // key1 = org-accountBook; key2 = accountMasterId-currencyId-measureUnitId; key3 = 核算维度id以"-"拼接; value = assgrpId 集合
    private final Map<String, Map<String, Map<String,Set<Long>>>> transPLKeyInCurGen = new HashMap<>(16);

    /**
     * Maps a voucher id to a TreeMap from account number to entry ids. The TreeMap keeps account
     * numbers in ascending string order, which fixes the order of the final seq values. It is
     * filled only for vouchers whose entries were flushed early. Its key set also decides which
     * vouchers deleteDirtyEntryRows touches.
     */
    private final Map<Long, Map<String, Set<Long>>> transPLAccountNumberSortMap = new HashMap<>(16);

    // key: 原 assgrpid; value: 新 assgrpid
    private final Map<Long, Long> assistValueMap = new HashMap<>();

    // 是否合并凭证分录
    private boolean isMerge = false;
    // key: 凭证分组 key; value: 每条GroupKey对应的凭证id
    private Map<String, Long> mergeGroupKeyVoucherIdMap = new HashMap<>(16);
    // 是否是超大单据分录标识
    private boolean isHugeEntries = false;
    // 总分录保存行数
    private int save_rows = 0;
    /**
     * Serves several limits at once: balance rows per dealBatchList call, the entry count that
     * triggers an early save, the row interval for progress updates, and the rows per batched seq
     * update.
     */
    private int batchSize = 10000;
    /**
     * Caps how many assist-group ids go into one IN query on t_gl_assist and into one flex-data
     * batch save.
     */
    private int assBatchSize = 999;

    /**
     * Holds the voucher or vouchers being built, each paired with its plSumMap. A voucher is
     * picked by whether a balance falls on the credit side.
     */
    private VoucherInfoDTO voucherInfoDTO = new VoucherInfoDTO();

    // 辅助项值获取占总耗时
    private int assCostTotal = 0;
    // save占总耗时
    private int saveCostTotal = 0;
    // 缓存方案进度条：方案总行数预估
    private Long defaultTotalRows = 100000L;

    /**
     * Registers the validator for this operation, built with the "org" and "book" field keys.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new TransPLProgramsGenVchValidator("org", "book"));
    }

    /**
     * Must be called with the operation's data entity before constructVoucher, because every later
     * method reads this.info.
     */
    @Override
    public void initField(DynamicObject dataEntity) {
        this.info = new TransPLProgramInfo(dataEntity, operateOption);
    }

    /**
     * Builds the head first. The head sets the booked date used by the balance query and the
     * isMerge flag used when the DTO is initialised.
     */
    @Override
    public List<VoucherInfo> constructVoucher() {
        this.constructVoucherHead();
        List<VoucherInfo> voucherInfos = this.constructVoucherEntries();

        return voucherInfos;
    }

    /**
     * Identifies this period-end process as the gl_transplprogram form.
     */
    @Override
    public String getEndingProcessType() {
        return "gl_transplprogram";
    }

    /**
     * Fills the head from the book and the current period. Both the business date and the booked
     * date become the period end date. Status "A", source type "1" and attachment count 0 are
     * fixed.
     */
    private void constructVoucherHead() {
        VoucherInfo voucherInfo = this.info.getVoucherInfo();
        AccountBookInfo bookInfo = this.info.getAccountBookInfo();
        voucherInfo.setAttachMent(0);
        voucherInfo.setOrg(bookInfo.getOrgId());
        voucherInfo.setBookType(bookInfo.getBookTypeId());
        voucherInfo.setSourceType("1");
        voucherInfo.setStatus("A");
        voucherInfo.setSourceSys(AppHelper.getAppIdByFormId("gl_voucher"));
        DynamicObject curPeriod = this.info.getCurPeroid();
        Date endDate = curPeriod.getDate("enddate");
        voucherInfo.setBizDate(endDate);
        voucherInfo.setBookedDate(endDate);
        voucherInfo.setPeriod(this.info.getCurPeriodId());
        voucherInfo.setCreator(Long.parseLong(RequestContext.get().getUserId()));
        voucherInfo.setVoucherType(this.info.getVoucherTypeId());
        voucherInfo.loadRefence();
        // 是否合并凭证分录
        this.isMerge = getOption().containsVariable("MergeVoucherEntries");
        // When merging is on, the first voucher seen for a group key donates its PK. Later
        // vouchers with the same key take that PK, so their entries land in one voucher. The map
        // is an instance field and keeps entries between calls.
        if (isMerge) {
            Long mergeVoucherId = mergeGroupKeyVoucherIdMap.computeIfAbsent(voucherInfo.getGruopKey(), k -> (Long)voucherInfo.getPK());
            voucherInfo.setPK(mergeVoucherId);
        }
    }

    /**
     * Builds the select list for the balance query and passes it on together with the account
     * filter.
     */
    private List<VoucherInfo> constructVoucherEntries() {
        StringBuilder selectField = new StringBuilder(100);
        selectField.append("account.number accountnumber,account.dc accountdc,account.id accountid,measureunit.id measureunitid,assgrp.id assistGrpID,currency.id currencyid,account.isqty accountIsQty,endqty,endlocal,endfor,account.pltype pltype,account.masterid masterid,");

        for(int i = 0; i < this.info.getComAssistCount(); ++i) {
            // Adds one column per common-assist dimension, numbered from 1, each followed by a
            // comma.
            selectField.append(CommonAssistUtil.getComassistField(i + 1)).append(",");
        }

        AccountBookInfo accountBookInfo = this.info.getAccountBookInfo();
        QueryParam queryParam = this.buildQueryParam();
        // Removes the final character, which is always a comma: either the one after masterid or
        // the one after the last assist field. With two dimensions the list ends
        // "...masterid,<field1>,<field2>".
        return this.buildVoucherEntryInfo(accountBookInfo, queryParam, selectField.delete(selectField.length() - 1, selectField.length()).toString());
    }

    /**
     * Limits the query to accounts of type "4". If the scheme lists P&L accounts, only those ids
     * are kept. An empty list leaves every type-4 account in. The common-assist filters come from
     * info.
     */
    private QueryParam buildQueryParam() {
        QueryParam queryParam = new QueryParam();
        QFilter accountFilter = new QFilter("accounttype.accounttype", "=", "4");
        Map<Long, Long> hmPLAccount = this.info.getHmPLAccount();
        if (!hmPLAccount.isEmpty()) {
            accountFilter = accountFilter.and(new QFilter("id", "in", hmPLAccount.keySet()));
        }

        queryParam.setAccountFilter(accountFilter);
        queryParam.setCustomFilter(this.info.getComAssistFilters());
        return queryParam;
    }

    /**
     * Streams the balance rows, groups them into DTO batches, folds each batch into sums and
     * reversing entries, and then adds the year-profit entries. It resets the timing totals first
     * so the log shows only this run.
     */
    private List<VoucherInfo> buildVoucherEntryInfo(AccountBookInfo accountBookInfo, QueryParam queryParam, String selectField) {
        // 初始化超大分录单据相关变量
        assCostTotal = 0;
        saveCostTotal = 0;
        long queryBalanceStart = System.currentTimeMillis();
        // Balances are taken as of the voucher's booked date. try-with-resources closes the
        // DataSet even when an exception leaves the loop.
        try (DataSet dataSet = this.getBalance(accountBookInfo, selectField, queryParam, this.info.getVoucherInfo().getBookedDate())) {
            long queryBalanceEnd = System.currentTimeMillis();
            logger.info("[trans_pl_huge_rows][query_balance_cost]查询余额耗时: {} ms", queryBalanceEnd - queryBalanceStart);
            voucherInfoDTO.initVoucherInfoAndPLSums(info.isByPl(), info.getVoucherInfo(), isMerge);
            List<BalanceDTO> batchList = new ArrayList<>();
            int balanceRows = 0;
            boolean hasBalanceData = false;
            while (dataSet.hasNext()) {
                if (!hasBalanceData) {
                    hasBalanceData = true;
                }
                balanceRows++;
                Row rs = dataSet.next();
                // Duplicate rows are dropped inside this call, so batchList can grow more slowly
                // than balanceRows.
                this.spiltDataBuildVoucherNew(rs, batchList);
                // Flushes at batchSize so assist lookups and sums run on bounded memory. The list
                // is cleared for reuse afterwards.
                if (batchList.size() >= batchSize) {
                    dealBatchList(batchList);
                    batchList.clear();
                }
                // Counts raw rows, not DTOs. With batchSize 10000, progress is refreshed at rows
                // 10000, 20000 and so on.
                if (balanceRows % batchSize == 0) {
                    cacheSchemeProgressRuuningRows(balanceRows, voucherInfoDTO.getPLSumSize());
                }
            }

            // Fails only when the query returned no rows at all. Rows whose amounts are all zero
            // still pass and simply produce no entries.
            if (!hasBalanceData) {
                throw new GLException(GLErrorCode.common, ResManager.loadKDString("当前方案损益类科目余额为零，不需要结转损益。", "TransPLProgramsGenVchOperateService_0", "fi-gl-opplugin"));
            } else {
                // Processes the last partial batch. It can be empty, and dealBatchList returns at
                // once in that case.
                dealBatchList(batchList);
                List<VoucherInfo> voucherInfos = this.addPlacctEntry0New();
                long transPLEnd = System.currentTimeMillis();
                logger.info("[trans_pl_huge_rows][create_entries_cost][balanceRows: {}]生成分录耗时: {} ms, assCostTotal:{}, saveCostTotal:{}",
                        balanceRows, (transPLEnd-queryBalanceEnd), assCostTotal, saveCostTotal);
                // 超大分录单据不在内存中排序
                if (isHugeEntries) {
                    // Flushed entries already sit in the database, so their order is fixed later
                    // by updateSeq instead of being sorted here.
                    return voucherInfos;
                }
                for (VoucherInfo voucherInfo : voucherInfos) {
                    VoucherEntryCollection entries = voucherInfo.getEntries();
                    logger.info("[trans_pl_huge_rows][entries_rows]凭证分录行数: {}", entries.size());
                    // Sorts by account number string and then renumbers seq from 1. Entries with
                    // the same account keep their relative order because List sort is stable.
                    entries.sort(Comparator.comparing(VoucherEntryInfo::getAccNumber));
                    int i = 1;
                    for (VoucherEntryInfo voucherEntryInfo : entries) {
                        voucherEntryInfo.setSeq(i++);
                    }
                }
                long sortEnd = System.currentTimeMillis();
                logger.info("[trans_pl_huge_rows][sort_time]凭证分录按科目排序耗时: {} ms", sortEnd - transPLEnd);
                return voucherInfos;
            }
        }
    }

    // 将损益类科目结转到本年利润科目
    private List<VoucherInfo> addPlacctEntry0New() {
        // Each voucher/sum pair first receives its year-profit entries. preSaveVoucher is then
        // called with that voucher and the result list.
        List<VoucherInfoDTO.VoucherInfoAndPLSum> voucherInfoAndPLSumList = voucherInfoDTO.getVoucherInfoAndPLSumList();
        List<VoucherInfo> voucherInfos = new ArrayList<>();
        for (VoucherInfoDTO.VoucherInfoAndPLSum voucherInfoAndPLSum : voucherInfoAndPLSumList) {
            this.addPlVoucherEntryInfoByConditionNew(voucherInfoAndPLSum);
            preSaveVoucher(voucherInfos, voucherInfoAndPLSum.voucherInfo);
        }
        return voucherInfos;
    }
    /**
     * Entries in the voucher's own currency are added directly. Base-currency amounts are pooled
     * in localCurSumMap across every sum key, so each pooled key becomes one base-currency entry
     * at the end.
     */
    private void addPlVoucherEntryInfoByConditionNew(VoucherInfoDTO.VoucherInfoAndPLSum voucherInfoAndPLSum) {
        Long plAcct = this.info.getYearProfitAcct();
        HashMap<String, List<BigDecimal>> localCurSumMap = new HashMap<>();
        for (Map.Entry<String, HashMap<String, BigDecimal>> entry : voucherInfoAndPLSum.plSumMap.entrySet()) {
            this.genVouchereByCondition(voucherInfoAndPLSum.voucherInfo, plAcct, localCurSumMap, entry.getKey(), entry.getValue());
        }
        this.sumTransByBCAndUnit(localCurSumMap, voucherInfoAndPLSum.voucherInfo);
    }

    /**
     * Besides the base behaviour, stores the scheme total and a completed count of 0 under keys
     * prefixed by the page id. cacheSchemeProgressRuuningRows reads them back. Without a page id
     * nothing extra is stored.
     */
    @Override
    protected void cacheSchemeProgressBegin(int totalScheme) {
        super.cacheSchemeProgressBegin(totalScheme);
        String pageId = getOptionPageId();
        if (StringUtils.isNotEmpty(pageId)) {
            setProgressCache(pageId + "amountScheme", String.valueOf(totalScheme));
            setProgressCache(pageId + "completeScheme", "0");
        }
    }

    /**
     * Updates the completed-scheme count read by the row-based progress estimate.
     */
    @Override
    protected void cacheSchemeProgressRuuning(int completeScheme) {
        super.cacheSchemeProgressRuuning(completeScheme);
        String pageId = getOptionPageId();
        if (StringUtils.isNotEmpty(pageId)) {
            setProgressCache(pageId + "completeScheme", String.valueOf(completeScheme));
        }
    }
    // 缓存方案进度条：余额数据行数
    private void cacheSchemeProgressRuuningRows(int rows, int plSumSize) {
        String pageId = getOptionPageId();
        String amountSchemeStr = getProgressCache(pageId + "amountScheme");
        String completeSchemeStr = getProgressCache(pageId + "completeScheme");
        if ( StringUtils.isNotEmpty(pageId) &&  StringUtils.isNotEmpty(amountSchemeStr)
                && StringUtils.isNotEmpty(completeSchemeStr)) {
            Long estTotalRows = defaultTotalRows + rows + plSumSize;
            Long amountScheme = Long.parseLong(amountSchemeStr);
            Long completeScheme = Long.parseLong(completeSchemeStr);
            // Because estTotalRows grows with rows, the in-scheme share stays below
            // 100/amountScheme.
            Long progressPercent = completeScheme * 100 / amountScheme + rows * 100 / estTotalRows / amountScheme;
            setProgressCache(pageId + "progress", String.valueOf(progressPercent));
        }
    }

    /**
     * Sets the page progress to 99 once schemes end. Reaching 100 is left to whatever reads the
     * cache next.
     */
    @Override
    protected void cacheSchemeProgressEnd() {
        super.cacheSchemeProgressEnd();
        String pageId = getOptionPageId();
        if (StringUtils.isNotEmpty(pageId)) {
            setProgressCache(pageId + "progress", "99");
        }
    }

    /**
     * Returns null when the caller did not pass a pageId option, and the progress methods then
     * skip their writes.
     */
    private String getOptionPageId() {
        return getOption().getVariableValue("pageId", null);
    }

    /**
     * Runs only after an early flush. It first records the entries of the final saved vouchers,
     * then renumbers every recorded voucher's entries. Account numbers come in ascending string
     * order and entry ids in insertion order. Example: "6001"→[11,12] and "6601"→[13] give seq 1,
     * 2, 3.
     */
    @Override
    protected void updateSeq(List<VoucherInfo> dbVoucherInfos) {
        if (DebugTrace.enable()) {
            logger.info("[trans_pl_huge_rows][updateSeq][isHugeEntries]: {}", isHugeEntries);
        }
        if (!isHugeEntries) {
            return;
        }
        for (VoucherInfo voucherInfo : dbVoucherInfos) {
            addToAccountNumberSortMap(voucherInfo);
        }
        for (Map.Entry<Long, Map<String, Set<Long>>> voucherAndEntries : transPLAccountNumberSortMap.entrySet()) {
            Long vid = voucherAndEntries.getKey();
            Map<String, Set<Long>> accountNumberEntryIdsMap = voucherAndEntries.getValue();
            // seq restarts at 1 for each voucher and runs across all of its accounts.
            int seq = 1;

            if (DebugTrace.enable()) {
                logger.info("[trans_pl_huge_rows][sorted accountNumbers]: {}", accountNumberEntryIdsMap.keySet());
            }
            List<Object[]> params = new ArrayList<>(16);
            for (Map.Entry<String, Set<Long>> accountAndEntryIds : accountNumberEntryIdsMap.entrySet()) {
                Set<Long> entryIds = accountAndEntryIds.getValue();
                for (Long entryId : entryIds) {
                    // The element order must match the placeholders in updateSeqBatch: fseq, fid,
                    // fentryid.
                    Object[] param = new Object[]{seq++, vid, entryId};
                    params.add(param);
                    // Sends a batch every batchSize rows. The remainder is sent after the loop.
                    if (params.size() == batchSize) {
                        updateSeqBatch(params);
                        params.clear();
                    }
                }
            }
            if (params.size() > 0) {
               updateSeqBatch(params);
            }
        }
    }

    private void updateSeqBatch(List<Object[]> params) {
        // Runs one parameterised UPDATE per element of params against the gl route.
        DB.executeBatch(DBRoute.of("gl"), "update t_gl_voucherentry set fseq = ? where fid = ? and fentryid = ? ", params);
    }

    /**
     * Runs only after an early flush. It deletes, from t_gl_voucherentry, every row whose fid is a
     * voucher id recorded in transPLAccountNumberSortMap.
     */
    @Override
    protected void deleteDirtyEntryRows() {
        if (DebugTrace.enable()) {
            logger.info("deleteDirtyEntryRows isHugeEntries: {}", isHugeEntries);
        }
        if (!isHugeEntries) {
            return;
        }
        // requiresNew gives the delete its own transaction, so it commits or rolls back apart from
        // the caller's transaction.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                Set<Long> voucherIds = transPLAccountNumberSortMap.keySet();
                if (DebugTrace.enable()) {
                    logger.info("deleteDirtyEntryRows isHugeEntries: {}, voucherIds: {}", isHugeEntries, voucherIds);
                }
                SqlBuilder sqlBuilder = new SqlBuilder();
                sqlBuilder.append("delete from t_gl_voucherentry where ").appendIn(" fid", new ArrayList<>(voucherIds));
                DB.execute(DBRoute.of("gl"), sqlBuilder);
            } catch (Exception e) {
                logger.error("deleteDirtyEntryRows error: {}", e.getMessage(), e);
                // Marks the new transaction for rollback and rethrows, so the caller still sees
                // the failure.
                tx.markRollback();
                throw e;
            }
        }
    }

    // 根据「当前期间余额数据」构造 BalanceDTO 对象
    private void spiltDataBuildVoucherNew(Row rs, List<BalanceDTO> batchList) {
        BigDecimal zero = this.info.getZero();
        Set<Long> accountIdSet = this.info.getNotEnableAccount();
        Long acctId = rs.getLong("accountid");
        String accountnumber = rs.getString("accountnumber");
        // A row without an account id stops the whole run, and the message names the row's account
        // number.
        if (acctId == null) {
            throw new GLException(GLErrorCode.common, new Object[]{ String.format("%1$s%2$s%3$s", ResManager.loadKDString("科目编码为：", "TransPLProgramsGenVchOperateService_1", "fi-gl-opplugin"), rs.getString("accountnumber"), ResManager.loadKDString("的数据有误，找不到数据", "TransPLProgramsGenVchOperateService_2", "fi-gl-opplugin"))});
        } else {
            // A disabled account anywhere in the balances also stops the whole run, not just its
            // own row.
            if (accountIdSet.contains(acctId)) {
                throw new GLException(GLErrorCode.common, new Object[]{String.format("%1$s%2$s%3$s", ResManager.loadKDString("当前方案存在编码为 ", "TransPLProgramsGenVchOperateService_3", "fi-gl-opplugin"), accountnumber, ResManager.loadKDString("禁用状态科目，不能结转损益", "TransPLProgramsGenVchOperateService_4", "fi-gl-opplugin"))});
            }
            long curId = rs.getLong("currencyid");
            long grpId = rs.getLong("assistGrpID");
            // The assist text stays null here. Assist values are loaded per batch by group id in
            // dealBatchList.
            String assvals = null;
            String acctDC = rs.getString("accountdc");
            // A null end balance counts as the scheme's zero, so later arithmetic never sees null.
            BigDecimal loc = (BigDecimal) Optional.ofNullable(rs.getBigDecimal("endlocal")).orElse(zero);
            BigDecimal org = (BigDecimal) Optional.ofNullable(rs.getBigDecimal("endfor")).orElse(zero);
            BigDecimal qty = (BigDecimal) Optional.ofNullable(rs.getBigDecimal("endqty")).orElse(zero);
            Long measureunitId = rs.getLong("measureunitid");
            long acctBookTypeID = this.info.getAccountBookInfo().getBookTypeId();
            long orgID = this.info.getAccountBookInfo().getOrgId();
            long acctMasterID = rs.getLong("masterid");

            Map<String, Long> comAssistMap = new HashMap<>(8);
            // Map keys are the common-assist field names for dimensions 1..count. Later key
            // builders rely on that numbering.
            for (int i = 0; i < this.info.getComAssistCount(); i++) {
                String comAssistField = CommonAssistUtil.getComassistField(i + 1);
                comAssistMap.put(comAssistField, rs.getLong(comAssistField));
            }
            // 判断分录是否在当前凭证中重复
            if (checkRepeatAndAddTransPLKey(orgID, acctBookTypeID, acctMasterID, curId, grpId, measureunitId, comAssistMap)) {
                return;
            }
            String pltype = rs.getString("pltype");
            BalanceDTO balanceDTO = BalanceDTO.build(acctId, accountnumber, curId, grpId, assvals, acctDC, loc, org, qty, measureunitId, acctMasterID, pltype, acctBookTypeID, orgID, comAssistMap);
            batchList.add(balanceDTO);
        }
    }

    /**
     * 判断当前分录数据（组织 + 账簿 + 科目主档ID + 币别 + 计量单位 + 核算维度 + 辅助核算组合）是否已经生成过分录
     * transPLKeyInCurGen key1 = org-accountBook; key2 = accountMasterId-currencyId-measureUnitId; key3 = 核算维度id以"-"拼接; value = assgrpId 集合
     * 已生成分录则不需要添加
     * @return true 重复，false 不重复
     */
    private boolean checkRepeatAndAddTransPLKey(long orgID, long acctBookTypeID, long acctMasterID, long curId, long grpId, Long measureunitId, Map<String, Long> comAssistMap) {
        String orgBookKey = StringUtils.join(new Object[]{orgID, acctBookTypeID}, "-");
        String accountCurUnitKey = StringUtils.join(new Object[]{acctMasterID, curId, measureunitId}, "-");
        StringBuilder comAssistKey = new StringBuilder();
        for (int i = 0; i < this.info.getComAssistCount(); i++) {
            // A missing dimension counts as 0, so an absent value and an explicit 0 give the same
            // key.
            comAssistKey.append(comAssistMap.getOrDefault(CommonAssistUtil.getComassistField(i + 1), 0L)).append("-");
        }
        // Drops the trailing "-". With no common-assist dimensions the third-level key is the
        // empty string.
        if (comAssistKey.length() > 0) {
            comAssistKey.deleteCharAt(comAssistKey.length() - 1);
        }

        Set<Long> grpIdSet = transPLKeyInCurGen
                .computeIfAbsent(orgBookKey, k1 -> new HashMap<>())
                .computeIfAbsent(accountCurUnitKey, k2 -> new HashMap<>())
                .computeIfAbsent(comAssistKey.toString(), k3 -> new HashSet<>());
        // Set.add returns false when the id is already present, which marks the row as a repeat.
        boolean notRepeat = grpIdSet.add(grpId);
        return !notRepeat;
    }

    /**
     * Rebuilds the old-to-new assist group map for this batch only, then folds every DTO into sums
     * and entries. The map must be complete first, because putPlSum throws on any id it cannot
     * find.
     */
    private void dealBatchList(List<BalanceDTO> batchList) {
        if (CollectionUtils.isEmpty(batchList)) {
            return;
        }
        assistValueMap.clear();
        // Balances without an assist group use id 0. Mapping 0 to 0 lets them pass the lookup
        // unchanged.
        assistValueMap.put(0L,0L);
        Set<Long> assgrpIdSet = new HashSet<>(assBatchSize);
        for (BalanceDTO balanceDTO : batchList) {
            if (balanceDTO.grpId == 0) {
                continue;
            }
            assgrpIdSet.add(balanceDTO.grpId);
            // Resolves ids in chunks of assBatchSize so no IN list or flex save grows past that
            // size.
            if (assgrpIdSet.size() == assBatchSize) {
                // Assist 预先写入数据库
                Map<String, Long> assistValues = queryAssvals(assgrpIdSet);
                buildAssistValueMap(assistValues);
                assgrpIdSet.clear();
            }
        }
        // Resolves whatever is left. An empty set yields an empty map, and buildAssistValueMap
        // returns at once.
        Map<String, Long> assistValues = queryAssvals(assgrpIdSet);
        buildAssistValueMap(assistValues);

        for (BalanceDTO balanceDTO : batchList) {
            this.putPlSumAndSetAccEntryNew(balanceDTO);
        }
    }

    /**
     * Returns a map from stored assist value text to assist group id. Every requested id must have
     * a row, or KDBizException names the missing id.
     */
    private Map<String, Long> queryAssvals(Set<Long> assgrpIdSet) {
        // key: 大字段json, value: assgrpId
        if (assgrpIdSet.size() == 0) {
            return Collections.EMPTY_MAP;
        }
        Map<String, Long> assistValues = new HashMap<>(assgrpIdSet.size());
        SqlBuilder sqlBuilder = new SqlBuilder();
        // appendIn expands the ids into a parameterised IN clause on fid.
        sqlBuilder.append("select fid, fvalue from t_gl_assist where ").appendIn("fid", new ArrayList(assgrpIdSet));
        Map<Long, String> resultMap = new HashMap<>(assgrpIdSet.size());
        try (DataSet dataSet = DB.queryDataSet("transPL.queryAssvals", new DBRoute("gl"), sqlBuilder)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                resultMap.put(row.getLong("fid"), row.getString("fvalue"));
            }
        }
        // Loops over the requested ids rather than the rows read, so an id with no row is caught
        // here.
        for (Long assgrpid : assgrpIdSet) {
            String assJsonVals = resultMap.get(assgrpid);
            if (null == assJsonVals) {
                throw new KDBizException(String.format("assgrpid: %s not found value from t_gl_assist", assgrpid));
            }
            assistValues.put(assJsonVals, assgrpid);
        }
        return assistValues;
    }

    /**
     * Picks the voucher/sum pair for this P&L type, adds the balance to that pair's sums, and
     * writes the reversing entry on the same voucher.
     */
    private void putPlSumAndSetAccEntryNew(BalanceDTO balanceDTO) {
        boolean isCreDC = this.isCreDC(balanceDTO.pltype);
        VoucherInfoDTO.VoucherInfoAndPLSum voucherInfoAndPLSum = voucherInfoDTO.getVoucherInfoAndPLSum(isCreDC);
        this.putPlSum(balanceDTO, voucherInfoAndPLSum.plSumMap);
        this.setVoucherEntryInfoByAcctdc(voucherInfoAndPLSum.voucherInfo, balanceDTO);
    }

    /**
     * 按本年利润科目启用的辅助核算属性重新生成辅助核算组合，记录原 assgrpid 到新 assgrpid 的映射。
     */
    private void buildAssistValueMap(Map<String, Long> assistValues) {
        if (CollectionUtils.isEmpty(assistValues)) {
            return;
        }
        long buildAssistValueMapStart = System.currentTimeMillis();
        // Keys of flexMap feed the flex entity type. Its values serve both as JSON keys and as
        // flex property ids.
        HashMap<Long, String> flexMap = this.info.getYearProfitAcctBasedataUsedFlexProperties();
        FlexEntityType basedataPropFlexEntityType = FlexEntityMetaUtils.getBasedataPropFlexEntityType("gl_voucher", "account", 2, new ArrayList<>(flexMap.keySet()));
        Map<String, FlexProperty> flexPropertyMap = getFlexPropertyMap(flexMap);

        List<FlexEntireData> fetList = new ArrayList<>(assistValues.size());
        // 辅助项 json -> 弹性域拼接值 映射
        Map<String, String> keyMap = new HashMap<>(assistValues.size());

        for (String assvals : assistValues.keySet()) {
            Map valueMap = SerializationUtils.fromJsonString(assvals, Map.class);
            FlexEntireData fet =new FlexEntireData();
            List<FlexEntireData.FlexData> flexDatas = new ArrayList<>(flexMap.size());
            for (Map.Entry<Long, String> entry : flexMap.entrySet()) {
                String v = entry.getValue();
                Object value = valueMap.get(v);
                // A property the year-profit account uses but this group lacks is left out of the
                // flex data.
                if (value == null) {
                    continue;
                }

                // FlexData is an inner class of FlexEntireData, so a FlexEntireData instance is
                // needed to create one.
                FlexEntireData.FlexData flexData = new FlexEntireData().new FlexData(flexPropertyMap.get(v), value);
                // Integer and Long values are stored as LONG. Everything else, such as strings, is
                // stored as STRING.
                if (value instanceof Long || value instanceof Integer) {
                    flexData.setDbType(FlexEntireData.FlexFieldDataType.LONG);
                } else {
                    flexData.setDbType(FlexEntireData.FlexFieldDataType.STRING);
                }
                flexDatas.add(flexData);
            }
            fet.setFlexDatas(flexDatas);
            // The joined flex text is the join key between the input JSON and the ids returned by
            // the batch save.
            keyMap.put(assvals, fet.concatFlexData());
            fetList.add(fet);
        }
        long batchSaveFlexDataStart = System.currentTimeMillis();
        // 批量保存弹性域数据，返回新的辅助核算 id
        Map<String, Long> newAssgrpIdMap = FlexSaveService.batchSaveFlexData((MainEntityType) basedataPropFlexEntityType, fetList);
        long batchSaveFlexDataEnd = System.currentTimeMillis();
        long assSaveCost = batchSaveFlexDataEnd - batchSaveFlexDataStart;
        logger.info("[trans_pl_huge_rows][buildAssistValueMap] assSaveCost: {}", assSaveCost);
        // Records old group id → new group id for every group of this chunk. putPlSum reads these
        // through getYearAssitGrpIdNew.
        for (Map.Entry<String, Long> entry : assistValues.entrySet()) {
            Long newAssgrpId = newAssgrpIdMap.get(keyMap.get(entry.getKey()));
            assistValueMap.put(entry.getValue(), newAssgrpId);
        }
        long buildAssistValueMapEnd = System.currentTimeMillis();
        long assCost = buildAssistValueMapEnd - buildAssistValueMapStart;
        // Adds this chunk's time to the total logged for the whole run.
        assCostTotal += assCost;
        logger.info("[trans_pl_huge_rows][buildAssistValueMap]assCost: {}", assCost);
    }

    /**
     * 返回：key = 属性标识，value = 弹性域属性对象
     */
    private Map<String, FlexProperty> getFlexPropertyMap(HashMap<Long, String> flexMap) {
        Map<String, FlexProperty> flexPropertyMap = new HashMap<>(flexMap.size());
        for (String propId : flexMap.values()) {
            FlexProperty flexProperty = FlexEntityMetaUtils.getFlexProperty(propId);
            flexPropertyMap.put(propId, flexProperty);
        }
        return flexPropertyMap;
    }

    /**
     * Parses a sum key "cur_grp_unit[_dims]". Example "1_88_0_3_4": startIndex = 1+2+1+3 = 7, so
     * the remainder "3_4" gives dimension 1 = 3 and dimension 2 = 4.
     */
    private void genVouchereByCondition(VoucherInfo vch, Long plAcct, HashMap<String, List<BigDecimal>> sumMap, String k, HashMap<String, BigDecimal> v) {
        String[] spilt = k.split("_");
        Long curId = Long.valueOf(spilt[0]);
        String grpIdStr = String.valueOf(spilt[1]);
        Long unitId = Long.valueOf(spilt[2]);
        int startIndex = spilt[0].length() + spilt[1].length() + spilt[2].length() + 3;
        Map<String, Long> comAssistMap = new HashMap<>(8);
        if (startIndex < k.length()) {
            comAssistMap = parseComAssist(k.substring(startIndex));
        }
        BigDecimal loc = v.get("loc");
        BigDecimal org = v.get("org");
        BigDecimal qty = v.get("qty");
        // Uses the original currency only when base-currency transfer is off and the year-profit
        // account accepts that currency. Otherwise the amount is pooled in base currency.
        if (!info.isTransByBaseCurrency() && containYearProfitAcctCurrency(curId)) {
            if (info.isByAsstTrans()) {
                Long assArpId = 0L;
                // A scheme-level assist group overrides the group in the key. Group "0" stays 0.
                if (info.getAssgrpId() > 0L) {
                    assArpId = info.getAssgrpId();
                } else if (!"0".equals(grpIdStr)) {
                    assArpId = Long.valueOf(grpIdStr);
                }
                addPlacctEntry(vch, plAcct, assArpId, curId, unitId, qty, loc, org, comAssistMap);
            } else {
                addPlacctEntry(vch, plAcct, 0L, curId, unitId, qty, loc, org, comAssistMap);
            }
        } else {
            // Pooled keys drop the currency because every pooled entry uses base currency.
            // Example, by assist: group 88 with unit 5 outside the P&L units gives "88_0", and
            // "88_0_3_4" with dimensions. Without assist the key is just the unit, or "0".
            String key = "";
            if (info.isByAsstTrans()) {
                key = info.isContainPLUnit(unitId) ? grpIdStr + "_" + unitId : grpIdStr + "_" + 0;
            } else {
                key = info.isContainPLUnit(unitId) ? unitId + "" : "0";
            }
            key = StringUtils.isNotBlank(getComAssistKey(comAssistMap)) ? key + "_" + getComAssistKey(comAssistMap) : key;
            // The list holds [local sum, quantity sum]. Original-currency amounts are not pooled,
            // because base-currency entries carry org 0.
            List<BigDecimal> list = sumMap.get(key) == null ? new ArrayList<>(2) : sumMap.get(key);
            BigDecimal locsum;
            BigDecimal qtysum;
            if (list.isEmpty()) {
                locsum = loc;
                qtysum = qty;
            } else {
                locsum = list.get(0).add(loc);
                qtysum = list.get(1).add(qty);
            }
            list.clear();
            list.add(locsum);
            list.add(qtysum);
            sumMap.put(key, list);
        }
    }

    /**
     * With no currency set for the year-profit account, every currency is accepted.
     */
    private boolean containYearProfitAcctCurrency(long orgCurId) {
        Set<Long> currencySet = this.info.getYearProfitAcctCurrencyIds();
        if (currencySet != null) {
            return currencySet.contains(orgCurId);
        } else {
            return true;
        }
    }

    private HashMap<String, HashMap<String, BigDecimal>> joinSumMap(HashMap<String, HashMap<String, BigDecimal>> plDebSum, HashMap<String, HashMap<String, BigDecimal>> plCreSum) {
        HashMap<String, HashMap<String, BigDecimal>> sumMap = new HashMap();
        sumMap.putAll(plDebSum);
        plCreSum.forEach((k, v) -> {
            if (sumMap.get(k) != null) {
                BigDecimal locsum = ((BigDecimal)((HashMap)sumMap.get(k)).get("loc")).add((BigDecimal)v.get("loc"));
                BigDecimal orgsum = ((BigDecimal)((HashMap)sumMap.get(k)).get("org")).add((BigDecimal)v.get("org"));
                BigDecimal qtysum = ((BigDecimal)((HashMap)sumMap.get(k)).get("qty")).add((BigDecimal)v.get("qty"));
                ((HashMap)sumMap.get(k)).put("loc", locsum);
                ((HashMap)sumMap.get(k)).put("org", orgsum);
                ((HashMap)sumMap.get(k)).put("qty", qtysum);
            } else {
                sumMap.put(k, v);
            }

        });
        return sumMap;
    }

    /**
     * Turns each pooled key into one base-currency year-profit entry. Example, by assist,
     * "88_0_3_4": group 88 (or the scheme's override), unit 0, startIndex 2+1+2 = 5, dimensions
     * "3_4". Without assist, "5_3_4" gives unit 5 and startIndex 2.
     */
    public void sumTransByBCAndUnit(HashMap<String, List<BigDecimal>> sumMap, VoucherInfo vch) {
        Long plAcct = this.info.getYearProfitAcct();
        Long baseCurId =  this.info.getAccountBookInfo().getBaseCurrencyId();
        Long plassgrpid = this.info.getAssgrpId();
        if (!sumMap.isEmpty()) {
            sumMap.forEach((k, v) -> {
                Long unitId = 0L;
                Long assArpId = 0L;
                String[] spilt = k.split("_");
                Map<String, Long> comAssistMap = new HashMap<>(8);
                int startIndex = 0;
                if (info.isByAsstTrans()) {
                    if (plassgrpid > 0L) {
                        assArpId = plassgrpid;
                    } else {
                        String assGrpStr = spilt[0];
                        if (!assGrpStr.equals("0")) {
                            assArpId = Long.valueOf(assGrpStr);
                        }
                    }
                    unitId = Long.valueOf(spilt[1]);
                    startIndex = spilt[0].length() + spilt[1].length() + 2;
                } else {
                    unitId = Long.valueOf(spilt[0]);
                    startIndex = spilt[0].length() + 1;
                }
                if (startIndex < k.length()) {
                    comAssistMap = parseComAssist(k.substring(startIndex));
                }
                // The pooled list stores local at index 0 and quantity at index 1, so the two are
                // swapped into the parameter order here. Passing org as zero gives a rate of 1.
                addPlacctEntry(vch, plAcct, assArpId, baseCurId, unitId, (BigDecimal)v.get(1), (BigDecimal)v.get(0), BigDecimal.ZERO, comAssistMap);
            });
        }

    }

    /**
     * Adds one year-profit entry unless the local amount is zero. A positive local sum becomes a
     * debit ("1"). A negative one becomes a credit with the absolute local sum and the negated
     * original sum.
     */
    private void addPlacctEntry(VoucherInfo vch, Long plAcct, Long assGrapId, Long currencyId, Long unitId, BigDecimal qty, BigDecimal locSum, BigDecimal orgSum, Map<String, Long> comAssistMap) {
        if (locSum.signum() != 0) {
            // Flushes first if the voucher is full, then builds the entry on whatever voucher
            // appendEntrySave returns.
            vch = appendEntrySave(vch);
            VoucherEntryInfo entry = vch.createNewEntry();
            entry.setAccount(plAcct);
            entry.setAccNumber(info.getYearProfitAcctNumber());
            entry.setCurency(currencyId);
            entry.setDesc(info.getVoucherDesc());
            entry.setAssgrp(assGrapId);
            entry.setOrg(vch.getOrg());
            entry.setPeriod(vch.getPeriod());
            // Reads dimensions 1..size by field name, so the map must hold contiguous fields from
            // 1.
            for (int i = 0; i < comAssistMap.size(); i++) {
                entry.setComAssist(i + 1, comAssistMap.get(CommonAssistUtil.getComassistField(i + 1)));
            }
            BigDecimal lex;
            // A zero original amount gives an exchange rate of 1. Otherwise the rate is computed
            // from original over local at the rate table's precision for the period end date.
            if (orgSum.compareTo(this.info.getZero()) == 0) {
                lex = BigDecimal.ONE;
            } else {
                long baseCurrencyId = this.info.getBaseCurrencyId();
                int ratePrecision = GLUtil.getRatePrecision(this.info.getExchangeTableId(), currencyId, this.info.getBaseCurrencyId(), this.info.getCurPeriodEndDate());
                RateType rateType = RateServiceHelper.getRateType(currencyId, baseCurrencyId, this.info.getCurPeriodEndDate());
                lex = rateType.getRateCalculator().calRate(orgSum, locSum, ratePrecision);
            }
            entry.setLocRate(lex);
            // Unit and price are set only for units the year-profit account accepts.
            if (this.info.isContainPLUnit(unitId)) {
                this.setMunit(entry, unitId, orgSum, currencyId);
            }
            if (locSum.compareTo(this.info.getZero()) < 0) {
                setVoucherEntryInfo(entry, "-1", this.info.getZero(), locSum.abs(), this.info.getZero(), orgSum.negate(), qty);
            } else {
                setVoucherEntryInfo(entry, "1", locSum, this.info.getZero(), orgSum, this.info.getZero(), qty);
            }
        }
    }

    /**
     * Runs before each new entry. When the voucher already holds exactly batchSize entries, it
     * saves those entries, deletes the head row and returns a reset voucher. Example: adding the
     * 10001st entry flushes the first 10000.
     */
    private VoucherInfo appendEntrySave(VoucherInfo vch) {
        VoucherEntryCollection entries = vch.getEntries();
        if (entries.size() == batchSize) {
          long batchEntrySaveStart = System.currentTimeMillis();

            // 分录数达到批量大小时先保存分录，再重置凭证
            isHugeEntries = true;
            List<Long> accountIds = new ArrayList<>(2);
            for (VoucherEntryInfo entry: vch.getEntries()) {
                accountIds.add(entry.getAccount());
            }
            // Expiry dates are filled from the accounts of the entries being flushed before
            // saving.
            Map<Long, DynamicObject> accountMap = this.getAccountMap(accountIds);
            this.setExpireDate(vch, accountMap);

            DynamicObject voucher = vch.toDynamicObject();
            DynamicObjectType vchDType = voucher.getDynamicObjectType();
            save_rows += batchSize;
            logger.info("[trans_pl_huge_rows][save_rows]: {}", save_rows);
            // The save and the delete share a new transaction, so neither is kept without the
            // other.
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    BusinessDataWriter.save(vchDType, new Object[]{voucher});
                    // Only the head row is removed. The saved entry rows stay under that fid until
                    // deleteDirtyEntryRows or updateSeq deals with them.
                    DB.execute(DBRoute.of("gl"), "delete from t_gl_voucher where fid=?", new Object[]{voucher.getPkValue()});
                } catch (Exception e) {
                    tx.markRollback();
                    throw e;
                }
            }
            // Records the flushed entry ids by account so updateSeq can later give them their
            // final order.
            addToAccountNumberSortMap(vch);
            long batchEntrySaveEnd = System.currentTimeMillis();
            long saveCost = (batchEntrySaveEnd - batchEntrySaveStart);
            saveCostTotal += saveCost;
            logger.info("[trans_pl_huge_rows][batchEntrySave]cost: {}", saveCost);
            // The DTO supplies the voucher that receives further entries.
            return voucherInfoDTO.resetVoucherInfo(vch);
        }
        return vch;
    }

    /**
     * Adds a voucher's entries to the sort map. Example of the TreeMap's string order: "6601"
     * comes before "671". The LinkedHashSet keeps the first-seen order of entry ids and drops
     * repeats.
     */
    private void addToAccountNumberSortMap(VoucherInfo vch) {
        DynamicObject voucher = vch.toDynamicObject();
        Object vid = voucher.getPkValue();
        VoucherEntryCollection entries = vch.getEntries();
        Map<String, Set<Long>> accountNumberEntryIdsMap = transPLAccountNumberSortMap.computeIfAbsent((Long) vid, k->new TreeMap<>());
        // 相同科目下的 entryId 按插入顺序保存，用于按科目编码重排分录序号
        for (VoucherEntryInfo voucherEntryInfo: entries) {
            Long entryId = (Long) voucherEntryInfo.getEntryId();
            String accNumber = voucherEntryInfo.getAccNumber();
            accountNumberEntryIdsMap.computeIfAbsent(accNumber, k -> new LinkedHashSet<>()).add(entryId);
        }
    }

    /**
     * plSumMap
     *      key: curId_grpId_unitId[_核算维度id]
     *      value: loc / org / qty 合计
     * @param balanceDTO balanceDTO
     * @param plSumMap plSumMap
     */
    private void putPlSum(BalanceDTO balanceDTO, Map<String, HashMap<String, BigDecimal>> plSumMap) {
        // 损益科目的余额
        BigDecimal loc = balanceDTO.loc;
        BigDecimal org = balanceDTO.org;
        long grpId = balanceDTO.grpId;
        BigDecimal qty = balanceDTO.qty;
        long measureunitId = balanceDTO.measureunitId;
        Map<String, Long> comAssistMap = balanceDTO.comAssistMap;
        // A scheme-level assist group replaces the balance's group. Otherwise the remapped
        // year-profit group is used, so sums are keyed by the target group and not the source.
        // Example: currency 1, new group 200, unit 5 accepted, dimensions 3 and 4 give
        // "1_200_5_3_4". With the unit not accepted the key is "1_200_0_3_4".
        if (this.info.getAssgrpId() > 0L) {
            grpId = this.info.getAssgrpId();
        } else {
            grpId = this.getYearAssitGrpIdNew(grpId);
        }
        String key = balanceDTO.curId + "_" + grpId;
        if (this.info.isContainPLUnit(measureunitId)) {
            key = key + "_" + measureunitId;
        } else {
            key = key + "_" + 0;
        }
        if (StringUtils.isNotBlank(getComAssistKey(comAssistMap))) {
            key = key + "_" + getComAssistKey(comAssistMap);
        }
        // The first balance for a key seeds the sums. Later balances add to them, and a missing
        // sum is treated as zero.
        if (plSumMap.get(key) == null) {
            HashMap<String, BigDecimal> sumMap = new HashMap();
            sumMap.put("loc", loc);
            sumMap.put("org", org);
            sumMap.put("qty", qty);
            plSumMap.put(key, sumMap);
        } else {
            BigDecimal locSum = plSumMap.get(key).get("loc");
            BigDecimal orgSum = plSumMap.get(key).get("org");
            BigDecimal qtySum = plSumMap.get(key).get("qty");
            BigDecimal plLocSum = locSum == null ? this.info.getZero().add(loc) : locSum.add(loc);
            BigDecimal plOrgSum = orgSum == null ? this.info.getZero().add(org) : orgSum.add(org);
            BigDecimal plQtySum = qtySum == null ? this.info.getZero().add(qty) : qtySum.add(qty);
            plSumMap.get(key).put("loc", plLocSum);
            plSumMap.get(key).put("org", plOrgSum);
            plSumMap.get(key).put("qty", plQtySum);
        }

    }

    /**
     * Looks up the year-profit group for a source group in the current batch's map, where 0 maps
     * to 0. A missing id throws RuntimeException and aborts the run.
     */
    private long getYearAssitGrpIdNew(long grpId) {
        Long newAssgrpId = assistValueMap.get(grpId);
        if (null == newAssgrpId) {
            if (DebugTrace.enable()) {
                logger.info("assistValueMap: " + assistValueMap);
            }
            throw new RuntimeException("The assgrp id corresponding to this year's profit was not found in assistValueMap. ");
        } else {
            return assistValueMap.get(grpId);
        }
    }

    /**
     * 根据损益类型判断是否归入贷方结转
     */
    private boolean isCreDC(String pltype) {
        // P&L type "1" goes to the debit-side sums. Any other value, null included, goes to the
        // credit side.
        return !"1".equals(pltype);
    }


    /**
     * Set the carry-over entry according to the account direction.
     */
    private void setVoucherEntryInfoByAcctdc(VoucherInfo vch, BalanceDTO balanceDTO) {
        long curId = balanceDTO.curId;
        String acctDC = balanceDTO.acctDC;
        BigDecimal qty = balanceDTO.qty;
        BigDecimal acctdcBigDecimal = new BigDecimal(acctDC);
        if (info.isTransPLByBalanceDirection()) {
            acctdcBigDecimal = BigDecimal.ONE;
        }
        BigDecimal loc = balanceDTO.loc.multiply(acctdcBigDecimal);
        BigDecimal org = balanceDTO.org.multiply(acctdcBigDecimal);
        // A balance whose local and original amounts are both zero gets no entry, even when its
        // quantity is not zero.
        if (loc.signum() == 0 && org.signum() == 0) {
            return;
        }
        vch = appendEntrySave(vch);

        VoucherEntryInfo preEntry = vch.createNewEntry();
        // The reversing entry keeps the balance's original assist group. Only the year-profit side
        // uses the remapped one.
        preEntry.setAssgrp(balanceDTO.grpId);
        preEntry.setAccount(balanceDTO.acctId);
        preEntry.setAccNumber(balanceDTO.accountnumber);
        preEntry.setCurency(curId);
        preEntry.setDesc(this.info.getVoucherDesc());
        preEntry.setOrg(vch.getOrg());
        preEntry.setPeriod(vch.getPeriod());
        Map<String, Long> comAssistMap = balanceDTO.comAssistMap;
        for (int i = 0; i < comAssistMap.size(); i++) {
            preEntry.setComAssist(i + 1, comAssistMap.get(CommonAssistUtil.getComassistField(i + 1)));
        }
        BigDecimal lex;
        if (org.compareTo(this.info.getZero()) == 0) {
            lex = BigDecimal.ONE;
        } else {
            long baseCurrencyId = this.info.getBaseCurrencyId();

            ExchangeRateType exchangeRateType = new ExchangeRateType(this.info.getExchangeTableId(), this.info.getBaseCurrencyId(), curId, this.info.getCurPeriodEndDate());
            // Caches the rate precision per rate table, base currency, currency and date, so
            // repeated currencies skip the lookup.
            Integer ratePrecision = ratePrecisionCache.computeIfAbsent(exchangeRateType, rateKey -> GLUtil.getRatePrecision(exchangeRateType.rateTableCurrency, exchangeRateType.sourceCurrency, exchangeRateType.targetCurrency, exchangeRateType.effectiveDate));
            RateType rateType = RateServiceHelper.getRateType(curId, baseCurrencyId, this.info.getCurPeriodEndDate());
            // abs keeps the rate positive whatever the sign of the amounts.
            lex = rateType.getRateCalculator().calRate(org, loc, ratePrecision).abs();
        }
        // In balance-direction mode a negative loc is debited with its absolute value, and
        // anything else is credited. Otherwise accounts with direction "-1" are debited and the
        // rest are credited.
        if (info.isTransPLByBalanceDirection()) {
            if (loc.compareTo(BigDecimal.ZERO) < 0) {
                loc = loc.multiply(new BigDecimal(-1));
                org = org.multiply(new BigDecimal(-1));
                setVoucherEntryInfo(preEntry, "1", loc, this.info.getZero(), org, this.info.getZero(), qty);
            } else {
                setVoucherEntryInfo(preEntry, "-1", this.info.getZero(), loc, this.info.getZero(), org, qty);
            }
        } else {
            if (acctDC.equals("-1")) {
                setVoucherEntryInfo(preEntry, "1", loc, this.info.getZero(), org, this.info.getZero(), qty);
            } else {
                setVoucherEntryInfo(preEntry, "-1", this.info.getZero(), loc, this.info.getZero(), org, qty);
            }
        }
        preEntry.setLocRate(lex);
        // Runs after setVoucherEntryInfo, so getQty returns the signed quantity just stored.
        setMunit(preEntry, balanceDTO.measureunitId, org, curId);
    }


    /**
     * Does nothing for unit 0. Otherwise price = original amount / quantity, rounded half-up at
     * the currency's price precision (10 if the currency is not found), and made positive.
     * Example: org 100, qty -3, precision 2 gives 33.33. A zero quantity gives price 0.
     */
    public void setMunit(VoucherEntryInfo preEntry, long measureunitId, BigDecimal org, long curId) {
        if (measureunitId != 0L) {
            preEntry.setUnit(measureunitId);
            BigDecimal price = this.info.getZero();
            DynamicObject curDyn = this.getCurrencyDyn(curId, "priceprecision");
            int pricePrecision = 10;
            if (curDyn != null) {
                pricePrecision = curDyn.getInt("priceprecision");
            }

            BigDecimal qty = preEntry.getQty();
            if (!compareZero(qty)) {
                price = org.divide(qty, pricePrecision, 4);
            }

            if (!compareZero(price)) {
                price = price.abs();
            }

            preEntry.setPrice(price);
        }
    }

    /**
     * Queries bd_currency for the given id and fields, returning the first row or null.
     */
    public DynamicObject getCurrencyDyn(long curId, String sel) {
        QFilter fid = new QFilter("id", "=", curId);
        DynamicObjectCollection collection = QueryServiceHelper.query("bd_currency", sel, new QFilter[]{fid});
        if (collection != null && collection.size() > 0) {
            return (DynamicObject)collection.get(0);
        } else {
            return null;
        }
    }

    private boolean compareZero(BigDecimal big) {
        // compareTo ignores scale, so 0.00 counts as zero.
        if (big.compareTo(BigDecimal.ZERO) == 0) {
            return true;
        }
        return false;
    }


    /**
     * Sets direction and both amount pairs. The quantity is negated for debits, so qty 3 with dc
     * "1" is stored as -3.
     */
    private void setVoucherEntryInfo(VoucherEntryInfo preEntry, String dc, BigDecimal locDr, BigDecimal locCr, BigDecimal oriDr, BigDecimal oriCr, BigDecimal qty) {
        preEntry.setEntryDC(dc);
        preEntry.setLocAmt(locDr, locCr);
        preEntry.setOriAmt(oriDr, oriCr);
        preEntry.setQty("1".equals(dc) ? qty.negate() : qty);
    }

    // 汇率精度缓存，避免重复获取
    private final Map<ExchangeRateType, Integer> ratePrecisionCache = new HashMap<>();

    /**
     * Cache key for rate precision. A null date is replaced with the time of construction, so
     * equals and hashCode never see null.
     */
    private static class ExchangeRateType {

        final long sourceCurrency;
        final long targetCurrency;
        final long rateTableCurrency;
        final Date effectiveDate;

        ExchangeRateType(long rateTableCurrency, long sourceCurrency, long targetCurrency, Date effectiveDate) {
            this.sourceCurrency = sourceCurrency;
            this.targetCurrency = targetCurrency;
            this.rateTableCurrency = rateTableCurrency;
            this.effectiveDate = effectiveDate == null ? new Date() : effectiveDate;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            ExchangeRateType that = (ExchangeRateType)o;
            // All four fields take part, which keeps equals consistent with hashCode.
            return sourceCurrency == that.sourceCurrency && targetCurrency == that.targetCurrency
                    && rateTableCurrency == that.rateTableCurrency && effectiveDate.equals(that.effectiveDate);
        }

        @Override
        public int hashCode() {
            return Objects.hash(sourceCurrency, targetCurrency, rateTableCurrency, effectiveDate);
        }
    }

    /**
     * Joins dimension values 1..size with "_". Example {field1:3, field2:4} gives "3_4", and an
     * empty map gives "". Every numbered field up to size must be present, because the cast
     * unboxes the value.
     */
    private String getComAssistKey(Map<String, Long> comAssistMap) {
        StringBuilder comAssistKey = new StringBuilder();
        for (int i = 0; i < comAssistMap.size(); i++) {
            comAssistKey.append((long) comAssistMap.get(CommonAssistUtil.getComassistField(i + 1))).append("_");
        }
        return comAssistKey.length() > 0 ? comAssistKey.delete(comAssistKey.length() - 1, comAssistKey.length()).toString() : comAssistKey.toString();
    }

    /**
     * Reverses getComAssistKey: "3_4" becomes field1=3 and field2=4. Every part must parse as a
     * long.
     */
    private Map<String, Long> parseComAssist(String comAssistKey) {
        Map<String, Long> comAssistMap = new HashMap<>(8);
        String[] comAssistValues = comAssistKey.split("_");
        for (int i = 0; i < comAssistValues.length; i++) {
            comAssistMap.put(CommonAssistUtil.getComassistField(i + 1), Long.parseLong(comAssistValues[i]));
        }
        return comAssistMap;
    }
}
