/*
 * Loads reciprocal records from gl_acccurrent into the shared ReciprocalContext and then runs a
 * write-off unit over them. writeOff picks one of two paths. The batched path queries ids in
 * chunks of 30000 and calls the unit's write-off each time both entry types "0" and "1" have at
 * least 15000 records pending. The other path loads every id in one query and then writes off
 * once. Both paths drop ids the context has already loaded and add a permission filter outside
 * simulation. Rows are converted through addRecord, which adds qualifying records to the context
 * by source type. doWriteOff skips the write-off when simulating without show-by-amount.
 */
package kd.fi.gl.reciprocal;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.enums.writeoff.WriteOffField;
import kd.fi.gl.reciprocal.simulate.SimulateRecord;

public class RcpWriteOffUtils {

    private static final Log logger             = LogFactory.getLog(RcpWriteOffUtils.class);
    /**
     * Column list shared by both queries; getRecord reads the aliases given here, such as
     * vchentryid for voucherentry and assval for the assist group value.
     */
    private static final String SELECTFIELDS    = "id, org.id org, booktype.id booktype, accounttable.id accounttable, period.id period, account.id account, assgrp.id assgrp, "
                                                  + "assgrp.value assval, currency.id currency,amountfor,amountbalfor,localcurrency,amount,amountbal,biznum,"
                                                  + "bizDate,voucherid,voucherentry vchentryid,sourcetype,modifytime,status,expiredate,description, masterid,writeoffperson,creator,entrydc";
    /**
     * Maximum number of ids put into one IN filter per query.
     */
    private static final int BatchCount_Query   = 30000;
    /**
     * Count of pending records that each entry type must reach before the batched path runs an
     * intermediate write-off.
     */
    private static final int BatchCount_WriteOff = 15000;

    /**
     * Entry point for one logic unit; the log line naming the chosen path is written only after
     * loading and write-off have finished.
     */
    public static void writeOff(AbstractRcpWriteOffLoginUnit unit) {
        String log = "";
        if (unit.isNeedSplit()) {
            log = String.format(ResManager.loadKDString("执行单元%s分批执行", "RcpWriteOffUtils_0", "fi-gl-common", new Object[0]), unit.getClass().getName());
            splitWriteOffRecords(unit);
        } else {
            log = String.format(ResManager.loadKDString("执行单元%s全部查询后执行", "RcpWriteOffUtils_1", "fi-gl-common", new Object[0]), unit.getClass().getName());
            writeOffAllRecords(unit);
        }
        logInfo(unit, log);
    }

    /**
     * 分批加载记录并核销
     */
    private static void splitWriteOffRecords(AbstractRcpWriteOffLoginUnit unit) {
        //重新加载数据
        if (unit.reLoadRecords()) {
            reLoadRecords(unit);
        }
        // Final write-off for the records left after the last in-loop one. For
        // AmtEqlWriteOffLogicUnit it runs only when the scheme enables equal-amount priority or
        // isEquaCanVerfi; every other unit always runs it.
        if (!(unit instanceof AmtEqlWriteOffLogicUnit) || unit.context.getScheme().isEqualamountpriority() || unit.context.getScheme().isEquaCanVerfi()) {
            doWriteOff(unit);
        }
    }

    private static void reLoadRecords(AbstractRcpWriteOffLoginUnit unit) {
        ReciprocalContext context = unit.context;
        ReciprocalScheme scheme = context.getScheme();
        String sourceType = unit.getQuerySourceType();
        // A null id set means this source type has nothing to load, so the method returns before
        // querying.
        Set<Long> curRecordIds = context.getCurTask().getEntryIds(sourceType);
        if (DebugTrace.enable()) {
            logger.info("=====reciprocalAging_taskId:{}_RcpWriteOffUtils_reLoadRecords_当前方案:{}_组织:{}_执行单元:{}_sourceType:{}_curRecordIdsSize:{}_curRecordIds:{}=====",
                    context.getCurTask().getTaskId(), scheme.getNumber(), scheme.getOrg(), unit.getClass().getName(), sourceType, curRecordIds == null ? 0 : curRecordIds.size(),
                    curRecordIds == null ? 0 : JSON.toJSON(curRecordIds));
        }
        if (curRecordIds == null) {
            return;
        }
        Set<Long> loadedRecordIds = context.getLoadedRecordIds();
        // 取差集
        curRecordIds.removeAll(loadedRecordIds);
        //查询款账顺序
        String orderString = getOrderString(scheme);
        logInfo(unit, String.format(ResManager.loadKDString("执行单元%1$s共%2$s条查询数据，即将分批读取数据进行核销", "RcpWriteOffUtils_2", "fi-gl-common",new Object[0]), unit.getClass().getName(),  curRecordIds.size()));
        List<List<Long>> ids = splitQueryRecordIds(curRecordIds);
        int iSrcCount = 0;
        int iTgtCount = 0;
        String logMsg = ResManager.loadKDString("执行单元%1$s分批查询，本批次加载%2$s条记录到内存", "RcpWriteOffUtils_3", "fi-gl-common",new Object[0]);
        int count = 0;
        QFilter permQFilter = null;
        if (!context.IsSimulate()) {
            // Only real runs are limited by the special permission rule; the filter stays null
            // when simulating, when no rule applies or when building it fails.
            permQFilter = getPermQFilter(context);
        }
        for (List<Long> splitIds : ids) {
            String log = String.format(logMsg, unit.getClass().getName(),  splitIds.size());
            logInfo(unit, log);
            QFilter idFilter = new QFilter("id", "in", splitIds);
            // 重新加载记录到内存
            QFilter[] filters = new QFilter[] {idFilter, permQFilter};
            try (DataSet dsSet = QueryServiceHelper.queryDataSet("LoadRcpRecordUtils.splitWriteOffRecords", "gl_acccurrent",
                    SELECTFIELDS, filters, orderString)) {
                for (Row row : dsSet) {
                    count++;
                    ReciprocalRecord record = addRecord(context, row);
                    iSrcCount += addCount(record, "0");
                    iTgtCount += addCount(record, "1");
                    // Write-off runs only when both types have reached the threshold. Afterwards
                    // the smaller count is subtracted from the larger and the smaller is reset.
                    // For example, 15000 type "0" and 15200 type "1" leave 0 and 200, and loading
                    // continues until both reach 15000 again.
                    if (iSrcCount >= BatchCount_WriteOff && iTgtCount >= BatchCount_WriteOff) {
                        // 加载到差数量后 执行一次核销
                        doWriteOff(unit);
                        // 重新计数 未核销条数
                        if (iSrcCount > iTgtCount) {
                            iSrcCount = iSrcCount - iTgtCount;
                            iTgtCount = 0;
                        } else {
                            iTgtCount = iTgtCount - iSrcCount;
                            iSrcCount = 0;
                        }
                    }
                }
            }
        }
        if (DebugTrace.enable()) {
            List<ReciprocalRecord> records = context.getRecords("-1");
            logger.info("=====reciprocalAging_taskId:{}_RcpWriteOffUtils_reLoadRecords_当前方案:{}_组织:{}_执行单元:{}_count:{}_allRecordsSize:{}_allRecords:{}=====",
                    unit.context.getCurTask().getTaskId(), scheme.getNumber(), scheme.getOrg(), unit.getClass().getName(), count, records == null ? 0 : records.size(),
                    records == null ? 0 : JSON.toJSON(records));
        }
    }

    /**
     * All progress messages go to the context's log rather than the class logger.
     */
    private static void logInfo(AbstractRcpWriteOffLoginUnit unit, String msg) {
        unit.context.logInfo(msg);
    }

    private static int addCount(ReciprocalRecord record, String type) {
        // Returns 1 when the record's entry type equals the given type and 0 otherwise, so the
        // caller can add the result to its counter.
        return type.equals(record.entryType()) ? 1 : 0;
    }

    /**
     * Cuts the ids into lists of at most 30000 in set iteration order. For example, 65000 ids give
     * 30000, 30000 and 5000, and an empty set gives an empty list, so no query runs.
     */
    private static List<List<Long>> splitQueryRecordIds(Set<Long> curRecordIds) {
        List<List<Long>> ids = new ArrayList<>();
        List<Long> tmpIds = new ArrayList<>(BatchCount_Query);
        for (Long id : curRecordIds) {
            tmpIds.add(id);
            if (tmpIds.size() >= BatchCount_Query) {
                ids.add(tmpIds);
                tmpIds = new ArrayList<>(BatchCount_Query);
            }
        }
        if (!tmpIds.isEmpty()) {
            ids.add(tmpIds);
        }
        return ids;
    }

    /**
     * When the unit does not ask for a reload, the query is skipped and the write-off runs on
     * whatever the context already holds.
     */
    private static void writeOffAllRecords(AbstractRcpWriteOffLoginUnit unit) {
        if (unit.reLoadRecords()) {
            ReciprocalContext context = unit.context;
            ReciprocalScheme scheme = context.getScheme();
            String sourceType = unit.getQuerySourceType();
            Set<Long> curRecordIds = context.getCurTask().getEntryIds(sourceType);
            if (DebugTrace.enable()) {
                logger.info("=====reciprocalAging_taskId:{}_RcpWriteOffUtils_writeOffAllRecords_当前方案:{}_组织:{}_执行单元:{}_sourceType:{}_curRecordIdsSize:{}_curRecordIds:{}=====",
                        context.getCurTask().getTaskId(), scheme.getNumber(), scheme.getOrg(), unit.getClass().getName(), sourceType, curRecordIds == null ? 0 : curRecordIds.size(),
                        curRecordIds == null ? 0 : JSON.toJSON(curRecordIds));
            }
            int count = 0;
            if (curRecordIds != null) {
                Set<Long> loadedRecordIds = context.getLoadedRecordIds();
                // 取差集
                curRecordIds.removeAll(loadedRecordIds);
                List<QFilter> lstFilters = new ArrayList<>();
                // All remaining ids go into a single IN filter, unlike the batched path.
                QFilter idFilter = new QFilter("id", "in", curRecordIds);
                lstFilters.add(idFilter);
                //查询款账顺序
                String orderString = getOrderString(scheme);
                QFilter permQFilter = null;
                if (!context.IsSimulate()) {
                    // 业务权限设置
                    permQFilter = getPermQFilter(context);
                    lstFilters.add(permQFilter);
                }

                if (DebugTrace.enable()) {
                    logger.info("=====reciprocalAging_taskId:{}_RcpWriteOffUtils_writeOffAllRecords_当前方案:{}_组织:{}_执行单元:{}_filters:{}=====",
                            unit.context.getCurTask().getTaskId(), scheme.getNumber(), scheme.getOrg(), unit.getClass().getName(), JSON.toJSON(lstFilters));
                }
                try (DataSet result = QueryServiceHelper.queryDataSet("LoadRcpRecordUtils.writeOffAllRecords", "gl_acccurrent",
                        SELECTFIELDS, lstFilters.toArray(new QFilter[0]), orderString)) {
                    for (Row row : result) {
                        count++;
                        addRecord(context, row);
                    }
                }
            }
            if (DebugTrace.enable()) {
                List<ReciprocalRecord> records = context.getRecords("-1");
                logger.info("=====reciprocalAging_taskId:{}_RcpWriteOffUtils_writeOffAllRecords_当前方案:{}_组织:{}_执行单元:{}_count:{}_allRecordsSize:{}_allRecords:{}=====",
                        unit.context.getCurTask().getTaskId(), scheme.getNumber(), scheme.getOrg(), unit.getClass().getName(), count, records == null ? 0 : records.size(),
                        records == null ? 0 : JSON.toJSON(records));
            }
        }
        // The write-off runs once, after every row has been added.
        doWriteOff(unit);
    }

    /**
     * Converts a row into a record. In simulation it first adjusts the balances. It then adds the
     * record to the context under the row's source type unless the record's status excludes it,
     * and returns the record in every case.
     */
    public static ReciprocalRecord addRecord(ReciprocalContext context,Row row) {
        ReciprocalRecord record = getRecord(context, row);
        Map<Long, SimulateRecord> recordAndWOAmountMap = context.getScheme().getSimulateMap();
        //如果是核销模拟，且模拟的时候只传一部分核销金额，需要重置record的核销后未核销金额
        if (context.IsSimulate() ){
            // Simulated amounts are looked up by master id, not by row id.
            SimulateRecord sr = recordAndWOAmountMap.get(record.getMasterId());
            if (sr != null){
                // The simulated amounts are added back to both balances. Status becomes "0" when
                // the foreign balance then equals the foreign amount, and "1" otherwise. For
                // example, amount 100, balance 40 and simulated 60 give balance 100 and status
                // "0".
                record.addBalFor(sr.getAmountFor());
                record.addBalLocal(sr.getAmount());
                if (record.getAmountBalFor().compareTo(record.getAmountFor()) == 0) {
                    record.setStatus("0");
                } else {
                    record.setStatus("1");
                }
            }
        }

        // 未核销金额=0 则不放入MAP中执行核销
        if (!"2".equals(record.getStatus())) {
        }else if (context.IsSimulate() && record.getAmountBal().compareTo(BigDecimal.ZERO) != 0){

        } else {
            return record;
        }
        // 模拟且不按金额显示时，只记录类型为0的记录
        if (context.IsSimulate() && !context.getScheme().isShowByamount()){
            if ("0".equals(record.entryType())){
                context.addRecords(row.getString("sourcetype"), record);
            }
        } else {
            context.addRecords(row.getString("sourcetype"), record);
        }
        return record;
    }

    /**
     * Shared by both paths, and called repeatedly inside the batched loop.
     */
    private static void doWriteOff(AbstractRcpWriteOffLoginUnit unit) {
        ReciprocalScheme scheme = unit.context.getScheme();
        // 模拟且不按金额显示时，不执行核销
        if (unit.context.IsSimulate() && !scheme.isShowByamount() ){

        }else {
            unit.invokeWriteOff();
        }
    }

    private static String getOrderString(ReciprocalScheme scheme) {
        // 款先到账、账先到款、入账日期排序的 款、账都要找最早的
        String orderString = "sourcetype,account,assgrp";
        // Verification order "0" sorts by business date before business number, and any other
        // value does the reverse. For example, "0" gives
        // "sourcetype,account,assgrp,bizdate,biznum,createtime,id". createtime and id make the
        // order fixed for equal keys.
        if ("0".equals(scheme.getVerifiOrder())) {
            orderString += ",bizdate,biznum";
        } else {
            orderString += ",biznum,bizdate";
        }
        orderString += ",createtime,id";
        return orderString;
    }

    /**
     * Copies the queried columns into a new record without validating them; the description is
     * copied only during simulation.
     */
    private static ReciprocalRecord getRecord(ReciprocalContext context,Row row) {
        ReciprocalRecord record = new ReciprocalRecord();
        record.setId(row.getLong("id"));
        record.setMasterId(row.getLong("masterid"));
        record.setOrg(row.getLong("org"));
        record.setBookType(row.getLong("booktype"));
        record.setAccountTable(row.getLong("accounttable"));
        record.setAccount(row.getLong("account"));
        record.setAssgrp(row.getLong("assgrp"));
        String assgrpVal = row.getString("assval");
        // The assist group value is parsed as a JSON object only when it is non-empty, so empty
        // values leave the record's assist values unset.
        if (StringUtils.isNotEmpty(assgrpVal)) {
            record.setAssgrpVals(JSONObject.parseObject(assgrpVal));
        }
        record.setCurrency(row.getLong("currency"));
        record.setAmountFor(row.getBigDecimal("amountfor"));
        record.setAmountBalFor(row.getBigDecimal("amountbalfor"));
        record.setLocalCurrency(row.getLong("localcurrency"));
        record.setAmount(row.getBigDecimal("amount"));
        record.setAmountBal(row.getBigDecimal("amountbal"));
        record.setPeriod(row.getLong("period"));
        record.setBizNum(row.getString("biznum"));
        record.setBizDate(row.getDate("bizDate"));
        record.setVoucherId(row.getLong("voucherid"));
        record.setVchEntryId(row.getLong("vchentryid"));
        record.setSourceType(row.getString("sourcetype"));
        record.setModifyTime(row.getDate("modifytime"));
        record.setStatus(row.getString("status"));
        record.setExpireDate(row.getDate("expiredate"));
        record.setWriteOffPerson(row.getLong("writeoffperson"));

        if (context.IsSimulate()) {
            record.setDescription(row.getString("description"));
        }
        record.setCreatorId(row.getLong("creator"));
        record.setEntryDc(row.getString("entrydc"));

        return record;
    }

    /**
     * Instantiates the time and user service classes named by the scheme through reflection. When
     * checkSpecialPerm returns a rule id, builds the special permission filter from them. Any
     * exception is logged and results in null, the same as when there is no rule.
     */
    private static QFilter getPermQFilter(ReciprocalContext context) {
        try {
            ITimeService timeService = (ITimeService) Class.forName(context.getScheme().getTimeService()).newInstance();
            IUserService userService = (IUserService) Class.forName(context.getScheme().getUserService()).newInstance();
            String ruleId = ReciprocalUtils.checkSpecialPerm(true);
            if (StringUtils.isNotEmpty(ruleId)) {
                return ReciprocalUtils.getSpecialPermFilter(ruleId, timeService, userService);
            }
        } catch (Exception ex) {
            logger.error(ex.toString());
        }
        return null;
    }

    /**
     * Field names and data types are paired by position, so both lists must have the same length
     * and order.
     */
    public static DataSetBuilder buildWriteOffDs(List<String> buildFields, List<DataType> buildDt) {
        RowMeta meta = new RowMeta(buildFields.toArray(new String[0]),buildDt.toArray(new DataType[0]));
        return Algo.create(RcpWriteOffUtils.class.getName()).createDataSetBuilder(meta);
    }

    /**
     * Returns fifteen fields in a fixed order; callers that rely on positions depend on this
     * order.
     */
    public static List<WriteOffField> writeoffAllField (){
        List<WriteOffField> writeOffFields = new ArrayList<>(15);
        writeOffFields.add(WriteOffField.ID);
        writeOffFields.add(WriteOffField.ORG);
        writeOffFields.add(WriteOffField.BOOKTYPE);
        writeOffFields.add(WriteOffField.ACCOUNT);

        writeOffFields.add(WriteOffField.ASSGRP);
        writeOffFields.add(WriteOffField.ASSGRPVALUE);
        writeOffFields.add(WriteOffField.CURRENCYFOR);
        writeOffFields.add(WriteOffField.CURRENCYLOCAL);
        writeOffFields.add(WriteOffField.AMOUNTBAL);
        writeOffFields.add(WriteOffField.AMOUNTBALFOR);
        writeOffFields.add(WriteOffField.BIZDATE);
        writeOffFields.add(WriteOffField.EXPIREDATE);
        writeOffFields.add(WriteOffField.VOUCHERID);
        writeOffFields.add(WriteOffField.DESCRIPTION);
        writeOffFields.add(WriteOffField.BIZNUM);
        return writeOffFields;
    }
}
