/*
 * Finds reciprocal write-off log rows whose buyer entry or write-off entry points at no row in the
 * current-account table, and repairs them by adding each logged amount back to whichever side
 * still exists and then deleting the log. queryCheckDataSet runs two anti-join queries, one per
 * entry column, and unions them. repairByCondition feeds the ids of that result into
 * repairSelected. repairSelected backs up the data, locks the affected vouchers, re-reads logs and
 * records, reverses the amounts in memory, deletes the logs and batch-writes the balances.
 * getColums lays out the report columns that match the check query's aliases.
 */
package kd.fi.gl.reciprocal.datarepair.service.impl;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.gl.reciprocal.ReciprocalLog;
import kd.fi.gl.reciprocal.ReciprocalRecord;
import kd.fi.gl.reciprocal.datarepair.service.AbstractDataCheckAndRepairService;
import kd.fi.gl.reciprocal.datarepair.util.ReciprocalDataRepairUtil;
import kd.fi.gl.util.ContextUtil;
import kd.fi.gl.util.GLUtil;

public class ReciprocalLogNoAcccurrentUnit extends AbstractDataCheckAndRepairService {
    /**
     * Parameters are bound in this order: local balance, foreign balance, status, modify time,
     * write-off person, master id; rows are matched on FMASTERID, so every row sharing that master
     * id receives the same values.
     */
    private static final String UPDATE_ACCCURRENT_SQL = "UPDATE T_GL_ACCCURRENT SET FAMOUNTBAL=?, FAMOUNTBALFOR=?, FSTATUS=?, FMODIFYTIME=?, FWRITEOFFPERSONID=? WHERE FMASTERID=?";
    private static final String BIZNUM ="biznum";
    private static final String SOURCETYPE = "sourcetype";
    private static final String DESCRIPTION = "description";
    private static final int INIT_RECORD_CAPACITY = 8;
    private static final String ID = "id";
    private static final String WRITEOFFENTRY = "writeoffentry";
    private static final String BUYERENTRY = "buyerentry";
    private static final String VOUCHERID = "voucherid";
    private static final String MODIFYTIME = "modifytime";
    private static final String AMOUNTBAL ="amountbal";
    private static final String AMOUNT = "amount";
    private static final String AMOUNTBALFOR = "amountbalfor";
    private static final String LOCALCURRENCY = "localcurrency";
    private static final String AMOUNTFOR = "amountfor";
    private static final String RECIPROCAL_LOG = "gl_reciprocal_log";
    private static final String ORG = "org";
    private static final String BOOKTYPE = "booktype";
    private static final String PERIOD = "period";
    private static final String ACCOUNT = "account";
    private static final String ASSGRP = "assgrp";
    private static final String CURRENCY = "currency";
    private static final String STATUS = "status";
    private static final String ACCOUNTTABLE = "accounttable";
    /**
     * The aliases here (for example voucherentry as vchentryid, org.id as org) are the exact names
     * getRecord reads back, so a renamed alias must be renamed there too.
     */
    private static final String SELECTFIELDS = "id, masterid, org.id org, booktype.id booktype,accounttable.id accounttable, period.id period,account.id account, assgrp.id assgrp,currency.id currency,amountfor,amountbalfor,localcurrency,amount,amountbal,biznum,voucherid,voucherentry vchentryid,sourcetype,modifytime,status, effectivedate, uneffectivedate";

    @Override
    public String repairSelected(String checkType, List<Long> recordIds) {
        // A single timestamp names the backup table and is passed to the repair log, so both refer
        // to the same moment.
        Date now = new Date();
        String tableName = "";
        String logMessage = "";
        // Stays "1" unless the catch block records a failure as "0" for the repair log.
        String status = "1";

        try {
            // Backups and repairs share this new transaction, so a failure anywhere inside rolls
            // the backup inserts back as well.
            try (TXHandle txHandle = TX.requiresNew()) {
                try {
                    // 备份往来账数据
                    tableName = ReciprocalDataRepairUtil.backAcccurrentByIds(recordIds, now);

                    // 备份当前数据
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                    // Second-precision suffix; two repairs in the same second resolve to the same
                    // table name, and "if not exists" below then lets the second run append into
                    // it instead of failing.
                    String timeStr = dateFormat.format(now);
                    // Overwrites the name returned by the current-account backup, so the repair
                    // log records the log-table backup name.
                    tableName = "t_"+ RECIPROCAL_LOG+"_" + timeStr;
                    // "like" copies only the column layout of the log table; the rows are copied
                    // by the insert that follows.
                    String createTbSql = "/*dialect*/" + "create table  if not exists " + tableName + " (like t_"+RECIPROCAL_LOG+")";
                    // Ids are joined into a literal comma list for the IN clause of the backup
                    // insert.
                    String str = StringUtils.join(recordIds.toArray(), ",");
                    DB.execute(DBRoute.of("gl"), createTbSql);
                    String backUpSql = "/*dialect*/" + "insert into " + tableName + " select * from t_"+RECIPROCAL_LOG+" where fid in (" + str + ")";
                    DB.execute(DBRoute.of("gl"), backUpSql);


                    // 2.查询核销日志分录表信息
                    QFilter[] logFilters = {new QFilter(ID, QCP.in, recordIds)};
                    // Re-querying through the entity keeps only ids that still exist as log rows,
                    // so stale ids from the caller are dropped here.
                    List<Long> logIds = new ArrayList<>(16);
                    try (DataSet logDataSet = QueryServiceHelper.queryDataSet("gl_ReciprocalDataCheckAndRepairPlugin_querylog", RECIPROCAL_LOG,
                            ID, logFilters, null)) {
                        for (Row row : logDataSet) {
                            logIds.add(row.getLong(ID));
                        }
                    }

                    // With no surviving logs nothing is locked or changed, but the backups already
                    // made stay and the run is logged as successful.
                    if (!logIds.isEmpty()) {
                        List<ReciprocalLog> logs = queryLogInfo(logIds);
                        // Each log contributes two entry ids; the set removes repeats when several
                        // logs share an entry.
                        Set<Long> entryIds = new HashSet<>(logs.size()*2);
                        for (ReciprocalLog log : logs) {
                            entryIds.add(log.getBuyerEntryId());
                            entryIds.add(log.getWriteOffEntryId());
                        }
                        // Only entries that still exist in the current-account table supply a
                        // voucher id, since missing ones never reach recordMap.
                        Set<Long> vchIds = new HashSet<>();	//已经核销的单据
                        Map<Long, ReciprocalRecord> recordMap = queryRecordsById(entryIds);
                        recordMap.values().forEach(p-> vchIds.add(p.getVoucherId()));
                        List<String> operationMsgs = new ArrayList<>();

                        // A nested new transaction holds the voucher locks and the data changes;
                        // on error it rolls back and rethrows, so the outer transaction rolls back
                        // too.
                        try (TXHandle handler = TX.requiresNew()) {
                            try {
                                // Locking before the re-read below ensures the balances that get
                                // rewritten are the ones read under the lock.
                                lockVoucher(new ArrayList<>(vchIds));

                                // Re-read after locking so that changes committed before the lock
                                // was granted are not overwritten with stale balances.
                                recordMap = queryRecordsById(entryIds);
                                logs = queryLogInfo(logIds);
                                List<Long> delLogIds = new ArrayList<>();
                                // Mutates the records held in recordMap and fills delLogIds; the
                                // same map is then written back, so the order reverse, delete,
                                // rewrite must be kept.
                                unWriteOffRecord(logs, recordMap, operationMsgs, delLogIds);
                                // 4.删除核销日志
                                String logMsg = delReciprocalLog(delLogIds);
                                operationMsgs.add(logMsg);
                                // 5.更新往来账记录
                                String recordMsg = reWriteReciprocalRecord(recordMap, false);
                                operationMsgs.add(recordMsg);
                            } catch (Exception exception) {
                                // Marking rollback before rethrowing keeps this transaction from
                                // committing partial changes.
                                handler.markRollback();
                                throw exception;
                            }
                        }
                    }
                } catch (Exception e) {
                    // The exception message and status "0" are captured for the repair log, then
                    // rethrown so the caller still sees the failure.
                    txHandle.markRollback();
                    logMessage = e.getMessage();
                    status = "0";
                    throw e;
                }
            }
        } finally {
            // Runs on success and failure alike; if the failure happened before the backup table
            // was named, tableName is still the empty string.
            ReciprocalDataRepairUtil.reciDataRepairLog(checkType, now, tableName, logMessage, status);
        }
        // The collected operation messages are not returned; the caller always gets an empty
        // string.
        return "";
    }
    /**
     * Builds one parameter row per record and runs them as a single batch update; records with
     * master id 0 are skipped. The only call passes false, so the write-off person column is set
     * to 0.
     */
    private static String reWriteReciprocalRecord(Map<Long, ReciprocalRecord> records, boolean isWriteOff) {
        Date modifyDate = TimeServiceHelper.now();
        List<Object[]> updateParams = new ArrayList<>(INIT_RECORD_CAPACITY);
        // Boxed so equals compares values; a master id of 0 means there is no row to target by
        // FMASTERID.
        Long zeroId = 0L;
        for (ReciprocalRecord record : records.values()) {
            if (record.getMasterId().equals(zeroId)) {
                continue;
            }
            updateParams.add(new Object[]{record.getAmountBal(), record.getAmountBalFor(), record.getStatus(), modifyDate,
                    isWriteOff?ContextUtil.getUserId():0L,
                    record.getMasterId()
            });
        }

        // Skipping an empty batch avoids a database call when every record was filtered out or
        // none were found.
        if (!updateParams.isEmpty()) {
            DB.executeBatch(new DBRoute("gl"), UPDATE_ACCCURRENT_SQL, updateParams);
        }
        return ResManager.loadKDString("往来账记录反写成功", "ReciprocalUtils_10", "fi-gl-common");
    }

    /**
     * Deletes through the platform delete operation on the log entity rather than by SQL. A failed
     * result does not throw; it only returns a message, so the caller goes on to rewrite the
     * records.
     */
    private static String delReciprocalLog(Collection<Long> logIds){
        OperationResult result = OperationServiceHelper.executeOperate("delete", RECIPROCAL_LOG,
                logIds.toArray(new Long[0]), OperateOption.create());

        if (result.isSuccess()) {
            return ResManager.loadKDString("删除核销日志成功", "ReciprocalUtils_2", "fi-gl-common");
        } else {
            return String.format(ResManager.loadKDString("删除核销日志失败：%s", "ReciprocalUtils_3", "fi-gl-common")
                    , result.getMessage());
        }
    }

    /**
     * 操作原对象和核销对象
     * @param log
     * @param srcRecord
     * @param targetRecord
     */
    private static void unWriteOffRecordAmount(ReciprocalLog log, ReciprocalRecord srcRecord, ReciprocalRecord targetRecord) {
        // Both sides get the logged amounts added with the same sign. Example: foreign amount 100,
        // foreign balance 40, log foreign amount 60 gives balance 100, equal to the amount, so
        // status "0"; a log amount of 30 gives 70 and status "1". compareTo ignores scale, so
        // 100.00 equals 100.
        BigDecimal writeOffAmt = log.getAmount();
        BigDecimal writeOffAmtFor = log.getAmountFor();
        // A null side is an entry missing from the current-account table and is left alone; that
        // missing entry is the case this repair handles.
        if (srcRecord != null) {
            srcRecord.addBalLocal(writeOffAmt);
            srcRecord.addBalFor(writeOffAmtFor);

            //原币余额等于原币金额：0, 否则：1
            if (srcRecord.getAmountBalFor().compareTo(srcRecord.getAmountFor()) == 0) {
                srcRecord.setStatus("0");
            } else {
                srcRecord.setStatus("1");
            }
        }
        if (targetRecord != null) {
            targetRecord.addBalLocal(writeOffAmt);
            targetRecord.addBalFor(writeOffAmtFor);

            if (targetRecord.getAmountBalFor().compareTo(targetRecord.getAmountFor()) == 0) {
                targetRecord.setStatus("0");
            } else {
                targetRecord.setStatus("1");
            }
        }
    }
    /**
     * Every log id is queued for deletion even when neither record was found. Records hit by
     * several logs are the same map objects, so their amounts accumulate across those logs.
     */
    private static void unWriteOffRecord(List<ReciprocalLog> logs, Map<Long, ReciprocalRecord> recordMap, List<String> operationMsgs, List<Long> delLogIds){
        for (ReciprocalLog log : logs) {
            ReciprocalRecord srcRecord = recordMap.get(log.getBuyerEntryId());
            ReciprocalRecord tgtRecord = recordMap.get(log.getWriteOffEntryId());
            unWriteOffRecordAmount(log, srcRecord, tgtRecord);
            delLogIds.add(log.getId());
        }
    }

    /**
     * Delegates to GLUtil.lockVouchers and is called inside the repair transaction so the locks
     * cover the updates.
     */
    public static void lockVoucher(List<Long> vchids) {
        GLUtil.lockVouchers(vchids);
    }
    /**
     * Loads only the id, both entry ids and both amounts, which is all the reversal needs; ids
     * with no log row simply yield no entry.
     */
    private static List<ReciprocalLog> queryLogInfo(List<Long> logIds) {
        // 获取核销日志
        List<ReciprocalLog> logs = new ArrayList<>();
        try (DataSet dSet = QueryServiceHelper.queryDataSet("ReciprocalUtils.doUnWriteOff",
                RECIPROCAL_LOG, "id,buyerentry,writeoffentry,amount,amountfor",
                new QFilter[]{new QFilter(ID, QCP.in, logIds)}, null)) {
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
     * Result is keyed by record id; an id with no row is absent from the map, so later lookups for
     * it return null.
     */
    private static Map<Long, ReciprocalRecord> queryRecordsById(Set<Long> ids) {
        List<QFilter> lstFilters = new ArrayList<>();
        lstFilters.add(new QFilter("id", kd.bos.orm.query.QCP.in, ids));

        Map<Long, ReciprocalRecord> records = new HashMap<>();

        try (DataSet ds = QueryServiceHelper
                .queryDataSet("ReciprocalUtils.queryOneRecord",
                        "gl_acccurrent", SELECTFIELDS,
                        (QFilter[]) lstFilters.toArray(new QFilter[0]), null)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                ReciprocalRecord record = getRecord(row);
                records.put(record.getId(), record);
            }
        }
        return records;
    }

    /**
     * Maps one row of the SELECTFIELDS query into a record, reading each alias that query defines.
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
        // masterid is the key of the batch update, so reWriteReciprocalRecord depends on this
        // field being set.
        record.setMasterId(row.getLong("masterid"));
        record.setEffectiveDate(row.getDate("effectivedate"));
        record.setUneffectiveDate(row.getDate("uneffectivedate"));
        return record;
    }

    /**
     * Reuses the check query, so the repair covers exactly what the check reports. If a log
     * lacking both entries shows up in both halves of the union, its repeated id is harmless
     * because later queries filter with IN.
     */
    @Override
    public String repairByCondition(ReportQueryParam param) {
        DataSet dataSet = queryCheckDataSet(param);
        List<Long> recordIds = new ArrayList<>(INIT_RECORD_CAPACITY);
        for (Row row : dataSet) {
            recordIds.add(row.getLong(ID));
        }
        // The check type comes from the report filter and is passed on only for the repair log.
        String checkType = (String)param.getFilter().getValue("checktype");
        return repairSelected(checkType, recordIds);
    }

    @Override
    public DataSet queryCheckDataSet(ReportQueryParam param) {
        FilterInfo filterInfo = param.getFilter();
        Long orgId = filterInfo.getLong(ORG);
        Long bookTypeId = filterInfo.getLong(BOOKTYPE);
        Long accountTableId = filterInfo.getLong(ACCOUNTTABLE);

        // A null or zero org means no org filter; only a real org id triggers the two mandatory
        // checks below.
        if (orgId != null && orgId != 0) {
            if (bookTypeId == null || bookTypeId == 0) {
                throw new KDBizException(
                        ResManager.loadKDString("请选择账簿类型",
                                "ReciprocalDataCheckAndRepairPlugin_4", "fi-gl-common"));
            }
            if (accountTableId == null || accountTableId == 0) {
                throw new KDBizException(
                        ResManager.loadKDString("请选择科目表",
                                "ReciprocalDataCheckAndRepairPlugin_8", "fi-gl-common"));
            }
        }
        // The left join with "acct.fid is null" keeps only log rows whose buyer entry has no
        // matching current-account row.
        StringBuilder buyerentrySb = new StringBuilder();
        buyerentrySb.append("select ").append(" rin.fid ").append(ID)
                .append(",rin.forgid ").append(ORG)
                .append(",rin.fbooktypeid ").append(BOOKTYPE)
                .append(",rin.facctableid ").append(ACCOUNTTABLE)
                .append(",rin.fperiodid ").append(PERIOD)
                .append(",rin.faccountid ").append(ACCOUNT)
                .append(", rin.fassgrpid ").append(ASSGRP)
                .append(",rin.famountfor ").append(AMOUNTFOR)
                .append(",rin.famount ").append(AMOUNT)
                .append(",rin.fwriteoffentryid ").append(WRITEOFFENTRY)
                .append(",rin.fbuyerentryid ").append(BUYERENTRY)
                .append(",rin.fcurrencyid ").append(CURRENCY)
                .append(" from t_gl_reciprocal_log rin  ")
                .append("left join t_gl_acccurrent acct on rin.FBUYERENTRYID = acct.FID  ")
                .append("where acct.fid is null");
        if (orgId != null && orgId != 0) {
            // The filter values are Long ids appended as numbers, not as quoted text.
            buyerentrySb.append(" and rin.forgid = ").append(orgId);
            buyerentrySb.append(" and rin.fbooktypeid = ").append(bookTypeId);
            buyerentrySb.append(" and rin.facctableid = ").append(accountTableId);
        }
        DataSet buyerentrySet = DB.queryDataSet("ReciprocalLogNoAcccurrentUnit_buyerentry_queryCheckDataSet", DBRoute.of("gl"),
                buyerentrySb.toString());
        // Same shape as the buyer query but joined on the write-off entry, so together the two
        // cover a missing row on either side.
        StringBuilder writeoffentrySb = new StringBuilder();
        writeoffentrySb.append("select ").append(" rin.fid ").append(ID)
                .append(",rin.forgid ").append(ORG)
                .append(",rin.fbooktypeid ").append(BOOKTYPE)
                .append(",rin.facctableid ").append(ACCOUNTTABLE)
                .append(",rin.fperiodid ").append(PERIOD)
                .append(",rin.faccountid ").append(ACCOUNT)
                .append(", rin.fassgrpid ").append(ASSGRP)
                .append(",rin.famountfor ").append(AMOUNTFOR)
                .append(",rin.famount ").append(AMOUNT)
                .append(",rin.fwriteoffentryid ").append(WRITEOFFENTRY)
                .append(",rin.fbuyerentryid ").append(BUYERENTRY)
                .append(",rin.fcurrencyid ").append(CURRENCY)
                .append(" from t_gl_reciprocal_log rin ")
                .append("left join t_gl_acccurrent acct on rin.FWRITEOFFENTRYID = acct.FID ")
                .append("where acct.fid is null");
        if (orgId != null && orgId != 0) {
            writeoffentrySb.append(" and rin.forgid = ").append(orgId);
            writeoffentrySb.append(" and rin.fbooktypeid = ").append(bookTypeId);
            writeoffentrySb.append(" and rin.facctableid = ").append(accountTableId);
        }
        DataSet writeoffentrySet = DB.queryDataSet("ReciprocalLogNoAcccurrentUnit_writeoffentry_queryCheckDataSet", DBRoute.of("gl"),
                writeoffentrySb.toString());
        // Both queries select the same aliases in the same order, which the union needs; a log
        // missing both entries can appear once from each half.
        return buyerentrySet.union(writeoffentrySet);
    }

    @Override
    public List<AbstractReportColumn> getColums(List<AbstractReportColumn> columns) {
        List<AbstractReportColumn> customColumns = new ArrayList<>(INIT_RECORD_CAPACITY);
        LocaleString orgName = new LocaleString(ResManager.loadKDString("组织", "NoAcccurrentUnit_0", "fi-gl-common"));
        ReportColumn orgColumn = ReciprocalDataRepairUtil.createColumn(orgName, ORG, "basedata", Boolean.FALSE);
        orgColumn.setEntityId("bos_org");
        orgColumn.setDisplayProp("name");
        customColumns.add(orgColumn);

        LocaleString periodName = new LocaleString(ResManager.loadKDString("期间", "NoAcccurrentUnit_1", "fi-gl-common"));
        ReportColumn periodColumn = ReciprocalDataRepairUtil.createColumn(periodName, PERIOD, "basedata", Boolean.FALSE);
        periodColumn.setEntityId("bd_period");
        customColumns.add(periodColumn);

        customColumns.addAll(columns);

        LocaleString currencyName = new LocaleString(ResManager.loadKDString("币别", "ReciprocalLogErrorUnit_2", "fi-gl-common"));
        ReportColumn currencyColumn = ReciprocalDataRepairUtil.createColumn(currencyName, CURRENCY, "basedata", Boolean.FALSE);
        currencyColumn.setEntityId("bd_currency");
        currencyColumn.setDisplayProp("name");
        customColumns.add(currencyColumn);

        LocaleString idName = new LocaleString(ResManager.loadKDString("核销日志id", "ReciprocalLogErrorUnit_3", "fi-gl-common"));
        ReportColumn idColumn = ReciprocalDataRepairUtil.createColumn(idName, ID, "text", Boolean.FALSE);
        customColumns.add(idColumn);

        LocaleString writeoffentryName = new LocaleString(ResManager.loadKDString("核销记录id", "ReciprocalLogErrorUnit_4", "fi-gl-common"));
        ReportColumn writeoffentryColumn = ReciprocalDataRepairUtil.createColumn(writeoffentryName, WRITEOFFENTRY, "text", Boolean.FALSE);
        customColumns.add(writeoffentryColumn);

        LocaleString buyerentryName = new LocaleString(ResManager.loadKDString("挂账记录id", "ReciprocalLogErrorUnit_5", "fi-gl-common"));
        ReportColumn buyerentryColumn = ReciprocalDataRepairUtil.createColumn(buyerentryName, BUYERENTRY, "text", Boolean.FALSE);
        customColumns.add(buyerentryColumn);

        LocaleString amountforName = new LocaleString(ResManager.loadKDString("核销原币金额", "ReciprocalLogErrorUnit_6", "fi-gl-common"));
        ReportColumn amountforColumn = ReciprocalDataRepairUtil.createColumn(amountforName, AMOUNTFOR, "amount", Boolean.FALSE);
        customColumns.add(amountforColumn);

        LocaleString amountbalforName = new LocaleString(ResManager.loadKDString("核销本位币金额", "ReciprocalLogErrorUnit_7", "fi-gl-common"));
        // Labelled as the local-currency write-off amount, this column is bound to the amount
        // field, the local amount the check query selects.
        ReportColumn amountbalforColumn = ReciprocalDataRepairUtil.createColumn(amountbalforName, AMOUNT, "amount", Boolean.FALSE);
        customColumns.add(amountbalforColumn);

        return customColumns;
    }
}
