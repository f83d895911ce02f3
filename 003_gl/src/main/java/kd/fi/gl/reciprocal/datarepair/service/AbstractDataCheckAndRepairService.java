package kd.fi.gl.reciprocal.datarepair.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.reciprocal.datarepair.util.ReciprocalDataRepairUtil;

/**
 * Base of the check-and-repair units: the report filter, the column list of reciprocal account rows,
 * the repair of every row the check finds, and the common repair of faulty reciprocal account rows
 * (back up, undo their write-offs, delete them and rebuild the records of their vouchers).
 */
public abstract class AbstractDataCheckAndRepairService implements IDataCheckAndRepairService {

    protected static final DBRoute GL = DBRoute.of("gl");
    /** Columns of a t_gl_acccurrent row as the report shows it (table alias acct). */
    protected static final String ACCT_FIELDS = " acct.fid id, acct.forgid org, acct.fbooktypeid booktype, acct.fperiodid period,"
            + " acct.facctableid accounttable, acct.faccountid account, acct.fassgrpid assgrp, acct.fcurrencyid currency,"
            + " acct.famountfor amountfor, acct.famountbalfor amountbalfor, acct.flocalcurrencyid localcurrency, acct.famount amount,"
            + " acct.famountbal amountbal, acct.fbizdate bizdate, acct.fexpiredate expiredate, acct.fbiznum biznum,"
            + " acct.fdescription description, acct.fstatus status, acct.fvchentryid voucherentry, acct.fsourcetype sourcetype,"
            + " acct.fvoucherid voucherid";

    /** Local and original write-off sums per reciprocal account row (fid, wl, wf) over the write-off logs. */
    protected static final String LOG_SUM = "(select fid, sum(famount) wl, sum(famountfor) wf from (select fbuyerentryid fid, famount, famountfor from t_gl_reciprocal_log union all select fwriteoffentryid fid, famount, famountfor from t_gl_reciprocal_log) l group by fid)";

    /**
     * The org, booktype and accounttable of the filter; a chosen org needs the other two. An org of 0
     * (or none) checks all orgs.
     */
    protected static long[] getBook(ReportQueryParam param) {
        FilterInfo filter = param.getFilter();
        Long org = filter.getLong("org");
        Long bookType = filter.getLong("booktype");
        Long accountTable = filter.getLong("accounttable");
        if (org != null && org != 0L) {
            if (bookType == null || bookType == 0L) {
                throw new KDBizException(ResManager.loadKDString("请选择账簿类型", "ReciprocalDataCheckAndRepairPlugin_4", "fi-gl-common"));
            }
            if (accountTable == null || accountTable == 0L) {
                throw new KDBizException(ResManager.loadKDString("请选择科目表", "ReciprocalDataCheckAndRepairPlugin_8", "fi-gl-common"));
            }
            return new long[] { org, bookType, accountTable };
        }
        return new long[] { 0L, 0L, 0L };
    }

    /** Appends the book condition on the alias's org/booktype/acctable columns, with its parameters. */
    protected static String bookCondition(String alias, long[] book, List<Object> params) {
        if (book[0] == 0L) {
            return "";
        }
        params.add(book[0]);
        params.add(book[1]);
        params.add(book[2]);
        return " and " + alias + ".forgid = ? and " + alias + ".fbooktypeid = ? and " + alias + ".facctableid = ?";
    }

    protected DataSet query(String sql, List<Object> params) {
        return DB.queryDataSet(getClass().getName(), GL, sql, params.toArray());
    }

    @Override
    public String repairByCondition(ReportQueryParam param) {
        List<Long> ids = new ArrayList<>(8);
        try (DataSet dataSet = queryCheckDataSet(param)) {
            for (Row row : dataSet) {
                ids.add(row.getLong("id"));
            }
        }
        return repairSelected((String) param.getFilter().getValue("checktype"), ids);
    }

    @Override
    public List<AbstractReportColumn> getColums(List<AbstractReportColumn> columns) {
        return ReciprocalDataRepairUtil.getAccurrentColums(columns);
    }

    /**
     * Repairs faulty reciprocal account rows: only rows the check still finds are touched; they are
     * backed up, their write-offs undone, they are deleted and the records of their vouchers rebuilt
     * from the vouchers.
     */
    protected String rebuildSelected(String checkType, List<Long> selectedIds, ReportQueryParam checkParam) {
        if (selectedIds == null || selectedIds.isEmpty()) {
            return ResManager.loadKDString("请选择需要修复的行", "ReciprocalDataCheckAndRepairPlugin_7", "fi-gl-common");
        }
        Set<Long> faulty = new HashSet<>();
        Set<Long> vchIds = new HashSet<>();
        try (DataSet dataSet = queryCheckDataSet(checkParam)) {
            for (Row row : dataSet) {
                if (selectedIds.contains(row.getLong("id"))) {
                    faulty.add(row.getLong("id"));
                    Long vchId = row.getLong("voucherid");
                    if (vchId != null && vchId != 0L) {
                        vchIds.add(vchId);
                    }
                }
            }
        }
        if (!faulty.containsAll(selectedIds)) {
            return ResManager.loadKDString("选择数据有误，请刷新后重新选择", "ReciprocalDataCheckAndRepairPlugin_3", "fi-gl-common");
        }
        Date now = new Date();
        String tableName = "";
        String message = "";
        String status = "1";
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                tableName = ReciprocalDataRepairUtil.backAcccurrentByIds(selectedIds, now);
                ReciprocalDataRepairUtil.doUnWriteOffByAcctIds(selectedIds);
                DeleteServiceHelper.delete("gl_acccurrent", new QFilter[] { new QFilter("id", "in", selectedIds) });
                rebuild(vchIds);
            } catch (Exception e) {
                txHandle.markRollback();
                message = e.getMessage();
                status = "0";
                throw e;
            }
        } finally {
            ReciprocalDataRepairUtil.reciDataRepairLog(checkType, now, tableName, message, status);
        }
        return "";
    }

    /**
     * Repairs the open amounts and the status of the selected rows the check still finds (backed up
     * first): from the write-off logs (open = amount less the written-off sum, same sign), or only the
     * status from the open amounts.
     */
    protected String repairAmounts(String checkType, List<Long> selectedIds, ReportQueryParam checkParam, boolean fromLogs) {
        if (selectedIds == null || selectedIds.isEmpty()) {
            return ResManager.loadKDString("请选择需要修复的行", "ReciprocalDataCheckAndRepairPlugin_7", "fi-gl-common");
        }
        List<Row> rows = new ArrayList<>(selectedIds.size());
        try (DataSet dataSet = queryCheckDataSet(checkParam)) {
            for (Row row : dataSet) {
                if (selectedIds.contains(row.getLong("id"))) {
                    rows.add(row);
                }
            }
        }
        if (rows.size() < new HashSet<>(selectedIds).size()) {
            return ResManager.loadKDString("选择数据有误，请刷新后重新选择", "ReciprocalDataCheckAndRepairPlugin_3", "fi-gl-common");
        }
        java.util.Map<Long, BigDecimal[]> written = new java.util.HashMap<>();
        if (fromLogs) {
            try (DataSet logs = QueryServiceHelper.queryDataSet(getClass().getName(), "gl_reciprocal_log", "buyerentry,writeoffentry,amount,amountfor",
                    new QFilter[] { new QFilter("buyerentry", "in", selectedIds).or(new QFilter("writeoffentry", "in", selectedIds)) }, null)) {
                for (Row log : logs) {
                    for (String entry : new String[] { "buyerentry", "writeoffentry" }) {
                        BigDecimal[] sum = written.computeIfAbsent(log.getLong(entry), k -> new BigDecimal[] { BigDecimal.ZERO, BigDecimal.ZERO });
                        sum[0] = sum[0].add(log.getBigDecimal("amount").abs());
                        sum[1] = sum[1].add(log.getBigDecimal("amountfor").abs());
                    }
                }
            }
        }
        List<Object[]> params = new ArrayList<>(rows.size());
        for (Row row : rows) {
            BigDecimal amount = row.getBigDecimal("amount");
            BigDecimal amountFor = row.getBigDecimal("amountfor");
            BigDecimal bal = row.getBigDecimal("amountbal");
            BigDecimal balFor = row.getBigDecimal("amountbalfor");
            if (fromLogs) {
                BigDecimal[] sum = written.getOrDefault(row.getLong("id"), new BigDecimal[] { BigDecimal.ZERO, BigDecimal.ZERO });
                bal = amount.subtract(sum[0].multiply(BigDecimal.valueOf(amount.signum())));
                balFor = amountFor.subtract(sum[1].multiply(BigDecimal.valueOf(amountFor.signum())));
            }
            String status = balFor.signum() == 0 ? "2" : balFor.compareTo(amountFor) == 0 ? "0" : "1";
            params.add(new Object[] { bal, balFor, status, row.getLong("id") });
        }
        Date now = new Date();
        String tableName = "";
        String message = "";
        String status = "1";
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                tableName = ReciprocalDataRepairUtil.backAcccurrentByIds(selectedIds, now);
                DB.executeBatch(GL, "UPDATE T_GL_ACCCURRENT SET FAMOUNTBAL=?, FAMOUNTBALFOR=?, FSTATUS=? WHERE FID=?", params);
            } catch (Exception e) {
                txHandle.markRollback();
                message = e.getMessage();
                status = "0";
                throw e;
            }
        } finally {
            ReciprocalDataRepairUtil.reciDataRepairLog(checkType, now, tableName, message, status);
        }
        return "";
    }

    /** Rebuilds the reciprocal account records of the vouchers that still exist. */
    protected static void rebuild(Set<Long> vchIds) {
        if (vchIds.isEmpty()) {
            return;
        }
        Set<Long> existing = new HashSet<>();
        QueryServiceHelper.query("gl_voucher", "id", new QFilter[] { new QFilter("id", "in", vchIds) })
                .forEach(v -> existing.add(v.getLong("id")));
        ReciprocalUtils.processReciprocalRecord(existing);
    }

    /** A check param on all orgs with the given check type, for re-running a check inside a repair. */
    protected static ReportQueryParam allOrgsParam(String checkType) {
        ReportQueryParam param = new ReportQueryParam();
        FilterInfo filter = new FilterInfo();
        filter.addFilterItem("org", 0L);
        filter.addFilterItem("booktype", 0L);
        filter.addFilterItem("accounttable", 0L);
        filter.addFilterItem("checktype", checkType);
        param.setFilter(filter);
        return param;
    }
}
