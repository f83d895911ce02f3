/*
 * Reads the entries of main-book vouchers and the notices already sent for them, saves new notices
 * and runs the automatic check, deletes notices by voucher or by entry, and lists vouchers still
 * lacking one. To find a receiver, batchGetOrgByAssgrp first maps assist groups to internal orgs
 * with their book start dates. Its result is then passed to getReceiveOrgByAssgrpId or its
 * per-source variant. Value sources are visited in NoticeData.getAcEntity order, which decides
 * which org wins when a group names several. All methods are static and keep no state between
 * calls.
 */
package kd.fi.gl.notice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.gl.common.NoticeData;

/**
 * 往来/现金流量通知单工具：查询、保存、删除通知单，按核算维度解析接收组织
 */
public class NoticeUtils {

    /**
     * Cuts the list into consecutive chunks of at most size items, the last holding the rest: 5
     * items with size 2 give chunks of 2, 2 and 1; an empty list gives no chunks.
     */
    public static <T> List<List<T>> splitList(List<T> list, int size) {
        List<List<T>> result = new ArrayList<>();
        for (int i = 0; i < list.size(); i += size) {
            // Each chunk is copied out of the subList view, so it no longer depends on the source
            // list if that changes later.
            result.add(new ArrayList<>(list.subList(i, Math.min(list.size(), i + size))));
        }
        return result;
    }

    /**
     * Length with each non-ASCII (e.g. Chinese) character counted twice.
     */
    public static int getChineseStrLen(String str) {
        if (str == null) {
            return 0;
        }
        int len = 0;
        for (char c : str.toCharArray()) {
            // Counts UTF-16 units, so "ab中" gives 1 + 1 + 2 = 4, and a character stored as two
            // surrogate units counts 4.
            len += c > 0x7F ? 2 : 1;
        }
        return len;
    }

    /**
     * The entries of the vouchers of main books (book type accounttype 1), with the given select.
     */
    public static DataSet getMainBookVoucherDataSet(List<Long> voucherIds, String select) {
        QFilter filter = new QFilter("id", "in", voucherIds).and("booktype.accounttype", "=", "1");
        // The returned DataSet is left open; the caller owns it and must close it.
        return QueryServiceHelper.queryDataSet(NoticeUtils.class.getName() + ".getMainBookVoucherDataSet", "gl_voucher", select, filter.toArray(), null);
    }

    /**
     * The notices already sent for the vouchers, by voucher entry id: the send side (noticetype
     * 1) and the receive side (noticetype 0).
     */
    public static Map<Long, NoticeTuple> batchGetNoticesByVoucherIds(String entity, List<Long> voucherIds) {
        Map<Long, NoticeTuple> result = new HashMap<>(voucherIds.size());
        for (DynamicObject notice : loadNotices(entity, new QFilter(NoticeData.VOUCHERID, "in", voucherIds))) {
            // Notices are grouped by voucher entry id; a second notice of the same side for one
            // entry replaces the first in the tuple.
            NoticeTuple tuple = result.computeIfAbsent(notice.getLong(NoticeData.VCH_ENTRY), k -> new NoticeTuple());
            // Only the send type counts as sending; any other notice type, including none, is
            // stored as the receiving side.
            if (NoticeData.NOTICE_TYPE_SEND.equals(notice.getString(NoticeData.NOTICE_TYPE))) {
                tuple.setSendNotice(notice);
            } else {
                tuple.setReceiveNotice(notice);
            }
        }
        return result;
    }

    private static DynamicObject[] loadNotices(String entity, QFilter filter) {
        // Ids are queried first and the full objects then loaded by id; with no ids the load is
        // skipped and an empty array returned.
        Object[] ids = QueryServiceHelper.query(entity, "id", filter.toArray()).stream().map(x -> x.get("id")).toArray();
        return ids.length == 0 ? new DynamicObject[0] : BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(entity));
    }

    /**
     * Saves the notices, then runs the automatic check on them.
     */
    public static void saveAndAutoCheckNotice(String entity, List<DynamicObject> notices) {
        if (notices == null || notices.isEmpty()) {
            return;
        }
        DynamicObject[] saved = notices.toArray(new DynamicObject[0]);
        // Saving comes first because the check operation is given the pk values read from the
        // saved objects.
        SaveServiceHelper.save(saved);
        OperateOption option = OperateOption.create();
        // This option tells the check operation that the check is automatic.
        option.setVariableValue(NoticeData.OPTION_CHECK_TYPE, NoticeData.CHECK_TYPE_AUTO);
        Object[] pks = Arrays.stream(saved).map(DynamicObject::getPkValue).toArray();
        OperationServiceHelper.executeOperate(NoticeData.OP_CHECK, entity, pks, option);
    }

    public static void deleteNoticeByVoucherIds(String entity, Collection<Long> voucherIds) {
        DeleteServiceHelper.delete(entity, new QFilter(NoticeData.VOUCHERID, "in", voucherIds).toArray());
    }

    public static void deleteNoticeByVoucherEntryIds(String entity, Collection<Long> entryIds) {
        DeleteServiceHelper.delete(entity, new QFilter(NoticeData.VCH_ENTRY, "in", entryIds).toArray());
    }

    /**
     * For each assist group, the internal orgs its values stand for, by value source (bos_org:
     * the org itself; customer, supplier, business partner: their internal company), each with
     * the begin date of that org's first book period; orgs without a book are left out.
     */
    public static Map<String, Map<Long, Map<Long, Date>>> batchGetOrgByAssgrp(Collection<Long> assgrpIds) {
        // A linked map, so sources appear in getAcEntity order; a source is added once any group
        // has a value for it, even if no org is then found.
        Map<String, Map<Long, Map<Long, Date>>> result = new LinkedHashMap<>(4);
        if (assgrpIds.isEmpty()) {
            return result;
        }
        // Maps each assist type's flex field to its value source, only for the sources notices
        // use; flex fields of other types are then ignored.
        Map<String, String> flex2source = new HashMap<>(8);
        for (DynamicObject type : QueryServiceHelper.query("bd_asstacttype", "flexfield,valuesource",
                new QFilter("valuesource", "in", NoticeData.getAcEntity()).toArray())) {
            flex2source.put(type.getString("flexfield"), type.getString("valuesource"));
        }
        // source -> assgrp -> value id
        Map<String, Map<Long, Long>> source2values = new HashMap<>(4);
        for (DynamicObject assist : QueryServiceHelper.query("gl_assist", "id,assvals", new QFilter("id", "in", new HashSet<>(assgrpIds)).toArray())) {
            String assvals = assist.getString("assvals");
            // assvals is JSON from flex field to value id; a null or empty string means the group
            // has no values.
            JSONObject values = assvals == null || assvals.isEmpty() ? new JSONObject() : JSONObject.parseObject(assvals);
            for (Map.Entry<String, Object> value : values.entrySet()) {
                String source = flex2source.get(value.getKey());
                // Blank values are skipped; a non-numeric value makes Long.valueOf throw
                // NumberFormatException.
                if (source != null && value.getValue() != null && !value.getValue().toString().isEmpty()) {
                    source2values.computeIfAbsent(source, k -> new HashMap<>()).put(assist.getLong("id"), Long.valueOf(value.getValue().toString()));
                }
            }
        }
        // Shared by all sources, so an org whose books have a start date is queried in
        // gl_accountbook only once.
        Map<Long, Date> orgStartDates = new HashMap<>(8);
        for (String source : NoticeData.getAcEntity()) {
            Map<Long, Long> assgrp2value = source2values.get(source);
            if (assgrp2value == null) {
                continue;
            }
            Map<Long, Long> value2org = new HashMap<>(assgrp2value.size());
            if (NoticeData.BOS_ORG.equals(source)) {
                // For bos_org the assist value is the org id itself.
                assgrp2value.values().forEach(v -> value2org.put(v, v));
            } else {
                for (DynamicObject partner : QueryServiceHelper.query(source, "id,internal_company",
                        new QFilter("id", "in", new HashSet<>(assgrp2value.values())).toArray())) {
                    // For the other sources the org is the partner's internal company; a value
                    // with no row here, or with internal company 0, gets no org.
                    value2org.put(partner.getLong("id"), partner.getLong("internal_company"));
                }
            }
            Map<Long, Map<Long, Date>> assgrp2org = new HashMap<>(assgrp2value.size());
            for (Map.Entry<Long, Long> e : assgrp2value.entrySet()) {
                Long orgId = value2org.get(e.getValue());
                // Example: group 10 holds customer 501, whose internal company is 7, and org 7's
                // earliest book period begins on D; then result for the customer source maps 10 to
                // {7: D}. An org with no start date is left out.
                Date start = orgId == null || orgId == 0L ? null : orgStartDates.computeIfAbsent(orgId, NoticeUtils::getBookStartDate);
                if (start != null) {
                    assgrp2org.computeIfAbsent(e.getKey(), k -> new HashMap<>(2)).put(orgId, start);
                }
            }
            result.put(source, assgrp2org);
        }
        return result;
    }

    private static Date getBookStartDate(Long orgId) {
        Date start = null;
        for (DynamicObject book : QueryServiceHelper.query("gl_accountbook", "startperiod.begindate begindate", new QFilter("org", "=", orgId).toArray())) {
            Date date = book.getDate("begindate");
            // Keeps the earliest non-null begin date over all of the org's books; a null date
            // never replaces one already found, and with no books the result is null.
            start = start == null || (date != null && date.before(start)) ? date : start;
        }
        return start;
    }

    /**
     * The first internal org (value sources in notice order) of the assist group that is not the
     * sending org and whose books had started by the booked date; null if none.
     */
    public static Long getReceiveOrgByAssgrpId(Map<String, Map<Long, Map<Long, Date>>> receiveOrgs, Long assgrpId, Long sendOrgId, Date bookedDate) {
        // Sources are tried in getAcEntity order, so an org found through an earlier source wins
        // over one from a later source.
        for (String source : NoticeData.getAcEntity()) {
            Long org = getReceiveOrgByAssgrpIdWithGivenType(receiveOrgs, assgrpId, sendOrgId, bookedDate, source);
            if (org != null) {
                return org;
            }
        }
        return null;
    }

    /**
     * As getReceiveOrgByAssgrpId, looking only at the given value source (all when blank).
     */
    public static Long getReceiveOrgByAssgrpIdWithGivenType(Map<String, Map<Long, Map<Long, Date>>> receiveOrgs, Long assgrpId, Long sendOrgId, Date bookedDate, String type) {
        if (type == null || type.isEmpty()) {
            // A null or empty type falls back to the search over every source.
            return getReceiveOrgByAssgrpId(receiveOrgs, assgrpId, sendOrgId, bookedDate);
        }
        Map<Long, Map<Long, Date>> assgrp2org = receiveOrgs.get(type);
        Map<Long, Date> orgs = assgrp2org == null ? null : assgrp2org.get(assgrpId);
        if (orgs != null) {
            for (Map.Entry<Long, Date> org : orgs.entrySet()) {
                // Skips the sending org and any org whose books begin after the booked date; a
                // start on the booked date passes, and a null booked date skips the date test.
                // Example: sender 7, orgs {7: Jan 1, 9: Mar 1}, booked Feb 15 gives null. With
                // several qualifying orgs, the one returned follows HashMap iteration order.
                if (!org.getKey().equals(sendOrgId) && (bookedDate == null || !org.getValue().after(bookedDate))) {
                    return org.getKey();
                }
            }
        }
        return null;
    }

    /**
     * The value source each account names for finding the receiving org (account field typeField).
     */
    public static Map<Long, String> batchGetAsspRecvTypesByAccount(Collection<Long> accountIds, String typeField) {
        Map<Long, String> result = new HashMap<>(accountIds.size());
        if (accountIds.isEmpty()) {
            return result;
        }
        // typeField is inserted into the select text and aliased as type; try-with-resources
        // closes the DataSet even when reading fails.
        try (DataSet ds = QueryServiceHelper.queryDataSet(NoticeUtils.class.getName() + ".batchGetAsspRecvTypesByAccount", "bd_accountview",
                "id," + typeField + " type", new QFilter("id", "in", new HashSet<>(accountIds)).toArray(), null)) {
            for (Row row : ds) {
                result.put(row.getLong("id"), row.getString("type"));
            }
        }
        return result;
    }

    /**
     * Bill numbers of the org's vouchers in the given statuses that have reciprocal-notice entries
     * but no notice sent yet.
     */
    public static List<String> getNonNoticeVchs(List<String> checkStatus, Long orgId) {
        // Selects the org's vouchers in the given statuses whose entries match an account with
        // acnotice set and an assist group above 0.
        QFilter filter = new QFilter("org", "=", orgId).and("billstatus", "in", checkStatus)
                .and("entries.account.acnotice", "=", Boolean.TRUE).and("entries.assgrp", ">", 0L);
        Map<Long, String> vouchers = new LinkedHashMap<>();
        // Rows come ordered by billno and are keyed by id, so repeated rows for one voucher
        // collapse into one entry.
        for (DynamicObject vch : QueryServiceHelper.query("gl_voucher", "id,billno", filter.toArray(), "billno")) {
            vouchers.put(vch.getLong("id"), vch.getString("billno"));
        }
        if (!vouchers.isEmpty()) {
            for (DynamicObject notice : QueryServiceHelper.query(NoticeData.AC_FORMID, NoticeData.VOUCHERID,
                    new QFilter(NoticeData.VOUCHERID, "in", vouchers.keySet()).toArray())) {
                // Any AC_FORMID notice for a voucher, whatever its type, removes that voucher from
                // the result.
                vouchers.remove(notice.getLong(NoticeData.VOUCHERID));
            }
        }
        // The LinkedHashSet drops repeated bill numbers of different vouchers while keeping the
        // billno order.
        return new ArrayList<>(new LinkedHashSet<>(vouchers.values()));
    }
}
