/*
 * Converts selected general-ledger vouchers into new vouchers in deputy account books of the same
 * org, following enabled conversion rules. executeOperate groups the vouchers by source book. For
 * each book it loads and orders the rules, filters vouchers per rule and loads each rule's target
 * books. dealBySingleDestBook then rebuilds heads and entries from source entry rows, optionally
 * merges entries, writes the vouchers, runs save or submit and records source-to-destination
 * relation rows. Failures are collected in errorCache, keyed by source voucher id, rather than
 * thrown. After super.excute returns, excute turns them into error infos and removes those ids
 * from the success list.
 */
package kd.fi.gl.operation;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.ext.fi.ai.PresetCashItemUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.sequence.SequenceReader;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.operation.EntityOperateService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.bean.EntryFieldInfo;
import kd.fi.gl.bean.GlVoucherField;
import kd.fi.gl.constant.AccountBook;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.constant.VoucherStandardField;
import kd.fi.gl.enums.AccountBooksType;
import kd.fi.gl.finalprocess.VoucherEntryDBHelper;
import kd.fi.gl.finalprocess.merge.EntryMergeOption;
import kd.fi.gl.finalprocess.merge.VoucherEntryDSMergeHelper;
import kd.fi.gl.model.schema.synvoucher.SynVoucherSchema;
import kd.fi.gl.model.schema.synvoucher.VoucherConvertRuleSchema;
import kd.fi.gl.synvoucher.AccountMapCache;
import kd.fi.gl.util.CashFlowItemHelper;
import kd.fi.gl.util.ContextUtil;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.MetaEntityUtil;
import kd.fi.gl.util.QFBuilder;
import kd.fi.gl.voucher.util.VoucherUtils;

/**
 * 按折算规则将凭证折算到目标账簿
 */
public class SynBookVoucherService extends EntityOperateService {

    /**
     * Account objects keyed by id. Shared with VoucherConvertUtil and the entry conversion
     * helpers, and read by calcCFAndSuppCfByRate to test whether an entry's account is a cash or
     * profit-and-loss account.
     */
    private final Map<Long,DynamicObject>accDynCache=new HashMap<>(32);
    /**
     * Book objects keyed by id. cacheSrcBook adds the source books and loadTargetBooks adds each
     * rule's target books. dealBySingleSrcBook and dealBySingleRule expect the source book to
     * already be present.
     */
    private final Map<Long,DynamicObject>bookDynCache=new HashMap<>(2);
    /**
     * Source voucher id mapped to its error text. It is cleared at the start of executeOperate and
     * read by excute. Most writes use put, so a later error for the same voucher replaces an
     * earlier one.
     */
    private final Map<Long,String>errorCache=new HashMap<>(16);
    /**
     * Source voucher id mapped to its bill number. excute uses it as the prefix of each error
     * message.
     */
    private final Map<Long,String>idAndNo=new HashMap<>(16);
    private static final VoucherConvertRuleSchema RULE_SCHEMA = VoucherConvertRuleSchema.INSTANCE;
    private static final Log logger = LogFactory.getLog(SynBookVoucherService.class.getTypeName());

    /**
     * Parsed from the Option_DestBookTypeId option, with "0" as the default. A positive value
     * narrows both rule loading and target book loading to that one book type.
     */
    private long selectDestBookTypeId;

    /**
     * The gl_voucher entity record, loaded once per executeOperate and written as the
     * sourcebilltype of every destination voucher.
     */
    private DynamicObject voucherBosType;
    private long userid;
    private Date now;
    /**
     * Metadata of gl_voucher that filterByRule needs to turn a rule's JSON filter into a QFilter.
     */
    private MainEntityType voucherMainEntityType;
    private AccountMapCache accountMapCache = new AccountMapCache();
    /**
     * Source vouchers as loaded by the operation, keyed by id. Filled in groupByBook and read by
     * initVoucherHead to copy the head.
     */
    private Map<Long, DynamicObject> vouchers = new HashMap<>(16);
    /**
     * Source book id mapped to the ids of the selected vouchers booked in it. It drives the outer
     * loop of executeOperate.
     */
    private Map<Long, Set<Long>> bookIdVchIdMap = new HashMap<>(2);
    /**
     * 凭证扩展字段信息
     */
    private GlVoucherField glVoucherField;

    /**
     * Loads the standard head fields, plus every extension head field that is neither standard nor
     * in the non-related list, so the source vouchers carry everything the copy needs. The pruned
     * list is written back into glVoucherField, so later head conversion sees the same filtered
     * set and no field appears twice.
     */
    @Override
    protected void preparePropertys(List<String> fieldKeys) {
        super.preparePropertys(fieldKeys);
        //凭证头标准字段
        fieldKeys.addAll(VoucherStandardField.ALL_HEAD_PROPS);
        // 凭证字段获取
        glVoucherField = MetaEntityUtil.getGlVoucherField();
        if(glVoucherField != null){
            List<String> allHeadFields = glVoucherField.getAllHeadFields();
            //去掉标准字段及无关字段，避免重复
            Iterator<String> iterator = allHeadFields.iterator();
            // Removal goes through the iterator, so the list can be pruned while it is being
            // walked.
            while(iterator.hasNext()){
                String field = iterator.next();
                if(VoucherStandardField.ALL_HEAD_PROPS.contains(field)
                        ||VoucherStandardField.NOREL_HEAD_PROPS.contains(field)){
                    iterator.remove();
                }
            }
            fieldKeys.addAll(allHeadFields);
            glVoucherField.setAllHeadFields(allHeadFields);
        }
    }

    /**
     * Registers SynVoucherValidator ahead of the default validators added by the superclass.
     */
    @Override
    protected void addDefaultValidator(List<AbstractValidator> arg0) {
        arg0.add(new SynVoucherValidator());
        super.addDefaultValidator(arg0);
    }

    /**
     * Orders the rules for one org. Rules created by that org come first, then rules created by
     * its superior orgs, then all the rest. Superior-org rules are appended by walking the
     * superior id list from its last index to its first. Example: superiors [P1, P2] and rules r1
     * (P1), r2 (P2), r0 (current), rx (other) give r0, r2, r1, rx. Rules from the same org keep
     * their input order. The order decides which rule converts a voucher first for a given book
     * type, because later rules then find an existing relation.
     */
    private Deque<DynamicObject> sortRules(long currentOrgID, DynamicObject[] rules){
        // The boolean argument is passed through unchanged; only list membership and index order
        // are used below.
        List<Long> allParentOrgIds = PresetCashItemUtil.getAllSuperiorOrgIds(currentOrgID,false);
        Deque<DynamicObject> current = new LinkedList<>();
        Deque<DynamicObject> parents = new LinkedList<>();
        Deque<DynamicObject> other = new LinkedList<>();
        for (DynamicObject rule : rules) {
            long createOrgID = rule.getLong("createorg.id");
            if(currentOrgID == createOrgID){
                current.add(rule);
            }else if(allParentOrgIds.contains(createOrgID)){
                parents.add(rule);
            }else{
                other.add(rule);
            }
        }
        // The outer loop runs over superior org ids from the back, and the inner loop appends
        // every parent-created rule of that org, so each parent rule is added exactly once.
        for(int i=allParentOrgIds.size();i>0;i--){
            for (DynamicObject parent : parents) {
                if(Objects.equals(parent.getLong("createorg.id"),allParentOrgIds.get(i-1))){
                    current.add(parent);
                }
            }
        }
        // Rules from orgs outside the current org and its superiors still run, but last.
        current.addAll(other);
        return current;
    }

    /**
     * Resets the error cache, reads the chosen book type, groups the vouchers and caches their
     * books. It then sets the shared user, time and metadata fields before any voucher is built,
     * and processes each source book independently.
     */
    @Override
    protected void executeOperate(DynamicObject[] arg0) {
        long start = System.currentTimeMillis();
        errorCache.clear();
        // A non-numeric option value would throw NumberFormatException here, before any voucher is
        // touched.
        selectDestBookTypeId = Long.parseLong(getOption().getVariableValue("Option_DestBookTypeId","0"));

        // groupByBook has to run first, because cacheSrcBook and the loop below both read the map
        // it fills.
        groupByBook(arg0);
        cacheSrcBook(bookIdVchIdMap.keySet());
        // A single timestamp is taken per run and stamped on every relation row as createdate.
        now = new Date();
        userid = ContextUtil.getUserId();
        voucherBosType = BusinessDataServiceHelper.loadSingle("gl_voucher", "bos_entityobject");
        voucherMainEntityType = EntityMetadataCache.getDataEntityType("gl_voucher");
        for (Map.Entry<Long, Set<Long>> bookIdVchIdSetEntry : bookIdVchIdMap.entrySet()) {
            dealBySingleSrcBook(bookIdVchIdSetEntry);
        }
        long end = System.currentTimeMillis();
        logger.info("SynBookVoucherService total cost: {} ms",end - start);
    }

    /**
     * Handles one source book. Its org's rules are loaded and sorted, then every rule runs in
     * turn. inValidpkSet starts with all voucher ids of the book and shrinks as rules match them.
     * succeedCache is shared across those rules so a voucher converted by an earlier rule is not
     * reported as already converted by a later one.
     */
    private void dealBySingleSrcBook(Map.Entry<Long, Set<Long>> bookIdVchIdSetEntry){
        Long srcBookId = bookIdVchIdSetEntry.getKey();
        DynamicObject srcBook = bookDynCache.get(srcBookId);
        long orgId = srcBook.getLong("org.id");
        DynamicObject[] ruleDyns = getRules(orgId);
        Deque<DynamicObject> rules = sortRules(orgId, ruleDyns);
        Set<Object> inValidpkSet = new HashSet<>(bookIdVchIdSetEntry.getValue().size());
        inValidpkSet.addAll(bookIdVchIdSetEntry.getValue());
        Map<Long,Set<Object>> succeedCache=new HashMap<>(2);
        for (DynamicObject rule : rules) {
            dealBySingleRule(bookIdVchIdSetEntry, rule, inValidpkSet, succeedCache);
        }

        // Leftover vouchers get the no-rule message only when nothing more specific has been
        // recorded. Example: a voucher that failed locking keeps its lock error.
        for (Object vchedid : inValidpkSet) {
            if(errorCache.containsKey(vchedid)){
                continue;
            }
            errorCache.put((Long) vchedid,ResManager.loadKDString("没有适用的凭证折算规则","SynBookVoucherService_10","fi-gl-mservice",new Object[0]));
        }
    }

    /**
     * Applies one rule to one source book. filterByRule runs over all the book's vouchers, not
     * only those still unmatched, so several rules can match the same voucher. Merge settings are
     * read from the rule, the rule's deputy target books are loaded, and each target book gets its
     * own conversion pass.
     */
    private void dealBySingleRule(Map.Entry<Long, Set<Long>> bookIdVchIdSetEntry,
                                  DynamicObject rule, Set<Object> inValidpkSet,
                                  Map<Long,Set<Object>> succeedCache){
        Long srcBookId = bookIdVchIdSetEntry.getKey();
        Set<Long> vchids = bookIdVchIdSetEntry.getValue();
        DynamicObject srcBook = bookDynCache.get(srcBookId);
        long orgId = srcBook.getLong("org.id");
        List<Object> validVoucherpkList = filterByRule(vchids, rule);
        if(validVoucherpkList.isEmpty()){
            return ;
        }
        //过滤条件，记录还能处理哪些数据。
        inValidpkSet.removeAll(validVoucherpkList);
        // A null or "A" value turns merging on, and the entry merge option is built only in that
        // case.
        boolean isMergeEntry = checkIsMerge(rule.getString("ismergeentry"));
        EntryMergeOption entryMergeOption = initEntryMergeOption(isMergeEntry, rule.getString("entrymerge"));
        Map<Object, DynamicObject> targetBookDynMap = loadTargetBooks(rule, orgId);
        // With no target book, all of the book's vouchers go back into the unmatched set, so they
        // get the no-rule message unless a later rule matches them or another error exists.
        if(CollectionUtils.isEmpty(targetBookDynMap)){
            //筛选后没有适用的账簿
            inValidpkSet.addAll(vchids);
            return ;
        }
        for (DynamicObject destBook : targetBookDynMap.values()) {
            dealBySingleDestBook(srcBook, destBook, rule, isMergeEntry, entryMergeOption, validVoucherpkList, succeedCache);
        }
    }

    /**
     * Converts the rule-matched vouchers into one destination book. Vouchers already related to
     * that book are dropped, optional locks are taken and new ids are reserved. The source entry
     * stream then builds heads and entries, local-currency and cash-flow rounding is handled,
     * entries may be merged, and the vouchers are written, saved or submitted. Relation rows are
     * stored for the successful vouchers. Locks are released in finally on every exit path.
     */
    private void dealBySingleDestBook(DynamicObject srcBook, DynamicObject destBook, DynamicObject rule,
                                      boolean isMergeEntry, EntryMergeOption entryMergeOption, List<Object> validVoucherpkList,
                                      Map<Long,Set<Object>> succeedCache){
        //1.准备阶段
        List<Map<String, Object>> allLockedInfoList = new LinkedList<>();
        try {
            long srcBookId = srcBook.getLong("id");
            long destBookId = destBook.getLong("id");
            // Converting a book into itself is skipped with no error recorded.
            if (srcBookId == destBookId) {
                //目标账簿与原账簿相同，不处理
                return;
            }
            //筛选尚未折算到目标账簿的原凭证
            Set<Object> srcVchIDsToSyn = getNoRelationSrcVchs(destBook, validVoucherpkList,succeedCache);
            //忽略校验时自行加锁
            boolean ignoreValidation = Boolean.parseBoolean(getOption().getVariableValue("ignoreValidation","false"));
            // When validation is skipped, locking happens here instead. Locks cover every
            // rule-matched voucher, not only the ones still to be converted.
            if(ignoreValidation){
                customMutex(validVoucherpkList, destBookId, allLockedInfoList,destBook.getString("bookstype.name"));
            }

            // One id is reserved per voucher still to convert. A voucher that later fails still
            // uses up its reserved id.
            int newVoucherListSize = srcVchIDsToSyn.size();
            SequenceReader sReader = new SequenceReader(new DBRoute("gl"));
            // The iterator is advanced once per new source voucher seen in the entry stream.
            // Reserved ids are therefore assigned in the order the vouchers' rows appear.
            Iterator<Long> newVoucherIDItr= Arrays.stream(
                    sReader.getSequences(new Long[
                                    newVoucherListSize],
                            "T_GL_VOUCHER",
                            newVoucherListSize)
            ).iterator();
            // Destination voucher id mapped to its unsaved relation row. It is used later to go
            // from a failed or successful destination id back to the source voucher id.
            Map<Object, DynamicObject> relMap = new HashMap<>(newVoucherListSize);
            //2.查询凭证分录信息
            //2.1 初始化分录查询字段
            Set<Long> srcAcctIds = VoucherUtils.getAccountIdSetByVoucherIds(BDUtil.extractToSet(srcVchIDsToSyn, Long.class::cast));
            String selectFields = "id," +
                    "entries.seq," +
                    "entries.edescription," +
                    "entries.account," +
                    "entries.currency," +
                    "entries.measureunit," +
                    "entries.creditori," +
                    "entries.creditlocal," +
                    "entries.debitori," +
                    "entries.debitlocal," +
                    "entries.localrate," +
                    "entries.expiredate," +
                    "entries.biznumrecord," +
                    "entries.businessnum," +
                    "entries.quantity," +
                    "entries.assgrp," +
                    "entries.entrydc," +
                    "entries.price," +
                    "entries.maincfitem," +
                    "entries.maincfassgrp," +
                    "entries.maincfamount," +
                    "entries.suppcfitem," +
                    "entries.suppcfamount," +
                    "entries.eorg," +
                    "entries.eperiod";
            // The comma string is split into a list so appendSelectField can skip extension fields
            // that are already selected.
            List<String> selectFieldList = new ArrayList<>(Arrays.asList(selectFields.split(",")));
            //添加扩展字段到查询中
            appendSelectField(selectFields,selectFieldList);
            selectFields = String.join(",",selectFieldList);

            //2.2 原凭证分录信息
            DataSet vouchersEntries = VoucherEntryDBHelper.getSrcVoucherEntries(srcVchIDsToSyn, selectFields);

            // 0 serves as the "no voucher yet" marker. A row whose id differs from the previous
            // row's id starts a new destination voucher, so rows of one voucher must be adjacent
            // in the data set.
            long currentSrcVid=0L,srcVid;
            // Pairs the source and destination books and answers the comparisons used below, such
            // as same local currency and same period type.
            VoucherConvertInfo voucherConvertInfo = VoucherConvertInfo.create().init(srcBook, destBook);
            // Holds the destination voucher being built, its entries and the per-voucher
            // summaries. Every row of this pass goes through the same instance.
            VoucherConvertUtil voucherConvertUtil = new VoucherConvertUtil(accDynCache,accountMapCache,glVoucherField);
            Map<Long, Long> srcVidDestVidMap = new HashMap<>(srcVchIDsToSyn.size());
            // Once set, every remaining row of the same source voucher is skipped. The flag resets
            // only when the id changes.
            boolean currVchExceptionFlag = false;
            Row entryRow;//逐条读取分录
            //3.新建凭证
            while(vouchersEntries.hasNext()){
                entryRow = vouchersEntries.next();
                //原始凭证id
                srcVid = entryRow.getLong("id");
                // First row of a new source voucher: reserve the destination id and build the head
                // before its entries are converted.
                if(!checkSameVoucher(currentSrcVid,srcVid)) {
                    currentSrcVid = srcVid;
                    currVchExceptionFlag = false;
                    Long destVid = newVoucherIDItr.next();
                    srcVidDestVidMap.put(srcVid, destVid);
                    // If the head fails, the voucher's cached state is cleared and its mapping is
                    // removed, so it produces no voucher and no relation row. The error is kept
                    // for excute.
                    try {
                        initVoucherHead(srcVid,destVid,voucherConvertInfo,voucherConvertUtil,srcAcctIds);
                    }catch (Exception e){
                        logger.error("initVoucherHead error, srcVid: {}, voucherConvertInfo: {} : ",srcVid,voucherConvertInfo,e);
                        currVchExceptionFlag = true;
                        errorCache.put(srcVid,e.getMessage());
                        voucherConvertUtil.clearVoucherCache();
                        srcVidDestVidMap.remove(srcVid);
                    }
                }
                // 一旦处理凭证抛出异常，无需再继续处理该凭证，继续处理下一张
                if(currVchExceptionFlag){
                    continue;
                }
                // Any exception from an entry drops the whole voucher, including entries already
                // converted for it, and the mapping is removed.
                try {
                    dealSingleEntry(entryRow,voucherConvertInfo,voucherConvertUtil,destBook);
                }catch (Exception e){
                    logger.error("dealSingleEntry error, srcVid: {}, voucherConvertInfo: {} : ",srcVid,voucherConvertInfo,e);
                    errorCache.put(srcVid,e.getMessage());
                    currVchExceptionFlag = true;
                    voucherConvertUtil.clearVoucherCache();
                    srcVidDestVidMap.remove(srcVid);
                }
            }
            //4.分录处理
            // 最后一张凭证的处理
            voucherConvertUtil.saveLastEntries();
            // 本位币不相同才处理本位币及现金流
            if (!voucherConvertInfo.isSameLocCurrency()) {
                voucherConvertUtil.handleLocalShortBatch();
                // 现金流量
                if (!voucherConvertUtil.getDestVoucherSummaryMap().isEmpty() && CashFlowItemHelper.permitDesignCashflowByPeriod(
                        destBook.getLong(GLField.id_("cashinitperiod")),
                        voucherConvertUtil.getDestVoucher().getLong(GLField.id_("period")))) {
                    calcCFAndSuppCfByRate(
                            voucherConvertUtil.getDestVoucherSummaryMap(),
                            voucherConvertInfo.getDestBook().getLocCurrency());
                }
                voucherConvertUtil.handleCfShortBatch();
            }
            // 获取目标凭证Map
            Map<Object, DynamicObject> destVoucherMap = voucherConvertUtil.getDestVoucherMap();
            // Nothing was built, for example when every voucher was already converted or failed.
            // The method returns, and finally still releases any locks.
            if(destVoucherMap.size() == 0){
                return ;
            }
            // Merging maps each destination id to a merged id. The source-to-destination map and
            // the vouchers' own ids are rewritten to the merged ids, and the voucher map is
            // re-keyed by them. When several destination ids share one merged id, the voucher put
            // last stays under that key.
            if (isMergeEntry) {
                try {
                    long mergeStart = System.currentTimeMillis();
                    Map<Long, Long> mergedDestVidMap = VoucherEntryDSMergeHelper.create().init(entryMergeOption, glVoucherField).merge(destVoucherMap.keySet());
                    long mergeEnd = System.currentTimeMillis();
                    logger.info("SynBookVoucherService VoucherEntryDSMergeHelper.merge cost: {} ms",mergeEnd-mergeStart);
                    // mergedDestVidMap: destVid -> mergedDestVid
                    // 更新srcVidDestVidMap & destVoucherMap
                    Map<Object, DynamicObject> mergedDestVoucherMap = new LinkedHashMap<>(mergedDestVidMap.size());
                    // Replacing values of existing keys while iterating the entry set is allowed,
                    // because the map's structure does not change.
                    for (Map.Entry<Long, Long> srcVidDestVid : srcVidDestVidMap.entrySet()) {
                        Long destVid = srcVidDestVid.getValue();
                        Long mergedDestVid = mergedDestVidMap.get(destVid);
                        srcVidDestVidMap.put(srcVidDestVid.getKey(),mergedDestVid);
                        DynamicObject destVoucher = destVoucherMap.get(destVid);
                        destVoucher.set("id",mergedDestVid);
                        mergedDestVoucherMap.put(mergedDestVid,destVoucher);
                    }
                    destVoucherMap = mergedDestVoucherMap;
                }catch (Exception e){
                    logger.error("VoucherEntryDSMergeHelper.merge error: ",e);
                    // 需要手动删除已插入的目标分录
                    deleteFailedVoucherEntriesInException(destVoucherMap.keySet());
                    destVoucherMap.clear();
                    for (Long srcVchId: srcVidDestVidMap.keySet()) {
                        errorCache.put(srcVchId,"VoucherEntryDSMergeHelper.merge error: "+ ExceptionUtils.getExceptionStackTraceMessage(e));
                    }
                    srcVidDestVidMap.clear();
                }
            }
            if(destVoucherMap.size() == 0){
                return ;
            }
            // One relation row per surviving source voucher, linking it to its destination
            // voucher, both books and the rule. Rows are kept unsaved until the operation result
            // is known.
            for (Map.Entry<Long, Long> e : srcVidDestVidMap.entrySet()) {
                DynamicObject rel = BusinessDataServiceHelper.newDynamicObject("gl_voucher_relation");
                rel.set("srcvoucherid",e.getKey());
                rel.set("destvoucherid",e.getValue());
                rel.set("createdate",now);
                rel.set("srcbook_id",srcBookId);
                rel.set("destbook_id",destBookId);
                rel.set("ruleid",rule.getLong("id"));
                relMap.put(e.getValue(),rel);
            }
            DynamicObjectType vchDType = voucherConvertUtil.getVoucherDT();
            // The vouchers are written directly first, so the save or submit operation below can
            // run against their ids.
            BusinessDataWriter.save(vchDType,destVoucherMap.values().toArray(new Object[0]));
            Long[] ids = destVoucherMap.keySet().toArray(new Long[0]);
            // A target status of "A" runs the save operation; any other value, including null,
            // runs submit.
            String vchStatus = rule.getString("targetstatus");

            OperateOption operateOption = OperateOption.create();

            operateOption.setVariableValue("isdap","true");
            operateOption.setVariableValue("sysvoucher", "true");
            operateOption.setVariableValue("isFirstOperation", "true");
            operateOption.setVariableValue("isdap", "true");
            OperationResult operationResult;
            String tipMsg;
            long saveOrSubmitStart = System.currentTimeMillis();
            if ("A".equalsIgnoreCase(vchStatus)){
                operationResult = OperationServiceHelper.executeOperate("save", "gl_voucher", ids, operateOption);
                tipMsg = ResManager.loadKDString("折算凭证保存失败：","SynBookVoucherService_8","fi-gl-mservice",new Object[0]);
            }
            else{
                operationResult = OperationServiceHelper.executeOperate("submit", "gl_voucher", ids, operateOption);
                tipMsg = ResManager.loadKDString("折算凭证提交失败：","SynBookVoucherService_9","fi-gl-mservice",new Object[0]);
            }
            long saveOrSubmitEnd = System.currentTimeMillis();
            logger.info("SynBookVoucherService saveOrSubmit cost: {} ms",saveOrSubmitEnd-saveOrSubmitStart);

            List<Object> succids = operationResult.getSuccessPkIds();
            // Each reported error is mapped through relMap to its source voucher, and the failing
            // destination id is collected for deletion.
            if (!operationResult.isSuccess()) {
                List<IOperateInfo> errs = operationResult.getAllErrorOrValidateInfo();
                Set<Object> failedVids = new HashSet<>(8);
                for (IOperateInfo err : errs) {
                    DynamicObject rel = relMap.get(err.getPkValue());
                    failedVids.add(err.getPkValue());
                    errorCache.put(rel.getLong("srcvoucherid"), tipMsg + err.getMessage());
                }
                // When the operation failed but reported no error infos, every id missing from the
                // success list counts as failed. It gets the operation's general message only if
                // no error was recorded for that voucher before.
                if(!operationResult.isSuccess() && errs.isEmpty()){
                    Arrays.stream(ids).filter(pk -> !succids.contains(pk)).forEach(pkFailed -> {
                        failedVids.add(pkFailed);
                        long srcVoucherID = relMap.get(pkFailed).getLong("srcvoucherid");
                        errorCache.putIfAbsent(srcVoucherID, tipMsg + operationResult.getMessage());
                    });
                }
                // 如果凭证处理失败，需要删除
                deleteFailedVouchers(vchDType,failedVids);
            }
            // Successes are recorded per destination book type, which is the key
            // getNoRelationSrcVchs uses to suppress the already-converted error for later rules.
            Long bookTypeid = destBook.getLong("bookstype.id");
            Set<Object> succsrcids = succeedCache.computeIfAbsent(bookTypeid,k->new HashSet<>(32));
            DynamicObject[] rels = new DynamicObject[succids.size()];
            int m=0;
            for (Object succid : succids) {
                rels[m++] = relMap.get(succid);
                succsrcids.add(relMap.get(succid).getLong("srcvoucherid"));
            }
            // Relation rows are saved only for successful destination vouchers.
            SaveServiceHelper.save(rels);
        }finally {
            // Releases only the locks that customMutex actually acquired. The list is empty when
            // validation was not skipped.
            DataMutex.create().batchRelease(allLockedInfoList);
        }
    }

    /**
     * 扩展字段添加到查询字段中，并更新{@link GlVoucherField}
     * @param selectFields 需要查询的字段
     * @param selectFieldList 需要查询的字段集合
     */
    private void appendSelectField(String selectFields, List<String> selectFieldList) {
        // Each entry extension field is appended to the query unless it is already selected or in
        // the non-related list. Skipped fields are also removed from glVoucherField, so the later
        // entry copy reads only columns that the query returns.
        if(glVoucherField != null){
            // 凭证分录字段
            List<EntryFieldInfo> allEntryFieldInfos = glVoucherField.getAllEntryFieldInfos();
            Iterator<EntryFieldInfo> iterator = allEntryFieldInfos.iterator();
            while(iterator.hasNext()){
                EntryFieldInfo entryFieldInfo = iterator.next();
                String fullName = entryFieldInfo.getFullName();
                if(selectFieldList.contains(fullName)
                        || VoucherStandardField.NOREL_ENTRY_PROPS.contains(fullName)){
                    iterator.remove();
                }else {
                    selectFieldList.add(fullName);
                }
            }
            // The pruned list is written back and persists in glVoucherField for the rest of this
            // run.
            glVoucherField.setAllEntryFieldInfos(allEntryFieldInfos);
        }
    }

    /**
     * Converts one source entry row into a new entry on the current destination voucher. The
     * account is set first, then local and original amounts, cash flow, dimensions, price,
     * quantity, unit, expiry date and extension fields. Helpers write problems to errorCache, and
     * any exception reaches the caller's loop, which drops the whole voucher.
     */
    private void dealSingleEntry(Row srcEntryRow, VoucherConvertInfo voucherConvertInfo, VoucherConvertUtil voucherConvertUtil, DynamicObject destBook) throws Exception {
        VoucherSummary voucherSummary = voucherConvertUtil.getDestVoucherSummary();
        Map<Long, DynamicObject> destAccIdDynMap = voucherConvertUtil.getDestAccIdDynMap();
        //创建一条新分录
        DynamicObject newEntry = voucherConvertUtil.createNewEntry();
        // 设置科目
        VoucherEntryConvertUtil.setAccount(newEntry,srcEntryRow,destAccIdDynMap,voucherConvertInfo,voucherSummary.srcVid,accDynCache,errorCache);
        // 设置本位币
        VoucherEntryConvertUtil.setLocal(newEntry,srcEntryRow,voucherConvertInfo,voucherSummary.srcVid,voucherSummary.bookDate,errorCache);
        // 设置原币
        VoucherEntryConvertUtil.setOri(newEntry,srcEntryRow,voucherConvertInfo);
        // 现金流量
        if (CashFlowItemHelper.permitDesignCashflowByPeriod(
                destBook.getLong(GLField.id_("cashinitperiod")),
                voucherConvertUtil.getDestVoucher().getLong(GLField.id_("period")))) {
            VoucherEntryConvertUtil.setMainAndSuppCf(newEntry, srcEntryRow,
                    voucherConvertInfo, voucherSummary.srcVid, voucherSummary.bookDate, errorCache);
        }
        // 核算维度
        VoucherEntryConvertUtil.setAssGrp(newEntry,srcEntryRow,voucherConvertInfo);
        // 单价、数量、计量单位
        VoucherEntryConvertUtil.setPriceQtyUnit(newEntry, srcEntryRow);
        // 到期日
        VoucherEntryConvertUtil.setExpireDate(newEntry,voucherSummary.bizDate);
        //设置扩展字段
        VoucherEntryConvertUtil.setOtherEntryFields(newEntry,srcEntryRow,voucherSummary.orgId,voucherSummary.periodId,glVoucherField);
        // Records the type of the mapped destination account on the voucher summary;
        // calcCFAndSuppCfByRate later branches on the summary's cash and profit-and-loss flags.
        voucherSummary.recordAccountType(newEntry.getDynamicObject("account"));
        //记录最大分录及本位币合计
        long destLocCurrencyId = voucherConvertInfo.getDestBook().getLocCurrency().getLong("id");
        // Tracks the largest entry and local-currency totals in destination local currency, for
        // the rounding and cash-flow steps after the loop.
        voucherSummary.recordMaxEntryAndTotal(srcEntryRow,newEntry,destLocCurrencyId,accDynCache);
    }

    /**
     * 创建目标凭证头并登记凭证汇总信息
     */
    private void initVoucherHead(long srcVid, Long destVid, VoucherConvertInfo voucherConvertInfo,
                                 VoucherConvertUtil voucherConvertUtil, Set<Long> srcAcctIds) throws Exception{
        // Copies the head of the source voucher loaded by the operation, then resets and retargets
        // it. If setDestVoucherValue throws, no summary is registered for the voucher.
        DynamicObject srcVoucher = vouchers.get(srcVid);
        // 创建destVoucher
        DynamicObject destVoucher = voucherConvertUtil.createDestVoucher(destVid,srcVoucher);
        setDestVoucherValue(destVoucher, srcVid, voucherConvertInfo);
        // The summary is keyed by destination id, which matches the fid values
        // calcCFAndSuppCfByRate later reads from the destination entries.
        voucherConvertUtil.getDestVoucherSummaryMap().put(destVid,new VoucherSummary(destVoucher,srcVid));
        voucherConvertUtil.initDestAccIdDynMap(srcAcctIds,voucherConvertInfo);
    }

    /**
     * Compares by value. With the 0 marker used by the callers, the first real id always counts as
     * a new voucher.
     */
    private boolean checkSameVoucher(long currentVoucherId, long vid) {
        return Objects.equals(currentVoucherId,vid);
    }

    /**
     * Turns the copied head into a fresh voucher for the destination book. Audit, post, cashier
     * and error fields are reset, the bill number is cleared, the status is set to "A", and the
     * source system, bill type and bill id are stored. Currency, book, org and book type come from
     * the destination book. The voucher type is matched by name, with a fallback to the book's
     * default type.
     */
    private void setDestVoucherValue(DynamicObject destVoucher, long srcVid, VoucherConvertInfo voucherConvertInfo) throws Exception{
        destVoucher.set("errorstatus","0");
        destVoucher.set("errormsg","");
        destVoucher.set("isreverse",Boolean.FALSE);
        destVoucher.set("billno",null);
        destVoucher.set("sourcesys_id","83bfebc8000017ac");
        destVoucher.set("sourcebilltype",voucherBosType);
        destVoucher.set("sourcebill",srcVid);
        destVoucher.set("sourcetype","a");
        //	凭证初始化创建人、审核人、过账人、出纳
        destVoucher.set("creator_id",userid);
        destVoucher.set("auditor",null);
        destVoucher.set("poster",null);
        destVoucher.set("cashier",null);
        destVoucher.set("ischeck", "a");
        //初始化创建日期、审核日期、过账日期
        destVoucher.set("createtime",new Date());
        destVoucher.set("auditdate",null);
        destVoucher.set("posttime",null);
        destVoucher.set("ispost",Boolean.FALSE);
        // Every converted voucher starts in status "A"; whether it stays saved or gets submitted
        // is decided later by the rule's target status.
        destVoucher.set("billstatus","A");

        DynamicObject newLocCurrency = voucherConvertInfo.getDestBook().getLocCurrency();
        long newLocCurrencyID = newLocCurrency.getLong("id");
        destVoucher.set("localcur",newLocCurrency);
        destVoucher.set("localcur_id", newLocCurrencyID);

        DynamicObject destBook = voucherConvertInfo.getDestBook().getBook();
        long destBookId = voucherConvertInfo.getDestBook().getBookId();
        destVoucher.set("book",destBook);
        destVoucher.set("book_id",destBookId);

        long destOrgId = voucherConvertInfo.getDestBook().getBookOrgId();
        DynamicObject destOrg = BusinessDataServiceHelper.loadSingle(destOrgId, "bos_org");
        destVoucher.set("org",destOrg);
        destVoucher.set("org_id", destOrgId);
        destVoucher.set("booktype",destBook.getDynamicObject("bookstype"));
        destVoucher.set("booktype_id",destBook.getLong("bookstype.id"));

        // The period is recomputed from the booked date only when the two books use different
        // period types; otherwise the copied period is kept.
        if(! voucherConvertInfo.isSamePeriodType()){
            DynamicObject period = GLUtil.getPeriodByDate(destVoucher.getDate("bookeddate"),
                    destBook.getLong("periodtype.id"), Boolean.FALSE);
            destVoucher.set("period",period);
            destVoucher.set("period_id",period.getLong("id"));
        }

        long srcBookOrgId = voucherConvertInfo.getSrcBook().getBookOrgId();
        String vchTypeName = destVoucher.getString("vouchertype.name");
        // The voucher type is looked up by name among the types visible to the source book's org,
        // cached per thread by getVchTypeNameDynMap.
        DynamicObject vouchertype = getVchTypeNameDynMap(srcBookOrgId).get(vchTypeName);

        if(vouchertype == null){
            // 取目标账簿的默认凭证类型
            vouchertype = BusinessDataServiceHelper.loadSingleFromCache(destBook.getLong("defaultvouchertype_id"),
                    "gl_vouchertype",String.join(",","number","name","isdefault","islimitmultdc"));
        }
        // With neither a same-name type nor a default type, the error is stored and thrown.
        // initVoucherHead's caller catches it and skips the voucher.
        if(vouchertype == null) {
            String errorMsg = String.format(ResManager.loadKDString("目标账簿不存在同名凭证类型[%s]，也未设置账簿默认凭证类型", "SynBookVoucherService_3", GLApp.instance.mServiceModule(), new Object[0]), vchTypeName);
            errorCache.put(srcVid, errorMsg);
            throw new Exception(errorMsg);
        }
        destVoucher.set("vouchertype",vouchertype);
        destVoucher.set("vouchertype_id",vouchertype.getPkValue());
    }

    /**
     * 按目标本位币金额比例重算目标凭证分录的主表、附表现金流金额
     */
    private void calcCFAndSuppCfByRate(Map<Object,VoucherSummary> destVoucherSummaryMap, DynamicObject destLocCurrency){
        // Reads the destination entries back from the database, grouped by voucher id (fid), and
        // recomputes main and supplementary cash-flow amounts from the summaries. The changes are
        // queued as batch updates, and finally each voucher's rounding difference is pushed onto
        // its largest entry.
        DataSet
                destEntriesDS = VoucherEntryDBHelper.getDestVoucherEntries(destVoucherSummaryMap.keySet());
        // These maxima are reset for each voucher and pick the entry with the largest absolute
        // recomputed amount.
        BigDecimal maxSuppCfAmount = BigDecimal.ZERO,
                maxMainCfAmount = BigDecimal.ZERO;
        BatchUpdateEntriesUtil batchUpdateEntriesUtil = new BatchUpdateEntriesUtil();
        long currentVid=0L,vid;
        VoucherSummary voucherSummary=null;
        //一条条查询
        while(destEntriesDS.hasNext()){
            Row entryRow = destEntriesDS.next();
            vid = entryRow.getLong("fid");
            if(! checkSameVoucher(currentVid,vid)) {
                currentVid = vid;
                voucherSummary = destVoucherSummaryMap.get(vid);
                maxSuppCfAmount = BigDecimal.ZERO;
                maxMainCfAmount = BigDecimal.ZERO;
            }

            long entryid = entryRow.getLong("fentryid");
            long account = entryRow.getLong("faccountid");
            DynamicObject acct = accDynCache.get(account);

            long maincfitemId=entryRow.getLong("fmaincfitemid");
            BigDecimal mainCfAmount = entryRow.getBigDecimal("fmaincfamount");
            BigDecimal suppCfAmount = entryRow.getBigDecimal("fsuppcfamount");
            String direction="";
            boolean isdealactivity=false;
            // A cash-flow item id of 0 means the entry has no main item, so direction stays empty
            // and the item is treated as non-operating.
            if(maincfitemId != 0L){
                DynamicObject maincfitem = BusinessDataServiceHelper.loadSingleFromCache(maincfitemId, "gl_cashflowitem",
                        "isdealactivity,direction");
                isdealactivity = maincfitem.getBoolean("isdealactivity");
                direction = maincfitem.getString("direction");
            }

            if(null==voucherSummary){
                throw new RuntimeException("voucherSummary is null");
            }

            BigDecimal cashLocalAmount =voucherSummary.cashLocalAmount;
            BigDecimal newMainCfAmount = null;
            // 分录是现金科目，跳过不处理
            if (! GLUtil.isCashAcct(acct) && cashLocalAmount.compareTo(BigDecimal.ZERO) != 0){
                BigDecimal newCashLocalAmount = voucherSummary.newCashLocalAmount;

                // Worked example: main amount 300 and cash local 1000 give a rate of 0.3. A new
                // cash local of 2150.55 then gives 645.165, which rounds to 645.17 at precision 2.
                BigDecimal rate = (mainCfAmount!=null && mainCfAmount.compareTo(BigDecimal.ZERO) != 0)
                        ? mainCfAmount.divide(cashLocalAmount, 15, RoundingMode.HALF_UP)
                        : BigDecimal.ZERO;

                newMainCfAmount = newCashLocalAmount.multiply(rate).setScale(destLocCurrency.getInt("amtprecision"),
                        RoundingMode.HALF_UP);

                if(null!=newMainCfAmount) {
                    // Outflow items, direction "o", lower the running total and all others raise
                    // it, so the total is comparable with the voucher's new cash local amount.
                    if ("o".equals(direction)) {
                        //负号
                        voucherSummary.newMainCfAmountTotal = voucherSummary.newMainCfAmountTotal.subtract(newMainCfAmount);
                    }else {
                        voucherSummary.newMainCfAmountTotal = voucherSummary.newMainCfAmountTotal.add(newMainCfAmount);
                    }
                    // 更大金额分录
                    if(maxMainCfAmount.compareTo(newMainCfAmount.abs()) < 0){
                        // 新处理的金额更大就更新
                        maxMainCfAmount = newMainCfAmount.abs();
                        voucherSummary.maxLocalMaincfEntry.setMainCfInfo(vid,entryid,acct,newMainCfAmount,direction,isdealactivity);
                    }
                }

            }

            BigDecimal newSuppcfAmount = null;
            //有附表项目的非现金科目分录处理
            if (entryRow.getLong("fsuppcfitemid") != 0L && ! GLUtil.isCashAcct(acct)){
                if(voucherSummary.isHasCash){
                    if(GLUtil.isPLAcct(acct)&&!isdealactivity){//损益类科目非经营类现金流
                        //借方本币-贷方本币
                        newSuppcfAmount = entryRow.getBigDecimal("flocaldebit").subtract(entryRow.getBigDecimal("flocalcredit"));
                    }else if(!GLUtil.isPLAcct(acct)&&isdealactivity){//非损益类科目经营类现金流
                        // These branches use the row's stored main amount, not newMainCfAmount
                        // computed above.
                        if ("o".equals(direction)){
                            //“-”主现金流金额
                            if(mainCfAmount!=null){
                                newSuppcfAmount = mainCfAmount.negate();
                            }
                        }else {
                            newSuppcfAmount = mainCfAmount;
                        }
                    }
                }else if (!voucherSummary.isHasCash && !voucherSummary.isHasPL && voucherSummary.isNoCashAndPL){
                    // Entries without a supplementary amount are left unchanged in this case.
                    if(suppCfAmount.compareTo(BigDecimal.ZERO)!=0){
                        newSuppcfAmount = entryRow.getBigDecimal("flocaldebit").subtract(entryRow.getBigDecimal("flocalcredit"));
                    }
                }else if(!voucherSummary.isHasCash && voucherSummary.isHasPL && voucherSummary.isNoCashAndPL){
                    //按比例计算辅助现金
                    //原凭证中的辅助现金总金额
                    BigDecimal cashSuppcfAmount = voucherSummary.cashSuppcfAmount;
                    //比率
                    //公式：辅助金额/原凭证中的辅助现金总金额;
                    BigDecimal rate = (suppCfAmount!=null && suppCfAmount.compareTo(BigDecimal.ZERO) != 0)
                            ? suppCfAmount.divide(cashSuppcfAmount, 15, 4)
                            : BigDecimal.ZERO;
                    //生成新凭证的现金总额
                    BigDecimal newcashSuppcfAmount=voucherSummary.newcashSuppcfAmount;
                    //生成的辅助现金=生成新凭证的现金总额*比率
                    newSuppcfAmount=newcashSuppcfAmount.multiply(rate).setScale(destLocCurrency.getInt("amtprecision"),
                            4);
                    voucherSummary.newSuppcfAmountTotal=voucherSummary.newSuppcfAmountTotal.add(newSuppcfAmount) ;

                    if(maxSuppCfAmount.compareTo(newSuppcfAmount.abs()) < 0){
                        // 新处理的金额更大就更新
                        maxSuppCfAmount = newSuppcfAmount.abs();
                        voucherSummary.maxLocalSuppcfEntry.setSuppCfInfo(vid,entryid,newSuppcfAmount);
                    }
                }

                // When this entry is also the largest main cash-flow entry, its new supplementary
                // amount is remembered, because the rounding adjustment below may rewrite it.
                if(null!=newSuppcfAmount
                        && Objects.equals(entryid,voucherSummary.maxLocalMaincfEntry.entryId)){
                    voucherSummary.maxLocalMaincfEntry.suppcfamount = newSuppcfAmount;
                }

            }
            // Queues this entry with whatever values were computed, which may be null for either
            // amount.
            batchUpdateEntriesUtil.addToBatchUpdateEntries(vid,entryid,newMainCfAmount,newSuppcfAmount);
        }
        batchUpdateEntriesUtil.lastBatchUpdate();
        // Per voucher: if the recomputed main total is non-zero and differs in absolute value from
        // the new cash local amount, the difference goes onto the largest entry. Example: new cash
        // 1000 and total 999.99 give a difference of 0.01, and an inflow entry of 600 becomes
        // 600.01. For an "o" entry the difference is subtracted, which moves the signed total by
        // the same amount.
        for(VoucherSummary vchSummary : destVoucherSummaryMap.values()){
            //新处理后的主现金流金额合计
            BigDecimal newMainCfAmountTotal = vchSummary.newMainCfAmountTotal;
            BigDecimal newCashLocalAmount = vchSummary.newCashLocalAmount;
            if(newMainCfAmountTotal != null
                    && newMainCfAmountTotal.compareTo(BigDecimal.ZERO) != 0
                    && newMainCfAmountTotal.abs().compareTo(newCashLocalAmount.abs()) != 0
                    && null != vchSummary.maxLocalMaincfEntry.entryId){
                //新凭证现金与主现金流合计的差异
                BigDecimal sub = newCashLocalAmount.subtract(newMainCfAmountTotal);
                //最大分录的主现金流
                BigDecimal maincfamount = vchSummary.maxLocalMaincfEntry.maincfamount;
                //尾差计入最大分录的主现金流
                BigDecimal newmaincfamount;
                //对应辅助现金
                BigDecimal newSuppcfAmount = null;
                if("o".equals(vchSummary.maxLocalMaincfEntry.maincfitemDirection)){
                    newmaincfamount=maincfamount.subtract(sub);
                }else{
                    newmaincfamount=maincfamount.add(sub);
                }
                // If the adjusted entry is a non-profit-and-loss operating entry in a voucher with
                // cash, its supplementary amount follows the new main amount, signed as in the
                // loop. The supplementary total is then corrected by swapping the old value for
                // the new one.
                if(vchSummary.maxLocalMaincfEntry.suppcfamount!=null){
                    DynamicObject acct = vchSummary.maxLocalMaincfEntry.account;
                    boolean isdealactivity=vchSummary.maxLocalMaincfEntry.maincfitemIsdealactivity;
                    String direction=vchSummary.maxLocalMaincfEntry.maincfitemDirection;;
                    if(!GLUtil.isCashAcct(acct)&& vchSummary.isHasCash){
                        if(!GLUtil.isPLAcct(acct)&&isdealactivity){//非损益类科目经营类现金流

                            if ("o".equals(direction)){
                                newSuppcfAmount = newmaincfamount.negate();
                            }else{
                                newSuppcfAmount = newmaincfamount;
                            }
                            vchSummary.newSuppcfAmountTotal=vchSummary.newSuppcfAmountTotal.subtract(vchSummary.maxLocalMaincfEntry.suppcfamount)
                                    .add(newSuppcfAmount);
                        }
                    }
                }

                batchUpdateEntriesUtil.addToBatchUpdateEntries(vchSummary.maxLocalMaincfEntry.id, vchSummary.maxLocalMaincfEntry.entryId,newmaincfamount,newSuppcfAmount);
            }

            BigDecimal newSuppcfAmountTotal = vchSummary.newSuppcfAmountTotal;
            BigDecimal cashSuppcfAmount = vchSummary.newcashSuppcfAmount;
            //原凭证无现金，有损益类与辅助现金
            if(!vchSummary.isHasCash && vchSummary.isHasPL && vchSummary.isNoCashAndPL
                    && newSuppcfAmountTotal.compareTo(BigDecimal.ZERO) != 0
                    && newSuppcfAmountTotal.abs().compareTo(cashSuppcfAmount.abs()) != 0
                    && null != vchSummary.maxLocalSuppcfEntry.entryId){
                //辅助现金尾差
                BigDecimal  sup = cashSuppcfAmount.subtract(newSuppcfAmountTotal);
                //尾差计入最大辅助现金流分录
                BigDecimal newSuppcfAmount = vchSummary.maxLocalSuppcfEntry.suppcfamount.add(sup);
                batchUpdateEntriesUtil.addToBatchUpdateEntries(vchSummary.maxLocalSuppcfEntry.id, vchSummary.maxLocalSuppcfEntry.entryId,null,newSuppcfAmount);
            }

            // Flushes the queued updates once per voucher after its adjustments.
            batchUpdateEntriesUtil.lastBatchUpdate();
        }
    }

    /**
     * 筛选尚未折算到目标账簿的原凭证，已折算过的记录错误
     */
    private Set<Object> getNoRelationSrcVchs(DynamicObject destBook, List<Object> srcVchIDs,Map<Long,Set<Object>> succeedCache){
        // Finds which candidates already have a relation to this destination book. Those are
        // removed from the returned set and get an already-generated error. The error is not
        // recorded when the same run already converted the voucher to that book type through an
        // earlier rule.
        DataSet srcidSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_voucher_relation", "srcvoucherid",
                new QFilter[]{new QFilter("destbook", "=", destBook.getPkValue()), new QFilter("srcvoucherid", "in", srcVchIDs)}, null);
        Set<Object> hasVched=new HashSet<>(4);
        for (Row row : srcidSet) {
            hasVched.add(row.get("srcvoucherid"));
        }
        Set<Object> bookVL = new HashSet<>(srcVchIDs);
        bookVL.removeAll(hasVched);
        Set<Object> suids = succeedCache.get(destBook.getLong("bookstype.id"));
        for (Object vchedid : hasVched) {
            if(suids != null && suids.contains(vchedid)){
                continue;
            }
            errorCache.put((Long) vchedid,String.format(ResManager.loadKDString("已生成过账簿[%s]的折算凭证","SynBookVoucherService_16","fi-gl-mservice",new Object[0]),destBook.getString("bookstype.name")));
        }
        return bookVL;
    }

    /**
     * 将errorCache中的错误写入操作结果
     * @param ids
     * @return
     * @throws Exception
     */
    @Override
    public OperationResult excute(Object[] ids) throws Exception {
        // Each cached error becomes an error info whose message is "billNo:error". The id is also
        // removed from the success list, so a voucher with any recorded error is reported as
        // failed even if parts of it were processed.
        OperationResult sr = super.excute(ids);
        if(! errorCache.isEmpty()){
            for (Map.Entry<Long, String> me : errorCache.entrySet()) {
                OperateErrorInfo eo = new OperateErrorInfo();
                eo.setPkValue(me.getKey());
                eo.setMessage(idAndNo.get(me.getKey())+":"+me.getValue());
                eo.setTitle(getOpName());
                eo.setErrorLevel(ErrorLevel.Error.toString());
                sr.addErrorInfo(eo);
                sr.getSuccessPkIds().remove(me.getKey());
            }
        }

        return sr;
    }

    private void groupByBook(DynamicObject[] voucherArr){
        // Fills the source voucher cache, the bill numbers and the per-book id sets. A voucher
        // that appears twice lands once in its book's set.
        for (DynamicObject dy : voucherArr) {
            vouchers.put(dy.getLong("id"),dy);
            idAndNo.put(dy.getLong("id"),dy.getString("billno"));
            long bookID = dy.getLong("book.id");
            bookIdVchIdMap.putIfAbsent(bookID,new HashSet<>());
            Set<Long> vchids = bookIdVchIdMap.get(bookID);
            vchids.add(dy.getLong("id"));
        }
    }

    private void cacheSrcBook(Set<Long> srcBookIds){
        // Keys from the loaded map are turned into Long through their string form, so lookups by
        // long book id work.
        Map<Object, DynamicObject> bookIdDynMap = BusinessDataServiceHelper.loadFromCache(srcBookIds.toArray(), "gl_accountbook");
        bookDynCache.putAll(bookIdDynMap.entrySet().stream().collect(Collectors.toMap(x -> Long.valueOf(x.getKey().toString()), Map.Entry::getValue)));
    }

    /**
     * Collects rules visible to the org as base data and enabled. When the real-time option is
     * present, only rules with the "ontime" execution way are kept. Target book types are limited
     * to the selected type or, without one, to the types of the org's own books.
     */
    private DynamicObject[] getRules(long orgId){
        QFBuilder ruleFilterBuilder = new QFBuilder();
        ruleFilterBuilder.add(BaseDataServiceHelper.getBaseDataFilter("gl_voucher_rulecondition", orgId));
        ruleFilterBuilder.add("enable", "=", Boolean.TRUE);
        //实时执行
        boolean realTime = getOption().containsVariable(SynVoucherSchema.INSTANCE.Option_RealTime.toTypeName());
        if(realTime){
            ruleFilterBuilder.add(RULE_SCHEMA.exeWay.toFilter("ontime"));
        }
        if(selectDestBookTypeId > 0){
            ruleFilterBuilder.add("targetaccbooktype.fbasedataid","=",selectDestBookTypeId);
        }else {
            Set<Long> booktypeIds = BusinessDataServiceHelper.loadFromCache("gl_accountbook", AccountBook.id("bookstype"),
                            new QFBuilder("org.id","=",orgId).toArray()).values().stream().map(dyn -> dyn.getLong(AccountBook.id("bookstype")))
                    .collect(Collectors.toSet());
            ruleFilterBuilder.add("targetaccbooktype.fbasedataid", "in", booktypeIds);
        }
        DynamicObject[] ruleDyns = BusinessDataServiceHelper.load("gl_voucher_rulecondition",
                "voucherfilterjson,targetaccbooktype.id,targetstatus,entrymerge,org.id,createorg.id,ismergeentry",
                ruleFilterBuilder.toArray());
        return ruleDyns;
    }
    /**
     * Without a filter JSON, or with a filter that has no rows, every voucher of the book matches.
     * Otherwise the rule's filter is applied to gl_voucher together with an id restriction, so
     * only this book's vouchers can be returned.
     */
    private List<Object> filterByRule(Set<Long> vchids,DynamicObject rule){
        List<Object> validVoucherpkList = new ArrayList<>(vchids);
        String filterJson = rule.getString("voucherfilterjson");
        if(filterJson != null && ! filterJson.trim().equals("")){
            FilterCondition filterCondition = SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
            if(filterCondition != null && filterCondition.getFilterRow().size() > 0){
                FilterBuilder filterBuilder = new FilterBuilder(voucherMainEntityType, filterCondition);
                filterBuilder.buildFilter();
                QFilter qFilter = filterBuilder.getQFilter();
                QFilter idFilter = new QFilter("id","in",vchids);
                validVoucherpkList =  QueryServiceHelper.queryPrimaryKeys("gl_voucher", new QFilter[] { qFilter,idFilter }, null, -1);
            }
        }
        return validVoucherpkList;
    }

    /**
     * Example: null or "A" returns true; "B" returns false.
     */
    private boolean checkIsMerge(String ismergeentry){
        return ismergeentry == null || ismergeentry.equals("A");
    }

    /**
     * Reads the debit/credit, description and price switches from the rule's JSON. When merging is
     * off or the JSON is blank, a default option is returned.
     */
    private EntryMergeOption initEntryMergeOption(boolean isMergeEntry, String mergeJson){
        EntryMergeOption entryMergeOption = new EntryMergeOption();
        if (isMergeEntry) {
            if(StringUtils.isNotBlank(mergeJson)){
                Map entryMap = SerializationUtils.fromJsonString(mergeJson, Map.class);
                entryMergeOption.setDcMerge((Boolean)entryMap.get("dcdiff"));
                entryMergeOption.setDescriptionMerge((Boolean)entryMap.get("despdiff"));
                entryMergeOption.setPriceMerge((Boolean)entryMap.get("pricediff"));
            }
        }
        return entryMergeOption;
    }

    /**
     * Loads the org's books whose book type is in the target set and whose type's account type is
     * deputy, so a rule never targets a main book. They are added to bookDynCache as well.
     */
    private Map<Object, DynamicObject> loadTargetBooks(DynamicObject rule, long orgId){
        Set<Long> targetBookTypeIdSet;
        if(selectDestBookTypeId > 0){
            targetBookTypeIdSet = new HashSet<>(Collections.singleton(selectDestBookTypeId));
        }else {
            targetBookTypeIdSet = rule.getDynamicObjectCollection("targetaccbooktype").stream().map(x -> x.getLong("fbasedataid_id")).collect(Collectors.toSet());
        }
        QFBuilder bookFilterBuilder = new QFBuilder();
        bookFilterBuilder.add("org", "=", orgId);
        bookFilterBuilder.add("bookstype", "in", targetBookTypeIdSet);
        bookFilterBuilder.add("bookstype.accounttype", "=", AccountBooksType.DEPUTY_BOOK.getValue());
        Map<Object, DynamicObject> targetBookDynMap = BusinessDataServiceHelper.loadFromCache("gl_accountbook", bookFilterBuilder.toArray());
        bookDynCache.putAll(targetBookDynMap.entrySet().stream().collect(Collectors.toMap(x -> Long.valueOf(x.getKey().toString()), Map.Entry::getValue)));
        return targetBookDynMap;
    }

    /**
     * 按目标账簿对原凭证加锁，加锁失败的记录错误
     */
    private void customMutex(List<Object> validVoucherpkList, long destBookID,
                             List<Map<String, Object>> allLockedInfoList,String bookstypeName) {
        // One lock per voucher, grouped by destination book id, so the same voucher can be locked
        // separately for different destination books.
        List<Map<String, Object>> lockInfoList = validVoucherpkList.stream().map(srcVch -> {
            Map<String, Object> lockInfo = new HashMap<>();
            lockInfo.put("dataObjId", srcVch.toString());
            lockInfo.put("operationKey", this.getOperationContext().getOperationKey());
            lockInfo.put("entityKey", SynVoucherSchema.INSTANCE.entity);
            lockInfo.put("groupId", destBookID + "");
            return lockInfo;
        }).collect(Collectors.toList());
        // Returns voucher id mapped to whether that lock was obtained.
        Map<String, Boolean> batchRequired = DataMutex.create().batchrequire(lockInfoList);
        batchRequired.forEach((pk,isSuccess)->{
            // Acquired locks are remembered for release in dealBySingleDestBook's finally block; a
            // lock that was refused gets an error for that voucher instead.
            if(isSuccess){
                Map<String, Object> lockInfo = new HashMap<>();
                lockInfo.put("dataObjId", pk);
                lockInfo.put("operationKey", this.getOperationContext().getOperationKey());
                lockInfo.put("entityKey", SynVoucherSchema.INSTANCE.entity);
                lockInfo.put("groupId", destBookID + "");
                allLockedInfoList.add(lockInfo);
            }else {
                if(DebugTrace.enable()){
                    logger.info("vch id %s is on syn.",pk);
                }
                errorCache.put(Long.parseLong(pk), ResManager.loadKDString("正在协同到账簿【】，无需重复协同。","SynBookVoucherService_15","fi-gl-mservice",bookstypeName));
            }
        });
    }

    /**
     * Voucher types visible to the org, keyed by name and cached for the thread under an
     * org-specific key. If two types share a name, the one read later wins.
     */
    @SuppressWarnings("unchecked")
    private Map<String,DynamicObject> getVchTypeNameDynMap(long orgId){

        return (Map<String, DynamicObject>) ThreadCache.get("SynBookVoucherService_getAllVoucherTypes_"+orgId,()->{
            QFilter vchTypeFilter = BaseDataServiceHelper.getBaseDataFilter("gl_vouchertype", orgId);

            Map<Object, DynamicObject> vchTypeDynMap = BusinessDataServiceHelper.loadFromCache("gl_vouchertype",
                    vchTypeFilter.toArray());
            return vchTypeDynMap.values().stream().collect(Collectors.toMap(x->x.getString("name"), x -> x, (oldVal, newVal) -> newVal));
        });
    }

    /**
     * Deletes entry rows by destination voucher id. It is used when merging fails after the
     * entries were already written.
     */
    private void deleteFailedVoucherEntriesInException(Set<Object> destVids) {
        String sqlTag = "deleteFailedVoucherEntriesInException";
        VoucherEntryDBHelper.deleteEntryById(destVids, sqlTag);
    }

    /**
     * An empty set does nothing. Otherwise the vouchers are deleted in a required transaction; any
     * failure marks the transaction for rollback, is logged and is rethrown.
     */
    private void deleteFailedVouchers(DynamicObjectType vchDType,Set<Object> failedVids) {
        if(CollectionUtils.isEmpty(failedVids)){
            return;
        }
        logger.info("deleteFailedVouchers failedVids: {}",failedVids);
        try(TXHandle h = TX.required("deleteFailedVouchers")) {
            try{
                BusinessDataWriter.delete(vchDType, failedVids.toArray(new Object[0]));
            }catch (Throwable e){
                h.markRollback();
                logger.error("deleteFailedVouchers error, failedVids: {}", failedVids,e);
                throw e;
            }
        }
    }
}
