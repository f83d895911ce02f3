/*
 * Helpers that decide whether a voucher's source bill can be checked, and that fill in the bill
 * details such a check needs. getCheckableSourceFromVoucher reduces one voucher to a
 * CheckableSource, or null when any filter rejects it. batchLoadCheckableSourcesInfo takes a
 * collected list and queries each source entity once for bill number, status and a user id. It
 * then marks each source whose id or bill number appears in the bank or cash journal. Loading the
 * whole list in one call keeps the work to one query per entity plus four journal queries.
 */
package kd.fi.gl.voucher.validate;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 凭证勾稽校验辅助类
 */
public class VoucherCheckValidateUtil {

    /**
     * 构造并返回待勾稽的单据数据封装，为空时不可勾稽或无须勾稽
     * 
     * @param vchExtDataEntityWrapper 凭证实体
     * @param voucherContext 凭证上下文
     * @return CheckableSource
     */
    public static CheckableSource getCheckableSourceFromVoucher(
        VchExtDataEntityWrapper vchExtDataEntityWrapper, VoucherContext voucherContext) {

        // The filters below are tried in order, and the first one that fails returns null without
        // reading further fields.
        VchDynWrapper vchDynWrapper = vchExtDataEntityWrapper.getVchDynWrapper();

        DynamicObject sourceBillType = vchDynWrapper.getDynamicObject("sourcebilltype");
        if (sourceBillType == null) {
            return null;
        }

        long billId = vchDynWrapper.getLong("sourcebill");
        // A zero or negative source bill id means there is no usable bill.
        if (billId <= 0) {
            return null;
        }

        // Vouchers whose ischeck value is "c" are skipped.
        if ("c".equals(vchDynWrapper.getString("ischeck"))) {
            return null;
        }

        // 无须勾稽，跳过
        if (!voucherContext.getAutoCheckConfigCache()
            .get(vchExtDataEntityWrapper.getOrgId())) {
            // The org's auto-check setting comes from the cache in VoucherContext, so no query is
            // made here.
            return null;
        }

        // The bill type number serves as the entity id, both for the whitelist test and for the
        // CheckableSource.
        String sourceBillNumber = sourceBillType.getString("number");
        if (!sourceEntityCheckable(sourceBillNumber)) {
            return null;
        }

        return CheckableSource.create(sourceBillNumber, billId);
    }

    /**
     * 批量设置单据需要的状态
     * 
     * @param checkableSources 待加载数据的单据列表
     */
    public static void batchLoadCheckableSourcesInfo(List<CheckableSource> checkableSources) {
        // With an empty list there is nothing to query, and the journal lookup is skipped too.
        if (checkableSources.isEmpty()) {
            return;
        }

        // 按实体分别取详情
        Map<String, List<CheckableSource>> entityIdSourcesMap =
            checkableSources.stream().collect(Collectors.groupingBy(CheckableSource::getEntityId));
        for (Map.Entry<String, List<CheckableSource>> entityIdSources : entityIdSourcesMap
            .entrySet()) {
            // If the same id appears twice, toMap keeps the later source, so only that object
            // receives the loaded bill number, status and cashier id.
            String entityId = entityIdSources.getKey();
            // 构造 id -> source
            Map<Long, CheckableSource> idSourcesMap = entityIdSources.getValue().stream()
                .collect(Collectors.toMap(CheckableSource::getId, x -> x, (o, n) -> n));

            // 从库中加载数据
            try (DataSet sourcesDataSet = querySourcesInfo(entityId, idSourcesMap.keySet())) {
                for (Row row : sourcesDataSet) {
                    // Columns are read by position in the order built by querySourcesInfo. Column
                    // 3 holds the cashier for cash bills and the modifier for all other entities,
                    // and both go into setCashierId.
                    Long id = row.getLong(0);
                    CheckableSource source = idSourcesMap.get(id);
                    // 返回字段满足 此处使用
                    source.setBillNo(row.getString(1));
                    source.setStatus(row.getString(2));
                    source.setCashierId(row.getLong(3));
                }
            }
        }

        // 若存在日记账则按日记账处理
        Tuple<Set<String>, Set<Long>> hasJournalSources =
            getHasJournalSourcesNoAndId(checkableSources);
        Set<String> numSet = hasJournalSources.item1;
        Set<Long> idSet = hasJournalSources.item2;
        for (CheckableSource source : checkableSources) {
            // A source counts as having a journal when either its id or its bill number matches;
            // every source in the list gets this flag.
            source.setHasJournal(idSet.contains(source.getId()) || numSet.contains(source.getBillNo()));
        }
    }

    private static DataSet querySourcesInfo(String entityId, Set<Long> ids) {
        String select = "id,billno,billstatus";
        // The three cash bill entities select cashier in the fourth column; every other entity
        // selects modifier in the same slot, so callers can read it the same way.
        switch (entityId) {
            case "cas_paybill":
            case "cas_recbill":
            case "cas_agentpaybill":
                select += ",cashier";
                break;
            default:
                select += ",modifier";
                break;
        }

        return QueryServiceHelper.queryDataSet("VoucherCheckValidateUtil#queryBillInfo",
            entityId, select, new QFilter("id", "in", ids).toArray(), null);
    }

    private static Tuple<Set<String>, Set<Long>> getHasJournalSourcesNoAndId(
        List<CheckableSource> sources) {

        if (sources.isEmpty()) {
            // Returns two empty sets so the caller's contains checks find nothing.
            return Tuple.create(Collections.emptySet(), Collections.emptySet());
        }

        Set<String> numSet = sources.stream()
            .map(CheckableSource::getBillNo).collect(Collectors.toSet());
        Set<Long> idSet = sources.stream()
            .map(CheckableSource::getId).collect(Collectors.toSet());

        // The same id filter is applied to both the bank and the cash journal, and their results
        // are merged into one set.
        QFilter filter = new QFilter("sourcebillid", "in", idSet);

        Set<Long> billIds = new HashSet<>(idSet.size());
        try (DataSet ds = QueryServiceHelper.queryDataSet(
            "VoucherCheckValidateUtil#getHasJournalBills", "cas_bankjournal", "sourcebillid", filter.toArray(), null)) {
            ds.forEachRemaining(row -> billIds.add(row.getLong(0)));
        }
        try (DataSet ds = QueryServiceHelper.queryDataSet(
            "VoucherCheckValidateUtil#getHasJournalBills", "cas_cashjournal", "sourcebillid", filter.toArray(), null)) {
            ds.forEachRemaining(row -> billIds.add(row.getLong(0)));
        }

        // A second pass matches by bill number, catching journals that record only the number; a
        // null bill number from an unloaded source is included in the filter as is.
        filter = new QFilter("sourcebillnumber", "in", numSet);
        Set<String> billNos = new HashSet<>(numSet.size());
        try (DataSet ds = QueryServiceHelper.queryDataSet(
            "VoucherCheckValidateUtil#getHasJournalBills", "cas_bankjournal", "sourcebillnumber", filter.toArray(), null)) {
            ds.forEachRemaining(row -> billNos.add(row.getString(0)));
        }
        try (DataSet ds = QueryServiceHelper.queryDataSet(
            "VoucherCheckValidateUtil#getHasJournalBills", "cas_cashjournal", "sourcebillnumber", filter.toArray(), null)) {
            ds.forEachRemaining(row -> billNos.add(row.getString(0)));
        }
        return Tuple.create(billNos, billIds);
    }

    /**
     * Whitelist of the six entity numbers whose bills take part in checking; any other source type
     * is skipped.
     */
    private static boolean sourceEntityCheckable(String entityId) {
        return "cas_paybill".equals(entityId)
            || "cas_recbill".equals(entityId)
            || "cas_agentpaybill".equals(entityId)
            || "cas_exchangebill".equals(entityId)
            || "fca_transupbill".equals(entityId)
            || "fca_transdownbill".equals(entityId);
    }

}
