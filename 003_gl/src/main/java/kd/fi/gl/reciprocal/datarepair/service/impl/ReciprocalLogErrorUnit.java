/*
 * Finds reciprocal log rows whose data disagrees with the current-account rows they link to, lists
 * them in a report, and repairs them. queryCheckDataSet builds the check SQL, and getColums
 * defines the report columns keyed to that query's aliases. repairByCondition reruns the check and
 * passes the matching ids to repairSelected. repairSelected snapshots the current-account rows and
 * the log rows into tables stamped with the repair time. It then reverses the write-off for those
 * log ids in one new transaction and logs the outcome whether or not the repair succeeds.
 */
package kd.fi.gl.reciprocal.datarepair.service.impl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.reciprocal.datarepair.service.AbstractDataCheckAndRepairService;
import kd.fi.gl.reciprocal.datarepair.util.ReciprocalDataRepairUtil;

/**
 * 往来日志登账信息、核销信息不匹配
 */
public class ReciprocalLogErrorUnit extends AbstractDataCheckAndRepairService {
    /**
     * 先备份数据，再修复数据。
     *
     * @param checkType
     * @param ids
     * @return
     */
    @Override
    public String repairSelected(String checkType, List<Long> ids) {
        /**
         * 修复数据
         */
        Date repairDate = new Date();
        // These defaults are what the repair log records when nothing throws; the catch block
        // replaces them with the exception message and status "0".
        String successOrFailMsg = "";
        // Declared outside the transaction so the finally block can log it; it stays empty if the
        // failure happens before the first backup call returns.
        String reciRepairTable = "";
        // "1" marks success and "0" marks failure in the repair log.
        String repairStatus = "1";
        try {
            // requiresNew gives the backups and the write-off reversal their own transaction,
            // apart from any transaction the caller holds.
            try (TXHandle txHandle = TX.requiresNew()) {
                try {
                    // 开始前先备份数据，备份到[往来单据单据+时间戳日志表]中
                    reciRepairTable = ReciprocalDataRepairUtil.backAcccurrentByIds(ids, repairDate);

                    
                    // The pattern yields 14 digits to the second, so the table name built below
                    // carries the same instant passed to the current-account backup.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");  
                    String reciLog = sdf.format(repairDate);  
                    // The name is the log prefix plus the 14-digit stamp; this is the name the
                    // finally block writes to the repair log.
                    reciRepairTable = "t_gl_reciprocal_log_" + reciLog;
                    
                	// "like" copies the column definitions of t_gl_reciprocal_log, and "if not
                	// exists" lets a second run within the same second reuse the table; the
                	// dialect prefix sends the SQL to the database as written.
                	String createSql = "/*dialect*/" + "create table  if not exists " + reciRepairTable + " (like t_gl_reciprocal_log)";
                    
                    // Builds the in-list for the copy, e.g. ids [101, 102] give "101,102".
                    String idtemp = StringUtils.join(ids.toArray(), ",");
                    
                    DB.execute(DBRoute.of("gl"), createSql);
                    
                    // Copies the full selected log rows before the write-off reversal changes
                    // them.
                    String querysql = "/*dialect*/" + "insert into " + reciRepairTable + " select * from t_gl_reciprocal_log where fid in (" + idtemp + ")";
                    
                    
                    // The copy runs in the same transaction as the reversal below, so a rollback
                    // removes both.
                    DB.execute(DBRoute.of("gl"), querysql);

                    /**
                     * 反核销
                     */

                    QFilter[] filters = {new QFilter("id", "in", ids)};
                    // Ids are re-read through the ORM, so only ids that exist in gl_reciprocal_log
                    // reach the reversal; unknown ids are dropped.
                    List<Long> reciLogIds = new ArrayList<>(16);
                    try (DataSet dataSet = QueryServiceHelper.queryDataSet("gl_ReciprocalDataCheckAndRepairPlugin_querylog", "gl_reciprocal_log", "id", filters, null)) {
                        for (Row row : dataSet) {
                            reciLogIds.add(row.getLong("id"));
                        }
                    }
                    // 反核销
                    if (!reciLogIds.isEmpty()) {
                        // Called only when at least one selected id was found.
                        ReciprocalUtils.doUnWriteOff(reciLogIds);
                    }

                } catch (Exception e) {
                    // Rolls back the copies and the reversal, records the failure for the log, and
                    // rethrows so the caller still sees the error.
                    txHandle.markRollback();
                    successOrFailMsg = e.getMessage();
                    repairStatus = "0";
                    throw e;
                }
            }
        } finally {
        	// Runs on success and on failure, recording the check type, the repair time, the
        	// backup table name, the message and the status.
        	ReciprocalDataRepairUtil.reciDataRepairLog(checkType, repairDate, reciRepairTable, successOrFailMsg, repairStatus);
        }
        // The result is always empty; the outcome is reported only through the repair log or the
        // rethrown exception.
        return "";
    }

    @Override
    public String repairByCondition(ReportQueryParam reportQueryParam) {
        // Uses the same filter as the report, so the repair covers exactly the rows the user sees.
        DataSet queryDataSet = this.queryCheckDataSet(reportQueryParam);
        List<Long> ids = new ArrayList<>(8);
        for (Row row : queryDataSet) {
            ids.add(row.getLong("id"));
        }
        // The check type goes into the repair log written by repairSelected.
        String checkType = (String) reportQueryParam.getFilter().getValue("checktype");
        return this.repairSelected(checkType, ids);
    }

    /**
     * 查询异常：
     *
     * @param reportQueryParam
     * @return
     */
    @Override
    public DataSet queryCheckDataSet(ReportQueryParam reportQueryParam) {
        FilterInfo filter = reportQueryParam.getFilter();
        Long org = filter.getLong("org");
        Long bookType = filter.getLong("booktype");
        Long accountTable = filter.getLong("accounttable");

        // Org, book type and account table are added together as equality filters, so once an org
        // is chosen the other two are required; with no org or org 0, every org is checked.
        if (org != null && org != 0) {
            if (bookType == null || bookType == 0) {
                throw new KDBizException(ResManager.loadKDString("请选择账簿类型", "ReciprocalLogErrorUnit_0", "fi-gl-common"));
            }
            if (accountTable == null || accountTable == 0) {
                throw new KDBizException(ResManager.loadKDString("请选择科目表", "ReciprocalLogErrorUnit_1", "fi-gl-common"));
            }
        }
        StringBuilder sb = new StringBuilder();
        // Each log row is inner-joined twice to t_gl_acccurrent, acct1 through the buyer entry and
        // acct2 through the write-off entry. A row is listed when the two entries differ in
        // account, assistant group, org, book type, currency or local currency, or when the log's
        // own fields differ from acct1. The aliases match the report column keys.
        sb.append("select ")
                .append(" rin.fid id,rin.forgid org,rin.fbooktypeid booktype,rin.facctableid accounttable,rin.fperiodid period,rin.faccountid account, ")
                .append("rin.fassgrpid assgrp,rin.famountfor amountfor,rin.famount amount,rin.fwriteoffentryid writeoffentry,rin.fbuyerentryid buyerentry,rin.fcurrencyid currency")
                .append(" from t_gl_reciprocal_log rin join t_gl_acccurrent acct1 on rin.FBUYERENTRYID = acct1.FID join t_gl_acccurrent acct2 on rin.FWRITEOFFENTRYID = acct2.FID ")
                .append("where (acct1.FACCOUNTID != acct2.FACCOUNTID or acct1.FASSGRPID != acct2.FASSGRPID or acct1.FORGID != acct2.FORGID or acct1.FBOOKTYPEID != acct2.FBOOKTYPEID\n")
                .append("or acct1.FCURRENCYID != acct2.FCURRENCYID or acct1.FLOCALCURRENCYID != acct2.FLOCALCURRENCYID ")
                .append("or rin.FORGID != acct1.FORGID or rin.FBOOKTYPEID != acct1.FBOOKTYPEID or ")
                .append("rin.FACCTABLEID != acct1.FACCTABLEID or rin.FACCOUNTID != acct1.FACCOUNTID or ")
                .append("rin.FASSGRPID != acct1.FASSGRPID or rin.FLOCALCURRENCYID != acct1.FLOCALCURRENCYID)");

            // Appended after the closing parenthesis, so these filters are ANDed with the whole OR
            // group.
            if (org != null && org != 0) {
                sb.append(" and rin.forgid = ").append(org);
                sb.append(" and rin.fbooktypeid = ").append(bookType);
                sb.append(" and rin.facctableid = ").append(accountTable);
            }

        return DB.queryDataSet("ReciprocalLogErrorUnit_queryCheckDataSet", DBRoute.of("gl"), sb.toString());
    }

    /**
     * 异常展示列信息
     */
    @Override
    public List<AbstractReportColumn> getColums(List<AbstractReportColumn> accountBalanceColumns) {
        // The column order is org, period, the caller's columns, currency, then the ids and
        // amounts; each key matches an alias from queryCheckDataSet.
        List<AbstractReportColumn> reciprocalColumns = new ArrayList<>(8);
        // 组织
        LocaleString org = new LocaleString(ResManager.loadKDString("组织", "NoAcccurrentUnit_0", "fi-gl-common"));
        // A basedata column resolves the org id against bos_org and shows its name.
        ReportColumn orgCl = ReciprocalDataRepairUtil.createColumn(org, "org", "basedata", false);
        orgCl.setEntityId("bos_org");
        orgCl.setDisplayProp("name");
        reciprocalColumns.add(orgCl);
        //期间
        LocaleString period = new LocaleString(ResManager.loadKDString("期间", "NoAcccurrentUnit_1", "fi-gl-common"));
        ReportColumn periodCl = ReciprocalDataRepairUtil.createColumn(period, "period", "basedata", false);
        periodCl.setEntityId("bd_period");
        reciprocalColumns.add(periodCl);
        // 传入的列
        reciprocalColumns.addAll(accountBalanceColumns);
        // 币别
        LocaleString currency = new LocaleString(ResManager.loadKDString("币别", "ReciprocalLogErrorUnit_2", "fi-gl-common"));
        ReportColumn currencyCl = ReciprocalDataRepairUtil.createColumn(currency, "currency", "basedata", false);
        currencyCl.setEntityId("bd_currency");
        currencyCl.setDisplayProp("name");
        reciprocalColumns.add(currencyCl);
        //id
        LocaleString id = new LocaleString(ResManager.loadKDString("核销日志id", "ReciprocalLogErrorUnit_3", "fi-gl-common"));
        // The id columns are text, so the raw long ids appear unformatted.
        ReportColumn idCl = ReciprocalDataRepairUtil.createColumn(id, "id", "text", false);
        reciprocalColumns.add(idCl);
        //核销记录
        LocaleString writeoffentry = new LocaleString(ResManager.loadKDString("核销记录id", "ReciprocalLogErrorUnit_4", "fi-gl-common"));
        ReportColumn writeoffentryCl = ReciprocalDataRepairUtil.createColumn(writeoffentry, "writeoffentry", "text", false);
        reciprocalColumns.add(writeoffentryCl);
        //挂账记录
        LocaleString buyerentry = new LocaleString(ResManager.loadKDString("挂账记录id", "ReciprocalLogErrorUnit_5", "fi-gl-common"));
        ReportColumn buyerentryCl = ReciprocalDataRepairUtil.createColumn(buyerentry, "buyerentry", "text", false);
        reciprocalColumns.add(buyerentryCl);
        // 原币金额
        LocaleString amountFor = new LocaleString(ResManager.loadKDString("核销原币金额", "ReciprocalLogErrorUnit_6", "fi-gl-common"));
        // "amountfor" holds the write-off amount in the original currency and "amount" holds it in
        // the local currency.
        ReportColumn amountForCl = ReciprocalDataRepairUtil.createColumn(amountFor, "amountfor", "amount", false);
        reciprocalColumns.add(amountForCl);
        //本位币金额
        LocaleString amountBalFor = new LocaleString(ResManager.loadKDString("核销本位币金额", "ReciprocalLogErrorUnit_7", "fi-gl-common"));
        ReportColumn amountBalForCl = ReciprocalDataRepairUtil.createColumn(amountBalFor, "amount", "amount", false);
        reciprocalColumns.add(amountBalForCl);
        return reciprocalColumns;
    }
}
