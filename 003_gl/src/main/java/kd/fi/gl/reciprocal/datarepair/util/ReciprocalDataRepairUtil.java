/*
 * Static helpers shared by the reciprocal data repair units. They resolve a check type code to its
 * check-and-repair unit, build the report columns of reciprocal account rows, copy rows into a
 * timestamped backup table, undo the write-offs those rows take part in, and save one repair log
 * record. backAcccurrentByIds returns the backup table name, and reciDataRepairLog stores a name
 * as backuptable. Passing the same Date to both keeps the time in the table name equal to the
 * logged repair time.
 */
package kd.fi.gl.reciprocal.datarepair.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.gl.enums.ReciprocalDataRepairEnum;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.reciprocal.datarepair.service.IDataCheckAndRepairService;

/**
 * 往来数据修复工具: the unit of a check type, report columns, backup of reciprocal account rows before a
 * repair, undoing their write-offs, and the repair log.
 */
public class ReciprocalDataRepairUtil {

    /**
     * Entity of the repair log records that reciDataRepairLog creates and saves.
     */
    private static final String REPAIR_LOG = "gl_reci_datarepairlog";

    /**
     * Only static members; the private constructor blocks instances.
     */
    private ReciprocalDataRepairUtil() {
    }

    public static IDataCheckAndRepairService getDataCheckAndRepairService(String checkType) {
        ReciprocalDataRepairEnum repairEnum = ReciprocalDataRepairEnum.getDataRepairEnumByCode(checkType);
        // When the enum lookup finds no match for the code, a business error asking the user to
        // choose a check type is thrown instead of returning null.
        if (repairEnum == null) {
            throw new KDBizException(ResManager.loadKDString("请选择检查类型", "ReciprocalDataRepairUtil_0", "fi-gl-common"));
        }
        return repairEnum.getRepairObj();
    }

    public static ReportColumn createColumn(LocaleString caption, String fieldKey, String fieldType, Boolean hyperlink) {
        ReportColumn column = new ReportColumn();
        column.setCaption(caption);
        column.setFieldKey(fieldKey);
        column.setFieldType(fieldType);
        // Amount columns take their currency from the field key suffix: keys ending in "for"
        // (amountfor, amountbalfor) use the "currency" field, and the others (amount, amountbal)
        // use "localcurrency".
        if ("amount".equals(fieldType)) {
            column.setCurrencyField(fieldKey.endsWith("for") ? "currency" : "localcurrency");
        }
        column.setHyperlink(hyperlink);
        return column;
    }

    /** Columns of reciprocal account rows: org and period, the given columns, then amounts and ids. */
    public static List<AbstractReportColumn> getAccurrentColums(List<AbstractReportColumn> columns) {
        List<AbstractReportColumn> result = new ArrayList<>(16);
        ReportColumn org = createColumn(new LocaleString(ResManager.loadKDString("组织", "NoAcccurrentUnit_0", "fi-gl-common")), "org", "basedata", false);
        org.setEntityId("bos_org");
        org.setDisplayProp("name");
        result.add(org);
        ReportColumn period = createColumn(new LocaleString(ResManager.loadKDString("期间", "NoAcccurrentUnit_1", "fi-gl-common")), "period", "basedata", false);
        period.setEntityId("bd_period");
        result.add(period);
        // The caller's columns sit between period and currency, so org and period always lead the
        // list.
        result.addAll(columns);
        ReportColumn currency = createColumn(new LocaleString(ResManager.loadKDString("币别", "ReciprocalLogErrorUnit_2", "fi-gl-common")), "currency", "basedata", false);
        currency.setEntityId("bd_currency");
        currency.setDisplayProp("name");
        result.add(currency);
        // Each triple holds caption, field key and field type, in display order; status, ids and
        // text fields are shown as plain text.
        String[][] cols = { { "原币金额", "amountfor", "amount" }, { "原币未核销金额", "amountbalfor", "amount" },
                { "本位币金额", "amount", "amount" }, { "本位币未核销金额", "amountbal", "amount" }, { "业务编号", "biznum", "text" },
                { "摘要", "description", "text" }, { "核销状态", "status", "text" }, { "往来账id", "id", "text" },
                { "凭证id", "voucherid", "text" }, { "凭证分录id", "voucherentry", "text" } };
        for (int i = 0; i < cols.length; i++) {
            // Resource keys are numbered from 1 (ReciprocalDataRepairUtil_1 up to
            // ReciprocalDataRepairUtil_10 for the ten triples), since ReciprocalDataRepairUtil_0
            // is the check type error message.
            result.add(createColumn(new LocaleString(ResManager.loadKDString(cols[i][0], "ReciprocalDataRepairUtil_" + (i + 1), "fi-gl-common")),
                    cols[i][1], cols[i][2], false));
        }
        return result;
    }

    /**
     * Copies the reciprocal account rows into the backup table of the repair time
     * (t_gl_acccurrent_yyyyMMddHHmmss, same layout) and returns its name.
     */
    public static String backAcccurrentByIds(List<Long> ids, Date date) {
        // The name carries the repair time down to the second. Two repairs within the same second
        // share one table, which "if not exists" tolerates, and both insert into it.
        String tableName = "t_gl_acccurrent_" + new SimpleDateFormat("yyyyMMddHHmmss").format(date);
        // With no ids a name is still returned but no table is created, so a logged backup name
        // may point to no table.
        if (ids == null || ids.isEmpty()) {
            return tableName;
        }
        // The dialect hint passes the SQL to the database as written; "like" gives the backup the
        // same column layout as t_gl_acccurrent, so "select *" fits it.
        DB.execute(DBRoute.of("gl"), "/*dialect*/create table if not exists " + tableName + " (like t_gl_acccurrent)");
        // One placeholder per id, e.g. three ids give "fid in (?,?,?)", bound in list order from
        // ids.toArray().
        DB.execute(DBRoute.of("gl"), "/*dialect*/insert into " + tableName + " select * from t_gl_acccurrent where fid in ("
                + String.join(",", Collections.nCopies(ids.size(), "?")) + ")", ids.toArray());
        return tableName;
    }

    /** Undoes every write-off in which the rows take part (as buyer or write-off entry). */
    public static void doUnWriteOffByAcctIds(List<Long> acctIds) {
        // Null or empty input is a no-op, so no query runs.
        if (acctIds == null || acctIds.isEmpty()) {
            return;
        }
        List<Long> logIds = new ArrayList<>(8);
        // A log matches when the row is its buyer entry or its write-off entry. Both conditions
        // sit in one OR filter, so each matching log id is read once.
        try (DataSet ds = QueryServiceHelper.queryDataSet(ReciprocalDataRepairUtil.class.getName(), "gl_reciprocal_log", "id",
                new QFilter[] { new QFilter("buyerentry", "in", acctIds).or(new QFilter("writeoffentry", "in", acctIds)) }, null)) {
            for (Row row : ds) {
                logIds.add(row.getLong("id"));
            }
        }
        // The undo call is skipped when no log refers to the rows.
        if (!logIds.isEmpty()) {
            ReciprocalUtils.doUnWriteOff(logIds);
        }
    }

    /** Records one repair run: check type, time, backup table, message and status ("1" done, "0" failed). */
    public static void reciDataRepairLog(String checkType, Date date, String tableName, String message, String status) {
        // A new record of the repair log entity, filled field by field and saved on its own.
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(REPAIR_LOG);
        log.set("checktype", checkType);
        log.set("repairdate", date);
        log.set("backuptable", tableName);
        log.set("message", message);
        log.set("status", status);
        // The operator is the user of the current request context, not a parameter.
        log.set("operator", RequestContext.get().getCurrUserId());
        SaveServiceHelper.save(new DynamicObject[] { log });
    }
}
