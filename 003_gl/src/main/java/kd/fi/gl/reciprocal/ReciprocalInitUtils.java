/*
 * Builds the opening data for reciprocal (往来) accounts. Opening amounts come either from the
 * account balance table or from the gl_initacccurrent init table, and are summed per account,
 * currency and flex dimension so both sources share one row layout. Init rows are turned into
 * gl_acccurrent records, or refreshed into them, and each new record id is written back to its
 * init row as the link between the two. Helper queries resolve assist-group and currency names,
 * build the filter for reciprocal leaf accounts, and join each such account with its end-init
 * state and the begin date of that period.
 */
package kd.fi.gl.reciprocal;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.gl.accountref.utils.BalanceTransferUtils;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.constant.ReciprocalInitField;
import kd.fi.gl.report.ReportUtils;
import kd.fi.gl.util.FlexUtils;
import kd.fi.gl.util.GLUtil;

import org.apache.commons.lang3.tuple.Triple;

/**
 * All members are static and share only the load cap and the logger, so no setup or call order is
 * needed before using any method.
 */
public class ReciprocalInitUtils {

    // 加载往来初始化单据时的最大数据条数
    private final static int MAXDATA = 5000;

    private final static Log logger = LogFactory.getLog(ReciprocalInitUtils.class);


    /**
     * 在科目余额表中取往来科目的期初余额，不按往来维度汇总。
     * @param accountBookInfo
     * @param account
     * @param assIdSet
     * @param periodId
     * @param currencyIds
     * @return
     */
    public static DataSet getBalanceNoAccheck(AccountBookInfo accountBookInfo, DynamicObject account, Set<Long> assIdSet, Long periodId, Long[] currencyIds) {
        // 如果账簿未结束初始化，直接返回空
        if (!accountBookInfo.isIsendinit()) {
            // The empty data set has the same five columns and types as the selector below, so
            // callers can process it like a real result.
            return genNullBalance();
        }

        // 科目余额
        String selector = "account,currency,assgrp,beginfor,beginlocal";
        // Unlike the four-argument overload, this one narrows the query to the caller's assist
        // group ids and currency ids instead of passing null for both.
        QueryParam balParam = new QueryParam();
        balParam.setAssGrpIds(assIdSet);
        balParam.setSumAssgrp(true);
        balParam.setOnlyLeafAcctBal(true);
        balParam.setCurrencyIds(currencyIds);


        // Filters by the account's own id. queryReciprocalInitDataSet matches on masterid instead.
        QFilter accountFilter = new QFilter("id", "=", account.get("id"));
        balParam.setAccountFilter(accountFilter);

        //在科目余额表取往来科目的期初余额
        DataSet balanceDs = BalanceQueryExecutor.getInstance().getBalance(selector,
            new Long[] {accountBookInfo.getOrgId()},
            accountBookInfo.getBookTypeId(),
            accountBookInfo.getAccountTableId(),
            periodId, periodId, balParam);

        // Start and end period are both periodId, so the data set covers one period only; beginfor
        // and beginlocal carry its opening amounts.
        return balanceDs;
    }

    /**
     * 在余额表动态ORM中取的未结金额的dataset
     * @param accountBookInfo
     * @param account
     * @param periodId
     * @param accheckFlexField
     * @param entityName
     * @return
     */
    public static DataSet getDynamicOrmDataSet(AccountBookInfo accountBookInfo, DynamicObject account,Long periodId,List<String> accheckFlexField, String entityName) {
        // Start time for the cost log written just before the return.
        long tick = System.currentTimeMillis();

        // Defaults fit gl_initacccurrent columns. Only the exact name "gl_balance" switches to the
        // balance columns; any other entityName reads the init table.
        String forField="amountfor";
        String localField="amountlocal";

        DataSet dataSet = null;
        if ("gl_balance".equals(entityName)) {
            forField="beginfor";
            localField="beginlocal";
            dataSet = getBalanceNoAccheck(accountBookInfo, account,periodId,accheckFlexField);
        }else {
            dataSet = queryReciprocalInitDataSet(accountBookInfo, account, accheckFlexField);
        }

        // Group keys are account, currency and then each flex field, hence the capacity of size
        // plus two.
        List<String> groupByField = new ArrayList<>(accheckFlexField.size()+2);
        groupByField.add("account");
        groupByField.add("currency");
        groupByField.addAll(accheckFlexField);

        List<String> orderByField = new ArrayList<>(accheckFlexField.size()+1);
        orderByField.add("currency");
        orderByField.addAll(accheckFlexField);

        List<String> selectField = new ArrayList<>(accheckFlexField.size()+4);
        selectField.add("account");
        selectField.add("currency");
        selectField.add(forField);
        selectField.add(localField);
        selectField.addAll(accheckFlexField);

        // Summing per group collapses duplicates. For example, two init rows with the same
        // account, currency and flex values and amountfor 100 and 50 become one row with 150. The
        // assgrp column is dropped because it is neither a key nor summed.
        dataSet = dataSet.groupBy(groupByField.toArray(new String[0])).sum(forField).sum(localField).finish();
        // The account is fixed by the upstream filters, so only currency and the flex fields
        // decide row order.
        dataSet = dataSet.orderBy(orderByField.toArray(new String[0]));
        // The final layout is always account, currency, the two amount columns, then the flex
        // fields. The amount column names still differ by source: beginfor/beginlocal versus
        // amountfor/amountlocal.
        dataSet = dataSet.select(selectField.toArray(new String[0]));

        logger.info("endreciprocalinit getDynamicOrmDataSet of {} cost:{}ms", entityName,System.currentTimeMillis()-tick);
        return dataSet;
    }


    /**
     * 生成余额表dataset
     * @param accountBookInfo
     * @param account
     * @param periodId
     * @param accheckFlexField
     * @return
     */
    public static DataSet getBalanceNoAccheck(AccountBookInfo accountBookInfo, DynamicObject account, Long periodId, List<String> accheckFlexField) {
        // Unlike the five-argument overload, the selector has no assgrp; the flex field columns
        // from FlexUtils are appended to it instead.
        String selector = "account,currency,beginfor,beginlocal";
        QueryParam balParam = new QueryParam();
        // Passes null for the assist group ids and currency ids, where the other overload passes
        // the caller's sets.
        balParam.setAssGrpIds(null);
        balParam.setSumAssgrp(true);
        balParam.setOnlyLeafAcctBal(true);
        balParam.setCurrencyIds(null);

        // Same account id filter as the other overload, so the balance rows belong to this one
        // account version.
        QFilter accountFilter = new QFilter("id", "=", account.get("id"));
        balParam.setAccountFilter(accountFilter);

        // The triple supplies three parts: the left is a dynamic entity type carrying the flex
        // fields, the middle is the filters for them, and the right is the field names to select.
        // Each part is used once below.
        Triple<MainEntityType,List<QFilter>, List<String>> entityTriple = FlexUtils.buildDynamicORMAssistOnBalance(accheckFlexField, "gl_balance", true);
        balParam.setBalEntityType(entityTriple.getLeft());

        // Flex filters go in as custom filters beside the account filter.
        List<QFilter> customFiter = new ArrayList<>(accheckFlexField.size());
        customFiter.addAll(entityTriple.getMiddle());
        balParam.setCustomFilter(customFiter);

        // One period again (periodId to periodId), queried for the book's single org, book type
        // and account table.
        DataSet ds = BalanceQueryExecutor.getInstance().getBalance(selector + ","+Joiner.on(",").join(entityTriple.getRight()),new Long[] {accountBookInfo.getOrgId()},
            accountBookInfo.getBookTypeId(), accountBookInfo.getAccountTableId(), periodId, periodId, balParam);

        return ds;
    }

    /**
     * 查询gl_initacccurrent的数据
     * @param accountBookInfo
     * @param account
     * @param accheckFlexField
     * @return
     */
    public static DataSet queryReciprocalInitDataSet(AccountBookInfo accountBookInfo, DynamicObject account,List<String> accheckFlexField) {

        // Registering the dynamic type under gl_initacccurrent makes this ORM query see the flex
        // field columns built by FlexUtils.
        ORM orm = ORM.create();
        Triple<MainEntityType, List<QFilter>, List<String>> entityTriple = FlexUtils.buildDynamicORMAssistOnBalance(accheckFlexField, "gl_initacccurrent", true);
        orm.setDataEntityType("gl_initacccurrent",entityTriple.getLeft());

        QFilter orgFilter = new QFilter("org", "=", accountBookInfo.getOrgId());
        QFilter bookTypeFilter = new QFilter("booktype", "=", accountBookInfo.getBookTypeId());
        // Matching on masterid picks up init rows for every account version that shares the
        // master, not just this id.
        QFilter acctFilter = new QFilter("account.masterid", "=", account.getLong("masterid"));
        List<QFilter> filters = new ArrayList<>(3 + accheckFlexField.size());
        filters.add(orgFilter);
        filters.add(bookTypeFilter);
        filters.add(acctFilter);
        filters.addAll(entityTriple.getMiddle());

        // account.masterid is aliased to account so that the grouping in getDynamicOrmDataSet
        // finds an "account" column for either source.
        String selectFields = "account.masterid account, currency, assgrp, amountfor, amountlocal,"+Joiner.on(",").join(entityTriple.getRight());
        DataSet ds = orm.queryDataSet(ReportUtils.class.getName() + "/", "gl_initacccurrent", selectFields, filters.toArray(new QFilter[0]));
        return ds;
    }

    /**
     * 用来生成数据条数为0的返回值
     * @return
     */
    private static DataSet genNullBalance() {
        // Names and types mirror the selector of the five-argument getBalanceNoAccheck. Any change
        // there has to be made here as well, or callers would see different columns.
        RowMeta meta = RowMetaFactory.createRowMeta(
            new String[] {"account", "currency", "assgrp", "beginfor", "beginlocal"},
            new DataType[] {DataType.LongType, DataType.LongType, DataType.LongType, DataType.BigDecimalType, DataType.BigDecimalType});

        // No rows are added, so the built data set is empty.
        DataSetBuilder builder = Algo.create("ReciprocalInitUtils.genNullBalance").createDataSetBuilder(meta);
        return builder.build();
    }

    /**
     * 根据期初表初始化未结单据
     * @param account
     * @param accountBookInfo
     * @param orgFilter
     * @param bookTypeFilter
     * @param acctTblId
     * @return
     */
    public static List<DynamicObject> buildReciprocalRecordFromInit(DynamicObject account, AccountBookInfo accountBookInfo, QFilter orgFilter, QFilter bookTypeFilter, Long acctTblId) {
        // 查询往来科目初始化单据
        QFilter acctFilter = new QFilter("account.masterid", "=", account.getLong("masterid"));
        // Only init rows not yet linked to a record (reciprocalrecord 0) are loaded, so a rerun
        // does not create duplicate records for rows already processed.
        QFilter recordIsNullFilter = new QFilter("reciprocalrecord", "=", 0L);
        String selectFields = "account, currency, assgrp, amountfor, amountlocal, bizdate, deadlinedate, bizbillno, description, reciprocalrecord";
        // At most MAXDATA rows per call; with no matches the array is empty and the loop below
        // does nothing.
        DynamicObject[] reciprocalInitArray = BusinessDataServiceHelper.load("gl_initacccurrent", selectFields, new QFilter[] {acctFilter, orgFilter, bookTypeFilter, recordIsNullFilter}, null, MAXDATA);
        List<DynamicObject> reciprocalRecordList = new ArrayList<>(reciprocalInitArray.length);
        // One global id per loaded row, generated up front; recordIds[i] belongs to
        // reciprocalInitArray[i].
        long[] recordIds = DB.genGlobalLongIds(reciprocalInitArray.length);

        // One timestamp is shared by createtime and modifytime of every record built in this call.
        Date modifyDate = TimeServiceHelper.now();

        // 生成往来科目未结单据，并且将记录id回填到期初单据中，待保存
        for (int i = 0; i < reciprocalInitArray.length; i++) {
            DynamicObject reciprocalInit = reciprocalInitArray[i];
            long recordId = recordIds[i];

            // Starts from a record that already holds org, book type, account table and local
            // currency.
            DynamicObject reciprocalRecord = initReciprocalRecord(accountBookInfo, acctTblId);
            reciprocalRecord.set("id", recordId);

            // 使用科目主档id
            DynamicObject acct = reciprocalInit.getDynamicObject("account");
            // Stores the account's masterid rather than its id, or null when the init row has no
            // account.
            reciprocalRecord.set("account", acct == null ? null : acct.getLong("masterid"));
            reciprocalRecord.set("assgrp", reciprocalInit.getLong(ReciprocalInitField.id_("assgrp")));
            reciprocalRecord.set("amountfor", reciprocalInit.getBigDecimal("amountfor"));
            // Nothing is settled yet, so the open balance starts equal to the full amount.
            reciprocalRecord.set("amountbalfor", reciprocalInit.getBigDecimal("amountfor")); // 未结余币金额与原币金额相同
            reciprocalRecord.set("amount", reciprocalInit.getBigDecimal("amountlocal"));
            reciprocalRecord.set("amountbal", reciprocalInit.getBigDecimal("amountlocal")); // 未结余本币金额与本币金额相同
            reciprocalRecord.set("currency", reciprocalInit.getLong(ReciprocalInitField.id_("currency")));
            reciprocalRecord.set("bizdate", reciprocalInit.getDate("bizdate"));
            reciprocalRecord.set("expiredate", reciprocalInit.getDate("deadlinedate"));
            reciprocalRecord.set("biznum", reciprocalInit.getString("bizbillno"));
            reciprocalRecord.set("description", reciprocalInit.getString("description"));
            reciprocalRecord.set("status", "0");
            reciprocalRecord.set("sourcetype", "0");
            reciprocalRecord.set("modifytime", modifyDate);
            reciprocalRecord.set("createtime", modifyDate);
            // The record is valid from the init begin date up to the end date supplied by
            // BalanceTransferUtils.
            reciprocalRecord.set("effectivedate", BalanceTransferUtils.getInitBeginDate());
            reciprocalRecord.set("uneffectivedate", BalanceTransferUtils.getEndDate());
            // masterid equals the new id, so each record starts as its own master.
            reciprocalRecord.set("masterid", recordId);
            reciprocalRecord.set("bookeddate", GLUtil.getInitBeginDate());

            reciprocalRecordList.add(reciprocalRecord);
            // Writing the id back links the init row to its record; once saved, the
            // reciprocalrecord = 0 filter excludes this row on later calls.
            reciprocalInit.set("reciprocalrecord", recordId);
        }

        // 保存期初单据
        SaveServiceHelper.save(reciprocalInitArray);

        return reciprocalRecordList;
    }

    /**
     * 根据期初表更新未结单据
     * @param idFilter
     * @return DynamicObject []
     */
    public static DynamicObject[] updateReciprocalRecordFromInit(QFilter idFilter) {

        // 从期初表中查询gl_initacccurrent的对象
        String selectFields = "account, currency, assgrp, amountfor, amountlocal, bizdate, deadlinedate, bizbillno, description, reciprocalrecord";
        // idFilter chooses which init rows to refresh from.
        DynamicObject[] reciprocalInitArray = BusinessDataServiceHelper.load("gl_initacccurrent", selectFields, idFilter.toArray());

        // Returns null, not an empty array, when no init row matches.
        if (null == reciprocalInitArray || reciprocalInitArray.length == 0) {
            return null;
        }
        // 将结果存为Map<Long, DynamicObject>的形式，key为未结单据id，Value为该记录对应的gl_initacccurrent对象
        Map<Long, DynamicObject> reciprocalInitMap = new HashMap<>(reciprocalInitArray.length);
        // Key is the linked record id. If two init rows link to the same record, the later one
        // wins. Unlinked rows all land under key 0.
        for (int i = 0 ; i < reciprocalInitArray.length ; i++) {
            DynamicObject reciprocalInit = reciprocalInitArray[i];
            Long recordId = reciprocalInit.getLong(ReciprocalInitField.id_("reciprocalrecord"));
            reciprocalInitMap.put(recordId, reciprocalInit);
        }
        // 加入id in xxx过滤条件
        QFilter recordIdFilter = new QFilter("id", "in", reciprocalInitMap.keySet());
        selectFields = "account,assgrp,currency,amountfor,amountbalfor,amount,amountbal,bizdate,expiredate,biznum,description,modifytime";
        // Loads only records whose id is a map key. A key with no stored record just yields no
        // element.
        DynamicObject[] reciprocalRecordArray = BusinessDataServiceHelper.load("gl_acccurrent", selectFields, recordIdFilter.toArray());

        Date modifyDate = TimeServiceHelper.now();

        // Each loaded id came from the map's key set, so the lookup below finds an init row.
        for (int i = 0 ; i < reciprocalRecordArray.length ; i++) {
            DynamicObject reciprocalRecord = reciprocalRecordArray[i];
            Long recordId = reciprocalRecord.getLong("id");
            // 从Map中将对应的初始化单据取出来
            DynamicObject reciprocalInit = reciprocalInitMap.get(recordId);

            // Same field mapping as buildReciprocalRecordFromInit. Fields such as status,
            // sourcetype, createtime and the effective dates are left as stored.
            DynamicObject acct = reciprocalInit.getDynamicObject("account");
            reciprocalRecord.set("account", acct == null ? null : acct.getLong("masterid"));
            reciprocalRecord.set("assgrp", reciprocalInit.getLong(ReciprocalInitField.id_("assgrp")));
            reciprocalRecord.set("currency", reciprocalInit.getLong(ReciprocalInitField.id_("currency")));
            reciprocalRecord.set("amountfor", reciprocalInit.getBigDecimal("amountfor"));
            reciprocalRecord.set("amountbalfor", reciprocalInit.getBigDecimal("amountfor"));
            reciprocalRecord.set("amount", reciprocalInit.getBigDecimal("amountlocal"));
            reciprocalRecord.set("amountbal", reciprocalInit.getBigDecimal("amountlocal"));
            reciprocalRecord.set("bizdate", reciprocalInit.getDate("bizdate"));
            reciprocalRecord.set("expiredate", reciprocalInit.getDate("deadlinedate"));
            reciprocalRecord.set("biznum", reciprocalInit.getString("bizbillno"));
            reciprocalRecord.set("description", reciprocalInit.getString("description"));
            reciprocalRecord.set("modifytime", modifyDate);
        }

        // Returned records are modified in memory only; saving is up to the caller.
        return reciprocalRecordArray;
    }

    /**
     * Creates a blank gl_acccurrent record with org, book type, account table and local currency
     * filled in. The caller sets the id and every other field.
     */
    private static DynamicObject initReciprocalRecord(AccountBookInfo accountBookInfo, Long acctTblId) {
        DynamicObject reciprocalRecord = BusinessDataServiceHelper.newDynamicObject("gl_acccurrent");
        reciprocalRecord.set(ReciprocalInitField.id_("org"), accountBookInfo.getOrgId()); // 核算主体
        reciprocalRecord.set(ReciprocalInitField.id_("booktype"), accountBookInfo.getBookTypeId()); // 账簿类型
        reciprocalRecord.set(ReciprocalInitField.id_("accounttable"), acctTblId); // 科目表 id
        reciprocalRecord.set("localcurrency_id", accountBookInfo.getBaseCurrencyId()); // 本位币
        return reciprocalRecord;
    }

    /**
     * 根据核算维度ID获取核算维度相关的核算维度类型id、核算维度类型名、核算维度值id、核算维度值名
     *
     * @param assgrpIdSet 核算维度组id集合
     * @return 返回维度核算项目对应,没查到返回null;
     */
    public static Map<Long, String> analyzeAssgrpNameById(Set<Long> assgrpIdSet) {
        // Returns null, not an empty map, for a null or empty id set.
        if (null == assgrpIdSet || assgrpIdSet.size() == 0) {
            return null;
        }
        // Map<核算维度id,该核算维度对应的各字段>
        Map<Long, List<AssistTypeValue>> assistTypeValueMap = new HashMap<>();
        // Map<核算维度值源,该核算维度值源对应的valueid数组>
        Map<String, Set<Long>> entityQFilterMap = new HashMap<>();
        // 分析核算维度组id数组，获取其中包含的valueid
        DataSet resultDs = queryResultDs(assgrpIdSet);
        // try-with-resources closes the joined data set even when a row fails.
        try (DataSet ds = resultDs) {
            if (ds != null) {
                // 将核算维度组id、核算维度值源、核算维度值id放入entityQFilterMap
                for (Row row : ds) {
                    // hg holds the assist group id, one row per group and dimension.
                    Long assgrpId = row.getLong("hg");
                    String assEntity = row.getString("valuesource");
                    Long assval = row.getLong("assval");
                    // 核算维度值源为空的记录不处理
                    if (assEntity == null) {
                        continue;
                    }
                    // Values whose source is bos_assistantdatagroup are looked up in
                    // bos_assistantdata_detail instead.
                    assEntity = "bos_assistantdatagroup".equals(assEntity) ? "bos_assistantdata_detail" : assEntity;
                    // Ids are collected per source so that each source is queried once, below.
                    if (entityQFilterMap.containsKey(assEntity)) {
                        entityQFilterMap.get(assEntity).add(assval);
                    } else {
                        Set<Long> assvalSet = new HashSet<>();
                        assvalSet.add(assval);
                        entityQFilterMap.put(assEntity, assvalSet);
                    }
                    // 将核算维度的各字段放入assistTypeValueMap
                    String asstypeName = row.getString("name");
                    // The name read here is the dimension type name. The value's own name is
                    // filled in later from resultMap.
                    AssistTypeValue atv = new AssistTypeValue(assEntity, assval, asstypeName);
                    // 将每个核算维度id的核算维度辅助项都放入同一个数组中
                    if (assistTypeValueMap.containsKey(assgrpId)) {
                        assistTypeValueMap.get(assgrpId).add(atv);
                    } else {
                        List<AssistTypeValue> atvList = new ArrayList<>();
                        atvList.add(atv);
                        assistTypeValueMap.put(assgrpId, atvList);
                    }
                }
            }
        }
        // Map<valuesource,Map<id,name>>多层Map结构，在分析不同valueid时更方便
        Map<String, Map<Long, String>> resultMap = new HashMap<>(entityQFilterMap.size());
        // 将每个核算项值源中包含的valueid放入resultMap的内层Map中
        for (Map.Entry<String, Set<Long>> entry : entityQFilterMap.entrySet()) {
            Set<Long> assvalSet = entry.getValue();
            // Map<valueid,valuename>
            Map<Long, String> entityResult = new HashMap<>();
            // 增加id in 过滤条件
            QFilter idFilter = new QFilter("id", "in", assvalSet);
            // 获取该核算项的name属性
            BasedataEntityType entityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(entry.getKey());
            String name = entityType.getNameProperty();
            try (DataSet ds = QueryServiceHelper.queryDataSet("ReciprocalInitUtil.analyzeAssgrpNameById",
                entry.getKey(), "id," + name, idFilter.toArray(), null)) {
                if (ds != null) {
                    // 将核算项id与核算项名放入entityResult
                    for (Row row : ds) {
                        // Value ids not found in their entity are absent from entityResult, so
                        // their name lookup later returns null.
                        entityResult.put(row.getLong("id"), row.getString(name));
                    }
                }
            }
            resultMap.put(entry.getKey(), entityResult);
        }
        // Map<核算维度id,该核算维度对应的各字段(核算维度值名columnValue放入同一个String中)>
        Map<Long, String> assistNameMap = new HashMap<>();
        // Walks the requested ids, not the ones found, so every input id gets an entry in the
        // result.
        for (Long assgrpId : assgrpIdSet) {
            List<AssistTypeValue> atvList = assistTypeValueMap.get(assgrpId);
            // A group with no dimension rows throws, unless its id is 0. For example, {0, 123}
            // with 123 unknown throws for 123, while {0} alone maps 0 to null.
            if (atvList == null || atvList.size() == 0) {
                if (assgrpId != 0) {
                    throw new KDBizException(String.format(
                        ResManager.loadKDString("id为：%s的核算维度不存在", "ReciprocalInitUtils_0", "fi-gl-common"),
                        assgrpId));
                }
                assistNameMap.put(assgrpId, null);
                continue;
            }
            // 将每个核算项值源对应的valueid关联核算项名称放入分析结果中
            List<String> assValNameList = new ArrayList<>();
            for (AssistTypeValue atv : atvList) {
                // 获取核算维度值名
                String assvalName = resultMap.get(atv.getAssEntity()).get(atv.getAssval());
                atv.setAssvalName(assvalName);
                // 根据valueid获取查到的valuename
                if (atv.getAssvalName() != null) {
                    // Values without a resolved name are left out of the joined text.
                    assValNameList.add(atv.toString());
                }
            }
            // Joined with commas. If no value resolved, the entry is an empty string rather than
            // null.
            assistNameMap.put(assgrpId, String.join(",", assValNameList));
        }
        return assistNameMap;
    }

    /**
     * 分析核算维度组id数组，获取其中的其中包含的valueid
     *
     * @param assgrpIdSet 核算维度组id集合
     * @return 返回查询到的核算维度的valuesource和valueid
     */
    private static DataSet queryResultDs(Set<Long> assgrpIdSet) {
        // Reads each group's dimension rows: the group id, the dimension type and the value id.
        String selectFields = "hg, asstype, assval";
        // 增加id in 过滤条件
        QFilter idFilter = new QFilter("hg", "in", assgrpIdSet);
        // 获取核算项组id集合，和包括的某个核算维度类型id
        DataSet glAssistDs = QueryServiceHelper.queryDataSet(
            ReciprocalInitUtils.class.getName() + "queryResultDs_gl", "gl_assist_bd", selectFields,
            idFilter.toArray(), null);
        // All dimension types are loaded without a filter; the join below keeps only the ones
        // referenced.
        String asstacttypeSelectFields = "flexfield, name, valuesource";
        // 获取核算维度类型id、对应的核算维度类型名、以及对应的值源
        DataSet asstypeDs = QueryServiceHelper.queryDataSet(
            ReciprocalInitUtils.class.getName() + "queryResultDs_bd", "bd_asstacttype", asstacttypeSelectFields, null,
            null);
        // 根据核算项组id集合，和包括的某个核算维度类型id，查询出某个核算维度类型id的值源
        DataSet resultDs = glAssistDs.join(asstypeDs, JoinType.LEFT).on("asstype", "flexfield")
            .select(new String[] {"hg", "asstype", "assval"}, new String[] {"name", "valuesource"}).finish();
        return resultDs;
    }

    /**
     * 根据币别id获取name
     * @param currencyIdSet
     * @return
     */
    public static Map<Long, String> getCurrencyName(Set<Long> currencyIdSet){
        // Returns null for a null or empty set. Ids not found in bd_currency are simply missing
        // from the returned map.
        if (null == currencyIdSet || currencyIdSet.size() == 0) {
            return null;
        }
        QFilter idFilter = new QFilter("id", "in", currencyIdSet);
        Map<Long, String> currencyIdNameMap = new HashMap<>();
        // try-with-resources closes the currency query once the map is filled.
        try (DataSet ds = QueryServiceHelper.queryDataSet(
            ReciprocalInitUtils.class.getName() + "getCurrencyName", "bd_currency", "id, name",
            idFilter.toArray(), null)) {
            if (ds != null) {
                for (Row row : ds) {
                    String name = row.getString("name");
                    Long id = row.getLong("id");
                    currencyIdNameMap.put(id,name);
                }
            }
        }
        return currencyIdNameMap;
    }

    /**
     * Appends to the caller's list rather than building a new one. It adds four filters, or three
     * when needBaseDataFilter is false: account table, optionally the org's basedata filter, leaf
     * accounts only, and accounts with accheck set.
     */
    public static void addReciprocalAccountF7Filter(List<QFilter> lstFilters, Long orgId, Long accountTblId,
        boolean needBaseDataFilter) {
        // 科目表过滤
        lstFilters.add(new QFilter("accounttable", "=", accountTblId));
        // 添加基础资料基础过滤
        if (needBaseDataFilter) {
            // Basedata filter for bd_accountview limited to what orgId may use.
            QFilter qids = BaseDataServiceHelper.getBaseDataFilter("bd_accountview",orgId);
            lstFilters.add(qids);
        }
        // 只查询末级科目
        lstFilters.add(new QFilter("isleaf", "=", Boolean.TRUE));
        // 科目维度为往来核算
        lstFilters.add(new QFilter("accheck", "=", Boolean.TRUE));
    }


    /**
     * 查询结束初始化生成往来初始化明细的科目
     * @return id, account, endinitperiod, isendinit, booktype, begindate
     */
    public static DataSet queryIsEndInitReciprocalInit(boolean needEndInit, Long orgId, Long bookTypeId, Long accountTblId){

        // Starts from every reciprocal leaf account joined with its end-init state.
        DataSet ds = queryAllEndInitReciprocalInit(orgId, bookTypeId, accountTblId);

        // needEndInit true keeps accounts not yet ended. That includes null isendinit, which the
        // left join yields when an account has no state row. False keeps only accounts already
        // ended.
        if (needEndInit){
            ds = ds.filter("isendinit = null or isendinit = false");
        }else {
            ds = ds.filter("isendinit = true");
        }

        return ds;
    }

    /**
     * 查询结束初始化所有往来初始化明细的科目
     * @return
     */
    public static DataSet queryAllEndInitReciprocalInit(Long orgId, Long bookTypeId, Long accountTblId) {

        // Reciprocal leaf accounts of the table, visible to the org, keyed by masterid under the
        // name account.
        DataSet initDs = getAccountReciprocalInitDs(orgId, accountTblId);

        // State rows are limited to this org and book type, so states for other books do not join
        // in.
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and(new QFilter("booktype", "=", bookTypeId));

        DataSet isEndInitDs = QueryServiceHelper.queryDataSet("ReciprocalInitUtil.queryIsEndInitReciprocalInit",
            "gl_reci_init_state", "account.masterid account, endinitperiod, isendinit,booktype",
            filter.toArray(), null);

        // The left join on masterid keeps every reciprocal account, including ones with no state
        // row.
        DataSet ds = initDs.join(isEndInitDs, JoinType.LEFT).on("account", "account").select(
            new String[] {"id", "account" },
            new String[] {"endinitperiod", "isendinit","booktype" }).finish();

        // 关联结束初始化期间的开始日期
        ds = ds.join(QueryServiceHelper.queryDataSet("ReciprocalInitUtil.queryIsEndInitReciprocalInit",
            "bd_period", "id periodid,begindate", null, null), JoinType.LEFT)
            .on("endinitperiod","periodid")
            .select(new String[] {"id", "account","endinitperiod", "isendinit","booktype"}, new String[]{"begindate"}).finish();

        // The second left join adds the begin date of endinitperiod; accounts with no state or
        // period carry a null begindate.
        return ds;
    }

    /**
     * 查询往来科目id
     * @return
     */
    private static DataSet getAccountReciprocalInitDs(Long orgId, Long accountTblId) {
        List<QFilter> lstFilters = new ArrayList<>();
        // Passes true so the org's basedata filter always applies here.
        addReciprocalAccountF7Filter(lstFilters, orgId, accountTblId, true);

        // masterid is aliased to account to join with the account.masterid column of
        // gl_reci_init_state; rows come ordered by account number.
        DataSet ds = QueryServiceHelper.queryDataSet("ReciprocalInitUtil.getAccountReciprocalInitDs", "bd_accountview",
            "id,masterid account", lstFilters.toArray(new QFilter[0]), "number");

        return ds;
    }
}
