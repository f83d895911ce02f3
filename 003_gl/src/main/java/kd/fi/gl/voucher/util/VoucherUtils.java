/*
 * Static helpers for voucher operations that either read the database through QueryServiceHelper
 * or inspect one entry's fields. The status and account lookups collect ids first and run one
 * in-filter query. The reciprocal helpers first find the records linked to voucher entries. They
 * then either report which vouchers have records with a non-zero status, or hand record pairs to
 * ReciprocalUtils.doWriteOff.
 */
package kd.fi.gl.voucher.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.reciprocal.ReciprocalUtils;

/**
 * 凭证操作工具：库中状态、分录方向、空行、制单人、往来核销
 */
public class VoucherUtils {

    /**
     * The stored billstatus of the vouchers that exist in the database, by id.
     */
    public static Map<Long, String> getStatusFromDB(ExtendedDataEntity[] dataEntities) {
        Set<Long> ids = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            long id = dataEntity.getDataEntity().getLong("id");
            // Entities with id 0 are left out, so the map holds only ids the query finds, and a
            // caller gets null for the rest.
            if (id != 0L) {
                ids.add(id);
            }
        }
        Map<Long, String> result = new HashMap<>(ids.size());
        if (!ids.isEmpty()) {
            QueryServiceHelper.query("gl_voucher", "id,billstatus", new QFilter("id", "in", ids).toArray())
                    .forEach(x -> result.put(x.getLong("id"), x.getString("billstatus")));
        }
        return result;
    }

    /**
     * Null counts as zero; signum is used because BigDecimal.equals also compares scale, so 0.00
     * would not equal ZERO.
     */
    private static boolean isZero(BigDecimal value) {
        return value == null || value.signum() == 0;
    }

    /**
     * "1" when the entry has a debit amount, "-1" when it has a credit amount, else its own
     * direction ("1" if none).
     */
    public static String getEntryDc(DynamicObject entry) {
        // Debit is tested first, so an entry carrying both debit and credit amounts gives "1";
        // debitlocal 0 with debitori 5 also gives "1".
        if (!isZero(entry.getBigDecimal("debitlocal")) || !isZero(entry.getBigDecimal("debitori"))) {
            return "1";
        }
        if (!isZero(entry.getBigDecimal("creditlocal")) || !isZero(entry.getBigDecimal("creditori"))) {
            return "-1";
        }
        String dc = entry.getString("entrydc");
        return dc == null || dc.isEmpty() ? "1" : dc;
    }

    /**
     * An entry with no account, description, amount or quantity.
     */
    public static boolean isBlankLine(DynamicObject entry) {
        // Trimming makes a whitespace-only description count as blank; a null amount passes
        // through isZero as zero.
        String desc = entry.getString("edescription");
        return entry.getDynamicObject("account") == null && (desc == null || desc.trim().isEmpty())
                && isZero(entry.getBigDecimal("debitlocal")) && isZero(entry.getBigDecimal("creditlocal"))
                && isZero(entry.getBigDecimal("debitori")) && isZero(entry.getBigDecimal("creditori"))
                && isZero(entry.getBigDecimal("quantity"));
    }

    /**
     * Sets the current user as modifier (and creator of a new voucher) with the times.
     */
    public static void fillUser(DynamicObject voucher, OperateOption option) {
        long userId = RequestContext.get().getCurrUserId();
        // One Date serves both stamps, so a new voucher gets equal createtime and modifytime.
        Date now = new Date();
        // A missing creator marks a new voucher; an existing creator is kept.
        if (voucher.get("creator") == null) {
            voucher.set("creator_id", userId);
            voucher.set("createtime", now);
        }
        voucher.set("modifier_id", userId);
        voucher.set("modifytime", now);
    }

    public static Set<Long> getAccountIdSetByVoucherIds(Set<Long> voucherIds) {
        Set<Long> accountIds = new HashSet<>();
        QueryServiceHelper.query("gl_voucher", "entries.account account", new QFilter("id", "in", voucherIds).toArray())
                .forEach(x -> accountIds.add(x.getLong("account")));
        // Entries whose account reads as 0 add 0 to the set, so it is removed here.
        accountIds.remove(0L);
        return accountIds;
    }

    /**
     * The vouchers having reciprocal records that are (partly) written off.
     */
    public static Set<Long> isReciprocal(Collection<Long> voucherIds) {
        Set<Long> result = new HashSet<>();
        if (voucherIds.isEmpty()) {
            return result;
        }
        // Rows with status "0" are excluded, and the set merges several records of one voucher
        // into one id.
        QueryServiceHelper.query("gl_acccurrent", "voucherid", new QFilter("voucherid", "in", voucherIds).and("status", "!=", "0").toArray())
                .forEach(x -> result.add(x.getLong("voucherid")));
        return result;
    }

    /**
     * Writes off each reciprocal record of the vouchers' entries against the record its entry
     * names by business number (biznumrecord).
     */
    public static void doWriteOffByBizNum(Set<Long> voucherIds) {
        if (voucherIds.isEmpty()) {
            return;
        }
        Map<Long, Long> entry2record = new HashMap<>();
        // Only entries whose biznumrecord is above 0 are collected, keyed by entry id.
        QueryServiceHelper.query("gl_voucher", "entries.id entryid,entries.biznumrecord biznumrecord",
                new QFilter("id", "in", voucherIds).and("entries.biznumrecord", ">", 0L).toArray())
                .forEach(x -> entry2record.put(x.getLong("entryid"), x.getLong("biznumrecord")));
        if (entry2record.isEmpty()) {
            return;
        }
        Map<Long, Long> recordAndOppRecord = new HashMap<>(entry2record.size());
        // Maps each record to the record its entry names: record 41 on entry 1 with biznumrecord
        // 42 gives {41: 42}.
        QueryServiceHelper.query("gl_acccurrent", "id,voucherentry", new QFilter("voucherentry", "in", entry2record.keySet()).toArray())
                .forEach(x -> recordAndOppRecord.put(x.getLong("id"), entry2record.get(x.getLong("voucherentry"))));
        if (!recordAndOppRecord.isEmpty()) {
            List<Long> vchIds = new ArrayList<>(voucherIds);
            // Every requested voucher id is passed, not only those that had records.
            ReciprocalUtils.doWriteOff(vchIds, recordAndOppRecord);
        }
    }
}
